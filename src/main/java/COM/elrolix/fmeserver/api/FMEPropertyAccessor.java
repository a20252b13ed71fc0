package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The FMEPropertyAccessor class holds custom properties, grouped by
 * category.
 * 
 * @see	IFMEPropertyAccessor
 */
public class FMEPropertyAccessor implements IFMEPropertyAccessor, IFMEServerMessageConstants{
	/**
	 * Outer key is the category and inner key is the property name. An inner map is created on the
	 * first set for its category, and removing a category's last property leaves that category
	 * present but empty.
	 */
	private Map<String, Map<String, IFMEProperty>> props_ = new HashMap<String, Map<String, IFMEProperty>>();

	public FMEPropertyAccessor() {
		super();
	}

	/**
	 * Returns a list of human-readable Strings that represent the names
	 * of all defined property categories in the PropertyAccessor.
	 */
	public ArrayList<String> getAllPropertyCategories()
	{
		// Returns a new list, so callers may change it without affecting the stored categories.
		// The order follows the HashMap and is not defined.
		return new ArrayList<String>(props_.keySet());
	}

	/**
	 * Returns a list of human-readable Strings that represent the names
	 * of all defined properties in the given property category of the 
	 * PropertyAccessor.
	 * 
	 * @param	propertyCategory	The category of interest.
	 */
	public ArrayList<String> getAllPropertyNames(String propertyCategory)
	{
		ArrayList<String> propNames = new ArrayList<String>();
		if (propertyCategory == null)
			return propNames;
		
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		if (props == null)
			return propNames;
		
		// Names come from the property objects rather than the map keys. setProperty(IFMEProperty)
		// keys by getName(), so the two match. The order is not defined.
		for (IFMEProperty prop : props.values())
			propNames.add(prop.getName());
		
		return propNames;
	}

	/**
	 * Returns a list of the names and values of all of the defined properties
	 * in the given property category of the PropertyAccessor. The names and
	 * values are presented in the list as a sequence of alternating names and
	 * values. (i.e NAME,VALUE,NAME,VALUE,NAME,..).
	 * 
	 * @param	propertyCategory	The category of interest.
	 */
	public ArrayList<String> getAllProperties(String propertyCategory)
	{
		ArrayList<String> allprops = new ArrayList<String>();
		if (propertyCategory == null)
			return allprops;
		
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		if (props == null)
			return allprops;
		
		// Each entry adds a name and then its value, so even indexes hold names and the next odd
		// index holds the value. For example, two properties give a list of four strings. The pair
		// order is not defined.
		for (Map.Entry<String, IFMEProperty> entry : props.entrySet())
		{
			String propName = entry.getKey();
			IFMEProperty prop = entry.getValue();
			
			allprops.add(propName);
			allprops.add(prop.getValue());
		}
		
		return allprops;
	}

	/**
	 * Returns the value of a property belonging to a given category.
	 * If no value has been set or the value is not defined for this
	 * particular item, an empty string is returned.
	 * 
	 * @param	propertyCategory	The category of the desired property.
	 * @param	propName 			The human-readable name of the desired
	 *								property.
	 */
	public String getProperty(String propertyCategory, String propName)
	{	
		// A null argument, an unknown category and an unknown name all go through
		// prettyUpString(null), so the caller cannot tell any of these apart from a property whose
		// value is null.
		if ((propertyCategory == null) || (propName == null))
			return FMEServerUtils.prettyUpString(null);

		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		if (props == null)
			return FMEServerUtils.prettyUpString(null);
		
		IFMEProperty prop = props.get(propName);
		if (prop == null)
			return FMEServerUtils.prettyUpString(null);
			
		return FMEServerUtils.prettyUpString(prop.getValue());
	}

	/**
	 * Tells whether the property is set in the category, even to an empty value.
	 */
	public boolean hasProperty(String propertyCategory, String propName)
	{
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		return props != null && props.containsKey(propName);
	}

	/**
	 * Sets the value of a property belonging to a given category. If
	 * the property category does not already exist, it is created.
	 * If the property name has already been defined, the property is replaced.
	 * 
	 * @param	propertyCategory	The category of the property to which the
	 *								value is to be assigned.
	 * @param	propName			The human-readable name of the property
	 *								to which the value is to be assigned.
	 * @param	propValue			The human-readable value to be assigned.
	 */
	public void setProperty(String propertyCategory, String propName,
		String propValue)
	{
		// A null in any argument is silently ignored, so this cannot store a null value. Use
		// removeProperty to drop a property.
		if ((propertyCategory == null) || (propName == null) || 
			(propValue == null))
			return;
		
		setProperty(new FMEProperty(propertyCategory, propName, propValue,
			null));
	}

	/* for internal use only */
	public void setProperty(IFMEProperty property)
	{
		if (property == null)
			return;
			
		String propertyCategory = property.getCategory();
		if (propertyCategory == null)
			return;
			
		// A property with the same category and name replaces the earlier one. The put into props_
		// is only needed when the inner map is new, and it is harmless otherwise.
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		if (props == null)
			props = new HashMap<String, IFMEProperty>();
			
		props.put(property.getName(), property);
		
		props_.put(propertyCategory, props);
	}

	/**
	 * Removes the given property from the set of properties associated with
	 * the PropertyAccessor.
	 * 
	 * @param	propertyCategory	The category to which the property is
	 *								assigned.
	 * @param	propName			The human-readable name of the property
	 *								to be removed.
	 */
	public boolean removeProperty(String propertyCategory, String propName)
	{
		if ((propertyCategory == null) || (propName == null))
			return false;
		
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		// True only when a property was actually removed. The category remains even if it is now
		// empty.
		return (props != null && props.remove(propName) != null);
		
	}

