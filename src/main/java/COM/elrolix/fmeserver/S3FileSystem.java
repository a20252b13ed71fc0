package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEFileInfoParms;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileType;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.transfer.Copy;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers that map a folder and file tree onto flat S3 keys. A folder is either a
 * zero-length marker object ending in "/", or is implied by any object whose key starts with the
 * folder key plus "/".
 */
public class S3FileSystem implements IFMEServerInternalConstants, IFMEServerMessageConstants
{

    ///////////////////////////////////////////
    // Static Final Fields
    ///////////////////////////////////////////

    //The separator used in S3 keys.
    private static final String kS3Separator = "/";

    //The size of each part of a multipart upload of an AWS S3 Object.
    private static final int uploadPartSize = 5 * (1024 * 1024);

    public static boolean exists(AmazonS3 client, String bucketName, String key)
    {
        // A key counts as existing if an object has exactly that key or if any object lies under
        // key + "/". The listing uses the bare key as its prefix, so sibling keys such as "ab" for
        // "a" also come back and are filtered out here. Every page of the listing is checked.
        String prefix = key.endsWith(kS3Separator) ? key : key + kS3Separator;
        // The empty key is the bucket root, which always exists. This also ends the recursion in
        // make.
        if (key.equals("")) return true;
        ObjectListing objectListing = client.listObjects(bucketName, key);
        while (true) {
            for (S3ObjectSummary summary : objectListing.getObjectSummaries())
            {
                if (summary.getKey().equals(key)) return true;
                if (summary.getKey().startsWith(prefix)) return true;
            }
            if (!objectListing.isTruncated()) break;
            objectListing = client.listNextBatchOfObjects(objectListing);
        }
        return false;
    }


    /**
     * Returns 0 when the object does not exist. Client errors are wrapped in FMEServerException.
     */
    public static long getObjectSize(AmazonS3 client, String bucketName, String key) throws FMEServerException {
        long fileSize = 0;
        try
        {
            if (client.doesObjectExist(bucketName, key))
            {
                try (S3Object object = client.getObject(bucketName, key)) {
                    fileSize = object.getObjectMetadata().getContentLength();
                } catch (IOException exc) {
                }
            }

        }
        catch (AmazonClientException clientExc) {
            throw new FMEServerException(
                    clientExc
            );
        }
        return fileSize;
    }

    public static void download(AmazonS3 client, String bucketName, String key, File file) throws IOException {
        try (S3Object object = client.getObject(bucketName, key);
             FileOutputStream outStream = new FileOutputStream(file);
             BufferedInputStream sourceFileStream = new BufferedInputStream(object.getObjectContent())
        ) {
            IOUtils.copy(sourceFileStream, outStream);
        }
    }

    public static void download(AmazonS3 client, String bucketName, String key, OutputStream outputStream) throws IOException {
        try (S3Object object = client.getObject(bucketName, key);
             BufferedInputStream sourceFileStream = new BufferedInputStream(object.getObjectContent())
        ) {
            IOUtils.copy(sourceFileStream, outputStream);
        }
    }

    /**
     * Sends the content length, then the bytes in 128 KiB chunks, then waits for the peer's
     * handshake. The method returns false if this fails.
     */
    public static boolean download(AmazonS3 client, String bucketName, String key, SocketChannel channel, boolean enableCRCChecking, FMEServerTCPIPChannel channelHelper) throws FMEServerException {

        try (S3Object object = client.getObject(bucketName, key);
             BufferedInputStream sourceFileStream = new BufferedInputStream(object.getObjectContent())
        ) {
            long fileLength = object.getObjectMetadata().getContentLength();
            channelHelper.sendFileContents(channel, sourceFileStream, new FMEFileInfoParms(fileLength, 0L), 128 * 1024, enableCRCChecking);
            channelHelper.receiveHandshake(channel);
        } catch (IOException exc) {
            return false;
        }
        return true;
    }


    public static void upload(AmazonS3 client, String bucketName, String key, SocketChannel channel, FMEServerTCPIPChannel channelHelper) throws FMEServerException, IOException {
        upload(client, bucketName, key, channel, channelHelper, null);
    }

