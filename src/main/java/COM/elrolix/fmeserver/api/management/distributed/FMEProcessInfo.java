package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds data about a server deployment process.
 * 
 */
public class FMEProcessInfo
	implements IFMEProcessInfo, IFMEServerMessageConstants
{
	private String				name_								= null;
	private String				description_							= null;
	private FMEProcessState		state_								= null;
	private String				statusMsg_							= null;
	private FMEProcessType		type_								= null;
	private FMEEngineType		engineType_							= null;

	private static final String kXmlProcessInfo_Element				= "PROCESSINFO";
	private static final String kXmlProcessInfo_Name					= "name";
	private static final String kXmlProcessInfo_Description			= "description";
	private static final String kXmlProcessInfo_State					= "state";
	private static final String kXmlProcessInfo_StatusMsg				= "statusmsg";
	private static final String kXmlProcessInfo_Type					= "type";

	/**
	 * Get data from the IFMEProcessInfo interface.
	 */
	public FMEProcessInfo(String name,
						  String description,
						  FMEProcessState state,
						  String statusMsg,
						  FMEProcessType type)
	{
		name_ = name;
		description_ = description;
		state_ = state;
		statusMsg_ = statusMsg;
		type_ = type;
	}

	/**
	 * As above, for a process that runs an engine of the given type.
	 */
	public FMEProcessInfo(String name,
						  String description,
						  FMEProcessState state,
						  String statusMsg,
						  FMEProcessType type,
						  FMEEngineType engineType)
	{
		this(name, description, state, statusMsg, type);
		engineType_ = engineType;
	}

	/**
	 * Get data from the XML description node.
	 */
	public FMEProcessInfo(Node node)
	{
		// Missing string attributes read as empty strings. State and type must be names their
		// valueOf methods accept, otherwise construction fails with whatever those methods throw.
		name_ = node.valueOf("@" + kXmlProcessInfo_Name);
		description_ = node.valueOf("@" + kXmlProcessInfo_Description);
		state_ = FMEProcessState.valueOf(node.valueOf("@" + kXmlProcessInfo_State));
		statusMsg_ = node.valueOf("@" + kXmlProcessInfo_StatusMsg);
		type_ = FMEProcessType.valueOf(node.valueOf("@" + kXmlProcessInfo_Type));
	}

	/**
	 * @see IFMEProcessInfo#getName
	 */
	public String getName()
	{ 
		return FMEServerUtils.prettyUpString(name_); 
	}

	/**
	 * @see IFMEProcessInfo#getDescription
	 */
	public String getDescription()
	{ 
		return FMEServerUtils.prettyUpString(description_); 
	}

	/**
	 * @see IFMEProcessInfo#getState
	 */
	public FMEProcessState getState()
	{ 
		return state_; 
	}

	/**
	 * @see IFMEProcessInfo#getStatusMessage
	 */
	public String getStatusMessage()
	{ 
		return FMEServerUtils.prettyUpString(statusMsg_); 
	}

	/**
	 * @see IFMEProcessInfo#getType
	 */
	public FMEProcessType getType()
	{ 
		return type_; 
	}

	/**
	 * @return the engine type, or null when the process is no engine or the info came from XML
	 */
	public FMEEngineType getEngineType()
	{
		return engineType_;
	}

	/**
	 * Utility function to generate a process info object from a parsed
	 * process info Node.
	 */
	public static IFMEProcessInfo getProcessInfoFromNode(Node processInfoNode)
	{
		FMEProcessInfo processInfo = null;

		// Reads only the first direct PROCESSINFO child. Returns null when there is none.
		Node node = processInfoNode.selectSingleNode("./" + kXmlProcessInfo_Element);
		if (node != null)
		{
			processInfo = new FMEProcessInfo(node);
		}
		
		return processInfo;
	}

	/**
	 * Utility function to generate a process info list from a parsed
	 * process info Node.
	 */
	public static List<IFMEProcessInfo> getProcessInfosFromNode(Node processInfosNode)
	{
		List<IFMEProcessInfo> processInfos = new ArrayList<IFMEProcessInfo>();

		// One entry per direct PROCESSINFO child, in document order. Returns an empty list when
		// there is none.
		List<Node> nodes = processInfosNode.selectNodes("./" + kXmlProcessInfo_Element);
		for (Node node : nodes)
		{
			FMEProcessInfo processInfo = new FMEProcessInfo(node);
			processInfos.add(processInfo);
		}

		return processInfos;
	}

	/**
	 * Utility function to encode a process info object to a description Element
	 */
	static Element addElement(IFMEProcessInfo processInfo,
            				  Element root)
	{
		// State and type are converted with toString, so both must be non-null. The node
		// constructor parses that text back through valueOf, so the two must stay in step.
		Element elem = root.addElement(kXmlProcessInfo_Element);

		elem.addAttribute(kXmlProcessInfo_Name, processInfo.getName());
		elem.addAttribute(kXmlProcessInfo_Description, processInfo.getDescription());
		elem.addAttribute(kXmlProcessInfo_State, processInfo.getState().toString());
		elem.addAttribute(kXmlProcessInfo_StatusMsg, processInfo.getStatusMessage());
		elem.addAttribute(kXmlProcessInfo_Type, processInfo.getType().toString());

		return elem;
	}

	/**
	 * Encode this process info to a description Element.
	 * @exclude
	 */
	public void encodeTo(Element root)
	{
		FMEProcessInfo.addElement(this, root);
	}

}
