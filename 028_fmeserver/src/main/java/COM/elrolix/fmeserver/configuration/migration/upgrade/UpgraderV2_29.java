/*
 * Moves event keys from automation nodes onto those nodes' ports. The nodes matched by the path
 * pattern are filtered down to those holding at least one event_key child and collected into a
 * list before any of them is changed. Each of those nodes then loses its event keys, and every one
 * of its port children receives its own copy of each key. A node with event keys but no ports ends
 * with the keys removed and nothing added.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.stream.Collectors;

public class UpgraderV2_29 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.28";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.29";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
        // Every candidate is found before any tree edit starts, so the edits cannot affect which
        // nodes are selected.
        List<IFMEConfigurationItem> nodes = pkg.selectItems("categories/automation/automations/*/node/*")
            .stream()
            .filter(node -> hasEventKeys(node))
            .collect(Collectors.toList());
        for (IFMEConfigurationItem node: nodes) {
            moveEventKeysToPorts(node);
        }
    }
    
    private static boolean hasEventKeys(IFMEConfigurationItem node) {
        return !node.getItems("event_key").isEmpty();
    }

    private static void moveEventKeysToPorts(IFMEConfigurationItem node) {
        List<IFMEConfigurationItem> eventKeys = node.getItems("event_key");
        List<IFMEConfigurationItem> ports = node.getItems("port");
        // Example: a node with 2 event keys and 3 ports ends with no keys of its own, and each
        // port gains 2 keys, 6 new items in all.
        eventKeys.forEach(eventKey -> {
            node.removeItem(eventKey);
            ports.forEach(port -> port.addItem(copyEventKey(eventKey)));
        });
    }
    
    private static IFMEConfigurationItem copyEventKey(IFMEConfigurationItem eventKey) {
        // The copy carries only the type, the name and the value attribute. A fresh copy is made
        // for each port, so no two ports hold the same item instance.
        IFMEConfigurationItem copy = new FMEConfigurationItem(eventKey.getType(), eventKey.getName());
        copy.setStringAttribute("value", eventKey.getStringAttribute("value"));
        return copy;
    }
}
