package COM.elrolix.fmeserver.webui.dataupload.tree;

/**
 * Loads nodes into a tree structure, either fully or as partial subtrees.
 *
 */
public interface INodeLoader
{
    /**
     * Loads a tree structure unto the given node.
     *
     * @param node Should be a directory node.
     */
    void loadBranch(    GenericFileNode  node,
                        String           sPath,
                        FileNodeFactory  factory
                    )
                    throws FileNodeFactory.CreateException, NodeFaultException;

    /**
     * Adds a partial subtree to the given node based on a path pattern.
     *
     * @param sPathPattern The pattern of loading.
     */
    void loadSubTree(   GenericFileNode  node,
                        String           sPathPattern,
                        FileNodeFactory  factory
                    )
                    throws FileNodeFactory.CreateException, NodeFaultException;

    /**
     * FileTreeBean calls this while walking a path, when the node's children are not known, before
     * looking the current component up among them.
     */
    void loadSubTree(   GenericFileNode node,
                        String          sRelPath,
                        String          sPath,
                        FileNodeFactory factory
        )
        throws FileNodeFactory.CreateException, NodeFaultException;

    /**
     * FileTreeBean calls this on its root before reading or expanding the whole tree.
     */
    void loadAll(GenericFileNode root, FileNodeFactory factory)
    throws FileNodeFactory.CreateException, NodeFaultException;
}
