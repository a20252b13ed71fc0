/*
 * Logs every subscriber lifecycle event and each matching notification through the base class's
 * message logger, and sends nothing anywhere else. Startup and reconfigure both rebuild the base
 * class's topic dictionaries from the configuration and log each subscription with its topics and
 * properties. onNotification finds the subscriptions for the notification's topic and reads each
 * one's LOG_LEVEL property to decide how much to log. It then writes one line per subscription and
 * reports success for it. onTest accepts any subscription.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.utility.IUtilityConstants;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FMESubscriberPluginLogger
    extends FMESubscriberPluginBase
    implements IFMESubscriberListener, IFMESubscriberPluginConstants, IFMESubscriberPluginLoggerResourceConstants,
               IUtilityConstants
{

    // ----------------------------------------------------------------------------------
    // Enums
    // ----------------------------------------------------------------------------------

    private enum LogLevel {
        /**
         * LOW logs only empty braces, NORMAL adds the topic name, and HIGH also adds every message
         * field.
         */
        HIGH, NORMAL, LOW
    }

    // ----------------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------------

    public static void main(String[] args)
    {
        // Runs the logger as its own process; any startup exception prints a stack trace and exits
        // with status 1.
        try {
            FMESubscriberPluginLogger logger = new FMESubscriberPluginLogger();
            logger.init(args, logger);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public FMESubscriberStatus onConfigure(IFMESubscriberConfig configuration)
    {
        messageLogger_.inform(kResKeyValuePair, new Object[] {"onConfigure", 
                                getSubscriberLogMsg(configuration.getSubscriber())});
        // Always returns SUCCESS; no subscription can be rejected here.
        configSubscriber(configuration);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    public FMESubscriberStatus onTest(IFMESubscription subscription)
    {
        // There are no settings to check, so every subscription passes.
        return validStatus();
    }

    public FMESubscriberStatus onNotification(IFMENotification notification)
    {
        // With no subscriptions for the topic, nothing is logged and SUCCESS is still returned.
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        for (IFMESubscription subscription : subscriptions) {

            // NORMAL stays in place when LOG_LEVEL is missing or holds any value other than High,
            // Normal or Low, compared without regard to case.
            LogLevel logLevel = LogLevel.NORMAL;
            IFMEPropertyAccessor propAccessor = subscription.getPropertyAccessor();
            IFMEProperty prop = propAccessor.getPropertyObject("FMESUBSCRIBERDATA", "LOG_LEVEL");
            if (prop != null) {
                String propValue = prop.getValue();
                if (propValue.equalsIgnoreCase("High")) {
                    logLevel = LogLevel.HIGH;
                }
                else if (propValue.equalsIgnoreCase("Normal")) {
                    logLevel = LogLevel.NORMAL;
                }
                else if (propValue.equalsIgnoreCase("Low")) {
                    logLevel = LogLevel.LOW;
                }
            }

            messageLogger_.inform(kResKeyValuePair, new Object[] {"onNotification", 
                                    getNotificationLogMsg(notification, logLevel)});
            // Success is reported for each subscription right after its line is logged.
            submitSuccessNotification(subscription);
        }
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private String getNotificationLogMsg(IFMENotification notification, LogLevel logLevel)
    {
         // Add the subscriber folder to the message fields
        Map<String, String> msgFields = notification.getMessage();
        try {
            // An IOException here is only warned about, and the notification's original fields are
            // logged instead.
            msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields);
        } catch (IOException e) {
            messageLogger_.warn(e.getLocalizedMessage());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("notification "); sb.append("{ ");
        if (logLevel == LogLevel.NORMAL || logLevel == LogLevel.HIGH) {
            sb.append("topic : ").append(notification.getTopicName());
            if (logLevel == LogLevel.HIGH) {
                sb.append(", message "); sb.append("{ ");
                int i = 0;
                for (Map.Entry<String, String> entry : msgFields.entrySet()) {
                    if (i>0) {
                        sb.append(", ");
                    }
                    sb.append(entry.getKey()).append(" : ").append(entry.getValue());
                    i++;
                }
                sb.append(" }");
            }
        }
        sb.append(" }");

        return sb.toString();
    }

    public FMESubscriberStatus onShutdown()
    {
        // Clears the topic dictionaries so no subscription matches after shutdown; always SUCCESS.
        messageLogger_.inform("onShutdown");
        this.clearSubscriptionDicts();
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration)
    {
        IFMESubscriber subscriber = configuration.getSubscriber();
        // Same steps as onConfigure; only the logged label differs.
        messageLogger_.inform(kResKeyValuePair, new Object[] {"onStartup", 
                                getSubscriberLogMsg(subscriber)});
        configSubscriber(configuration);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    private void configSubscriber(IFMESubscriberConfig configuration)
    {
        // Clearing first means subscriptions dropped from the configuration no longer match any
        // topic.
        this.clearSubscriptionDicts();
        for (IFMESubscription subscription : configuration.getSubscriptions()) {
            addSubscriptionToDicts(subscription);
            messageLogger_.inform(kResKeyValuePair, new Object[] {"configure", 
                                    getSubscriptionLogMsg(subscription)});
        }
    }

    private String getSubscriptionLogMsg(IFMESubscription subscription)
    {
        // Example for subscription S on topics t1 and t2: "subscription { name : S, assignedtopics
        // { topic { name: t1 }, topic { name: t2 } }, props { ... } }".
        StringBuilder sb = new StringBuilder();
        sb.append("subscription ");
        sb.append("{ name : ").append(subscription.getName());
        sb.append(", assignedtopics "); sb.append("{ ");
        List<String> assignedTopics = subscription.getAssignedTopics();
        for (int i=0; i<assignedTopics.size(); ++i) {
            String assignedTopic = assignedTopics.get(i);
            if (i>0) {
                sb.append(", ");
            }
            sb.append("topic "); sb.append("{ name: "); sb.append(assignedTopic); sb.append(" }");
        }
        sb.append(" }, ");
        sb.append(getPropertyAccessorLogMsg(subscription.getPropertyAccessor()));
        sb.append(" }");
        return sb.toString();        
    }

    private String getSubscriberLogMsg(IFMESubscriber subscriber)
    {
        // Produces "subscriber { name : N, displayname : D, props { ... } }" with the subscriber's
        // properties formatted by getPropertyAccessorLogMsg.
        return "subscriber { name : " + subscriber.getName() + ", displayname : " +
            subscriber.getDisplayName() + ", "
            + getPropertyAccessorLogMsg(subscriber.getPropertyAccessor()) + " }";
    }

    private String getPropertyAccessorLogMsg(IFMEPropertyAccessor propAccessor)
    {
        // Example with one property and no attributes: "props { prop { category : C, name : N, val
        // : V, attribs { } }}". With no properties at all the result is "props { }".
        StringBuilder sb = new StringBuilder();
        sb.append("props ");
        sb.append("{ ");
        List<String> propCategories = propAccessor.getAllPropertyCategories();
        int propCount = 0;
        for (String propCategory : propCategories) {
            List<IFMEProperty> props = propAccessor.getAllPropertyObjects(propCategory);
            // propCount runs across all categories, so a comma goes between every pair of props.
            for (int j = 0; j < props.size(); j++) {
                IFMEProperty prop = props.get(j);
                String category = prop.getCategory();
                String name = prop.getName();
                String val = prop.getValue();
                if (propCount++ > 0) {
                    sb.append(", ");
                }
                sb.append("prop ");
                sb.append("{ ");
                sb.append("category : ").append(category);
                sb.append(", name : ").append(name);
                sb.append(", val : ").append(val);
                sb.append(", ");
                sb.append("attribs ");
                sb.append("{ ");
                List<String> attribNames = prop.getAllAttributeNames();
                for (int k = 0; k < attribNames.size(); k++) {
                    String attribName = attribNames.get(k);
                    // Each attribute value is fetched by name and written as "attrib { name : x,
                    // val: y}", with commas only between attributes of the same property.
                    String attribVal = prop.getAttribute(attribName);
                    if (k > 0) {
                        sb.append(", ");
                    }
                    sb.append("attrib ");
                    sb.append("{ ");
                    sb.append("name : ").append(attribName);
                    sb.append(", val: ");
                    sb.append(attribVal);
                    sb.append("}");
                }
                sb.append("} }");
            }
        }        
        sb.append("}");
        return sb.toString();
    }
}
