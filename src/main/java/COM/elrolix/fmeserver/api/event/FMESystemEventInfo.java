package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;

/**
 * Record of an event that has been handled, with id, name, header, body and finish date. It uses a
 * SYSEVENTINFO element, with header values Base64-encoded like FMESystemEvent.
 */
public class FMESystemEventInfo implements IFMESystemEventInfo, IFMEServerMessageConstants {
    private long id;
    private String name;
    private Map<String, String> header;
    private String body;
    private Date dateFinished;
    private static final String kXml_Element = "SYSEVENTINFO";
    private static final String kXml_ID = "id";
    private static final String kXml_Name = "name";
    private static final String kXml_Body = "body";
    private static final String kXml_DateFinished = "dateFinished";
    private static final String kXml_HeaderElement = "HEADER";
    private static final String kXml_HeaderEntryElement = "HEADERENTRY";
    private static final String kXml_HeaderEntryName = "name";
    private static final String kXml_HeaderEntryValue = "value";

    /**
     * Constructor to create FMESystemEventInfo object.
     *
     * @param id
     *            the event id
     * @param name
     *            event name
     * @param header
     *            header message entries
     * @param body
     *            the body
     * @param dateFinished
     *            the date the event finished
     */
    public FMESystemEventInfo(final long id, final String name, final Map<String, String> header, final String body,
            final Date dateFinished) {
        this.id = id;
        this.name = name;
        // The header map is stored by reference, not copied.
        this.header = header;
        this.body = body;
        this.dateFinished = dateFinished;
    }

    /**
     * Constructor to decode FMESystemEventInfo object from the XML Element.
     *
     * @param node
     *            the encoded FMESystemEventInfo as XML Element
     */
    private FMESystemEventInfo(final Element node) {
        // Long.valueOf throws NumberFormatException on empty or non-numeric text.
        this.id = Long.valueOf(node.element(kXml_ID).getText());
        this.name = node.element(kXml_Name).getText();
        this.body = node.element(kXml_Body).getText();
        // The text must be in the form FMEServerUtils.fromDate writes in addElement, since toDate
        // reads it back.
        this.dateFinished = FMEServerUtils.toDate(node.element(kXml_DateFinished).getText());

        Element messagesNode = node.element(kXml_HeaderElement);
        // Duplicate HEADERENTRY names make toMap throw IllegalStateException. Decoding reads the
        // bytes as UTF-8, as addElement writes them.
        this.header = messagesNode.elements(kXml_HeaderEntryElement).stream()
                .collect(
                        Collectors.toMap(msgNode -> msgNode.attributeValue(kXml_HeaderEntryName),
                                msgNode -> new String(
                                        Base64.decodeBase64(msgNode.attributeValue(kXml_HeaderEntryValue)), StandardCharsets.UTF_8)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getID() {
        return this.id;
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
        // Returns the prettyUpString form, not the stored field.
        return FMEServerUtils.prettyUpString(this.body);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDateFinished() {
        return this.dateFinished;
    }

    /**
     * Decodes an IFMESystemEventInfo object from the XML Element.
     *
     * @param objectNode
     *            the encoded IFMESystemEventInfo as XML Element
     * @return the {@link IFMESystemEventInfo} object
     */
    public static IFMESystemEventInfo decodeFrom(Element objectNode) {
        // Returns null when there is no SYSEVENTINFO child. Only the first match is decoded.
        return Optional.ofNullable(objectNode.element(kXml_Element)).map(FMESystemEventInfo::new)
                .orElse(null);
    }

    /**
     * Adds a FMESystemEventInfo element to the XML tree.
     *
     * @param obj
     *            the FMESystemEventInfo object
     * @param root
     *            the root Element to which to add the object Element
     * @return the encoded FMESystemEventInfo XML element.
     */
    public static Element addElement(IFMESystemEventInfo obj, Element root) {
        Element systemEventElem = root.addElement(kXml_Element);
        Element idElem = systemEventElem.addElement(kXml_ID);
        idElem.addText(String.valueOf(obj.getID()));
        Element nameElem = systemEventElem.addElement(kXml_Name);
        nameElem.addText(obj.getName());
        Element bodyElem = systemEventElem.addElement(kXml_Body);
        // Because getBody is used here, the encoded body is the prettyUpString result, not the raw
        // field.
        bodyElem.addText(obj.getBody());
        Element dateFinishedElem = systemEventElem.addElement(kXml_DateFinished);
        dateFinishedElem.addText(FMEServerUtils.fromDate(obj.getDateFinished()));
        Element messagesElem = systemEventElem.addElement(kXml_HeaderElement);
        for (Map.Entry<String, String> entry : obj.getHeader().entrySet()) {
            Element messageElem = messagesElem.addElement(kXml_HeaderEntryElement);
            messageElem.addAttribute(kXml_HeaderEntryName, entry.getKey());
            // Header values are stored Base64-encoded in the attribute
            String sRawValue = entry.getValue();
            // A null value becomes an empty attribute and decodes back as "".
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
     * Decodes a list of IFMESystemEventInfo elements.
     *
     * @param objectNode
     *            the parent element of the IFMESystemEventInfo(s)
     * @return the {@link IFMESystemEventInfo} elements created from the encoded
     *         data
     */
    public static List<IFMESystemEventInfo> decodeListFrom(Element objectNode) {
        // Returns an empty list when there are no SYSEVENTINFO children.
        return objectNode.elements(kXml_Element).stream().map(FMESystemEventInfo::new).collect(Collectors.toList());
    }

}
