/*
 * Reports the outcome of a run-workspace utility request. On top of the common status, request ID
 * and response, it records whether a file was generated and that file's name. These two fields
 * have no getters, so toJSONString is the only way they leave the object.
 */
package COM.elrolix.fmeserver.jobs.utilityengine;

import org.json.JSONObject;

public class RunWorkspaceResponse extends UtilityEngineResponse
{
    private final boolean isFileGenerated;
    private final String fileName;

    /**
     * Constructor with a run workspace response.
     */
    public RunWorkspaceResponse(RequestStatus status,
                                String requestID,
                                String response,
                                boolean isFileGenerated,
                                String fileName)
    {
        super(status, requestID, response);
        this.isFileGenerated = isFileGenerated;
        this.fileName = fileName;
    }

    /**
     * Convert the content of this object to JSON string.
     */
    public String toJSONString()
    {
        JSONObject json = new JSONObject();
        setCommonParameters(json);
        // Written as a JSON boolean, not as a string.
        json.put("isFileGenerated", this.isFileGenerated);
        json.put("fileName", this.fileName);
        return json.toString();
    }
}
