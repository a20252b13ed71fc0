/*
 * Removes the gcm subscriber protocol and everything that refers to it, in three steps. The gcm
 * subscriber is removed from the notification category, and the names of its subscribers are kept.
 * Automation nodes whose subscriber param is "gcm" lose all their params and are marked invalid.
 * Project items of type SUBSCRIPTION whose names are among the kept names are then removed. Each
 * removal logs a warning that names what was dropped.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UpgraderV2_31 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.30";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.31";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {

        // This step must run first, because the names it returns are what the project cleanup
        // matches against. When it finds nothing, the list is empty and no project item is
        // removed.
        List<String> gcmSubNames = removeGCMSubscriber(pkg, logger);
        resetAutomationsGCMNodes(pkg, logger);
        removeProjectGCMItems(pkg, gcmSubNames, logger);
    }

    private List<String> removeGCMSubscriber(IFMEConfigurationPackage pkg, MessageLogger logger)
    {
        IFMEConfigurationItem notificationCategory = pkg.getItem("categories", "notification");
        // Without a notification category there are no gcm subscriber names, so the project step
        // below has nothing to match.
        if (notificationCategory == null)
        {
            // Don't expect to happen.
            return Collections.emptyList();
        }

        IFMEConfigurationItem gcmSubscriber = notificationCategory.getItem("subscriber_protocols", "gcm");
        if (gcmSubscriber == null)
        {
            return Collections.emptyList();
        }

        List<String> gcmSubNames = new ArrayList<>();
        // The subscription names are read from the subscriber's children before the subscriber
        // itself is removed, and each one is logged once.
        for (IFMEConfigurationItem subscription : gcmSubscriber.getItems("subscribers"))
        {
            gcmSubNames.add(subscription.getName());
            logger.warn(409768, subscription.getName());
        }
        notificationCategory.removeItem(gcmSubscriber);

        return gcmSubNames;
    }

    private void resetAutomationsGCMNodes(IFMEConfigurationPackage pkg, MessageLogger logger)
    {
        for (IFMEConfigurationItem automation : pkg.selectItems("categories/automation/automations/*"))
        {
            for (IFMEConfigurationItem node : automation.getItems("node"))
            {
                IFMEConfigurationItem subscriberParam = node.getItem("param", "subscriber");
                if (subscriberParam == null)
                {
                    continue;
                }
                String subscriber = subscriberParam.getStringAttribute("value");
                // StringUtils.equals treats a null value as not equal to "gcm", so a subscriber
                // param with no value leaves the node untouched.
                boolean isGcmNode = StringUtils.equals(subscriber, "gcm");
                if (isGcmNode)
                {
                    // Every param is removed, including the subscriber param itself, so on a later
                    // pass this node would be skipped.
                    for (IFMEConfigurationItem param : node.getItems("param"))
                    {
                        node.removeItem(param);
                    }
                    // The invalid prop is only set when the node already has one; none is created.
                    IFMEConfigurationItem invalidProp = node.getItem("prop", "invalid");
                    if (invalidProp != null)
                    {
                        invalidProp.setStringAttribute("value", "true");
                    }
                    // The warning fires once for each gcm node, so an automation with two such
                    // nodes is logged twice.
                    logger.warn(409769, automation.getStringAttribute("name"));
                }
            }
        }
    }

    private void removeProjectGCMItems(IFMEConfigurationPackage pkg, List<String> gcmSubNames, MessageLogger logger)
    {
        for (IFMEConfigurationItem project : pkg.selectItems("categories/project/projects/*"))
        {
            for (IFMEConfigurationItem projectItem : project.getItems("project_items"))
            {
                String itemName = projectItem.getStringAttribute("itemname");
                String itemType = projectItem.getStringAttribute("itemtype");
                // Both tests must hold. A SUBSCRIPTION item named "alerts" is removed only if the
                // gcm subscriber had a subscription named "alerts". An item of another type with
                // that name stays. Names are compared exactly, including case.
                boolean gcmSubscription = StringUtils.equals(itemType, "SUBSCRIPTION") && gcmSubNames.contains(itemName);
                if (gcmSubscription)
                {
                    project.removeItem(projectItem);
                    logger.warn(409770, itemName, project.getStringAttribute("name"));
                }
            }
        }
    }
}
