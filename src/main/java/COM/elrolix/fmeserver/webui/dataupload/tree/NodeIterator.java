/*
 * Walks a node tree depth-first and yields every node, containers included, that is an instance of
 * the requested class. It always holds one element of lookahead: project() advances to the next
 * match and stores it in elem_, so hasNext only tests that field and next returns the stored value
 * before advancing again. Iterators of containers that are only partly walked wait on a stack and
 * resume once a nested container runs out. A NodeFaultException raised while reading children goes
 * to the optional tracker and is never thrown to the caller.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import java.util.Iterator;
import java.util.Stack;

/**
 * Performs deep traversal of container, returning elements that match type
 * expected from parameter.
 */
class NodeIterator<T> implements Iterator<T> {

    /**
     * Iterators of the enclosing containers, innermost on top; each one resumes at the sibling
     * after the container being walked.
     */
    private final Stack<Iterator<GenericFileNode>> stack_;
    private final Class<T> Tclass_;
    private final IIteratorExceptionTracker exceptTrack_;
    private Iterator<GenericFileNode> it_;
    /**
     * Lookahead element; null means the traversal has ended.
     */
    private T elem_;

    public NodeIterator(IContainerNode root, Class<T> clazz, IIteratorExceptionTracker exceptTrack) {
        stack_ = new Stack<Iterator<GenericFileNode>>();
        exceptTrack_ = exceptTrack;
        Tclass_ = clazz;
        try {
            it_ = root.getChildren().iterator();
            // Project first element onto the next method
            project();
        } catch (NodeFaultException ex) {
            // elem_ is still null after a fault here, so the iterator reports no elements at all.
            if (exceptTrack_ != null) {
                exceptTrack_.exceptionRaised(ex);
            }
        }
    }

    private void project() throws NodeFaultException {
        GenericFileNode nd;
        for (;;) {
            /* Loop until we find a leaf to return */
            if (it_.hasNext()) {
                nd = it_.next();
                // The container is entered before the type test, so a matching container is
                // returned ahead of its own children (pre-order).
                if (nd instanceof IContainerNode) {
                    /* Start traversal of subcontainer */
                    stack_.push(it_);
                    it_ = ((IContainerNode) nd).getChildren()
                                               .iterator();
                }
                if (Tclass_.isInstance(nd)) {
                    /* Found next type, return */
                    elem_ = Tclass_.cast(nd);
                    return;
                }
            } else {
                // The current level is used up, so resume the parent's iterator; an empty stack
                // means the whole tree has been visited.
                if (!stack_.empty() && null != (it_ = stack_.pop())) {
                    /* Finished subcontainer */
                } else {
                    it_ = null;
                    elem_ = null;
                    return;
                }
            }
        }
    }

    @Override
    public boolean hasNext() {
        return elem_ != null;
    }

    @Override
    public T next() {
        // Take the value before project() overwrites elem_ with the following match.
        T elem = elem_;
        try {
            project();
        } catch (NodeFaultException ex) {
            if (exceptTrack_ != null) {
                exceptTrack_.exceptionRaised(ex);
                elem_ = null;
            }
        }
        return elem;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported.");
    }
}
