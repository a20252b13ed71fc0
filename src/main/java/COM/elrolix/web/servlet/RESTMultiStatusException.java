package COM.elrolix.web.servlet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An operation that partly failed: it is answered with 207 and one status node per part.
 */
public class RESTMultiStatusException extends RESTException
{
	private static final long serialVersionUID = 1L;

	public static final int SC_MULTI_STATUS = 207;

	/** The outcome of one part of the operation. */
	public static class StatusNode
	{
		private final String message;
		private final ErrorCodes code;

		public StatusNode(String message, ErrorCodes code)
		{
			this.message = message;
			this.code = code;
		}

		public String getMessage()
		{
			return message;
		}

		public ErrorCodes getCode()
		{
			return code;
		}
	}

	private final Collection<StatusNode> nodes;

	public RESTMultiStatusException(String message, Collection<? extends StatusNode> nodes)
	{
		super(ErrorCodes.EFail, message);
		this.nodes = new ArrayList<StatusNode>(nodes);
	}

	public Collection<StatusNode> getNodes()
	{
		return nodes;
	}

	@Override
	public int getStatus()
	{
		return SC_MULTI_STATUS;
	}
}
