/*
 * Leaf file node holding a name, file type and size that are fixed at construction; the two
 * constructors differ only in whether a parent is handed to GenericFileNode.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

public class DefaultFileNode
	extends GenericFileNode implements IFileNode
{
	private static final long serialVersionUID = 8440096004961541845L;
	
	/**
	 * A copy of the name that is also passed to the superclass constructor.
	 */
	protected final String name;
	protected final FileType type;
	protected final long size;


	public DefaultFileNode(String name, FileType type, long size) {
		super(name);

		this.name = name;
		this.type = type;
		this.size = size;
	}

	public DefaultFileNode(String name, FileType type, long size, GenericFileNode parent) {
		super(name, parent);

		this.name = name;
		this.type = type;
		this.size = size;
	}

	@Override
    public long getSize() {
		return size;
	}

	@Override
    public FileType getType() {
		return type;
	}
}
