/*
 * Maps three data-source kinds to the integer codes 0, 1 and 2; convertType turns a code into its
 * constant and asInteger returns the code.
 */
package COM.elrolix.fmeserver.api.apps;

public enum FMEDynamicParameterDataSource {
    URL(0),
    WORKSPACE(1),
    RESOURCE(2);

    private final int i;

    FMEDynamicParameterDataSource(int i) {
        this.i = i;
    }

    public static FMEDynamicParameterDataSource convertType(int i) {
        switch(i) {
            case 0:
                return URL;
            case 1:
                return WORKSPACE;
            case 2:
                return RESOURCE;
            default:
                // Any other code, such as 3 or -1, throws with the code as the message.
                throw new IllegalArgumentException(String.valueOf(i));
        }
    }


    public int asInteger() {
        return i;
    }
}
