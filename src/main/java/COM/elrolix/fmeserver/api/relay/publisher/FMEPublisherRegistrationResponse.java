package COM.elrolix.fmeserver.api.relay.publisher;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This is the response object for the registration request.
 *
 */
public class FMEPublisherRegistrationResponse implements IFMEServerMessageConstants
{
	private int txPort_;

	private final static String kXml_Element = "PUBLISHERREGISTRATIONRESPONSE";
	private final static String kXml_Port    = "port";

	/**
	 * This constructor builds the response from the received parameters
	 * @param txPort
	 */
	public FMEPublisherRegistrationResponse(int txPort)
	{
		txPort_ = txPort;
	}

	/**
	 * Builds a FMEPublisherRegistrationResponse from an xml Node. This constructor is only called by
	 * {@link #getPublisherRegistrationResponseFromNode(Node)}.
	 * 
	 * @param node header node
	 */
	public FMEPublisherRegistrationResponse(Node node)
	{
		// The port attribute must be a decimal integer. For example, "7081" gives 7081, while an
		// absent or non-numeric value throws NumberFormatException.
		txPort_ = Integer.valueOf(node.valueOf("@" + kXml_Port));
	}

	/**
	 * Getter method for tx port
	 * @return txPort
	 */
	public int getTransactionPort()
	{
		return txPort_;
	}

	/**
	 * Returns the registration response object from the xml Node.
	 * 
	 * @param objNode root node
	 * @return registration response object
	 */
	public static FMEPublisherRegistrationResponse getPublisherRegistrationResponseFromNode(Node objNode)
	{
		FMEPublisherRegistrationResponse obj = null;
		// A null result here makes the session stop registration with an FMEServerException.
		Node node = objNode.selectSingleNode("./" + kXml_Element);
		if (node != null)
			obj = new FMEPublisherRegistrationResponse(node);
		return obj;
	}

	/**
	 * Constructs an xml element containing data from this registration response,
	 * and adds it to the specified parent element.
	 * 
	 * @param root parent element
	 * @return registration response elem
	 */
	public static Element addElement(FMEPublisherRegistrationResponse obj, Element root)
	{
		Element elem = root.addElement(kXml_Element);
		// The port is written as a decimal string, for example 7081 as "7081", so the Node
		// constructor can parse it back.
		elem.addAttribute(kXml_Port, String.valueOf(obj.getTransactionPort()));
		return elem;
	}
}
