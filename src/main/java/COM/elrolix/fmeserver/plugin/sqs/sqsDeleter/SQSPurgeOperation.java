/*
 * Abstract queue operation that keeps the logger given at construction for subclasses; its execute
 * takes the client and queue URL but sends no request.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsDeleter;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.AmazonSQS;

public abstract class SQSPurgeOperation implements ISQSOperation, IGeneralLoggerConstants
{
	protected ILogger logger_ = null;
	
	public SQSPurgeOperation(ILogger logger)
	{
		logger_ = logger;
	}
	
	@Override
	public void execute(AmazonSQS sqs, String queueURL) {
	}
}
