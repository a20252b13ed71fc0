/*
 * Folder node whose children are filled exactly once, either by collect, which builds each child
 * through the node's factory with this node as parent, or by setNodes, which takes ready-made
 * nodes. Until that happens the map is null, so getChildren returns an empty list and
 * getStateOfChildren reports UNKNOWN. Afterwards the state is EMPTY or HAS. Any second fill throws
 * CreateException.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * A folder node whose children are keyed by name.
 *
 */
public class DefaultFolderNode
	extends GenericFileNode
	implements IContainerNode, IMutableContainerNode
{
	private static final long serialVersionUID = 4489149063732280060L;

	/**
	 * Keyed by child name, so a later child with the same name replaces an earlier one in the map.
	 */
	private Map<String, GenericFileNode> children_;

	public DefaultFolderNode(String sName, GenericFileNode parent) {
		super(sName, parent);
	}

	@Override
    public GenericFileNode getChild(String name) {
		return children_==null ? null : children_.get(name);
	}

	@Override
    public Collection<GenericFileNode> getChildren()
        throws NodeFaultException
	{
	    // After loading, this returns the map's live values view rather than a copy.
	    return children_==null ? new ArrayList<GenericFileNode>(0) : children_.values();
	}

	@Override
    public ChildState getStateOfChildren() {
		return children_==null ? ChildState.UNKNOWN : (children_.isEmpty() ? ChildState.EMPTY : ChildState.HAS);
	}

	/**
	 * Creates a child.
	 */
	public GenericFileNode createChild(Object k)
		throws CreateException
	{
		return getFactory().createFrom(k, this);
	}

	@Override
	public void collect(Collection<?> kids)
		throws CreateException
	{
		// The null check is the only guard: once the map exists, even if it was filled from an
		// empty collection, any further collect or setNodes call throws.
		if(children_ == null) {
			children_ = new Hashtable<String, GenericFileNode>();

			for(Object f : kids) {
				// The children take this node as parent through createChild, so their paths hang
				// off this node's path.
				GenericFileNode nd = createChild(f);

				children_.put(nd.getName(), nd);
			}
		} else {

			throw new CreateException();
		}
	}

	@Override
	public void collect(Object... kids)
		throws CreateException
	{
		// The varargs form hands its arguments over through Arrays.asList, so each argument
		// becomes one child.
		collect(Arrays.asList(kids));
	}

	@Override
	public void setNodes(Collection<GenericFileNode> nodes)
		throws CreateException
	{
		if(children_ == null) {
			children_ = new Hashtable<String, GenericFileNode>();

			for(GenericFileNode f : nodes) {
				children_.put(f.getName(), f);
			}
		} else {

			throw new CreateException();
		}
	}
}
