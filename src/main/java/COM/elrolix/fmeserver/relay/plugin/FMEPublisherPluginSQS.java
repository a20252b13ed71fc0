/*
 * Runs as a standalone publisher process that receives messages from an Amazon SQS queue for each
 * configured publication. The host drives it through the IFMEPublisherListener callbacks.
 * onStartup creates the SQSServer and loads every publication, onConfigure stops all receivers and
 * reloads them, onShutdown stops them, and onAdd/onRemovePublication start or stop one receiver by
 * publication name. configureSQSProperties reads each publication's settings from its
 * FMEPUBLISHERDATA properties, and these go to SQSServer.start together with the assigned topics
 * and the current proxy settings. onTest builds a short-lived SQSClient to check the credentials
 * and queue, and maps AWS errors to message resources.
 */
package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.AwsErrorMessageParser;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.SQSClient;
import COM.elrolix.fmeserver.plugin.sqs.SQSConfiguration;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.fmeserver.relay.plugin.sqs.SQSServer;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * SQS Publisher plugin
 *
 */
public class FMEPublisherPluginSQS extends FMEPublisherPluginBase implements IFMEPublisherListener, IFMEPublisherPluginConstants, IFMEPublisherPluginSQSConstants,IUtilityConstants,IFMERelayConstants {
	
	/**
	 * Created in onStartup and null until then. onShutdown checks for null, but configPublisher,
	 * addPublication and removePublication assume startup has already run.
	 */
	private SQSServer sqsServer_;
	
	/**
	 * Built once in the static block and handed to the SQSServer created by onStartup.
	 */
	private final static Map<Integer, Integer> msgKeyMap_;
	
	static {
		
		// maps message reasons to message resource keys
		Map<Integer, Integer> map =new HashMap<Integer, Integer>();
		// Each entry pairs a logger reason code with the resource key of the message to show for
		// that reason.
		map.put(Integer.valueOf(IGeneralLoggerConstants.kOnException), Integer.valueOf(kResOnAmazonException));
		map.put(Integer.valueOf(IGeneralLoggerConstants.kInvalidUrl), Integer.valueOf(kResMalformedUrl));
		map.put(Integer.valueOf(IGeneralLoggerConstants.kOnMessageDeleted),Integer.valueOf(kResMessageDeleted));
		map.put(Integer.valueOf(IGeneralLoggerConstants.kOnDeleteFail), Integer.valueOf(kResDeleteFail));
		map.put(Integer.valueOf(IGeneralLoggerConstants.kInvalidAttributeType), Integer.valueOf(kResInvalidAttrType));
		map.put(Integer.valueOf(IGeneralLoggerConstants.kInvalidAttributeNum), Integer.valueOf(kResInvalidAttrNum));
		map.put(Integer.valueOf(15), Integer.valueOf(kResIncorrectAccess));
		map.put(Integer.valueOf(16), Integer.valueOf(kResIncorrectSecret));
		
		msgKeyMap_ = map;
		
	}


