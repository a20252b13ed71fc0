package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Schema of the message an event sends on a topic. It shares the SYSEVENTSCHEMA element name with
 * FMESystemEventConfigParameterSchema.
 */
public class FMESystemEventMessageSchema implements IFMESystemEventMessageSchema, IFMESystemEventConstants {

    private String name;
    private String topic;
    private IFMEPropertyAccessor propertyAccessor;
    private List<IFMESystemEventMessageSchemaProp> props;
    private static final String kXml_Element = "SYSEVENTSCHEMA";
    private static final String kXml_Name = "name";
    private static final String kXml_Topic = "topic";

    /**
     * Constructor to create FMESystemEventMessageSchema object.
     *
     * @param name
     *            event name
     * @param topic
     *            topic name
     * @param propertyAccessor
     *            property accessor
     */
    public FMESystemEventMessageSchema(final String name, final String topic, final IFMEPropertyAccessor propertyAccessor) {
        this.name = name;
        this.topic = topic;
        this.propertyAccessor = propertyAccessor;
        // Builds props once. Later changes to the accessor are not reflected, and a null accessor
        // throws NullPointerException.
        this.props = extractSchemaProps(propertyAccessor);
   }

    /**
     * Constructor to decode FMESystemEventMessageSchema object from the XML Element.
     *
     * @param node
     *            the encoded FMESystemEventMessageSchema as XML Element
     */
    private FMESystemEventMessageSchema(final Element node) {
        this.name = node.element(kXml_Name).getText();
        this.topic = node.element(kXml_Topic).getText();
        // Properties are read from this same node, where addElement nests them after topic.
        this.propertyAccessor = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
        this.props = extractSchemaProps(this.propertyAccessor);
    }

    /**
     * Each "eventmessageschema" property becomes a FMESystemEventMessageSchemaProp carrying only
     * its name and value. The order follows the accessor's iteration.
     */
    private List<IFMESystemEventMessageSchemaProp> extractSchemaProps(IFMEPropertyAccessor propertyAccessor) {
        List<IFMESystemEventMessageSchemaProp> messageSchemaProps = new ArrayList<>();
        for (IFMEProperty prop : propertyAccessor.getAllPropertyObjects("eventmessageschema")) {
            IFMESystemEventMessageSchemaProp messageSchemaProp =
                    new FMESystemEventMessageSchemaProp(prop.getName(), prop.getValue());

            messageSchemaProps.add(messageSchemaProp);
        }
        return messageSchemaProps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopic() {
        return this.topic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IFMESystemEventMessageSchemaProp> getMessageSchemaProps() {
        // Returns the internal list. Changes to it are not encoded, because addElement writes the
        // accessor.
        return this.props;
    }

    /**
     * Returns the property accessor.
     *
     * @return the property accessor
     */
    public IFMEPropertyAccessor getPropertyAccessor() {
        return this.propertyAccessor;
    }

    /**
     * Decodes a list of IFMESystemEventMessageSchema elements.
     *
     * @param objectNode
     *            the parent element of the IFMESystemEventMessageSchema(s)
     * @return
     *            the {@link IFMESystemEventMessageSchema} elements created from the
     *            encoded data
     */
    public static List<IFMESystemEventMessageSchema> decodeListFrom(Element objectNode) {
        // Every direct SYSEVENTSCHEMA child is decoded as this type, including config parameter
        // schemas.
        return objectNode.elements(kXml_Element).stream().map(FMESystemEventMessageSchema::new)
            .collect(Collectors.toList());
    }

    /**
     * Decodes an IFMESystemEventMessageSchema object from the XML Element.
     * @param objectNode
     *            the encoded IFMESystemEventMessageSchema as XML Element
     * @return
     *            the {@link IFMESystemEventMessageSchema} object
     */
    public static IFMESystemEventMessageSchema decodeFrom(Element objectNode) {
        // Returns null when no SYSEVENTSCHEMA child exists. Only the first match is decoded.
        return Optional.ofNullable(objectNode.element(kXml_Element)).map(FMESystemEventMessageSchema::new)
                .orElse(null);
    }

    /**
     * Adds an FMESystemEventMessageSchema element to the XML tree.
     * @param obj
     *            the FMESystemEventMessageSchema object
     * @param root
     *            the root Element to which to add the object Element
     * @return
     *            the encoded FMESystemEventMessageSchema XML element.
     */
    public static Element addElement(FMESystemEventMessageSchema obj, Element root) {
        Element elem = root.addElement(kXml_Element);
        Element nameElem = elem.addElement(kXml_Name);
        nameElem.addText(obj.getName());
        Element topicElem = elem.addElement(kXml_Topic);
        topicElem.addText(obj.getTopic());
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
        return elem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
