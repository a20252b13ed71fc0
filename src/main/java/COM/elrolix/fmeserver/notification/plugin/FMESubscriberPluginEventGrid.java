/*
 * Forwards server notifications to an Event Grid topic and checks subscription settings on
 * request. onStartup stores the proxy settings and creates the worker pool, so it must run before
 * onNotification. For each subscription routed to a notification's topics, the code reads the
 * subscription's properties with macros substituted, decrypts the topic key and splits the
 * pipe-delimited data into a map. It then validates the required fields and runs an
 * EventGridClientWrapper on the pool. Every subscription's outcome, including a configuration
 * error, goes to processResult. onTest uses the same reading and checks but leaves macros
 * unexpanded.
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
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.notification.plugin.eventgrid.EventGridClientWrapper;
import COM.elrolix.fmeserver.notification.plugin.eventgrid.EventGridConfiguration;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import static COM.elrolix.fmeserver.automations.SubstitutorUtils.createSubstitutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class FMESubscriberPluginEventGrid
        extends FMESubscriberPluginBase
        implements IFMESubscriberListener, IUtilityConstants, IFMENotificationConstants, IFMESubscriberPluginConstants,
                   IFMESubscriberPluginEventGridConstants {

    /**
     * Stays null until onStartup runs. It is shared by all subscriptions and stopped through
     * shutdownExecutor in onShutdown.
     */
    private ExecutorService executor_;

    // Creates the subscriber and hands it to the plugin framework; exits the process if initialization fails
    public static void main(String args[]) {
        try {
            FMESubscriberPluginEventGrid subscriber = new FMESubscriberPluginEventGrid();
            subscriber.init(args, subscriber);
        } catch (FMEServerException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Called by FMEServer to initialize the subscriber
     *
     * @param configuration
     *            - the notification configuration
     */
    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();

        messageLogger_.inform(kResOnStartup, new Object[]{subscriber.getName()});

        // The proxy stored here is read again through getProxyConfig each time a send task is
        // built.
        setProxyConfig(configuration.getProxyConfig());

        // A non-numeric MAX_WORKER_THREADS throws NumberFormatException. A value of zero or less
        // makes newFixedThreadPool throw IllegalArgumentException.
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(kResStartMaxWorker, new Object[]{Integer.valueOf(maxWorkers)});

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(kResOnShutdown, new Object[0]);
        shutdownExecutor(executor_);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        // Matches on every topic name of the notification, limited to this subscriber's name.
        List<IFMESubscription> subscriptions = topicRouter_.getSubscriptions(notification.getTopicNames(), subscriberName_);
        // One key holder is fetched per notification and shared by all its subscriptions.
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = getEncryptionKeysDB();

        for (IFMESubscription subscription : subscriptions) {
            LogCallback logger = new LogCallback(messageLogger_, createLogConsumer(notification, subscription));

            // The loop does not wait for sends, so the SUCCESS below only means the work was
            // dispatched. For an already-completed future, such as an invalid configuration,
            // processResult runs at once on this thread.
            processSubscription(subscription, notification, logger, encryptionKeys).thenAccept(result -> processResult(result, notification, subscription, logger));
        }

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private CompletableFuture<NotifierResult> processSubscription(IFMESubscription subscription, IFMENotification notification,
                                                                  LogCallback logCallback, EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys) {

        String subscriptionName = subscription.getName();
        // Built for each subscription, because substitution depends on both the notification and
        // the subscription.
        Function<String, String> substitutor = createSubstitutor(notification, subscription);

        try {
            EventGridConfiguration configuration = configureEventGridProperties(subscription, substitutor, encryptionKeys);
            validateConfigProperties(configuration);

            // The wrapper acts as the Supplier, so the actual send and its NotifierResult happen
            // on a pool thread.
            return CompletableFuture.supplyAsync(new EventGridClientWrapper(configuration, messageLogger_, subscriptionName, getProxyConfig()), executor_);
        } catch (FMEServerException e) {
            // A configuration error skips only this subscription. It becomes a completed
            // invalidMessage result, so processResult reports it the same way as a failed send.
            logCallback.warn(kResSubscriptionIgnored, new Object[]{subscriptionName, e.getLocalizedMessage()});
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(e.getLocalizedMessage()));
        }
    }

    private EventGridConfiguration configureEventGridProperties(IFMESubscription subscription,
                                                                Function<String, String> substitutor,
                                                                EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys)
            throws FMEServerException {
        IFMEPropertyAccessor propertyAccessor = subscription.getPropertyAccessor();

        String topicEndpoint = substitutor.apply(propertyAccessor.getProperty("FMESUBSCRIBERDATA",
                                                                              "EVENT_GRID_TOPIC_ENDPOINT"));
        // The substitution is applied to the stored value before decryptPassword, and the key
        // holder is used only for this property.
        String topicKey = decryptPassword(substitutor.apply(propertyAccessor
                .getProperty("FMESUBSCRIBERDATA", "EVENT_GRID_TOPIC_KEY")),
                encryptionKeys);
        String subject = substitutor
                .apply(propertyAccessor.getProperty("FMESUBSCRIBERDATA", "EVENT_GRID_SUBJECT"));
        String eventType = substitutor
                .apply(propertyAccessor.getProperty("FMESUBSCRIBERDATA", "EVENT_GRID_EVENT_TYPE"));
        String data = substitutor.apply(propertyAccessor.getProperty("FMESUBSCRIBERDATA", "EVENT_GRID_DATA"));

        // Splitting happens after substitution, so a substituted value that contains '|' adds
        // extra fields.
        Map<String, String> parsedData = parsePipeDelimitedEventData(data);

        return new EventGridConfiguration(topicEndpoint, topicKey, subject, parsedData, eventType);
    }

    private Map<String, String> parsePipeDelimitedEventData(String data) throws FMEServerException {
        Map<String, String> dataMap = new HashMap<>();
        // Worked example: "a|1|b|2" gives four elements and the map {a=1, b=2}. "a|" gives
        // ["a",""], so a maps to an empty value. "|1" keeps the empty first element and is
        // rejected below.
        String[] pairs = data.split("\\|", -1); // Makes sure to not drop consecutive trailing delimiters
        boolean isKeyValuePair = (pairs.length % 2) == 0;
        // Only parses key-value pairs if split had an even number of elements, otherwise the map stays empty.
        if (isKeyValuePair) {
            for (int i = 0; i < pairs.length; i += 2) {
                String key = pairs[i];
                String value = pairs[i + 1];
                // An empty value is allowed, but an empty key fails the whole subscription.
                if (StringUtils.isEmpty(key)) {
                    throw new FMEServerException(messageLogger_.getMessageResourceString(kResInvalidEventData));
                }
                // If a key repeats, the later value replaces the earlier one.
                dataMap.put(key, value);
            }
        }

        return dataMap;
    }

    @Override
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = getEncryptionKeysDB();
        try {
            // The identity function leaves macros as written, so the test checks the stored text
            // rather than the values a notification would produce.
            EventGridConfiguration config = configureEventGridProperties(subscription, Function.identity(), encryptionKeys);
            validateConfigProperties(config);
        } catch (FMEServerException e) {
            // The first configuration error found is returned as the invalid status text.
            return invalidStatus(e.getLocalizedMessage());
        }

        return validStatus();
    }

    /**
     * The fields are checked in this order and only the first missing one is reported. The data
     * map is not checked, so an empty map passes.
     */
    private void validateConfigProperties(EventGridConfiguration config) throws FMEServerException {
        if (StringUtils.isEmpty(config.getTopicEndpoint())) {
            throw new FMEServerException(messageLogger_.getMessageResourceString(kResTopicRequired));
        }
        if (StringUtils.isEmpty(config.getTopicKey())) {
            throw new FMEServerException(messageLogger_.getMessageResourceString(kResTopicKeyRequired));
        }
        if (StringUtils.isEmpty(config.getSubject())) {
            throw new FMEServerException(messageLogger_.getMessageResourceString(kResSubjectRequired));
        }
        if (StringUtils.isEmpty(config.getEventType())) {
            throw new FMEServerException(messageLogger_.getMessageResourceString(kResEventTypeRequired));
        }
    }
}
