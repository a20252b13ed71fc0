/*
 * Holds dynamic-engine licensing settings and converts them to and from a PAYG_CONFIG XML element
 * using dom4j. decodeFrom reads the five attributes of that element, and encodeTo writes the same
 * five attributes back under a given parent, so the two round-trip. The two-argument constructor
 * leaves online mode and negative credit false and the expiry date null.
 */
package COM.elrolix.fmeserver.api.licensing;

import java.util.Optional;

import org.dom4j.Element;

public class FMEDynamicEngineConfig implements IFMEDynamicEngineConfig {
	private long maxNumDynamicEngines_;
    /** True if dynamic engines are enabled */
    private boolean isEnabled_;
    private boolean isOnlineMode_;
    private boolean allowNegativeCredit_;
    private String expiryDate_;

	final private static String kXml_Element = "PAYG_CONFIG";
	final private static String kXmlPAYGConfig_MaxNumDynamicEngines = "maxNumDynamicEngines";
	final private static String kXmlPAYGConfig_IsEnabled = "isEnabled";
	final private static String kXmlPAYGConfig_IsOnlineMode = "isOnlineMode";
	final private static String kXmlPAYGConfig_AllowNegativeCredit = "allowNegativeCredit";
	final private static String kXmlPAYGConfig_ExpiryDate = "expiryDate";

	public FMEDynamicEngineConfig(long maxNumberDynamicEngines, boolean billingEnabled)
	{
		maxNumDynamicEngines_ = maxNumberDynamicEngines;
		isEnabled_ = billingEnabled;
	}

	public FMEDynamicEngineConfig(long maxNumberDynamicEngines, boolean billingEnabled, boolean isOnlineMode,
			boolean allowNegativeCredit, String expiryDate)
	{
		this(maxNumberDynamicEngines, billingEnabled);
		isOnlineMode_ = isOnlineMode;
		allowNegativeCredit_ = allowNegativeCredit;
		expiryDate_ = expiryDate;
	}
	
	private FMEDynamicEngineConfig(Element node)
	{
		// Long.valueOf throws NumberFormatException if this attribute is absent or not numeric,
		// while Boolean.valueOf gives false for an absent or non-"true" value, ignoring case.
		maxNumDynamicEngines_ = Long.valueOf(node.attributeValue(kXmlPAYGConfig_MaxNumDynamicEngines));
		isEnabled_ = Boolean.valueOf(node.attributeValue(kXmlPAYGConfig_IsEnabled));
		isOnlineMode_ = Boolean.valueOf(node.attributeValue(kXmlPAYGConfig_IsOnlineMode));
		allowNegativeCredit_ = Boolean.valueOf(node.attributeValue(kXmlPAYGConfig_AllowNegativeCredit));
		// Kept as the raw attribute text, or null when the attribute is absent.
		expiryDate_ = node.attributeValue(kXmlPAYGConfig_ExpiryDate);
	}

	@Override
	public boolean getIsEnabled() {
		return isEnabled_;
	}

	@Override
	public long getMaxNumDynamicEngines() {
		return maxNumDynamicEngines_;
	}

	public boolean getIsOnlineMode() {
		return isOnlineMode_;
	}

	public boolean getAllowNegativeCredit() {
		return allowNegativeCredit_;
	}

	public String getExpiryDate() {
		return expiryDate_;
	}

	public static IFMEDynamicEngineConfig decodeFrom(Element root) {

		// Returns null, not a default config, when root has no PAYG_CONFIG child; with several
		// such children only the first is read.
		return Optional.ofNullable(root.element(kXml_Element))
                    .map(FMEDynamicEngineConfig::new)
					.orElse(null);
    }

	@Override
	public void encodeTo(Element root) {

		// Each call appends a new child, so encoding twice onto one root leaves two elements, and
		// decodeFrom would see only the first.
		Element elem = root.addElement(kXml_Element);

		elem.addAttribute(kXmlPAYGConfig_MaxNumDynamicEngines, String.valueOf(getMaxNumDynamicEngines()));
		elem.addAttribute(kXmlPAYGConfig_IsEnabled, String.valueOf(getIsEnabled()));
		elem.addAttribute(kXmlPAYGConfig_IsOnlineMode, String.valueOf(isOnlineMode_));
		elem.addAttribute(kXmlPAYGConfig_AllowNegativeCredit, String.valueOf(allowNegativeCredit_));
		elem.addAttribute(kXmlPAYGConfig_ExpiryDate, expiryDate_);
	}

}
