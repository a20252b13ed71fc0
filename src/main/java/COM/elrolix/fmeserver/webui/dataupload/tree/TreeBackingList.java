/*
 * Builds a node tree under a given parent from the archive, folder and file elements directly
 * below an XML element. The constructor drops items with an empty name path and sorts the rest by
 * name, so any name sorts ahead of the names it is a prefix of. processInto then walks that order
 * with a stack of open parents. A direct child is added to the current parent, and a deeper item
 * first gets the missing folders between them created from its path. An item outside the current
 * parent makes that parent's collected children final and steps the walk back up.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import COM.elrolix.utility.ds.AggregateCollection;
import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import org.dom4j.Element;

/**
 * Provides ability to project XML from upload service into tree structure.
 */
public class TreeBackingList {

    /**
     * Pairs a node with its path and keeps its children keyed by path; the owner element is null
     * for the starting parent and for folders inferred from a path.
     */
    private class TreeNode {

        public final Element owner;
        public GenericFileNode node;
        public final Pather path;
        public final Map<Pather, TreeNode> children = new Hashtable<Pather, TreeNode>();

        public TreeNode(GenericFileNode node, String sPath) {
            this.node = node;
            owner = null;
            path = Pather.of(sPath);
        }

        public TreeNode(Pather path) {
            owner = null;
            this.path = path;
        }

        public TreeNode(Element owner) {
            this.owner = owner;
            path = Pather.of(pathOf(this.owner));
        }

        /**
         * Builds the child's node only the first time its path is seen and otherwise returns the
         * TreeNode already stored, so a path never gets two nodes. Proxies are created from their
         * leaf name and elements from the XML element itself.
         */
        public TreeNode add(TreeNode tn, FileNodeFactory factory) throws FileNodeFactory.CreateException, NodeFaultException {
            if (node instanceof IMutableContainerNode) {
                Object k;
                if (tn.owner == null) {
                    k = tn.path.leaf();
                } else {
                    k = tn.owner;
                }

                if (!children.containsKey(tn.path)) {
                    tn.node = factory.createFrom(k, node);
                    children.put(tn.path, tn);
                    return tn;
                } else {
                    return children.get(tn.path);
                }
            } else {
                // Only mutable containers can take children, so an item that falls under a file
                // entry ends the whole run.
                throw new NodeFaultException(node, "Expected mutable container type");
            }
        }

        /**
         * Gives the node the nodes of every child collected so far through a mapping view; in
         * RootNode, setNodes clears first, so each call resubmits the full child set.
         */
        public void marshallKids() throws FileNodeFactory.CreateException {
            if (node instanceof IMutableContainerNode) {
                IMutableContainerNode mnode = (IMutableContainerNode) node;
                mnode.setNodes(new FilteredCollection<GenericFileNode, TreeNode>(
                        children.values()) {


                    @Override
                    protected GenericFileNode form(TreeNode object) {
                        return object.node;
                    }
                });
            } else {
                throw new FileNodeFactory.CreateException("Expected mutable container node: " + node.getClass()
                .getName());
            }
        }

        @Override
        public String toString() {
            if (owner != null) {
                return owner.asXML();
            } else if (path != null) {
                return path.toString();
            } else {
                return "???";
            }
        }
    }
    /**
     * Only file, folder and archive elements have a path, taken from their name child text; any
     * other element name is rejected.
     */
    private String pathOf(Element elem) {
        String n = elem.getName();

        if (n.equalsIgnoreCase("file")
                || n.equalsIgnoreCase("folder")
                || n.equalsIgnoreCase("archive")) {
            return elem.elementText("name");
        } else {
            throw new IllegalArgumentException("Don't know how to handle XML element type '" + n + "'");
        }
    }
    private final Element root;
    /**
     * Computed once in the constructor, so every processInto call walks the same order.
     */
    private final Element[] sorted;

    public TreeBackingList(Element root) {
        this.root = root;
        this.sorted = prepareTree();
    }

