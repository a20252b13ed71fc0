/*
 * Contract that SQSReceiveOperation drives on each polling pass. configureReceiveRequest shapes
 * the receive call, handleMessages takes the returned batch, and isStopped and setStop end the
 * loop. SQSReceiverBase implements it, and decorators wrap it.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.List;

public interface ISQSReceiver {

	void configureReceiveRequest(ReceiveMessageRequest receiveMessageRequest);

	void handleMessages(AmazonSQS sqs, String queueURL, List<Message> messages) throws InterruptedException, AmazonClientException;
	
	boolean isStopped();
	
	void setStop();

	void handleUnknownHost(String string);

	void processException(FMESQSException e);
	
	void cleanUp();

}
