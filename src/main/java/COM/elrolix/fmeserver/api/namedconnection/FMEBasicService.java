/*
 * Models a web service that signs in with an HTTP authentication method, adding that one field to
 * what FMEWebService keeps. An instance comes either from explicit arguments or from a
 * BASICSERVICE XML element through getFromNode, and addElement writes the fields back as
 * attributes, so the authenticationMethod attribute name must match in both places for a round
 * trip.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Optional;

import org.dom4j.Element;

public class FMEBasicService extends FMEWebService implements IFMEBasicService {

	private FMEHTTPAuthMethod authenticationMethod;
	
	public FMEBasicService(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, String markdownDescription, String connectionDescription, String markdownConnectionDescription, boolean verifySslCertDefault, FMEHTTPAuthMethod authenticationMethod) {
		super(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService, markdownDescription, connectionDescription, markdownConnectionDescription, verifySslCertDefault);
		
		this.authenticationMethod = authenticationMethod;		
	}
	
	public FMEBasicService(Element node) {
		super(node);
		// The attribute holds the text that addElement writes with toString, so reading it back
		// relies on valueOf accepting that same text.
		this.authenticationMethod = FMEHTTPAuthMethod.valueOf( node.attributeValue("authenticationMethod") );
	}
		
	@Override
	public FMEHTTPAuthMethod getAuthenticationMethod() {
		return this.authenticationMethod;
	}

	/* package */ static Element addElement(IFMEBasicService ws, Element root) {
	    // Adds a new BASICSERVICE child under root with each field as a string attribute, and
	    // returns it so a caller can append more.
	    Element elem = root.addElement("BASICSERVICE");
	    elem.addAttribute("name", ws.getName());
	    elem.addAttribute("description", ws.getDescription());
	    elem.addAttribute("helpURL", ws.getHelpURL());
	    elem.addAttribute("sourceWebServiceName", ws.getSourceWebServiceName());
	    elem.addAttribute("isDerivedWebService", String.valueOf(ws.isDerivedWebService()));
	    elem.addAttribute("isInstalledWebService", String.valueOf(ws.isInstalledWebService()));
	    elem.addAttribute("markdownDescription", ws.getMarkdownDescription());
	    elem.addAttribute("connectionDescription", ws.getConnectionDescription());
	    elem.addAttribute("markdownConnectionDescription", ws.getMarkdownConnectionDescription());
	    elem.addAttribute("verifySslCertificateDefault", String.valueOf(ws.getVerifySslCertDefault()));
	    // The authentication method must be non-null here, or toString throws a
	    // NullPointerException.
	    elem.addAttribute("authenticationMethod", ws.getAuthenticationMethod().toString());
	    return elem;
	}
	
    /**
     * Static helper method to construct an object from an XML element.
     * 
     * @return IFMEBasicService instance, or null if there is no such element
     */
	public static IFMEBasicService getFromNode(Element wsNode) {
		// dom4j's element(name) gives only the first matching child, and a missing element yields
		// null instead of an exception.
		return Optional.ofNullable(wsNode.element("BASICSERVICE"))
					   .map(FMEBasicService::new)
					   .orElse(null);
	}
	
}
