package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The {@link FMEServiceSummary} class provides a basic implementation of
 * the {@link IFMEServiceSummary} interface.
 *
 * @see    FMEServerManager
 */
public class FMEServiceSummary
	implements IFMEServiceSummary, IFMEServerMessageConstants
{
	private String name_;
	private String displayName_;

	public FMEServiceSummary(
	  String name,
	  String displayName)
	{
		name_ = name;
		displayName_ = displayName;
	}

	/**
	 * A missing attribute becomes an empty string, not null.
	 */
	public FMEServiceSummary(Node node)
	{
		name_ = node.valueOf("@name");
		displayName_ = node.valueOf("@display_name");
	}

	public String getName()
	{
		return FMEServerUtils.prettyUpString(name_);
	}

	public String getDisplayName()
	{
		return FMEServerUtils.prettyUpString(displayName_);
	}

	/**
	 * Returns an empty list when there are no SERVICE_SUMMARY children.
	 */
	public static List<IFMEServiceSummary> getServiceSummariesFromNode(Node servicesNode) 
	{
		ArrayList<IFMEServiceSummary> service = new ArrayList<IFMEServiceSummary>();
		List<Node> nodes = servicesNode.selectNodes("./SERVICE_SUMMARY");
		for (Node node: nodes)
		{
			FMEServiceSummary item = new FMEServiceSummary(node);
			service.add(item);
		}

		return service;
	}

	/**
	 * Attribute names match those read by the node constructor, so an encoded summary can be read
	 * back.
	 */
	static Element addElement(IFMEServiceSummary service, Element root)
	{
		Element elem = root.addElement("SERVICE_SUMMARY");
		elem.addAttribute("name", service.getName());
		elem.addAttribute("display_name", service.getDisplayName());
		return elem;
	}

	/**
	  * Appends a DOM representation of this object to a DOM tree.
	  *
	  * @param root branch of the DOM tree to append this object to
	  */
	public void encodeTo(Element root) {
		FMEServiceSummary.addElement(this, root);
	}

}
