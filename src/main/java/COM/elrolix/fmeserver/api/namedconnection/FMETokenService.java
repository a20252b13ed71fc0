package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * An implementation of a token service.
 *
 */
public class FMETokenService extends FMEWebService implements IFMETokenService, IFMEServerMessageConstants {
	private static final String kXmlTokenService_JsonParameter = "JSONPARAMETER";
	/**
	 * access token URL
	 */
	private String accessTokenURL;
	/**
	 * map of key definitions
	 */
	private Map<String,String> keyDefinitions;
	/**
	 * request format
	 */
	private String accessTokenRequestFormat;
	/**
	 * response format
	 */
	private String accessTokenResponseFormat;
	/**
	 * expiry time response format
	 */
	private String expiryTimeResponseFormat;
	/**
	 * authorization header format
	 */
	private String authorizationHeaderFormat;
	/**
	 * expiry time type
	 */
	private FMETimeType expiryTimeType;
	/**
	 * expiration format
	 */
	private String expiryTimeFormat;
	/**
	 * parameters, each a JSON object in text
	 */
	private List<String> jsonParameters;
	/**
	 * headers
	 */
	private Map<String,String> accessTokenHeaders;
	private boolean supportHeaderAuthorization;
	private boolean supportQueryStringAuthorization;
	private String apiTokenItemName;

