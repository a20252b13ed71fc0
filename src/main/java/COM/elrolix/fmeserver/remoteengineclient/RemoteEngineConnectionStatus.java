/*
 * Maps connection status codes 0 to 3 to constants and back; convertType and asInteger must be
 * kept in step when a status is added.
 */
package COM.elrolix.fmeserver.remoteengineclient;

public enum RemoteEngineConnectionStatus {
    OFFLINE(0), ONLINE(1), INITIALIZING(2), UNLICENSED(3);

    private final int i;

    private RemoteEngineConnectionStatus(int i) {
        this.i = i;
    }

    public static RemoteEngineConnectionStatus convertType(int i) {
        switch (i) {
            case 0:
               return OFFLINE;
            case 1:
                return ONLINE;
            case 2:
                return INITIALIZING;
            case 3:
                return UNLICENSED;
            default:
                // An unknown code such as 4 throws with the message "4".
                throw new IllegalArgumentException(String.valueOf(i));
        }
    }

    public int asInteger() { return i; }
}
