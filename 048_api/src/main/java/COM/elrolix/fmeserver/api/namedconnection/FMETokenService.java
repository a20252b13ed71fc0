package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * An implementation of a token service.
 *
 */
public class FMETokenService extends FMEWebService implements IFMETokenService, IFMEServerMessageConstants {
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
	 * list of parameters
	 */
	private List<IFMEParameter> parameters;
	/**
	 * headers
	 */
	private Map<String,String> accessTokenHeaders;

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
	 * @param accessTokenHeaders
	 *                            key value pairs for the access token
	 *                            headers
	 */
	public FMETokenService(String name, String description, String helpURL, String sourceWebServiceName,
			boolean isDerivedWebService, boolean isInstalledWebService, String accessTokenURL,
			Map<String, String> keyDefinitions, String accessTokenRequestFormat, String accessTokenResponseFormat,
			String expiryTimeResponseFormat, String authorizationHeaderFormat, FMETimeType expiryTimeType, String expiryTimeFormat, Map<String,String> accessTokenHeaders) {
		// Passes null for parameters, so a service built this way returns null from
		// getParameters(); addElement then writes no parameter children.
		this(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService, accessTokenURL, keyDefinitions, accessTokenRequestFormat, accessTokenResponseFormat, expiryTimeResponseFormat, authorizationHeaderFormat, expiryTimeType, expiryTimeFormat, null, accessTokenHeaders);
	}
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
	 * @param parameters
	 *                            list of parameters
	 * @param accessTokenHeaders
	 *                            key value pairs for the access token
	 *                            headers
	 */
	public FMETokenService(String name, String description, String helpURL, String sourceWebServiceName,
			boolean isDerivedWebService, boolean isInstalledWebService, String accessTokenURL,
			Map<String, String> keyDefinitions, String accessTokenRequestFormat, String accessTokenResponseFormat,
			String expiryTimeResponseFormat, String authorizationHeaderFormat, FMETimeType expiryTimeType, String expiryTimeFormat, List<IFMEParameter> parameters, Map<String,String> accessTokenHeaders) {
		// The maps and list are kept as the caller's own references, not copies, so later changes
		// to them show through the getters and in the written XML.
		super(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService);
		this.accessTokenURL = accessTokenURL;
		this.keyDefinitions = keyDefinitions;
		this.accessTokenRequestFormat = accessTokenRequestFormat;
		this.accessTokenResponseFormat = accessTokenResponseFormat;
		this.expiryTimeResponseFormat = expiryTimeResponseFormat;
		this.authorizationHeaderFormat = authorizationHeaderFormat;
		this.expiryTimeType = expiryTimeType;
		this.expiryTimeFormat = expiryTimeFormat;
		this.parameters = parameters;
		this.accessTokenHeaders = accessTokenHeaders;
	}
	/**
	 * "Reflecting" constructor. Allows creation from an XML node.
	 *
	 * @param node
	 *
	 */
	public FMETokenService(Node node) {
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
		// Parameters come from child elements of the same node, which addElement writes through
		// FMEParameter.addElement after the attributes.
		this.parameters = FMEParameter.getParametersFromNode(node);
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
	 * @see COM.elrolix.fmeserver.api.namedconnection.IFMETokenService#getParameters()
	 */
	public List<IFMEParameter> getParameters() {
		return parameters;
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
		// A null list and an empty list both write no parameter children, so the two cannot be
		// told apart once written.
		if (ws.getParameters() != null) {
			for (IFMEParameter parameter : ws.getParameters()) {
				FMEParameter.addElement(parameter, elem);
			}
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
	public static IFMETokenService getFromNode(Node wsNode) {
		IFMETokenService ws = null;
		// Only a direct child named TOKENSERVICE is considered, and only the first one if there
		// are several. With no such child the result is null.
		Node node = wsNode.selectSingleNode("./" + kXmlTokenService_Element);
		if (node != null) {
			// The constructor gets the child element, since the attributes live there and not on
			// wsNode.
			ws = new FMETokenService(node);
		}
		return ws;
	}
}
