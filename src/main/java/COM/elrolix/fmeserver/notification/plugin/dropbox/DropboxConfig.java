/*
 * Bundles three public final strings, an access token, a local source and a remote destination,
 * fixed once by the constructor.
 */
package COM.elrolix.fmeserver.notification.plugin.dropbox;

public class DropboxConfig {

    public final String accessToken_;

    public final String localSource_;

    public final String remoteDest_;

    /**
     * Stores each argument as given, so null or empty values pass through unchanged.
     */
    public DropboxConfig(
        final String accessToken, final String localSource, final String remoteDest)
    {
        accessToken_ = accessToken;
        localSource_ = localSource;
        remoteDest_ = remoteDest;
    }
}
