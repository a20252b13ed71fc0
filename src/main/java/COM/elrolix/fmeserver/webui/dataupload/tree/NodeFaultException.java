package COM.elrolix.fmeserver.webui.dataupload.tree;

/**
 * This class denotes a failure at a particular node. Its
 * chief property is the node at which the failure occurred.
 *
 */
public class NodeFaultException extends Exception
{
    private static final long serialVersionUID = 2948365642609953079L;
    /**
     * Kept as Object so any tree element can be reported. FileTreeBean passes the container or
     * child at which loading failed.
     */
    public final Object node;

    public NodeFaultException(Object node, String sMsg)
    {
        super(sMsg);
        this.node = node;
    }

    public NodeFaultException(Object node, String sMsg, Throwable th)
    {
        super(sMsg, th);
        this.node = node;
    }

    public NodeFaultException(Object node, Throwable th)
    {
        super(th);
        this.node = node;
    }

    public Object getNode()
    {
        return node;
    }
}
