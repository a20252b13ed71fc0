package COM.elrolix.fmeserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods to help build/parse queue controller rules.
 * 
 */
public class QueueControlUtils
{
	protected QueueControlUtils()
	{
	}

	/**
	 * Decodes a queue control repository rule into a list of repositories.
	 * 
	 * @param repoRule JSON string specifying repositories
	 * @return List of repository names extracted from the rule
	 */
	public static List<String> decodeRepositoryRule(String repoRule)
	{
		JSONObject jsonRule = new JSONObject(repoRule);
		JSONArray jsonRepositories = jsonRule.getJSONArray("rule");

		List<String> repositories = new ArrayList<>();
		for (int i = 0; i < jsonRepositories.length(); ++i)
		{
			repositories.add(jsonRepositories.getString(i));
		}

		return repositories;
	}

	/**
	 * Convert a list of repository names into a JSON encoded repository rule that
	 * can be used to configure a queue controller.
	 * 
	 * @param repositories List of repository names
	 * @return JSON string specifying the repository rule
	 */
	public static String encodeRepositoryRule(List<String> repositories)
	{
		JSONObject jsonRule = new JSONObject();
		jsonRule.put("version", 1);
		jsonRule.put("rule", repositories);
		return jsonRule.toString();
	}

	/**
	 * Decodes a queue control engine name rule into a list of names.
	 * 
	 * @param engineNamesRule JSON string specifying engine names
	 * @return List of engine names extracted from the rule
	 */
	public static List<String> decodeEngineNameRule(String engineNamesRule)
	{
		JSONObject jsonRule = new JSONObject(engineNamesRule);
		JSONArray jsonEngineNames = jsonRule.getJSONArray("rule");

		List<String> engineNames = new ArrayList<>();
		for (int i = 0; i < jsonEngineNames.length(); ++i)
		{
			String engineName = jsonEngineNames.optString(i, null);
			if (engineName != null)
			{
				engineNames.add(engineName);
			}
		}

		return engineNames;
	}

	/**
	 * Convert a list of engine names into a JSON encoded engine name rule that can
	 * be used to configure a queue controller.
	 * 
	 * @param engineNames List of engine names
	 * @return JSON string specifying the engine name rule
	 */
	public static String encodeEngineNameRule(List<String> engineNames)
	{
		JSONObject jsonRule = new JSONObject();
		jsonRule.put("version", 1);
		jsonRule.put("rule", engineNames);
		return jsonRule.toString();
	}
}
