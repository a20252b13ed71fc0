/*
 * Reads and writes the password-rule settings, which are stored as key/value configuration
 * properties, through the database pool inherited from ManagerBase. Reading loads every
 * password-rule row into a map keyed by config_prop_key and builds an FMEPasswordRuleInfo from six
 * entries. Updating turns the same six fields back into strings and writes each one by key.
 * Boolean settings are stored as "YES" or "NO", and the reader treats only a case-insensitive
 * "YES" as true, so values written here read back unchanged. Each public method runs its database
 * work as a lambda passed to the inherited execute call.
 */
package COM.elrolix.fmeserver.passwordRule;

import COM.elrolix.fmeserver.PasswordRule;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.passwordRule.FMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * PasswordRuleManager will get the list of password rule criteria 
 * from the Config Props Table
 */
public class PasswordRuleManager extends ManagerBase implements IPasswordRuleManager {

    public PasswordRuleManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
    }

    @Override
    public IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException {
        return (IFMEPasswordRuleInfo) execute(() -> {
            // Try-with-resources closes the row set once the block ends, so every value is taken
            // from the map built first. Each of the six property keys must be present: a missing
            // one gives null from the map, and the call made on that null throws.
            try (ResultSet resultSet = db_.getConfigPropPasswordRules()) {
                Map<String, String> configPropRuleMap = getPasswordRuleHelper(resultSet);
                // Any value other than "yes" in some letter case, such as "NO" or "true", reads as
                // false.
                boolean isEnabled = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString()).equalsIgnoreCase("YES");
                // The minimum length is stored as text, so a stored "8" parses to 8. A non-numeric
                // value makes Integer.parseInt throw NumberFormatException.
                int minimumLength = Integer.parseInt(configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_MIN_LENGTH.toString()));
                boolean uppercaseRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_UPPERCASE.toString()).equalsIgnoreCase("YES");
                boolean lowercaseRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_LOWERCASE.toString()).equalsIgnoreCase("YES");
                boolean specialCharacterOrNumberRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER.toString()).equalsIgnoreCase("YES");
                boolean canContainUsername = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_CAN_CONTAIN_USERNAME.toString()).equalsIgnoreCase("YES");
                
                return (IFMEPasswordRuleInfo) new FMEPasswordRuleInfo(isEnabled, minimumLength, uppercaseRequired, lowercaseRequired, specialCharacterOrNumberRequired, canContainUsername);
            }
        });
    }

    @Override
    public void updatePasswordRuleInfo(IFMEPasswordRuleInfo passwordRuleInfo) throws FMEServerException {
        execute(() -> {
            String isEnabled = booleanToConfigPropKey(passwordRuleInfo.isEnabled());
            String minimumLength = String.valueOf(passwordRuleInfo.getMinimumLength());
            String isUppercaseRequired = booleanToConfigPropKey(passwordRuleInfo.isUppercaseRequired());
            String isLowercaseRequired = booleanToConfigPropKey(passwordRuleInfo.isLowercaseRequired());
            String isSpecialCharacterOrNumberRequired = booleanToConfigPropKey(passwordRuleInfo.isSpecialCharacterOrNumberRequired());
            String canContainUsername = booleanToConfigPropKey(passwordRuleInfo.canContainUsername());
          
            // The six properties are written by separate updateConfigProp calls in this order,
            // with the enabled flag first. The minimum length is written as its decimal string, so
            // 8 becomes "8".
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
        execute(() -> {
            // Only the restriction-enabled property changes here. The stored length and character
            // rules stay as they were, so turning the restriction back on brings them into effect
            // again.
            String isEnabled = booleanToConfigPropKey(enable);
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString(), isEnabled);
        });
    }

    private String booleanToConfigPropKey(boolean key) {
        if (key == true)
            return "YES";
        return "NO";
    }
    
    /**
     * Copies every row into a map from key to val. If two rows share a key, the later row's value
     * replaces the earlier one, and an empty result gives an empty map.
     */
    private Map<String, String> getPasswordRuleHelper(ResultSet resultSet) throws SQLException {
        Map<String, String> configPropRuleMap = new HashMap<>();
        while (resultSet.next()) {
            String configPropKey = resultSet.getString("config_prop_key");
            String value = resultSet.getString("val");
            configPropRuleMap.put(configPropKey, value);
        }
        return configPropRuleMap;
    }
}
