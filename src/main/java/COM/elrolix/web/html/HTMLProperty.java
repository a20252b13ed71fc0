package COM.elrolix.web.html;

import java.util.regex.Pattern;

import COM.elrolix.web.util.MetaChars;

/**
 * A description as stored (raw), which may hold HTML markup or plain text, with its HTML and
 * plain-text forms.
 */
public class HTMLProperty
{
	private static final Pattern kTag = Pattern.compile("<[^>]*>");

	private final String raw;

	public HTMLProperty()
	{
		this("");
	}

	public HTMLProperty(String raw)
	{
		this.raw = raw == null ? "" : raw;
	}

	public String getRaw()
	{
		return raw;
	}

	/** The raw text when it holds markup; otherwise the text escaped, with line breaks as br. */
	public String getHTML()
	{
		if (kTag.matcher(raw).find())
			return raw;
		return MetaChars.escapeHTMLEnt(raw).replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/** Same as {@link #getHTML}. */
	public String getValue()
	{
		return getHTML();
	}

	/** The text without markup, with the common entities decoded. */
	public String getPlain()
	{
		return kTag.matcher(raw.replaceAll("(?i)<br\\s*/?>", "\n")).replaceAll("")
			.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	@Override
	public String toString()
	{
		return raw;
	}
}
