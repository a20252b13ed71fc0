/*
 * Holds constants for a push plugin that posts to a fixed HTTPS send endpoint: the request header
 * names, the JSON field names of the payload, upper-case configuration keys and message codes. As
 * interface fields they are implicitly public, static and final.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginGCMConstants 
{
	// Parameters
	static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";
	
	static final String kUrl = "https://android.googleapis.com/gcm/send";
	static final String kHeaderAuthorization = "Authorization";
	static final String kHeaderContentType = "Content-Type"; 
	
	static final String kJsonData = "data";
	static final String kJsonRegistrationIds = "registration_ids";
	static final String kJsonCollapseKey = "collapse_key";
	
	static final String kConfApiKey = "API_KEY";
	static final String kConfRegistrationIds = "REGISTRATION_IDS";
	static final String kConfContentTemplate = "CONTENT_TEMPLATE";
	static final String kConfCollapseKey = "COLLAPSE_KEY";
	
	// Response code
    static final int kResAppDescriptorCore = 804000; 	
	static final int kResOnStartup = 804001;
	static final int kResOnConfigure = 804002;
	static final int kResOnShutdown = 804003;
	static final int kResEventConfig = 804004;
	static final int kResSendingPayload = 804005;
	static final int kResSentPayloadError = 804006;
	static final int kResNotificationException = 804007;
	static final int kResStartMaxWorker = 804008;
	static final int kResWarnPushNoDevices = 804009;
	static final int kResOnPayloadSent = 804010;
	static final int kResFailedPayloadSend = 804011;
	static final int kResInvalidKey = 804012;
	static final int kResErrorReceived = 804013;
	static final int kResVerifyAPIKey = 804014;
}
