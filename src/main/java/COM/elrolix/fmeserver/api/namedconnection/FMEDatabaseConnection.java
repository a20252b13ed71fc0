/*
 * Models a database named connection whose settings are a map of names to values. The map is
 * stored in XML as one attribute, holding the base64 protobuf string made by
 * FMENamedConnection.mapToString, and the Node constructor turns it back with stringToMap.
 * getFromNode finds a DBNAMEDCONNECTION child and builds the object from it.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEDatabaseConnection extends FMENamedConnection implements IFMEDatabaseConnection, IFMEServerMessageConstants {
	
	/**
	 * The map passed in is kept as given and handed out by getNameValues, so changes made through
	 * either side show here.
	 */
	private Map<String,String>	nameVals;
		
	public FMEDatabaseConnection(String id, String owner, String name, String family, Map<String,String> nameVals) {
		super(id, owner, name, family);
		this.nameVals = nameVals;
	}
	
	public FMEDatabaseConnection(String name, String family, Map<String,String> nameVals) {
		super(name, family);
		this.nameVals = nameVals;
	}
	    
    public FMEDatabaseConnection(Node node) {
    	super(node);
		// A missing attribute decodes to an empty map, not null, and so does a value that is not a
		// valid encoded tuple list.
		this.nameVals = FMENamedConnection.stringToMap(node.valueOf("@" + kXmlDatabaseNamedConnection_NameVals));
    }	
    
    @Override
    public Map<String,String> getNameValues() {
		return this.nameVals;
	}
    
	static Element addElement(IFMEDatabaseConnection databaseConnection, Element root) {
		Element elem = root.addElement(kXmlDatabaseNamedConnection_Element);
		elem.addAttribute(kXmlNamedConnection_ID, databaseConnection.getID());
		elem.addAttribute(kXmlNamedConnection_Owner, databaseConnection.getOwner());
		elem.addAttribute(kXmlNamedConnection_Name, databaseConnection.getName());
		elem.addAttribute(kXmlNamedConnection_Family, databaseConnection.getFamily());
		elem.addAttribute(kXmlNamedConnection_IsShareable, String.valueOf(databaseConnection.isShareable()));
		// A null map is written the same as an empty one, so after a round trip the map is empty
		// rather than null.
		elem.addAttribute(kXmlDatabaseNamedConnection_NameVals, FMENamedConnection.mapToString(databaseConnection.getNameValues()));
		return elem;
	}
	
	public static IFMEDatabaseConnection getFromNode(Node dbNamedConnectionNode) {
		IFMEDatabaseConnection dbNamedConnection = null; //null means no such element
		// Only a direct child is matched; null is returned when none is found.
		Node node = dbNamedConnectionNode.selectSingleNode("." + '/' + kXmlDatabaseNamedConnection_Element);
		if (node != null) {
			dbNamedConnection = new FMEDatabaseConnection(node);
		}
		return dbNamedConnection;
	}
}
