package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import org.json.JSONObject;

/**
 * A parameter prompted for when an automation is triggered manually. The JSON holds the full
 * definition; the other getters give its main fields.
 */
public interface IFMEAutomationManualParameter extends IEncodable {
    public String getName();
    public String getPrompt();
    public String getType();
    public boolean getRequired();
    public String getDefaultValue();
    public int getPosition();
    public JSONObject getJson();
}