	/**
	 * Constructs an FMETokenService instance.
	 *
	 * @param name
	 *                            service name
	 * @param description
	 *                            service description
	 * @param helpURL
	 *                            service help URL
	 * @param sourceWebServiceName
	 *                            source web service name
	 * @param isDerivedWebService
	 *                            whether the service is derived from another
	 *                            web service
	 * @param isInstalledWebService
	 *                            whether the service is installed within the
	 *                            FME Server
	 * @param accessTokenURL
	 *                            access token URL
	 * @param keyDefinitions
	 *                            key value mappings
	 * @param accessTokenRequestFormat
	 *                            access token request format
	 * @param accessTokenResponseFormat
	 *                            access token response format
	 * @param expiryTimeResponseFormat
	 *                            format of expired time in the response
	 * @param authorizationHeaderFormat
	 *                            authorization header format
	 * @param expiryTimeType
	 *                            type of value for expiry time
	 * @param expiryTimeFormat
	 *                            format of expiry time
	 * @param jsonParameters
	 *                            parameters, each a JSON object in text
	 * @param accessTokenHeaders
	 *                            key value pairs for the access token
	 *                            headers
	 */
	public FMETokenService(String name, String description, String helpURL, String sourceWebServiceName,
			boolean isDerivedWebService, boolean isInstalledWebService, String markdownDescription, String connectionDescription,
			String markdownConnectionDescription, boolean verifySslCertDefault, String accessTokenURL,
			Map<String, String> keyDefinitions, List<String> jsonParameters, String accessTokenRequestFormat, String accessTokenResponseFormat,
			String expiryTimeResponseFormat, String authorizationHeaderFormat, FMETimeType expiryTimeType, String expiryTimeFormat,
			Map<String,String> accessTokenHeaders, boolean supportHeaderAuthorization, boolean supportQueryStringAuthorization, String apiTokenItemName) {
		// The maps and list are kept as the caller's own references, not copies, so later changes
		// to them show through the getters and in the written XML.
		super(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService,
				markdownDescription, connectionDescription, markdownConnectionDescription, verifySslCertDefault);
		this.accessTokenURL = accessTokenURL;
		this.keyDefinitions = keyDefinitions;
		this.accessTokenRequestFormat = accessTokenRequestFormat;
		this.accessTokenResponseFormat = accessTokenResponseFormat;
		this.expiryTimeResponseFormat = expiryTimeResponseFormat;
		this.authorizationHeaderFormat = authorizationHeaderFormat;
		this.expiryTimeType = expiryTimeType;
		this.expiryTimeFormat = expiryTimeFormat;
		this.jsonParameters = jsonParameters == null ? new ArrayList<String>() : jsonParameters;
		this.accessTokenHeaders = accessTokenHeaders;
		this.supportHeaderAuthorization = supportHeaderAuthorization;
		this.supportQueryStringAuthorization = supportQueryStringAuthorization;
		this.apiTokenItemName = apiTokenItemName;
	}
	/**
	 * "Reflecting" constructor. Allows creation from an XML node.
	 *
	 * @param node
	 *
	 */
	public FMETokenService(Element node) {
		super(node);

		// A missing attribute reads as an empty string here, not null, so string fields that were
		// null when written come back empty.
		this.accessTokenURL = node.valueOf("@" + kXmlTokenService_AccessTokenURL);
		this.keyDefinitions = FMENamedConnection.stringToMap(node.valueOf("@" + kXmlTokenService_KeyDefinitions));
		this.accessTokenRequestFormat = node.valueOf("@" + kXmlTokenService_AccessTokenRequestFormat);
		this.accessTokenResponseFormat = node.valueOf("@" + kXmlTokenService_AccessTokenResponseFormat);
		this.expiryTimeResponseFormat = node.valueOf("@" + kXmlTokenService_ExpiryTimeResponseFormat);
		this.authorizationHeaderFormat = node.valueOf("@" + kXmlTokenService_AuthorizationHeaderFormat);
		// The attribute is absent when the service was written with a null expiry time type, so an
		// empty value leaves the field null instead of calling valueOf.
		String timeType = node.valueOf("@" + kXmlTokenService_ExpiryTimeType);
		if (StringUtils.isNotEmpty(timeType)) {
			// addElement writes this value with toString(), so a round trip relies on valueOf
			// accepting exactly the text that toString() produces.
			this.expiryTimeType = FMETimeType.valueOf(timeType);
		}
		this.expiryTimeFormat = node.valueOf("@" + kXmlTokenService_ExpiryTimeFormat);
		this.accessTokenHeaders = FMENamedConnection.stringToMap(node.valueOf("@" + kXmlTokenService_AccessTokenHeaders));
		this.supportHeaderAuthorization = Boolean.valueOf(node.valueOf("@" + kXmlTokenService_SupportHeaderAuthorization));
		this.supportQueryStringAuthorization = Boolean.valueOf(node.valueOf("@" + kXmlTokenService_SupportQueryStringAuthorization));
		this.apiTokenItemName = node.valueOf("@" + kXmlTokenService_ApiTokenItemName);
		// Parameters come from the JSONPARAMETER children that addElement writes after the attributes.
		this.jsonParameters = new ArrayList<String>();
		for (Element param : node.elements(kXmlTokenService_JsonParameter)) {
			this.jsonParameters.add(param.getText());
		}
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getAccessTokenURL()
	 */
	public String getAccessTokenURL() {
		return accessTokenURL;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getKeyDefinitions()
	 */
	public Map<String,String> getKeyDefinitions() {
		// Returns the stored map itself, so callers share it with this service and with what
		// addElement later writes.
		return keyDefinitions;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getJsonParameters()
	 */
	public List<String> getJsonParameters() {
		return jsonParameters;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getAccessTokenRequestFormat()
	 */
	public String getAccessTokenRequestFormat() {
		return accessTokenRequestFormat;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getAccessTokenResponseFormat()
	 */
	public String getAccessTokenResponseFormat() {
		return accessTokenResponseFormat;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getExpiryTimeResponseFormat()
	 */
	public String getExpiryTimeResponseFormat() {
		return expiryTimeResponseFormat;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getAuthorizationHeaderFormat()
	 */
	public String getAuthorizationHeaderFormat() {
		return authorizationHeaderFormat;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getExpiryTimeType()
	 */
	public FMETimeType getExpiryTimeType() {
		return expiryTimeType;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getExpiryTimeFormat()
	 */
	public String getExpiryTimeFormat() {
		return expiryTimeFormat;
	}
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getAccessTokenHeaders()
	 */
	public Map<String, String> getAccessTokenHeaders() {
		return accessTokenHeaders;
	}

	public boolean supportHeaderAuthorization() {
		return supportHeaderAuthorization;
	}

	public boolean supportQueryStringAuthorization() {
		return supportQueryStringAuthorization;
	}

	public String getApiTokenItemName() {
		return apiTokenItemName;
	}

	/**
	 * Adds an element representing the specified IFMETokenService instance as a
	 * child of a root element.
	 *
	 * @param ws
	 *            service to be added
	 *
	 * @param root
	 *            root element
	 * @return added element
	 */
	static Element addElement(IFMETokenService ws, Element root) {
		// The new TOKENSERVICE element is created under root. The attribute names are the same
		// ones the node constructor reads, so both sides must change together.
		Element elem = root.addElement(kXmlTokenService_Element);

		// dom4j leaves out an attribute whose value is null, and the node constructor then reads
		// it back as an empty string.
		elem.addAttribute(kXmlWebService_Name, ws.getName());
		elem.addAttribute(kXmlWebService_Description, ws.getDescription());
		elem.addAttribute(kXmlWebService_HelpURL, ws.getHelpURL());
		elem.addAttribute(kXmlWebService_SourceWebServiceName, ws.getSourceWebServiceName());
		// String.valueOf gives "true" or "false", which Boolean.valueOf in the base node
		// constructor reads back unchanged.
		elem.addAttribute(kXmlWebService_IsDerivedWebService, String.valueOf(ws.isDerivedWebService()));
		elem.addAttribute(kXmlWebService_IsInstalledWebService, String.valueOf(ws.isInstalledWebService()));
		elem.addAttribute(kXmlWebService_MarkdownDescription, ws.getMarkdownDescription());
		elem.addAttribute(kXmlWebService_ConnectionDescription, ws.getConnectionDescription());
		elem.addAttribute(kXmlWebService_MarkdownConnectionDescription, ws.getMarkdownConnectionDescription());
		elem.addAttribute(kXmlWebService_VerifySslCertDefault, String.valueOf(ws.getVerifySslCertDefault()));
		elem.addAttribute(kXmlTokenService_AccessTokenURL, ws.getAccessTokenURL());
		elem.addAttribute(kXmlTokenService_KeyDefinitions, FMENamedConnection.mapToString(ws.getKeyDefinitions()));
		elem.addAttribute(kXmlTokenService_AccessTokenRequestFormat, ws.getAccessTokenRequestFormat());
		elem.addAttribute(kXmlTokenService_AccessTokenResponseFormat, ws.getAccessTokenResponseFormat());
		elem.addAttribute(kXmlTokenService_ExpiryTimeResponseFormat, ws.getExpiryTimeResponseFormat());
		elem.addAttribute(kXmlTokenService_AuthorizationHeaderFormat, ws.getAuthorizationHeaderFormat());
		// Omitted when null, so the node constructor sees an empty value and keeps the type null.
		FMETimeType fmeTimeType = ws.getExpiryTimeType();
		if (fmeTimeType != null) {
			elem.addAttribute(kXmlTokenService_ExpiryTimeType, fmeTimeType.toString());
		}
		elem.addAttribute(kXmlTokenService_ExpiryTimeFormat, ws.getExpiryTimeFormat());
		elem.addAttribute(kXmlTokenService_AccessTokenHeaders, FMENamedConnection.mapToString(ws.getAccessTokenHeaders()));
		elem.addAttribute(kXmlTokenService_SupportHeaderAuthorization, String.valueOf(ws.supportHeaderAuthorization()));
		elem.addAttribute(kXmlTokenService_SupportQueryStringAuthorization, String.valueOf(ws.supportQueryStringAuthorization()));
		elem.addAttribute(kXmlTokenService_ApiTokenItemName, ws.getApiTokenItemName());
		for (String parameter : ws.getJsonParameters()) {
			elem.addElement(kXmlTokenService_JsonParameter).setText(parameter);
		}
		// Returns the new child element, unlike FMEWebService.addElement, which returns root.
		return elem;
	}

	/**
	 * Gets a service from an XML node 
	 * 
	 * @param wsNode
	 * @return IFMETokenService 
	 */
	public static IFMETokenService getFromNode(Element wsNode) {
		IFMETokenService ws = null;
		// Only a direct child named TOKENSERVICE is considered, and only the first one if there
		// are several. With no such child the result is null.
		Element node = wsNode.element(kXmlTokenService_Element);
		if (node != null) {
			// The constructor gets the child element, since the attributes live there and not on
			// wsNode.
			ws = new FMETokenService(node);
		}
		return ws;
	}
}
