package COM.elrolix.fmeserver.api.notification;

/**
 * Constants only; implementing this interface brings them into scope unqualified. The values are
 * keys matched as exact strings, so changing one changes what is found.
 */
public interface IFMENotificationConstants 
{
    /**
     * List of Property that we use to understand a FMESubscriber Definition.
     * The FMESUBSCRIBERSCHEMA property defines the schema of the subscriber
     * (the actual resource subscriber). 
     * The FMESUBSCRIBERDATA property holds the data of this resource subscriber.
     */
    public static final String kPropFMESubscriberSchema = "FMESUBSCRIBERSCHEMA";
    public static final String kPropFMESubscriberData = "FMESUBSCRIBERDATA";
    
    /**
     * These are the GUI Params, found in the FMESUBSCRIBERSCHEMA properties.
     */
    public static final String kGUIAttrLabel = "gui_label";
    public static final String kGUIAttrType = "gui_type";
    public static final String kGUIAttrConfig = "gui_config";
    /**
     * The flags value can carry more than one flag, so OPTIONAL is checked as a part of it rather
     * than by equality.
     */
    public static final String kGUIAttrFlags = "gui_flags";
    public static final String kGUIAttrHint = "gui_hint";
    public static final String kGUIAttrParent = "gui_parent";
    public static final String kGUIAttrMinValue = "gui_minvalue";
    public static final String kGUIAttrUnits = "gui_units";
    /**
     * Unlike the other parameter keys here, this one has no gui_ prefix.
     */
    public static final String kGUIAttrGlobalID = "fme_global_id";
    
	/**
	 * The GUI flag of a parameter that isn't required to be entered by the user.
	 * Will match against a part of kGUIAttrFlags.
	 */
    public static final String kGUIFlagOptional = "OPTIONAL";
	
	/**
	 * A macro that points to the real directory holding notifications.
	 * When setting a property that points to a file in this location,
	 * use this Macro (eg: $(FME_SUBSCRIPTION_DIR)/templates/email.fmhtml).
	 */
    public static final String kMacroFMESubscriptionDir = "$(FME_SUBSCRIPTION_DIR)";
    
    /**
     * GUI type for a file upload parameter.
     */
    public static final String kGUIAttrType_FileUpload = "FILE_UPLOAD";
    
    /**
     * GUI type for a parameter that accepts either a file or a url.
     */
    public static final String kGUIAttrType_FileOrUrl = "FILE_OR_URL";
    
    /***
     * Property Key that stores workspace subscriber published parameters.
     */
    public static final String kPropFMEPubParamData = "FMEPUBPARAMDATA";
    
    /***
     * Property Key that stores TM directives.
     */
    public static final String kPropFMETMDirectives = "FMETMDIRECTIVES";
    
    /***
     * This attribute matches FMEPUBPARAMDATA
     */
    public static final String kGUIAttr_PubParam = "PUB_PARAMS";
	
    /***
     * This attribute matches FMETMDIRECTIVES
     */
    public static final String kGUIAttr_TMDirectives = "TM_DIRECTIVES";
    
	/**
	 * The name of the properties that has for value the FME-destination that
	 * is going to receive the notification.
	 */
    public static final String kGUIAttr_Workspace = "WORKSPACE";
    public static final String kGUIAttr_Repository = "REPOSITORY";
	
	/**
	 * Standard subscriber names.
	 */
    public static final String kSubscriberType_Workspace = "workspace";
    
    /***
     * Standard Property that can be placed inside an event
     */
    public static final String kPropEmailTemplate = "EMAIL_TEMPLATE";
    public static final String kPropEmailSubject = "EMAIL_SUBJECT";
    public static final String kPropDescription = "DESCRIPTION";
    
    /***
     * Property Separator
     */
    public static final String kPropertySeparator = "-";
    
    public static final String kNotificationConfigs = "notificationConfigs";
}
