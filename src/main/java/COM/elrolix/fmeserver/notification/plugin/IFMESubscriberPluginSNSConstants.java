package COM.elrolix.fmeserver.notification.plugin;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Amazon SNS-specific constants used by the plug-in code
 */
public interface IFMESubscriberPluginSNSConstants
{
    // ---------------------------------------------
    // subscription plugin configuration xml tags
    // ---------------------------------------------

	/** SNS AWS Access Key */
	static final String kConfAccessKey 	= "SNS_ACCESS";

	/** SNS AWS Secret Key */
	static final String kConfSecretKey	= "SNS_SECRET";

	/** SNS AWS Topic */
	static final String kConfAwsTopic	= "SNS_TOPIC";
	
	/** SNS AWS Message Subject */
	static final String kConfMsgSubject	= "SNS_SUBJECT";

    /** Optional template for the content of the message*/
    static final String kConfContentTemplate        = "SNS_CONTENT_TEMPLATE";

    /** Optional maximum number of worker threads*/
    static final String kConfMaxWorkerThreads       = "MAX_WORKER_THREADS";

    // ---------------------------------------------
    // resource id codes for the  plugin
    // ---------------------------------------------
    static final int kResAppDescriptorCore               = 807000;
    /**
     * Ids are kResAppDescriptorCore plus an offset, e.g. kResOnStartup = 807001, running
     * contiguously to +14 (807014). As interface fields they are implicitly public static final.
     */
    static final int kResOnStartup                       = kResAppDescriptorCore + 1;
    static final int kResOnConfigure                     = kResAppDescriptorCore + 2;
    static final int kResOnShutdown                      = kResAppDescriptorCore + 3;
    static final int kResOnException                     = kResAppDescriptorCore + 4;
    static final int kResOnFail							 = kResAppDescriptorCore + 5;
    /**
     * kResStartMaxWorker is at +6 here, unlike +4 in the JMS and SQS lists, so offsets for the
     * same name cannot be assumed to match across plugins.
     */
    static final int kResStartMaxWorker                  = kResAppDescriptorCore + 6; 
    static final int kResInvalidTopic                    = kResAppDescriptorCore + 7;
    static final int kResInvalidTopicARN				 = kResAppDescriptorCore + 8;
    static final int kResInvalidAccess                   = kResAppDescriptorCore + 9;
    static final int kResInvalidSecret                   = kResAppDescriptorCore + 10;
    static final int kResIncorrectAccessKey 			 = kResAppDescriptorCore + 11;
    static final int kResIncorrectSecretKey				 = kResAppDescriptorCore + 12;
    static final int kResSubscriptionIgnored			 = kResAppDescriptorCore + 13;
    static final int kResIncorrectTopicARN				 = kResAppDescriptorCore + 14;
}
