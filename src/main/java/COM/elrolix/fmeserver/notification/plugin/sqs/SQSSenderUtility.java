package COM.elrolix.fmeserver.notification.plugin.sqs;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsSender.ISQSSenderUtility;
import COM.elrolix.utility.ILogger;

public class SQSSenderUtility implements ISQSSenderUtility, IGeneralLoggerConstants
{
	protected String subscriptionName_ = "";

	private ILogger logger_;
	
	private ResultCallback callback_ = null;
	
	/**
	 * Constructor
	 *
	 * @param name   A string which uniquely identifies the subscription.
	 * @param logger
	 */
	public SQSSenderUtility(ILogger logger, String name, ResultCallback callback)
	{
	    subscriptionName_ = name;
	    callback_ = callback;
	    logger_ = logger;
	}
	
	/**
	 * Handle successful message delivered to SQS queue.
	 */
	public void onSuccess(String queueURL)
	{
	    logger_.inform(kOnMessageSent, new Object[] { queueURL });
	    callback_.onSuccess();
	}
	
	@Override
	public void onFailure(FMESQSException fse, String queueURL) 
	{
		logger_.error(kOnFail, new Object[] {subscriptionName_, queueURL});
		callback_.onFailure(fse.getLocalizedMessage());
	}

	/**
	 * Handle a message name change while sending a message to SQS.
	 *
	 * @param originalName the original message name
	 * @param newName the newly assigned message name
	 */
	@Override
	public void onMessageNameChange(String originalName, String newName)
	{
	    logger_.warn(kOnMessageNameChange, new Object[]{originalName, newName});
	}
	
	/**
	 * Handle a message delay change while sending a message to SQS.
	 *
	 * @param originalDelay the original message delay
	 * @param newDelay the newly assigned message delay
	 */
	@Override
	public void onMessageDelayChange(int originalDelay, int newDelay)
	{
	    logger_.warn(kOnMessageDelayChange, new Object[] { originalDelay, newDelay });
	}
}
