package COM.elrolix.fmeserver.api.configuration;

public class FMEPasswordReuseCheckConfig implements IFMEPasswordReuseCheckConfig {
	private final boolean isPasswordReuseCheckEnabled;
	private final int numPasswordsIneligibleForReuse;

	/**
	 * @param isPasswordReuseCheckEnabled		whether the reuse check is on
	 * @param numPasswordsIneligibleForReuse	how many of the latest passwords may not be reused
	 */
	public FMEPasswordReuseCheckConfig(boolean isPasswordReuseCheckEnabled, int numPasswordsIneligibleForReuse) {
		this.isPasswordReuseCheckEnabled = isPasswordReuseCheckEnabled;
		this.numPasswordsIneligibleForReuse = numPasswordsIneligibleForReuse;
	}

	@Override
	public boolean isPasswordReuseCheckEnabled() {
		return isPasswordReuseCheckEnabled;
	}

	@Override
	public int getNumPasswordsIneligibleForReuse() {
		return numPasswordsIneligibleForReuse;
	}
}
