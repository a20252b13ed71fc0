package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Provides the category, name and value of an FME Server property.
 */
public class FMEProperty implements IFMEProperty, IFMEServerMessageConstants {
    /**
     * The category of the property.
     */
    private String category_ = null;
    /**
     * The name of the property.
     */
    private String name_ = null;
    /**
     * The value of the property.
     */
    private String value_ = null;
    /**
     * The attributes of the property.
     */
    private Hashtable<String, String> attributes_ = new Hashtable<String, String>();

    /****************************************************************************
     * Constructor for the FMEProperty object.
     *
     * @param category The category of the property.
     * @param name The name of the property.
     * @param value The value of the property.
     * @param xmlAttribs The attributes of the property in XML format.
     ***************************************************************************/
    public FMEProperty(String category, String name, String value, String xmlAttribs) {
        category_ = category;
        name_ = name;
        value_ = value;

        // This replaces the empty table from the field initializer. Null, empty or unparsable XML
        // leaves the property with no attributes.
        attributes_ = decodeXMLAsAttribs(xmlAttribs);
    }

    /**
     * Adds an ATTRIBUTE element to the root for each of the given attributes.
     */
    static Element addElement(Hashtable<String, String> propertyAttributes, Element root) {
    	// Hashtable key order is unspecified, so the ATTRIBUTE elements come out in no fixed
    	// order. root itself is returned, not a new element.
    	Enumeration<String> e =  propertyAttributes.keys();
    	while(e.hasMoreElements()) {
    		String attribName = e.nextElement();
    		String attribValue = propertyAttributes.get(attribName);
    		addElement(attribName, attribValue, root);
    	}
    	
    	return root;
    }
    
    /**
     * Adds a single ATTRIBUTE element with a WWJD encoded value to the root.
     */
    static Element addElement(String attribName, String attribValue, Element root) {
    	Element elem = root.addElement("ATTRIBUTE");
    	elem.addAttribute("name", attribName);
    	// Values are WWJD encoded here and decoded in decodeXMLAsAttribs, so the two must stay
    	// paired for values to survive a round trip.
    	elem.addAttribute("value", WWJDParser.wwjdEncode(attribValue));
    	
    	return elem;
    }
    
    /**
     * Encodes the attributes as an ATTRIBUTES XML document with WWJD encoded values.
     */
    public static String encodeAttribsAsXML(Map<String, String> attribs) {
        Document xmlDoc = DocumentHelper.createDocument();
        Element root = xmlDoc.addElement("ATTRIBUTES");
    	
    	// Elements follow the map's own iteration order.
    	for (Map.Entry<String, String> entry : attribs.entrySet()) {
    		Element elem = root.addElement("ATTRIBUTE");
    		
    		elem.addAttribute("name", entry.getKey());
    		elem.addAttribute("value", WWJDParser.wwjdEncode(entry.getValue()));
		}

    	return xmlDoc.asXML();
    }
    
    /**
     * Decodes an ATTRIBUTES XML document into a table of attributes. Unparsable
     * XML yields an empty table.
     */
    public static Hashtable<String, String> decodeXMLAsAttribs(String attribsXML) {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        
        if (attribsXML != null && attribsXML.length() != 0) { 
        	Document xmlDoc = null;
        	try
        	{
        		SAXReader reader = new SAXReader();
        		// With this feature on, the parser rejects any document that has a DOCTYPE
        		// declaration. Such input ends up in the catch and yields an empty table.
        		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        		xmlDoc = reader.read(new StringReader(attribsXML));
        		// The document's root element must be ATTRIBUTES. Any other root gives an empty
        		// table without an error.
        		Node attribsNode = xmlDoc.selectSingleNode("./ATTRIBUTES");
        		if (attribsNode != null)
        		{
        			List<?> attribNodes = attribsNode.selectNodes("./ATTRIBUTE");
        			Iterator<?> iter = attribNodes.iterator();
        			while (iter.hasNext()) {
        				Node attribNode = (Node) iter.next();
        				String attribName = attribNode.valueOf("@name");
        				// A missing attribute reads as an empty string, so put never gets null
        				// here. When a name repeats, the later value replaces the earlier one.
        				String attribValue = WWJDParser.wwjdDecode(attribNode.valueOf("@value"));
        				attributes.put(attribName, attribValue);
        			}
        		}
        	} catch (DocumentException | SAXException e) {
        		// Both checked exceptions come from setting the feature or reading, before any
        		// entry is added, so the table returned here is always empty.
        		return attributes;
        	}
        }

        return attributes;
    }

