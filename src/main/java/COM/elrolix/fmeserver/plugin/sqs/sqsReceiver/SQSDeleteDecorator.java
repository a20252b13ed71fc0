/*
 * Deletes each non-empty received batch from the queue before forwarding it to the wrapped
 * receiver, so messages are removed whether or not later processing succeeds. A failure thrown by
 * the client or reported per entry goes to processException, and the batch is still forwarded.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsReceiver;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.utility.ILogger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQSDeleteDecorator extends SQSBaseReceiverDecorator implements IGeneralLoggerConstants
{
	private ILogger logger_;
	
	public SQSDeleteDecorator(ISQSReceiver receiverToBeDecorated, ILogger logger)
	{
		super(receiverToBeDecorated);
		logger_ = logger;
	}
	
	@Override
	public void handleMessages(AmazonSQS sqs, String queueURL, List<Message> messages) throws InterruptedException {
		
		// Skips the delete call for an empty batch, so no request without entries is sent.
		if (!messages.isEmpty()) {
			deleteMessages(sqs, queueURL, messages);
		}
		
		// Reached even after a failed delete, because deleteMessages reports errors instead of
		// throwing; the wrapped receiver gets the list in its reversed order.
		super.handleMessages(sqs, queueURL, messages);
	}
	
	private void deleteMessages(
			AmazonSQS sqs,
			String queueURL,
			List<Message> messages
			)
	{
		// reversed so that for duplicate ids the most recent receipt handle is used
		Collections.reverse(messages);		
		DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(queueURL);

		List<DeleteMessageBatchRequestEntry> deleteRequestList = new ArrayList<DeleteMessageBatchRequestEntry>();
		
				
		// The message id serves as the batch entry id, which must be unique within one request.
		// For [A(h1), B(h2), A(h3)], reversal gives A(h3) first, so the entries are A→h3 and B→h2.
		Set<String> visitedIds = new HashSet<String>();
		
		for(Message message : messages) {			
			if (visitedIds.add(message.getMessageId())) {
				DeleteMessageBatchRequestEntry deleteEntry = new DeleteMessageBatchRequestEntry(message.getMessageId(), message.getReceiptHandle());
				deleteRequestList.add(deleteEntry);
			}
		}
		
		deleteMessageBatchRequest.setEntries(deleteRequestList);
		
		DeleteMessageBatchResult result;
		try {
			result = sqs.deleteMessageBatch(deleteMessageBatchRequest);
		} catch (AmazonServiceException ase) {
            // A service error keeps the AWS error code and HTTP status in the exception; the
            // method returns because there is no result to check.
            processException(new FMESQSException(logger_.getMessage(kOnDeleteFail,
                    new Object[] { queueURL }), ase.getErrorCode(), ase
                    .getStatusCode()));
            return;
        } catch (AmazonClientException ace) {
        	// Any other client error, such as a network failure, gets the fixed error code
        	// instead.
        	processException(new FMESQSException(logger_.getMessage(kOnDeleteFail, new Object[] { queueURL }), "ErrorDeletingFailed"));
        	return;
        }
		
		if (result.getFailed().isEmpty()) {
			
			List<DeleteMessageBatchResultEntry> deletedMessages = result.getSuccessful();
			
			// Builds a list of deleted ids such as "id1, id2, "; trim drops only the trailing
			// space, so the comma stays.
			String logMessage = "";
			for (DeleteMessageBatchResultEntry deletedMessage : deletedMessages) {
				logMessage += deletedMessage.getId() + ", ";
			}
			
			logger_.inform(kOnMessageDeleted, new Object[] { queueURL , logMessage.trim() } );
		} else {
			// if not all messages were deleted, log with warning and processException()
			
			logger_.warn(kOnDeleteFail, new Object[] { queueURL});
			
			// One processException call is made for each failed entry, after a single warning for
			// the whole batch.
			List<BatchResultErrorEntry> failed = result.getFailed();
			
			for (BatchResultErrorEntry entry : failed) {
				processException(new FMESQSException(entry.getMessage(), "ErrorDeletingFailed"));
			}
		}
	}
}
