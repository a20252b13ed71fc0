package COM.elrolix.fmeserver.relay.plugin.sqs;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.ISQSMessageProcessor;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginSQSConstants;
import COM.elrolix.utility.IUtilityConstants;

import com.amazonaws.services.sqs.model.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns received SQS messages into FME notifications on the configured topics. Failures are
 * reported to the plugin as publication failures instead of being thrown to the receiver.
 */
public class SQSReceiverMessageProcessor implements IUtilityConstants, IFMEPublisherPluginSQSConstants, ISQSMessageProcessor {

    private List<String> topicNames_;
    private FMEPublisherPluginBase plugin_;
    private String publicationName_;
	private ServerLogger logger_;
	private final boolean useAutomationSchema_;

    SQSReceiverMessageProcessor(String queueURL, ServerLogger logger,
                                String publicationName,
                                FMEPublisherPluginBase plugin,
                                List<String> topicNames, boolean useAutomationSchema) {
    	publicationName_ = publicationName;
    	plugin_ = plugin;
        topicNames_ = topicNames;
		logger_ = logger;
		useAutomationSchema_ = useAutomationSchema;

		// listener starting
		logger_.inform(kResPublicationConfigured, new Object[] { queueURL });
    }

    @Override
	public boolean ready() {
		// Only checks that a plugin was supplied, because every notification and failure report
		// goes through it.
		return (plugin_ != null);
	}
    
	@Override
    public void processMessages(List<Message> messages) {
		// Messages are handled one at a time in list order, and an empty list does nothing. A
		// message whose submission fails does not stop the rest of the batch, because
		// processMessage catches the exception.
		for (Message message : messages) {
			processMessage(message.getBody(), message.getMD5OfBody(),
					message.getMessageId(), message.getReceiptHandle());
		}
	}

    /**
     * @param body The contents of the body field from the message
     * @param md5 The MD5 hash value of the body
     * @param messageId The SQS-assigned unique ID of the message
     * @param receipt The receipt handle of the messages
     * @return Map of the message content for the FME notification manager
     */
    private Map<String, String> createNotification(String body, String md5, String messageId, String receipt) {
    	if (useAutomationSchema_) {
    		// Automation schema: the body becomes the message content. The array alternates key
    		// then value, so it must keep an even length.
    		return FMENotificationManager.createMessage("sqs", 
    				body,
    				new String[]{
	    					"sqs.md5", md5,
	    					"sqs.messageId", messageId,
	    					"sqs.receipt", receipt
					   });

    	}
    	else {
	        // Flat map for the older schema, where every field gets its own sqs_ prefixed key.
	        Map<String, String> notificationContent = new HashMap<String, String>();
	        notificationContent.put("fns_type", "sqs_publisher");
	        notificationContent.put("sqs_publisher_content", body);
	        notificationContent.put("sqs_md5", md5);
	        notificationContent.put("sqs_message_id", messageId);
	        notificationContent.put("sqs_receipt_handle", receipt);
        
	        return notificationContent;
    	}
    }
    
    /**
     * Process a single message from the SQS queue 
     * @param body The body (contents) of the message
     * @param md5 Hash value of body
     * @param messageId Unique ID assigned by AWS to the message
     * @param receipt Handle of the received message
     */
    private void processMessage(String body, String md5, String messageId, String receipt) {
        
        try {
            Map<String, String> notificationContent = createNotification(body, md5, messageId, receipt);
            plugin_.submitNotification(topicNames_, notificationContent);
        } catch (FMEServerException e) {
			// message processing failed
			logger_.error(kResFmeServerException, new Object[0]);
            // Only the publication name is reported here, with no exception detail, unlike the
            // String overload below.
            plugin_.submitFailureNotification(publicationName_);
        }
    }

    /**
     * Submit failure notification for this publication given a message for details.
     */
    private void submitFailureNotification(String message) {
        plugin_.submitFailureNotification(publicationName_, message);
    }
    

    @Override
	public void handleUnknownHost(String message) {
		// unknown host
		logger_.error(kResReconnect, new Object[0]);
        submitFailureNotification(message);
	}

	@Override
	public void cleanUp() {
		// listener stopping
		logger_.inform(kResInterrupted, new Object[0]);
	}    
	
	@Override
	public void processException(FMESQSException fse) {
		// Only the exception message is passed on, and nothing is logged for it here.
		submitFailureNotification(fse.getMessage());
	}

}
