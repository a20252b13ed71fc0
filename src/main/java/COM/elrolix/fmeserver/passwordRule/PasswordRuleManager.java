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
 * Class that supports managing password restrictions.
 */
public class PasswordRuleManager extends ManagerBase implements IPasswordRuleManager {

    /**
     * Constructs a password restrictions manager for associated {@code FME Server}
     * database and utilizing associated objects for logging errors and access to text
     * resources.
     * 
     * @param db
     *            The pool of connections to the associated {@code FME Server} database.
     * @param messageLogger
     *            The file message logger for reporting errors.
     * @param resourceBundle
     *            The resource bundle for accessing text resources.
     */
    public PasswordRuleManager( final FMEServerDBConnectionPool db,
                                final MessageLogger messageLogger,
                                final IFMEResourceBundle resourceBundle ) {
        super( db, messageLogger, resourceBundle );
    }

    /**
     * Returns the password restriction settings on this server.
     *
     * @return The password restriction settings for this server.
     * @exception FMEServerException
     *                If an error occurs accessing the password restriction settings in
     *                the {@code FME Server} database.
     */
    @Override
    public IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException {        
        // The result set is closed by try-with-resources before the rule info leaves the lambda.
        return execute( () -> {
            try (ResultSet resultSet = db_.getConfigPropPasswordRules() ) {
                // All key/value rows are gathered into a map first, so the lookups below do not
                // depend on row order.
                Map<String, String> configPropRuleMap = getPasswordRuleHelper(resultSet);
                // Every rule key must be present in the rows, since a missing one yields null and
                // this call throws NullPointerException. Only "YES" in any letter case counts as
                // true; any other text is false.
                boolean isEnabled = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString()).
                        equalsIgnoreCase("YES");
                // The stored value must parse as a decimal int such as "8"; anything else throws
                // NumberFormatException.
                int minimumLength = Integer.parseInt(configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_MIN_LENGTH.toString()));
                boolean uppercaseRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_UPPERCASE.toString()).
                        equalsIgnoreCase("YES");
                boolean lowercaseRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_LOWERCASE.toString()).
                        equalsIgnoreCase("YES");
                boolean specialCharacterOrNumberRequired = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER.toString()).
                        equalsIgnoreCase("YES");
                boolean canContainUsername = configPropRuleMap.get(PasswordRule.Properties.PASSWORD_RULE_CAN_CONTAIN_USERNAME.toString()).
                        equalsIgnoreCase("YES");
                return new FMEPasswordRuleInfo(isEnabled, minimumLength, uppercaseRequired, lowercaseRequired, specialCharacterOrNumberRequired, canContainUsername);
            }       
        });
    }

    /**
     * Updates the password restrictions with the specified password rule information.
     * 
     * @param passwordRuleInfo
     *            The new password restrictions information.
     * @exception FMEServerException
     *                If an error occurs updating the password restriction settings in
     *                the {@code FME Server} database.
     */
    @Override
    public void updatePasswordRuleInfo(final IFMEPasswordRuleInfo passwordRuleInfo)
            throws FMEServerException {
        execute( () -> {
            // Flags are written as "YES" or "NO", which matches the case-insensitive "YES" test
            // applied when reading back.
            String isEnabled = booleanToConfigPropKey(passwordRuleInfo.isEnabled());
            String minimumLength = String.valueOf(passwordRuleInfo.getMinimumLength());
            String isUppercaseRequired = booleanToConfigPropKey(passwordRuleInfo.isUppercaseRequired());
            String isLowercaseRequired = booleanToConfigPropKey(passwordRuleInfo.isLowercaseRequired());
            String isSpecialCharacterOrNumberRequired = booleanToConfigPropKey(passwordRuleInfo.isSpecialCharacterOrNumberRequired());
            String canContainUsername = booleanToConfigPropKey(passwordRuleInfo.canContainUsername());

            // Each rule is written by its own call. The keys are the same ones read in
            // getPasswordRuleInfo, so a renamed key must change in both places.
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString(), isEnabled);
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_MIN_LENGTH.toString(), minimumLength);
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_UPPERCASE.toString(), isUppercaseRequired );
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_LOWERCASE.toString(), isLowercaseRequired);
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER.toString(), isSpecialCharacterOrNumberRequired);
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RULE_CAN_CONTAIN_USERNAME.toString(), canContainUsername);       
        });        
    }

    /**
     * Enables or disables the password rule.
     * 
     * @param enable {@code true} to enable the password rule on this server and
     * {@code false} to disable password rule.
     * @exception FMEServerException If an error occurs updating the password restriction
     * settings in the {@code FME Server} database.
     */
    @Override
    public void enablePasswordRule(boolean enable) throws FMEServerException {
        // Only the enabled flag is written; the minimum length and the other rule values stay as
        // stored.
        execute( () -> {
            String isEnabled = booleanToConfigPropKey(enable);
            db_.updateConfigProp(PasswordRule.Properties.PASSWORD_RESTRICTION_ENABLED.toString(), isEnabled);
        });        
    }

    /**
     * Converts a {@code boolean} value into a {@code String} value that can be used as the config prop key.
     * 
     * @param key the {@code boolean} value to be converted to a {@code String}
     * @return a {@code String} which is either "YES" or "NO"
     */
    private String booleanToConfigPropKey(boolean key) {
        if (key) {
            return("YES");
        } else {
            return("NO");
        }
    }

    /**
     * Get all password rules and return them as a {@code Map<String, String>}.
     *
     * @param resultSet The password rules as a {@code ResultSet} from a database query
     * @return A Map:{@code <String config prop key, String password rule>}.
     * @throws SQLException if the {@code ResultSet} does not have a column label of
     * "config_prop_key" or "val"
     */
    private Map<String, String> getPasswordRuleHelper(ResultSet resultSet) throws SQLException {
        Map<String, String> configPropRuleMap = new HashMap<>();
        // An empty result set gives an empty map. If a key appears twice, the later row's value
        // wins, since put replaces the earlier one.
        while (resultSet.next()) {
            String configPropKey = resultSet.getString("config_prop_key");
            String value = resultSet.getString("val");
            configPropRuleMap.put(configPropKey, value);
        }
        return configPropRuleMap;
    }
}
