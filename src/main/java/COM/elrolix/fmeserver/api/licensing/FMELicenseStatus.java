/*
 * Keeps an immutable snapshot of license state (licensed flag, expiry date as text, maximum
 * engines, expired flag and serial number) and moves it to and from a dom4j LICENSE_STATUS element
 * with one attribute per field. addElement writes the flags and the engine count with
 * String.valueOf, and the node constructor reads them back with Boolean.parseBoolean and
 * Long.parseLong. For example, true and 8 are written as "true" and "8" and come back as true and
 * 8. getStatusFromNode finds that element under a parent node, and encodeTo appends one under a
 * given root.
 */
package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

public class FMELicenseStatus implements IFMELicenseStatus, IFMEServerMessageConstants {

  private final boolean isLicensed_;
  private final String expiryDate_;
  private final long maxEngines_;
  private final boolean isLicenseExpired_;
  private final String serialNumber_;

  // XML Constants
  final static private String kXml_Element = "LICENSE_STATUS";
  final static private String kXml_IsLicensed = "islicensed";
  final static private String kXml_ExpiryDate = "expirydate";
  final static private String kXml_MaxEngines = "maxengines";
  final static private String kXml_IsLicenseExpired = "islicenseexpired";
  /**
   * Unlike the other attribute names this one is camel case, but reader and writer both use this
   * constant, so they agree.
   */
  final static private String kXml_SerialNumber = "serialNumber";


  public FMELicenseStatus(boolean isLicensed, String expiryDate, long maxEngines, boolean isLicenseExpired, String serialNumber) {
    isLicensed_ = isLicensed;
    expiryDate_ = expiryDate;
    maxEngines_ = maxEngines;
    isLicenseExpired_ = isLicenseExpired;
    serialNumber_ = serialNumber;
  }

  /**
   * The server passes the licensed number of authors too; no client reads it, so it is not sent.
   */
  public FMELicenseStatus(boolean isLicensed, String expiryDate, long maxEngines, boolean isLicenseExpired, String serialNumber, long maxAuthors) {
    // maxAuthors is dropped, so neither the object nor its encoded element carries it.
    this(isLicensed, expiryDate, maxEngines, isLicenseExpired, serialNumber);
  }

  public FMELicenseStatus (org.dom4j.Node node) {
    // parseBoolean yields true only for "true" in any letter case, so any other text gives false
    // rather than an error.
    isLicensed_ = Boolean.parseBoolean(node.valueOf( "@" + kXml_IsLicensed));
    expiryDate_  =  node.valueOf( "@" + kXml_ExpiryDate );
    // Unlike the flags, a value that is not a decimal long makes parseLong throw
    // NumberFormatException, so "8" becomes 8 but "eight" aborts construction.
    maxEngines_ = Long.parseLong(node.valueOf( "@" + kXml_MaxEngines));
    isLicenseExpired_ = Boolean.parseBoolean(node.valueOf( "@" + kXml_IsLicenseExpired));
    serialNumber_ = node.valueOf( "@" + kXml_SerialNumber );
  }

  /* (non-Javadoc)
   * @see IFMELicenseStatus#getExpiryDate()
   */
  @Override
  public String getExpiryDate() {
    return expiryDate_;
  }

  /* (non-Javadoc)
   * @see IFMELicenseStatus#isLicensed()
   */
  @Override
  public boolean isLicensed(){
    return isLicensed_;
  }

  /* (non-Javadoc)
   * @see IFMELicenseStatus#getMaximumEngines()
   */
  @Override
  public long getMaximumEngines() {
    return maxEngines_;
  }

  /* (non-Javadoc)
   * @see IFMELicenseStatus#isLicenseExpired()
   */
  @Override
  public boolean isLicenseExpired() {
    return isLicenseExpired_;
  }

  /* (non-Javadoc)
   * @see IFMELicenseStatus#getSerialNumber()
   */
  @Override
  public String getSerialNumber() {
	return serialNumber_;  
  }  
  
  /**
   * Utility method, gets a status from a node.
   * @param objectNode the node containing the status element
   * @return the status, or null if the node has no status element
   */
  public static IFMELicenseStatus getStatusFromNode(org.dom4j.Node objectNode) {
    FMELicenseStatus object = null;
    // Only a direct child is matched, and the first one wins if there are several.
    org.dom4j.Node node = objectNode.selectSingleNode( "./" + kXml_Element );
    if ( node != null ) {
      object = new FMELicenseStatus(node);
    }
    return object; 
  }

  static org.dom4j.Element addElement(IFMELicenseStatus obj, org.dom4j.Element root) {      
    org.dom4j.Element elem = root.addElement(kXml_Element);
    elem.addAttribute(kXml_IsLicensed, String.valueOf(obj.isLicensed()));
    elem.addAttribute(kXml_ExpiryDate, obj.getExpiryDate());
    elem.addAttribute(kXml_MaxEngines, String.valueOf(obj.getMaximumEngines()));
    elem.addAttribute(kXml_IsLicenseExpired, String.valueOf(obj.isLicenseExpired()));
    elem.addAttribute(kXml_SerialNumber, obj.getSerialNumber());    
    return elem;
  }


  @Override
  public void encodeTo(org.dom4j.Element root) {
    // Each call appends another LICENSE_STATUS child, and getStatusFromNode would read back only
    // the first of them.
    addElement(this,root);      
  } 
}
