/*
 * Upgrades a configuration package from 2.12 to 2.13 by editing notification properties in place.
 * upgrade runs three separate passes: one over dirwatch publishers, one over IMAP publishers and
 * one over email subscribers. Each pass takes the item's first PROPERTY_ACCESSOR child and scans
 * its PROPERTY children by their name attribute. The passes work on different paths and property
 * names, so their order does not change the result.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * Upgrade from 2.12 to 2.13.
 * 
 * Dirwatch publishers without an include folder property get one, set to Yes.
 * 
 * Values for secure protocols are updated:
 * - IMAP publishers: TLS becomes NONE, SSL becomes SSL/TLS
 * - Email subscribers: TLS becomes STARTTLS, SSL becomes SSL/TLS, None becomes NONE
 */
class UpgraderV2_13 extends BaseUpgrader {
    
    @Override
    public String getBaseVersion() {
        return "2.12";
    }


    @Override
    public String getUpgradedVersion() {
        return "2.13";
    }


    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException{
        addDirwatchProperty(pkg);
        updateImapPubSecurityProperty(pkg);
        updateEmailSubSecurityProperty(pkg);
    }

    /**
     * A publisher gets the property only when none of its properties is already named
     * DIRWATCH_INCLUDEFOLDER. An existing value, even one other than Yes, is kept, and a second
     * run adds nothing.
     */
    private void addDirwatchProperty(IFMEConfigurationPackage pkg) {
        for(IFMEConfigurationItem publisher : pkg.selectItems("categories/notification/publisher_protocols/dirwatch/publishers")){
            boolean  found = false;
            IFMEConfigurationItem propAccessor = publisher.selectFirstItem("PROPERTY_ACCESSOR");
            for(IFMEConfigurationItem property : propAccessor.selectItems("PROPERTY")){
                // String.equals is exact and case-sensitive, so a property named
                // dirwatch_includefolder does not count as found.
                if (property.getStringAttribute("name").equals("DIRWATCH_INCLUDEFOLDER")){
                    found = true;
                    break;
                }
            }
            if (!found){
                IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
                propAccessor.addItem(propItem);
                propItem.setStringAttribute("category", "FMEPUBLISHERDATA");
                propItem.setStringAttribute("name", "DIRWATCH_INCLUDEFOLDER");
                propItem.setStringAttribute("value", "Yes");
            }
        }
    }

    /**
     * Any IMAP_SECURITY value other than TLS or SSL is left as it is. Values this pass has already
     * written (NONE, SSL/TLS) therefore stay unchanged on a second run.
     */
    private void updateImapPubSecurityProperty(IFMEConfigurationPackage pkg) {
        for(IFMEConfigurationItem publisher : pkg.selectItems("categories/notification/publisher_protocols/imap/publishers")){
            IFMEConfigurationItem propAccessor = publisher.selectFirstItem("PROPERTY_ACCESSOR");
            for(IFMEConfigurationItem property : propAccessor.selectItems("PROPERTY")){
                if (property.getStringAttribute("name").equals("IMAP_SECURITY")){
                    String propValue = property.getStringAttribute("value");
                    // The match is case-sensitive, so values such as tls or Ssl are not mapped.
                    if (propValue.equals("TLS")){
                        property.setStringAttribute("value", "NONE");
                    } else if (propValue.equals("SSL")){
                        property.setStringAttribute("value", "SSL/TLS");
                    }
                    break; // Only the first matching property is updated
                }
            }
            
        }
    }

    /**
     * Uses the same scan as the IMAP pass, but keyed on SMTP_SERVER_SECURITY with three mappings.
     * The written values STARTTLS, SSL/TLS and NONE match no case here, so a second run leaves
     * them unchanged.
     */
    private void updateEmailSubSecurityProperty(IFMEConfigurationPackage pkg) {
        for(IFMEConfigurationItem subscriber : pkg.selectItems("categories/notification/subscriber_protocols/email/subscribers")){
            IFMEConfigurationItem propAccessor = subscriber.selectFirstItem("PROPERTY_ACCESSOR");
            for(IFMEConfigurationItem property : propAccessor.selectItems("PROPERTY")){
                if (property.getStringAttribute("name").equals("SMTP_SERVER_SECURITY")){
                    String propValue = property.getStringAttribute("value");
                    if (propValue.equals("TLS")){
                        property.setStringAttribute("value", "STARTTLS");
                    } else if (propValue.equals("SSL")){
                        property.setStringAttribute("value", "SSL/TLS");
                    } else if (propValue.equals("None")){
                        property.setStringAttribute("value", "NONE");
                    }
                    break; // Only the first matching property is updated
                }
            }
        }
    }
}
