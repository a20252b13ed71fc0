package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 
 * Represents the outcome of a subscription together with a status message.
 *
 */
public class FMESubscriptionStatus implements IFMESubscriptionStatus, IFMEServerMessageConstants 
{

	private boolean isSuccess_;
	private String statusMsg_;
	private Type type_;
	/**
	 * Reader and writer share these names, so renaming one keeps parsing and encoding in step.
	 */
	private static final String kXml_Element = "SUBSCRIPTION_STATUS";
	private static final String kXml_IsSuccess = "issuccess";
	private static final String kXml_StatusMsg = "statusmsg";
	private static final String kXml_Type = "type";
	
	/**
	 * The constructor
	 * @param isSuccess Whether the subscription was successful
	 * @param statusMsg The subscription status message
	 */
	public FMESubscriptionStatus(boolean isSuccess, String statusMsg)
	{
		this(isSuccess ? Type.Valid : Type.Invalid, statusMsg);
	}

	public FMESubscriptionStatus(Type type)
	{
		this(type, null);
	}

	public FMESubscriptionStatus(Type type, String statusMsg)
	{
		type_ = type;
		isSuccess_ = type == Type.Valid;
		statusMsg_ = statusMsg;
	}

	public FMESubscriptionStatus(Node node)
	{
        // A missing or non-"true" issuccess attribute reads as false; a missing statusmsg reads as
        // an empty string.
        isSuccess_ = Boolean.valueOf(node.valueOf("@" + kXml_IsSuccess));
        statusMsg_ = node.valueOf("@" + kXml_StatusMsg);
        String type = node.valueOf("@" + kXml_Type);
        type_ = type.isEmpty() ? (isSuccess_ ? Type.Valid : Type.Invalid) : Type.valueOf(type);
	}
	
	public boolean isSuccess() 
	{
		return isSuccess_;
	}
	
	public String getStatusMsg() 
	{
		return statusMsg_;
	}

	@Override
	public Type type()
	{
		return type_;
	}

	/*
     * This method looks for SUBSCRIPTION_STATUS node under the supplied node
     * and returns a IFMESubscriptionStatus object built from it.
     * The Objects built from this data can be used to manage notifications for the FME Server.
     */
    public static IFMESubscriptionStatus getStatusFromNode(Node objectNode) {
    	FMESubscriptionStatus object = null;
		// Only the first direct SUBSCRIPTION_STATUS child is used; returns null when there is
		// none.
		Node node = objectNode.selectSingleNode("./" + kXml_Element);
		if (node != null) {
			object = new FMESubscriptionStatus(node);
		}
		return object;
	}
	
	/*
	 * Adds a SUBSCRIPTION_STATUS element under the supplied element root
	 * describing the status specified by the obj object.
	 */
	static Element addElement(IFMESubscriptionStatus obj, Element root) 
	{
		Element elem = root.addElement(kXml_Element);
    	elem.addAttribute(kXml_IsSuccess, String.valueOf(obj.isSuccess()));
    	elem.addAttribute(kXml_StatusMsg, obj.getStatusMsg());    	  	
    	elem.addAttribute(kXml_Type, obj.type().toString());
        
        return elem;
	}
	
	public void encodeTo(Element root) 
	{
        addElement(this, root);
    }
}
