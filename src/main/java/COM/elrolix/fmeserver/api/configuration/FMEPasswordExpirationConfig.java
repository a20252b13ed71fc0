package COM.elrolix.fmeserver.api.configuration;

import java.util.Optional;

import org.dom4j.Element;

public class FMEPasswordExpirationConfig implements IFMEPasswordExpirationConfig {
	private boolean isPasswordExpirationEnabled;
	private long daysUntilExpiration;

	private static final String kXml_Element						= "PASSWORDEXPIRATIONCONFIG";
	private static final String kXml_IsPasswordExpirationEnabled	= "ispasswordexpirationenabled";
	private static final String kXml_DaysUntilExpiration			= "daysuntilexpiration";

	/**
	 * Initializes a new instance of the class.
	 *
	 * @param isPasswordExpirationEnabled 	the enabled state of password expiration
	 * @param daysUntilExpiration			the days until a password expires
     */
	public FMEPasswordExpirationConfig(Boolean isPasswordExpirationEnabled, Long daysUntilExpiration) {
		// Boxed arguments are unboxed here, so a null Boolean or Long throws NullPointerException.
		this.isPasswordExpirationEnabled = isPasswordExpirationEnabled;
		this.daysUntilExpiration = daysUntilExpiration;
	}

	/**
	 * Initializes a new instance of the class.
	 *
	 * @param node	the DOM element with which to initialize the configuration
     */
	public FMEPasswordExpirationConfig(Element node) {
		// node.element returns null when a child is missing, so getText would then throw. Text
		// other than "true" (any case) gives false. Long.valueOf throws NumberFormatException on
		// non-numeric text.
		isPasswordExpirationEnabled = Boolean.valueOf(node.element(kXml_IsPasswordExpirationEnabled).getText());
		daysUntilExpiration = Long.valueOf(node.element(kXml_DaysUntilExpiration).getText());
	}

	/**
	 * Returns whether the associated password expiration configuration is enabled.
	 *
	 * @return true if the password expiration configuration is enabled; false otherwise
	 */
	@Override
	public boolean getIsPasswordExpirationEnabled() {
		return isPasswordExpirationEnabled;
	}

	/**
	 * Returns the associated number of days until a password expires.
	 *
	 * @return the associated number of days until a password expires
	 */
	@Override
	public long getDaysUntilExpiration() {
		return daysUntilExpiration;
	}

	/**
	 * Encodes this password expiration configuration to the given DOM element preparing to be sent.
	 * 
	 * @param root	The DOM element.
	 */
	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}

	/**
	 * Add an element with the content of a password expiration config into a DOM.
	 * 
	 * @param obj	The required instance to encode into an element.
	 * @param root	The element of the DOM that must be filled.
	 *
	 * @return the element just created and add to the root element.
	 */
	public static Element addElement(IFMEPasswordExpirationConfig obj, Element root) {
		// These tag constants are shared with the node constructor, so encoding and decoding must
		// keep using the same names. Example: enabled with 90 days produces
		// PASSWORDEXPIRATIONCONFIG with children "true" and "90".
		Element elem = root.addElement(kXml_Element);

		elem.addElement(kXml_IsPasswordExpirationEnabled).addText(String.valueOf(obj.getIsPasswordExpirationEnabled()));
		elem.addElement(kXml_DaysUntilExpiration).addText(String.valueOf(obj.getDaysUntilExpiration()));

		return elem;
	}

	/**
	 * Get a password expiration config object from the given DOM element.
	 * 
	 * @param root	The element of the DOM containing the config information.
	 *
	 * @return the password expiration config or null if no such config exists.
	 */
	public static IFMEPasswordExpirationConfig decodeFrom(Element root) {
		// Only a direct PASSWORDEXPIRATIONCONFIG child of root is looked up. Absence yields null.
		return Optional.ofNullable(root.element(kXml_Element)).map(FMEPasswordExpirationConfig::new).orElse(null);
	}
}
