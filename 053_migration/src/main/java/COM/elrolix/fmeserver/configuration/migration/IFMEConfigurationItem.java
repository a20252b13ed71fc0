package COM.elrolix.fmeserver.configuration.migration;

import java.util.List;

/**
 * Represents one configuration item to be archived.
 *
 */
public interface IFMEConfigurationItem extends IFMEConfigurationItemParent {
	
	/**
	 * Get the name of the item.
	 * @return The the name of the item.
	 */
	String getName();

	/**
	 * Set the name of the item.
	 * @param name The name.
	 */
	void setName(String name);

	/**
	 * Get the type of the item.
	 * @return The the type of the item.
	 */
	String getType();

	/**
	 * Get the parent of this item.
	 * @return The parent of this item.
	 */
	IFMEConfigurationItemParent getParent();

	/**
	 * Get all item dependencies of this item.
	 * These define the relationship between this item and any others.
	 * 
	 * @return A list of all item dependencies.
	 */
	List<IFMEConfigurationItemDependency> getDependencies();
	
	/**
	 * Get this items internal identifier otherwise referred to as a URI.
	 * @return The URI of this item.
	 */
	String getURI();


    /**
     * Get this item internationalized resource identifier.
     * @return The IRI of this item.
     */
    String getIRI();

	/**
	 * Add a resource file to the item.
	 * @param file The file.
	 */
	void addFile(IFMEConfigurationItemFile file);
	
	/**
	 * Add a list of files to the item.
	 * @param file The files.
	 */
	void addFiles(List<IFMEConfigurationItemFile> file);

	/**
	 * Get all files added to this item.
	 * @return All files in the item.
	 */
	List<IFMEConfigurationItemFile> getFiles();

	/**
	 * Get all files matching the type added to this item.
	 * @param fileType The type expected from the files.
	 * @return All files in the item.
	 */
	List<IFMEConfigurationItemFile> getFiles(String fileType);

	/**
	 * Get all file types from this item.
	 * @return All file types in the item.
	 */
	List<String> getFilesTypes();

	/**
	 * Get the first file from this item that matches the file type and name.
	 * @param fileType The file type which is the string returned by <i>IFMEConfigurationItemFile.getType()</i>.
	 * @param name The file name to look for.
	 * @return The first file that matches otherwise null.
	 */
	IFMEConfigurationItemFile getFile(String fileType, String name);

	/**
	 * Get the first file from this item that matches that file type.
	 * @param fileType The file type which is the string returned by <i>IFMEConfigurationItemFile.getType()</i>.
	 * @return The first file that matches otherwise null.
	 */
	IFMEConfigurationItemFile getFirstFile(String fileType);
	
	/**
	 * Get the configuration item file from this item that matches the URI.
	 * @param uri The URI to look for.
	 * @return The item if it is found otherwise null.
	 */
	IFMEConfigurationItemFile getFileFromURI(String uri);

	/**
	 * Get all attributes in this item.
	 * @return A list of <i>IFMEConfigurationItemAttribute</i>.
	 */
	List<IFMEConfigurationItemAttribute> getAttributes();
	
	/**
	 * Get the attribute with the following name or null if it does not exist.
	 * @param name The name of the attribute to look for.
	 * @return The first attribute that matches the name or null.
	 */
	IFMEConfigurationItemAttribute getAttribute(String name);

	/**
	 * Set an integer attribute in this item.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 */
	void setIntAttribute(String name, Integer value);
	
	/**
	 * Gets the integer attribute with the following name from this item.
	 * @param name The attribute name.
	 * @return The value or null if the item is not found or it isn't an attribute.
	 */
	Integer getIntAttribute(String name);
	
	/**
	 * Set a long attribute in this item.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 */
	void setLongAttribute(String name, Long value);
	
	/**
	 * Gets the long attribute with the following name from this item.
	 * @param name The attribute name.
	 * @return The value or null if the item is not found or it isn't an attribute.
	 */
	Long getLongAttribute(String name);
	
	/**
	 * Set a boolean attribute in this item.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 */
	void setBooleanAttribute(String name, Boolean value);
	
	/**
	 * Gets the boolean attribute with the following name from this item.
	 * @param name The attribute name.
	 * @return The value or null if the item is not found or it isn't an attribute.
	 */
	Boolean getBooleanAttribute(String name);

	/**
	 * Set a float attribute in this item.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 */
	void setFloatAttribute(String name, Float value);

	/**
	 * Gets the float attribute with the following name from this item.
	 * @param name The attribute name.
	 * @return The value or null if the item is not found or it isn't an attribute.
	 */
	Float getFloatAttribute(String name);

	/**
	 * Set a string attribute in this item.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 */
	void setStringAttribute(String name, String value);

	/**
	 * Gets the string attribute with the following name from this item.
	 * @param name The attribute name.
	 * @return The value or null if the item is not found or it isn't an attribute.
	 */
	String getStringAttribute(String name);
	
	/**
	 * Set a string list attribute in this item.
	 * @param name The name of the attribute.
	 * @param values A list of string values.
	 */
	void setStringListAttribute(String name, List<String> values);

	/**
	 * Gets the string list attribute with the following name from this item.
	 * @param name The attribute name.
	 * @return The string list value or null if the item is not found or it isn't an attribute.
	 */
	List<String> getStringListAttribute(String name);
	
	/**
	 * Remove an attribute by its key name.
	 * @param name The name of the attribute to remove.
	 */
	void removeAttribute(String name);
}
