/*
 * Holds a status type and its messages, and converts them to and from an AUTOMATION_STATUS element
 * whose MESSAGES child has one MESSAGE text element per message.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEAutomationStatus implements IFMEAutomationStatus {
    private Type type_;
    private List<String> messages_;

    /**
     * Keeps the given list itself rather than a copy, so getMessages returns that same list
     * object.
     */
    public FMEAutomationStatus(Type type, List<String> messages) {
	type_ = type;
	messages_ = messages;
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so that list cannot grow or
     * shrink.
     */
    public FMEAutomationStatus(Type type, String... messages) {
	this(type, Arrays.asList(messages));
    }

    private FMEAutomationStatus(Element node) {
	this(Type.valueOf(node.attributeValue("type")), decodeMessagesFrom(node.element("MESSAGES")));
    }

    @Override
    public Type getType() {
	return type_;
    }

    @Override
    public List<String> getMessages() {
	return messages_;
    }

    @Override
    public void encodeTo(Element root) {
	Element node = root.addElement("AUTOMATION_STATUS");
	node.addAttribute("type", type_.toString());
	encodeMessagesTo(node);
    }

    public static IFMEAutomationStatus decodeFrom(Element root) {
	// Returns null instead of throwing when root has no AUTOMATION_STATUS child. An element that
	// is present must still have a MESSAGES child.
	return Optional.ofNullable(root.element("AUTOMATION_STATUS")).
		map(FMEAutomationStatus::new).orElse(null);
    }

    private void encodeMessagesTo(Element node) {
	Element messages = node.addElement("MESSAGES");
	for (String message : messages_) {
	    messages.addElement("MESSAGE").setText(message);
	}
    }

    private static List<String> decodeMessagesFrom(Element node) {
	return node.elements("MESSAGE").stream().map(Element::getText).collect(Collectors.toList());
    }
}
