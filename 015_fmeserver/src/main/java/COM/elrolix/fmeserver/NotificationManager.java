/*
 * Manages notification topics, subscriptions and subscribers held in the database, plus files
 * attached to subscriptions on disk. Most public methods wrap their work in a lambda passed to the
 * inherited execute and cast its result back to the expected type. Reads turn ResultSet rows into
 * API objects through shared private helpers, and those helpers may then overlay text from
 * resource bundles. init must run first, because it creates the subscription file system, caches
 * the proxy configuration and loads the bundles that the read helpers consult.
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

import java.io.File;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;

public class NotificationManager extends FMEServerManagerBase
  implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants, INotificationManager
{
  /**
   * Created in init. It receives uploaded subscription files and deletes a subscription's files
   * when the subscription is removed. It stays null until init reaches that step.
   */
  private SubscriptionFileSystem subscriptionFileSys_ = null;
  /**
   * Handed to the database for reading the proxy configuration and for loading the encryption keys
   * used to store password properties.
   */
  private IFMEEncryptionKeyAccessorDB keyAccessor_;
  /**
   * Cached proxy configuration. init reads it and refreshProxyConfig replaces it. getProxyConfig
   * returns this copy without querying the database.
   */
  private IFMEProxyConfig proxyConfig_ = null;
  /**
   * Per-subscriber bundles keyed by subscriber name. getSubscriberHelper calls containsKey on it
   * directly, so init must have loaded it before any subscriber is read.
   */
  private Map<String, PropertyResourceBundle> configBundles_ = null;
  /**
   * Optional bundle of topic descriptions and subscription email overrides. When it is null, the
   * read helpers return the stored values unchanged.
   */
  private PropertyResourceBundle notificationConfigBundle_ = null;

  /**
   * Stores only the key accessor. The pool, logger, bundle and authorization provider go to the
   * base class. Fields set in init stay at their initial values until init is called.
   */
  public NotificationManager(FMEServerDBConnectionPool db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor) {
    super(db, messageLogger, resourceBundle, authorizationProvider);
    keyAccessor_ = keyAccessor;
  }

  /**
   * Builds state in a fixed order and reports success as a boolean rather than throwing. It reads
   * the subscription home, builds a channel helper, gives both to a new SubscriptionFileSystem,
   * caches the proxy config, then loads the bundles. If any step throws FMEServerException, the
   * message is logged and false is returned, and fields not yet assigned keep their earlier
   * values. configProperties is used only by SubscriptionFileSystem.
   */
  public boolean init(Properties configProperties, String resourcePath) {
    try {
      String subscriptionHome = this.configuration_.getString(Configuration.PropertyKey.NOTIFIER_SUBSCRIPTION_HOME);

      // The channel helper is given the bundle's locale and the caller's resourcePath. It is
      // initialised before the file system receives it.
      FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(this.resBundle_.getLocale(), resourcePath));
      channelHelper.init(null, null);

      this.subscriptionFileSys_ = new SubscriptionFileSystem(this.resBundle_, this.msgLogger_, channelHelper, subscriptionHome, configProperties);
      this.subscriptionFileSys_.init(null);

      // The same lookup that refreshProxyConfig repeats later. Until then, getProxyConfig serves
      // this cached result.
      this.proxyConfig_ = (IFMEProxyConfig)execute(() -> this.db_.getProxyConfig(this.keyAccessor_));

      // Subscriber bundles are requested under the name "subscribers". The informational message
      // lists the subscriber names found, and nothing is logged when the map is empty.
      this.configBundles_ = FMEResourceUtil.getConfigBundle(this.resBundle_.getLocale(), this.resBundle_.getFileResourcePath(), "subscribers");
      if (!this.configBundles_.isEmpty()) {
        this.msgLogger_.inform(407082, new Object[] { this.configBundles_.keySet() });
      }
      // A null result means no notification overrides are in use. Topic descriptions and email
      // settings are then returned exactly as stored.
      this.notificationConfigBundle_ = FMEResourceUtil.getNotificationConfigBundle(this.resBundle_.getLocale(), this.resBundle_.getFileResourcePath());
      if (this.notificationConfigBundle_ != null) {
        this.msgLogger_.inform(407083, new Object[0]);
      }
      return true;
    } catch (FMEServerException e) {
      this.msgLogger_.error(e.getMessage()); }
    return false;
  }

  /**
   * Builds a topic from the current row without moving the cursor. Columns 2 to 5 hold name,
   * description, enabled flag and owner, and column 1 is not read here. Callers compute
   * isPermittedToShare once and pass it in, so a loop over many rows does not recompute it. The
   * base class decides shareability from the identity, the row's owner and that flag.
   */
  private IFMETopic getTopicHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare)
    throws SQLException
  {
    String name = rs.getString(2);
    String description = rs.getString(3);
    boolean isEnabled = rs.getBoolean(4);
    String owner = rs.getString(5);

    // A configured description replaces the stored one only on the returned object. The database
    // row is left as it is.
    if (this.notificationConfigBundle_ != null) {
      String overwriteDescription = getTopicDescriptionFromConfig(name);
      if (overwriteDescription != null) {
        description = overwriteDescription;
      }
    }
    return new FMETopic(name, description, isEnabled, owner, super.isShareable(identity, owner, isPermittedToShare));
  }

  /**
   * Returns column 1 of the first row as the count. An empty result set is treated as an error
   * rather than as zero. The ResultSet is closed in finally on both the return and the throw path.
   */
  public long getNumTopics(String userName)
    throws FMEServerException
  {
    return ((Long)execute(() -> {
      ResultSet rs = this.db_.getNumTopics(userName);
      try { if (rs.next()) {
          return Long.valueOf(rs.getLong(1));
        }
        throw new FMEServerException(this.resBundle_.getMessage(407033, new Object[0]));
      }
      finally {
        if (rs != null)
          rs.close();
      }
    })).longValue();
  }

  /**
   * Same pattern as getNumTopics, but the count is restricted by owner name.
   */
  public long getNumTopicsOwned(String userName)
    throws FMEServerException
  {
    return ((Long)execute(() -> {
      ResultSet rs = this.db_.getNumTopicsByOwner(userName);
      try { if (rs.next()) {
          return Long.valueOf(rs.getLong(1));
        }
        throw new FMEServerException(this.resBundle_.getMessage(407033, new Object[0]));
      }
      finally {
        if (rs != null)
          rs.close();
      }
    })).longValue();
  }

  /**
   * Returns one page of topics for the identity's ID, with startIndex and numResults passed
   * straight to the query. Sharing permission is evaluated once before the loop and reused for
   * every row. An empty page gives an empty list, not an error.
   */
  public List<IFMETopic> getTopics(IFMEIdentity identity, long startIndex, long numResults)
    throws FMEServerException
  {
    return (List)execute(() -> {
      boolean isPermittedToShare = super.isPermittedToShare(identity);

      List topics = new ArrayList();
      ResultSet rs = this.db_.getTopics(identity.getID(), startIndex, numResults);
      try
      {
        while (rs.next()) {
          IFMETopic fmeTopic = getTopicHelper(rs, identity, isPermittedToShare);
          topics.add(fmeTopic);
        }
        return topics;
      }
      finally {
        if (rs != null)
          rs.close();
      }
    });
  }

  /**
   * Lists topics owned by userName, while shareability is still judged against the calling
   * identity. That identity need not be the same user as userName.
   */
  public List<IFMETopic> getTopicsOwned(IFMEIdentity identity, String userName, long startIndex, long numResults) throws FMEServerException
  {
    return (List)execute(() -> {
      boolean isPermittedToShare = super.isPermittedToShare(identity);

      List topics = new ArrayList();
      ResultSet rs = this.db_.getTopicsByOwner(userName, startIndex, numResults);
      try
      {
        while (rs.next()) {
          topics.add(getTopicHelper(rs, identity, isPermittedToShare));
        }
        return topics;
      }
      finally {
        if (rs != null)
          rs.close();
      }
    });
  }

  /**
   * Sharing permission is computed only when a row is found. A missing topic throws NOT_FOUND with
   * the requested name in the message.
   */
  public IFMETopic getTopic(IFMEIdentity identity, String name)
    throws FMEServerException
  {
    return (IFMETopic)execute(() -> {
      ResultSet rs = this.db_.getTopicByName(name);
      try { if (rs.next()) {
          return getTopicHelper(rs, identity, isPermittedToShare(identity));
        }
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, this.resBundle_.getMessage(407035, new Object[] { name }));
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
    });
  }

  /**
   * Only checks whether the ID query returns a row; the row's values are never read.
   */
  public boolean topicExists(String name)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> {
      boolean result = false;
      ResultSet rs = this.db_.getTopicIDByName(name);
      try { if (rs.next())
          result = true;
      }
      finally {
        if (rs != null)
          rs.close();
      }
      return Boolean.valueOf(result);
    })).booleanValue();
  }

  /**
   * Validates the name, rejects an existing topic with CONFLICT, inserts the row, then grants the
   * owner permissions under the "Topics" resource type. The name check runs before any database
   * access, so an illegal name fails without a query. Returns the name as given on the topic.
   */
  public String addTopic(String owner, IFMETopic topic)
    throws FMEServerException
  {
    return (String)execute(() -> {
      String topicName = topic.getName();
      if (!FMEServerUtils.isLegalName(topicName)) {
        // The message receives the rejected name together with the literal character string shown
        // to the user.
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, this.resBundle_.getMessage(403479, new Object[] { topicName, "\\/:*?\"<>|&='+%#" }));
      }

      ResultSet rs = this.db_.getTopicIDByName(topicName);
      try
      {
        if (rs.next()) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, this.resBundle_.getMessage(407080, new Object[] { topicName }));
        }
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
      this.db_.insertTopic(topicName, topic.getDescription(), topic.isEnabled());

      // Permissions are added only after the insert call returns, so an insert that throws leaves
      // no permission entry behind.
      FMEAuthorizationHelper.addSecurityPermissions(this.db_, "Topics", topicName, owner);

      return topicName;
    });
  }

  /**
   * Resolves a topic name to the ID in column 1 and throws NOT_FOUND when no row matches. It
   * declares SQLException because it runs inside a caller's execute lambda.
   */
  private long getTopicIdHelper(String name)
    throws FMEServerException, SQLException
  {
    ResultSet rs = this.db_.getTopicIDByName(name);
    try { if (rs.next()) {
        return rs.getLong(1);
      }
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, this.resBundle_.getMessage(407035, new Object[] { name }));
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Finds the topic by name, then updates by ID with that same name. Only the description and
   * enabled flag can therefore change, and renaming is not possible here. A false result from the
   * update throws instead of returning.
   */
  public String updateTopic(IFMETopic topic)
    throws FMEServerException
  {
    return (String)execute(() -> {
      String name = topic.getName();
      long topicID = getTopicIdHelper(name);

      boolean updated = this.db_.updateTopicByID(topicID, name, topic.getDescription(), topic.isEnabled());
      if (updated) {
        return name;
      }
      throw new FMEServerException(this.resBundle_.getMessage(407036, new Object[] { name }));
    });
  }

  /**
   * Deletes the topic row, then removes its "Topics" resource entry even when no row was deleted.
   * The returned flag reflects only the row deletion.
   */
  public boolean removeTopic(String name)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> {
      boolean deleted = this.db_.deleteTopicByName(name);

      this.db_.removeApplicationResourceByName("Topics", name);

      return Boolean.valueOf(deleted);
    })).booleanValue();
  }

  /**
   * Mirrors topicExists: true when the ID lookup by name returns any row.
   */
  public boolean subscriptionExists(String name) throws FMEServerException {
    return ((Boolean)execute(() -> {
      boolean result = false;
      ResultSet rs = this.db_.getSubscriptionIDByName(name);
      try { if (rs.next())
          result = true;
      }
      finally {
        if (rs != null)
          rs.close();
      }
      return Boolean.valueOf(result);
    })).booleanValue();
  }

  /**
   * Delegates to getSubscriptionsHelper. getUserSubscriberConfigs also calls that helper directly
   * inside its own execute block.
   */
  public List<IFMESubscription> getSubscriptions(IFMEIdentity identity, long startIndex, long numResults)
    throws FMEServerException
  {
    return (List)execute(() -> getSubscriptionsHelper(identity, startIndex, numResults));
  }

  /**
   * Returns one page of subscriptions for the identity's ID. Each row is expanded by
   * getSubscriptionHelper, which runs three more queries per row. A page of n rows therefore costs
   * 1 + 3n queries.
   */
  private List<IFMESubscription> getSubscriptionsHelper(IFMEIdentity identity, long startIndex, long numResults) throws SQLException, FMEServerException
  {
    boolean isPermittedToShare = super.isPermittedToShare(identity);

    List subscriptions = new ArrayList();
    ResultSet rs = this.db_.getSubscriptions(identity.getID(), startIndex, numResults);
    try
    {
      while (rs.next()) {
        subscriptions.add(getSubscriptionHelper(rs, identity, isPermittedToShare));
      }
      return subscriptions;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Lists subscriptions owned by userName, with shareability judged against the calling identity
   * as in getTopicsOwned.
   */
  public List<IFMESubscription> getSubscriptionsOwned(IFMEIdentity identity, String userName, long startIndex, long numResults)
    throws FMEServerException
  {
    return (List)execute(() -> {
      boolean isPermittedToShare = super.isPermittedToShare(identity);

      List subscriptions = new ArrayList();
      ResultSet rs = this.db_.getSubscriptionsByOwner(userName, startIndex, numResults);
      try
      {
        while (rs.next()) {
          subscriptions.add(getSubscriptionHelper(rs, identity, isPermittedToShare));
        }
        return subscriptions;
      }
      finally {
        if (rs != null)
          rs.close();
      }
    });
  }

  /**
   * Returns column 1 of the first row. An empty result throws the same message used by the other
   * subscription counts.
   */
  public long getNumSubscriptionsOwned(String userName)
    throws FMEServerException
  {
    return ((Long)execute(() -> {
      ResultSet rs = this.db_.getNumSubscriptionsByOwner(userName);
      try { if (rs.next()) {
          return Long.valueOf(rs.getLong(1));
        }
        throw new FMEServerException(this.resBundle_.getMessage(407043, new Object[0]));
      }
      finally {
        if (rs != null)
          rs.close();
      }
    })).longValue();
  }

  /**
   * Resolves the subscriber name to the ID in column 1, then lists its subscriptions filtered by
   * user. Rows are built with a null identity and false for sharing, and the base class's
   * isShareable decides what those arguments yield. An unknown subscriber throws. Both result sets
   * are open together, and the inner one is closed first.
   */
  public List<IFMESubscription> getSubscriptionsSubscriber(String subscriber, String user)
    throws FMEServerException
  {
    return (List)execute(() -> {
      ResultSet rsSubscriber = this.db_.getSubscriberByName(subscriber);
      try { if (!rsSubscriber.next()) {
          throw new FMEServerException(this.resBundle_.getMessage(407059, new Object[0]));
        }
        List configs = new ArrayList();
        long subscriberID = rsSubscriber.getLong(1);
        ResultSet rsConfigs = this.db_.getSubscriptionsBySubscriber(subscriberID, user);
        try {
          while (rsConfigs.next()) {
            IFMESubscription fmeConfig = getSubscriptionHelper(rsConfigs, null, false);
            configs.add(fmeConfig);
          }
          return configs;
        }
        finally
        {
          if (rsConfigs != null)
            rsConfigs.close();
        }
      }
      finally
      {
        if (rsSubscriber != null)
          rsSubscriber.close();
      }
    });
  }

  /**
   * A two-step count: subscriber name to ID, then count by ID and user. An unknown subscriber and
   * an empty count result throw different messages.
   */
  public long getNumSubscriptionsSubscriber(String subscriber, String user)
    throws FMEServerException
  {
    return ((Long)execute(() -> {
      ResultSet rsSubscriber = this.db_.getSubscriberByName(subscriber);
      try { if (rsSubscriber.next()) {
          long subscriberID = rsSubscriber.getLong(1);
          ResultSet rs = this.db_.getNumSubscriptionsBySubscriber(subscriberID, user);
          try { if (rs.next()) {
              return Long.valueOf(rs.getLong(1));
            }
            throw new FMEServerException(this.resBundle_.getMessage(407043, new Object[0]));
          }
          finally {
            if (rs != null)
              rs.close();
          }
        }
        throw new FMEServerException(this.resBundle_.getMessage(407059, new Object[0]));
      }
      finally
      {
        if (rsSubscriber != null)
          rsSubscriber.close();
      }
    })).longValue();
  }

  /**
   * Builds a full subscription from a row whose columns 1 to 4 are subscription ID, subscriber ID,
   * name and owner. It then queries the subscriber name (throwing if that is missing), the linked
   * topics and the stored properties. Each of these uses its own ResultSet, so the caller's rs
   * stays on its current row and its loop is unaffected.
   */
  private IFMESubscription getSubscriptionHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare) throws FMEServerException, SQLException {
    long subscriptionID = rs.getLong(1);
    long subscriberID = rs.getLong(2);
    String name = rs.getString(3);
    String owner = rs.getString(4);

    ResultSet rsSubscriber = this.db_.getSubscriberNameByID(subscriberID);
    String subscriberName;
    try { if (rsSubscriber.next()) {
        subscriberName = rsSubscriber.getString(1);
      }
      else throw new FMEServerException(this.resBundle_.getMessage(407042, new Object[0]));
    }
    finally
    {
      if (rsSubscriber != null) {
        rsSubscriber.close();
      }
    }
    // Column 2 of each topic row is a numeric type matched against the three TopicType codes. A
    // row whose type matches none of them is silently skipped. A topic linked under two types
    // appears in both lists.
    List assignedTopics = new ArrayList();
    List successTopics = new ArrayList();
    List failureTopics = new ArrayList();

    ResultSet rsTopics = this.db_.getTopicsBySubscriptionID(subscriptionID);
    try {
      while (rsTopics.next()) {
        String topicName = rsTopics.getString(1);
        long type = rsTopics.getLong(2);

        if (TopicType.ASSIGNED.getTopicType() == type) {
          assignedTopics.add(topicName);
        }
        else if (TopicType.SUCCESS.getTopicType() == type) {
          successTopics.add(topicName);
        }
        else if (TopicType.FAILURE.getTopicType() == type)
          failureTopics.add(topicName);
      } } finally { if (rsTopics != null) {
        rsTopics.close();
      }
    }

    IFMESubscription config = new FMESubscription(name, subscriberName, assignedTopics, successTopics, failureTopics, owner, super.isShareable(identity, owner, isPermittedToShare));

    // The accessor is cast to its concrete class so a whole FMEProperty can be set. Property
    // columns 2 to 5 feed the FMEProperty constructor in that order.
    FMEPropertyAccessor propAccessor = (FMEPropertyAccessor)config.getPropertyAccessor();
    ResultSet rsSubscriptionProps = this.db_.getSubscriptionPropsByID(subscriptionID);
    try {
      while (rsSubscriptionProps.next()) {
        FMEProperty property = new FMEProperty(rsSubscriptionProps.getString(2), rsSubscriptionProps.getString(3), rsSubscriptionProps.getString(4), rsSubscriptionProps.getString(5));

        propAccessor.setProperty(property);
      } } finally { if (rsSubscriptionProps != null) {
        rsSubscriptionProps.close();
      }
    }
    // Bundle overrides run after the stored properties load, so configured values win on the
    // returned object.
    if (this.notificationConfigBundle_ != null) {
      overwriteSubscriptionProperties(config);
    }
    return config;
  }

  /**
   * Wraps getNumSubscriptionsHelper so the helper can also be called unwrapped inside
   * getUserSubscriberConfigs.
   */
  public long getNumSubscriptions(String userName)
    throws FMEServerException
  {
    return ((Long)execute(() -> getNumSubscriptionsHelper(userName))).longValue();
  }

  /**
   * Count by user name from column 1. An empty result throws rather than returning zero.
   */
  private long getNumSubscriptionsHelper(String userName) throws FMEServerException, SQLException
  {
    ResultSet rs = this.db_.getNumSubscriptions(userName);
    try { if (rs.next()) {
        return rs.getLong(1);
      }
      throw new FMEServerException(this.resBundle_.getMessage(407043, new Object[0]));
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Sharing permission is computed only for a found row. A missing subscription throws NOT_FOUND.
   */
  public IFMESubscription getSubscription(IFMEIdentity identity, String name)
    throws FMEServerException
  {
    return (IFMESubscription)execute(() -> {
      ResultSet rs = this.db_.getSubscriptionByName(name);
      try { if (rs.next()) {
          return getSubscriptionHelper(rs, identity, isPermittedToShare(identity));
        }
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, this.resBundle_.getMessage(407042, new Object[0]));
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
    });
  }

  /**
   * The subscriber is fetched before execute so its schema can decide which property values get
   * encrypted. For an unknown name getSubscriber returns null, but the ID lookup then throws
   * UNPROCESSABLE_REQUEST before that null is used. The steps run in order: subscriber ID, name
   * check, duplicate check, insert, properties, optional topic links, then owner permissions under
   * "Subscriptions".
   */
  public String addSubscription(String owner, IFMESubscription subscription, boolean addTopicRegistrations)
    throws FMEServerException
  {
    String subscriberName = subscription.getSubscriberName();
    IFMESubscriber subscriber = getSubscriber(subscriberName);

    return (String)execute(() -> {
      long subscriberID;
      ResultSet rsSubscriberID = this.db_.getSubscriberIDByName(subscriberName);
      try { if (rsSubscriberID.next()) {
          subscriberID = rsSubscriberID.getLong(1);
        }
        else {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, this.resBundle_.getMessage(407054, new Object[] { subscriberName }));
        }
      } finally
      {
        if (rsSubscriberID != null) {
          rsSubscriberID.close();
        }
      }
      String subscriptionName = subscription.getName();
      if (!FMEServerUtils.isLegalName(subscriptionName)) {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, this.resBundle_.getMessage(403479, new Object[] { subscriptionName, "\\/:*?\"<>|&='+%#" }));
      }

      ResultSet rsSubscriptionID = this.db_.getSubscriptionIDByName(subscriptionName);
      try
      {
        if (rsSubscriptionID.next()) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, this.resBundle_.getMessage(407081, new Object[] { subscriptionName }));
        }
      }
      finally
      {
        if (rsSubscriptionID != null) {
          rsSubscriptionID.close();
        }
      }
      this.db_.insertSubscription(subscriberID, subscriptionName);
      // The new ID comes from a separate last-insert query run directly after the insert, so it
      // refers to the row just added.
      long subscriptionID = this.db_.getSubscriptionLastInsertID();

      insertSubscriptionPropsHelper(subscriptionID, subscriber, subscription);

      // When false, the topic lists carried by the subscription are ignored and no links are
      // stored.
      if (addTopicRegistrations) {
        List assignedTopics = subscription.getAssignedTopics();
        // Each topic name is resolved to an ID in list order. An unknown name throws.
        insertSubscriptionTopicHelper(subscriptionID, assignedTopics, TopicType.ASSIGNED);

        List successTopics = subscription.getTopicsToNotifyOnSuccess();
        insertSubscriptionTopicHelper(subscriptionID, successTopics, TopicType.SUCCESS);

        List failureTopics = subscription.getTopicsToNotifyOnFailure();
        insertSubscriptionTopicHelper(subscriptionID, failureTopics, TopicType.FAILURE);
      }

      FMEAuthorizationHelper.addSecurityPermissions(this.db_, "Subscriptions", subscriptionName, owner);

      return subscriptionName;
    });
  }

  /**
   * Stores every property of the subscription, encrypting some values first. If the subscriber
   * schema gives the property gui_type PASSWORD, the value is AES-encrypted with the database
   * keys. Otherwise, a FMEPUBPARAMDATA property whose upper-cased name contains PASSWORD goes
   * through encryptPassword; for example, "db_password" becomes "DB_PASSWORD" and matches.
   * Encryption errors are logged and rethrown as SQLException, the only checked exception the
   * method declares.
   */
  private void insertSubscriptionPropsHelper(long subscriptionID, IFMESubscriber subscriber, IFMESubscription subscription) throws SQLException {
    // get() is called only in the gui_type PASSWORD branch, so other properties never touch the
    // keys through it.
    IFMEEncryptionKeyAccessorDB.LazyLoad encryptionKeys = this.db_.lazyLoadEncryptionKeys(this.keyAccessor_);
    for (IFMEProperty property : subscription.getPropertyAccessor().getAllPropertyObjects())
    {
      Map attribs = property.getAllAttributes();
      String propertyValue = property.getValue();
      try {
        // getGuiType returns null when the schema has no entry for this name. The category rule
        // below is then the only path to encryption.
        String guiType = getGuiType(subscriber, property.getName());
        if ((guiType != null) && (guiType.equals("PASSWORD"))) {
          propertyValue = ((FMEEncryptionKeys)encryptionKeys.get()).aesEncrypt(property.getValue());
        }
        else if ((property.getCategory().equals("FMEPUBPARAMDATA")) && (property.getName().toUpperCase().contains("PASSWORD"))){
          propertyValue = FMEEncryption.encryptPassword(property.getValue());
        }
      }
      catch (FMEServerException e) {
        this.msgLogger_.warn(407079, new Object[] { property.getName(), subscription.getName(), e.getMessage() });
        throw new SQLException(e.getMessage(), e);
      }

      // Only the local, possibly encrypted value is stored. The property object still holds the
      // plain value, and its attributes are saved as XML.
      this.db_.insertSubscriptionProp(subscriptionID, property.getCategory(), property.getName(), propertyValue, FMEProperty.encodeAttribsAsXML(attribs)); }
  }

  /**
   * Looks up the subscriber and subscription IDs, updates the row, then replaces all properties by
   * deleting and reinserting them, so properties missing from the argument disappear. Topic links
   * are replaced only when updateTopicRegistrations is true. The update flag is checked last:
   * properties and links are rewritten before a false result makes the method throw.
   */
  public String updateSubscription(IFMESubscription subscription, boolean updateTopicRegistrations)
    throws FMEServerException
  {
    String subscriberName = subscription.getSubscriberName();
    IFMESubscriber subscriber = getSubscriber(subscriberName);

    return (String)execute(() -> {
      long subscriberID;
      ResultSet rsSubscriberID = this.db_.getSubscriberIDByName(subscriberName);
      try { if (rsSubscriberID.next()) {
          subscriberID = rsSubscriberID.getLong(1);
        }
        else {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, this.resBundle_.getMessage(407054, new Object[] { subscriberName }));
        }
      } finally
      {
        if (rsSubscriberID != null) {
          rsSubscriberID.close();
        }
      }
      String name = subscription.getName();

      long subscriptionID;
      ResultSet rsSubscriptionID = this.db_.getSubscriptionIDByName(name);
      try { if (rsSubscriptionID.next()) {
          subscriptionID = rsSubscriptionID.getLong(1);
        }
        else {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, this.resBundle_.getMessage(407042, new Object[0]));
        }
      } finally
      {
        if (rsSubscriptionID != null) {
          rsSubscriptionID.close();
        }
      }
      // The name is both the lookup key and the written value, so only the subscriber link on the
      // row can change.
      boolean updated = this.db_.updateSubscriptionByID(subscriptionID, subscriberID, name);

      // Properties are deleted before reinsertion, so each value, including password encryption,
      // is re-derived from the argument.
      this.db_.deleteSubscriptionPropsByID(subscriptionID);
      insertSubscriptionPropsHelper(subscriptionID, subscriber, subscription);

      if (updateTopicRegistrations) {
        // Deleting every link first lets the three lists fully replace the old registrations.
        // Three empty lists leave the subscription with no links.
        this.db_.deleteSubscriptionTopicsByID(subscriptionID);

        List assignedTopics = subscription.getAssignedTopics();
        insertSubscriptionTopicHelper(subscriptionID, assignedTopics, TopicType.ASSIGNED);

        List successTopics = subscription.getTopicsToNotifyOnSuccess();
        insertSubscriptionTopicHelper(subscriptionID, successTopics, TopicType.SUCCESS);

        List failureTopics = subscription.getTopicsToNotifyOnFailure();
        insertSubscriptionTopicHelper(subscriptionID, failureTopics, TopicType.FAILURE);
      }

      if (updated) {
        return name;
      }
      throw new FMEServerException(this.resBundle_.getMessage(407046, new Object[] { name }));
    });
  }

  /**
   * The three Exists methods differ only in the TopicType passed to subscriptionTopicExists.
   */
  public boolean subscriptionAssignedTopicExists(String subscriptionName, String topicName)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> subscriptionTopicExists(subscriptionName, topicName, TopicType.ASSIGNED))).booleanValue();
  }

  public boolean subscriptionSuccessTopicExists(String subscriptionName, String topicName)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> subscriptionTopicExists(subscriptionName, topicName, TopicType.SUCCESS))).booleanValue();
  }

  public boolean subscriptionFailureTopicExists(String subscriptionName, String topicName)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> subscriptionTopicExists(subscriptionName, topicName, TopicType.FAILURE))).booleanValue();
  }

  /**
   * Resolves both names to IDs, throwing if either is unknown, then reports whether a link of the
   * given type exists. A missing subscription or topic is therefore an error, not a false result.
   */
  private boolean subscriptionTopicExists(String subscriptionName, String topicName, TopicType topicType)
    throws FMEServerException, SQLException
  {
    boolean result;
    long configID;
    ResultSet rsConfigID = this.db_.getSubscriptionIDByName(subscriptionName);
    try { if (rsConfigID.next()) {
        configID = rsConfigID.getLong(1);
      }
      else {
        throw new FMEServerException(this.resBundle_.getMessage(407042, new Object[0]));
      }
    } finally
    {
      if (rsConfigID != null) {
        rsConfigID.close();
      }
    }
    long topicID;
    ResultSet rsTopicID = this.db_.getTopicIDByName(topicName);
    try { if (rsTopicID.next()) {
        topicID = rsTopicID.getLong(1);
      }
      else {
        throw new FMEServerException(this.resBundle_.getMessage(407035, new Object[] { topicName }));
      }
    } finally
    {
      if (rsTopicID != null) {
        rsTopicID.close();
      }
    }
    ResultSet rs = this.db_.getSubscriptionTopic(configID, topicID, topicType.getTopicType());
    try {
      result = rs.next();
    }
    finally {
      if (rs != null) {
        rs.close();
      }
    }
    return result;
  }

  /**
   * The three add methods differ only in the TopicType passed to addSubscriptionTopic.
   */
  public void addSubscriptionAssignedTopic(String subscriptionName, String topicName)
    throws FMEServerException
  {
    execute(() -> addSubscriptionTopic(subscriptionName, topicName, TopicType.ASSIGNED));
  }

  public void addSubscriptionSuccessTopic(String subscriptionName, String topicName)
    throws FMEServerException
  {
    execute(() -> addSubscriptionTopic(subscriptionName, topicName, TopicType.SUCCESS));
  }

  public void addSubscriptionFailureTopic(String subscriptionName, String topicName)
    throws FMEServerException
  {
    execute(() -> addSubscriptionTopic(subscriptionName, topicName, TopicType.FAILURE));
  }

  /**
   * Uses the same name-to-ID resolution as subscriptionTopicExists, then inserts a link. It does
   * not look for an existing link first; the matching Exists method can be called beforehand.
   */
  private void addSubscriptionTopic(String subscriptionName, String topicName, TopicType topicType)
    throws FMEServerException, SQLException
  {
    long configID;
    ResultSet rsConfigID = this.db_.getSubscriptionIDByName(subscriptionName);
    try { if (rsConfigID.next()) {
        configID = rsConfigID.getLong(1);
      }
      else {
        throw new FMEServerException(this.resBundle_.getMessage(407042, new Object[0]));
      }
    } finally
    {
      if (rsConfigID != null) {
        rsConfigID.close();
      }
    }
    long topicID;
    ResultSet rsTopicID = this.db_.getTopicIDByName(topicName);
    try { if (rsTopicID.next()) {
        topicID = rsTopicID.getLong(1);
      }
      else {
        throw new FMEServerException(this.resBundle_.getMessage(407035, new Object[] { topicName }));
      }
    } finally
    {
      if (rsTopicID != null) {
        rsTopicID.close();
      }
    }
    this.db_.insertSubscriptionTopic(configID, topicID, topicType.getTopicType());
  }

  /**
   * Files on disk are deleted before the database row. The "Subscriptions" resource entry is
   * removed whether or not a row was deleted, and the returned flag reflects only the row
   * deletion.
   */
  public boolean removeSubscription(String name)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> {
      removeAllSubscriptionPropertyDataFiles(name);

      boolean deleted = this.db_.deleteSubscriptionByName(name);

      this.db_.removeApplicationResourceByName("Subscriptions", name);

      return Boolean.valueOf(deleted);
    })).booleanValue();
  }

  /**
   * True when the subscriber ID lookup by name returns any row.
   */
  public boolean subscriberExists(String name)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> {
      boolean result = false;
      ResultSet rs = this.db_.getSubscriberIDByName(name);
      try { if (rs.next())
          result = true;
      }
      finally {
        if (rs != null)
          rs.close();
      }
      return Boolean.valueOf(result);
    })).booleanValue();
  }

  public List<IFMESubscriber> getSubscribers(long startIndex, long numResults)
    throws FMEServerException
  {
    return (List)execute(() -> getSubscribersHelper(startIndex, numResults));
  }

  /**
   * Pages all subscribers with no per-user filtering. Each row is expanded by getSubscriberHelper,
   * which runs one extra property query.
   */
  private List<IFMESubscriber> getSubscribersHelper(long startIndex, long numResults) throws SQLException {
    List subscribers = new ArrayList();
    ResultSet rs = this.db_.getSubscribers(startIndex, numResults);
    try {
      while (rs.next())
        subscribers.add(getSubscriberHelper(rs));
    }
    finally {
      if (rs != null)
        rs.close();
    }
    return subscribers;
  }

  /**
   * Columns 1 to 3 hold subscriber ID, name and display name. The cursor is not moved, so callers
   * can still read column 1 afterwards. The bundle check runs before properties load, but labels
   * are overwritten only after all stored properties are set.
   */
  private IFMESubscriber getSubscriberHelper(ResultSet rs) throws SQLException
  {
    long subscriberID = rs.getLong(1);
    String name = rs.getString(2);
    String displayName = rs.getString(3);

    boolean hasBundle = this.configBundles_.containsKey(name);
    IFMESubscriber subscriber = new FMESubscriber(name, displayName);

    FMEPropertyAccessor propAccessor = (FMEPropertyAccessor)subscriber.getPropertyAccessor();
    ResultSet rsSubscriberProps = this.db_.getSubscriberPropsByID(subscriberID);
    try {
      while (rsSubscriberProps.next()) {
        FMEProperty property = new FMEProperty(rsSubscriberProps.getString(2), rsSubscriberProps.getString(3), rsSubscriberProps.getString(4), rsSubscriberProps.getString(5));

        propAccessor.setProperty(property);
      } } finally { if (rsSubscriberProps != null) {
        rsSubscriberProps.close();
      }
    }
    if (hasBundle) {
      overwriteSubscriberProperties(subscriber);
    }
    return subscriber;
  }

  public long getNumSubscribers()
    throws FMEServerException
  {
    return ((Long)execute(this::getNumSubscribersHelper)).longValue();
  }

  /**
   * Count from column 1. An empty result throws rather than returning zero.
   */
  private long getNumSubscribersHelper() throws FMEServerException, SQLException {
    ResultSet rs = this.db_.getNumSubscribers();
    try { if (rs.next()) {
        return rs.getLong(1);
      }
      throw new FMEServerException(this.resBundle_.getMessage(407051, new Object[0]));
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Returns null for an unknown name instead of throwing, unlike getSubscription. addSubscription
   * and updateSubscription call this before their own ID lookup.
   */
  public IFMESubscriber getSubscriber(String name)
    throws FMEServerException
  {
    return (IFMESubscriber)execute(() -> {
      IFMESubscriber fmeSubscriber = null;
      ResultSet rs = this.db_.getSubscriberByName(name);
      try { if (rs.next()) {
          fmeSubscriber = getSubscriberHelper(rs);
        }
        return fmeSubscriber;
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
    });
  }

  /**
   * Inserts the row, reads its ID with a last-insert query, and stores the properties as given.
   * Unlike addTopic and addSubscription, it does not validate the name, check for an existing
   * subscriber or add permissions.
   */
  public String addSubscriber(IFMESubscriber subscriber)
    throws FMEServerException
  {
    return (String)execute(() -> {
      String name = subscriber.getName();
      this.db_.insertSubscriber(name, subscriber.getDisplayName());

      long subscriberID = this.db_.getSubscriberLastInsertID();
      insertSubscriberPropsHelper(subscriberID, subscriber);

      return name;
    });
  }

  /**
   * Subscriber property values are stored exactly as supplied; no encryption step is applied here.
   */
  private void insertSubscriberPropsHelper(long subscriberID, IFMESubscriber subscriber)
    throws SQLException
  {
    for (IFMEProperty property : subscriber.getPropertyAccessor().getAllPropertyObjects())
    {
      Map attribs = property.getAllAttributes();

      this.db_.insertSubscriberProp(subscriberID, property.getCategory(), property.getName(), property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
    }
  }

  /**
   * Finds the ID by name, updates the row with that same name, then deletes and reinserts all
   * properties. A false update result throws only after the properties have been rewritten.
   */
  public String updateSubscriber(IFMESubscriber subscriber)
    throws FMEServerException
  {
    return (String)execute(() -> {
      long subscriberID;
      String name = subscriber.getName();

      ResultSet rsSubscriberID = this.db_.getSubscriberIDByName(name);
      try { if (rsSubscriberID.next()) {
          subscriberID = rsSubscriberID.getLong(1);
        }
        else
          throw new FMEServerException(this.resBundle_.getMessage(407054, new Object[] { name }));
      }
      finally
      {
        if (rsSubscriberID != null) {
          rsSubscriberID.close();
        }
      }
      boolean updated = this.db_.updateSubscriberByID(subscriberID, name, subscriber.getDisplayName());

      this.db_.deleteSubscriberPropsByID(subscriberID);
      insertSubscriberPropsHelper(subscriberID, subscriber);

      if (updated)
        return name;
      throw new FMEServerException(this.resBundle_.getMessage(407055, new Object[] { name }));
    });
  }

  /**
   * Only the subscriber row is deleted by name. No files or resource entries are removed here.
   */
  public boolean removeSubscriber(String name)
    throws FMEServerException
  {
    return ((Boolean)execute(() -> this.db_.deleteSubscriberByName(name))).booleanValue();
  }

  /**
   * Builds one config per subscriber, keyed by name, then appends the identity's subscriptions to
   * each subscriber's config. Both lists are fetched from index 0 with the current total count as
   * the page size, so every row is returned. For example, 3 subscribers and 5 subscriptions give a
   * map of 3 entries whose lists hold 5 subscriptions in total. Each subscription's subscriber
   * name must be a key in the map.
   */
  public Map<String, IFMESubscriberConfig> getUserSubscriberConfigs(IFMEIdentity identity)
    throws FMEServerException
  {
    return (Map)execute(() -> {
      Map subscriberConfigs = new HashMap();

      for (IFMESubscriber subscriber : getSubscribersHelper(0L, getNumSubscribersHelper())) {
        subscriberConfigs.put(subscriber.getName(), new FMESubscriberConfig(subscriber));
      }

      // The subscription count is queried with identity.getID(), the same value the list query
      // receives.
      for (IFMESubscription subscription : getSubscriptionsHelper(identity, 0L, getNumSubscriptionsHelper(identity.getID())))
      {
        ((IFMESubscriberConfig)subscriberConfigs.get(subscription.getSubscriberName())).getSubscriptions().add(subscription);
      }
      return subscriberConfigs;
    });
  }

  /**
   * Reads the subscriber row and builds the subscriber, then reads column 1 from the same row,
   * which getSubscriberHelper left in place. It collects every subscription for that ID with a
   * null identity. The proxy configuration is fetched fresh from the database rather than taken
   * from the cached field.
   */
  public FMESubscriberConfig getSubscriberConfig(String subscriberName) throws FMEServerException
  {
    return (FMESubscriberConfig)execute(() -> {
      ResultSet rsSubscriber = this.db_.getSubscriberByName(subscriberName);
      try { if (!rsSubscriber.next()) {
          throw new FMEServerException(this.resBundle_.getMessage(407059, new Object[0]));
        }
        IFMESubscriber fmeSubscriber = getSubscriberHelper(rsSubscriber);
        List configs = new ArrayList();
        long subscriberID = rsSubscriber.getLong(1);
        ResultSet rsConfigs = this.db_.getConfigsBySubscriberID(subscriberID);
        try {
          while (rsConfigs.next()) {
            IFMESubscription fmeConfig = getSubscriptionHelper(rsConfigs, null, false);
            configs.add(fmeConfig);
          } } finally { if (rsConfigs != null) {
            rsConfigs.close();
          }
        }
        return new FMESubscriberConfig(fmeSubscriber, configs, this.db_.getProxyConfig(this.keyAccessor_));
      }
      finally
      {
        if (rsSubscriber != null) {
          rsSubscriber.close();
        }
      }
    });
  }

  /**
   * Runs outside execute and passes the channel straight to the file system. Only the stored
   * file's name is returned, not its path.
   */
  public String addSubscriptionPropertyDataFile(String subscriptionName, String propertyName, String subscriptionFileName, SocketChannel channel, boolean enableCRCChecking)
    throws FMEServerException
  {
    File file = this.subscriptionFileSys_.addSubscriptionFile(channel, subscriptionName, subscriptionFileName, enableCRCChecking);

    return file.getName();
  }

  /**
   * Replaces the cached configuration that getProxyConfig returns.
   */
  public void refreshProxyConfig()
    throws FMEServerException
  {
    this.proxyConfig_ = ((IFMEProxyConfig)execute(() -> this.db_.getProxyConfig(this.keyAccessor_)));
  }

  /**
   * Returns the cached value without a query. It is null if init never reached the proxy lookup.
   */
  public IFMEProxyConfig getProxyConfig()
  {
    return this.proxyConfig_;
  }

  private void removeAllSubscriptionPropertyDataFiles(String subscriptionName)
  {
    this.subscriptionFileSys_.deleteSubscription(subscriptionName);
  }

  /**
   * Resolves each topic name and inserts a link of the given type. For topics ["a", "b"] with
   * SUCCESS, two SUCCESS links are inserted, one per ID. The first unknown name throws and stops
   * the loop. An empty list inserts nothing.
   */
  private void insertSubscriptionTopicHelper(long subscriptionID, List<String> topics, TopicType type) throws FMEServerException, SQLException
  {
    for (String topic : topics) {
      ResultSet rsTopicID = this.db_.getTopicIDByName(topic);
      try { if (rsTopicID.next()) {
          long topicID = rsTopicID.getLong(1);
          this.db_.insertSubscriptionTopic(subscriptionID, topicID, type.getTopicType());
        }
        else {
          throw new FMEServerException(this.resBundle_.getMessage(407035, new Object[] { topic }));
        }
      } finally
      {
        if (rsTopicID != null)
          rsTopicID.close();
      }
    }
  }

  /**
   * Looks the property up under the FMESUBSCRIBERSCHEMA category and returns its gui_type
   * attribute. It returns null when the accessor or that schema property is absent.
   */
  private String getGuiType(IFMESubscriber subscriber, String propName) {
    IFMEPropertyAccessor propAcc = subscriber.getPropertyAccessor();
    if (propAcc != null) {
      IFMEProperty prop = propAcc.getPropertyObject("FMESUBSCRIBERSCHEMA", propName);
      if (prop != null) {
        return prop.getAttribute("gui_type");
      }
    }
    return null;
  }

  /**
   * Called only when configBundles_ holds this subscriber's name, so configBundle is non-null. For
   * each schema property, the key "<name>-gui_label" replaces the label; for example, property
   * HOST reads "HOST-gui_label". A missing key keeps the stored label.
   */
  private void overwriteSubscriberProperties(IFMESubscriber subscriber)
  {
    PropertyResourceBundle configBundle = (PropertyResourceBundle)this.configBundles_.get(subscriber.getName());
    for (IFMEProperty property : subscriber.getPropertyAccessor().getAllPropertyObjects("FMESUBSCRIBERSCHEMA"))
    {
      try {
        String value = configBundle.getString(property.getName() + "-" + "gui_label");
        property.setAttribute("gui_label", value);
      } catch (MissingResourceException e) {
        // no label override configured; keep the stored one
      }
      // Only a gui_config containing a comma is passed to overwriteGuiConfig with the property
      // name and bundle. Any other gui_config is left unchanged.
      if (property.getAllAttributeNames().contains("gui_config")) {
        String guiConfig = property.getAttribute("gui_config");
        if (guiConfig.contains(",")) {
          property.setAttribute("gui_config", FMEResourceUtil.overwriteGuiConfig(guiConfig, property.getName(), configBundle));
        }
      }
    }
  }

  /**
   * Reads the key "<topic>-DESCRIPTION" and returns null when it is absent. The caller has already
   * checked that the bundle is non-null.
   */
  private String getTopicDescriptionFromConfig(String topicName) {
    try {
      return this.notificationConfigBundle_.getString(topicName + "-" + "DESCRIPTION");
    }
    catch (MissingResourceException e) {
    }
    return null;
  }

  /**
   * Two independent lookups: for subscription "alerts" it reads "alerts-EMAIL_TEMPLATE" and
   * "alerts-EMAIL_SUBJECT". Each value found is set under FMESUBSCRIBERDATA, and a missing key
   * leaves that property untouched without affecting the other.
   */
  private void overwriteSubscriptionProperties(IFMESubscription subscription)
  {
    try
    {
      String value = this.notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_TEMPLATE");
      subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "EMAIL_TEMPLATE", value);
    }
    catch (MissingResourceException e)
    {
      // no template override configured
    }
    try {
      String value = this.notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_SUBJECT");
      subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "EMAIL_SUBJECT", value);
    }
    catch (MissingResourceException e)
    {
      // no subject override configured
    }
  }
}
