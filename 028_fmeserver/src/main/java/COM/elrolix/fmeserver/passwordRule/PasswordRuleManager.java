/*
 * Stores the password rules as six config-property rows and converts between those rows and
 * FMEPasswordRuleInfo. Each public method runs its database work inside ManagerBase.execute and
 * uses the inherited db_. Boolean rules are written as "YES" or "NO". On reading, any value other
 * than a case-insensitive "YES" becomes false.
 */
package COM.elrolix.fmeserver.passwordRule;

import COM.elrolix.fmeserver.PasswordRule;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.passwordRule.FMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PasswordRuleManager extends ManagerBase implements IPasswordRuleManager {
   
	public PasswordRuleManager(FMEServerDBAccess db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
		super(db, messageLogger, resourceBundle);
	}
	
	@Override
	public IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException {
		
		// execute's result is cast back to the rule info. The try-with-resources closes the result
		// set even when parsing throws.
		return (IFMEPasswordRuleInfo) execute(() -> {

			try (ResultSet resultSet = db_.getConfigPropPasswordRules()) {
				Map<String, String> configPropRuleMap = getPasswordRuleHelper(resultSet);

				// All six keys must be present in the rows; a missing key yields null from the
				// map.
				boolean isEnabled = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString()).equalsIgnoreCase("YES") ? true : false;
				// Stored as decimal text, for example "8" parses to 8. Non-numeric text makes
				// parseInt throw NumberFormatException.
				int minimumLength = Integer.parseInt(configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_MIN_LENGTH.toString()));
				boolean uppercaseRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_UPPERCASE.toString()).equalsIgnoreCase("YES") ? true : false;
				boolean lowercaseRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_LOWERCASE.toString()).equalsIgnoreCase("YES") ? true : false;
				boolean specialCharacterOrNumberRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER.toString()).equalsIgnoreCase("YES") ? true : false;
				boolean canContainUsername = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_CAN_CONTAIN_USERNAME.toString()).equalsIgnoreCase("YES") ? true : false;

				return new FMEPasswordRuleInfo(isEnabled, minimumLength, uppercaseRequired, lowercaseRequired,
						specialCharacterOrNumberRequired, canContainUsername);
			}
		});
	}

	@Override
	public void updatePasswordRuleInfo(IFMEPasswordRuleInfo passwordRuleInfo) throws FMEServerException {
						
		// All six values are converted to strings first and then written one key at a time in this
		// order.
		execute(() -> {
			
			String isEnabled = booleanToConfigPropKey(passwordRuleInfo.isEnabled());
			// For example, 8 becomes "8", which the read path parses back to 8.
			String minimumLength = String.valueOf(passwordRuleInfo.getMinimumLength());
			String isUppercaseRequired = booleanToConfigPropKey(passwordRuleInfo.isUppercaseRequired());
			String isLowercaseRequired = booleanToConfigPropKey(passwordRuleInfo.isLowercaseRequired());
			String isSpecialCharacterOrNumberRequired = booleanToConfigPropKey(passwordRuleInfo.isSpecialCharacterOrNumberRequired());
			String canContainUsername = booleanToConfigPropKey(passwordRuleInfo.canContainUsername());
			
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString(), isEnabled);
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_MIN_LENGTH.toString(), minimumLength);
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_UPPERCASE.toString(), isUppercaseRequired);
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_LOWERCASE.toString(), isLowercaseRequired);
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER.toString(), isSpecialCharacterOrNumberRequired);
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_CAN_CONTAIN_USERNAME.toString(), canContainUsername);

		});
	}
	
	@Override
	public void enablePasswordRule(boolean enable) throws FMEServerException {
		
		// Changes only the enabled flag and leaves the other five stored rules untouched.
		execute(() -> {
		
			String isEnabled = booleanToConfigPropKey(enable);
			
			db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString(), isEnabled);
		});
	}

	/**
	 * Produces exactly the strings that getPasswordRuleInfo tests against "YES".
	 */
	private String booleanToConfigPropKey(boolean key) {
		
		if (key)
			return "YES";
		else
			return "NO";
	}

	/**
	 * Collects the config_prop_key and val columns into a map. If a key appears twice, the later
	 * row overwrites the earlier one.
	 */
	private Map<String, String> getPasswordRuleHelper(ResultSet resultSet) throws SQLException {

		Map<String, String> configPropRuleMap = new HashMap<String, String>();

		while (resultSet.next()) {
			
			String configPropKey = resultSet.getString("config_prop_key");
			String value = resultSet.getString("val");
			
			configPropRuleMap.put(configPropKey, value);
		}
		
		return configPropRuleMap;
	}
}
