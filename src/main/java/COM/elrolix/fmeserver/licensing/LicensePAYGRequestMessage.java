package COM.elrolix.fmeserver.licensing;

import java.util.Locale;

/**
 * A message which pertains to all LicensePAYG request attempts.
 */
public class LicensePAYGRequestMessage {

    /**
     * Every field is held as a String. The constructor converts the message type and the locale
     * with toString().
     */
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
    private String totalEngineUptime;
    private String deltaEngineUptime;
    private String totalElapsedTime;
    private String deltaElapsedTime;
    private String numEnginesAlive;
    private String numUpdateError;
    private String firstName;
    private String lastName;
    private String email;
    private String productName;
    /*
     * Initialize this message
     * 
     * @param msgType Message type (namely, LicenseStartup, LicenseInstalledUpload or LicenseUpdateSchedule, etc.) 
     * @param machineCode Machine code
     * @param machineKey Machine key
     * @param serialNumber Serial number of the license
     * @param productName Product name
     * @param fmeBuild FME build version
     * @param clientId Unique identifier for this request client
     * @param totalCreditsUsed Total credits consumed
     * @param deltaCreditsUsed Credits consumed since the last update
     * @param requestId Request identifier
     * @param clientLocale Client locale
     * @param totalEngineUptime The total accumulated engine time
     * @param deltaEngineUptime The delta accumulated engine time since the last update
     * @param totalElapsedTime Total elapsed time
     * @param deltaElapsedTime Elapsed time since the last update
     * @param numEnginesAlive The number of engines alive
     * @param numUpdateError The number of failed updates
     * @param firstName First name of the user
     * @param lastName Last name of the user
     * @param email Email address of the user
     */
    public LicensePAYGRequestMessage(LicensePAYGMsgType msgType,
                                     String machineCode,
                                     String machineKey,
                                     String serialNumber,
                                     String productName,
                                     String fmeBuild,
                                     String clientId,
                                     String totalCreditsUsed,
                                     String deltaCreditsUsed,
                                     String requestId,
                                     Locale clientLocale,
                                     String totalEngineUptime,
                                     String deltaEngineUptime,
                                     String totalElapsedTime,
                                     String deltaElapsedTime,
                                     String numEnginesAlive,
                                     String numUpdateError,
                                     String firstName,
                                     String lastName,
                                     String email) {

        // msgType and clientLocale must be non-null; both are dereferenced here, and a null throws
        // NullPointerException. The other arguments may be null.
        this.msgType = msgType.toString();
        this.machineCode = machineCode;
        this.machineKey = machineKey;
        this.serialNumber = serialNumber;
        this.productName = productName;
        this.fmeBuild = fmeBuild;
        this.clientId = clientId;
        this.totalCreditsUsed = totalCreditsUsed;
        this.deltaCreditsUsed = deltaCreditsUsed;
        this.requestId = requestId;
        this.clientLocale = clientLocale.toString();
        this.totalEngineUptime = totalEngineUptime;
        this.deltaEngineUptime = deltaEngineUptime;
        this.totalElapsedTime = totalElapsedTime;
        this.deltaElapsedTime = deltaElapsedTime;
        this.numEnginesAlive = numEnginesAlive;
        this.numUpdateError = numUpdateError;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;

    }

    public String getMsgType() {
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

    public String getTotalEngineUptime() {
        return prettyUpString(totalEngineUptime);
    }

    public String getDeltaEngineUptime() {
        return prettyUpString(deltaEngineUptime);
    }

    public String getTotalElapsedTime() {
        return prettyUpString(totalElapsedTime);
    }

    public String getDeltaElapsedTime() {
        return prettyUpString(deltaElapsedTime);
    }

    public String getNumEnginesAlive() {
        return prettyUpString(numEnginesAlive);
    }

    public String getNumUpdateError() {
        return prettyUpString(numUpdateError);
    }

    public String getFirstName() {
        return prettyUpString(firstName);
    }

    public String getLastName() {
        return prettyUpString(lastName);
    }

    public String getEmail() {
        return prettyUpString(email);
    }

    /**
     * Unlike the other getters, this returns the field unchanged, so the result can be null.
     */
    public String getProductName() {
        return productName;
    }
    
    /**
     * Maps null to an empty string and returns any other value as is. A missing optional field,
     * such as an absent first name, therefore reads as "" rather than null.
     */
    private String prettyUpString(String str) {

        if (str == null) {
            return "";
        } else {
            return str;
        }
    }

}
