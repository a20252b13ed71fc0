package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class to implement a thread for the individual push
 * notifications.
 */
public class FMESubscriberPushNotifier implements Runnable, IUtilityConstants, IFMESubscriberPluginPushConstants {

    /** The HTTP POST request to send */
    private HttpPost httpPost_ = null;
    /** The name of the subscription sending this notification */
    private String subscription_ = null;
    /** The logger */
    private MessageLogger messageLogger_ = null;
    /** The callback notified of the result */
    private ResultCallback callback_ = null;

    /**
     * Constructor
     * 
     * @param postMsg
     *        HTTP POST message
     * @param subscription
     *        Subscription name
     * @param logger
     *        message logger
     * @param callback
     *        notified on success or failure
     */
    public FMESubscriberPushNotifier(HttpPost postMsg, String subscription, MessageLogger logger,
            ResultCallback callback) {
        httpPost_ = postMsg;
        subscription_ = subscription;
        messageLogger_ = logger;
        callback_ = callback;
    }

    /**
     * A new HTTP client is created for each notification, and every outcome reaches the callback
     * through onSuccess or onFailure.
     */
    @Override
    public void run() {
        long threadID = Thread.currentThread().getId();
        // The request line holds the method and protocol as well as the URI, and it is what gets
        // logged.
        String targetURL = httpPost_.getRequestLine().toString();
        DefaultHttpClient client = null;
        try {
            // Create the client for this notification
            client = new DefaultHttpClient();
            // disable "Expect 100 Continue" on the client
            client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            messageLogger_.inform(kResSendingHttp, new Object[] { threadID, targetURL,
                    subscription_ });
            // Send the request
            HttpResponse response = client.execute(httpPost_);
            int status = response.getStatusLine().getStatusCode();
            // Only 2xx counts as success, so redirects are reported as failures.
            if (status >= 200 && status < 300) {
                // Successfull posting
                messageLogger_.inform(kResPushSuccess, new Object[] { threadID, targetURL });
                callback_.onSuccess();
            }
            else {
                // Unsuccessful post
                String httpFailureMsg = messageLogger_.getMessageResourceString(kResHttpFailure,
                        new Object[] { threadID, status, response.getStatusLine().getReasonPhrase() });
                // The same formatted message is logged and passed to the callback.
                messageLogger_.error(httpFailureMsg);
                callback_.onFailure(httpFailureMsg);
            }
        }
        catch (Exception e) {
            // An exception
            messageLogger_
                    .error(kResSendNotifError, new Object[] { threadID, e.getLocalizedMessage() });
            // Only the localized message goes to the callback; the stack trace stays in the log.
            messageLogger_.logStackTrace(e);
            callback_.onFailure(e.getLocalizedMessage());
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

    }

}
