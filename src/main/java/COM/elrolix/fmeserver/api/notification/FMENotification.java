package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A topic notification.
 */
public class FMENotification implements IFMENotification, IFMEServerMessageConstants {
	/** topic names; the first is the one getTopicName returns. */
	private List<String> topicNames_;

	/** Id of the event, and of the event(s) it follows from. */
	private UUID eventId_;
	private UUID correlationId_;
	private List<UUID> correlationIds_;

	/** Message map. */
	private Map<String, String> messageMap_;

	private static final String	kXml_Element = "NOTIFICATION";
	private static final String	kXml_TopicName = "topic";
	private static final String	kXml_MessagesElement = "MESSAGES";
	private static final String	kXml_MessageElement = "MESSAGE";
	private static final String	kXml_MessageName = "name";
	private static final String	kXml_MessageValue = "value";
	private static final String	kXml_TopicElement = "TOPIC";
	private static final String	kXml_EventId = "eventid";
	private static final String	kXml_CorrelationId = "correlationid";
	private static final String	kXml_CorrelationElement = "CORRELATION";

	/**
	 * Constructor.
	 * @param topicName topic name
	 * @param message notification message
	 */
	public FMENotification(String topicName, Map<String, String> message) {
		this(Collections.singletonList(topicName), message);
	}

	/**
	 * A notification of a new event to several topics.
	 */
	public FMENotification(List<String> topicNames, Map<String, String> message) {
		this(topicNames, message, UUID.randomUUID(), null, Collections.emptyList());
	}

	/**
	 * @param eventId id of this event
	 * @param correlationId id of the event this one follows from, or null
	 * @param correlationIds ids of all events this one follows from
	 */
	public FMENotification(List<String> topicNames, Map<String, String> message, UUID eventId,
			UUID correlationId, List<UUID> correlationIds) {
		this.topicNames_ = topicNames;
		// The caller's map is kept by reference and not copied. Later changes to it show up in
		// getMessage() and in what encodeTo writes.
		this.messageMap_ = message;
		this.eventId_ = eventId;
		this.correlationId_ = correlationId;
		this.correlationIds_ = correlationIds;
	}
	
	/**
	 * Constructor based on the specified Node.
	 * @param node      Node
	 */
	private FMENotification(Node node) {
		// Without topic elements, a non-empty topic attribute is the one topic; else the list stays empty.
		topicNames_ = new ArrayList<String>();
		for (Node topicNode : node.selectNodes("./" + kXml_TopicElement)) {
			topicNames_.add(topicNode.getText());
		}
		if (topicNames_.isEmpty() && !node.valueOf("@topic").isEmpty()) {
			topicNames_.add(node.valueOf("@topic"));
		}
		String eventId = node.valueOf("@" + kXml_EventId);
		eventId_ = eventId.isEmpty() ? null : UUID.fromString(eventId);
		String correlationId = node.valueOf("@" + kXml_CorrelationId);
		correlationId_ = correlationId.isEmpty() ? null : UUID.fromString(correlationId);
		correlationIds_ = new ArrayList<UUID>();
		for (Node idNode : node.selectNodes("./" + kXml_CorrelationElement)) {
			correlationIds_.add(UUID.fromString(idNode.getText()));
		}
		messageMap_ = new HashMap<String, String>();
		List<Node> messagesNodes = node.selectNodes("./MESSAGES");
		for (Node topicsNode : messagesNodes) {
			List<Node> msgNodes = topicsNode.selectNodes("./MESSAGE");
			for (Node msgNode : msgNodes) {
				String msgName = msgNode.valueOf("@name");
				// Values are Base64 on the wire. Bytes are turned back into text with the platform
				// default charset, as getBytes() does in addElement, so a round trip keeps text
				// only when both ends share that charset.
				String msgValue = new String(Base64.decodeBase64(msgNode.valueOf("@value")));
				// If a name appears more than once, the later MESSAGE wins.
				messageMap_.put(msgName,msgValue);
			}
		}
	}
		
	/**
	 * Returns the name of the topic.
	 * @return String  The name of the topic.
	 */	
	public String getTopicName() {
		return FMEServerUtils.prettyUpString(topicNames_.isEmpty() ? null : topicNames_.get(0));
	}

	@Override
	public List<String> getTopicNames() {
		return topicNames_;
	}

	@Override
	public UUID getEventId() {
		return eventId_;
	}

	@Override
	public Optional<UUID> getCorrelationId() {
		return Optional.ofNullable(correlationId_);
	}

	@Override
	public List<UUID> getCorrelationIds() {
		return correlationIds_;
	}
	
	/**
	 * Returns the set of key/value pairs that make up a notification.
	 * <P>
	 * The map containing the notification Key/Values:
	 * <UL>
	 * <LI><B>Key:</B> java.lang.String</LI>
	 * <LI><B>Value:</B> java.lang.String</LI>
	 * <UL>
	 * 
	 * @return Map Notification.
	 */	
	public Map<String,String> getMessage() {
		return messageMap_;
	}
		
	/**
	 * Builds an object from a node of the message.
	 * @param objectNode		Object Node
	 * @return	Object
	 */
	public static IFMENotification getNotificationFromNode(Node objectNode) {
		FMENotification object = null;
		// Returns null when there is no NOTIFICATION child.
		Node node = objectNode.selectSingleNode("./" + kXml_Element);
		if (node != null) 
			object = new FMENotification(node);
		return object;
	}
	
	/**
	 * Add a node to the specified root.
	 * @param obj	Object
	 * @param root	Root Element
	 * @return Element  The added element
	 */
	public static Element addElement(IFMENotification obj, Element root) {
		Element elem = root.addElement(kXml_Element);
		// The topic name written here is the one from getTopicName(), not the raw field.
		elem.addAttribute(kXml_TopicName, obj.getTopicName());
		for (String topicName : obj.getTopicNames()) {
			elem.addElement(kXml_TopicElement).setText(topicName);
		}
		if (obj.getEventId() != null) {
			elem.addAttribute(kXml_EventId, obj.getEventId().toString());
		}
		obj.getCorrelationId().ifPresent(id -> elem.addAttribute(kXml_CorrelationId, id.toString()));
		for (UUID id : obj.getCorrelationIds()) {
			elem.addElement(kXml_CorrelationElement).setText(id.toString());
		}

		Element messagesElem = elem.addElement(kXml_MessagesElement);
		for (Map.Entry<String,String> entry : obj.getMessage().entrySet()) {
			Element messageElem = messagesElem.addElement(kXml_MessageElement);
		    messageElem.addAttribute(kXml_MessageName, entry.getKey());

		    String sRawValue = entry.getValue();
		    // A null value is written as an empty attribute, so it reads back as "" and not as
		    // null.
		    String encoded = (sRawValue == null ? "" : new String(Base64.encodeBase64(sRawValue.getBytes())));
		    messageElem.addAttribute(kXml_MessageValue, encoded);
		}
		
		return elem;
	}

	/**
	 * Adds the XML nodes from this object to the specified root.
	 * @param root Element   The root
	 */
	public void encodeTo(Element root) {
		addElement(this, root);
	}

}
