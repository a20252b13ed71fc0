/*
 * Turns the manual. event keys on the success port of each Manual automation node into manual_key
 * items on the owning automation. upgrade walks automations, their nodes and their ports, and
 * passes each success port's filtered event_key items to addManualParameterItemToAutomation, which
 * builds one manual_key per key with flat attributes plus a JSON copy.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * For each Manual automation node, the 'event_key' items starting with 'manual.'
 * on its 'success' port are added to the automation as 'manual_key' items, using
 * the event key value as the default value.
 */
public class UpgraderV2_59 extends BaseUpgrader {
    @Override
    public String getBaseVersion() {
        return "2.58";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.59";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        for(IFMEConfigurationItem automationItem : pkg.selectItems("categories/automation/automations/*")){
            for(IFMEConfigurationItem nodeItem : automationItem.getItems("node")){
                // The node type string is converted with NodeType.valueOf, so a type that names no
                // NodeType constant throws and halts the upgrade; every type other than Manual is
                // skipped.
                if(!IFMEAutomationNode.NodeType.valueOf(nodeItem.getStringAttribute("type"))
                        .equals(IFMEAutomationNode.NodeType.Manual)) {
                    continue;
                }

                for(IFMEConfigurationItem portItem : nodeItem.getItems("port")){
                    if(portItem.getStringAttribute("name").equals("success")){
                        // Only names with the manual. prefix are kept, in the order the port
                        // returns them, and that order fixes their positions.
                        List<IFMEConfigurationItem> eventAttributes =
                                portItem.getItems("event_key").stream()
                                        .filter(it -> it.getName().startsWith("manual."))
                                        .collect(Collectors.toList());

                        addManualParameterItemToAutomation(automationItem, eventAttributes);
                    }
                }
            }
        }
    }

    private static void addManualParameterItemToAutomation(
            IFMEConfigurationItem automationItem,
            List<IFMEConfigurationItem> eventAttributes) {

        // Position restarts at 1 on every call, so it counts keys within one success port: for
        // keys manual.a and manual.b the items get positions 1 and 2, and a second Manual node in
        // the same automation starts again at 1.
        int position = 1;

        for(IFMEConfigurationItem attribute : eventAttributes) {
            String name = attribute.getName();
            String type = "text";
            boolean required = true;
            String defaultValue = attribute.getStringAttribute("value");
            FMEConfigurationItem item = new FMEConfigurationItem("manual_key", name);

            item.setStringAttribute("name", name);
            item.setStringAttribute("prompt", name);
            item.setStringAttribute("type", type);
            item.setBooleanAttribute("required", required);
            item.setStringAttribute("defaultvalue", defaultValue);
            item.setIntAttribute("position", position);

            // The JSON copy repeats the flat attributes except position, and spells the default as
            // defaultValue while the flat attribute is defaultvalue.
            JSONObject json  = new JSONObject();
            json.put("name", name);
            json.put("prompt", name);
            json.put("type", type);
            json.put("required", required);
            json.put("defaultValue", defaultValue);

            item.setStringAttribute("json", json.toString());
            automationItem.addItem(item);
            position++;
        }
    }
}
