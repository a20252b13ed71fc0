package COM.elrolix.fmeserver.api.namedconnection;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class FMEWorkspaceConnection implements IFMEWorkspaceConnection {

	private final String name;
	private final String type;
	private final String family;
	private final String usage;

	public FMEWorkspaceConnection(String name, String type, String family, String usage) {
		this.name = name;
		this.type = type;
		this.family = family;
		this.usage = usage;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getFamily() {
		return family;
	}

	@Override
	public String getUsage() {
		return usage;
	}

	/**
	 * Reads the CONNECTION children of the given element. Returns null when there are none, as a
	 * parsed workspace without a connection list has none either.
	 */
	public static List<IFMEWorkspaceConnection> getConnectionsFromNode(Element node) {
		List<IFMEWorkspaceConnection> connections = null;
		for (Element elem : node.elements("CONNECTION")) {
			if (connections == null) {
				connections = new ArrayList<>();
			}
			connections.add(new FMEWorkspaceConnection(elem.attributeValue("name"), elem.attributeValue("type"),
					elem.attributeValue("family"), elem.attributeValue("usage")));
		}
		return connections;
	}
}
