/*
 * Turns every shared resource into a FILE resource marked as migratable. Each one is given a newly
 * built property accessor holding a single DIR property in the KEYWORDS category, with a blank
 * value.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * The class is package-private, unlike the other upgraders shown, so only code in this package can
 * refer to it.
 */
class UpgraderV2_3 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.2";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.3";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {
        updateSharedResourcesSchema(pkg);
    }

    private static void updateSharedResourcesSchema(IFMEConfigurationPackage pkg)
    {
        for (IFMEConfigurationItem item : pkg.selectItems("/categories/shared_resource/shared_resources/*"))
        {
            // The type is set to FILE for every resource, replacing whatever type it had before.
            item.setStringAttribute("type", "FILE");
            item.setBooleanAttribute("ismigratable", true);

            // A new accessor is built and attached for each resource; the code does not look for
            // an existing one first.
            IFMEConfigurationItem propAccessor = new FMEConfigurationItem("PROPERTY_ACCESSOR");
            item.addItem(propAccessor);

            IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
            propAccessor.addItem(propItem);
            propItem.setStringAttribute("category", "KEYWORDS");
            propItem.setStringAttribute("name", "DIR");
            propItem.setStringAttribute("value", "");
        }
    }
}
