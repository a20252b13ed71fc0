package COM.elrolix.web.paths;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

/**
 * Checks of names that the web UI puts into paths and redirects.
 */
public final class PathPattern
{
	private static final Pattern kSafeAppName = Pattern.compile("[A-Za-z0-9_\\-][A-Za-z0-9 _.\\-]*");

	private PathPattern()
	{
	}

	/**
	 * Accepts a server app name made only of letters, digits, spaces, '_', '-' and '.', neither
	 * starting with a dot nor holding "..": nothing that could leave its path segment.
	 */
	public static void ensureSafeAppName(String name) throws MalformedURLException
	{
		if (name == null || !kSafeAppName.matcher(name).matches() || name.contains(".."))
			throw new MalformedURLException("Invalid app name: " + name);
	}
}
