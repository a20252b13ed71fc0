package COM.elrolix.installer;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

/**
 * Adds a publisher to the relayer for each plugin configuration in the -configd directory
 * (PUBLISHER_NAME, PUBLISHER_HOST, PUBLISHER_TYPE) with the FMEPUBLISHERSCHEMA of its publication
 * properties, skipping those that exist, and the process
 * configuration Publisher_&lt;name&gt; that the relayer starts its plugin FMEPublisherPlugin&lt;type&gt; by.
 */
public class PublisherAdder implements IUtilityInstallConstants
{
	public static void run(Map<String, String> args, MessageLogger logger, FMEServerSessionConnectionPool pool) throws FMEServerException
	{
		AdderSupport.withSession(args, kArgRelayerPort, pool, session -> {
			IFMERelayManager relayMgr = session.getRelayManager();
			for (Map<String, String> config : PluginConfigs.read(args.get(kArgConfigDir), logger)) {
				String name = config.get("PUBLISHER_NAME");
				if (name == null) {
					continue;
				}
				PluginConfigs.addProcessConfig(args, "Publisher_" + name,
						"COM.elrolix.fmeserver.relay.plugin.FMEPublisherPlugin" + config.getOrDefault("PUBLISHER_TYPE", name), config, logger);
				if (!relayMgr.publisherExists(name)) {
					IFMEPublisher publisher = relayMgr.createPublisher(name, config.getOrDefault("PUBLISHER_HOST", args.get(kArgHost)));
					PluginConfigs.setSchema(publisher.getPropertyAccessor(), IFMERelayConstants.kPropFMEPublisherSchema, config);
					relayMgr.addPublisher(publisher);
					logger.inform("Added publisher " + name);
				}
			}
		});
	}
}
