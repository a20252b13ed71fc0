/*
 * Holds one automation's identity, name, tags, timestamps, enabled flag, owner and manual-trigger
 * flag, and converts it to and from dom4j XML. encodeTo writes an AUTOMATION element whose
 * attributes and TAGS child are exactly what the private Element constructor reads back.
 * decodeFrom and decodeListFrom are the public ways in from XML. After construction only the name
 * and the tag list can change.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEAutomation implements IFMEAutomation
{
	private final UUID id_;
	private String name_;
	private final List<String> tags_;
	private final Date created_;
	private final Date updated_;
	private final boolean enabled_;
	
	private final UUID ownerID_;
	private final String owner_;
	
	private final boolean hasManualTrigger_;
	
	public FMEAutomation(UUID id, String name, List<String> tags, boolean enabled)
	{
		// Dates and both owner fields start as null and the manual-trigger flag as false.
		this(id, name, tags, null, null, enabled, null, null, false);
	}
	
	public FMEAutomation(UUID id, String name, List<String> tags,
		Date created, Date updated, boolean enabled,
		UUID ownerID, String owner,
		boolean hasManualTrigger)
	{
        // A null tag list becomes empty here so that the copy below does not throw.
        if( tags == null ) {
            tags = Collections.emptyList();
        }
        id_ = id;
		name_ = name;
		// The list is copied, so later changes to the caller's list do not reach this object.
		tags_ = new ArrayList<>(tags);
		created_ = created;
		updated_ = updated;
		enabled_ = enabled;
		ownerID_ = ownerID;
		owner_ = owner;
        hasManualTrigger_ = hasManualTrigger;
	}
	
	private FMEAutomation(Element node)
	{
        // UUID.fromString throws on a missing id attribute. A missing TAGS child makes
        // decodeTagsFrom throw, so the XML must carry TAGS, which encodeTo always writes. Missing
        // enabled or hasManualTrigger attributes parse as false, and a missing ownerid gives a
        // null owner ID.
        this(UUID.fromString(node.attributeValue("id")),
			node.attributeValue("name"),
			decodeTagsFrom(node.element("TAGS")),
			FormattedDate.parseDateValue(node.attributeValue("created")),
			FormattedDate.parseDateValue(node.attributeValue("updated")),
			Boolean.parseBoolean(node.attributeValue("enabled")),
            Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null),
			node.attributeValue("owner"),
			Boolean.parseBoolean(node.attributeValue("hasManualTrigger")));
			
	}
	
	@Override
	public UUID getId()
	{
		return id_;
	}

	@Override
	public String getName()
	{
		return name_;
	}

	@Override
	public void setName(String name)
	{
		name_ = name;
	}

	@Override
	public List<String> getTags()
	{
		// The view is read-only but live, so it shows later setTags changes.
		return Collections.unmodifiableList(tags_);
	}

	@Override
	public void setTags(List<String> tags)
	{
		// The new tags are copied before the list is cleared, because they may be the view getTags
		// returned; a null argument throws and leaves the tags as they were.
		List<String> newTags = new ArrayList<>(tags);
		tags_.clear();
		tags_.addAll(newTags);
	}

	@Override
	public Date getDateCreated()
	{
		return created_;
	}

	@Override
	public Date getDateUpdated()
	{
		return updated_;
	}

	@Override
	public boolean getIsEnabled()
	{
		return enabled_;
	}

    @Override
    public UUID getOwnerID()
    {
        return ownerID_;
    }

    @Override
	public String getOwner()
	{
		return owner_;
	}

    @Override
    public boolean getHasManualTrigger()
    {
        return hasManualTrigger_;
    }

    private void encodeTagsTo(Element node)
	{
		// The TAGS element is added even when there are no tags, which the decoder needs.
		Element tags = node.addElement("TAGS");
		for(String tag : tags_) {
			Element tagElement = tags.addElement("TAG");
			tagElement.setText(tag);
		}
	}

    @Override
	public void encodeTo(Element root)
	{
		Element node = root.addElement("AUTOMATION");
		node.addAttribute("id", id_.toString());
		node.addAttribute("name", name_);
		node.addAttribute("created", FormattedDate.formatDate(created_));
		node.addAttribute("updated", FormattedDate.formatDate(updated_));
		node.addAttribute("enabled", Boolean.toString(enabled_));
		node.addAttribute("owner", owner_);
		// A null owner ID is handed on as a null value, and decoding maps an absent ownerid back
		// to null.
		node.addAttribute("ownerid", ownerID_ == null ? null : ownerID_.toString());
		node.addAttribute("hasManualTrigger", Boolean.toString(hasManualTrigger_));
		encodeTagsTo(node);
	}

	public static IFMEAutomation decodeFrom(Element root)
	{
		// Only the first AUTOMATION child is decoded; with none, node is null and the constructor
		// throws.
		Element node = root.element("AUTOMATION");
		return new FMEAutomation(node);
	}

	private static List<String> decodeTagsFrom(Element node)
	{
		return node.elements("TAG").stream()
			.map(Element::getText)
			.collect(Collectors.toList());
	}
	
	public static List<IFMEAutomation> decodeListFrom(Element root)
	{
		// Each AUTOMATION child is decoded in document order, and no children gives an empty list.
		return root.elements("AUTOMATION").stream()
			.map(FMEAutomation::new)
			.collect(Collectors.toList());
	}
	
	@Override
	public String toString()
	{
		return name_;
	}
}
