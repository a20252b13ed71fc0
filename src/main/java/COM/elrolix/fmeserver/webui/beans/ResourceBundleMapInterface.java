package COM.elrolix.fmeserver.webui.beans;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

import COM.elrolix.utility.i18n.IFMEResourceBundle;

/**
 * A read-only map view of a resource bundle, message key to message, for pages and JSON.
 */
public class ResourceBundleMapInterface extends AbstractMap<String, String>
{
	private final IFMEResourceBundle bundle_;

	public ResourceBundleMapInterface(IFMEResourceBundle bundle)
	{
		bundle_ = bundle;
	}

	/** The message of the key; the key itself where the bundle has none. */
	@Override
	public String get(Object key)
	{
		return key == null ? null : bundle_.getMessage(key.toString());
	}

	@Override
	public Set<Entry<String, String>> entrySet()
	{
		final Set<Entry<String, String>> entries = new LinkedHashSet<Entry<String, String>>();
		for (String key : bundle_.keySet())
			entries.add(new SimpleImmutableEntry<String, String>(key, bundle_.getMessage(key)));
		return entries;
	}
}
