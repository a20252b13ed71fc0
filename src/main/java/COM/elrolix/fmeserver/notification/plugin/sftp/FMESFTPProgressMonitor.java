/*
 * Logs the progress of one SFTP transfer for JSch, which calls init when the transfer starts,
 * count after each chunk and end when it finishes. count keeps a running byte total, and end
 * compares that total with the expected length to decide between a failure message and a finished
 * message. The thread ID tags every message.
 */
package COM.elrolix.fmeserver.notification.plugin.sftp;

import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginSFTPConstants;
import COM.elrolix.utility.MessageLogger;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpProgressMonitor;

public class FMESFTPProgressMonitor implements SftpProgressMonitor
{
    private MessageLogger msgLogger_ = null;
    private long threadID_ = -1;
    private String src_ = null;
    private String dest_ = null;
    private long fileLength_ = 0;
    private long bytesTransferred_ = 0;
    private int logCount_ = 0;

    private ChannelSftp channel_ = null;
    
    public FMESFTPProgressMonitor(
        MessageLogger msgLogger,
        long threadID, 
        String src, 
        String dest,
        long max,
        ChannelSftp channel)
    {
        msgLogger_ = msgLogger;
        threadID_ = threadID;
        src_ = src;
        dest_ = dest;
        // max is the expected byte total, and end treats any other total as a failed transfer.
        fileLength_ = max;
        channel_ = channel;
    }

    /**
     * False once the channel is no longer connected.
     */
    public boolean count(long count)
    {
        // Returning false asks JSch to cancel the transfer, so a dropped channel stops it.
        if (channel_.isConnected())
        {
            bytesTransferred_ += count;

            // Only every 16th call is logged, counting from the first: calls 0, 16 and 32 log, so
            // a 40-chunk transfer logs three progress lines.
            if (logCount_ % 16 == 0)
            {
                msgLogger_.inform(
                    IFMESubscriberPluginSFTPConstants.kResTransferred,
                    new Object[] {
                        threadID_,
                        src_,
                        bytesTransferred_ });
            }

            logCount_++;

            return true;
        }

        return false;
    }

    public void end()
    {
        // For example, max 1000 with 600 bytes counted logs the failure message.
        if (bytesTransferred_ != fileLength_)
        {
            msgLogger_.error(
                IFMESubscriberPluginSFTPConstants.kResTransferFailed,
                new Object[] {
                    threadID_,
                    src_ });
        }
        else
        {
            msgLogger_.inform(
                IFMESubscriberPluginSFTPConstants.kResTransferFinished,
                new Object[] {
                    threadID_,
                    src_,
                    bytesTransferred_ });
        }
    }

    /**
     * The arguments are ignored, and the source and destination given to the constructor are
     * logged instead.
     */
    public void init(int op, String src, String dest, long max)
    {
        msgLogger_.inform(
            IFMESubscriberPluginSFTPConstants.kResTransferStarted,
            new Object[] {
                threadID_,
                src_,
                dest_ });
    }
}
