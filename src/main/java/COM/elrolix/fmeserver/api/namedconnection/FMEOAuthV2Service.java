package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * The implementation of IFMEOAuthV2Service.  It contains all the information needed to create and
 * manage OAuth2 web service configurations. 
 *
 */
public class FMEOAuthV2Service extends FMEWebService implements IFMEOAuthV2Service, IFMEServerMessageConstants {
    
    private String clientID;                     // Client ID of the corresponding web service
    private String clientSecret;                 // Client secret of the corresponding web service
    private String authorizationURL;             // Authorization endpoint of the corresponding web service
    private String authCodeForTokenURL;          // API token endpoint of the corresponding web service
    private String tokenRefreshURL;              // Token refresh endpoint of the corresponding web service
    private String tokenRefreshRequestFormat;    // HTTP request format used for refresh
    private String redirectURI;                  // Redirect URI associated with this web service
    private boolean supportHeaderAuthorization;  // Whether the web service use the header to send the access token
    private boolean supportQueryStringAuthorization; // Whether the web service use the query string to send the access token

    /**
     * When true, the client secret is always sent to the OAuth server (see
     * clientSecretRequired()).
     */
    private boolean clientSecretRequired;
    private String apiTokenItemName;             // The item to look for in the response for access token retrieval
    private String userAgent;                    // The user agent to be used in HTTP requests to the service
    private Map<String,String> authCodeForTokenHeaders;
    private Map<String,String> tokenRefreshHeaders;
    
    /**
     * The three prior-client lists run in parallel: index i of each describes the same prior
     * client registration.
     */
    private List<String> priorClientIDs;
    private List<String> priorClientSecrets;
    private List<Integer> priorClientStates;
    
    private String pkceCodeChallengeMethod;
    /**
     * A primitive int, so a serialized service must always carry this attribute for the Element
     * constructor to parse.
     */
    private int pkceCodeVerifierLength;

    /**
     * Optional; addElement only writes it when non-empty, so after a round trip an empty format
     * comes back as null.
     */
    private String authCodeForTokenRequestFormat;
    
