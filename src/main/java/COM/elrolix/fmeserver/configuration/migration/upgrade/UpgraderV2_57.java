/*
 * Renames the METRICS job routing rule type to PROPERTY for packages moving from 2.56 to 2.57.
 * Rules of any other type are left untouched.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_57 extends BaseUpgrader {
    @Override
    public String getBaseVersion() { return "2.56"; }

    @Override
    public String getUpgradedVersion() { return "2.57"; }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        for (IFMEConfigurationItem rule : pkg.selectItems("categories/transformation/job_routing_rule/*")) {
            String type = rule.getStringAttribute("type");
            // The comparison is exact and case-sensitive, so a value such as metrics is not
            // converted.
            if (type.equals("METRICS"))
                rule.setStringAttribute("type", "PROPERTY");
        }
    }
}
