/*
 * Holds eight string settings for an S3 transfer, set once in the constructor and read back
 * through getters. No method in the class changes a field after construction, and no value is
 * checked or converted.
 */
package COM.elrolix.fmeserver.notification.plugin.s3;

public class S3Configuration {
    private String accessKey_;
    private String secretKey_;
    private String bucket_;
    private String remoteDest_;
    private String localSource_;
    /**
     * Encryption, version and permission are kept as raw text, and nothing here parses them or
     * limits them to a set of choices.
     */
    private String encryption_;
    private String version_;
    private String permission_;

    /**
     * Every parameter is a String, so passing two arguments in the wrong order still compiles.
     * Values, including null, are stored exactly as given.
     */
    public S3Configuration(String accessKey, String secretKey, String bucket, String remoteDest,
                           String localSource, String encryption, String version, String permission){
        accessKey_ = accessKey;
        secretKey_ = secretKey;
        bucket_ = bucket;
        remoteDest_ = remoteDest;
        localSource_ = localSource;
        encryption_ = encryption;
        version_ = version;
        permission_ = permission;
    }

    public String getSecretKey() {
        return secretKey_;
    }

    public String getBucket() {
        return bucket_;
    }

    public String getAccessKey() {
        return accessKey_;
    }

    public String getRemoteDest() {
        return remoteDest_;
    }

    public String getLocalSource() {
        return localSource_;
    }

    public String getEncryption() {
        return encryption_;
    }

    public String getVersion() {
        return version_;
    }

    public String getPermission() {
        return permission_;
    }
}
