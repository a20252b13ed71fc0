/*
 * Reports how many server apps exist, in total and per type. getData fetches counts grouped by
 * type from the apps manager, reads the four known type keys, sums them under "count", and adds a
 * "types" list with one entry per type, each built by typeCountEntry.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.apps.ServerAppsManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects data about Apps in FME Server.
 */
public class AppsDataCollector extends ManagerBase {
    public static final String kCount = "count";
    public static final String kTypes = "types";
    public static final String kType = "type";
    /**
     * These type keys serve both as lookup keys into the grouped counts and as the "type" values
     * written to the output.
     */
    public static final String kTypeWorkspaceApp = "workspaceApp";
    public static final String kTypeArApp = "arApp";
    public static final String kTypeGalleryApp = "galleryApp";
    public static final String kTypeAutomationApp = "automationApp";

    private final ServerAppsManager serverAppsManager_;

    /**
     * Constructor
     * @param db
     * @param msgLogger
     * @param resourceBundle
     * @param serverAppsManager
     */
    public AppsDataCollector(FMEServerDBConnectionPool db,
                             MessageLogger msgLogger,
                             IFMEResourceBundle resourceBundle,
                             ServerAppsManager serverAppsManager) {
        super(db, msgLogger, resourceBundle);
        this.serverAppsManager_ = serverAppsManager;
    }

    /**
     * Returns the Apps data.
     * @return apps data
     * @throws FMEServerException
     */
    public Map<String, Object> getData() throws FMEServerException {

        Map<String, Object> map = new HashMap<>();

        Map<String, Long> counts = this.serverAppsManager_.getNumServerAppsGroupedByType();
        // Each get result is unboxed to long, so a type key missing from the grouped counts throws
        // NullPointerException; types other than these four are not counted.
        long numApps = counts.get(kTypeWorkspaceApp);
        long numARApps = counts.get(kTypeArApp);
        long numAppSuites = counts.get(kTypeGalleryApp);
        long numAutomationApps = counts.get(kTypeAutomationApp);
        // For example, 3 workspace, 1 AR, 2 gallery and 0 automation apps give a count of 6.
        long totalCount = numApps + numARApps + numAppSuites + numAutomationApps;
        map.put(kCount, totalCount);

        // The list order is fixed: workspace, AR, gallery, then automation, even when a count is
        // zero.
        List<Map<String, Object>> appTypeCounts = new ArrayList<>();
        appTypeCounts.add(typeCountEntry(kTypeWorkspaceApp, numApps));
        appTypeCounts.add(typeCountEntry(kTypeArApp, numARApps));
        appTypeCounts.add(typeCountEntry(kTypeGalleryApp, numAppSuites));
        appTypeCounts.add(typeCountEntry(kTypeAutomationApp, numAutomationApps));
        map.put(kTypes, appTypeCounts);

        return map;
    }

    /**
     * For example, ("arApp", 1) becomes a map with type "arApp" and count 1.
     */
    private Map<String, Object> typeCountEntry(String typeKey, long count) {
        Map<String, Object> map = new HashMap<>();
        map.put(kType, typeKey);
        map.put(kCount, count);
        return map;
    }
}
