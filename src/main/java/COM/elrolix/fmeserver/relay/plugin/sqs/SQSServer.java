package COM.elrolix.fmeserver.relay.plugin.sqs;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;
import COM.elrolix.fmeserver.plugin.sqs.SQSClient;
import COM.elrolix.fmeserver.plugin.sqs.SQSConfiguration;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.ISQSReceiver;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.SQSDeleteDecorator;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.SQSMessageVisibilityDecorator;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.SQSReceiveOperation;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.SQSReceiverBase;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.LogCallback;

import com.amazonaws.ClientConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps one receiver, client and thread per publication, each keyed by publication name in its own
 * map. All public methods are synchronized so the three maps change together.
 */
public class SQSServer 
{
    private ThreadGroup serverThreads_ = new ThreadGroup("FMESQSListenerThreads");
    private Map<String, Thread> threads_ = new HashMap<String, Thread>();
    private Map<String, ISQSReceiver> receivers_ = new HashMap<String, ISQSReceiver>();
    private Map<String, SQSClient> clients_ = new HashMap<String, SQSClient>();
    private final Map<Integer, Integer> msgKeyMap_;
    private FMEPublisherPluginBase plugin_;

    /**
	 * Create a new SQS client that will listen to a specific SQS queue.
	 * The enclosing plugin instance is required to communicate
	 * the state (running / down) and incoming messages.
	 * 
     * @param msgKeyMap Dictionary of resource key values for messages loaded from the resources file
     * @param plugin Instance of the plugin
     */
    public SQSServer(Map<Integer, Integer> msgKeyMap, FMEPublisherPluginBase plugin)
    {
        this.msgKeyMap_ = msgKeyMap;
        plugin_ = plugin;
    }

    /**
	 * Start listening to an SQS queue.
	 * 
     * @param sqsConfig The SQSConfiguration object with configuration options set for this publication
     * @param topicNames Fully-qualified FME topic names (supports wildcards)
     * @param publicationName Name of the publication (used for logging)
	 * @param logger Interface to the logging callback inside the plugin.
	 * @param useAutomationSchema For published messages construct it using the standard automation schema
     * @param proxyConfig Proxy configuration used for the AWS client
     */
    public synchronized void start(
    		SQSConfiguration sqsConfig,
    		List<String> topicNames, 
			String publicationName,
			LogCallback logger,
			boolean useAutomationSchema,
			IFMEProxyConfig proxyConfig)
    {
        stop(publicationName);
    	// Each publication gets its own logger, built over the shared message-key map.
    	ServerLogger serverLogger = new ServerLogger(logger, msgKeyMap_);
    	
        SQSReceiverMessageProcessor sqsMsgProcessor = new SQSReceiverMessageProcessor(sqsConfig.getQueueURL(),
                serverLogger,
                publicationName,
                plugin_,
                topicNames,
				useAutomationSchema);
        
        // Exactly one decorator wraps the base receiver. It either deletes messages once received
        // or sets their visibility timeout from the configuration.
        ISQSReceiver receiver;

        
        //Keep the base receiver base - the rest act as decorators.
        if (sqsConfig.getDeleteMsgAfterReceived()) {
        	receiver = new SQSDeleteDecorator(new SQSReceiverBase(sqsMsgProcessor), serverLogger);
        }
        else {
        	receiver = new SQSMessageVisibilityDecorator(new SQSReceiverBase(sqsMsgProcessor), sqsConfig.getVisiblityTimeout());
        }

        ISQSOperation sqsReceiver = new SQSReceiveOperation(receiver);
	   
        ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig);
        SQSClient sqsPoller = new SQSClient(sqsConfig, sqsReceiver, serverLogger, clientConfiguration);
		// The callback reports the publication status. Valid means the client has connected.
		// Invalid carries the exception text.
		sqsPoller.setCallback(new SQSClient.Callback() {
			@Override
			public void onConnected() {
		    	plugin_.setStatus(publicationName, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
			}

			@Override
			public void onException(Exception e) {
		    	plugin_.setStatus(publicationName, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, e.getLocalizedMessage()));
			}
			
		});

        // The thread name carries both the publication name and the queue URL, e.g. "pub1: <queue
        // url>".
        Thread serverThread = 
        		new Thread(serverThreads_, 
        				sqsPoller, 
        				publicationName + ": " + sqsConfig.getQueueURL());
        
        // The thread starts before the maps are filled. Starting again with the same publication
        // name replaces that publication's entries in all three maps.
        serverThread.start();
        threads_.put(publicationName, serverThread);
        receivers_.put(publicationName, receiver);
        this.clients_.put(publicationName, sqsPoller);
    }

    /**
     * @param publication Name of publication for which to stop the SQS listener
     */
    public synchronized void stop(String publication)
    {
        // The receiver map decides whether the publication is running. A name without a receiver
        // is a no-op.
        ISQSReceiver receiver = receivers_.remove(publication);
        if (receiver == null)
        {
            return;
        }

        // The receiver is flagged first, so it stops handing messages on before the client is shut
        // down and the thread is stopped.
        receiver.setStop();

        SQSClient client = clients_.remove(publication);
        if (client == null) {
			return;
		}

        client.shutdown();
        Thread thread = threads_.remove(publication);
        if (thread == null)
        {
            return;
        }
        Utility.stopThread(thread);
    }

    /**
     * Stops all currently running SQS listener
     */
    @SuppressWarnings("deprecation")
	public synchronized void stopAll()
    {
        // Stop all receivers in the group first
        Collection<ISQSReceiver> receivers = receivers_.values();
        Iterator<ISQSReceiver> it = receivers.iterator();

        while(it.hasNext()) {
            ISQSReceiver receiver = it.next();
            // Every receiver is flagged before any thread is stopped.
            receiver.setStop();
        }

        receivers_.clear();
        for (SQSClient client : clients_.values()) {
            client.shutdown();
        }
        clients_.clear();
        Utility.stopThreads(threads_.values());
        threads_.clear();
    }
}
