package COM.elrolix.fmeserver.configuration.migration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * A configuration item addressed by a type/name path below its parent item. It holds files and
 * directories grouped by their type, typed attributes keyed by name, and a list of dependencies.
 */
public class FMEConfigurationItem extends FMEConfigurationItemParent implements IFMEConfigurationItem, IFMEConfigurationMigrationConstants {

    private String type_;
    private String name_;

    /**
     * Both addresses are cached together. Null means stale, and the next getURI or getIRI rebuilds
     * both through updateURI.
     */
    private String iri_; // URI without percent encoding.
    private String uri_; // Percent encoded absolute URI.

    private IFMEConfigurationItemParent parent_ = null;

    private final List<IFMEConfigurationItemDependency> dependencies_ = new ArrayList<>();
    private final Map<String, FMEConfigurationItemAttribute> attributes_ = new HashMap<>();

    // Group by type.
    private final Map<String, List<IFMEConfigurationItemFile>> files_ = new HashMap<>();
    private final Map<String, List<IFMEConfigurationItemFile>> directories_ = new HashMap<>();

    public FMEConfigurationItem(String type) {
        type_ = type;
        name_ = "";
    }

    public FMEConfigurationItem(String type, String name) {
        type_ = type;
        name_ = name;
    }

    public FMEConfigurationItem(String type, UUID name) {
        type_ = type;
        name_ = name.toString();
    }

    /**
     * Each child's address is built from this item's address, so the whole subtree must go stale
     * with it. The casts require every child item and file to be the concrete class; any other
     * implementation throws ClassCastException here.
     */
    private void clearURI() {
        uri_ = null;
        iri_ = null;

        // If the address is updated, we need to clear the addresses of the items underneath too.
        for (IFMEConfigurationItem child : getItems()) {
            ((FMEConfigurationItem) child).clearURI();
        }

        for (IFMEConfigurationItemFile child : getFiles()) {
            ((FMEConfigurationItemFile) child).clearURI();
        }

        for (IFMEConfigurationItemFile child : getDirectories()) {
            ((FMEConfigurationItemFile) child).clearURI();
        }
    }

