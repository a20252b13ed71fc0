/*
 * Uploads a local file or directory tree to an S3 bucket on a worker thread and reports the
 * outcome through a ResultCallback. The constructor resolves every setting, taking each from the
 * message fields when its key is present and otherwise from the S3Configuration, and turns the
 * local source into an absolute shared-resource path, throwing FMEServerException when it cannot.
 * run then builds the S3 client, optionally changes bucket versioning, creates the
 * TransferManager, uploads, and shuts the TransferManager down in its finally block. Each upload
 * waits for completion before the next starts, so files go up one at a time.
 */
package COM.elrolix.fmeserver.notification.plugin.s3;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.notification.plugin.FMESubscriberUtilities;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.util.StringInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginS3Constants;

public class S3TransferManager implements Runnable, IUtilityConstants {
    private String accessKey_;
    private String secretKey_;
    /**
     * Created fresh by initializeS3Client at the start of each run and shut down in run's finally
     * block; upload and uploadAllFilesInDirectory dereference it, so they only work when called
     * from run after initialization.
     */
    private TransferManager tm_ = null;
    private String bucket_;
    private String remoteDest_;
    private String localSource_;
    private String encryption_;
    private String version_;
    private String permission_;
    private String subscriptionName_;
    private S3Configuration s3Configuration_;
    private MessageLogger messageLogger_;
    private FMESharedResourceClient mpConfig_;
    private ResultCallback callback_;
    /**
     * Filled once by the static block with two issue-to-message mappings and shared by all
     * instances; setLocalSource passes it to resolveMacros so macro-parsing issues are logged with
     * the S3 plugin's messages.
     */
    private static final Map<FMESubscriberUtilities.ExpressionParsingIssue, Integer> kMessageMap = new HashMap<>();

    public S3TransferManager(String name,
                             S3Configuration config,
                             final Map<String, String> msgFields,
                             final MessageLogger messageLogger,
                             final FMESharedResourceClient mpConfig,
                             final ResultCallback callback)
            throws FMEServerException {
        // Initialize the subscription name and the configuration from the
        // parent so that the settings can be resolved
        subscriptionName_ = name;
        s3Configuration_ = config;
        messageLogger_ = messageLogger;
        mpConfig_ = mpConfig;
        callback_ = callback;

        // The fields above must be assigned first, because every setter reads s3Configuration_ and
        // setLocalSource also uses messageLogger_ and mpConfig_. setLocalSource is the only setter
        // that throws, so an unresolvable source aborts construction after the keys, bucket and
        // destination are already set.
        setAccessKey(msgFields);
        setSecretKey(msgFields);
        setBucket(msgFields);
        setRemoteDest(msgFields);
        setLocalSource(msgFields);
        setEncryption(msgFields);
        setVersion(msgFields);
        setPermission(msgFields);
    } // End of Constructor --------------------------------------------------

