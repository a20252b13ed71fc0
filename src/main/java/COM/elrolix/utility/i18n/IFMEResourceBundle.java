package COM.elrolix.utility.i18n;

import java.util.Locale;

/**
 * Messages of one bundle in one locale, looked up by their number.
 */
public interface IFMEResourceBundle {

	/**
	 * Returns the message with the parameters filled in. A key the bundle lacks gives the key
	 * itself.
	 */
	String getMessage(int msgKey, Object... parms);

	/** Returns the message for a key given as text, or the key when the bundle lacks it. */
	String getMessage(String msgKey);

	Locale getLocale();

	/** The resource path (one folder or a list of folders) the bundle was looked up in. */
	String getFileResourcePath();

	/** The keys of the bundle's messages; empty when no file was found. */
	java.util.Set<String> keySet();
}
