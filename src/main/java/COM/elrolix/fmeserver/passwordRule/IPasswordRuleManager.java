/*
 * Declares how the server reads, replaces and switches on or off its password rule settings, each
 * call able to fail with FMEServerException.
 */
package COM.elrolix.fmeserver.passwordRule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;

public interface IPasswordRuleManager
{
    IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException;

    void updatePasswordRuleInfo(final IFMEPasswordRuleInfo passwordRuleInfo) throws FMEServerException;

    void enablePasswordRule(boolean enable) throws FMEServerException;
}
