package COM.elrolix.fmewebservices;

/**
 * The body, HTTP status and status text of one HTTP request.
 */
public class FMEHttpResponse
{
	private final String response_;
	private final int httpStatus_;
	private final String message_;

	public FMEHttpResponse(String response, int httpStatus, String message)
	{
		response_ = response;
		httpStatus_ = httpStatus;
		message_ = message;
	}

	public String getResponse()
	{
		return response_;
	}

	public int getHttpStatus()
	{
		return httpStatus_;
	}

	public String getMessage()
	{
		return message_;
	}

	/** True for a 2xx status. */
	public boolean success()
	{
		return httpStatus_ >= 200 && httpStatus_ < 300;
	}

	/** True for a 3xx status. */
	public boolean redirect()
	{
		return httpStatus_ >= 300 && httpStatus_ < 400;
	}
}
