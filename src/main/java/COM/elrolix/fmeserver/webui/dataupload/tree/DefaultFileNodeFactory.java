/*
 * Default factory that turns Ent records, or an explicit name, type and size, into tree nodes.
 * Folder entries become folder nodes. ZipFile entries become archive nodes that can hold children
 * and still report size and type. Every other type becomes a plain file node.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.io.Serializable;

public class DefaultFileNodeFactory extends FileNodeFactory implements Serializable
{
    private static final long serialVersionUID = 5507971578483467315L;
    /**
     * Plain input record that createFrom expects; any other object passed there fails the cast.
     */
    public static class Ent
    {
        public final GenericFileNode.FileType type;
        public final String name;
        public final long size;

        public Ent(String name, GenericFileNode.FileType type, long size)
        {
            this.name = name;
            this.size = size;
            this.type = type;
        }
    }

    @Override
    public GenericFileNode createFrom(Object f, GenericFileNode parent)
        throws CreateException
    {
        Ent ent = (Ent) f;
        switch(ent.type)
        {
            // For Folder the size is ignored and no engine value is attached.
            case Folder:
                return this.createFolderNode(ent.name, parent);
            default:
                return this.createFileNode(ent.name, ent.type, ent.size, parent);
        }
    }

    @Override
    public GenericFileNode createFileNode(String name,
                                          GenericFileNode.FileType type, long size, GenericFileNode parent)
    throws FileNodeFactory.CreateException
    {
        // Zip files are containers in the tree, so they get DefaultArchiveNode rather than a leaf.
        if (type == GenericFileNode.FileType.ZipFile)
            return new DefaultArchiveNode(name, type, size, parent);
        else
            return new DefaultFileNode(name, type, size, parent);
    }

    @Override
    public GenericFileNode createFileNode(String name, String engineValue,
                                          GenericFileNode.FileType type, long size, GenericFileNode parent)
    throws FileNodeFactory.CreateException
    {
        if (type == GenericFileNode.FileType.ZipFile)
            return new DefaultArchiveNode(name, engineValue, type, size, parent);
        else
            return new DefaultFileNode(name, engineValue, type, size, parent);
    }

    @Override
    public GenericFileNode createFolderNode(String name, GenericFileNode parent)
    throws FileNodeFactory.CreateException
    {
        return new DefaultFolderNode(name, parent);
    }

}
