package COM.elrolix.utility.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out message bundles. A bundle is read once from the file
 * {@code <folder>/<baseName>[_<language>[_<country>]].properties} in the first folder of the
 * resource path that has one, and then shared.
 */
public class FMEResourceManager {

	private static final Map<String, IFMEResourceBundle> bundles_ = new ConcurrentHashMap<>();

	private FMEResourceManager() {
	}

	/**
	 * Returns the bundle. When no file is found or it cannot be read, the bundle returns each key
	 * as its message.
	 */
	public static IFMEResourceBundle getResourceBundle(Locale locale, String baseName, String resourcePath) {
		return bundles_.computeIfAbsent(locale + "|" + baseName + "|" + resourcePath,
				k -> new Bundle(locale, resourcePath, FMEResourceUtil.loadBundle(locale, baseName, resourcePath)));
	}

	private static class Bundle implements IFMEResourceBundle {
		private final Locale locale_;
		private final String resourcePath_;
		private final PropertyResourceBundle messages_;

		Bundle(Locale locale, String resourcePath, PropertyResourceBundle messages) {
			locale_ = locale;
			resourcePath_ = resourcePath;
			messages_ = messages;
		}

		@Override
		public String getMessage(int msgKey, Object... parms) {
			String text = getMessage(String.valueOf(msgKey));
			if (parms == null || parms.length == 0)
				return text;
			// Without a bundle entry the key is shown with its arguments, so nothing is lost.
			if (text.equals(String.valueOf(msgKey)))
				return text + " " + java.util.Arrays.toString(parms);
			return new MessageFormat(text, locale_).format(parms);
		}

		@Override
		public String getMessage(String msgKey) {
			try {
				return messages_ == null ? msgKey : messages_.getString(msgKey);
			} catch (MissingResourceException e) {
				return msgKey;
			}
		}

		@Override
		public Locale getLocale() {
			return locale_;
		}

		@Override
		public String getFileResourcePath() {
			return resourcePath_;
		}

		@Override
		public java.util.Set<String> keySet() {
			return messages_ == null ? java.util.Collections.emptySet() : messages_.keySet();
		}
	}
}
