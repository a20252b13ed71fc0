package COM.elrolix.utility;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads the properties file that every server process and plug-in gets as its one argument.
 */
public final class FMEServerConfigFile {

	private FMEServerConfigFile() {
	}

	/**
	 * @param configFilePath the path of the properties file
	 * @return its properties
	 * @throws IOException when the file cannot be read
	 */
	public static Properties getServerConfigFileProperties(String configFilePath) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(configFilePath))) {
			properties.load(in);
		}
		return properties;
	}
}
