package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Removes the Apple Push Notifications (APNs) subscriber and the items that depend on it
 */
public class UpgraderV2_41 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.40";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.41";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        // Subscriber names must be collected before the protocol item is removed, because
        // removeProjectApnsItems matches project items against them. With no notification category
        // or no apns protocol, the list is empty and no project items are removed, but automation
        // nodes are still reset.
        List<String> apnSubNames = removeAPNSubscriber(pkg, logger);
        resetAutomationsApnsNodes(pkg, logger);
        removeProjectApnsItems(pkg, apnSubNames, logger);
    }

    // Remove the subscriber protocol with name = 'apns' in category 'notification'
    private List<String> removeAPNSubscriber(IFMEConfigurationPackage pkg, MessageLogger logger) {
        IFMEConfigurationItem notificationCategory = pkg.getItem("categories", "notification");
        if(notificationCategory == null) return Collections.emptyList();
        
        IFMEConfigurationItem apnSubscriber = notificationCategory.getItem("subscriber_protocols", "apns");
        if(apnSubscriber == null) return Collections.emptyList();
        
        // Each subscriber name is logged as warning 409780 before the protocol is removed, so the
        // user can see what was dropped.
        List<String> apnSubNames = new ArrayList<>();
        for(IFMEConfigurationItem subscription : apnSubscriber.getItems("subscribers")) {
            apnSubNames.add(subscription.getName());
            logger.warn(IFMEServerInternalConstants.kResMigLogSkippingImportAPNSub, new Object[]{subscription.getName()});
        }

        // Remove apns subscriber
        notificationCategory.removeItem(apnSubscriber);

        return apnSubNames;
    }
    

    // If an automation node has a param item with
    // name = 'subscriber' && value == 'apns',
    // remove all parameters of that node
    // and set the node's 'invalid' prop
    // value to 'true'
    private void resetAutomationsApnsNodes(IFMEConfigurationPackage pkg, MessageLogger logger) {
        List<IFMEConfigurationItem> automations = pkg.selectItems("categories/automation/automations/*");
        
        for(IFMEConfigurationItem automation : automations) {
            List<IFMEConfigurationItem> nodeList = automation.getItems("node");
            
            for(IFMEConfigurationItem node : nodeList) {                
                IFMEConfigurationItem subscriberParam = node.getItem("param", "subscriber");                
                // Nodes without a 'subscriber' param are left untouched.
                if (subscriberParam == null) continue;
                
                String subscriber = subscriberParam.getStringAttribute("value");
                // StringUtils.equals is null-safe, so a subscriber param with no value is not
                // treated as apns.
                boolean isApnsNode = StringUtils.equals(subscriber, "apns");

                // Deletes all param items of the node
                if(isApnsNode) {
                    List<IFMEConfigurationItem> paramList = node.getItems("param");

                    for(IFMEConfigurationItem param : paramList) {
                        node.removeItem(param);
                    }

                    // Set prop item (if exists) for key 'invalid' to true
                    IFMEConfigurationItem invalidProp = node.getItem("prop", "invalid");
                    // A node with no 'invalid' prop still loses its params, but no flag is added.
                    if(invalidProp != null) {
                        invalidProp.setStringAttribute("value", "true");
                    }
                    logger.warn(IFMEServerInternalConstants.kResMigLogResetAPNAutomationNodeSub, new Object[]{automation.getStringAttribute("name")});
                }
            }
        }
    }

    // Loops through the project items of each project in 'categories/project/projects'. If content of item 'itemname'
    // is found in the list of subscribers with protocol apns and item of type 'itemtype' = 'SUBSCRIPTION',
    // delete the item from the project
    private void removeProjectApnsItems(IFMEConfigurationPackage pkg, List<String> apnSubNames, MessageLogger logger) {
        List<IFMEConfigurationItem> projects = pkg.selectItems("categories/project/projects/*");
        
        for(IFMEConfigurationItem project : projects) {
            List<IFMEConfigurationItem> projectItemList = project.getItems("project_items");

            for(IFMEConfigurationItem projectItem : projectItemList) {
                String itemName = projectItem.getStringAttribute("itemname");
                String itemType = projectItem.getStringAttribute("itemtype");

                // Both conditions must hold, so a non-subscription item that shares an apns
                // subscriber's name is kept. Names are compared exactly and case-sensitively.
                boolean isApnSubscription = StringUtils.equals(itemType, "SUBSCRIPTION") &&
                                            apnSubNames.contains(itemName);

                if(isApnSubscription) {
                    project.removeItem(projectItem);
                    logger.warn(IFMEServerInternalConstants.kResMigLogRemoveAPNSubFromProject, new Object[]{itemName, project.getStringAttribute("name")});
                }
            }
        }
    }
}
