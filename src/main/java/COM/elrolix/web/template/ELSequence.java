package COM.elrolix.web.template;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A parsed template: literal text and expressions that name a value of a scope. A template that
 * is one expression alone resolves to the value itself; any other to the text with each
 * expression replaced by its value (an empty string for null).
 */
public class ELSequence
{
	private final String text_;
	/** Literal text at even indexes, expression names at odd ones. */
	private final List<String> parts_ = new ArrayList<String>();

	public ELSequence(String sTemplate, Environment env) throws TemplateException
	{
		if (sTemplate == null)
			throw new TemplateException("No template");
		text_ = sTemplate;
		final Matcher m = env.getPattern().matcher(sTemplate);
		int n = 0;
		while (m.find()) {
			final String sName = m.group(1).trim();
			if (sName.length() == 0)
				throw new TemplateException("Empty expression in template: " + sTemplate);
			parts_.add(sTemplate.substring(n, m.start()));
			parts_.add(sName);
			n = m.end();
		}
		parts_.add(sTemplate.substring(n));
	}

	/** The template as written. */
	public String text()
	{
		return text_;
	}

	public Object resolve(ScopeReader scr) throws TemplateException
	{
		if (parts_.size() == 3 && parts_.get(0).isEmpty() && parts_.get(2).isEmpty())
			return scr.read(parts_.get(1));
		final StringBuilder sb = new StringBuilder();
		for (int c = 0; c < parts_.size(); c++) {
			if (c % 2 == 0)
				sb.append(parts_.get(c));
			else {
				final Object value = scr.read(parts_.get(c));
				sb.append(value == null ? "" : value.toString());
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return text_;
	}
}
