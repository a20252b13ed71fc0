/*
 * Receives what SQSReceiverBase forwards: each received batch through processMessages, plus error,
 * unknown-host and cleanup notices.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;

import com.amazonaws.services.sqs.model.Message;

import java.util.List;

public interface ISQSMessageProcessor {

	void handleUnknownHost(String string);

	void processException(FMESQSException e);

	boolean ready();
	
	void cleanUp();
	
	void processMessages(List<Message> messages) throws InterruptedException;
}
