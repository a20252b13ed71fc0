/*
 * Base for the four web service kinds, holding the attributes they share and the XML element and
 * attribute names used to store every kind. Encoding goes through addElement, which picks the
 * writer for a kind by interface type. Decoding goes the other way, either by asking each kind in
 * turn to find its child element (getServiceFromNode) or by mapping each child element's name to a
 * constructor (getServicesFromNode). Subclasses pass either the shared values or their XML element
 * to one of the two constructors and then read their own attributes.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.dom4j.Element;

public abstract class FMEWebService implements IFMEWebService, IFMEServerMessageConstants
{

    private String name;

    private String description;

    private String helpURL;

    private String sourceWebServiceName;

    private boolean isDerivedWebService;

    private boolean isInstalledWebService;

    private String markdownDescription;

    private String connectionDescription;

    private String markdownConnectionDescription;

    /**
     * Read from the verifySslCertificateDefault attribute, so it is false when that attribute is
     * absent, like the other flags.
     */
    private boolean verifySslCertDefault;

    protected static final String kXmlWebService_Element = "WEBSERVICE";

    static final String kXmlWebService_Name = "name";

    static final String kXmlWebService_Description = "description";

    static final String kXmlWebService_HelpURL = "helpURL";

    static final String kXmlWebService_SourceWebServiceName = "sourceWebServiceName";

    static final String kXmlWebService_IsDerivedWebService = "isDerivedWebService";

    static final String kXmlWebService_IsInstalledWebService = "isInstalledWebService";

    static final String kXmlWebService_MarkdownDescription = "markdownDescription";

    static final String kXmlWebService_ConnectionDescription = "connectionDescription";

    static final String kXmlWebService_MarkdownConnectionDescription = "markdownConnectionDescription";

    static final String kXmlWebService_VerifySslCertDefault = "verifySslCertificateDefault";

    /**
     * Element names for the four kinds; getWebServiceFromElement switches on exactly these, so a
     * new kind needs both a name here and a case there.
     */
    static final String kXmlBasicService_Element = "BASICSERVICE";

    static final String kXmlBasicService_AuthenticationMethod = "authenticationMethod";

    static final String kXmlTokenService_Element = "TOKENSERVICE";

    static final String kXmlTokenService_AccessTokenURL = "accessTokenURL";

    protected static final String kXmlTokenService_KeyDefinitions = "keyDefinitions";

    static final String kXmlTokenService_AccessTokenRequestFormat = "accessTokenRequestFormat";

    static final String kXmlTokenService_AccessTokenResponseFormat = "accessTokenResponseFormat";

    static final String kXmlTokenService_ExpiryTimeResponseFormat = "expiryTimeResponseFormat";

    static final String kXmlTokenService_AuthorizationHeaderFormat = "authorizationHeaderFormat";

    static final String kXmlTokenService_ExpiryTimeType = "expiryTimeType";

    static final String kXmlTokenService_ExpiryTimeFormat = "expiryTimeFormat";

    protected static final String kXmlTokenService_AccessTokenHeaders = "accessTokenHeaders";

    static final String kXmlTokenService_SupportHeaderAuthorization = "supportHeaderAuthorization";

    static final String kXmlTokenService_SupportQueryStringAuthorization = "supportQueryStringAuthorization";

    static final String kXmlTokenService_ApiTokenItemName = "apiTokenItemName";

    /**
     * The same names are used by FMEOAuthV2Service both when reading and when writing, so renaming
     * one changes the XML that is written and the XML that is expected.
     */
    static final String kXmlOAuthV2Service_Element = "OAUTHV2SERVICE";

    static final String kXmlOAuthV2Service_ClientID = "clientID";

    static final String kXmlOAuthV2Service_ClientSecret = "clientSecret";

    static final String kXmlOAuthV2Service_AuthorizationURL = "authorizationURL";

    static final String kXmlOAuthV2Service_AuthCodeForTokenURL = "authCodeForURL";

    static final String kXmlOAuthV2Service_TokenRefreshURL = "tokenRefreshURL";

    static final String kXmlOAuthV2Service_TokenRefreshRequestFormat = "tokenRefreshRequestFormat";

    static final String kXmlOAuthV2Service_RedirectURI = "redirectURI";

    static final String kXmlOAuthV2Service_SupportHeaderAuthorization = "supportHeaderAuthorization";

    static final String kXmlOAuthV2Service_SupportQueryStringAuthorization = "supportQueryStringAuthorization";

    static final String kXmlOAuthV2Service_ClientSecretRequired = "clientSecretRequired";

    static final String kXmlOAuthV2Service_ApiTokenItemName = "apiTokenItemName";

    static final String kXmlOAuthV2Service_UserAgent = "userAgent";

    /**
     * Prior clients are stored as PRIORCLIENT children inside one PRIORCLIENTS element, each with
     * id, secret and state attributes.
     */
    static final String kXmlOAuthV2Service_PriorClientsElement = "PRIORCLIENTS";

    static final String kXmlOAuthV2Service_PriorClientElement = "PRIORCLIENT";

    static final String kXmlOAuthV2Service_PriorClientID = "id";

    static final String kXmlOAuthV2Service_PriorClientSecret = "secret";

    static final String kXmlOAuthV2Service_PriorClientState = "state";

    /**
     * These two names are upper-cased before use as the key of the header maps, on both read and
     * write.
     */
    protected static final String kXmlOAuthV2Service_AuthCodeForTokenHeaders = "authCodeForTokenHeaders";

    protected static final String kXmlOAuthV2Service_TokenRefreshHeaders = "tokenRefreshHeaders";

    static final String kXmlOAuthV1Service_Element = "OAUTHV1SERVICE";

    static final String kXmlOAuthV1Service_ConsumerKey = "consumerKey";

    static final String kXmlOAuthV1Service_ConsumerSecret = "consumerSecret";

    static final String kXmlOAuthV1Service_RequestTokenURL = "requestTokenURL";

    static final String kXmlOAuthV1Service_AccessTokenURL = "accessTokenURL";

    static final String kXmlOAuthV1Service_AuthorizationURL = "authorizationURL";

    static final String kXmlOAuthV1Service_CallbackURL = "callbackURL";

    public FMEWebService(String name,
                         String description,
                         String helpURL,
                         String sourceWebServiceName,
                         boolean isDerivedWebService,
                         boolean isInstalledWebService,
                         String markdownDescription,
                         String connectionDescription,
                         String markdownConnectionDescription,
                         boolean verifySslCertDefault)
    {
        this.name = name;
        this.description = description;
        this.helpURL = helpURL;
        this.sourceWebServiceName = sourceWebServiceName;
        this.isDerivedWebService = isDerivedWebService;
        this.isInstalledWebService = isInstalledWebService;
        this.markdownDescription = markdownDescription;
        this.connectionDescription = connectionDescription;
        this.markdownConnectionDescription = markdownConnectionDescription;
        this.verifySslCertDefault = verifySslCertDefault;
    }

    /**
     * Reads the shared attributes from the element of the concrete kind; attributes that are
     * missing stay null for strings and become false for flags.
     */
    public FMEWebService(Element node)
    {
        this.name = node.attributeValue(kXmlWebService_Name);
        this.description = node.attributeValue(kXmlWebService_Description);
        this.helpURL = node.attributeValue(kXmlWebService_HelpURL);
        this.sourceWebServiceName = node.attributeValue(kXmlWebService_SourceWebServiceName);
        this.isDerivedWebService = Boolean.valueOf(node.attributeValue(kXmlWebService_IsDerivedWebService));
        this.isInstalledWebService = Boolean.valueOf(node.attributeValue(kXmlWebService_IsInstalledWebService));
        this.markdownDescription = node.attributeValue(kXmlWebService_MarkdownDescription);
        this.connectionDescription = node.attributeValue(kXmlWebService_ConnectionDescription);
        this.markdownConnectionDescription = node.attributeValue(kXmlWebService_MarkdownConnectionDescription);
        this.verifySslCertDefault = Boolean.valueOf(node.attributeValue(kXmlWebService_VerifySslCertDefault));
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getHelpURL()
    {
        return helpURL;
    }

    @Override
    public String getSourceWebServiceName()
    {
        return sourceWebServiceName;
    }

    @Override
    public boolean isDerivedWebService()
    {
        return isDerivedWebService;
    }

    @Override
    public boolean isInstalledWebService()
    {
        return isInstalledWebService;
    }

    @Override
    public String getMarkdownDescription()
    {
        return markdownDescription;
    }

    @Override
    public String getConnectionDescription()
    {
        return connectionDescription;
    }

    @Override
    public String getMarkdownConnectionDescription()
    {
        return markdownConnectionDescription;
    }

    @Override
    public boolean getVerifySslCertDefault()
    {
        return verifySslCertDefault;
    }

    /**
     * Picks the writer by the first interface that ws implements, checked in the order basic,
     * token, OAuth 2.0, OAuth 1.0; an object implementing none of them adds nothing. Returns root,
     * not the new child, unlike the kind-specific addElement methods.
     */
    static Element addElement(IFMEWebService ws, Element root)
    {
        if(ws instanceof IFMEBasicService) FMEBasicService.addElement((IFMEBasicService)ws, root);
        else if(ws instanceof IFMETokenService) FMETokenService.addElement((IFMETokenService)ws, root);
        else if(ws instanceof IFMEOAuthV2Service) FMEOAuthV2Service.addElement((IFMEOAuthV2Service)ws, root);
        else if(ws instanceof IFMEOAuthV1Service) FMEOAuthV1Service.addElement((IFMEOAuthV1Service)ws, root);
        return root;
    }

    /**
     * Asks each kind's getFromNode in a fixed order and returns the first non-null result, so
     * earlier kinds take precedence when wsNode holds several; returns null when all four find
     * nothing. Only the OAuth 1.0 lookup receives the channel.
     */
    public static IFMEWebService getServiceFromNode(IFMEServerChannel channel, Element wsNode)
    {
        IFMEWebService ws = FMEBasicService.getFromNode(wsNode);
        if (ws != null) return ws;

        ws = FMETokenService.getFromNode(wsNode);
        if (ws != null) return ws;

        ws = FMEOAuthV2Service.getFromNode(wsNode);
        if(ws != null) return ws;

        ws = FMEOAuthV1Service.getFromNode(channel, wsNode);
        if(ws != null) return ws;
        return null;
    }

    /**
     * Unlike getServiceFromNode, this converts every child of wsNode, keeps document order and
     * drops children that getWebServiceFromElement does not recognise: children BASICSERVICE,
     * OTHER, OAUTHV2SERVICE give a two-item list.
     */
    public static List<IFMEWebService> getServicesFromNode(IFMEServerChannel channel, Element wsNode)
    {
        return wsNode.elements().stream().map(element -> {
            return getWebServiceFromElement(channel, element);
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static IFMEWebService getWebServiceFromElement(IFMEServerChannel channel, Element element)
    {
        // A switch on String needs compile-time constant case labels, which the static final
        // literal names provide; the match is exact and case-sensitive.
        switch (element.getName())
        {
            case kXmlBasicService_Element:
                return new FMEBasicService(element);
            case kXmlTokenService_Element:
                return new FMETokenService(element);
            case kXmlOAuthV2Service_Element:
                return new FMEOAuthV2Service(element);
            case kXmlOAuthV1Service_Element:
                return new FMEOAuthV1Service(channel, element);
        }
        // Unrecognised element names give null, which getServicesFromNode filters out.
        return null;
    }

    @Override
    public void encodeTo(Element root)
    {
        // Subclasses inherit this method, so encoding any instance runs through the static
        // dispatch and reaches the writer for its kind.
        addElement(this, root);
    }
}
