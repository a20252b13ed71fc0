/*
 * Holds the fields of a pay-as-you-go licensing request as strings. The message type and locale
 * are converted once, at construction, and the other values are stored as passed. Every getter
 * passes its field through prettyUpString, so callers never receive null from this object; an
 * unset field reads as an empty string.
 */
package COM.elrolix.fmeserver.licensing;

import java.util.Locale;

public class LicensePAYGRequestMessage {

	private String msgType;
	private String machineCode;
	private String machineKey;
	private String serialNumber;
	private String fmeBuild;
	private String clientId;
	private String totalCreditsUsed;
	private String deltaCreditsUsed;
	private String requestId;
	private String clientLocale;
	
	private String deltaEngineUptime;
	private String numEnginesAlive;
	private String numUpdateError;
	
	public LicensePAYGRequestMessage(
			LicensePAYGMsgType msgType,
			String machineCode,
			String machineKey,
			String serialNumber,
			String fmeBuild,
			String clientId,
			String totalCreditsUsed,
			String deltaCreditsUsed,
			String requestId,
			Locale clientLocale,
			String deltaEngineUptime,
			String numEnginesAlive,
			String numUpdateError ) {
		
		super();
		
		// msgType must not be null, because toString is called on it here and a null would throw
		// NullPointerException before the object is built; clientLocale has the same requirement.
		this.msgType = msgType.toString();
		this.machineCode = machineCode;
		this.machineKey = machineKey;
		this.serialNumber = serialNumber;
		this.fmeBuild = fmeBuild;
		this.clientId = clientId;
		this.totalCreditsUsed = totalCreditsUsed;
		this.deltaCreditsUsed = deltaCreditsUsed;
		this.requestId = requestId;
		// Stored in Locale.toString form, so Locale.US becomes "en_US".
		this.clientLocale = clientLocale.toString();
		this.deltaEngineUptime = deltaEngineUptime;
		this.numEnginesAlive = numEnginesAlive;
		this.numUpdateError = numUpdateError;
	}

	// getters
	
	public String getMsgType() {
		// Null in, empty out: a message built with a null requestId returns "" from getRequestId
		// rather than null, and the same holds for each getter below.
		return prettyUpString(msgType);
	}
	
	public String getMachineCode() {
		return prettyUpString(machineCode);
	}

	public String getMachineKey() {
		return prettyUpString(machineKey);
	}

	public String getSerialNumber() {
		return prettyUpString(serialNumber);
	}

	public String getFmeBuild() {
		return prettyUpString(fmeBuild);
	}

	public String getClientId() {
		return prettyUpString(clientId);
	}

	public String getTotalCreditsUsed() {
		return prettyUpString(totalCreditsUsed);
	}

	public String getDeltaCreditsUsed() {
		return prettyUpString(deltaCreditsUsed);
	}

	public String getRequestId() {
		return prettyUpString(requestId);
	}

	public String getClientLocale() {
		return prettyUpString(clientLocale);
	}

	public String getDeltaEngineUptime() {
		return prettyUpString(deltaEngineUptime);
	}

	public String getNumEnginesAlive() {
		return prettyUpString(numEnginesAlive);
	}

	public String getNumUpdateError() {
		return prettyUpString(numUpdateError);
	}

	// private helpers
	
	// just replace null strings with empty string
	private String prettyUpString(String str) {
		if(str == null) {
			return "";
		}
		else {
			return str;
		}
	}

}
