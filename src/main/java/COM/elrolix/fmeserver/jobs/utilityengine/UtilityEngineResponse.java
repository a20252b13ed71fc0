package COM.elrolix.fmeserver.jobs.utilityengine;

import org.json.JSONObject;

/**
 * Subclasses serialize themselves by calling setCommonParameters first and then adding their own
 * keys.
 */
public class UtilityEngineResponse
{
    public enum RequestStatus
    {
        /**
         * Request succeeded.
         */
        Success,

        /**
         * Request failed.
         */
        Failure,

        /**
         * Request timed out.
         */
        Timeout
    }

    private final RequestStatus status; // success or failure of the action
    private final String requestID;
    private final String response;

    /**
     * Constructor with a utility request ID.
     */
    public UtilityEngineResponse(RequestStatus status,
                                 String requestID,
                                 String response)
    {
        this.status = status;
        this.requestID = requestID;
        this.response = response;
    }

    /**
     * Get the status of the request.
     */
    public RequestStatus getStatus()
    {
        return this.status;
    }

    /**
     * Get the utility request ID received in the original request.
     */
    public String getRequestID()
    {
        return this.requestID;
    }

    /**
     * Get the response for the original request.
     */
    public String getResponse()
    {
        return this.response;
    }

    /**
     * Set common parameters in the input JSONObject.
     */
    protected void setCommonParameters(JSONObject json)
    {
        // The enum is written under its name, for example "Success".
        json.put("status", getStatus());
        // The key is "requestID", not the "requestId" used when reading requests. A null requestID
        // or response removes that key from the output.
        json.put("requestID", getRequestID());
        json.put("response", getResponse());
    }
}
