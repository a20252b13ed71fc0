package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Copies display names of network and S3 shared resources onto their security app resources, from
 * 2.71 to 2.72.
 */
public class UpgraderV2_72 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.71";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.72";
    }

    /**
     * This method upgrades a fmwpkg (in it's expanded form) to 2.72, from 2.71.
     * Migrating to 2.72 means that if we have network or s3 shared resources, their display names
     * are copied onto the matching shared resource security items.
     *
     * @param pkg The FME Package that is being migrated
     * @param extractPath The location where the package will be expanded to
     * @param logger The logger for any messages
     * @param resources The resources needed to perform migrations
     * @throws FMEServerException
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {

        List<IFMEConfigurationItem> sharedResourceSecurityCategoryItems = pkg.selectItems("/categories/security/app_resource_categories/SharedResources/app_resources/*");
        List<IFMEConfigurationItem> sharedResourceCategoryItems = pkg.selectItems("/categories/shared_resource/shared_resources/*");

        // Nothing needs upgrading
        if(sharedResourceCategoryItems.isEmpty() || sharedResourceSecurityCategoryItems.isEmpty()) {
            return;
        }

        // Make map of shared resource security items, convenient for latter lookup to change settings
        Map<String, IFMEConfigurationItem> securityItemNamesToItems = sharedResourceSecurityCategoryItems.stream().collect(Collectors.toMap(IFMEConfigurationItem::getName, Function.identity()));

        // Each NETWORK or AWS_S3 resource is expected to have a security item with the same name.
        // Other types are left alone.
        sharedResourceCategoryItems.stream()
                .filter(item -> item.getStringAttribute("type").equals("NETWORK") || item.getStringAttribute("type").equals("AWS_S3") )
                .filter(item -> securityItemNamesToItems.containsKey(item.getName()))
                .forEach(item -> securityItemNamesToItems.get(item.getName())
                        .setStringAttribute("displayname", item.getStringAttribute("displayname")));
    }
}
