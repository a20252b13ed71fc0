/*
 * Holds a fixed set of password rule settings and converts them to and from a PASSWORDRULE XML
 * element with dom4j. getPasswordRuleInfoFromNode finds a PASSWORDRULE child and passes it to the
 * private node constructor, which parses each attribute. addElement and encodeTo write the same
 * six attribute names back, so a written element can be read again. All fields are final and set
 * once in a constructor.
 */
package COM.elrolix.fmeserver.api.management.passwordRule;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A class that represents Password Rule.
 * <p>
 * This class is reserved for internal use.
 */
@SuppressWarnings("restriction")
public class FMEPasswordRuleInfo implements IFMEPasswordRuleInfo,
		IFMEServerMessageConstants {

	/**
	 * Constructor
	 */
	public FMEPasswordRuleInfo(boolean isEnabled, int minimumLength,
			boolean isUppercaseRequired, boolean isLowecaseRequired,
			boolean isSpecialCharacterOrNumberRequired,
			boolean canContainUsername) {
		this.isEnabled_ = isEnabled;
		this.minimumLength_ = minimumLength;
		this.isUppercaseRequired_ = isUppercaseRequired;
		this.isLowercaseRequired_ = isLowecaseRequired;
		this.isSpecialCharacterOrNumberRequired_ = isSpecialCharacterOrNumberRequired;
		this.canContainUsername_ = canContainUsername;
	}

	/**
	 * Constructor
	 */
	private FMEPasswordRuleInfo(Node passwordRuleNode) {
		// Boolean.valueOf yields true only for the text "true" in any letter case; any other or
		// absent value reads as false, so "yes" becomes false.
		this.isEnabled_ = Boolean.valueOf(passwordRuleNode
				.valueOf("@RESTRICTION_ENABLED")); //$NON-NLS-1$
		// Integer.valueOf throws NumberFormatException unless MIN_LENGTH is a decimal integer; "8"
		// gives 8, which is unboxed into the int field.
		this.minimumLength_ = Integer.valueOf(passwordRuleNode
				.valueOf("@MIN_LENGTH")); //$NON-NLS-1$
		this.isUppercaseRequired_ = Boolean.valueOf(passwordRuleNode
				.valueOf("@UPPERCASE")); //$NON-NLS-1$
		this.isLowercaseRequired_ = Boolean.valueOf(passwordRuleNode
				.valueOf("@LOWERCASE")); //$NON-NLS-1$
		this.isSpecialCharacterOrNumberRequired_ = Boolean
				.valueOf(passwordRuleNode.valueOf("@SPECIAL_CHAR_OR_NUM")); //$NON-NLS-1$
		this.canContainUsername_ = Boolean.valueOf(passwordRuleNode
				.valueOf("@CAN_CONTAIN_USERNAME")); //$NON-NLS-1$
	}

	/**
	 * Extract Password Rule from XML
	 */
	public static IFMEPasswordRuleInfo getPasswordRuleInfoFromNode(
			Node taskNode) {
		IFMEPasswordRuleInfo passwordRuleInfo = null;
		// Only a direct child of taskNode named PASSWORDRULE is searched for.
		Node passwordRuleNode = taskNode.selectSingleNode("./PASSWORDRULE"); //$NON-NLS-1$
		if (passwordRuleNode != null) {
			passwordRuleInfo = new FMEPasswordRuleInfo(passwordRuleNode);
		}
		// Stays null when that child is absent, so callers must check the result before use.
		return passwordRuleInfo;
	}

	/**
	 * Create an XML representation of IFMEPasswordRuleInfo
	 */
	public static Element addElement(IFMEPasswordRuleInfo passwordRuleInfo,
			Element root) {
		// These attribute names must match the ones read by the private constructor for a round
		// trip; booleans are written as "true" or "false".
		Element elem = root.addElement("PASSWORDRULE"); //$NON-NLS-1$
		elem.addAttribute("RESTRICTION_ENABLED", String.valueOf(passwordRuleInfo.isEnabled())); //$NON-NLS-1$
		elem.addAttribute("MIN_LENGTH", String.valueOf(passwordRuleInfo.getMinimumLength())); //$NON-NLS-1$
		elem.addAttribute("UPPERCASE", String.valueOf(passwordRuleInfo.isUppercaseRequired())); //$NON-NLS-1$
		elem.addAttribute("LOWERCASE", String.valueOf(passwordRuleInfo.isLowercaseRequired())); //$NON-NLS-1$
		elem.addAttribute(
				"SPECIAL_CHAR_OR_NUM", String.valueOf(passwordRuleInfo.isSpecialCharacterOrNumberRequired())); //$NON-NLS-1$
		elem.addAttribute("CAN_CONTAIN_USERNAME", String.valueOf(passwordRuleInfo.canContainUsername())); //$NON-NLS-1$
		return elem;
	}

	/**
	 * @see IFMEServerResource#encodeTo(Element)
	 */
	@Override
	public void encodeTo(Element root) {
		// Appends a new PASSWORDRULE child to root on each call, so calling it twice on the same
		// root yields two elements.
		addElement(this, root);
	}

	/**
	 * @see IFMEPasswordRuleInfo#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return isEnabled_;
	}

	/**
	 * @see IFMEPasswordRuleInfo#getMinimumLength()
	 */
	@Override
	public int getMinimumLength() {
		return minimumLength_;
	}

	/**
	 * @see IFMEPasswordRuleInfo#isUppercaseRequired()
	 */
	@Override
	public boolean isUppercaseRequired() {
		return isUppercaseRequired_;
	}

	/**
	 * @see IFMEPasswordRuleInfo#isLowercaseRequired()
	 */
	@Override
	public boolean isLowercaseRequired() {
		return isLowercaseRequired_;
	}

	/**
	 * @see IFMEPasswordRuleInfo#isSpecialCharacterOrNumberRequired()
	 */
	@Override
	public boolean isSpecialCharacterOrNumberRequired() {
		return isSpecialCharacterOrNumberRequired_;
	}

	/**
	 * @see IFMEPasswordRuleInfo#canContainUsername()
	 */
	@Override
	public boolean canContainUsername() {
		return canContainUsername_;
	}

	/**
	 * All six fields are final, so an instance never changes after construction.
	 */
	private final boolean isEnabled_;
	private final int minimumLength_;
	private final boolean isUppercaseRequired_;
	private final boolean isLowercaseRequired_;
	private final boolean isSpecialCharacterOrNumberRequired_;
	private final boolean canContainUsername_;

}
