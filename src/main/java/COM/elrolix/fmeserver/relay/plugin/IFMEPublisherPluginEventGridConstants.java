/*
 * Names the single configuration key for an Event Grid webhook endpoint and message resource ids
 * 807000 to 807013, a block distinct from the 801000 range most sibling interfaces share.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginEventGridConstants
{	
	// Message Resource IDs used by the Azure Event Grid Publisher Plugin.
	
	// Configuration file entries	
	public static final String kConfWebhookEndpoint = "EVENT_GRID_WEBHOOK";
	
	// MessageIDAnchor
	static final int kResAppDescriptorCore = 			807000;
	static final int kResOnStartup = 					807001;
	static final int kResOnConfigure = 					807002;
	static final int kResOnShutdown = 					807003;
	
	static final int kResOnNoIDFound = 					807004;
	
	static final int kResOnAddPublication = 			807005;
	static final int kResOnRemovePublication =  		807006;
	
	static final int kResUnknownHeaderEventType = 		807007;
	
	// Invalid configuration settings
	static final int kInvalidWebhookMissingID = 		807008;
	static final int kInvalidMalformedURL = 			807009;
	static final int kInvalidWebhookEndpoint = 			807010;
	
	static final int kMissingURLSettings = 				807011;
	
	static final int kInvalidWebhookID = 				807012;
	
	static final int kHTTPSRequired = 					807013;
	
	// MessageIDAnchor
}
