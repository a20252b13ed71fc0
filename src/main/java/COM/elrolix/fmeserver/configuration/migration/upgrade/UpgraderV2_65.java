package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.UUID;

/**
 * Upgrades project identifiers from names to UUIDs, from 2.64 to 2.65.
 */
public class UpgraderV2_65 extends BaseUpgrader {
    @Override
    public String getBaseVersion() {
        return "2.64";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.65";
    }

    /*
    This method upgrades an fmwpkg (in it's expanded form) to 2.65.

    For any new project id's, this performs a lookup to see if a project name currently exist and, if so, uses the already existing UUID.
    If the lookup fails, it generates a new UUID.
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {

        //Upgrade Project IDs from names to UUIDs
        for (IFMEConfigurationItem project : pkg.selectItems("categories/project/projects/*")) {
            String projectName = project.getName();
            // Reusing the system's existing ID keeps an imported project matched to the one
            // already there. orElse builds a random UUID even when the lookup succeeds, but
            // discards it.
            UUID projectID = resources.getProjectManager().getProjectID(projectName).orElse(UUID.randomUUID());
            project.setName(projectID);
        }

    }

}