    public static void upload(AmazonS3 client, String bucketName, String key, InputStream inputStream) throws FMEServerException, IOException {
        upload(client, bucketName, key, null, null, inputStream);

    }

    /**
     * On any failure after the upload is initiated, the upload is aborted so its stored parts are
     * discarded, and the exception is rethrown. Because the caught variable is never reassigned,
     * Java rethrows only the checked types the try block can throw, which fits this method's
     * throws clause. The parent folder markers are created first and are not removed on failure.
     */
    private static void upload(AmazonS3 client, String bucketName, String key, SocketChannel channel, FMEServerTCPIPChannel channelHelper, InputStream inputStream) throws FMEServerException, IOException {
        InitiateMultipartUploadResult initResponse = null;
        make(client, bucketName, getParent(key)); // Create the directory in case it's needed
        try {
            initResponse = initMultipartUpload(client, bucketName, key);
            List<PartETag> tags;
            if (inputStream == null) {
                // The handshake order here is: send a handshake, receive the fileInfo message,
                // send a second handshake, then read the raw bytes. Changing this order leaves the
                // peer waiting on the wrong step.
                channelHelper.sendHandshake(channel);
                tags = multipartUploading(client, bucketName, key, channel, channelHelper, initResponse);
            } else {
                tags = multipartUploading(client, bucketName, key, inputStream, initResponse);
            }
            compMultipartUpload(client, bucketName, key, initResponse, tags);
        } catch (Exception uploadException) {
            if (initResponse != null) {
                AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(
                        bucketName, key, initResponse.getUploadId());
                client.abortMultipartUpload(abortMultipartUploadRequest);
            }
            throw uploadException;
        }
    }

