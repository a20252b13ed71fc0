/*
 * Sets isskipifjobrunning to false on every scheduled task item the path matches. Each task then
 * carries the attribute explicitly after the upgrade.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

public class UpgraderV2_27 extends BaseUpgrader
{
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {
        updateSchedules(pkg);
    }

    @Override
    public String getBaseVersion()
    {
        return "2.26";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.27";
    }

    private void updateSchedules(IFMEConfigurationPackage pkg)
    {
        List<IFMEConfigurationItem> items = pkg.selectItems("/categories/scheduling/task_categories/*/tasks");
        for (IFMEConfigurationItem item : items)
        {
            // Any value already present is overwritten. When the package has no scheduling tasks,
            // the loop does nothing.
            item.setBooleanAttribute("isskipifjobrunning", false);
        }
    }
}
