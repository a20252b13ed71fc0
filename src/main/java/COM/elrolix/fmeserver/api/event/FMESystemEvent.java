package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;

/**
 * Event with a name, a header map and a body. It is written to and read from a SYSEVENT element,
 * and header values are stored Base64-encoded in attributes.
 */
public class FMESystemEvent implements IFMESystemEvent, IFMEServerMessageConstants {
    private String name;
    private Map<String, String> header;
    private String body;
    private static final String kXml_Element = "SYSEVENT";
    private static final String kXml_Name = "name";
    private static final String kXml_Body = "body";
    private static final String kXml_HeaderElement = "HEADER";
    private static final String kXml_HeaderEntryElement = "HEADERENTRY";
    private static final String kXml_HeaderEntryName = "name";
    private static final String kXml_HeaderEntryValue = "value";

    /**
     * Constructor to create FMESystemEvent object.
     *
     * @param name
     *            event name
     * @param header
     *            header message entries
     * @param body
     *            body
     */
    public FMESystemEvent(final String name, final Map<String, String> header, final String body) {
        this.name = name;
        // The map is stored by reference, not copied, so setHeader writes into the caller's map.
        this.header = header;
        this.body = body;
    }

    /**
     * Constructor to decode FMESystemEvent object from the XML Element.
     *
     * @param node
     *            the encoded FMESystemEvent as XML Element
     */
    private FMESystemEvent(final Element node) {
        // name, body and HEADER must all be direct children. If one is missing, element() returns
        // null and getText() throws NullPointerException.
        this.name = node.element(kXml_Name).getText();
        this.body = node.element(kXml_Body).getText();
        Element messagesNode = node.element(kXml_HeaderElement);
        // Collectors.toMap throws IllegalStateException when two HEADERENTRY elements share a
        // name. The decoded bytes are read as UTF-8, as addElement writes them.
        this.header = messagesNode.elements(kXml_HeaderEntryElement).stream()
            .collect(Collectors.toMap(msgNode -> msgNode.attributeValue(kXml_HeaderEntryName),
                    msgNode -> new String(Base64.decodeBase64(msgNode.attributeValue(kXml_HeaderEntryValue)), StandardCharsets.UTF_8)));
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
    public Map<String, String> getHeader() {
        return this.header;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBody() {
        return this.body;
    }

    /**
     * Sets a header entry.
     *
     * @param key
     *            the header entry name
     * @param value
     *            the header entry value
     */
    @Override
    public void setHeader(String key, String value) {
        header.put(key, value);
    }

    /**
     * Decodes an IFMESystemEvent object from the XML Element.
     * @param objectNode
     *            the encoded IFMESystemEvent as XML Element
     * @return
     *            the {@link IFMESystemEvent} object
     */
    public static IFMESystemEvent decodeFrom(Element objectNode) {
        // Only the first SYSEVENT child directly under objectNode is decoded. When there is none,
        // this returns null.
        return Optional.ofNullable(objectNode.element(kXml_Element)).map(FMESystemEvent::new)
                .orElse(null);
    }

    /**
     * Adds an IFMESystemEvent element to the XML tree.
     * @param obj
     *            the IFMESystemEvent object
     * @param root
     *            the root Element to which to add the object Element
     * @return
     *            the encoded IFMESystemEvent XML element.
     */
    public static Element addElement(IFMESystemEvent obj, Element root) {
        // Children are looked up by name when decoding, so their order here does not matter for a
        // round trip.
        Element systemEventElem = root.addElement(kXml_Element);
        Element nameElem = systemEventElem.addElement(kXml_Name);
        nameElem.addText(obj.getName());
        Element bodyElem = systemEventElem.addElement(kXml_Body);
        bodyElem.addText(obj.getBody());
        Element messagesElem = systemEventElem.addElement(kXml_HeaderElement);
        for (Map.Entry<String, String> entry: obj.getHeader().entrySet()) {
            Element messageElem = messagesElem.addElement(kXml_HeaderEntryElement);
            messageElem.addAttribute(kXml_HeaderEntryName, entry.getKey());
            // Header values are stored Base64-encoded in the attribute
            String sRawValue = entry.getValue();
            // A null value is written as an empty attribute, so after decoding it comes back as ""
            // rather than null.
            String encoded = sRawValue == null ? "" : new String(Base64.encodeBase64(sRawValue.getBytes(StandardCharsets.UTF_8)));
            messageElem.addAttribute(kXml_HeaderEntryValue, encoded);
        }
        return systemEventElem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }

    /**
     * Decodes a list of IFMESystemEvent elements.
     *
     * @param objectNode
     *            the parent element of the IFMESystemEvent(s)
     * @return
     *            the {@link IFMESystemEvent} elements created from the encoded
     *            data
     */
    public static List<IFMESystemEvent> decodeListFrom(Element objectNode) {
        // Returns an empty list when objectNode has no SYSEVENT children. Each child must be
        // complete, or the whole call throws.
        return objectNode.elements(kXml_Element).stream().map(FMESystemEvent::new)
            .collect(Collectors.toList());
    }

}
