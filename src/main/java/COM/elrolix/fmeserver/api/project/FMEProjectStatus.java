package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * FME Server project status gives details on the responses to operations 
 * performed on a given project from the project manager, such as the 
 * testProject method.
 */
public class FMEProjectStatus implements IFMEProjectStatus, IFMEServerMessageConstants {
    private boolean isSuccess_;
    private List<IFMEProjectStatusMessage> messages_;

    /**
     * Constructs a new default project status object which marks the status as 
     * a success and has no associated messages (errors).
     */
    public FMEProjectStatus() {
        // The default is success with an empty, modifiable message list.
        isSuccess_ = true;
        messages_ = new ArrayList<IFMEProjectStatusMessage>();
    }

    /**
     * Constructs a new project status object with the given status (e.g. success)
     * and messages (e.g. an error message)
     * 
     * @param isSuccess The status of performing an operation on a project
     * @param messages The messages related to a previous operation performed on a project
     */
    public FMEProjectStatus(boolean isSuccess, List<IFMEProjectStatusMessage> messages) {
        isSuccess_ = isSuccess;
        // Keeps the caller's list itself rather than a copy, so addMessage appends to it. A null
        // or unmodifiable list makes addMessage fail.
        messages_ = messages;
    }

    public FMEProjectStatus(Node node) {
        // isSuccess is true only for the text "true", ignoring case. The messages come from direct
        // PROJECTSTATUSMESSAGE children.
        this(Boolean.valueOf(node.valueOf("@isSuccess")).booleanValue(), //$NON-NLS-1$
                FMEProjectStatusMessage.getProjectStatusMessagesFromNode(node));
    }

    /**
     * Returns the status of performing an operation on a project, true if it
     * was successful, false otherwise.
     * 
     * @return true if the operation was successful, false otherwise
     */
    public boolean isSuccess() {
        return isSuccess_;
    }

    /**
     * Updates the success status of an operation performed on a project 
     * being validated. 
     * 
     * @param isSuccess The status of performing an operation on a project
     */
    public void setIsSuccess(boolean isSuccess) {
        isSuccess_ = isSuccess;
    }

    /**
     * Returns a list of messages related to a previous operation performed on a project
     * 
     * @return The list of messages related to a previous operation performed on a project
     */
    public List<IFMEProjectStatusMessage> getMessages() {
        // Returns the live list, so changes made by the caller are written by encodeTo.
        return messages_;
    }

    /**
     * Adds the given message to the set of messages.
     * 
     * @param message A message to add to the list of messages
     */
    public void addMessage(IFMEProjectStatusMessage message) {
        messages_.add(message);
    }

    public IFMEProjectStatusMessage getLastMessage() {
        return messages_.isEmpty() ? null : messages_.get(messages_.size() - 1);
    }

    /**
     * Returns null when there is no direct PROJECTSTATUSMESSAGE parent element named
     * PROJECTSTATUS.
     */
    public static IFMEProjectStatus getProjectStatusFromNode(Node projectStatusNode) {
        FMEProjectStatus projectStatus = null;
        Node node = projectStatusNode.selectSingleNode("./PROJECTSTATUS");
        if (node != null)
            projectStatus = new FMEProjectStatus(node);
        return projectStatus;
    }

    static Element addElement(IFMEProjectStatus projectStatus, Element root) {
        Element elem = root.addElement("PROJECTSTATUS"); //$NON-NLS-1$
        elem.addAttribute("isSuccess", String.valueOf(projectStatus.isSuccess())); //$NON-NLS-1$
        for (IFMEProjectStatusMessage message : projectStatus.getMessages()) {
            FMEProjectStatusMessage.addElement(message, elem);
        }
        return elem;
    }

    @Override
    public void encodeTo(Element root) {
        FMEProjectStatus.addElement(this, root);
    }
}
