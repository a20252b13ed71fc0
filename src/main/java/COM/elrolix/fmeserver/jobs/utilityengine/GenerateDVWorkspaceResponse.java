/*
 * Carries the utility engine's answer to a DV workspace generation request. It holds the common
 * status, request ID and response text from UtilityEngineResponse, plus a repository and a
 * workspace. toJSONString writes the common fields through setCommonParameters and then adds the
 * two extra keys.
 */
package COM.elrolix.fmeserver.jobs.utilityengine;

import org.json.JSONObject;

public class GenerateDVWorkspaceResponse extends UtilityEngineResponse
{
    private final String repository;
    private final String workspace;

    /**
     * Constructor with a DV workspace generation response.
     */
    public GenerateDVWorkspaceResponse(RequestStatus status,
                                       String requestID,
                                       String response,
                                       String repository,
                                       String workspace)
    {
        super(status, requestID, response);
        this.repository = repository;
        this.workspace = workspace;
    }

    /**
     * get the repository.
     */
    public String getRepository()
    {
        return this.repository;
    }

    /**
     * get the workspace.
     */
    public String getWorkspace()
    {
        return this.workspace;
    }

    /**
     * Convert the content of this object to JSON string.
     */
    public String toJSONString()
    {
        JSONObject json = new JSONObject();
        setCommonParameters(json);
        // org.json's put removes the key when the value is null, so a null repository or workspace
        // is left out of the output.
        json.put("repository", getRepository());
        json.put("workspace", getWorkspace());
        return json.toString();
    }
}
