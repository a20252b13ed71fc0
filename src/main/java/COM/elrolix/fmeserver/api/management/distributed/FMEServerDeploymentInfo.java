package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds data about a server deployment information.
 * 
 */
public class FMEServerDeploymentInfo
	implements IFMEServerDeploymentInfo, IFMEServerMessageConstants
{
	private String					name_								= null;
	private String					description_							= null;

	private static final String kXmlDeploymentInfo_Element			= "DEPLOYMENTINFO";
	private static final String kXmlDeploymentInfo_Name				= "name";
	private static final String kXmlDeploymentInfo_Description		= "description";

	/**
	 * Get data from the IFMEServerDeploymentInfo interface.
	 */
	public FMEServerDeploymentInfo(String name,
                        		   String description)
	{
		name_ = name;
		description_ = description;
	}

	/**
	 * Get data from the XML description node.
	 */
	public FMEServerDeploymentInfo(Node node)
	{
		// A missing attribute reads as an empty string, not null.
		name_ = node.valueOf("@" + kXmlDeploymentInfo_Name);
		description_ = node.valueOf("@" + kXmlDeploymentInfo_Description);
	}

	/**
	 * @see IFMEServerDeploymentInfo#getName
	 */
	public String getName()
	{ 
		return FMEServerUtils.prettyUpString(name_); 
	}

	/**
	 * @see IFMEServerDeploymentInfo#getDescription
	 */
	public String getDescription()
	{ 
		return FMEServerUtils.prettyUpString(description_); 
	}

	/**
	 * Utility function to generate a deployment info object from a parsed
	 * deployment info Node.
	 */
	public static IFMEServerDeploymentInfo getDeploymentInfoFromNode(Node deploymentInfoNode)
	{
		FMEServerDeploymentInfo deploymentInfo = null;

		// Only the first direct DEPLOYMENTINFO child is read. Returns null when there is none.
		Node node = deploymentInfoNode.selectSingleNode("./" + kXmlDeploymentInfo_Element);
		if (node != null)
		{
			deploymentInfo = new FMEServerDeploymentInfo(node);
		}
		
		return deploymentInfo;
	}

	/**
	 * Utility function to encode a deployment info object to a description Element
	 */
	static Element addElement(IFMEServerDeploymentInfo deploymentInfo,
            				  Element root)
	{
		// Writes the getter results, so the stored text is whatever prettyUpString returns, not
		// the raw fields.
		Element elem = root.addElement(kXmlDeploymentInfo_Element);

		elem.addAttribute(kXmlDeploymentInfo_Name, deploymentInfo.getName());
		elem.addAttribute(kXmlDeploymentInfo_Description, deploymentInfo.getDescription());

		return elem;
	}

	/**
	 * Encode this deployment info to a description Element.
	 * @exclude
	 */
	public void encodeTo(Element root)
	{
		FMEServerDeploymentInfo.addElement(this, root);
	}

}
