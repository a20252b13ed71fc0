/*
 * Holds three string settings (an access token, a local source and a remote destination), each
 * null until set. The copy constructor reads another instance through its getters, so later setter
 * calls on either object leave the other unchanged.
 */
package COM.elrolix.fmeserver.notification.plugin.dropbox;

public class FMEDropboxConfig
{

    private String accessToken_ = null;

	private String localSource_ = null;
	private String remoteDest_ = null;

    /**
     * Passing null throws NullPointerException at the first getter call.
     */
    public FMEDropboxConfig(FMEDropboxConfig config)
    {
        accessToken_ = config.getAccessToken();
		localSource_ = config.getLocalSource();
		remoteDest_ = config.getRemoteDest();
	}

    public FMEDropboxConfig()
    {
    }

	public String getAccessToken()
	{
		return accessToken_;
	}

    public void setAccessToken(String accessToken)
	{
		accessToken_ = accessToken;
	}

    public void setLocalSource(String localSource)
	{
		localSource_ = localSource;
	}

    public String getLocalSource()
	{
		return localSource_;
	}

    public void setRemoteDest(String remoteDest)
    {
        remoteDest_ = remoteDest;
    }

    public String getRemoteDest()
    {
        return remoteDest_;
    }
}
