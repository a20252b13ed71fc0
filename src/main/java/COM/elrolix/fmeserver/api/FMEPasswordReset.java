package COM.elrolix.fmeserver.api;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * IFMEPasswordReset provides details about how the FME Server should handle password resets.
 */
public class FMEPasswordReset implements IFMEPasswordReset, IFMEServerMessageConstants {

	/**
	 * A parsed instance has these overwritten by attribute values, where a missing attribute gives
	 * "".
	 */
	private boolean			isEnabled_				= false;	// Whether the password reset feature is enabled
	private String			publicUrl_				= "";		// The URL to use in Password Reset emails
	private String 			emailSubject_			= null;		// The subject of Password Reset emails

	/**
	 * Constructor. Constructs an instance with the provided parameters.
	 * @param isEnabled Whether the password reset feature is enabled or not.
	 * @param publicUrl The URL used by clients to access the FME Server.
	 * @param emailSubject The subject to include in an Email used for Password Reset notification.
	 */
	public FMEPasswordReset(boolean isEnabled, String publicUrl, String emailSubject) {
		
		isEnabled_		= isEnabled;
		// A null URL is replaced by "", but the email subject is kept as given, null included.
		if (publicUrl != null) {
			publicUrl_ = publicUrl;
		}
		emailSubject_	= emailSubject;
	}
	
	/**
	 * Constructor. Constructs an instance based on the content of the provided Node 
	 * instance. The expected Node instance format is:
	 * 
	 *	<PASSWORDRESET emailsubject="Email Subject" isenabled="true" publicurl="http://fmeserver.example:81"/>
	 *  
	 * @param node The node from which to extract the password reset definition.
	 */
	private FMEPasswordReset(Node node) {
		
		// Only "true", in any case, enables the feature; a missing or other value gives false.
		// This constructor is reached only through getPasswordResetFromNode.
		isEnabled_		= Boolean.valueOf(node.valueOf("@isenabled")).booleanValue(); 
		publicUrl_		= node.valueOf("@publicurl");
		emailSubject_	= node.valueOf("@emailsubject");
	}
	
	/**
	 * @see org.dom4j.Element
	 */
	public static Element addElement(IFMEPasswordReset passwordReset, Element root) {
		
		Element elem = root.addElement("PASSWORDRESET");
		elem.addAttribute("isenabled", String.valueOf(passwordReset.isEnabled()));
		elem.addAttribute("publicurl", passwordReset.getPublicUrl());
		elem.addAttribute("emailsubject", passwordReset.getEmailSubject());
		
		// Done
		return elem;
	}

	/**
	 * @see org.dom4j.Element
	 */
	public static IFMEPasswordReset getPasswordResetFromNode(Node taskNode) {
		
		FMEPasswordReset passwordReset = null;
		
		// Only the first PASSWORDRESET child is used; null is returned when there is none.
		Node node = taskNode.selectSingleNode("./PASSWORDRESET");
		if(node != null) {
			passwordReset = new FMEPasswordReset(node);
		}
		
		// Done
		return passwordReset;										
	}

	/**
	 * Method to get a flag indicating whether the password reset feature is enabled or not
	 * @return true if the password reset feature is enabled on the FME Server instance.
	 */
	@Override
	public boolean isEnabled() {
		
		return isEnabled_;
	}
	
	/**
	 * Method to get the URL that the FME Server uses to advertise its public web presence.
	 * @return A string representing the URL used to advertise the FME Server as a web service.
	 */
	@Override
	public String getPublicUrl() {
		
		return publicUrl_;
	}
	
	/**
	 * Method to get a the email subject to use for the email notification
	 * @return a string containing the email subject to use for the email notification
	 */
	@Override
	public String getEmailSubject() {
		
		return emailSubject_;
	}

	/**
	 * @see org.dom4j.Element
	 */
	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}

	/**
	 * Method to set a flag indicating whether the password reset feature is enabled or not
	 * @param isEnabled true if the password reset feature is enabled on the FME Server instance.
	 */
	public void setEnabled(boolean isEnabled) {
		
		this.isEnabled_ = isEnabled;
	}
	
	/**
	 * Method to set the URL that the FME Server uses to advertise its public web presence.
	 * @param publicUrl A string representing the URL used to advertise the FME Server as a web service.
	 */
	public void setPublicUrl(String publicUrl) {
		
		// Unlike the constructor, this setter stores null as given.
		this.publicUrl_ = publicUrl;
	}
	
	/**
	 * Method to set a the email subject to use for the email notification
	 * @param emailSubject a string containing the email subject to use for the email notification
	 */
	public void setEmailSubject(String emailSubject) {
		this.emailSubject_ = emailSubject;
	}
}