    /**
     * Builds both addresses from the parent's addresses plus "/type/name". Only the URI form
     * percent-encodes the name. For example, type "folder" and name "my file" with no item parent
     * give IRI "/folder/my file" and URI "/folder/my+file", because URLEncoder writes a space as
     * '+' and '/' as "%2F".
     */
    private void updateURI() {

        // A null or empty name gives this item an empty address. A child of such an item therefore
        // gets "/type/name", the same as an item at the root.
        if ((name_ != null) && !name_.isEmpty()) {
            String percentEncodedName = name_;
            try {
                // The Java platform always supports UTF-8, so the catch is not reached in
                // practice. If it were, the raw name would be used.
                percentEncodedName = URLEncoder.encode(name_, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Ignored
            }

            // A parent that is not an item is treated like no parent, so the address starts at
            // "/".
            if ((parent_ != null) && (parent_ instanceof IFMEConfigurationItem)) {
                iri_ = ((IFMEConfigurationItem) parent_).getIRI() + "/" + type_ + "/" + name_;
                uri_ = ((IFMEConfigurationItem) parent_).getURI() + "/" + type_ + "/" + percentEncodedName;
            } else {
                iri_ = "/" + type_ + "/" + name_;
                uri_ = "/" + type_ + "/" + percentEncodedName;
            }
        } else {
            uri_ = "";
            iri_ = "";
        }
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public void setName(String name) {
        name_ = name;

        // Reset the address.
        clearURI();
    }

    @Override
    public void setName(UUID name) {
        setName(name.toString());
    }

    @Override
    public String getType() {
        return type_;
    }

    public void setType(String type) {
        type_ = type;

        // Reset the address.
        clearURI();
    }

    @Override
    public IFMEConfigurationItemParent getParent() {
        return parent_;
    }

    public void clearParent() {
        parent_ = null;

        // Reset the address.
        clearURI();
    }

    public void setParent(IFMEConfigurationItemParent parent) {
        parent_ = parent;

        // Reset the address.
        clearURI();
    }

    /**
     * Add a file to the Item
     * @param file file to be added
     */
    @Override
    public void addFile(IFMEConfigurationItemFile file) {
        addFileItem(files_, file);
    }

    /**
     * Entries are grouped under item.getType() and a list is created on first use. Duplicates are
     * not checked, so adding the same file twice lists it twice. The parent is set only after the
     * entry is stored, and it needs the concrete FMEConfigurationItemFile class.
     */
    private void addFileItem(Map<String, List<IFMEConfigurationItemFile>> itemsMap, IFMEConfigurationItemFile item) {
        List<IFMEConfigurationItemFile> items;

        if (null == (items = itemsMap.get(item.getType()))) {
            items = new ArrayList<IFMEConfigurationItemFile>();
            itemsMap.put(item.getType(), items);
        }
        items.add(item);

        ((FMEConfigurationItemFile) item).setParent(this);
    }

    /**
     * Add a list of files to the Item
     * @param files list of files to be added
     */
    @Override
    public void addFiles(List<IFMEConfigurationItemFile> files) {
        for (IFMEConfigurationItemFile file : files) {
            addFile(file);
        }
    }

    /**
     * Remove given file
     * @param file File to be removed
     * @return true if the file was found, false otherwise
     */
    public boolean removeFile(IFMEConfigurationItemFile file) {
        // The lookup uses the file's current type, so a file whose type changed after it was added
        // is not found under its old group.
        List<IFMEConfigurationItemFile> files = files_.get(file.getType());

        boolean success = false;
        if (files != null) {
            success = files.remove(file);

            if (success) ((FMEConfigurationItemFile) file).clearParent();

            // Empty groups are dropped so that getFilesTypes reports only types that still have
            // files.
            if (files.isEmpty()) {
                files_.remove(file.getType());
            }
        }
        return success;
    }

    /**
     * Returns the list of files of the specific file type for this Item
     * @param type file type
     * @return list of files
     */
    @Override
    public List<IFMEConfigurationItemFile> getFiles(String type) {
        return getFileItems(files_, type);
    }

    /**
     * Returns a copy, so callers cannot change the item's lists through it. An unknown type gives
     * an empty list, never null.
     */
    private List<IFMEConfigurationItemFile> getFileItems(Map<String, List<IFMEConfigurationItemFile>> itemsMap, String type) {

        List<IFMEConfigurationItemFile> items = itemsMap.get(type);
        return items == null ? new ArrayList<IFMEConfigurationItemFile>() : new ArrayList<>(items);
    }

    /**
     * Returns the first file in the list
     * @param type file type
     * @return file
     */
    @Override
    public IFMEConfigurationItemFile getFirstFile(String type) {
        List<IFMEConfigurationItemFile> files = getFiles(type);
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * Returns the list of all the files for this Item
     * @return full list of files
     */
    @Override
    public List<IFMEConfigurationItemFile> getFiles() {
        return getFileItems(files_);
    }

    /**
     * Entries stay grouped by type, but the order of the groups follows HashMap iteration and is
     * unspecified.
     */
    private List<IFMEConfigurationItemFile> getFileItems(Map<String, List<IFMEConfigurationItemFile>> itemsMap) {

        List<IFMEConfigurationItemFile> itemList = new ArrayList<>();

        for (List<IFMEConfigurationItemFile> items : itemsMap.values()) {
            itemList.addAll(items);
        }
        return itemList;
    }

    /**
     * Returns a list of the different file types for this Item
     * @return list of file types
     */
    @Override
    public List<String> getFilesTypes() {
        return new ArrayList<String>(files_.keySet());
    }

    /**
     * Returns the item file with the corresponding type and name
     * @param type type
     * @param name name
     * @return itemFile found or null
     */
    @Override
    public IFMEConfigurationItemFile getFile(String type, String name) {
        // Returns the first entry of that type whose name matches exactly, or null.
        List<IFMEConfigurationItemFile> files = files_.get(type);
        if (files == null) {
            return null;
        }
        for (IFMEConfigurationItemFile file : files) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Add a directory to the Item
     * @param dir directory to be added
     */
    @Override
    public void addDirectory(IFMEConfigurationItemFile dir) {
        addFileItem(directories_, dir);
    }

    /**
     * Add a list of directories to the Item
     * @param dirs list of directories to be added
     */
    @Override
    public void addDirectories(List<IFMEConfigurationItemFile> dirs) {
        for (IFMEConfigurationItemFile dir : dirs) {
            addDirectory(dir);
        }
    }

    /**
     * Returns the list of all the directories for this Item
     * @return full list of directories
     */
    @Override
    public List<IFMEConfigurationItemFile> getDirectories() {
        return getFileItems(directories_);
    }

    /**
     * Returns the list of directories for this Item and specific directory type
     * @param type Directory type
     * @return directory list
     */
    @Override
    public List<IFMEConfigurationItemFile> getDirectories(String type) {
        return getFileItems(directories_, type);
    }

    /**
     * Returns a list of the different directory types for this Item
     * @return list of directory types
     */
    @Override
    public List<String> getDirectoriesTypes() {
        return new ArrayList<String>(directories_.keySet());
    }

    /**
     * Returns the first directory in the list
     * @param type directory type
     * @return directory
     */
    @Override
    public IFMEConfigurationItemFile getFirstDirectory(String type) {
        List<IFMEConfigurationItemFile> directories = getDirectories(type);
        return directories.isEmpty() ? null : directories.get(0);
    }

    /**
     * Returns a list of IFMEConfigurationItemDependency objects.
     * @return list of dependencies for the item.
     */
    @Override
    public List<IFMEConfigurationItemDependency> getDependencies() {
        // This is the live list, not a copy, so changes a caller makes to it change the item's
        // dependencies.
        return dependencies_;
    }

    /**
     * Returns the absolute URI/IRI of the item. This value is similar to the URI/IRI of this item relative to the '/' export
     * root. A trailing '/' is not included.
     * @return the absolute URI/IRI.
     */
    @Override
    public String getURI() {
        if (uri_ == null) {
            updateURI();
        }

        return uri_;
    }

    @Override
    public String getIRI() {
        if (iri_ == null) {
            updateURI();
        }

        return iri_;
    }

    @Override
    public IFMEConfigurationItemFile getFileFromURI(String uri) {
        // If the first group is empty, the whole match is read as "type/name" of a file on this
        // item. Otherwise the item is looked up from the first group, without its trailing '/', and
        // the second group is read as "type/name".
        Matcher matcher = kFileRegex.matcher(uri);
        if (!matcher.matches()) {
            return null;
        }

        IFMEConfigurationItem item;
        String fileUri;
        if (matcher.group(1).isEmpty()) {
            // We have no parents
            item = this;
            fileUri = matcher.group(0);
        } else {
            // We have a parent
            item = getItemFromURI(matcher.group(1).replaceAll("/$", ""));
            if (item == null) {
                return null;
            }
            fileUri = matcher.group(2);
        }

        // The limit of 2 keeps a name that contains '/' intact. For example, "dir/a/b.txt" gives
        // type "dir" and name "a/b.txt".
        String[] token = fileUri.split("/", 2);
        return item.getFile(token[0], token[1]);
    }

    /**
     * Returns the list of attributes for this Item
     * @return full list of attributes
     */
    @Override
    public List<IFMEConfigurationItemAttribute> getAttributes() {
        return new ArrayList<>(attributes_.values());
    }

    /**
     * Return the attribute with the specific name
     * @param name name of the attribute
     * @return attribute
     */
    @Override
    public IFMEConfigurationItemAttribute getAttribute(String name) {
        return attributes_.get(name);
    }

    @Override
    public void setIntAttribute(String name, Integer value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.INTEGER, name, value);
    }

    @Override
    public Integer getIntAttribute(String name) {
        return (Integer) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.INTEGER);
    }

    @Override
    public void setLongAttribute(String name, Long value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.LONG_INTEGER, name, value);
    }

    @Override
    public Long getLongAttribute(String name) {
        return (Long) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.LONG_INTEGER);
    }

