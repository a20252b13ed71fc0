package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

import org.dom4j.Element;

/**
 * Adds to the notifier the topics that the system events in the -config file publish to
 * (&lt;event name=".." topic=".." description=".."/&gt;), skipping topics that exist.
 */
public class SystemEventAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgNotifierPort, pool, session -> {
			IFMENotificationManager notificationMgr = session.getNotificationManager();
			for (Element def : AdderSupport.readDefinitions(args.get(kArgConfig), logger)) {
				String topic = def.attributeValue("topic");
				if (topic == null || notificationMgr.topicExists(topic)) {
					continue;
				}
				notificationMgr.addTopic(notificationMgr.createTopic(topic, def.attributeValue("description", "")));
				logger.inform("Added topic " + topic + " for system event " + def.attributeValue("name"));
			}
		});
	}
}
