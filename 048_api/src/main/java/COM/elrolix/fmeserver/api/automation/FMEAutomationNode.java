/*
 * Represents one automation node as fixed values plus a changeable enabled flag, and converts it
 * to and from a dom4j XML element. encodeTo writes an AUTOMATION_NODE element with scalar
 * attributes and four container children: PORTS, PARAMETERS, ENCRYPTED and PROPERTIES. The private
 * Element constructor reads that same layout back through the static decode helpers, then hands
 * the results to the main constructor. Each port carries its own EVENT_KEYS map, which is written
 * and read in the same name-attribute-plus-text layout as parameters and properties.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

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

    /**
     * Null collections are replaced with empty ones, and each collection is copied into a new
     * ArrayList or HashMap. Later changes to the caller's collections therefore do not reach this
     * node, and the collection getters never return null.
     */
    public FMEAutomationNode(UUID id, String name, String description, NodeType type,
	    double x, double y, boolean enabled, List<IFMEAutomationPort> ports,
	    Map<String, String> parameter, List<String> encrypted,
	    Map<String, String> properties) {
	if (ports == null) {
	    ports = Collections.emptyList();
	}
	if (parameter == null) {
	    parameter = Collections.emptyMap();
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
	ports_ = new ArrayList<>(ports);
	parameters_ = new HashMap<>(parameter);
	encrypted_ = new ArrayList<>(encrypted);
	properties_ = new HashMap<>(properties);
    }

    /**
     * Expects the layout that encodeTo writes. A missing id, x or y attribute makes the UUID or
     * double parsing throw. A type that matches no NodeType constant name makes valueOf throw. An
     * absent enabled value, or any value other than true in any case, reads as false. All four
     * container children must be present, because the decode helpers call methods on them
     * directly.
     */
    private FMEAutomationNode(Element node) {
	this(UUID.fromString(node.attributeValue("id")),
		node.attributeValue("name"),
		node.attributeValue("description"),
		NodeType.valueOf(node.attributeValue("type")),
		Double.parseDouble(node.attributeValue("x")),
		Double.parseDouble(node.attributeValue("y")),
		Boolean.parseBoolean(node.attributeValue("enabled")),
		decodePortsFrom(node.element("PORTS")),
		decodeParametersFrom(node.element("PARAMETERS")),
		decodeEncryptedFrom(node.element("ENCRYPTED")),
		decodePropertiesFrom(node.element("PROPERTIES")));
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

    /**
     * This is the only field that can change after construction.
     */
    @Override
    public void setEnabled(boolean enabled) {
	enabled_ = enabled;
    }

    /**
     * Returns read-only views over the internal copies: reading works, but any add or remove
     * throws UnsupportedOperationException.
     */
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
    public void encodeTo(Element root) {
	Element node = root.addElement("AUTOMATION_NODE");
	node.addAttribute("id", id_.toString());
	node.addAttribute("name", name_);
	node.addAttribute("description", description_);
	// Enum toString without an override gives the constant name, which is exactly what
	// NodeType.valueOf accepts on decode.
	node.addAttribute("type", type_.toString());
	// Double.parseDouble reads the output of Double.toString back to the same double, so
	// coordinates survive a round trip exactly.
	node.addAttribute("x", Double.toString(x_));
	node.addAttribute("y", Double.toString(y_));
	node.addAttribute("enabled", Boolean.toString(enabled_));
	encodePortsTo(node);
	encodeParametersTo(node);
	encodeEncryptedTo(node);
	encodePropertiesTo(node);
    }

    private void encodePortsTo(Element node) {
	Element ports = node.addElement("PORTS");
	for (IFMEAutomationPort port : ports_) {
	    Element element = ports.addElement("PORT");
	    element.addAttribute("id", port.getId().toString());
	    element.setText(port.getName());
	    encodeEventKeysTo(element, port.getEventKeys());
	}
    }

    /**
     * Writes one containerKey element with an elementKey child per entry, putting the key in a
     * name attribute and the value in the text. For example, {a=1} with PARAMETERS/PARAMETER gives
     * a PARAMETERS element holding PARAMETER name="a" with text 1. Child order follows the map's
     * iteration order, which is unspecified for HashMaps.
     */
    public static void encodeMapTo(Element node, Map<String, String> map,
	    String containerKey, String elementKey) {
	Element parameters = node.addElement(containerKey);
	for (Map.Entry<String, String> entry : map.entrySet()) {
	    Element parameter = parameters.addElement(elementKey);
	    parameter.addAttribute("name", entry.getKey());
	    parameter.setText(entry.getValue());
	}
    }

    private void encodeParametersTo(Element node) {
	encodeMapTo(node, parameters_, "PARAMETERS", "PARAMETER");
    }

    private void encodeEncryptedTo(Element node) {
	Element elements = node.addElement("ENCRYPTED");
	for (String key : encrypted_) {
	    Element element = elements.addElement("KEY");
	    element.setText(key);
	}
    }

    private void encodePropertiesTo(Element node) {
	encodeMapTo(node, properties_, "PROPERTIES", "PROPERTY");
    }

    private static void encodeEventKeysTo(Element node, Map<String, String> keys) {
	encodeMapTo(node, keys, "EVENT_KEYS", "EVENT_KEY");
    }

    /**
     * Decodes every direct AUTOMATION_NODE child of root in document order, and returns an empty
     * list if there are none.
     */
    public static List<IFMEAutomationNode> decodeListFrom(Element root) {
	return root.elements("AUTOMATION_NODE").stream().map(FMEAutomationNode::new)
		.collect(Collectors.toList());
    }

    public static IFMEAutomationNode decodeFrom(Element root) {
	// Reads only the first AUTOMATION_NODE child; if none exists, the null element makes the
	// constructor fail.
	Element node = root.element("AUTOMATION_NODE");
	return new FMEAutomationNode(node);
    }

    private static List<IFMEAutomationPort> decodePortsFrom(Element node) {
	return node.elements("PORT").stream().map(FMEAutomationNode::createPort)
		.collect(Collectors.toList());
    }

    private static IFMEAutomationPort createPort(Element element) {
	UUID id = UUID.fromString(element.attributeValue("id"));
	String name = element.getText();
	// Each PORT must have an EVENT_KEYS child, since the decoder calls elements on it directly.
	Map<String, String> keys = decodeEventKeysFrom(element.element("EVENT_KEYS"));
	return new FMEAutomationPort(id, name, keys);
    }

    /**
     * Builds a map from each direct child with the given element name, keyed by that child's name
     * attribute. Collectors.toMap throws IllegalStateException when two children share a name, so
     * a duplicate key fails the whole decode instead of overwriting.
     */
    public static Map<String, String> decodeMapFrom(Element container, String name) {
	return container.elements(name).stream()
		.collect(Collectors.toMap(element -> element.attributeValue("name"),
			Element::getText));
    }

    private static Map<String, String> decodeParametersFrom(Element node) {
	return decodeMapFrom(node, "PARAMETER");
    }

    private static List<String> decodeEncryptedFrom(Element node) {
	// Keeps document order and keeps duplicate keys, matching the order in which encodeEncryptedTo
	// wrote them.
	return node.elements("KEY").stream().map(Element::getText).collect(Collectors.toList());
    }

    private static Map<String, String> decodePropertiesFrom(Element node) {
	return decodeMapFrom(node, "PROPERTY");
    }

    private static Map<String, String> decodeEventKeysFrom(Element node) {
	return decodeMapFrom(node, "EVENT_KEY");
    }
}
