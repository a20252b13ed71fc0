package COM.elrolix.utility.connections;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the JSON descriptions of a connection type's parameters.
 */
public final class ConnectionParameterUtils {

	private ConnectionParameterUtils() {
	}

	/**
	 * Adds the name of the parameter when its valueType is "stringEncoded", then does the same
	 * for the parameters of a group ("parameters").
	 */
	public static void populateEncodableParameterNames(List<String> names, JSONObject parameter) {
		if ("stringEncoded".equals(parameter.optString("valueType")) && parameter.has("name"))
			names.add(parameter.getString("name"));
		JSONArray members = parameter.optJSONArray("parameters");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject member = members.optJSONObject(i);
			if (member != null)
				populateEncodableParameterNames(names, member);
		}
	}
}
