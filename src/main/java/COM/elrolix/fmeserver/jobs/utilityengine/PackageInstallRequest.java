package COM.elrolix.fmeserver.jobs.utilityengine;

import java.util.Optional;

import org.json.JSONObject;

/**
 * Built from the same JSON string that fromJsonString dispatched on msgType "packageInstall".
 */
public class PackageInstallRequest extends UtilityEngineRequest
        implements UtilityEngineRequestConstants
{
    private final Optional<String> requestID;
    private final String uid;
    private final String publisherUid;
    private final String filePath;
    private final String version;

    /**
     * Constructor with a request to install an FME Package.
     */
    public PackageInstallRequest(String jsonString)
    {
        super(UtilityEngineRequestType.PackageInstall);
        JSONObject json = new JSONObject(jsonString);
        // An absent or empty requestId yields Optional.empty() instead of an exception.
        this.requestID = json.optString(REQUEST_ID).isEmpty()
                         ? Optional.empty()
                         : Optional.of(json.getString(REQUEST_ID));
        // uid, publisherUid, filePath and version are all required. Any missing key throws
        // JSONException from this constructor, and fromJsonString lets it propagate.
        this.uid = json.getString(UID);
        this.publisherUid = json.getString(PUBLISHER_UID);
        this.filePath = json.getString(FILE_PATH);
        this.version = json.getString(VERSION);
    }

    /**
     * Get the uid of the FME Package to install.
     */
    public String getUid()
    {
        return this.uid;
    }

    /**
     * Get the publisher uid of the FME Package to install.
     */
    public String getPublisherUid()
    {
        return this.publisherUid;
    }

    /**
     * Get the filePath of the FME Package to install.
     */
    public String getFilePath()
    {
        return this.filePath;
    }

    /**
     * Get the version of the FME Package to install.
     */
    public String getVersion()
    {
        return this.version;
    }

    /**
     * Get the request ID received for this utility request.
     */
    public Optional<String> getRequestID()
    {
        return this.requestID;
    }
}
