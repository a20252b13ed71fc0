/*
 * Holds an automation node's status as a type plus a message, built directly, from a subscription
 * or publication status, or from XML. encodeTo writes an AUTOMATION_NODE_STATUS child with a type
 * attribute and the message as text. decodeFrom reads that same child back through the private
 * Node constructor, so both sides must keep the element and attribute names in step.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEAutomationNodeStatus implements IFMEAutomationNodeStatus {
    private IFMEAutomationNodeStatus.Type type_;
    private String message_;

    public FMEAutomationNodeStatus(IFMEAutomationNodeStatus.Type type, String message) {
        type_ = type;
        message_ = message;
    }

    public FMEAutomationNodeStatus(IFMESubscriptionStatus status) {
        // The other status's type is mapped through its string form, so only the exact names
        // "Valid" and "Invalid" keep their meaning.
        type_ = convertNotificationStatusToNodeStatus(status.type().toString());
        message_ = status.getStatusMsg();
    }

    public FMEAutomationNodeStatus(IFMEPublicationStatus status) {
        type_ = convertNotificationStatusToNodeStatus(status.type().toString());
        message_ = status.getStatusMsg();
    }

    @Override
    public IFMEAutomationNodeStatus.Type getType() {
        return type_;
    }

    @Override
    public String getMessage() {
        return message_;
    }

    @Override
    public boolean isSuccess() {
        // Only Valid counts as success; Invalid and Error both give false.
        return type_ == IFMEAutomationNodeStatus.Type.Valid;
    }

    @Override
    public void encodeTo(Element root) {
        Element node = root.addElement("AUTOMATION_NODE_STATUS");
        node.addAttribute("type", type_.toString());
        node.setText(message_);
    }

    public static IFMEAutomationNodeStatus decodeFrom(Node root) {
        Node node = root.selectSingleNode("./AUTOMATION_NODE_STATUS");
        // A missing child element yields null rather than an exception, so callers must check for
        // null.
        if (node == null) return null;
        return new FMEAutomationNodeStatus(node);
    }

    private FMEAutomationNodeStatus(Node node) {
        // Type.valueOf throws IllegalArgumentException unless the attribute matches a constant
        // name exactly, case included.
        this(IFMEAutomationNodeStatus.Type.valueOf(node.valueOf("@type")), node.getText());
    }

    /**
     * Any unmatched string, for example "Warning", falls through to Error.
     */
    private IFMEAutomationNodeStatus.Type convertNotificationStatusToNodeStatus(String type) {
        switch (type) {
            case "Valid":
                return IFMEAutomationNodeStatus.Type.Valid;

            case "Invalid":
                return IFMEAutomationNodeStatus.Type.Invalid;

            case "Error":
            default:
                return IFMEAutomationNodeStatus.Type.Error;
        }
    }
}
