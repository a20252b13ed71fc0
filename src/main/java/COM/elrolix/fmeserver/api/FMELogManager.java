/*
 * Builds one request message per call on the shared channel, fills it with string fields and
 * returns what the reply from genericRequest yields. Every method needs channelHelper_ to be
 * non-null; resourceHelper_ serves only to word the error for a bad log file path.
 */
package COM.elrolix.fmeserver.api;

import java.io.File;

/**
 * Sends the LOG_ requests of the server's log manager.
 */
public class FMELogManager implements IFMELogManager, IFMEServerMessageConstants
{
	private IFMEServerChannel channelHelper_ = null;
	private FMEServerResourceHelper resourceHelper_ = null;

	public FMELogManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
	{
		resourceHelper_ = resourceHelper;
		channelHelper_ = channelHelper;
	}

	@Override
	public boolean logFileExists(long jobID) throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(kReqTypeLogFileExists);
		request.appendString("jobID", String.valueOf(jobID));
		return channelHelper_.genericRequest(request).getBoolean();
	}

	@Override
	public IFMELogFileInfo getLogFileInfo(long jobID) throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(kReqTypeGetLogFileInfo);
		request.appendString("jobID", String.valueOf(jobID));
		return channelHelper_.genericRequest(request).getLogFileInfo();
	}

	@Override
	public boolean getLogFile(long jobID, String logFilePath) throws FMEServerException
	{
		// A null or empty path throws before any request is built, so nothing is sent.
		if (logFilePath == null || logFilePath.length() == 0)
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[] {"logFilePath", logFilePath}));

		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(kReqTypeGetLogFile);
		// CRC checking is turned off twice, once as a field sent in the message and once on the
		// request object.
		request.appendString("logFileCRCCheckingEnabled", "false");
		request.setCRCChecking(false);
		request.appendString("jobID", String.valueOf(jobID));
		// The local file is attached with direction RECEIVE, after jobID.
		request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, new File(logFilePath));
		return channelHelper_.genericRequest(request).getBoolean();
	}

	@Override
	public boolean deleteLogFiles(long fileMaxAgeSeconds) throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(kReqTypeLogDeleteFiles);
		// The age goes as a decimal string without a range check, so zero or negative values are
		// sent unchanged.
		request.appendString("fileMaxAgeSeconds", String.valueOf(fileMaxAgeSeconds));
		return channelHelper_.genericRequest(request).getBoolean();
	}
}
