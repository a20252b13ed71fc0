/*
 * Holds the settings of an OAuth 2 web service: client credentials, the authorization,
 * code-exchange and refresh URLs, the refresh request format, a redirect URI, two authorization
 * flags and a token item name. Unlike the OAuth 1 service it keeps no channel and sends no
 * requests; it only carries data. The Node constructor and addElement share the kXml_ constants,
 * so each OAuth 2 attribute is written and read under one name. getFromNode wraps the Node
 * constructor for a direct OAUTHV2SERVICE child.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Named connection web service that uses OAuth V2.
 * 
 * @implements {@link IFMEOAuthV2Service}
 */
public class FMEOAuthV2Service extends FMEWebService implements IFMEOAuthV2Service, IFMEServerMessageConstants
{
	// ========================================================================
	// Internal members
	// ========================================================================	
	private String	clientID;
	private String	clientSecret;
	private String	authorizationURL;
	private String	authCodeForTokenURL;
	private String	tokenRefreshURL;
	private String	tokenRefreshRequestFormat;
	private String	redirectURI;
	private boolean supportHeaderAuthorization;
	private boolean supportQueryStringAuthorization;
	private String	apiTokenItemName;

	// ==========================================================================
	// Constructor and other factory methods
	// ==========================================================================
	public FMEOAuthV2Service( String aName, String aDescription, String aHelpURL, String aSourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, String aClientID, String aClientSecret, String aAuthorizationURL, String aAuthCodeForTokenURL, String aTokenRefreshURL, String aTokenRefreshRequestFormat, String aRedirectURI, boolean aSupportHeaderAuthorization, boolean aSupportQueryStringAuthorization, String aTokenItemName)
	{
		super(aName, aDescription, aHelpURL, aSourceWebServiceName, isDerivedWebService, isInstalledWebService);
		
		clientID							= aClientID;
		clientSecret						= aClientSecret;
		authorizationURL					= aAuthorizationURL;
		authCodeForTokenURL					= aAuthCodeForTokenURL;
		tokenRefreshURL						= aTokenRefreshURL;
		tokenRefreshRequestFormat			= aTokenRefreshRequestFormat;
		redirectURI							= aRedirectURI;
		supportHeaderAuthorization			= aSupportHeaderAuthorization;
		supportQueryStringAuthorization		= aSupportQueryStringAuthorization;
		apiTokenItemName					= aTokenItemName;
	}

	public FMEOAuthV2Service( Node node )
	{
		// super(node) reads the shared descriptive attributes. Each OAuth 2 string below comes
		// from the attribute named by its kXml_ constant, and an absent attribute reads as an
		// empty string rather than null.
		super(node);
		clientID                        = node.valueOf("@" + kXml_ClientID);
		clientSecret                    = node.valueOf("@" + kXml_ClientSecret);
		authorizationURL                = node.valueOf("@" + kXml_AuthorizationURL);
		authCodeForTokenURL       		= node.valueOf("@" + kXml_AuthCodeForTokenURL);
		tokenRefreshURL                 = node.valueOf("@" + kXml_TokenRefreshURL);
		tokenRefreshRequestFormat       = node.valueOf("@" + kXml_TokenRefreshRequestFormat);
		redirectURI                     = node.valueOf("@" + kXml_RedirectURI);
		// Boolean.valueOf returns true only for the text "true", in any letter case. A missing
		// attribute reads as "" and so becomes false, as does any other text such as "yes" or "1".
		supportHeaderAuthorization      = Boolean.valueOf(node.valueOf("@" + kXml_SupportHeaderAuthorization));
		supportQueryStringAuthorization = Boolean.valueOf(node.valueOf("@" + kXml_SupportQueryStringAuthorization));
		apiTokenItemName                = node.valueOf("@" + kXml_API_TokenItemName);
	}

	// ==========================================================================
	// IFMEOAuthV2Service
	// ==========================================================================          
	public String getClientID()
	{
		return clientID;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}

	public String getAuthorizationURL()
	{
		return authorizationURL;
	}

