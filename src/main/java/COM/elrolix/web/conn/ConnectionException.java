package COM.elrolix.web.conn;

import javax.servlet.ServletException;

/**
 * A session to a server could not be had or used.
 */
public class ConnectionException extends ServletException
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message)
	{
		super(message);
	}

	public ConnectionException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
