/*
 * Renames the push subscriber protocol to httprequest and brings each of its subscriptions up to
 * the new property set. Each subscription's subscriber_name is set to httprequest and its
 * CONTENT_FORMAT property is renamed to CONTENT_TYPE. REQUEST_TYPE, ACCEPT_HEADER and VERIFY_SSL
 * are added with the defaults POST, JSON and Yes when they are absent. A package without a push
 * subscriber is left unchanged.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_26 extends BaseUpgrader
{

    @Override
    public String getBaseVersion()
    {
        return "2.25";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.26";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {
        updatePushSubscriber(pkg);
    }

    private void updatePushSubscriber(IFMEConfigurationPackage pkg)
    {
        // get the push subscription item and tweak its properties
        IFMEConfigurationItem pushSubscriber = pkg
                .getItemFromURI("categories/notification/subscriber_protocols/push");
        if (pushSubscriber != null)
        {

            // Only the name changes; the item keeps its children, which are the subscriptions
            // upgraded below.
            pushSubscriber.setName("httprequest");

            // there can be multiple subscriptions; upgrade them all
            for (IFMEConfigurationItem pushSubscription : pushSubscriber.getItems())
            {
                // Every child returned by getItems() is treated as a subscription, whatever its
                // type.
                pushSubscription.setStringAttribute("subscriber_name", "httprequest");

                upgradeProperties(pushSubscription);
            }
        }
    }

    private void upgradeProperties(IFMEConfigurationItem httprequestSubscriber)
    {
        // REQUEST_TYPE, ACCEPT_HEADER and VERIFY_SSL are new properties; add them with defaults unless they
        // already exist
        boolean requestTypeFound = false;
        boolean acceptHeaderFound = false;
        boolean verifySSLFound = false;

        // note which of the new properties already exist and rename CONTENT_FORMAT to CONTENT_TYPE
        IFMEConfigurationItem propAccessor = httprequestSubscriber.selectFirstItem("PROPERTY_ACCESSOR");
        // The scan runs to the end before anything is added, so existing values are never
        // overwritten. Example: a subscription that already has REQUEST_TYPE=GET keeps GET and
        // gains only ACCEPT_HEADER=JSON and VERIFY_SSL=Yes.
        for (IFMEConfigurationItem property : propAccessor.selectItems("PROPERTY"))
        {

            String attrName = property.getStringAttribute("name");
            switch (attrName)
            {
            case "REQUEST_TYPE":
                requestTypeFound = true;
                break;
            case "ACCEPT_HEADER":
                acceptHeaderFound = true;
                break;
            case "VERIFY_SSL":
                verifySSLFound = true;
                break;
            case "CONTENT_FORMAT":
                // Only the name attribute is changed here, so the existing value carries over
                // under CONTENT_TYPE.
                property.setStringAttribute("name", "CONTENT_TYPE");
                break;
            default:
                break;
            }
        }

        // add any of the missing ones to the subscriber
        if (!requestTypeFound)
        {
            addProperty(propAccessor, "REQUEST_TYPE", "POST");
        }
        if (!acceptHeaderFound)
        {
            addProperty(propAccessor, "ACCEPT_HEADER", "JSON");
        }
        if (!verifySSLFound)
        {
            addProperty(propAccessor, "VERIFY_SSL", "Yes");
        }
    }

    private void addProperty(IFMEConfigurationItem propAccessor, String propName, String propValue)
    {
        // New properties get the category FMESUBSCRIBERDATA, the same category that UpgraderV2_28
        // gives the properties it creates.
        IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
        propAccessor.addItem(propItem);

        propItem.setStringAttribute("category", "FMESUBSCRIBERDATA");
        propItem.setStringAttribute("name", propName);
        propItem.setStringAttribute("value", propValue);
    }
}
