/*
 * Runs as a standalone subscriber process that publishes notifications to Amazon SNS topics.
 * onConfigure, which onStartup also calls, builds a map from subscription name to base SNS
 * settings: access key, decrypted secret, topic ARN, subject and content template. For each
 * notification on a subscribed topic, every matching subscription gets a new settings object
 * filled from its stored values and the message fields. That object goes to a fixed thread pool as
 * an SNSClient task, and a WrapperCallback relays the outcome to the plugin's callback. onTest
 * builds a temporary client and lists the topic's attributes to check the stored settings.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.sns.SNSClient;
import COM.elrolix.fmeserver.plugin.sns.SNSConfiguration;
import COM.elrolix.fmeserver.plugin.sns.SNSResultCallback;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.IUtilityConstants;

import com.amazonaws.AmazonServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**************************************************************************************************
 * Amazon SNS subscriber plugin for FME Notification
**************************************************************************************************/

@SuppressWarnings("javadoc")
public class FMESubscriberPluginSNS extends FMESubscriberPluginBase implements IFMESubscriberListener, IUtilityConstants, IFMENotificationConstants,
IFMESubscriberPluginConstants, IFMESubscriberPluginSNSConstants
{

	/**
	 * A ServerLogger created in onStartup that translates general logger keys into this plugin's
	 * message resources. It is handed to every SNSClient and stays null until onStartup.
	 */
	private ILogger logger_;
	/**
	 * Rebuilt by onConfigure and read once per subscription for each notification.
	 */
	private Map<String, SNSConfiguration> configurationMap_ = new HashMap<String, SNSConfiguration>();
	/**
	 * Null until onStartup, which is why onShutdown checks it before shutting down.
	 */
	private ExecutorService executor_;

	/**
	 * Only FMEServerException is caught here: it prints the stack trace and exits with status 1.
	 */
	public static void main(String[] args) {

		try {
            FMESubscriberPluginSNS subscriber = new FMESubscriberPluginSNS();
            subscriber.init(args, subscriber);
        } catch (FMEServerException e) {
            e.printStackTrace();
            System.exit(1);
        }
	}
	
	/**
	 * Adapts the SNS client's outcome to the plugin callback created for one subscription.
	 * onFailure passes on the message and drops the error code.
	 */
	private class WrapperCallback implements SNSResultCallback {

		private ResultCallback resultCallback_;
		
		public WrapperCallback(IFMESubscription subscription) {
			resultCallback_ = createCallback(subscription);
		}
		
		@Override
		public void onSuccess() {
			resultCallback_.onSuccess();
		}

		@Override
		public void onFailure(String message, String errorCode) {
			resultCallback_.onFailure(message);
		}
		
	}

	/**
	 * Sets up the logger, then loads subscriptions through onConfigure (whose status is ignored),
	 * then starts the pool. Notifications need the pool, so they depend on this method having run
	 * first.
	 */
	@Override
	public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {

		// Log that we are starting up
		IFMESubscriber subscriber = configuration.getSubscriber();
		messageLogger_.inform(kResOnStartup, subscriber.getName());

		// Convert SNS logging to use the FMEServer Log
		Map<Integer, Integer> msgKeyMap = new HashMap<Integer, Integer>();
		msgKeyMap.put(IGeneralLoggerConstants.kOnException, kResOnException);
		msgKeyMap.put(IGeneralLoggerConstants.kOnFail, kResOnFail);
		msgKeyMap.put(IGeneralLoggerConstants.kInvalidTopic, kResInvalidTopic);
		logger_ = new ServerLogger(messageLogger_, msgKeyMap);

		onConfigure(configuration);
		
		// MAX_WORKER_THREADS defaults to 100. A non-numeric value throws from parseInt, and zero
		// or a negative value makes newFixedThreadPool throw IllegalArgumentException.
		int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
	    executor_ = Executors.newFixedThreadPool(maxWorkers);
	    messageLogger_.inform(kResStartMaxWorker, maxWorkers);
	    
		return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
	}

	/**
	 * Returns SUCCESS for every notification; a topic with no subscriptions returns at once. The
	 * results of publishing arrive later through each subscription's WrapperCallback.
	 */
	@Override
	public FMESubscriberStatus onNotification(IFMENotification notification) {

		List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());

		if (subscriptions.isEmpty()) {
			return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
		}
		
		Map<String, String> msgFields = notification.getMessage();
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields, messageLogger_);
		
		for (IFMESubscription subscription : subscriptions)
		{
			String subscriptionName = subscription.getName();
			SNSConfiguration snsParameters = null;
			SNSConfiguration configuration = configurationMap_.get(subscriptionName);
			
			// Have to create a new one for each notification as we give the context, and resolved fields.
			snsParameters = new SNSConfiguration(configuration.getAccessKey(), configuration.getSecretKey(), configuration.getTopicArn(), configuration.getSubject(), configuration.getContent());
			// The access key, secret key, topic ARN and subject are each given the message fields.
			// The content is instead rendered here from the stored template by
			// createNotificationContent.
			snsParameters.setAccessKey(msgFields);
			snsParameters.setSecretKey(msgFields);
			snsParameters.setTopicArn(msgFields);
			snsParameters.setSubject(msgFields);
			String context = FMESubscriberUtilities.createNotificationContent(configuration.getContent(), msgFields);
			snsParameters.setContent(context);
			WrapperCallback wrapperCallback = new WrapperCallback(subscription);
			executor_.execute(new SNSClient(snsParameters, logger_, subscriptionName, wrapperCallback));
		}
		return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
	}

	/**
	 * Clears both maps and rebuilds them. A subscription whose properties throw is logged, left
	 * out of both maps, and does not change the SUCCESS result.
	 */
	@Override
	public FMESubscriberStatus onConfigure(IFMESubscriberConfig subscriberConfig) {

		messageLogger_.inform(kResOnConfigure, subscriberConfig.getSubscriber().getName());
		configurationMap_.clear();
		clearSubscriptionDicts();
		
		//config all the subscriptions
		for (IFMESubscription subscription : subscriberConfig.getSubscriptions()) {
			SNSConfiguration config;
			try {
				config = configureSNSProperties(subscription);
				addSubscriptionToDicts(subscription);
				configurationMap_.put(subscription.getName(), config);
			} catch (FMEServerException e) {
				messageLogger_.logStackTrace(e);
				//it is expected that config will succeed on some subs and fail on others
				messageLogger_.warn(kResSubscriptionIgnored, subscription.getName(), 
						e.getLocalizedMessage());
			}	
		}
						
		return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
	}

	/**
	 * Parse configuration from UI.
	 * 
	 * @param subscription the subscription
	 * @return the SNS configuration
	 * @throws FMEServerException 
	 */
	private SNSConfiguration configureSNSProperties(IFMESubscription subscription) throws FMEServerException {

		// The secret is decrypted here, so the map holds the decrypted value. The access key,
		// topic ARN, subject and template are stored exactly as read, possibly null.
		IFMEPropertyAccessor properties = subscription.getPropertyAccessor();		
		String accessKey = properties.getProperty("FMESUBSCRIBERDATA", "SNS_ACCESS");
		String secretKey = decryptPassword(properties.getProperty("FMESUBSCRIBERDATA", "SNS_SECRET"));
	    String topicArn = properties.getProperty("FMESUBSCRIBERDATA", "SNS_TOPIC");
	    String subject = properties.getProperty("FMESUBSCRIBERDATA", "SNS_SUBJECT");
	    String template = properties.getProperty("FMESUBSCRIBERDATA", "SNS_CONTENT_TEMPLATE");
	    return new SNSConfiguration(accessKey, secretKey, topicArn, subject, template);
	}

	/**
	 * Tests the stored settings with no message fields applied. Topic ARN, access key and secret
	 * key must each be non-empty, checked in that order. The temporary client is then initialised,
	 * its endpoint set and the topic attributes listed. The finally block shuts that client down
	 * whether or not the check passed.
	 */
	@Override
	public FMESubscriberStatus onTest(IFMESubscription subscription) {

		SNSConfiguration config;
		try {
			config = configureSNSProperties(subscription);
		} catch (FMEServerException e) {
			messageLogger_.logStackTrace(e);
			return invalidStatus(e.getLocalizedMessage());
		}
		
		SNSClient client = null;
		
		if (config.getTopicArn() == null || config.getTopicArn().length() == 0) {
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidTopicARN));
		}
		
		else if (config.getAccessKey() == null || config.getAccessKey().length() == 0) {
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidAccess));
		}
		
		else if (config.getSecretKey() == null || config.getSecretKey().length() == 0) {
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidSecret));
		}
		
		try {
			client = new SNSClient(config, logger_, subscription.getName());
			client.initializeSnsClient();
			client.setEndpoint();
			
			// Try listing the topic attributes to verify the client is properly configured
			client.listTopicAttributes();
		} catch (Exception e) {
			String errorMessage = parseErrorMessage(e);
			return invalidStatus(errorMessage);
		} finally {
			if (client != null) {
				client.shutdown();
			}
		}
		
		return validStatus();
	}
	
	/**
	 * Only an AmazonServiceException whose error code contains a known fragment is mapped to a
	 * message. For example, "InvalidClientTokenId" yields the incorrect-access-key message, and
	 * any code containing "NotFound" yields the incorrect-topic message. An
	 * ArrayIndexOutOfBoundsException is also reported as an incorrect topic ARN. Every other case,
	 * including service errors with other codes, logs the stack trace and returns the exception's
	 * localized message.
	 */
	private String parseErrorMessage(Exception e) {
		if (e instanceof AmazonServiceException) {
			if (((AmazonServiceException) e).getErrorCode().contains("SignatureDoesNotMatch")) {
				return messageLogger_.getMessageResourceString(kResIncorrectSecretKey); 
			} else if (((AmazonServiceException) e).getErrorCode().contains("InvalidClientTokenId")) {
				return messageLogger_.getMessageResourceString(kResIncorrectAccessKey);
			} else if (((AmazonServiceException) e).getErrorCode().contains("NotFound")) {
				return messageLogger_.getMessageResourceString(kResIncorrectTopicARN);
			}
		} else if (e instanceof  ArrayIndexOutOfBoundsException) { 
			return messageLogger_.getMessageResourceString(kResIncorrectTopicARN);
		}

		messageLogger_.logStackTrace(e);
		
		return e.getLocalizedMessage();
	}

	/**
	 * Stops the pool from taking new tasks but does not wait; tasks already submitted still run.
	 * The configuration map and subscription dictionaries are left as they are.
	 */
	@Override
	public FMESubscriberStatus onShutdown() {

		messageLogger_.inform(kResOnShutdown);
		if (executor_ != null) {
			executor_.shutdown();
		}
		return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
	}

}
