/*
 * Runs as a standalone subscriber process that delivers notifications as Apple push notifications.
 * Startup reads worker, idle-time and retry limits from the config file and initialises the shared
 * ApnsNotifier. It then builds one APNSConfig per subscription from its properties;
 * reconfiguration clears and rebuilds that map. Each notification is matched to subscriptions by
 * topic. The stored config is copied and possibly overridden by an apns_token field, the content
 * template is rendered, and the send goes to the notifier with a callback for the result. onTest
 * opens a real connection and sends simulation-only payloads to check the keystore and tokens.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus.Status;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.notification.plugin.apns.ApnsNotifier;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.InvalidKeystorePasswordException;
import javapns.communication.exceptions.InvalidKeystoreReferenceException;
import javapns.communication.exceptions.KeystoreException;
import javapns.devices.Device;
import javapns.devices.Devices;
import javapns.notification.AppleNotificationServer;
import javapns.notification.AppleNotificationServerBasicImpl;
import javapns.notification.Payload;
import javapns.notification.PushNotificationManager;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;

public class FMESubscriberPluginAPNS extends FMESubscriberPluginBase 
implements IFMESubscriberListener, IUtilityConstants,
IFMENotificationConstants, IFMESubscriberPluginConstants,
IFMESubscriberPluginAPNSConstants {

    /**
     * Per-subscription delivery settings; the instances held in configDict_ are copied before any
     * per-notification change, so the stored values stay as loaded.
     */
    public static class APNSConfig {
        /** The subscription name this configuration is for. */
        public String subscriptionName_ = null;
        
        /** Path and name of the .p12 certificate file. */
        public String keystorePath_ = null;
        
        /** Decrypted password for the .p12 certificate file. */
        public String keystorePassword_ = null;
        
        /** <code>true</code> if connecting to production; <code>false</code> if connecting to sandbox. */
        public boolean isProduction_ = false;
        
        /** List of device tokens. */
        public String[] deviceTokens_ = null; 
        
        /** Template for the message contents to be sent to Apple. */
        public String contentTemplate_ = null;
        
        /**
         * Default constructor.
         */
        public APNSConfig() {
            //no-op
        } 
        
        /**
         * Copy constructor.
         * 
         * @param other is another object to copy data from.
         */
        public APNSConfig(APNSConfig other) {
            // The token array is shared with the source rather than duplicated;
            // processConfigKeywords assigns a new array instead of changing elements, which leaves
            // the stored config untouched.
            subscriptionName_ = other.subscriptionName_;
            keystorePath_ = other.keystorePath_;
            keystorePassword_ = other.keystorePassword_;
            isProduction_ = other.isProduction_;
            deviceTokens_ = other.deviceTokens_;
            contentTemplate_ = other.contentTemplate_;
        }
    }

    /**
     * Main entry point.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Any exception from construction or init prints the stack trace and ends the process with
        // exit code 1.
        try {
            FMESubscriberPluginAPNS subscriber = new FMESubscriberPluginAPNS();
            subscriber.init(args, subscriber);
        } catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /** Subscription name to notification configuration object map. */
    private Map<String, APNSConfig> configDict_ =
        new ConcurrentHashMap<String, APNSConfig>();    
    
    /** Maximum connection idle time. */
    private int maxIdleTime_;
    
    /** Maximum number of send retries with the provider. */
    private int maxSendAttempts_;

    /** Variable to contain Subscription home. */
    private String subscriptionHome_;
    
    /**
     * One sender serves all subscriptions; onStartup initialises it before configSubscriber resets
     * it, and onShutdown shuts it down.
     */
    private ApnsNotifier notifier_ = new ApnsNotifier();
    
    /**
     * Default constructor.
     */
    public FMESubscriberPluginAPNS() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnStartup, subscriber.getName());
        
        // Defaults apply only when a key is missing: 45 for idle time, 3 send attempts, 100
        // workers. A present but non-numeric value makes parseInt throw NumberFormatException out
        // of onStartup.
        maxIdleTime_ = Integer.parseInt(configFile_.getProperty("MAX_CONNECTION_IDLE_TIME", "45"));
        
        maxSendAttempts_ = Integer.parseInt(configFile_.getProperty("MAX_SEND_ATTEMPTS", "3"));
        
        subscriptionHome_ = configFile_.getProperty("NOTIFIER_SUBSCRIPTION_HOME");
        
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        messageLogger_.inform(kResStartMaxWorker, maxWorkers);
        notifier_.init(messageLogger_, maxWorkers, maxIdleTime_, maxSendAttempts_);

        // This runs after notifier_.init because configSubscriber resets the notifier.
        configSubscriber(configuration);
        
        return new FMESubscriberStatus(Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration) {
        messageLogger_.inform(kResOnConfigure, configuration.getSubscriber().getName());
        configSubscriber(configuration);
        return new FMESubscriberStatus(Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        APNSConfig config = null;
        try {
            config = configAPNSProperties(subscription);
        } catch (FMEServerException e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }
        
        // A missing path or password fails the test early with a specific message, before any
        // connection is attempted.
        if (config.keystorePath_ == null || config.keystorePath_.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidKeystorePath));
        }
        
        if (config.keystorePassword_ == null || config.keystorePassword_.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidKeystorePass));
        }

        PushNotificationManager manager = null;
        try {
            AppleNotificationServer server = new AppleNotificationServerBasicImpl(config.keystorePath_, config.keystorePassword_, config.isProduction_);
            manager = new PushNotificationManager();
            manager.initializeConnection(server);
            Payload payload = new PushNotificationPayload();
            // Simulation-only payloads exercise the connection and the device tokens. A send
            // throws its recorded exception only when it neither succeeded nor completed
            // transmission, so the first such device ends the loop.
            payload.asSimulationOnly();
            payload.addCustomDictionary("title", "test");
            for (Device device : Devices.asDevices(config.deviceTokens_)) {
                PushedNotification pushed = manager.sendNotification(device, payload);
                if (!pushed.isSuccessful() && !pushed.isTransmissionCompleted()) {
                    throw pushed.getException();
                }
            }
        } catch (Exception e) {
            messageLogger_.logStackTrace(e);
            // Any failure, including one from a single device, becomes a user-facing message after
            // the stack trace is logged.
            String errorMessage = parseErrorMessage(e, subscription.getPropertyAccessor());
            return invalidStatus(errorMessage);
        } finally {
            // The connection is stopped on every path, and errors while stopping are ignored so
            // they cannot replace the test result.
            try {
                if (manager != null) {
                    manager.stopConnection();
                }
            } catch (CommunicationException | KeystoreException ignored) {
                // Do nothing
            }
        }
                          
        return validStatus(); 
    }
    
    /**
     * Maps keystore failures to resource messages, naming the KEYSTORE_PATH property as entered
     * rather than the expanded path. The two specific exception types are tested before the
     * general KeystoreException. For that general case, the exception text decides between the
     * wrong-password and load-failure messages. Other exceptions return their own localized
     * message.
     */
    private String parseErrorMessage(Exception e, IFMEPropertyAccessor properties) {
        if (e instanceof InvalidKeystorePasswordException) {
            return messageLogger_.getMessageResourceString(kResInvalidKeystorePass);
        } 
        
        if (e instanceof InvalidKeystoreReferenceException) {
            return messageLogger_.getMessageResourceString(kResCannotFindKeystore, 
                    properties.getProperty("FMESUBSCRIBERDATA", "KEYSTORE_PATH"));
        }
        
        if (e instanceof KeystoreException) {
            if (e.toString().contains("keystore password was incorrect")) {
                return messageLogger_.getMessageResourceString(kResInvalidKeystorePass);
            } else {
                return messageLogger_.getMessageResourceString(kResFailedKeystoreLoad,
                        properties.getProperty("FMESUBSCRIBERDATA", "KEYSTORE_PATH"));
            }
        } 
        
        return e.getLocalizedMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        // A topic with no subscriptions counts as success with nothing sent.
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(Status.SUCCESS);
        }
        
        // Process message content
        Map<String, String> msgFields = notification.getMessage();
        // Message fields are prepared once and shared by every subscription of the topic.
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields, messageLogger_);

        // For each subscription the stored config is copied, so an apns_token override applies to
        // this notification only and never reaches configDict_.
        for (IFMESubscription subscription : subscriptions) {

            // Make a copy of the configuration for this subscription.
            // Process config keywords so templates can be updated
            APNSConfig apnsConfig = processConfigKeywords(msgFields, configDict_.get(subscription.getName()));
            String content = FMESubscriberUtilities.createNotificationContent(apnsConfig.contentTemplate_, msgFields);
            ResultCallback callback = createCallback(subscription);
            try {
                // The send is handed to the notifier with a per-subscription callback for its
                // outcome; only an FMEServerException thrown here is reported directly as a
                // failure notification. The method returns SUCCESS regardless of individual sends.
                notifier_.sendPushNotification(apnsConfig, msgFields.get("title"), content, msgFields.get("location"), callback);
            } catch (FMEServerException e) {
                submitFailureNotification(subscription, e.getLocalizedMessage());
            }
        }
        
        return new FMESubscriberStatus(Status.SUCCESS);
    }

    /**
     * Process APNS configuration keywords.
     * 
     * @param msgFields message fields from the submitter's notification.
     * @param defaultConfig default configuration.
     * 
     * @return new configuration.
     */
    private APNSConfig processConfigKeywords(Map<String, String> msgFields, APNSConfig defaultConfig) {
        // Only the apns_token field is acted on, and other fields are ignored. For example,
        // apns_token "t1,t2" replaces the configured tokens with [t1, t2], while a value that
        // isNullOrEmpty accepts leaves the configured tokens in place.
        APNSConfig config = new APNSConfig(defaultConfig);
        for (String keyword : msgFields.keySet()) {
            String value = msgFields.get(keyword);
            if (!isNullOrEmpty(value)) {
                if (keyword.equals("apns_token")) {
                    // see if there is a list of tokens to send the notification to.
                    // A non blank token list replaces the entire list of tokens even if more then one token is provided
                    // but can be an efficient means to send messages to multiple devices that are part of the token list.
                    if(!value.isEmpty())
                    {
                        config.deviceTokens_ = value.split(",");
                    }
                    else
                    {
                        config.deviceTokens_ = new String[0];
                    }
                }
            }
        }
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown);
        // Subscription lookups and configs are cleared before the notifier is shut down.
        clearSubscriptionDicts();
        configDict_.clear();
        notifier_.onShutdown();
        return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    /**
     * Subscriber configuration.
     * <p>
     * Store configuration access points for supplied notification definitions.  These are 
     * used when the notifier is invoked.
     * 
     * @param configuration is the subscriber configuration.
     */
    private void configSubscriber(IFMESubscriberConfig configuration) {
        // Reconfiguration starts from empty state, so subscriptions dropped from the configuration
        // stop receiving notifications.
        configDict_.clear();
        notifier_.reset();
        clearSubscriptionDicts();
        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            try {
                // Properties are read before the subscription is registered. A subscription whose
                // properties fail is therefore logged as ignored and never matched to a topic,
                // while the others are still configured.
                APNSConfig config = configAPNSProperties(subscription);
                addSubscriptionToDicts(subscription);
                configDict_.put(subscription.getName(), config);
            } catch (FMEServerException e) {
                messageLogger_.logStackTrace(e);
                messageLogger_.warn(
                        kResSubscriptionIgnored, subscription.getName(), e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Config helper method.
     * 
     * @param config is the Apple Push Notification service configuration instance.
     * @throws FMEServerException 
     */
    private APNSConfig configAPNSProperties(IFMESubscription config) throws FMEServerException {
        // get all properties
        IFMEPropertyAccessor propMgr =  config.getPropertyAccessor();
        
        APNSConfig apnsConfig = new APNSConfig();
        
        apnsConfig.subscriptionName_ = config.getName();
        
        // keystore
        String keystorePath = propMgr.getProperty("FMESUBSCRIBERDATA", "KEYSTORE_PATH");
        // A path that begins with $(FME_SUBSCRIPTION_DIR) is made relative to this subscription's
        // folder. With home H, subscription name alerts and the value
        // $(FME_SUBSCRIPTION_DIR)cert.p12, the result is H/alerts/cert.p12 on a slash-separated
        // system.
        if(keystorePath.startsWith("$(FME_SUBSCRIPTION_DIR)")) {
               keystorePath = subscriptionHome_ + File.separator +
                                  config.getName() + File.separator +
                                  keystorePath.substring("$(FME_SUBSCRIPTION_DIR)".length(), keystorePath.length());
        }
        apnsConfig.keystorePath_ = keystorePath;
    
        // The stored password is decrypted here, so APNSConfig holds the plain value used to open
        // the keystore.
        String keystorePassword = propMgr.getProperty("FMESUBSCRIBERDATA", "KEYSTORE_PASSWORD");
        // Decrypt the password
        apnsConfig.keystorePassword_ = decryptPassword(keystorePassword);
        
        String isProductionStr = propMgr.getProperty("FMESUBSCRIBERDATA", "IS_PRODUCTION");
        // Only the word Production, in any letter case, selects the production server; any other
        // value selects the sandbox.
        apnsConfig.isProduction_ = isProductionStr.equalsIgnoreCase("Production");
        
        String deviceTokens = propMgr.getProperty("FMESUBSCRIBERDATA", "DEVICE_TOKENS");
        // An empty token list only logs a warning; the subscription is still configured, and a
        // notification can supply tokens through apns_token. Tokens are split on commas without
        // trimming.
        if(deviceTokens.isEmpty()) {
            messageLogger_.warn(kResWarnConfigNoDevices, config.getName());
            apnsConfig.deviceTokens_ = new String[0];
        } else {
            apnsConfig.deviceTokens_ = deviceTokens.split(",");
        }
        
        apnsConfig.contentTemplate_ = propMgr.getProperty("FMESUBSCRIBERDATA", "APNS_TEMPLATE");
        
        return apnsConfig;
    }
}
