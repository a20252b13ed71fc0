/*
 * Archive node that reuses the name-keyed children and one-time child loading of
 * DefaultFolderNode, and also reports the file type and size fixed at construction, so it answers
 * both as a container and as a file.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

/**
 * An archive node, which is both a file and a container.
 *
 */
public class DefaultArchiveNode
	extends DefaultFolderNode
	implements IContainerNode, IFileNode, IMutableContainerNode
{
	private static final long serialVersionUID = -9135498498702609754L;

	private final FileType type;
	private final long size;

	public DefaultArchiveNode(String name, FileType type, long size, GenericFileNode parent) {
		super(name, parent);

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
