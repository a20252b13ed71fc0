/*
 * Logs the progress of one FTP upload through the ftp4j listener callbacks, tagging every message
 * with the thread id and file name. transferred adds each chunk's size to a running total that
 * completed then reports. The counters are never reset, so each upload gets its own listener
 * instance.
 */
package COM.elrolix.fmeserver.notification.plugin.ftp;

import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

public class FMEFTPDataTransferListener implements FTPDataTransferListener, IUtilityConstants
	{

		private MessageLogger	messageLogger_	= null;
		private long			threadID_		= -1;
		private String			fileToTransfer_;
		private String			destDir_;
		/**
		 * Running sum of every chunk size reported by transferred; completed logs this value.
		 */
		private long			totalBytesTransferred_ = 0;
		/**
		 * Number of chunks seen so far, used only to thin out progress messages.
		 */
		private long			logCount_		= 0;
		
		public FMEFTPDataTransferListener(MessageLogger messageLogger, long threadID, String fileToTransfer, String destDir)
			{
				messageLogger_ = messageLogger;
				threadID_ = threadID;
				fileToTransfer_ = fileToTransfer;
				destDir_ = destDir;
			}
		
		public void aborted() 
			{
				messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResTransferAborted, new Object[] { threadID_, fileToTransfer_ });
			}
		
		public void completed() 
			{
				messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResTransferCompleted, new Object[] { threadID_, fileToTransfer_, totalBytesTransferred_ });
			}
		
		public void failed() 
			{
				messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResTransferFailed, new Object[] { threadID_, fileToTransfer_ });
			}
		
		public void started() 
			{
				messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResTransferStarted, new Object[] { threadID_, fileToTransfer_, destDir_ });
			}
		
		public void transferred(int bytesTransferred)
			{
				totalBytesTransferred_ += bytesTransferred;
				// Only log every 16th chunk to limit log volume.
				if (logCount_%16 == 0)
					messageLogger_.inform(IFMESubscriberPluginFTPConstants.kResTransferTransferred, new Object[] { threadID_, fileToTransfer_, totalBytesTransferred_ });
				// Incremented after the check, so the first chunk (count 0) is logged, then chunks
				// 17, 33 and so on.
				logCount_++;
			}
		
	}
