package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Basic implementation of IFMEWebService.
 * 
 */
public abstract class FMEWebService implements IFMEWebService, IFMEServerMessageConstants {
	/**
	 * service name
	 */
	private String name;
	/**
	 * service description
	 */
	private String description;
	/**
	 * service help URL
	 */
	private String helpURL;
	/**
	 * source web service name
	 */
	private String sourceWebServiceName;
	/**
	 * whether the service is derived from another web service
	 */

	private boolean isDerivedWebService;
	/**
	 * whether the service is installed within the FME Server
	 */
	private boolean isInstalledWebService;
	/**
	 * Basic service XML element
	 */
	protected static final String kXmlWebService_Element = "WEBSERVICE";
	/**
	 * Basic service XML element Name
	 */
	protected static final String kXmlWebService_Name = "name";
	/**
	 * Basic service XML element Description
	 */
	protected static final String kXmlWebService_Description = "description";
	/**
	 * Basic service XML element HelpURL
	 */
	protected static final String kXmlWebService_HelpURL = "helpURL";
	/**
	 * Basic service XML element SourceWebServiceName
	 */
	protected static final String kXmlWebService_SourceWebServiceName = "sourceWebServiceName";
	/**
	 * Basic service XML element IsDerivedWebService
	 */
	protected static final String kXmlWebService_IsDerivedWebService = "isDerivedWebService";
	/**
	 * Basic service XML element IsInstalledWebService
	 */
	protected static final String kXmlWebService_IsInstalledWebService = "isInstalledWebService";
	/**
	 * XML element for basic service
	 */
	protected static final String kXmlBasicService_Element = "BASICSERVICE";
	/**
	 * XML element for authentication method
	 */
	protected static final String kXmlBasicService_AuthenticationMethod = "authenticationMethod";

	/**
	 * XML element for token service
	 */
	protected static final String kXmlTokenService_Element = "TOKENSERVICE";
	/**
	 * XML element for access token URL
	 */
	protected static final String kXmlTokenService_AccessTokenURL = "accessTokenURL";
	/**
	 * XML element for key definitions
	 */
	protected static final String kXmlTokenService_KeyDefinitions = "keyDefinitions";
	/**
	 * XML element for access token request format
	 */
	protected static final String kXmlTokenService_AccessTokenRequestFormat = "accessTokenRequestFormat";
	/**
	 * XML element for access token response format
	 */
	protected static final String kXmlTokenService_AccessTokenResponseFormat = "accessTokenResponseFormat";
	/**
	 * XML element for expiration time response value
	 */
	protected static final String kXmlTokenService_ExpiryTimeResponseFormat = "expiryTimeResponseFormat";
	/**
	 * XML element for authorization header format
	 */
	protected static final String kXmlTokenService_AuthorizationHeaderFormat = "authorizationHeaderFormat";
	/**
	 * XML element for type of expiration time response value
	 */
	protected static final String kXmlTokenService_ExpiryTimeType = "expiryTimeType";
	/**
	 * XML element for expiration time format
	 */
	protected static final String kXmlTokenService_ExpiryTimeFormat = "expiryTimeFormat";
	/**
	 * XML element for key value pairs for access token headers
	 */
	protected static final String kXmlTokenService_AccessTokenHeaders = "accessTokenHeaders";

