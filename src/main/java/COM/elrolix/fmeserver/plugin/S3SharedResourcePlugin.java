/*
 * Implements the shared resource plugin operations on Amazon S3. Each call looks up the named
 * shared resource through the SharedResourceManager to get its bucket, folder and credentials. It
 * then maps the IFMEPath to an S3 key under that folder and passes the work to S3FileSystem or
 * calls the AWS SDK directly. AmazonS3 clients are built on first use for each resource name and
 * kept in a map until a refresh or remove call drops them. Most SDK errors are logged with the
 * resource name and key, then rethrown as FMEServerException with a localized message. Socket
 * channel transfers use a TCP/IP channel helper built in the full constructor, so the no-argument
 * constructor leaves the plugin without a manager, logger, bundle or helper.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.S3FileSystem;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.sharedresource.ISharedResourceConstants;
import COM.elrolix.fmeserver.sharedresource.S3SharedResourceInfo;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class implements the interfaces for the Shared Amazon S3 Resource operation.
 */
public class S3SharedResourcePlugin implements ISharedResourcePlugin,
        IUtilityConstants, IFMEServerInternalConstants, IFMEServerMessageConstants, ISharedResourceConstants 
{
    /** Default constructor. */
    public S3SharedResourcePlugin() {
        // do nothing
    }

    /**
     * Constructor.
     * @param mgr the SharedResourceManager.
     */
    public S3SharedResourcePlugin(SharedResourceManager mgr, MessageLogger msgLogger, IFMEResourceBundle resourceBundle,
                                  String resourcePath, Properties configProperties) {
        // Logger and resource bundle are the ones passed in; the no-argument constructor
        // leaves all three null.
        srMgr_ = mgr;
        msgLogger_ = msgLogger;
        resBundle_ = resourceBundle;
        try {
            // The helper is built from the bundle's locale and the given resource path. It is the
            // object later passed to S3FileSystem for the socket channel download and upload.
            this.channelHelper_ = new FMEServerTCPIPChannel(new FMEServerResourceHelper(
                                                            resBundle_.getLocale(),
                                                            resourcePath));
            channelHelper_.init(null, null);
        }
        catch (FMEServerException e) {
            // A failure while building or initializing the helper is only logged, and the
            // constructor still returns normally.
            msgLogger_.error(e.getMessage());
        }
    }
    
     /**
     * Return an instance of AmazonS3 client that is associated with a shared resource.
     * @param mpName    the name of the shared resource.
     * @return an instance of AmazonS3 client associated with a shared resource.
     * @throws FMEServerException
     */
    private AmazonS3 initS3Client(String mpName) throws FMEServerException {
       // The resource settings are read again on every call. The stored secret is decrypted by the
       // manager before use, so the client is built with the current key pair.
       S3SharedResourceInfo s3Info = getS3SharedResource(mpName);
       String accessKeyID = s3Info.getAccessKeyID();
       String secretAccessKey = srMgr_.decryptSecret(s3Info.getSecretAccessKey());
       // Anonymous access is chosen when either half of the key pair is missing or empty. A key ID
       // stored without a secret still gives an unauthenticated client.
       if (accessKeyID == null || accessKeyID.isEmpty() || secretAccessKey == null || secretAccessKey.isEmpty()) {
           // no credentials given, fall back to anonymous access
           AnonymousAWSCredentials credentials = new AnonymousAWSCredentials();
           return new AmazonS3Client(credentials);
       } else {
           return new AmazonS3Client(new BasicAWSCredentials(accessKeyID, secretAccessKey));
       }
    }
    /**
     * Retrieve the AmazonS3 client associated with the specified shared resoure. If
     * nothing is found in cache then a new one will be created, stored into the cache
     * and returned.
     * @param mpName    the name of the shared resource.
     * @return the AmazonS3 client associated with the specified resource.
     * @throws FMEServerException
     */
    private AmazonS3 getS3Client(String mpName) throws FMEServerException {
        // The map is keyed by shared resource name. The first call for a name creates and stores
        // the client, and later calls reuse it until refreshSharedResourceInCache,
        // removeSharedResourceFromCache or refreshCache changes the map.
        AmazonS3 client = s3ClientDict_.get(mpName);
        if (client == null) {
            client = initS3Client(mpName);
            s3ClientDict_.put(mpName, client);
        }
        return client;
    }
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#exists(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public boolean exists(String mpName, IFMEPath path) throws FMEServerException {
        // The key is the resource's folder prefix followed by the path without its leading
        // separator, as built by getS3Key.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String key = getS3Key(path, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        String bucketName = srInfo.getBucket();
        try {
            // S3FileSystem answers against the bucket with the resource's cached client. Several
            // other methods here call exists, so they get its logging and exception mapping.
            return S3FileSystem.exists(client, bucketName, key);
        } catch (AmazonClientException e) {
            // catch all the client caused error
            msgLogger_.inform(kResMPException, new Object[] {mpName, key, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            // The SDK exception's message is passed to the bundle as a message key, and the result
            // becomes the FMEServerException text.
            throw new FMEServerException(resBundle_.getMessage(e.getMessage()));
        }
    }
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#getFile(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public File getFile(String bucketName, IFMEPath fmePath) throws FMEServerException {
        // not supported for S3
        return null;
    }
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#isValidPath(COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public boolean isValidPath(IFMEPath fmepath) {
        // no validation for now
        return true;
    }
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#download(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.io.File)
     */
    @Override
    public void download(String mpName, IFMEPath srcPath, File file)
            throws FMEServerException {
        // The bucket, key and client are resolved before the try, so an unknown resource name
        // fails through getS3SharedResource and is not treated as a download error.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String keySrc = getS3Key(srcPath, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        try {
            S3FileSystem.download(client, bucketName, keySrc, file);
        } catch (AmazonClientException e) {
            msgLogger_.inform(kResMPException, new Object[] {mpName, keySrc, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            // SDK errors become a generic download-failed message naming the key and resource,
            // after the full error is logged.
            throw new FMEServerException(resBundle_.getMessage(kResS3DownloadFailed, keySrc, mpName));
        } catch (IOException e) {
            // Local I/O errors are not logged here. They are reported with the resource name and
            // the caller's absolute path instead of the S3 key.
            throw new FMEServerException(resBundle_.getMessage(kResMPDownloadFileException, 
                    new Object[] {mpName, srcPath.getAbsolutePath(), e.getLocalizedMessage()}));
        }
    }
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#download(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.nio.channels.SocketChannel, boolean)
     */
    @Override
    public boolean download(String mpName, IFMEPath srcPath,
            SocketChannel channel, boolean enableCRCChecking)
            throws FMEServerException {
        // Resolves the target the same way as the file download, then streams the object over the
        // socket through the channel helper set up in the constructor.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String keySrc = getS3Key(srcPath, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        try {
            // A failed send or handshake comes back as false; S3 errors come back as an exception.
            return S3FileSystem.download(client, bucketName, keySrc, channel, enableCRCChecking, channelHelper_);
        } catch (AmazonClientException e) {
            msgLogger_.inform(kResMPException, new Object[] {mpName, keySrc, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(kResS3DownloadFailed, keySrc, mpName));            
        }
    }
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#upload(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.nio.channels.SocketChannel, boolean)
     */
    @Override
    public void upload(String mpName, IFMEPath destPath, SocketChannel channel,
            boolean enableCRCChecking) throws FMEServerException {
        // The destination key is built from destPath under the resource's folder, and S3FileSystem
        // reads the content from the channel through the helper.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String keyDest = getS3Key(destPath, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        try {
            S3FileSystem.upload(client, bucketName, keyDest, channel, channelHelper_);
        } catch (Exception e) {
            // Every exception type is caught here, not only SDK errors, so any failure during the
            // transfer is logged and reported as an upload failure for this key and resource.
            msgLogger_.inform(kResMPException, new Object[] {mpName, keyDest, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(kResS3UploadFailed, keyDest, mpName));
        }
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#generateDownloadUrl(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.util.Map)
     */
    @Override
    public String generateDownloadUrl(String mpName, IFMEPath path, Map<String, String> parameters) throws FMEServerException {
        // Checks run in this order: folder test, existence test, expiry parameter. A folder path
        // is rejected before S3 is asked whether the key exists.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String keySrc = getS3Key(path, srInfo.getFolder());
        try {
            // isFolder treats an empty key as the bucket root and otherwise lists objects under
            // the key plus a trailing separator.
            if (isFolder(mpName, path, srInfo.getFolder())) {
                // no way to download a folder for now.
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResMPGenerateUrlFolderException));
            }
            if (!exists(mpName, path)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResMPIllegalPath, path.getAbsolutePath()));
            }
            // The expiry value is required, and it is read as a whole number of seconds.
            if (parameters.get("expiry") == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResS3GenerateUrlMissingParam, "expiry"));
            }

            GeneratePresignedUrlRequest generatePresignedUrlRequest = 
                    new GeneratePresignedUrlRequest(bucketName, keySrc);
                generatePresignedUrlRequest.setMethod(HttpMethod.GET);
            
                // The expiry is counted from the current time. For example, expiry "3600" adds
                // 1000 * 3600 = 3,600,000 ms, so the URL stops working one hour after this call. A
                // value that is not a number throws NumberFormatException from parseLong, which
                // the catch below does not handle.
                Date expiration = new Date();
                long msec = expiration.getTime();
                msec += 1000 * Long.parseLong(parameters.get("expiry"));
                expiration.setTime(msec);
                generatePresignedUrlRequest.setExpiration(expiration);
                AmazonS3 client = getS3Client(mpName);
                // The URL is signed with this resource's cached client, so it carries that
                // client's credentials, or none if the client is anonymous.
                return client.generatePresignedUrl(generatePresignedUrlRequest).toString();            
        } catch (AmazonClientException e) {
            // catch all the client caused error
            msgLogger_.inform(kResMPException, new Object[] {mpName, keySrc, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            // FMEServerExceptions raised by the checks above, including those from exists, are not
            // caught here and reach the caller unchanged. Only SDK errors are logged and mapped at
            // this point.
            throw new FMEServerException(resBundle_.getMessage(e.getMessage()));
        }
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#generateUploadUrl(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.util.Map)
     */
    @Override
    public String generateUploadUrl(String mpName, IFMEPath path, Map<String, String> parameters) throws FMEServerException {
        // Unlike the download URL, this does not check whether the key exists, because a PUT URL
        // may create a new object.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String keySrc = getS3Key(path, srInfo.getFolder());
        try {
            if (isFolder(mpName, path, srInfo.getFolder())) {
                // a folder cannot be the target of an upload URL
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResMPGenerateUrlFolderException));
            }
            
            if (parameters.get("expiry") == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResS3GenerateUrlMissingParam, "expiry"));
            }
            // The content type is required because it is part of the signed request. An upload
            // through the URL has to send the same Content-Type header.
            if (parameters.get("contentType") == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResS3GenerateUrlMissingParam, "contentType"));
            }
            
            GeneratePresignedUrlRequest generatePresignedUrlRequest = 
                    new GeneratePresignedUrlRequest(bucketName, keySrc);
                generatePresignedUrlRequest.setMethod(HttpMethod.PUT);
            
                Date expiration = new Date();
                long msec = expiration.getTime();
                msec += 1000 * Long.parseLong(parameters.get("expiry"));
                expiration.setTime(msec);
                generatePresignedUrlRequest.setExpiration(expiration);
                // Uses the same expiry arithmetic as generateDownloadUrl, seconds from now
                // converted to milliseconds.
                generatePresignedUrlRequest.setContentType(parameters.get("contentType"));
                AmazonS3 client = getS3Client(mpName);
                return client.generatePresignedUrl(generatePresignedUrlRequest).toString();            
        } catch (AmazonClientException e) {
            // catch all the client caused error
            msgLogger_.inform(kResMPException, new Object[] {mpName, keySrc, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(e.getMessage()));
        }
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#receiveFile(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.io.File)
     */
    @Override
    public void receiveFile(String mpName, IFMEPath destPath, File file)
            throws FMEServerException {
        // Moves a local file or directory into S3. Any object already at the destination is
        // removed first, the upload waits for completion, and the local source is deleted only if
        // the destination can then be found.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketNameDest = srInfo.getBucket();
        String keyDest = getS3Key(destPath, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        // Any existing destination is deleted recursively, so an upload replaces it and does not
        // mix with what was there. If the key does not exist, delete returns false and nothing is
        // removed.
        if (exists(mpName, destPath)) {
            delete(mpName, destPath, true);
        }
        // A TransferManager is created for each call on top of the cached client. The finally
        // block shuts it down.
        TransferManager tm = new TransferManager(client);
        try {            
            Transfer transfer = null;
            // Symbolic links are not followed. A link to a directory is therefore uploaded as a
            // single file, not as a tree.
            if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                transfer = tm.uploadDirectory(bucketNameDest, keyDest, file, true);
            } else {
                transfer = tm.upload(bucketNameDest, keyDest, file);
            }
            if (transfer != null) {
                // Blocks until the transfer finishes. An interruption or a failed transfer raises
                // the exceptions caught below.
                transfer.waitForCompletion();
            }
            // remove source now.
            if (exists(mpName, destPath)) {
                // The local file is removed only after exists confirms the destination in S3. If
                // the destination cannot be found, the source stays in place and no error is
                // raised.
                file.delete();
            }
        } catch (AmazonClientException | InterruptedException e) {
            // catch all the client caused error
            msgLogger_.inform(kResMPException, new Object[] {mpName, keyDest, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e.getMessage());
        } finally {
            // Passing false stops the transfer threads but leaves the shared AmazonS3 client open,
            // which matters because that client stays in the cache for later calls.
            tm.shutdownNow(false);
        }
    }

    /**
     * Retrieve the S3SharedResourceInfo by name.
     * @param name the name of the shared resource.
     * @return S3SharedResourceInfo the S3SharedResourceInfo
     * @throws FMEServerException
     */
    private S3SharedResourceInfo getS3SharedResource(String name) throws FMEServerException {
        // A new S3SharedResourceInfo is built from the manager's record on every call, and most
        // operations call this more than once. An unknown name raises kResMPDoesNotExist with the
        // name.
        IFMESharedResource sr = srMgr_.getSharedResource(name);
        if (sr == null) { 
            throw new FMEServerException(resBundle_.getMessage(kResMPDoesNotExist, new Object[] {name}));
        }
        String type = sr.getType();
        String displayname = sr.getDisplayName();
        String description = sr.getDescription();
        boolean ismigratable = sr.isMigratable();
        String owner = sr.getOwner();
        IFMEPropertyAccessor propAcc = sr.getPropertyAccessor();
        // Bucket, folder and both credentials come from the KEYWORDS section of the resource's
        // properties. The secret is kept in stored form here, and initS3Client decrypts it.
        String bucket = propAcc.getProperty("KEYWORDS", "BUCKET");
        String folder = propAcc.getProperty("KEYWORDS", "FOLDER");
        String accessKeyID = propAcc.getProperty("KEYWORDS", "ACCESS_KEY_ID");
        String secretAccessKey = propAcc.getProperty("KEYWORDS", "SECRET_ACCESS_KEY");
        // The sixth argument is passed as null. The remaining fields copy the resource's metadata
        // and the four S3 properties.
        return new S3SharedResourceInfo(type, name, displayname, description, 
                ismigratable, null, owner, bucket, folder, accessKeyID, secretAccessKey);
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#listFileInfos(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public List<IFMEFileInfo> listFileInfos(String mpName, IFMEPath path)
            throws FMEServerException {
        // Listing is allowed only for a folder. keyPrefix is used for messages, and folder is the
        // resource's own prefix, which S3FileSystem combines with the caller's absolute path.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String keyPrefix = getS3Key(path, srInfo.getFolder());
        String folder = S3FileSystem.getKeyPrefix(srInfo.getFolder());
        if (isFolder(mpName, path, srInfo.getFolder())) {
            AmazonS3 client = getS3Client(mpName);
            try {
                // The path is passed unconverted together with the folder prefix, so S3FileSystem
                // does the key mapping for the listing.
                return S3FileSystem.listFileInfos(client, bucketName, folder, path.getAbsolutePath());
            } catch (AmazonClientException e) {
                msgLogger_.inform(kResMPException, new Object[] {mpName, keyPrefix, e.getLocalizedMessage()});
                msgLogger_.logStackTrace(e);
                throw new FMEServerException(resBundle_.getMessage(kResS3ListFailed, keyPrefix, mpName));
            }
        } else {
            // A path that is not a folder, including a single existing object, is rejected as an
            // unprocessable request naming the full key.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResS3InvalidKey, keyPrefix, mpName));    
        }
    }

    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#getFileInfo(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public IFMEFileInfo getFileInfo(String mpName, IFMEPath path)
            throws FMEServerException {
        // The existence check comes first, so a missing key raises kResS3InvalidKey instead of
        // reaching S3FileSystem.getFileInfo.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String key = getS3Key(path, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        try {
            if (!exists(mpName, path)) {
                throw new FMEServerException(resBundle_.getMessage(kResS3InvalidKey, key, mpName));
            }
            // The raw folder setting and the absolute path are passed, not the built key, so
            // S3FileSystem maps the key itself.
            return S3FileSystem.getFileInfo(client, bucketName, srInfo.getFolder(), path.getAbsolutePath());
        } catch (AmazonClientException e) {
            msgLogger_.inform(kResMPException, new Object[] {mpName, key, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(kResS3GetFailed, key, mpName));
        }
    }
    

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#copy(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public void copy(String bucket, IFMEPath srcPath, IFMEPath destPath)
            throws FMEServerException {
        // The single-resource form copies within one shared resource by using the same name for
        // source and destination.
        copy(bucket, srcPath, bucket, destPath);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#move(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public void move(String mpName, IFMEPath srcPath, IFMEPath destPath)
            throws FMEServerException {
        // Same pattern as copy: a move inside one shared resource goes to the two-resource form
        // with the same name twice.
        move(mpName, srcPath, mpName, destPath);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#copy(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public void copy(String mpNameSrc, IFMEPath pathSrc,
            String mpNameDest, IFMEPath pathDest) throws FMEServerException {
        // Each side is resolved from its own resource, so copying between shared resources keeps
        // each folder prefix. The first lookup that fails raises kResMPDoesNotExist.
        S3SharedResourceInfo srInfoSrc = getS3SharedResource(mpNameSrc);
        S3SharedResourceInfo srInfoDest = getS3SharedResource(mpNameDest);
        String bucketNameSrc = srInfoSrc.getBucket();
        String bucketNameDest = srInfoDest.getBucket();
        String keySrc = getS3Key(pathSrc, srInfoSrc.getFolder());
        String keyDest = getS3Key(pathDest, srInfoDest.getFolder());
        // Only the source resource's client is used, so the destination bucket is accessed with
        // the source resource's credentials.
        AmazonS3 client = getS3Client(mpNameSrc);
        try {
            // Only the source is checked. An existing destination key is left to
            // S3FileSystem.copy.
            if (!exists(mpNameSrc, pathSrc)) {
                throw new FMEServerException(resBundle_.getMessage(kResS3InvalidKey, keySrc, mpNameSrc));
            }
            // InterruptedException is caught next to SDK errors, and both are reported as a copy
            // failure naming all four endpoints.
            S3FileSystem.copy(client, bucketNameSrc, keySrc, bucketNameDest, keyDest);
        } catch (AmazonClientException | InterruptedException e) {
            msgLogger_.inform(kResMPSrcDestException, new Object[] {mpNameSrc, keySrc, mpNameDest, keyDest, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(kResS3CopyFailed, new Object[]{keySrc, mpNameSrc, keyDest, mpNameDest}));
        }
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#move(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public void move(String mpNameSrc, IFMEPath pathSrc, String mpNameDest,
            IFMEPath pathDest) throws FMEServerException {
        // Resolves both sides like copy and uses the source resource's client for both buckets.
        S3SharedResourceInfo srInfoSrc = getS3SharedResource(mpNameSrc);
        S3SharedResourceInfo srInfoDest = getS3SharedResource(mpNameDest);
        String bucketNameSrc = srInfoSrc.getBucket();
        String bucketNameDest = srInfoDest.getBucket();
        String keySrc = getS3Key(pathSrc, srInfoSrc.getFolder());
        String keyDest = getS3Key(pathDest, srInfoDest.getFolder());
        AmazonS3 client = getS3Client(mpNameSrc);
        try {            
            // No existence check is made before the move. A missing source is left to
            // S3FileSystem.move to detect or report.
            S3FileSystem.move(client, bucketNameSrc, keySrc, bucketNameDest, keyDest);
        } catch (AmazonClientException | InterruptedException e) {
            msgLogger_.inform(kResMPSrcDestException, new Object[] {mpNameSrc, keySrc, mpNameDest, keyDest, e.getLocalizedMessage()});            
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(kResS3MoveFailed, new Object[]{keySrc, mpNameSrc, keyDest, mpNameDest}));
        }
    }

    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#make(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath)
     */
    @Override
    public void make(String mpName, IFMEPath path) throws FMEServerException {
        // Creates the entry for the key under the resource's folder through S3FileSystem.make. SDK
        // errors become kResS3MakeFailed.
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String key = getS3Key(path, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        try {
            // The key is passed as built, so any trailing separator handling is left to
            // S3FileSystem.
            S3FileSystem.make(client, bucketName, key);
        } catch (AmazonClientException e) {
            msgLogger_.inform(kResMPException, new Object[] {mpName, key, e.getLocalizedMessage()});            
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(
                    kResS3MakeFailed, key, mpName));
        }
    }

    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#delete(java.lang.String, COM.elrolix.fmeserver.api.sharedresource.IFMEPath, boolean)
     */
    @Override
    public boolean delete(String mpName, IFMEPath path, boolean recursive)
            throws FMEServerException {
        // A missing path returns false before anything else is resolved, so deleting a path that
        // does not exist is not an error.
        if (!exists(mpName, path)) {
            return false;
        }
        S3SharedResourceInfo srInfo = getS3SharedResource(mpName);
        String bucketName = srInfo.getBucket();
        String key = getS3Key(path, srInfo.getFolder());
        AmazonS3 client = getS3Client(mpName);
        try {            
            // The result of S3FileSystem.delete is returned as is. The recursive flag decides
            // whether the contents under the key are removed too.
            return S3FileSystem.delete(client, bucketName, key, recursive);
        } catch (AmazonClientException e) {
            msgLogger_.inform(kResMPException, new Object[] {mpName, key, e.getLocalizedMessage()});
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(resBundle_.getMessage(
                    kResS3DeleteFailed, key, mpName));               
        }
    }
        
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#refreshSharedResourceInCache(java.lang.String)
     */
    @Override
    public void refreshSharedResourceInCache(String mpName) throws FMEServerException {
        // if we have already got the client, remove it
        if (s3ClientDict_.containsKey(mpName)) {
            // A cached client is rebuilt right away, so changed credentials take effect on the
            // next call. A name with no cached client is left alone, because getS3Client will
            // build it when first needed.
            s3ClientDict_.remove(mpName);
            // force to create the client again
            AmazonS3 client = initS3Client(mpName);
            s3ClientDict_.put(mpName, client);
        }
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#removeSharedResourceFromCache(java.lang.String)
     */
    @Override
    public void removeSharedResourceFromCache(String mpName) throws FMEServerException {
        // Removing a name that was never cached does nothing. The next operation on that resource
        // builds a new client.
        s3ClientDict_.remove(mpName);
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#refreshCache()
     */
    @Override
    public void refreshCache() throws FMEServerException {
        // Drops every cached client. Each resource gets a newly built client on its next
        // operation.
        s3ClientDict_.clear();
    }

    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.plugin.ISharedResourcePlugin#test(COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource)
     */
    @Override
    public IFMESharedResourceStatus test (IFMESharedResource sharedResource) {
        // Checks a resource's settings before they are saved, using its own properties instead of
        // the manager's stored record. Every failure is returned as a status with a message and
        // never thrown.
        if (sharedResource == null) {
            return new FMESharedResourceStatus(false, "Invalid shared resource");
        }
        // test if the path is found
        try {
            IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
            String bucket = propAcc.getProperty("KEYWORDS", "BUCKET");
            String folder = propAcc.getProperty("KEYWORDS", "FOLDER");
            String accessKeyID = propAcc.getProperty("KEYWORDS", "ACCESS_KEY_ID");
            // The secret is decrypted before validation, so an empty result after decryption
            // counts as not specified.
            String secretAccessKey  = srMgr_.decryptSecret(propAcc.getProperty("KEYWORDS", "SECRET_ACCESS_KEY"));
            // Unlike initS3Client, this requires both credentials, so a resource that would work
            // anonymously still fails the test.
            if (!isParameterValid(bucket)) {
                return new FMESharedResourceStatus(false, "Specified bucket does not exist.");
            } else if (!isParameterValid(accessKeyID)) {
                return new FMESharedResourceStatus(false, "Access Key ID not specified.");
            } else if (!isParameterValid(secretAccessKey)) {
                return new FMESharedResourceStatus(false, "Secret Access Key not specified.");
            }

            // A temporary client is built for the test and is not stored in the cache.
            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(accessKeyID, secretAccessKey));
            String path = S3FileSystem.getKeyPrefix(folder);
            if (path.equals("")) {
                // root path of a bucket
                S3Object obj = client.getObject(bucket, path);
                // For the bucket root the key is empty, and the object returned by getObject is
                // closed so its stream is not left open. Any SDK error from the request goes to
                // the catch below.
                if (obj != null) {
                    obj.close();
                }
            } else {
                // this is a file path
                if (client.listObjects(bucket, path).getObjectSummaries().isEmpty()) {
                    // A folder counts as found when at least one object is listed under its
                    // prefix. An empty listing gives a status naming the path and the bucket.
                    return new FMESharedResourceStatus(false, 
                            MessageFormat.format("The path: \"{0}\" in bucket: \"{1}\" cannot be found",
                            path, bucket));            
                }
            }
        } catch (Exception e) {
            // Any exception, such as bad credentials, a missing bucket or a decryption error,
            // becomes a failed status with the exception's localized message.
            return new FMESharedResourceStatus(false, e.getLocalizedMessage());
        }
        // Reached only when the credentials are present and the root request or the prefix listing
        // completed.
        return new FMESharedResourceStatus(true, "success");
    }
    
    /**
     * A value is valid when it is non-null and has at least one character. A string of spaces
     * passes.
     */
    private static boolean isParameterValid(String parameter) {
        return parameter != null && parameter.length() != 0;
    }
       
    /**
     * Convert IFMEPath to the Key in S3. The returned key is prepended with folder prefix which "mounts" that key 
     * to the corresponding shared resource.
     * @param path the IFMEPath.
     * @param folder the folder that was specified for the shared resource.
     * @return The key of a S3 file entry for S3 operations.
     * @throws FMEServerException
     */
    private String getS3Key(IFMEPath path, String folder) throws FMEServerException {
        // The folder prefix comes first. For example, if getKeyPrefix gives "base/" and the path
        // is "/data/a.txt", the key is "base/data/a.txt". With an empty prefix the key is
        // "data/a.txt".
        return S3FileSystem.getKeyPrefix(folder) + getSimpleS3Key(path);    
    }

    /**
     * Returns the S3 key with no prepend of mount point folder path.
     * @param path    the IFMEPath.
     * @return the S3 key with no prepend of mount point folder path.
     */
    private String getSimpleS3Key(IFMEPath path) {
        // Only one leading separator is removed: "/a.txt" becomes "a.txt", and "//a.txt" becomes
        // "/a.txt".
        String key = path.getAbsolutePath();
        if (key.startsWith(kS3Separator)) {
            key = key.substring(1);
        }   
        return key;
    }
    
    /**
     * Checks if the path of a shared resource is a folder.
     * @param mpName  the name of the shared resource.
     * @param path    the file path.
     * @param folder  the folder that was specified for the shared resource.
     * @return true if the path is a folder, false otherwise
     * @throws FMEServerException
     */
    private boolean isFolder(String mpName, IFMEPath path, String folder) throws FMEServerException {
        // An empty key means the bucket root of a resource with no folder prefix, and that is
        // reported as a folder without asking S3.
        String prefix = getS3Key(path, folder);
        if (prefix.equals("")) {
            // root is always a folder
            return true;
        }
        // The separator is added so that a key such as "data" matches only objects under "data/"
        // and not a sibling such as "data2.txt".
        prefix = prefix.endsWith(kS3Separator) ? prefix : prefix + kS3Separator;
        AmazonS3 client = getS3Client(mpName);
        // The resource is looked up again for the bucket, and the listing uses the cached client.
        String bucketName = getS3SharedResource(mpName).getBucket();
        // A key counts as a folder when at least one object exists under its prefix. An empty
        // folder with nothing below its own key is reported as false.
        return !client.listObjects(bucketName, prefix).getObjectSummaries().isEmpty();
    }
    
    /** The reusable S3 SharedResource Client List. key = mountPoint name. */
    private Map<String, AmazonS3> s3ClientDict_ = new HashMap<String, AmazonS3>();
    /** The resource bundle for containing messages used by this class. */
    private IFMEResourceBundle resBundle_;
    /** The message logger used by this class. */
    private MessageLogger msgLogger_;
    /** Helper class to handle network transaction, receiving file from SharedResourceServer. */
    private FMEServerTCPIPChannel channelHelper_ = null;
    /** SharedResourceManager instance for the initialization. */
    private SharedResourceManager srMgr_ = null;
    /** key separator in S3. */
    private final String kS3Separator = "/";
}
