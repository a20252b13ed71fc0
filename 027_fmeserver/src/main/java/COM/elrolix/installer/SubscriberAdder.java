package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

/**
 * Adds a subscriber to the notifier for each plugin configuration in the -configd directory
 * (SUBSCRIBER_NAME, SUBSCRIBER_TYPE), skipping those that exist.
 */
public class SubscriberAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgNotifierPort, pool, session -> {
			IFMENotificationManager notificationMgr = session.getNotificationManager();
			for (Map<String, String> config : PluginConfigs.read(args.get(kArgConfigDir), logger)) {
				String name = config.get("SUBSCRIBER_NAME");
				if (name == null || notificationMgr.subscriberExists(name)) {
					continue;
				}
				notificationMgr.addSubscriber(notificationMgr.createSubscriber(name, config.getOrDefault("SUBSCRIBER_TYPE", name)));
				logger.inform("Added subscriber " + name);
			}
		});
	}
}