	/**
	 * Removes the given property category from the set of property categories
	 * associated with the PropertyAccessor.
	 * 
	 * @param	propertyCategory	The human-readable name of the property
	 *								category to be removed.
	 */
	public boolean removePropertyCategory(String propertyCategory)
	{
		// False for a null category or one that is not present.
		return ((propertyCategory != null) && 
				(props_.remove(propertyCategory) != null));
	}

	/* used by the getPropertyAccessorFromNode method */
	@SuppressWarnings("unchecked")
	public void setProperty(Node node)
	{
		// XPath valueOf yields an empty string for a missing attribute, so an element without a
		// category is stored under "" rather than being skipped.
		String category = node.valueOf("@category");
		String name = node.valueOf("@name");
		// The property value and the attribute values are wwjd-decoded to match wwjdEncode in
		// addElement. The category, the name and the attribute names are used exactly as read.
		String value = WWJDParser.wwjdDecode(node.valueOf("@value"));
		
		List<?> attribNodes = node.selectNodes("./ATTRIBUTE");
		IFMEProperty prop = new FMEProperty(category, name, value, null);

		for (Object attribObject : attribNodes)
		{
			Node attribNode = (Node) attribObject;
			
			String attribName = attribNode.valueOf("@name");
			String attribValue = WWJDParser.wwjdDecode(attribNode
				.valueOf("@value"));
		
			prop.setAttribute(attribName, attribValue);
		}
		
		// Goes through the shared setter, so a later PROPERTY with the same category and name
		// replaces an earlier one.
		setProperty(prop);
	}
	
	/**
	 * This method is used to obtain a list of every property object
	 * (IFMEProperty) associated with the given category. 
	 * 
	 * @param	propertyCategory	The category that the target property
	 *								objects belong to. If null, an empty list
	 *								is returned.
	 */
	public ArrayList<IFMEProperty> getAllPropertyObjects(String
		propertyCategory)
	{
		ArrayList<IFMEProperty> propObjects = new ArrayList<IFMEProperty>();
		
		if (propertyCategory == null)
			return propObjects;
			
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		if (props == null)
			return propObjects;
		
		// The list is new, but it holds the stored property objects themselves. Changes made to
		// them are seen by this accessor.
		propObjects.addAll(props.values());
			
		return propObjects;
	}

	/**
	 * Returns a list of every property object in every category.
	 */
	public ArrayList<IFMEProperty> getAllPropertyObjects()
	{
		ArrayList<IFMEProperty> propObjects = new ArrayList<IFMEProperty>();
		for (Map<String, IFMEProperty> props : props_.values())
			propObjects.addAll(props.values());
		return propObjects;
	}

	/**
	 * Returns an IFMEProperty object representing the property associated
	 * with the category and property name specified.
	 * 
	 * @param	propertyCategory	The category of the required property
	 *								object. If null, null is returned.
	 * @param	propertyName		The name of the required property
	 *								object. If null, null is returned.
	 */
	public IFMEProperty getPropertyObject(String propertyCategory, String
		propertyName)
	{
		if ((propertyCategory == null) || (propertyName == null) )
			return null;
		
		Map<String, IFMEProperty> props = props_.get(propertyCategory);
		if (props == null)
			return null;

		return props.get(propertyName);
	}
	
	@SuppressWarnings("unchecked")
	public static IFMEPropertyAccessor getPropertyAccessorFromNode
		(Node propmgrNode)
	{
		FMEPropertyAccessor propMgr = new FMEPropertyAccessor();
		// Only direct PROPERTY children are read. The result is never null and is empty when there
		// are none.
		List<?> nodes = propmgrNode.selectNodes("./PROPERTY");
		for (Object nodeObject : nodes)
		{
			Node node = (Node) nodeObject;
			propMgr.setProperty(node);		
		}
		return propMgr;
	}
	
	/**
	 * Writes one PROPERTY element. Only the value is wwjd-encoded, which is what setProperty(Node)
	 * decodes.
	 */
	static Element addElement(IFMEProperty property, Element root)
	{
		Element elem = root.addElement("PROPERTY");
		elem.addAttribute("category", property.getCategory());
		elem.addAttribute("name", property.getName());
		elem.addAttribute("value", WWJDParser.wwjdEncode(property.getValue()));
	
		// Hashtable rejects null keys and values, so a null attribute value throws
		// NullPointerException here.
		Hashtable<String, String> attribs = new Hashtable<String, String>();
		
		ArrayList<String> attribNames =	property.getAllAttributeNames();
		for (String propName: attribNames)
		{
			String propValue = property.getAttribute(propName);
			attribs.put(propName, propValue);
		}

		FMEProperty.addElement(attribs, elem);
	
		return elem;
	}
	
	/**
	 * All properties are written directly under root, and the category is kept as an attribute.
	 * Reading the same root with getPropertyAccessorFromNode therefore rebuilds the groups.
	 * Returns root itself.
	 */
	public static Element addElement(IFMEPropertyAccessor propertyAccessor,
		Element root)
	{
		ArrayList<String> categories = propertyAccessor
			.getAllPropertyCategories();
		
		for (String category: categories)
		{
			ArrayList<IFMEProperty> props = propertyAccessor
				.getAllPropertyObjects(category);
			
			for (IFMEProperty prop : props)
				addElement(prop, root);
		}
	
		return root;
	}

	public void encodeTo(Element root)
	{
		addElement(this, root);
	}
}
