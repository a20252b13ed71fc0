/*
 * Holds, as interface constants, the string keys that the Event Grid subscriber reads from its
 * configuration and the integer resource IDs for its messages. Every field is implicitly public,
 * static and final, so implementing or importing classes share them without instances.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginEventGridConstants
{
	// from config, on Configure
	static final String kConfEventGridTopicEndpoint = "EVENT_GRID_TOPIC_ENDPOINT";
	static final String kConfEventGridTopicKey = "EVENT_GRID_TOPIC_KEY";
	static final String kConfMsgSubject = "EVENT_GRID_SUBJECT";
	static final String kConfDataContent = "EVENT_GRID_DATA";
	static final String kConfEventType = "EVENT_GRID_EVENT_TYPE";
	/**
	 * Same key string as the HTTP request plugin's worker-thread setting.
	 */
	static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";

	/**
	 * IDs run one by one from 808000 to 808021 with no gap, so a new ID must not reuse any of
	 * these values.
	 */
	static final int kResAppDescriptorCore = 808000;
	static final int kResOnStartup = 808001;
	static final int kResOnConfigure = 808002;
	static final int kResOnShutdown = 808003;
	static final int kResOnException = 808004;
	static final int kResOnFail = 808005;
	static final int kResStartMaxWorker = 808006;
	static final int kResInvalidTopicEndpoint = 808007;
	static final int kResTopicKeyRequired = 808008;
	static final int kResSubjectRequired = 808009;
	static final int kResEventTypeRequired = 808010;
	static final int kResTopicDoesNotExist = 808011;
	static final int kResIncorrectTopicKey = 808012;
	static final int kResSubscriptionIgnored = 808013;
	static final int kResOnAddSubscription = 808014;
	static final int kResOnRemoveSubscription = 808015;
	static final int kResOnMessageSent = 808016;
	static final int kResInvalidParameters = 808017;
	static final int kResRejectedByServer = 808018;
	static final int kResRequestFailedToSend = 808019;
	static final int kResInvalidEventData = 808020;
	static final int kResTopicRequired = 808021;

}
