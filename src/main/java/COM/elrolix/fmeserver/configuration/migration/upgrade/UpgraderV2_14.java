package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * Upgrade from 2.13 to 2.14.
 * 
 * For each Shared Resource item, set "isupdatable" to true
 * 
 * For each User security item,
 *   set "is_enabled" to true
 *   add the "email", "ldapServer", "ldapUser" and "ldapUserAuthID" attributes, 
 *     with empty values
 * 
 * For each Role security item, 
 *   add the "ldapServer" and "ldapRole" attributes, with empty values
 * 
 */
class UpgraderV2_14 extends BaseUpgrader {
    
    @Override
    public String getBaseVersion() {
        return "2.13";
    }


    @Override
    public String getUpgradedVersion() {
        return "2.14";
    }


    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException{

        // Mark all Shared Resources as updatable
        for(IFMEConfigurationItem item : pkg.selectItems("/categories/shared_resource/shared_resources/*")){ 
            // Set unconditionally, so an existing false becomes true.
            item.setBooleanAttribute("isupdatable", true);
        }
        
        for(IFMEConfigurationItem item : pkg.selectItems("/categories/security/users/*")){ 
            // Every user ends up enabled. Any email or LDAP values already present are replaced
            // with empty strings.
            item.setBooleanAttribute("is_enabled", true);
            item.setStringAttribute("email", "");
            item.setStringAttribute("ldapServer", "");
            item.setStringAttribute("ldapUser", "");
            item.setStringAttribute("ldapUserAuthID", "");
        }

        // As with users, any LDAP values already on roles are overwritten with empty strings.
        for(IFMEConfigurationItem item : pkg.selectItems("/categories/security/roles/*")){ 
            item.setStringAttribute("ldapServer", "");
            item.setStringAttribute("ldapRole", "");
        }
    }

}
