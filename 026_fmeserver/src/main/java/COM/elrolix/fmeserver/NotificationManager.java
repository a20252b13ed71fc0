/*
 * Manages notification topics, subscriptions and subscribers stored through db_, plus the files
 * attached to subscriptions. Most public operations wrap their database work in a Transaction
 * passed to the inherited execute method, open one ResultSet per lookup and close it with
 * try-with-resources. init sets up the subscription file system, the key accessor used to encrypt
 * password properties, and optional resource bundles whose entries replace stored topic
 * descriptions, subscription email settings and subscriber labels when objects are read back, so
 * calls touching any of these depend on init having run. A subscription links to one subscriber,
 * whose schema decides which property values are encrypted on write, and to topics in three roles
 * encoded by TopicType.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.notification.FMESubscriber;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase.Transaction;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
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
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields db_, msgLogger_ and resBundle_ and the methods execute, isPermittedToShare and
 * isShareable are not declared here and come from the base class or its supertypes; the
 * implemented constant interfaces let their constants be used unqualified.
 */
public class NotificationManager extends FMEServerManagerBase implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants, INotificationManager {

    /**
     * Stores and deletes files attached to subscriptions under the directory named by
     * NOTIFIER_SUBSCRIPTION_HOME; null until init reaches that step.
     */
    private SubscriptionFileSystem subscriptionFileSys_ = null;
    /**
     * Supplies the AES key for subscription properties whose subscriber schema marks them as
     * PASSWORD; refreshEncryptionKey reloads it.
     */
    private IFMEEncryptionKeyAccessor keyAccessor_ = null;
    /**
     * Subscriber bundles keyed by subscriber name; a subscriber whose name is a key gets its
     * schema labels and gui_config rewritten on read. Set by init, and getSubscriberHelper calls
     * containsKey on it, so it must not be null when subscribers are read.
     */
    private Map<String, PropertyResourceBundle> configBundles_ = null;
    /**
     * Optional bundle of topic descriptions and per-subscription email template and subject; null
     * when no such configuration is found, which turns all those overrides off.
     */
    private PropertyResourceBundle notificationConfigBundle_ = null;

    /**
     * Role of a topic within a subscription, stored as a numeric code in each subscription-topic
     * row: 0 for assigned, 1 for notify on success, 2 for notify on failure. Reads compare stored
     * codes against these values, so changing a code would misfile existing rows.
     */
    public enum TopicType {
        ASSIGNED(0L),
        SUCCESS(1L),
        FAILURE(2L);
        
        private final long topictype_;
        
        private TopicType(long topictype) {
            topictype_ = topictype;
        }
        
        public long getTopicType() {
            return topictype_;
        }
        
    }
    

    /**
     * Only hands the collaborators to the base class; file, encryption and bundle work needs init
     * to be called afterwards.
     */
    public NotificationManager(FMEServerDBAccess db, IFMEAuthorizationProvider authorizationProvider, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
    }

