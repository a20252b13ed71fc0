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
 * Schema of an event's configuration parameters. Its element name SYSEVENTSCHEMA is also used by
 * FMESystemEventMessageSchema, so the tag alone does not say which kind a parent holds.
 */
public class FMESystemEventConfigParameterSchema
        implements IFMESystemEventConfigParameterSchema, IFMESystemEventConstants {
    private String name;
    private String title;
    private String description;
    private IFMEPropertyAccessor propertyAccessor;
    private List<IFMEProperty> props;
    private static final String kXml_Element = "SYSEVENTSCHEMA";
    private static final String kXml_Name = "name";
    private static final String kXml_Title = "title";
    private static final String kXml_Description = "description";

    /**
     * Constructor to create FMESystemEventConfigParameterSchema object.
     *
     * @param name
     *            event name
     * @param title
     *            title
     * @param description
     *            description
     * @param propertyAccessor
     *            the property accessor
     */
    public FMESystemEventConfigParameterSchema(final String name, final String title, final String description,
            final IFMEPropertyAccessor propertyAccessor) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.propertyAccessor = propertyAccessor;
        // Copies the schema properties once, so later changes to the accessor do not show in
        // getConfigParameters. A null accessor throws NullPointerException.
        this.props = extractSchemaProps(propertyAccessor);
    }

    /**
     * Constructor to decode FMESystemEventConfigParameterSchema object from the XML
     * Element.
     *
     * @param node
     *            the encoded FMESystemEventConfigParameterSchema as XML Element
     */
    private FMESystemEventConfigParameterSchema(final Element node) {
        this.name = node.element(kXml_Name).getText();
        this.title = node.element(kXml_Title).getText();
        this.description = node.element(kXml_Description).getText();
        // Properties are read from this same node, where addElement nests them after description.
        this.propertyAccessor = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
        this.props = extractSchemaProps(this.propertyAccessor);
    }

    private List<IFMEProperty> extractSchemaProps(IFMEPropertyAccessor propertyAccessor) {
        // Keeps only the objects the accessor returns for "eventconfigparamschema".
        return new ArrayList<>(propertyAccessor.getAllPropertyObjects("eventconfigparamschema"));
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
    public List<IFMEProperty> getConfigParameters() {
        return this.props;
    }

    /**
     * Returns the property accessor.
     *
     * @return the property accessor
     */
    public IFMEPropertyAccessor getPropertyAccessor() {
        // addElement encodes this accessor, not the props list, so edits to getConfigParameters
        // are not written.
        return this.propertyAccessor;
    }

    /**
     * Decodes a list of IFMESystemEventConfigParameterSchema elements.
     *
     * @param objectNode
     *            the parent element of the IFMESystemEventConfigParameterSchema(s)
     * @return the {@link IFMESystemEventConfigParameterSchema} elements created
     *         from the encoded data
     */
    public static List<IFMESystemEventConfigParameterSchema> decodeListFrom(Element objectNode) {
        // Every direct SYSEVENTSCHEMA child is decoded as this type, including any written by
        // FMESystemEventMessageSchema.
        return objectNode.elements(kXml_Element).stream().map(FMESystemEventConfigParameterSchema::new).collect(Collectors.toList());
    }

    /**
     * Decodes an IFMESystemEventConfigParameterSchema object from the XML Element.
     *
     * @param objectNode
     *            the encoded IFMESystemEventConfigParameterSchema as XML Element
     * @return the {@link IFMESystemEventConfigParameterSchema} object
     */
    public static IFMESystemEventConfigParameterSchema decodeFrom(Element objectNode) {
        // Returns null when no SYSEVENTSCHEMA child exists. Only the first match is decoded.
        return Optional.ofNullable(objectNode.element(kXml_Element))
                .map(FMESystemEventConfigParameterSchema::new)
                .orElse(null);
    }

    /**
     * Adds an FMESystemEventConfigParameterSchema element to the XML tree.
     *
     * @param obj
     *            the FMESystemEventConfigParameterSchema object
     * @param root
     *            the root Element to which to add the object Element
     * @return the encoded FMESystemEventConfigParameterSchema XML element.
     */
    public static Element addElement(FMESystemEventConfigParameterSchema obj, Element root) {
        Element e = root.addElement(kXml_Element);
        Element tmp = e.addElement(kXml_Name);
        tmp.addText(obj.getName());
        tmp = e.addElement(kXml_Title);
        tmp.addText(obj.getTitle());
        tmp = e.addElement(kXml_Description);
        tmp.addText(obj.getDescription());
        // The properties elem
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), e);
        return e;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
