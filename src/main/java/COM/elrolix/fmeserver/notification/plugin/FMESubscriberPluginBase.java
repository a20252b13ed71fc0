/*
 * Serves as the common base for notification subscriber plugins: init loads the server properties
 * file named by the first argument, then builds the message logger, database pool and the
 * database-backed helpers before registering the given listener with the notifier through a
 * subscriber manager session. Subclasses run their delivery action through runTaskWithRetryPolicy
 * or runAsyncTaskWithRetryPolicy, which wrap it in the retry policy read from the subscription's
 * properties. They then pass the NotifierResult to processResult, which publishes a success or
 * failure message to the subscription's topics. The proxy config set by onConfigure or onRefresh
 * and the encryption key manager are shared state that subclasses read. init must complete first,
 * because the retry manager, automations logger and key manager fields stay null until it does.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.FMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.MessageBuilder;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberManager;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberManagerConnectionInfo;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberManagerSession;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberPluginInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBException;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.notification.plugin.config.RetryPolicy;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginFactory;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.fmeserver.plugin.RetryManager;
import COM.elrolix.fmeserver.plugin.TopicRouterDB;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import io.github.resilience4j.retry.event.RetryOnRetryEvent;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class FMESubscriberPluginBase implements IFMESubscriberListener, IUtilityConstants, IFMESubscriberPluginConstants {

    /**
     * Routes topics using the database pool; it is created in init and stays null until then.
     */
    protected TopicRouterDB topicRouter_ = null;
    /**
     * Passed to RetryPolicy.create each time a subscription's retry policy is built.
     */
    protected RetryManager retryManager_ = null;
    protected String subscriberName_ = null;
    protected MessageLogger messageLogger_;
    protected FMEServerDBConnectionPool dbPool_;
    protected IFMEResourceBundle resBundle_;
    private AutomationsLogger automationsLogger_;
    protected Properties configFile_;

    /**
     * Keys and values of the plain status map published for subscriptions that are not automation
     * components.
     */
    private static final String kSubscription = "subscription";
    private static final String kStatusKeyword = "status";
    private static final String kMsgKeyword = "msg";
    private static final String kSuccess = "success";
    private static final String kFailure = "failure";

    private EncryptionKeyManager encryptionKeyManager_ = null;
    private IFMEProxyConfig proxyConfig_ = null;

    /**
     * Only the first argument is read, as the properties file path. An empty array is rejected
     * before any file or database access.
     */
    public void init(String[] args, IFMESubscriberListener subscriberListener)  throws FMEServerException {
        if (args.length < 1) {
            throw new FMEServerException("Configuration property file path must be specified.");
        }

        try {
            configFile_ = FMEServerConfigFile.getServerConfigFileProperties(args[0]);
        } catch (IOException e) {
            throw new FMEServerException(e);
        }

        String notifierHost = configFile_.getProperty("NOTIFIER_HOST_NAME");
        // If NOTIFIER_REGISTRATION_PORT is absent, 7074 is used. A value that is not an integer
        // makes parseInt throw NumberFormatException, which is not wrapped as FMEServerException.
        int notifierRegistrationPort = Integer.parseInt(configFile_.getProperty("NOTIFIER_REGISTRATION_PORT", "7074"));
        subscriberName_ = configFile_.getProperty("SUBSCRIBER_NAME");
        String subscriberPluginHostName = configFile_.getProperty("SUBSCRIBER_HOST");
        String token = configFile_.getProperty("SUBSCRIBER_TOKEN");
        String resourcePath = configFile_.getProperty("RESOURCE_PATH");

        // The logger is built from the properties first, because Configuration.init and every
        // component created below receive it.
        messageLogger_ = FMESubscriberPluginFactory.createLogger(configFile_);

        // Initialize additional components the plugin needs
        Configuration.init(configFile_, messageLogger_);

        // Initialize the database pool and the components that use it
        try {
            dbPool_ = new FMEServerDBConnectionPool(new FMEServerDBParms(configFile_));
            // The pool is initialised before the router, retry manager, automations logger and key
            // manager are constructed on it. A database failure here, or in any of those
            // constructors, is rethrown wrapped as FMEServerException.
            dbPool_.init();
            String fmeLocalePath = configFile_.getProperty("LOCALE_CONFIG_PATH");
            Locale locale = FMEResourceUtil.getFMELocale(fmeLocalePath);
            // The resource bundle depends on the locale file path and RESOURCE_PATH. It must exist
            // before the three database helpers that take it are built.
            resBundle_ = FMEResourceManager.getResourceBundle(locale, "fmeserver", resourcePath);
            topicRouter_ = new TopicRouterDB(dbPool_, messageLogger_, resBundle_);
            retryManager_ = new RetryManager(dbPool_, messageLogger_, resBundle_);
            automationsLogger_ = new AutomationsLogger(dbPool_, messageLogger_, resBundle_);
            IFMEEncryptionKeyAccessorDB keyAccessor = new FMEEncryptionKeyAccessorFileDB(configFile_, messageLogger_);
            encryptionKeyManager_ = new EncryptionKeyManager(dbPool_, messageLogger_, keyAccessor);
        } catch (FMEServerDBException e) {
            throw new FMEServerException(e);
        }

        IFMESubscriberManagerSession session = FMESubscriberManager.createSubscriberManagerSession();
        // Without NOTIFIER_REGISTRATION_PORT in the file, the connection info uses port 7074.
        IFMESubscriberManagerConnectionInfo connectionInfo = session.createSubscriberManagerConnectionInfo(notifierHost, notifierRegistrationPort, token);
        IFMESubscriberPluginInfo subscriberPluginInfo = session.createSubscriberInfo(subscriberName_, subscriberPluginHostName);

        try {
            //Create directives map
            Map<String, String> directives = Collections.singletonMap("RESOURCE_PATHS", resourcePath);

            //Start the session
            session.init(connectionInfo, subscriberPluginInfo, subscriberListener, directives);
        } finally {
            automationsLogger_.shutdown();
        }
    }

    /**
     * Builds the plain failure message, with the result's reason as the msg value, and sends it to
     * the subscription's failure topics.
     */
    private static void submitFailureNotification(final IFMESubscription subscription, final String msg, final LogCallback logger) {
        Map<String, String> msgMap = new HashMap<>();
        msgMap.put(kSubscription, subscription.getName());
        msgMap.put(kStatusKeyword, kFailure);
        msgMap.put(kMsgKeyword, msg);
        submitNotification(subscription.getTopicsToNotifyOnFailure(), msgMap, logger);
    }


    /**
     * The success message repeats the word success in both the status and msg entries.
     */
    private static void submitSuccessNotification(final IFMESubscription subscription, final LogCallback logger) {
        Map<String, String> msgMap = new HashMap<>();
        msgMap.put(kSubscription, subscription.getName());
        msgMap.put(kStatusKeyword, kSuccess);
        msgMap.put(kMsgKeyword, kSuccess);
        submitNotification(subscription.getTopicsToNotifyOnSuccess(), msgMap, logger);
    }

    /**
     * With no topics the client is never contacted. A submission error is logged through the
     * callback and not rethrown, so reporting never fails the caller.
     */
    private static void submitNotification(final List<String> topics, final Map<String, String> message, final LogCallback logger) {
        if( topics.isEmpty() ) return;
        try {
            FMENotificationClient.submitNotification(topics, message);
        } catch (FMEServerException e) {
            logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Subscriptions that are not automation components get the plain three-entry map. Automation
     * components get a built message that carries the original notification message, the result
     * content and the event and correlation identifiers.
     */
    protected void processResult(final NotifierResult result, final IFMENotification notification, final IFMESubscription subscription, final LogCallback logger) {
        if(!subscription.isAutomationComponent()) {
            processResult(result, subscription, logger);
            return;
        }

        // Any type other than Success, not only an explicit failure, selects the failure topics.
        List<String> topics = result.getType() == NotifierResult.Type.Success ? subscription.getTopicsToNotifyOnSuccess() : subscription.getTopicsToNotifyOnFailure();
        MessageBuilder builder = MessageBuilder.create(subscription.getSubscriberName())
                .addOriginal(notification.getMessage())
                .addContent(result.getContent());
        // An error entry, with the result type's name and reason, is added only for non-success
        // results, so a success message carries the original and the content alone.
        if (result.getType() != NotifierResult.Type.Success) {
            builder.addError(result.getType().toString(), result.getReason());
        }
        Map<String, String> message = builder.build();
        UUID eventId = notification.getEventId();
        // A notification with no single correlation id passes null; the list of correlation ids is
        // passed separately.
        UUID correlationId = notification.getCorrelationId().orElse(null);
        List<UUID> correlationIds = notification.getCorrelationIds();

        try {
            COM.elrolix.fmeserver.notifications.FMENotificationClient.submitAutomationNotification(topics, message, eventId, correlationId, correlationIds, false);
        } catch (FMEServerException e) {
            // As with plain notifications, a submission failure is only logged.
            logger.error(e.getLocalizedMessage());
        }
    }

    private void processResult(final NotifierResult result, final IFMESubscription subscription, final LogCallback logger) {
        if (result.getType() == NotifierResult.Type.Success) {
            submitSuccessNotification(subscription, logger);
        } else {
            submitFailureNotification(subscription, result.getReason(), logger);
        }
    }

    /**
     * Returns the lazy-loading handle rather than loaded keys. Nothing is fetched until
     * decryptPassword calls get on it.
     */
    protected EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> getEncryptionKeysDB() {
        return encryptionKeyManager_.lazyLoadEncryptionKeys();
    }

    /**
     * Calling get on the handle obtains the keys at decryption time, then the value is
     * AES-decrypted with them. Errors surface as FMEServerException.
     */
    protected static String decryptPassword(final String password, final EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys) throws FMEServerException {
        return encryptionKeys.get().aesDecrypt(password);
    }

    /**
     * Counts only null and zero length as empty, so a string of spaces is not empty.
     */
    protected boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    protected IFMEProxyConfig getProxyConfig() {
        return proxyConfig_;
    }

    protected void setProxyConfig(IFMEProxyConfig proxyConfig) {
        proxyConfig_ = proxyConfig;
    }

    /**
     * Always reports success.
     */
    public FMESubscriberStatus onShutdown() {
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Subscriptions are read from the database at each notification, so a configure request only
     * passes on the new proxy config.
     */
    public FMESubscriberStatus onConfigure(final IFMESubscriberConfig subscriberConfig) {
        return onRefresh(subscriberConfig.getProxyConfig());
    }

    /**
     * The keys are read from the database at each notification, so there is nothing to reload here.
     */
    public void refresh(final IFMESubscriberConfig subscriberConfig) {
    }

    /**
     * Replaces the proxy config read by getProxyConfig with whatever is passed, including null,
     * and always reports success.
     */
    public FMESubscriberStatus onRefresh(final IFMEProxyConfig proxyConfig) {
        proxyConfig_ = proxyConfig;
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * A null executor is ignored. Otherwise new tasks are refused and the caller blocks up to 60
     * seconds for running ones. Any exception while waiting, including interruption, is swallowed,
     * and the method returns whether or not the tasks finished.
     */
    public static void shutdownExecutor(ExecutorService executor) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            executor.awaitTermination(60l, TimeUnit.SECONDS);
        } catch (Exception e) {
            //nothing to do
        }
    }

    /**
     * The outer status is SUCCESS for both invalid and valid subscriptions. The subscription's
     * verdict and message travel only inside the encoded XML.
     */
    protected static FMESubscriberStatus invalidStatus(final String message) {
        IFMESubscriptionStatus status = new FMESubscriptionStatus(IFMESubscriptionStatus.Type.Invalid, message);
        return createStatus(status);
    }

    protected static FMESubscriberStatus validStatus() {
        IFMESubscriptionStatus status = new FMESubscriptionStatus(IFMESubscriptionStatus.Type.Valid);
        return createStatus(status);
    }

    private static FMESubscriberStatus createStatus(final IFMESubscriptionStatus status) {
        String message = encodeStatus(status);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS, message);
    }

    /**
     * The status writes itself under a ROOT element, and the whole document is serialised to an
     * XML string that becomes the subscriber status message.
     */
    private static String encodeStatus(final IFMESubscriptionStatus status) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("ROOT");
        status.encodeTo(root);
        return document.asXML();
    }

    /**
     * Entries are written to the automations log only when the subscription is an automation
     * component and also has an automation id; any other subscription gets a consumer that
     * discards every entry.
     */
    protected Consumer<ILogger.LogEntry> createLogConsumer(IFMENotification notification, IFMESubscription subscription) {
        Optional<UUID> automationId = subscription.getAutomationId();
        if (subscription.isAutomationComponent() && automationId.isPresent()) {
            // The event id is read once here, so every entry logged through this consumer is tied
            // to this notification's event.
            UUID eventId = notification.getEventId();
            return entry -> automationsLogger_.append(entry, eventId, automationId.get());
        } else {
            return entry -> {
            };
        }
    }

    /**
     * The start time is taken before the task is scheduled and is handed to RetryPolicy.create.
     * When no policy is created, the bare action runs once on the given executor; otherwise the
     * action wrapped with retries and the event consumer runs there.
     */
    protected CompletableFuture<NotifierResult> runAsyncTaskWithRetryPolicy(Supplier<NotifierResult> action, final ExecutorService executor, final IFMESubscription subscription, final BiConsumer<Integer, RetryOnRetryEvent> eventConsumer) {
        Instant now = Instant.now();
        return CompletableFuture.supplyAsync(RetryPolicy.create(getRetryPolicySettings(subscription), subscription, now, retryManager_)
                .map(retryPolicy -> retryPolicy.addToAction(action, eventConsumer))
                .orElse(action), executor);
    }

    /**
     * Same policy lookup as the asynchronous variant, but the action, wrapped or bare, runs on the
     * calling thread and its result is returned directly.
     */
    NotifierResult runTaskWithRetryPolicy(Supplier<NotifierResult> action, final IFMESubscription subscription, final BiConsumer<Integer, RetryOnRetryEvent> eventConsumer) {
        Instant now = Instant.now();
        return RetryPolicy.create(getRetryPolicySettings(subscription), subscription, now, retryManager_)
                .map(retryPolicy -> retryPolicy.addToAction(action, eventConsumer))
                .orElse(action).get();
    }

    /**
     * Reads every property in RETRY_POLICY_CATEGORY. When no policy can be built from them, the
     * settings fall back to FMERetryPolicy.none().
     */
    private static IFMERetryPolicy getRetryPolicySettings(IFMESubscription subscription) {
        return FMERetryPolicy.create(subscription.getPropertyAccessor().getAllPropertiesAsMap("RETRY_POLICY_CATEGORY"))
                .orElse(FMERetryPolicy.none());
    }
}
