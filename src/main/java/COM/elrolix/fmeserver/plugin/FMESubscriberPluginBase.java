/*
 * Connects a subscriber plugin to the notifier's subscriber manager and reports on subscriptions.
 * init must run first: it loads configFile_, the logger, the encryption key accessor and the
 * notifier settings that the lazily built FMENotificationClient reuses. Subclasses keep two maps
 * of subscriptions, by topic and by name, and look up which subscriptions a topic reaches. Results
 * go out as success or failure notifications, directly or through a ResultCallback tied to one
 * subscription. Static helpers produce FMESubscriberStatus replies carrying a subscription's
 * validity as XML.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.FMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberManager;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberManagerConnectionInfo;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberManagerSession;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberPluginInfo;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.utility.FMEServerConfigFile;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class FMESubscriberPluginBase implements IUtilityConstants, IFMESubscriberPluginConstants
{
    /**
     * Topic to subscription names, filled only by addSubscriptionToDicts and emptied by
     * clearSubscriptionDicts.
     */
    private                 Map<String, List<String>>       subscriptionNamesDict_ = new ConcurrentHashMap<String, List<String>>();
    private                 Map<String, IFMESubscription>   subscriptionDict_      = new ConcurrentHashMap<String, IFMESubscription>();
    protected               MessageLogger                   messageLogger_;
    protected               Properties                      configFile_;
    protected               String                          resourcePath_;
    private                 FMENotificationClient           notificationClient_ = null;
    private                 long                            connectionExpiryInSeconds_ = 10 * 60; // 10 minutes
    protected               String                          securityCluster_;
    private                 String                          notifierHost_ = null;
    private                 int                             notifierRequestPort_ = 7072;
    private static final    String                          kSubscription = "subscription";
    private static final    String                          kStatusKeyword = "status";
    private static final    String                          kMsgKeyword = "msg";
    private static final    String                          kSuccess = "success";
    private static final    String                          kFailure = "failure";
    private                 IFMEEncryptionKeyAccessor       keyAccessor_ = null;

    /**
     * args[0] is the configuration file path. Registration uses NOTIFIER_HOST_NAME and
     * NOTIFIER_REGISTRATION_PORT, default 7074, while notifications use FME_SERVER_HOST_NAME and
     * NOTIFIER_REQUEST_PORT.
     */
    public void init(String args[], IFMESubscriberListener subscriberListener) throws FMEServerException
    {
        if (args.length < 1)
            throw new FMEServerException("Configuration property file path must be specified.");
    
        try
        {
            configFile_ = FMEServerConfigFile.getServerConfigFileProperties(args[0]);
        }
        catch (IOException e)
        {
            throw new FMEServerException(e);
        }
        
        String notifierHost = configFile_.getProperty("NOTIFIER_HOST_NAME");
        int notifierRegistrationPort = Integer.parseInt(configFile_.getProperty("NOTIFIER_REGISTRATION_PORT", "7074"));
        String subscriberPluginName = configFile_.getProperty("SUBSCRIBER_NAME");
        String subscriberPluginHostName = configFile_.getProperty("SUBSCRIBER_HOST");
        String token = configFile_.getProperty("SUBSCRIBER_TOKEN");
        resourcePath_ = configFile_.getProperty("RESOURCE_PATH");
        messageLogger_ = FMESubscriberPluginFactory.createLogger(configFile_);
        
        try
        {
            keyAccessor_ = new FMEEncryptionKeyAccessorFile(configFile_);
        }
        catch (FMEEncryptionException e)
        {
            throw new FMEServerException(e);
        }
        
        notifierHost_ = configFile_.getProperty("FME_SERVER_HOST_NAME", "localhost");
        // No default, so NOTIFIER_REQUEST_PORT must be present and numeric. Otherwise
        // Integer.valueOf throws NumberFormatException.
        notifierRequestPort_ = Integer.valueOf(configFile_.getProperty("NOTIFIER_REQUEST_PORT"));
        securityCluster_ = configFile_.getProperty("SECURITY_FME_SERVER_CLUSTER");
    
        IFMESubscriberManagerSession session = FMESubscriberManager.createSubscriberManagerSession();
        IFMESubscriberManagerConnectionInfo connectionInfo = session.createSubscriberManagerConnectionInfo(notifierHost, notifierRegistrationPort, token);
        IFMESubscriberPluginInfo subscriberPluginInfo = session.createSubscriberInfo(subscriberPluginName, subscriberPluginHostName);
        Map<String, String> directives = new HashMap<String, String>();
        directives.put("RESOURCE_PATHS", resourcePath_);
        session.init(connectionInfo, subscriberPluginInfo, subscriberListener, directives);
    }
        
    /**
     * Creates the client once. Every later notification reuses it with the host, port and cluster
     * read in init.
     */
    private void initNotificationClient() throws FMEServerException
    {
        if (notificationClient_ == null)
            notificationClient_ = new FMENotificationClient(messageLogger_, connectionExpiryInSeconds_, resourcePath_, securityCluster_, notifierHost_, notifierRequestPort_);
    }
    
    protected void clearSubscriptionDicts()
    {
        subscriptionNamesDict_.clear();
        subscriptionDict_.clear();
    }
    
    /**
     * For subscription "S" on topics A and B, the result is {A:[S], B:[S]} and {S:S's object}.
     * Adding "S" again repeats its name in each list.
     */
    protected void addSubscriptionToDicts(IFMESubscription subscription)
    {
        for (String assignedTopic: subscription.getAssignedTopics())
        {
            List<String> subscriptionNames = subscriptionNamesDict_.get(assignedTopic);
            if (subscriptionNames == null)
            {
                subscriptionNames = new ArrayList<String>();
                subscriptionNames.add(subscription.getName());
                subscriptionNamesDict_.put(assignedTopic, subscriptionNames);
            }
            else
                subscriptionNames.add(subscription.getName());
        }
        subscriptionDict_.put(subscription.getName(), subscription);
    }
    
    /**
     * The topic must be a key of subscriptionNamesDict_; for a missing key the for-each over a
     * null list throws NullPointerException. Names without an entry in subscriptionDict_ are
     * skipped, so the result can be shorter than the name list.
     */
    protected List<IFMESubscription> getSubscriptions(String topicName)
    {
        List<IFMESubscription> subscriptions = new ArrayList<IFMESubscription>();
        for (String subscriptionName : subscriptionNamesDict_.get(topicName))
        {
            IFMESubscription subscription = getSubscription(subscriptionName);
            if (subscription == null)
                continue;
                
            subscriptions.add(subscription);
        }
        return subscriptions;
    }
    
    protected IFMESubscription getSubscription(String subscriptionName)
    {
        return subscriptionDict_.get(subscriptionName);
    }
    
    /**
     * Sends {subscription, status=failure, msg} to the subscription's failure topics. Errors are
     * logged and not thrown.
     */
    public void submitFailureNotification(IFMESubscription subscription, String msg)
    {
        try
        {
            if (notificationClient_ == null)
                initNotificationClient();
    
            Map<String, String> msgMap = new HashMap<String, String>();
            msgMap.put(kSubscription, subscription.getName());
            msgMap.put(kStatusKeyword, kFailure);
            msgMap.put(kMsgKeyword, msg);
            notificationClient_.submitNotification(subscription.getTopicsToNotifyOnFailure(), msgMap);
        }
        catch (FMEServerException e)
        {
            messageLogger_.error(e.getLocalizedMessage());
        }
    }
    
    /**
     * Same shape as the failure path but with status=success, sent to the subscription's success
     * topics.
     */
    public void submitSuccessNotification(IFMESubscription subscription, String msg)
    {
        try
        {
            if (notificationClient_ == null)
                initNotificationClient();
    
            Map<String, String> msgMap = new HashMap<String, String>();
            msgMap.put(kSubscription, subscription.getName());
            msgMap.put(kStatusKeyword, kSuccess);
            msgMap.put(kMsgKeyword, msg);
            notificationClient_.submitNotification(subscription.getTopicsToNotifyOnSuccess(), msgMap);
        }
        catch (FMEServerException e)
        {
            messageLogger_.error(e.getLocalizedMessage());
        }
    }
    
    /**
     * The message defaults to "failure", giving {subscription:S, status:failure, msg:failure}.
     */
    public void submitFailureNotification(IFMESubscription subscription)
    {
        submitFailureNotification(subscription, kFailure);
    }
    
    /**
     * The message defaults to "success".
     */
    public void submitSuccessNotification(IFMESubscription subscription)
    {
        submitSuccessNotification(subscription, kSuccess);
    }

    protected boolean isNullOrEmpty(String s)
    {
        // Treats null and "" alike. A string of spaces counts as non-empty.
        return s == null || s.length() == 0;
    }
    
    /**
     * The callback captures this plugin and the subscription. Later outcomes are reported as
     * notifications on that subscription's topics, with the failure message passed through.
     */
    protected ResultCallback createCallback(final IFMESubscription subscription)
    {
        return new ResultCallback()
        {
            public void onSuccess()
            {
                submitSuccessNotification(subscription);
            }
            
            public void onFailure(String message)
            {
                submitFailureNotification(subscription, message);
            }
        };
    }
    /**
     * Uses the key currently held by keyAccessor_, so a reload done by refresh applies to the next
     * call.
     */
    protected String decryptPassword(String password) throws FMEServerException 
    {
        return FMEEncryptionUtils.AESdecryptData(password, keyAccessor_);
    }

    public void refresh(IFMESubscriberConfig configuration) 
    {
        IFMEPropertyAccessor propAccessor = configuration.getSubscriber().getPropertyAccessor();
        // Only an exact, case-sensitive "true" for fmeencryptionkey in the fmerefresh category
        // triggers a reload.
        boolean refreshEncryptionKey = propAccessor.getProperty("fmerefresh", "fmeencryptionkey").equals("true");
        
        if (refreshEncryptionKey) 
        {
            try 
            {
                // A reload failure is only logged, and the plugin keeps running.
                keyAccessor_.refresh();
            } 
            catch (FMEEncryptionException exception) 
            {
                messageLogger_.error(exception.getLocalizedMessage());
            }
        }
    }

    /**
     * A test's answer as the notifier reads it: SUCCESS, with the subscription's state in the XML message.
     */
    protected static FMESubscriberStatus invalidStatus(String message)
    {
        // The message travels inside the encoded status and explains why the subscription is
        // invalid.
        return createStatus(new FMESubscriptionStatus(IFMESubscriptionStatus.Type.Invalid, message));
    }

    protected static FMESubscriberStatus validStatus()
    {
        return createStatus(new FMESubscriptionStatus(IFMESubscriptionStatus.Type.Valid));
    }

    /**
     * The status writes itself under a new ROOT element, and the serialised document becomes the
     * reply's message.
     */
    private static FMESubscriberStatus createStatus(IFMESubscriptionStatus status)
    {
        Document document = DocumentHelper.createDocument();
        status.encodeTo(document.addElement("ROOT"));
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS, document.asXML());
    }
}
