package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

/**
 * Schema step 2.42 to 2.43: job router tags gain a type.
 */
public class UpgraderV2_43 extends BaseUpgrader
{

    /**
     * Returns the old schema version that this upgrader converts from
     *
     * @return the old schema version
     */

    @Override
    public String getBaseVersion()
    {
        return "2.42";
    }

    /**
     * Returns the new schema version that the upgrader upgrades the MigrationRequest to
     *
     * @return the new schema version
     */
    @Override
    public String getUpgradedVersion()
    {
        return "2.43";
    }

    /**
     * Upgrades the given {@code MigrationRequest} from version {@link getBaseVersion}
     * to {@link getUpgradedVersion}.
     *
     * @param pkg       The package to be upgraded
     * @param logger    a Message Logger that can be used to log upgrade messages
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // Every existing job router tag is set to STANDARD, whatever it held before. A tag with no
        // type attribute gains one.
        for (IFMEConfigurationItem tagItem : pkg.selectItems("/categories/transformation/job_router_tag/*"))
        {
            tagItem.setStringAttribute("type", "STANDARD");
        }
    }
}
