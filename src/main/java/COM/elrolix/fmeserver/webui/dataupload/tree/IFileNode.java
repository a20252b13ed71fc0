package COM.elrolix.fmeserver.webui.dataupload.tree;

/**
 * Interface specifying that the node deals with a regular file,
 * holding properties such as size and type.
 *
 */
public interface IFileNode
{

    /**
     * Returns the size of the file node.
     *
     * @return Size.
     */
    long getSize();

    /**
     * Returns file type for a file node.
     */
    GenericFileNode.FileType getType();

}
