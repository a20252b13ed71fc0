/*
 * Ends the polling loop after a fixed number of passes by counting isStopped calls, which
 * SQSReceiveOperation makes once per pass. With messagesToRead_ = 3, calls see counts 0, 1 and 2
 * and return false, and the fourth call sets stop and returns true, so three passes run. Each
 * extra isStopped call also uses up a pass.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;

import java.util.List;

/**
 * This decorator stops the receiver after a given number of receive loops.
 */
public class SQSTerminatorDecorator extends SQSBaseReceiverDecorator implements IGeneralLoggerConstants  {
	private ILogger logger_;

	private int loopCounter_ = 0;	
	private int messagesToRead_;

	public SQSTerminatorDecorator(ISQSReceiver receiverToBeDecorated,  int messagesToRead, ILogger logger) {
		super(receiverToBeDecorated);
		messagesToRead_ = messagesToRead;
		logger_ = logger;
	}

	
	@Override
	public boolean isStopped(){
		if (!super.isStopped()) {
			if (loopCounter_ >= messagesToRead_) {
				super.setStop();			
			}	

			loopCounter_ ++;
		}

		return super.isStopped();
	}

	@Override
	public void handleMessages(AmazonSQS sqs, String queueURL,
			List<Message> messages) throws InterruptedException {

		// An empty batch is logged with the number of passes left and is not forwarded, so wrapped
		// layers never see empty batches.
		if (messages.isEmpty()) {			
			logger_.warn(kNoNewMsg, new Object[] {messagesToRead_ - loopCounter_});			
		} else {
			super.handleMessages(sqs, queueURL, messages);
		}
	}	

}
