package COM.elrolix.web.validator;

import org.json.JSONObject;

/**
 * Reads variables from the members of a JSON object; a null member counts as not submitted.
 */
public class JSONVarReader implements IVarReader
{
	private final JSONObject obj_;

	public JSONVarReader(JSONObject obj)
	{
		obj_ = obj;
	}

	@Override
	public String read(String sName)
	{
		return obj_.isNull(sName) ? null : obj_.get(sName).toString();
	}
}
