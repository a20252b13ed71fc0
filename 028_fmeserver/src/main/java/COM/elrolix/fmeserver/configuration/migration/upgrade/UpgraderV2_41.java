/*
 * Removes APNs support from a configuration package moving from schema 2.40 to 2.41. upgrade runs
 * three passes: the first deletes the apns subscriber protocol and returns its subscriber names,
 * the second strips the parameters from automation nodes whose subscriber is apns, and the third
 * uses the names from the first pass to drop matching subscription items from projects. Each
 * removal is reported as a logger warning.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UpgraderV2_41 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.40";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.41";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // Collects the subscriber names that removeProjectApnsItems needs; an empty list means the
        // project pass removes nothing.
        List<String> apnSubNames = removeAPNSubscriber(pkg, logger);
        resetAutomationsApnsNodes(pkg, logger);
        removeProjectApnsItems(pkg, apnSubNames, logger);
    }

    // Removes the APNs subscriber protocol and returns the names of its subscribers.
    private List<String> removeAPNSubscriber(IFMEConfigurationPackage pkg, MessageLogger logger)
    {
        IFMEConfigurationItem notificationCategory = pkg.getItem("categories", "notification");
        if(notificationCategory == null)
        {
            // With no notification category there is nothing to remove, so an empty immutable list
            // is returned.
            return Collections.emptyList();
        }

        IFMEConfigurationItem apnSubscriber = notificationCategory.getItem("subscriber_protocols", "apns");
        if (apnSubscriber == null)
        {
            return Collections.emptyList();
        }

        List<String> apnSubNames = new ArrayList<String>();
        for (IFMEConfigurationItem subscription : apnSubscriber.getItems("subscribers"))
        {
            apnSubNames.add(subscription.getName());
            // One warning per removed subscriber, carrying its name.
            logger.warn(409780, subscription.getName());
        }
        // The whole apns protocol item, subscribers included, is dropped only after the names were
        // collected.
        notificationCategory.removeItem(apnSubscriber);

        return apnSubNames;
    }

    // Reset any APN notification nodes to the default state for nodes.
    // The highlighted state remains as is.
    private void resetAutomationsApnsNodes(IFMEConfigurationPackage pkg, MessageLogger logger)
    {
        for (IFMEConfigurationItem automation : pkg.selectItems("categories/automation/automations/*"))
        {
            for (IFMEConfigurationItem node : automation.getItems("node"))
            {
                IFMEConfigurationItem subscriberParam = node.getItem("param", "subscriber");

                // If the node doesn't have a subscriber param, then ignore.
                if (subscriberParam == null)
                {
                    continue;
                }

                String subscriber = subscriberParam.getStringAttribute("value");
                // StringUtils.equals is null-safe, so a subscriber param with no value is treated
                // as a non-apns node and left alone.
                boolean isApnsNode = StringUtils.equals(subscriber, "apns");
                if (isApnsNode)
                {
                    // Every param on the node is removed, including the subscriber param itself,
                    // which leaves the node with no parameters.
                    for (IFMEConfigurationItem param : node.getItems("param"))
                    {
                        node.removeItem(param);
                    }

                    // Mark the node as invalid if it has an invalid prop.
                    IFMEConfigurationItem invalidProp = node.getItem("prop", "invalid");
                    // Nodes without an invalid prop keep their props unchanged; only the param
                    // removal and the warning apply.
                    if(invalidProp != null)
                    {
                        invalidProp.setStringAttribute("value", "true");
                    }

                    // Logged once per apns node, naming the automation, so an automation with two
                    // apns nodes produces two warnings.
                    logger.warn(409781, automation.getStringAttribute("name"));
                }
            }
        }
    }

    private void removeProjectApnsItems(IFMEConfigurationPackage pkg, List<String> apnSubNames, MessageLogger logger)
    {
        for (IFMEConfigurationItem project : pkg.selectItems("categories/project/projects/*"))
        {
            for (IFMEConfigurationItem projectItem : project.getItems("project_items"))
            {
                String itemName = projectItem.getStringAttribute("itemname");
                String itemType = projectItem.getStringAttribute("itemtype");
                // Both checks are required: with apnSubNames containing alerts, an item of type
                // SUBSCRIPTION named alerts is removed, while an item of another type named alerts
                // stays.
                boolean isApnSubscription = StringUtils.equals(itemType, "SUBSCRIPTION") && apnSubNames.contains(itemName);
                if (isApnSubscription)
                {
                    project.removeItem(projectItem);
                    logger.warn(409782, itemName, project.getStringAttribute("name"));
                }
            }
        }
    }
}
