/*
 * Container node whose children are loaded once. They are either built by the tree's factory from
 * raw entries through collect, or handed over ready-made through setNodes. A null children map
 * means nothing has been loaded yet: getStateOfChildren reports that as UNKNOWN and getChildren as
 * an empty list.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class DefaultFolderNode extends GenericFileNode implements IContainerNode, IMutableContainerNode
{
    private static final long serialVersionUID = 4489149063732280060L;
    /**
     * Keyed by child name, so of two children with the same name only the later one is kept.
     */
    private Map<String, GenericFileNode> children_ = null;

    /**
     * An engine value that is associated with this node, carried in
     * addition to the tree structure.
     */
    private String engineValue = null;

    public DefaultFolderNode(String sName, GenericFileNode parent)
    {
        super(sName, parent);
    }

    public DefaultFolderNode(String sName, GenericFileNode parent, String engineValue)
    {
        super(sName, parent);
        this.engineValue = engineValue;
    }

    public String getEngineValue()
    {
        return engineValue;
    }

    @Override
    public GenericFileNode getChild(String name) {
        return children_ == null
                ? null
                : children_.get(name);
    }

    @Override
    public Collection<GenericFileNode> getChildren() throws NodeFaultException
    {
        return children_ == null
                ? new ArrayList<GenericFileNode>(0)
                : children_.values();
    }

    /**
     * An empty load, such as collect with an empty list, gives EMPTY rather than UNKNOWN.
     */
    @Override
    public ChildState getStateOfChildren()
    {
        return children_ == null
                ? ChildState.UNKNOWN
                : children_.isEmpty()
                        ? ChildState.EMPTY
                        : ChildState.HAS;
    }

    /**
     * The factory is found by walking up the parent chain through getFactory. A node at the top of
     * that chain that does not override getFactory throws UnsupportedOperationException.
     */
    public GenericFileNode createChild(Object k) throws FileNodeFactory.CreateException
    {
        return getFactory().createFrom(k, this);
    }

    @Override
    public void collect(Collection<?> kids) throws FileNodeFactory.CreateException
    {
        // Loading is one-shot: a second collect or setNodes on the same node throws
        // CreateException.
        if (children_ == null)
        {
            children_ = new Hashtable<String, GenericFileNode>();
            for(Object f : kids)
            {
                // Children built here take this node as parent, so each one's path hangs off this node's path.
                GenericFileNode nd = createChild(f);
                children_.put(nd.getName(), nd);
            }
        }
        else
            throw new FileNodeFactory.CreateException();
    }

    @Override
    public void collect(Object ... kids) throws FileNodeFactory.CreateException
    {
        collect(Arrays.asList(kids));
    }

    @Override
    public void setNodes(Collection<GenericFileNode> nodes) throws FileNodeFactory.CreateException
    {
        if (children_ == null)
        {
            children_ = new Hashtable<String, GenericFileNode>();
            for(GenericFileNode nd : nodes)
                children_.put(nd.getName(), nd);
        }
        else
            throw new FileNodeFactory.CreateException();
    }
}
