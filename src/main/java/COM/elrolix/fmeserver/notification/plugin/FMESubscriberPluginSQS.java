/*
 * Forwards notifications to Amazon SQS queues, one send per matching subscription, on a pooled
 * executor. Startup builds the logger, loads each subscription's SQS properties into configDict_,
 * then creates the thread pool. For each notification, the stored per-subscription settings are
 * copied, adjusted from the message fields, and handed to an SQSClient task, so the call returns
 * before any send finishes; results go back through a per-subscription callback. onTest builds a
 * throwaway client and queries the queue's attributes to validate credentials and URL. Shutdown
 * stops the pool and empties both subscription maps.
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
import COM.elrolix.fmeserver.notification.plugin.sqs.SQSSenderUtility;
import COM.elrolix.fmeserver.notification.plugin.sqs.SQSSubscriberConfiguration;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;
import COM.elrolix.fmeserver.plugin.sqs.SQSClient;
import COM.elrolix.fmeserver.plugin.sqs.SQSConfiguration;
import COM.elrolix.fmeserver.plugin.sqs.sqsSender.SQSSendOperation;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.utility.IUtilityConstants;

import com.amazonaws.AmazonServiceException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FMESubscriberPluginSQS extends FMESubscriberPluginBase implements
        IFMESubscriberListener, IUtilityConstants, IFMENotificationConstants,
        IFMESubscriberPluginConstants, IFMESubscriberPluginSQSConstants {

    /**
     * Created in onStartup and needed by configSubscriber and every send task, so it must exist
     * before onConfigure first runs.
     */
    private ServerLogger serverLogger_ = null;
    /**
     * Keyed by subscription name. It is rebuilt in step with the base class's subscription maps,
     * so a subscription whose properties failed to load is absent from both.
     */
    private Map<String, SQSSubscriberConfiguration> configDict_ = new HashMap<String, SQSSubscriberConfiguration>();
    /**
     * Fixed-size pool that runs the SQSClient tasks; null until onStartup reaches the pool
     * creation.
     */
    private ExecutorService executor_;

    public static void main(String[] args) {
        try {
            FMESubscriberPluginSQS subscriber = new FMESubscriberPluginSQS();
            subscriber.init(args, subscriber);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();

        // Startup message
        messageLogger_.inform(kResOnStartup, new Object[]{subscriber.getName()});

        // Operation result codes mapped to the message ids the server logger reports
        Map<Integer, Integer> msgKeyMap = new HashMap<Integer, Integer>();
        msgKeyMap.put(IGeneralLoggerConstants.kOnException, kResOnException);
        msgKeyMap.put(IGeneralLoggerConstants.kOnFail, kResOnFail);
        msgKeyMap.put(IGeneralLoggerConstants.kInvalidUrl, kResMalformedUrl);
        serverLogger_ = new ServerLogger(messageLogger_, msgKeyMap);

        // Runs before the pool exists, which is why serverLogger_ is built first: configSubscriber
        // logs through it.
        onConfigure(configuration);

        // Missing key gives 100 threads. A non-numeric value throws NumberFormatException, and
        // zero or a negative count makes newFixedThreadPool throw IllegalArgumentException, so
        // startup fails.
        int maxWorkers = Integer.parseInt(configFile_.getProperty(
                "MAX_WORKER_THREADS", "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        serverLogger_.inform(kResStartMaxWorker, new Object[]{maxWorkers});

        return new FMESubscriberStatus(
                FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        List<IFMESubscription> subscriptions = getSubscriptions(
            notification.getTopicName());
        // If no active subscriptions, just return
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(
                    FMESubscriberStatus.Status.SUCCESS);
        }

        Map<String, String> msgFields = notification.getMessage();
        // Get the subscriber topic folder and add it to the message fields
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields,
                                                                      messageLogger_);

        for (IFMESubscription subscription : subscriptions) {
            String subscriptionName = subscription.getName();
            SQSSubscriberConfiguration configuration = configDict_
                    .get(subscriptionName);

            // Works on a fresh copy so whatever the map-based setters change for this message
            // stays out of the configuration stored in configDict_ and does not leak into later
            // notifications.
            SQSSubscriberConfiguration sqsParameters = new SQSSubscriberConfiguration(configuration.getAccessKey(),
                    configuration.getSecretKey(), configuration.getQueueURL(), configuration.getContent());
            // Configure the SQS parameters from the message
            sqsParameters.setAccessKey(msgFields);
            sqsParameters.setSecretKey(msgFields);
            sqsParameters.setQueueURL(msgFields);

            // The template comes from the stored configuration, not the per-message copy; its
            // fields are filled in from msgFields.
            String content = FMESubscriberUtilities.createNotificationContent(
                    configuration.getContent(), msgFields);

            // Each subscription gets its own callback, and the send utility reports the outcome
            // through it once the task has run.
            ResultCallback callback = createCallback(subscription);
            ISQSOperation sqsSender = new SQSSendOperation(new SQSSenderUtility(serverLogger_,
                    subscriptionName, callback), sqsParameters.getQueueURL(), content);

            SQSClient sqsClient = new SQSClient(sqsParameters, sqsSender,
                    serverLogger_);

            // Queued asynchronously; the SUCCESS below only means the tasks were submitted, not
            // that any message reached its queue.
            executor_.execute(sqsClient);
        }

        return new FMESubscriberStatus(
                FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig config) {
        configSubscriber(config);
        return new FMESubscriberStatus(
                FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        SQSConfiguration config;
        SQSClient client;

        try {
            config = configureSQSProperties(subscription);
            // Set only once the properties have loaded, so the finally block below always sees a
            // definite value.
            client = null;
        } catch (FMEServerException e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }

        try {
            // Check SQS configuration
            if (config.getAccessKey() == null || config.getAccessKey().length() == 0) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidAccess));
            } else if (config.getSecretKey() == null || config.getSecretKey().length() == 0) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidSecret));
            } else if (config.getQueueURL() == null || config.getQueueURL().length() == 0) {
                return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidQueue));
            }

            client = new SQSClient(config);
            client.initializeSqsClient();
            client.setEndpoint();
            // Fetching queue attributes is the live check; it exercises the credentials, the
            // endpoint and the queue URL in one call.
            client.getQueueAttributes();

        } catch (Exception e) {

            if (e instanceof AmazonServiceException){
                // An AccessDenied error code counts as a passing test, so only other service
                // errors and local failures mark the subscription invalid.
                if (((AmazonServiceException)e).getErrorCode().contains("AccessDenied")){
                    return validStatus();
                }
            }  

            String errorMessage = parseErrorMessage(e);
            return invalidStatus(errorMessage);
        } finally {
            if (client != null) {
                // Runs on every return path after the client was built, including the early
                // validStatus for AccessDenied.
                client.shutdown();
            }
        }

        return validStatus();
    }

    /**
     * Turns a failure from onTest into a user-facing message. AWS error codes are matched by
     * substring against three known codes, and any other AWS code is logged and replaced by a
     * generic input message. A MalformedURLException maps to the invalid-queue message; anything
     * else returns the exception's own text.
     */
    private String parseErrorMessage(Exception e) {
        if (e instanceof com.amazonaws.AmazonServiceException) {
            if (((com.amazonaws.AmazonServiceException)e).getErrorCode().contains("SignatureDoesNotMatch")) {
                return messageLogger_.getMessageResourceString(kResIncorrectAccess);
            } 
            else if (((com.amazonaws.AmazonServiceException)e).getErrorCode().contains("InvalidClientTokenId")) {
                return messageLogger_.getMessageResourceString(kResIncorrectSecret);
            }
            else if (((com.amazonaws.AmazonServiceException)e).getErrorCode().contains("NonExistentQueue")) {
                return messageLogger_.getMessageResourceString(kResIncorrectQueueURL);
            }
            messageLogger_.inform("Error from AWS: " + e.getLocalizedMessage()); 
            return messageLogger_.getMessageResourceString(kResIncorrectInput); 
        }
        else if (e instanceof MalformedURLException) {
            return messageLogger_.getMessageResourceString(kResInvalidQueue);
        }

        return e.getLocalizedMessage();
    }


    @Override
    public FMESubscriberStatus onShutdown() {
        serverLogger_.inform(kResOnShutdown, new Object[0]);
        if (executor_ != null) {
            // shutdown() refuses new tasks but lets queued sends run on; it does not wait for
            // them. The null check covers a startup that failed before the pool was made.
            executor_.shutdown();
        }
        configDict_.clear();
        clearSubscriptionDicts();
        return new FMESubscriberStatus(
                FMESubscriberStatus.Status.SUCCESS);
    }

    private void configSubscriber(IFMESubscriberConfig config) {
        serverLogger_.inform(kResOnConfigure, new Object[]{config.getSubscriber()
                .getName()});
        // Both maps are cleared before rebuilding, so a reconfigure removes subscriptions that are
        // no longer listed.
        configDict_.clear();
        clearSubscriptionDicts();

        for (IFMESubscription subscription : config.getSubscriptions()) {
            try {
                SQSSubscriberConfiguration configuration = configureSQSProperties(subscription);
                // Registered only after its properties loaded, so a failed subscription leaves no
                // partial entry in either map.
                addSubscriptionToDicts(subscription);
                configDict_.put(subscription.getName(), configuration);

            } catch (FMEServerException e) {
                messageLogger_.logStackTrace(e);
                // A bad subscription is logged and skipped; the others still load and the method
                // does not fail.
                messageLogger_.warn(kResSubscriptionIgnored,
                        new Object[]{subscription.getName(), e.getLocalizedMessage()});
            }
        }
    }

    /**
     * Reads the four SQS settings from the FMESUBSCRIBERDATA section of the subscription's
     * properties. Only the secret key passes through decryptPassword; the others are taken as
     * stored.
     */
    private SQSSubscriberConfiguration configureSQSProperties(IFMESubscription subscription)
            throws FMEServerException {
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        String accessKey = properties.getProperty(
                "FMESUBSCRIBERDATA", "SQS_ACCESS");
        String secretKey = decryptPassword(properties.getProperty(
                "FMESUBSCRIBERDATA",
                "SQS_SECRET"));
        String queue = properties.getProperty(
                "FMESUBSCRIBERDATA", "SQS_QUEUE");
        String template = properties.getProperty(
                "FMESUBSCRIBERDATA",
                "SQS_CONTENT_TEMPLATE");

        return new SQSSubscriberConfiguration(accessKey, secretKey, queue,
                template);
    }
}
