package COM.elrolix.utility.ds;

import java.util.LinkedHashMap;

/**
 * A map read from text of entries split by one character, each entry a key and a value split by
 * another, such as <code>a=1;b=2</code>. Keys and values are trimmed; entries keep their order.
 */
public class CharDelimitedMap extends LinkedHashMap<CharSequence, CharSequence>
		implements Iterable<java.util.Map.Entry<CharSequence, CharSequence>>
{
	private static final long serialVersionUID = 1L;

	/** Reads <code>key=value</code> entries split by ';'. */
	public static CharDelimitedMap of(String sText)
	{
		return of(sText, ';', '=');
	}

	/** An entry without the key-value character maps its key to an empty value. */
	public static CharDelimitedMap of(String sText, char entrySep, char keyValueSep)
	{
		final CharDelimitedMap map = new CharDelimitedMap();
		for (String entry : sText.split(java.util.regex.Pattern.quote(String.valueOf(entrySep)))) {
			if (entry.trim().length() == 0)
				continue;
			final int n = entry.indexOf(keyValueSep);
			map.put(n < 0 ? entry.trim() : entry.substring(0, n).trim(), n < 0 ? "" : entry.substring(n + 1).trim());
		}
		return map;
	}

	@Override
	public java.util.Iterator<java.util.Map.Entry<CharSequence, CharSequence>> iterator()
	{
		return entrySet().iterator();
	}
}
