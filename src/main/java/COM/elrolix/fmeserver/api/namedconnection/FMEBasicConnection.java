/*
 * Models a named connection that stores a user name, password and HTTP authentication method, and
 * can be read from and written to XML. Besides the fields from FMENamedConnection, each instance
 * keeps the server channel it was built with. getWebService uses that channel to ask the server
 * for the web service whose name equals this connection's family. addElement and the Node
 * constructor use the same attribute constants, so a written BASICNAMEDCONNECTION element reads
 * back into an equal set of values.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements the class for a Basic NamedConnection.
 */
public class FMEBasicConnection extends FMENamedConnection implements IFMEBasicConnection  {

	/**
	 * Used only by getWebService; a connection built with a null channel works for every other
	 * member but fails there.
	 */
	private IFMEServerChannel	channel;
	private String				userName;
	private String				password;
	private FMEHTTPAuthMethod	authenticationMethod;

	/**
	 * The base constructor used here sets id and owner to empty strings, for a connection not yet
	 * stored on the server.
	 */
	public FMEBasicConnection(IFMEServerChannel channel, String name, String family, String userName, String password, FMEHTTPAuthMethod authenticationMethod) {
		super(name, family);
		this.channel = channel;
		this.userName = userName;
		this.password = password;
		this.authenticationMethod = authenticationMethod;
	}
	
	public FMEBasicConnection(IFMEServerChannel channel, String id, String owner, String name, String family, String userName, String password, FMEHTTPAuthMethod authenticationMethod) {
		super(id, owner, name, family);
		this.channel = channel;
		this.userName = userName;
		this.password = password;
		this.authenticationMethod = authenticationMethod;
	}
	
    /**
     * Base fields come from super(node); the authentication method must match a FMEHTTPAuthMethod
     * constant name exactly, or Enum.valueOf throws IllegalArgumentException.
     */
    public FMEBasicConnection(IFMEServerChannel channel, Node node) {
    	super(node);
    	this.channel = channel;
		this.userName = node.valueOf("@" + kXmlBasicNamedConnection_UserName);
		this.password = node.valueOf("@" + kXmlBasicNamedConnection_Password);
		this.authenticationMethod = FMEHTTPAuthMethod.valueOf(node.valueOf("@" + kXmlBasicNamedConnection_AuthenticationMethod));
    }
    
	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public String getPassword() {
		return this.password;
	}	
	
	@Override
	public FMEHTTPAuthMethod getAuthenticationMethod() {
		return this.authenticationMethod;
	}
	
	/**
	 * Sends an NC_NAMEDCONNECTIONS_GET_WEBSERVICE request with the family as "ncwsname" and
	 * returns the web service from the reply, so each call is a round trip to the server.
	 */
	@Override
	public IFMEWebService getWebService() throws FMEServerException {
		IFMEServerRequestMessage request = channel.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICE");
		request.appendString("ncwsname", this.getFamily());
		return channel.genericRequest(request).getWebService();
	}
	
	/**
	 * Mirrors the Node constructor; isShareable is written as "true" or "false", and the password
	 * goes out as a plain attribute. getAuthenticationMethod must not return null, since toString
	 * is called on it.
	 */
	static Element addElement(IFMEBasicConnection nc, Element root) {
		Element elem = root.addElement(kXmlBasicNamedConnection_Element);
		elem.addAttribute(kXmlNamedConnection_ID, nc.getID());
		elem.addAttribute(kXmlNamedConnection_Owner, nc.getOwner());
		elem.addAttribute(kXmlNamedConnection_Name, nc.getName());
		elem.addAttribute(kXmlNamedConnection_Family, nc.getFamily());
		elem.addAttribute(kXmlNamedConnection_IsShareable, String.valueOf(nc.isShareable()));
		elem.addAttribute(kXmlBasicNamedConnection_UserName, nc.getUserName());
		elem.addAttribute(kXmlBasicNamedConnection_Password, nc.getPassword());
		elem.addAttribute(kXmlBasicNamedConnection_AuthenticationMethod, nc.getAuthenticationMethod().toString());
		return elem;
	}
	
	/**
	 * Looks only at a direct child named by kXmlBasicNamedConnection_Element; the channel is
	 * passed through so the result can later call getWebService.
	 */
	public static IFMEBasicConnection getFromNode(IFMEServerChannel channel, Node ncNode) {
		IFMEBasicConnection nc = null; //null means no such element
		Node node = ncNode.selectSingleNode("." + '/' + kXmlBasicNamedConnection_Element);
		if (node != null) {
			nc = new FMEBasicConnection(channel, node);
		}
		return nc;
	}
}
