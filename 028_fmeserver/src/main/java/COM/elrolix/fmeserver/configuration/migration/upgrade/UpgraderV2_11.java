/*
 * Marks FILE shared resources whose DIR property points to a network location as NETWORK. It then
 * removes the apns and gcm template subscriptions through removeSubscription.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.WWJDParser;

///////////////////////////////////////////////////////////////////////////////////////////////////
//                            Version 2.10 ----> 2.11 Upgrader
///////////////////////////////////////////////////////////////////////////////////////////////////
class UpgraderV2_11 extends BaseUpgrader
{
    public String getBaseVersion()
    {
        return "2.10"; //$NON-NLS-1$
    }

    public String getUpgradedVersion()
    {
        return "2.11"; //$NON-NLS-1$
    }

    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {
        //convert "FILE" shared resources pointing to a network share to "NETWORK"
        convertToNetworkSharedResource(pkg);

        //remove the APNS and GCM template subscriptions
        removeSubscription(pkg, "apns", "Template_APNS_FMEAlerts"); //$NON-NLS-1$ //$NON-NLS-2$
        removeSubscription(pkg, "gcm", "Template_GCM_FMEAlerts"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void convertToNetworkSharedResource(IFMEConfigurationPackage pkg)
    {
        for(IFMEConfigurationItem item : pkg.selectItems("/categories/shared_resource/shared_resources/*")) //$NON-NLS-1$
        {
            // Only the type attribute changes; the properties, including DIR, stay as they were.
            String srType = item.getStringAttribute("type"); //$NON-NLS-1$
            if(srType.equals("FILE")) //$NON-NLS-1$
            {
                // The wildcard matches PROPERTY nodes under every PROPERTY_ACCESSOR child.
                for(IFMEConfigurationItem property : item.selectItems("PROPERTY_ACCESSOR/*/PROPERTY")) //$NON-NLS-1$
                {
                    if(property.getStringAttribute("name").equals("DIR")) //$NON-NLS-1$ //$NON-NLS-2$
                    {
                        // The stored value is decoded with WWJDParser before the prefix test, so
                        // the test sees the decoded path.
                        String fileDir = WWJDParser.wwjdDecode(property.getStringAttribute("value")); //$NON-NLS-1$
                        if(fileDir.startsWith("smb:") || fileDir.startsWith("//") || fileDir.startsWith("\\\\")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        {
                            item.setStringAttribute("type", "NETWORK"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Stops at the first DIR property whether or not it matched, so only that
                        // one decides the resource's type.
                        break;
                    }
                }
            }
        }
    }

}
