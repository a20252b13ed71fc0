package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * FME Server project status message information such as error messages.
 */
public class FMEProjectStatusMessage implements IFMEProjectStatusMessage, IFMEServerMessageConstants {
    private String message_;
    private IFMEProjectItem item_;

    /**
     * Constructs a new project status message item with the given message and project item
     * 
     * @param message The project status message
     * @param item The project item
     */
    public FMEProjectStatusMessage(String message, IFMEProjectItem item) {
        // item may be null; addElement then writes no PROJECTITEM child.
        message_ = message;
        item_ = item;
    }

    /**
     * The item is the first direct PROJECTITEM child, or null when there is none. A missing
     * message attribute reads as an empty string.
     */
    public FMEProjectStatusMessage(Node node) {
        this(node.valueOf("@message"), //$NON-NLS-1$
                FMEProjectItem.getProjectItemFromNode((Element) node));
    }

    /**
     * Returns the message related to a previous operation performed on a project
     * 
     * @return The message related to an operation
     */
    public String getMessage() {
        return FMEServerUtils.prettyUpString(message_);
    }

    /**
     * Returns the project item associated with the message returned by the 
     * getMessage method.
     * 
     * @return The project item associated with the message.
     */
    public IFMEProjectItem getItem() {
        return item_;
    }

    /**
     * Only direct PROJECTSTATUSMESSAGE children are read. The result is an empty list when there
     * are none.
     */
    public static ArrayList<IFMEProjectStatusMessage> getProjectStatusMessagesFromNode(Node projectStatusMessagesNode) {
        ArrayList<IFMEProjectStatusMessage> projectStatusMessages = new ArrayList<IFMEProjectStatusMessage>();
        List<?> nodes = projectStatusMessagesNode.selectNodes("./PROJECTSTATUSMESSAGE"); //$NON-NLS-1$
        Iterator<?> iter = nodes.iterator();
        while (iter.hasNext()) {
            Node node = (Node) iter.next();
            FMEProjectStatusMessage projectStatusMessage = new FMEProjectStatusMessage(node);
            projectStatusMessages.add(projectStatusMessage);
        }
        return projectStatusMessages;
    }

    /**
     * Returns null when there is no direct PROJECTSTATUSMESSAGE child.
     */
    public static IFMEProjectStatusMessage getProjectStatusMessageFromNode(Node projectStatusMessageNode) {
        FMEProjectStatusMessage projectStatusMessage = null;
        Node node = projectStatusMessageNode.selectSingleNode("./PROJECTSTATUSMESSAGE");
        if (node != null)
            projectStatusMessage = new FMEProjectStatusMessage(node);
        return projectStatusMessage;
    }

    static Element addElement(IFMEProjectStatusMessage projectStatusMessage, Element root) {
        Element elem = root.addElement("PROJECTSTATUSMESSAGE"); //$NON-NLS-1$
        // Writes the prettyUpString form returned by getMessage, not the raw field.
        elem.addAttribute("message", projectStatusMessage.getMessage()); //$NON-NLS-1$
        // The item element is skipped when there is no item, which reads back as null through
        // getProjectItemFromNode.
        if (projectStatusMessage.getItem() != null)
            FMEProjectItem.addElement(projectStatusMessage.getItem(), elem);
        return elem;
    }
}
