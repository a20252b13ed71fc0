/*
 * Pairs an OAuth 1 token with its secret and converts the pair to and from an OAUTHV1TOKEN XML
 * element that has token and secret attributes. decodeFrom finds that element under a parent and
 * builds the object with the Node constructor. encodeTo hands the instance to the static
 * addElement, which writes the same two attributes, so writing then reading restores both strings.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Class for an OAuth V1 token. This contains both the token and secret.
 * 
 * @implements {@link IFMEOAuthV1Token}
 */
public class FMEOAuthV1Token implements IFMEOAuthV1Token, IFMEServerMessageConstants
{
	// ========================================================================
	// Internal members
	// ========================================================================	
	private String	token;
	private String	secret;

	// ========================================================================
	// Constructors
	// ========================================================================
	public FMEOAuthV1Token( String aToken, String aSecret )
	{
		token       = aToken;
		secret      = aSecret;
	}	

	public FMEOAuthV1Token(Node node)
	{
		// An absent attribute yields an empty string, so a decoded token holds "" where the
		// written one held null.
		token                    = node.valueOf("@" + kXml_Token);
		secret                   = node.valueOf("@" + kXml_Secret);
	}
	
	// ========================================================================
	// IFMEOAuthV1Token
	// ========================================================================	
	public String   getToken()          {return token;}
	public String   getSecret()         {return secret;}

	// ========================================================================
	// Decoding
	// ========================================================================
	public static IFMEOAuthV1Token decodeFrom( Node objectNode )
	{
		FMEOAuthV1Token		object	= null;
		// Returns null rather than throwing when objectNode has no direct OAUTHV1TOKEN child.
		Node						node	= objectNode.selectSingleNode("./" + kXml_Element);
		
		if (node != null)
		{
			 object = new FMEOAuthV1Token(node);
		}
		return object;
	}
	
	static Element addElement( IFMEOAuthV1Token oauthToken, Element	root)
	{
		Element elem = root.addElement( kXml_Element );
		elem.addAttribute( kXml_Token, oauthToken.getToken());
		elem.addAttribute( kXml_Secret, oauthToken.getSecret());
		
		return elem;
	}		
	
	// ========================================================================
	// Encoding
	// ========================================================================
	public void encodeTo(Element root)
	{
		// Uses the same writer as any other IFMEOAuthV1Token, which keeps the element format in
		// one place.
		FMEOAuthV1Token.addElement(this, root);
	}
	
	// ========================================================================
	// XML element and attribute names
	// ========================================================================
	private static final String kXml_Element = "OAUTHV1TOKEN";
	private static final String kXml_Token     = "token";
	private static final String kXml_Secret    = "secret";
}
