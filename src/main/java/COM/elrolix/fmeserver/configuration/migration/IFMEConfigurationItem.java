package COM.elrolix.fmeserver.configuration.migration;

import java.util.List;
import java.util.UUID;

/**
 * 
 * Interface to access general information on configuration items.
 *
 */
public interface IFMEConfigurationItem extends IFMEConfigurationItemParent {

    /**
     * Returns the name of an item.
     * @return the name.
     */
    public String getName();

    /**
     * Renames the item with a given name.
     * @param name the new name.
     */
    public void setName(String name);

    /**
     * Renames the item with a given name.
     * @param name the new name.
     */
    public void setName(UUID name);

    /**
     * Returns an item's type.
     * @return the item type.
     */
    public String getType();

    /**
     * Returns an item's corresponding parent or null if it has none.
     * @return the item's parent.
     */
    public IFMEConfigurationItemParent getParent();

    /**
     * Returns a list of IFMEConfigurationItemDependency objects. Returns an empty list when the item has no
     * dependencies.
     * @return list of dependencies for the item.
     */
    public List<IFMEConfigurationItemDependency> getDependencies();

    /**
     * Returns the absolute URI of the item. This value is similar to the URI of this item relative to the '/' export root. A
     * trailing '/' is not included.
     * @return the absolute URI.
     */
    public String getURI();

    /**
     * Returns the absolute IRI of the item. This value is similar to the IRI of this item relative to the '/' export root. A
     * trailing '/' is not included.
     * @return the absolute IRI.
     */
    public String getIRI();

    /**
    * Add a file to the Item
    * @param file file to be added
    */
    public void addFile(IFMEConfigurationItemFile file);

    /**
     * Add a list of files to the Item
     * @param files list of files to be added
     */
    public void addFiles(List<IFMEConfigurationItemFile> files);

    /**
     * Returns the list of all the files for this Item
     * @return full list of files
     */
    public List<IFMEConfigurationItemFile> getFiles();

    /**
     * Returns the list of files of the specific file type for this Item
     * @param type file type
     * @return file list
     */
    public List<IFMEConfigurationItemFile> getFiles(String type);

    /**
     * Returns a list of the different file types for this Item
     * @return list of file types
     */
    public List<String> getFilesTypes();

    /**
     * Returns the item file with the corresponding type and name
     * @param type type
     * @param name name
     * @return itemFile found or null
     */
    public IFMEConfigurationItemFile getFile(String type, String name);

    /**
     * Returns the first file in the list
     * @param type file type
     * @return file
     */
    public IFMEConfigurationItemFile getFirstFile(String type);

    /**
    * Returns the file from the specified URI. The URI can be also the path relative to the current item
    * @param uri URI of the file
    * @return file
    */
    public IFMEConfigurationItemFile getFileFromURI(String uri);

    /**
     * Add a directory to the Item
     * @param dir directory to be added
     */
    public void addDirectory(IFMEConfigurationItemFile dir);

    /**
     * Add a list of directories to the Item
     * @param dirs list of directories to be added
     */
    public void addDirectories(List<IFMEConfigurationItemFile> dirs);

    /**
     * Returns the list of all the directories for this Item
     * @return full list of directories
     */
    public List<IFMEConfigurationItemFile> getDirectories();

    /**
     * Returns the list of directories for this Item and specific directory type
     * @param type Directory type
     * @return directory list
     */
    public List<IFMEConfigurationItemFile> getDirectories(String type);

    /**
     * Returns a list of the different directory types for this Item
     * @return list of directory types
     */
    public List<String> getDirectoriesTypes();

    /**
     * Returns the first directory in the list
     * @param type directory type
     * @return directory
     */
    public IFMEConfigurationItemFile getFirstDirectory(String type);

    /**
     * Returns the list of attributes for this Item
     * @return full list of attributes
     */
    public List<IFMEConfigurationItemAttribute> getAttributes();

    /**
     * Return the attribute with the specific name
     * @param name name of the attribute
     * @return attribute
     */
    public IFMEConfigurationItemAttribute getAttribute(String name);

    /**
     * Typed attribute accessors. A setter replaces any attribute with the same name, whatever its
     * type. A getter returns null when the name is missing or the attribute was stored under
     * another type.
     */
    public void setIntAttribute(String name, Integer value);

    /**
     * Reads only attributes stored as INTEGER. A value set with setLongAttribute returns null here
     * even when it is small.
     */
    public Integer getIntAttribute(String name);

    public void setLongAttribute(String name, Long value);

    public Long getLongAttribute(String name);

    /**
     * The string form of the value is "true" or "false".
     */
    public void setBooleanAttribute(String name, Boolean value);

    public Boolean getBooleanAttribute(String name);

    /**
     * FLOAT and DOUBLE are separate types. A value set through one of them is not returned by the
     * other's getter.
     */
    public void setFloatAttribute(String name, Float value);

    public Float getFloatAttribute(String name);

    public void setDoubleAttribute(String name, Double value);

    public Double getDoubleAttribute(String name);

    public void setStringAttribute(String name, String value);

    public String getStringAttribute(String name);

    /**
     * Stored as STRING_LIST, so isList is true and getValue returns null. Read the strings through
     * getValues or getStringListAttribute.
     */
    public void setStringListAttribute(String name, List<String> values);

    public List<String> getStringListAttribute(String name);

    /**
     * Stored as UUID. Its string form is the standard UUID text.
     */
    public void setUuidAttribute(String name, UUID value);

    public UUID getUuidAttribute(String name);

    /**
     * Does nothing when no attribute has that name, or when the name is null.
     */
    public void removeAttribute(String name);

}
