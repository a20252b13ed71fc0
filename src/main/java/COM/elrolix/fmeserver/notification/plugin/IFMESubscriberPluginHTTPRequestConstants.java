/*
 * Gathers, as shared interface constants, the HTTP request subscriber's pieces. These cover
 * configuration keys, accepted encoding, content-type and HTTP-method values, push keyword names
 * and message resource IDs. Every field is implicitly public, static and final.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginHTTPRequestConstants {

	// Configuration Keys
	static final String kConfDefaultUserID = "DEFAULT_USER_ID";
	static final String kConfDefaultPassword = "DEFAULT_PASSWORD";
	static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";

	static final String kConfRequestType = "REQUEST_TYPE";
	static final String kConfURL = "URL";
	static final String kConfHttpUserName = "HTTP_USERNAME";
	static final String kConfHttpPassword = "HTTP_PASSWORD";
	static final String kConfAcceptHeader = "ACCEPT_HEADER";
	static final String kConfContentEncoding = "CONTENT_ENCODING";
	static final String kConfContentType = "CONTENT_TYPE";
	static final String kConfHttpBody = "CONTENT_TEMPLATE";
	static final String kConfVerifySSL = "VERIFY_SSL";

	// Encoding values
	static final String kConfEncodingUTF8 = "UTF-8";
	
	// Content types
	static final String kConfXML = "XML";
	/**
	 * Content-type values differ in letter case: XML and JSON are upper case, but Text is not.
	 */
	static final String kConfJSON = "JSON";
	static final String kConfText = "Text";

	// HTTP methods
	static final String kGet = "GET";
	static final String kPut = "PUT";
	static final String kPost = "POST";
	static final String kDelete = "DELETE";
	
	static final String kConfSuccessTopics = "SUCCESS_TOPICS";
	static final String kConfFailureTopics = "FAILURE_TOPICS";

	// Push Plugin keyword values
	static final String kPushParamJobSuccess = "nm_jobsuccess_topic";
	static final String kPushParamJobFailure = "nm_jobfailure_topic";

	static final String kPushURL = "push_url";
	static final String kPushContentFormat = "push_content_format";
	static final String kPushContentEncoding = "push_content_encoding";

	/**
	 * kPushURL, kPushContentFormat and kPushContentEncoding all begin with this prefix.
	 */
	static final String kPushKeywordPrefix = "push_";

	// Message resource IDs
	static final int kResAppDescriptorCore = 802000;
	static final int kResOnStartup = 802001;
	static final int kResOnConfigure = 802002;
	static final int kResOnShutdown = 802003;
	static final int kResNoTargetURL = 802005;
	static final int kResSendingHttp = 802006;
	static final int kResHttpFailure = 802007;
	static final int kResSendNotifError = 802008;
	static final int kResInvalidTargetURL = 802009;
	static final int kResPushSuccess = 802011;
	static final int kResStartMaxWorker = 802012;
	static final int kResSubscriptionIgnored = 802014;
	static final int kResInvalidRequestType = 802017;
	static final int kResMissingAcceptHeader = 802018;
	static final int kResInvalidVerifySSL = 802019;
	static final int kResInvalidContentEncoding = 802020;
	static final int kResInvalidContentType = 802021;
}
