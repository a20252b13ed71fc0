package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Configuration of one system event: its enabled and send-email flags, its topic and its parameter
 * values. All of it is held in a SYSEVENTCONFIG element, with the accessor's properties nested
 * inside.
 */
public class FMESystemEventConfig implements IFMESystemEventConfig, IFMEServerMessageConstants {
    private String name;
    private String title;
    private String description;
    private boolean isEnabled;
    private boolean isSendEmail;
    private String topic;
    private IFMEPropertyAccessor propertyAccessor;
    private List<IFMEProperty> props;
    private static final String kXml_Element = "SYSEVENTCONFIG";
    private static final String kXml_Name = "name";
    private static final String kXml_Title = "title";
    private static final String kXml_Description = "description";
    private static final String kXml_IsEnabled = "isenabled";
    private static final String kXml_IsSendEmail = "issendemail";
    private static final String kXml_Topic = "topic";

    /**
     * Constructor to create FMESystemEventConfig object.
     *
     * @param name
     *            event name
     * @param title
     *            title
     * @param description
     *            description
     * @param isEnabled
     *            true if event is enabled
     * @param isSendEmail
     *            true if email sending is enable
     * @param topic
     *            topic name
     * @param propertyAccessor
     *            property accessor
     */
    public FMESystemEventConfig(final String name, final String title, final String description, final boolean isEnabled,
                                final boolean isSendEmail, final String topic, IFMEPropertyAccessor propertyAccessor) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.isEnabled = isEnabled;
        this.isSendEmail = isSendEmail;
        this.topic = topic;
        this.propertyAccessor = propertyAccessor;
        // props is a one-time copy into a new ArrayList. Properties added to the accessor later do
        // not appear in getParameterValues. A null accessor throws NullPointerException here.
        props = extractConfigProps(propertyAccessor);
   }


    /**
     * Constructor to create FMESystemEventConfig object.
     *
     * @param name
     *            event name
     * @param title
     *            title
     * @param description
     *            description
     * @param isEnabled
     *            true if event is enabled
     * @param isSendEmail
     *            true if email sending is enable
     * @param topic
     *            topic name
     */
    FMESystemEventConfig(final String name, final String title, final String description, final boolean isEnabled,
                         final boolean isSendEmail, final String topic) {
        // Package-private shortcut that supplies a new FMEPropertyAccessor in place of one from
        // the caller.
        this(name, title, description, isEnabled, isSendEmail, topic, new FMEPropertyAccessor());
    }

    /**
     * Constructor to decode FMESystemEventConfig object from the XML Element.
     *
     * @param node
     *            the encoded FMESystemEventConfig as XML Element
     */
    private FMESystemEventConfig(final Element node) {
        this.name = node.element(kXml_Name).getText();
        this.title = node.element(kXml_Title).getText();
        this.description = node.element(kXml_Description).getText();
        // Boolean.valueOf gives true only for "true", ignoring case. Any other text, including
        // empty, gives false. This pairs with the String.valueOf(boolean) written by addElement.
        this.isEnabled = Boolean.valueOf(node.element(kXml_IsEnabled).getText());
        this.isSendEmail = Boolean.valueOf(node.element(kXml_IsSendEmail).getText());
        this.topic = node.element(kXml_Topic).getText();
        // Reads the properties that FMEPropertyAccessor.addElement nested inside this same
        // SYSEVENTCONFIG element.
        this.propertyAccessor = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
        this.props = extractConfigProps(this.propertyAccessor);
    }

    /**
     * Keeps only the objects the accessor returns for "eventconfigparamvalue". The shared property
     * objects go into a list owned by this instance.
     */
    private List<IFMEProperty> extractConfigProps(IFMEPropertyAccessor propertyAccessor) {
        return new ArrayList<>(propertyAccessor.getAllPropertyObjects("eventconfigparamvalue"));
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
    public String getTitle() {
        return this.title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getIsEnabled() {
        return this.isEnabled;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getIsSendEmail() {
        return this.isSendEmail;
    }

    /**
     * Only the flag changes. An encode done afterwards writes the new value.
     */
    public void setIsSendEmail(boolean sendEmail) {
        isSendEmail = sendEmail;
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
    public List<IFMEProperty> getParameterValues() {
        // Returns the internal list. Changes to it are not written by addElement, which encodes
        // the property accessor instead.
        return this.props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFMEPropertyAccessor getPropertyAccessor() {
        return this.propertyAccessor;
    }

    /**
     * Decodes a list of IFMESystemEventConfig elements.
     *
     * @param objectNode
     *            the parent element of the IFMESystemEventConfig(s)
     * @return
     *            the {@link IFMESystemEventConfig} elements created from the encoded
     *            data
     */
    public static List<IFMESystemEventConfig> decodeListFrom(Element objectNode) {
        return objectNode.elements(kXml_Element).stream().map(FMESystemEventConfig::new)
            .collect(Collectors.toList());
    }

    /**
     * Decodes an IFMESystemEventConfig object from the XML Element.
     * @param objectNode
     *            the encoded IFMESystemEventConfig as XML Element
     * @return
     *            the {@link IFMESystemEventConfig} object
     */
    public static IFMESystemEventConfig decodeFrom(Element objectNode) {
        // Returns null when there is no SYSEVENTCONFIG child directly under objectNode. Only the
        // first match is decoded.
        return Optional.ofNullable(objectNode.element(kXml_Element)).map(FMESystemEventConfig::new)
                .orElse(null);
    }

    /**
     * Adds an FMESystemEventConfig element to the XML tree.
     * @param obj
     *            the FMESystemEventConfig object
     * @param root
     *            the root Element to which to add the object Element
     * @return
     *            the encoded FMESystemEventConfig XML element.
     */
    public static Element addElement(FMESystemEventConfig obj, Element root) {
        Element elem = root.addElement(kXml_Element);
        Element nameElem = elem.addElement(kXml_Name);
        nameElem.addText(obj.getName());
        Element titleElem = elem.addElement(kXml_Title);
        titleElem.addText(obj.getTitle());
        Element descElem = elem.addElement(kXml_Description);
        descElem.addText(obj.getDescription());
        Element enabledElem = elem.addElement(kXml_IsEnabled);
        enabledElem.addText(String.valueOf(obj.getIsEnabled()));
        Element sendEmailElem = elem.addElement(kXml_IsSendEmail);
        sendEmailElem.addText(String.valueOf(obj.getIsSendEmail()));
        Element topicElem = elem.addElement(kXml_Topic);
        topicElem.addText(obj.getTopic());
        // Properties are appended after topic, inside the same element, so the decoding
        // constructor can find them on this node.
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
