package COM.elrolix.fmeserver.plugin.dropbox;

import COM.elrolix.utility.ILogger;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Class to handle downloading a file from DropBox
 * 
 */
public class DropboxDownloader implements IFMEDropboxGeneralConstants, IDropboxDownloader
{

    private ILogger msgLogger_ = null;
    private long threadId_ = -1;
    private DropboxClient client_ = null;
    private DbxDownloader downloader_ = null;

    DropboxDownloader(DropboxClient client, ILogger logger, long threadId) {

        client_ = client;
        msgLogger_ = logger;
        threadId_ = threadId;
    }

    /**
     * Without a thread id, threadId_ stays -1 and log messages carry -1 until setThreadId is
     * called.
     */
    DropboxDownloader(DropboxClient client, ILogger logger) {

        client_ = client;
        msgLogger_ = logger;
    }

    @Override
    public void setThreadId(long threadId)
    {
        threadId_ = threadId;
        // The client gets the same id, so its log messages match those of this downloader.
        client_.setThreadId(threadId_);
    }

    /**
     * Downloads a file from DropBox at the given source path and saves it to
     * the target File
     * 
     * Note The parent directory for the target file MUST exist before
     * attempting this operation
     * 
     * @param sourcePath
     * @param targetFile
     * @return true if operation was successful, false otherwise
     */
    @Override
    public boolean downloadFile(String sourcePath, File targetFile) throws Exception
    {
        // TODO: Throws runtime exception if targetFile resides in a directory
        //       that does not exist. Must inform the user of this
        msgLogger_.inform(kDownloadFileStarted, threadId_, sourcePath, targetFile.getName());
        // The client writes into targetFile itself. A null result is reported as false, and no
        // completion message is logged.
        FileMetadata metadata = this.client_.getFile(sourcePath, targetFile);
        if (metadata == null) {
            return false;
        }

        msgLogger_.inform(kDownloadCompleted, threadId_, sourcePath, FileUtils.byteCountToDisplaySize(metadata.getSize()));
        return true;
    }

    /**
     * Get an InputStream from the given source path
     * 
     * The returned stream must be closed after use with closeDownloaderStream().
     * 
     * @param sourcePath
     * @return InputStream for the given file in the given source path
     * @throws Exception
     */
    @Override
    public InputStream getFileInputStream(String sourcePath) throws Exception {

        // Only the newest downloader is kept. Close the previous stream with closeDownloaderStream
        // before calling this again, or that one can no longer be closed through this object.
        this.downloader_ = client_.getDownloader(sourcePath);
        if (downloader_ == null) {
            return null;
        }

        return downloader_.getInputStream();
    }

    /**
     * Closes the stream opened in getFileInputStream()
     * Must be called once the stream is done being read
     */
    @Override
    public void closeDownloaderStream() {

        // Does nothing when no downloader was obtained. The field is not cleared after closing.
        if (this.downloader_ != null) {
            this.downloader_.close();
        }
    }

    /**
     * Converts the given InputStream into a byte array.
     * 
     * Returns an empty byte array if the file at the given stream is empty
     * 
     * Note: This method does NOT close the InputStream for you. Please do that.
     * 
     * @param stream
     */
    @Override
    public byte[] inputStreamToByteArray(InputStream stream, String sourcePath, String targetAttribute) throws IOException
    {
        // This counts loop iterations, not bytes. With a 1024-byte buffer, 5120 full reads is
        // 5,242,880 bytes, so progress is logged about every 5 MB. Short reads stretch that.
        final int LOG_CHUNK_SIZE = 5 * 1024;

        msgLogger_.inform(kDownloadAttributeStarted, threadId_, sourcePath, targetAttribute);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int read = 0;
        int totalRead = 0;
        int iterations = 0;
        byte[] buffer = new byte[1024];
        while ((read = stream.read(buffer, 0, buffer.length)) != -1) {
            
            totalRead = totalRead + read;

            // Only log every LOG_CHUNK_SIZE reads -- too much to log every read
            if (iterations != 0 && (iterations % LOG_CHUNK_SIZE) == 0) {
                msgLogger_.inform(kDownloaded, threadId_, sourcePath, Dropbox.humanReadableByteCount(totalRead));
            }
            outputStream.write(buffer, 0, read);
            ++iterations;
        }

        outputStream.flush();
        // This is always logged, even for an empty stream, where it reports a total of 0.
        msgLogger_.inform(kDownloadCompleted, threadId_, sourcePath, Dropbox.humanReadableByteCount(totalRead));

        return outputStream.toByteArray();
    }

    /**
     * Downloads a folder from Dropbox
     * 
     * TODO: Does not account for skipping symlink folders
     */
    @Override
    public boolean downloadFolder(String resourceFolderPath, File targetRootFolder) throws Exception
    {
        // Everything before the last slash is stripped from each listed path. For "/a/b",
        // ignoredPath is "/a", so "/a/b/c.txt" lands at targetRootFolder + "/b/c.txt" and keeps
        // the folder's own name. With a trailing slash, "/a/b/" strips "/a/b" and the name is
        // lost. A path with no slash makes substring throw StringIndexOutOfBoundsException.
        int nextSlash = resourceFolderPath.lastIndexOf("/");
        String ignoredPath = resourceFolderPath.substring(0, nextSlash);
        // Folder entries create local directories. File entries rely on their parent directory
        // already existing, as downloadFile requires.
        List<IDropboxClient.FMEMetadata> objects = this.client_.listObjectsInPath(resourceFolderPath);
        for (IDropboxClient.FMEMetadata metadata : objects) {

            if (metadata.type == IDropboxClient.FMEMetadata.ObjectType.FILE) {

                File nextFile =
                    new File(targetRootFolder.getAbsolutePath() + metadata.path.substring(ignoredPath.length()));
                // The first failed file stops the walk and returns false. Files already written
                // stay on disk.
                if (!this.downloadFile(metadata.path, nextFile)) {
                    return false;
                }
            } else if (metadata.type == IDropboxClient.FMEMetadata.ObjectType.FOLDER) {

                File nextFolder =
                    new File(targetRootFolder.getAbsolutePath() + metadata.path.substring(ignoredPath.length()));
                // An existing directory is accepted. Only a failed mkdirs aborts the walk.
                if (!nextFolder.exists()) {
                    if (!nextFolder.mkdirs()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
