/*
 * Holds an OAuth 1.0 named connection: the base connection fields plus an access token, its secret
 * and the server channel. It is built from arguments or from an OAUTHV1NAMEDCONNECTION element,
 * written back to XML by addElement, and getWebService asks the server for the web service whose
 * name equals this connection's family.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * An OAuth 1.0 named connection on a given FMEServer.
 */
public class FMEOAuthV1Connection extends FMENamedConnection implements
		IFMEOAuthV1Connection {

	/**
	 * Kept only for getWebService; nothing else in this class reads it.
	 */
	private IFMEServerChannel channel;
	private String accessToken;
	private String accessTokenSecret;

	/**
	 * Constructor for the FMEOAuthV1Connection. id and owner are not set.
	 */
	public FMEOAuthV1Connection(IFMEServerChannel channel, String name,
			String family, String accessToken, String accessTokenSecret) {
		super(name, family);
		this.channel = channel;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	public FMEOAuthV1Connection(IFMEServerChannel channel, String id,
			String owner, String name, String family, String accessToken,
			String accessTokenSecret) {
		super(id, owner, name, family);
		this.channel = channel;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	public FMEOAuthV1Connection(IFMEServerChannel channel,
			Node node){
		super(node);
		this.channel = channel;
		// Missing token or secret attributes become empty strings, following XPath valueOf rules.
		this.accessToken = node.valueOf("@accesstoken");
		this.accessTokenSecret =node.valueOf("@accesstokensecret");
	}

	@Override
	public String getAccessToken() {
		return this.accessToken;
	}

	@Override
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	@Override
	public String getAccessTokenSecret() {
		return this.accessTokenSecret;
	}
	
	@Override
	public IFMEWebService getWebService() throws FMEServerException {
		// The family is used as the web service name, so changing the family changes which service
		// is fetched; a null channel fails here.
		IFMEServerRequestMessage request = this.channel.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICE");
		request.appendString("ncwsname", getFamily());
		return this.channel.genericRequest(request).getWebService();
	}

	@Override
	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;		
	}
	
	/**
	 * Writes both the token and its secret as plain attributes next to id, owner, name, family and
	 * the shareable flag, the same attribute names the node constructor reads back.
	 */
	static Element addElement(IFMEOAuthV1Connection nc, Element root) {
		Element elem = root.addElement("OAUTHV1NAMEDCONNECTION");
		elem.addAttribute("id", nc.getID());
		elem.addAttribute("owner", nc.getOwner());
		elem.addAttribute("name", nc.getName());
		elem.addAttribute("family", nc.getFamily());
		elem.addAttribute("isshareable", String.valueOf(nc.isShareable()));
		elem.addAttribute("accesstoken", nc.getAccessToken());
		elem.addAttribute("accesstokensecret", nc.getAccessTokenSecret());
		return elem;
	}

	public static IFMEOAuthV1Connection getFromNode(IFMEServerChannel channel, Node ncNode) {
		IFMEOAuthV1Connection nc = null;
		// Only a direct child is searched; when none exists the method returns null.
		Node node = ncNode.selectSingleNode("./OAUTHV1NAMEDCONNECTION");
		if (node != null) {
			nc = new FMEOAuthV1Connection(channel, node);
		}
		return nc;
	}

}
