package COM.elrolix.fmeserver;

/**
 * Thrown when a response cannot be encoded.
 */
public class FMEServerMessageEncoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FMEServerMessageEncoderException(Throwable cause)
	{
		super(cause);
	}
}
