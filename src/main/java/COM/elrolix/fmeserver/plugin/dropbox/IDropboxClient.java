package COM.elrolix.fmeserver.plugin.dropbox;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.utility.ILogger;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;

/**
 * Interface for Dropbox
 *
 * This interface is to aplify the construction and interaction with
 * Dropbox, without having to deal with all the jazz involved with using
 * and constructing Dropbox RequestConfigs, Clients, and the like.
 */
public interface IDropboxClient {

    // ****************************** MAIN API ********************************************* //

    /**
     * Diff item class.
     *
     * @see  IDropboxClient#getDeltaWithPrefix
     */
    static class Entry {

        /** Path of entry in unicode chars. */
        public String path;
        /** Path of entry in lowercase chars. */
        public String lcPath;
        /** Whether the entry exists. */
        public boolean doesExist;
        /** Entry is a file. */
        public boolean isFile;
        /** Date last modified of entry. */
        public Date lastModified;
    }

    /**
     * Diff state class.
     *
     * @see  IDropboxClient#getDeltaWithPrefix
     */
    static class Delta {

        /** Server's version of the state for this user. */
        public String cursor;
        /** Whether to blow away the local state. */
        public boolean reset;
        /** True if the result contains more entries. */
        public boolean hasMore;
        /** The updates to apply to the local state. */
        public List<Entry> entries;
    }

    /**
     * Class representing the metadata information of a resource on Dropbox
     */
    static class FMEMetadata {

        /**
         * ObjectType class
         */
        public enum ObjectType { FILE, FOLDER }

        /**
         * Name of the resource
         */
        public String name;
        /**
         * Path of the resource
         *
         * Example: /parentFolder/resource
         */
        public String path;
        /**
         * User-friendly formatted version of the size of the resource. Can be
         * null
         *
         * Example: 3.2KB
         */
        public String size;
        /**
         * Number of bytes of the data contained within the resource
         *
         * Can be 0
         */
        public long numBytes;
        /**
         * Revision number / hash of this revision of the resource. Can be
         * null
         */
        public String revision;
        /**
         * Last-modified date
         */
        public Date modTime;
        /**
         * Whether the resource is a file or folder
         */
        public ObjectType type;
    }

    /**
     * Class representing the result of a long-poll.
     */
    public static class PollResult {
        /**
         * A PollResult left at these defaults is the empty object the getLongPollResult docs
         * describe: changes false and backoff -1.
         */
        public boolean changes = false;
        public long backoff = -1;
    }

    /*
    ==== IMPORTANT ====

    It is imperative that all methods thrown an FMEDropboxException and not a
    DbxException.
    */

    // ****************************** HELPERS ********************************************* //

    /**
     * Creates an IDropboxDownloader object associated with a Dropbox
     * Client object
     *
     * @param msgLogger the logger the IDropboxDownloader will use to log messages
     * @param threadId the thread id to associate with log messages
     *
     * @return IDropboxDownloader object that can be used for downloading
     * from Dropbox
     */
    public IDropboxDownloader createDownloader(ILogger msgLogger, long threadId);

    /**
     * Counterpart of createDownloader. The logger and thread id given here are used in the
     * uploader's messages.
     */
    public IDropboxUploader createUploader(ILogger msgLogger, long threadId);

    public void checkAccountInfo() throws FMEDropboxException;
    /**
     * Determines if a file exists in a given resource path
     *
     * @param resourcePath
     * @return true if the file exists, false otherwise
     * @throws FMEDropboxException
     */
    public boolean fileExists(String resourcePath) throws FMEDropboxException;

    /**
     * Determines if the resource at the given path is a file or not
     *
     * @param resourcePath - Path to resource in Dropbox
     * @return true if the object at the given resourcePath is a file,
     * false otherwise
     */
    public boolean isFile(String resourcePath) throws FMEDropboxException, FileNotFoundException;

    /**
     * Obtains the number of files in the given resource path in Dropbox.
     *
     * Accounts for directories nested in the resource path as well.
     * This represents the number of actual files.
     *
     * This will iterate through the entire pagination of data
     *
     * @param resourcePath - Path to the object in Dropbox to get the number
     * of entries for
     * @return the total number of actual file entries in the given source
     * path
     * @throws FMEDropboxException
     */
    public int getNumberOfEntriesInPath(String resourcePath) throws FMEDropboxException, FileNotFoundException;

    /**
     * Gets the tokenized display name of the user whose credentials are
     * being used for this Client Request Config of this object.
     *
     * @return
     * @throws FMEDropboxException
     */
    public String getDisplayName() throws FMEDropboxException;

    /**
     * The result follows the Delta and Entry fields. While hasMore is true, call again with the
     * returned cursor. reset means local state built from earlier results should be discarded.
     */
    public IDropboxClient.Delta getDeltaWithPrefix(String prefix, String cursor) throws FMEDropboxException, FileNotFoundException;

    /**
     * List all objects at the path
     * @param resourcePath - Path in Dropbox to list all objects from
     * @return a list of FMEMetadata objects for every object in the path
     * @throws FMEDropboxException
     */
    public List<FMEMetadata> listObjectsInPath(String resourcePath) throws FMEDropboxException, FileNotFoundException;

    /**
     * Deletes file or folder in resourcePath on Dropbox
     * @param resourcePath - path in Dropbox of the file to delete
     * @throws FMEDropboxException
     */
    public void deleteFileOrFolder(String resourcePath) throws FMEDropboxException;

    /**
     * Declares plain Exception, so catching FMEDropboxException alone does not cover this call.
     */
    public String createShareableURL(String path) throws Exception;

    /**
     * Converts a Dropbox share link (as returned by dbx_createurl) into a
     * direct download link which doesn't wrap it in an HTML page like
     * the share link does.
     *
     * If this is not a Dropbox share link, we just return the given URL
     *
     * @param url
     * @return
     */
    public String convertToDirectDownloadUrl(String url) throws Exception;

    /**
     * Perform a long-poll.
     *
     * @param cursor  Should be the cursor returned by the previous
     *                  /files/list_folder or /files/list/continue.
     *
     * @param proxyConfig the proxy to reach Dropbox through, or null
     * @return          If the result has no changes, return an empty object. Otherwise, return a PollResult.
     */
    PollResult getLongPollResult(String cursor, IFMEProxyConfig proxyConfig) throws FMEDropboxException;

    /**
     * Perform a long-poll at the given URL.
     *
     * @param url     The long-poll endpoint
     * @param cursor  Should be the cursor returned by the previous
     *                  /files/list_folder or /files/list/continue.
     * @param proxyConfig the proxy to reach Dropbox through, or null
     * @return          If the result has no changes, return an empty object. Otherwise, return a PollResult.
     */
    PollResult getLongPollResult(String url, String cursor, IFMEProxyConfig proxyConfig) throws FMEDropboxException;

    /**
     * Aborts an HTTP request to Dropbox. Should only used by
     * the getLongPollResult function.
     */
    public void abortHttpPost();

    /**
     * Sets the thread id field of this object that will get associated with
     * all log messages
     *
     * @param threadId
     */
    public void setThreadId(long threadId);
}
