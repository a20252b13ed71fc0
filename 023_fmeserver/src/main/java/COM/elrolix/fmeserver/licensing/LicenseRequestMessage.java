/*
 * Immutable holder for the fields of one license request, read by generateJsonRequest to build the
 * published JSON. Every String getter returns an empty string in place of null, so the JSON never
 * gets a null field from here; subscribeToUpdates is a primitive and returned as is.
 */
package COM.elrolix.fmeserver.licensing;

public class LicenseRequestMessage {

  private final String salesSource;
  private final String firstName;
  private final String lastName;
  private final String email;
  /**
   * Sent under the key code in the request JSON.
   */
  private final String code;
  private final String machineKey;
  /**
   * run takes this from the request code, and the status poll matches the server's status file
   * against it.
   */
  private final String requestId;
  private final String category;
  private final String serialNumber;
  private final String company;
  private final String industry;
  private final boolean subscribeToUpdates;
  private final String fmeServerUri;
  private final String publicIp;

  public LicenseRequestMessage(String salesSource, String firstName, String lastName, String email, String code, String machineKey, String requestId, String category, String serialNumber, String company, String industry, boolean subscribeToUpdates, String fmeServerUri, String publicIp) {
    this.salesSource = salesSource;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.code = code;
    this.machineKey = machineKey;
    this.requestId = requestId;
    this.category = category;
    this.serialNumber = serialNumber;
    this.company = company;
    this.industry = industry;
    this.subscribeToUpdates = subscribeToUpdates;
    this.fmeServerUri = fmeServerUri;
    this.publicIp = publicIp;
  }

  public String getSalesSource() {
    return prettyUpString(salesSource);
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

  public String getCategory() {
    return prettyUpString(category);
  }

  public String getSerialNumber() {
    return prettyUpString(serialNumber);
  }
  
  public String getCompany() {
    return prettyUpString(company);
  }

  public String getIndustry() {
    return prettyUpString(industry);
  }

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
   * Turns null into an empty string and leaves every other value untouched, blanks included, so a
   * null company is sent as company with an empty string.
   */
  private String prettyUpString(String str) {
    if(str == null) {
      return "";
    }
    return str;
  }

}