	public String getAuthCodeForTokenURL()
	{
		return authCodeForTokenURL;
	}

	public String getTokenRefreshURL()
	{
		return tokenRefreshURL;
	}

	public String getTokenRefreshRequestFormat()
	{
		return tokenRefreshRequestFormat;
	}

	public String getRedirectURI()
	{
		return redirectURI;
	}

	public boolean supportHeaderAuthorization()
	{
		return supportHeaderAuthorization;
	}

	public boolean supportQueryStringAuthorization()
	{
		return supportQueryStringAuthorization;
	}

	public String getApiTokenItemName()
	{
		return apiTokenItemName;
	}

	// ==========================================================================
	// Static helper methods
	// ==========================================================================
	static Element addElement( IFMEOAuthV2Service ws, Element	root )
	{
		// Attribute names for the shared fields are literals, while the OAuth 2 ones come from the
		// constants at the end of the class. The two booleans are written as "true" or "false",
		// which Boolean.valueOf in the Node constructor parses back to the same values. A null
		// string value leaves its attribute off, and it reads back as "".
		Element elem = root.addElement( "OAUTHV2SERVICE" );
		elem.addAttribute( "name", ws.getName());
		elem.addAttribute( "description", ws.getDescription());
		elem.addAttribute( "helpURL", ws.getHelpURL());
		elem.addAttribute( "sourceWebServiceName", ws.getSourceWebServiceName());
		elem.addAttribute( "isDerivedWebService", String.valueOf(ws.isDerivedWebService()));
		elem.addAttribute( "isInstalledWebService", String.valueOf(ws.isInstalledWebService()));
		elem.addAttribute( kXml_ClientID, ws.getClientID());
		elem.addAttribute( kXml_ClientSecret, ws.getClientSecret());
		elem.addAttribute( kXml_AuthorizationURL, ws.getAuthorizationURL());
		// Stored under kXml_AuthCodeForTokenURL, whose text is "authCodeForURL". Any other reader
		// of this XML must use that exact attribute name.
		elem.addAttribute( kXml_AuthCodeForTokenURL, ws.getAuthCodeForTokenURL());	
		elem.addAttribute( kXml_TokenRefreshURL, ws.getTokenRefreshURL());
		elem.addAttribute( kXml_TokenRefreshRequestFormat, ws.getTokenRefreshRequestFormat());
		elem.addAttribute( kXml_RedirectURI, ws.getRedirectURI());
		elem.addAttribute( kXml_SupportHeaderAuthorization, String.valueOf(ws.supportHeaderAuthorization()));
		elem.addAttribute( kXml_SupportQueryStringAuthorization, String.valueOf(ws.supportQueryStringAuthorization()));
		elem.addAttribute( kXml_API_TokenItemName, ws.getApiTokenItemName());
		return elem;		
	}
	
	public static IFMEOAuthV2Service getFromNode( Node wsNode )
	{
		IFMEOAuthV2Service ws = null;
		// Returns null when wsNode has no direct OAUTHV2SERVICE child. If there are several such
		// children, only the first is read.
		Node node = wsNode.selectSingleNode("./OAUTHV2SERVICE");
		if (node != null)
		{
			ws = new FMEOAuthV2Service(node);
		}
		return ws;
	}
	
	// ==========================================================================
	// XML attribute names
	// ==========================================================================	
	private static final String kXml_ClientID                           = "clientID";
	private static final String kXml_ClientSecret                       = "clientSecret";
	private static final String kXml_AuthorizationURL					= "authorizationURL";
	private static final String kXml_AuthCodeForTokenURL				= "authCodeForURL";
	private static final String kXml_TokenRefreshURL					= "tokenRefreshURL";
	private static final String kXml_TokenRefreshRequestFormat			= "tokenRefreshRequestFormat";
	private static final String kXml_RedirectURI						= "redirectURI";
	private static final String kXml_SupportHeaderAuthorization			= "supportHeaderAuthorization";
	private static final String kXml_SupportQueryStringAuthorization	= "supportQueryStringAuthorization";
	private static final String kXml_API_TokenItemName					= "apiTokenItemName";
}
