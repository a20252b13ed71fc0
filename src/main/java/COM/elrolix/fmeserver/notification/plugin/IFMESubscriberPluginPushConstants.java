/*
 * Constants for the HTTP push subscriber plugin: configuration property keys, the values those
 * properties accept, keywords read from a push request, and logger message codes in the 802000
 * block. Classes implementing the interface see them as unqualified names.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginPushConstants {


    // Keys for the configuration properties
	static final String kConfDefaultUserID      = "DEFAULT_USER_ID";
	static final String kConfDefaultPassword		= "DEFAULT_PASSWORD";
	static final String kConfMaxWorkerThreads 	= "MAX_WORKER_THREADS";
	static final String kConfURL               	= "URL";
	static final String kConfMethod            	= "METHOD";
        static final String kConfHttpUserName		= "HTTP_USERNAME";
        static final String kConfHttpPassword		= "HTTP_PASSWORD";
        static final String kConfContentEncoding   	= "CONTENT_ENCODING";
        static final String kConfContentFormat     	= "CONTENT_FORMAT";
        /**
         * This constant and the next two are values rather than keys: an encoding name and the two
         * content format names.
         */
        static final String kConfEncodingUTF8      	= "UTF-8";
        static final String kConfXML             	= "XML";
	static final String kConfJSON               = "JSON";
        static final String kConfSuccessTopics     	= "SUCCESS_TOPICS";
        static final String kConfFailureTopics     	= "FAILURE_TOPICS";

	/**
	 * Lower-case parameter names for the success and failure topics, kept apart from the
	 * upper-case configuration keys above.
	 */
	static final String kPushParamJobSuccess = "nm_jobsuccess_topic";
	static final String kPushParamJobFailure = "nm_jobfailure_topic";

	// Supported http methods
        static final String kHttpPost           	= "POST";
        static final String kHttpPut            	= "PUT";

	// reserved keywords for handling configuration parameters from the push request
        static final String kPushURL            	= "push_url";
        static final String kPushContentFormat  	= "push_content_format";
	static final String kPushContentEncoding	= "push_content_encoding";
	/**
	 * Each of the three keywords above starts with this prefix; for example, push_url is push_
	 * followed by url.
	 */
	static final String kPushKeywordPrefix      = "push_";
    /**
     * This keyword has no push_ prefix.
     */
    static final String kPushFMEServiceToken    = "token";

	// message codes
	int kResAppDescriptorCore = 802000;
	int kResOnStartup         = 802001;
	int kResOnConfigure       = 802002;
	int kResOnShutdown        = 802003;
        int kResEventConfig       = 802004;
        int kResNoTargetURL       = 802005;
        int kResSendingHttp       = 802006;
        int kResHttpFailure       = 802007;
        int kResSendNotifError	 = 802008;
	int kResInvalidTargetURL  = 802009;
    int kResUnsupportedEncoding = 802010;
    int kResPushSuccess = 802011;
	int kResStartMaxWorker=802012;
	int kResGeneralException = 802013;
	int kResSubscriptionIgnored = 802014;
}
