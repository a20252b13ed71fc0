package COM.elrolix.fmeserver.api.automation;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Default IFMEAutomationStatus implementation.
 *
 * Instances of class returned as responses by automation client requests.
 *
 * Response indicates how the request was handled by the server and if there is any associated messages.
 *
 * Messages usually relay any warnings and errors associated with the request.
 */
public class FMEAutomationStatus implements IFMEAutomationStatus
{
    /**
     * Constructs new FMEAutomationStatus instance with specified Type, messages and node id.
     */
    public FMEAutomationStatus(Type type, List<String> messages, UUID nodeId)
    {
        type_ = type;
        // The list is stored as given, not copied, so getMessages returns this same list.
        messages_ = messages;
        nodeId_ = nodeId;
    }

    /**
     * Constructs new FMEAutomationStatus instance with specified type and messages.
     */
    public FMEAutomationStatus(Type type, String... messages) {
        // Arrays.asList gives a fixed-size list. Calling with no messages gives an empty list and
        // a null node id.
        this(type, Arrays.asList(messages), null);
    }

    /*
     * Constructs new FMEAutomationStatus instance with specified type, automationNodeID, and messages.
     */
    public FMEAutomationStatus(Type type, UUID nodeId, String... messages) {
        this(type, Arrays.asList(messages), nodeId);
    }

    /**
     * Non-public constructor used exclusively by FMEAutomationStatus.
     *
     * Construct an IFMEAutomationStatus instance from provided Element tree containing IFMEAutomationStatus
     * data fields.
     *
     * @param node Element tree containing IFMEAutomationStatus data.
     */
    private FMEAutomationStatus(Element node)
    {
        // Reads back what encodeTo writes. Type.valueOf must accept the type attribute, a MESSAGES
        // child must be present, and a missing nodeId attribute becomes null.
        this(Type.valueOf(node.attributeValue("type")),
             decodeMessagesFrom(node.element("MESSAGES")),
             Optional.ofNullable(node.attributeValue("nodeId"))
                     .map(UUID::fromString)
                     .orElse(null));
    }

    @Override
    public Type getType()
    {
        return type_;
    }

    @Override
    public List<String> getMessages()
    {
        return messages_;
    }

    /**
     * Gets messages as a comma separate string.
     *
     * @return Concatenated messages as a single string.
     */
    @Override
    public String getMessagesConcatenated() {
        // For messages "a" and "b" this returns "a, b"; for no messages it returns an empty
        // string.
        return StringUtils.join(messages_, ", ");
    }

    @Override
    public Optional<UUID> getNodeId() {
        return Optional.ofNullable(nodeId_);
    }

    @Override
    public void encodeTo(Element root)
    {
        Element node = root.addElement("AUTOMATION_STATUS");
        node.addAttribute("type", type_.toString());
        encodeMessagesTo(node);
        // nodeId is written only when present, and the decoder turns a missing attribute back into
        // null.
        getNodeId().ifPresent((id) -> node.addAttribute("nodeId", id.toString()));
    }

    /**
     * Tries to create a FMEAutomationStatus from encoded data contained within passed in Element tree.
     *
     * @param root Element tree encoding a FMEAutomationStatus.
     * @return Valid IFMEAutomationStatus if passed Element tree has an AUTOMATION_STATUS element, null otherwise.
     */
    public static IFMEAutomationStatus decodeFrom(Element root)
    {
        // Returns null instead of throwing when root has no AUTOMATION_STATUS child. Only the
        // first such child is read.
        return Optional.ofNullable(root.element("AUTOMATION_STATUS"))
               .map(FMEAutomationStatus::new)
               .orElse(null);
    }

    private void encodeMessagesTo(Element node)
    {
        Element messagesNode = node.addElement("MESSAGES");
        // One MESSAGE element is written per message, in list order, and decodeMessagesFrom reads
        // them back in the same order.
        for (String message : messages_)
        {
            messagesNode.addElement("MESSAGE").setText(message);
        }
    }

    private static List<String> decodeMessagesFrom(Element node)
    {
        return node.elements("MESSAGE").stream()
                                       .map(Element::getText)
                                       .collect(Collectors.toList());
    }

    private Type type_;
    private List<String> messages_;
    private UUID nodeId_;
}
