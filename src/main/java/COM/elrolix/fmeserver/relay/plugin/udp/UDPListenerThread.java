package COM.elrolix.fmeserver.relay.plugin.udp;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginUDPConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Thread to listen to a UDP port and process incoming messages.
 */
public class UDPListenerThread extends Thread implements IUtilityConstants, IFMEPublisherPluginUDPConstants
{
    private String configID_;           // ID of the configuration to which this thread is tied to
    private String publicationName_;
    private FMEPublisherPluginBase plugin_;
    private List<String> topicNames_;        /* Topic to which these messages will be sent */
    /**
     * Read and written only through the synchronized isStopped and setStop, so a stop set by
     * interrupt() on another thread is seen by run().
     */
    private boolean stop_ = false;
    private LogCallback msgLogger_;
    private DatagramSocket socket_;
    private final boolean useAutomationSchema_;

    /**
     * @param threadGroup Thread group of which this thread should be a member of
     * @param msgLogger Plugin callback required to log messages
     * @param configID Configuration ID of the relay configuration for which to listen
     * @param publicationName Name of the publication that is responsible for starting this thread (for logging)
     * @param socket DatagramSocket to listen on
     * @param plugin Plugin instance
     * @param topicNames Topic to which the received messages should be sent
     * @param useAutomationSchema Build the notification using the standard notification schema
     */
    UDPListenerThread(ThreadGroup threadGroup, LogCallback msgLogger, String configID, String publicationName, 
                    DatagramSocket socket, FMEPublisherPluginBase plugin, List<String> topicNames, boolean useAutomationSchema)
    {
        // For threads started by UDPServer, configID is the local port as a string, e.g. "UDP
        // config: 5000".
        super(threadGroup, "UDP config: " + configID);
        msgLogger_ = msgLogger;
        configID_ = configID;
        this.publicationName_ = publicationName;
        socket_ = socket;
        topicNames_ = topicNames;
        plugin_ = plugin;
        useAutomationSchema_ = useAutomationSchema;

        // listening on the local port
        msgLogger_.inform(kResPublicationConfigured, new Object[] { socket_.getLocalPort() });
    }

    // ======================== Accessors ========================
    public synchronized List<String> getTopicNames()
    {
        return topicNames_;
    }

    /**
     * Synchronized with getTopicNames, so run() uses a replaced list from the next packet on.
     */
    public synchronized void setTopicNames(List<String> topicNames)
    {
        topicNames_ = topicNames;
    }

    public synchronized String getPublicationName() {
        return publicationName_;
    }

    /* Package accessible */
    String getConfigID()
    {
        // UDPServer.getUDPThread uses this to find the thread for a configuration.
        return configID_;
    }

    /**
     * Build the Map of message fields to send to the notification manager
     * @param message The body of the message sent
     * @param encoded Base64 encoded version of the raw encoded data in the message
     * @return Map of message fields and values
     */
    private Map<String, String> createNotification(String message, String encoded) {
    	// The automation schema carries only the Base64 form, so binary payloads survive. The
    	// decoded text is not included.
    	if (useAutomationSchema_) {
    		//Use the automation standard schema
    		return FMENotificationManager.createMessage(
    				"udp",
    				encoded,
    				new String[0]);
    	}
    	else {
	        Map<String, String> notifMsg = new HashMap<String, String>();
	        notifMsg.put("fns_type", 
	                     "udp_publisher");
	        notifMsg.put("udp_publisher_content", message);
	        notifMsg.put("udp_publisher_content_base64", encoded);

	        return notifMsg;
    	}
    }
    
    // ======================== Thread Overrides ========================
    public void run()
    {
        final DatagramSocket socket = socket_;
        try
        {
            while (!isStopped())
            {
                // A fresh 1024-byte buffer is used for every packet. Any part of a longer datagram
                // beyond 1024 bytes is discarded by DatagramSocket.
                byte[] buf = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // Blocks until a packet arrives, so the stop flag is only checked between packets.
                // interrupt() closes the socket to make this throw.
                socket.receive(packet);

                // Only the received length is decoded, using the platform default charset.
                String message = new String(packet.getData(), 0, packet.getLength());

                // The raw data could be binary
                String encoded = Base64.encodeBase64String(Arrays.copyOf(packet.getData(), packet.getLength()));

                if (plugin_ != null)
                {
                    Map<String, String> notifMsg = createNotification(message, encoded);
                    plugin_.submitNotification(getTopicNames(), notifMsg);
                }
                else
                {
                    // no plugin to publish to, so stop listening
                    setStop();
                }
            }
        }
        catch (FMEServerException e)
        {
            // An exception after a stop comes from the closed socket, so no failure is reported
            // for it.
            if (! isStopped())
            {
                plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());
            }
        }
        catch (IOException e)
        {
            if (! isStopped())
            {
                plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());
            }
        }
        finally
        {
            // The socket is closed on every exit path. interrupt() may already have closed it.
            if (socket != null && ! socket.isClosed())
            {
                socket.close();
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void interrupt()
    {
        super.interrupt();
        // listener interrupted
        msgLogger_.inform(kResInterrupted, new Object[0]);
        // The flag is set before the socket is closed, so the IOException from the blocked receive
        // is seen as a stop and not as a failure.
        setStop();

        if (socket_ != null && ! socket_.isClosed())
        {
            try
            {
                socket_.close();
                socket_ = null;
            }
            catch (Exception ex)
            {
                // ignore
            }
        }
    }

    private synchronized boolean isStopped()
    {
        return stop_;
    }

    private synchronized void setStop()
    {
        stop_ = true;
    }

}
