/*
 * Holds the transaction port that the notifier returns after registration, and maps it to and from
 * the port attribute of a SUBSCRIBERREGISTRATIONRESPONSE element; the session reads this port to
 * open its second connection.
 */
package COM.elrolix.fmeserver.api.notification.subscriber;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMESubscriberRegistrationResponse implements IFMEServerMessageConstants {
	
	private int txPort_;
	
	private static final String kXml_Element = "SUBSCRIBERREGISTRATIONRESPONSE";
	private static final String kXml_Port = "port";

	public FMESubscriberRegistrationResponse(int txPort){
		txPort_ = txPort;
	}

	public FMESubscriberRegistrationResponse(Node objNode){
		// Non-numeric text, including the empty string from an absent attribute, makes
		// Integer.valueOf throw NumberFormatException; the result is unboxed to int.
		txPort_ = Integer.valueOf(objNode.valueOf("@" + kXml_Port));
	}

	public int getTransactionPort() {
		return txPort_;
	}
	
	/**
	 * static method that creates a FMESubscriberRegistrationResponse from node
	 */
	public static FMESubscriberRegistrationResponse getSubscriberRegistrationResponseFromNode(
			Node objNode) {
		// Returns null when the element is absent.
		FMESubscriberRegistrationResponse obj = null;
		Node node = objNode
				.selectSingleNode("./" + kXml_Element);

		if (node != null) {
			obj = new FMESubscriberRegistrationResponse(node);
		}

		return obj;
	}
	
	public static Element addElement(FMESubscriberRegistrationResponse obj, Element root){
		Element elem = root.addElement(kXml_Element);
		
		elem.addAttribute(kXml_Port, String.valueOf(obj.getTransactionPort()));
		return elem;
	}
}
