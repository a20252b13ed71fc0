/*
 * Reads the service definitions once. Inside the session that AdderSupport.withSession provides
 * for the kArgPort argument, it adds each named service that the repository manager does not
 * already list.
 */
package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.FMEService;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Adds the workspace services listed in the -config file to the core, skipping those that exist.
 * Each &lt;service&gt; element gives name, displayName, description, urlPattern and enabled.
 */
public class WorkspaceServiceInstaller implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgPort, pool, session -> {
			IFMERepositoryManager repMgr = session.getRepositoryManager();
			// The names are gathered once before the loop, and the set is not updated as services
			// are added.
			Set<String> existing = repMgr.getServices(null).stream().map(IFMEService::getName).collect(Collectors.toSet());
			for (Element def : AdderSupport.readDefinitions(args.get(kArgConfig), logger)) {
				String name = def.attributeValue("name");
				if (name == null || existing.contains(name)) {
					continue;
				}
				// Missing attributes fall back to the name, an empty description and "/" plus the
				// name, so name "export" gets URL pattern "/export". Only enabled="false", in any
				// letter case, disables the service.
				repMgr.addService(new FMEService(null, null, name, def.attributeValue("displayName", name),
						def.attributeValue("description", ""), def.attributeValue("urlPattern", "/" + name),
						!"false".equalsIgnoreCase(def.attributeValue("enabled")), true, false, false, false));
				logger.inform("Added service " + name);
			}
		});
	}
}
