/*
 * Lets the wrapped chain configure the receive request first and then overwrites its visibility
 * timeout with the value from construction.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;

import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

/**
 * Sets the visibility timeout of the receive request to the configured value.
 */
public class SQSMessageVisibilityDecorator extends SQSBaseReceiverDecorator implements IGeneralLoggerConstants  {	
		
	private int newVisibilityTimeout_;

	public SQSMessageVisibilityDecorator(ISQSReceiver receiverToBeDecorated,  int newVisibilityTimeout)
	{
		super(receiverToBeDecorated);
		newVisibilityTimeout_ = newVisibilityTimeout;
	}

	@Override
	public void configureReceiveRequest(
			ReceiveMessageRequest receiveMessageRequest) {
		// The inner call must come first; otherwise an inner layer that sets a visibility timeout
		// would overwrite this one.
		receiverToBeDecorated_.configureReceiveRequest(receiveMessageRequest);
		
		receiveMessageRequest.setVisibilityTimeout(newVisibilityTimeout_);

	}
	

}
