package COM.elrolix.fmeserver.api.management.passwordRule;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The rules a new user password must meet.
 */
public interface IFMEPasswordRuleInfo extends IEncodable {
    boolean isEnabled();

    int getMinimumLength();

    boolean isUppercaseRequired();

    boolean isLowercaseRequired();

    boolean isSpecialCharacterOrNumberRequired();

    boolean canContainUsername();
}
