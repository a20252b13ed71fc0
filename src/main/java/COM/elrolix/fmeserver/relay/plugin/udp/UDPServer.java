package COM.elrolix.fmeserver.relay.plugin.udp;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginUDP;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.LogCallback;

import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * Server that handles all UDP listener threads of the relay publications
 */
public class UDPServer
{
    /**
     * Threads are keyed by publication name. Starting the same name again replaces its map entry.
     */
    private ThreadGroup serverThreads_ = new ThreadGroup("FMEUDPListenerThreads");
    private Map<String, Thread> threads_ = new HashMap<String, Thread>();
    private FMEPublisherPluginBase plugin_;

    /**
     * @param plugin Instance of enclosing plugin
     */
    public UDPServer(FMEPublisherPluginBase plugin)
    {
        plugin_ = plugin;
    }

    /**
     * Start a UDP connection to receive data for a specific topic
     * @param config Configuration of UDP listener thread (port listen on)
     * @param publicationName Name of publication that triggers this thread to start (for logging)
     * @param logger Plugin logger callback
     * @param useAutomationSchema Use the standard notification schema
     * @throws FMEServerException if the socket cannot be opened
     */
    @SuppressWarnings("deprecation")
	public synchronized void start(FMEPublisherPluginUDP.UDPConfig config, String publicationName,
                                   LogCallback logger, boolean useAutomationSchema)
        throws FMEServerException
    {
        stop(publicationName);
        int udpPort = config.udpPort;
        DatagramSocket socket;

        try
        {
            // A port of zero or below binds to a free port chosen by the system. That port is read
            // back so the thread's configID names the real port.
            if (udpPort <= 0)
            {
                // find an open port to listen on since one is not provided
                socket = new DatagramSocket();
                udpPort = socket.getLocalPort();
            }
            else
            {
                socket = new DatagramSocket(udpPort);
            }
        }
        catch (Exception e)
        {
            // Any failure to open the socket, such as a port already in use, ends start here, and
            // no thread is created.
            throw new FMEServerException(e);
        }

        // The configID is the port as a string, e.g. "5000". getUDPThread matches on it.
        UDPListenerThread udpThread = new UDPListenerThread(serverThreads_, logger,
                                                String.valueOf(udpPort),
                                                publicationName,
                                                socket,
                                                plugin_,
                                                config.topicNames,
                                                useAutomationSchema);
        udpThread.start();
        threads_.put(publicationName, udpThread);
    }

    /**
     * Stop the UDP thread for the given publication.
     * @param publication Name of publication for which the UDP listener thread should be stopped.
     */
    public synchronized void stop(String publication)
    {
        // Removing before stopping means an unknown or already stopped publication is a no-op.
        Thread thread = threads_.remove(publication);
        if (thread == null)
        {
            return;
        }
        Utility.stopThread(thread);
    }

    /**
     * Stops all currently running UDP thread
     */
    @SuppressWarnings("deprecation")
	public synchronized void stopAll()
    {
        Utility.stopThreads(threads_.values());
        threads_.clear();
    }

    /**
     * Returns the first thread whose configID matches, or null if none does. configID must not be
     * null.
     */
    public synchronized UDPListenerThread getUDPThread(String configID)
    {
        for (Thread t : this.threads_.values())
        {
            // The cast holds because start only stores UDPListenerThread instances.
            UDPListenerThread thread =  (UDPListenerThread) t;

            if (configID.equals(thread.getConfigID()))
            {
                return thread;
            }
        }

        return null;
    }
}
