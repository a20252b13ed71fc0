/*
 * One action run against an SQS queue URL, with hooks for failure and cleanup.
 */
package COM.elrolix.fmeserver.plugin.sqs;

import com.amazonaws.services.sqs.AmazonSQS;

public interface ISQSOperation {
  public void execute(AmazonSQS sqs, String queueURL_);
  public void processException(FMESQSException e);
  public void cleanUp();
}
