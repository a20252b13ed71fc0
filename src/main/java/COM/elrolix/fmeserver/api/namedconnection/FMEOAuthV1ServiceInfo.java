/*
 * Holds a request token and secret together with a connection name, a return URI and an expiration
 * value, and converts them to and from an OAUTHV1SERVICEINFO XML element. decodeFrom finds that
 * element among a parent's direct children and builds an instance from its attributes. encodeTo
 * and the static addElement write the same five attributes back under the same constant names, so
 * encoding then decoding reproduces the values.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * There are no setters, so changing a value means building a new instance.
 */
public class FMEOAuthV1ServiceInfo implements IFMEOAuthV1ServiceInfo, IFMEServerMessageConstants
{
	// ========================================================================
	// Internal members
	// ========================================================================
	private String	requestToken;
	private String	requestSecret;
	private String	connectionName;
	private String	returnURI;
	/**
	 * Kept as a plain long; this class fixes no unit for it and only copies and serializes it.
	 */
	private long	expiration;
	
	// ========================================================================
	// Constructors
	// ========================================================================
	public FMEOAuthV1ServiceInfo( 	String aRequestToken, 
									String aRequestSecret, 
									String aConnectionName,
									String aReturnURI,
									long   aExpiration )
	{
		requestToken 	= aRequestToken;
		requestSecret	= aRequestSecret;
		connectionName	= aConnectionName;
		returnURI       = aReturnURI;
		expiration      = aExpiration;
	}
	
	public FMEOAuthV1ServiceInfo( Node node )
	{
		requestToken     = node.valueOf("@" + kXml_RequestToken);
		requestSecret    = node.valueOf("@" + kXml_RequestSecret);
		connectionName   = node.valueOf("@" + kXml_ConnectionName);
		returnURI        = node.valueOf("@" + kXml_ReturnURI);
		// Long.valueOf throws NumberFormatException if the attribute is missing (read as "") or is
		// not a whole number. A malformed element therefore fails construction instead of getting
		// a default; for example "42" parses but "4.2" does not.
		expiration       = Long.valueOf(node.valueOf("@" + kXml_Expiration)).longValue();
	}
	
	// ========================================================================
	// IFMEOAuthV1ServiceInfo
	// ========================================================================	
	public String getRequestToken()					{ return requestToken; }
	public String getRequestSecret()				{ return requestSecret; }
	public String getConnectionName()				{ return connectionName; }
	public String getReturnURI()					{ return returnURI; }
	public long	  getExpiration()				    { return expiration; }
	
	// ========================================================================
	// Decoding
	// ========================================================================
	public static IFMEOAuthV1ServiceInfo decodeFrom( Node objectNode )
	{
		FMEOAuthV1ServiceInfo		object	= null;
		// Looks only at direct children of objectNode and returns null when there is no
		// OAUTHV1SERVICEINFO child.
		Node						node	= objectNode.selectSingleNode("./" + kXml_Element);
		
		if (node != null)
		{
			 object = new FMEOAuthV1ServiceInfo(node);
		}
		return object;
	}
	
	static Element addElement(IFMEOAuthV1ServiceInfo si , Element	root)
	{
		// The expiration is written with String.valueOf, so the Long.valueOf in the Node
		// constructor reads the same number back. A null string value leaves its attribute off,
		// and it reads back as an empty string.
		Element elem = root.addElement( kXml_Element );
		elem.addAttribute( kXml_RequestToken, si.getRequestToken());
		elem.addAttribute( kXml_RequestSecret, si.getRequestSecret());
		elem.addAttribute( kXml_ConnectionName, si.getConnectionName());
		elem.addAttribute( kXml_ReturnURI, si.getReturnURI());
		elem.addAttribute( kXml_Expiration, String.valueOf(si.getExpiration()));
		
		return elem;
	}
	
	// ========================================================================
	// Encoding
	// ========================================================================
	public void encodeTo(Element root)
	{
		// Delegates to the static writer, so an instance and any other implementation passed to
		// addElement produce identical XML.
		FMEOAuthV1ServiceInfo.addElement(this, root);
	}
	
	// ========================================================================
	// XML element and attribute names
	// ========================================================================
	private static final String kXml_Element            = "OAUTHV1SERVICEINFO";
	private static final String kXml_RequestToken       = "requesttoken";
	private static final String kXml_RequestSecret      = "requestsecret";
	private static final String kXml_ConnectionName     = "connectionname";
	private static final String kXml_ReturnURI          = "returnURI";
	private static final String kXml_Expiration         = "expiration";
}
