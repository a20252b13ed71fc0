package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.util.Collection;

/**
 * Interface specifying that node supports having children.
 *
 * It is necessary in cases where a node with children counts as a file
 * (zip files, for instance).
 */
public interface IContainerNode
{
    /**
     * HAS means the children are loaded and there is at least one. EMPTY means they are loaded and
     * there are none. UNKNOWN means they are not loaded yet. FileTreeBean reads children directly
     * only for HAS.
     */
    enum ChildState { HAS, EMPTY, UNKNOWN };

    /**
     * Return a label suggesting whether or not the node has kids.
     * Note that HAS or EMPTY values for the returned label are meaningful.
     * If ChildState.UNKNOWN is returned, it only means that
     * the full load of children has not been done yet, and it does not suggest
     * anything about children of this node.
     *
     * @return Label.
     */
    ChildState getStateOfChildren();

    /**
     * Return all children of the node. The implementations may
     * assume that the children have already been loaded and will not fetch
     * the entire list.
     *
     * @return A collection of children nodes.
     *
     */
    Collection<GenericFileNode> getChildren() throws NodeFaultException;

    /**
     * Returns a node instance for the child with the given name.
     * The implementations may assume that
     * all children of the current node have already been loaded.
     *
     * @param name Name of the node to retrieve.
     */
    GenericFileNode getChild(String name);

}
