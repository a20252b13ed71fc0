/*
 * Turns a map of string configuration values into password requirements, parsed once in the
 * constructor, which also builds a matching human-readable rules message.
 * arePasswordRulesSatisfied then checks a username and password pair against those requirements,
 * and getRulesMessage returns the text describing them.
 */
package COM.elrolix.fmeserver;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PasswordRule {

    private boolean isEnabled;
    private int minimumLength;
    private boolean uppercaseRequired;
    private boolean lowercaseRequired;
    private boolean specialCharacterOrNumberRequired;
    private boolean canContainUsername;
    private String rulesMessage;

    /**
     * The constant names, through toString, are the exact keys the constructor looks up in the
     * configuration map.
     */
    public enum Properties {
        PASSWORD_RESTRICTION_ENABLED,
        PASSWORD_RULE_MIN_LENGTH,
        PASSWORD_RULE_UPPERCASE,
        PASSWORD_RULE_LOWERCASE,
        PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER,
        PASSWORD_RULE_CAN_CONTAIN_USERNAME
    }

    /**
     * Every key must be present and the minimum length must parse as an int, or construction
     * throws. Each flag is true only when its value equals "YES", ignoring case, so "yes" counts
     * but "true" does not.
     */
    PasswordRule(Map<String, String> configPropRuleMap) {
        isEnabled = configPropRuleMap.get(Properties.PASSWORD_RESTRICTION_ENABLED.toString()).equalsIgnoreCase("YES");
        minimumLength = Integer.parseInt(configPropRuleMap.get(Properties.PASSWORD_RULE_MIN_LENGTH.toString()));
        uppercaseRequired = configPropRuleMap.get(Properties.PASSWORD_RULE_UPPERCASE.toString()).equalsIgnoreCase("YES");
        lowercaseRequired = configPropRuleMap.get(Properties.PASSWORD_RULE_LOWERCASE.toString()).equalsIgnoreCase("YES");
        specialCharacterOrNumberRequired = configPropRuleMap.get(Properties.PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER.toString()).equalsIgnoreCase("YES");
        canContainUsername = configPropRuleMap.get(Properties.PASSWORD_RULE_CAN_CONTAIN_USERNAME.toString()).equalsIgnoreCase("YES");
        setRulesMessage();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    private boolean isLegalLength(final String password) {
        return password.length() >= minimumLength;
    }

    private boolean satisfiesUppercaseRequirement(final String password) {
        if (uppercaseRequired) {
            return password.matches(".*[A-Z].*");
        }

        return true;
    }
    private boolean satisfiesLowercaseRequirement(final String password) {

        if (lowercaseRequired) {
            return password.matches(".*[a-z].*");
        }

        return true;
    }

    private boolean satisfiesSpecialCharacterOrNumberRequirement(final String password) {

        if (specialCharacterOrNumberRequired) {
            // Passes on any digit or any listed punctuation mark: "abc1" passes by the digit,
            // "abc!" by the symbol, while "abc" fails both patterns.
            return password.matches(".*\\d.*") || password.matches(".*[~!@#$%^&*_\\-+=`|(){}\\[\\]:;\"'<>,.?/\\\\].*");
        }

        return true;
    }

    private boolean satisfiesUsernameRequirement(final String username, final String password) {

        if (canContainUsername) {
            return true;
        }

        // Case-insensitive substring test: for username "Bob", the password "myBOB1" is rejected.
        return !password.toUpperCase().contains(username.toUpperCase());
    }

    boolean arePasswordRulesSatisfied(final String username, final String password) {

        // A null or empty password passes every rule here, before the length check can run.
        if (StringUtils.isEmpty(password)) {
            return true;
        }

        // Stops at the first failed rule. The isEnabled flag is not consulted here, so callers
        // decide whether to apply the rules at all.
        return isLegalLength(password)
            && satisfiesLowercaseRequirement(password)
            && satisfiesUppercaseRequirement(password)
            && satisfiesSpecialCharacterOrNumberRequirement(password)
            && satisfiesUsernameRequirement(username, password);
    }

    String getRulesMessage() {
        return rulesMessage;
    }

    private void setRulesMessage() {
        StringBuilder messageBuilder = new StringBuilder("Password must follow these rules: ");

        messageBuilder.append("Have a minimum of ");
        messageBuilder.append(minimumLength);
        messageBuilder.append(" characters. ");
        if (uppercaseRequired) {
            messageBuilder.append("Have an uppercase character. ");
        }
        if (lowercaseRequired) {
            messageBuilder.append("Have a lowercase character. ");
        }
        if (specialCharacterOrNumberRequired) {
            messageBuilder.append("Have a special character or number. ");
        }
        if (!canContainUsername) {
            messageBuilder.append("Cannot contain your username. ");
        }

        // trim drops the trailing space left after the last appended sentence.
        rulesMessage = messageBuilder.toString().trim();
    }
}
