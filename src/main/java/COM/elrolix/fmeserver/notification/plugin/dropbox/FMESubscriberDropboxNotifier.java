/*
 * Runs one Dropbox notification on a worker thread. run records the thread id, logs the
 * subscription with the local and remote paths as indented JSON, then calls init to build a
 * Dropbox client and uploader from the access token. If init fails it has already logged the error
 * and called onFailure, and run stops because the uploader is still null. A local file is uploaded
 * under the remote destination and a local directory is uploaded with its subfolders, with a
 * warning about any files left in the ignored list. Any other path is only logged, and upload
 * exceptions are logged and passed to onFailure.
 */
package COM.elrolix.fmeserver.notification.plugin.dropbox;

import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginDropboxConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.dropbox.Dropbox;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxUploader;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*==========================================================================================================
  - This class handles a FMEServer Dropbox notification by uploading the local source to Dropbox.
 ==========================================================================================================*/
public class FMESubscriberDropboxNotifier implements Runnable {
	
    
    private ServerLogger			msgLogger_	        	= null;

    private ResultCallback                      callback_                   = null;         // The callback used to indicate failure of this notification attempt
    private String				subscriptionName_		= null;	        // The name of the subscription that triggered this notificaion attempt
    private FMEDropboxConfig			dropboxConfig_			= null;		// The dropbox configuration
    /**
     * Stays -1 until run sets it; init passes it to the client and uploader, so run must set it
     * before calling init.
     */
    private long				threadId_			= -1;		// The id of the thread executing this notification
    /**
     * Left null when init fails, which is the signal run checks to stop without uploading.
     */
    private IDropboxUploader uploader = null;
    /*======================================================================================================
     * This is the constructor that takes all the parameters. 
    ======================================================================================================*/
    public FMESubscriberDropboxNotifier(ServerLogger messageLogger, String subscriptionName, FMEDropboxConfig config, ResultCallback callback) {
	msgLogger_		= messageLogger;
	subscriptionName_	= subscriptionName;
	dropboxConfig_		= config;
        callback_               = callback;
    }

    public void init(){
	try
	{
	    // The access token is the only config value used to build the client; any exception here
	    // is caught below rather than thrown out of init.
	    IDropboxClient client = Dropbox.createClient(msgLogger_, dropboxConfig_.getAccessToken(), threadId_);
	    uploader = client.createUploader(msgLogger_, threadId_);
	}
	catch (Exception e)
	{
	    msgLogger_.error(IFMESubscriberPluginDropboxConstants.kResExceptionMessage, new Object[]{e.getLocalizedMessage()});
	    msgLogger_.logStackTrace(e);  
	    // This is the only failure report for a setup error, since run returns quietly on the null
	    // uploader afterwards.
	    callback_.onFailure(e.getLocalizedMessage());
	}
    }
    
    /*======================================================================================================
     * Convert any config to a string.
    ======================================================================================================*/
    private String configToString(FMEDropboxConfig config) {
	// Only the local and remote paths are written, so the access token never reaches this log
	// message.
	JSONObject json = new JSONObject();
	json.put("dropbox_localpath", config.getLocalSource());
	json.put("dropbox_remotedestination", config.getRemoteDest());
	// toString(2) pretty-prints with two-space indentation so the config reads clearly in the log.
	return json.toString(2);
    }

    /*======================================================================================================
     * Call the dropbox class to upload the file.
    ======================================================================================================*/
    @Override
    public void run()
    {
	// Must come first, because both the log message below and init use threadId_.
	threadId_ = Thread.currentThread().getId();
	msgLogger_.inform(IFMESubscriberPluginDropboxConstants.kResSendingNotification, new Object[]{threadId_, subscriptionName_, configToString(dropboxConfig_)});
	
	init();
	if (uploader == null) {
	    return;
	}

	try {
	    
	    File localSource = new File(dropboxConfig_.getLocalSource());
	    if (localSource.isFile()) {
		// The remote path is a plain concatenation, so the destination needs its own trailing
		// separator; for example "/out/" with "a.csv" gives "/out/a.csv", but "/out" would give
		// "/outa.csv".
		String filePath = dropboxConfig_.getRemoteDest() + localSource.getName();
		uploader.uploadFile(filePath, localSource, dropboxConfig_.getRemoteDest());
	    } else if (localSource.isDirectory()) {
		// The list is only read after the uploader returns, so any entries it holds come from the
		// uploader.
		List<File> ignoredFiles = new ArrayList<File>();
		uploader.uploadAllFilesAndSubFoldersInDirectory(localSource, dropboxConfig_.getRemoteDest(), ignoredFiles);
		// warn of suppressed uploads.
		if (ignoredFiles.size() > 0) {
		    // Only the count and the name of the first ignored file are logged, not the full list.
		    msgLogger_.warn(IFMESubscriberPluginDropboxConstants.kResSkipUploadIgnoredFiles,
			    new Object[]{threadId_, ignoredFiles.size(), ignoredFiles.get(0).getName()});
		}
	    } else {
		// A path that is neither a file nor a directory, such as one that does not exist, is
		// logged at inform level and does not call the callback.
		msgLogger_.inform(IFMESubscriberPluginDropboxConstants.kResCannotUploadLocalSource, new Object[]{threadId_, dropboxConfig_.getLocalSource()});
	    }
	} catch (Exception e) {
            msgLogger_.warn(IFMESubscriberPluginDropboxConstants.kResTransferFailed,
                    new Object[]{threadId_, dropboxConfig_.getLocalSource()});
            // The stack trace array is passed as the message arguments; logStackTrace below writes
            // the full trace.
            msgLogger_.warn(IFMESubscriberPluginDropboxConstants.kResExceptionMessage, e.getStackTrace());
	    msgLogger_.logStackTrace(e);
            callback_.onFailure(e.getLocalizedMessage());
	}
    }

}
