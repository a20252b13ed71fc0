package COM.elrolix.fmeserver.plugin.dropbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

/**
 * Interface for uploading files to Dropbox
 * 
 * The purpose of this interface is to abstract away the implementation of the
 * upload process to Dropbox with Dropbox's SDK.
 */
public interface IDropboxUploader
{

    /**
     * Sets the thread id field of this object that will get associated with
     * all log messages
     * 
     * @param threadId
     */
    public void setThreadId(long threadId);

    /**
     * Uploads a single file to a destination in Dropbox. If the file to upload
     * already exists, the existing one on Dropbox will be replaced with the new
     * contents from localSource. The client has to pass in the exact path NOT
     * parent path when providing your dropbox destination
     * 
     * @param filePath
     *            - path to file in Dropbox to upload to. Example if upload
     *            file.txt to /source/1 folder, path should be
     *            "/source/1/file.txt"
     * @param localSource
     *            - File to upload from your local computer to Dropbox
     * @param remoteDest
     *            - The path to the Dropbox file you want to upload
     * @throws IOException
     * @throws DbxException
     */
    public void uploadFile(String filePath, File localSource, String remoteDest) throws Exception;

    /**
     * Uploads from an in-memory stream under the same write-mode rule as uploadFile: a new path is
     * added, an existing file is replaced, and a folder path is rejected. byteCount is passed to
     * the upload as given. attribute names the source in log messages. In DropboxUploader,
     * remoteDest appears only in the start message.
     */
    public void uploadFileFromAttribute(String filePath, ByteArrayInputStream stream, String remoteDest,
                                        String attribute, long byteCount) throws Exception;

    /**
     * Creates a folder in Dropbox for the corresponding path. If intermediate
     * directories specified in the path do not exist they will be created as well.
     * 
     * @param directoryName
     *            - The String path of the folder that want to create on
     *            Dropbox
     * @throws FMEDropboxException 
     */
    public void createFolder(String directoryName) throws FMEDropboxException;

    /**
     * Uploads the given local source File to the Dropbox location specified by
     * remoteDest. If the local source is a directory, all files and sub folders in
     * that directory will be uploaded.
     * 
     * @param localSource
     *            - The File object of what you want to upload to Dropbox
     * @param remoteDest
     *            e- The path on Dropbox you want to upload the local source to
     * @param ignored
     *            - List of File objects of files to ignore uploading
     * @throws IOException
     * @throws DbxException
     */
    public void uploadAllFilesAndSubFoldersInDirectory(File localSource, String remoteDest, List<File> ignored) throws Exception;

    /**
     * Uploads all the files in the given local source directory to the specified
     * Dropbox remote location. NOTE: This does NOT upload files in SUB folders of
     * the given local source
     */
    public void uploadOnlyFilesInDirectory(File localSource, String remoteDest, List<File> ignored) throws Exception;
}
