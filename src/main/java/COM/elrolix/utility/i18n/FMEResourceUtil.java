package COM.elrolix.utility.i18n;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Locale and bundle helpers. A resource path is one folder or several, separated by ';' or the
 * platform path separator.
 */
public class FMEResourceUtil {

	/** File in the locale configuration folder that names the locale under the key LOCALE. */
	private static final String kLocaleConfigFileName = "locale.properties";
	/** Base name of the optional bundle that overrides notification settings. */
	private static final String kNotificationConfigBundleName = "notificationConfig";

	private FMEResourceUtil() {
	}

	/**
	 * Returns the locale for a tag such as "en_US" or "de-DE"; null or blank gives the default
	 * locale.
	 */
	public static Locale getLocale(String localeString) {
		if (localeString == null || localeString.trim().isEmpty())
			return Locale.getDefault();
		return Locale.forLanguageTag(localeString.trim().replace('_', '-'));
	}

	/**
	 * Reads the locale from the LOCALE key of the locale configuration (the folder holding
	 * locale.properties, or that file). Without one, the default locale is used.
	 */
	public static Locale getFMELocale(String localeConfigPath) {
		if (localeConfigPath == null)
			return Locale.getDefault();
		File file = new File(localeConfigPath);
		if (file.isDirectory())
			file = new File(file, kLocaleConfigFileName);
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (IOException e) {
			return Locale.getDefault();
		}
		return getLocale(props.getProperty("LOCALE"));
	}

	/**
	 * Loads the bundles in the folder {@code subFolder} of the resource path, keyed by base name:
	 * for example "Email" for Email.properties, read from Email_de.properties in a German locale.
	 * Gives an empty map when there are none.
	 */
	public static Map<String, PropertyResourceBundle> getConfigBundle(Locale locale, String resourcePath, String subFolder) {
		Map<String, PropertyResourceBundle> bundles = new LinkedHashMap<>();
		for (String folder : splitPath(resourcePath)) {
			File[] files = new File(folder, subFolder).listFiles((dir, name) -> name.endsWith(".properties"));
			if (files == null)
				continue;
			for (File file : files) {
				String baseName = file.getName().substring(0, file.getName().length() - ".properties".length());
				// Localized variants such as Email_de are read through their base name.
				if (!baseName.matches(".*_[a-z]{2}(_[A-Z]{2})?") && !bundles.containsKey(baseName)) {
					PropertyResourceBundle bundle = loadBundle(locale, baseName, new File(folder, subFolder).getPath());
					if (bundle != null)
						bundles.put(baseName, bundle);
				}
			}
		}
		return bundles;
	}

	/** Returns the notification configuration bundle of the resource path, or null when it has none. */
	public static PropertyResourceBundle getNotificationConfigBundle(Locale locale, String resourcePath) {
		return loadBundle(locale, kNotificationConfigBundleName, resourcePath);
	}

	/**
	 * Replaces each comma-separated item of a GUI configuration with the bundle's text under
	 * "<property>-<item>", where there is one. For example "CHOICE,Yes,No" with "MODE-Yes=Ja"
	 * gives "CHOICE,Ja,No".
	 */
	public static String overwriteGuiConfig(String guiConfig, String propertyName, PropertyResourceBundle bundle) {
		String[] items = guiConfig.split(",", -1);
		for (int i = 0; i < items.length; i++) {
			try {
				items[i] = bundle.getString(propertyName + "-" + items[i]);
			} catch (MissingResourceException e) {
				// keep the item
			}
		}
		return String.join(",", items);
	}

	/**
	 * Reads {@code baseName} for the locale from the first folder of the resource path that has
	 * it, trying language and country, then language, then no suffix. Returns null when none is
	 * found or it cannot be read.
	 */
	static PropertyResourceBundle loadBundle(Locale locale, String baseName, String resourcePath) {
		String[] suffixes = { "_" + locale.getLanguage() + "_" + locale.getCountry(), "_" + locale.getLanguage(), "" };
		for (String folder : splitPath(resourcePath)) {
			for (String suffix : suffixes) {
				File file = new File(folder, baseName + suffix + ".properties");
				if (!suffix.endsWith("_") && file.isFile()) {
					try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
						return new PropertyResourceBundle(reader);
					} catch (IOException e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	private static String[] splitPath(String resourcePath) {
		return resourcePath == null ? new String[0] : resourcePath.split("[;" + File.pathSeparator + "]");
	}
}
