package COM.elrolix.utility.gui;

/**
 * A <code>gui_type</code> line could not be read.
 */
public class GUILinesException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GUILinesException(String message)
	{
		super(message);
	}
}
