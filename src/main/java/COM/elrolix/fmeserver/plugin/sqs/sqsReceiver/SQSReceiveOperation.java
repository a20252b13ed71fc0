/*
 * Polls an SQS queue until the receiver reports it is stopped. Each pass builds a
 * ReceiveMessageRequest, lets the receiver configure it, adds the requested message attribute
 * names and passes the returned batch to handleMessages. A client error before the first
 * successful receive propagates to the caller. After a successful receive, client errors cause a
 * five second sleep and a retry. An interruption during the sleep or message handling, or the
 * interrupt flag seen after a pass, ends the loop without an error.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;

import java.util.Arrays;
import java.util.List;

public class SQSReceiveOperation  implements ISQSOperation, IGeneralLoggerConstants{
	
	// pause in milliseconds between retries after a connection was established
	public static final int kTimeToWaitBeforeRetryingServer = 5000;

	/**
	 * Stays null until setMessageAttributes is called.
	 */
	private List<String> messageAttributes_;
	
	private boolean stopOnNoMessage_ = false;
	
	private ISQSReceiver sqsReceiver_ = null;
	
	public SQSReceiveOperation (ISQSReceiver sqsReceiver) {
		
		sqsReceiver_ = sqsReceiver;
	}

	@Override
	public void execute(AmazonSQS sqs, String queueURL) {
		

		// Tells a connection or configuration failure on the first receive apart from a later
		// transient one.
		boolean successfullyConnected = false;
    	
		try {
			while (!sqsReceiver_.isStopped()) {
				try {
					List<Message>messages = receiveMessages(sqs, queueURL);
					successfullyConnected = true;
					
					// The stop flag is set before handling, so the empty batch is still forwarded,
					// and the loop ends at the next isStopped check.
					if (stopOnNoMessage_ && messages.isEmpty()) {
						sqsReceiver_.setStop();
					}
					
					sqsReceiver_.handleMessages(sqs, queueURL, messages);
					
					// Thread.interrupted clears the flag as it reads it, so the thread leaves this
					// loop with the flag reset.
					if (Thread.interrupted()) break;
				} catch (AmazonClientException ace) {
					if (!successfullyConnected) 
					{
						throw ace;
					}			
					// once connected, keep retrying until the receiver is stopped
					Thread.sleep(kTimeToWaitBeforeRetryingServer);
					
					
				}
			}
		} catch (InterruptedException ie) {
		}				 
	}
	
	@Override
	public void processException(FMESQSException fse){
		sqsReceiver_.processException(fse);
	}

	@Override
	public void cleanUp() {
		sqsReceiver_.cleanUp();		
	}

	private List<Message> receiveMessages(AmazonSQS sqs, String queueURL) throws AmazonClientException
	{
		ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueURL);
		
		sqsReceiver_.configureReceiveRequest(receiveMessageRequest);
		
        ReceiveMessageResult result = sqs.receiveMessage(receiveMessageRequest.withMessageAttributeNames(messageAttributes_));

        return result.getMessages();
	}

	public void setMessageAttributes(String messageAttributes) {
		// Splits on single spaces, so "a b" gives ["a", "b"], while a double space adds an empty
		// name.
		messageAttributes_= Arrays.asList(messageAttributes.split(" "));		
	}	
	
	public void setStopOnNoMessages(){
		stopOnNoMessage_ = true;
	}

	
}
