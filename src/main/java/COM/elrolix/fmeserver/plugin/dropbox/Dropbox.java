package COM.elrolix.fmeserver.plugin.dropbox;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.utility.ILogger;

import okhttp3.OkHttpClient;

public class Dropbox {

    /**
     * Create an instance of DropboxClient
     * @param msgLogger logger for client messages
     * @param accessToken Dropbox access token
     * @return the new client
     */
    public static DropboxClient createClient(ILogger msgLogger, String accessToken) {
        return new DropboxClient(msgLogger, accessToken, (IFMEProxyConfig) null);
    }

    public static DropboxClient createClient(ILogger msgLogger, String accessToken, IFMEProxyConfig proxyConfig) {
        return new DropboxClient(msgLogger, accessToken, proxyConfig);
    }
    
    /**
     * Create an instance of DropboxClient
     * @param msgLogger logger for client messages
     * @param accessToken Dropbox access token
     * @param threadId id of the calling thread
     * @return the new client
     */
    public static DropboxClient createClient(ILogger msgLogger, String accessToken, long threadId) {
        return new DropboxClient(msgLogger, accessToken, threadId, null);
    }

    private static final OkHttpClient proxyOkHttpClient_ = new OkHttpClient();

    /** One shared client; callers derive their proxied clients from it with newBuilder(). */
    static OkHttpClient getProxyOkHttpClientSingleton() {
        return proxyOkHttpClient_;
    }
    
    /**
     * Uses SI units (base 1000) with one decimal, e.g. 1500 gives "1.5 kB". Values under 1000,
     * negatives included, print as plain bytes.
     */
    public static String humanReadableByteCount(long bytes) {
	    if (bytes < 1000) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(1000));
	    // exp is 1 to 6 for any long of 1000 or more, so the index stays within "kMGTPE".
	    String pre = ("kMGTPE").charAt(exp-1) + "";
	    return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);
	}
    
    
}