    /**
     * Constructs a web service for OAuth2.
     * 
     * @param name The name of the web service.
     * @param description The user's description of the web service.
     * @param helpURL The URL that redirects to help with setting up this web service.
     * @param sourceWebServiceName The name (id) of the source web service, if the current one is derived.
     * @param isDerivedWebService The most-derived web service in the hierarchy.
     * @param isInstalledWebService {@code true} if the web service configuration is one that is installed.
     * @param markdownDescription User's description in Markdown format.
     * @param connectionDescription A description for NC administrators of what this connection should specify.
     * @param markdownConnectionDescription Description for NC administration in Markdown format.
     * @param verifySslCertDefault The default for verifying SSL certificates.
     * @param clientID Client ID of the corresponding web service
     * @param clientSecret Client secret of the corresponding web service
     * @param authorizationURL Authorization endpoint of the corresponding web service
     * @param authCodeForTokenURL API token endpoint of the corresponding web service
     * @param tokenRefreshURL Token refresh endpoint of the corresponding web service
     * @param tokenRefreshRequestFormat HTTP request format used for refresh
     * @param redirectURI See appropriate getter.
     * @param supportHeaderAuthorization Whether the web service use the header to send the access token
     * @param supportQueryStringAuthorization Whether the web service use the query string to send the access token
     * @param clientSecretRequired See appropriate getter.
     * @param apiTokenItemName See appropriate getter.
     * @param userAgent The user agent value to be used in HTTP requests to be sent to the OAuth endpoints.
     * @param authCodeForTokenHeaders Optional HTTP headers to include in auth code for token requests to the OAuth endpoint.
     * @param tokenRefreshHeaders Optional HTTP headers to include in token refresh requests to the OAuth endpoint.
     * @param priorClientIDs The collection of client IDs that are being managed.
     * @param priorClientSecrets The collection of client secrets that are being managed.
     * @param priorClientStates The states of the prior client registrations.
     * @param pkceCodeChallengeMethod See appropriate getter.
     * @param pkceCodeVerifierLength See appropriate getter.
     * @param authCodeForTokenRequestFormat See appropriate getter.
     */
    public FMEOAuthV2Service(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, 
            boolean isInstalledWebService, String markdownDescription, String connectionDescription, String markdownConnectionDescription, 
            boolean verifySslCertDefault, String clientID, String clientSecret, String authorizationURL, String authCodeForTokenURL, 
            String tokenRefreshURL, String tokenRefreshRequestFormat, String redirectURI, boolean supportHeaderAuthorization, 
            boolean supportQueryStringAuthorization, boolean clientSecretRequired, String apiTokenItemName, String userAgent, Map<String, String> authCodeForTokenHeaders,
            Map<String, String> tokenRefreshHeaders, List<String> priorClientIDs, List<String> priorClientSecrets, List<Integer> priorClientStates,
            String pkceCodeChallengeMethod, int pkceCodeVerifierLength, String authCodeForTokenRequestFormat) {
        // Maps and lists are stored as passed in, not copied, so the caller's later changes show
        // through the getters.
        super(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService, markdownDescription,
                connectionDescription, markdownConnectionDescription, verifySslCertDefault);
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.authorizationURL = authorizationURL;
        this.authCodeForTokenURL = authCodeForTokenURL;
        this.tokenRefreshURL = tokenRefreshURL;
        this.tokenRefreshRequestFormat = tokenRefreshRequestFormat;
        this.redirectURI = redirectURI;
        this.supportHeaderAuthorization = supportHeaderAuthorization;
        this.supportQueryStringAuthorization = supportQueryStringAuthorization;
        this.clientSecretRequired = clientSecretRequired;
        this.apiTokenItemName = apiTokenItemName;
        this.userAgent = userAgent;
        this.authCodeForTokenHeaders = authCodeForTokenHeaders;
        this.tokenRefreshHeaders = tokenRefreshHeaders;
        this.priorClientIDs = priorClientIDs;
        this.priorClientSecrets = priorClientSecrets;
        this.priorClientStates = priorClientStates;
        this.pkceCodeChallengeMethod = pkceCodeChallengeMethod;
        this.pkceCodeVerifierLength = pkceCodeVerifierLength;
        this.authCodeForTokenRequestFormat = authCodeForTokenRequestFormat;
    }
    
    /**
     * Constructs a web service for OAuth2 from an XML element.
     * 
     * @param node The element to extract information from to populate this object.
     */
    public FMEOAuthV2Service(Element node) {
        super(node);
        this.clientID = node.attributeValue("clientID");
        this.clientSecret = node.attributeValue("clientSecret");
        this.authorizationURL = node.attributeValue("authorizationURL");
        // The XML attribute is named "authCodeForURL", not after the field; it must match the name
        // written in addElement.
        this.authCodeForTokenURL = node.attributeValue("authCodeForURL");
        this.tokenRefreshURL = node.attributeValue("tokenRefreshURL");
        this.tokenRefreshRequestFormat = node.attributeValue("tokenRefreshRequestFormat");
        this.redirectURI = node.attributeValue("redirectURI");
        // Boolean.valueOf yields false for an absent or non-"true" attribute, so the three flags
        // default to false.
        this.supportHeaderAuthorization = Boolean.valueOf(node.attributeValue("supportHeaderAuthorization"));
        this.supportQueryStringAuthorization = Boolean.valueOf(node.attributeValue("supportQueryStringAuthorization"));
        this.clientSecretRequired = Boolean.valueOf(node.attributeValue("clientSecretRequired"));
        this.apiTokenItemName = node.attributeValue("apiTokenItemName");
        this.userAgent = node.attributeValue("userAgent");
        this.authCodeForTokenHeaders = FMENamedConnection.decodeMapFrom(node, "AUTHCODEFORTOKENHEADERS");
        this.tokenRefreshHeaders = FMENamedConnection.decodeMapFrom(node, "TOKENREFRESHHEADERS");
        // Fills all three prior-client lists at once from the PRIORCLIENTS child.
        decodePriorClients(node);
        this.pkceCodeChallengeMethod = node.attributeValue("pkceCodeChallengeMethod");
        // Integer.parseInt throws NumberFormatException if this attribute is absent or not
        // numeric.
        this.pkceCodeVerifierLength = Integer.parseInt(node.attributeValue("pkceCodeVerifierLength"));
        // Absent when the format was empty on write, so this is null rather than an empty string.
        this.authCodeForTokenRequestFormat = node.attributeValue("authCodeForTokenRequestFormat");
    }
    
