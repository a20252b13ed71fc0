/*
 * Immutable carrier for the settings of one migration import job, as accepted by
 * IMigrationManager.insertMigrationImportJob; its one derived value tells whether the run type is
 * a quick import.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The import mode for the whole job and the mode for projects are separate fields, so they can
 * hold different FMEConfigurationImportMode values.
 */
public record ImportConfiguration(long jobId, IFMEIdentity identity, FMEServerRequestCredential credentials,
                                  IMigrationConstants.FMEConfigurationContentType contentType,
                                  IMigrationConstants.FMEConfigurationImportMode importMode,
                                  IMigrationConstants.FMEConfigurationImportMode projectImportMode,
                                  UUID fallbackOwnerID, String sharedResource, IFMEPath path, String name,
                                  boolean pauseNotification,
                                  boolean disableProjectItems, IMigrationConstants.RunType runType,
                                  boolean recordResourceLocation, Map<String, String> nmDirectives,
                                  Set<ItemId> selectedItems) {
    /**
     * True only for RunType.QUICK_IMPORT; DRY_RUN, RUN_READY and LEGACY give false, and so does a
     * null runType.
     */
    public boolean quickImport() {
        return runType == IMigrationConstants.RunType.QUICK_IMPORT;
    }
}
