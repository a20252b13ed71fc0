/*
 * Holds the string keys and numeric message codes of a push plugin that works with device tokens
 * and a keystore. The upper-case names are configuration parameter keys, the lower-case ones are
 * subscription and JSON payload field names, and the integers are message codes. Fields of an
 * interface are implicitly public, static and final, so any class naming this interface reads them
 * as constants.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginAPNSConstants 
{
	// Parameters
	static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";
	static final String kConfMaxIdleTime = "MAX_CONNECTION_IDLE_TIME";
	static final String kConfMaxSendAttempts = "MAX_SEND_ATTEMPTS";
	static final String kConfSubscriptionHome = "NOTIFIER_SUBSCRIPTION_HOME";
	static final String kConfKeystorePath = "KEYSTORE_PATH";
	static final String kConfKeystorePassword = "KEYSTORE_PASSWORD";
	static final String kConfIsProduction = "IS_PRODUCTION";
	static final String kConfDeviceTokens = "DEVICE_TOKENS";
	static final String kConfContentTemplate = "APNS_TEMPLATE";
	
	/**
	 * Unlike the keys above, these hold values such as a charset name and format names rather than
	 * parameter names.
	 */
	static final String kConfEncodingUTF8 = "UTF-8";
	static final String kConfXML = "XML";
	static final String kConfJSON = "JSON";
	static final String kConfProduction = "Production";
	
	static final String kAPNSDeviceToken = "apns_token";
	
	static final String kApnsJsonTitle = "title";
	static final String kApnsJsonMessage = "description";
	static final String kApnsJsonLocation = "location";
	static final String kApnsJsonContentAvailable = "content-available";
	
	/**
	 * The codes run without gaps from 803000 to 803022, so a new code taking the next free value,
	 * 803023, leaves every existing code unchanged.
	 */
	static final int kResAppDescriptorCore = 803000;
	static final int kResOnStartup = 803001;
	static final int kResOnConfigure = 803002;
	static final int kResOnShutdown = 803003;
	static final int kResEventConfig = 803004;
	static final int kResOnPayloadSent = 803005;
	static final int kResFailedPayloadSend = 803006;
	static final int kResNotificationException = 803007;
	static final int kResStartMaxWorker = 803008;
	static final int kResFailedPayloadCreate = 803009;
	static final int kResFailedKeystoreLoad = 803010;
	static final int kResOnException = 803011;
	static final int kResOnKeystoreLoaded = 803012;
	static final int kResOnPayloadSending = 803013;
	static final int kResWarnConfigNoDevices = 803014;
	static final int kResWarnPushNoDevices = 803015;
	static final int kResFailedPayloadSendTransmission = 803016;
	static final int kResFailedPayloadSendResponse = 803017;
	static final int kResOnRestartConnection = 803018;
	static final int kResInvalidKeystorePath = 803019;
	static final int kResInvalidKeystorePass = 803020;
	static final int kResSubscriptionIgnored = 803021;
	static final int kResCannotFindKeystore = 803022;
}
