/*
 * Holds the settings of an OAuth 2.0 web service definition: client credentials, the
 * authorization, token and refresh endpoints, the redirect URI, flags for how the token is sent,
 * extra request headers and a record of earlier client credentials. An instance is built either
 * from plain values or from an OAUTHV2SERVICE XML element, and addElement writes the same
 * attributes back into a new child element. Decoding and encoding use the same attribute names,
 * taken from the constants in FMEWebService. The superclass handles the attributes every web
 * service shares, and this class adds the OAuth 2.0 ones. There are no setters, so fields are
 * assigned only in the two constructors.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEOAuthV2Service extends FMEWebService implements IFMEOAuthV2Service, IFMEServerMessageConstants
{

    private String clientID;

    private String clientSecret;

    private String authorizationURL;

    private String authCodeForTokenURL;

    private String tokenRefreshURL;

    private String tokenRefreshRequestFormat;

    private String redirectURI;

    private boolean supportHeaderAuthorization;

    private boolean supportQueryStringAuthorization;

    private boolean clientSecretRequired;

    private String apiTokenItemName;

    private String userAgent;

    private Map<String, String> authCodeForTokenHeaders;

    private Map<String, String> tokenRefreshHeaders;

    /**
     * Parallel to priorClientSecrets and priorClientStates: entry i of each list describes the
     * same earlier client, because decodePriorClients builds all three from the same PRIORCLIENT
     * elements in order.
     */
    private List<String> priorClientIDs;

    private List<String> priorClientSecrets;

    /**
     * Kept as integers and written back with String.valueOf, so the XML state attribute must hold
     * a decimal integer for decoding to succeed.
     */
    private List<Integer> priorClientStates;

    /**
     * The list and map references are stored as given, not copied, so the caller must keep the
     * three prior-client lists index-aligned.
     */
    public FMEOAuthV2Service(String name,
                             String description,
                             String helpURL,
                             String sourceWebServiceName,
                             boolean isDerivedWebService,
                             boolean isInstalledWebService,
                             String markdownDescription,
                             String connectionDescription,
                             String markdownConnectionDescription,
                             String packagePublisher,
                             String packageName,
                             boolean isPackage,
                             String clientID,
                             String clientSecret,
                             String authorizationURL,
                             String authCodeForTokenURL,
                             String tokenRefreshURL,
                             String tokenRefreshRequestFormat,
                             String redirectURI,
                             boolean supportHeaderAuthorization,
                             boolean supportQueryStringAuthorization,
                             boolean clientSecretRequired,
                             String apiTokenItemName,
                             String userAgent,
                             Map<String, String> authCodeForTokenHeaders,
                             Map<String, String> tokenRefreshHeaders,
                             List<String> priorClientIDs,
                             List<String> priorClientSecrets,
                             List<Integer> priorClientStates)
    {
        // The first twelve arguments are the attributes shared by every web service kind and go to
        // the superclass; the remaining ones are OAuth 2.0 specific.
        super(name,
              description,
              helpURL,
              sourceWebServiceName,
              isDerivedWebService,
              isInstalledWebService,
              markdownDescription,
              connectionDescription,
              markdownConnectionDescription,
              packagePublisher,
              packageName,
              isPackage);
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
    }

    /**
     * node must be the OAUTHV2SERVICE element itself, not its parent; getFromNode finds that
     * element and passes it here.
     */
    public FMEOAuthV2Service(Element node)
    {
        // The superclass reads the shared attributes from this same element before the OAuth 2.0
        // attributes below are read.
        super(node);

        this.clientID = node.attributeValue(kXmlOAuthV2Service_ClientID);
        this.clientSecret = node.attributeValue(kXmlOAuthV2Service_ClientSecret);
        this.authorizationURL = node.attributeValue(kXmlOAuthV2Service_AuthorizationURL);
        this.authCodeForTokenURL = node.attributeValue(kXmlOAuthV2Service_AuthCodeForTokenURL);
        this.tokenRefreshURL = node.attributeValue(kXmlOAuthV2Service_TokenRefreshURL);
        this.tokenRefreshRequestFormat = node.attributeValue(kXmlOAuthV2Service_TokenRefreshRequestFormat);
        this.redirectURI = node.attributeValue(kXmlOAuthV2Service_RedirectURI);
        // Boolean.valueOf is true only for "true" in any letter case; a missing attribute gives
        // null and therefore false, so absent flags decode as false.
        this.supportHeaderAuthorization = Boolean.valueOf(node.attributeValue(kXmlOAuthV2Service_SupportHeaderAuthorization));
        this.supportQueryStringAuthorization = Boolean.valueOf(node.attributeValue(kXmlOAuthV2Service_SupportQueryStringAuthorization));
        this.clientSecretRequired = Boolean.valueOf(node.attributeValue(kXmlOAuthV2Service_ClientSecretRequired));
        this.apiTokenItemName = node.attributeValue(kXmlOAuthV2Service_ApiTokenItemName);
        this.userAgent = node.attributeValue(kXmlOAuthV2Service_UserAgent);
        // The key is upper-cased here and in addElement alike, so a map written under the
        // upper-cased name is found again on reading; changing only one side would lose the
        // headers.
        this.authCodeForTokenHeaders = FMENamedConnection.decodeMapFrom(node, kXmlOAuthV2Service_AuthCodeForTokenHeaders.toUpperCase());
        this.tokenRefreshHeaders = FMENamedConnection.decodeMapFrom(node, kXmlOAuthV2Service_TokenRefreshHeaders.toUpperCase());

        // Prior clients live in a nested element rather than in attributes, so they are decoded in
        // a separate step.
        decodePriorClients(node);
    }

    private void decodePriorClients(Element node)
    {
        // Requires a PRIORCLIENTS child, since the result is used directly; encodePriorClients
        // writes one even when there are no prior clients, so XML produced by addElement meets
        // this.
        Element priorClientsElem = node.element(kXmlOAuthV2Service_PriorClientsElement);
        // The three streams walk the same PRIORCLIENT children in document order, which keeps the
        // lists index-aligned; for example, two PRIORCLIENT elements with states 1 and 0 give
        // priorClientStates [1, 0], matching the two IDs and two secrets.
        this.priorClientIDs = priorClientsElem.elements(kXmlOAuthV2Service_PriorClientElement).stream().map(it -> it.attributeValue(kXmlOAuthV2Service_PriorClientID)).collect(Collectors.toList());
        this.priorClientSecrets = priorClientsElem.elements(kXmlOAuthV2Service_PriorClientElement).stream().map(it -> it.attributeValue(kXmlOAuthV2Service_PriorClientSecret)).collect(Collectors.toList());
        // Integer.valueOf throws NumberFormatException if a state attribute is missing or is not a
        // decimal integer, and that aborts the whole constructor.
        this.priorClientStates = priorClientsElem.elements(kXmlOAuthV2Service_PriorClientElement).stream().map(it -> Integer.valueOf(it.attributeValue(kXmlOAuthV2Service_PriorClientState))).collect(Collectors.toList());
    }

    @Override
    public String getClientID()
    {
        return clientID;
    }

    @Override
    public String getClientSecret()
    {
        return clientSecret;
    }

    @Override
    public String getAuthorizationURL()
    {
        return authorizationURL;
    }

    @Override
    public String getAuthCodeForTokenURL()
    {
        return authCodeForTokenURL;
    }

    @Override
    public String getTokenRefreshURL()
    {
        return tokenRefreshURL;
    }

    @Override
    public String getTokenRefreshRequestFormat()
    {
        return tokenRefreshRequestFormat;
    }

    @Override
    public String getRedirectURI()
    {
        return redirectURI;
    }

    @Override
    public boolean supportHeaderAuthorization()
    {
        return supportHeaderAuthorization;
    }

    @Override
    public boolean supportQueryStringAuthorization()
    {
        return supportQueryStringAuthorization;
    }

    @Override
    public boolean clientSecretRequired()
    {
        return clientSecretRequired;
    }

    @Override
    public String getApiTokenItemName()
    {
        return apiTokenItemName;
    }

    @Override
    public String getUserAgent()
    {
        return userAgent;
    }

    /**
     * Returns the stored map itself, so changes a caller makes are seen by this object and by a
     * later addElement.
     */
    @Override
    public Map<String, String> getAuthCodeForTokenHeaders()
    {
        return authCodeForTokenHeaders;
    }

    @Override
    public Map<String, String> getTokenRefreshHeaders()
    {
        return tokenRefreshHeaders;
    }

    /**
     * Like the other list getters, this returns the stored list; callers that change it must keep
     * it aligned with the secrets and states lists.
     */
    @Override
    public List<String> getPriorClientIDs()
    {
        return priorClientIDs;
    }

    @Override
    public List<String> getPriorClientSecrets()
    {
        return priorClientSecrets;
    }

    @Override
    public List<Integer> getPriorClientStates()
    {
        return priorClientStates;
    }

    /**
     * Encodes any IFMEOAuthV2Service, not only this class, by reading its interface getters. It
     * creates a new OAUTHV2SERVICE child of root and returns that child, whose attributes match
     * what the Element constructor reads.
     */
    static Element addElement(IFMEOAuthV2Service ws, Element root)
    {
        Element elem = root.addElement(kXmlOAuthV2Service_Element);
        elem.addAttribute(kXmlWebService_Name, ws.getName());
        elem.addAttribute(kXmlWebService_Description, ws.getDescription());
        elem.addAttribute(kXmlWebService_HelpURL, ws.getHelpURL());
        elem.addAttribute(kXmlWebService_SourceWebServiceName, ws.getSourceWebServiceName());
        // Booleans are written with String.valueOf as "true" or "false", which Boolean.valueOf
        // reads back to the same value.
        elem.addAttribute(kXmlWebService_IsDerivedWebService, String.valueOf(ws.isDerivedWebService()));
        elem.addAttribute(kXmlWebService_IsInstalledWebService, String.valueOf(ws.isInstalledWebService()));
        elem.addAttribute(kXmlWebService_MarkdownDescription, ws.getMarkdownDescription());
        elem.addAttribute(kXmlWebService_ConnectionDescription, ws.getConnectionDescription());
        elem.addAttribute(kXmlWebService_MarkdownConnectionDescription, ws.getMarkdownConnectionDescription());
        elem.addAttribute(kXmlWebService_PackagePublisher, ws.getPackagePublisher());
        elem.addAttribute(kXmlWebService_PackageName, ws.getPackageName());
        elem.addAttribute(kXmlWebService_IsPackage, String.valueOf(ws.isPackage()));
        elem.addAttribute(kXmlOAuthV2Service_ClientID, ws.getClientID());
        elem.addAttribute(kXmlOAuthV2Service_ClientSecret, ws.getClientSecret());
        elem.addAttribute(kXmlOAuthV2Service_AuthorizationURL, ws.getAuthorizationURL());
        elem.addAttribute(kXmlOAuthV2Service_AuthCodeForTokenURL, ws.getAuthCodeForTokenURL());
        elem.addAttribute(kXmlOAuthV2Service_TokenRefreshURL, ws.getTokenRefreshURL());
        elem.addAttribute(kXmlOAuthV2Service_TokenRefreshRequestFormat, ws.getTokenRefreshRequestFormat());
        elem.addAttribute(kXmlOAuthV2Service_RedirectURI, ws.getRedirectURI());
        elem.addAttribute(kXmlOAuthV2Service_SupportHeaderAuthorization, String.valueOf(ws.supportHeaderAuthorization()));
        elem.addAttribute(kXmlOAuthV2Service_SupportQueryStringAuthorization, String.valueOf(ws.supportQueryStringAuthorization()));
        elem.addAttribute(kXmlOAuthV2Service_ClientSecretRequired, String.valueOf(ws.clientSecretRequired()));
        elem.addAttribute(kXmlOAuthV2Service_ApiTokenItemName, ws.getApiTokenItemName());
        elem.addAttribute(kXmlOAuthV2Service_UserAgent, ws.getUserAgent());
        FMENamedConnection.encodeMapTo(elem, kXmlOAuthV2Service_AuthCodeForTokenHeaders.toUpperCase(), ws.getAuthCodeForTokenHeaders());
        FMENamedConnection.encodeMapTo(elem, kXmlOAuthV2Service_TokenRefreshHeaders.toUpperCase(), ws.getTokenRefreshHeaders());
        // Prior clients go last, as a nested element after all attributes and header maps.
        encodePriorClients(elem, ws.getPriorClientIDs(), ws.getPriorClientSecrets(), ws.getPriorClientStates());
        return elem;
    }

    /**
     * Writes one PRIORCLIENT per index and stops at the shortest of the three lists: with 3 IDs, 2
     * secrets and 3 states, i takes only the values 0 and 1, so two elements are written and the
     * unmatched trailing entries are dropped. All three lists must be non-null, because size() is
     * called on each.
     */
    private static void encodePriorClients(Element elem, List<String> priorClientIDs, List<String> priorClientSecrets, List<Integer> priorClientStates)
    {
        // The wrapper is added even when every list is empty, giving an empty element that
        // decodePriorClients reads as three empty lists.
        Element priorClientsElem = elem.addElement(kXmlOAuthV2Service_PriorClientsElement);
        for (int i = 0; i < priorClientIDs.size() && i < priorClientSecrets.size() && i < priorClientStates.size(); ++i)
        {
            Element priorClientElem = priorClientsElem.addElement(kXmlOAuthV2Service_PriorClientElement);
            priorClientElem.addAttribute(kXmlOAuthV2Service_PriorClientID, priorClientIDs.get(i));
            priorClientElem.addAttribute(kXmlOAuthV2Service_PriorClientSecret, priorClientSecrets.get(i));
            priorClientElem.addAttribute(kXmlOAuthV2Service_PriorClientState, String.valueOf(priorClientStates.get(i)));
        }
    }

    public static IFMEOAuthV2Service getFromNode(Element wsNode)
    {
        // Returns null when wsNode has no OAUTHV2SERVICE child, which lets
        // FMEWebService.getServiceFromNode fall through to the next service kind; if there are
        // several such children, only the first is used.
        return Optional.ofNullable(wsNode.element(kXmlOAuthV2Service_Element)).map(FMEOAuthV2Service::new).orElse(null);
    }
}
