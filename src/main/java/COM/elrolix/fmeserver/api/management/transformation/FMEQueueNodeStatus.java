package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * FMEServer job queue node status message.
 */
public class FMEQueueNodeStatus implements IFMEQueueNodeStatus, IFMEServerMessageConstants
{
	// public constructors

	/**
	 * Constructor.
	 * @param isSuccess indicates whether the operation is successful or not
	 * @param statusMsg an optional message describing the status/error message
	 */
	public FMEQueueNodeStatus(boolean isSuccess, String statusMsg)
	{
	  // statusMsg may be null because the message is optional.
	  isSuccess_ = isSuccess;
      statusMsg_ = statusMsg;
	}

	/**
	 * Constructor.  
	 * @param node a node that contains the status response from a FMEServer queue node operation
	 */
	public FMEQueueNodeStatus(Node node)
	{
	  // A missing or unrecognised issuccess attribute decodes as false, so a malformed reply reads
	  // as failure. A missing statusmsg reads as an empty string, not null.
	  isSuccess_ = Boolean.valueOf(node.valueOf("@" + kXml_IsSuccess));
	  statusMsg_ = node.valueOf("@" + kXml_StatusMsg);
	}

	// public methods
	
	/**
	 * Is the request successful.
	 * 
	 * @return true if the request is successful, false otherwise
	 */
	public boolean isSuccess()
	{
	  return isSuccess_;
	}
	
	/**
	 * Get a message status description from the server
	 * 
	 * @return A message status description from the server
	 */
	public String getStatusMsg()
	{
	  return statusMsg_;
	}
	
	/**
	 * Gets a queue node status object from a dom4j node object 
	 * @param objectNode the parent node containing the queue node status element
	 * @return a queue node status object
	 */
	public static IFMEQueueNodeStatus getStatusFromNode(Node objectNode)
	{
		// Null when no direct QUEUENODE_STATUS child exists, so callers must check before calling
		// isSuccess.
		FMEQueueNodeStatus object = null;
		
		Node node = objectNode.selectSingleNode("./" + kXml_Element);
		if (node != null)
		{
			object = new FMEQueueNodeStatus(node);
		}
		return object;
	}

	// package methods

	/**
	 * Encode this queue node status into a dom4j object using a node.
	 *
	 * @param obj the object to encode
	 * @param root the node to use as a base for formulating the XML output
	 * 
	 * @return a dom4j element
	 */
	static Element addElement(IFMEQueueNodeStatus obj, Element root)
	{
	  Element elem = root.addElement(kXml_Element);
	  
	  // Set the fields in the queue node status element
	  elem.addAttribute(kXml_IsSuccess, String.valueOf(obj.isSuccess()));
	  // The message goes to addAttribute as is, without String.valueOf, so a null message is not
	  // turned into the text "null".
	  elem.addAttribute(kXml_StatusMsg, obj.getStatusMsg());
	  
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
	private boolean isSuccess_;
        private String statusMsg_;
        
        private static final String kXml_Element = "QUEUENODE_STATUS";
        private static final String kXml_IsSuccess = "issuccess";
        private static final String kXml_StatusMsg = "statusmsg";
}
