/*
 * Represents a named connection that holds one access token, an expiry value and a map of key
 * values. It is built from arguments or from a TOKENNAMEDCONNECTION element found by getFromNode.
 * addElement writes the same attributes back, flattening the map with
 * FMENamedConnection.mapToString, and the Node constructor restores it with stringToMap. The
 * channel is not serialized; getWebService uses it to ask the server for the web service named by
 * the connection's family.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Named connection for a token.
 * 
 * @implements {@link IFMETokenConnection}
 */
public class FMETokenConnection extends FMENamedConnection implements IFMETokenConnection
{
	// ========================================================================
	// Internal members
	// ========================================================================
	private IFMEServerChannel 			channel;
	/**
	 * Stored as the reference passed in. The Node constructor and addElement both convert it on
	 * every call, with no separate path for a missing map.
	 */
	private Map<String,String>			keyValues;
	private String						accessToken;
	private long						expiryTime;
	
	// ==========================================================================
	// Constructor and other factory methods
	// ==========================================================================
	public FMETokenConnection( IFMEServerChannel aChannel, String aName, String aFamily, Map<String,String> aKeyValues, String anAccessToken, long anExpiryTime )
	{
		super(aName, aFamily);
		
		channel				= aChannel;
		keyValues			= aKeyValues;
		accessToken			= anAccessToken;
		expiryTime			= anExpiryTime;
	}
	
	public FMETokenConnection( IFMEServerChannel aChannel, String anID, String anOwner, String aName, String aFamily, Map<String,String> aKeyValues, String anAccessToken, long anExpiryTime )
	{
		super(anID, anOwner, aName, aFamily);
		
		channel				= aChannel;
		keyValues			= aKeyValues;
		accessToken			= anAccessToken;
		expiryTime			= anExpiryTime;
	}	
	
	public FMETokenConnection( IFMEServerChannel aChannel, Node node)
	{
		super(node);
		
		channel				= aChannel;
		// The keyvalues attribute is converted on every read; when the element lacks it,
		// stringToMap receives an empty string.
		keyValues			= FMENamedConnection.stringToMap(node.valueOf("@keyvalues"));
		accessToken			= node.valueOf("@accesstoken");
		// Throws NumberFormatException when expirytime is absent or not a whole number, for
		// example "" or "12.5".
		expiryTime 			= Long.valueOf(node.valueOf("@expirytime"));
	}

	// ==========================================================================
	// IFMETokenConnection
	// ==========================================================================    		
	public Map<String,String> getKeyValues()
	{
		return keyValues;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	public IFMEWebService getWebService( ) throws FMEServerException
	{
		IFMEServerRequestMessage request	= channel.createRequestMessage("NC_NAMEDCONNECTIONS_GET_WEBSERVICE");
		// The lookup key is the connection's family, sent under the web service name key, not the
		// connection's own name.
		request.appendString("ncwsname", getFamily());
		
		return channel.genericRequest(request).getWebService();
	}

	// ==========================================================================
	// Static helper methods
	// ==========================================================================
	static Element addElement( IFMETokenConnection nodcon, Element	root )
	{
		// Writes the common connection attributes first and then the token ones. isshareable and
		// expirytime go through String.valueOf, so they are stored as "true"/"false" and as a
		// decimal number.
		Element elem = root.addElement( "TOKENNAMEDCONNECTION" );
		elem.addAttribute( "id", nodcon.getID());
		elem.addAttribute( "owner", nodcon.getOwner());
		elem.addAttribute( "name", nodcon.getName());
		elem.addAttribute( "family", nodcon.getFamily());
		elem.addAttribute( "isshareable", String.valueOf(nodcon.isShareable()));
		elem.addAttribute( "keyvalues", FMENamedConnection.mapToString(nodcon.getKeyValues()));
		elem.addAttribute( "accesstoken", nodcon.getAccessToken());
		elem.addAttribute( "expirytime", String.valueOf(nodcon.getExpiryTime()));
		return elem;		
	}
	
	public static IFMETokenConnection getFromNode( IFMEServerChannel channel, Node ncNode )
	{
		IFMETokenConnection nc = null;
		// Returns null when ncNode has no direct TOKENNAMEDCONNECTION child.
		Node node = ncNode.selectSingleNode("./TOKENNAMEDCONNECTION");
		if (node != null)
		{
			nc = new FMETokenConnection(channel, node);
		}
		return nc;		
	}
}
