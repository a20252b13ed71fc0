/*
 * Reads, replaces and toggles the password rule settings, each through an IFMEPasswordRuleInfo or
 * a single flag.
 */
package COM.elrolix.fmeserver.passwordRule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;

public interface IPasswordRuleManager {

	public IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException;

	public void updatePasswordRuleInfo(IFMEPasswordRuleInfo passwordRuleInfo) throws FMEServerException;

	public void enablePasswordRule(boolean enable) throws FMEServerException;

}
