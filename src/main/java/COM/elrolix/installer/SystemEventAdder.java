package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

import org.dom4j.Element;

/**
 * Sets up on the notifier each system event in the -config file
 * (&lt;event name=".." topic=".." title=".." description=".." enabled=".."/&gt;) with its topic,
 * which the notifier adds when it does not exist.
 */
public class SystemEventAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgNotifierPort, pool, session -> {
			IFMESystemEventManager eventMgr = session.getSystemEventManager();
			for (Element def : AdderSupport.readDefinitions(args.get(kArgConfig), logger)) {
				String name = def.attributeValue("name");
				if (name == null) {
					continue;
				}
				String description = def.attributeValue("description", "");
				eventMgr.setupSystemEventConfig(new FMESystemEventConfig(name, def.attributeValue("title", name), description,
						!"false".equalsIgnoreCase(def.attributeValue("enabled")), false, def.attributeValue("topic", name),
						new FMEPropertyAccessor()));
				logger.inform("Set up system event " + name);
			}
		});
	}
}
