/*
 * Forwards server notifications to JMS destinations. On startup and on each reconfigure, the
 * plugin closes its JMS client manager and empties its subscription maps. Then, for each
 * subscription, it builds connection details from the FMESUBSCRIBERDATA properties, registers the
 * subscription with the base class and stores a topic listener under the subscription's name.
 * onNotification finds the subscriptions for the notification's topic, adds the subscriber folder
 * to the message fields and hands them to each stored listener, reporting success or failure for
 * each subscription. onTest checks a subscription's settings by opening a short-lived client and
 * resolving a consumer for every destination.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.notification.plugin.jms.FMETopicListener;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;
import COM.elrolix.fmeserver.plugin.jms.JMSClientException;
import COM.elrolix.fmeserver.plugin.jms.JMSClientManager;
import COM.elrolix.fmeserver.plugin.jms.JMSConnectionInfo;
import COM.elrolix.fmeserver.plugin.jms.JMSLookupException;
import COM.elrolix.fmeserver.plugin.jms.JMSUtility;
import COM.elrolix.utility.IUtilityConstants;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NoInitialContextException;

public class FMESubscriberPluginJMS extends FMESubscriberPluginBase implements 
                                                                        IFMESubscriberListener, 
                                                                        IFMESubscriberPluginConstants, 
                                                                        IFMESubscriberPluginJMSConstants, 
                                                                        IUtilityConstants, 
                                                                        IFMENotificationConstants 
{
    /**
     * Supplies the JMSClient for each subscription's connection details in configure; closing it
     * is the first step of both onConfigure and onShutdown.
     */
    private JMSClientManager clientManager_;
    /**
     * Keyed by subscription name, so a later subscription with the same name replaces the earlier
     * listener. As a ConcurrentHashMap it allows lookups in onNotification while onConfigure
     * clears and refills it, without external locking.
     */
    private Map<String, FMETopicListener> configDict_; // Map subscription name to listener

    public static void main(String[] args)
    {
        // Entry point when run as its own process: the base class's init receives the command-line
        // arguments and this instance as the listener. Any startup exception prints its trace and
        // exits with status 1.
        try {
            FMESubscriberPluginJMS subscriber = new FMESubscriberPluginJMS();
            subscriber.init(args, subscriber);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public FMESubscriberPluginJMS()
    {
        clientManager_ = new JMSClientManager();
        configDict_ = new ConcurrentHashMap<String, FMETopicListener>();
    }

    @Override
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration)
    { 
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(kResOnStartup, new Object[] {subscriber.getName()});
        // Startup does no setup of its own beyond logging, so the first configuration is built
        // exactly as every later reconfigure is.
        return onConfigure(configuration);
    }

    @Override
    public FMESubscriberStatus onNotification(IFMENotification notification)
    {    
        // The overall status is SUCCESS even when every listener fails; results for each
        // subscription go out through submitSuccessNotification or submitFailureNotification
        // instead.
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
        }
        // Add the subscriber folder to the message fields
        Map<String, String> msgFields = notification.getMessage();
        // One updated field map is built per notification and the same map is passed to every
        // listener in the loop.
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields, messageLogger_);

        for (IFMESubscription subscription : subscriptions) {

            FMETopicListener listener = configDict_.get(subscription.getName());
            // Subscriptions with no stored listener are skipped and get neither a success nor a
            // failure notification.
            if (listener != null) {
                try {
                    listener.onMessage(msgFields);
                    // Success is reported only after onMessage returns. A JMSClientException
                    // becomes a failure notification carrying its message, and the loop continues
                    // with the next subscription.
                    submitSuccessNotification(subscription);
                } 
                catch (JMSClientException e) {
                    submitFailureNotification(subscription, e.getLocalizedMessage());
                }                
            }
        }       
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    @Override
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration)
    {
        JMSConnectionInfo connection = null;

        messageLogger_.inform(kResOnConfigure, new Object[] {configuration.getSubscriber().getName()});
        
        // Never changed below: subscriptions that fail to configure are logged and left out rather
        // than failing the whole configuration.
        FMESubscriberStatus status = new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);

        // Clear old configuration.
        try {
            // Releases clients built for the previous configuration; a close failure is only
            // logged so the rebuild still goes ahead.
            clientManager_.close();
        }
        catch (JMSClientException e) {
            messageLogger_.error(kResOnException, new Object[] {e});
        }
        // Both the listener map and the base class's topic dictionaries are emptied, so
        // subscriptions removed from the configuration stop receiving notifications.
        configDict_.clear();
        clearSubscriptionDicts();

        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            try {
                // Order matters: connection details are built first, so a subscription whose
                // properties raise FMEServerException is never added to the dictionaries and gets
                // no listener.
                connection = configureConnectionInfo(subscription.getPropertyAccessor());
                addSubscriptionToDicts(subscription);
                configure(subscription, connection);
            }
            catch(FMEServerException e) {
                messageLogger_.logStackTrace(e);
                messageLogger_.warn(kResSubscriptionIgnored, new Object[]
                {
                    subscription.getName(), e.getLocalizedMessage()
                });
            }
        }
        return status;
    }

    @Override 
    public FMESubscriberStatus onTest(IFMESubscription subscription)
    {
        JMSConnectionInfo config;
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        
        //Validate properties
        try {
            // Checks run in order, and the first failure becomes the invalid status: the
            // properties must parse, the provider URL, connection factory and destination list
            // must be non-empty, and a live connection must resolve every destination.
            config = configureConnectionInfo(properties);
        } 
        catch (FMEServerException e) { 
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }

        String providerURL = config.properties_.getProperty(Context.PROVIDER_URL);
        String connectionFactory = config.connectionFactory_;
        JMSClient.JMSMapping mapping = parseMapping(subscription);
        List<String> destinations = mapping.destinations_;

        // Provider URL is mandatory
        if (providerURL == null || providerURL.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidURL));  
        }

        // Connection Factory is mandatory
        if (connectionFactory == null || connectionFactory.length() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidFactory));
        } 

        // Destinations are mandatory
        if (destinations == null || destinations.size() == 0) {
            return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidDestination));
        }

        //Make sure they are valid
        JMSClient client = null;
        try {
            client = new JMSClient();
            client.connect(config);
            for (String destination : destinations) {
                // The consumer is requested only to prove the destination resolves; it is not
                // kept.
                client.getConsumer(destination);
            }
        }
        catch (Exception e) {
            String errorMessage = parseErrorMessage(e, properties);
            return invalidStatus(errorMessage);
        }
        finally {
            // Runs on both the valid and invalid paths. Close errors are swallowed so they cannot
            // replace the status already chosen.
            if (client != null) {
                try {
                    client.close();
                }
                catch (Exception e) {
                    //Ignore
                }
            }
        }
        return validStatus();
    }
    
    private String parseErrorMessage(Exception e, IFMEPropertyAccessor properties)
    {
        // Turns the cause of a failed test into a localized message. A missing JNDI provider names
        // JMS_TYPE, and an unreachable broker names JMS_URL. A failed JNDI lookup uses the
        // lookup's own parameters. Anything else logs its stack trace and returns the exception's
        // own message.
        if (e.getCause() instanceof NoInitialContextException) {
            return messageLogger_.getMessageResourceString(kResCannotFindProvider, 
                            new Object[] {properties.getProperty("FMESUBSCRIBERDATA", "JMS_TYPE")}); 
        }
        else if (e.getCause() instanceof JMSException) {
            JMSException jmsException = (JMSException)e.getCause();
            // A linked ConnectException and the broker-failure text in the exception's string form
            // both lead to the same invalid-provider message.
            if (jmsException.getLinkedException() instanceof ConnectException) {
                return messageLogger_.getMessageResourceString(kResFailedConnectionInvalidProvider, 
                                new Object[] {properties.getProperty("FMESUBSCRIBERDATA", "JMS_URL")}); 
            }
            else if (jmsException.toString().contains("Could not connect to broker URL") ||
                     jmsException.toString().contains("Could not create Transport")) {
                return messageLogger_.getMessageResourceString(kResFailedConnectionInvalidProvider, 
                                new Object[] {properties.getProperty("FMESUBSCRIBERDATA", "JMS_URL")}); 
            }
        } else if (e.getCause() instanceof JMSLookupException) {
			JMSLookupException lookupException = (JMSLookupException)e.getCause();
			switch (lookupException.reason())
			{
			case LookupReturnedReference:
				{
					Object[] params = lookupException.objects();
					// Needs at least two lookup parameters; with fewer, the switch breaks and the
					// generic exception message is returned.
					if (params.length >= 2) {
						return messageLogger_.getMessageResourceString(kResFailedJmsObjectInstantiation,
							new Object[] { params[0], params[1] });
					}
				}
				break;
			case LookupFailed:
				{
					Object[] params = lookupException.objects();
					// Needs at least one parameter, otherwise control falls through to the generic
					// message.
					if (params.length >= 1) {
						return messageLogger_.getMessageResourceString(kResFailedJmsObjectLookup,
							new Object[] { params[0] });
					}
				}
				break;
			default:
				break;
			}
		}
        messageLogger_.logStackTrace(e);
        return e.getLocalizedMessage();
    }
        
    public FMESubscriberStatus onShutdown()
    {
        try {
            // State is cleared before the manager is closed. If close throws, clientManager_ is
            // not set to null and the error is only logged, yet SUCCESS is still returned.
            configDict_.clear();
            clearSubscriptionDicts();
            messageLogger_.inform(kResOnShutdown, new Object[0]); 
            clientManager_.close();
            clientManager_ = null;  
            messageLogger_.inform(kResOnJmsProviderDisconnected, new Object[0]);
        }
        catch (JMSClientException e) {
            messageLogger_.error(kResOnException, new Object[] {e});
        } 
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private void configure(IFMESubscription subscription, JMSConnectionInfo connection)
    {       
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        JMSClient client = clientManager_.get(connection);
        JMSClient.JMSMapping mapping = parseMapping(subscription);
        String template = properties.getProperty("FMESUBSCRIBERDATA", "JMS_CONTENT_TEMPLATE"); 

        // The listener receives the client, connection details, logger and the
        // JMS_CONTENT_TEMPLATE property, then every parsed destination with a single delivery mode
        // shared by all of them.
        FMETopicListener listener = new FMETopicListener();
        listener.init(client, connection, messageLogger_, template); 
        listener.addDestinations(mapping.destinations_, mapping.deliveryMode_);

        configDict_.put(subscription.getName(), listener);
    }

    private JMSConnectionInfo configureConnectionInfo(IFMEPropertyAccessor properties) throws FMEServerException
    {
        // Only the password is decrypted before init. The declared FMEServerException reaches
        // onConfigure, which skips the subscription, and onTest, which returns an invalid status.
        JMSConnectionInfo connection = new JMSConnectionInfo();

        connection.init(properties.getProperty("FMESUBSCRIBERDATA", "JMS_TYPE"),
                              properties.getProperty("FMESUBSCRIBERDATA", "JMS_URL"),
                              properties.getProperty("FMESUBSCRIBERDATA", "JMS_PROPERITES"), 
                              properties.getProperty("FMESUBSCRIBERDATA", "JMS_CONNECTION_FACTORY"),
                              properties.getProperty("FMESUBSCRIBERDATA", "JMS_USERNAME"),
                              decryptPassword(properties.getProperty("FMESUBSCRIBERDATA", "JMS_PASSWORD")));

        return connection;
    }


    private JMSClient.JMSMapping parseMapping(IFMESubscription configuration)
    {
        IFMEPropertyAccessor properties =configuration.getPropertyAccessor();
        String destinations = properties.getProperty("FMESUBSCRIBERDATA", "JMS_DESTINATIONS");
        String deliveryMode = properties.getProperty("FMESUBSCRIBERDATA", "JMS_DELIVERY_MODE");
        List<String> topics = configuration.getAssignedTopics();

        JMSClient.JMSMapping mapping = new JMSClient.JMSMapping();
        // Splits on commas with no trimming: "queueA,queueB" gives [queueA, queueB], while
        // "queueA, queueB" keeps a leading space on the second name.
        mapping.destinations_ = Arrays.asList(destinations.split(","));
        mapping.topics_ = topics;
        // The delivery-mode text is converted by JMSUtility; the assigned topics are stored as
        // they come from the subscription.
        mapping.deliveryMode_ = JMSUtility.stringToDeliveryMode(deliveryMode);

        return mapping;
    }
}
