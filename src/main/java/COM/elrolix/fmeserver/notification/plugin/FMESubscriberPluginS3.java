package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.notification.plugin.s3.S3Configuration;
import COM.elrolix.fmeserver.notification.plugin.s3.S3TransferManager;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.s3.S3Util;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is a notification subscriber that pushes notification to S3.
 * It uses the FMESubscriberPlugin framework.
 * <p>
 *	This plugin is subscription based and uses the following subscription properties
 *  <ul>
 * 		<li> S3 ACCESS : Specifies the access key for accessing S3. </li>
 * 		<li> S3 SECRET : S3 secret key for accessing S3. </li>
 * 		<li> S3 BUCKET : The bucket to which files will be uploaded. </li>
 * 		<li> S3 REMOTE UPLOAD DIRECTORY : Remote directory to push files to in S3. </li>
 * 		<li> S3 LOCAL SOURCE PATH : Path on local PC to find the source to be uploaded to S3. </li>
 * 		<li> S3 ENCRYPTION : Whether to use the Server Side Encryption parameter in S3. </li>
 * 		<li> S3 VERSION : Whether to use the Versioning parameter in S3. </li>
 * 		<li> S3 PERMISSION : Permission parameter in S3 to use. </li>
 *  </ul>
 * <p>
 *  The plugin configuration file provides MAX_WORKER_THREADS, the number of threads
 *  used for uploads (default 100).
 *  <br>
 *  @see COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants
 */
