package COM.elrolix.fmeserver.jobs.utilityengine;

/**
 * Constants used in utility requests processing between the server and utility engine.
 */
public interface UtilityEngineRequestConstants
{
    /**
     * Requests are read with the key "requestId", while UtilityEngineResponse writes "requestID",
     * so the two key spellings differ.
     */
    String REQUEST_ID = "requestId";
    String MSG_TYPE = "msgType";

    // Each string should match the case in "fromJsonString" in UtilityEngineRequest file
    String PACKAGE_INSTALL = "packageInstall";
    String GENERATE_DV_WORKSPACE = "generateDVWorkspace";
    String RUN_WORKSPACE = "runWorkspace";

    String UID = "uid";
    String PUBLISHER_UID = "publisherUid";
    String FILE_PATH = "filePath";
    String VERSION = "version";
    String DV_SPEC_FILE = "dvSpecFile";
    String DV_WORKSPACE_FILE = "dvWorkspaceFile";
    String JOB_REQUEST = "jobRequest";
    String SUBSECTION = "subsection";
    String TIMEOUT_TIMESTAMP_SECONDS = "timeoutTimestampSeconds";
}
