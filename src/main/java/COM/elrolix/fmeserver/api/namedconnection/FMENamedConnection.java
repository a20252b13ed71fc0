/*
 * Base for every named connection type, holding id, owner, name, family and a shareable flag, plus
 * the XML element and attribute names the subclasses use. Reading dispatches on element name.
 * getNamedConnectionsFromNode collects every database, basic, token, OAuthV2 and OAuthV1 child.
 * getNamedConnectionFromNode returns the first type found in that same order. Writing dispatches
 * on interface type in addElement, which encodeTo calls. Maps are kept either as one base64 string
 * of a protobuf tuple list (mapToString/stringToMap) or as child ENTRY elements
 * (encodeMapTo/decodeMapFrom), and each writer pairs only with its own reader.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.message.FMEServerMessage;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements the base class for a NamedConnection.
 */
public class FMENamedConnection implements IFMENamedConnection, IFMEServerMessageConstants {

	private String	id;
	private String	owner;
	private String	name;
	private String	family;
	private boolean isShareable;
	/**
	 * Not read or written by the XML code here, so it is lost on an encodeTo/Node-constructor
	 * round trip.
	 */
	private java.util.UUID ownerID;
	
	protected static final String kXmlNamedConnection_Element = "NAMEDCONNECTION"; // base class of all named connection types
	protected static final String kXmlNamedConnection_ID = "id";
	protected static final String kXmlNamedConnection_Owner = "owner";
	protected static final String kXmlNamedConnection_Name = "name";
	protected static final String kXmlNamedConnection_Family = "family";
	protected static final String kXmlNamedConnection_IsShareable = "isshareable";
	
	protected static final String kXmlDatabaseNamedConnection_Element = "DBNAMEDCONNECTION"; // this is a database-type named connection
	protected static final String kXmlDatabaseNamedConnection_NameVals = "namevals";
	
	protected static final String kXmlBasicNamedConnection_Element = "BASICNAMEDCONNECTION"; // this is a basic-type named connection
	protected static final String kXmlBasicNamedConnection_UserName = "userName";
	protected static final String kXmlBasicNamedConnection_Password = "password";
	protected static final String kXmlBasicNamedConnection_AuthenticationMethod = "authenticationMethod";
	
	protected static final String kXmlTokenNamedConnection_Element = "TOKENNAMEDCONNECTION"; // this is a token-type named connection
	protected static final String kXmlTokenNamedConnection_KeyValues = "keyvalues";
	protected static final String kXmlTokenNamedConnection_AccessToken = "accesstoken";
	protected static final String kXmlTokenNamedConnection_ExpiryTime = "expirytime";
	
	protected static final String kXmlOAuthV2NamedConnection_Element = "OAUTHV2NAMEDCONNECTION"; // this is an OAuthV2-type named connection
	/**
	 * Token, OAuthV2 and OAuthV1 share the attribute strings "accesstoken" and "expirytime"; they
	 * do not clash because each type lives in its own element.
	 */
	protected static final String kXmlOAuthV2NamedConnection_AccessToken = "accesstoken";
	protected static final String kXmlOAuthV2NamedConnection_RefreshToken = "refreshtoken";
	protected static final String kXmlOAuthV2NamedConnection_ExpiryTime = "expirytime";
	protected static final String kXmlOAuthV2NamedConnection_Nonce = "nonce";
	
	protected static final String kXmlOAuthV1NamedConnection_Element = "OAUTHV1NAMEDCONNECTION"; // this is an OAuthV1-type named connection
	protected static final String kXmlOAuthV1NamedConnection_AccessToken = "accesstoken";
	protected static final String kXmlOAuthV1NamedConnection_AccessTokenSecret = "accesstokensecret";
	
	/**
	 * Empty id and owner mark a connection that has no server identity yet; isShareable starts
	 * false.
	 */
	public FMENamedConnection(String name, String family) {
		this("", "", name, family);
	}
		
	public FMENamedConnection(String id, String owner, String name, String family) {
		this(id, owner, name, family, false);
	}
	
	public FMENamedConnection(String id, String owner, String name, String family, boolean isShareable) {
		this.id = id;
		this.owner = owner;
		this.name = name;
		this.family = family;
		this.isShareable = isShareable;
	}
	
    public FMENamedConnection(Node node) {
		this.id = node.valueOf("@" + kXmlNamedConnection_ID); 
		this.owner = node.valueOf("@" + kXmlNamedConnection_Owner);
		this.name = node.valueOf("@" + kXmlNamedConnection_Name);
		this.family = node.valueOf("@" + kXmlNamedConnection_Family);
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
		// value reads as false.
		this.isShareable = Boolean.valueOf(node.valueOf("@" + kXmlNamedConnection_IsShareable));
    }	
    
