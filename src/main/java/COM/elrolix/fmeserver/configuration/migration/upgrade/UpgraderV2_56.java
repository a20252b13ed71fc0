/*
 * Moves a package from 2.55 to 2.56 by dropping the repository named Tools and then every project
 * entry that points at it. The project scan runs even when the repository is absent, so stale
 * project references are removed either way.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_56 extends BaseUpgrader {
    @Override
    public String getBaseVersion() { return "2.55"; }

    @Override
    public String getUpgradedVersion() { return "2.56"; }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        IFMEConfigurationItem item = pkg.selectFirstItem("categories/repository/repositories/Tools");
        if (item != null) {
            // The node is removed through its own parent because it sits nested under the
            // repositories list.
            item.getParent().removeItem(item);
        }
        removeProjectToolsItems(pkg, logger);
    }

    private void removeProjectToolsItems(IFMEConfigurationPackage pkg, MessageLogger logger) {
        for (IFMEConfigurationItem project : pkg.selectItems("categories/project/projects/*")) {
            for (IFMEConfigurationItem projectItem : project.getItems("project_items")) {
                String itemName = projectItem.getStringAttribute("itemname");
                String itemScope = projectItem.getStringAttribute("itemscope");
                String itemType = projectItem.getStringAttribute("itemtype");
                // An item matches on its type plus a Tools value: a REPOSITORY by itemname, a
                // WORKSPACE by itemscope. For example, a WORKSPACE with itemscope Tools is removed
                // whatever its name, while a REPOSITORY with itemscope Tools but another name
                // stays.
                if (isToolsRepository(itemType, itemName) || isToolsWorkspace(itemType, itemScope)) {
                    project.removeItem(projectItem);
                }
            }
        }
    }

    private boolean isToolsRepository(String itemType, String itemName) {
        return itemType.equals("REPOSITORY") && itemName.equals("Tools");
    }

    private boolean isToolsWorkspace(String itemType, String itemScope) {
        return itemType.equals("WORKSPACE") && itemScope.equals("Tools");
    }
}
