package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Status of a shared resource operation.
 * @see IFMESharedResourceManager#testSharedResource(IFMESharedResource)
 */
public class FMESharedResourceStatus implements IFMESharedResourceStatus, IFMEServerMessageConstants
{
    private boolean isSuccess_;
    private String statusMsg_;

    /**
     * These names are used both when reading and when writing, so a change here changes both sides
     * together.
     */
    private static final String kXml_Element      = "SHAREDRESOURCE_STATUS"; //$NON-NLS-1$
    private static final String kXml_IsSuccess    = "issuccess"; //$NON-NLS-1$
    private static final String kXml_StatusMsg     = "statusmsg"; //$NON-NLS-1$

    /**
     * Constructs an FMESharedResourceStatus 
     * @param isSuccess
     * @param statusMsg
     */
    public FMESharedResourceStatus(boolean isSuccess, String statusMsg)
    {
        isSuccess_ = isSuccess;
        statusMsg_ = statusMsg;
    }

    /**
     * Constructs an instance of IFMESharedResourceStatus from the node
     * @param node the <SHAREDRESOURCE_STATUS> XML node
     */
    public FMESharedResourceStatus(Node node)
    {
        // Boolean.valueOf is true only for "true", ignoring case; a missing or any other value
        // reads as false.
        isSuccess_ = Boolean.valueOf(node.valueOf("@" + kXml_IsSuccess)).booleanValue(); //$NON-NLS-1$
        statusMsg_ = node.valueOf("@" + kXml_StatusMsg); //$NON-NLS-1$
    }

    public boolean isSuccess()
    {
        return isSuccess_;
    }

    public String getStatusMsg()
    {
        return statusMsg_;
    }

    /**
     * Extracts shared resource status information from a source node
     * and returns an IFMESharedResourceStatus object corresponding to the 
     * first resource status node found.
     * 
     * @param objectNode The XML source node in which to search for status information.
     * @return the IFMESharedResourceStatus object, or null if none is found. 
     */
    public static IFMESharedResourceStatus getStatusFromNode(Node objectNode)
    {
        FMESharedResourceStatus object = null;

        // Looks only at direct children and takes the first match; returns null when there is
        // none, so callers must check.
        Node node = objectNode.selectSingleNode("./" + kXml_Element); //$NON-NLS-1$
        if (node != null)
        {
            object = new FMESharedResourceStatus(node);
        }

        return object;
    }

    /**
     * Appends a <SHAREDRESOURCE_STATUS> element holding the status information to the root element.
     * 
     * @param obj the status to encode
     * @param root The XML element to which to append the status information.
     * @return the appended element.
     */
    static Element addElement(IFMESharedResourceStatus obj, Element root)
    {
        Element elem = root.addElement(kXml_Element);

        // String.valueOf writes "true" or "false", which the Node constructor reads back
        // unchanged.
        elem.addAttribute(kXml_IsSuccess, String.valueOf(obj.isSuccess()));
        elem.addAttribute(kXml_StatusMsg, obj.getStatusMsg());

        return elem;
    }

    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
// END: FMESharedResourceStatus
