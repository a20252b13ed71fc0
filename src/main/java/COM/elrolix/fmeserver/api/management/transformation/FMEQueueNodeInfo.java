package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * A class to hold data on a queue node.
 * 
 */

public class FMEQueueNodeInfo implements IFMEQueueNodeInfo, IFMEServerMessageConstants {

	private String name_;
	private String host_;
	private int port_; 
	private boolean isActive_ = false;
	/**
	 * Stays -1 when the three-argument constructor is used and is encoded as "-1"; isActive_
	 * likewise stays false.
	 */
	private int failoverOrder_ = -1;
	
	/**
     * Constructor taking the name, host and port of the node.
     * 
     */
    public FMEQueueNodeInfo(String name, String host, int port) {
    	name_ = name;
    	host_ = host;
    	port_ = port;
    }
    
    public FMEQueueNodeInfo(String name, String host, int port, boolean isActive, int failoverOrder) {
    	name_ = name;
    	host_ = host;
    	port_ = port;
    	isActive_ = isActive;
    	failoverOrder_ = failoverOrder;
    }
    
    /**
     * XML constructor for this class.
     */
    public FMEQueueNodeInfo(Element node) {
    	name_ = node.attributeValue(kXmlNodeInfo_Name);
    	host_ = node.attributeValue(kXmlNodeInfo_Host);	
    	// The port and failoverorder attributes must be present and hold integers, or construction
    	// throws NumberFormatException.
    	port_ = Integer.valueOf(node.attributeValue(kXmlNodeInfo_Port));
    	// A missing isactive attribute, or any value other than "true" in any case, reads as
    	// false.
    	isActive_ = Boolean.valueOf(node.attributeValue(kXmlNodeInfo_IsActive));
    	failoverOrder_ = Integer.valueOf(node.attributeValue(kxmlNodeInfo_FailoverOrder));
    }
    
	public String getName() { return FMEServerUtils.prettyUpString(name_); }
	public String getHost() { return FMEServerUtils.prettyUpString(host_); }
	public int getPort() { return port_; }
	public void setPort(int port) { port_ = port; }
	public boolean getIsActive() { return isActive_; }
	public int getFailoverOrder() { return failoverOrder_; }
    

    // xml schemas 
    private static final String kXmlNodeInfo_Element = "QUEUENODEINFO";
    private static final String kXmlNodeInfo_Name = "name";
    private static final String kXmlNodeInfo_Host = "host";
    private static final String kXmlNodeInfo_Port = "port";
    private static final String kXmlNodeInfo_IsActive = "isactive";
    private static final String kxmlNodeInfo_FailoverOrder = "failoverorder";

    /**
     * Static helper method to construct an IFMEQueueNodeInfo object from a dom4j XML element.  
     * 
     * @return  IFMEQueueNodeInfo or null (if XMLElement does not represent a valid Element). 
     */
    public static IFMEQueueNodeInfo getNodeInfoFromNode(Element nodeInfoNode) {
		// Looks only at the first direct child named QUEUENODEINFO. Null means no such child; a
		// child with bad attributes throws instead.
		return Optional.ofNullable(nodeInfoNode.element(kXmlNodeInfo_Element))
			.map(FMEQueueNodeInfo::new)
			.orElse(null);
    }
    
  /**
   * Utility to generate a Java 8 list of zero or more IFMEQueueNodeInfo objects from an appropriate XML element.
   * 
   * @param  nodeInfosNode			an element representing zero or more FMEQueueNodeInfo elements.
   * 
   * @return List<IFMEQueueNodeInfo>	Java 8 list of queue info objects, empty or otherwise.
   */
    public static List<IFMEQueueNodeInfo> getNodeInfosFromNode(Element nodeInfosNode) {
		// Only direct children are matched, so a missing child gives an empty list rather than
		// null.
		return nodeInfosNode.elements(kXmlNodeInfo_Element)
			.stream()
			.map(FMEQueueNodeInfo::new)
			.collect(Collectors.toList());
	}
	
	/**
	 * These attribute names must match the ones the Element constructor reads. Name and host are
	 * written from the getters, not the raw fields.
	 */
	private static void addElement(IFMEQueueNodeInfo nodeInfo, Element root) {
		Element elem = root.addElement(kXmlNodeInfo_Element);
	    elem.addAttribute(kXmlNodeInfo_Name, nodeInfo.getName()); 
	    elem.addAttribute(kXmlNodeInfo_Host, nodeInfo.getHost());
	    elem.addAttribute(kXmlNodeInfo_Port, String.valueOf(nodeInfo.getPort()));
	    elem.addAttribute(kXmlNodeInfo_IsActive, String.valueOf(nodeInfo.getIsActive()));
	    elem.addAttribute(kxmlNodeInfo_FailoverOrder, String.valueOf(nodeInfo.getFailoverOrder()));
	}
    
	public void encodeTo(Element root) {
		addElement(this, root);
	}

}
