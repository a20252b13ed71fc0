/*
 * Deletes one message from an SQS queue, using the receipt handle given at construction, by
 * sending a delete batch request that holds a single entry. execute passes the client and queue
 * URL to deleteMessage. deleteMessage logs success through logger_, or wraps a failure in an
 * FMESQSException and hands it to processException. Client exceptions thrown by deleteMessageBatch
 * are not caught here, so they leave execute to the caller.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsDeleter;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;
import COM.elrolix.utility.ILogger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class SQSDeleteOperation implements ISQSOperation, IGeneralLoggerConstants
{
	protected ILogger logger_ = null;
	
	private String receipt_handle_ = "";
	
	public SQSDeleteOperation(String receipt_handle, ILogger logger)
	{
		receipt_handle_ = receipt_handle;		
		logger_ = logger;
	}
	
	@Override
	public void execute(AmazonSQS sqs, String queueURL) {
		
		deleteMessage(
				sqs,
				queueURL
				);
	}
	
	private void deleteMessage(
			AmazonSQS sqs,
			String queueURL
			) throws AmazonClientException
	{
		DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(queueURL);
		
		List<DeleteMessageBatchRequestEntry> deleteRequestList = new ArrayList<DeleteMessageBatchRequestEntry>();
		
		// batch entry ids only need to be unique within the request
		UUID messageId = UUID.randomUUID();

		// The entry id is a fresh random UUID string and is used only to match the entry in the
		// result; the receipt handle picks the message.
		DeleteMessageBatchRequestEntry deleteEntry = new DeleteMessageBatchRequestEntry(messageId.toString(), receipt_handle_);

		deleteRequestList.add(deleteEntry);
				
		deleteMessageBatchRequest.setEntries(deleteRequestList);
		
		DeleteMessageBatchResult result = sqs.deleteMessageBatch(deleteMessageBatchRequest);
		
		// With only one entry, an empty failed list means that entry was deleted, so the receipt
		// handle alone identifies it in the log.
		if (result.getFailed().isEmpty()) {
			logger_.inform(kOnMessageDeleted, new Object[] { queueURL , receipt_handle_ } );
		}
		else
		{
			// A reported failure does not throw; it is routed to processException with a fixed
			// error code.
			processException(new FMESQSException(logger_.getMessage(kOnDeleteFail, new Object[] { queueURL}), "ErrorDeletingFailed"));
		}
		
	}	

}
