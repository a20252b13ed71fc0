/*
 * Holds a cached token string and its expiry as a long, set only by the constructor and read back
 * through the two getters.
 */
package COM.elrolix.fmeserver.remoteengineclient;

public class RemoteEngineTokenInfo {
    private long cachedTokenExpiry;
    private String cachedToken;

    public RemoteEngineTokenInfo(long cachedTokenExpiry, String cachedToken) {
        this.cachedTokenExpiry = cachedTokenExpiry;
        this.cachedToken = cachedToken;
    }

    public long getCachedTokenExpiry() {
        return cachedTokenExpiry;
    }

    public String getCachedToken() {
        return cachedToken;
    }
}
