package COM.elrolix.fmeserver.jobs.utilityengine;

import org.json.JSONObject;

public class PackageInstallResponse extends UtilityEngineResponse
{
    private final boolean restartEngineRequired;

    /**
     * Constructor with a package install response.
     */
    public PackageInstallResponse(RequestStatus status,
                                  String requestID,
                                  String response,
                                  boolean restartEngineRequired)
    {
        super(status, requestID, response);
        this.restartEngineRequired = restartEngineRequired;
    }

    /**
     * Check if engine needs to be restart.
     */
    public boolean isRestartEngineRequired()
    {
        return this.restartEngineRequired;
    }

    /**
     * Convert the content of this object to JSON string.
     */
    public String toJSONString()
    {
        // The output holds status, requestID and response from the base class, plus
        // restartEngineRequired as a JSON boolean.
        JSONObject json = new JSONObject();
        setCommonParameters(json);
        json.put("restartEngineRequired", isRestartEngineRequired());
        return json.toString();
    }
}
