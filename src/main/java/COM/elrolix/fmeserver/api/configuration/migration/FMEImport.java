/*
 * Holds one import job's id, shared resource name, path and original request JSON, all fixed when
 * the object is constructed.
 */
package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import org.json.JSONObject;

/**
 * An import job: the package's shared resource and path, and the request it was started with.
 */
public class FMEImport implements IFMEImport {
    private final long jobId_;
    private final String resource_;
    private final IFMEPath path_;
    private final JSONObject request_;

    public FMEImport(long jobId, String resource, String path, String request) {
        jobId_ = jobId;
        resource_ = resource;
        // A null path stays null; any other text is wrapped in an FMEPath.
        path_ = path == null ? null : new FMEPath(path);
        // A null request becomes an empty JSONObject; any other text is parsed, and org.json
        // throws JSONException if it is not a JSON object.
        request_ = request == null ? new JSONObject() : new JSONObject(request);
    }

    @Override
    public long getJobId() {
        return jobId_;
    }

    @Override
    public String getResource() {
        return resource_;
    }

    @Override
    public IFMEPath getPath() {
        return path_;
    }

    @Override
    public JSONObject getRequest() {
        // The stored JSONObject itself is returned, so a caller's edits show up in later calls.
        return request_;
    }
}
