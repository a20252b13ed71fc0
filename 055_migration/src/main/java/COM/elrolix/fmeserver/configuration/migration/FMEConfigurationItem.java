/*
 * Represents one node in a tree of configuration items, identified by a type and a name, with
 * child items managed by the inherited FMEConfigurationItemParent code. Each node also holds files
 * and directories grouped by type, a list of dependencies, and typed attributes keyed by name. The
 * URI (percent-encoded name) and IRI (raw name) are cached and built lazily from the parent's URI
 * plus "/type/name". Changing the name, type or parent drops that cache for this node, its child
 * items, files and directories, so the next getURI or getIRI rebuilds it. getFileFromURI splits a
 * path into an item part and a file part, resolves the item through getItemFromURI, then looks the
 * file up by type and name.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/** 
 * Base implementation of {@link IFMEConfigurationItem}
 */
public class FMEConfigurationItem extends FMEConfigurationItemParent
        implements IFMEConfigurationItem, IFMEConfigurationMigrationConstants {
    private String type_;
    private String name_;
    /**
     * Cached identifiers: null means stale, and the next getURI or getIRI call rebuilds both
     * through updateURI; the IRI keeps the name as given, while the URI uses the percent-encoded
     * name.
     */
    private String iri_;
    private String uri_;

    /**
     * Null for a root item; set by addItem on the parent through setParent and reset by removeItem
     * through clearParent.
     */
    private IFMEConfigurationItemParent parent_ = null;
    /**
     * Duplicates are kept; getDependencies hands out this list itself, not a copy.
     */
    private List<IFMEConfigurationItemDependency> dependencies_ = new ArrayList<IFMEConfigurationItemDependency>();
    /**
     * One attribute per name: storing an attribute under an existing name replaces it, whatever
     * its type.
     */
    private Map<String, FMEConfigurationItemAttribute> attributes_ = new HashMap<String, FMEConfigurationItemAttribute>();
    /**
     * Maps file type to the files of that type in insertion order; removeFile drops a key once its
     * list is empty, so getFilesTypes lists only types that still have files.
     */
    private Map<String, List<IFMEConfigurationItemFile>> files_ = new HashMap<String, List<IFMEConfigurationItemFile>>();
    /**
     * Same shape as files_, filled by addDirectory.
     */
    private Map<String, List<IFMEConfigurationItemFile>> directories_ = new HashMap<String, List<IFMEConfigurationItemFile>>();

    /**
     * An empty name makes updateURI produce an empty URI and IRI until setName is called.
     */
    public FMEConfigurationItem(String type) {
        type_ = type;
        name_ = "";
    }

    public FMEConfigurationItem(String type, String name) {
        type_ = type;
        name_ = name;
    }

    /**
     * Invalidates the URI. It will be lazily regenerated when requested.
     */
    private void clearURI() {
        // Both are reset together because updateURI always fills both in one pass.
        uri_ = null;
        iri_ = null;

        // We need to clear the URI recursively so that child items
        // will have their URI updated as well.
        for (IFMEConfigurationItem child : getItems()) {
            ((FMEConfigurationItem) child).clearURI();
        }

        // Any attached files will need their URIs cleared too.
        for (IFMEConfigurationItemFile file : getFiles()) {
            ((FMEConfigurationItemFile) file).clearURI();
        }
        // Directories are included because their URIs are built from this item's URI.
        for (IFMEConfigurationItemFile dir : getDirectories()) {
            ((FMEConfigurationItemFile) dir).clearURI();
        }
    }

    /**
     * Updates the URI.
     */
    private void updateURI() {
        // Each item URI is made up of the parent item URI, its type
        // and its name. An item without a name gets an empty URI.

        if (name_ == null || name_.isEmpty()) {
            // Children of an unnamed item therefore get the same URI as if they were roots: parent
            // URI "" plus "/files/a" gives "/files/a".
            uri_ = "";
            iri_ = "";
        } else {
            String percentEncodedName = name_;

            try {
                // URLEncoder uses form encoding, so a name "a b/c" becomes "a+b%2Fc": spaces turn
                // into '+' and a slash inside the name is escaped so it cannot be read as a path
                // separator.
                percentEncodedName = URLEncoder.encode(name_, "UTF-8");
            } catch (UnsupportedEncodingException unlikely) {
                // UTF-8 exists everywhere; keep the unencoded name.
            }
            
            // Only an item parent contributes a prefix to the URI
            if (parent_ != null && parent_ instanceof IFMEConfigurationItem) {
                // The parent's getIRI and getURI may rebuild their own caches first, so the
                // computation climbs to the root. Example: parent URI "/repositories/Samples",
                // type "workspaces", name "my ws.fmw" gives IRI
                // "/repositories/Samples/workspaces/my ws.fmw" and URI
                // "/repositories/Samples/workspaces/my+ws.fmw".
                iri_ = ((IFMEConfigurationItem) parent_).getIRI() + "/" + type_
                        + "/" + name_;
                uri_ = ((IFMEConfigurationItem) parent_).getURI() + "/" + type_
                        + "/" + percentEncodedName;

            } else {
                // Reached when there is no parent or the parent is not an item, so the path starts
                // at the root: "/workspaces/my+ws.fmw".
                iri_ = "/" + type_ + "/" + name_;
                uri_ = "/" + type_ + "/" + percentEncodedName;
            }
        }
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public void setName(String name) {
        // A null name is accepted; updateURI treats it like an empty name.
        name_ = name;

        // Clear the URI since changing its name changes its URI
        clearURI();
    }

    @Override
    public String getType() {
        return type_;
    }

    public void setType(String type) {
        type_ = type;

        // Clear the URI since changing its type changes its URI
        clearURI();
    }

    @Override
    public IFMEConfigurationItemParent getParent() {
        return parent_;
    }

    /**
     * Only resets the back-reference; the parent's child list is updated by removeItem, which
     * calls this after removing the entry.
     */
    public void clearParent() {
        parent_ = null;

        // Clear the URI since changing its parent changes its URI
        clearURI();
    }

    /**
     * Does not add this item to the parent's children and does not check for an existing parent;
     * addItem does both and then calls this.
     */
    public void setParent(IFMEConfigurationItemParent parent) {
        parent_ = parent;

        // Clear the URI since changing its parent changes its URI
        clearURI();
    }

    @Override
    public void addFile(IFMEConfigurationItemFile file) {
        addFileItem(files_, file);
    }

    private void addFileItem(Map<String, List<IFMEConfigurationItemFile>> itemsMap,
            IFMEConfigurationItemFile item) {
        List<IFMEConfigurationItemFile> items;
        // The key is the file's type at the moment it is added; removeFile looks the list up again
        // by the file's current type.
        if ( null == (items = itemsMap.get(item.getType())) ) {
            items = new ArrayList<IFMEConfigurationItemFile>();
            itemsMap.put(item.getType(), items);
        }
        // Adding the same file twice lists it twice. The file is then reparented to this item,
        // which clears its cached URI; the cast requires the concrete FMEConfigurationItemFile
        // class.
        items.add(item);

        ((FMEConfigurationItemFile)item).setParent(this);
    }


    @Override
    public void addFiles(List<IFMEConfigurationItemFile> files) {
        // Files are added in list order, so getFirstFile returns the earliest one of each type.
        for (IFMEConfigurationItemFile file : files) {
            addFile(file);
        }
    }

    public boolean removeFile(IFMEConfigurationItemFile file) {
        List<IFMEConfigurationItemFile> files = files_.get(file.getType());
        boolean success = false;
        if (files != null) {
            // List.remove uses equals and removes only the first occurrence; the file's parent is
            // cleared only if something was removed.
            success = files.remove(file);
            if (success) ((FMEConfigurationItemFile)file).clearParent();
            if (files.isEmpty()) {
                files_.remove(file.getType());
            }
        }
        return success;
    }


    /**
     * Gets all files of the the specified type that are attached to this node.
     * 
     * @param type
     *          the type of file to retrieve.
     * @return a copy of the attached files with the specified type. If there are no files,
     *          an empty list is returned.
     */
    @Override
    public List<IFMEConfigurationItemFile> getFiles(String type) {
        return getFileItems(files_, type);
    }

    private List<IFMEConfigurationItemFile> getFileItems(
            Map<String, List<IFMEConfigurationItemFile>> itemsMap, String type) {
        List<IFMEConfigurationItemFile> items = itemsMap.get(type);
        // The returned list is a copy, so callers can change it without touching this item, but
        // the file objects themselves are shared.
        return items == null ? new ArrayList<IFMEConfigurationItemFile>() : new ArrayList<IFMEConfigurationItemFile>(items);
    }

    @Override
    public IFMEConfigurationItemFile getFirstFile(String type) {
        List<IFMEConfigurationItemFile> files = getFiles(type);
        // "First" means the earliest added file of that type, or null when there is none.
        return files.isEmpty() ? null : files.get(0);
    }

    @Override
    public List<IFMEConfigurationItemFile> getFiles() {
        return getFileItems(files_);
    }

    private List<IFMEConfigurationItemFile> getFileItems(
            Map<String, List<IFMEConfigurationItemFile>> itemsMap) {
        List<IFMEConfigurationItemFile> itemList = new ArrayList<IFMEConfigurationItemFile>();
        // Lists are joined in HashMap order, so the order between types is unspecified; within a
        // type, insertion order holds.
        for (List<IFMEConfigurationItemFile> items : itemsMap.values()) {
            itemList.addAll(items);
        }
        return itemList;
    }

    @Override
    public List<String> getFilesTypes() {
        return new ArrayList<String>(files_.keySet());
    }

    @Override
    public IFMEConfigurationItemFile getFile(String type, String name) {
        // An unknown type returns null straight away without scanning.
        List<IFMEConfigurationItemFile> files = files_.get(type);
        if (files == null) {
            return null;
        }

        for (IFMEConfigurationItemFile file : files) {
            // Case-sensitive exact match, and the first matching file wins; a null name argument
            // never matches.
            if (file.getName().equals(name)) {
                return file;
            }
        }

        return null;
    }

    @Override
    public void addDirectory(IFMEConfigurationItemFile dir) {
        // Directories share the file helper, so they also get this item as their parent.
        addFileItem(directories_, dir);
    }

    @Override
    public void addDirectories(List<IFMEConfigurationItemFile> dirs) {
        for (IFMEConfigurationItemFile dir : dirs) {
            addDirectory(dir);
        }
    }

    @Override
    public List<IFMEConfigurationItemFile> getDirectories() {
        return getFileItems(directories_);
    }

    @Override
    public List<IFMEConfigurationItemFile> getDirectories(String type) {
        return getFileItems(directories_, type);
    }

    @Override
    public List<String> getDirectoriesTypes() {
        return new ArrayList<String>(directories_.keySet());
    }

    @Override
    public IFMEConfigurationItemFile getFirstDirectory(String type) {
        List<IFMEConfigurationItemFile> directories = getDirectories(type);
        return directories.isEmpty() ? null : directories.get(0);
    }

    public void addDependency(String[] dependencyURITokens) {
        // Dependencies added without a type default to STRONG.
        addDependency(dependencyURITokens, IFMEConfigurationItemDependency.Type.STRONG);
    }
    
    public void addDependency(String[] dependencyURITokens, IFMEConfigurationItemDependency.Type type) {
        // The dependency percent-encodes each token and follows each with '/': tokens
        // {"repositories", "My Repo"} give URI "repositories/My+Repo/" and IRI "repositories/My
        // Repo/".
        dependencies_.add(new FMEConfigurationItemDependency(
                dependencyURITokens, type));
    }

    public void addDependencyByURI(String uri, IFMEConfigurationItemDependency.Type type) {
        // Takes an already percent-encoded URI; the dependency decodes it to get its IRI.
        dependencies_.add(FMEConfigurationItemDependency.fromURI(uri, type));
    }

    private void addDependency(IFMEConfigurationItemDependency dependency) {
        dependencies_.add(dependency);
    }

    @Override
    public List<IFMEConfigurationItemDependency> getDependencies() {
        // Callers that add to or remove from this list change this item's dependencies directly.
        return dependencies_;
    }

    @Override
    public String getURI() {
        // One updateURI call fills both caches, so a later getIRI does not recompute.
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
        // The pattern comes from the constants interface and must match the whole string, because
        // matches() is used rather than find().
        Matcher matcher = kFileRegex.matcher(uri);
        if (!matcher.matches()) {
            // The URI did not match a file
            return null;
        }

        IFMEConfigurationItem item;
        String fileUri;

        // An empty first group means the URI holds no item path, so the file is looked up on this
        // item using the whole match.
        if (matcher.group(1).isEmpty()) {
            // The file is a direct item of this node
            item = this;
            fileUri = matcher.group(0);
        } else {
            // The file is not at this item, but further down
            item = getItemFromURI(matcher.group(1).replaceAll("/$", ""));

            // Returns null both for an unmatched URI and for an item path that resolves to
            // nothing.
            if (item == null) {
                // The specified URI does not correspond to an item.
                return null;
            }

            fileUri = matcher.group(2);
        }

        // Splitting with a limit of 2 keeps any further slashes in the name: "logs/a/b.txt"
        // becomes type "logs" and name "a/b.txt". The name part is passed on as it appears in the
        // URI, without percent-decoding.
        String token[] = fileUri.split("/", 2);
        return item.getFile(token[0], token[1]);
    }

    @Override
    public List<IFMEConfigurationItemAttribute> getAttributes() {
        // A new list in HashMap order, so attribute order is unspecified.
        return new ArrayList<IFMEConfigurationItemAttribute>(
                attributes_.values());
    }

    @Override
    public IFMEConfigurationItemAttribute getAttribute(String name) {
        // Returns the attribute whatever its type; the typed getters below also check the type.
        return attributes_.get(name);
    }

    @Override
    public void setIntAttribute(String name, Integer value) {
        // Each typed setter builds a new attribute and replaces any existing one with the same
        // name, even one of another type.
        setAttribute(IFMEConfigurationItemAttribute.AttributeType.INTEGER, name, value);
    }

    @Override
    public Integer getIntAttribute(String name) {
        // Returns null when the attribute is missing or stored with another type; after
        // setIntAttribute("port", 8080), getLongAttribute("port") returns null.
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

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getStringListAttribute(String name) {
        // The result is the list object stored by setStringListAttribute, since the attribute
        // keeps the value it was given.
        List<String> values = (List<String>) getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.STRING_LIST);
        return values;
    }

    private void setAttribute(IFMEConfigurationItemAttribute.AttributeType type, String name, Object value) {
        // The package-private constructor sets the list flag only for STRING_LIST.
        FMEConfigurationItemAttribute attribute = new FMEConfigurationItemAttribute(type, name, value);
        setAttribute(attribute);
    }

    public void setAttribute(FMEConfigurationItemAttribute attribute) {
        // Keyed by the attribute's own name; this public overload also accepts attributes built
        // from strings, including UNKNOWN ones.
        attributes_.put(attribute.getName(), attribute);
    }

    @Override
    public void removeAttribute(String name) {
        // A null name is ignored.
        if (name != null) {
            attributes_.remove(name);
        }
    }

    private Object getAttribute(String name, IFMEConfigurationItemAttribute.AttributeType type) {
        FMEConfigurationItemAttribute attribute = attributes_.get(name);
        if (null != attribute) {
            // An UNKNOWN attribute parsed from strings never matches, because every typed getter
            // asks for a specific known type.
            if (attribute.getRealType() == type) {
                return attribute.getValueObject();
            }
        }

        return null;
    }
}
