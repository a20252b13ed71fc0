package COM.elrolix.fmewebservices;

/**
 * Raised when a named connection lookup or an HTTP request made for a web service fails.
 */
public class FMEWebServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int messageNumber_;

	public FMEWebServiceException(String message)
	{
		this(0, message);
	}

	public FMEWebServiceException(int messageNumber, String message)
	{
		super(message);
		messageNumber_ = messageNumber;
	}

	public FMEWebServiceException(String message, Throwable cause)
	{
		super(message, cause);
		messageNumber_ = 0;
	}

	/** The message number of the failure, or 0 when it carries none. */
	public int getMessageNumber()
	{
		return messageNumber_;
	}

	/** The arguments of the numbered message, or null when it takes none. */
	public java.util.List<Object> getMessageParameters()
	{
		return null;
	}
}
