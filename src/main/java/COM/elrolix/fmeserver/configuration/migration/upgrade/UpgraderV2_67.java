package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

/**
 * Renames job router tag types from 2.66 to 2.67. Tags with any other type are left unchanged.
 */
public class UpgraderV2_67 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.66";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.67";
    }

    /*
    This method upgrades an fmwpkg (in it's expanded form) to 2.67.

    This method simply performs an in place update of any TagItems via their type attribute, replacing "STANDARD" with "STANDARD_SYSTEM" and any "REMOTE" with "STANDARD_REMOTE"
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        for (IFMEConfigurationItem tagItem : pkg.selectItems("/categories/transformation/job_router_tag/*")) {
            // Every tag must carry a type attribute, because equals is called on it directly.
            if(tagItem.getStringAttribute("type").equals("STANDARD")){
                tagItem.setStringAttribute("type", "STANDARD_SYSTEM");
            } else if (tagItem.getStringAttribute("type").equals("REMOTE")){
                tagItem.setStringAttribute("type", "STANDARD_REMOTE");
            }
        }
    }
}
