/*
 * Runs one FTP notification on a worker thread. run records the thread id, logs the config without
 * the password as JSON, and sets up an ftp4j client with encryption, transfer type and optional
 * timeouts. It then connects, logs in and moves into the remote directory, with changeDirectory
 * creating any missing parts. A local file is uploaded into the current remote directory, while a
 * local directory is walked by uploadAllFilesInDirectory, which mirrors its subfolders under the
 * remote path. The client is disconnected in a finally block; onSuccess follows only if nothing
 * threw, and any exception is logged and passed to onFailure.
 */
package COM.elrolix.fmeserver.notification.plugin.ftp;

import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.ftp.FTPUtility;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.connectors.DirectConnector;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/*==========================================================================================================
 - This class handles a FMEServer FTP notification by uploading the local source to the FTP server.
 ==========================================================================================================*/
public class FMESubscriberFTPNotifier implements Runnable, IUtilityConstants
    {
	
    private MessageLogger			messageLogger_		= null;
    /**
     * Set at the start of run and copied into each transfer listener, so listeners must be created
     * after that.
     */
    private long					threadID_			= -1;
    private String					subscriptionName_	= null;
    private FMEFTPConfig			config_				= null;
    private ResultCallback                      callback_           = null; 

    /*======================================================================================================
     * This is the constructor that takes all the parameters. 
     ======================================================================================================*/
    public FMESubscriberFTPNotifier(MessageLogger messageLogger, String subscriptionName, FMEFTPConfig config, ResultCallback callback)
	{		
	messageLogger_	= messageLogger;
	subscriptionName_	 = subscriptionName;
	config_	= config;
        callback_ = callback;
	}
        
    /*======================================================================================================
    * Convert any config to a string.
    ======================================================================================================*/
    private String configToString(FMEFTPConfig config)
	{
	JSONObject json = new JSONObject();
	// The password field is left out of this JSON, so it is never logged.
	json.put(IFMESubscriberPluginFTPConstants.kFTPHost, config.host);
	json.put(IFMESubscriberPluginFTPConstants.kFTPPort, config.port);
	json.put(IFMESubscriberPluginFTPConstants.kFTPUserName, config.username);
	json.put(IFMESubscriberPluginFTPConstants.kFTPEncryption, config.encryption);
	json.put(IFMESubscriberPluginFTPConstants.kFTPTransferType, config.transferType);
	json.put(IFMESubscriberPluginFTPConstants.kFTPRemoteUploadPath, config.remoteDest);
	json.put(IFMESubscriberPluginFTPConstants.kFTPLocalSourcePath, config.localSource);
	json.put(IFMESubscriberPluginFTPConstants.kFTPConnectionType, config.connectionType);
	json.put(IFMESubscriberPluginFTPConstants.kFTPVerifySSL, config.verifySSL);
	return json.toString(2);
	}
    
    /*======================================================================================================
    * Upload local files to the destination directory.
    ======================================================================================================*/
	private void uploadAllFilesInDirectory(FTPClient client, File sDir, String destDir)
	    throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException
	{

		// listFiles returns null when sDir is not a readable directory; that case returns without
		// uploading anything.
		File[] faFiles = sDir.listFiles();
		if(faFiles == null)
			return;

		for(File file : faFiles)
		    {
			if(file.isFile())
			    {
				// Re-entering destDir before each file matters because a recursive call for a
				// subfolder leaves the client inside that subfolder.
				changeDirectory(client, destDir);
				client.upload(file, new FMEFTPDataTransferListener(messageLogger_, threadID_, file.getName(), destDir));
			    }
			else if(file.isDirectory())
			    {
				// Adds a separator only when needed; for example "/out" with folder "logs" gives
				// "/out/logs", and "/out/" also gives "/out/logs".
				String subDestDir = (destDir.endsWith("/") ? destDir : destDir + "/") + file.getName();
				// The subfolder is entered, and created if missing, before recursing, so even an
				// empty local folder appears on the server.
				changeDirectory(client, subDestDir);
				uploadAllFilesInDirectory(client, file, subDestDir);
			    }
		    }

	}


    /*======================================================================================================
    * Change the directory on the client to the specified destdir. If any part of the path doesnt exist on the server side, 
    * then create it.
    ======================================================================================================*/
    private void changeDirectory(FTPClient client, String destDir) throws FTPIllegalReplyException, FTPException, IOException
	{
	try
	    {
		// The whole path is tried in one step first; the part-by-part walk below runs only on
		// reply code 550.
		client.changeDirectory(destDir);
	    }
	catch(FTPException e)
	    {
		// 550: requested file or directory unavailable
		if(e.getCode() == 550)
		    {
				messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResDestDirNotFound, new Object[] { destDir });
				
				String dirPath = "";
				// Walks the path one component at a time. For example, "out/a/b" enters "out",
				// then "a", then "b", so each step reaches the next prefix.
				String[] fileParts = destDir.split("/");
				for(int i=0; i < fileParts.length; i++)
				    {
				    	if(i==0)
				    		dirPath = fileParts[i];
				    	else
				    		dirPath = dirPath + "/" + fileParts[i];
				    	
					// An empty first part means an absolute path, so start at the root.
					if(fileParts[i].isEmpty())
					    {
						// For "/out/a" the split gives "", "out", "a": the leading empty part
						// moves to the root. Empty parts after the first come from doubled slashes
						// and are skipped.
						if(i==0)
							client.changeDirectory("/");
						continue;
					    }
					try
					    {
						// Each part is relative to where the previous step left the client, so the
						// parts must be entered in order.
						client.changeDirectory(fileParts[i]);
					    }
					catch(FTPException fe)
					    {
						if(fe.getCode() == 550)
						    {
								// A missing part is created and then entered; any other FTP reply
								// code is rethrown and ends the walk.
								client.createDirectory(fileParts[i]);
								client.changeDirectory(fileParts[i]);
						    }
						else
						    throw fe;
					    }
				    }
		    	
				messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResDestDirCreated, new Object[] { destDir });
			}
		else
		    throw e;
	    }
	}

    /*======================================================================================================
    * Upload local files to the destination directory.
    ======================================================================================================*/
    @Override
    public void run()
	{
	// Must come before the log message and before any listener is created, since both use
	// threadID_.
	threadID_ = Thread.currentThread().getId();
	messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResSendingPayload, new Object[]{threadID_, subscriptionName_, configToString(config_)});	
	FTPClient client = new FTPClient();
	try
	    {
			// Encryption, connection type and SSL verification settings are applied to the client
			// before it connects.
			FTPUtility.setFTPConnectionDetails(client, config_.encryption, config_.connectionType, config_.verifySSL, messageLogger_);
				
			// The match ignores case, and any other value falls back to automatic type detection;
			// a null transfer type throws here and is reported through onFailure.
			if(config_.transferType.equalsIgnoreCase("ASCII"))
				client.setType(FTPClient.TYPE_TEXTUAL);
			else if(config_.transferType.equalsIgnoreCase("Binary"))
				client.setType(FTPClient.TYPE_BINARY);
			else
				client.setType(FTPClient.TYPE_AUTO);
			
			// Only use a custom connector when at least one timeout is configured.
			if(config_.timeoutConnection >= 0 || config_.timeoutRead >= 0 || config_.timeoutClose >= 0)
			    {
		    	// A negative value means the timeout is unset, so zero counts as set and is passed
		    	// to the connector.
		    	FTPConnector connector = new DirectConnector();
				if(config_.timeoutConnection >= 0)
					connector.setConnectionTimeout(config_.timeoutConnection);
				if(config_.timeoutRead >= 0)
					connector.setReadTimeout(config_.timeoutRead);
				if(config_.timeoutClose >= 0)
					connector.setCloseTimeout(config_.timeoutClose);			
			    	
			    client.setConnector(connector);
			    }
			
		// connect sits outside the inner try, so a failed connect skips the disconnect block and
		// goes straight to the outer catch.
		client.connect(config_.host, config_.port);
		try
		    {
			client.login(config_.username, config_.password);
			// With no remote destination the client stays in the directory it has after login.
			if(config_.remoteDest != null && !config_.remoteDest.isEmpty())
				changeDirectory(client, config_.remoteDest);

			if(config_.localSource != null)
			    {
				File localSource = new File(config_.localSource);
				// A single file is uploaded into the current remote directory, while a directory
				// walk starts from the path the server reports as current; remoteDest is given to
				// the listener only for its log messages.
				if(localSource.isFile())
					client.upload(localSource, new FMEFTPDataTransferListener(messageLogger_, threadID_, localSource.getName(), config_.remoteDest));
				else if(localSource.isDirectory())
					uploadAllFilesInDirectory(client, localSource, client.currentDirectory());
				else
					messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResCannotUploadLocalSource, new Object[] { threadID_, config_.localSource });
			    }	 
		    }
		finally
		    {
			// Disconnects only if still connected and sends QUIT first; an exception thrown here
			// also skips onSuccess.
			if(client.isConnected())
				client.disconnect(true);
		    }
            // Reached whenever nothing threw, including when the local source is null or did not
            // exist.
            callback_.onSuccess();
	    }catch(Exception e){
			// Any failure in setup, connect, login, directory changes, upload or disconnect ends
			// up here.
			messageLogger_.error(IFMESubscriberPluginFTPConstants.kResNotificationException, new Object[] { threadID_, e.getLocalizedMessage() });
			messageLogger_.logStackTrace(e);  
                        callback_.onFailure(e.getLocalizedMessage());
		}
	}
    }
