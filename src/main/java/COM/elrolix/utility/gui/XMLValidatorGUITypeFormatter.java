package COM.elrolix.utility.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

/**
 * Lays out the properties of a schema as form-validation rules: for each property a
 * <code>rule</code> element (for, required, type, pattern) and an <code>element</code> element
 * (name, type, label) of the validator's rule document.
 */
public class XMLValidatorGUITypeFormatter
{
	/** The rule and the element of one property. */
	public static class RuleElementPair
	{
		public final Element rule;
		public final Element element;

		RuleElementPair(Element rule, Element element)
		{
			this.rule = rule;
			this.element = element;
		}
	}

	public List<RuleElementPair> toNative(DefaultGUITypeFactory factory, IFMEPropertyAccessor accessor, String sSchema, ResourceBundle labels)
		throws GUILinesException
	{
		final List<RuleElementPair> list = new ArrayList<RuleElementPair>();
		if (accessor == null)
			return list;
		for (IFMEProperty prop : accessor.getAllPropertyObjects(sSchema)) {
			final IGUIType type = factory.create(prop.getAttribute("gui_type"));
			final Element rule = DocumentHelper.createElement("rule");
			rule.addAttribute("for", prop.getName());
			rule.addAttribute("required", Boolean.toString(!GUITypesHelper.isOptional(prop)));
			switch (type.getTypeName()) {
			case INTEGER: rule.addAttribute("type", "integer"); break;
			case FLOAT: rule.addAttribute("type", "number"); break;
			case CHECKBOX: rule.addAttribute("type", "boolean"); break;
			case EMAIL: rule.addAttribute("type", "email"); break;
			case URL: rule.addAttribute("type", "url"); break;
			case CHOICE: rule.addAttribute("options", String.join("%", type.getOptions())); break;
			default: break;
			}
			final Element element = DocumentHelper.createElement("element");
			element.addAttribute("name", prop.getName());
			element.addAttribute("type", type.getTypeName().name());
			element.addAttribute("label", GUITypesHelper.label(prop, labels));
			list.add(new RuleElementPair(rule, element));
		}
		return list;
	}
}
