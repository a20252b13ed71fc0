/*
 * Carries the plug-in name, host and token that the session sends when registering, encoded as
 * attributes of a SUBSCRIBERREGISTRATION element. encodeTo writes it through addElement, and
 * getSubscriberRegistrationFromNode reads it back through the Node constructor.
 */
package COM.elrolix.fmeserver.api.notification.subscriber;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMESubscriberRegistration implements 
IEncodable,
IFMEServerMessageConstants {

	private String name_;
	private String host_;
	private String token_;
	
	private static final String kXml_Element = "SUBSCRIBERREGISTRATION";
	private static final String kXml_Name = "name";
	private static final String kXml_Host = "host";
	private static final String kXml_Token = "token";
	
	public FMESubscriberRegistration(String name, String host, String token){
		name_ = name;
		host_ = host;
		token_ = token;
	}
	
	public FMESubscriberRegistration(Node objNode){
		// XPath valueOf on an absent attribute yields an empty string, so missing fields become
		// empty rather than null.
		name_ = objNode.valueOf("@" + kXml_Name);
		host_ = objNode.valueOf("@" + kXml_Host);
		token_ = objNode.valueOf("@" + kXml_Token);
	}
	
	public String getName() {
		return name_;
	}

	public String getHost() {
		return host_;
	}

	public String getToken() {
		return token_;
	}
	
	/**
	 * static method that creates a FMESubscriberRegistration from node
	 */
	public static FMESubscriberRegistration getSubscriberRegistrationFromNode(Node objNode){
		// Returns null when objNode has no SUBSCRIBERREGISTRATION child.
		FMESubscriberRegistration obj = null;
		Node node = objNode.selectSingleNode("./" + kXml_Element);
		
		if(node != null){
			obj = new FMESubscriberRegistration(node);
		}
		
		return obj;
	}
	
	/**
	 * Helper method for adding a FMESubscriberRegistration to an XML element
	 */
	static Element addElement(FMESubscriberRegistration obj, Element root){
		Element elem = root.addElement(kXml_Element);

		elem.addAttribute(kXml_Name, obj.getName());
		elem.addAttribute(kXml_Host, obj.getHost());
		elem.addAttribute(kXml_Token, obj.getToken());
		
		return elem;
	}

	/**
	 * Lets the object be appended to a request message as an IEncodable; the session does this
	 * under the key registrationObject.
	 */
	public void encodeTo(Element root) {
		addElement(this, root);
	}
}
