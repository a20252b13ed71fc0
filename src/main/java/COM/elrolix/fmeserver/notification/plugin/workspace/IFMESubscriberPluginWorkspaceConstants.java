package COM.elrolix.fmeserver.notification.plugin.workspace;

public interface IFMESubscriberPluginWorkspaceConstants
{
    /**
     * Name of the core connection expiry in seconds configuration
     */
    public static final String kConfCoreConnectionExpiryInSeconds = "CORE_CONNECTIONEXPIRY";

    /**
     * The Name of the TRANSFORMATION_SUBSECTION configuration
     */
    public static final String kConfTransformationSubsection = "TRANSFORMATION_SUBSECTION";

    /**
     * The name of the TOPIC_DATA_FOLDER configuration
     * which is used as a subfolder of the source dataset folder
     * to create the destination dataset folder
     */
    public static final String kConfTopicDataFolder = "TOPIC_DATA_FOLDER";

    /**
     * The name of the RESULT_DATA_FOLDER configuration
     * which is used as a subfolder of the destination dataset folder
     * to create the location into which the ETL result is written
     */
    public static final String kConfResultDataFolder = "RESULT_DATA_FOLDER";

    /**
     * The config key for the fme server host
     */
    public static final String kConfCoreHost = "CORE_HOST";

    /**
     * The config key for the fme server port
     */
    public static final String kConfCorePort = "CORE_PORT";

    /**
     * This specifies the name of the configuration variable to me used
     * to control what FME repository to use.
     */
    public static final String kConfRepository = "REPOSITORY";

    /**
     * This specifies the name of the configuration variable to me used
     * to control what FME workspace to use.
     */
    public static final String kConfWorkspace = "WORKSPACE";

    /**
     * This specifies the name of the configuration variable to me used
     * to control what FME translation manager directives to submited.
     */
    public static final String kConfTMDirectives = "TM_DIRECTIVES";

    /**
     * This specifies the name of the configuration variable to me used
     * to control what FME network manager directives to submited.
     */
    public static final String kConfNMDirectives = "NM_DIRECTIVES";

    /**
     * This specifies the name of the configuration variable to me used
     * to control what FME parameters to published
     */
    public static final String kConfPubParams = "PUB_PARAMS";

    /**
     * This specifies the name of the published parameter whose value is
     * default dataset dir to read from.
     */
    public static final String kConfSourceDatasetPubParam = "PUBLISHED_READER_OVERRIDE";

    /**
     * This specifies the name of the published parameter whose value will
     * be set to the path of the destination dataset path.
     */
    public static final String kConfDestDatasetPubParam = "PUBLISHED_WRITER_FOR_NOTIFICATION";    

    /**
     * The name of the server-centric parameter which specifies the FME topic message.
     */
    public static final String kKeywordServerParamTopicMessage = "FME_TOPIC_MESSAGE";
    
    /**
     * The name of the server-centric parameter which specifies the FME topic.
     */
    public static final String kKeywordServerParamTopic = "FME_TOPIC";    
    
    /**
     * The secondary subsection keyword.
     */
    public static final String kKeywordSubsection = "subsection";

    /**
     * The secondary repository keyword.
     */
    public static final String kKeywordRepository = "repository";

    /**
     * The secondary workspace keyword.
     */
    public static final String kKeywordWorkspace = "workspace";

    /**
     * The secondary transaltion manager keyword.
     */
    public static final String kKeywordTMDirective = "tmdirective";

    /**
     * The secondary network manager keyword.
     */
    public static final String kKeywordNMDirective = "nmdirective";

    /**
     * The secondary parameter contained within a subscriber section
     */
    public static final String kKeywordPubParam = "pubparam";
 
    /**
     * Offset for the FME application base description.
     */
    public static final int kResAppDescriptorCore = 803000;
    
    /**
     * Message logged when the plug-in has been started.
     */
    public static final int kResOnStartup = kResAppDescriptorCore + 1;

    /**
     * Message logged when configuration is received.
     * {0} = key name
     * {1} = subscriber configuration.
     */
    public static final int kResOnConfigure = kResAppDescriptorCore + 2;

    /**
     * Message logged when the plug-in has been stopped.
     */
    public static final int kResOnShutdown = kResAppDescriptorCore + 3;

    /**
     * Message when the repository for workspace notification has not been specified.
     * {0} = subscriber key.
     * {1} = subscriber configuration.
     */
    public static final int kResRepositoryNotSpecified = kResAppDescriptorCore + 4;

    /**
     * Message when the workspace for workspace notification has not been specified.
     * {0} = subscriber key.
     * {1} = subscriber configuration.
     */
    public static final int kResWorkspaceNotSpecified = kResAppDescriptorCore + 5;

    /**
     * Message when thte repository for workspace notification was not found.
     * {0} = subscriber key.
     * {1} = subscriber configuration.
     */
    public static final int kResRepositoryInvalid = kResAppDescriptorCore + 6;

    /**
     * Message when the workspace for workspace notification was not found.
     * {0} = subscriber key.
     * {1} = subscriber configuration.
     */
    public static final int kResWorkspaceInvalid = kResAppDescriptorCore + 7;
}
