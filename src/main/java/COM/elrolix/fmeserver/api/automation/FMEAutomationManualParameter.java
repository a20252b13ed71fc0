package COM.elrolix.fmeserver.api.automation;

import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * A parameter prompted for when an automation is triggered manually. The JSON holds the whole
 * definition (name, prompt, type, required, defaultValue); the position is kept beside it. It is
 * encoded as an AUTOMATION_MANUAL_PARAMETER element with the JSON as its text.
 */
public class FMEAutomationManualParameter implements IFMEAutomationManualParameter {
    private final String name_;
    private final String prompt_;
    private final String type_;
    private final boolean required_;
    private final String defaultValue_;
    private final int position_;
    private final JSONObject json_;

    /**
     * The other fields are read from the JSON; a missing default stays null.
     */
    public FMEAutomationManualParameter(String name, JSONObject json, int position) {
        this(name, json.optString("prompt", null), json.optString("type", null), json.optBoolean("required"),
            json.optString("defaultValue", null), position, json);
    }

    /**
     * The JSON is built from the given fields.
     */
    public FMEAutomationManualParameter(String name, String prompt, String type, boolean required, String defaultValue,
                                        int position) {
        this(name, prompt, type, required, defaultValue, position, new JSONObject()
            .put("name", name)
            .put("prompt", prompt)
            .put("type", type)
            .put("required", required)
            .put("defaultValue", defaultValue));
    }

    public FMEAutomationManualParameter(String name, String prompt, String type, boolean required, String defaultValue,
                                        int position, JSONObject json) {
        name_ = name;
        prompt_ = prompt;
        type_ = type;
        required_ = required;
        defaultValue_ = defaultValue;
        position_ = position;
        json_ = json;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getPrompt() {
        return prompt_;
    }

    @Override
    public String getType() {
        return type_;
    }

    @Override
    public boolean getRequired() {
        return required_;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue_;
    }

    @Override
    public int getPosition() {
        return position_;
    }

    @Override
    public JSONObject getJson() {
        return json_;
    }

    @Override
    public void encodeTo(Element root) {
        Element node = root.addElement("AUTOMATION_MANUAL_PARAMETER");
        node.addAttribute("name", name_);
        node.addAttribute("position", Integer.toString(position_));
        node.setText(json_.toString());
    }

    /**
     * Reads all AUTOMATION_MANUAL_PARAMETER children in document order.
     */
    public static List<IFMEAutomationManualParameter> decodeListFrom(Element root) {
        return root.elements("AUTOMATION_MANUAL_PARAMETER").stream()
            .map(e -> new FMEAutomationManualParameter(e.attributeValue("name"), new JSONObject(e.getText()),
                Integer.parseInt(e.attributeValue("position"))))
            .collect(Collectors.toList());
    }
}
