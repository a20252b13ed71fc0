package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemParent;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.stream.Stream;

public class UpgraderV2_47 extends BaseUpgrader
{
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        //In 2.47 the expander port for Workspace Runners and Templates is changed to a property. Find all the nodes with expander ports and convert them to a prop.

        Stream<IFMEConfigurationItem> nodesWithExpander = pkg.selectItems("categories/automation/automations/*/node/*").stream()
            .filter(UpgraderV2_47::isWorkspaceNode) //gather Workspace Runners and Templates
            .flatMap(node -> node.getItems("port").stream().filter(UpgraderV2_47::isExpanderPort)); //gather their expander ports

        nodesWithExpander.forEach(expanderPort -> { //rename the prop matching each expander port to "expander" and drop the port
            IFMEConfigurationItemParent node = expanderPort.getParent();
            IFMEConfigurationItem expanderProp = node.selectFirstItem("prop/" + expanderPort.getName());
            expanderProp.setName("expander");
            node.removeItem(expanderPort);
        });
    }

    @Override
    public String getBaseVersion() { return "2.46"; }

    @Override
    public String getUpgradedVersion() { return "2.47"; }

    private static boolean isWorkspaceNode (IFMEConfigurationItem node) {
        return node.getStringAttribute("type").equals("Workspace") || node.getStringAttribute("type").equals("Template");
    }

    private static boolean isExpanderPort (IFMEConfigurationItem port) {
        return port.getStringAttribute("name").equals("expander");
    }
}
