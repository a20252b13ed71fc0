/*
 * Holds one app suite link as immutable fields and converts it to and from an APPSUITELINK XML
 * element. getServerAppSuiteLinksFromNode builds one link per child through the private element
 * constructor. addElement writes the seven attributes in the names and formats that constructor
 * parses.
 */
package COM.elrolix.fmeserver.api.apps;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * One link of an app suite, written as an APPSUITELINK element under the suite.
 */
public class FMEServerAppSuiteLink implements IFMEServerAppSuiteLink {

	private final UUID id_;
	private final String tooltip_;
	private final String label_;
	private final String link_;
	private final LinkType linkType_;
	private final boolean hasImage_;
	private final int position_;

	/**
	 * A link made without the image flag has no image until one is uploaded for it.
	 */
	public FMEServerAppSuiteLink(UUID id, String tooltip, String label, String link, LinkType linkType, int position) {
		// Passes false for the image flag and keeps the other values unchanged.
		this(id, tooltip, label, link, linkType, false, position);
	}

	public FMEServerAppSuiteLink(UUID id, String tooltip, String label, String link, LinkType linkType, boolean hasImage,
			int position) {
		id_ = id;
		tooltip_ = tooltip;
		label_ = label;
		link_ = link;
		linkType_ = linkType;
		hasImage_ = hasImage;
		position_ = position;
	}

	private FMEServerAppSuiteLink(Element node) {
		// Every attribute except tooltip, label and link is required. A missing id, type or
		// position makes decoding throw. The type must match a LinkType constant name exactly, for
		// example "APP". A hasimage other than "true" in any letter case reads as false.
		this(UUID.fromString(node.attributeValue("id")), node.attributeValue("tooltip"), node.attributeValue("label"),
				node.attributeValue("link"), LinkType.valueOf(node.attributeValue("type")),
				Boolean.parseBoolean(node.attributeValue("hasimage")), Integer.parseInt(node.attributeValue("position")));
	}

	static List<IFMEServerAppSuiteLink> getServerAppSuiteLinksFromNode(Element node) {
		// Builds one link per APPSUITELINK child, in document order, or an empty list when there
		// are none.
		return node.elements("APPSUITELINK").stream().map(FMEServerAppSuiteLink::new).collect(Collectors.toList());
	}

	@Override
	public UUID getID() {
		return id_;
	}

	@Override
	public String getTooltip() {
		return tooltip_;
	}

	@Override
	public String getLabel() {
		return label_;
	}

	@Override
	public String getLink() {
		return link_;
	}

	@Override
	public LinkType getLinkType() {
		return linkType_;
	}

	@Override
	public boolean hasImage() {
		return hasImage_;
	}

	@Override
	public int getPosition() {
		return position_;
	}

	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}

	/**
	 * Static so that encodeTo and other callers can write any implementation of the interface. The
	 * type is written as the enum constant name, which the element constructor's valueOf reads
	 * back.
	 */
	static void addElement(IFMEServerAppSuiteLink link, Element root) {
		Element elem = root.addElement("APPSUITELINK");
		elem.addAttribute("id", link.getID().toString());
		elem.addAttribute("tooltip", link.getTooltip());
		elem.addAttribute("label", link.getLabel());
		elem.addAttribute("link", link.getLink());
		elem.addAttribute("type", link.getLinkType().toString());
		elem.addAttribute("hasimage", String.valueOf(link.hasImage()));
		elem.addAttribute("position", String.valueOf(link.getPosition()));
	}
}
