/*
 * Innermost receiver. It owns the stop flag, sets a 20 second long-poll wait and the maximum batch
 * size on each request, and forwards batches and error, unknown-host and cleanup notices to its
 * ISQSMessageProcessor.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.List;

public class SQSReceiverBase implements ISQSReceiver {	
	/**
	 * Wait time in seconds, so a receive on an empty queue waits up to this long before returning.
	 */
	private static final int kWaitTimeToReceiveMessage_ = 20;
	
	private boolean stop_ = false;
	
	/**
	 * Used when the one-argument constructor is called; SQS accepts 1 to 10 messages per receive.
	 */
	private int maxMessages_ = 10;
	
	private ISQSMessageProcessor sqsMsgProcessor_ = null;
	
	public SQSReceiverBase(ISQSMessageProcessor sqsMsgProcessor, int maxMessages) {
		// Delegates to the other constructor to store the processor, then overrides the default
		// batch size.
		this(sqsMsgProcessor);
		maxMessages_ = maxMessages;
	}
	
	public SQSReceiverBase(ISQSMessageProcessor sqsMsgProcessor) {
		sqsMsgProcessor_ = sqsMsgProcessor;
	}

	@Override
	public void handleMessages(AmazonSQS sqs, String queueURL, List<Message> messages) throws InterruptedException,AmazonClientException {		
		sqsMsgProcessor_.processMessages(messages);
	}

	@Override
	public void configureReceiveRequest(
			ReceiveMessageRequest receiveMessageRequest) {
		receiveMessageRequest.setWaitTimeSeconds(kWaitTimeToReceiveMessage_);
		receiveMessageRequest.setMaxNumberOfMessages(maxMessages_);
	}

	@Override
	public boolean isStopped() {
		return stop_;
	}

	@Override
	public void setStop() {
		// One-way: no method clears the flag, so a stopped receiver stays stopped.
		stop_ = true;
		
	}

	@Override
	public void handleUnknownHost(String host)
	{
		sqsMsgProcessor_.handleUnknownHost(host);			
	}

	@Override
	public void processException(FMESQSException e) {
		sqsMsgProcessor_.processException(e);		
	}

	@Override
	public void cleanUp() {
		sqsMsgProcessor_.cleanUp();	
	}
}
