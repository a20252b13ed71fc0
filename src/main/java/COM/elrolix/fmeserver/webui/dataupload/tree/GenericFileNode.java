package COM.elrolix.fmeserver.webui.dataupload.tree;

import COM.elrolix.utility.ds.Pather;

import java.io.Serializable;

/**
 * Implements a generic tree node for a file tree.
 */
public abstract class GenericFileNode implements Serializable
{
    private static final long serialVersionUID = 2299981595373047159L;

    /**
     * This is the filesystem type of the object represented by this node.
     */
    public static enum FileType
    {
        Unknown, Folder, ZipFile, GeoDatabaseFolder,
        // custom types
        Workspace, CustomFormat, CustomTransformer,
    }

    /**
     * This is the name of the file this node represents. For instance,
     * if the node points to c:/temp/dir1/filex.txt, the name will be filex.txt.
     */
    private final String name;
    /**
     * Cached path of this node, built from the parent's path and the name
     * of this node.
     */
    private String path = null;
    /**
     * Parent node.
     */
    protected final GenericFileNode parent;

    /**
     * The copy shares the name and parent. The cached path is not copied and is rebuilt on first
     * use.
     */
    protected GenericFileNode(GenericFileNode copy)
    {
        this.name = copy.name;
        this.parent = copy.parent;
    }

    /**
     * Constructor for nodes that don't have an explicit parent.
     * @param sName Name that this node represents.
     */

    protected GenericFileNode(String sName)
    {
        this.name = sName;
        this.parent = null;
    }

    /**
     * Standard constructor.
     * @param sName Name that this node represents.
     * @param parent Parent of the current node.
     */
    protected GenericFileNode(String sName, GenericFileNode parent)
    {
        this.name = sName;
        this.parent = parent;
    }

    /**
     * Returns a path to the current object.
     * @return String for of a path that this node represents.
     */
    public final String getPath()
    {
        // The path is built once and cached, which relies on the final name and parent. A null
        // name gives "". For example, parent path "a/b" plus name "c.txt" is passed as "a/b/c.txt"
        // to Pather.
        if (path == null)
        {
            if (name == null)
                path = "";
            else path = Pather.of(
                    parent == null
                    ? name
                    : parent.getPath()
                    + '/' + name
                    ).toRelativeString()
                    ;
        }
        return path;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Returns the parent of the node.
     * @return Parent node.
     */
    public final GenericFileNode getParent()
    {
        return parent;
    }

    /**
     * Returns true if the node is a ContainerNode.
     */
    public final boolean isContainer()
    {
        return this instanceof IContainerNode;
    }

    /**
     * Returns true if the node is a FileNode.
     */
    public final boolean isNormalFile()
    {
        return this instanceof IFileNode;
    }

    protected FileNodeFactory getFactory()
    {
        // The lookup climbs to the topmost node. If that node does not override this method,
        // UnsupportedOperationException is thrown.
        if (parent == null)
            throw new UnsupportedOperationException("Unable to retrieve the file node factory for this tree");
        else
            return parent.getFactory();
    }

    /**
     * Determines whether or not two objects in the tree are the same.
     *
     * <p>Naturally, this implementation is somewhat dependent
     * on the path being effectively non-changeable during the life of the node.</p>
     */
    @Override
    public final boolean equals(Object o)
    {
        // Equality and hashing use the path alone, so nodes of different kinds with the same path
        // are equal. Comparing with an object that is not a node throws ClassCastException.
        return getPath().equals(((GenericFileNode)o).getPath());
    }

    @Override
    public final int hashCode()
    {
        return getPath().hashCode();
    }

    /**
     * Returns a string representation of the path represented by
     * the tree.
     *
     * <p>This function returns the same string as getPath().</p>
     *
     * @return String representation of the node.
     */
    @Override
    public String toString()
    {
        return getPath();
    }
}
