/*
 * Properties are keyed first by category and then by name, and each can be read as a plain string
 * value or as an IFMEProperty object that also carries attributes. The single default method is
 * built only on getAllPropertyObjects, so implementers supply the abstract methods and inherit it.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to custom properties, grouped by category.
 */
public interface IFMEPropertyAccessor extends IEncodable
{
	public ArrayList<String> getAllPropertyCategories();
	public ArrayList<String> getAllPropertyNames(String propertyCategory);
	public ArrayList<String> getAllProperties(String propertyCategory);
	public String getProperty(String propertyCategory, String propName);
	public boolean hasProperty(String propertyCategory, String propName);
	public void setProperty(String propertyCategory, String propName, String propValue);
	public void setProperty(IFMEProperty property);
	public boolean removeProperty(String propertyCategory, String propName);
	public boolean removePropertyCategory(String propertyCategory);
	public ArrayList<IFMEProperty> getAllPropertyObjects(String propertyCategory);
	public ArrayList<IFMEProperty> getAllPropertyObjects();
	public IFMEProperty getPropertyObject(String propertyCategory, String propertyName);

	/** The properties of one category as name to value; empty if the category is absent. */
	public default Map<String, String> getAllPropertiesAsMap(String propertyCategory)
	{
		// A new map on each call, so changing it leaves the accessor untouched.
		Map<String, String> map = new HashMap<String, String>();
		// A later property with the same name replaces the earlier one, because HashMap.put
		// overwrites the existing entry.
		for (IFMEProperty property : getAllPropertyObjects(propertyCategory))
			map.put(property.getName(), property.getValue());
		return map;
	}
}
