/*
 * Rewrites the short content type labels JSON, XML and Text stored for HTTP request settings into
 * labels that also carry the MIME type; for example, JSON becomes JSON (application/json). upgrade
 * runs two independent passes. One covers automation Sender nodes whose subscriber param is
 * httprequest, and the other covers the PROPERTY items under httprequest notification subscriber
 * protocol entries. Both passes keep only items that are named, or carry a name attribute of,
 * CONTENT_TYPE or ACCEPT_HEADER, and they pass each value through getUpdatedType. Values outside
 * the three known labels are written back unchanged, so a second run leaves already upgraded data
 * as it is.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.stream.Stream;

public class UpgraderV2_45 extends BaseUpgrader{

    /**
     * Both constants are matched exactly and case-sensitively against item names or name
     * attributes.
     */
    private static final String contentType = "CONTENT_TYPE";
    private static final String acceptHeader = "ACCEPT_HEADER";

    @Override
    public String getBaseVersion() {
        return "2.44";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.45";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        changeTypesHttpAutomationNode(pkg);
        changeTypesHttpNotificationSubscription(pkg);
    }

    /**
     * Automation params are identified by the param item's own name, unlike subscription
     * properties, which carry the name in a name attribute.
     */
    private static void changeTypesHttpAutomationNode(IFMEConfigurationPackage pkg) {

        // Find all Node Items
        Stream<IFMEConfigurationItem> httpNodes = pkg.selectItems("categories/automation/automations/*/node/*").stream()
                // Keep Sender nodes whose "subscriber" param is "httprequest"
                .filter(UpgraderV2_45::isHttpRequest);

        // Select all param items from the child node(s) and map them in a stream
        httpNodes.flatMap(node -> node.selectItems("param/*").stream())

                .filter(UpgraderV2_45::nameIsContentTypeOrAcceptHeader)

                // Update value attribute of each param item
                .forEach(param -> {
                    String updatedType = getUpdatedType(param.getStringAttribute("value"));
                    param.setStringAttribute("value", updatedType);
                });
    }

    private static void changeTypesHttpNotificationSubscription(IFMEConfigurationPackage pkg) {

        pkg.selectItems("categories/notification/subscriber_protocols/httprequest/*/*/PROPERTY_ACCESSOR/*/PROPERTY").stream()

                .filter(UpgraderV2_45::attributeIsContentTypeOrAcceptHeader)

                // Update value attribute of the property
                .forEach(property -> {
                    String updatedType = getUpdatedType(property.getStringAttribute("value"));
                    property.setStringAttribute("value", updatedType);
                });
    }

    /**
     * A node qualifies only when its type attribute is exactly Sender and at least one of its
     * direct param children is named subscriber with the value httprequest.
     */
    private static boolean isHttpRequest(IFMEConfigurationItem node) {
        return node.getStringAttribute("type").equals("Sender") &&
                // If the "subscriber" param has the value "httprequest"
                node.getItems("param").stream().anyMatch(paramNode -> paramNode.getName().equals("subscriber") &&
                        paramNode.getStringAttribute("value").equals("httprequest"));
    }

    private static boolean nameIsContentTypeOrAcceptHeader(IFMEConfigurationItem node) {
        return node.getName().equals(acceptHeader) ||
                node.getName().equals(contentType);
    }

    private static boolean attributeIsContentTypeOrAcceptHeader(IFMEConfigurationItem node) {
        return node.getStringAttribute("name").equals(acceptHeader) ||
                node.getStringAttribute("name").equals(contentType);
    }

    /**
     * Maps the three short labels to their MIME-labelled forms. Any other string, including an
     * already upgraded one such as Text (text/plain), is returned as given. A null argument throws
     * from the string switch.
     */
    private static String getUpdatedType(String oldType) {
        switch (oldType) {
            case "JSON":
                return "JSON (application/json)";
            case "XML":
                return "XML (application/xml)";
            case "Text":
                return "Text (text/plain)";
            default:
                return oldType;
        }
    }

}
