package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Reads subscription routing from the database. Every public method is synchronized and runs its
 * queries in one transaction.
 */
public class TopicRouterDB extends ManagerBase
{
  private PropertyResourceBundle notificationConfigBundle_;

  private static final String kSubscribersEnabled = "subscribers_enabled";

  public TopicRouterDB(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {
    super(db, msgLogger, resourceBundle);
    // The bundle may be null. When it is present, per-subscription email overrides are applied
    // whenever a subscription is loaded.
    notificationConfigBundle_ = FMEResourceUtil.getNotificationConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath());

    if (notificationConfigBundle_ != null) {
      msgLogger_.inform(IFMEServerInternalConstants.kResLocalizedNotificationConfigFound);
    }
  }

  /**
   * From a list of topics names, returns a map of topics to subscriptions that *handle or consume*
   * that topic.
   *
   * @param topicNames the topics to use as the key
   * @param subscriberName the subscriber name to filter the subscription
   * @return a map of topic names to subscription lists
   */
  public synchronized Map<String, List<IFMESubscription> > getTopicToSubscriptions(final List<String> topicNames, final String subscriberName) {
    try {
      // When subscribers are disabled, the result is an empty map, not a map of empty lists.
      return (Map<String, List<IFMESubscription>>) execute((Transaction) () -> {
        if (!getEnabledHelper()) {
          return Collections.emptyMap();
        }

        Map<String, List<IFMESubscription>> topicToSubscriptions = new HashMap<>();
        // Every requested topic gets a key, even one with no subscriptions. Repeated topic names
        // collapse into one key.
        for (final String topicName : topicNames) {
          List<IFMESubscription> subscriptions = new ArrayList<>();
          try (ResultSet rs = db_.getSubscriptionsByTopicNameAndSubscriberName(topicName, subscriberName)) {
            while (rs.next()) {
              // Subscriptions loaded here are never marked as permitted to share.
              subscriptions.add(getSubscriptionHelper(rs, false));
            }
          }
          topicToSubscriptions.put(topicName, subscriptions);
        }
        return topicToSubscriptions;
      });
    } catch (FMEServerException e) {
      msgLogger_.error(e.getLocalizedMessage());
      // Errors are logged and reported as an empty map, so callers see the same result as for no
      // subscriptions.
      return Collections.emptyMap();
    }
  }

  /**
   * From a list of topics, returns a list of subscriptions.
   *
   * @param topicNames the topics to search for
   * @param subscriberName the subscriber name to filter the subscription
   * @return a list of subscriptions
   */
  public synchronized List<IFMESubscription> getSubscriptions(final List<String> topicNames, final String subscriberName) {
    // A subscription that matches several topics appears once for each of those topics.
    return getTopicToSubscriptions(topicNames, subscriberName)
      .values().stream()
      .flatMap(Collection::stream)
      .collect(Collectors.toList());
  }

