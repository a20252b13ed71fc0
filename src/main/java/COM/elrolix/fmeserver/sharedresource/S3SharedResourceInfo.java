/*
 * Extends the common shared resource record with S3 bucket, folder and credential values. All four
 * values are set once in the constructor. Each getter returns its value passed through
 * FMEServerUtils.prettyUpString rather than raw.
 */
package COM.elrolix.fmeserver.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.List;

/**
 * Shared resource information for an S3 bucket
 */
public class S3SharedResourceInfo extends SharedResourceInfo {
    private final String bucket;
    private final String folder;
    private final String accessKeyID;
    private final String secretAccessKey;

    /**
     * The S3 arguments follow the common ones in this order: bucket, folder, access key id, secret
     * access key. Swapping adjacent String arguments compiles without error.
     */
    public S3SharedResourceInfo(final String type, final String name, final String displayname, final String description,
                                final boolean ismigratable, final List<String> securityDefaultRoles, final String securityDefaultOwner,
                                final String bucket, final String folder, final String accessKeyID, final String secretAccessKey) {
        super(type, name, displayname, description, ismigratable, securityDefaultRoles, securityDefaultOwner);
        this.bucket = bucket;
        this.folder = folder;
        this.accessKeyID = accessKeyID;
        this.secretAccessKey = secretAccessKey;
    }

    public String getBucket() {
        return FMEServerUtils.prettyUpString(bucket);
    }

    public String getFolder() {
        return FMEServerUtils.prettyUpString(folder);
    }

    public String getAccessKeyID() {
        return FMEServerUtils.prettyUpString(accessKeyID);
    }

    /**
     * Hands the secret back to any caller holding this object.
     */
    public String getSecretAccessKey() {
        return FMEServerUtils.prettyUpString(secretAccessKey);
    }
}
