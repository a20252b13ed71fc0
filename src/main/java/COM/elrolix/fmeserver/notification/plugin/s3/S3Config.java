/*
 * Holds the settings for one S3 transfer as nine public final strings, set once in the constructor
 * with no validation, so null or empty values are stored as given.
 */
package COM.elrolix.fmeserver.notification.plugin.s3;

public class S3Config {
    public final String accessKey_;
    public final String secretKey_;
    public final String bucket_;
    public final String remoteDest_;
    public final String localSource_;
    public final String encryption_;
    public final String version_;
    public final String permission_;
    public final String region_;

    /**
     * All nine parameters are strings, so two arguments swapped at a call site still compile;
     * callers must match this order exactly.
     */
    public S3Config(
            String accessKey,
            String secretKey,
            String bucket,
            String remoteDest,
            String localSource,
            String encryption,
            String version,
            String permission,
            String region) {
        accessKey_ = accessKey;
        secretKey_ = secretKey;
        bucket_ = bucket;
        remoteDest_ = remoteDest;
        localSource_ = localSource;
        encryption_ = encryption;
        version_ = version;
        permission_ = permission;
        region_ = region;
    }
}
