package COM.elrolix.installer;

import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the plugin configuration files (*.properties) of a directory.
 */
final class PluginConfigs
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
}
