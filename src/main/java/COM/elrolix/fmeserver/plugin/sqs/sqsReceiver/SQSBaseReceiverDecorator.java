/*
 * Forwards every ISQSReceiver call unchanged to the wrapped receiver. Subclasses override only the
 * calls they alter, and decorators can be stacked around an SQSReceiverBase. A call that no layer
 * overrides, such as setStop, reaches the innermost receiver, so every layer shares that
 * receiver's stop flag.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.List;

public abstract class SQSBaseReceiverDecorator implements ISQSReceiver {

	/**
	 * Set once in the constructor; a null receiver makes every forwarded call throw
	 * NullPointerException.
	 */
	protected ISQSReceiver receiverToBeDecorated_ = null;

	public SQSBaseReceiverDecorator(ISQSReceiver receiverToBeDecorated) {
		receiverToBeDecorated_ = receiverToBeDecorated;
	}

	@Override
	public void configureReceiveRequest(
			ReceiveMessageRequest receiveMessageRequest) {
		receiverToBeDecorated_.configureReceiveRequest(receiveMessageRequest);
	}

	@Override
	public void handleMessages(AmazonSQS sqs, String queueURL, List<Message> messages) throws InterruptedException {
		receiverToBeDecorated_.handleMessages(sqs, queueURL, messages);
	}

	@Override
	public boolean isStopped() {
		return receiverToBeDecorated_.isStopped();
	}

	@Override
	public void setStop() {
		receiverToBeDecorated_.setStop();
	}

	@Override
	public void handleUnknownHost(String host) {
		receiverToBeDecorated_.handleUnknownHost(host);
	}

	@Override
	public void processException(FMESQSException fse) {
		receiverToBeDecorated_.processException(fse);
	}
	
	@Override
	public void cleanUp() {
		receiverToBeDecorated_.cleanUp();
	}
	
}