    // reads the prior client ids, secrets and states from the PRIORCLIENTS child element
    private void decodePriorClients(Element node) {
        // With no PRIORCLIENTS child this is null and the next line throws NullPointerException.
        Element priorClientsElem = node.element("PRIORCLIENTS");
        // Each pass walks the same PRIORCLIENT children in document order, which keeps the three
        // lists the same length and aligned by index.
        this.priorClientIDs = priorClientsElem.elements("PRIORCLIENT").stream()
                .map(it -> it.attributeValue("id"))
                .collect(Collectors.toList());
        
        this.priorClientSecrets = priorClientsElem.elements("PRIORCLIENT").stream()
                .map(it -> it.attributeValue("secret"))
                .collect(Collectors.toList());
        
        // Integer.valueOf throws NumberFormatException if a PRIORCLIENT has no numeric state
        // attribute.
        this.priorClientStates = priorClientsElem.elements("PRIORCLIENT").stream()
                .map(it -> Integer.valueOf(it.attributeValue("state")))
                .collect(Collectors.toList());
    }

    /**
     * Returns the client id for the web service to identify this particular application with the OAuth server.
     * 
     * @return client id.
     */
    @Override
    public String getClientID() {
        return clientID;
    }

    /**
     * Returns the client secret for the web service used to prove the client id's identity.
     * 
     * @return client secret.
     */
    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * Returns the URL for the web service used for authorization.
     * 
     * @return the first url to be consulted when starting authorization.
     */
    @Override
    public String getAuthorizationURL() {
        return authorizationURL;
    }

    /**
     * Returns the URL for the web service where the server will acquire the API token using the auth code.
     * 
     * @return the URL for sending the currently acquired auth code to in order to retrieve the access token.
     */
    @Override
    public String getAuthCodeForTokenURL() {
        return authCodeForTokenURL;
    }

    /**
     * Returns the URL for the web service used to reacquire a new API token.
     * 
     * @return the URL for receiving a new access token.
     */
    @Override
    public String getTokenRefreshURL() {
        return tokenRefreshURL;
    }

    /**
     * Returns the optional HTTP request format used to reacquire the API token from the refresh endpoint.
     * 
     * @return the token refresh request format.
     */
    @Override
    public String getTokenRefreshRequestFormat() {
        return tokenRefreshRequestFormat;
    }

    /**
     * Returns the canonical redirect URI for the web service application registration.
     * 
     * @return the redirect (callback) URL.
     */
    @Override
    public String getRedirectURI() {
        return redirectURI;
    }

    /**
     * Returns {@code true} if the web service allow the client to send the access token in header; returns {@code false} otherwise.
     * 
     * @return whether header-borne access tokens are supported.
     */
    @Override
    public boolean supportHeaderAuthorization() {
        return supportHeaderAuthorization;
    }

    /**
     * Returns {@code true}  web service allow the client to send the access token in query string; returns {@code false} otherwise.
     * 
     * @return whether query-string access tokens are supported.
     */
    @Override
    public boolean supportQueryStringAuthorization() {
        return supportQueryStringAuthorization;
    }

