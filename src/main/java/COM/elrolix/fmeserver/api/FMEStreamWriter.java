/*
 * Hands the client the job's output, one read at a time, from the connection accepted on the
 * shared listening socket.
 */
package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.util.Map;

/**
 * Listens on a local port; the job connects to it and writes what the client reads.
 */
public class FMEStreamWriter extends FMEStreamSocket implements IFMEStreamWriter
{
	private static final int kBlockSize = 8192;

	public FMEStreamWriter(FMEServerResourceHelper resourceHelper, Map<String, String> params)
	{
		super(resourceHelper, params);
	}

	public boolean read(IFMEStreamData data) throws FMEServerException
	{
		try
		{
			// A fresh array on each call keeps earlier blocks from being overwritten, and setData
			// marks only the n bytes read as valid.
			byte[] block = new byte[kBlockSize];
			int n = accept().getInputStream().read(block);
			// A negative count means end of stream, so false tells the caller to stop reading.
			if (n < 0)
				return false;
			data.setData(block, n);
			return true;
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageReadFailed") + ex.getMessage());
		}
	}
}
