/*
 * Defines one versioned upgrade step for a configuration package, identified by the schema
 * versions it reads and writes plus a name to display.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

/**
 * Upgrades a package from getBaseVersion to getUpgradedVersion; failures surface as
 * FMEServerException.
 */
public interface IConfigurationSchemaUpgrader {

    /**
     * Returns nothing, so any outcome reaches callers only through its arguments or a thrown
     * exception.
     */
    void upgrade(IFMEConfigurationPackage imPackage, String resourcesLocation, MessageLogger msgLogger, MigrationRequestResource resources) throws FMEServerException;

    String getBaseVersion();

    String getUpgradedVersion();

    String getDisplayName();
}
