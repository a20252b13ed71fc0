/*
 * Acts as the nameless, parentless top of the file tree and keeps its children in a table keyed by
 * node name. A child added under a name already present replaces the earlier one. collect builds
 * children from arbitrary objects through the factory, while setNodes replaces the whole set with
 * nodes built elsewhere.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents invisible placeholder root node.
 */
public class RootNode extends GenericFileNode
        implements IContainerNode, IMutableContainerNode {

    /** serial ID */
    private static final long serialVersionUID = 5251293086181544930L;
    /**
     * Hashtable gives getChildren no fixed order, and because it rejects null keys, a child whose
     * name is null causes a NullPointerException.
     */
    private final Map<String, GenericFileNode> children = new Hashtable<String, GenericFileNode>();
    private final FileNodeFactory factory;

    public RootNode(FileNodeFactory factory) {
        super(null, null);
        this.factory = factory;
    }

    @Override
    public ChildState getStateOfChildren() {
        return children.isEmpty() ? ChildState.EMPTY : ChildState.HAS;
    }

    @Override
    public Collection<GenericFileNode> getChildren() throws NodeFaultException {
        // Returns the table's live values view, not a copy, so later changes to the children show
        // through it.
        return children.values();
    }

    @Override
    public GenericFileNode getChild(String sName) {
        return children.get(sName);
    }

    public void clear() {
        children.clear();
    }

    @Override
    protected FileNodeFactory getFactory() {
        return factory;
    }

    @Override
    public void collect(Object... kids) throws FileNodeFactory.CreateException {
        // The array is copied into an ArrayList because the other overload removes failed items
        // through the iterator, and the list from Arrays.asList does not support removal.
        collect(new ArrayList<Object>(Arrays.asList(kids)));
    }

    @Override
    public void collect(Collection<? extends Object> kids) throws FileNodeFactory.CreateException {
        for (Iterator<?> it = kids.iterator(); it.hasNext();) {
            Object file = it.next();
            try {
                // An object the factory cannot turn into a node is logged and removed from the
                // caller's collection instead of being rethrown, so afterwards that collection
                // holds only the objects that became nodes.
                GenericFileNode kid = factory.createFrom(file);
                children.put(kid.getName(), kid);
            } catch (FileNodeFactory.CreateException ex) {
                Logger.getLogger(RootNode.class.getName()).log(Level.SEVERE, null, ex);
                it.remove();
            }
        }
    }

    @Override
    public void setNodes(Collection<GenericFileNode> nodes) throws FileNodeFactory.CreateException {
        // Clears first, so the result is exactly the given nodes; of two nodes sharing a name, the
        // later one is kept.
        children.clear();
        for (GenericFileNode nd : nodes) {
            children.put(nd.getName(), nd);
        }
    }

    @Override
    public String toString() {
        return "(Root)";
    }
}
