package COM.elrolix.fmeserver.jobs.utilityengine;

import java.util.Optional;

import org.json.JSONObject;

/**
 * Subclasses fix the type in their constructor and parse their own fields from the same JSON
 * string.
 */
public class UtilityEngineRequest implements UtilityEngineRequestConstants
{
    public enum UtilityEngineRequestType
    {
        /**
         * Request to generate a DV workspace out of a dvSpec file in JSON.
         */
        GenerateDVWorkspace,

        /**
         * Request to install an FME Package.
         */
        PackageInstall,

        /**
         * Request to run an FME workspace.
         */
        RunWorkspace,
    }

    private final UtilityEngineRequestType type;

    /**
     * Constructor with a request type.
     */
    public UtilityEngineRequest(UtilityEngineRequestType type)
    {
        this.type = type;
    }

    /**
     * Get type of this UtilityEngineRequest object.
     */
    public UtilityEngineRequestType getType()
    {
        return this.type;
    }

    /**
     * Construct a UtilityEngineRequest from JSON strings. Different contents based on the
     * different values of "msgType" in the JSON request.
     * 
     * @param jsonString a JSON string
     * @return one of PackageInstallRequest, GenerateDVWorkspaceRequest, RunWorkspaceRequest,
     *         or empty()
     */
    public static Optional<UtilityEngineRequest> fromJsonString(String jsonString)
    {
        // The string is parsed here for msgType and then again by the chosen subclass constructor.
        // Malformed JSON or a missing msgType throws JSONException instead of returning empty.
        JSONObject json = new JSONObject(jsonString);
        String msgType = json.getString(MSG_TYPE);
        Optional<UtilityEngineRequest> request;
        switch (msgType) {
            case PACKAGE_INSTALL:
                request = Optional.of(new PackageInstallRequest(jsonString));
                break;
            case GENERATE_DV_WORKSPACE:
                request = Optional.of(new GenerateDVWorkspaceRequest(jsonString));
                break;
            case RUN_WORKSPACE:
                request = Optional.of(new RunWorkspaceRequest(jsonString));
                break;
            // An unknown msgType, including one that differs only in letter case, yields empty
            // rather than an exception.
            default:
                request = Optional.empty();
                break;
        }
        return request;
    }
}
