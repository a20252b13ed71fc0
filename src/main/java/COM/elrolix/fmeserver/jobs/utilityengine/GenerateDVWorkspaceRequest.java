package COM.elrolix.fmeserver.jobs.utilityengine;

import java.util.Optional;

import org.json.JSONObject;

public class GenerateDVWorkspaceRequest extends UtilityEngineRequest
        implements UtilityEngineRequestConstants
{
    private final Optional<String> requestID;
    public final String dvSpecFile;
    public final String dvWorkspaceFile;

    /**
     * Constructor with a request to generate DV workspace.
     */
    public GenerateDVWorkspaceRequest(String jsonString)
    {
        super(UtilityEngineRequestType.GenerateDVWorkspace);
        JSONObject json = new JSONObject(jsonString);
        // A missing requestId and an empty one both give Optional.empty(), since optString returns
        // "" for a missing key.
        this.requestID = json.optString(REQUEST_ID).isEmpty()
                         ? Optional.empty()
                         : Optional.of(json.getString(REQUEST_ID));
        // getString throws JSONException if dvSpecFile is absent. The dvWorkspaceFile key must
        // also be present, even when its value is empty.
        this.dvSpecFile = json.getString(DV_SPEC_FILE);
        this.dvWorkspaceFile = json.getString(DV_WORKSPACE_FILE); // might be empty
    }

    /**
     * Get the path to the generated dvSpec that the publisher user uploaded.
     */
    public String getDvSpecFile()
    {
        return this.dvSpecFile;
    }

    /**
     * Get the path to the dvWorkspaceFile the publisher user uploaded, if he specified one.
     */
    public String getDvWorkspaceFile()
    {
        return this.dvWorkspaceFile;
    }

    /**
     * Get the request ID received for this utility request.
     */
    public Optional<String> getRequestID()
    {
        return this.requestID;
    }
}
