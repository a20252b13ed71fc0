package COM.elrolix.fmeserver;

/**
 * Plain holder. Both values are stored as given, null included.
 */
public class UserConfig {
	private String userName_;
	private String uiConfig_;
	
	public UserConfig(String userName, String uiConfig) {
			userName_ = userName;
			uiConfig_ = uiConfig;
	}

	public String getUserName() {
		return userName_;
	}

	public String getUIConfig() {
		return uiConfig_;
	}
}