  /** @return an IFMESubscription object from a result set */
  private IFMESubscription getSubscriptionHelper(ResultSet rs, boolean isPermittedToShare)
      throws FMEServerException, SQLException {
    // The result set is read by position: id, subscriber id, name, owner and owner UUID in columns
    // 1 to 5.
    long subscriptionID = rs.getLong(1);
    long subscriberID = rs.getLong(2);
    String name = rs.getString(3);
    String owner = rs.getString(4);
    UUID ownerID = db_.getUuid(rs, 5);

    // Get the subscriber name
    String subscriberName;
    try (ResultSet rsSubscriber = db_.getSubscriberNameByID(subscriberID)) {
      if (rsSubscriber.next()) {
        subscriberName = rsSubscriber.getString(1);
      } else {
        // A subscription whose subscriber row is missing fails the whole transaction, not just
        // this subscription.
        throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResConfigNotExist));
      }
    }

    // Build the list of topics for this subscription
    List<String> assignedTopics = new ArrayList<>();
    List<String> successTopics = new ArrayList<>();
    List<String> failureTopics = new ArrayList<>();
    try (ResultSet rsTopics = db_.getTopicsBySubscriptionID(subscriptionID)) {
      while (rsTopics.next()) {
        final String topicName = rsTopics.getString(1);
        final long type = rsTopics.getLong(2);
        // Topic rows with an unrecognized type are ignored.
        if (TopicType.ASSIGNED.getTopicType() == type) {
          assignedTopics.add(topicName);
        } else if (TopicType.SUCCESS.getTopicType() == type) {
          successTopics.add(topicName);
        } else if (TopicType.FAILURE.getTopicType() == type) {
          failureTopics.add(topicName);
        }
      }

    }

    // Create the subscription
    IFMESubscription config = new FMESubscription(name, subscriberName, assignedTopics, successTopics, failureTopics, ownerID, owner, isPermittedToShare);

    // Get all configuration properties for the subscription
    FMEPropertyAccessor propAccessor = (FMEPropertyAccessor)config.getPropertyAccessor();
    // Property columns 2 to 5 feed FMEProperty, and column 1 is not read.
    try (ResultSet rsSubscriptionProps = db_.getSubscriptionPropsByID(subscriptionID)) {
      while (rsSubscriptionProps.next()) {
      // Add property to the properties accessor
      FMEProperty property = new FMEProperty(rsSubscriptionProps.getString(2), rsSubscriptionProps.getString(3),
                                             rsSubscriptionProps.getString(4), rsSubscriptionProps.getString(5));
      propAccessor.setProperty(property);
      }
    }

    // Overrides run after the stored properties are loaded, so a bundle value replaces the stored
    // one.
    if (notificationConfigBundle_ != null) {
      overwriteSubscriptionProperties(config);
    }

    return config;
  }

  private void overwriteSubscriptionProperties(IFMESubscription subscription) {
    try {
      // The key is the subscription name, a dash and the property name. For a subscription named
      // "alerts" it is "alerts-EMAIL_TEMPLATE". A missing key leaves the stored value in place.
      String value =
          notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_TEMPLATE");
      subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA",
              "EMAIL_TEMPLATE", value);
    } catch (MissingResourceException mre) {
      // This is fine.
    }

    try {
      String value =
          notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_SUBJECT");
      subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA",
              "EMAIL_SUBJECT", value);
    } catch (MissingResourceException mre) {
      // This is fine.
    }
  }

  /** @return the list of subscribers that can handle a given topic. */
  private List<String> getSubscribersByTopicName(String topic) throws SQLException {
    try (ResultSet rs = db_.getSubscribersByTopicName(topic, true)) {
      List<String> subscriberNames = new ArrayList<>();
      while (rs.next()) {
        String subscriberName = rs.getString(1);
        subscriberNames.add(subscriberName);
      }
      return subscriberNames;
    }
  }

  /** @return true if the topic service is enabled */
  private boolean getEnabledHelper() throws SQLException {
    // Any value other than "YES", in any letter case, counts as disabled.
    return db_.getConfigValue(kSubscribersEnabled).equalsIgnoreCase("YES");
  }

  /** @return true if the topic service is enabled */
  public synchronized boolean getEnabled() throws FMEServerException {
    return (Boolean) execute((Transaction) this::getEnabledHelper);
  }

  /** Enables or disables the topic service */
  public synchronized void setEnabled(final boolean enabled) throws FMEServerException {
    // Writes "YES" or "NO", which the case-insensitive check in getEnabledHelper reads back.
    execute((Transaction) () -> db_.updateConfig(kSubscribersEnabled, enabled ? "YES" : "NO"));
  }

  public class TopicEndpoints {
    public final String topic;
    public final List<String> subscribers;
    public final List<UUID> aggregatorIds;

    TopicEndpoints(String topic, List<String> subscribers, List<UUID> aggregatorIds) {
      this.topic = topic;
      this.subscribers = subscribers;
      this.aggregatorIds = aggregatorIds;
    }
  }

  /** @return all topic endpoints (subscriptions and aggregators) that can handle the provided topics */
  public synchronized List<TopicEndpoints> getEndpoints(List<String> topics) throws FMEServerException {
    // Unlike getTopicToSubscriptions, database errors propagate to the caller. When disabled, the
    // result is an empty list.
    return (List<TopicEndpoints>) execute((Transaction) () -> {
      if (!getEnabledHelper()) {
        return Collections.emptyList();
      }

      // One entry per requested topic, in request order, including topics with no subscribers or
      // aggregators.
      List<TopicEndpoints> endpointsList = new ArrayList<>();
      for (final String topic : topics) {
        List<String> subscribers = getSubscribersByTopicName(topic);
        List<UUID> aggregatorIds = db_.getAggregatorIdsByInputTopic(topic);
        endpointsList.add(new TopicEndpoints(topic, subscribers, aggregatorIds));
      }
      return endpointsList;
    });
  }
}
