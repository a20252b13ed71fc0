/*
 * Holds the fields of one license request as an immutable value. The constructor stores every
 * argument as given, and each string getter turns null into an empty string, so nothing read from
 * a getter is null.
 */
package COM.elrolix.fmeserver.licensing;

/**
 * A message object representing the generic request message once it is
 * generated, and sent, to the License Server.
 */
public class LicenseRequestMessage {

    private final String firstName;
    private final String lastName;
    private final String email;
    /**
     * Holds the machine code; LicenseRequestClient passes the request code's machine code here.
     */
    private final String code;
    private final String machineKey;
    private final String requestId;
    private final String serialNumber;
    private final String company;
    private final String industry;
    private final boolean subscribeToUpdates;
    private final String fmeServerUri;
    private final String publicIp;
    private final String jobTitle;

    public LicenseRequestMessage(String firstName,
                                 String lastName,
                                 String email,
                                 String code,
                                 String machineKey,
                                 String requestId,
                                 String serialNumber,
                                 String company,
                                 String industry, 
                                 boolean subscribeToUpdates,
                                 String fmeServerUri,
                                 String publicIp,
                                 String jobTitle) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.code = code;
        this.machineKey = machineKey;
        this.requestId = requestId;
        this.serialNumber = serialNumber;
        this.company = company;
        this.industry = industry;
        this.subscribeToUpdates = subscribeToUpdates;
        this.fmeServerUri = fmeServerUri;
        this.publicIp = publicIp;
        this.jobTitle = jobTitle;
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

    public String getCode() {
        return prettyUpString(code);
    }

    public String getMachineKey() {
        return prettyUpString(machineKey);
    }

    public String getRequestId() {
        return prettyUpString(requestId);
    }

    public String getSerialNumber() {
        return prettyUpString(serialNumber);
    }

    public String getJobTitle() {
        return prettyUpString(jobTitle);
    }

    public String getCompany() {
        return prettyUpString(company);
    }

    public String getIndustry() {
        return prettyUpString(industry);
    }

    /**
     * The only getter without null handling, since a primitive boolean cannot be null.
     */
    public boolean getSubscribeToUpdates() {
        return subscribeToUpdates;
    }

    public String getFmeServerUri() {
        return prettyUpString(fmeServerUri);
    }
    
    public String getPublicIp() {
        return prettyUpString(publicIp);
    }

    /**
     * Maps null to the empty string and returns every other value unchanged, including empty or
     * blank strings.
     */
    private String prettyUpString(String str) {
        if (str == null) {
            return "";
        } else {
            return str;
        }
    }

}
