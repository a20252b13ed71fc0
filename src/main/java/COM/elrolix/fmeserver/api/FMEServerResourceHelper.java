package COM.elrolix.fmeserver.api;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Words the client API's messages (keys such as QSInvalidParameter) in the client's locale. The
 * messages come from the bundle "fmeserverapi" (fmeserverapi_xx.properties) found in the resource
 * paths, else on the class path. A key that no bundle holds is shown as the key followed by its
 * arguments, so no message is lost.
 */
public class FMEServerResourceHelper
{
	private static final String kBundleName = "fmeserverapi";

	private Locale locale_;
	private ResourceBundle bundle_ = null;

	/**
	 * @param resourcePaths directories separated by the path separator or ';', or null
	 */
	public FMEServerResourceHelper(Locale locale, String resourcePaths)
	{
		locale_ = locale != null ? locale : Locale.getDefault();
		List<URL> urls = new ArrayList<URL>();
		if (resourcePaths != null)
		{
			for (String path : resourcePaths.split("[;" + File.pathSeparator + "]"))
			{
				try
				{
					if (path.trim().length() > 0)
						urls.add(new File(path.trim()).toURI().toURL());
				}
				catch (MalformedURLException ex)
				{
					// a path that is no valid URL holds no bundle
				}
			}
		}
		try
		{
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), FMEServerResourceHelper.class.getClassLoader());
			bundle_ = ResourceBundle.getBundle(kBundleName, locale_, loader);
		}
		catch (MissingResourceException ex)
		{
			bundle_ = null;
		}
	}

	public Locale getLocale()
	{
		return locale_;
	}

	public String getMessageResourceString(String key, Object... args)
	{
		String pattern = null;
		if (bundle_ != null && bundle_.containsKey(key))
			pattern = bundle_.getString(key);
		if (pattern != null)
			return new MessageFormat(pattern, locale_).format(args);

		StringBuilder message = new StringBuilder(key);
		for (int i = 0; args != null && i < args.length; i++)
			message.append(i == 0 ? ": " : ", ").append(args[i]);
		return message.toString();
	}

	public String getMessage(String key, Object... args)
	{
		return getMessageResourceString(key, args);
	}
}
