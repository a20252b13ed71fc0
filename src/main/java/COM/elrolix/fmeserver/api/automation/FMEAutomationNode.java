/*
 * Holds one node of an automation canvas and converts it to and from dom4j XML. The public
 * constructors copy the given collections, turning null into empty, so later changes to the
 * caller's collections do not reach the node; only the enabled flag is reassignable afterwards.
 * encodeTo writes an AUTOMATION_NODE element whose PORTS, PARAMETERS, ENCRYPTED and PROPERTIES
 * children are always present. The static decode methods read that same shape back through the
 * private Element constructor. Map-shaped data in both directions goes through encodeMapTo and
 * decodeMapFrom.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class FMEAutomationNode implements IFMEAutomationNode {
	private final UUID id_;
	private final String name_;
	private final String description_;
	private final NodeType type_;
	private final double x_;
	private final double y_;
	private boolean enabled_;
	private final List<IFMEAutomationPort> ports_;
	private final Map<String, String> parameters_;
	private final List<String> encrypted_;
	private final Map<String, String> properties_;
	private final IFMERetryPolicy retryPolicy_;

	/**
	 * Convenience form with no retry policy, so getRetryPolicy returns empty.
	 */
	public FMEAutomationNode(final UUID id, final String name, final String description, final NodeType type, final double x, final double y, final boolean enabled, final List<IFMEAutomationPort> ports, final Map<String, String> parameters, final List<String> encrypted, final Map<String, String> properties) {
		this(id, name, description, type, x, y, enabled, ports, parameters, encrypted, properties, null);
	}

	public FMEAutomationNode(final UUID id, final String name, final String description, final NodeType type, final double x, final double y, final boolean enabled, List<IFMEAutomationPort> ports, Map<String, String> parameters, List<String> encrypted, Map<String, String> properties, final IFMERetryPolicy retryPolicy) {
		super();
		// Null collections become empty ones so the copies below and later encoding never face
		// null; id and type are not checked, but encodeTo calls toString on both, so they must be
		// set before encoding.
		if (ports == null) {
			ports = Collections.emptyList();
		}
		if (parameters == null) {
			parameters = Collections.emptyMap();
		}
		if (encrypted == null) {
			encrypted = Collections.emptyList();
		}
		if (properties == null) {
			properties = Collections.emptyMap();
		}

		id_ = id;
		name_ = name;
		description_ = description;
		type_ = type;
		x_ = x;
		y_ = y;
		enabled_ = enabled;
		// Copies detach the node from the caller's collections; the getters hand out unmodifiable
		// views of these copies.
		ports_ = new ArrayList<>(ports);
		parameters_ = new HashMap<>(parameters);
		encrypted_ = new ArrayList<>(encrypted);
		properties_ = new HashMap<>(properties);
		retryPolicy_ = retryPolicy;
	}

	/**
	 * Reads back the attributes and children that encodeTo writes. A missing enabled attribute
	 * parses as false, while id, type, x and y must be present and well formed or parsing throws.
	 * PORTS, PARAMETERS, ENCRYPTED and PROPERTIES must exist, since their decoders read from them
	 * directly; RETRY_POLICY may be absent.
	 */
	private FMEAutomationNode(final Element node) {
		this(UUID.fromString(node.attributeValue("id")), node.attributeValue("name"), node.attributeValue("description"),
				NodeType.valueOf(node.attributeValue("type")), Double.parseDouble(node.attributeValue("x")),
				Double.parseDouble(node.attributeValue("y")), Boolean.parseBoolean(node.attributeValue("enabled")),
				decodePortsFrom(node.element("PORTS")), decodeParametersFrom(node.element("PARAMETERS")),
				decodeEncryptedFrom(node.element("ENCRYPTED")), decodePropertiesFrom(node.element("PROPERTIES")),
				decodeRetryPolicyFrom(node.element("RETRY_POLICY")));
	}

	@Override
	public UUID getId() {
		return id_;
	}

	@Override
	public String getName() {
		return name_;
	}

	@Override
	public String getDescription() {
		return description_;
	}

	@Override
	public NodeType getType() {
		return type_;
	}

	@Override
	public double getX() {
		return x_;
	}

	@Override
	public double getY() {
		return y_;
	}

	@Override
	public boolean getEnabled() {
		return enabled_;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		enabled_ = enabled;
	}

	@Override
	public List<IFMEAutomationPort> getPorts() {
		return Collections.unmodifiableList(ports_);
	}

	@Override
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters_);
	}

	@Override
	public List<String> getEncrypted() {
		return Collections.unmodifiableList(encrypted_);
	}

	@Override
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties_);
	}

	@Override
	public Optional<IFMERetryPolicy> getRetryPolicy() {
		return Optional.ofNullable(retryPolicy_);
	}

	@Override
	public void encodeTo(final Element root) {
		final Element node = root.addElement("AUTOMATION_NODE");
		node.addAttribute("id", id_.toString());
		node.addAttribute("name", name_);
		node.addAttribute("description", description_);
		node.addAttribute("type", type_.toString());
		node.addAttribute("x", Double.toString(x_));
		node.addAttribute("y", Double.toString(y_));
		node.addAttribute("enabled", Boolean.toString(enabled_));
		encodePortsTo(node);
		encodeParametersTo(node);
		encodeEncryptedTo(node);
		encodePropertiesTo(node);
		encodeRetryPolicyTo(node);
	}

	private void encodePortsTo(final Element node) {
		final Element ports = node.addElement("PORTS");
		for (final IFMEAutomationPort port : ports_) {
			final Element element = ports.addElement("PORT");
			element.addAttribute("id", port.getId().toString());
			// The port name goes in the element text and its event keys in a nested EVENT_KEYS
			// container, which createPort reads back the same way.
			element.setText(port.getName());
			encodeEventKeysTo(element, port.getEventKeys());
		}
	}

	/**
	 * Writes the container even for an empty map, then one child per entry with the key as the
	 * name attribute and the value as text. For example, {a=1} with PARAMETERS and PARAMETER gives
	 * a PARAMETERS container holding one PARAMETER named a with text 1. Entry order follows map
	 * iteration, which is unspecified for the HashMap fields.
	 */
	public static void encodeMapTo(final Element node, final Map<String, String> map, final String containerKey, final String elementKey) {
		final Element parameters = node.addElement(containerKey);
		for (final Map.Entry<String, String> entry : map.entrySet()) {
			final Element parameter = parameters.addElement(elementKey);
			parameter.addAttribute("name", entry.getKey());
			parameter.setText(entry.getValue());

		}
	}

	private void encodeParametersTo(final Element node) {
		encodeMapTo(node, parameters_, "PARAMETERS", "PARAMETER");
	}

	private void encodeEncryptedTo(final Element node) {
		final Element elements = node.addElement("ENCRYPTED");
		// Keys keep list order and may repeat, unlike map entries.
		for (final String key : encrypted_) {
			final Element element = elements.addElement("KEY");
			element.setText(key);
		}
	}

	private void encodePropertiesTo(final Element node) {
		encodeMapTo(node, properties_, "PROPERTIES", "PROPERTY");
	}

	private static void encodeEventKeysTo(final Element node, final Map<String, String> keys) {
		encodeMapTo(node, keys, "EVENT_KEYS", "EVENT_KEY");
	}

	private void encodeRetryPolicyTo(final Element node) {
		// No policy means no RETRY_POLICY element at all, which decodeRetryPolicyFrom turns back
		// into null.
		if (retryPolicy_ == null) {
			return;
		}
		final Element element = node.addElement("RETRY_POLICY");
		// Each map entry becomes one attribute of the element, for example RETRY_POLICY_TYPE with
		// the value Custom.
		retryPolicy_.toMap().forEach(element::addAttribute);
	}

	public static List<IFMEAutomationNode> decodeListFrom(final Element root) {
		// Decodes every AUTOMATION_NODE child in document order; other children are ignored, and
		// no match gives an empty list.
		return root.elements("AUTOMATION_NODE").stream().map(FMEAutomationNode::new).collect(Collectors.toList());
	}

	public static IFMEAutomationNode decodeFrom(final Element root) {
		// Only the first AUTOMATION_NODE child is read, and root must contain one.
		final Element node = root.element("AUTOMATION_NODE");
		return new FMEAutomationNode(node);
	}

	private static List<IFMEAutomationPort> decodePortsFrom(final Element node) {
		return node.elements("PORT").stream().map(FMEAutomationNode::createPort).collect(Collectors.toList());
	}

	private static IFMEAutomationPort createPort(final Element element) {
		final UUID id = UUID.fromString(element.attributeValue("id"));
		final String name = element.getText();
		// EVENT_KEYS must be present, as encodePortsTo always writes it.
		final Map<String, String> keys = decodeEventKeysFrom(element.element("EVENT_KEYS"));
		return new FMEAutomationPort(id, name, keys);
	}

	public static Map<String, String> decodeMapFrom(final Element container, final String name) {
		// Collectors.toMap throws IllegalStateException when two children share a name, so
		// duplicate keys in the XML make decoding fail instead of keeping one value.
		return container.elements(name).stream().collect(Collectors.toMap(e -> e.attributeValue("name"), Element::getText));
	}

	private static Map<String, String> decodeParametersFrom(final Element node) {
		return decodeMapFrom(node, "PARAMETER");
	}

	private static List<String> decodeEncryptedFrom(final Element node) {
		return node.elements("KEY").stream().map(Element::getText).collect(Collectors.toList());
	}

	private static Map<String, String> decodePropertiesFrom(final Element node) {
		return decodeMapFrom(node, "PROPERTY");
	}

	private static Map<String, String> decodeEventKeysFrom(final Element node) {
		return decodeMapFrom(node, "EVENT_KEY");
	}

	private static IFMERetryPolicy decodeRetryPolicyFrom(final Element node) {
		if (node == null) {
			return null;
		}
		// An element with no attributes gives an empty map, for which create returns empty, so it
		// decodes as no policy, the same as a missing element.
		return FMERetryPolicy.create(node.attributes().stream().collect(Collectors.toMap(Node::getName, Attribute::getValue))).orElse(null);
	}
}
