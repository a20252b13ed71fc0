package COM.elrolix.utility.jsonparameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.ParameterValueDecodeUtils;
import COM.elrolix.utility.string.QuoteDelimitedFormat;

/**
 * Reads a published parameter value by the parameter's JSON description (name, type,
 * valueType, selectMultiple, ...), as the workspace parser writes it.
 */
public final class JsonParameterParser {

	private JsonParameterParser() {
	}

	/**
	 * @return null when there is no description or no value; a list of strings for a listbox or
	 *         a file parameter that selects several; else the value, decoded when its valueType
	 *         is "stringEncoded"
	 */
	public static Object decodeJsonParameterValue(JSONObject parameter, String value) {
		if (parameter == null || value == null)
			return null;
		String type = parameter.optString("type");
		if ("file".equals(type) && parameter.optBoolean("selectMultiple"))
			return ParameterValueDecodeUtils.decodeMultipleFiles(value);
		String decoded = "stringEncoded".equals(parameter.optString("valueType"))
				? FMEParsableTextUtil.FMEParsableTextDecode(value) : value;
		if ("listbox".equals(type)) {
			List<String> values = new ArrayList<>();
			for (CharSequence item : QuoteDelimitedFormat.decodeList(decoded))
				values.add(item.toString());
			return values;
		}
		return decoded;
	}
}
