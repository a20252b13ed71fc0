package COM.elrolix.web.template;

import java.util.regex.Pattern;

/**
 * Settings for parsing templates: which expression markers are recognised.
 */
public class Environment
{
	/** The marker of an expression: <code>${name}</code> or <code>#{name}</code>. */
	public enum InterpolateELType
	{
		Dollar("\\$\\{([^}]*)\\}"), Hash("#\\{([^}]*)\\}");

		final Pattern pattern;

		InterpolateELType(String sRegex)
		{
			pattern = Pattern.compile(sRegex);
		}
	}

	private InterpolateELType type_ = InterpolateELType.Dollar;

	public void setELPattern(InterpolateELType type)
	{
		type_ = type;
	}

	Pattern getPattern()
	{
		return type_.pattern;
	}
}
