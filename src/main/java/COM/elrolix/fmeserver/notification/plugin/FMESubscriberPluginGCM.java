/*
 * Runs as a subscriber process that sends a GCM push message for each matching notification.
 * onStartup calls onConfigure to load each subscription's API key, registration ids, template and
 * collapse key into configDict_, and then creates a fixed worker pool. onNotification gives each
 * matching subscription's configuration and the message to an FMESubscriberGCMNotifier on that
 * pool, with a callback for its result. onTest sends a dry-run request with the stored key and
 * turns any reply other than 200 into an invalid status. onShutdown drains the pool.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus.Status;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.plugin.FMESubscriberPluginBase;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GCM subscriber in the off-bus provides the client functionalities.
 */
public class FMESubscriberPluginGCM extends FMESubscriberPluginBase
implements IFMESubscriberListener, IUtilityConstants,
           IFMENotificationConstants, IFMESubscriberPluginConstants,  IFMESubscriberPluginGCMConstants  {
	
    /**
     * Holds one subscription's settings with public, mutable fields; configureGCMProperties fills
     * it and the notifier reads it.
     */
    public static class GCMConfiguration {
        public String name_ = null;
        public String apiKey_ = null;
        /**
         * Produced by splitting the REGISTRATION_IDS property on commas without trimming, so "a,b"
         * gives two ids and "a, b" keeps a leading space on the second.
         */
        public String[] registrationKeys_ = null;
        public String template_ = null;
        public String collapseKey_ = null;
    }
	
//	A map contains subscription specific GCMConfiguration objects
	private Map<String, GCMConfiguration> configDict_ = new ConcurrentHashMap<String, GCMConfiguration>();

//	Notification thread pool
	private ExecutorService executor_ = null;

    
    public static void main(String[] args) {
    	try {
            FMESubscriberPluginGCM subscriber = new FMESubscriberPluginGCM();
    		// Only FMEServerException is caught here; it prints a message and stack trace and ends
    		// the process with status 1, while other exceptions propagate out of main.
    		subscriber.init(args, subscriber);
    	} catch (FMEServerException e) {
    	    System.err.println("Exception occurred when starting up the subscriber");
    		e.printStackTrace();
    		System.exit(1);
    	}
    }
    
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
    	IFMESubscriber subscriber = configuration.getSubscriber();
    	
    	messageLogger_.inform(kResOnStartup, subscriber.getName());
    	// Reusing onConfigure fills configDict_ and the routing maps before the pool exists, so
    	// notifications must not be dispatched until startup returns.
    	onConfigure(configuration);

	    int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
	    // A fixed pool of MAX_WORKER_THREADS threads (default 100) is shared by all subscriptions,
	    // and extra sends are queued.
	    executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(kResStartMaxWorker, Integer.valueOf(maxWorkers));

    	return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    public FMESubscriberStatus onNotification(IFMENotification notification) {
    	// get all the subscriptions associated with the notification
        List<IFMESubscription> subscriptions = getSubscriptions(notification.getTopicName());
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(Status.SUCCESS); // return directly if not subscribed
        }

        Map<String, String> msgProperties = notification.getMessage();
        
        //check and update the message with [SUBSCRIBER_FOLDER] macro
		msgProperties = FMESubscriberUtilities.updateWithSubscriberFolder(msgProperties, messageLogger_);

        // loop through the subscriptions and send GCM notification
        for (IFMESubscription subscription : subscriptions) {
        	//Invoke the GCM notifier
        	ResultCallback callback = createCallback(subscription);
    		// Every notifier for this notification receives the same message map, along with its
    		// own subscription's stored configuration looked up by name.
    		FMESubscriberGCMNotifier notifier = new  FMESubscriberGCMNotifier(configDict_.get(subscription.getName()), msgProperties, messageLogger_, callback);
    		executor_.execute(notifier);
        }
        // SUCCESS means only that the sends were queued; delivery results go through each
        // callback.
        return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    public FMESubscriberStatus onConfigure(IFMESubscriberConfig subscriberConfig) {
    	String subscriberName = subscriberConfig.getSubscriber().getName();
    	messageLogger_.inform(kResOnConfigure, subscriberName);

    	// There is no per-subscription catch, so an exception while reading one subscription's
    	// properties leaves this loop and the remaining subscriptions stay unconfigured.
    	configDict_.clear();
        clearSubscriptionDicts();

        //loop through the subscriptions to get the configuration information
        for (IFMESubscription subscription : subscriberConfig.getSubscriptions()) { 
        	addSubscriptionToDicts(subscription);
        	GCMConfiguration config = configureGCMProperties(subscription);            
            configDict_.put(subscription.getName(), config);
        }
        return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        // Built from the stored subscription properties only; no message content takes part in the
        // test.
        GCMConfiguration config = configureGCMProperties(subscription);

        HttpEntity entity = null;
        DefaultHttpClient httpclient = null;
        //Return error immediately if there is no api key provided
        if (config.apiKey_ == null || config.apiKey_.length() == 0) {
        	// A null or empty key is rejected before any network call is made.
        	return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidKey));
        } else {
        	try {
            	//simulate a sending
            	httpclient = new DefaultHttpClient(); 
            	HttpPost request = new HttpPost("https://android.googleapis.com/gcm/send");
            	request.addHeader("Authorization", "key=" + config.apiKey_); //$NON-NLS-1$ //$NON-NLS-2$
            	request.addHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            	JSONObject data = new JSONObject();
            	data.put("title", "test");
        	    	
            	JSONObject json = new JSONObject();
            	json.put("registration_ids", new JSONArray(config.registrationKeys_));
            	json.put("data", data);
            	// The dry_run flag asks the service to validate the key and registration ids
            	// without delivering a message to any device.
            	json.put("dry_run", true); //tell GCM that it's just a dry run//$NON-NLS-1$

            	StringEntity se = new StringEntity(json.toString());  
            	request.setEntity(se);

            	HttpResponse response = httpclient.execute(request);
            	entity = response.getEntity();

            	int status = response.getStatusLine().getStatusCode();
            	// Any status other than 200 becomes an exception. The catch below turns it into an
            	// Invalid status carrying the code, a resource string and the reason phrase.
            	if (status != 200) {
            		// Get error string
            		String error = response.getStatusLine().getReasonPhrase();
            		int errorCode = response.getStatusLine().getStatusCode();

            		String errorReceived = messageLogger_.getMessageResourceString(kResErrorReceived);
            		String errorMessage = errorCode + " " + errorReceived + " " + error;

            		// For example, a 401 reply produces a message of the form "401 <received>
            		// <reason>. <verify key hint>".
            		if (status == 401) {
            			errorMessage += ". " + messageLogger_.getMessageResourceString(kResVerifyAPIKey); //$NON-NLS-1$
            		}

            		throw new Exception(errorMessage);
            	}
        	} catch (Exception e) {
        	    // Network failures and the non-200 exception thrown above both end here as an
        	    // invalid status carrying the exception's message.
        	    return invalidStatus(e.getLocalizedMessage());
        	} finally {
        		// Runs on every path after the try starts, releasing the response body and then
        		// the client's connections.
        		if (entity != null) {
        			try {
        				EntityUtils.consume(entity);
        			} catch (Exception e) {}
        		}
        		if (httpclient != null) {
        			httpclient.getConnectionManager().shutdown();
        		}
        	}
        }
        // Reached only when the dry run answered with status 200.
        return validStatus();
    }
    
    public FMESubscriberStatus onShutdown() {
    	messageLogger_.inform(kResOnShutdown);

    	executor_.shutdown();

		try {
			// Waits at most 60 seconds for queued sends; if the wait is interrupted, it returns
			// without waiting further.
			executor_.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// do nothing
		}
        return new FMESubscriberStatus(Status.SUCCESS);
    }
    
    /**
     * Configure the specific subscription parameters for the GCM configuration
     * @param subscription - The subscription whose properties are required
     * @return a GCMConfiguration object containing all required properties
     */
    private GCMConfiguration configureGCMProperties(IFMESubscription subscription) {
    	IFMEPropertyAccessor properties = subscription.getPropertyAccessor();

		GCMConfiguration gcmConfiguration = new GCMConfiguration();
		gcmConfiguration.name_ = subscription.getName();
		gcmConfiguration.apiKey_ = properties.getProperty("FMESUBSCRIBERDATA", "API_KEY");
		// Each comma-separated entry becomes one id, so a property with no commas gives a
		// single-element array.
		gcmConfiguration.registrationKeys_ = properties.getProperty("FMESUBSCRIBERDATA", "REGISTRATION_IDS").split(","); //$NON-NLS-1$
		gcmConfiguration.template_ = properties.getProperty("FMESUBSCRIBERDATA", "CONTENT_TEMPLATE");
		gcmConfiguration.collapseKey_ = properties.getProperty("FMESUBSCRIBERDATA", "COLLAPSE_KEY");

		return gcmConfiguration;
    }
}
