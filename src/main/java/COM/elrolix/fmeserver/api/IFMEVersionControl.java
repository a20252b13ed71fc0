package COM.elrolix.fmeserver.api;

/**
 * Version control settings: whether it is on and the remote repository.
 */
public interface IFMEVersionControl extends IEncodable
{
	public boolean isEnabled();
	public String getRemoteUrl();
	public String getRemoteToken();
}
