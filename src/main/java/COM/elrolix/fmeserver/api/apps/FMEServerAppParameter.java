/*
 * Holds one app parameter as an immutable value and converts it to and from an APPPARAM XML
 * element with dom4j. The private Element constructor reads the attributes, turning the Base64
 * "value" back into UTF-8 text and the data source name into its enum constant. addElement writes
 * the same attribute names in the opposite direction, so its output is what
 * getServerAppParametersFromNode expects to read. The three flags go through Boolean.parseBoolean,
 * so an absent flag, or one that is not "true" in any case, reads as false.
 */
package COM.elrolix.fmeserver.api.apps;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEServerAppParameter implements IFMEServerAppParameter {

    /**
     * All seven fields are final and are set exactly once, by one of the two constructors.
     */
    private final String name_;
    private final String value_;
    private final boolean showInApp_;
    private final boolean useDefaultValue_;
    private final boolean dynamicParameterEnabled_;
    private final FMEDynamicParameterDataSource dynamicParameterDataSource_;
    private final String dynamicParameterDataSourceOrigin_;


    public FMEServerAppParameter(
        String name,
        String value,
        boolean showInApp,
        boolean useDefaultValue,
        boolean dynamicParameterEnabled,
        FMEDynamicParameterDataSource dynamicParameterDataSource,
        String dynamicParameterDataSourceOrigin
    ) {
        name_ = name;
        value_ = value;
        showInApp_ = showInApp;
        useDefaultValue_ = useDefaultValue;
        dynamicParameterEnabled_ = dynamicParameterEnabled;
        dynamicParameterDataSource_ = dynamicParameterDataSource;
        dynamicParameterDataSourceOrigin_ = dynamicParameterDataSourceOrigin;
    }


    /**
     * Builds a parameter from one APPPARAM element. A missing "value" attribute makes the Base64
     * decoder throw. A missing or unrecognised "dynamicParameterDataSource" makes valueOf throw.
     * No other attribute is checked.
     */
    private FMEServerAppParameter(Element node) {
        name_ = node.attributeValue("name");
        // The stored text is Base64 of UTF-8 bytes, so an attribute of "aGk=" gives the value
        // "hi".
        value_ = new String(Base64.getDecoder().decode(node.attributeValue("value")), StandardCharsets.UTF_8);
        showInApp_ = Boolean.parseBoolean(node.attributeValue("showinapp"));
        useDefaultValue_ = Boolean.parseBoolean(node.attributeValue("usedefaultvalue"));
        dynamicParameterEnabled_ = Boolean.parseBoolean(node.attributeValue("dynamicParameterEnabled"));
        dynamicParameterDataSource_ = FMEDynamicParameterDataSource.valueOf(node.attributeValue("dynamicParameterDataSource"));
        dynamicParameterDataSourceOrigin_ = node.attributeValue("dynamicParameterDataSourceOrigin");
    }


    /**
     * Reads only the direct APPPARAM children, in document order, and gives an empty list when
     * there are none. The double cast through List<?> is needed because the stream yields
     * List<FMEServerAppParameter>, which Java will not assign to List<IFMEServerAppParameter>
     * directly.
     */
    @SuppressWarnings("unchecked")
    static List<IFMEServerAppParameter> getServerAppParametersFromNode(Element parameterNode) {
        return (List<IFMEServerAppParameter>)(List<?>)parameterNode.elements("APPPARAM").stream().map(FMEServerAppParameter::new).collect(Collectors.toList());
    }


    @Override
    public String getName() {
        return name_;
    }


    @Override
    public String getValue() {
        return value_;
    }


    @Override
    public boolean showInApp() {
        return showInApp_;
    }


    @Override
    public boolean useDefaultValue() {
        return useDefaultValue_;
    }


    @Override
    public boolean dynamicParameterEnabled() {
        return dynamicParameterEnabled_;
    }


    @Override
    public FMEDynamicParameterDataSource getDynamicParameterDataSource() {
        return dynamicParameterDataSource_;
    }


    @Override
    public String getDynamicParameterDataSourceOrigin() {
        return dynamicParameterDataSourceOrigin_;
    }


    /**
     * Appends a new APPPARAM child on every call, so calling it twice for one parameter gives two
     * elements. It needs a non-null value and a non-null data source, because it calls getBytes
     * and name() on them.
     */
    static void addElement(IFMEServerAppParameter parameter, Element root) {

        Element elem = root.addElement("APPPARAM");

        elem.addAttribute("name", parameter.getName());
        // Base64 keeps any text, including quotes, angle brackets and newlines, unchanged inside
        // the attribute, and the reader decodes it with the same UTF-8 charset.
        elem.addAttribute("value", Base64.getEncoder().encodeToString(parameter.getValue().getBytes(StandardCharsets.UTF_8)));
        elem.addAttribute("showinapp", String.valueOf(parameter.showInApp()));
        elem.addAttribute("usedefaultvalue", String.valueOf(parameter.useDefaultValue()));
        elem.addAttribute("dynamicParameterEnabled", String.valueOf(parameter.dynamicParameterEnabled()));
        elem.addAttribute("dynamicParameterDataSource", parameter.getDynamicParameterDataSource().name());
        elem.addAttribute("dynamicParameterDataSourceOrigin", parameter.getDynamicParameterDataSourceOrigin());
    }

}
