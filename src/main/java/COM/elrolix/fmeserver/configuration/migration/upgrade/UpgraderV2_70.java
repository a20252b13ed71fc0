/*
 * Deletes the WorkspaceViewer category under the security app resource categories in an expanded
 * package, taking it from 2.69 to 2.70, and changes nothing else.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_70 extends BaseUpgrader {
    @Override
    public String getBaseVersion() {
        // Equals the version that UpgraderV2_69 upgrades to.
        return "2.69";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.70";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        IFMEConfigurationItem workspaceViewerAppResourceConfigurationItem = pkg.getItemFromURI("categories/security/app_resource_categories/WorkspaceViewer");
        // A package without this category passes through unchanged; otherwise the item is removed
        // through its parent, which holds it among its children.
        if (workspaceViewerAppResourceConfigurationItem != null)
            workspaceViewerAppResourceConfigurationItem.getParent().removeItem(workspaceViewerAppResourceConfigurationItem);
    }
}
