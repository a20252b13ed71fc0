/*
 * Carries the access key, secret key, topicARN and license path for a license request, set once by
 * the constructor and only read back through getters.
 */
package COM.elrolix.fmeserver.licensing;

public class LicenseRequestConnectionInfo {

	private String accessKey;
	private String secretKey;
	private String topicARN;
	private String licensePath;
	
	/**
	 * Arguments are stored as given, with no null or format check.
	 */
	public LicenseRequestConnectionInfo(String accessKey, String secretKey,
			String topicARN, String licensePath) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.topicARN = topicARN;
		this.licensePath = licensePath;
	}
	
	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getTopicARN() {
		return topicARN;
	}

	public String getLicensePath() {
		return licensePath;
	}

}
