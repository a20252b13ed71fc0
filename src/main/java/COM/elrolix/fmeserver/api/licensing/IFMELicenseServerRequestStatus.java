package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * State of a request to the licence server, with a message for the user.
 */
public interface IFMELicenseServerRequestStatus extends IEncodable {
  public enum StatusCode {
    UNINITIALIZED, REQUESTING, SUCCESS, FAILURE
  }

  public StatusCode getStatusCode();
  public String getStatusMsg();
}
