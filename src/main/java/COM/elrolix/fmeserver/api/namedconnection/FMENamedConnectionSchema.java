/*
 * Holds a connection family name with its parameter list and converts it to and from dom4j XML.
 * The node constructor and the two static readers parse NAMEDCONNECTIONSCHEMA elements found as
 * direct children, and addElement and encodeTo write one such element back with a family attribute
 * and one child per parameter.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMENamedConnectionSchema implements
		IFMENamedConnectionSchema, IFMEServerMessageConstants {

	private static final String kXmlNamedConnectionSchema_Element = "NAMEDCONNECTIONSCHEMA";
	private static final String kXmlNamedConnectionSchema_Family = "family";

	private String family;
	private List<IFMEParameter> parameters;

	public FMENamedConnectionSchema(String family, List<IFMEParameter> parameters) {
		super();
		this.family = family;
		this.parameters = parameters;
	}

	public FMENamedConnectionSchema(Node node) {
		// A missing family attribute yields an empty string from the XPath valueOf, not null.
		this.family = node.valueOf("@" + kXmlNamedConnectionSchema_Family);
		// The node is cast to Element, so a non-element node throws ClassCastException here.
		this.parameters = FMEParameter.getParametersFromNode((Element) node);
	}

	@Override
	public String getFamily() {
		return this.family;
	}

	@Override
	public List<IFMEParameter> getParameters() {
		return this.parameters;
	}

	public static IFMENamedConnectionSchema getSchemaFromNode(
			Node namedConnectionSchemaNode) {
		IFMENamedConnectionSchema namedConnectionSchema = null;
		// Only a direct child is searched; when none exists the method returns null.
		Node node = namedConnectionSchemaNode.selectSingleNode("./"
				+ kXmlNamedConnectionSchema_Element);
		if (node != null) {
			namedConnectionSchema = new FMENamedConnectionSchema(node);
		}
		return namedConnectionSchema;
	}

	public static List<IFMENamedConnectionSchema> getSchemasFromNode(
			Node namedConnectionSchemaNodes) {
		List<IFMENamedConnectionSchema> namedConnectionSchemas = new ArrayList<IFMENamedConnectionSchema>();
		// Returns an empty list when no direct child matches, keeping document order otherwise.
		List<Node> nodes = namedConnectionSchemaNodes.selectNodes("./"
				+ kXmlNamedConnectionSchema_Element);
		for (Node node : nodes) {
			FMENamedConnectionSchema ncSchema = new FMENamedConnectionSchema(
					node);
			namedConnectionSchemas.add(ncSchema);
		}
		return namedConnectionSchemas;
	}

	static Element addElement(IFMENamedConnectionSchema namedConnectionSchema,
			Element root) {
		Element elem = root.addElement(kXmlNamedConnectionSchema_Element);
		elem.addAttribute(kXmlNamedConnectionSchema_Family,
				namedConnectionSchema.getFamily());
		List<IFMEParameter> parameters = namedConnectionSchema
				.getParameters();
		// Each parameter is written through FMEParameter.addElement in list order; a null
		// parameter list throws NullPointerException during iteration.
		for (IFMEParameter parameter : parameters) {
			FMEParameter.addElement(parameter, elem);
		}
		return elem;
	}

	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}

}
