/*
 * Holds one file tree rooted at a RootNode and the set of selected node paths; acquire keeps one
 * such bean per session and path. Nodes are added by collect or by an INodeLoader and looked up by
 * slash path with getNodeByPath, which can ask the loader for missing levels. They are walked with
 * NodeIterator. Selection is stored as path strings, so selecting a node and selecting its path
 * have the same effect.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

import COM.elrolix.utility.ds.Pather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpSession;

public class FileTreeBean implements Serializable
{
    private static final long serialVersionUID = 9115858702860518140L;

    private final RootNode root;
    /**
     * Holds paths as returned by getPath; order is not kept.
     */
    private final Set<String> selected = new HashSet<String>();
    private final FileNodeFactory factory;

    public FileTreeBean(FileNodeFactory factory)
    {
        this.factory = factory;
        root = new RootNode(this.factory);
    }

    /**
     * CreateException from the root is rethrown unchecked as IllegalStateException.
     */
    public void collect(Collection<?> kids)
    {
        try
        {
            root.collect(kids);
        }
        catch (FileNodeFactory.CreateException e)
        {
            throw new java.lang.IllegalStateException(e);
        }
    }

    /**
     * The selected paths are not cleared here.
     */
    public void replace(Collection<?> kids)
    {
        root.clear();
        collect(kids);
    }

    /**
     * Returns the live set, so changes made through it alter the selection.
     */
    public Collection<String> getSelectedPaths()
    {
        return selected;
    }

    /**
     * With several selected paths this returns an arbitrary one, since the set is unordered.
     */
    public String getSelectedPath()
    {
        return selected.isEmpty() ? null : selected.iterator().next();
    }

    public GenericFileNode getNodeByPath(String sPath) throws NodeFaultException
    {
        return getNodeByPath(sPath, null);
    }

    /**
     * Walks the path one component at a time from the root. A level whose children state is HAS is
     * searched directly. Otherwise, if a loader is given, loadSubTree fills that level first;
     * without a loader the lookup fails. A missing child returns null. A file child ends the walk,
     * so any further component also returns null; for example, a.txt/x gives null. A path with no
     * components returns null.
     */
    public GenericFileNode getNodeByPath(String sPath, INodeLoader loader) throws NodeFaultException
    {
        IContainerNode curr = root;
        GenericFileNode child = null;
        Pather path = Pather.of(sPath);
        for (int c = 0; c < path.count; c++)
        {
            child = null;
            if (curr == null)
                child = null;
            else if (curr.getStateOfChildren() == IContainerNode.ChildState.HAS)
                child = curr.getChild(path.component[c]);
            else if (loader != null)
                try
            {
                loader.loadSubTree((GenericFileNode) curr, path.until(c).toString(), path.from(c).toRelativeString(),
                        factory);
                child = curr.getChild(path.component[c]);
            }
            catch (FileNodeFactory.CreateException e)
            {
                throw new NodeFaultException(curr, e);
            }
            if (child == null)
                return null;
            curr = !(child instanceof IContainerNode) ? null : (IContainerNode)child;
        }
        // If the final node is a container whose children are not loaded yet, its whole branch is
        // loaded.
        if (curr != null
                && curr.getStateOfChildren() == IContainerNode.ChildState.UNKNOWN
                && loader != null)
        {
            try
            {
                loader.loadBranch((GenericFileNode) curr, ((GenericFileNode) curr).getPath(), factory);
            }
            catch (FileNodeFactory.CreateException e)
            {
                throw new NodeFaultException(curr, e);
            }
        }
        return child;
    }

    /**
     * Replaces the selection with the paths of the given nodes.
     */
    public void setSelectedNodes(Collection<GenericFileNode> colNodes)
    {
        selected.clear();
        for(GenericFileNode nd : colNodes)
            selected.add(nd.getPath());
    }

    /**
     * Sets the selection of files to the supplied list of paths.
     */
    public void setSelection(Collection<String> setPaths)
    {
        selected.clear();
        selected.addAll(setPaths);
    }

    public <E extends GenericFileNode> Iterator<E> nodeIterator(Class<E> clazz)
    {
        return new NodeIterator<E>(root, clazz, null);
    }

    public <E extends GenericFileNode> Iterator<E> nodeIterator(Class<E> clazz, IIteratorExceptionTracker exceptionTracker)
    {
        return new NodeIterator<E>(root, clazz, exceptionTracker);
    }

    public <E extends GenericFileNode> Iterator<E> nodeIterator(IContainerNode rootNode, Class<E> clazz)
    {
        return new NodeIterator<E>(rootNode, clazz, null);
    }

    public <E extends GenericFileNode> Iterator<E> nodeIterator(IContainerNode rootNode, Class<E> clazz, IIteratorExceptionTracker exceptionTracker)
    {
        return new NodeIterator<E>(rootNode, clazz, exceptionTracker);
    }

    public void select(GenericFileNode node)
    {
        selected.add(node.getPath());
    }

    public void select(String sPath)
    {
        selected.add(sPath);
    }

    public void deselect(GenericFileNode node)
    {
        selected.remove(node.getPath());
    }

    public void deselect(String sPath)
    {
        selected.remove(sPath);
    }

    public Collection<GenericFileNode> getList()
    {
        try
        {
            return new ArrayList<GenericFileNode>(root.getChildren());
        }
        catch (NodeFaultException ex)
        {
            throw new IllegalStateException("Root node's getChildren() is not supposed to raise any exceptions", ex);
        }
    }

    /**
     * The session key is the class name, then '@', then sPath. The factory is used only when no
     * bean exists yet under that key.
     */
    public static FileTreeBean acquire(String sPath, FileNodeFactory factory, HttpSession sess)
    {
        FileTreeBean ulb = (FileTreeBean) sess.getAttribute(FileTreeBean.class.getName() + '@' + sPath);
        if (ulb == null)
        {
            ulb = new FileTreeBean(factory);
            sess.setAttribute(FileTreeBean.class.getName() + '@' + sPath, ulb);
        }
        return ulb;
    }

    public void load(INodeLoader loader) throws FileNodeFactory.CreateException, NodeFaultException
    {
        loader.loadAll(root, factory);
    }

    /**
     * Loads everything, then walks the tree depth first with a stack of sibling iterators, calling
     * getChildren on every container it meets. A container that throws is logged and the walk goes
     * on with its siblings. The walk ends when an iterator runs out and the stack is empty.
     */
    public void expandAll(INodeLoader loader) throws FileNodeFactory.CreateException, NodeFaultException
    {
        loader.loadAll(root, factory);
        IContainerNode curr = root;
        java.util.Stack<Iterator<GenericFileNode>> stack = new java.util.Stack<Iterator<GenericFileNode>>();
        for (Iterator<GenericFileNode> it = root.getChildren().iterator();;)
        {
            if (it.hasNext())
            {
                GenericFileNode nd = it.next();
                if (nd instanceof IContainerNode)
                {
                    stack.push(it);
                    curr = (IContainerNode) nd;
                    try
                    {
                        it = curr.getChildren().iterator();
                    }
                    catch (NodeFaultException ex)
                    {
                        java.util.logging.Logger.getLogger(FileTreeBean.class.getName()).log(Level.SEVERE,
                                "Failed expanding node", ex);
                    }
                }
            }
            else
            {
                if (stack.empty() || null == (it = stack.pop()))
                    return;
            }
        }
    }

    public static boolean isNodeSelected(FileTreeBean ftb, GenericFileNode nd)
    {
        return ftb.isNodeSelected(nd);
    }

    /**
     * Matches by path string, so two distinct node objects with the same path both count as
     * selected.
     */
    public boolean isNodeSelected(GenericFileNode nd)
    {
        return selected.contains(nd.getPath());
    }
}
