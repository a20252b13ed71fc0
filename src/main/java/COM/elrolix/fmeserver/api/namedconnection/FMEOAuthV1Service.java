/*
 * Represents one OAuth V1 web service, built either from explicit values or from a dom4j element
 * whose attributes hold the settings, and written back to XML by addElement. The consumer and URL
 * attributes that addElement writes use the same names the element constructor reads, so those
 * values survive a write-and-read round trip. The two token methods delegate the OAuth V1 exchange
 * to the server through the stored channel: first getRequestToken, then getAccessToken with the
 * request token, its secret and the verifier.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Optional;

import org.dom4j.Element;

/**
 * Named connection OAuth V1 service object.
 *
 * <p>This class implements an OAuth V1 web service. It holds the consumer credentials and
 * endpoint URLs of the service and requests OAuth V1 tokens through the server channel.</p>
 */
public class FMEOAuthV1Service extends FMEWebService implements IFMEOAuthV1Service {

	/**
	 * Used only by the two token methods; the getters read the stored fields without contacting
	 * the server.
	 */
	private IFMEServerChannel 	channel;
	private String consumerKey;
	private String consumerSecret;
	private String requestTokenURL;
	private String accessTokenURL;
	private String authorizationURL;
	private String callbackURL;
	
	public FMEOAuthV1Service(final IFMEServerChannel channel, final String name, final String description,
			final String helpURL, final String sourceWebServiceName, final boolean isDerivedWebService, 
			final boolean isInstalledWebService, final String markdownDescription, final String connectionDescription,
			final String markdownConnectionDescription, final boolean verifySslCertDefault, final String consumerKey,
			final String consumerSecret, final String requestTokenURL, final String accessTokenURL, 
			final String authorizationURL, final String callbackURL) {
		// Base-class settings go to FMEWebService; only the OAuth V1 values are kept in this
		// class.
		super(name, description, helpURL, sourceWebServiceName, isDerivedWebService, isInstalledWebService,
				markdownDescription, connectionDescription, markdownConnectionDescription, 
				verifySslCertDefault);
		this.channel = channel;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.requestTokenURL = requestTokenURL;
		this.accessTokenURL = accessTokenURL;
		this.authorizationURL = authorizationURL;
		this.callbackURL = callbackURL;
	}

	public FMEOAuthV1Service(final IFMEServerChannel channel, final Element node) {
		// The base-class fields are read from the same element by the superclass before the OAuth
		// V1 attributes below.
		super(node);
		this.channel = channel;
		// attributeValue returns null for a missing attribute, so an element without, for example,
		// callbackURL yields a service whose getCallbackURL() returns null.
		this.consumerKey = node.attributeValue("consumerKey");
		this.consumerSecret = node.attributeValue("consumerSecret");
		this.requestTokenURL = node.attributeValue("requestTokenURL");
		this.accessTokenURL = node.attributeValue("accessTokenURL");
		this.authorizationURL = node.attributeValue("authorizationURL");
		this.callbackURL = node.attributeValue("callbackURL");
	}
	
	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	@Override
	public String getConsumerSecret() {
		return consumerSecret;
	}

	@Override
	public String getRequestTokenURL() {
		return requestTokenURL;
	}

	@Override
	public String getAccessTokenURL() {
		return accessTokenURL;
	}

	@Override
	public String getAuthorizationURL() {
		return authorizationURL;
	}

	@Override
	public String getCallbackURL() {
		return callbackURL;
	}
	
	@Override
	public IFMEOAuthV1Token getRequestToken() throws FMEServerException
	{
		IFMEServerRequestMessage request = channel
				.createRequestMessage("NC_OAUTHV1SERVICE_GET_REQUESTTOKEN");
		// Only the service name is sent; the consumer key and secret held in this object are not
		// part of the request.
		request.appendString("ncwsname", this.getName());
		return channel.genericRequest(request).getOAuthV1Token();
	}

	@Override
	public IFMEOAuthV1Token getAccessToken(final String requestToken, final String requestTokenSecret, final String verifier) throws FMEServerException
	{
		IFMEServerRequestMessage request = channel
			.createRequestMessage("NC_OAUTHV1SERVICE_GET_ACCESSTOKEN");
		// The request token and secret from the earlier step, plus the verifier from the user's
		// authorization, go as separate fields under the service name.
		request.appendString("ncwsname", this.getName());
		request.appendString("ncwsrequesttoken", requestToken);
		request.appendString("ncwsrequesttokensecret", requestTokenSecret);
		request.appendString("ncwsverifier", verifier);
		return channel.genericRequest(request).getOAuthV1Token();
	}

	/**
	 * Static and package-private, it serializes any IFMEOAuthV1Service through its getters, not
	 * only this class, and writes booleans as true or false text via String.valueOf.
	 */
	static Element addElement(final IFMEOAuthV1Service ws, final Element root) {
		Element elem = root.addElement("OAUTHV1SERVICE");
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
		elem.addAttribute("consumerKey", ws.getConsumerKey());
		elem.addAttribute("consumerSecret", ws.getConsumerSecret());
		elem.addAttribute("requestTokenURL", ws.getRequestTokenURL());
		elem.addAttribute("accessTokenURL", ws.getAccessTokenURL());
		elem.addAttribute("authorizationURL", ws.getAuthorizationURL());
		elem.addAttribute("callbackURL", ws.getCallbackURL());
		
		return elem;
	}
	
	public static IFMEOAuthV1Service getFromNode(final IFMEServerChannel channel, final Element wsNode) {
		// Looks only at the direct child named OAUTHV1SERVICE; if that child is absent the result
		// is null rather than an exception, so callers must check it.
		return Optional.ofNullable(wsNode.element("OAUTHV1SERVICE"))
				.map(node -> (IFMEOAuthV1Service) new FMEOAuthV1Service(channel, node))
				.orElse(null);
	}
}
