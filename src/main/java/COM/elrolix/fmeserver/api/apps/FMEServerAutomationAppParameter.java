/*
 * Holds one automation app parameter's name, value and show-in-app flag, and converts it to and
 * from an AUTOMATIONAPPPARAM element. The owning app calls the two static helpers to read all
 * parameters and write each one.
 */
package COM.elrolix.fmeserver.api.apps;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Immutable automation app parameter, written as an AUTOMATIONAPPPARAM element. The value is
 * Base64 of its UTF-8 bytes, as for FMEServerAppParameter.
 */
public class FMEServerAutomationAppParameter implements IFMEServerAutomationAppParameter {

    private final String name_;
    private final String value_;
    private final boolean showInApp_;

    public FMEServerAutomationAppParameter(String name, String value, boolean showInApp) {
        name_ = name;
        value_ = value;
        showInApp_ = showInApp;
    }

    private FMEServerAutomationAppParameter(Element node) {
        name_ = node.attributeValue("name");
        // The value attribute is required, because the Base64 decoder throws on a missing one.
        value_ = new String(Base64.getDecoder().decode(node.attributeValue("value")), StandardCharsets.UTF_8);
        showInApp_ = Boolean.parseBoolean(node.attributeValue("showinapp"));
    }

    static List<IFMEServerAutomationAppParameter> getServerAutomationAppParametersFromNode(Element node) {
        // Builds one parameter per AUTOMATIONAPPPARAM child, in document order.
        return node.elements("AUTOMATIONAPPPARAM").stream()
            .map(FMEServerAutomationAppParameter::new)
            .collect(Collectors.toList());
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

    static void addElement(IFMEServerAutomationAppParameter parameter, Element root) {
        Element elem = root.addElement("AUTOMATIONAPPPARAM");
        elem.addAttribute("name", parameter.getName());
        // The value must not be null. For example, "Hi" has the UTF-8 bytes 48 69 and is written
        // as "SGk=".
        elem.addAttribute("value", Base64.getEncoder().encodeToString(parameter.getValue().getBytes(StandardCharsets.UTF_8)));
        elem.addAttribute("showinapp", String.valueOf(parameter.showInApp()));
    }
}
