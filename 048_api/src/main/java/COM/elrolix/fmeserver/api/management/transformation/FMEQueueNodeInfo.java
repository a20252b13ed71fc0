package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * FMEServer queue node information.
 */
public class FMEQueueNodeInfo implements IFMEQueueNodeInfo, IFMEServerMessageConstants
{
	// public constructors

	/**
	 * Constructor.
	 * @param name name of the queue node to contact 
	 * @param host host of the queue node to contact 
	 * @param port port of the queue node to contact 
	 */
	public FMEQueueNodeInfo(String name, String host, int port)
	{
	  // This form leaves isActive false and failoverOrder at -1, and encoding writes those
	  // defaults as "false" and "-1".
	  name_ = name;
	  host_ = host;
	  port_ = port;
	}

	/**
	 * Constructor.
	 * @param name name of the queue node to contact 
	 * @param host host of the queue node to contact 
	 * @param port port of the queue node to contact
	 * @param isActive flag for whether the queue node is active or not
	 * @param failoverOrder this is the order of the queue node in the failover list of queues 
	 */
	public FMEQueueNodeInfo(String name, String host, int port, boolean isActive, int failoverOrder)
	{
	  name_ = name;
	  host_ = host;
	  port_ = port;
	  isActive_ = isActive;
	  failoverOrder_ = failoverOrder;
	}

	/**
	 * Constructor.  
	 * @param node a node that contains the basic queue node information
	 */
	public FMEQueueNodeInfo(Node node)
	{
	  // Port and failover order go through Integer.valueOf, so a missing or non-numeric attribute
	  // throws NumberFormatException. isactive is false unless it reads "true" in any letter case.
	  name_ = node.valueOf("@" + kXmlNodeInfo_Name);
	  host_ = node.valueOf("@" + kXmlNodeInfo_Host);
	  port_ = Integer.valueOf(node.valueOf("@" + kXmlNodeInfo_Port));
	  isActive_ = Boolean.valueOf(node.valueOf("@" + kXmlNodeInfo_IsActive));
	  failoverOrder_ = Integer.valueOf(node.valueOf("@" + kxmlNodeInfo_FailoverOrder));
	}

	// public methods

	/**
	 * Get name of the queue node to contact 
	 * 
	 * @return name of the queue node to contact 
	 */
	public String getName()
	{
	  // Name and host are returned through FMEServerUtils.prettyUpString, so encoding writes that
	  // form, not the raw field.
	  return FMEServerUtils.prettyUpString(name_);
	}
	
	
	/**
	 * Get host of the queue node to contact 
	 * 
	 * @return host of the queue node to contact 
	 */
	public String getHost()
	{
	  return FMEServerUtils.prettyUpString(host_);
	}
	
	/**
	 * Get port of the queue node to contact 
	 * 
	 * @return port of the queue node to contact 
	 */
	public int getPort()
	{
	  return port_;
	}
	
	/**
	 * Gets flag for whether the queue node is active or not
	 * @return flag for whether the queue node is active or not
	 */
	public boolean getIsActive()
	{
	  return isActive_;
	}

	/**
	 * Gets order of the queue node in the failover list of queues
	 * @return order of the queue node in the failover list of queues
	 */
	public int getFailoverOrder()
	{
	  return failoverOrder_;
	}
	
	/**
	 * Gets a queue node information object from dom4j node object 
	 * @param nodeInfoNode a queue node node
	 * @return a queue node information object
	 */
	public static IFMEQueueNodeInfo getNodeInfoFromNode(Node nodeInfoNode)
	{
		// Null when no direct QUEUENODEINFO child exists. Only the first match is used.
		FMEQueueNodeInfo nodeInfo = null;
		Node node = nodeInfoNode.selectSingleNode("./" + kXmlNodeInfo_Element);
		if (node != null)
		{
		  nodeInfo = new FMEQueueNodeInfo(node);
		}
		return nodeInfo;
	}

	/**
	 * Gets a list of queue node information objects from dom4j node object 
	 * @param nodeInfosNode a list of queue node node 
	 * @return a list of queue node information objects from dom4j node object
	 */
	public static List<IFMEQueueNodeInfo> getNodeInfosFromNode(Node nodeInfosNode)
	{
		// Empty when no child matches. The list follows the document order of the children.
		List <IFMEQueueNodeInfo>nodeInfos = new ArrayList<IFMEQueueNodeInfo>();
		
		// Add each node in the list to the list of return values
		List <Node> nodes = nodeInfosNode.selectNodes("./" + kXmlNodeInfo_Element);
		for (Node node : nodes)
		{
		  FMEQueueNodeInfo nodeInfo = new FMEQueueNodeInfo(node);
		  nodeInfos.add(nodeInfo);
		}		
		return nodeInfos;
	}
	
	// package methods

	/**
	 * Encode this information queue node information container into a dom4j object using a node.
	 *
	 * @param nodeInfo the object to encode
	 * @param root the node to use as a base for formulating the XML output
	 * 
	 * @return a dom4j element
	 */
	static Element addElement(IFMEQueueNodeInfo nodeInfo, Element root)
	{
	  // These attribute names must stay equal to those read by the Node constructor, or decoding
	  // fails on port and failover order.
	  Element elem = root.addElement(kXmlNodeInfo_Element);
	  
	  // Set the fields in the queue node info element
	  elem.addAttribute(kXmlNodeInfo_Name, nodeInfo.getName());
	  elem.addAttribute(kXmlNodeInfo_Host, nodeInfo.getHost());
	  elem.addAttribute(kXmlNodeInfo_Port, String.valueOf(nodeInfo.getPort()));
	  elem.addAttribute(kXmlNodeInfo_IsActive, String.valueOf(nodeInfo.getIsActive()));
	  elem.addAttribute(kxmlNodeInfo_FailoverOrder, String.valueOf(nodeInfo.getFailoverOrder()));
	  
	  return elem;
	}

	/**
	 * Encode this information into a dom4j object using a node.
	 * 
	 * @param root the node to use as a base for formulating the XML output
	 */
	public void encodeTo(Element root)
	{
		addElement(this, root);
	}

	// private fields
	private String name_;
	private String host_;
        private int port_;
        /**
         * These defaults matter only for the three-argument constructor; the other constructors
         * overwrite them.
         */
        private boolean isActive_ = false;
        private int failoverOrder_ = -1;
        
        private static final String kXmlNodeInfo_Element = "QUEUENODEINFO";
        private static final String kXmlNodeInfo_Name = "name";
        private static final String kXmlNodeInfo_Host = "host";
        private static final String kXmlNodeInfo_Port = "port";
        private static final String kXmlNodeInfo_IsActive = "isactive";
        private static final String kxmlNodeInfo_FailoverOrder = "failoverorder";
}
