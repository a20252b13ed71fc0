package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;

public interface IPasswordResetManager {


	/**
	 * Returns the Password Reset object.
	 */
	public IFMEPasswordReset getPasswordReset() throws FMEServerException;
     
	/**
	 * Updates the Password Reset object.
	 */
	public void updatePasswordReset(IFMEPasswordReset passwordReset) throws FMEServerException;

	/**
	 * Enables or disables Password Reset.
	 */	
	public void enablePasswordReset(boolean enable) throws FMEServerException;

	/**
	 * Returns whether Password Reset is enabled or not.
	 */
	public boolean isPasswordResetEnabled() throws FMEServerException;
}
