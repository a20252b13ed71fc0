package COM.elrolix.installer;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessExecParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessMonitorParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNode;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the plugin configuration files (*.properties) of a directory, sets the schema of the
 * properties each plugin reads, and gives each plugin its process configuration on the node agent.
 */
final class PluginConfigs implements IUtilityInstallConstants
{
	private PluginConfigs()
	{
	}

	static List<Map<String, String>> read(String dir, MessageLogger logger)
	{
		List<Map<String, String>> configs = new ArrayList<>();
		File[] files = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".properties"));
		if (files == null) {
			logger.warn("Post install plugin directory not found: " + dir);
			return configs;
		}
		Arrays.sort(files);
		for (File file : files) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				logger.warn("Cannot read " + file + ": " + e.getMessage());
				continue;
			}
			Map<String, String> config = new HashMap<>();
			props.stringPropertyNames().forEach(k -> config.put(k, props.getProperty(k)));
			configs.add(config);
		}
		return configs;
	}

	/**
	 * Sets under category (FMESUBSCRIBERSCHEMA, FMEPUBLISHERSCHEMA) a schema property for each
	 * &lt;property&gt;-gui_&lt;attribute&gt; key of the plugin configuration, with that attribute (gui_type,
	 * gui_label, gui_flags) and the default value under &lt;property&gt;-value ("" without one).
	 */
	static void setSchema(IFMEPropertyAccessor accessor, String category, Map<String, String> config)
	{
		for (Map.Entry<String, String> entry : config.entrySet()) {
			int dash = entry.getKey().indexOf("-gui_");
			if (dash > 0) {
				String name = entry.getKey().substring(0, dash);
				if (!accessor.hasProperty(category, name)) {
					accessor.setProperty(category, name, config.getOrDefault(name + "-value", ""));
				}
				accessor.getPropertyObject(category, name).setAttribute(entry.getKey().substring(dash + 1), entry.getValue());
			}
		}
	}

	/**
	 * Adds the process configuration processName to the node agent on -node_port unless it has one:
	 * its start command runs mainClass with this JVM's class path on the file processName.properties
	 * under the -configd directory's "processes" folder, written from the server configuration
	 * (-server_config) with the plugin configuration's entries added. Without a stop command the node
	 * agent destroys the process to stop it; a plugin that ends with 0 (told to shut down when it has
	 * no work) is not started again until the notifier or relayer starts it.
	 */
	static void addProcessConfig(Map<String, String> args, String processName, String mainClass, Map<String, String> config,
			MessageLogger logger) throws FMEServerException
	{
		File file = new File(new File(args.get(kArgConfigDir), "processes"), processName + ".properties");
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args.get(kArgServerConfig))) {
			props.load(in);
			props.putAll(config);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				props.store(out, processName);
			}
		} catch (IOException e) {
			throw new FMEServerException(e);
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Map<String, String> start = new HashMap<>();
		start.put("FME_START_CMD", String.join(" ", java, "-FMESERVER_CLASSPATH", System.getProperty("java.class.path"), mainClass, file.getPath()));
		Map<String, String> stop = new HashMap<>();
		stop.put("FME_STOP_CMD", "");
		Map<String, String> directives = new HashMap<>();
		IFMEServerNodeSession session = FMEServerNode.createServerNodeSession();
		session.init(FMEServerInternalSessionManager.getInternalInfo(args.get(kArgHost), Integer.parseInt(args.get(kArgNodePort)),
				args.get(kArgSecurityCluster), directives), directives);
		try {
			if (!session.processConfigExists(processName)) {
				session.addProcessConfig(new FMEProcessConfig(processName, mainClass, FMEProcessType.SYSTEM,
						new FMEProcessExecParams(start, stop), new FMEProcessMonitorParams(false, 20, 0, -1, 0, -1)));
				logger.inform("Added process configuration " + processName);
			}
		} finally {
			session.close();
		}
	}
}
