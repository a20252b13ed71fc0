package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Thrown when a response cannot be encoded.
 */
public class FMEServerMessageEncoderException extends FMEServerException
{
	private static final long serialVersionUID = 1L;

	public FMEServerMessageEncoderException(Throwable cause)
	{
		super(cause);
	}
}
