package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.util.Map;

/**
 * Listens on a local port; the job connects to it and reads what the client writes.
 */
public class FMEStreamReader extends FMEStreamSocket implements IFMEStreamReader
{
	public FMEStreamReader(FMEServerResourceHelper resourceHelper, Map<String, String> params)
	{
		super(resourceHelper, params);
	}

	public void write(IFMEStreamData data) throws FMEServerException
	{
		try
		{
			accept().getOutputStream().write(data.getData(), 0, data.getLength());
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + ex.getMessage());
		}
	}
}