    @Override
    public void setBooleanAttribute(String name, Boolean value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.BOOLEAN, name, value);
    }

    @Override
    public Boolean getBooleanAttribute(String name) {
        return (Boolean) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.BOOLEAN);
    }

    @Override
    public void setFloatAttribute(String name, Float value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.FLOAT, name, value);
    }

    @Override
    public Float getFloatAttribute(String name) {
        return (Float) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.FLOAT);
    }

    @Override
    public void setDoubleAttribute(String name, Double value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.DOUBLE, name, value);
    }

    @Override
    public Double getDoubleAttribute(String name) {
        return (Double) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.DOUBLE);
    }

    @Override
    public void setStringAttribute(String name, String value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.STRING, name, value);
    }

    @Override
    public String getStringAttribute(String name) {
        return (String) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.STRING);
    }

    @Override
    public void setStringListAttribute(String name, List<String> values) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.STRING_LIST, name, values);
    }

    @Override
    public List<String> getStringListAttribute(String name) {
        @SuppressWarnings("unchecked")
        List<String> values = (List<String>) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.STRING_LIST);
        return values;
    }

    @Override
    public void setUuidAttribute(String name, UUID value) {
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.UUID, name, value);
    }

    @Override
    public UUID getUuidAttribute(String name) {
        return (UUID) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.UUID);
    }

    /**
     * A new attribute object is created on every call, so an earlier attribute with the same name
     * is replaced whatever its type was.
     */
    private void setAttribute(IFMEConfigurationItemAttribute.AttributeType type, String name, Object value) {
        FMEConfigurationItemAttribute attribute = new FMEConfigurationItemAttribute(type, name, value);
        setAttribute(attribute);
    }

    public void setAttribute(FMEConfigurationItemAttribute attribute) {
        attributes_.put(attribute.getName(), attribute);
    }

    @Override
    public void removeAttribute(String name) {
        if (name != null) {
            attributes_.remove(name);
        }
    }

    /**
     * Searches for a specific attribute name and type
     * @param name attribute name
     * @param type attribute type
     * @return attribute value
     */
    private Object getAttribute(String name, IFMEConfigurationItemAttribute.AttributeType type) {
        // Returns null both when the name is missing and when it was stored under another type.
        // For example, setIntAttribute("n", 5) followed by getLongAttribute("n") gives null.
        FMEConfigurationItemAttribute attribute = attributes_.get(name);

        if ((null != attribute) && (attribute.getRealType() == type)) {
            return attribute.getValueObject();
        }
        return null;
    }
}
