package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Mutable holder for an automation's fields. It round-trips through an AUTOMATION XML element with
 * a nested TAGS list.
 */
public class FMEAutomation implements IFMEAutomation {
	private final UUID id_;
	private String name_;
	private final List<String> tags_;
	private final Date created_;
	private Date updated_;
	private boolean enabled_;
	private String owner_;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param id The UUID of this automation.
	 * @param name The name of this automation.
	 * @param tags The tags used by this automation; null is treated as no tags.
	 * @param created The date this automation was created.
	 * @param updated The date this automation was last updated.
	 * @param enabled If this automation is enabled.
	 * @param owner The owner of this automation.
	 */
	public FMEAutomation(UUID id, String name, List<String> tags, Date created, Date updated, boolean enabled, String owner) {
		// A null tag list becomes empty, so tags_ is never null and encodeTagsTo always writes a
		// TAGS element, possibly with no TAG children.
		if (tags == null) {
			tags = Collections.emptyList();
		}
		id_ = id;
		name_ = name;
		// Tags are copied, so later changes to the caller's list do not alter this object.
		tags_ = new ArrayList<String>(tags);
		created_ = created;
		updated_ = updated;
		enabled_ = enabled;
		owner_ = owner;
	}

	/**
	 * Reads the attributes written by encodeTo. The "id" attribute must be a UUID string.
	 * "enabled" is true only for the text "true" in any case; anything else, or no attribute,
	 * gives false.
	 */
	private FMEAutomation(Element node) {
		this(UUID.fromString(node.attributeValue("id")),
			node.attributeValue("name"),
			decodeTagsFrom(node.element("TAGS")),
			FMEServerUtils.parseDateValue(node.attributeValue("created")),
			FMEServerUtils.parseDateValue(node.attributeValue("updated")),
			Boolean.valueOf(node.attributeValue("enabled")),
			node.attributeValue("owner"));
	}

	@Override
	public UUID getId() {
		return id_;
	}

	@Override
	public String getName() {
		return name_;
	}

	@Override
	public void setName(String name) {
		name_ = name;
	}

	@Override
	public List<String> getTags() {
		// Read-only view. Changes go through setTags.
		return Collections.unmodifiableList(tags_);
	}

	@Override
	public void setTags(List<String> tags) {
		// Replaces the contents in place, because tags_ is final. The new tags are copied first,
		// because they may be the view getTags returned.
		List<String> newTags = new ArrayList<String>(tags);
		tags_.clear();
		tags_.addAll(newTags);
	}

	@Override
	public Date getDateCreated() {
		return created_;
	}

	@Override
	public Date getDateUpdated() {
		return updated_;
	}

	@Override
	public boolean getIsEnabled() {
		return enabled_;
	}

	@Override
	public String getOwner() {
		return owner_;
	}

	private void encodeTagsTo(Element node) {
		Element tags = node.addElement("TAGS");
		for (String tag : tags_) {
			Element tagElement = tags.addElement("TAG");
			tagElement.setText(tag);
		}
	}

	@Override
	public void encodeTo(Element root) {
		Element node = root.addElement("AUTOMATION");
		node.addAttribute("id", id_.toString());
		node.addAttribute("name", name_);
		node.addAttribute("created", FMEServerUtils.formatDate(created_));
		node.addAttribute("updated", FMEServerUtils.formatDate(updated_));
		node.addAttribute("enabled", Boolean.toString(enabled_));
		node.addAttribute("owner", owner_);
		encodeTagsTo(node);
	}

	/**
	 * Decodes only the first AUTOMATION child of root.
	 */
	public static IFMEAutomation decodeFrom(Element root) {
		Element node = root.element("AUTOMATION");
		return new FMEAutomation(node);
	}

	/**
	 * A TAGS element with no TAG children yields an empty list.
	 */
	private static List<String> decodeTagsFrom(Element node) {
		return node.elements("TAG").stream().map(Element::getText).collect(Collectors.toList());
	}

	/**
	 * Decodes every AUTOMATION child in document order. With no such children the result is an
	 * empty list.
	 */
	public static List<IFMEAutomation> decodeListFrom(Element root) {
		return root.elements("AUTOMATION").stream().map(FMEAutomation::new).collect(Collectors.toList());
	}

}
