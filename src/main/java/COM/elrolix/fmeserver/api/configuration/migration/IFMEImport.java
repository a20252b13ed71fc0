package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import org.json.JSONObject;

/**
 * Provides import configuration for migration jobs.
 *
 */
public interface IFMEImport {
    /**
     * "pauseNotifications"
     */
    static final String kPauseNotifications = "pauseNotifications";

    /**
     * "disableItems"
     */
    static final String kDisableItems = "disableItems";
    
    /**
     * "overwrite"
     */
    static final String kOverwrite = "overwrite";
    
    /**
     * "fallbackOwnerID"
     */
    static final String kFallbackOwnerID = "fallbackOwnerID";
    
    /**
     * "selectedItems"
     */
    static final String kSelectedItems = "selectedItems";
    
    /**
     * "type"
     */
    static final String kType = "type";

    /**
     * "id"
     */
    static final String kId = "id";
    
    /**
     * Get the job id for this import
     * 
     * @return 
     *   the job id for this import
     */
    public long getJobId();
    
    /**
     * Get the shared resource containing the data package
     * 
     * @return 
     *   the shared resource containing the data package
     */
    public String getResource();
    
    /**
     * Get the path to the content data package
     * 
     * @return 
     *   the path to the content data package
     */
    public IFMEPath getPath();
    
    /**
     * Get the current request data
     * 
     * @return 
     *   the request data
     */
    public JSONObject getRequest();
}
