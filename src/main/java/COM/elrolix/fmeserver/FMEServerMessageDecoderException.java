package COM.elrolix.fmeserver;

import java.util.Arrays;

/**
 * Thrown when a request parameter cannot be decoded. The tokens are the parameter name, the
 * expected type and the value, for the caller's localized message.
 */
public class FMEServerMessageDecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Object[] tokens_;

	public FMEServerMessageDecoderException(Object[] tokens, Throwable cause)
	{
		super(Arrays.toString(tokens), cause);
		tokens_ = tokens;
	}

	public Object[] getTokens()
	{
		return tokens_;
	}
}
