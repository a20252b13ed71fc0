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
 * Upgrades a package from 2.30 to 2.31 by removing the 'gcm' subscriber protocol and everything
 * that refers to it.
 */
public class UpgraderV2_31 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.30";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.31";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        // Subscriber names must be collected before the protocol item is removed, because
        // removeProjectGCMItems matches project items against them. With no notification category
        // or no gcm protocol, the list is empty and no project items are removed, but automation
        // nodes are still reset.
        List<String> gcmSubNames = removeGCMSubscriber(pkg, logger);
        resetAutomationsGCMNodes(pkg, logger);
        removeProjectGCMItems(pkg, gcmSubNames, logger);
    }

    // Remove the subscriber protocol with name = 'gcm' in category 'notification'
    private List<String> removeGCMSubscriber(IFMEConfigurationPackage pkg, MessageLogger logger) {
        IFMEConfigurationItem notificationCategory = pkg.getItem("categories", "notification");
        if(notificationCategory == null) return Collections.emptyList();
        
        IFMEConfigurationItem gcmSubscriber = notificationCategory.getItem("subscriber_protocols", "gcm");
        if(gcmSubscriber == null) return Collections.emptyList();
        
        // Each subscriber name is logged as warning 409768 before the protocol is removed, so the
        // user can see what was dropped.
        List<String> gcmSubNames = new ArrayList<>();
        for(IFMEConfigurationItem subscription : gcmSubscriber.getItems("subscribers")) {
            gcmSubNames.add(subscription.getName());
            logger.warn(IFMEServerInternalConstants.kResMigLogSkippingImportGCMSub, new Object[]{subscription.getName()});
        }

        // Remove gcm subscriber
        notificationCategory.removeItem(gcmSubscriber);

        return gcmSubNames;
    }
    

    // If an automation node has a param item with name = 'subscriber' && value == 'gcm', remove all parameters of
    // that node and set the node's 'invalid' prop value to 'true'
    private void resetAutomationsGCMNodes(IFMEConfigurationPackage pkg, MessageLogger logger) {
        List<IFMEConfigurationItem> automations = pkg.selectItems("categories/automation/automations/*");
        
        for(IFMEConfigurationItem automation : automations) {
            List<IFMEConfigurationItem> nodeList = automation.getItems("node");
            
            for(IFMEConfigurationItem node : nodeList) {                
                IFMEConfigurationItem subscriberParam = node.getItem("param", "subscriber");                
                // Nodes without a 'subscriber' param are left untouched.
                if(subscriberParam == null) continue;
                
                String subscriber = subscriberParam.getStringAttribute("value");
                // StringUtils.equals is null-safe, so a subscriber param with no value is not
                // treated as gcm.
                boolean isGcmNode = StringUtils.equals(subscriber, "gcm");

                // Deletes all param items of the node
                if(isGcmNode) {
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
                    logger.warn(IFMEServerInternalConstants.kResMigLogResetGCMAutomationNodeSub, new Object[]{automation.getStringAttribute("name")});
                }
            }
        }
    }

    // Loops through the project items of each project in 'categories/project/projects'. If content of item 'itemname'
    // is found in the list of subscribers with protocol gcm and item of type 'itemtype' = 'SUBSCRIPTION',
    // delete the item from the project
    private void removeProjectGCMItems(IFMEConfigurationPackage pkg, List<String> gcmSubNames, MessageLogger logger) {
        List<IFMEConfigurationItem> projects = pkg.selectItems("categories/project/projects/*");    

        for(IFMEConfigurationItem project : projects) {
            List<IFMEConfigurationItem> projectItemList = project.getItems("project_items");

            for(IFMEConfigurationItem projectItem : projectItemList) {
                String itemName = projectItem.getStringAttribute("itemname");
                String itemType = projectItem.getStringAttribute("itemtype");

                // Both conditions must hold, so a non-subscription item that shares a gcm
                // subscriber's name is kept. Names are compared exactly and case-sensitively.
                boolean gcmSubscription = StringUtils.equals(itemType, "SUBSCRIPTION") && 
                                          gcmSubNames.contains(itemName);

                if(gcmSubscription) {
                    project.removeItem(projectItem);
                    logger.warn(IFMEServerInternalConstants.kResMigLogRemoveGCMSubFromProject, new Object[]{itemName, project.getStringAttribute("name")});
                }
            }
        }
    }    
}
