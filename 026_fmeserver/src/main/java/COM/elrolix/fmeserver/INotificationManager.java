/*
 * Declares the notification service's operations on topics, subscribers and subscriptions. These
 * include counts, paged lists, single lookups, existence checks, and add, update and remove calls.
 * A subscription also has three kinds of topic links and a property data-file upload. Every method
 * declares FMEServerException. The four paged list methods, which take startIndex and howMany,
 * also declare FMEServerAuthorizationException.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

// Management operations for topics, subscribers and subscriptions of the notification service.
public interface INotificationManager
{
    /**
     * Counts are returned as long, matching the long startIndex and howMany used by the paged
     * lists.
     */
    public long getNumTopics(String topicGroup)
        throws FMEServerException;

    public long getNumTopicsOwned(String identity)
        throws FMEServerException;
    
    /**
     * Returns up to howMany topics starting at startIndex for the given identity; unlike getTopic,
     * it also declares FMEServerAuthorizationException.
     */
    public List<IFMETopic> getTopics(IFMEIdentity identity, long startIndex, long howMany)
        throws FMEServerException, FMEServerAuthorizationException;

    /**
     * Uses the same paging window as getTopics, limited by owner name, with the caller's identity
     * passed separately from the owner.
     */
    public List<IFMETopic> getTopicsOwned(IFMEIdentity identity, String owner, long startIndex, long howMany)
        throws FMEServerException, FMEServerAuthorizationException;
    
    public IFMETopic getTopic(IFMEIdentity identity, String topicName)
        throws FMEServerException;

    public boolean topicExists(String topicName)
        throws FMEServerException;

    /**
     * The owner is a plain string here, while the lookups take an IFMEIdentity.
     */
    public String addTopic(String identity, IFMETopic topic)
        throws FMEServerException;

    public String updateTopic(IFMETopic topic)
        throws FMEServerException;

    /**
     * Removal is by name, and the outcome is reported as a boolean.
     */
    public boolean removeTopic(String topicName)
        throws FMEServerException;

    
    public long getNumSubscribers()
        throws FMEServerException;
    
    public IFMESubscriber getSubscriber(String subscriberName)
        throws FMEServerException;
    
    public List<IFMESubscriber> getSubscribers(long startIndex, long howMany)
        throws FMEServerException;

    public boolean subscriberExists(String subscriberName)
        throws FMEServerException;
    
    public String addSubscriber(IFMESubscriber subscriber)
        throws FMEServerException;

    public String updateSubscriber(IFMESubscriber subscriber)
        throws FMEServerException;

    public boolean removeSubscriber(String identity)
        throws FMEServerException;

    /**
     * Subscriber configurations are keyed by string, and getSubscriberConfig looks one up by host
     * name.
     */
    public Map<String, IFMESubscriberConfig> getAllSubscriberConfigs()
        throws FMEServerException;
    
    public IFMESubscriberConfig getSubscriberConfig(String hostName)
        throws FMEServerException;

    public IFMESubscription getSubscription(IFMEIdentity identity, String subscriptionName)
        throws FMEServerException;

    public List<IFMESubscription> getSubscriptions(IFMEIdentity identity, long startIndex, long howMany)
        throws FMEServerException, FMEServerAuthorizationException;

    public long getNumSubscriptions(String subscriberName)
        throws FMEServerException;
    
    public List<IFMESubscription> getSubscriptionsOwned(IFMEIdentity identity, String owner, long startIndex, long howMany)
        throws FMEServerException, FMEServerAuthorizationException;

    public long getNumSubscriptionsOwned(String identity)
        throws FMEServerException;
    
    public boolean subscriptionExists(String subscriptionName)
        throws FMEServerException;

    public String addSubscription(String owner, IFMESubscription subscription, boolean updatePropertyList)
        throws FMEServerException;

    public String updateSubscription(IFMESubscription subscription, boolean updatePropertyList)
        throws FMEServerException;

    public boolean removeSubscription(String subscription)
        throws FMEServerException;

    /**
     * Subscription topic links come in three parallel families: assigned, success and failure.
     * Each family has an exists check and an add method, both taking the subscription name and the
     * topic name.
     */
    public boolean subscriptionAssignedTopicExists(String subscription, String topicName)
        throws FMEServerException;
    
    public boolean subscriptionSuccessTopicExists(String subscription, String topicName)
        throws FMEServerException;
    
    public boolean subscriptionFailureTopicExists(String subscription, String topicName)
        throws FMEServerException;

    public void addSubscriptionAssignedTopic(String subscription, String topicName)
        throws FMEServerException;
    
    public void addSubscriptionSuccessTopic(String subscription, String topicName)
        throws FMEServerException;

    public void addSubscriptionFailureTopic(String subscription, String topicName)
        throws FMEServerException;
    
    /**
     * This is the only method that receives the client SocketChannel; it takes the channel along
     * with the property name, the file path and the pathIsServerPath flag, and returns a String.
     */
    public String addSubscriptionPropertyDataFile(String subscription, String propertyName, String dataFilePath,
                                                  SocketChannel channel, boolean pathIsServerPath)
        throws FMEServerException;

    /**
     * Takes no arguments and reports its outcome as a boolean.
     */
    public boolean refreshEncryptionKey()
        throws FMEServerException;
}