	/**
	 * XML element for an OAUTH V2 service
	 */
	protected static final String kXmlOAuthV2Service_Element = "OAUTHV2SERVICE";
	/**
	 * XML element for OAUTH client ID
	 */
	protected static final String kXmlOAuthV2Service_ClientID = "clientID";
	/**
	 * XML element for OAUTH client secret
	 */
	protected static final String kXmlOAuthV2Service_ClientSecret = "clientSecret";
	/**
	 * XML element for OAUTH authorization URL
	 */
	protected static final String kXmlOAuthV2Service_AuthorizationURL = "authorizationURL";
	/**
	 * XML element for URL that will provide access and refresh tokens
	 */
	protected static final String kXmlOAuthV2Service_AuthCodeForTokenURL = "authCodeForURL";
	/**
	 * XML element for token refresh URL
	 */
	protected static final String kXmlOAuthV2Service_TokenRefreshURL = "tokenRefreshURL";
	/**
	 * XML element for refresh token format
	 */
	protected static final String kXmlOAuthV2Service_TokenRefreshRequestFormat = "tokenRefreshRequestFormat";
	/**
	 * XML element for redirect URL
	 */
	protected static final String kXmlOAuthV2Service_RedirectURI = "redirectURI";
	/**
	 * XML element to indicate if header authorization is supported
	 */
	protected static final String kXmlOAuthV2Service_SupportHeaderAuthorization = "supportHeaderAuthorization";
	/**
	 * XML element to indicate if query string authorization is supported
	 */
	protected static final String kXmlOAuthV2Service_SupportQueryStringAuthorization = "supportQueryStringAuthorization";
	/**
	 * XML element for the item name in the OAUTH authorization JSON that represents
	 * the token instead of the default <i>access_token</i> item name for API calls.
	 */
	protected static final String kXmlOAuthV2Service_ApiTokenItemName = "apiTokenItemName";

	/**
	 * XML element for OAUTH V1 service
	 */
	protected static final String kXmlOAuthV1Service_Element = "OAUTHV1SERVICE";
	/**
	 * XML element for consumer key
	 */
	protected static final String kXmlOAuthV1Service_ConsumerKey = "consumerKey";
	/**
	 * XML element for consumer secret
	 */
	protected static final String kXmlOAuthV1Service_ConsumerSecret = "consumerSecret";
	/**
	 * XML element for request toke URL
	 */
	protected static final String kXmlOAuthV1Service_RequestTokenURL = "requestTokenURL";
	/**
	 * XML element for access token URL
	 */
	protected static final String kXmlOAuthV1Service_AccessTokenURL= "accessTokenURL";
	/**
	 * XML element for authorization URL
	 */
	protected static final String kXmlOAuthV1Service_AuthorizationURL = "authorizationURL";
	/**
	 * XML element for callback URL
	 */
	protected static final String kXmlOAuthV1Service_CallbackURL = "callbackURL";

	/**
	 * Gets an instance of an IFMEWebService.
	 * 
	 * @param name
	 *            the service name
	 * @param description
	 *            the service description
	 * @param helpURL
	 *            the service help URL
	 * @param sourceWebServiceName
	 *            the source web service name
	 * @param isDerivedWebService
	 *            whether the service is derived from another web service
	 * @param isInstalledWebService
	 *            whether the service is installed within the FME Server
	 */
	public FMEWebService(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService) {
		super();

		this.name = name;
		this.description = description;
		this.helpURL = helpURL;
		this.sourceWebServiceName = sourceWebServiceName;
		this.isDerivedWebService = isDerivedWebService;
		this.isInstalledWebService = isInstalledWebService;
	}

