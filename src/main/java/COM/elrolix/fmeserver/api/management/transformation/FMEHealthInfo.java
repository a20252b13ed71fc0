package COM.elrolix.fmeserver.api.management.transformation;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Health info for a FME Server instance
 */
public class FMEHealthInfo implements IFMEHealthInfo
{
	//public constructors
	
	/**
	 * Constructor.
	 * 
	 * @param isHealthy indicate whether FME Server is healthy enough
	 * @param status the status of the health of FME Server
	 */
	public FMEHealthInfo(boolean isHealthy, String status)
	{
		isHealthy_ = isHealthy;
		status_ = status;
	}
	
	// private constructors
	
	/**
	 * Constructor.
	 * 
	 * @param node dom4j node containing the health info element
	 */
	private FMEHealthInfo(Node node)
	{
		// Only decodeFrom builds an instance from XML. A missing or unrecognised ishealthy
		// attribute decodes as false, that is, unhealthy.
		isHealthy_ = Boolean.valueOf(node.valueOf("@" + kXml_IsHealthy_));
		status_ = node.valueOf("@" + kXml_Status_);
	}
	
	// public methods

    /** Whether the health info are good or not
     *  
     * @return true if the health info is good
     * */
	public boolean isHealthy()
	{
		return isHealthy_;
	}

    /** Status of FME Server health
     *  
     * @return the status of FME Server health
     * */
	public String getStatus()
	{
		// Returned as stored, without the prettyUpString pass used by the node info classes.
		return status_;
	}

	/**
	 * Encode this health continer into a dom4j document.
	 * 
	 * @param root the node to use as a base for formulating the XML output
	 */
	public void encodeTo(Element root)
	{
		addElement(this, root);
	}

	// public static methods

	/**
	 * Encode the health info into a dom4j document.
	 * 
	 * @param healthInfo the health info to encode
	 * @param root the node to use as a base for formulating the XML output
	 * 
	 * @return the sub-element of the root
	 */
	public static Element addElement(IFMEHealthInfo healthInfo, Element root)
	{
		Element elem = root.addElement(kXml_Element_);

		// Set the fields in the health info element
		elem.addAttribute(kXml_IsHealthy_, String.valueOf(healthInfo.isHealthy()));
		elem.addAttribute(kXml_Status_, healthInfo.getStatus());

		return elem;
	}

	/**
	 * Decode and create a <code>IFMEHealthInfo</code> object off the node passed in
	 * 
	 * @param healthInfoNode the parent node to decode the health info off of
	 * @return the IFMEHealthInfo object
	 */
	public static IFMEHealthInfo decodeFrom(Node healthInfoNode)
	{
		IFMEHealthInfo healthInfo = null;
		
		// The health info
		Node node = healthInfoNode.selectSingleNode("./" + kXml_Element_);
		// Only a direct HEALTHINFO child is looked at. The result is null when it is absent, so
		// callers must check before use.
		if (node != null)
		{
			healthInfo = new FMEHealthInfo(node);
		}

		return healthInfo;
	}
	
	// private fields 
	
	private boolean isHealthy_;
	private String status_;
	
	// XML tags

	private static final String kXml_Element_ = "HEALTHINFO";

	/**
	 * These lowercase names must match between addElement and the Node constructor.
	 */
	private static final String kXml_IsHealthy_ = "ishealthy";
	private static final String kXml_Status_ = "status";
	

}
