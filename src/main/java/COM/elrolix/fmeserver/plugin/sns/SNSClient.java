/*
 * On its own thread, publishes one message to an SNS topic. It builds a client from the configured
 * keys, sets the region from the topic ARN and publishes, then reports success or failure to the
 * SNSResultCallback. The client is shut down in a finally block. All configuration values are
 * copied at construction. Only the four- and five-argument constructors set the callback and
 * client configuration.
 */
package COM.elrolix.fmeserver.plugin.sns;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.SafeErrorHandlingUtil;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.PublishRequest;

public class SNSClient implements Runnable, IGeneralLoggerConstants {

    /**
     * Built by initializeSnsClient and null until then; setEndpoint, sendMessage and
     * listTopicAttributes need it set.
     */
    private AmazonSNS sns_ = null;
    private ClientConfiguration clientConfiguration_;

    protected ILogger       logger_ = null;
    private String accessKey_ = "";
    private String secretKey_ = "";
    private String topicArn_ = "";
    private String subject_ = "";
    private String content_ = "";

    protected String        subscriptionName_ = "";

    private SNSResultCallback callback_;


    /**
     * A null client configuration makes initializeSnsClient use the SDK's default settings.
     */
    public SNSClient(SNSConfiguration configuration,ILogger logger, String name, SNSResultCallback callback) {
        this(configuration,logger, name,callback,null);
    }

    public SNSClient(SNSConfiguration configuration,ILogger logger, String name, SNSResultCallback callback,ClientConfiguration clientConfiguration) {
        this(configuration,logger,name);
        this.clientConfiguration_ = clientConfiguration;
        this.callback_ = callback;
    }

    public SNSClient(SNSConfiguration configuration,ILogger logger, String name) {
        this.accessKey_ = configuration.getAccessKey();
        this.secretKey_ = configuration.getSecretKey();
        this.topicArn_ = configuration.getTopicArn();
        this.subject_ = configuration.getSubject();
        this.content_ = configuration.getContent();
        this.logger_ = logger;
        this.subscriptionName_ = name;
    }

    @Override
    public void run() {
        try {
            initializeSnsClient();
            setEndpoint();
            // The order matters: setEndpoint and sendMessage both use the client created by
            // initializeSnsClient.
            sendMessage();

            logger_.inform(kOnMessageSent,new Object[]{topicArn_});
            callback_.onSuccess();
        } catch (AmazonServiceException ase) {
            String errorCode = SafeErrorHandlingUtil.convertToRejectionCode(ase.getErrorCode());
            callback_.onFailure(ase.getLocalizedMessage(),errorCode);

        } catch (AmazonClientException ace) {
            logger_.warn(kOnException,new Object[]{ace});
            logger_.warn(kOnFail,new Object[]{subscriptionName_, topicArn_ });
            // Client-side failures, such as an unreachable endpoint, are reported with the
            // invalid-ARN code.
            callback_.onFailure(ace.getLocalizedMessage(),"ERROR_INVALID_SNS_TOPIC_ARN");

        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            logger_.warn(kInvalidTopic,new Object[]{topicArn_});
            logger_.warn(kOnFail,new Object[]{subscriptionName_, topicArn_});
            String message = logger_.getMessage(kInvalidTopic,new Object[]{topicArn_});
            callback_.onFailure(message,"ERROR_INVALID_SNS_TOPIC_ARN");
        }
        finally {
            // Runs after success or any caught failure; other exceptions propagate only after the
            // client is shut down.
            shutdown();
        }
    }


    public void initializeSnsClient() {
        AWSCredentials credentials;
        // Both keys must be non-null to sign requests; if either is null the client is anonymous.
        // Empty strings still count as given.
        if (accessKey_ != null && secretKey_ != null) {
            credentials = new BasicAWSCredentials(accessKey_, secretKey_);
        } else {
            credentials = new AnonymousAWSCredentials();
        }
        sns_ =  (clientConfiguration_ != null)
                        ? new AmazonSNSClient(credentials, clientConfiguration_)
                        : new AmazonSNSClient(credentials);
    }

    public void setEndpoint() throws ArrayIndexOutOfBoundsException, IllegalArgumentException {
        // For "arn:aws:sns:us-east-1:acct:topic" the fourth field is "us-east-1"; Regions.fromName
        // throws IllegalArgumentException for a name it does not know.
        Regions region = Regions.fromName(topicArn_.split(":")[3]);
        sns_.setRegion(Region.getRegion(region));
    }

    public void sendMessage() {
        PublishRequest publishRequest;
        // A null or empty subject publishes the message with no subject.
        if (subject_ != null && subject_.length() != 0) {
            publishRequest = new PublishRequest(topicArn_, content_, subject_);
        } else {
            publishRequest = new PublishRequest(topicArn_, content_);
        }
        sns_.publish(publishRequest);
    }
    public void shutdown() {
        if (sns_ != null) {
            sns_.shutdown();
        }
    }

    /**
     * Needs initializeSnsClient to have run, and the client must not be shut down yet.
     */
    public GetTopicAttributesResult listTopicAttributes(){
        return sns_.getTopicAttributes(topicArn_);
    }
}
