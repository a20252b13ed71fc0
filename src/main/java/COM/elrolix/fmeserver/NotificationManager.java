/*
 * Stores and reads notification topics, subscribers and subscriptions in the server database,
 * turns result-set rows into topic, subscriber and subscription objects, and writes those objects
 * back. Almost every public method runs its database work in a lambda passed to execute on the
 * shared pool db_. Private helpers take one row and make follow-up queries for the subscriber
 * name, the topic registrations and the properties. init loads state that later reads use: the
 * cached proxy configuration, per-subscriber config bundles that relabel subscriber properties,
 * and an optional notification bundle that overrides topic descriptions and subscription e-mail
 * fields. Before a subscription property is stored, it is encrypted if the subscriber schema or
 * its name marks it as a password.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMESubscriber;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.TopicType;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.UUID;

/**
 * Internal implementation of the FMEServer Notification APIs.
 */
public class NotificationManager extends FMEServerManagerBase implements
        IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants,
        IFMEServerMessageConstants, INotificationManager
{
   // Key accessor
   private final IFMEEncryptionKeyAccessorDB keyAccessor_;
   // The proxy configuration
   private IFMEProxyConfig proxyConfig_ = null;
   // Configuration bundles
   private Map<String, PropertyResourceBundle> configBundles_ = null;
   /**
    * Optional bundle set by init. While it is null, topic descriptions and subscription e-mail
    * template and subject come only from the database. Its keys are built as name + "-" + suffix,
    * for example "Nightly-DESCRIPTION" for a topic named Nightly.
    */
   private PropertyResourceBundle notificationConfigBundle_ = null;

   /**
    * Constructor
    * @param db the database connection pool
    * @param authorizationProvider the authorization provider
    * @param messageLogger the logger
    * @param resourceBundle The internationalization resource bundle
    * @param keyAccessor the key accessor
    */
   public NotificationManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider,
         MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor)
   {
      // Instantiate the superclass
      super(db, messageLogger, resourceBundle, authorizationProvider);
      // Set the key accessor
      keyAccessor_ = keyAccessor;
   }

   /**
    * Initializes the manager and loads the configuration bundles.
    */
   public boolean init(String resourcePath) {
      // The fields are filled in order: proxyConfig_, then configBundles_, then
      // notificationConfigBundle_. An FMEServerException from any step jumps to the catch, so the
      // steps after it are skipped and their fields keep their earlier values, which are null on a
      // first call. getSubscriberHelper reads configBundles_, so subscribers should be read only
      // after init has assigned it.
      try {
         // Initialize the channel helper
         FMEServerTCPIPChannel channelHelper =
               new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(),
                     resourcePath));
         // The channel helper is built from the bundle's locale and the given resourcePath and
         // initialised with null arguments. It is a local, so nothing keeps it once this method
         // returns.
         channelHelper.init(null, null);

         // Get the proxy configuration
         proxyConfig_ = (IFMEProxyConfig) execute((ManagerBase.Transaction) () ->
            db_.getProxyConfig(keyAccessor_));

         // Get the configuration bundles
         configBundles_ = FMEResourceUtil.getConfigBundle(resBundle_.getLocale(),
            resBundle_.getFileResourcePath(), "subscribers");

         // The bundle map is keyed by subscriber name, and getSubscriberHelper matches those keys
         // against subscriber names from the database. The key set is logged only when at least
         // one bundle was found.
         if (!configBundles_.isEmpty())
            msgLogger_.inform(kResLocalizedSubscriberConfigFound,
               new Object[]{configBundles_.keySet()});

         // Get the notification configuration bundle
         notificationConfigBundle_ =
               FMEResourceUtil.getNotificationConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath());

         // A null result means no notification bundle exists. Every later override of descriptions
         // and e-mail fields then checks for null and skips itself.
         if (notificationConfigBundle_ != null)
            msgLogger_.inform(kResLocalizedNotificationConfigFound, new Object[0]);

         return true;
      }
      catch (FMEServerException e) {
         msgLogger_.error(e.getMessage());
         // The failure reaches the caller only through the false return. The exception's message
         // is logged and the exception is not rethrown.
         return false;
      }
   }

   /**
    * Helper to convert a result set into an IFMETopic
    */
   private IFMETopic getTopicHelper(ResultSet rs,
         IFMEIdentity identity, boolean isPermittedToShare) throws SQLException
   {
      // Expected column order: 2 is the name, 3 the description, 4 the enabled flag, 5 the owner's
      // user name and 6 the owner UUID. Column 1 is not read here. Every query whose rows reach
      // this helper (getTopics, getTopicsByOwner, getTopicByName) must keep this layout.
      String name = rs.getString(2);
      String description = rs.getString(3);
      boolean isEnabled = rs.getBoolean(4);
      String owner = rs.getString(5);
      UUID ownerID = db_.getUuid(rs, 6);

      // If a description in the configuration bundle exists for this topic,
      // then use this description instead.
      if (notificationConfigBundle_ != null) {
         // If the bundle has the key topicName + "-DESCRIPTION", that text replaces the stored
         // description, for example topic Nightly with entry "Nightly-DESCRIPTION=Runs each
         // night". Only the returned object changes; the database row keeps its own description.
         final String overwriteDescription = getTopicDescriptionFromConfig(name);
         if (overwriteDescription != null)
            description = overwriteDescription;
      }

      // The shareable flag is worked out per row from the identity, the owner's name and the
      // permission flag that the caller computed once.
      return new FMETopic(name, description, isEnabled, ownerID, owner,
            isShareable(identity, owner, isPermittedToShare));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumTopics(final IFMEIdentity id) throws FMEServerException {
      // Only the user name is passed on, so two identities with the same user name get the same
      // count.
      return getNumTopics(id.getUserName());
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumTopics(final String userName) throws FMEServerException {
      return (long) execute((ManagerBase.Transaction) () -> {
         // The count query should always return one row. If none comes back, an exception is
         // thrown instead of returning 0.
         try (ResultSet rs = db_.getNumTopics(userName)) {
            if (rs.next())
               return rs.getLong(1);
            else
               throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumTopics, new Object[0]));
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumTopicsOwned(final String userName) throws FMEServerException {
      return (long) execute((ManagerBase.Transaction) () -> {
         // Same one-row rule as getNumTopics, but counting only topics whose owner is userName.
         try(ResultSet rs = db_.getNumTopicsByOwner(userName)) {
            if (rs.next())
               return rs.getLong(1);
            else
               throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumTopics, new Object[0]));
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public List<IFMETopic> getTopics(final IFMEIdentity identity,
                                    final long startIndex, final long numResults)
   throws FMEServerException
   {
      return (List<IFMETopic>) execute((ManagerBase.Transaction) () -> {
         // Permission to share is checked once, before the loop, and reused for every row instead
         // of being evaluated per topic.
         boolean isPermittedToShare = isPermittedToShare(identity);

         List<IFMETopic> topics = new ArrayList<IFMETopic>();
         // startIndex and numResults go straight to the query for paging. A page past the end
         // gives an empty list, not an exception.
         try (ResultSet rs = db_.getTopics(identity.getUserName(), startIndex, numResults)) {
            while (rs.next()) {
               IFMETopic fmeTopic = getTopicHelper(rs, identity, isPermittedToShare);
               topics.add(fmeTopic);
            }
         }
         return topics;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public List<IFMETopic> getTopicsOwned(final IFMEIdentity identity, final String userName,
                                         final long startIndex, final long numResults)
   throws FMEServerException
   {
      return (List<IFMETopic>) execute((ManagerBase.Transaction) () -> {
         boolean isPermittedToShare = isPermittedToShare(identity);

         List<IFMETopic> topics = new ArrayList<IFMETopic>();
         // Rows are chosen by the userName argument, while shareability is judged against
         // identity. The caller and the listed owner can therefore be different users.
         try(ResultSet rs = db_.getTopicsByOwner(userName, startIndex, numResults)) {
            while (rs.next()) {
               topics.add(getTopicHelper(rs, identity, isPermittedToShare));
            }
         }
         return topics;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public IFMETopic getTopic(final IFMEIdentity identity, final String name) throws FMEServerException {
      return (IFMETopic) execute((ManagerBase.Transaction) () -> {
         try(ResultSet rs = db_.getTopicByName(name)) {
            if (rs.next()) {
               // Only the first matching row is used. The permission check runs here, inside the
               // lambda, for this single topic.
               return getTopicHelper(rs, identity, isPermittedToShare(identity));
            } else {
               // A missing topic is reported with type NOT_FOUND and its name in the message,
               // which lets callers tell it apart from other failures.
               throw new FMEServerException(
                       FMEServerException.FMEServerExceptionType.NOT_FOUND,
                       resBundle_.getMessage(kResTopicNotExist, new Object[]{name}));
            }
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean topicExists(final String name) throws FMEServerException {
      return (boolean) execute((ManagerBase.Transaction) () -> {
         boolean exists = false;
         // Existence depends only on whether the ID lookup returns a row. No topic object is
         // built.
         try(ResultSet rs = db_.getTopicIDByName(name)) {
            if (rs.next())
               exists = true;
         }
         return exists;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public String addTopic(UUID owner, IFMETopic topic) throws FMEServerException {
      return (String) execute((ManagerBase.Transaction) () -> {
         String topicName = topic.getName();
         // The name is checked before any database access. The message lists the characters that
         // are rejected.
         if (!FMEServerUtils.isLegalName(topicName)) {
            throw new FMEServerException(
                  FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                  resBundle_.getMessage(kResRepContainsInvalidCharacter,
                     new Object[] {topicName, "\\/:*?\"<>|&='+%#"}));
         }

         //First check if topic already exists
         try(ResultSet rs = db_.getTopicIDByName(topicName)) {
            // If a row with this name already exists, the call fails with CONFLICT. The check and
            // the insert below run in the same execute lambda.
            if (rs.next()) {
               throw new FMEServerException(
                       FMEServerException.FMEServerExceptionType.CONFLICT,
                       resBundle_.getMessage(kResTopicAlreadyExists, new Object[]{topicName}));
            }
         }

         // After the insert, the owner gets permissions on a resource of type "Topics" named after
         // the topic. The method returns the topic name, not a database ID.
         db_.insertTopic(topicName, topic.getDescription(), topic.isEnabled());

         FMEAuthorizationHelper.addSecurityPermissions(db_, "Topics", topicName, owner);

         return topicName;
      });
   }

   /**
    * Local helper for use with execute() to return the topic ID.
    */
   private long getTopicIdHelper(String name)
            throws FMEServerException, SQLException
   {
      // Resolves a topic name to its ID with NOT_FOUND on a miss. It calls no execute itself, so
      // it runs inside the caller's execute lambda.
      try(ResultSet rs = db_.getTopicIDByName(name)) {
         if (rs.next()) {
            return rs.getLong(1);
         } else {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResTopicNotExist, new Object[]{name}));
         }
      }
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public String updateTopic(final IFMETopic topic) throws FMEServerException {
      return (String) execute((ManagerBase.Transaction) () -> {
         String name = topic.getName();
         // The topic is found by its current name, and that same name is written back. A topic
         // therefore cannot be renamed through this method; only the description and enabled flag
         // change.
         long topicID = getTopicIdHelper(name);

         boolean updated =
            db_.updateTopicByID(topicID, name, topic.getDescription(), topic.isEnabled());

         // A false result from the update raises an exception that carries no explicit type,
         // unlike the NOT_FOUND raised when the name lookup fails.
         if (updated)
            return name;
         else
            throw new FMEServerException(
               resBundle_.getMessage(kResUnableUpdateTopicWithName, new Object[]{name}));
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean removeTopic(final String name) throws FMEServerException {
      return (boolean) execute((ManagerBase.Transaction) () -> {
         // The return value reflects only the topic row deletion. The "Topics" application
         // resource with this name is removed whether or not a row was deleted.
         boolean deleted = db_.deleteTopicByName(name);
         db_.removeApplicationResourceByName("Topics", name);
         return deleted;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean subscriptionExists(final String name)
            throws FMEServerException
   {
      return (boolean) execute((ManagerBase.Transaction) () -> {
         boolean exists = false;
         // Existence depends only on whether the subscription ID lookup returns a row.
         try(ResultSet rs = db_.getSubscriptionIDByName(name)) {
            if (rs.next())
               exists = true;
         }
         return exists;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public List<IFMESubscription> getSubscriptions(final IFMEIdentity identity,
                                                  final long startIndex, final long numResults)
   throws FMEServerException
   {
      // The listing lives in a helper without its own execute, so getUserSubscriberConfigs can
      // call it inside its single execute lambda.
      return (List<IFMESubscription>) execute((ManagerBase.Transaction) () ->
         getSubscriptionsHelper(identity, startIndex, numResults));
   }

   /**
    * Helper to list the subscriptions visible to the given identity
    */
   private List<IFMESubscription> getSubscriptionsHelper(IFMEIdentity identity, long startIndex, long numResults)
         throws SQLException, FMEServerException
   {
      // The caller must already be inside execute. Permission to share is evaluated once for the
      // whole page.
      boolean isPermittedToShare = isPermittedToShare(identity);

      List<IFMESubscription> subscriptions = new ArrayList<>();
      // Paging is done by the query. The rows are those the query returns for this user name, and
      // each one goes through getSubscriptionHelper.
      try (ResultSet rs = db_.getSubscriptions(identity.getUserName(), startIndex, numResults)) {
         while (rs.next()) {
            IFMESubscription fmeConfig = getSubscriptionHelper(rs, identity, isPermittedToShare);
            subscriptions.add(fmeConfig);
         }
      }
      return subscriptions;
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public List<IFMESubscription> getSubscriptionsOwned(
      final IFMEIdentity identity, final String userName,
      final long startIndex, final long numResults) throws FMEServerException
   {
      return (List<IFMESubscription>) execute((ManagerBase.Transaction) () -> {
         boolean isPermittedToShare = isPermittedToShare(identity);

         List<IFMESubscription> subscriptions = new ArrayList<IFMESubscription>();
         // Rows belong to userName, while shareability is judged against identity, as in
         // getTopicsOwned.
         try(ResultSet rs = db_.getSubscriptionsByOwner(userName, startIndex, numResults)) {
            while (rs.next()) {
               subscriptions.add(getSubscriptionHelper(rs, identity, isPermittedToShare));
            }
         }
         return subscriptions;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumSubscriptionsOwned(final String userName) throws FMEServerException {
      return (long) execute((ManagerBase.Transaction) () -> {
         // The count query should return one row. If none comes back, an exception is thrown
         // instead of 0.
         try(ResultSet rs = db_.getNumSubscriptionsByOwner(userName)) {
            if (rs.next()) {
               return rs.getLong(1);
            } else {
               throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumConfigs, new Object[0]));
            }
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public List<IFMESubscription> getSubscriptionsSubscriber(
                 final String subscriber, final String user)
                 throws FMEServerException
   {
      return (List<IFMESubscription>) execute((ManagerBase.Transaction) () -> {
         // The subscriber name is resolved first. An unknown subscriber throws
         // kResSubscriberConfigNotExist before any subscription query runs.
         try(ResultSet rsSubscriber = db_.getSubscriberByName(subscriber)) {
            if (rsSubscriber.next()) {
               List<IFMESubscription> configs = new ArrayList<IFMESubscription>();

               long subscriberID = rsSubscriber.getLong(1);
               try(ResultSet rsConfigs = db_.getSubscriptionsBySubscriber(subscriberID, user)) {
                  while (rsConfigs.next()) {
                     // A null identity and a false permission flag are passed, so these rows are
                     // not judged against any caller's rights.
                     IFMESubscription fmeConfig = getSubscriptionHelper(rsConfigs, null, false);
                     configs.add(fmeConfig);
                  }
               }
               return configs;
            } else
               throw new FMEServerException(resBundle_.getMessage(kResSubscriberConfigNotExist, new Object[0]));
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumSubscriptionsSubscriber(final String subscriber, final String user)
         throws FMEServerException
   {
      return (long) execute((ManagerBase.Transaction) () -> {
         try(ResultSet rsSubscriber = db_.getSubscriberByName(subscriber)) {
            if (rsSubscriber.next()) {
               long subscriberID = rsSubscriber.getLong(1);

               // The count is filtered by both the subscriber ID and user. If the count query
               // returns no row, an exception is thrown.
               try (ResultSet rs = db_.getNumSubscriptionsBySubscriber(subscriberID, user)) {
                  if (rs.next())
                     return rs.getLong(1);
                  else
                     throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumConfigs, new Object[0]));
               }
            } else
               throw new FMEServerException(resBundle_.getMessage(kResSubscriberConfigNotExist, new Object[0]));
         }
      });
   }

   /**
    * Helper to convert a result set into an IFMESubscription
    */
   private IFMESubscription getSubscriptionHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare) throws FMEServerException, SQLException {
      // Note: field ordering returned by getSubscriptions SQL query is important
      long subscriptionID = rs.getLong(1);

      // Expected column order: 1 is the subscription ID, 2 the subscriber ID, 3 the name, 4 the
      // owner's user name and 5 the owner UUID. getSubscriptions, getSubscriptionsByOwner,
      // getSubscriptionByName, getSubscriptionsBySubscriber and getConfigsBySubscriberID must all
      // keep this layout.
      long subscriberID = rs.getLong(2);
      String name = rs.getString(3);
      String owner = rs.getString(4);
      UUID ownerID = db_.getUuid(rs, 5);

      // Look up the subscriber name in the subscriber table
      String subscriberName;
      // The subscriber name is not in the row, so it is fetched by ID. If the subscriber row is
      // missing, kResConfigNotExist is thrown for the whole subscription.
      try(ResultSet rsSubscriber = db_.getSubscriberNameByID(subscriberID)) {
         if (rsSubscriber.next()) {
            subscriberName = rsSubscriber.getString(1);
         } else {
            throw new FMEServerException(resBundle_.getMessage(kResConfigNotExist, new Object[0]));
         }
      }

      // Get the topics
      List<String> assignedTopics = new ArrayList<String>();
      List<String> successTopics = new ArrayList<String>();
      List<String> failureTopics = new ArrayList<String>();
      // Each registration row gives a topic name and a numeric type. The type is compared with the
      // three TopicType codes to sort the name into assigned, success or failure. A row whose type
      // matches none of them is dropped.
      try(ResultSet rsTopics = db_.getTopicsBySubscriptionID(subscriptionID)) {
         while (rsTopics.next()) {
            String topicName = rsTopics.getString(1);
            long type = rsTopics.getLong(2);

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
      IFMESubscription config =
         new FMESubscription(name, subscriberName, assignedTopics,
               successTopics, failureTopics, ownerID, owner, isShareable(identity, owner, isPermittedToShare));

      // Add the subscription props
      FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) config.getPropertyAccessor();
      // Properties are added after the subscription is built, through its accessor cast to
      // FMEPropertyAccessor. Columns 2 to 5 go to the FMEProperty constructor in that order.
      try(ResultSet rsSubscriptionProps = db_.getSubscriptionPropsByID(subscriptionID)) {
         while (rsSubscriptionProps.next()) {
            FMEProperty property = new FMEProperty(
                    rsSubscriptionProps.getString(2),
                    rsSubscriptionProps.getString(3),
                    rsSubscriptionProps.getString(4),
                    rsSubscriptionProps.getString(5));
            propAccessor.setProperty(property);
         }
      }

      // Overwrite the email properties from the notification configuration bundle
      if (notificationConfigBundle_ != null)
         overwriteSubscriptionProperties(config);

      // The notification bundle overrides are applied after the stored properties are loaded. A
      // bundle entry for EMAIL_TEMPLATE or EMAIL_SUBJECT therefore wins over the database value in
      // the returned object.
      return config;
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumSubscriptions(final IFMEIdentity id) throws FMEServerException {
      // Delegates by user name only, like getNumTopics.
      return getNumSubscriptions(id.getUserName());
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumSubscriptions(final String userName)
                 throws FMEServerException
   {
      // The count lives in a helper without execute, so getUserSubscriberConfigs can use it inside
      // its own transaction.
      return (long) execute((ManagerBase.Transaction) () -> getNumSubscriptionsHelper(userName));
   }

   /**
    * Helper to count the subscriptions of a user
    */
   private long getNumSubscriptionsHelper(final String userName) throws FMEServerException, SQLException
   {
      // The count query should return one row. An empty result throws instead of returning 0.
      try(ResultSet rs = db_.getNumSubscriptions(userName)) {
         if (rs.next())
            return rs.getLong(1);
         else
            throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumConfigs, new Object[0]));
      }
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public IFMESubscription getSubscription(final IFMEIdentity identity, final String name)
                 throws FMEServerException
   {
      return (IFMESubscription) execute((ManagerBase.Transaction) () -> {
         try(ResultSet rs = db_.getSubscriptionByName(name)) {
            // Only the first row for the name is used. A missing subscription is reported as
            // NOT_FOUND.
            if (rs.next())
               return getSubscriptionHelper(rs, identity, isPermittedToShare(identity));
            else
               throw new FMEServerException(
                  FMEServerException.FMEServerExceptionType.NOT_FOUND,
                  resBundle_.getMessage(kResConfigNotExist, new Object[0]));
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public String addSubscription(UUID owner, IFMESubscription subscription, boolean addTopicRegistrations)
         throws FMEServerException
   {
      // Get the related subscriber
      String subscriberName = subscription.getSubscriberName();
      // The subscriber is read in a separate execute call before the transaction starts, and it is
      // null if unknown. The subscriber ID lookup inside the lambda throws in that case, before
      // insertSubscriptionPropsHelper can use the null subscriber.
      IFMESubscriber subscriber = getSubscriber(subscriberName);

      return (String) execute((ManagerBase.Transaction) () -> {
         // Get the subscriber ID from the name
         long subscriberID;
         // An unknown subscriber is reported as UNPROCESSABLE_REQUEST, not NOT_FOUND. This check
         // runs before the name is validated or checked for duplicates.
         try (ResultSet rsSubscriberID = db_.getSubscriberIDByName(subscriberName)) {
            if (rsSubscriberID.next())
               subscriberID = rsSubscriberID.getLong(1);
            else {
               throw new FMEServerException(
                     FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                     resBundle_.getMessage(kResSubscriberNotExist,
                           new Object[]{subscriberName}));
            }
         }

         // After the subscriber is found, the name must be legal and must not exist yet. Only then
         // are the subscription row, its properties, its topics and its permissions written, in
         // that order.
         String subscriptionName = subscription.getName();

         // Check to be sure the subscription name isn't using any illegal characters
         if (!FMEServerUtils.isLegalName(subscriptionName)) {
            throw new FMEServerException(
                  FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                  resBundle_.getMessage(kResRepContainsInvalidCharacter,
                        new Object[]{subscriptionName, "\\/:*?\"<>|&='+%#"}));
         }

         // Check that the subscription doesn't already exist
         try (ResultSet rsSubscriptionID = db_.getSubscriptionIDByName(subscriptionName)) {
            // An existing subscription with this name gives CONFLICT, and nothing has been
            // inserted at this point.
            if (rsSubscriptionID.next()) {
               throw new FMEServerException(
                     FMEServerException.FMEServerExceptionType.CONFLICT,
                     resBundle_.getMessage(kResSubscriptionAlreadyExists, new Object[]{subscriptionName}));
            }
         }

         // Insert the subscription
         db_.insertSubscription(subscriberID, subscriptionName);

         // Get the subscription id
         long subscriptionID = db_.getSubscriptionLastInsertID();

         // Set the properties
         insertSubscriptionPropsHelper(subscriptionID, subscriber, subscription);

         // Register the topics (only if we're asked to)
         if (addTopicRegistrations) {
            // Each list is resolved name by name in insertSubscriptionTopicHelper. An unknown
            // topic throws after earlier inserts in this lambda. When addTopicRegistrations is
            // false, the topic lists on the object are ignored entirely.
            List<String> assignedTopics = subscription.getAssignedTopics();
            insertSubscriptionTopicHelper(subscriptionID, assignedTopics, TopicType.ASSIGNED);
            List<String> successTopics = subscription.getTopicsToNotifyOnSuccess();
            insertSubscriptionTopicHelper(subscriptionID, successTopics, TopicType.SUCCESS);
            List<String> failureTopics = subscription.getTopicsToNotifyOnFailure();
            insertSubscriptionTopicHelper(subscriptionID, failureTopics, TopicType.FAILURE);
         }

         // Owner permissions on the "Subscriptions" resource are added last, after every insert in
         // this lambda has succeeded.
         FMEAuthorizationHelper.addSecurityPermissions(db_, "Subscriptions", subscriptionName, owner);

         return subscriptionName;
      });
   }

   /**
    * Database helper - Insert properties for a subscription
    */
   private void insertSubscriptionPropsHelper(long subscriptionID, IFMESubscriber subscriber,
                                              IFMESubscription subscription)
      throws SQLException
   {
      // The keys are wrapped for lazy loading, and get() is called only in the PASSWORD branch. A
      // subscription without such properties never needs them.
      IFMEEncryptionKeyAccessorDB.LazyLoad<FMEEncryptionKeys> encryptionKeys = db_.lazyLoadEncryptionKeys(keyAccessor_);
      // Every property object is stored as one row, whatever its category. The row holds the
      // category, the name, the value (possibly encrypted) and the attributes encoded as XML.
      for (IFMEProperty property : subscription.getPropertyAccessor().getAllPropertyObjects()) {
         Map<String, String> attribs = property.getAllAttributes();
         String propertyValue = property.getValue();
         try {
            // Encrypt parameter if it's a password
            String guiType = getGuiType(subscriber, property.getName());
            // The gui_type comes from the subscriber's FMESUBSCRIBERSCHEMA property that has the
            // same name. For example, property smtp_pass whose schema entry has gui_type PASSWORD
            // is stored AES-encrypted. This rule is tested first and wins when both rules match.
            if (guiType != null && guiType.equals("PASSWORD")) {
               propertyValue = encryptionKeys.get().aesEncrypt(property.getValue());
            } else if (property.getCategory().equals("FMEPUBPARAMDATA") &&
                  property.getName().toUpperCase().contains("PASSWORD")){
                // Second rule: category FMEPUBPARAMDATA and a name containing PASSWORD in any
                // case. For example, dbPassword upper-cases to DBPASSWORD and matches, so
                // FMEEncryption.encryptPassword is used.
                propertyValue = FMEEncryption.encryptPassword(property.getValue());
            }
         } catch (FMEServerException e) {
            // If encryption throws, the warning is logged and the transaction is rolled back, so
            // no unencrypted value is stored.
            msgLogger_.warn(kResUnableToEncryptSubscriptionProp,
               new Object[]{property.getName(), subscription.getName(), e.getMessage()});
            // Wrapping the error in SQLException matches this helper's throws clause and keeps the
            // original as the cause. The row for this property is never inserted.
            throw new SQLException(e.getMessage(), e);
         }
         // Only the value may be encrypted. The category, the name and the XML-encoded attributes
         // are stored as given.
         db_.insertSubscriptionProp(subscriptionID, property.getCategory(), property.getName(),
            propertyValue, FMEProperty.encodeAttribsAsXML(attribs));
      }
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public String updateSubscription(final IFMESubscription subscription, final boolean updateTopicRegistrations)
                 throws FMEServerException
   {
      // Get the related subscriber
      String subscriberName = subscription.getSubscriberName();
      // As in addSubscription, the subscriber is fetched before the transaction. An unknown name
      // is rejected by the ID lookup inside the lambda.
      IFMESubscriber subscriber = getSubscriber(subscriberName);

      return (String) execute((ManagerBase.Transaction) () -> {
         // Get the subscriber ID from the name
         long subscriberID;
         try(ResultSet rsSubscriberID = db_.getSubscriberIDByName(subscriberName))
         {
            if (rsSubscriberID.next())
               subscriberID = rsSubscriberID.getLong(1);
            else
               throw new FMEServerException(
                  FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                  resBundle_.getMessage(kResSubscriberNotExist,
                     new Object[] {subscriberName}));
         }

         // Get the subscription ID
         String name = subscription.getName();
         long subscriptionID;
         // The subscription is located by its own name, which is also written back. A name not in
         // the database gives NOT_FOUND before anything is changed.
         try(ResultSet rsSubscriptionID = db_.getSubscriptionIDByName(name))
         {
            if (rsSubscriptionID.next())
               subscriptionID = rsSubscriptionID.getLong(1);
            else
               throw new FMEServerException(
                  FMEServerException.FMEServerExceptionType.NOT_FOUND,
                  resBundle_.getMessage(kResConfigNotExist, new Object[0]));
         }

         // Update the subscription
         boolean updated = db_.updateSubscriptionByID(subscriptionID, subscriberID, name);

         // Update the properties -- Note: first delete the old properties and then
         // re-create them.
         db_.deleteSubscriptionPropsByID(subscriptionID);
         // Properties are fully replaced: all old rows are deleted and the object's current
         // properties are inserted. A property missing from the object is therefore removed from
         // the database, and passwords are encrypted again by the helper.
         insertSubscriptionPropsHelper(subscriptionID, subscriber, subscription);

         // Update the topic registrations (only if we're asked to)
         // Note: first delete the old topics registered to this subscription and
         // then re-create them
         if (updateTopicRegistrations) {
            // Registrations are deleted and rebuilt only when the flag is set. Otherwise the
            // stored topics stay as they are and the object's topic lists are not used.
            db_.deleteSubscriptionTopicsByID(subscriptionID);
            List<String> assignedTopics = subscription.getAssignedTopics();
            insertSubscriptionTopicHelper(subscriptionID, assignedTopics, TopicType.ASSIGNED);
            List<String> successTopics = subscription.getTopicsToNotifyOnSuccess();
            insertSubscriptionTopicHelper(subscriptionID, successTopics, TopicType.SUCCESS);
            List<String> failureTopics = subscription.getTopicsToNotifyOnFailure();
            insertSubscriptionTopicHelper(subscriptionID, failureTopics, TopicType.FAILURE);
         }

         // The update result is checked only after properties and topics have been rewritten. The
         // exception thrown here leaves the lambda through execute.
         if (updated)
            return name;
         else
            throw new FMEServerException(
               resBundle_.getMessage(kResUnableUpdateConfigWithName, new Object[]{name}));
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean subscriptionAssignedTopicExists(final String subscriptionName, final String topicName)
                 throws FMEServerException
   {
      // The three public checks share subscriptionTopicExists and differ only in the TopicType
      // they pass.
      return (boolean) execute((ManagerBase.Transaction) () ->
         subscriptionTopicExists(subscriptionName, topicName, TopicType.ASSIGNED));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean subscriptionSuccessTopicExists(final String subscriptionName, final String topicName)
                 throws FMEServerException
   {
      return (boolean) execute((ManagerBase.Transaction) () ->
         subscriptionTopicExists(subscriptionName, topicName, TopicType.SUCCESS));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean subscriptionFailureTopicExists(final String subscriptionName, final String topicName)
                 throws FMEServerException
   {
      return (boolean) execute((ManagerBase.Transaction) () ->
         subscriptionTopicExists(subscriptionName, topicName, TopicType.FAILURE));
   }

   /**
    * Checks whether a topic of the given type is registered to a subscription
    */
   private boolean subscriptionTopicExists(String subscriptionName, String topicName, TopicType topicType)
         throws FMEServerException, SQLException
   {
      // Both names are resolved to IDs, and an unknown subscription or topic throws instead of
      // returning false. The result is then true only for a registration of exactly this type; the
      // same topic registered under another type still gives false.
      boolean exists = false;

      // Get the subscription ID
      long configID;
      try (ResultSet rsConfigID = db_.getSubscriptionIDByName(subscriptionName)) {
         if (rsConfigID.next()) {
            configID = rsConfigID.getLong(1);
         } else {
            throw new FMEServerException(resBundle_.getMessage(kResConfigNotExist, new Object[0]));
         }
      }

      // Get the topic ID
      long topicID;
      try (ResultSet rsTopicID = db_.getTopicIDByName(topicName)) {
         if (rsTopicID.next()) {
            topicID = rsTopicID.getLong(1);
         } else {
            throw new FMEServerException(resBundle_.getMessage(kResTopicNotExist, new Object[]{topicName}));
         }
      }

      // Check if the topic exists for the subscription
      try (ResultSet rs = db_.getSubscriptionTopic(configID, topicID, topicType.getTopicType())) {
         if (rs.next()) {
            exists = true;
         }
      }

      return exists;
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public void addSubscriptionAssignedTopic(final String subscriptionName,
                                            final String topicName)
                 throws FMEServerException
   {
      // Uses the TransactionWithoutReturn variant of execute, since nothing is returned. The three
      // add methods differ only in TopicType.
      execute((ManagerBase.TransactionWithoutReturn) () ->
         addSubscriptionTopic(subscriptionName, topicName, TopicType.ASSIGNED));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public void addSubscriptionSuccessTopic(final String subscriptionName,
                                           final String topicName)
                 throws FMEServerException
   {
      execute((ManagerBase.TransactionWithoutReturn) () ->
         addSubscriptionTopic(subscriptionName, topicName, TopicType.SUCCESS));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public void addSubscriptionFailureTopic(final String subscriptionName,
                                           final String topicName)
                 throws FMEServerException
   {
      execute((ManagerBase.TransactionWithoutReturn) () ->
         addSubscriptionTopic(subscriptionName, topicName, TopicType.FAILURE));
   }

   /**
    * Registers a topic of the given type to a subscription
    */
   private void addSubscriptionTopic(String subscriptionName, String topicName, TopicType topicType)
         throws FMEServerException, SQLException
   {
      // Get the subscription ID
      long configID;
      // Both names are resolved first, so an unknown subscription or topic throws before the
      // registration insert runs.
      try (ResultSet rsConfigID = db_.getSubscriptionIDByName(subscriptionName)) {
         if (rsConfigID.next()) {
            configID = rsConfigID.getLong(1);
         } else {
            throw new FMEServerException(resBundle_.getMessage(kResConfigNotExist, new Object[0]));
         }
      }

      // Get the topic ID
      long topicID;
      try (ResultSet rsTopicID = db_.getTopicIDByName(topicName)) {
         if (rsTopicID.next()) {
            topicID = rsTopicID.getLong(1);
         } else {
            throw new FMEServerException(resBundle_.getMessage(kResTopicNotExist, new Object[]{topicName}));
         }
      }

      // Register the topic to the subscription.
      db_.insertSubscriptionTopic(configID, topicID, topicType.getTopicType());
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean removeSubscription(final String name)
                 throws FMEServerException
   {
      return (boolean) execute((ManagerBase.Transaction) () -> {
         // As in removeTopic, the result reflects only the row deletion. The "Subscriptions"
         // application resource is removed in either case.
         boolean deleted = db_.deleteSubscriptionByName(name);
         db_.removeApplicationResourceByName("Subscriptions", name);
         return deleted;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean subscriberExists(final String name)
                 throws FMEServerException
  {
     return (boolean) execute((ManagerBase.Transaction) () -> {
        boolean exists = false;
        // Existence depends only on whether the subscriber ID lookup returns a row.
        try(ResultSet rs = db_.getSubscriberIDByName(name)) {
           if (rs.next())
              exists = true;
        }
        return exists;
     });
  }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public List<IFMESubscriber> getSubscribers(final long startIndex,
                                              final long numResults)
                 throws FMEServerException
   {
      return (List<IFMESubscriber>) execute((ManagerBase.Transaction) () ->
         getSubscribersHelper(startIndex, numResults));
   }

   /**
    * Runs without its own execute, so both getSubscribers and getUserSubscriberConfigs can call it
    * inside their transaction. An empty page gives an empty list.
    */
   private List<IFMESubscriber> getSubscribersHelper(long startIndex, long numResults) throws SQLException
   {
      List<IFMESubscriber> subscribers = new ArrayList<IFMESubscriber>();
      try (ResultSet rs = db_.getSubscribers(startIndex, numResults)) {
         while (rs.next())
            subscribers.add(getSubscriberHelper(rs));
      }
      return subscribers;
   }

   /**
    * Helper to convert a result set into an IFMESubscriber
    */
   private IFMESubscriber getSubscriberHelper(ResultSet rs) throws SQLException
   {
      // Note: field ordering of getSubscribers SQL query is important
      long subscriberID = rs.getLong(1);
      // Expected column order: 1 is the subscriber ID, 2 the name and 3 the display name.
      // getSubscribers and getSubscriberByName must both keep it.
      String name = rs.getString(2);
      String displayName = rs.getString(3);

      // Looks the subscriber name up in configBundles_, which init fills. A bundle exists only for
      // subscribers whose names are keys there.
      boolean hasBundle = configBundles_.containsKey(name);

      // Create the subscriber
      IFMESubscriber subscriber = new FMESubscriber(name, displayName);

      // Add the properties
      FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) subscriber.getPropertyAccessor();
      // Columns 2 to 5 of each property row go to the FMEProperty constructor in that order.
      try(ResultSet rsSubscriberProps = db_.getSubscriberPropsByID(subscriberID)) {
         while (rsSubscriberProps.next()) {
            FMEProperty property = new FMEProperty(
               rsSubscriberProps.getString(2),
               rsSubscriberProps.getString(3),
               rsSubscriberProps.getString(4),
               rsSubscriberProps.getString(5));

            propAccessor.setProperty(property);
         }
      }

      // Bundle labels are applied after the stored properties are loaded, so they replace stored
      // gui_label and gui_config values in the returned object only.
      if (hasBundle)
         overwriteSubscriberProperties(subscriber);

      return subscriber;
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public long getNumSubscribers() throws FMEServerException
   {
      // The method reference runs the count helper as the transaction body.
      return (long) execute((ManagerBase.Transaction) this::getNumSubscribersHelper);
   }

   private long getNumSubscribersHelper() throws FMEServerException, SQLException
   {
      try(ResultSet rs = db_.getNumSubscribers()) {
         if (rs.next())
            return rs.getLong(1);
         else
            throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumSubscribers, new Object[0]));
      }
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public Map<String, Long> getNumNotificationsGroupedByType() throws FMEServerException
   {
      // Column 1 is the notification type and column 2 its count. If two rows share a type,
      // HashMap.put keeps the later count. No rows give an empty map.
      return execute(() -> {
         Map<String, Long> counts = new HashMap<>();
         try (ResultSet rs = db_.getNumNotificationsGroupedByType()) {
            while (rs.next())
               counts.put(rs.getString(1), rs.getLong(2));
         }
         return counts;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public IFMESubscriber getSubscriber(final String name) throws FMEServerException
   {
      // An unknown name returns null rather than throwing, unlike getTopic and getSubscription.
      return (IFMESubscriber) execute((ManagerBase.Transaction) () -> {
         IFMESubscriber fmeSubscriber = null;
         try(ResultSet rs = db_.getSubscriberByName(name)) {
            if (rs.next())
               fmeSubscriber = getSubscriberHelper(rs);
         }
         return fmeSubscriber;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public String addSubscriber(final IFMESubscriber subscriber)
                 throws FMEServerException
   {
      return (String) execute((ManagerBase.Transaction) () -> {
         // Insert the subscriber
         String name = subscriber.getName();
         // The new subscriber's ID is read with the last-insert lookup straight after the insert,
         // in the same lambda, so its properties attach to the row just created.
         db_.insertSubscriber(name, subscriber.getDisplayName());

         // Get the subscriber id
         long subscriberID = db_.getSubscriberLastInsertID();

         // Set the properties
         insertSubscriberPropsHelper(subscriberID, subscriber);

         return name;
      });
   }

   /**
    * Database helper - Insert properties for a subscriber
    */
   private void insertSubscriberPropsHelper(long subscriberID, IFMESubscriber subscriber)
                 throws SQLException
   {
      // Subscriber properties are stored as given, with no encryption step, each with its
      // attributes encoded as XML.
      for (IFMEProperty property : subscriber.getPropertyAccessor().getAllPropertyObjects()) {
         Map<String, String> attribs = property.getAllAttributes();
         db_.insertSubscriberProp(subscriberID, property.getCategory(),
            property.getName(), property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
      }
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public String updateSubscriber(final IFMESubscriber subscriber)
                 throws FMEServerException
   {
      return (String) execute((ManagerBase.Transaction) () -> {
         // Get the subscriber ID
         String name = subscriber.getName();
         long subscriberID;

         // The subscriber is found by its own name and keeps it, so only the display name and
         // properties change. An unknown name throws.
         try(ResultSet rsSubscriberID = db_.getSubscriberIDByName(name))
         {
            if (rsSubscriberID.next())
               subscriberID = rsSubscriberID.getLong(1);
            else
               throw new FMEServerException(
                  resBundle_.getMessage(kResSubscriberNotExist,
                     new Object[] {name}));
         }

         // Update the subscriber
         boolean updated = db_.updateSubscriberByID(subscriberID, name, subscriber.getDisplayName());

         // Update the properties -- Note: first delete the old properties and then
         // re-create them.
         db_.deleteSubscriberPropsByID(subscriberID);
         // Properties are replaced in full, as in updateSubscription: old rows are deleted first,
         // then the object's current set is inserted.
         insertSubscriberPropsHelper(subscriberID, subscriber);

         // The update result is checked only after the properties have been rewritten.
         if (updated)
            return name;
         else
            throw new FMEServerException(
               resBundle_.getMessage(kResUnableUpdateSubscriberWithName, new Object[]{name}));
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public boolean removeSubscriber(final String name)
                 throws FMEServerException
   {
      // Returns the deletion result only. No application resource is touched here, unlike
      // removeTopic and removeSubscription.
      return (boolean) execute((ManagerBase.Transaction) () -> db_.deleteSubscriberByName(name));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public Map<String, IFMESubscriberConfig> getUserSubscriberConfigs(final IFMEIdentity identity)
         throws FMEServerException
   {
      return (Map<String, IFMESubscriberConfig>) execute((ManagerBase.Transaction) () -> {
         // Get the subscribers
         Map<String, IFMESubscriberConfig> subscriberConfigs = new HashMap<String, IFMESubscriberConfig>();
         // The total count serves as the page size so that every subscriber is fetched. For
         // example, 4 subscribers give getSubscribersHelper(0, 4). The map is keyed by subscriber
         // name.
         for (IFMESubscriber subscriber : getSubscribersHelper(0, getNumSubscribersHelper())) {
            subscriberConfigs.put(subscriber.getName(), new FMESubscriberConfig(subscriber));
         }

         // Add the subscriptions to the respective subscribers
         for (IFMESubscription subscription
                 : getSubscriptionsHelper(identity,0, getNumSubscriptionsHelper(identity.getUserName())))
         {
            // Each subscription the identity can see is added to the config of the subscriber
            // whose name it carries. The subscription count for the user serves as the page size.
            subscriberConfigs.get(subscription.getSubscriberName()).getSubscriptions().add(subscription);
         }

         return subscriberConfigs;
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public FMESubscriberConfig getSubscriberConfig(final String subscriberName)
                 throws FMEServerException
   {
      return (FMESubscriberConfig) execute((ManagerBase.Transaction) () -> {
         // Get the subscriber
         try(ResultSet rsSubscriber = db_.getSubscriberByName(subscriberName)) {
            if (rsSubscriber.next()) {
               // getSubscriberHelper leaves the cursor on the same row, so getLong(1) below still
               // reads this subscriber's ID.
               IFMESubscriber fmeSubscriber = getSubscriberHelper(rsSubscriber);

               // Get all configs for that subscriber
               List<IFMESubscription> configs = new ArrayList<IFMESubscription>();
               long subscriberID = rsSubscriber.getLong(1);
               // Lists every subscription of this subscriber with no user filter, built with a
               // null identity and no share permission.
               try(ResultSet rsConfigs = db_.getConfigsBySubscriberID(subscriberID)) {
                  while (rsConfigs.next()) {
                     IFMESubscription fmeConfig = getSubscriptionHelper(rsConfigs, null, false);
                     configs.add(fmeConfig);
                  }
               }

               // This config gets a proxy configuration read freshly from the database, not the
               // proxyConfig_ cached by init.
               return new FMESubscriberConfig(fmeSubscriber, configs, db_.getProxyConfig(keyAccessor_));
            }
            else {
               throw new FMEServerException(
                  resBundle_.getMessage(kResSubscriberConfigNotExist, new Object[0]));
            }
         }
      });
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public void refreshProxyConfig() throws FMEServerException {
      // Replaces the cached configuration that getProxyConfig returns. If execute throws, the old
      // value is kept.
      proxyConfig_ = (IFMEProxyConfig) execute((ManagerBase.Transaction) () ->
         db_.getProxyConfig(keyAccessor_));
   }

   /**
    * See <code>INotificationManager</code>
    */
   @Override
   public IFMEProxyConfig getProxyConfig() {
      // Returns the value cached by init or refreshProxyConfig, which is null until one of them
      // has succeeded.
      return proxyConfig_;
   }

   // Helper function
   private void insertSubscriptionTopicHelper(long subscriptionID, List<String> topics, TopicType type)
      throws FMEServerException, SQLException
   {
      // An empty list inserts nothing. Each name is resolved and inserted in turn, so an unknown
      // topic throws after the earlier names in the list were already inserted in this
      // transaction.
      for (String topic : topics) {
         try (ResultSet rsTopicID = db_.getTopicIDByName(topic)) {
            if (rsTopicID.next()) {
               long topicID = rsTopicID.getLong(1);
               db_.insertSubscriptionTopic(subscriptionID, topicID, type.getTopicType());
            } else {
               throw new FMEServerException(resBundle_.getMessage(kResTopicNotExist, new Object[]{topic}));
            }
         }
      }
   }

   /**
    * Returns the gui_type attribute of the FMESUBSCRIBERSCHEMA property with this name. It returns
    * null when the accessor or the property is missing, or when the attribute itself is absent.
    */
   private String getGuiType(IFMESubscriber subscriber, String propName) {
      IFMEPropertyAccessor propAcc = subscriber.getPropertyAccessor();
      if (propAcc != null) {
         IFMEProperty prop = propAcc.getPropertyObject(
                 "FMESUBSCRIBERSCHEMA", propName);
         if (prop != null)
            return prop.getAttribute("gui_type");
      }
      return null;
   }

   private void overwriteSubscriberProperties(IFMESubscriber subscriber) {
      // This method is called only when configBundles_ contains the subscriber's name, so the
      // bundle found here is present.
      PropertyResourceBundle configBundle = configBundles_.get(subscriber.getName());

      for (IFMEProperty property : subscriber.getPropertyAccessor().
              getAllPropertyObjects("FMESUBSCRIBERSCHEMA")) {
         try {
            // The label key is built as propertyName + "-gui_label", for example "HOST-gui_label".
            // A missing key throws MissingResourceException, which leaves the stored label
            // unchanged.
            String value = configBundle.getString(property.getName() + "-" + "gui_label");
            property.setAttribute("gui_label", value);
         } catch (MissingResourceException e) {
            // No overwriting of labels needed
         }

         if (property.getAllAttributeNames().contains("gui_config")) {
            String guiConfig = property.getAttribute("gui_config");
            // Only a gui_config that contains a comma is rewritten through FMEResourceUtil, using
            // this property's name and bundle. Other values are kept as they are.
            if (guiConfig.contains(",")) {
               String newGuiConfig  =
                  FMEResourceUtil.overwriteGuiConfig(guiConfig, property.getName(), configBundle);
               property.setAttribute("gui_config", newGuiConfig);
            }
         }
      }
   }

   /**
    * Look up a notification topic description in the config bundle
    * @param topicName the topic name
    * @return String
    */
   private String getTopicDescriptionFromConfig(String topicName) {
      try {
         // The key is built as topicName + "-DESCRIPTION". A missing key returns null, and
         // getTopicHelper then keeps the stored description.
         return notificationConfigBundle_.getString(topicName + "-" + "DESCRIPTION");
      } catch (MissingResourceException e) {
         // No overwriting of descriptions needed
         return null;
      }
   }

   private void overwriteSubscriptionProperties(IFMESubscription subscription) {
      try {
         // The key is built from the subscription name, for example "Daily-EMAIL_TEMPLATE". When
         // present, it sets EMAIL_TEMPLATE in category FMESUBSCRIBERDATA.
         String value =  notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_TEMPLATE");
         subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA",
            "EMAIL_TEMPLATE", value);
      } catch (MissingResourceException e) {
         // No overwriting of the template needed
      }

      // Checked on its own, so a bundle may override the subject without a template, or the
      // template without a subject.
      try {
         String value =  notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_SUBJECT");
         subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA",
            "EMAIL_SUBJECT", value);
      } catch (MissingResourceException e) {
         // No overwriting of the subject needed
      }
   }
}