    /**
     * Returns {@code true} if this configuration is set to always include the client secret when contacting the OAuth server.
     * 
     * @return {@code true} for always required; {@code false} for never required.
     */
    @Override
    public boolean clientSecretRequired() {
        return clientSecretRequired;
    }

    /**
     * Returns the default member of the OAuth authentication server JSON response that should be used as the access token.
     * 
     * @return the JSON response member to be consumed as the access token.
     */
    @Override
    public String getApiTokenItemName() {
        return apiTokenItemName;
    }

    /**
     * Returns the user agent string to use in HTTP requests sent to the OAuth endpoints.
     * 
     * @return the user agent string value.
     */
    @Override
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns optional HTTP headers to include in auth code for token requests to the OAuth endpoint.
     * 
     * @return The header values to send with auth code to token requests.
     */
    @Override
    public Map<String, String> getAuthCodeForTokenHeaders() {
        return authCodeForTokenHeaders;
    }

    /**
     * Returns optional HTTP headers to include in token refresh requests to the OAuth endpoint.
     * 
     * @return The header values to send with token refreshes.
     */
    @Override
    public Map<String, String> getTokenRefreshHeaders() {
        return tokenRefreshHeaders;
    }
    
    
    /**
     * Returns the prior client ID list.
     * 
     * @return The list of prior client IDs.
     */
    @Override
    public List<String> getPriorClientIDs() {
        return priorClientIDs;
    }

    /**
     * Returns a list of strings representing the prior client secrets.
     * 
     * @return The list of client secrets.
     */
    @Override
    public List<String> getPriorClientSecrets() {
        return priorClientSecrets;
    }

    /**
     * Returns a list of Integers representing the prior client registration state.
     * 
     * @return The list of application state types -- corresponds only to the stored client registrations.
     */
    @Override
    public List<Integer> getPriorClientStates() {
        return priorClientStates;
    }
    
    /**
     * Returns the code challenge method used during code request with this OAuth service.
     * 
     * @return The name of the method used to generate the code challenge.
     */
    @Override
    public String getPKCECodeChallengeMethod() {
        return pkceCodeChallengeMethod;
    }

    /**
     * Returns the code verifier length to be used during PKCE code requests with this OAuth service's authorization implementation.
     * 
     * @return the length of the code verifier.
     */
    @Override
    public int getPKCECodeVerifierLength() {
        return pkceCodeVerifierLength;
    }
    
    
    /**
     * Returns the request format for the auth code for token request, if any.
     * @return The auth code for token request format as a string.
     */
    @Override
    public String getAuthCodeForTokenRequestFormat() {
        return authCodeForTokenRequestFormat;
    }
    
