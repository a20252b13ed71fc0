package COM.elrolix.fmeserver.jobs.utilityengine;

import org.json.JSONObject;

public class RunWorkspaceRequest extends UtilityEngineRequest
        implements UtilityEngineRequestConstants
{
    private final String requestID;
    private final String transformationRequest;
    private final String subsection;
    private final long timeoutTimestampSeconds;

    /**
     * Constructor with a request to run workspace.
     */
    public RunWorkspaceRequest(String jsonString)
    {
        super(UtilityEngineRequestType.RunWorkspace);
        JSONObject json = new JSONObject(jsonString);
        // Unlike the other requests, requestId is mandatory here. getString throws if the key is
        // missing, and an empty value is kept as it is.
        this.requestID = json.getString(REQUEST_ID);
        this.transformationRequest = json.getString(JOB_REQUEST);
        this.subsection = json.getString(SUBSECTION);
        // This is an absolute time in seconds since the epoch, not a duration. getLong also
        // accepts a numeric string.
        this.timeoutTimestampSeconds = json.getLong(TIMEOUT_TIMESTAMP_SECONDS);
    }

    /**
     * Get the utility request ID received for this utility request.
     */
    public String getRequestID()
    {
        return this.requestID;
    }

    /**
     * Get the transformation Request.
     */
    public String getTransformationRequest()
    {
        return this.transformationRequest;
    }

    /**
     * Get the subsection of the input parameters.
     */
    public String getSubsection()
    {
        return this.subsection;
    }

    /**
     * Get the time when the workspace run timeouts. (since Epoch).
     */
    public long getTimeoutTimestampSeconds()
    {
        return this.timeoutTimestampSeconds;
    }
}
