/*
 * Declares, as interface constants, the configuration keys for connecting to a JMS provider, the
 * keys and values of a publication settings entry that marks JMS content and its type, the five
 * JMS message body type names, and message resource ids from 805000 to 805029. Though these fields
 * have no access modifier, they are still public, being interface fields.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginJMSConstants
{
	// String resources used by the JMS Publisher Plug-in.
	
	// Core config file entries
	static final String kConfType = "JMS_TYPE";
	static final String kConfUrl = "JMS_URL";
	static final String kConfConnectionFactory = "JMS_CONNECTION_FACTORY";
	static final String kConfDestination = "JMS_DESTINATIONS";
	static final String kConfUsername = "JMS_USERNAME";
	static final String kConfPassword = "JMS_PASSWORD";
	static final String kConfProperties = "JMS_PROPERITES";

	// Publication setting file entries
	static final String kFNSType = "fns_type";
	static final String kFNSTypeJMS = "jms_publisher";
	static final String kJMSContent = "jms_publisher_content";
	static final String kJMSType = "jms_publisher_type";
	
	// JMS Type property values
	static final String kJMSTypeText = "text";
	static final String kJMSTypeStream = "stream";
	static final String kJMSTypeBytes = "bytes";
	static final String kJMSTypeMap = "map";
	static final String kJMSTypeObject = "object";
	
	// Message IDs
	static final int kResAppDescriptorCore =			805000;
	static final int kResOnStartup =					805001;
	static final int kResOnConfigure =					805002;
	static final int kResOnShutdown =					805003;
	
	/**
	 * 805004 and 805010 are unassigned; the numbering skips them.
	 */
	static final int kResOnJmsProviderConnecting =		805005;
	static final int kResOnJmsProviderConnected =		805006;
	static final int kResOnJmsProviderDisconnected =	805007;
	static final int kResFailedJmsObjectLookup =		805008;
	static final int kResFailedJmsObjectInstantiation =	805009;
	static final int kResOnJmsMessageListenerAdding =	805011;
	static final int kResOnJmsMessageListenerAdded =	805012;
	static final int kResOnException =					805013;
	static final int kResFailedJmsProviderConnection =	805014;
	static final int kResFailedJmsMessageListenerAdd =	805015;
	
	static final int kResInvalidProvider =				805016;
	static final int kResInvalidFactory =				805017;
	static final int kResInvalidDestination =			805018;
	static final int kResCannotFindProvider =			805019;
	
	static final int kResPublicationIgnored =			805020;
	static final int kResFailedConnectionInvalidProvider = 805021;
	
	static final int kResOnAddPublication =				805022;
	static final int kResOnRemovePublication =			805023;
	
	static final int kResOnJmsProviderDisconnecting = 	805024;
	
	/**
	 * One received-message id per body type, in the same order as the type values above.
	 */
	static final int kResOnJmsTextMessageReceived = 	805025;
	static final int kResOnJmsStreamMessageReceived = 	805026; 
	static final int kResOnJmsBytesMessageReceived = 	805027; 
	static final int kResOnJmsMapMessageReceived = 		805028; 
	static final int kResOnJmsObjectMessageReceived = 	805029; 
}
