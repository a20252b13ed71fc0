/*
 * Holds one credit count and converts it to and from XML. encodeTo appends a PAYG_CREDIT child
 * under the given root, with the count as decimal text in creditsRemaining. decodeFrom reads the
 * first such child back.
 */
package COM.elrolix.fmeserver.api.licensing;

import java.util.Optional;

import org.dom4j.Element;

/**
 * Dynamic engine credit left on the licence, encoded as the PAYG_CREDIT element.
 */
public class FMEDynamicEngineCredit implements IFMEDynamicEngineCredit {
	private final long creditsRemaining_;

	final private static String kXml_Element = "PAYG_CREDIT";
	final private static String kXmlPAYGCredit_CreditsRemaining = "creditsRemaining";

	public FMEDynamicEngineCredit(long creditsRemaining) {
		creditsRemaining_ = creditsRemaining;
	}

	@Override
	public long getCreditsRemaining() {
		return creditsRemaining_;
	}

	/**
	 * Returns null when root has no PAYG_CREDIT child.
	 */
	public static IFMEDynamicEngineCredit decodeFrom(Element root) {
		// root.element gives only the first matching child, so extra PAYG_CREDIT siblings are
		// ignored. A child with a missing or non-numeric creditsRemaining makes parseLong throw
		// NumberFormatException instead of returning null.
		return Optional.ofNullable(root.element(kXml_Element))
			.map(node -> new FMEDynamicEngineCredit(Long.parseLong(node.attributeValue(kXmlPAYGCredit_CreditsRemaining))))
			.orElse(null);
	}

	@Override
	public void encodeTo(Element root) {
		// For example, 250 is written as creditsRemaining="250", which decodeFrom parses back to
		// 250.
		root.addElement(kXml_Element).addAttribute(kXmlPAYGCredit_CreditsRemaining, String.valueOf(creditsRemaining_));
	}
}
