/*
 * Builds one SQS send request from a queue URL and message body, lets the caller cap its delay and
 * clean up its attribute names, and sends it when execute is given a client. Each capped delay,
 * renamed attribute and send outcome is reported to the ISQSSenderUtility passed to the
 * constructor. That utility is used without a null check, so it must be set before any of these
 * paths run. A failed send is not reported by execute itself; the caller routes it through
 * processException, which reports the queue URL stored in the request.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsSender;

import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.ISQSOperation;
import COM.elrolix.fmeserver.plugin.sqs.MessageAttributeWrapper;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import java.util.HashMap;
import java.util.Map;

public class SQSSendOperation implements ISQSOperation, IGeneralLoggerConstants {
    private ISQSSenderUtility sqsSenderUtil_;
    
    private SendMessageRequest sendMessageRequest_;
    
    private static final int kMaximumDelay = 900; // seconds, i.e. 15 minutes
    
    private static final int kMaxNameLength = 256;
    
    public SQSSendOperation(ISQSSenderUtility sqsSenderUtil, String queueURL, String content) {
    	sqsSenderUtil_ = null;
    	sendMessageRequest_ = null;
        
        sqsSenderUtil_ = sqsSenderUtil;
        
        sendMessageRequest_ = new SendMessageRequest();
        // Must follow the request's creation, since configuration writes into sendMessageRequest_.
        configureSendMessageRequest(queueURL, content);
    }
    
    private void configureSendMessageRequest(String queueURL, String content) {
        // Setup the send message request
        sendMessageRequest_.setQueueUrl(queueURL);
        sendMessageRequest_.setMessageBody(content);
    }
    
    /**
     * Only delays above 900 change: 1200 becomes 900 and triggers onMessageDelayChange(1200, 900),
     * while 900, 0 or -5 are stored as given with no callback.
     */
    public void setMessageDelay(int messageDelay) {
        // Let SQS handle 0, and allow negative delays
        if (messageDelay > kMaximumDelay) {
            int originalDelay = messageDelay;
            messageDelay = kMaximumDelay;
            sqsSenderUtil_.onMessageDelayChange(originalDelay, kMaximumDelay);
        }
        
        sendMessageRequest_.setDelaySeconds(messageDelay);
    }
    
    /**
     * Converts the wrapper to SQS attribute values, then validates their names before they replace
     * the request's attribute map.
     */
    public void setMessageRequestAttributes(MessageAttributeWrapper messageAttributes) throws Exception {
        setMessageRequestAttributes(messageAttributes.getSQSAttributes());
    }
    
    /**
     * Each name is cleaned; a changed name is stored under its new form and reported, an unchanged
     * one is copied as is. If two original names clean to the same string, the later one in the
     * map's iteration order overwrites the earlier value.
     */
    private void setMessageRequestAttributes(Map<String, MessageAttributeValue> messageAttributes) throws Exception {
        Map<String, MessageAttributeValue> validatedMessageAttributes = new HashMap<String, MessageAttributeValue>();
        
        for (String name : messageAttributes.keySet()) {
            final String originalName = name;
            name = makeNameValid(name);
            
            if (!(name.equals(originalName))) {
                validatedMessageAttributes.put(name, messageAttributes.get(originalName));
                sqsSenderUtil_.onMessageNameChange(originalName, name);
            }
            else
                validatedMessageAttributes.put(originalName, messageAttributes.get(originalName));
        }
        
        sendMessageRequest_.setMessageAttributes(validatedMessageAttributes);
    }
    
    /**
     * Worked example: "..AWS.my attr!." loses the space and "!" to give "..AWS.myattr.", the dot
     * run collapses to ".AWS.myattr.", the leading dot goes, giving "AWS.myattr.", the prefix is
     * stripped to "myattr.", and the trailing dot is dropped to give "myattr". Without the regex
     * UNICODE flag, \w covers only ASCII letters, digits and "_".
     */
    private String makeNameValid(String name) {
        // Remove any characters not equal to alphanumeric, -, _, .
        name = name.replaceAll("[^\\w.-]", "");
        
        // Collapse runs of consecutive "." into one
        name = name.replaceAll("\\.{2,}", ".");
        
        // Cannot begin with ".", AWS. or Amazon.
        if (name.startsWith(".")) {
            // Runs collapsed earlier, so removing one dot is enough.
            name = name.replaceFirst("\\.", "");
        }
        // The upper-cased copy makes the prefix check case-insensitive, so "aws.x" also becomes
        // "x"; only one prefix is removed per call.
        if (name.toUpperCase().startsWith("AWS."))
            name = name.substring("AWS.".length());
        else if (name.toUpperCase().startsWith("AMAZON."))
            name = name.substring("AMAZON.".length());
        
        // Can't end with "."
        if (name.endsWith("."))
            name = name.substring(0, name.length() - 1);
        
        // Limit length to 256 characters
        if (name.length() > kMaxNameLength)
            name = name.substring(0, kMaxNameLength);
        
        return name;
    }

    @Override
    public void execute(final AmazonSQS sqs, String queueURL) {
        // If sendMessage throws, onSuccess is skipped and the exception reaches the caller.
        sqs.sendMessage(sendMessageRequest_);
        // Reports the URL passed to execute, not the one stored in the request.
        sqsSenderUtil_.onSuccess(queueURL);
    }
    
    @Override
    public void cleanUp() {
        /* NOP */
    }

    @Override
    public void processException(FMESQSException fse) {
        // Uses the queue URL set at construction, so failures can be reported without the execute
        // argument.
        sqsSenderUtil_.onFailure(fse, sendMessageRequest_.getQueueUrl());
    }

}
