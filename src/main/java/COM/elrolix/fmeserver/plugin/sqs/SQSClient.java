/*
 * Runs one ISQSOperation against an SQS queue on its own thread. run builds a client, points it at
 * the host of the queue URL, tells the optional Callback it is connected, then hands the client
 * and URL to the operation. SDK and URL errors are first passed to the Callback and then turned
 * into an FMESQSException for the operation's processException. The operation's cleanUp and the
 * client shutdown always follow. Configuration values are read each time the client is built, not
 * copied at construction.
 */
package COM.elrolix.fmeserver.plugin.sqs;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.utility.ILogger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SQSClient implements Runnable, AutoCloseable, IGeneralLoggerConstants {

  /**
   * Told when run() has reached the queue's endpoint, and of any exception that ends run().
   */
  public interface Callback {
    /**
     * Called once the endpoint is set and before the operation runs, so it means the URL was
     * accepted, not that a request succeeded.
     */
    void onConnected();
    void onException(Exception e);
  }

  private SQSConfiguration configuration_;
  private ClientConfiguration clientConfiguration_;

  private AmazonSQS sqs_ = null;

  protected ILogger logger_ = null;

  private ISQSOperation sqsOperation_  = null;

  private Callback callback_ = null;

  /**
   * A null client configuration makes initializeSqsClient use the SDK's default settings.
   */
  public SQSClient(SQSConfiguration configuration, ISQSOperation sqsOperation, ILogger logger) {
    this(configuration,sqsOperation,logger, null);
  }

  public SQSClient(SQSConfiguration configuration, ISQSOperation sqsOperation, ILogger logger, ClientConfiguration clientConfiguration) {
    configuration_ = configuration;
    logger_ = logger;
    sqsOperation_ = sqsOperation;
    clientConfiguration_ = clientConfiguration;

  }

  /**
   * Sets neither operation nor logger, so only the client methods below can be used, not run.
   */
  public SQSClient(SQSConfiguration configuration) {
    configuration_ = configuration;
  }

  @Override
  public void run() {

    try {
            initializeSqsClient();
            setEndpoint();
            if (callback_ != null) callback_.onConnected();

            sqsOperation_.execute(sqs_, configuration_.getQueueURL());
    } catch (AmazonServiceException ase) {
      if (callback_ != null) callback_.onException(ase);
      sqsOperation_.processException(new FMESQSException(ase.getLocalizedMessage(),ase.getErrorCode(),ase.getStatusCode()));
      } catch (AmazonClientException ace) {
      if (callback_ != null) callback_.onException(ace);
      sqsOperation_.processException(new FMESQSException(ace.getLocalizedMessage(),"ErrorUnableToExecuteHttpRequest"));
      } catch (MalformedURLException mue) {
      // The message is looked up through the logger under kInvalidUrl with the queue URL as its
      // argument.
      FMESQSException e = new FMESQSException(logger_.getMessage(kInvalidUrl, new Object[]{configuration_.getQueueURL()}),"ErrorUnableToExecuteHttpRequest");
      if (callback_ != null) callback_.onException(e);
      sqsOperation_.processException(e);
    }
    finally {
      // cleanUp runs before the client is shut down, on success and on each caught failure.
      sqsOperation_.cleanUp();
      shutdown();
    }
  }

  public void initializeSqsClient() {
    // Shuts down any client from an earlier call before it is replaced.
    shutdown();
    String accessKey = configuration_.getAccessKey();
    String secretKey = configuration_.getSecretKey();

    AWSCredentials credentials;
    // Both keys must be non-null to sign requests; otherwise the client is anonymous.
    if (accessKey != null && secretKey != null) {
      credentials = new BasicAWSCredentials(accessKey, secretKey);
    } else {
      credentials = new AnonymousAWSCredentials();
    }

    sqs_ = (clientConfiguration_!= null)
            ? new AmazonSQSClient(credentials, clientConfiguration_)
            : new AmazonSQSClient(credentials);
  }

  public void setEndpoint() throws MalformedURLException {
    URL url;
    url = new URL(configuration_.getQueueURL());
    String region = url.getHost();
    if (!region.isEmpty()) {
      sqs_.setEndpoint(region);
    } else {
      throw new MalformedURLException();
    }
  }

  public void setCallback(Callback callback) {
    callback_ = callback;
  }

  @Override
  public void close() {
    shutdown();
  }

  public void shutdown() {
    // The client reference is kept after shutdown, so a later call shuts it down again.
    if ( null != sqs_ ) {
      sqs_.shutdown();
    }
  }

  public void getQueueAttributes() {
    List<String> attributes = new ArrayList<String>();
    attributes.add("All");
    // Requests every attribute; nothing is returned, so only an exception from the call reaches
    // the caller.
    sqs_.getQueueAttributes(configuration_.getQueueURL(),attributes);
  }
}
