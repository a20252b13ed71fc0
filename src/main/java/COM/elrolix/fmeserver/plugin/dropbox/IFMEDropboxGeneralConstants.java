package COM.elrolix.fmeserver.plugin.dropbox;

/**
 * Central location for all constants capturing the message numbers for errors
 * and general logging messages in DropBox transformers. Document all usages.
 * 
 * This area is shared across all DropBox transformers
 * 
 */
public interface IFMEDropboxGeneralConstants
{

    /* Transfer messages */
    public static final int kTransferStarted = 2;
    public static final int kTransferFinished = 3;
    public static final int kTransferFailed = 4;
    public static final int kTransferred = 5;
    public static final int kCannotUploadLocalSource = 6;
    // Exception messages
    public static final int kExceptionMessage = 7;

    /* Download Messages */

    public static final int kDownloadFileStarted = 8;
    public static final int kDownloadAttributeStarted = 9;
    /**
     * Progress message logged periodically while reading a stream, with the source path and bytes
     * read so far.
     */
    public static final int kDownloaded = 10;
    /**
     * Shared by file and stream downloads, always with the source path and a display size as
     * arguments.
     */
    public static final int kDownloadCompleted = 11;

    /**
     * These numbers are handed to ILogger with their arguments, so each value must stay distinct.
     */
    public static final int kDownloadFailed = 12;

    public static final int kURLCreationFailed = 13;
}
