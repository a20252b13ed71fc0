package COM.elrolix.utility.gui;

import java.util.ResourceBundle;

import COM.elrolix.fmeserver.api.IFMEProperty;

/**
 * Shared helpers of the GUI type formatters.
 */
public class GUITypesHelper
{
	private GUITypesHelper()
	{
	}

	public static DefaultGUITypeFactory createDefaultFactory()
	{
		return new DefaultGUITypeFactory();
	}

	/** A property is optional when its gui_flags name OPTIONAL. */
	static boolean isOptional(IFMEProperty prop)
	{
		final String sFlags = prop.getAttribute("gui_flags");
		return sFlags != null && sFlags.toUpperCase().contains("OPTIONAL");
	}

	/** The label from the bundle (key NAME-gui_label), else the gui_label attribute, else the name. */
	static String label(IFMEProperty prop, ResourceBundle labels)
	{
		final String sKey = prop.getName() + "-gui_label";
		if (labels != null && labels.containsKey(sKey))
			return labels.getString(sKey);
		final String sLabel = prop.getAttribute("gui_label");
		return sLabel != null ? sLabel : prop.getName();
	}
}
