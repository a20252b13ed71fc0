package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Upgrades schema 2.28 to 2.29 by moving event_key children of automation nodes onto their ports.
 * It first selects only the nodes that have event_key items, then removes each event_key from its
 * node and adds a separate copy to every port of that node.
 */
public class UpgraderV2_29 extends BaseUpgrader {
    public UpgraderV2_29() {
    }

    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        // Matches every node of every automation; the filter skips nodes with no event_key items.
        List<IFMEConfigurationItem> nodes = (List)pkg.selectItems("categories/automation/automations/*/node/*").stream().filter((node) -> {
            return hasEventAttributes(node);
        }).collect(Collectors.toList());
        Iterator nodeIterator = nodes.iterator();

        while(nodeIterator.hasNext()) {
            IFMEConfigurationItem node = (IFMEConfigurationItem)nodeIterator.next();
            moveEventAttributesToPorts(node);
        }

    }

    private static boolean hasEventAttributes(IFMEConfigurationItem node) {
        return !node.getItems("event_key").isEmpty();
    }

    private static void moveEventAttributesToPorts(IFMEConfigurationItem node) {
        List<IFMEConfigurationItem> eventAttributes = node.getItems("event_key");
        List<IFMEConfigurationItem> ports = node.getItems("port");
        // Each port gets its own copy; a node with no ports loses its event keys entirely.
        eventAttributes.forEach((eventAttribute) -> {
            node.removeItem(eventAttribute);
            ports.forEach((port) -> {
                port.addItem(copyEventAttribute(eventAttribute));
            });
        });
    }

    private static IFMEConfigurationItem copyEventAttribute(IFMEConfigurationItem eventAttribute) {
        // The copy keeps only the type, the name and the value attribute, so any other attributes
        // or child items of the event key are not carried over.
        IFMEConfigurationItem copy = new FMEConfigurationItem(eventAttribute.getType(), eventAttribute.getName());
        copy.setStringAttribute("value", eventAttribute.getStringAttribute("value"));
        return copy;
    }

    public String getBaseVersion() {
        return "2.28";
    }

    public String getUpgradedVersion() {
        return "2.29";
    }
}
