package COM.elrolix.web.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * A failure of a REST request, carrying the error code that decides the HTTP status of the reply.
 */
public class RESTException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Error codes of REST replies, each with its HTTP status. */
	public enum ErrorCodes
	{
		ESuccess(HttpServletResponse.SC_OK),
		EFail(HttpServletResponse.SC_INTERNAL_SERVER_ERROR),
		EInvalid(HttpServletResponse.SC_BAD_REQUEST),
		ENull(HttpServletResponse.SC_BAD_REQUEST),
		EExist(HttpServletResponse.SC_NOT_FOUND),
		EAuth(HttpServletResponse.SC_FORBIDDEN),
		EDep(HttpServletResponse.SC_BAD_GATEWAY);

		private final int status;

		ErrorCodes(int status)
		{
			this.status = status;
		}

		public int getStatus()
		{
			return status;
		}
	}

	private final ErrorCodes code;

	public RESTException(ErrorCodes code)
	{
		super(code.name());
		this.code = code;
	}

	public RESTException(ErrorCodes code, String message)
	{
		super(message);
		this.code = code;
	}

	public RESTException(ErrorCodes code, Throwable cause)
	{
		super(cause.getMessage(), cause);
		this.code = code;
	}

	public ErrorCodes getCode()
	{
		return code;
	}

	/** The HTTP status that answers this failure. */
	public int getStatus()
	{
		return code.getStatus();
	}
}
