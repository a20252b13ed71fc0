/*
 * Container nodes whose children can be loaded, either from raw entries through the factory or as
 * ready-made nodes.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.util.Collection;

public interface IMutableContainerNode {
    void collect(Object ... children)
    throws FileNodeFactory.CreateException;

    void collect(Collection<?> children)
    throws FileNodeFactory.CreateException;

    void setNodes(Collection<GenericFileNode> nodes) throws FileNodeFactory.CreateException;
}
