/*
 * Declares the operations on notification topics, subscribers and subscriptions, plus publishing
 * and aggregators. Each of the three kinds has exists, list, count, get, add, update and remove
 * calls, and each list call takes the same queryParams map as its count call, so one map can drive
 * both. The create methods declare no FMEServerException, while all the other calls do.
 */
package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMENotificationManager
{

    IFMETopic createTopic(String name, String description);

    /**
     * Takes no success or failure topics; set them on the returned IFMESubscription with
     * setTopicsToNotifyOnSuccess and setTopicsToNotifyOnFailure.
     */
    IFMESubscription createSubscription(String name, String subscriberName, List<String> assignedTopics);
    
    IFMESubscriber createSubscriber(String name, String subscriberType);
    
    /**
     * Addresses one topic by name; the overload taking a list of topic names addresses several,
     * matching IFMENotification.getTopicNames.
     */
    IFMENotification createNotification(String name, Map<String, String> message);

    /**
     * Unlike the overload with wait set, gives no promise that the server has handled the message
     * on return.
     */
    void publishNotification(IFMENotification message) throws FMEServerException;

    // Subscribers
    boolean subscriberExists(String name) throws FMEServerException;

    List<IFMESubscriber> getSubscribers(Map<String, String> queryParams) throws FMEServerException;

    long getNumSubscribers(Map<String, String> queryParams) throws FMEServerException;
    
    IFMESubscriber getSubscriber(String name) throws FMEServerException;
    
    void addSubscriber(IFMESubscriber subscriber) throws FMEServerException;

    void updateSubscriber(IFMESubscriber subscriber) throws FMEServerException;

    boolean removeSubscriber(String name) throws FMEServerException;

    // Topics
    boolean topicExists(String name) throws FMEServerException;

    List<IFMETopic> getTopics(Map<String, String> queryParams) throws FMEServerException;

    long getNumTopics(Map<String, String> queryParams) throws FMEServerException;
    
    IFMETopic getTopic(String name) throws FMEServerException;

    void addTopic(IFMETopic topic) throws FMEServerException;

    void updateTopic(IFMETopic topic) throws FMEServerException;

    boolean removeTopic(String topicName) throws FMEServerException;
    
    // Subscriptions
    boolean subscriptionExists(String id) throws FMEServerException;
    
    List<IFMESubscription> getSubscriptions(Map<String, String> queryParams) throws FMEServerException;

    long getNumSubscriptions(Map<String, String> queryParams) throws FMEServerException;

    /**
     * Subscriptions are fetched and removed by id, while subscribers and topics go by name.
     */
    IFMESubscription getSubscription(String id) throws FMEServerException;

    void addSubscription(IFMESubscription subscription) throws FMEServerException;

    void updateSubscription(IFMESubscription subscription) throws FMEServerException;

    boolean removeSubscription(String subscriptionId) throws FMEServerException;
    
    /**
     * The returned status type may be Valid, Invalid or InProgress, and only Valid makes isSuccess
     * true.
     */
    IFMESubscriptionStatus testSubscription(IFMESubscription subscription) throws FMEServerException;    
    
    public List<IFMETopic> getTopicsOwned(String owner, Map<String, String> queryParams) throws FMEServerException;
    
    public long getNumTopicsOwned(String owner, Map<String, String> queryParams) throws FMEServerException;
    
    public List<IFMESubscription> getSubscriptionsOwned(String owner, Map<String, String> queryParams) throws FMEServerException;
    
    public long getNumSubscriptionsOwned(String owner, Map<String, String> queryParams) throws FMEServerException;

    IFMENotification createNotification(List<String> topicNames, Map<String, String> message);

    /**
     * Publishes the notification; with wait, returns only once the server has handled it.
     */
    void publishNotification(IFMENotification message, boolean wait) throws FMEServerException;

    /**
     * Asks the notifier to check whether the merge group of the given event is complete.
     */
    void checkMergeGroupCompletion(UUID sourceId, String sourceType, UUID eventId, UUID correlationId,
            List<UUID> correlationIds) throws FMEServerException;

    /**
     * Takes the owner's UUID apart from the topic, since IFMETopic.getOwnerID may be null and
     * FMETopic writes ownerid only when it is set.
     */
    void addTopicWithOwner(IFMETopic topic, UUID ownerId) throws FMEServerException;

    void addSubscriptionWithOwner(IFMESubscription subscription, UUID ownerId) throws FMEServerException;

    List<IFMESubscription> getSubscriptionsSubscriber(String subscriberName) throws FMEServerException;

    long getNumSubscriptionsSubscriber(String subscriberName) throws FMEServerException;

    void addAggregator(IFMEAggregator aggregator) throws FMEServerException;

    /**
     * Keyed by a UUID, like removeAggregators, not by name as topics and subscribers are.
     */
    long getAggregatorCount(UUID aggregatedAutomationId) throws FMEServerException;

    void removeAggregators(UUID automationId) throws FMEServerException;
}
