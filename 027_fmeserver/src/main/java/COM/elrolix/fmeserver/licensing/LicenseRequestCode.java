/*
 * Bundles a license request's code, machine key and request id, which the constructor sets once
 * and the getters only read back.
 */
package COM.elrolix.fmeserver.licensing;

public class LicenseRequestCode {

	private String code;
	private String machineKey;
	private String requestId;
	
	public LicenseRequestCode(String code, String machineKey,
			String requestId) {
		this.code = code;
		this.machineKey = machineKey;
		this.requestId = requestId;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getMachineKey() {
		return machineKey;
	}
	
	public String getRequestId() {
		return requestId;
	}

}
