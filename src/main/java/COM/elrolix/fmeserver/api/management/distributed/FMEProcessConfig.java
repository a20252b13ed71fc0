package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds data describing a FMEServer process configuration.
 * 
 */
public class FMEProcessConfig
	implements IFMEProcessConfig, IFMEServerMessageConstants
{
	/**
	 * Fields stay null until set by a constructor or setter. Parsing leaves the two param objects
	 * null when their child elements are absent.
	 */
	private String					name_					= null;
	private String					description_				= null;
	private FMEProcessType			type_					= null;
	private IFMEProcessExecParams	execParams_			= null;
	private IFMEProcessMonitorParams monitoringParams_		= null;

	private static final String kXmlProcessConfig_Element	= "PROCESSCONFIG";
	private static final String kXmlProcessConfig_Name		= "name";
	private static final String kXmlProcessConfig_Description	= "description";
	private static final String kXmlProcessConfig_Type		= "type";

	/**
	 * Get data from the IFMEProcess interface.
	 */
	public FMEProcessConfig(String name,
                            String description,
                            FMEProcessType type,
                            IFMEProcessExecParams execParams,
                            IFMEProcessMonitorParams monitoringParams)
	{
		name_ = name;
		description_ = description;
		type_ = type;
		execParams_ = execParams;
		monitoringParams_ = monitoringParams;
	}

	/**
	 * Get data from the XML description node.
	 */
	public FMEProcessConfig(Node node)
	{
		// A missing name or description attribute reads as an empty string, not null, because
		// dom4j valueOf returns the string value of an empty selection.
		name_ = node.valueOf("@" + kXmlProcessConfig_Name);
		description_ = node.valueOf("@" + kXmlProcessConfig_Description);
		// The type attribute must hold text that FMEProcessType.valueOf accepts. Whatever it
		// throws for a missing or unknown value is not caught here.
		type_ = FMEProcessType.valueOf(node.valueOf("@" + kXmlProcessConfig_Type));

		// Both stay null when the node has no matching child element. Set them again before
		// encoding with addElement.
		execParams_ = FMEProcessExecParams.getProcessExecParamsFromNode(node);
		monitoringParams_ = FMEProcessMonitorParams.getProcessMonitorParamsFromNode(node);
	}

	/**
	 * @see IFMEProcessConfig#getName
	 */
	public String getName()
	{
		return FMEServerUtils.prettyUpString(name_);
	}

	/**
	 * @see IFMEProcessConfig#getDescription
	 */
	public String getDescription()
	{
		return FMEServerUtils.prettyUpString(description_); 
	}

	/**
	 * @see IFMEProcessConfig#getType
	 */
	public FMEProcessType getType()
	{
		return type_;
	}

	/**
	 * @see IFMEProcessConfig#getExecParams
	 */
	public IFMEProcessExecParams getExecParams()
	{
		return execParams_;
	}

	/**
	 * @see IFMEProcessConfig#getMonitoringParams
	 */
	public IFMEProcessMonitorParams getMonitoringParams()
	{
		return monitoringParams_;
	}

	/**
	 * @see IFMEProcessConfig#setName
	 */
	public void setName(String name)
	{
		name_ = name;
	}

	/**
	 * @see IFMEProcessConfig#setDescription
	 */
	public void setDescription(String description)
	{
		description_ = description;
	}

	/**
	 * Utility function to generate a process config object from a parsed
	 * process config Node.
	 */
	public static IFMEProcessConfig getProcessConfigFromNode(Node processConfigNode)
	{
		FMEProcessConfig processConfig = null;

		// Only the first direct PROCESSCONFIG child is read, not deeper descendants. Returns null
		// when there is none, so callers must check.
		Node node = processConfigNode.selectSingleNode("./" + kXmlProcessConfig_Element);
		if (node != null)
		{
			processConfig = new FMEProcessConfig(node);
		}

		return processConfig;
	}

	/**
	 * Utility function to generate a process configs list from a parsed
	 * process configs Node.
	 */
	public static List<IFMEProcessConfig> getProcessConfigsFromNode(Node processConfigsNode)
	{
		List<IFMEProcessConfig> processConfigs = new ArrayList<IFMEProcessConfig>();

		// Each direct PROCESSCONFIG child becomes one entry, in document order. No match gives an
		// empty list, never null.
		List<Node> nodes = processConfigsNode.selectNodes("./" + kXmlProcessConfig_Element);
		for (Node node : nodes)
		{
			FMEProcessConfig processConfig = new FMEProcessConfig(node);
			processConfigs.add(processConfig);
		}

		return processConfigs;
	}

	/**
	 * Utility function to encode a process config object to a description Element
	 */
	static Element addElement(IFMEProcessConfig processConfig,
            				  Element root)
	{
		// Type, exec params and monitoring params are all dereferenced while encoding, so they
		// must be non-null. Name and description are written as the getters return them, not as
		// the raw fields.
		Element elem = root.addElement(kXmlProcessConfig_Element);

		elem.addAttribute(kXmlProcessConfig_Name, processConfig.getName());
		elem.addAttribute(kXmlProcessConfig_Description, processConfig.getDescription());
		elem.addAttribute(kXmlProcessConfig_Type, processConfig.getType().toString());

		FMEProcessExecParams.addElement(processConfig.getExecParams(), elem);
		FMEProcessMonitorParams.addElement(processConfig.getMonitoringParams(), elem);

		return elem;
	}

	/**
	 * Encode this process config to a description Element.
	 * @exclude
	 */
	public void encodeTo(Element root)
	{
		FMEProcessConfig.addElement(this, root);
	}

}
