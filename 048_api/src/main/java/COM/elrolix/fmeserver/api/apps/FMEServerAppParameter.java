package COM.elrolix.fmeserver.api.apps;

import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Encapsulates an FME Server App Parameter.
 */
public class FMEServerAppParameter implements IFMEServerAppParameter {
	// Name of parameter
	private String name_;
	// Value of parameter
	private String value_;
	// True if this parameter should be shown in the web app, false otherwise
	private boolean showInApp_;
	// True if this parameter's default value should be used, false otherwise
	private boolean useDefaultValue_;
	
    /**
     * Constructor to create a FME Server App Parameter
     * @param name Name of this parameter
     * @param value Value of this parameter
     * @param showInApp Flag to check it should be shown in the web app
     * @param useDefaultValue Flag to check if default value should be used
     */	
	public FMEServerAppParameter(final String name, final String value, final boolean showInApp, final boolean useDefaultValue) {
		// Values are stored as given; this is the form returned by createAppParameter.
		name_ = name;
		value_ = value;
		showInApp_ = showInApp;
		useDefaultValue_ = useDefaultValue;
	}
	
    /**
     * Constructor to create a FME Server App Parameter from a XML root node that
     * contains details of App Parameter
     * @param node App parameters details node from the parent XML root node
     */		
	private FMEServerAppParameter(final Element node) {
		name_  			 = node.attributeValue("name");
		value_ 			 = node.attributeValue("value");
		// Boolean.valueOf gives false unless the attribute is "true" in any letter case, so a
		// missing attribute reads as false.
		showInApp_ 		 = Boolean.valueOf(node.attributeValue("showinapp"));
		useDefaultValue_ = Boolean.valueOf(node.attributeValue("usedefaultvalue"));
	}
	
	/**
	 * Gets a list of FME Server app parameters from a parent XML root node
	 * @param stylingNode Root node containing the app parameter nodes
	 * @return List of app parameters
	 */
	static List<IFMEServerAppParameter> getServerAppParametersFromNode(final Element stylingNode) {
		// FMEServerApp passes its SERVERAPP element here, and only its direct APPPARAM children
		// are read. None gives an empty list, never null.
		return stylingNode.elements("APPPARAM")
				.stream()
				.map(FMEServerAppParameter :: new)
				.collect(Collectors.toList());
	}	

	/**
	 * @see IFMEServerAppParameter#getName()
	 */
	@Override
	public String getName() {
		return name_;
	}
	
	/**
	 * @see IFMEServerAppParameter#getValue()
	 */
	@Override	
	public String getValue() {
		return value_;
	}
	
	/**
	 * @see IFMEServerAppParameter#showInApp()
	 */
	@Override	
	public boolean showInApp() {
		return showInApp_;
	}
	
	/**
	 * @see IFMEServerAppParameter#useDefaultValue()
	 */
	@Override	
	public boolean useDefaultValue() {
		return useDefaultValue_;
	}


    /**
     * Adds a FME Server App Parameter's element to the XML representation under 
     * the provided root element
     * @param parameter Parameter to encode
     * @param root Destination root element to which the encoded representation will be appended
     */     
	static void addElement(IFMEServerAppParameter parameter, Element root) {
		// These attribute names must match those read by the XML constructor, and the flags are
		// written as "true" or "false".
		Element elem = root.addElement("APPPARAM");
		// Adding attributes to the parameter node
		elem.addAttribute("name", parameter.getName());
		elem.addAttribute("value", parameter.getValue());
		elem.addAttribute("showinapp", String.valueOf(parameter.showInApp()));
		elem.addAttribute("usedefaultvalue", String.valueOf(parameter.useDefaultValue()));
	}
}