    /**
     * Returns false instead of throwing when the base init fails, when NOTIFIER_SUBSCRIPTION_HOME
     * is absent, or when an FMEEncryptionException or FMEServerException is raised; other
     * exceptions propagate. Fields assigned before a failing step keep their values, so a false
     * result can leave some of them set.
     */
    public boolean init(Properties configProperties, String resourcePath) {
        try {
            // A failed base init returns here before any notification-specific state is created.
            if (!super.init(configProperties)) {
                return false;
            }

            String subscriptionHome = configProperties.getProperty("NOTIFIER_SUBSCRIPTION_HOME");
            // The subscription home is required to root the attachment file system, so init logs
            // the missing key by name and stops.
            if (subscriptionHome == null) {
                msgLogger_.error(401805, new Object[]{"NOTIFIER_SUBSCRIPTION_HOME"});
                return false;
            }

            // Set up filesystem for file attachments
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(
                    new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            // The channel helper is initialized before the file system that holds it is
            // constructed and initialized.
            channelHelper.init(null, null);
            subscriptionFileSys_ = new SubscriptionFileSystem(resBundle_, msgLogger_, channelHelper, subscriptionHome);
            subscriptionFileSys_.init(null);

            // Reads its key location from the same configuration properties; an
            // FMEEncryptionException here makes init return false.
            keyAccessor_ = new FMEEncryptionKeyAccessorFile(configProperties);

            // Loads the subscriber bundles for the current locale from the resource path; the
            // map's keys are later matched against subscriber names, and the found names are
            // logged when any exist.
            configBundles_ = FMEResourceUtil.getConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath(), "subscribers"); //$NON-NLS-1$
            if (!configBundles_.isEmpty()) {
                msgLogger_.inform(407082, new Object[] {configBundles_.keySet()});
            }
            
            // If this file configuration exists in the resources directory, the properties will be used in place of the default configurations. 
            notificationConfigBundle_ = FMEResourceUtil.getNotificationConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath()); 
            // A null bundle is a normal outcome; the topic description and email overrides are
            // then skipped wherever notificationConfigBundle_ is tested.
            if(notificationConfigBundle_ != null) {
                msgLogger_.inform(407083, new Object[] {});
            }

            return true;
        } catch (FMEEncryptionException | FMEServerException e) {
            msgLogger_.error(e.getMessage());
            return false;
        }
    }
    
    /**
     * Builds a topic from a row whose columns 2, 3 and 4 hold name, description and owner. When
     * the notification bundle is loaded and has a key formed from the name plus "-DESCRIPTION",
     * that text replaces the stored description, so a topic named ALERTS would show the value of
     * ALERTS-DESCRIPTION. The shareable flag comes from the caller's identity, the owner and the
     * share permission computed by the caller.
     */
    private IFMETopic getTopicHelper(ResultSet rs, final IFMEIdentity identity, final boolean isPermittedToShare) throws SQLException {
        String name = rs.getString(2);
        String description = rs.getString(3);
        String owner = rs.getString(4);
        if(notificationConfigBundle_ != null ) { 
            String overwriteDescription = getTopicDescriptionFromConfig(name);
            if(overwriteDescription != null) {
                description = overwriteDescription;
            }
        }
        return new FMETopic(name, description, owner, isShareable(identity, owner, isPermittedToShare));
    }


    /**
     * Reads the count of topics visible to userName from the single row of the count query; an
     * empty result is treated as an error, not as zero.
     */
    @Override 
    public long getNumTopics(final String userName) throws FMEServerException {
        return execute(new Transaction<Long>() {
            @Override
            public Long execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getNumTopics(userName);
                // This try form closes an already declared, effectively final ResultSet; rs is
                // closed even when the exception below is thrown.
                try (rs) {
                    if(rs.next()) {
                        return Long.valueOf(rs.getLong(1));
                    }
                        else {
                        throw new FMEServerException(resBundle_.getMessage(407033, new Object[]{}));
                    }
                }
            }
        });
    }    
    
    /**
     * Same single-row rule as getNumTopics, counting only topics owned by userName.
     */
    @Override
    public long getNumTopicsOwned(final String userName) throws FMEServerException {
        return execute(new Transaction<Long>() {
            @Override
            public Long execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getNumTopicsByOwner(userName);
                try (rs) {
                    if(rs.next()) {
                         return Long.valueOf(rs.getLong(1));
                    }
                        else {
                         throw new FMEServerException(resBundle_.getMessage(407033, new Object[]{}));
                    }
                }
            }
        });
    }
    
    /**
     * Returns one page of the topics available to the identity, passing startIndex and numResults
     * through to the query for paging. The share permission is checked once before the loop and
     * reused for every row instead of being queried per topic.
     */
    @Override
    public List<IFMETopic> getTopics(final IFMEIdentity identity, final long startIndex, final long numResults) throws FMEServerException, FMEServerAuthorizationException {
        return execute(new Transaction<List<IFMETopic>>() {
            @Override
            public List<IFMETopic> execute() throws SQLException, FMEServerException {
                boolean isPermittedToShare = isPermittedToShare(identity);
                List<IFMETopic> topics = new ArrayList<IFMETopic>();
                ResultSet rs = db_.getTopics(identity.getID(), startIndex, numResults);
                try (rs) {
                    while(rs.next())
                    {
                        IFMETopic fmeTopic = getTopicHelper(rs, identity, isPermittedToShare);
                        topics.add(fmeTopic);
                    }
                    return topics;
                }
            }
        });
    }
    
    /**
     * Filters by owner userName, while shareability is still judged against identity, not against
     * userName.
     */
    @Override
    public List<IFMETopic> getTopicsOwned(final IFMEIdentity identity, final String userName, final long startIndex, final long numResults) throws FMEServerException, FMEServerAuthorizationException {
        return execute(new Transaction<List<IFMETopic>>() {
            @Override
            public List<IFMETopic> execute() throws SQLException, FMEServerException {
                boolean isPermittedToShare = isPermittedToShare(identity);
                List<IFMETopic> topics = new ArrayList<IFMETopic>();
                ResultSet rs = db_.getTopicsByOwner(userName, startIndex, numResults);
                try (rs) { 
                    while (rs.next()) {
                            topics.add(getTopicHelper(rs, identity, isPermittedToShare));
                    }
                    return topics;
                }
            }
        });
    }

    /**
     * Unlike topicExists, a missing topic raises a NOT_FOUND exception whose message names it.
     */
    @Override
    public IFMETopic getTopic(final IFMEIdentity identity, final String name) throws FMEServerException {
        return execute(new Transaction<IFMETopic>() {
            @Override
            public IFMETopic execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getTopicByName(name);
                try (rs) { 
                    if(rs.next()) {
                        return getTopicHelper(rs, identity, isPermittedToShare(identity));
                    }
                    else {
                        throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(407035, new Object[]{name}));
                    }
                }
            }
        });
    }

    /**
     * Any row from the ID lookup counts as existing; the ResultSet is closed before the flag is
     * returned.
     */
    @Override
    public boolean topicExists(final String name) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                boolean exists = false;
                ResultSet rs = db_.getTopicIDByName(name);
                try(rs) {
                    if(rs.next()) {
                        exists = true;
                    }
                }
                return exists;
            }
        });
    }
    

    /**
     * Creates a topic and grants its owner permissions on it. The name is checked for legality
     * first, then against existing topics so a duplicate is rejected as CONFLICT before anything
     * is written; only then are the topic row and the security resource inserted, in that order.
     */
    @Override
    public String addTopic(final String owner, final IFMETopic topic) throws FMEServerException {
      return execute(new Transaction<String>() {
        @Override
        public String execute() throws SQLException, FMEServerException {
          String topicName = topic.getName();
          if (!(FMEServerUtils.isLegalName(topicName))) {
            // The character list only goes into the message for display; the actual test is
            // FMEServerUtils.isLegalName.
            throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
              resBundle_.getMessage(403479, new Object[] {topicName, "\\/:*?\"<>|&='+%#"}));
          }
          ResultSet rs = db_.getTopicIDByName(topicName);
          try(rs) {
            if(rs.next()) {
              throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(407080, new Object[]{topicName}));
            }
          }
          String description = topic.getDescription();
          db_.insertTopic(topicName, description);
          // Registers the topic name as a resource of type Topics owned by owner, with an empty
          // array as the last argument; removeTopic removes it by the same name.
          FMEAuthorizationHelper.addSecurityPermissions(db_, "Topics", topicName, topicName, topicName, owner, new String[0]);  
          return topicName;
        }
      });
    }

    /**
     * The row is found by name and updated by ID with that same name, so only the description can
     * change through this method. A false update result becomes an exception rather than a false
     * return.
     */
    @Override
    public String updateTopic(final IFMETopic topic) throws FMEServerException {
        return execute(new Transaction<String>() {
            @Override
            public String execute() throws SQLException, FMEServerException {
                String name = topic.getName();
                long topicID;
                ResultSet rs = db_.getTopicIDByName(name);
                try(rs) {
                    if(rs.next()) {
                        topicID = rs.getLong(1);
                    }
                    else {
                        throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(407035, new Object[]{name}));
                    }
                }
                boolean updated = db_.updateTopicByID(topicID, name, topic.getDescription());
                if (updated) {
                    return name;
                }
                else {
                    throw new FMEServerException(resBundle_.getMessage(407036, new Object[]{name}));
                }
            }
        });
    }

    /**
     * The permission resource is removed whether or not a topic row was deleted, and the returned
     * flag reports only the row deletion.
     */
    @Override
    public boolean removeTopic(final String name) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                boolean deleted = db_.deleteTopicByName(name);
                db_.removeApplicationResourceByName("Topics", name);
                return deleted;
            }
        });
    }
    
    /**
     * Same existence pattern as topicExists, applied to subscription names.
     */
    @Override
    public boolean subscriptionExists(final String name) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                boolean exists = false;
                ResultSet rs = db_.getSubscriptionIDByName(name);
                try(rs) {
                    if(rs.next()) {
                        exists = true;
                    }
                }
                return exists;
            }
        });
    }
    
    /**
     * Pages over subscriptions visible to the identity; each row is expanded by
     * getSubscriptionHelper, which runs three more queries per subscription for its subscriber
     * name, topics and properties.
     */
    @Override
    public List<IFMESubscription> getSubscriptions(final IFMEIdentity identity, final long startIndex, final long numResults) throws FMEServerException, FMEServerAuthorizationException {
        return execute(new Transaction<List<IFMESubscription>>() {
            @Override
            public List<IFMESubscription> execute() throws SQLException, FMEServerException {
                boolean isPermittedToShare = isPermittedToShare(identity);
                List<IFMESubscription> subscriptions = new ArrayList<IFMESubscription>();
                ResultSet rs = db_.getSubscriptions(identity.getID(), startIndex, numResults);
                try (rs) { 
                    while(rs.next())
                        {
                            subscriptions.add(getSubscriptionHelper(rs, identity, isPermittedToShare));
                        }
                    return subscriptions;
                }
            }

        });
    }
    
    /**
     * Owner-filtered variant; as with topics, shareability is still judged against identity rather
     * than userName.
     */
    @Override
    public List<IFMESubscription> getSubscriptionsOwned(final IFMEIdentity identity, final String userName, final long startIndex, final long numResults) throws FMEServerException, FMEServerAuthorizationException {
        return execute(new Transaction<List<IFMESubscription>>() {
            @Override
            public List<IFMESubscription> execute() throws SQLException, FMEServerException {
                boolean isPermittedToShare = isPermittedToShare(identity);
                List<IFMESubscription> subscriptions = new ArrayList<IFMESubscription>();
                ResultSet rs = db_.getSubscriptionsByOwner(userName, startIndex, numResults);
                try (rs) {
                    while (rs.next()) {
                        subscriptions.add(getSubscriptionHelper(rs, identity, isPermittedToShare));
                    }
                    return subscriptions;
                }
            }
        });
    }
    
    /**
     * Counts subscriptions owned by userName; a missing count row is an error rather than zero.
     */
    @Override
    public long getNumSubscriptionsOwned(final String userName) throws FMEServerException {
        return execute(new Transaction<Long>() {
            @Override
            public Long execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getNumSubscriptionsByOwner(userName);
                try (rs) {
                    if(rs.next()) {
                        return Long.valueOf(rs.getLong(1));
                    }
                    else {
                        throw new FMEServerException(resBundle_.getMessage(407043, new Object[]{}));
                    }
                }
            }
        });
    }

    /**
     * Rebuilds a full subscription from a row whose columns 1 to 4 are subscription ID, subscriber
     * ID, name and owner. It resolves the subscriber's name, sorts linked topics into assigned,
     * success and failure lists by their stored TopicType code, loads stored properties and
     * finally applies bundle overrides. rs must already sit on the row; the helper runs its own
     * queries and never advances rs.
     */
    private IFMESubscription getSubscriptionHelper(ResultSet rs, final IFMEIdentity identity, final boolean isPermittedToShare) throws FMEServerException, SQLException {
        long subscriptionID = rs.getLong(1);
        long subscriberID = rs.getLong(2);
        String name = rs.getString(3);
        String owner = rs.getString(4);

        String subscriberName;

        // A subscription whose subscriber row cannot be found is not rebuilt; a missing name
        // throws rather than yielding a null subscriber.
        ResultSet rsSubscriber = db_.getSubscriberNameByID(subscriberID);
        try (rsSubscriber) {
            if (rsSubscriber.next()) {
                subscriberName = rsSubscriber.getString(1);
            } else {
                throw new FMEServerException(resBundle_.getMessage(407042, new Object[]{}));
            }
        }
        
        List<String> assignedTopics = new ArrayList<String>();
        List<String> successTopics = new ArrayList<String>();
        List<String> failureTopics = new ArrayList<String>();
        ResultSet rsTopics = db_.getTopicsBySubscriptionID(subscriptionID);
        try (rsTopics) {
            // Each row carries a topic name and role code; a code other than 0, 1 or 2 matches no
            // branch and that topic is left out of all three lists.
            while(rsTopics.next()) {
                String topicName = rsTopics.getString(1);
                long type = rsTopics.getLong(2);
                if(TopicType.ASSIGNED.getTopicType() == type) {
                    assignedTopics.add(topicName);
                }
                else if (TopicType.SUCCESS.getTopicType() == type) {
                    successTopics.add(topicName);
                }
                else if (TopicType.FAILURE.getTopicType() == type) {
                    failureTopics.add(topicName);
                }
            }
        }

        // Properties are added after construction through the accessor, cast to the concrete
        // FMEPropertyAccessor so property objects can be set directly; a different accessor
        // implementation would fail the cast with ClassCastException.
        IFMESubscription config = new FMESubscription(name, subscriberName, assignedTopics, successTopics, failureTopics, owner, isShareable(identity, owner, isPermittedToShare));
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) config.getPropertyAccessor();
        ResultSet rsSubscriptionProps = db_.getSubscriptionPropsByID(subscriptionID);
        try (rsSubscriptionProps) {
            while (rsSubscriptionProps.next()) {
                // Columns 2 to 5 of each property row go straight into the FMEProperty
                // constructor; column 1 is not read.
                FMEProperty property = new FMEProperty(rsSubscriptionProps.getString(2), rsSubscriptionProps.getString(3), rsSubscriptionProps.getString(4), rsSubscriptionProps.getString(5));
                propAccessor.setProperty(property);
            }
        }

        // Overrides are applied last so they replace the stored EMAIL_TEMPLATE and EMAIL_SUBJECT
        // values in the returned object only; nothing is written back to the database.
        if( notificationConfigBundle_ != null ) {
            overwriteSubscriptionProperties(config);
        }

        return config;
    }
    
    /**
     * Counts subscriptions visible to userName with the same single-row rule as getNumTopics.
     */
    @Override
    public long getNumSubscriptions(final String userName) throws FMEServerException {
        return execute(new Transaction<Long>() {
            @Override
            public Long execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getNumSubscriptions(userName);
                try (rs) {
                    if(rs.next()) {
                        return Long.valueOf(rs.getLong(1));
                    }
                    else {
                        throw new FMEServerException(resBundle_.getMessage(407043, new Object[]{}));
                    }
                }
            }
        });
    }


    /**
     * A missing subscription raises NOT_FOUND; unlike getTopic, the message is given no name
     * argument.
     */
    @Override
    public IFMESubscription getSubscription(final IFMEIdentity identity, final String name) throws FMEServerException {
        return execute(new Transaction<IFMESubscription>() {
            @Override
            public IFMESubscription execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getSubscriptionByName(name);
                try (rs) { 
                    if(rs.next()) {
                        return getSubscriptionHelper(rs, identity, isPermittedToShare(identity));
                    }
                    else {
                        throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(407042, new Object[]{}));
                    }
                }
            }
        });
    }

    /**
     * Creates a subscription for an existing subscriber, then writes its properties, optionally
     * its topic links, and the owner's permissions. The subscriber is fetched before the
     * transaction so its schema can decide encryption; getSubscriber returns null for an unknown
     * name, and in that case the ID lookup inside throws UNPROCESSABLE_REQUEST before any property
     * is examined.
     */
    @Override
    public String addSubscription(final String owner, final IFMESubscription subscription, final boolean addTopicRegistrations) throws FMEServerException {
        final String subscriberName = subscription.getSubscriberName();
        final IFMESubscriber subscriber = getSubscriber(subscriberName);
        
        return execute(new Transaction<String>() {
            @Override
            public String execute() throws SQLException, FMEServerException {
                long subscriberID;
                
                ResultSet rsSubscriberID = db_.getSubscriberIDByName(subscriberName);
                try(rsSubscriberID) {
                    if(rsSubscriberID.next()) {
                        subscriberID = rsSubscriberID.getLong(1);
                    }
                    else {
                        throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(407054, new Object[]{}));
                    }
                }
                
                // The name check comes after the subscriber check, so a request with both an
                // unknown subscriber and an illegal name reports the subscriber.
                String subscriptionName = subscription.getName();
                if(!(FMEServerUtils.isLegalName(subscriptionName))) {
                    throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(403479, new Object[]{subscriptionName, "\\/:*?\"<>|&='+%#"}));
                }
                
                ResultSet rsSubscriptionID = db_.getSubscriptionIDByName(subscriptionName);
                try (rsSubscriptionID) { 
                    if(rsSubscriptionID.next()) {
                        throw new FMEServerException(FMEServerExceptionType.CONFLICT, resBundle_.getMessage(407081, new Object[]{subscriptionName}));
                    }
                }
                // The new row's ID is read back right after the insert and keys every property and
                // topic row written below.
                db_.insertSubscription(subscriberID, subscriptionName);
                long subscriptionID = db_.getSubscriptionLastInsertID();
    
                // Each property in each category becomes one row holding the category, the name,
                // the value (encrypted when the rules below apply) and its attributes serialized
                // as XML.
                IFMEPropertyAccessor propAccessor = subscription.getPropertyAccessor();
                ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
                for (String propCategory : servicePropCategories) {
                    ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(propCategory);
                    for (IFMEProperty property : serviceProps) {
                        Map<String, String> attribs = new HashMap<String, String>();
                        ArrayList<String> attribNames = property.getAllAttributeNames();
                        for (String propName : attribNames) {
                            String propValue = property.getAttribute(propName);
                            attribs.put(propName, propValue);
                        }
                        String propertyValue = property.getValue();
                        try {
                            // Encryption choice, in order: a property whose FMESUBSCRIBERSCHEMA
                            // entry in the subscriber has gui_type PASSWORD is AES-encrypted with
                            // keyAccessor_; otherwise a property in category FMEPUBPARAMDATA whose
                            // name contains PASSWORD in any case, such as dbPassword, goes through
                            // FMEEncryption.encryptPassword; anything else is stored as given.
                            String guiType = getGuiType(subscriber, property.getName());
                            if (guiType != null && guiType.equals("PASSWORD")) {
                                propertyValue = FMEEncryptionUtils.AESencryptData(property.getValue(), keyAccessor_);
                            } else if(propCategory.equals("FMEPUBPARAMDATA") && property.getName().toUpperCase().contains("PASSWORD")) {
                                propertyValue = FMEEncryption.encryptPassword(property.getValue());
                            }
                            
                        }
                        catch(FMEServerException e) {
                            // On FMEServerException the warning is logged and the exception is
                            // rethrown, so a password property is never written unencrypted.
                            msgLogger_.warn(407079, new Object[]{property.getName(), subscriptionName, e.getMessage()});
                            throw e;
                        }
                        db_.insertSubscriptionProp(subscriptionID, propCategory, property.getName(), propertyValue, FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
                
                // With registrations off the subscription is stored without topic links, which the
                // add...Topic methods can add later. Each list is resolved name by name, and the
                // first unknown topic throws after the earlier links have already been inserted.
                if(addTopicRegistrations == true) {
                    List<String> assignedTopics = subscription.getAssignedTopics();
                    insertSubscriptionTopicHelper(subscriptionID, assignedTopics, TopicType.ASSIGNED);
                    List<String> successTopics = subscription.getTopicsToNotifyOnSuccess();
                    insertSubscriptionTopicHelper(subscriptionID, successTopics, TopicType.SUCCESS);
                    List<String> failureTopics = subscription.getTopicsToNotifyOnFailure();
                    insertSubscriptionTopicHelper(subscriptionID, failureTopics, TopicType.FAILURE);
                }
                // Permissions are granted last, once every earlier step has succeeded, with the
                // subscription name as the resource under Subscriptions.
                FMEAuthorizationHelper.addSecurityPermissions(db_, "Subscriptions", subscriptionName, subscriptionName, subscriptionName, owner, new String[0]);  
                return subscriptionName;
            }
        });
    }

    /**
     * Replaces a subscription's subscriber link and all its properties, and all its topic links
     * when updateTopicRegistrations is true. Properties are deleted and reinserted rather than
     * merged, so a property absent from the passed object is dropped. The result of
     * updateSubscriptionByID is examined only at the end, after properties and topics have been
     * rewritten.
     */
    @Override
    public String updateSubscription(final IFMESubscription subscription, final boolean updateTopicRegistrations) throws FMEServerException {
        final String subscriberName = subscription.getSubscriberName();
        final IFMESubscriber subscriber = getSubscriber(subscriberName);
        
        return execute(new Transaction<String>() {
            @Override
            public String execute() throws SQLException, FMEServerException {
                long subscriberID;
                
                // rsSubscriberID stays open for the whole update because the remaining work sits
                // inside its try block; an unknown subscriber ends in the UNPROCESSABLE_REQUEST
                // branch at the bottom.
                ResultSet rsSubscriberID = db_.getSubscriberIDByName(subscriberName);
                try (rsSubscriberID) {
                if(rsSubscriberID.next()) {
                    subscriberID = rsSubscriberID.getLong(1);
                    
                    String name = subscription.getName();
                    
                    long subscriptionID;
                    
                    ResultSet rsSubscriptionID = db_.getSubscriptionIDByName(name);
                    try (rsSubscriptionID) { 
                        if (rsSubscriptionID.next()) {
                            subscriptionID = rsSubscriptionID.getLong(1);
                        } else {
                            throw new FMEServerException(FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(407042, new Object[]{}));
                        }
                    }
                    // The name used for the lookup is passed unchanged, so the update can move the
                    // subscription to another subscriber but cannot rename it.
                    boolean updated = db_.updateSubscriptionByID(subscriptionID, subscriberID, name);
                    db_.deleteSubscriptionPropsByID(subscriptionID);
        
                    IFMEPropertyAccessor propAccessor = subscription.getPropertyAccessor();
                    ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
                    for (String propCategory : servicePropCategories) {
                        ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(propCategory);
                        for (IFMEProperty property : serviceProps) {
                            Map<String, String> attribs = new HashMap<String, String>();
                            ArrayList<String> attribNames = property.getAllAttributeNames();
                            for (String propName : attribNames) {
                                String propValue = property.getAttribute(propName);
                                attribs.put(propName, propValue);
                            }
                            String propertyValue = property.getValue();
                            try {
                                // Same encryption rules as addSubscription; a failure is logged
                                // with the subscription name and rethrown so the value is not
                                // stored in plain form.
                                String guiType = getGuiType(subscriber, property.getName());
                                if (guiType != null && guiType.equals("PASSWORD")) {
                                    propertyValue = FMEEncryptionUtils.AESencryptData(property.getValue(), keyAccessor_);
                                } else if(propCategory.equals("FMEPUBPARAMDATA") && property.getName().toUpperCase().contains("PASSWORD")) {
                                    propertyValue = FMEEncryption.encryptPassword(property.getValue());
                                }
                                
                            }
                            catch(FMEServerException e) {
                                msgLogger_.warn(407079, new Object[]{property.getName(), name, e.getMessage()});
                                throw e;
                            }
                            db_.insertSubscriptionProp(subscriptionID, propCategory, property.getName(), propertyValue, FMEProperty.encodeAttribsAsXML(attribs));
                        }
                    }
                    
                    if(updateTopicRegistrations == true) {
                        // Existing links of all three roles are cleared before the new lists are
                        // inserted, so the stored links end up matching the passed lists unless an
                        // unknown topic name throws partway.
                        db_.deleteSubscriptionTopicsByID(subscriptionID);

                        List<String> assignedTopics = subscription.getAssignedTopics();
                        insertSubscriptionTopicHelper(subscriptionID, assignedTopics, TopicType.ASSIGNED);
                        List<String> successTopics = subscription.getTopicsToNotifyOnSuccess();
                        insertSubscriptionTopicHelper(subscriptionID, successTopics, TopicType.SUCCESS);
                        List<String> failureTopics = subscription.getTopicsToNotifyOnFailure();
                        insertSubscriptionTopicHelper(subscriptionID, failureTopics, TopicType.FAILURE);
                    }
                    
                    if (updated) {
                        return name;
                    }
                    else {
                        throw new FMEServerException(resBundle_.getMessage(407046, new Object[]{name}));
                    }
                }
                else {
                    throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,  resBundle_.getMessage(407054, new Object[]{}));
                }
                }
            }
        });
    }
    
    /**
     * The three ...TopicExists methods differ only in the TopicType they pass; each throws when
     * the subscription or the topic itself is missing instead of returning false.
     */
    @Override
    public boolean subscriptionAssignedTopicExists(final String subscriptionName, final String topicName) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                return subscriptionTopicExists(subscriptionName, topicName, TopicType.ASSIGNED);
            }
        });
    }
    
    @Override
    public boolean subscriptionSuccessTopicExists(final String subscriptionName, final String topicName) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                return subscriptionTopicExists(subscriptionName, topicName, TopicType.SUCCESS);
            }
        });
    }
    
    @Override
    public boolean subscriptionFailureTopicExists(final String subscriptionName, final String topicName) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                return subscriptionTopicExists(subscriptionName, topicName, TopicType.FAILURE);
            }
        });
    }
    
    /**
     * Resolves both names to IDs, then looks for a link row with the given role code; an ASSIGNED
     * check, for example, queries with code 0, so a link of another role between the same pair
     * does not count.
     */
    private boolean subscriptionTopicExists(final String subscriptionName, final String topicName, final TopicType topicType) throws FMEServerException, SQLException {
        boolean exists = false;
        long configID;
        long topicID;
        
        ResultSet rsConfigID = db_.getSubscriptionIDByName(subscriptionName);
        try(rsConfigID) {
            if(rsConfigID.next()) {
                configID = rsConfigID.getLong(1);
            }
            else {
                throw new FMEServerException(resBundle_.getMessage(407042, new Object[]{}));
            }
        }
        
        ResultSet rsTopicID = db_.getTopicIDByName(topicName);
        try(rsTopicID) {
            if(rsTopicID.next()) {
                topicID = rsTopicID.getLong(1);
            }
            else {
                throw new FMEServerException(resBundle_.getMessage(407035, new Object[]{topicName}));
            }
        }
        
        ResultSet rs = db_.getSubscriptionTopic(configID, topicID, topicType.getTopicType());
        try(rs) {
            if(rs.next()) {
                exists = true;
            }
        }
        return exists;
    }
    
    /**
     * The three add...Topic methods each run addSubscriptionTopic in its own transaction with
     * their TopicType.
     */
    @Override
    public void addSubscriptionAssignedTopic(final String subscriptionName, final String topicName) throws FMEServerException {
        execute(new Transaction<Void>() {
            @Override
            public Void execute() throws SQLException, FMEServerException {
                addSubscriptionTopic(subscriptionName, topicName, TopicType.ASSIGNED);
                return null;
            }
        });
    }
    

    @Override
    public void addSubscriptionSuccessTopic(final String subscriptionName, final String topicName) throws FMEServerException {
        execute(new Transaction<Void>() {
            @Override
            public Void execute() throws SQLException, FMEServerException {
                addSubscriptionTopic(subscriptionName, topicName, TopicType.SUCCESS);
                return null;
            }
        });
    }
    
    @Override
    public void addSubscriptionFailureTopic(final String subscriptionName, final String topicName) throws FMEServerException {
        execute(new Transaction<Void>() {
            @Override
            public Void execute() throws SQLException, FMEServerException {
                addSubscriptionTopic(subscriptionName, topicName, TopicType.FAILURE);
                return null;
            }
        });
        
    }
    
    /**
     * Resolves the subscription and topic names to IDs, throwing if either is unknown, and inserts
     * one link row with the role code. No check for an identical existing link is made here, so
     * whether a duplicate is accepted depends on the database layer.
     */
    private void addSubscriptionTopic(final String subscriptionName, final String topicName, final TopicType topicType) throws FMEServerException, SQLException {
        long configID;
        long topicID;
        
        ResultSet rsConfigID = db_.getSubscriptionIDByName(subscriptionName);
        try(rsConfigID) {
            if(rsConfigID.next()) {
                configID = rsConfigID.getLong(1);
            }
            else {
                throw new FMEServerException(resBundle_.getMessage(407042, new Object[]{}));
            }
        }
        
        ResultSet rsTopicID = db_.getTopicIDByName(topicName);
        try(rsTopicID) {
            if(rsTopicID.next()) {
                topicID = rsTopicID.getLong(1);
            }
            else {
                throw new FMEServerException(resBundle_.getMessage(407035, new Object[]{topicName}));
            }
        }
        
        db_.insertSubscriptionTopic(configID, topicID, topicType.getTopicType());
    }

    /**
     * Attachment files are deleted first, then the subscription row, then its permission resource;
     * file deletion runs even when no subscription row exists, and the returned flag reflects only
     * the row deletion.
     */
    @Override
    public boolean removeSubscription(final String name) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                removeAllSubscriptionPropertyDataFiles(name);
                boolean deleted = db_.deleteSubscriptionByName(name);
                db_.removeApplicationResourceByName("Subscriptions", name);
                return deleted;
            }
        });
    }
    
    @Override
    public boolean subscriberExists(final String name) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                boolean exists = false;
                ResultSet rs = db_.getSubscriberIDByName(name);
                try(rs) {
                    if(rs.next()) {
                        exists = true;
                    }
                }
                return exists;
            }
        });
    }
    
    /**
     * Pages over all subscribers; unlike topics and subscriptions, no identity filter or sharing
     * flag is involved.
     */
    @Override
    public List<IFMESubscriber> getSubscribers(final long startIndex, final long numResults) throws FMEServerException {
        return execute(new Transaction<List<IFMESubscriber>>() {
            @Override
            public List<IFMESubscriber> execute() throws SQLException, FMEServerException {
                List<IFMESubscriber> subscribers = new ArrayList<IFMESubscriber>();
                ResultSet rs = db_.getSubscribers(startIndex, numResults);
                try (rs) {
                    while(rs.next()) {
                        subscribers.add(getSubscriberHelper(rs));
                    }
                }
                return subscribers;
            }
        });
    }

    /**
     * Builds a subscriber from a row whose columns 1 to 3 are ID, name and display name, loads its
     * stored properties and, when configBundles_ has an entry for the name, rewrites its schema
     * labels. The rewrite runs after loading, so it acts on the stored properties; rs itself is
     * not advanced.
     */
    private IFMESubscriber getSubscriberHelper(ResultSet rs) throws SQLException {
        long subscriberID = rs.getLong(1);
        String name = rs.getString(2);
        String displayName = rs.getString(3);

        boolean hasBundle = configBundles_.containsKey(name);

        IFMESubscriber subscriber = new FMESubscriber(name, displayName);
        FMEPropertyAccessor propAccessor = (FMEPropertyAccessor) subscriber.getPropertyAccessor();
        ResultSet rsSubscriberProps = db_.getSubscriberPropsByID(subscriberID);
        try (rsSubscriberProps) {
            while (rsSubscriberProps.next()) {
                FMEProperty property = new FMEProperty(rsSubscriberProps.getString(2), rsSubscriberProps.getString(3), rsSubscriberProps.getString(4), rsSubscriberProps.getString(5));
                propAccessor.setProperty(property);
            }
        }

        if (hasBundle) {
            overwriteSubscriberProperties(subscriber);
        }

        return subscriber;
    }

    /**
     * Counts all subscribers; an empty count result is an error. getAllSubscriberConfigs uses this
     * count as its page size.
     */
    @Override
    public long getNumSubscribers() throws FMEServerException {
        return execute(new Transaction<Long>() {
            @Override
            public Long execute() throws SQLException, FMEServerException {
                ResultSet rs = db_.getNumSubscribers();
                try (rs) {
                    if(rs.next()) {
                        return Long.valueOf(rs.getLong(1));
                    }
                    else {
                        throw new FMEServerException(resBundle_.getMessage(407051, new Object[]{}));
                    }
                }
            }
        });
    }
    
    /**
     * Returns null instead of throwing when no subscriber has this name; addSubscription and
     * updateSubscription call it before their own transactions.
     */
    @Override
    public IFMESubscriber getSubscriber(final String name) throws FMEServerException {
        return execute(new Transaction<IFMESubscriber>() {
            @Override
            public IFMESubscriber execute() throws SQLException, FMEServerException {
                IFMESubscriber fmeSubscriber = null;
                ResultSet rs = db_.getSubscriberByName(name);
                try (rs) { 
                    if(rs.next()) {
                        fmeSubscriber = getSubscriberHelper(rs);
                    }
                    return fmeSubscriber;
                }
            }
        });
    }
    


    /**
     * Inserts the subscriber and its properties with values stored as given; unlike subscriptions,
     * no name check, duplicate check or encryption happens here and no permission resource is
     * created.
     */
    @Override
    public String addSubscriber(final IFMESubscriber subscriber) throws FMEServerException {
        return execute(new Transaction<String>() {
            @Override
            public String execute() throws SQLException, FMEServerException {
                long subscriberID;
                String name = subscriber.getName();
                db_.insertSubscriber(name, subscriber.getDisplayName());
                subscriberID = db_.getSubscriberLastInsertID();
                
                IFMEPropertyAccessor propAccessor = subscriber.getPropertyAccessor();
                ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
                for (String propCategory : servicePropCategories) {
                    ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(propCategory);
                    for (IFMEProperty property : serviceProps) {
                        Map<String, String> attribs = new HashMap<String, String>();
                        ArrayList<String> attribNames = property.getAllAttributeNames();
                        for (String propName : attribNames) {
                            String propValue = property.getAttribute(propName);
                            attribs.put(propName, propValue);
                        }
                        db_.insertSubscriberProp(subscriberID, propCategory, property.getName(), property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
                
                return name;
            }
        });
        

    }

    /**
     * Finds the subscriber by name, updates its row by ID, then deletes and reinserts every
     * property so the stored set matches the passed object. A false update result throws only
     * after the properties have been replaced.
     */
    @Override
    public String updateSubscriber(final IFMESubscriber subscriber) throws FMEServerException {
        return execute(new Transaction<String>() {
            @Override
            public String execute() throws SQLException, FMEServerException {
                long subscriberID;
                String name = subscriber.getName();
                ResultSet rsSubscriberID = db_.getSubscriberIDByName(name);
                try (rsSubscriberID) { 
                    if (rsSubscriberID.next()) {
                        subscriberID = rsSubscriberID.getLong(1);
                    } else {
                        throw new FMEServerException(resBundle_.getMessage(407054, new Object[]{}));
                    }
                }
                
                boolean updated = db_.updateSubscriberByID(subscriberID, name, subscriber.getDisplayName());
                db_.deleteSubscriberPropsByID(subscriberID);
                IFMEPropertyAccessor propAccessor = subscriber.getPropertyAccessor();
                ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
                for (String propCategory : servicePropCategories) {
                    ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(propCategory);
                    for (IFMEProperty property : serviceProps) {
                        Map<String, String> attribs = new HashMap<String, String>();
                        ArrayList<String> attribNames = property.getAllAttributeNames();
                        for (String propName : attribNames) {
                            String propValue = property.getAttribute(propName);
                            attribs.put(propName, propValue);
                        }
                        db_.insertSubscriberProp(subscriberID, propCategory, property.getName(), property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
                if (updated) {
                    return name;
                }
                else {
                    throw new FMEServerException(resBundle_.getMessage(407055, new Object[]{name}));
                }
                
            }
        });
    }

    /**
     * Deletes only the subscriber row and reports whether one was removed; nothing else is cleaned
     * up here.
     */
    @Override
    public boolean removeSubscriber(final String name) throws FMEServerException {
        return execute(new Transaction<Boolean>() {
            @Override
            public Boolean execute() throws SQLException, FMEServerException {
                return db_.deleteSubscriberByName(name);
            }
        });
    }

    /**
     * Builds, for each subscriber, a config holding the subscriber and all its subscriptions,
     * keyed by subscriber name. The page size is the current subscriber count, fetched through a
     * nested execute call, so all subscribers are read in one page from index 0. Subscriptions are
     * rebuilt with a null identity and no share permission because no caller identity is involved.
     * Two subscribers with the same name would leave only the later one in the map.
     */
    @Override
    public Map<String, IFMESubscriberConfig> getAllSubscriberConfigs() throws FMEServerException {
        return execute(new Transaction<Map<String, IFMESubscriberConfig>>() {
            @Override
            public Map<String, IFMESubscriberConfig> execute() throws SQLException, FMEServerException {
                Map<String, IFMESubscriberConfig> subscriberConfigs = new ConcurrentHashMap<String, IFMESubscriberConfig>();
                ResultSet rsSubscribers = db_.getSubscribers(0L, getNumSubscribers());
                try (rsSubscribers) {
                    while (rsSubscribers.next()) {
                        long subscriberID = rsSubscribers.getLong(1);
                        IFMESubscriber fmeSubscriber = getSubscriberHelper(rsSubscribers);
                        List<IFMESubscription> configs = new ArrayList<IFMESubscription>();
                        // The rows from getConfigsBySubscriberID are fed to getSubscriptionHelper,
                        // so they must follow its column layout of subscription ID, subscriber ID,
                        // name and owner.
                        ResultSet rsConfigs = db_.getConfigsBySubscriberID(subscriberID);
                        try (rsConfigs) {
                            while (rsConfigs.next()) {
                                IFMESubscription fmeConfig = getSubscriptionHelper(rsConfigs, null, false);
                                configs.add(fmeConfig);
                            }
                        }                         
                        subscriberConfigs.put(fmeSubscriber.getName(), new FMESubscriberConfig(fmeSubscriber, configs));
                    }
                }
                return subscriberConfigs;
            }
        });
        
    }

    /**
     * Single-subscriber form of getAllSubscriberConfigs; unlike getSubscriber, an unknown name
     * throws. The ID is read from column 1 after the helper has built the subscriber, which works
     * because the helper does not move the cursor.
     */
    @Override
    public FMESubscriberConfig getSubscriberConfig(final String subscriberName) throws FMEServerException {
        return execute(new Transaction<FMESubscriberConfig>() {
            @Override
            public FMESubscriberConfig execute() throws SQLException, FMEServerException {
                ResultSet rsSubscriber = db_.getSubscriberByName(subscriberName);
                try (rsSubscriber) { 
                    if (rsSubscriber.next()) {
                        IFMESubscriber fmeSubscriber = getSubscriberHelper(rsSubscriber);
                        List<IFMESubscription> configs = new ArrayList<IFMESubscription>();
                        long subscriberID = rsSubscriber.getLong(1);
                        ResultSet rsConfigs = db_.getConfigsBySubscriberID(subscriberID);
                        try (rsConfigs) {
                            while (rsConfigs.next()) {
                                IFMESubscription fmeConfig = getSubscriptionHelper(rsConfigs, null, false);
                                configs.add(fmeConfig);
                            }
                        }
                        return new FMESubscriberConfig(fmeSubscriber, configs);
                    }
                    else {
                        throw new FMEServerException(resBundle_.getMessage(407059, new Object[]{}));
                    }
                }
            }
        });
    }

    /**
     * Writes an attachment received on the socket channel into the subscription's storage, with
     * CRC checking when requested, outside any database transaction. The result is the last path
     * element of the stored file, not necessarily the requested name.
     */
    @Override
    public String addSubscriptionPropertyDataFile(String subscriptionName, String propertyName, String subscriptionFileName, SocketChannel channel, boolean enableCRCChecking) throws FMEServerException {
        File file = subscriptionFileSys_.addSubscriptionFile(channel, subscriptionName, subscriptionFileName, enableCRCChecking);
        return file.getName();
    }
    
    /**
     * Reloads the key used for PASSWORD-typed properties and returns true on success; an
     * FMEEncryptionException is wrapped as the cause of an FMEServerException. Values already
     * stored are not re-encrypted by this method.
     */
    @Override
    public boolean refreshEncryptionKey() throws FMEServerException {
        try {
            keyAccessor_.refresh();
            return true;
        } catch (FMEEncryptionException e) {
            throw new FMEServerException(e);
        }
    }

    /**
     * Removes the subscription's stored attachment files through the file system helper;
     * removeSubscription calls it before the database row is deleted.
     */
    private void removeAllSubscriptionPropertyDataFiles(String subscriptionName) {
        subscriptionFileSys_.deleteSubscription(subscriptionName);
    }
    
    /**
     * Resolves each topic name to its ID and inserts one link with the given role. An empty list
     * inserts nothing; the first unknown name throws after the links for earlier names have been
     * inserted, and a name repeated in the list produces an insert call each time.
     */
    private void insertSubscriptionTopicHelper(long subscriptionID, List<String> topics, TopicType type) throws FMEServerException, SQLException {
        for(String topic : topics) {
            ResultSet rsTopicID = db_.getTopicIDByName(topic);
            try(rsTopicID) { 
                if(rsTopicID.next()) {
                    long topicID = rsTopicID.getLong(1);
                    db_.insertSubscriptionTopic(subscriptionID, topicID, type.getTopicType()); 
                }
                else {
                    throw new FMEServerException(resBundle_.getMessage(407035, new Object[]{topic}));
                }
            }
        }
    }
    
    /**
     * Returns the gui_type attribute of the subscriber's FMESUBSCRIBERSCHEMA entry with this
     * property name, or null when the subscriber has no accessor or no such entry; null means no
     * schema-based encryption applies.
     */
    private String getGuiType(IFMESubscriber subscriber, String propName) {
        IFMEPropertyAccessor propAcc = subscriber.getPropertyAccessor();
        
        if(propAcc != null) {
            IFMEProperty prop = propAcc.getPropertyObject("FMESUBSCRIBERSCHEMA", propName);
            
            if(prop != null) {
                return prop.getAttribute("gui_type");
            }
        }

        return null;
    }
    
    /**
     * Applies the bundle for this subscriber's name to each schema property: the key formed from
     * the property name plus "-gui_label" replaces its gui_label, so a property HOST would take
     * the value of HOST-gui_label. Only called when configBundles_ contains the name, so
     * configBundle is not null here.
     */
    private void overwriteSubscriberProperties(IFMESubscriber subscriber) {
        PropertyResourceBundle configBundle = configBundles_.get(subscriber.getName());
        
        ArrayList<IFMEProperty> properties = subscriber.getPropertyAccessor().getAllPropertyObjects("FMESUBSCRIBERSCHEMA");
        for (IFMEProperty property : properties) {
            try {
                // A missing label key throws MissingResourceException, which is caught so the
                // stored label stays.
                String value = configBundle.getString(property.getName() + "-" + "gui_label");
                property.setAttribute("gui_label", value);
            } catch (MissingResourceException e) {
                // Leave property name
            }
            
            // gui_config is only rewritten when it holds a comma; a single value stays as stored,
            // and the rewriting itself is done by FMEResourceUtil.overwriteGuiConfig with this
            // property's name and the same bundle.
            if (property.getAllAttributeNames().contains("gui_config")) {
                String guiConfig = property.getAttribute("gui_config");

                if (guiConfig.contains(",")) { // $NON-NLS-1$
                        property.setAttribute("gui_config", FMEResourceUtil.overwriteGuiConfig(guiConfig, property.getName(), configBundle));
                    }
                }
            
            }
    }
    
    /**
     * Returns null when the bundle has no description for this topic, so the caller keeps the
     * stored text; relies on notificationConfigBundle_ being non-null, which getTopicHelper checks
     * first.
     */
    private String getTopicDescriptionFromConfig(String topicName)
    {                
       try 
       { 
            return notificationConfigBundle_.getString(topicName + "-" + "DESCRIPTION");

       } catch (MissingResourceException e) {
       }      
       return null;
    }
    
    /**
     * Template and subject are looked up independently under the subscription's name, for example
     * nightly-EMAIL_TEMPLATE and nightly-EMAIL_SUBJECT, and each found value is set in category
     * FMESUBSCRIBERDATA. A missing key leaves that property unchanged without affecting the other.
     */
    private void overwriteSubscriptionProperties(IFMESubscription subscription) {
        try 
        {
            String value = notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_TEMPLATE");
            subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "EMAIL_TEMPLATE", value);

        } catch (MissingResourceException e) {
        }

        try 
        { 
            String value = notificationConfigBundle_.getString(subscription.getName() + "-" + "EMAIL_SUBJECT");
            subscription.getPropertyAccessor().setProperty("FMESUBSCRIBERDATA", "EMAIL_SUBJECT", value);

        } catch (MissingResourceException e) {
        }          
    }
}
