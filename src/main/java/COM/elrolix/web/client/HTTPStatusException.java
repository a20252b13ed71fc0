package COM.elrolix.web.client;

import java.io.IOException;

/**
 * A relayed HTTP call answered with a status other than success.
 */
public class HTTPStatusException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final int code_;

	public HTTPStatusException(int code, String message)
	{
		super(code + " " + message);
		code_ = code;
	}

	/** The HTTP status code. */
	public int getCode()
	{
		return code_;
	}
}
