package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The expiry date is a string kept as received and is never parsed. Being licensed and being
 * expired are separate flags, so check both.
 */
public interface IFMELicenseStatus extends IEncodable {
  
  /**
   * Gets the license expiry date
   * @return the license expiry date
   */
  public String getExpiryDate();
  
  /**
   * Is this FME Server instance licensed
   * @return true the FME Server is licensed, 
   * false the FME Server is not licensed.
   */
  public boolean isLicensed();
  
  /**
   * Gets the number of engines available
   * @return the number of engines
   */
  public long getMaximumEngines();
  
  /**
   * Is the license expired
   * @return true - the license is expired, 
   * false - the license is not expired.
   */
  public boolean isLicenseExpired();  
  
  /**
   * Gets the serial number associated with the license file
   * @return the serial number 
   */
  public String getSerialNumber();  
}
