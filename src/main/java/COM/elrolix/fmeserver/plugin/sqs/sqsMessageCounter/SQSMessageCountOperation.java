/*
 * Reads a queue's approximate visible and not-visible message counts in one GetQueueAttributes
 * call and passes both numbers to the subclass through processSizeResult. Nothing is kept between
 * calls, so execute can run repeatedly.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsMessageCounter;

import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;

import java.util.Map;

public abstract class SQSMessageCountOperation  implements ISQSOperation{

	private static final String kNumberOfMessagesAttribute = "ApproximateNumberOfMessages";
	private static final String kNumberOfMessagesNotVisibleAttribute = "ApproximateNumberOfMessagesNotVisible";
	
	public SQSMessageCountOperation () {}

	@Override
	public void execute(AmazonSQS sqs, String queueURL) {
		GetQueueAttributesRequest queueAttributeRequest = new GetQueueAttributesRequest(queueURL);
		// Each withAttributeNames call adds to the request's name list, so both attributes are
		// asked for in the same request.
		queueAttributeRequest = queueAttributeRequest.withAttributeNames(kNumberOfMessagesAttribute);
		queueAttributeRequest = queueAttributeRequest.withAttributeNames(kNumberOfMessagesNotVisibleAttribute);
		GetQueueAttributesResult result = sqs.getQueueAttributes(queueAttributeRequest);
		Map<String, String> attrs = result.getAttributes();
		String numMessagesVisible = attrs.get(kNumberOfMessagesAttribute);
		// A missing attribute counts as 0, while a value that is not numeric makes parseInt throw
		// NumberFormatException out of execute.
		int visibleMessages = (numMessagesVisible == null ? 0 : Integer.parseInt(numMessagesVisible));
		String numMessagesNotVisible = attrs.get(kNumberOfMessagesNotVisibleAttribute);
		int notVisibleMessages = (numMessagesNotVisible == null ? 0 : Integer.parseInt(numMessagesNotVisible));
		
		processSizeResult(visibleMessages, notVisibleMessages);
	
	}

	/**
	 * Receives the two parsed counts, so replies of "3" and no not-visible value arrive as (3, 0).
	 */
	protected abstract void processSizeResult(int visibleCount, int notVisibleCount);

}