    // Initialize the S3 MultiPart Upload Object
    private static InitiateMultipartUploadResult initMultipartUpload(AmazonS3 client, String bucketName, String key) {
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, key);
        return client.initiateMultipartUpload(initRequest);
    }

    // Puts all of the parts from SocketChannel onto s3
    private static List<PartETag> multipartUploading(AmazonS3 client, String bucketName, String key, SocketChannel channel, FMEServerTCPIPChannel channelHelper, InitiateMultipartUploadResult initResponse) throws FMEServerException, IOException {
        List<PartETag> tags = new ArrayList<>();                                        // Gets the tags from the uploaded parts, used in completing the multipart upload
        byte[] byteArray = new byte[uploadPartSize];                                    // Array used to store the bytes that will be removed from channel
        ByteBuffer byteBuffer = ByteBuffer.allocate(uploadPartSize);                    // The byte buffer used to set up read/writing from/to array
        long filePosition = 0;                                                          // The overall position of the file we are drawing bytes from, starts at 0 of filesize
        ByteArrayInputStream inputStream = null;                                        // the InputStream that accompanies the byte array. This is passed into the server
        long fileSize = getFileLength(channel, channelHelper);                          // The overall size of the file, used to calculate when to stop

        channelHelper.sendHandshake(channel);

        // Part numbers start at 1, as S3 requires.
        for (int i = 1; i == 1 || filePosition < fileSize; i++) {
            byteBuffer.clear();                                                                          // Clears the ByteBuffer
            int numBytesReadInCurrentChunk = 0;
            long remaining = fileSize - filePosition;
            // Example: fileSize 12 MiB gives parts of 5, 5 and 2 MiB. The third part has 2 MiB
            // remaining, which is no more than the part size, so it is the last part.
            boolean lastPart = remaining <= uploadPartSize;                                              // Check for last part, or has SocketChannel finished all its parts
            // channel.read can return fewer bytes than asked for. The loop repeats until a full
            // part is read or, for the last part, until every remaining byte is read.
            while ((numBytesReadInCurrentChunk < remaining && lastPart)
                    || (numBytesReadInCurrentChunk < uploadPartSize && !lastPart)) {                    // Keeps trying to read from the SocketChannel in a while loop, Try to read in 5 MB or else try to read all remaining bytes
                int bytesRead = channel.read(byteBuffer);
                if (bytesRead == -1) throw new IOException("Channel closed before all file bytes were received");
                numBytesReadInCurrentChunk += bytesRead;
            }

            byteBuffer.flip();                                                                           // Flips the byte buffer so the bytes read in can be drained
            byteBuffer.get(byteArray, 0, numBytesReadInCurrentChunk);                                    // Load the bytes into the byteArray from the byteBuffer
            try {
                inputStream = new ByteArrayInputStream(byteArray);                                       // Arraystream used for the request
                // The stream wraps the whole array, but withPartSize limits the upload to the
                // bytes read for this part. Bytes left over from a previous, larger part are never
                // sent.
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(bucketName)
                        .withKey(key)
                        .withUploadId(initResponse.getUploadId())
                        .withPartNumber(i)
                        .withPartSize(numBytesReadInCurrentChunk)
                        .withInputStream(inputStream)
                        .withLastPart(lastPart);
                tags.add(client.uploadPart(uploadRequest).getPartETag());                               // Send the part, get the each parts meta-data tag, as this is a compulsory used in finalizing multiupload operation.
                // The position moves forward only after the part upload returns.
                filePosition += numBytesReadInCurrentChunk;                                             // Add the size of written part to the overall position.
            } finally {
                if (inputStream != null) {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }

        return tags;                                                                        // Returns all of the upload parts tags, so we can complete the upload operation
    }

    // Puts all of the parts from inputStream onto s3
    private static List<PartETag> multipartUploading(AmazonS3 client, String bucketName, String key, InputStream inputStream, InitiateMultipartUploadResult initResponse) throws IOException {
        List<PartETag> tags = new ArrayList<>();                                // Gets the tags from the uploaded parts, used in completing the multipart upload
        byte[] byteArray = new byte[uploadPartSize];                            // Array used to store the bytes that will be removed from inputStream
        int partNumber = 1;                                                     // Current part number
        boolean lastPart = false;                                               // Has the last part been read in yet?
        ByteArrayInputStream partInputStream = null;                            // InputStream to pass to server along with the byteArray

        while (!lastPart) {                                                     // Keep reading until we get to the last part
            int currentBytesRead = readChunk(inputStream, byteArray);           // Gets bytes read in, added to array
            // Only a short read marks the last part. A stream whose length is an exact multiple of
            // 5 MiB ends with a part of 0 bytes. For example, 10 MiB gives parts of 5, 5 and 0
            // MiB, and an empty stream gives a single 0-byte part.
            if (currentBytesRead < uploadPartSize) {                            // This condition is met, when its the last part, either because a full upload Part couldn't be read in, or because we reached the end of the stream
                lastPart = true;
            }
            try {
                partInputStream = new ByteArrayInputStream(byteArray);            // Arraystream used for the request
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(bucketName)
                        .withKey(key)
                        .withUploadId(initResponse.getUploadId())
                        .withPartNumber(partNumber)
                        .withPartSize(currentBytesRead)
                        .withInputStream(partInputStream)
                        .withLastPart(lastPart);
                tags.add(client.uploadPart(uploadRequest).getPartETag());           // Send the part, get the each parts meta-data tag, as this is a compulsory used in finalizing mulitupload operation.

            } finally {
                if (partInputStream != null){
                    IOUtils.closeQuietly(partInputStream);
                }
            }
            partNumber++;                                                       // Increment the upload part number
        }
        return tags;                                                            // Return all the tags
    }


    // Reads up to the size of an upload part, used by the inputStream version of multiparts uploading.
    private static int readChunk(InputStream inputStream, byte[] byteArray) throws IOException {
        // Loops over short reads, so fewer than uploadPartSize bytes come back only at end of
        // stream. A stream already at its end returns 0.
        int numBytesReadInCurrentChunk = 0;
        do {
            int bytesRead = (inputStream.read(byteArray, numBytesReadInCurrentChunk, uploadPartSize - numBytesReadInCurrentChunk));
            if (bytesRead == -1) return numBytesReadInCurrentChunk;
            numBytesReadInCurrentChunk += bytesRead;
        } while (numBytesReadInCurrentChunk < uploadPartSize);
        return numBytesReadInCurrentChunk;
    }


    // AWS S3 finished multipart upload operation.
    private static void compMultipartUpload(AmazonS3 client, String bucketName, String key, InitiateMultipartUploadResult initResponse, List<PartETag> tags) {
        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                bucketName,
                key,
                initResponse.getUploadId(),
                tags);
        client.completeMultipartUpload(compRequest);
    }


    // Determines length of the file to be uploaded by listening to fileInfo message.
    private static long getFileLength(SocketChannel channel, FMEServerTCPIPChannel channelHelper) throws FMEServerException {

        String fileInfo = channelHelper.receiveMessage(channel);             // Gets the fileInfo message
        // The expected message is "fileLength=<n>\0<rest>". For example, "fileLength=1048576\0..."
        // gives 1048576. A message with no NUL, or a number that does not parse, gives 0. With 0
        // the channel upload sends a single empty part.
        String[] fileInfoParts = fileInfo.split("\0", 2);                           // Splits on the null character
        if (fileInfoParts.length != 2) return 0L;                                   // If there are not two parts, file size is zero.
        String fileLengthStr = fileInfoParts[0];                                    // The first part, before the null character, will be the size information
        fileLengthStr = fileLengthStr.substring("fileLength=".length(), fileLengthStr.length());    // Trim everything that isn't the file length from the info part
        try {
            return Long.parseLong(fileLengthStr);                                   // Attempts to parse the rest of the string as a number
        } catch (NumberFormatException numberFormatException) {                     // Any parsing error, concludes in file length of zero
            return 0L;
        }
    }

    /**
     * Creates missing ancestors first, from the root down, and stops at the first one that exists.
     * A folder is stored as a zero-length object whose key ends in "/".
     */
    public static void make(AmazonS3 client, String bucketName, String key) {
        if (exists(client, bucketName, key)) return;
        make(client, bucketName, getParent(key));
        key = key.endsWith(kS3Separator) ? key : key + kS3Separator;

        // create empty content
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        try {
            // put an empty object named after the folder suffixed by /
            ObjectMetadata metadata = new ObjectMetadata();
            // Setting the length to 0 up front means the client does not have to work out the
            // stream size itself.
            metadata.setContentLength(0L);
            client.putObject(bucketName, key, emptyContent, metadata);
        } finally {
            // Closing the empty content
            IOUtils.closeQuietly(emptyContent);
        }

    }

    public static boolean delete(AmazonS3 client, String bucketName, String key, boolean recursive) throws FMEServerException {
        return delete(client, bucketName, key, recursive, null);
    }

    public static boolean delete(AmazonS3 client, String bucketName, String key, boolean recursive, List<String> deleteObjectKeys) throws FMEServerException {

        // Returns false when nothing is at the key.
        if (!exists(client, bucketName, key)) return false;
        // delete folder
        if (isFolder(client, bucketName, key)) {
            ListObjectsRequest listFoldersRequest =
                    new ListObjectsRequest().withBucketName(bucketName).withPrefix(getKeyPrefix(key));
            // For a non-recursive delete, the delimiter limits the listing to direct children.
            // Objects ending in "/", including the folder's own marker, are then skipped, so only
            // the direct files are removed.
            if (!recursive) listFoldersRequest.setDelimiter(kS3Separator);
            ObjectListing listing = client.listObjects(listFoldersRequest);
            while (true) {
                for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                    if (summary.getKey().endsWith(kS3Separator) && !recursive) continue;
                    // When a key list is given, only keys in that list are deleted. move uses this
                    // so it removes only the sources now present at the destination.
                    if (deleteObjectKeys != null && !deleteObjectKeys.contains(summary.getKey()))
                        continue;
                    client.deleteObject(bucketName, summary.getKey());
                }
                if (!listing.isTruncated()) break;
                listing = client.listNextBatchOfObjects(listing);
            }
            // delete file
        } else {
            client.deleteObject(bucketName, key);
        }
        return true;
    }


    public static IFMEFileInfo getFileInfo(AmazonS3 client, String bucketName, String folder, String path) throws FMEServerException {
        String key = getS3Key(folder, path);
        try {
            // return file info for folder
            if (isFolder(client, bucketName, key))
                return new FMEFileInfo(new FMEPath(path), FMEFileType.DIR, 0L, new Date());
            // return file info for file
            try (S3Object object = client.getObject(bucketName, key)) {
                long size = object.getObjectMetadata().getContentLength();
                Date modifiedTime = object.getObjectMetadata().getLastModified();
                return new FMEFileInfo(new FMEPath(path), FMEFileType.FILE, size, modifiedTime);
            } catch (IOException exc) {
            }
        } catch (AmazonClientException clientExc) {
            throw new FMEServerException(
                    clientExc
            );
        }
        return null;
    }

    public static List<IFMEFileInfo> listFileInfos(AmazonS3 client, String bucketName, String folder, String path) throws FMEServerException {
        String key = getS3Key(folder, path);
        String folderKey = getKeyPrefix(folder);
        // The trailing "/" makes the listing return only children of the folder. With the
        // delimiter, deeper keys are grouped into common prefixes, and these are reported as
        // directories.
        if (key.length() != 0 && !key.endsWith(kS3Separator)) key += kS3Separator;
        List<IFMEFileInfo> fileInfos = new ArrayList<IFMEFileInfo>();
        ListObjectsRequest listFoldersRequest =
                new ListObjectsRequest().withBucketName(bucketName).withPrefix(key).withDelimiter(kS3Separator);
        ObjectListing listing = client.listObjects(listFoldersRequest);
        while (true) {
            for (String subFolderName : listing.getCommonPrefixes()) {
                fileInfos.add(new FMEFileInfo(new FMEPath(path, getFolderName(subFolderName)), FMEFileType.DIR, 0L,
                        new Date()));
            }
            for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                // Keys ending in "/" are folder markers, such as this folder's own marker, and are
                // not reported as files.
                if (!summary.getKey().endsWith(kS3Separator)) {
                    String summaryKey = summary.getKey();
                    // Example: folder "data", path "in", object "data/in/a.txt". folderKey is
                    // "data/", so the file is reported as "/in/a.txt".
                    if (folderKey.length() > 0 && summaryKey.startsWith(folderKey))
                        summaryKey = summaryKey.substring(folderKey.length());
                    if (!summaryKey.startsWith(kS3Separator))
                        summaryKey = kS3Separator + summaryKey;
                    fileInfos.add(new FMEFileInfo(new FMEPath(summaryKey), FMEFileType.FILE, summary.getSize(),
                            summary.getLastModified()));
                }
            }
            if (!listing.isTruncated()) break;
            listing = client.listNextBatchOfObjects(listing);
        }
        return fileInfos;
    }


    public static void copy(AmazonS3 client, String bucketNameSrc, String keySrc, String bucketNameDest, String keyDest) throws FMEServerException, InterruptedException {
        copy(client, bucketNameSrc, keySrc, bucketNameDest, keyDest, false);
    }


    public static List<String> copy(AmazonS3 client, String bucketNameSrc, String keySrc, String bucketNameDest, String keyDest, boolean trackCopiedObjects) throws FMEServerException, InterruptedException {
        List<String> copiedObjectsKeys = new ArrayList<>();
        make(client, bucketNameDest, getParent(keyDest));
        TransferManager tm = null;
        try {
            tm = new TransferManager(client);
            // folder needs to be copied
            if (isFolder(client, bucketNameSrc, keySrc)) {
                keySrc = getKeyPrefix(keySrc);
                keyDest = getKeyPrefix(keyDest);
                // This listing has no delimiter, so the folder is copied recursively, including
                // nested objects and folder markers.
                ObjectListing listing = client.listObjects(bucketNameSrc, keySrc);
                while (true) {
                    for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                        String objectKeySrc = summary.getKey();
                        // Example: keySrc "a/" and keyDest "b/" map "a/x/y" to "b/x/y".
                        String objectKeyDest = keyDest + summary.getKey().substring(keySrc.length());
                        // copy needed
                        if (!sameObject(client, bucketNameSrc, objectKeySrc, bucketNameDest, objectKeyDest)) {
                            Copy status = tm.copy(bucketNameSrc, objectKeySrc, bucketNameDest, objectKeyDest);
                            // wait for copy to be completed
                            status.waitForCompletion();
                            if (trackCopiedObjects)
                                copiedObjectsKeys.add(objectKeySrc);
                        } else if (trackCopiedObjects
                                && !(bucketNameSrc.equals(bucketNameDest) && objectKeySrc.equals(objectKeyDest))) {
                            copiedObjectsKeys.add(objectKeySrc);
                        }
                    }
                    if (!listing.isTruncated()) break;
                    listing = client.listNextBatchOfObjects(listing);
                }
                // file needs to be copied
            } else
                // copy needed
                if (!sameObject(client, bucketNameSrc, keySrc, bucketNameDest, keyDest)) {
                    Copy status = tm.copy(bucketNameSrc, keySrc, bucketNameDest, keyDest);
                    // wait for copy to be completed
                    status.waitForCompletion();
                    if (trackCopiedObjects)
                        copiedObjectsKeys.add(keySrc);
                }
        } finally {
            if (tm != null)
                tm.shutdownNow(false);
        }
        return copiedObjectsKeys;
    }


    public static void move(AmazonS3 client, String bucketNameSrc, String keySrc, String bucketNameDest, String keyDest)
            throws FMEServerException, InterruptedException {
        // The tracked list holds the source keys that were copied or already present identically
        // at the destination. In the folder case, the delete
        // uses it to restrict removal to those keys.
        List<String> copiedObjectKeys = copy(client, bucketNameSrc, keySrc, bucketNameDest, keyDest, true);
        if (exists(client, bucketNameSrc, keySrc))
            delete(client, bucketNameSrc, keySrc, true, copiedObjectKeys);
    }


    private static boolean sameObject(AmazonS3 client, String bucketNameSrc, String keySrc, String bucketNameDest, String keyDest) throws FMEServerException {
        // something exists at destination
        if (exists(client, bucketNameDest, keyDest)) {
            // folder exists at destination
            if (isFolder(client, bucketNameDest, keyDest))
                return (keySrc.equals(keyDest) && bucketNameSrc.equals(bucketNameDest));
                // file exists at destination
            else {
                try (S3Object objectSrc = client.getObject(bucketNameSrc, keySrc);
                     S3Object objectDest = client.getObject(bucketNameDest, keyDest)) {
                    String eTagSrc = objectSrc.getObjectMetadata().getETag();
                    String eTagDest = objectDest.getObjectMetadata().getETag();
                    return eTagSrc.equals(eTagDest);
                } catch (IOException exc) {
                }
            }
        }
        return false;
    }


    /**
     * The trailing "/" is removed so the result can be passed to make and exists like any other
     * key.
     */
    private static String getParent(String path) {
        String parent = new FMEPath(path).getDirPath();
        if (parent.endsWith(kS3Separator))
            parent = parent.substring(0, parent.length() - 1);
        return parent;
    }

    private static boolean isFolder(AmazonS3 client, String bucketName, String key) throws FMEServerException {
        // The empty key is the root and always counts as a folder. Any other key is a folder when
        // at least one object lies under key + "/".
        if (key.equals("")) return true;
        key = key.endsWith(kS3Separator) ? key : key + kS3Separator;
        return !client.listObjects(bucketName, key).getObjectSummaries().isEmpty();
    }

    /**
     * Example: folder "/data" and path "/in/a.txt" give "data/in/a.txt". An empty folder gives
     * "in/a.txt".
     */
    public static String getS3Key(String folder, String path) {
        // remove a prefix of / if any
        if (folder.startsWith(kS3Separator))
            folder = folder.substring(1);
        if (folder.length() != 0 && !folder.endsWith(kS3Separator))
            folder += kS3Separator;
        if (path.startsWith(kS3Separator))
            path = path.substring(1);

        return folder + path;
    }

    /**
     * Example: "/data" and "data/" both give "data/". An empty folder or "/" gives "", which as a
     * listing prefix matches the whole bucket.
     */
    public static String getKeyPrefix(String folder) throws FMEServerException {
        // remove a prefix of / if any
        if (folder.startsWith(kS3Separator))
            folder = folder.substring(1);

        if (folder.length() == 0) {
            // Source folder is root, so there is no need for a prefix.
            return "";
        } else if (folder.endsWith(kS3Separator)) {
            // folder already has a suffix of /
            return folder;
        } else {
            // add a suffix of /
            return folder + kS3Separator;
        }
    }

    /**
     * Example: "data/in/" gives "in".
     */
    private static String getFolderName(String key) {
        if (key.endsWith(kS3Separator))
            key = key.substring(0, key.length() - 1);
        int index = key.lastIndexOf(kS3Separator);
        return key.substring(index + 1);
    }
}