	/**
	 * "Reflecting" constructor. Allows creation from an XML node.
	 * 
	 * @param node
	 *            
	 */
	public FMEWebService(Node node) {
		// A missing attribute reads as an empty string, not null, so absent values come back as
		// empty strings.
		this.name = node.valueOf("@" + kXmlWebService_Name);
		this.description = node.valueOf("@" + kXmlWebService_Description);
		this.helpURL = node.valueOf("@" + kXmlWebService_HelpURL);
		this.sourceWebServiceName = node.valueOf("@" + kXmlWebService_SourceWebServiceName);
		// Boolean.valueOf is true only for "true" in any letter case. A missing or any other value
		// gives false, so these flags default to false.
		this.isDerivedWebService = Boolean.valueOf(node.valueOf("@" + kXmlWebService_IsDerivedWebService));
		this.isInstalledWebService = Boolean.valueOf(node.valueOf("@" + kXmlWebService_IsInstalledWebService));
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMEWebService#getName()
	 */
	public String getName() {
		return this.name;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMEWebService#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMEWebService#getHelpURL()
	 */
	public String getHelpURL() {
		return this.helpURL;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMEWebService#getSourceWebServiceName()
	 */
	public String getSourceWebServiceName() {
		return this.sourceWebServiceName;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMEWebService#isDerivedWebService()
	 */
	public boolean isDerivedWebService() {
		return this.isDerivedWebService;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMEWebService#isInstalledWebService()
	 */
	public boolean isInstalledWebService() {
		return this.isInstalledWebService;
	}
	/**
	 * Adds an element representing the specified service as a child of a root
	 * element.
	 * 
	 * @param ws
	 *            service to be added
	 * 
	 * @param root
	 *            root element 
	 * @return the root element
	 */
	static Element addElement(IFMEWebService ws, Element root) {
		// The checks run in a fixed order, the same order getServiceFromNode tries when reading,
		// and the first matching interface wins. An object implementing several service interfaces
		// is therefore written only once, as the first kind. A type matching none adds nothing.
		if (ws instanceof IFMEBasicService) {
			FMEBasicService.addElement((IFMEBasicService)ws, root);
		} else if (ws instanceof IFMETokenService) {
			FMETokenService.addElement((IFMETokenService)ws, root);
		} else if (ws instanceof IFMEOAuthV2Service) {
			FMEOAuthV2Service.addElement((IFMEOAuthV2Service)ws, root);
		} else if (ws instanceof IFMEOAuthV1Service) {
			FMEOAuthV1Service.addElement((IFMEOAuthV1Service)ws, root);
		}
		// Returns root, not the added child, so callers cannot reach the new element from here.
		return root;
	}
	/**
	 * Gets a web service from an XML node, or null if the node holds
	 * no known kind of service.
	 *
	 * @param wsNode
	 * @return IFMEWebService
	 */
	public static IFMEWebService getServiceFromNode(IFMEServerChannel channel, Node wsNode) {
		// channel is only used for the OAuth V1 kind. Kinds are tried in the order basic, token,
		// OAuth V2, OAuth V1, and the first one found is returned. Children of later kinds in the
		// same node are ignored.
		IFMEWebService ws = null;

		ws = FMEBasicService.getFromNode(wsNode);
		if (ws != null) {
			return ws;
		}
		ws = FMETokenService.getFromNode(wsNode);
		if (ws != null) {
			return ws;
		}
		ws = FMEOAuthV2Service.getFromNode(wsNode);
		if (ws != null) {
			return ws;
		}
		ws = FMEOAuthV1Service.getFromNode(channel, wsNode);
		if (ws != null) {
			return ws;
		}
		return null;
	}

	/**
	 * Gets the web services from the child nodes of a node, covering
	 * all the different kinds of services.
	 *
	 * @param wsNode
	 * @return List<IFMEWebService>
	 */
	public static List<IFMEWebService> getServicesFromNode(IFMEServerChannel channel, Node wsNode) {
		// The result is never null; it is empty when no child matches.
		List<IFMEWebService> webServices = new ArrayList<IFMEWebService>();
		List<Node> nodes;

		// Only direct children are matched. The list is grouped by kind in the order basic, token,
		// OAuth V2, OAuth V1, not in document order, so positions in the list do not mirror the
		// XML.
		nodes = wsNode.selectNodes("./" + kXmlBasicService_Element);
		for (Node node: nodes) {
			IFMEBasicService service = new FMEBasicService(node);
			webServices.add(service);
		}
		nodes = wsNode.selectNodes("./" + kXmlTokenService_Element);
		for (Node node: nodes) {
			// Each TOKENSERVICE child becomes its own service with no check on names, so duplicate
			// names in the XML give duplicate entries.
			IFMETokenService service = new FMETokenService(node);
			webServices.add(service);
		}
		nodes = wsNode.selectNodes("./" + kXmlOAuthV2Service_Element);
		for (Node node: nodes) {
			IFMEOAuthV2Service service = new FMEOAuthV2Service(node);
			webServices.add(service);
		}
		nodes = wsNode.selectNodes("./" + kXmlOAuthV1Service_Element);
		for (Node node: nodes) {
			IFMEOAuthV1Service service = new FMEOAuthV1Service(channel, node);
			webServices.add(service);
		}
		return webServices;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.IEncodable#encodeTo(org.dom4j.Element)
	 */
	public void encodeTo(Element root) {
		// Appends one child element to root, named for this object's service interface. An
		// instance matching none of the four interfaces writes nothing.
		FMEWebService.addElement(this, root);
	}
}
