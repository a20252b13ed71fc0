/*
 * Leaf node of the upload tree that holds a name, file type, size and an optional engine value; it
 * has no children.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

public class DefaultFileNode extends GenericFileNode implements IFileNode
{
    private static final long serialVersionUID = 8440096004961541845L;
    /**
     * Kept alongside the superclass copy, which is private there.
     */
    protected final String name;
    protected final FileType type;
    protected final long size;
    /**
     * An additional value which is not part of the data structure, but is useful
     * and needs to be associated to the node.
     */
    protected String engineValue = null;

    /**
     * Without a parent the node's path is just its name, and getFactory would throw.
     */
    public DefaultFileNode(String name, FileType type, long size)
    {
        super(name);
        this.name = name;
        this.type = type;
        this.size = size;
    }
    public DefaultFileNode(String name, FileType type, long size, GenericFileNode parent)
    {
        super(name, parent);
        this.name = name;
        this.type = type;
        this.size = size;
    }
    /**
     * Delegates to the parented constructor. With the other constructors, engineValue stays null.
     */
    public DefaultFileNode(String name, String engineValue, FileType type, long size, GenericFileNode parent)
    {
        this(name, type, size, parent);
        this.engineValue = engineValue;
    }

    @Override
    public long getSize()
    {
        return size;
    }
    @Override
    public FileType getType()
    {
        return type;
    }

    public String getEngineValue()
    {
        return engineValue;
    }
}
