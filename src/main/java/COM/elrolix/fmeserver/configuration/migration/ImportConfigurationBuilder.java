/*
 * Collects the settings for an import job through chained calls, each of which stores its argument
 * and returns the same builder; build() then hands them all to the ImportConfiguration
 * constructor. Setter order matters where two calls touch the same field: packageLocation with
 * useDefaultName and name() both write name, and the three directive methods share one map.
 * build() checks all required fields together and reports every missing one in a single exception.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants.FMEConfigurationContentType;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants.FMEConfigurationImportMode;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants.RunType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A fluent builder which enables ImportConfigurations to be built together easily using named arguments.
 * A default value is provided for each optional parameter.
 */
public class ImportConfigurationBuilder {

    /**
     * Stays -1 unless jobId() is called, and build() does not check it.
     */
    private long jobId = -1;

    //credentials
    private IFMEIdentity identity = null;
    private FMEServerRequestCredential credentials = null;

    //required values
    private FMEConfigurationContentType contentType = null;
    private FMEConfigurationImportMode importMode = null;
    private FMEConfigurationImportMode projectImportMode = null;
    private String sharedResource = null;
    private IFMEPath path = null;

    //optional values
    private String name = null;
    private UUID fallbackOwnerID = null;
    private boolean pauseNotification = false;
    private boolean disableProjectItems = false;
    private RunType runType = RunType.LEGACY;
    /**
     * Starts as an empty map owned by the builder; nmDirectives(Map) replaces it with the caller's
     * own map, after which notificationTopics and nmDirectives(String...) write into that caller's
     * map.
     */
    private Map<String, String> nmDirectives = new HashMap<>();
    private boolean recordResourceLocation = false;
    private Set<ItemId> selectedItems = null;

    public ImportConfigurationBuilder jobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public ImportConfigurationBuilder identity(IFMEIdentity identity) {
        this.identity = identity;
        return this;
    }

    public ImportConfigurationBuilder credentials(FMEServerRequestCredential credentials) {
        this.credentials = credentials;
        return this;
    }

    public ImportConfigurationBuilder contentType(FMEConfigurationContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    public ImportConfigurationBuilder importModes(
        FMEConfigurationImportMode importMode,
        FMEConfigurationImportMode projectImportMode) {
        this.importMode = importMode;
        this.projectImportMode = projectImportMode;
        return this;
    }

    /**
     * Both projectImportMode and importMode get the same value, so their two required checks in
     * build() pass or fail together.
     */
    public ImportConfigurationBuilder importModes(FMEConfigurationImportMode importMode) {
        //Set both import modes to be the same if only given one
        this.projectImportMode = importMode;
        this.importMode = importMode;
        return this;
    }

    public ImportConfigurationBuilder fallbackOwnerID(UUID fallbackOwnerID) {
        this.fallbackOwnerID = fallbackOwnerID;
        return this;
    }

    public ImportConfigurationBuilder packageLocation(String sharedResource, IFMEPath path) {
        return packageLocation(sharedResource, path, false);
    }

    /**
     * When useDefaultName is true, path must be non-null because its getName() is read at once.
     * That name overwrites any earlier name() call, and a later name() call overwrites it in turn.
     */
    public ImportConfigurationBuilder packageLocation(
        String sharedResource,
        IFMEPath path,
        boolean useDefaultName) {
        this.sharedResource = sharedResource;
        this.path = path;

        if (useDefaultName) {
            this.name = this.path.getName();
        }

        return this;
    }

    public ImportConfigurationBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ImportConfigurationBuilder pauseNotification(boolean pauseNotification) {
        this.pauseNotification = pauseNotification;
        return this;
    }

    public ImportConfigurationBuilder disableProjectItems(boolean disableProjectItems) {
        this.disableProjectItems = disableProjectItems;
        return this;
    }

    public ImportConfigurationBuilder quickImport() {
        this.runType = RunType.QUICK_IMPORT;
        return this;
    }

    public ImportConfigurationBuilder dryRun() {
        this.runType = RunType.DRY_RUN;
        return this;
    }

    public ImportConfigurationBuilder runReady() {
        this.runType = RunType.RUN_READY;
        return this;
    }

    public ImportConfigurationBuilder recordResourceLocation(boolean recordResourceLocation) {
        this.recordResourceLocation = recordResourceLocation;
        return this;
    }

    /**
     * Clears the current map first, so topics set earlier by notificationTopics are lost. Pairs
     * are read two at a time and an odd trailing key is dropped: for ("a","1","b") the loop puts
     * a=1, the pre-increment and i++ move i to 2, and the loop stops because 3 is not below 3. A
     * repeated key keeps its last value.
     */
    public ImportConfigurationBuilder nmDirectives(String... directives) {
        this.nmDirectives.clear();
        // Directives are given as alternating key/value pairs
        for (int i = 0; i + 1 < directives.length; i++) {
            this.nmDirectives.put(directives[i], directives[++i]);
        }
        return this;
    }

    /**
     * Replaces the whole map, so any directives or notification topics set before this call are
     * discarded.
     */
    public ImportConfigurationBuilder nmDirectives(Map<String, String> nmDirectives) {
        this.nmDirectives = nmDirectives;
        return this;
    }

    /**
     * Adds to whichever map is current, so call it after either nmDirectives method, or its two
     * entries are cleared or replaced.
     */
    public ImportConfigurationBuilder notificationTopics(String success, String failure) {
        nmDirectives.put("migration_success_topic", success);
        nmDirectives.put("migration_failure_topic", failure);
        return this;
    }

    /**
     * A null list leaves the previous selection unchanged. Otherwise Set.copyOf keeps one copy of
     * each duplicate ItemId, throws NullPointerException on a null element, and returns an
     * unmodifiable set that later changes to the list do not reach.
     */
    public ImportConfigurationBuilder selectedItems(List<ItemId> selectedItems) {
        if (selectedItems != null) {
            this.selectedItems = Set.copyOf(selectedItems);
        }
        return this;
    }

    /**
     * Collects every missing required name before throwing one RuntimeException. For example, with
     * only identity and credentials set, runType still holds its LEGACY default, so the message
     * lists contentType, importMode, projectImportMode, sharedResource and path. Optional fields
     * such as name, fallbackOwnerID and selectedItems are passed on even when null.
     */
    public ImportConfiguration build() {
        //ensure all required parameters have been given
        List<String> missing = new ArrayList<>(8);

        if (identity == null) {
            missing.add("identity");
        }

        if (credentials == null) {
            missing.add("credentials");
        }

        if (contentType == null) {
            missing.add("contentType");
        }

        if (importMode == null) {
            missing.add("importMode");
        }

        if (projectImportMode == null) {
            missing.add("projectImportMode");
        }

        if (sharedResource == null) {
            missing.add("sharedResource");
        }

        if (path == null) {
            missing.add("path");
        }

        if (runType == null) {
            missing.add("runType");
        }

        if (!missing.isEmpty()) {
            throw new RuntimeException("Import configuration is incomplete. Missing: " + String.join(", ", missing));
        }

        return new ImportConfiguration(
            jobId,
            identity,
            credentials,
            contentType,
            importMode,
            projectImportMode,
            fallbackOwnerID,
            sharedResource,
            path,
            name,
            pauseNotification,
            disableProjectItems,
            runType,
            recordResourceLocation,
            nmDirectives,
            selectedItems
        );

    }
}
