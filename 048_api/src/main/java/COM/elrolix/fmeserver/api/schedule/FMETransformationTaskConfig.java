package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Task configuration that carries a transformation request
 *
 */
public class FMETransformationTaskConfig extends FMETaskConfig implements IFMETransformationTaskConfig, IFMEServerMessageConstants
{
	private IFMETransformationRequest transformationRequest_ = null;
		
	/**
	 * Constructor
	 * 
	 * @param category category name of the task
	 * @param name name of the task
	 * @param description a description of the task
	 * @param transformationRequest A FMETransformationRequest object.
	 */
	public FMETransformationTaskConfig(String category, String name, String description, IFMETransformationRequest transformationRequest)
	{
		super(category, name, description);
		transformationRequest_ = transformationRequest;
	}
	
	/**
	 * Constructor
	 * @param xFormTaskConfigNode The xml node for the TRANSFORMATIONTASKCONFIG element.
	 */
	public FMETransformationTaskConfig(Node xFormTaskConfigNode)
	{
		super(xFormTaskConfigNode);
		
		// <TRANSFORMATION_REQUEST>
		Node xFormRequestNode = xFormTaskConfigNode.selectSingleNode("./TRANSFORMATION_REQUEST");  //$NON-NLS-1$
		if(xFormRequestNode != null)
		{
				// When the element is absent, the request stays null and getTransformationRequest
				// returns null.
				transformationRequest_ = new FMETransformationRequest(xFormRequestNode, true);
		}		
	}
	
	@Override
	public IFMETransformationRequest getTransformationRequest()
	{
		return transformationRequest_;
	}
	
	static Element addElement(IFMETransformationTaskConfig transformationTaskConfig, Element root)
	{
		Element elem = root.addElement("TRANSFORMATIONTASKCONFIG");
		
		// Values pass through the getters, so prettyUpString output is what gets stored.
		elem.addAttribute("category", transformationTaskConfig.getCategory());
		elem.addAttribute("name", transformationTaskConfig.getName());
		elem.addAttribute("description", transformationTaskConfig.getDescription());
		
		// Append transformation request properties
		FMETransformationRequest.addElement(transformationTaskConfig.getTransformationRequest(), elem);
		
		return elem;
	}
	
	public static IFMETransformationTaskConfig getTransformationTaskConfigFromNode(Node transformationTaskConfigNode)
	{
		FMETransformationTaskConfig transformationTaskConfig = null;
		
		// Takes the parent element and returns null when it has no TRANSFORMATIONTASKCONFIG child.
		Node node = transformationTaskConfigNode.selectSingleNode("./TRANSFORMATIONTASKCONFIG");  //$NON-NLS-1$
		if (node != null)
		{
			transformationTaskConfig = new FMETransformationTaskConfig(node);
		}
		
		return transformationTaskConfig;
	}
}
