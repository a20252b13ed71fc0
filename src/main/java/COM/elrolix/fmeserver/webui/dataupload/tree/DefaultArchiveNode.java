package COM.elrolix.fmeserver.webui.dataupload.tree;

/**
 * An {@link IContainerNode} that also has the {@link IFileNode} properties,
 * such as size and type, while keeping track of its children.
 */
public class DefaultArchiveNode extends DefaultFolderNode
 implements IContainerNode, IFileNode, IMutableContainerNode
{
    private static final long serialVersionUID = -9135498498702609754L;
    private final long size;
    private final FileType type;

    /**
     * This is a folder node that also reports a size and type, so an archive counts as both a
     * container and a file. Its children start unloaded, the same as any folder's.
     */
    public DefaultArchiveNode(String name, FileType type, long size, GenericFileNode parent)
    {
        super(name, parent);
        this.type = type;
        this.size = size;
    }

    public DefaultArchiveNode(String name, String engineValue, FileType type, long size, GenericFileNode parent)
    {
        super(name, parent, engineValue);
        this.type = type;
        this.size = size;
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
}
