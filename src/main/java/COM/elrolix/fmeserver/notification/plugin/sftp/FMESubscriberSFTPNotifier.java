/*
 * Uploads a configured local file or directory tree to a remote SFTP path on a background thread
 * and reports the outcome to a callback. run opens a session through the connection utility, then
 * an sftp channel kept in channel_, so that the recursive upload and the directory helper share
 * that channel. The remote destination is created first if stat fails on it. A single file is then
 * put, or a directory is walked recursively. Any exception is logged and passed to onFailure, and
 * the finally block always disconnects the channel and session.
 */
package COM.elrolix.fmeserver.notification.plugin.sftp;

import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginSFTPConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.MessageLogger;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

import org.json.JSONObject;

/**
 * A runnable for the background thread which is responsible
 * for uploading the configured local source to the SFTP destination.
 */
public class FMESubscriberSFTPNotifier implements Runnable
{
    private MessageLogger msgLogger_ = null;
    private String subscriptionName_ = null;
    private FMESFTPConfig sftpConfig_ = null;
    private ResultCallback callback_;

    /**
     * The thread id.
     */
    private long threadId_ = -1;
    private ChannelSftp channel_ = null;

    public FMESubscriberSFTPNotifier(MessageLogger msgLogger, String subscriptionName, FMESFTPConfig sftpConfig, ResultCallback callback)
    {
        msgLogger_ = msgLogger;
        subscriptionName_ = subscriptionName;
        sftpConfig_ = sftpConfig;
        callback_ = callback;
    }
    
    /**
     * Turns the connection settings into JSON indented by two spaces for the start-up log message.
     * Only these seven fields are written.
     */
    private String configToString(FMESFTPConfig config){
    	JSONObject json = new JSONObject();
    	json.put("sftp_host", config.getHost());
    	json.put("sftp_port", config.getPort());
    	json.put("sftp_username", config.getUsername());
    	json.put("sftp_knownhosts", config.getKnownHosts());
    	json.put("sftp_destpath", config.getRemoteDest());
    	json.put("sftp_localpath", config.getLocalSource());
    	json.put("sftp_verifyhost", config.getVerifyHost());
    	return json.toString(2);
    }

    /**
     * Main entry point of background thread.
     */
    @Override
    public void run()
    {
        // The id is recorded first, so the log messages and every progress monitor name this
        // worker thread.
        threadId_ = Thread.currentThread().getId();

        msgLogger_.inform(
            IFMESubscriberPluginSFTPConstants.kResSendingNotification,
            new Object[] {
                threadId_,
                subscriptionName_,
                configToString(sftpConfig_) });

        Session session = null;

        try
        {                       	
            session = FMESFTPConnectionUtility.setConnectionDetails(sftpConfig_, msgLogger_, subscriptionName_);
            Channel channel = session.openChannel("sftp");
            channel.connect();
            // The channel is stored in the field so that uploadAllFilesInDirectory and the finally
            // block reach it.
            channel_ = (ChannelSftp)channel;
            
            // With no local source, nothing is uploaded and onSuccess is still called below.
            if (sftpConfig_.getLocalSource() != null)
            {
            	File localSource = new File(sftpConfig_.getLocalSource());
            	
            	FMESFTPProgressMonitor monitor = new FMESFTPProgressMonitor(
            			msgLogger_,
            			threadId_, 
            			localSource.getName(), 
            			sftpConfig_.getRemoteDest(),
            			localSource.length(),
            			channel_);
            	
            	try
            	{
            		// stat throws when the path is missing, and mkdir then creates only that last
            		// level. If mkdir fails, its exception goes to the outer catch and is reported
            		// as a failure.
            		channel_.stat(sftpConfig_.getRemoteDest());
            	}
            	catch (SftpException e)
            	{
            		channel_.mkdir(sftpConfig_.getRemoteDest());
            	}
            	
            	if (localSource.isFile())
            	{
            		channel_.put(sftpConfig_.getLocalSource(), sftpConfig_.getRemoteDest(), monitor);
            	}
            	else if (localSource.isDirectory()) {
            		// realpath resolves the destination on the server, so the child paths built
            		// during recursion start from that resolved directory.
            		uploadAllFilesInDirectory(localSource, channel_.realpath(sftpConfig_.getRemoteDest()));
            	}
            	else
            	{
            		// This is logged as information only, so the run still ends in onSuccess.
            		msgLogger_.inform(IFMESubscriberPluginSFTPConstants.kResCannotUploadLocalSource, new Object[] { threadId_, sftpConfig_.getLocalSource() });
            	}
            }
            
            // Completely successful?
            callback_.onSuccess();
        }
        catch (Exception e)
        {
            msgLogger_.logStackTrace(e);
            callback_.onFailure(e.getLocalizedMessage());
        }
        finally
        {
        	// channel_ stays null when the session or channel fails before it is assigned.
        	if (channel_ != null)
        	{
                channel_.disconnect();
            }
            
            if (session != null)
            {
                session.disconnect();
            }
        }
    }
    
    private void uploadAllFilesInDirectory(File localSource, String remoteDest) throws SftpException{
    	File[] files = localSource.listFiles();
	 	// listFiles returns null when the path cannot be listed, so that directory uploads nothing
	 	// and raises no error.
	 	if (files == null) {
	 		return; 
	 	}
	 	
	 	for (File file : files) {
	 		// The separator is added only when it is missing. For example, "/data" or "/data/"
	 		// with file "a.txt" both give "/data/a.txt".
	 		String filePath = "";
	 		if (remoteDest.endsWith("/")) {
	 			filePath += remoteDest + file.getName();
	 		}
	 		else {
	 			filePath += remoteDest + "/" + file.getName();
	 		}
	
	 		if (file.isFile())
	 		{
	 			FMESFTPProgressMonitor monitor = new FMESFTPProgressMonitor(
	 					msgLogger_,	
	 					threadId_, 
	 					file.getName(), 
	 					remoteDest,
	 					file.length(),
	 					channel_);
	 			
	 			// The destination is made to exist before each put. The file is put into the
	 			// remoteDest directory under its local name.
	 			changeDirectory(channel_, remoteDest);
	 			
	 			channel_.put(
	 					file.getAbsolutePath(),
	 					remoteDest,
	 					monitor);
	 		}
	 		else if (file.isDirectory())
	 		{
	 			// The subdirectory is created and entered before recursing, so empty local
	 			// directories still appear remotely.
	 			changeDirectory(channel_, filePath);
	 			
	 			uploadAllFilesInDirectory(file, filePath);
	 		}
	 	}
    }
    
    private void changeDirectory(ChannelSftp channel, String remoteDest) {
    	try {
			channel.cd(remoteDest);
		} catch (SftpException e) {
			// Only these two error ids trigger mkdir followed by a second cd. Any other cd error
			// returns without logging.
			if (e.id == 4 || e.id == 2) {
				try {
					channel.mkdir(remoteDest);
					channel.cd(remoteDest);
				} catch (SftpException f) {
					// Continue with the destination as is.
					msgLogger_.logStackTrace(f);
				}
			}
		}
    }
    
}