    @Override
    public void run() {
        try {
            initializeS3Client();
            // Leading and trailing slashes are stripped so keys can be built as destPath + "/" +
            // name without doubled or leading separators; for example "/out/daily/" becomes
            // "out/daily", and "/" becomes "", which places uploads at the bucket root.
            String destPath = remoteDest_.replaceFirst("^/+", "");
            destPath = destPath.replaceFirst("/+$", "");
            File localSource = new File(localSource_);

            // Both isFile and isDirectory are false when the path does not exist, which sends
            // control to the last branch.
            if (localSource.isFile()) {
                upload(localSource, destPath);
                callback_.onSuccess();
            } else {
                if (localSource.isDirectory()) {
                    uploadAllFilesInDirectory(localSource, destPath);
                    callback_.onSuccess();
                } else {
                    // Neither a file nor a directory, report that the local
                    // resource does not exist
                    if (localSource_.isEmpty()) {
                        messageLogger_.warn(IFMESubscriberPluginS3Constants.kResNoLocalSource, new Object[0]);
                    } else {
                        messageLogger_
                                .error(IFMESubscriberPluginS3Constants.kResCannotUploadLocalSource,
                                        new Object[] { localSource_ });
                        messageLogger_
                                .error(IFMESubscriberPluginS3Constants.kResOnFail,
                                        new Object[] { subscriptionName_ });
                    }
                    // Both the empty-source and the unknown-source branches report the same text
                    // to the callback, after logging.
                    callback_.onFailure("source not specified");
                }
            }
        } catch (AmazonClientException ace) {
            // Log exception
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResOnAmazonException,
                    new Object[] { ace });
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResOnFail,
                    new Object[] { subscriptionName_ });
            // Interrupted uploads are rethrown as AmazonClientException, so they end up here and
            // the callback receives "Upload interrupted".
            callback_.onFailure(ace.getLocalizedMessage());
        } catch (Exception ioe) {
            // Error transferring files
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResOnZipFile,
                    new Object[] { localSource_ });
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResOnFail,
                    new Object[] { subscriptionName_ });
            // Any other exception, including runtime exceptions, is logged against the local
            // source and the subscription and reported as a failure with its own message.
            callback_.onFailure(ioe.getLocalizedMessage());
        } finally {
            if (tm_ != null) {
                // Runs on success and on failure; shutdownNow stops transfer threads and also
                // shuts down the AmazonS3Client the TransferManager wraps.
                tm_.shutdownNow();
            }
        }
    }

    /**
     * A version_ of "Default" in any case leaves bucket versioning untouched, "Yes" in any case
     * enables it, and every other value, null included, suspends it. A failure to change
     * versioning is only logged; the TransferManager is still created and the upload proceeds.
     */
    private void initializeS3Client() {
        // Set up an S3 client from the credentials first so the bucket
        // versioning can be changed before creating the TransferManager
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(
                accessKey_, secretKey_));

        // Set the version of the bucket
        if (!"Default".equalsIgnoreCase(version_)) {
            try {
                BucketVersioningConfiguration config = new BucketVersioningConfiguration();
                if ("Yes".equalsIgnoreCase(version_))
                    config.setStatus(BucketVersioningConfiguration.ENABLED);
                else
                    config.setStatus(BucketVersioningConfiguration.SUSPENDED);

                SetBucketVersioningConfigurationRequest request = new SetBucketVersioningConfigurationRequest(
                        bucket_, config);
                client.setBucketVersioningConfiguration(request);
            } catch (AmazonClientException ace) {
                // Versioning could not be set; continue without it
                messageLogger_.error(IFMESubscriberPluginS3Constants.kResOnAmazonException,
                        new Object[] { ace });
                messageLogger_.error(IFMESubscriberPluginS3Constants.kResCannotUpdateVersion,
                        new Object[] { bucket_ });
            }
        }

        // The TransferManager reuses the client built above, so its uploads use the same
        // credentials.
        tm_ = new TransferManager(client);
    }

    /**
     * Keys are prefixed with destDir plus this directory's own name, so uploading /data/in to
     * "out" stores /data/in/a.txt as "out/in/a.txt", and recursion nests further for
     * subdirectories. Entries that are neither files nor directories are skipped, and a null
     * listing is handled like an empty directory.
     */
    private void uploadAllFilesInDirectory(File srcDir, String destDir) {
        File[] faFiles = srcDir.listFiles();
        // Reassign destDir to make it fully qualified path
        if (destDir.isEmpty()) {
            destDir = srcDir.getName();
        } else {
            destDir = destDir + "/" + srcDir.getName();
        }
        if (faFiles != null && faFiles.length > 0) {
            for (File file : faFiles) {
                if (file.isFile()) {
                    upload(file, destDir);
                } else {
                    if (file.isDirectory()) {
                        uploadAllFilesInDirectory(file, destDir);
                    }
                }
            }
        } else {
            // directory is empty, upload an empty object named destDir/
            // so the directory still appears in the bucket
            InputStream input = null;
            try {
                // For an empty directory a zero-length object whose key ends in "/" (for example
                // "out/in/") is uploaded; unlike upload, no ACL or encryption is set on it. An
                // IOException here only logs a warning, and the rest of the tree continues.
                input = new StringInputStream("");
                ObjectMetadata metadata = new ObjectMetadata();
                destDir = destDir + "/";
                PutObjectRequest putObjectRequest = new PutObjectRequest(
                        bucket_, destDir, input, metadata);
                Upload upload = tm_.upload(putObjectRequest);
                try {
                    upload.waitForCompletion();
                } catch (InterruptedException e) {
                    // An interrupt is logged, the interrupt status is restored, and run
                    // reports failure.
                    messageLogger_.error(IFMESubscriberPluginS3Constants.kResUploadInterrupted,
                            new Object[] { destDir });
                    // The interrupt flag is restored, and the unchecked exception unwinds through
                    // every level of recursion, so the remaining files are not uploaded and run
                    // reports failure.
                    Thread.currentThread().interrupt();
                    throw new AmazonClientException("Upload interrupted", e);
                }
            } catch (IOException ioe) {
                messageLogger_.warn(IFMESubscriberPluginS3Constants.kResEmptyFolderFail,
                        new Object[] { destDir });
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ioe) {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * The object key is destDir + "/" + file name, or just the file name when destDir is empty;
     * for example destDir "out/in" and file a.txt give the key "out/in/a.txt".
     */
    private void upload(File file, String destDir) {
        PutObjectRequest request;
        if (destDir.isEmpty()) {
            request = new PutObjectRequest(bucket_, file.getName(), file);
        } else {
            request = new PutObjectRequest(bucket_, destDir + "/"
                    + file.getName(), file);
        }

        // Handle the given permission setting
        CannedAccessControlList acl = getCannedPermission();
        // Every file upload carries the canned ACL chosen from permission_.
        request.setCannedAcl(acl);

        // Set up encryption
        if ("SSE".equalsIgnoreCase(encryption_)) {
            // Only an encryption_ of "SSE", in any case, requests AES-256 server-side encryption;
            // other values leave the request's default metadata.
            ObjectMetadata metadata = new ObjectMetadata();
            metadata
                    .setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            request.setMetadata(metadata);
        }

        messageLogger_.inform(IFMESubscriberPluginS3Constants.kResStartingUpload, new Object[] {
                file.getName(), destDir });
        // waitForCompletion blocks until this file is done, which keeps uploads sequential; a
        // transfer failure surfaces as AmazonClientException and is handled in run.
        Upload upload = tm_.upload(request);
        try {
            upload.waitForCompletion();
            messageLogger_.inform(IFMESubscriberPluginS3Constants.kResFinishedUploading, new Object[] {
                    file.getName(), destDir });
        } catch (InterruptedException e) {
            // Error transferring file
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResUploadInterrupted,
                    new Object[] { file.getAbsolutePath() });
            Thread.currentThread().interrupt();
            throw new AmazonClientException("Upload interrupted", e);
        }
    }

    /**
     * Like the other setters, this tests containsKey rather than a non-null value, so a key
     * present with a null value overrides the configuration with null.
     */
    private void setAccessKey(final Map<String, String> msgFields) {
        if (msgFields.containsKey("aws_access_key")) {
            accessKey_ = msgFields.get("aws_access_key");
        } else {
            accessKey_ = s3Configuration_.getAccessKey();
        }
    }

    private void setSecretKey(final Map<String, String> msgFields) {
        if (msgFields.containsKey("aws_secret_key")) {
            secretKey_ = msgFields.get("aws_secret_key");
        } else {
            secretKey_ = s3Configuration_.getSecretKey();
        }
    }

    private void setBucket(final Map<String, String> msgFields) {
        if (msgFields.containsKey("s3_bucket")) {
            bucket_ = msgFields.get("s3_bucket");
        } else {
            bucket_ = s3Configuration_.getBucket();
        }
    }

    private void setRemoteDest(final Map<String, String> msgFields) {
        if (msgFields.containsKey("s3_remote_dest")) {
            remoteDest_ = msgFields.get("s3_remote_dest");
        } else {
            remoteDest_ = s3Configuration_.getRemoteDest();
        }
    }

    private void setLocalSource(final Map<String, String> msgFields)
            throws FMEServerException {
        // A value in the message fields overrides the configured source
        if (msgFields.containsKey("s3_local_src")) {
            localSource_ = msgFields.get("s3_local_src");
        } else {
            localSource_ = s3Configuration_.getLocalSource();
        }

        // Macros are resolved on whichever source was chosen above; on a parse exception the error
        // is logged and localSource_ keeps the unresolved value.
        try {
            localSource_ = FMESubscriberUtilities.resolveMacros(localSource_,
                    msgFields, messageLogger_, kMessageMap);
        } catch (FMESubscriberUtilities.ExpressionParsingException epe) {
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResOnResolveMacros,
                    new Object[] { epe.getLocalizedMessage() });
        }

        try {
            // Verify the path exists. If not, throw an FMEServerException
            Path path = mpConfig_.getSharedResourcePath(localSource_);
            if (path == null) {
                String errorMsg = messageLogger_.getMessageResourceString(
                        IFMESubscriberPluginS3Constants.kResLocalSourceUnknown, new Object[] { localSource_ });
                messageLogger_.warn(errorMsg);
                throw new FMEServerException(errorMsg);

            }
            // Stored as an absolute path, which run wraps in a File to decide between a
            // single-file and a directory upload.
            localSource_ = path.toAbsolutePath().toString();
        } catch (Exception e) {
            String errorMsg = messageLogger_.getMessageResourceString(
                    IFMESubscriberPluginS3Constants.kResLocalSourceUnknown, new Object[] { localSource_ });
            messageLogger_.warn(errorMsg);
            throw new FMEServerException(errorMsg);
        }
    }

    private void setEncryption(final Map<String, String> msgFields) {
        if (msgFields.containsKey("s3_encryption")) {
            encryption_ = msgFields.get("s3_encryption");
        } else {
            encryption_ = s3Configuration_.getEncryption();
        }
    }

    private void setVersion(final Map<String, String> msgFields) {
        if (msgFields.containsKey("s3_version")) {
            version_ = msgFields.get("s3_version");
        } else {
            version_ = s3Configuration_.getVersion();
        }
    }

    private void setPermission(final Map<String, String> msgFields) {
        if (msgFields.containsKey("s3_permission")) {
            permission_ = msgFields.get("s3_permission");
        } else {
            permission_ = s3Configuration_.getPermission();
        }
    }

    /**
     * Matching is exact and case-sensitive; any unrecognized string falls back to Private. Note
     * that "PUBLIC_WRITE" maps to PublicReadWrite, which grants read access as well as write.
     */
    private CannedAccessControlList getCannedPermission() {
        CannedAccessControlList acl;
        switch (permission_) {
        case "PRIVATE":
            acl = CannedAccessControlList.Private;
            break;
        case "PUBLIC_READ":
            acl = CannedAccessControlList.PublicRead;
            break;
        case "PUBLIC_WRITE":
            acl = CannedAccessControlList.PublicReadWrite;
            break;
        case "AUTH_READ":
            acl = CannedAccessControlList.AuthenticatedRead;
            break;
        case "BUCKET_READ":
            acl = CannedAccessControlList.BucketOwnerRead;
            break;
        case "BUCKET_FULL":
            acl = CannedAccessControlList.BucketOwnerFullControl;
            break;
        default:
            acl = CannedAccessControlList.Private;
            break;
        }

        return acl;
    }

    static {
        // Messages logged for issues found while resolving macros
        kMessageMap.put(
                FMESubscriberUtilities.ExpressionParsingIssue.ZipFunctionRemoved,
                IFMESubscriberPluginS3Constants.kResExpressionParsingZipFunctionRemoved);
        kMessageMap.put(
                FMESubscriberUtilities.ExpressionParsingIssue.ParsingException,
                IFMESubscriberPluginS3Constants.kResExpressionParsingException);
    }
}
