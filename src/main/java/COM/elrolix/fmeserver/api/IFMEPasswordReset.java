package COM.elrolix.fmeserver.api;

/**
 * Settings for resetting a password by email.
 */
public interface IFMEPasswordReset extends IEncodable
{
	public boolean isEnabled();
	public String getPublicUrl();
	public String getEmailSubject();
}
