package COM.elrolix.utility.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads <code>gui_type</code> lines into GUI types.
 */
public class DefaultGUITypeFactory
{
	/** The type named by the first word of the line; TEXT for no line or an unknown name. */
	public static IGUIType.TypeName determineType(String sLine)
	{
		if (sLine == null || sLine.trim().isEmpty())
			return IGUIType.TypeName.TEXT;
		try {
			return IGUIType.TypeName.valueOf(sLine.trim().split("\\s+", 2)[0].toUpperCase());
		} catch (IllegalArgumentException e) {
			return IGUIType.TypeName.TEXT;
		}
	}

	/**
	 * @throws GUILinesException if the line names no known type, or a choice has no options.
	 */
	public IGUIType create(String sLine) throws GUILinesException
	{
		final String[] words = sLine == null || sLine.trim().isEmpty() ? new String[] { "TEXT" } : sLine.trim().split("\\s+", 2);
		final IGUIType.TypeName type;
		try {
			type = IGUIType.TypeName.valueOf(words[0].toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new GUILinesException("Unknown GUI type: " + sLine);
		}
		final List<String> options = words.length > 1 && type == IGUIType.TypeName.CHOICE
			? new ArrayList<String>(Arrays.asList(words[1].split("%"))) : Collections.<String>emptyList();
		if (type == IGUIType.TypeName.CHOICE && options.isEmpty())
			throw new GUILinesException("Choice without options: " + sLine);
		return new IGUIType()
		{
			public IGUIType.TypeName getTypeName()
			{
				return type;
			}

			public List<String> getOptions()
			{
				return options;
			}
		};
	}
}
