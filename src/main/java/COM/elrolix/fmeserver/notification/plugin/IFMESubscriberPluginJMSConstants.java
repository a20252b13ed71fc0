/*
 * Configuration keys and logger message codes for the JMS subscriber plugin, declared as interface
 * fields so classes implementing the interface can use them without qualification. The strings
 * name configuration properties, and the ints are message identifiers numbered consecutively from
 * 806000 to 806023.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginJMSConstants {
	
	/**
	 * Interface fields are implicitly public static final, so each of these is a compile-time
	 * constant.
	 */
	String	kConfType 						= "JMS_TYPE";
	String	kConfUrl 						= "JMS_URL";
	String	kConfConnectionFactory			= "JMS_CONNECTION_FACTORY";
	String	kConfDestination				= "JMS_DESTINATIONS";
	String	kConfUsername					= "JMS_USERNAME";
	String	kConfPassword					= "JMS_PASSWORD";
	String	kConfProperties					= "JMS_PROPERITES";
	String	kConfContentTemplate			= "JMS_CONTENT_TEMPLATE";
	String	kConfDeliveryMode				= "JMS_DELIVERY_MODE";
	/**
	 * The Push and S3 constant sets use the same key text for their worker thread counts.
	 */
	String 	kConfMaxWorkerThreads 			= "MAX_WORKER_THREADS";	
	
	//	message codes
	int	kResAppDescriptorCore				= 806000;
	int	kResOnStartup						= 806001;
	int	kResOnConfigure						= 806002;
	int	kResOnShutdown						= 806003;
	int	kResStartMaxWorker					= 806004;
	
	int	kResOnJmsProviderConnecting			= 806005;
	int	kResOnJmsProviderConnected			= 806006;
	int	kResOnJmsProviderDisconnected		= 806007;
	int	kResFailedJmsObjectLookup			= 806008;
	int	kResFailedJmsObjectInstantiation	= 806009;
	int	kResOnJmsPersistentMessageSent		= 806010;
	int	kResOnJmsProducerCreating			= 806011;
	int	kResOnJmsProducerCreated			= 806012;
	int	kResOnException						= 806013;
	int	kResFailedJmsProviderConnection		= 806014;
	int kResFailedJmsMessageCreation		= 806015;
	int kResFailedJmsMessageSend			= 806016;
	int kResOnJmsNonPersistentMessageSent	= 806017;
	
	int kResInvalidURL						= 806018;
	int kResInvalidFactory					= 806019;
	int kResInvalidDestination				= 806020;
	int kResCannotFindProvider				= 806021;
	
	int kResSubscriptionIgnored				= 806022;
	
	int kResFailedConnectionInvalidProvider	= 806023;
}
