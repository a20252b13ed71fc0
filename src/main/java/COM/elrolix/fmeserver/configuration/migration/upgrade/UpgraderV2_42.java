/*
 * Renames the content router ports of Workspace nodes in automations, for schema 2.41 to 2.42.
 * getContentRouterPorts streams every automation node, keeps Workspace nodes, expands them into
 * their ports and keeps any port not named input, success, failure or expander; upgrade then
 * replaces each remaining port's name with FMENotificationManager.toContentRouterPortName applied
 * to the old name.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.stream.Stream;

public class UpgraderV2_42 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.41";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.42";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // The stream is consumed here, so filtering and renaming happen port by port in one pass.
        getContentRouterPorts(pkg).forEach(port -> {
            String routeName = port.getStringAttribute("name");
            port.setStringAttribute("name", FMENotificationManager.toContentRouterPortName(routeName));
        });
    }

    private static Stream<IFMEConfigurationItem> getContentRouterPorts(IFMEConfigurationPackage pkg) {
        return pkg.selectItems("categories/automation/automations/*/node/*").stream()
                .filter(UpgraderV2_42::isWorkspaceNode)
                .flatMap(node -> node.selectItems("port/*").stream())
                .filter(UpgraderV2_42::isContentRouterPort);
    }

    private static boolean isWorkspaceNode(IFMEConfigurationItem node) {
        return "Workspace".equals(node.getStringAttribute("type"));
    }

    private static boolean isContentRouterPort(IFMEConfigurationItem port) {
        // Works by exclusion: a port named success is kept as is, while a port with any name
        // outside the four listed is treated as a content router port and renamed.
        switch (port.getStringAttribute("name")) {
            case "input":
            case "success":
            case "failure":
            case "expander":
                return false;
        }

        return true;
    }
}
