package COM.elrolix.fmeserver.plugin.dropbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for downloading dropbox files
 * 
 * The purpose of this interface is to abstract away the implementation of the
 * download process from Dropbox with Dropbox's SDK.
 */
public interface IDropboxDownloader
{

    /**
     * Sets the thread id field of this object that will get associated with
     * all log messages
     *
     * @param threadId
     */
    public void setThreadId(long threadId);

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
    public boolean downloadFile(String sourcePath, File targetFile) throws Exception;

    /**
     * Get an InputStream from the given source path
     * 
     * The returned stream must be closed after use with closeDownloaderStream().
     * 
     * @param sourcePath
     * @return InputStream for the given file in the given source path
     * @throws Exception
     */
    public InputStream getFileInputStream(String sourcePath) throws Exception;

    /**
     * Closes the stream opened in getFileInputStream()
     * 
     * Must be called once the stream is done being read
     */
    public void closeDownloaderStream();

    /**
     * Converts the given InputStream into a byte array.
     * 
     * Returns an empty byte array if the file at the given stream is empty
     * 
     * Note: This method does NOT close the InputStream for you. Please do that.
     * 
     * @param stream
     */
    public byte[] inputStreamToByteArray(InputStream stream, String dropboxSourcePath, String targetAttribute)
        throws IOException;

    /**
     * Downloads a folder from Dropbox
     * 
     * TODO: Does not account for skipping symlink folders
     */
    public boolean downloadFolder(String resourceFolderPath, File targetRootFolder) throws Exception;
}
