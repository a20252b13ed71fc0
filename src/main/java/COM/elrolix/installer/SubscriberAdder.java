package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

/**
 * Adds a subscriber to the notifier for each plugin configuration in the -configd directory
 * (SUBSCRIBER_NAME, SUBSCRIBER_TYPE) with the FMESUBSCRIBERSCHEMA of its subscription properties,
 * giving one that exists without a schema (the system e-mail's Email subscriber) the schema, and the
 * process configuration Subscriber_&lt;name&gt; that the notifier starts its plugin
 * FMESubscriberPlugin&lt;type&gt; by.
 */
public class SubscriberAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgNotifierPort, pool, session -> {
			IFMENotificationManager notificationMgr = session.getNotificationManager();
			for (Map<String, String> config : PluginConfigs.read(args.get(kArgConfigDir), logger)) {
				String name = config.get("SUBSCRIBER_NAME");
				if (name == null) {
					continue;
				}
				String type = config.getOrDefault("SUBSCRIBER_TYPE", name);
				if (!notificationMgr.subscriberExists(name)) {
					IFMESubscriber subscriber = notificationMgr.createSubscriber(name, type);
					PluginConfigs.setSchema(subscriber.getPropertyAccessor(), IFMENotificationConstants.kPropFMESubscriberSchema, config);
					notificationMgr.addSubscriber(subscriber);
					logger.inform("Added subscriber " + name);
				} else {
					IFMESubscriber subscriber = notificationMgr.getSubscriber(name);
					if (subscriber.getPropertyAccessor().getAllPropertyObjects(IFMENotificationConstants.kPropFMESubscriberSchema).isEmpty()) {
						PluginConfigs.setSchema(subscriber.getPropertyAccessor(), IFMENotificationConstants.kPropFMESubscriberSchema, config);
						notificationMgr.updateSubscriber(subscriber);
					}
				}
				PluginConfigs.addProcessConfig(args, "Subscriber_" + name,
						"COM.elrolix.fmeserver.notification.plugin.FMESubscriberPlugin" + type, config, logger);
			}
		});
	}
}
