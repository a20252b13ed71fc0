/*
 * Posts one push message to the GCM send endpoint for a fixed set of registration IDs and reports
 * the outcome through a ResultCallback. The constructor resolves everything from the
 * per-notification message map. It falls back to the subscriber configuration for registration IDs
 * and the collapse key, and renders the text from the configured template. run builds the JSON
 * body and sends it with a fresh HTTP client that is shut down afterwards. It then calls onSuccess
 * for HTTP 200, or onFailure with the reason phrase or exception message.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Google notifier.  Implements runnable class and is invoked once 
 * for each submission.
 * 
 */
public class FMESubscriberGCMNotifier 
implements Runnable, IUtilityConstants, IFMESubscriberPluginGCMConstants
{

    /**
     * kJsonTitle, kJsonMessage and kJsonLocation name fields of the outgoing data object; title
     * and location are also read from the message map, while the two gcm keys are read only from
     * that map.
     */
    public static final String kJsonTitle = "title";
    public static final String kJsonMessage = "alert";
    public static final String kJsonLocation = "location";
    public static final String kGCMRegistrationIds= "gcm_token";
    public static final String kGCMCollapseKey = "gcm_collapse_key";
    
    /** Google specific API Key. */
    private String apiKey_ = null;
    
    /** List of registered devices to send notifications to. */
    
    private String[] registrationIds_ = null;
    
    /** Notification message title string. */
    private String title_ = null;
    
    /** Notification message content string. */
    private String message_ = null;
    
    /** Workspace location. */
    private String location_ = null;
    
    /** Message logger. */
    private MessageLogger messageLogger_ = null;
    
    /** Collapse key to use for the device registration */
    private String collapseKey_ = null;

    private ResultCallback callback_;
    
    /**
     * Constructor to initialize object.
     * 
     * @param configuration has the GCM configuration information.
     * @param message is the message being sent to Google.
     * @param msgLogger is the message logger for this subscriber to output messages to.
     * @param callback receives the result of the send.
     */
    FMESubscriberGCMNotifier(FMESubscriberPluginGCM.GCMConfiguration configuration,
                             Map<String, String> message,
                             MessageLogger msgLogger,
                             ResultCallback callback) {
        // Server API key.
       apiKey_ = configuration.apiKey_;
        
       // A gcm_token entry replaces the configured devices entirely; "id1,id2" becomes two IDs,
       // split without trimming, so spaces stay part of an ID.
       if(message.containsKey(kGCMRegistrationIds))
       {
           registrationIds_ = message.get(kGCMRegistrationIds).split(",");
       }
       else
       {
           registrationIds_ = configuration.registrationKeys_;
       }

       // A collapse key entry in the message wins even when blank: a blank value leaves
       // collapseKey_ null and the configured key is not consulted. Without the entry, the
       // configured key is used only if it is not blank.
       if (message.containsKey(kGCMCollapseKey)) {
           String collapseKey = message.get(kGCMCollapseKey);
           if (!collapseKey.trim().isEmpty()) {
               collapseKey_ = collapseKey;
           }
       }
       else if(!configuration.collapseKey_.trim().isEmpty())
       {
           collapseKey_ = configuration.collapseKey_;
       }
        // Message content.
        message_ = FMESubscriberUtilities.createNotificationContent(configuration.template_, message);

        title_ = message.get(kJsonTitle);
        
        // Workspace location.
        location_ = message.get(kJsonLocation);
        
        messageLogger_ = msgLogger;

        callback_ = callback;
    }
    
    /*
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            final int kHttpOK = 200;
            boolean debugEnabled = false;

            // Debug mode is detected from the rendered content rather than a separate flag; it
            // adds dry_run to the request and logs the payload and response details.
            if(message_.contains("Message: Debugging Enabled"))
            {
                debugEnabled = true;
            }

            /* Build the request to Google */
            HttpPost request = new HttpPost("https://android.googleapis.com/gcm/send");
            request.addHeader("Authorization", "key="+apiKey_);
            request.addHeader("Content-Type", "application/json");

            JSONObject data = new JSONObject();
            if(title_!=null) {data.put(kJsonTitle, title_);}
            if(message_!=null) {data.put(kJsonMessage, message_);}
            if(location_!=null) {data.put(kJsonLocation, location_);}
            
            JSONObject json = new JSONObject();
            // registration_ids and data are always present; dry_run and collapse_key are added
            // only when set, so a null collapse key is left out rather than sent as null.
            json.put("registration_ids", new JSONArray(registrationIds_));
            json.put("data", data);
            if(debugEnabled)
                json.put("dry_run", true);
            if(collapseKey_ != null)
                json.put("collapse_key", collapseKey_);
            
            request.setEntity(new StringEntity(json.toString()));
            
            // With no registration IDs the method returns after the warning without sending, and
            // neither callback method is called on this path; the finally block still shuts the
            // client down.
            if(registrationIds_.length==0)
            {
                messageLogger_.warn(kResWarnPushNoDevices);
                return;
            }

            if(debugEnabled)
            {
                // The API key itself is not written to the log.
                messageLogger_.inform("Authorization ID : key=********");
                messageLogger_.inform("Registration ID :  "+json.get("registration_ids"));
                messageLogger_.inform("Message :          "+json.get("data"));

                if(collapseKey_ != null)
                    messageLogger_.inform("Collapse Key :     "+json.get("collapse_key"));
                else
                    messageLogger_.inform("Collapse Key :     null");
            }
            messageLogger_.inform(kResSendingPayload, registrationIds_.length);
            
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if(status==kHttpOK) {
                String registrationIds = Arrays.toString(registrationIds_);
                messageLogger_.inform(kResOnPayloadSent, registrationIds);
                if (debugEnabled) {
                    HttpEntity entity = response.getEntity();
                    // The body is parsed only in debug mode; a body without multicast_id throws,
                    // and the catch block then reports failure even though success was already
                    // logged.
                    JSONObject contentJson = new JSONObject(EntityUtils.toString(entity));
                    long multicast = contentJson.getLong("multicast_id");
                    messageLogger_.inform("Multicast ID :     " + multicast);
                    messageLogger_.inform("Status code :      " + status);
                }
                callback_.onSuccess();
            }
            else {
                // Any status other than 200, including other 2xx codes, counts as failure, and the
                // reason phrase goes to the callback.
                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                messageLogger_.error(kResSentPayloadError, status, reasonPhrase);
                callback_.onFailure(reasonPhrase);
            }
        }
        catch(Exception e)
        {
            messageLogger_.error(kResNotificationException, e.getLocalizedMessage());
            callback_.onFailure(e.getLocalizedMessage());
        }
        finally
        {
            // The client is created per run, so its connection manager is shut down on every exit
            // path, including the early return and exceptions.
            client.getConnectionManager().shutdown();
        }

    }
}
