/*
 * Holds a basic web service description (name, description, help URL, source service, two flags
 * and an HTTP authentication method) and moves it to and from XML. The Node constructor reads the
 * same attribute names that addElement writes, so an element written by addElement can be read
 * back by getFromNode, which looks for a direct BASICSERVICE child.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEBasicService extends FMEWebService implements IFMEBasicService {
	private FMEHTTPAuthMethod	authenticationMethod;
	
	public FMEBasicService(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, FMEHTTPAuthMethod authenticationMethod) {
		super(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService);
		this.authenticationMethod = authenticationMethod;
	}
	
	public FMEBasicService(Node node) {
		super(node);
		// Enum.valueOf throws IllegalArgumentException when the attribute is missing (dom4j yields
		// an empty string) or is not the exact name of a FMEHTTPAuthMethod constant.
		this.authenticationMethod = FMEHTTPAuthMethod.valueOf(node.valueOf("@authenticationMethod"));
	}
	
	@Override
	public FMEHTTPAuthMethod getAuthenticationMethod() {
		return this.authenticationMethod;
	}
	
	/**
	 * Writes one BASICSERVICE child of root; the booleans become "true" or "false", and
	 * getAuthenticationMethod must not return null because toString is called on it.
	 */
	static Element addElement(IFMEBasicService ws, Element root) {
		Element elem = root.addElement("BASICSERVICE");
		elem.addAttribute("name", ws.getName());
		elem.addAttribute("description", ws.getDescription());
		elem.addAttribute("helpURL", ws.getHelpURL());
		elem.addAttribute("sourceWebServiceName", ws.getSourceWebServiceName());
		elem.addAttribute("isDerivedWebService", String.valueOf(ws.isDerivedWebService()));
		elem.addAttribute("isInstalledWebService", String.valueOf(ws.isInstalledWebService()));
		elem.addAttribute("authenticationMethod", ws.getAuthenticationMethod().toString());
		return elem;
	}
	
	public static IFMEBasicService getFromNode(Node wsNode) {
		IFMEBasicService ws = null; //null means no such element
		// Only a direct child of wsNode is matched, and only the first one if several exist.
		Node node = wsNode.selectSingleNode("./BASICSERVICE");
		if (node != null) {
			ws = new FMEBasicService(node);
		}
		return ws;
	}
}
