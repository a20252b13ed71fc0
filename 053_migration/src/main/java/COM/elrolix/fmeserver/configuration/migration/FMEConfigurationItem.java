/*
 * An in-memory configuration item that holds a type and a name, an optional parent, dependency
 * records, typed attributes keyed by name, and files grouped by their own type. Its URI and IRI
 * are built lazily: getURI and getIRI compute them on first use by appending "/type/name" to the
 * parent item's path. Any change to the name, type or parent clears the cached values for this
 * item, its child items and its files, so the next read rebuilds them. Files join through addFile,
 * which also points each file's parent at this item, and removeFile undoes that. Attributes are
 * stored with a type tag, and each typed getter returns null when the stored tag differs.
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
 * Implementation of interface {@link IFMEConfigurationItem}
 */
public class FMEConfigurationItem extends FMEConfigurationItemParent
		implements IFMEConfigurationItem, IFMEConfigurationMigrationConstants
{

	/*===================================================================
	 * Members
	 *===================================================================*/
	/** Item's type */
    private String type_;

	/** Item's name */
    private String name_;

	/** Item's IRI */
    private String iri_;

	/** Item's URI */
    private String uri_;

	/** Item's parent item */
    private IFMEConfigurationItemParent parent_ = null;

	/** Item's dependencies */
    private List<IFMEConfigurationItemDependency> dependencies_ = new ArrayList<>();

	/** Item's attributes */
    private Map<String, FMEConfigurationItemAttribute> attributes_ = new HashMap<>();

	/** Item's files */
    private Map<String, List<IFMEConfigurationItemFile>> files_ = new HashMap<>();

	/*===================================================================
	 * Constructor(s)
	 *===================================================================*/
	/**
	 * Constructs the {@link IFMEConfigurationItem} of the type <code>type</code>.
	 * 
	 * @param type the type of the configuration item
	 */
    public FMEConfigurationItem(String type)
	{
		// With an empty name, updateURI produces an empty URI and IRI until setName gives the item
		// a name.
		type_ = type;
		name_ = "";
	}

	/**
	 * Constructs the {@link IFMEConfigurationItem} with the name
	 * <code>name</code> of the type <code>type</code>.
	 * 
	 * @param type the type of the configuration item
	 * @param name the name of the configuration item
	 */
    public FMEConfigurationItem(String type, String name)
	{
		type_ = type;
		name_ = name;
	}

	/*===================================================================
	 * Local methods
	 *===================================================================*/
	/**
	 * Clears the cached URI of this item and descendants, cached URI will be updated 
	 * on next call to {@link #getURI()}
	 */
	private void clearURI()
	{
		// Nulling both fields makes the next getURI or getIRI recompute them. The recursion into
		// child items and files is needed because their paths embed this item's path, so they
		// would otherwise keep stale prefixes.
		uri_ = null;
		iri_ = null;
		for (IFMEConfigurationItem child : getItems())
		{
			((FMEConfigurationItem)child).clearURI();
		}
		for (IFMEConfigurationItemFile child : getFiles())
		{
			((FMEConfigurationItemFile)child).clearURI();
		}
	}

	/**
	 * Updates the cached URI of this item 
	 */
	private void updateURI()
	{
		// A nameless item gets empty paths, so its children start from an empty prefix; for
		// example, a child of type "t" named "x" gets "/t/x".
		if (name_ == null || name_.isEmpty())
		{
			uri_ = "";
			iri_ = "";
		}
		else
		{
			String percentEncodedName = name_;
			try
			{
				// URLEncoder uses form encoding, so "my file" becomes "my+file" and "a/b" becomes
				// "a%2Fb". UTF-8 is always supported, so the catch cannot run.
				percentEncodedName = URLEncoder.encode(name_, "UTF-8");
			}
			catch (UnsupportedEncodingException exception)
			{
				// Never throws
			}
			// Only a parent that is itself an item contributes a prefix; any other parent, or
			// none, yields a root path.
			if (parent_ != null && parent_ instanceof IFMEConfigurationItem)
			{
				// The IRI keeps the raw name and the URI the encoded one. For example, a parent
				// URI of "/p/a", type "f" and name "x y" give the IRI "/p/a/f/x y" and the URI
				// "/p/a/f/x+y".
				iri_ = ((IFMEConfigurationItem)parent_).getIRI() + "/" + type_ + "/" + name_;
				uri_ = ((IFMEConfigurationItem)parent_).getURI() + "/" + type_ + "/" + percentEncodedName;
			}
			else
			{
				iri_ = "/" + type_ + "/" + name_;
				uri_ = "/" + type_ + "/" + percentEncodedName;
			}
		}
	}

	/*===================================================================
	 * Implemented IFMEConfigurationItem methods
	 *===================================================================*/
	@Override
	public String getName()
	{
		return name_;
	}

	@Override
	public void setName(String name)
	{
		name_ = name;
		// A rename changes every descendant path, so the whole subtree's cache is cleared.
		clearURI();
	}

	@Override
    public String getType()
	{
		return type_;
	}

    public void setType(String type)
    {
        type_ = type;
        clearURI();
    }

    @Override
    public IFMEConfigurationItemParent getParent()
	{
		return parent_;
	}

    public void clearParent()
	{
		// Only this item's own reference is dropped; the former parent's collections are not
		// changed here.
		parent_ = null;
		clearURI();
	}

    public void setParent(IFMEConfigurationItemParent parent)
	{
		parent_ = parent;
		clearURI();
	}

    @Override
    public void addFile(IFMEConfigurationItemFile file)
    {
        List<IFMEConfigurationItemFile> files;
        // The group for a file type is created on first use and keyed by the file's type at the
        // time it is added.
        if (null == (files = files_.get(file.getType())))
        {
            files = new ArrayList<>();
            files_.put(file.getType(), files);
        }
        // Nothing checks for duplicates, so the same file can be listed twice. The file's parent
        // is then set to this item, so its URI derives from this one.
        files.add(file);
        ((FMEConfigurationItemFile) file).setParent(this);
    }

    @Override
    public void addFiles(List<IFMEConfigurationItemFile> files)
    {
        for (IFMEConfigurationItemFile file : files)
        {
            this.addFile(file);
        }
    }

    public boolean removeFile(IFMEConfigurationItemFile file)
	{
		// The group is found by the file's current type; if that type changed after adding, the
		// file is not found and false is returned.
		List<IFMEConfigurationItemFile> files = files_.get(file.getType());
		boolean success = false;
		if (files != null)
		{
			success = files.remove(file);
			if (success) ((FMEConfigurationItemFile)file).clearParent();
			// Empty groups are dropped so that getFilesTypes lists only types that still hold
			// files.
			if (files.isEmpty())
			{
				files_.remove(file.getType());
			}
		}
		return success;
	}

    @Override
    public List<IFMEConfigurationItemFile> getFiles(String type)
	{
		List<IFMEConfigurationItemFile> files = files_.get(type);
		// Both branches return a fresh list, never null, so a caller's changes do not affect the
		// item.
		return files == null ? new ArrayList<IFMEConfigurationItemFile>() : new ArrayList<>(files);
	}

    @Override
    public IFMEConfigurationItemFile getFirstFile(String type)
	{
		List<IFMEConfigurationItemFile> files = getFiles(type);
		return files.isEmpty() ? null : files.get(0);
	}

    @Override
    public List<IFMEConfigurationItemFile> getFiles()
	{
		List<IFMEConfigurationItemFile> fileList = new ArrayList<>();
		// The order of types follows HashMap iteration and is not defined; within a type, files
		// keep the order in which they were added.
		for (List<IFMEConfigurationItemFile> files : files_.values())
		{
			fileList.addAll(files);
		}
		return fileList;
	}

    @Override
    public List<String> getFilesTypes()
	{
		return new ArrayList<>(files_.keySet());
	}

    @Override
    public IFMEConfigurationItemFile getFile(String type, String name)
	{
		List<IFMEConfigurationItemFile> files = files_.get(type);
		if (files == null)
		{
			return null;
		}
		for (IFMEConfigurationItemFile file : files)
		{
			// The first file in the type group whose name matches is returned.
			if (file.getName().equals(name))
			{
				return file;
			}
		}
		return null;
	}

	public void addDependency(String[] dependencyURITokens)
	{
		// Dependencies added without a type default to STRONG.
		this.addDependency(dependencyURITokens, IFMEConfigurationItemDependency.Type.STRONG);
	}

	public void addDependency(String[] dependencyURITokens, IFMEConfigurationItemDependency.Type type)
	{
		dependencies_.add(new FMEConfigurationItemDependency(dependencyURITokens, type));
	}

	public void addDependencyByURI(String uri, IFMEConfigurationItemDependency.Type type)
	{
		dependencies_.add(FMEConfigurationItemDependency.fromURI(uri, type));
	}

	private void addDependency(IFMEConfigurationItemDependency dependency)
	{
		dependencies_.add(dependency);
	}

	@Override
	public List<IFMEConfigurationItemDependency> getDependencies()
	{
		// The live list is returned, so additions by a caller become part of the item's
		// dependencies.
		return dependencies_;
	}

    @Override
    public String getURI()
	{
		if (uri_ == null)
		{
			updateURI();
		}
		return uri_;
	}

    @Override
    public String getIRI()
	{
		if (iri_ == null)
		{
			updateURI();
		}
		return iri_;
	}

    @Override
	public IFMEConfigurationItemFile getFileFromURI(String uri) {
        // Group 1 of kFileRegex holds the item path before the file part. When group 1 is empty,
        // the whole match is read as "fileType/fileName" relative to this item.
        Matcher matcher = kFileRegex.matcher(uri);
        if (!matcher.matches())
        {
            return null;
        }

        IFMEConfigurationItem item;
        String fileUri;
        if (matcher.group(1).isEmpty())
        {
	    item = this;
	    fileUri = matcher.group(0);
        }
        else
        {
	    // A trailing slash is stripped before the item path is resolved among the child items
	    // through getItemFromURI.
	    item = getItemFromURI(matcher.group(1).replaceAll("/$", ""));

	    if (item == null)
	    {
	      return null;
	    }

	    fileUri = matcher.group(2);
        }

        // The limit of 2 keeps any further slashes in the file name; for example, "data/sub/x.txt"
        // gives type "data" and name "sub/x.txt".
        String[] token = fileUri.split("/", 2);
	return item.getFile(token[0], token[1]);
    }

    @Override
    public List<IFMEConfigurationItemAttribute> getAttributes()
	{
		// A copy of the values is returned, in HashMap order.
		return new ArrayList<>(attributes_.values());
	}

    @Override
    public IFMEConfigurationItemAttribute getAttribute(String name)
	{
		return attributes_.get(name);
	}

    @Override
    public void setIntAttribute(String name, Integer value)
	{
		setAttribute(IFMEConfigurationItemAttribute.AttributeType.INTEGER, name, value);
	}

    @Override
    public Integer getIntAttribute(String name)
	{
		return (Integer)getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.INTEGER);
	}

    @Override
    public void setLongAttribute(String name, Long value)
	{
		setAttribute(IFMEConfigurationItemAttribute.AttributeType.LONG_INTEGER, name, value);
	}

    @Override
    public Long getLongAttribute(String name)
	{
		return (Long)getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.LONG_INTEGER);
	}

    @Override
    public void setBooleanAttribute(String name, Boolean value)
	{
		setAttribute(IFMEConfigurationItemAttribute.AttributeType.BOOLEAN, name, value);
	}

    @Override
    public Boolean getBooleanAttribute(String name)
	{
		return (Boolean)getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.BOOLEAN);
	}

    @Override
    public void setFloatAttribute(String name, Float value)
	{
		setAttribute(IFMEConfigurationItemAttribute.AttributeType.FLOAT, name, value);
	}

    @Override
    public Float getFloatAttribute(String name)
	{
		return (Float)getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.FLOAT);
	}

    @Override
    public void setStringAttribute(String name, String value)
	{
		setAttribute(IFMEConfigurationItemAttribute.AttributeType.STRING, name, value);
	}

    @Override
    public String getStringAttribute(String name)
	{
		return (String)getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.STRING);
	}

    @Override
    public void setStringListAttribute(String name, List<String> values)
	{
		setAttribute(IFMEConfigurationItemAttribute.AttributeType.STRING_LIST, name, values);
	}

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getStringListAttribute(String name)
	{
		List<String> values = (List<String>)getAttribute(name, IFMEConfigurationItemAttribute.AttributeType.STRING_LIST);
		return values;
	}

	private void setAttribute(IFMEConfigurationItemAttribute.AttributeType type, String name, Object value)
	{
		// Storing under the name replaces any earlier attribute with that name, whatever its type.
		FMEConfigurationItemAttribute attribute = new FMEConfigurationItemAttribute(type, name, value);
		setAttribute(attribute);
	}

	public void setAttribute(FMEConfigurationItemAttribute attribute)
	{
		attributes_.put(attribute.getName(), attribute);
	}

    @Override
    public void removeAttribute(String name)
    {
        // A null name is ignored.
        if (name == null)
        {
            return;
        }
        attributes_.remove(name);
    }

    private Object getAttribute(String name, IFMEConfigurationItemAttribute.AttributeType type)
	{
		FMEConfigurationItemAttribute attribute = attributes_.get(name);
		if (null != attribute)
		{
			// A type mismatch returns null, just as a missing attribute does; for example, after
			// setIntAttribute("n", 5), getLongAttribute("n") returns null.
			if (attribute.getRealType() == type)
			{
				return attribute.getValueObject();
			}
		}
		return null;
	}
}
