package COM.elrolix.web.marshaling.writer;

/**
 * An object could not be serialized.
 */
public class SerializeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SerializeException(String message)
	{
		super(message);
	}

	public SerializeException(Throwable cause)
	{
		super(cause);
	}
}
