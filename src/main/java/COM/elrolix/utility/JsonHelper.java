package COM.elrolix.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON values and Java collections.
 */
public class JsonHelper {

	private JsonHelper() {
	}

	/** Entries with a null value are left out. */
	public static JSONObject toJSON(Map<String, ?> map) {
		return new JSONObject(map);
	}

	/** Nested objects and arrays become maps and lists. */
	public static Map<String, Object> toMap(JSONObject json) {
		return json.toMap();
	}

	/** Each value becomes its text, JSON null becomes null. */
	public static Map<String, String> toStringMap(JSONObject json) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String key : json.keySet())
			map.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
		return map;
	}

	/** Each element becomes its text, JSON null becomes null. */
	public static List<String> toStringList(JSONArray array) {
		List<String> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++)
			list.add(array.isNull(i) ? null : String.valueOf(array.get(i)));
		return list;
	}

	/** Throws JSONException when an element is no object. */
	public static List<JSONObject> toJsonObjectList(JSONArray array) {
		List<JSONObject> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}
}
