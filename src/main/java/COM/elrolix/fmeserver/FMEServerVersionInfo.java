/*
 * Holds four descriptive strings about a server build, set once in the constructor and returned
 * unchanged by getters; all fields are final, so an instance never changes after construction.
 */
package COM.elrolix.fmeserver;

public class FMEServerVersionInfo 
{
	private final String buildString;
	private final String buildNumber;
	private final String platform;
	private final String version;
	
	/**
	 * Arguments are stored as given, with no checks, so any of them may be null and the matching
	 * getter then returns null.
	 */
	public FMEServerVersionInfo(String buildString, String buildNumber, String platform, String version) {		
		this.buildString = buildString;
		this.buildNumber = buildNumber;
		this.platform = platform;
		this.version = version;
	}
	
	public String getBuildString() {
		return buildString;
	}
	
	public String getBuildNumber() {
		return buildNumber;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public String getVersion() {
		return version;
	}
}
