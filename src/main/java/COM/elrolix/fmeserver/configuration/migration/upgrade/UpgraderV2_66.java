package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Renames project app resources from project names to project UUIDs, from 2.65 to 2.66.
 */
public class UpgraderV2_66 extends BaseUpgrader {
    @Override
    public String getBaseVersion() {
        return "2.65";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.66";
    }

    /*
    This method upgrades an fmwpkg (in it's expanded form) to 2.66.

    This modifies the project_id path in Project app resources to use the new UUID form in place of just the names.
    It then uses the name of the project to set the display name, and the project id to set the clientid attribute.

    The UUID lookup is a 2 step process.
    First it checks if the project list contains the project (by name)
    If not, it generates a random UUID
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        //Make a map of all project names and UUIDs from the fmwpkg project section to match up with the app resources
        Map<String, UUID> projectAppResourceNames = new HashMap<>();
        for (IFMEConfigurationItem projectItem : pkg.selectItems("categories/project/projects")) {
            // Relies on 2.65 having renamed projects to UUID strings. UUID.fromString throws
            // IllegalArgumentException on any other name. The key is the "name" attribute, which
            // holds the project's readable name.
            projectAppResourceNames.put(projectItem.getStringAttribute("name"), UUID.fromString(projectItem.getName()));
        }

        // At this version an app resource is still named after its project, so its name is the
        // lookup key.
        for (IFMEConfigurationItem appResourceItem : pkg.selectItems("categories/security/app_resource_categories/Projects/app_resources")) {
            //fetch the project name of the app resource
            String projectName = appResourceItem.getName();
            //lookup the projectID from the project list. If not found, generate a new one.
            UUID projectID = projectAppResourceNames.get(projectName);
            // With no matching project, the resource gets a UUID that no project in the package
            // shares.
            if(projectID == null){
                projectID = UUID.randomUUID();
            }
            //set the name of the app resource to the project id
            appResourceItem.setName(projectID);
            //set the display name attribute to the old project name
            appResourceItem.setStringAttribute("displayName", projectName);
            //set the clientid attribute to the new project id
            appResourceItem.setStringAttribute("clientid", projectID.toString());
        }
    }
}
