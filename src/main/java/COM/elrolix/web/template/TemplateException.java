package COM.elrolix.web.template;

/**
 * A template could not be parsed or resolved.
 */
public class TemplateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TemplateException(String message)
	{
		super(message);
	}
}