    /**
     * Inserts an element that represents a {@code IFMEOAuthV2Service} into another given XML element.
     * 
     * @param ws The IFMEOAuthV2Service object to represent as XML.
     * @param root the element to insert into.
     * @return The newly added element that describes the service.  It is already inserted as a child of the {@code root}.
     */
    static Element addElement(IFMEOAuthV2Service ws, Element root) {
        // Attribute and child names written here must match what the Element constructor and
        // decodePriorClients read back.
        Element elem = root.addElement("OAUTHV2SERVICE");
        elem.addAttribute("name", ws.getName());
        elem.addAttribute("description", ws.getDescription());
        elem.addAttribute("helpURL", ws.getHelpURL());
        elem.addAttribute("sourceWebServiceName", ws.getSourceWebServiceName());
        elem.addAttribute("isDerivedWebService", String.valueOf(ws.isDerivedWebService()));
        elem.addAttribute("isInstalledWebService", String.valueOf(ws.isInstalledWebService()));
        elem.addAttribute("markdownDescription", ws.getMarkdownDescription());
        elem.addAttribute("connectionDescription", ws.getConnectionDescription());
        elem.addAttribute("markdownConnectionDescription", ws.getMarkdownConnectionDescription());
        elem.addAttribute("verifySslCertificateDefault", String.valueOf(ws.getVerifySslCertDefault()));
        elem.addAttribute("clientID", ws.getClientID());
        elem.addAttribute("clientSecret", ws.getClientSecret());
        elem.addAttribute("authorizationURL", ws.getAuthorizationURL());
        // Written under "authCodeForURL", the name the Element constructor reads.
        elem.addAttribute("authCodeForURL", ws.getAuthCodeForTokenURL());
        elem.addAttribute("tokenRefreshURL", ws.getTokenRefreshURL());
        elem.addAttribute("tokenRefreshRequestFormat", ws.getTokenRefreshRequestFormat());
        elem.addAttribute("redirectURI", ws.getRedirectURI());
        elem.addAttribute("supportHeaderAuthorization", String.valueOf(ws.supportHeaderAuthorization()));
        elem.addAttribute("supportQueryStringAuthorization", String.valueOf(ws.supportQueryStringAuthorization()));
        elem.addAttribute("clientSecretRequired", String.valueOf(ws.clientSecretRequired()));
        elem.addAttribute("apiTokenItemName", ws.getApiTokenItemName());
        elem.addAttribute("userAgent", ws.getUserAgent());
        // The child names match the ones decoded in the Element constructor, so the headers
        // survive a round trip.
        FMENamedConnection.encodeMapTo(elem, "AUTHCODEFORTOKENHEADERS", ws.getAuthCodeForTokenHeaders());
        FMENamedConnection.encodeMapTo(elem, "TOKENREFRESHHEADERS", ws.getTokenRefreshHeaders());
        // Always adds a PRIORCLIENTS child, because decodePriorClients fails without one.
        encodePriorClients(elem, ws.getPriorClientIDs(), ws.getPriorClientSecrets(), ws.getPriorClientStates());
        elem.addAttribute("pkceCodeChallengeMethod", ws.getPKCECodeChallengeMethod());
        // Always written, because the Element constructor parses it as an int and does not
        // tolerate its absence.
        elem.addAttribute("pkceCodeVerifierLength", String.valueOf(ws.getPKCECodeVerifierLength()));
        // Skipped for null or empty values, so an empty format is read back as null.
        if (!StringUtils.isEmpty(ws.getAuthCodeForTokenRequestFormat())) {
            elem.addAttribute("authCodeForTokenRequestFormat", String.valueOf(ws.getAuthCodeForTokenRequestFormat()));
        }
        return elem;
    }
    
    /**
     * Writes one PRIORCLIENT per index, stopping at the end of the shortest list; with 3 ids, 2
     * secrets and 3 states, only 2 elements are written and the third id and state are dropped.
     */
    private static void encodePriorClients(Element elem, List<String> priorClientIDs, List<String> priorClientSecrets, List<Integer> priorClientStates) {
        Element priorClientsElem = elem.addElement("PRIORCLIENTS");
        // Checking all three sizes keeps get(i) in range when the lists differ in length.
        for (int i = 0; i < priorClientIDs.size() && i < priorClientSecrets.size() && i < priorClientStates.size(); i++) {
            Element priorClientElem = priorClientsElem.addElement("PRIORCLIENT");
            priorClientElem.addAttribute("id", priorClientIDs.get(i));
            priorClientElem.addAttribute("secret", priorClientSecrets.get(i));
            priorClientElem.addAttribute("state", String.valueOf(priorClientStates.get(i)));
        }
    }
    
    /**
     * Find the {@code "OAUTHV2SERVICE"} element child in a node and return the web service that
     * it represents.
     *
     * @param wsNode The element to walk.
     * @return The web service configuration, or {@code null} if the node has no such child.
     */
    public static IFMEOAuthV2Service getFromNode(Element wsNode) {
        // Only the first OAUTHV2SERVICE child is used, and null is returned when there is none.
        return Optional.ofNullable(wsNode.element("OAUTHV2SERVICE"))
                .map(FMEOAuthV2Service::new).orElse(null);
    }
}
