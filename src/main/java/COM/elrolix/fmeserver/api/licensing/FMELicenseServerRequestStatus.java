/*
 * Holds the status code and message of a license-server request and converts it to and from a
 * dom4j element named LICENSESERVER_REQUEST_STATUS, which carries the code and the message as two
 * attributes. The writer (addElement, reached through encodeTo) and the readers (the node
 * constructor, reached through getStatusFromNode) share the same attribute-name constants, so an
 * element written here can be read back.
 */
package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

public class FMELicenseServerRequestStatus implements IFMELicenseServerRequestStatus, IFMEServerMessageConstants {

  private IFMELicenseServerRequestStatus.StatusCode statusCode;  
  private String statusMsg;

  // XML Constants
  final static private String kXml_Element = "LICENSESERVER_REQUEST_STATUS";
  final static private String kXml_StatusCode   = "statuscode";
  final static private String kXml_StatusMsg = "statusmsg";

  public FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode statusCode, String statusMsg) {
    this.statusCode = statusCode;
    this.statusMsg = statusMsg;    
  }

  public FMELicenseServerRequestStatus (org.dom4j.Node node) {
    // The attribute text must match an enum constant name exactly, or Enum.valueOf throws
    // IllegalArgumentException and no object is built.
    statusCode = IFMELicenseServerRequestStatus.StatusCode.valueOf(node.valueOf( "@" + kXml_StatusCode));
    statusMsg  =  node.valueOf( "@" + kXml_StatusMsg );    
  }

  /* (non-Javadoc)
   * @see IFMELicenseServerRequestStatus#getStatusCode()
   */
  @Override
  public IFMELicenseServerRequestStatus.StatusCode getStatusCode() {
    return statusCode;
  }

  /* (non-Javadoc)
   * @see IFMELicenseServerRequestStatus#getStatusMsg()
   */
  @Override
  public String getStatusMsg() {
    return statusMsg;
  }
  
  /**
   * Utility method, gets a status from a node.
   * @param objectNode the node containing the status element
   * @return the status, or null if the node has no status element
   */
  public static IFMELicenseServerRequestStatus getStatusFromNode(org.dom4j.Node objectNode) {
    FMELicenseServerRequestStatus object = null;
    // The "./" path matches only direct children of objectNode, and if there are several,
    // selectSingleNode returns the first.
    org.dom4j.Node node = objectNode.selectSingleNode( "./" + kXml_Element );
    if ( node != null ) {
      object = new FMELicenseServerRequestStatus(node);
    }
    return object; 
  }

  static org.dom4j.Element addElement(IFMELicenseServerRequestStatus obj, org.dom4j.Element root) {      
    org.dom4j.Element elem = root.addElement(kXml_Element);
    // The status code must be non-null here, because toString is called on it.
    elem.addAttribute(kXml_StatusCode, obj.getStatusCode().toString());
    elem.addAttribute(kXml_StatusMsg, obj.getStatusMsg());    
    return elem;
  }

  @Override
  public void encodeTo(org.dom4j.Element root) {
    // Each call appends a new child to root, so encoding twice leaves two elements.
    addElement(this,root);      
  } 
}
