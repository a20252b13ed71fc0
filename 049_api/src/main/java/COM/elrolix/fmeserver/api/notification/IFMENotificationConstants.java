package COM.elrolix.fmeserver.api.notification;

/**
 * Constant string definitions as it applies to the Notification package. Classes that need
 * these keys or other constant values can implement this interface to access them directly.
 */
public interface IFMENotificationConstants {
	/** Notification Definition Keys */	
	// Attributes for subscriber schema rep
	String kPropFMESubscriberSchema = "FMESUBSCRIBERSCHEMA";
	/**
	 * These are compile-time constants copied into each class that uses them. After changing a
	 * value, recompile all users, or they keep the old text.
	 */
	String kPropFMESubscriberData = "FMESUBSCRIBERDATA";
	
	// Attributes for quant schema generation from parser
	String kGUIAttrLabel = "gui_label";
	String kGUIAttrType = "gui_type";
	String kGUIAttrConfig = "gui_config";
	String kGUIAttrFlags = "gui_flags";
	String kGUIAttrMinValue = "gui_minvalue";
	String kGUIAttrUnits = "gui_units";
	/**
	 * This is the one name in this group without the "gui_" prefix.
	 */
	String kGUIAttrGlobalID = "fme_global_id";
	
	// Attribute for mapping
	String kGUIAttrParam = "gui_param";
	
	// Flag Values
	String kGUIFlagOptional = "OPTIONAL";
	String kGUIParamLiteral = "LITERAL";
	
	// Parameter Specific Publishing Definitions
	String kPropFMEPubParamData = "FMEPUBPARAMDATA";
	String kPropFMETMDirectives = "FMETMDIRECTIVES";
	String kPropFMEDirectives = "FMEDIRECTIVES";
	String kGUIAttr_PubParam = "PUB_PARAMS";
	String kGUIAttr_TMDirectives = "TM_DIRECTIVES";
	String kGUIAttr_Workspace = "WORKSPACE";
	String kGUIAttr_Repository = "REPOSITORY";
	/**
	 * Unlike the other values here this one is lower case, and String.equals comparisons against
	 * it are case-sensitive.
	 */
	String kSubscriberType_Workspace = "workspace";
	
	/** Email Subscriber Definition Keys */
	String kPropEmailTo = "EMAIL_TO";
	String kPropEmailCc = "EMAIL_CC";
	String kPropEmailBcc = "EMAIL_BCC";
	String kPropEmailSubject = "EMAIL_SUBJECT";
	String kPropEmailContentType = "EMAIL_CONTENT_TYPE";
	String kPropEmailTemplate = "EMAIL_TEMPLATE";
	/**
	 * These dotted lower-case keys are separate strings from the EMAIL_CC and EMAIL_BCC property
	 * names above.
	 */
	String kKeyEmailCc = "email.cc";
	String kKeyEmailBcc = "email.bcc";
	
	/** Subscription Error Policy Definition Keys */
	String kPropDescription = "DESCRIPTION";
	/**
	 * A single hyphen, not a property name like the other entries in this group.
	 */
	String kPropertySeparator = "-";
	String kRetryPolicyType = "RETRY_POLICY_TYPE";
	String kRetryPolicyMaxAttempts = "RETRY_POLICY_MAX_ATTEMPTS";
	String kRetryPolicyWaitDuration = "RETRY_POLICY_WAIT_DURATION";
	String kRetryPolicyMaxWaitDuration = "RETRY_POLICY_MAX_WAIT_DURATION";
	String kRetryPolicyBackoffMultiplier = "RETRY_POLICY_BACKOFF_MULT";
	String kRetryPolicyRandomizationFactor = "RETRY_POLICY_RANDOM_FACTOR";
	String kRetryPolicyStartTime = "RETRY_POLICY_START_TIME";
	String kPropRetryPolicy = "RETRY_POLICY_CATEGORY";
}
