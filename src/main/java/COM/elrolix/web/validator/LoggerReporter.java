package COM.elrolix.web.validator;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs each validation failure to the named logger.
 */
public class LoggerReporter implements IValidatorCallback
{
	private final Logger logger_;

	public LoggerReporter(String sLoggerName)
	{
		logger_ = Logger.getLogger(sLoggerName);
	}

	@Override
	public void onFailure(String sVariable, String sMessage)
	{
		logger_.log(Level.INFO, "Validation failed for ''{0}'': {1}", new Object[] { sVariable, sMessage });
	}
}
