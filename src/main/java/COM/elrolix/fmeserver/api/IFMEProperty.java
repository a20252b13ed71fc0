package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Map;

/**
 * A named property in a category, with a value and optional named attributes.
 */
public interface IFMEProperty
{
	public String getCategory();
	public String getName();
	public String getValue();
	public String getAttribute(String attributeName);
	public ArrayList<String> getAllAttributeNames();
	public Map<String, String> getAllAttributes();
	public void setCategory(String propertyCategory);
	public void setName(String propertyName);
	public void setValue(String propertyValue);
	public void setAttribute(String attributeName, String attributeValue);
	public boolean removeAttribute(String attributeName);
}