    /****************************************************************************
     * Retrieves the category string of this object.
     *
     * @return The category string of this object.
     ***************************************************************************/
    @Override
    public String getCategory() {
        return FMEServerUtils.prettyUpString(category_);
    }

    /****************************************************************************
     * Retrieves the name string of this object.
     *
     * @return The name string of this object.
     ***************************************************************************/
    @Override
    public String getName() {
        return FMEServerUtils.prettyUpString(name_);
    }

    /****************************************************************************
     * Retrieves the value string of this object.
     *
     * @return The value string of this object.
     ***************************************************************************/
    @Override
    public String getValue() {
        return FMEServerUtils.prettyUpString(value_);
    }

    /****************************************************************************
     * Retrieves the attribute for the given attribute name.
     *
     * @param attributeName The name of the attribute.
     * @return The value of the attribute.
     ***************************************************************************/
    @Override
    public String getAttribute(String attributeName) {
        return FMEServerUtils.prettyUpString(attributes_.get(attributeName));
    }

    /****************************************************************************
     * Retrieves a copy of all attributes of this object, by attribute name.
     ***************************************************************************/
    @Override
    public Map<String, String> getAllAttributes() {
        return new HashMap<String, String>(attributes_);
    }

    /****************************************************************************
     * Retrieves the all attribute names for this object.
     *
     * @return The names of all attributes.
     ***************************************************************************/
    @Override
    public ArrayList<String> getAllAttributeNames() {
        ArrayList<String> attributeNames = new ArrayList<String>();
        // The order follows the Hashtable's enumeration and is not fixed.
        Enumeration<String> e =  attributes_.keys();

        while(e.hasMoreElements()) {
            String attributeName = e.nextElement();
            attributeNames.add(attributeName);
        }

        return attributeNames;
    }

    /****************************************************************************
     * Sets the category string of this object.
     *
     * @param propertyCategory The property category to set.
     ***************************************************************************/
	@Override
	public void setCategory(String propertyCategory) {
		this.category_ = propertyCategory;
	}

    /****************************************************************************
     * Sets the name string of this object.
     *
     * @param propertyName The property name to set.
     ***************************************************************************/
	@Override
	public void setName(String propertyName) {
		this.name_ = propertyName;
	}

    /****************************************************************************
     * Sets the value string of this object.
     *
     * @param propertyValue The property value to set.
     ***************************************************************************/
	@Override
	public void setValue(String propertyValue) {
		this.value_ = propertyValue;
	}

    /****************************************************************************
     * Sets an attribute for this property. If the attribute already exists, then the value
     * is replaced.
     *
     * @param attributeName The name of the attribute to set.
     * @param attributeValue The value of the attribute to set.
     ***************************************************************************/
    @Override
    public void setAttribute(String attributeName, String attributeValue) {
		// Hashtable rejects null names and values, so passing either throws NullPointerException.
		attributes_.put(attributeName, attributeValue);
    }

    /****************************************************************************
     * Removes an attribute from this property. If the attribute is already removed,
     * then false is returned.
     *
     * @param attributeName The name of the attribute to remove.
     * @return True if the attribute was removed, false otherwise.
     ***************************************************************************/
    @Override
    public boolean removeAttribute(String attributeName) {
    	// A Hashtable cannot hold null values, so null here means the name was not present.
    	String previous = attributes_.remove(attributeName);
    	if (previous == null) {
    		return false;
    	}
    	
    	return true;
    }
}
