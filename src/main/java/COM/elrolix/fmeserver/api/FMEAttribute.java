package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The XML attribute names match between the Node constructor and addElement, so an attribute
 * round-trips through ATTRIBUTE elements.
 */
public class FMEAttribute implements IFMEAttribute, IFMEServerMessageConstants {

  private String name_ = null;

  private String type_ = null;

  private int decimals_;

  private int width_;

  /**
	 * Creates an attribute object based on the passed-in values
	 */
  public FMEAttribute(String name, String type, int decimals, int width) {
    name_ = name;
    type_ = type;
    decimals_ = decimals;
    width_ = width;
  }

  /**
	 * Builds an attribute object base on an xml description
	 */
  public FMEAttribute(Node node) {
    // Integer.valueOf throws NumberFormatException when decimals or width is missing or not
    // numeric.
    decimals_ = Integer.valueOf(node.valueOf("@decimals"));
    type_ = node.valueOf("@fme_type");
    width_ = Integer.valueOf(node.valueOf("@width"));
    name_ = node.valueOf("@name");
  }

  /**
	 * @see IFMEAttribute#getDecimals()
	 */
  public int getDecimals() {
    return decimals_;
  }

  /**
	 * @see IFMEAttribute#getType()
	 */
  public String getType() {
    // The raw value is stored, and the getter returns the prettied one. addElement writes getType
    // and getName, so a round trip stores the prettied strings.
    return FMEServerUtils.prettyUpString(type_);
  }

  /**
	 * @see IFMEAttribute#getWidth()
	 */
  public int getWidth() {
    return width_;
  }

  /**
	 * @see IFMEAttribute#getName()
	 */
  public String getName() {
    return FMEServerUtils.prettyUpString(name_);
  }

  /**
	 * A little static utility function that builds a list of IFMEAttribute objects
	 * from a node.
	 */
  public static ArrayList<IFMEAttribute> getAttributesFromNode(Node attributesNode) {
    ArrayList<IFMEAttribute> attributes = new ArrayList<IFMEAttribute>();

    // Only direct ATTRIBUTE children are read, in document order. None found gives an empty list.
    List<?> nodes = attributesNode.selectNodes("./ATTRIBUTE");

    Iterator<?> iter = nodes.iterator();

    while (iter.hasNext()) {
      Node node = (Node) iter.next();
      FMEAttribute attribute = new FMEAttribute(node);
      attributes.add(attribute);
    }

    return attributes;
  }

  /**
	 * Creates en xml ATTRIBUTE element for the attribute and adds it to root.
	 */
  static Element addElement(IFMEAttribute attrib, Element root) {
    Element elem = root.addElement("ATTRIBUTE");
    elem.addAttribute("decimals", String.valueOf(attrib.getDecimals()));
    elem.addAttribute("fme_type", attrib.getType());
    elem.addAttribute("width", String.valueOf(attrib.getWidth()));
    elem.addAttribute("name", attrib.getName());

    return elem;
  }

}
