package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupManager;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.utility.MessageLogger;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Adds the cleanup tasks listed in the -config file to the cleanup server, skipping those that
 * exist. A &lt;task&gt; element gives category, name, description and maxAge (seconds); type
 * "jobHistory" deletes job history, any other type deletes the files matching filter under location,
 * taken from the working directory (the cleanup process reads absolute paths only).
 */
public class CleanupTaskAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgCleanupPort, pool, session -> {
			IFMECleanupManager cleanupMgr = session.getCleanupManager();
			Set<String> existing = cleanupMgr.getTasks(new HashMap<>()).stream()
					.map(t -> t.getCategory() + "/" + t.getName()).collect(Collectors.toSet());
			for (Element def : AdderSupport.readDefinitions(args.get(kArgConfig), logger)) {
				String category = def.attributeValue("category");
				String name = def.attributeValue("name");
				if (name == null || existing.contains(category + "/" + name)) {
					continue;
				}
				long maxAge = Long.parseLong(def.attributeValue("maxAge", "0"));
				String description = def.attributeValue("description", "");
				IFMECleanupTask task = "jobHistory".equals(def.attributeValue("type"))
						? cleanupMgr.createJobHistoryTask(category, name, description, maxAge)
						: cleanupMgr.createDeleteFileTask(category, name, description,
								cleanupMgr.createSpecificLocation(Paths.get(def.attributeValue("location")).toAbsolutePath().toString()), def.attributeValue("filter", "*"), maxAge);
				cleanupMgr.addTask(task);
				logger.inform("Added cleanup task " + category + "/" + name);
			}
		});
	}
}
