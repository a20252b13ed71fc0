/*
 * Carries a user's name, UI configuration string and optional UUID, read back through getters with
 * no setters.
 */
package COM.elrolix.fmeserver;

import java.util.UUID;

/**
 * Plain holder. The values are stored as given, null included.
 */
public class UserConfig {
	private String userName_;
	private String uiConfig_;
	/**
	 * Stays null when the two-argument constructor is used; the three-argument constructor sets it
	 * after delegating.
	 */
	private UUID userId_;
	
	public UserConfig(String userName, String uiConfig) {
			userName_ = userName;
			uiConfig_ = uiConfig;
	}

	public UserConfig(UUID userId, String userName, String uiConfig) {
			this(userName, uiConfig);
			userId_ = userId;
	}

	public UUID getUserId() {
		return userId_;
	}

	public String getUserName() {
		return userName_;
	}

	public String getUIConfig() {
		return uiConfig_;
	}
}
