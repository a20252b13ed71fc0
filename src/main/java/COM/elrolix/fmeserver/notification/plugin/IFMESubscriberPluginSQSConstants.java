package COM.elrolix.fmeserver.notification.plugin;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Amazon SQS - specific constants used by the plug-in code
 */
public interface IFMESubscriberPluginSQSConstants
{
    // ---------------------------------------------
    // subscription plugin configuration xml tags
    // ---------------------------------------------
    /** SQS AWS Queue URL */
    static final String kConfQueueURL 			= "SQS_QUEUE";
    
    /** SQS AWS Access Key */
    static final String kConfAccessKey 			= "SQS_ACCESS";

    /** SQS AWS Secret Key */
    static final String kConfSecretKey			= "SQS_SECRET";

    /** Optional template for the content of the message*/
    static final String kConfContentTemplate    = "SQS_CONTENT_TEMPLATE";
    
    /** Delay applied when sending a message to the queue */
    static final int kMessageSendDelay			= 0;
       
    /** Optional maximum number of worker threads*/
    static final String kConfMaxWorkerThreads   = "MAX_WORKER_THREADS";
    
    // ---------------------------------------------
    // resource id codes for the  plugin
    // ---------------------------------------------
    static final int kResAppDescriptorCore               = 809000;
    /**
     * Ids are kResAppDescriptorCore plus an offset, e.g. kResOnStartup = 809001, contiguous
     * through +15 (809015). As interface fields they are implicitly public static final.
     */
    static final int kResOnStartup                       = kResAppDescriptorCore + 1;
    static final int kResOnConfigure                     = kResAppDescriptorCore + 2;
    static final int kResOnShutdown                      = kResAppDescriptorCore + 3;
    static final int kResStartMaxWorker                  = kResAppDescriptorCore + 4; 
    /**
     * kResOnException is +5 and kResOnFail is +6 here, one above the SNS offsets (+4, +5), because
     * kResStartMaxWorker comes before them in this list.
     */
    static final int kResOnException               		 = kResAppDescriptorCore + 5;
    static final int kResOnFail							 = kResAppDescriptorCore + 6;
    static final int kResMalformedUrl					 = kResAppDescriptorCore + 7;
    static final int kResInvalidAccess              	 = kResAppDescriptorCore + 8;
    static final int kResInvalidSecret				 	 = kResAppDescriptorCore + 9;
    static final int kResInvalidQueue				 	 = kResAppDescriptorCore + 10;
    static final int kResIncorrectAccess     			 = kResAppDescriptorCore + 11;
    static final int kResIncorrectSecret                 = kResAppDescriptorCore + 12;
    static final int kResSubscriptionIgnored             = kResAppDescriptorCore + 13;
    static final int kResIncorrectQueueURL               = kResAppDescriptorCore + 14;
    static final int kResIncorrectInput					 = kResAppDescriptorCore + 15;
}
