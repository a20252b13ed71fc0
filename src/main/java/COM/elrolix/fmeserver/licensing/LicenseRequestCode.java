package COM.elrolix.fmeserver.licensing;

/**
 * Class defined to contain our "unique" machine code, machine key and request id.
 */
public class LicenseRequestCode {

	private String machineCode;
	private String machineKey;
	private String requestId;

	/**
	 * Values are stored as given, without checks, so any of them may be null.
	 */
	public LicenseRequestCode(String machineCode, String machineKey, String requestId) {
		this.machineCode = machineCode;
		this.machineKey = machineKey;
		this.requestId = requestId;
	}
	
	public String getMachineCode() {
		return this.machineCode;
	}

	public String getMachineKey() {
		return this.machineKey;
	}
	
	public String getRequestId() {
		return this.requestId;
	}
	   
}
