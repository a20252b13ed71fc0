/*
 * Declares the operations offered over notification topics, subscribers and subscriptions: counts,
 * paged listings, lookups by name, existence checks, and add, update and remove, plus linking
 * topics to subscriptions and handling proxy configuration. Every method except getProxyConfig
 * declares FMEServerException. Paged listings take an offset and a limit as long values; topic and
 * subscription listings also take an IFMEIdentity, and the Owned variants add an owner string.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

public interface INotificationManager {

	/**
	 * Counts are selected by a regex string here, and by an owner string in the Owned variants.
	 */
	long getNumTopics(String regex) throws FMEServerException;

	long getNumTopicsOwned(String owner) throws FMEServerException;

	List<IFMETopic> getTopics(
			IFMEIdentity identity,
			long offset,
			long limit) throws FMEServerException;

	List<IFMETopic> getTopicsOwned(
			IFMEIdentity identity,
			String owner,
			long offset,
			long limit) throws FMEServerException;

	IFMETopic getTopic(
			IFMEIdentity identity,
			String name) throws FMEServerException;

	boolean topicExists(String name) throws FMEServerException;

	/**
	 * Add and update return a String, whereas remove returns a boolean.
	 */
	String addTopic(
			String name,
			IFMETopic topic) throws FMEServerException;

	String updateTopic(IFMETopic topic) throws FMEServerException;

	boolean removeTopic(String name) throws FMEServerException;

	long getNumSubscribers() throws FMEServerException;

	IFMESubscriber getSubscriber(String name) throws FMEServerException;

	List<IFMESubscriber> getSubscribers(
			long offset,
			long limit) throws FMEServerException;

	boolean subscriberExists(String name) throws FMEServerException;

	String addSubscriber(IFMESubscriber subscriber) throws FMEServerException;

	String updateSubscriber(IFMESubscriber subscriber) throws FMEServerException;

	boolean removeSubscriber(String name) throws FMEServerException;

	/**
	 * Returns configurations as a map with String keys, for the given identity.
	 */
	Map<String,IFMESubscriberConfig> getUserSubscriberConfigs(
			IFMEIdentity identity) throws FMEServerException;

	IFMESubscriberConfig getSubscriberConfig(
			String name) throws FMEServerException;

	IFMESubscription getSubscription(
			IFMEIdentity identity,
			String name) throws FMEServerException;

	List<IFMESubscription> getSubscriptions(
			IFMEIdentity identity,
			long offset,
			long limit) throws FMEServerException;

	long getNumSubscriptions(String regex) throws FMEServerException;

	List<IFMESubscription> getSubscriptionsOwned(
			IFMEIdentity identity,
			String owner,
			long offset,
			long limit) throws FMEServerException;

	long getNumSubscriptionsOwned(String owner) throws FMEServerException;

	/**
	 * Selects subscriptions by both an owner and a subscriber name, with no paging parameters.
	 */
	List<IFMESubscription> getSubscriptionsSubscriber(
			String owner,
			String subscriberName) throws FMEServerException;

	long getNumSubscriptionsSubscriber(
			String owner,
			String subscriberName) throws FMEServerException;

	boolean subscriptionExists(String name) throws FMEServerException;

	/**
	 * Add and update of a subscription carry a mapPaths flag, as does the data-file upload below.
	 */
	String addSubscription(
			String owner,
			IFMESubscription subscription,
			boolean mapPaths) throws FMEServerException;

	String updateSubscription(
			IFMESubscription subscription,
			boolean mapPaths) throws FMEServerException;

	boolean removeSubscription(String name) throws FMEServerException;

	/**
	 * Three parallel checks and adds link a topic to a subscription as an assigned, success or
	 * failure topic, each taking the subscription name and then the topic name.
	 */
	boolean subscriptionAssignedTopicExists(
			String subscriptionName,
			String topicName) throws FMEServerException;

	boolean subscriptionSuccessTopicExists(
			String subscriptionName,
			String topicName) throws FMEServerException;

	boolean subscriptionFailureTopicExists(
			String subscriptionName,
			String topicName) throws FMEServerException;

	void addSubscriptionAssignedTopic(
			String subscriptionName,
			String topicName) throws FMEServerException;

	void addSubscriptionSuccessTopic(
			String subscriptionName,
			String topicName) throws FMEServerException;

	void addSubscriptionFailureTopic(
			String subscriptionName,
			String topicName) throws FMEServerException;

	/**
	 * Takes the file contents through a SocketChannel, together with the subscription, property
	 * and file names.
	 */
	String addSubscriptionPropertyDataFile(
			String subscriptionName,
			String propertyName,
			String fileName,
			SocketChannel ch,
			boolean mapPaths) throws FMEServerException;

	void refreshProxyConfig() throws FMEServerException;

	/**
	 * Unlike refreshProxyConfig, this getter declares no checked exception.
	 */
	IFMEProxyConfig getProxyConfig();
}