    public void processInto(GenericFileNode nd, FileNodeFactory factory) throws FileNodeFactory.CreateException, NodeFaultException {
        Stack<TreeNode> stack = new Stack<TreeNode>();
        // The starting parent wraps the target node with a path built from null, and top-level
        // items are tested as its children.
        TreeNode tndCurr, tndParent = new TreeNode(nd, null), tndNext;
        Map<Pather, TreeNode> hsTreeNodeTracker = new Hashtable<Pather, TreeNode>();

        for (int c = 0; c < sorted.length; ++c) {
            tndCurr = new TreeNode(sorted[c]);
            for (;;) {
                // Check if this is an immediate child of the current parent
                if (tndCurr.path.childOf(tndParent.path)) {
                    tndCurr = tndParent.add(tndCurr, factory);
                    if (!hsTreeNodeTracker.containsKey(tndCurr.path)) {
                        hsTreeNodeTracker.put(tndCurr.path, tndCurr);
                    }
                    break;
                } // Check if this is a subdir instead
                else if (tndCurr.path.descendantOf(tndParent.path)) {
                    Pather path;
                    // Fill in the gap with proxies until we reach immediate child
                    while (!tndCurr.path.childOf(tndParent.path)) {
                        // Obtain sub-parent
                        path = tndCurr.path.until(tndParent.path.count + 1);
                        // A folder reached earlier is reused through the tracker, so a second item
                        // under it does not rebuild it.
                        if (hsTreeNodeTracker.containsKey(path)) {
                            tndNext = hsTreeNodeTracker.get(path);
                        } else {
                            tndNext = new TreeNode(path);
                        }
                        // For example, an item three levels deep whose first segment is already
                        // the current parent gets one proxy for the middle segment. That proxy is
                        // pushed as the new parent, and the outer loop then adds the item as its
                        // direct child.
                        tndNext = tndParent.add(tndNext, factory); // Add proxy
                        if (!hsTreeNodeTracker.containsKey(tndNext.path)) {
                            hsTreeNodeTracker.put(tndNext.path, tndNext);
                        }

                        // Push to stack and fall through
                        stack.push(tndParent);
                        tndParent = tndNext;
                    }
                } // Marshall current children and pop, otherwise
                else {
                    // The current item lies outside this parent, so its children are handed over
                    // and the walk moves up one level to test the same item again.
                    tndParent.marshallKids();
                    if (stack.isEmpty()) {
                        break;
                    }
                    tndParent = stack.pop();
                }
            }
        }
        // After the last item, the chain from the innermost open parent up to the outermost is
        // still unmarshalled, so each is finished here in that order.
        do {
            // Marshall remaining roots
            tndParent.marshallKids();

        } while (!stack.isEmpty() && (null != (tndParent = stack.pop())));
    }

    private Element[] prepareTree() {
        // Gathers archive, then folder, then file elements, and keeps only non-null ones whose
        // name path differs from the empty path.
        ArrayListExt<Element> list = new ArrayListExt<Element>(
                new FilteredCollection<Element, Element>(new AggregateCollection(new Collection[]{
                root.elements("archive"),
                root.elements("folder"),
                root.elements("file")}).iterator()) {
            @Override
            protected boolean meetsCriteria(Element search) {
                return search != null && !Pather.of(pathOf(search)).equals(Pather.of(""));
            }

            @Override
            protected Element form(Element object) {
                return object;
            }
        }.iterator());
        // Collections.sort is stable, so items with equal names keep the archive, folder, file
        // order; a null name sorts first.
        Collections.sort(list, new Comparator<Element>() {
            @Override
            public int compare(Element o1, Element o2) {
                String s1 = pathOf(o1);
                String s2 = pathOf(o2);
                if (s1 == null && s2 == null) {
                    return 0;
                }
                if (s1 == null && s2 != null) {
                    return -1;
                } else if (s1 != null && s2 == null) {
                    return 1;
                }
                return s1.compareTo(s2);
            }
        });
        return list.toArray(new Element[]{});
    }
}