public class FMESubscriberPluginS3 extends FMESubscriberPluginBase implements IFMESubscriberListener,
                                                                              IUtilityConstants,
                                                                              IFMENotificationConstants,
                                                                              IFMESubscriberPluginConstants {
    /**
     * Keyed by subscription name and rebuilt in full by configSubscriber.
     */
    private Map<String, S3Configuration> configurationMap_ = new HashMap<String, S3Configuration> (); 
    private ExecutorService executor_;
    private FMESharedResourceClient mpConfig_ = null;

    public FMESubscriberPluginS3() {
        super();
    }

    /**
     * Main function - initializes this subscriber plugin
     * @param args
     */
    public static void main(String[] args) {
        try {
            FMESubscriberPluginS3 subscriber = new FMESubscriberPluginS3();
            subscriber.init(args, subscriber);
        }
        catch (FMEServerException e) {
            // Only FMEServerException from init ends the process with exit code 1. Other
            // exceptions propagate out of main.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Called by FME Server when the notification broker starts up. This initializes
     * the subscriber and its subscriptions.
     * <br>
     * @param configuration the subscriber configuration
     * @return ERROR if the shared resource client cannot be created, SUCCESS otherwise
     */
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(IFMESubscriberPluginS3Constants.kResOnStartup,
                              new Object[] { subscriber.getName() });

        // Store the subscription configurations
        configSubscriber(configuration);
        
        // A non-numeric value makes parseInt throw, and a value below 1 makes newFixedThreadPool
        // throw; either escapes onStartup. onNotification submits to this pool without a check.
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(IFMESubscriberPluginS3Constants.kResStartMaxWorker, new Object[] { maxWorkers });

        // Set up the shared resource client
        // The static shared resource client reaches the server through the process configuration.
        Configuration.init(configFile_, messageLogger_);
        mpConfig_ = new FMESharedResourceClient();
        // return a success status
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Called by FME Server when Server configuration changes are made to the plugin. 
     * This re-initializes the subscription configurations.
     * @param configuration the subscriber configuration
     * @return SUCCESS
     */
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        configSubscriber(configuration);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * True only for a non-null, non-empty string.
     */
    private boolean isParameterValid(String parameter) {
    	return (parameter!= null && parameter.length()!= 0);
    }
    /**
     * Called when Subscriber pressed the test button in the Web Administrator.
     * Validates the configuration property values of the subscription by testing
     * connection to S3
     * @param subscription the Subscription object containing details about properties
     * @return Invalid on failure or Valid on validation success. 
     */
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        try {
            // The configuration is built straight from the given subscription, not from
            // configurationMap_, so the test checks the values passed in.
            S3Configuration s3config = configureS3Subscriber(subscription);
            String bucket = s3config.getBucket();
            String path = S3Util.formatPath(s3config.getRemoteDest());
    		String accessKeyID  = s3config.getAccessKey();
    		String secretAccessKey = s3config.getSecretKey();
            // Checks run in order bucket, access key, secret key, and only the first missing one
            // is reported.
            if (!isParameterValid(bucket)) {
                return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginS3Constants.kResBucketNotSpecified));
            } else if (!isParameterValid(accessKeyID)) {
            	return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginS3Constants.kResAccessKeyNotSpecified));
            } else if (!isParameterValid(secretAccessKey)) {
            	return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginS3Constants.kResSecretKeyNotSpecified));
            }

            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(accessKeyID, secretAccessKey));
            // With no remote directory, the getObject call serves as the connection check, and any
            // exception it throws comes back as ERROR below. Closing the object releases its
            // content stream.
            if (path.equals("")) {
                S3Object obj = client.getObject(bucket, path);
                if (obj != null) {
                    obj.close();
                }
            }
            else if (client.listObjects(bucket, path).getObjectSummaries().isEmpty()) {
                return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginS3Constants.kResPathNotFound, new Object[] { path, bucket }));
            }
            return validStatus();
        } catch (Exception e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }
    }
    
    /**
     * Handles the notification and queues the notification to a processing thread.
     * The queued notification will be transformed into a publication of the file(s)
     * onto the S3 service.
     * @param notification   the Notification object with notification specific details
     * @return SUCCESS; failures of single subscriptions are reported through failure notifications
     */
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        // Get the list of subscriptions that have been triggered by this
        // notification.
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty()) {
            // No subscriber interested
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
        }
        Map<String, String> msgFields = notification.getMessage();
        // The updated map is shared by every transfer of this notification.
        msgFields = FMESubscriberUtilities.updateWithSubscriberContentOrFolder(msgFields, messageLogger_);
        
        for (IFMESubscription subscription : subscriptions) {
            String subscriptionName = subscription.getName();
            // Each transfer gets its own callback so results are reported per subscription.
            ResultCallback callback = createCallback(subscription);
            try {        
                // The S3TransferManager constructor can throw FMEServerException. That
                // subscription then gets a failure notification and the others still run.
                executor_.execute(
                        new S3TransferManager(
                                subscriptionName,
                                configurationMap_.get(subscriptionName),
                                msgFields,
                                messageLogger_,
                                mpConfig_,
                                callback));
            } catch (FMEServerException e) {
                messageLogger_.warn(IFMESubscriberPluginS3Constants.kResSubscriptionIgnored, 
                                    new Object[] { subscriptionName, e.getLocalizedMessage() });
                submitFailureNotification(subscription, e.getLocalizedMessage());
            }
        }

        // return a success status
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /**
     * Shuts down the subscriber and does subscription cleanup.
     * @return SUCCESS
     */
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(IFMESubscriberPluginS3Constants.kResOnShutdown, new Object[0]);

        clearSubscriptionDicts();
        if (executor_ != null) {
            executor_.shutdown();
        }
        // return a success status
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    // Reads configuration properties and puts them into dictionaries.
    private void configSubscriber(IFMESubscriberConfig subscriberConfig) {
        messageLogger_.inform(IFMESubscriberPluginS3Constants.kResOnConfigure,
                              new Object[] { subscriberConfig.getSubscriber().getName() });
        // This is a full rebuild: clearing both maps first makes removed subscriptions disappear.
        configurationMap_.clear();
        clearSubscriptionDicts();

        for (IFMESubscription subscription : subscriberConfig.getSubscriptions()) {
            try {
                // The configuration is built before registering, so a subscription whose
                // properties throw stays unregistered.
                S3Configuration config = configureS3Subscriber(subscription);
                addSubscriptionToDicts(subscription);
                configurationMap_.put(subscription.getName(), config);
            } catch (FMEServerException e) {
                messageLogger_.logStackTrace(e);
                messageLogger_.warn(IFMESubscriberPluginS3Constants.kResSubscriptionIgnored,
                                    new Object[] { subscription.getName(), e.getLocalizedMessage() });
            }
        }
    }
        
    private S3Configuration configureS3Subscriber(IFMESubscription subscription) throws FMEServerException {
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        String subscriptionName = subscription.getName();
        String accessKey = properties.getProperty("FMESUBSCRIBERDATA", "S3_ACCESS"); 
        // The secret is decrypted here, before it reaches S3Configuration.
        String secretKey = decryptPassword(properties.getProperty("FMESUBSCRIBERDATA", "S3_SECRET"));
        String bucket = properties.getProperty("FMESUBSCRIBERDATA", "S3_BUCKET");
        String remoteDest = properties.getProperty("FMESUBSCRIBERDATA", "S3_REMOTE_UPLOAD_DIRECTORY");
        String localSource = properties.getProperty("FMESUBSCRIBERDATA", "S3_LOCAL_SOURCE_PATH");
        String encryption = properties.getProperty("FMESUBSCRIBERDATA", "S3_ENCRYPTION");
        String version = properties.getProperty("FMESUBSCRIBERDATA", "S3_VERSION");
        String permission = properties.getProperty("FMESUBSCRIBERDATA", "S3_PERMISSION");
        // Verify that all the information is there
        if (subscriptionName == null ||
            subscriptionName.length() == 0 ||
            accessKey == null ||
            accessKey.length() == 0 ||
            secretKey == null ||
            secretKey.length() == 0 ||
            bucket    == null ||
            bucket.length() == 0 ||
            localSource == null ||
            localSource.length() == 0) {
            // Missing required values only log error 803019; the configuration is still returned
            // and the subscription registered. The remote directory, encryption, version and
            // permission are optional here.
            messageLogger_.error(IFMESubscriberPluginS3Constants.kResInvalidProperty, new Object[] { subscriptionName });
        }
        
        return new S3Configuration(accessKey, secretKey, bucket, remoteDest, localSource, 
                                   encryption, version, permission);
    }
}