	/**
	 * main entry point
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		try {
			// The instance is also passed to init as its own listener, so the host's callbacks
			// arrive at the methods below. Only FMEServerException is caught; it is printed and
			// the process exits with status 1.
			FMEPublisherPluginSQS publisher = new FMEPublisherPluginSQS();
			publisher.init(args, publisher);
		} catch (FMEServerException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onStartup(COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig)
	 */
	public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration) {
		
		IFMEPublisher publisher = configuration.getPublisher();
		messageLogger_.inform(kResOnStartup,
				new Object[] {publisher.getName()});
		// The proxy settings are stored before configPublisher runs because addPublication reads
		// them back through getProxyConfig when it starts each receiver.
		setProxyConfig(configuration.getProxyConfig());
		// The server must exist before configPublisher, which begins by calling stopAll on it.
		sqsServer_ = new SQSServer(msgKeyMap_, this);
		
		//1. start listener for topics
		configPublisher(configuration);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onRelay(COM.elrolix.fmeserver.api.relay.IFMERelay)
	 */
	@Override
	public FMEPublisherStatus onRelay(IFMERelay relay) {
		// Nothing is sent on relay; the call is simply acknowledged with SUCCESS.
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onAddPublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	public FMEPublisherStatus onAddPublication(IFMEPublication publication) {
		addPublication(publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onRemovePublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	public FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
		removePublication(publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onConfigure(COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig)
	 */
	public FMEPublisherStatus onConfigure(IFMEPublisherConfig config) {
		setProxyConfig(config.getProxyConfig());
		// Every receiver is stopped and restarted from the new publication list, and each restart
		// picks up the proxy settings stored just above.
		configPublisher(config);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onTest(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	public FMEPublisherStatus onTest(IFMEPublication publication) { 
		SQSConfiguration config = null;
		try {
			// A failure while reading properties, such as during decryption, is logged and
			// returned as invalid before any network call is made.
			config = configureSQSProperties(publication);
		}catch(FMEServerException e){
			messageLogger_.logStackTrace(e);
			return invalidStatus(e.getLocalizedMessage());
		}
		// The three required settings are checked in this order, and the first empty one decides
		// the message. StringUtils.isEmpty treats null and "" alike.
		if (StringUtils.isEmpty(config.getAccessKey())){
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidAccessKey));
		}
		if (StringUtils.isEmpty(config.getSecretKey())){
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidSecretKey));
		}
		if (StringUtils.isEmpty(config.getQueueURL())){
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidQueueURL));
		}
	    final ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(getProxyConfig());	
		// The client exists only for this test and is closed by try-with-resources.
		// getQueueAttributes is the call that actually reaches the queue with the given keys.
		try(SQSClient sqsClient = new SQSClient(config, null, null, clientConfiguration) ){
	        sqsClient.initializeSqsClient();
	        sqsClient.setEndpoint();
	        sqsClient.getQueueAttributes();
		}catch(Exception e){
			// A service error whose code contains AccessDenied counts as a pass; any other failure
			// is turned into a user message by parseErrorMessage.
			if ( e instanceof AmazonServiceException) {
				if (((AmazonServiceException) e).getErrorCode().contains("AccessDenied")){
					return validStatus();
				}
			}
			String errorMessage = parseErrorMessage(e);
			return invalidStatus(errorMessage);
		}
		return validStatus();
	}
	
	/**
	 * Checks run in a fixed order: access key, then secret key, then a NonExistentQueue error
	 * code. A service error that matches none of these has its AWS text logged and gets the
	 * generic incorrect-input message. A MalformedURLException gives the invalid queue URL
	 * message, and any other exception returns its own localized message, which may be null.
	 */
	private String parseErrorMessage(Exception e){
		if ( e instanceof AmazonServiceException) {
			AwsErrorMessageParser.ErrorType type =  AwsErrorMessageParser.getErrorType((AmazonServiceException) e);
			if (type.equals(AwsErrorMessageParser.ErrorType.IncorrectAccessKey)){
				return messageLogger_.getMessageResourceString(kResIncorrectAccess);
			}
			if (type.equals(AwsErrorMessageParser.ErrorType.IncorrectSecretKey)){
				return messageLogger_.getMessageResourceString(kResIncorrectSecret);	
			}
			if ( ((AmazonServiceException) e).getErrorCode().contains("NonExistentQueue") ){
				return messageLogger_.getMessageResourceString(kResIncorrectQueueURL);
			}
			//log the message sent from AWS 
			messageLogger_.inform("Error from AWS: " + e.getLocalizedMessage());
			//failed for undetermined reason
			return messageLogger_.getMessageResourceString(kResIncorrectInput);
		}else if  (e instanceof MalformedURLException) {
			return messageLogger_.getMessageResourceString(kResInvalidQueueURL);
		}
		
		return e.getLocalizedMessage();
	} 

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onShutdown()
	 */
	public FMEPublisherStatus onShutdown() {
		messageLogger_.inform(kResOnShutdown, new Object[0]);
		// Null when onShutdown arrives before onStartup has created the server.
		if(sqsServer_ != null) {
			sqsServer_.stopAll();
		}
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}
	
	/**
	 * Requires sqsServer_ from onStartup. All receivers are stopped and the dictionaries cleared
	 * before the list is re-added, so a publication missing from the new list stays stopped and
	 * unregistered.
	 */
	public void configPublisher(IFMEPublisherConfig config) {
		messageLogger_.inform(kResOnConfigure,new Object[] {config.getPublisher().getName()});

		sqsServer_.stopAll();
		clearPublicationDicts();		
		List<IFMEPublication> publications = config.getPublications();
		for (IFMEPublication publication: publications) {			
			addPublication(publication);
		}
	}
	
	private void addPublication(IFMEPublication publication) {
		messageLogger_.inform(kResOnAddPublication,new Object[] {publication.getName()});
		LogCallback logger = createLogCallback(publication);
		try {
			// Properties are read first, so a publication with unreadable settings throws before
			// it is registered or given a log callback. It is then skipped with a warning instead
			// of failing the whole configuration.
			SQSConfiguration sqsConfig = configureSQSProperties(publication);
			List<String> topicNames = publication.getAssignedTopics();
			addPublicationToDicts(publication);
			addLogCallback(publication, logger);
	    	// The receiver is keyed by the publication name, which removePublication later passes
	    	// to stop.
	    	sqsServer_.start(sqsConfig, topicNames, publication.getName(),logger, publication.isAutomationComponent(), getProxyConfig());
		} catch (FMEServerException e) {
			logger.logStackTrace(e);
			logger.warn(kResPublicationIgnored,
					new Object[] {e.getLocalizedMessage()});
		}
	}
	
	private void removePublication(IFMEPublication publication) {
		removeLogCallback(publication);
		messageLogger_.inform(kResOnRemovePublication,new Object[] {publication.getName()});
		removePublicationFromDict(publication);
		sqsServer_.stop(publication.getName());
	}
	
	private SQSConfiguration configureSQSProperties(IFMEPublication publication) throws FMEServerException {
		IFMEPropertyAccessor propAcc = publication.getPropertyAccessor();
		String accessKey = propAcc.getProperty(
				"FMEPUBLISHERDATA",
				"SQS_ACCESS");
		String secretKey = propAcc.getProperty(
				"FMEPUBLISHERDATA",
				"SQS_SECRET");
		// The secret key goes through decryptPassword before use, while the access key and queue
		// URL are used exactly as read.
		secretKey = decryptPassword(secretKey);
		String queueURL  = propAcc.getProperty(
				"FMEPUBLISHERDATA",
				"QUEUE_URL");
		boolean deleteMsgAfterReceived = true;
		// "Yes" in any letter case turns deletion on and any other value turns it off. If reading
		// throws, including a NullPointerException from a null value, the default true is kept.
		// Example: "no" gives false, and a missing property gives true.
		try{
			deleteMsgAfterReceived = propAcc.getProperty(
				"FMEPUBLISHERDATA",
				"DELETE_MSG_AFTER_RECEIVED").equalsIgnoreCase("Yes");
		}catch (Exception e) {
			deleteMsgAfterReceived = true;
		}
		int visibility_timeout = 30;
		// Example: "45" gives 45, while "abc" or a null value makes Integer.valueOf throw
		// NumberFormatException and the timeout falls back to 30.
		try{
		visibility_timeout = Integer.valueOf(propAcc.getProperty(
				"FMEPUBLISHERDATA",
				"VISIBILITY_TIMEOUT"));
		}catch (Exception e) {
			visibility_timeout = 30;
		}
		return new SQSConfiguration(accessKey, secretKey, queueURL,
				deleteMsgAfterReceived, visibility_timeout);
	}
}
