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
import COM.elrolix.fmeserver.notification.plugin.dropbox.FMEDropboxConfig;
import COM.elrolix.fmeserver.notification.plugin.dropbox.FMESubscriberDropboxNotifier;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.dropbox.Dropbox;
import COM.elrolix.fmeserver.plugin.dropbox.FMEDropboxException;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.fmeserver.plugin.dropbox.IFMEDropboxGeneralConstants;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class represents a notification plugin for Dropbox.
 */
public class FMESubscriberPluginDropbox
                                        extends FMESubscriberPluginBase
                                        implements   IFMESubscriberListener,
                                                    IFMENotificationConstants,
                                                    IUtilityConstants,
                                                    IFMESubscriberPluginConstants,
                                                    IFMEDropboxGeneralConstants { 
    //
    // Fields
    //
    // Map subscription names to Dropbox configuration objects
    private Map<String, FMEDropboxConfig> configDict_ =
                                new ConcurrentHashMap<String, FMEDropboxConfig>();
    
    // The shared resource client to fetch local files.
    private FMESharedResourceClient mpConfig_ = null;

    // Threading
    private ExecutorService executor_ = null;
    
    // Mapping of Expression parser status to Message IDs
    private static final Map<FMESubscriberUtilities.ExpressionParsingIssue, Integer> kMessageMap;
    static {
        // Passed to resolveMacros so each expression-parsing issue is logged under its own message
        // ID.
        kMessageMap = new HashMap<>();
        kMessageMap.put(FMESubscriberUtilities.ExpressionParsingIssue.ZipFunctionRemoved, 
                IFMESubscriberPluginDropboxConstants.kResExpressionParsingZipFunctionRemoved);
        kMessageMap.put(FMESubscriberUtilities.ExpressionParsingIssue.ParsingException, 
                IFMESubscriberPluginDropboxConstants.kResExpressionParsingException);
    }
    
    /**
     * Main method.
     * @param   args
     */
    public static void main(String[] args) {
        try
        {
            FMESubscriberPluginDropbox subscriber = new FMESubscriberPluginDropbox();
            subscriber.init(args, subscriber);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Exits with status 1 when construction or init throws.
            System.exit(1);
        }
    }

    /**
     * Called on server startup.
     * @param   configuration                   IFMESubscriberConfig object.
     */
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();        
        messageLogger_.inform(IFMESubscriberPluginDropboxConstants.kResOnStartup, new Object[] {subscriber.getName()});
        //
        // Create an FMESharedResourceClient instance.
        //
        // The static shared resource client reaches the server through the process configuration.
        Configuration.init(configFile_, messageLogger_);
        mpConfig_ = new FMESharedResourceClient();
        
        configSubscriber(configuration);
        // Defaults to 100 workers. A non-numeric value throws NumberFormatException out of
        // onStartup. Zero or a negative value makes newFixedThreadPool throw
        // IllegalArgumentException.
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS",
                                            "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(IFMESubscriberPluginDropboxConstants.kResStartMaxWorker,
                             new Object[] { maxWorkers });
        
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /**
     * Called when a notification has been published.
     * @param   notification                    IFMENotification object.
     */    
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        // With no subscriptions for the topic, the message is never read and the result is
        // SUCCESS.
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty())
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);

        // Fetch the message tokens and replacement values and update the tokens.
        Map<String, String> msgFields = notification.getMessage();
        
        // If the SUCCESS notification is from a subscriber, the success notification message includes the
        // output path which must be used to replace the tokens...
        msgFields = FMESubscriberUtilities.updateWithSubscriberContentOrFolder(msgFields, messageLogger_);
        
        for (IFMESubscription subscription : subscriptions)
        {
            String subscriptionName = subscription.getName();
            
            FMEDropboxConfig dropboxConfig = configDict_.get(subscriptionName);
            dropboxConfig = processConfigKeywords(msgFields, dropboxConfig);

            // A failed expression skips only this subscription. Listeners still get a failure
            // result, and the 801018 log line is not written for it.
            try {
                // Expand and resolve tokens in the file path 
                dropboxConfig.setLocalSource(FMESubscriberUtilities.resolveMacros(dropboxConfig.getLocalSource(), 
                                                                            msgFields, 
                                                                            messageLogger_, 
                                                                            kMessageMap));
            } catch (FMESubscriberUtilities.ExpressionParsingException e) {
                // Failed to resolve expression, so skip this subscription.
                // Still need to notify the listeners.
                messageLogger_.error(e.getLocalizedMessage());
                submitFailureNotification(subscription, e.getLocalizedMessage());
                continue;
            }
            
            // Create an instance of FMESubscriberDropboxNotifier and pass it the instance of FMEDropboxConfig that
            // already has the macros replaced.
            try
            {
                // A null path means the source does not resolve to an existing shared resource. It
                // is reported as a failure without starting a notifier.
                Path path = mpConfig_.getSharedResourcePath(
                        dropboxConfig.getLocalSource());
                if (path == null) {
                    // The requested resource did not exist. Notify listeners and continue
                    String errorMessage = messageLogger_.getMessageResourceString(
                            IFMESubscriberPluginDropboxConstants.kResLocalSourceInvalid,
                            new Object[] {
                                subscriptionName,
                                dropboxConfig.getLocalSource()
                            });
                    messageLogger_.error(errorMessage);
                    submitFailureNotification(subscription, errorMessage);
                } else {
                    //
                    // Remap generic status codes to Dropbox specific message IDs
                    //
                    Map<Integer, Integer> msgMap = new HashMap<Integer, Integer>();
                 
                    // A new map and logger are built for each subscription, so every notifier logs
                    // through its own remapping of the generic codes 2 to 7.
                    msgMap.put(kTransferred,
                               IFMESubscriberPluginDropboxConstants.kResTransferred);
                    msgMap.put(kTransferFinished,
                               IFMESubscriberPluginDropboxConstants.kResTransferFinished);
                    msgMap.put(kTransferStarted,
                               IFMESubscriberPluginDropboxConstants.kResTransferStarted);
                    msgMap.put(kTransferFailed,
                               IFMESubscriberPluginDropboxConstants.kResTransferFailed);
                    msgMap.put(kCannotUploadLocalSource,
                               IFMESubscriberPluginDropboxConstants.kResCannotUploadLocalSource);
                    msgMap.put(kExceptionMessage,
                               IFMESubscriberPluginDropboxConstants.kResExceptionMessage);
                    
                    // Create a customized ServerLogger instance,
                    // where certain message IDs are remapped
                    ServerLogger logger = new ServerLogger(messageLogger_,
                                                                  msgMap);                
                
                    // Use the absolute path of the resolved local file
                    dropboxConfig.setLocalSource(path.toAbsolutePath().toString());
                    
                    // Create a notification object.
                    ResultCallback callback = createCallback(subscription);
                    // The notifier runs on the pool, so this method returns before any upload
                    // happens. The fixed pool queues tasks beyond maxWorkers instead of rejecting
                    // them. After onShutdown, execute throws RejectedExecutionException, which the
                    // catch below reports as a failure.
                    executor_.execute(new FMESubscriberDropboxNotifier(logger,
                                                                             subscriptionName,
                                                                             dropboxConfig,
                                                                             callback));
                }
            }
            catch (Exception ex)
            {
                // Any exception, including a rejected task, becomes a failure notification for
                // this subscription only. The loop then continues with the next subscription and
                // still logs 801018.
                messageLogger_.warn(IFMESubscriberPluginDropboxConstants.kResLocalSourceInvalid,
                                   new Object[] {subscriptionName, dropboxConfig.getLocalSource()});
                submitFailureNotification(subscription, ex.getLocalizedMessage());
            }

            // Log that the subscription has been processed.
            messageLogger_.inform(IFMESubscriberPluginDropboxConstants.kResOnNotification,
                                 new Object[] {subscription.getName(), notification.getTopicName()});
        }
        
        // The notifiers run in the worker pool and report their results through
        // their callbacks, so this method does not wait on network activity.
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /**
     * Test a new configuration.
     * @param   subscription                   IFMESubscription map.
     */
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        // The test config is built but never stored in configDict_, so testing does not change
        // live subscriptions.
        FMEDropboxConfig dropboxConfig;
        try{
            dropboxConfig = configDropboxProperties(subscription);
        }catch(FMEServerException ex){
            messageLogger_.error(ex.getLocalizedMessage());
            return invalidStatus(ex.getLocalizedMessage());
        }
        
        ServerLogger logger = new ServerLogger(messageLogger_);
        IDropboxClient client = Dropbox.createClient(logger,dropboxConfig.getAccessToken());
        
        try {
            // Only the access token is checked. The local source and remote destination are not
            // exercised by this test.
            client.checkAccountInfo();
        } catch (FMEDropboxException e) {
            // The Dropbox exception text is replaced by the generic 801016 message in both the log
            // and the returned status.
            String errorMsg = messageLogger_.getMessageResourceString(IFMESubscriberPluginDropboxConstants.kResInvalidAccessToken);
            messageLogger_.error(errorMsg);
            return invalidStatus(errorMsg);
        }
        
        return validStatus();
    }
    
    /**
     * Called when the subscriber configuration is (re)loaded.
     * Note: No notifications will be passed to the subscriber
     * until this method returns, so it is safe to manipulate the
     * subscriber configuration data structures here.
     * @param    configuration               IFMESubscriberConfig object.
     */
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(IFMESubscriberPluginDropboxConstants.kResOnConfigure,
                                   new Object[] {subscriber.getName()});
        // The subscription tables are rebuilt here. configDict_ entries are only overwritten by
        // name, not removed, until shutdown.
        configSubscriber(configuration);

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }
    
    /**
     * Called on server shutdown.
     */
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(IFMESubscriberPluginDropboxConstants.kResOnShutdown, new Object[0]);

        //
        // Clean up subscription related data structures.
        //
        clearSubscriptionDicts();
        configDict_.clear();
        
        // Queued notifiers are still allowed to run after shutdown starts.
        executor_.shutdown();
        // Waits at most 60 seconds. Interruption and other exceptions are ignored, and SUCCESS is
        // returned whether or not the tasks finished.
        try{executor_.awaitTermination(60,TimeUnit.SECONDS);}catch(Exception e){}
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Configure the subscriber. Populates the notification and config tables.
     * 
     * @param configuration
     */
    @SuppressWarnings("deprecation")
    private void configSubscriber(IFMESubscriberConfig configuration) {
        //
        // Clean up subscription related data structures (in case this is a reconfig).
        //
        clearSubscriptionDicts();

        //
        // Process each subscription.
        //
        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            try {
                // Config the properties of the Dropbox subscriber.
                FMEDropboxConfig dropboxConfig = configDropboxProperties(subscription);
                // Only a non-null config is stored and registered. Both steps happen together, so
                // a registered subscription has a config entry.
                if (dropboxConfig != null) {
                    configDict_.put(subscription.getName(), dropboxConfig);
                    
                    // Add this subscription to the notification and config tables
                    addSubscriptionToDicts(subscription);
                }
            }
            catch (FMEServerException e) {
                // An exception occurred while parsing the subscriber configuration. Log the exception,
                // and skip this subscriber.
                messageLogger_.logStackTrace(e);
                // One malformed subscription does not stop the rest. It gets no configDict_ entry
                // and is not added to the subscription tables.
                continue;
            }
        }
    }
    
    /**
     * Parse the Dropbox subscriber configuration from the subscription
     * property accessor.
     * 
     * @param config
     * @return FMEDropboxConfig - The filled out configuration object.
     * @throws FMEServerException
     */
    private FMEDropboxConfig configDropboxProperties(IFMESubscription config) throws FMEServerException {
        // Fetch a property accessor.
        IFMEPropertyAccessor propAccessor = config.getPropertyAccessor();

        // Fetch the property values that are used in this method.
        FMEDropboxConfig dropboxConfig = new FMEDropboxConfig();

        // Dropbox Access Token
        String accessToken = propAccessor.getProperty("FMESUBSCRIBERDATA", "DROPBOX_ACCESSTOKEN");
        // The stored token is decrypted once here. Later notifications use the decrypted value
        // held in configDict_.
        dropboxConfig.setAccessToken(decryptPassword(accessToken));
        
        // Local Source Path
        String localSource = propAccessor.getProperty("FMESUBSCRIBERDATA", "DROPBOX_LOCAL_SOURCE_PATH");
        dropboxConfig.setLocalSource(localSource);

        String remoteDest = propAccessor.getProperty("FMESUBSCRIBERDATA", "DROPBOX_REMOTE_UPLOAD_DIRECTORY");
        // Normalizes the destination to end in "/". For example, "uploads" becomes "uploads/",
        // "uploads/" is unchanged, and "" becomes "/".
        if (remoteDest.endsWith("/")) {
            dropboxConfig.setRemoteDest(remoteDest);
        }
        else {
            dropboxConfig.setRemoteDest(remoteDest + "/");
        }

        // return the filled out FMEDropboxConfig object.
        return dropboxConfig;
    }

    private FMEDropboxConfig processConfigKeywords(Map<String, String> msgFields, FMEDropboxConfig config) 
    {
        // Later steps call setLocalSource on the returned object, not on the entry held in
        // configDict_. That entry stays the per-subscription template, with unresolved macros, for
        // every later notification.
        FMEDropboxConfig dropBoxConfig = new FMEDropboxConfig(config);
        for(String keyword : msgFields.keySet()) 
        {
            String value = msgFields.get(keyword);
            // Null or empty message values never override the configured path or destination.
            if(isNullOrEmpty(value)) continue;
            
            // Only these two exact keys override the template. The remote value is used as given,
            // without the trailing "/" that configDropboxProperties adds.
            if(keyword.equals("dropbox_localsource")) {
                dropBoxConfig.setLocalSource(value);
            }
            else if(keyword.equals("dropbox_remotedestination")){
                dropBoxConfig.setRemoteDest(value);
            }
        }
        
        return dropBoxConfig;
    }

}
