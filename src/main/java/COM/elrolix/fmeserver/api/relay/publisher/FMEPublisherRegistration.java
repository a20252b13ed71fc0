package COM.elrolix.fmeserver.api.relay.publisher;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class represents the registration object that a publisher sends to
 * FME Server (a.k.a Relay Service).
 *
 */
public class FMEPublisherRegistration implements IEncodable, IFMEServerMessageConstants
{
	private String name_;
	private String host_;
	private String token_;

	/**
	 * getPublisherRegistrationFromNode looks this registration up by this element name, so it must
	 * match what addElement writes.
	 */
	private final static String kXml_Element = "PUBLISHERREGISTRATION";
	private final static String kXml_Name    = "name";
	private final static String kXml_Host    = "host";
	private final static String kXml_Token   = "token";

	/**
	 * Constructor for the publisher registration object
	 * @param name
	 * @param host
	 * @param token
	 */
	public FMEPublisherRegistration(String name, String host, String token)
	{
		name_ = name;
		host_ = host;
		token_ = token;
	}

	/**
	 * Builds a FMEPublisherRegistration from an xml Node. This constructor is only called by
	 * {@link #getPublisherRegistrationFromNode(Node)}.
	 * 
	 * @param node header node
	 */
	public FMEPublisherRegistration(Node node)
	{
		// An absent attribute reads back as an empty string, not null, so a decoded registration
		// never holds null fields.
		name_ = node.valueOf("@" + kXml_Name);
		host_ = node.valueOf("@" + kXml_Host);
		token_ = node.valueOf("@" + kXml_Token);
	}
	/**
	 * Getter for the name attribute. The name is used to uniquely identify
	 * the publisher to FME Server.
	 * @return name
	 */
	public String getName()
	{
		return name_;
	}

	/**
	 * Getter for the hostname attribute. The hostname is the machine where
	 * the publisher is installed.
	 * @return hostname
	 */
	public String getHost()
	{
		return host_;
	}

	/**
	 * Getter for the token. The token is used for client authentication to
	 * FME Server.
	 * @return token
	 */
	public String getToken()
	{
		return token_;
	}

	/**
	 * Returns the registration object from the xml Node.
	 * 
	 * @param objNode root node
	 * @return publisher registration object
	 */
	public static FMEPublisherRegistration getPublisherRegistrationFromNode(Node objNode)
	{
		FMEPublisherRegistration obj = null;
		// Only a direct child is matched. If none exists the result is null rather than an
		// exception.
		Node node = objNode.selectSingleNode("./" + kXml_Element);
		if (node != null)
			obj = new FMEPublisherRegistration(node);
		return obj;
	}

	/**
	 * Constructs an xml element containing data from this registration,
	 * and adds it to the specified parent element.
	 * 
	 * @param root parent element
	 * @return registration elem
	 */
	static Element addElement(FMEPublisherRegistration obj, Element root)
	{
		Element elem = root.addElement(kXml_Element);

		// The attribute names must match the ones read by the Node constructor for a registration
		// to survive the trip. The token travels in the same element as name and host.
		elem.addAttribute(kXml_Name, obj.getName());
		elem.addAttribute(kXml_Host, obj.getHost());
		elem.addAttribute(kXml_Token, obj.getToken());

		return elem;
	}

	/**
	 * Encodes this registration as a child of the given element.
	 * @param root the parent node to add the data
	 */
	@Override
	public void encodeTo(Element root)
	{
		// The session appends the registration to its REGISTRATION request as
		// "registrationObject", which encodes it through this method.
		addElement(this, root);
	}
}
