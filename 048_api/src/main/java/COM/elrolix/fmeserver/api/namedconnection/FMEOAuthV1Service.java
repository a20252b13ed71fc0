/*
 * Holds the settings of an OAuth 1 web service (consumer key and secret, the request-token,
 * access-token and authorization URLs, and a callback URL) and asks the server, through the stored
 * channel, to run the token steps for it. Instances come from the full constructor or from an
 * OAUTHV1SERVICE XML element via getFromNode. addElement writes the same attributes back, so the
 * two form a round trip. The channel is not part of the XML, so whoever calls getFromNode must
 * supply it, and getRequestToken and getAccessToken need it to be non-null.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Named connection web service that uses OAuth V1.
 * 
 * @implements {@link IFMEOAuthV1Service}
 */
public class FMEOAuthV1Service extends FMEWebService implements IFMEOAuthV1Service
{
	// ========================================================================
	// Internal members
	// ========================================================================	
	private IFMEServerChannel	channel;
	/**
	 * Credentials and endpoints are kept exactly as given or read; nothing in this class checks
	 * them for null or format.
	 */
	private String				consumerKey;
	private String				consumerSecret;
	private String				requestTokenURL;
	private String				accessTokenURL;	
	private String				authorizationURL;
	private String				callbackURL;

	// ==========================================================================
	// Constructor and other factory methods
	// ==========================================================================
	public FMEOAuthV1Service( IFMEServerChannel aChannel, String aName, String aDescription, String aHelpURL, String aSourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, String aConsumerKey, String aConsumerSecret, String aRequestTokenURL, String aAccessTokenURL, String aAuthorizationURL, String aCallbackURL )
	{
		super(aName, aDescription, aHelpURL, aSourceWebServiceName, isDerivedWebService, isInstalledWebService);
		
		channel				= aChannel;
		consumerKey			= aConsumerKey;
		consumerSecret		= aConsumerSecret;
		requestTokenURL		= aRequestTokenURL;
		accessTokenURL		= aAccessTokenURL;
		authorizationURL	= aAuthorizationURL;
		callbackURL			= aCallbackURL;		
	}

	public FMEOAuthV1Service( IFMEServerChannel aChannel, Node node )
	{
		// The base constructor reads the shared descriptive attributes from the same node, and the
		// lines below read the OAuth 1 ones. dom4j's valueOf yields an empty string, not null, for
		// any attribute the element lacks.
		super(node);
		channel				= aChannel;
		consumerKey         = node.valueOf("@consumerKey");
		consumerSecret      = node.valueOf("@consumerSecret");
		requestTokenURL     = node.valueOf("@requestTokenURL");
		accessTokenURL   	= node.valueOf("@accessTokenURL");
		authorizationURL    = node.valueOf("@authorizationURL");
		callbackURL			= node.valueOf("@callbackURL");		
	}

	// ==========================================================================
	// IFMEOAuthV1Service
	// ==========================================================================          
	public String getConsumerKey()
	{
		return consumerKey;
	}

	public String getConsumerSecret()
	{
		return consumerSecret;
	}

	public String getRequestTokenURL()
	{
		return requestTokenURL;
	}

	public String getAccessTokenURL()
	{
		return accessTokenURL;
	}

	public String getAuthorizationURL()
	{
		return authorizationURL;
	}

	public String getCallbackURL()
	{
		return callbackURL;
	}	

	public IFMEOAuthV1Token getRequestToken() throws FMEServerException
	{
		// Only the service name goes into this request, so the consumer key and secret held here
		// are not sent with it. The token and its secret are taken from the reply.
		IFMEServerRequestMessage request	= channel.createRequestMessage("NC_OAUTHV1SERVICE_GET_REQUESTTOKEN");
		request.appendString("ncwsname", getName());
		
		return channel.genericRequest(request).getOAuthV1Token();
	}
	
	public IFMEOAuthV1Token getAccessToken(String requestToken, String requestTokenSecret, String verifier) throws FMEServerException
	{
		// Second step of the OAuth 1 handshake. requestToken and requestTokenSecret are the pair
		// returned by getRequestToken, and verifier is the value issued once the user has approved
		// access at the authorization URL. All four strings go into the request under their ncws
		// keys, and the access token is taken from the reply.
		IFMEServerRequestMessage request	= channel.createRequestMessage("NC_OAUTHV1SERVICE_GET_ACCESSTOKEN");
		request.appendString("ncwsname", getName());
		request.appendString("ncwsrequesttoken", requestToken);
		request.appendString("ncwsrequesttokensecret", requestTokenSecret);
		request.appendString("ncwsverifier", verifier);
		
		return channel.genericRequest(request).getOAuthV1Token();
	}

	// ==========================================================================
	// Static helper methods
	// ==========================================================================
	static Element addElement( IFMEOAuthV1Service ws, Element	root )
	{
		// Writes every descriptive and OAuth 1 setting as an attribute of a new OAUTHV1SERVICE
		// child of root, and the OAuth attribute names match those the Node constructor reads.
		// Booleans become "true" or "false" via String.valueOf. The channel is not written, and a
		// null string value leaves its attribute out, so it reads back as an empty string.
		Element elem = root.addElement( "OAUTHV1SERVICE" );
		elem.addAttribute( "name", ws.getName());
		elem.addAttribute( "description", ws.getDescription());
		elem.addAttribute( "helpURL", ws.getHelpURL());
		elem.addAttribute( "sourceWebServiceName", ws.getSourceWebServiceName());
		elem.addAttribute( "isDerivedWebService", String.valueOf(ws.isDerivedWebService()));
		elem.addAttribute( "isInstalledWebService", String.valueOf(ws.isInstalledWebService()));
		elem.addAttribute( "consumerKey", ws.getConsumerKey());
		elem.addAttribute( "consumerSecret", ws.getConsumerSecret());
		elem.addAttribute( "requestTokenURL", ws.getRequestTokenURL());
		elem.addAttribute( "accessTokenURL", ws.getAccessTokenURL());		
		elem.addAttribute( "authorizationURL", ws.getAuthorizationURL());		
		elem.addAttribute( "callbackURL", ws.getCallbackURL());		
		return elem;		
	}
	
	public static IFMEOAuthV1Service getFromNode( IFMEServerChannel channel, Node wsNode )
	{
		IFMEOAuthV1Service ws = null;
		// The path matches only a direct child named OAUTHV1SERVICE. If wsNode has none, the
		// method returns null rather than throwing, so callers must check the result.
		Node node = wsNode.selectSingleNode("./OAUTHV1SERVICE");
		if (node != null)
		{
			ws = new FMEOAuthV1Service(channel, node);
		}
		return ws;
	}
}