	@Override
	public String getOwner() {
		return this.owner;
	}
	
	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	@Override
	public String getID() {
		return this.id;
	}
	
	@Override
	public void setID(String id) {
		this.id = id;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getFamily() {
		return this.family;
	}
	
	@Override
	public void setFamily(String family) {
		this.family = family;
	}

	@Override
	public boolean isShareable() {
		return this.isShareable;
	}
	
	@Override
	public void setIsShareable(boolean isShareable) {
		this.isShareable = isShareable;
	}		

	@Override
	public java.util.UUID getOwnerID() {
		return this.ownerID;
	}

	@Override
	public void setOwnerID(java.util.UUID ownerID) {
		this.ownerID = ownerID;
	}
		
	/**
	 * The result is grouped by type in the order database, basic, token, OAuthV2, OAuthV1, not in
	 * document order. For example, children BASIC, DB, BASIC come back as DB, BASIC, BASIC. Only
	 * direct children are read, and children with other names are skipped.
	 */
	public static List<IFMENamedConnection> getNamedConnectionsFromNode(IFMEServerChannel channel, Node namedConnectionsNode) {
		List<IFMENamedConnection> namedConnections = new ArrayList<IFMENamedConnection>();
		
		List<Node> nodes = namedConnectionsNode.selectNodes("." + '/' + kXmlDatabaseNamedConnection_Element);
		for (Node node : nodes) {
			IFMEDatabaseConnection namedConnection = new FMEDatabaseConnection(node);
			namedConnections.add(namedConnection); 
		}
		
		nodes = namedConnectionsNode.selectNodes("." + '/' + kXmlBasicNamedConnection_Element);
		for (Node node : nodes) {
			IFMEBasicConnection namedConnection = new FMEBasicConnection(channel, node);
			namedConnections.add(namedConnection); 
		}
		
		nodes = namedConnectionsNode.selectNodes("." + '/' + kXmlTokenNamedConnection_Element);
		for (Node node : nodes) {
			IFMETokenConnection namedConnection = new FMETokenConnection(channel, node);
			namedConnections.add(namedConnection); 
		}
		
		nodes = namedConnectionsNode.selectNodes("." + '/' + kXmlOAuthV2NamedConnection_Element);
		for (Node node : nodes) {
			IFMEOAuthV2Connection namedConnection = new FMEOAuthV2Connection(channel, node);
			namedConnections.add(namedConnection); 
		}
		
		nodes = namedConnectionsNode.selectNodes("." + '/' + kXmlOAuthV1NamedConnection_Element);
		for (Node node : nodes) {
			IFMEOAuthV1Connection namedConnection = new FMEOAuthV1Connection(channel, node);
			namedConnections.add(namedConnection); 
		}
		
		return namedConnections;
	}
	
	/**
	 * If a node holds children of several types, only the first type in this order is returned;
	 * null when none of the five is present.
	 */
	public static IFMENamedConnection getNamedConnectionFromNode(IFMEServerChannel channel, Node namedConnectionNode) {
		IFMENamedConnection namedConnection = FMEDatabaseConnection.getFromNode(namedConnectionNode); // check if it's a database-type named connection
		if (namedConnection != null) {
			return namedConnection;
		}
		namedConnection = FMEBasicConnection.getFromNode(channel, namedConnectionNode); // check if it's a basic-type named connection
		if (namedConnection != null) {
			return namedConnection;
		}
		namedConnection = FMETokenConnection.getFromNode(channel, namedConnectionNode); // check if it's a token-type named connection
		if (namedConnection != null) {
			return namedConnection;
		}
		namedConnection = FMEOAuthV2Connection.getFromNode(channel, namedConnectionNode); // check if it's an OAuthV2-type named connection
		if (namedConnection != null) {
			return namedConnection;
		}
		namedConnection = FMEOAuthV1Connection.getFromNode(channel, namedConnectionNode); // check if it's an OAuthV1-type named connection
		if (namedConnection != null) {
			return namedConnection;
		}
		return null;
	}
	
	/**
	 * The first matching interface decides the element, so an object that implements two of them
	 * is written once, as the earlier type. An object that implements none adds nothing. The
	 * return value is root, not the new child.
	 */
	static Element addElement(IFMENamedConnection namedConnection, Element root) {
		// expect a valid named connection
		if (namedConnection instanceof IFMEDatabaseConnection) {
			FMEDatabaseConnection.addElement((IFMEDatabaseConnection)namedConnection, root);
		}
		else if (namedConnection instanceof IFMEBasicConnection) {
			FMEBasicConnection.addElement((IFMEBasicConnection)namedConnection, root);
		}
		else if (namedConnection instanceof IFMETokenConnection) {
			FMETokenConnection.addElement((IFMETokenConnection)namedConnection, root);
		}
		else if (namedConnection instanceof IFMEOAuthV2Connection) {
			FMEOAuthV2Connection.addElement((IFMEOAuthV2Connection)namedConnection, root);
		}
		else if (namedConnection instanceof IFMEOAuthV1Connection) {
			FMEOAuthV1Connection.addElement((IFMEOAuthV1Connection)namedConnection, root);
		}
		return root;
	}
	
    public static String mapToString(Map<String,String> nameVals) {
    	return mapToBase64EncodedString(nameVals);
    }
    
    public static LinkedHashMap<String,String> stringToMap(String nameVals) {
    	return base64EncodedStringToMap(nameVals);
    }
	
	/**
	 * Converts a Map<String,String> into a single base64 encoded String.
	 */
	public static String mapToBase64EncodedString(Map<String,String> mapVal) {
		FMEServerMessage.FMERepeatedTuple.Builder builder = FMEServerMessage.FMERepeatedTuple.newBuilder();
		if (mapVal != null) {
			for (Map.Entry<String, String> entry : mapVal.entrySet()) {
			    String key = entry.getKey();
			    String val = entry.getValue();
			    FMEServerMessage.FMETuple.Builder tuple = FMEServerMessage.FMETuple.newBuilder();
			    tuple.setName(key);
			    tuple.setVal(val);
			    builder.addTuples(tuple.build());
			}						
		}

		byte[] bytes = builder.build().toByteArray();
		byte[] encoded = Base64.encodeBase64(bytes);
		return new String(encoded);
	}
	
	/**
	 * Converts a base64 encoded String into a Map<String,String>.
	 */
	public static LinkedHashMap<String,String> base64EncodedStringToMap(String base64Str) {
		LinkedHashMap<String,String> mapVal = new LinkedHashMap<String,String>();
		if (base64Str == null) {
			return mapVal; // return an empty map.
		}
		byte [] decoded = Base64.decodeBase64(base64Str.getBytes());

		FMEServerMessage.FMERepeatedTuple.Builder builder = FMEServerMessage.FMERepeatedTuple.newBuilder();
		try {
			builder.mergeFrom(decoded);
		} catch (InvalidProtocolBufferException e) {
			// something wrong. return an empty map.
			return mapVal;
		}
		FMEServerMessage.FMERepeatedTuple repeatedTuple = builder.build();			
		List<FMEServerMessage.FMETuple> tuples = repeatedTuple.getTuplesList();			
		for (FMEServerMessage.FMETuple tuple : tuples) {
			mapVal.put(tuple.getName(), tuple.getVal());
		}
		return mapVal;
	}
	
	/**
	 * Writes a map as a child element of the given name, one ENTRY child per pair (key in the
	 * "name" attribute, value as text). A null map writes nothing.
	 */
	public static void encodeMapTo(Element root, String name, Map<String,String> mapVal) {
		if (mapVal == null) {
			return;
		}
		// An empty map still writes an empty element, which decodeMapFrom reads as an empty map,
		// not null.
		Element elem = root.addElement(name);
		for (Map.Entry<String, String> entry : mapVal.entrySet()) {
			elem.addElement("ENTRY").addAttribute("name", entry.getKey()).setText(entry.getValue());
		}
	}

	/**
	 * Reads a map written by encodeMapTo; null when the node has no child of that name.
	 */
	public static LinkedHashMap<String,String> decodeMapFrom(Element node, String name) {
		// Only the first child with this name is read.
		Element elem = node.element(name);
		if (elem == null) {
			return null;
		}
		LinkedHashMap<String,String> mapVal = new LinkedHashMap<String,String>();
		for (Element entry : elem.elements("ENTRY")) {
			// An ENTRY without a name attribute gives a null key, and a repeated name keeps its
			// last text.
			mapVal.put(entry.attributeValue("name"), entry.getText());
		}
		return mapVal;
	}

    /**
     * Goes through the static dispatcher, so the element written depends on which connection
     * interface this object implements.
     */
    @Override
	public void encodeTo(Element root) {
    	addElement(this, root);
    }
}
