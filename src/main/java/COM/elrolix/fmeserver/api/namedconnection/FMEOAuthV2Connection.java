/*
 * Represents a named connection authorized through OAuth 2. It holds access and refresh tokens, an
 * expiry value, a nonce, a code verifier and optional key values. It is built from arguments or
 * from an OAUTHV2NAMEDCONNECTION element, and addElement writes the same attributes back. The
 * channel is never serialized and must be passed to getFromNode. Two calls go to the server
 * through the channel: getWebService looks up a web service by the connection's family, and
 * retrieveAccessTokenForCode sends an authorization code along with the connection name.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Named connection that uses OAuth V2.
 * 
 * @implements {@link IFMEOAuthV2Connection}
 */
public class FMEOAuthV2Connection extends FMENamedConnection implements IFMEOAuthV2Connection
{
	// ========================================================================
	// Internal members
	// ========================================================================
	private IFMEServerChannel 				channel;
	private String							accessToken;
	private String							refreshToken;
	private long							expiryTime;
	/**
	 * The nonce and the code verifier are the only fields with setters, so they can be filled in
	 * after construction and then written out by addElement.
	 */
	private String							nonce;
	private String							codeVerifier;
	private Map<String,String>				keyValues;
	
	// ==========================================================================
	// Constructor and other factory methods
	// ==========================================================================
	public FMEOAuthV2Connection( IFMEServerChannel aChannel, String aName, String aFamily, String anAccessToken, String aRefreshToken, long anExpiryTime, String aNonce)
	{
		super(aName, aFamily);
		
		channel				= aChannel;
		accessToken			= anAccessToken;
		refreshToken		= aRefreshToken;
		expiryTime			= anExpiryTime;
		nonce				= aNonce;
	}

	public FMEOAuthV2Connection( IFMEServerChannel aChannel, String aName, String aFamily, String anAccessToken, String aRefreshToken, long anExpiryTime, String aNonce, Map<String,String> aKeyValues)
	{
		// Chains to the seven-argument constructor and then stores the map reference as given, so
		// later changes to that map show through getKeyValues.
		this(aChannel, aName, aFamily, anAccessToken, aRefreshToken, anExpiryTime, aNonce);
		keyValues			= aKeyValues;
	}
	
	/**
	 * Like the seven-argument constructor, this one leaves keyValues and codeVerifier null, so
	 * addElement then omits the keyvalues attribute entirely.
	 */
	public FMEOAuthV2Connection( IFMEServerChannel aChannel, String anID, String anOwner, String aName, String aFamily, String anAccessToken, String aRefreshToken, long anExpiryTime, String aNonce)
	{
		super(anID, anOwner, aName, aFamily);
		
		channel				= aChannel;
		accessToken			= anAccessToken;
		refreshToken		= aRefreshToken;
		expiryTime			= anExpiryTime;
		nonce				= aNonce;
	}	
	
	public FMEOAuthV2Connection( IFMEServerChannel aChannel, Node node)
	{
		super(node);
		channel				= aChannel;
		accessToken 		= node.valueOf("@accesstoken");
		refreshToken 		= node.valueOf("@refreshtoken");
		// Long.valueOf throws NumberFormatException when expirytime is missing or is not a whole
		// number. The result is unboxed into the long field.
		expiryTime 			= Long.valueOf(node.valueOf("@expirytime"));
		nonce 				= node.valueOf("@nonce");
		// None of the argument constructors set this value, but reading it here means a verifier
		// stored with setCodeVerifier survives the XML round trip.
		codeVerifier		= node.valueOf("@codeverifier");
		// Absent when written without key values; the map then stays null.
		String keyVals		= node.valueOf("@keyvalues");
		if (!keyVals.isEmpty())
			keyValues		= FMENamedConnection.stringToMap(keyVals);
	}

	// ==========================================================================
	// IFMEOAuthV2Connection
	// ==========================================================================    		
	public String getAccessToken()
	{
		return accessToken;
	}
	
	public String getRefreshToken()
	{
		return refreshToken;
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	public IFMEWebService getWebService( ) throws FMEServerException
	{
		IFMEServerRequestMessage request	= channel.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICE");
		// The lookup key is the connection's family, sent under the web service name key, not the
		// connection's own name.
		request.appendString("ncwsname", getFamily());
		
		return channel.genericRequest(request).getWebService();
	}

	public String getNonce()
	{
		return nonce;
	}

	public Map<String,String> getKeyValues()
	{
		return keyValues;
	}
	
	public void setNonce( String aNonce )
	{
		this.nonce = aNonce;
	}

	public String getCodeVerifier()
	{
		return codeVerifier;
	}

	public void setCodeVerifier( String aCodeVerifier )
	{
		this.codeVerifier = aCodeVerifier;
	}

	public void retrieveAccessTokenForCode(String authCode) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel.createRequestMessage("NC_NAMEDCONNECTIONS_GETACCESSTOKEN_BYCODE");
		// The connection is identified only by its name. The reply is not read, so the token
		// fields on this object keep their old values after the call.
		request.appendString("ncname", getName());
		request.appendString("ncauthcode", authCode);
		
		channel.genericRequest(request);
	}
	
	// ==========================================================================
	// Static helper methods
	// ==========================================================================
	static Element addElement( IFMEOAuthV2Connection nodcon, Element	root )
	{
		Element elem = root.addElement( "OAUTHV2NAMEDCONNECTION" );
		elem.addAttribute( "id", nodcon.getID());
		elem.addAttribute( "owner", nodcon.getOwner());
		elem.addAttribute( "name", nodcon.getName());
		elem.addAttribute( "family", nodcon.getFamily());
		elem.addAttribute( "isshareable", String.valueOf(nodcon.isShareable()));
		elem.addAttribute( "accesstoken", nodcon.getAccessToken());
		elem.addAttribute( "refreshtoken", nodcon.getRefreshToken());
		elem.addAttribute( "expirytime", String.valueOf(nodcon.getExpiryTime()));
		elem.addAttribute( "nonce", nodcon.getNonce());
		elem.addAttribute( "codeverifier", nodcon.getCodeVerifier());
		// keyvalues is written only when a map exists. The Node constructor then leaves the map
		// null when the attribute reads back as empty.
		if (nodcon.getKeyValues() != null)
			elem.addAttribute( "keyvalues", FMENamedConnection.mapToString(nodcon.getKeyValues()));
		return elem;		
	}
	
	public static IFMEOAuthV2Connection getFromNode( IFMEServerChannel channel, Node ncNode )
	{
		IFMEOAuthV2Connection nc = null;
		// Returns null when ncNode has no direct OAUTHV2NAMEDCONNECTION child.
		Node node = ncNode.selectSingleNode("./OAUTHV2NAMEDCONNECTION");
		if (node != null)
		{
			nc = new FMEOAuthV2Connection(channel, node);
		}
		return nc;		
	}

}
