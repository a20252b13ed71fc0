/*
 * Reads subscription and routing data for topics through the database access object and turns its
 * rows into subscription objects and endpoint records. Each public method is synchronized and runs
 * its database work through execute. Both query paths first read the "subscribers_enabled" config
 * value and return an empty result unless it is "YES". Building one subscription takes its main
 * row, then looks up the subscriber name, the topics sorted by type and the stored properties.
 * Entries from the notification config bundle, when loaded, then replace the email template and
 * subject.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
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

public class TopicRouterDB extends ManagerBase {
  /**
   * Field initializers run right after the ManagerBase constructor returns, so resBundle_ is
   * already set here. A null bundle turns off the email overrides in getSubscriptionHelper.
   */
  private PropertyResourceBundle notificationConfigBundle_ =
      FMEResourceUtil.getNotificationConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath());
  private static final String kSubscribersEnabled = "subscribers_enabled";

  // Package private by design - use factory
  TopicRouterDB(FMEServerDBAccess db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {
    super(db, msgLogger, resourceBundle);
    // The bundle field is already initialized at this point, so this logs once per router and only
    // when a config bundle was found.
    if(notificationConfigBundle_ != null) {
      msgLogger_.inform(407083);
    }
  }

  /**
   * Returns one entry per requested topic, and a topic with no matching rows maps to an empty
   * list. A repeated topic name replaces its earlier entry. On FMEServerException the error is
   * logged and an empty map is returned, the same result as disabled subscribers.
   */
  public synchronized Map<String, List<IFMESubscription>> getTopicToSubscriptions(List<String> topicNames, String subscriberName) {
    try {
      return execute(() -> {
        if (!getEnabledHelper()) {
          // If subscribers are disabled, return empty map of subscriptions
          return Collections.emptyMap();
        }

        Map<String, List<IFMESubscription>> topicToSubscriptions = new HashMap<>();

        for (String topicName : topicNames) {
          List<IFMESubscription> subscriptions = new ArrayList<>();
          try (ResultSet rs = db_.getSubscriptionsByTopicNameAndSubscriberName(topicName, subscriberName)){
            // Gather all the FME_SUBSCRIPTION records...
            while (rs.next()) {
              // Subscriptions read through this path are always built with isPermittedToShare set
              // to false.
              subscriptions.add(getSubscriptionHelper(rs, false));
            }
          }
          topicToSubscriptions.put(topicName, subscriptions);
        }

        return topicToSubscriptions;
      });
    } catch(FMEServerException e) {
      msgLogger_.error(e.getLocalizedMessage());
     return Collections.emptyMap();
    }
  }

  public synchronized List<IFMESubscription> getSubscriptions(List<String> topicNames, String subscriberName) {
    Map<String, List<IFMESubscription>> subscriptionsByTopic = getTopicToSubscriptions(topicNames, subscriberName);
    // The flattened order follows the HashMap's iteration and not the order of topicNames. A topic
    // listed twice contributes its subscriptions only once.
    return subscriptionsByTopic.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
  }

  /**
   * Expects columns 1 to 4 of the current row to hold the subscription ID, subscriber ID, name and
   * owner. It runs three more queries for each subscription. It throws when no subscriber name
   * exists for the ID.
   */
  private IFMESubscription getSubscriptionHelper(ResultSet rs,
                                                 boolean isPermittedToShare) throws FMEServerException, SQLException {
    long subscriptionID = rs.getLong(1);
    long subscriberID = rs.getLong(2);
    String name = rs.getString(3);
    String owner = rs.getString(4);

    String subscriberName;
    try(ResultSet rsSubscriber = db_.getSubscriberNameByID(subscriberID)) {
      if (rsSubscriber.next()) {
        subscriberName = rsSubscriber.getString(1);
      } else {
        throw new FMEServerException(resBundle_.getMessage(407042));
      }
    }

    // Check what topics we should care about
    List<String> assignedTopics = new ArrayList<>();
    List<String> successTopics = new ArrayList<>();
    List<String> failureTopics = new ArrayList<>();

    try(ResultSet rsTopics = db_.getTopicsBySubscriptionID(subscriptionID)) {
      while (rsTopics.next()) {
        final String topicName = rsTopics.getString(1);
        final long type = rsTopics.getLong(2);

        // Put the topic into the appropriate list based on the topic type
        if (TopicType.ASSIGNED.getTopicType() == type) {
          assignedTopics.add(topicName);
        } else if (TopicType.SUCCESS.getTopicType() == type) {
          successTopics.add(topicName);
        } else if (TopicType.FAILURE.getTopicType() == type) {
          failureTopics.add(topicName);
        }
      }
    }

    IFMESubscription config = new FMESubscription(name, subscriberName, assignedTopics, successTopics, failureTopics, owner, isPermittedToShare);
    FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) config.getPropertyAccessor();
    try(ResultSet rsSubscriptionProps = db_.getSubscriptionPropsByID(subscriptionID)) {
      while (rsSubscriptionProps.next()) {
        // Columns 2 to 5 of each property row feed the FMEProperty constructor, and column 1 is
        // not read.
        FMEProperty property = new FMEProperty(rsSubscriptionProps.getString(2),
                                               rsSubscriptionProps.getString(3),
                                               rsSubscriptionProps.getString(4),
                                               rsSubscriptionProps.getString(5));
        propAccessor.setProperty(property);
      }
    }

    // This runs after the stored properties are loaded, so bundle values take precedence over
    // database values.
    if(notificationConfigBundle_ != null) {
      overwriteSubscriptionProperties(config);
    }

    return config;
  }

  /**
   * Keys are the subscription name plus a suffix. For example, a subscription named "alerts" looks
   * up "alerts-EMAIL_TEMPLATE" and "alerts-EMAIL_SUBJECT". A missing key leaves the stored
   * property as it was. Each key is handled on its own, so a missing template does not block the
   * subject.
   */
  private void overwriteSubscriptionProperties(IFMESubscription subscription) {
    // Override the email template location
    try {
      String value = notificationConfigBundle_.getString(subscription.getName() + "-" +
              "EMAIL_TEMPLATE");
      subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA",
              "EMAIL_TEMPLATE", value);
    } catch (MissingResourceException ignored) {}

    // Override the email subject
    try {
      String value = notificationConfigBundle_.getString(subscription.getName() + "-" +
              "EMAIL_SUBJECT");
      subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA",
              "EMAIL_SUBJECT", value);
    } catch (MissingResourceException ignored) {}
  }

  private List<String> getSubscribersByTopicName(String topic) throws SQLException {
    try(ResultSet rs = db_.getSubscribersByTopicName(topic, true)) {
      List<String> subscriberNames = new ArrayList<>();
      while (rs.next()) {
        final String subscriberName = rs.getString(1);
        subscriberNames.add(subscriberName);
      }
      return subscriberNames;
    }
  }

  private boolean getEnabledHelper() throws SQLException {
    String value = db_.getConfigValue(kSubscribersEnabled);
    // The match ignores case, so "yes" also enables subscribers. Any other stored value counts as
    // disabled.
    return value.equalsIgnoreCase("YES");
  }


  public synchronized boolean getEnabled() throws FMEServerException {
    return execute(this::getEnabledHelper);
  }

  public synchronized void setEnabled(boolean enabled) throws FMEServerException {
    // Writes exactly the values that getEnabledHelper compares against.
    execute(() -> db_.updateConfig(kSubscribersEnabled, enabled ? "YES" : "NO"));
  }


  /**
   * This is an inner, non-static class, so each instance keeps a reference to the router that
   * created it. The fields are final, but the lists are stored as passed in.
   */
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

  /**
   *
   * @param topics the topics to fetch endpoints for
   * @return one entry per topic with its subscriber names and aggregator IDs
   */
  public synchronized List<TopicEndpoints> getEndpoints(List<String> topics) throws FMEServerException {
    // Produces one entry per input topic, in input order and including duplicates. Each topic
    // costs two queries: one for subscriber names and one for aggregator IDs.
    return execute(()-> {
      if (!getEnabledHelper()) {
        // If subscribers are disabled, return empty list of endpoints
        return Collections.emptyList();
      }
      List<TopicEndpoints> endpointsList = new ArrayList<>();
      for (String topic : topics) {
        List<String> subscribers = getSubscribersByTopicName(topic);
        List<UUID> aggregatorIds = db_.getAggregatorIdsByInputTopic(topic);
        endpointsList.add(new TopicEndpoints(topic, subscribers, aggregatorIds));
      }
      return endpointsList;
    });
  }
}
