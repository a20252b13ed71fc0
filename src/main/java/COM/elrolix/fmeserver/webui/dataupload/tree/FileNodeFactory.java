/*
 * Abstract base for factories that turn raw entries, or an explicit name, type and size, into tree
 * nodes, and that signal failure with CreateException.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.io.Serializable;

public abstract class FileNodeFactory implements Serializable
{
    private static final long serialVersionUID = -6036599659697870112L;

    public static class CreateException extends Exception
    {
        private static final long serialVersionUID = 2156032779220044668L;
        public CreateException() {}
        public CreateException(String sMsg) { super(sMsg); }
    }

    /**
     * Passes a null parent, so the resulting node sits at the top level.
     */
    final public GenericFileNode createFrom(Object f) throws FileNodeFactory.CreateException
    {
        return createFrom(f, null);
    }

    abstract public GenericFileNode createFrom(Object f, GenericFileNode parent) throws FileNodeFactory.CreateException;
    abstract public GenericFileNode createFolderNode(String name, GenericFileNode parent) throws FileNodeFactory.CreateException;
    abstract public GenericFileNode createFileNode(String name, GenericFileNode.FileType type, long size, GenericFileNode parent) throws FileNodeFactory.CreateException;
    /**
     * Same as the overload above, but also attaches an engine value to the node.
     */
    abstract public GenericFileNode createFileNode(String name, String engineValue,
                                                   GenericFileNode.FileType type,
                                                   long size,
                                                   GenericFileNode parent) throws FileNodeFactory.CreateException;
}
