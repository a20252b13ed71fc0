/*
 * Declares the notifier's stored data as topics, subscribers and subscriptions, each with counts,
 * lookups, existence checks and add, update and remove. Subscriptions link to topics in three
 * separate roles: assigned, success and failure. Reads are scoped either by an IFMEIdentity, by a
 * user name, or by an owner filter. Lists are paged through a start index and a maximum result
 * count. The proxy configuration is held in a cache that is only reloaded on request.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface INotificationManager {

    long getNumTopics(IFMEIdentity id) throws FMEServerException;

    /**
     * Same count as the identity overload, but keyed by a plain user name for callers without an
     * identity object.
     */
    long getNumTopics(String userName) throws FMEServerException;

    long getNumTopicsOwned(String owner) throws FMEServerException;

    /**
     * startIndex and maxResults page through the results, and the same pair is used by every list
     * method here.
     */
    List<IFMETopic> getTopics(IFMEIdentity id, long startIndex, long maxResults) throws FMEServerException;

    List<IFMETopic> getTopicsOwned(IFMEIdentity id, String owner, long startIndex, long maxResults) throws FMEServerException;

    IFMETopic getTopic(IFMEIdentity id, String topicName) throws FMEServerException;

    boolean topicExists(String topicName) throws FMEServerException;

    /**
     * The owner is given as a UUID apart from the topic itself, and addSubscription takes its
     * owner the same way.
     */
    String addTopic(UUID ownerId, IFMETopic topic) throws FMEServerException;

    String updateTopic(IFMETopic topic) throws FMEServerException;

    boolean removeTopic(String topicName) throws FMEServerException;

    long getNumSubscribers() throws FMEServerException;

    /** Counts of all subscriptions, publications and topics, keyed "subscription", "publication", "topic". */
    Map<String, Long> getNumNotificationsGroupedByType() throws FMEServerException;

    IFMESubscriber getSubscriber(String subscriberName) throws FMEServerException;

    List<IFMESubscriber> getSubscribers(long startIndex, long maxResults) throws FMEServerException;

    boolean subscriberExists(String subscriberName) throws FMEServerException;

    String addSubscriber(IFMESubscriber subscriber) throws FMEServerException;

    String updateSubscriber(IFMESubscriber subscriber) throws FMEServerException;

    boolean removeSubscriber(String subscriberName) throws FMEServerException;

    /**
     * The map is keyed by String, unlike the single lookup below, which takes a subscriber name.
     */
    Map<String, IFMESubscriberConfig> getUserSubscriberConfigs(IFMEIdentity id) throws FMEServerException;

    IFMESubscriberConfig getSubscriberConfig(String subscriberName) throws FMEServerException;

    IFMESubscription getSubscription(IFMEIdentity id, String subscriptionId) throws FMEServerException;

    List<IFMESubscription> getSubscriptions(IFMEIdentity id, long startIndex, long maxResults) throws FMEServerException;

    long getNumSubscriptions(IFMEIdentity id) throws FMEServerException;

    long getNumSubscriptions(String userName) throws FMEServerException;

    List<IFMESubscription> getSubscriptionsOwned(IFMEIdentity id, String owner, long startIndex, long maxResults) throws FMEServerException;

    long getNumSubscriptionsOwned(String owner) throws FMEServerException;

    /**
     * The list and count variants for a subscriber both take decryptSecret, so callers pass the
     * same secret to each.
     */
    List<IFMESubscription> getSubscriptionsSubscriber(String subscriberName, String decryptSecret) throws FMEServerException;

    long getNumSubscriptionsSubscriber(String subscriberName, String decryptSecret) throws FMEServerException;

    boolean subscriptionExists(String subscriptionId) throws FMEServerException;

    /**
     * The overwrite flag is shared with updateSubscription, letting both calls state whether
     * existing data may be replaced.
     */
    String addSubscription(UUID ownerId, IFMESubscription subscription, boolean overwrite) throws FMEServerException;

    String updateSubscription(IFMESubscription subscription, boolean overwrite) throws FMEServerException;

    boolean removeSubscription(String subscriptionId) throws FMEServerException;

    /**
     * The three exists checks pair with the three add methods below, one per topic role, all
     * taking a subscription id and a topic name.
     */
    boolean subscriptionAssignedTopicExists(String subscriptionId, String topicName) throws FMEServerException;

    boolean subscriptionSuccessTopicExists(String subscriptionId, String topicName) throws FMEServerException;

    boolean subscriptionFailureTopicExists(String subscriptionId, String topicName) throws FMEServerException;

    void addSubscriptionAssignedTopic(String subscriptionId, String topicName) throws FMEServerException;

    void addSubscriptionSuccessTopic(String subscriptionId, String topicName) throws FMEServerException;

    void addSubscriptionFailureTopic(String subscriptionId, String topicName) throws FMEServerException;

    /**
     * Refresh the cached ProxyConfig.  This should be called whenever a changed is committed to the database.
     * @throws FMEServerException If there is a problem loading the new ProxyConfig.
     */
    void refreshProxyConfig() throws FMEServerException;

    /**
     * Gives no exception, unlike refreshProxyConfig, so reading the cached config cannot fail
     * here.
     */
    IFMEProxyConfig getProxyConfig();
}
