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

/**
 * Holds one automation's data and writes and reads it as an AUTOMATION XML element. Only the name
 * and the tags can change after construction.
 */
public class FMEAutomation implements IFMEAutomation {

    private final UUID id_;
    private String name_;
    private final List<String> tags_;
    private final Date created_;
    private final Date updated_;
    private final boolean enabled_;
    private final UUID ownerID_;
    private final String owner_;
    private final boolean hasManualTrigger_;
    private final boolean hasJsonPrompt_;
    private final FMEAutomationLoggingMode loggingMode_;

    /**
     * Constructs a new automation.
     * @param id this automation's ID.
     * @param name this automation's name.
     * @param tags this automation's tags.
     * @param enabled whether the automation is enabled or not.
     * @param loggingMode this automation's logging mode.
     */
    public FMEAutomation(final UUID id, final String name, final List<String> tags, final boolean enabled, FMEAutomationLoggingMode loggingMode) {
        // Leaves the dates, owner and owner ID null and both flags false.
        this(id, name, tags, null, null, enabled, null, null, false, false, loggingMode);
    }

    /**
     * Constructs an automation from a row that carries no logging mode; it logs to the database,
     * the mode the automations logger uses when none is given.
     */
    public FMEAutomation(final UUID id, final String name, final List<String> tags, final Date created, final Date updated, final boolean enabled, final UUID ownerID, final String owner, final boolean hasManualTrigger, final boolean hasJsonPrompt) {
        this(id, name, tags, created, updated, enabled, ownerID, owner, hasManualTrigger, hasJsonPrompt, FMEAutomationLoggingMode.DB);
    }

    /**
     * Constructs a new automation.
     * @param id this automation's ID.
     * @param name this automation's name.
     * @param tags this automation's tags.
     * @param created this automation's creation date.
     * @param updated this automation's last updated date.
     * @param enabled whether the automation is enabled or not.
     * @param ownerID the owner's UUID.
     * @param owner the owner's name.
     * @param hasManualTrigger whether the automation has a manual trigger or not.
     * @param hasJsonPrompt whether the automation has a JSON prompt or not.
     * @param loggingMode this automation's logging mode.
     */
    public FMEAutomation(final UUID id, final String name, List<String> tags, final Date created, final Date updated, final boolean enabled, final UUID ownerID, final String owner, final boolean hasManualTrigger, final boolean hasJsonPrompt, FMEAutomationLoggingMode loggingMode) {
        // A null tag list is treated as empty, so tags_ is never null.
        if (tags == null) {
            tags = Collections.emptyList();
        }
        this.id_ = id;
        this.name_ = name;
        // Copies into a modifiable list, because setTags clears and refills it in place and the
        // caller's list may be immutable.
        this.tags_ = new ArrayList<>(tags);
        this.created_ = created;
        this.updated_ = updated;
        this.enabled_ = enabled;
        this.ownerID_ = ownerID;
        this.owner_ = owner;
        this.hasManualTrigger_ = hasManualTrigger;
        this.hasJsonPrompt_ = hasJsonPrompt;
        this.loggingMode_ = loggingMode;
    }

    /**
     * Constructs a new automation.
     * @param node an XML element.
     */
    private FMEAutomation(final Element node) {
        // A missing id, loggingMode or TAGS child makes decoding throw. loggingMode must match a
        // constant name exactly. A missing ownerid gives a null owner ID. Any flag other than
        // "true" (in any letter case) reads as false.
        this(
                UUID.fromString(node.attributeValue("id")),
                node.attributeValue("name"),
                FMEAutomation.decodeTagsFrom(node.element("TAGS")),
                FormattedDate.parseDateValue(node.attributeValue("created")),
                FormattedDate.parseDateValue(node.attributeValue("updated")),
                Boolean.parseBoolean(node.attributeValue("enabled")),
                Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null),
                node.attributeValue("owner"),
                Boolean.parseBoolean(node.attributeValue("hasManualTrigger")),
                Boolean.parseBoolean(node.attributeValue("hasJsonPrompt")),
                FMEAutomationLoggingMode.valueOf(node.attributeValue("loggingMode"))
        );
    }

    /**
     * @return this automation's ID.
     */
    @Override
    public UUID getId() {
        return id_;
    }

    /**
     * @return this automation's name.
     */
    @Override
    public String getName() {
        return name_;
    }

    /**
     * Sets this automation's name.
     * @param name the new name.
     */
    @Override
    public void setName(final String name) {
        name_ = name;
    }

    /**
     * @return a list of this automation's tags.
     */
    @Override
    public List<String> getTags() {
        // Returns a read-only view rather than a copy, so later setTags calls show through it.
        return Collections.unmodifiableList(tags_);
    }

    /**
     * Sets this automation's tags.
     * @param tags the new tags.
     */
    @Override
    public void setTags(final List<String> tags) {
        // Replaces the contents in place, so views already returned by getTags see the new tags. The
        // new tags are copied first, because they may be such a view of tags_ itself.
        final List<String> newTags = new ArrayList<>(tags);
        tags_.clear();
        tags_.addAll(newTags);
    }

    /**
     * @return this automation's creation date.
     */
    @Override
    public Date getDateCreated() {
        return created_;
    }

    /**
     * @return this automation's last updated date.
     */
    @Override
    public Date getDateUpdated() {
        return updated_;
    }

    /**
     * @return whether the automation is enabled or not.
     */
    @Override
    public boolean getIsEnabled() {
        return enabled_;
    }

    /**
     * @return the owner's UUID.
     */
    @Override
    public UUID getOwnerID() {
        return ownerID_;
    }

    /**
     * @return the owner's name.
     */
    @Override
    public String getOwner() {
        return owner_;
    }

    /**
     * @return whether the automation has a manual trigger or not.
     */
    @Override
    public boolean getHasManualTrigger() {
        return hasManualTrigger_;
    }

    /**
     * @return whether the automation has a JSON prompt or not.
     */
    @Override
    public boolean getHasJsonPrompt() {
        return hasJsonPrompt_;
    }

    /**
     * @return this automation's logging mode.
     */
    @Override
    public FMEAutomationLoggingMode getLoggingMode() {
        return loggingMode_;
    }

    /**
     * Encodes the tags into an XML element.
     * @param node an XML element.
     */
    private void encodeTagsTo(final Element node) {
        Element tags = node.addElement("TAGS");
        for (final String tag : tags_) {
            Element tagElement = tags.addElement("TAG");
            tagElement.setText(tag);
        }
    }

    /**
     * Encodes this automation into an XML element.
     * @param root an XML element.
     */
    @Override
    public void encodeTo(final Element root) {
        // Writes what the private element constructor reads back. The logging mode is written by
        // constant name so that valueOf can parse it.
        Element node = root.addElement("AUTOMATION");
        node.addAttribute("id", id_.toString());
        node.addAttribute("name", name_);
        node.addAttribute("created", FormattedDate.formatDate(created_));
        node.addAttribute("updated", FormattedDate.formatDate(updated_));
        node.addAttribute("enabled", Boolean.toString(enabled_));
        node.addAttribute("owner", owner_);
        // Decoding turns an absent ownerid back into a null owner ID.
        node.addAttribute("ownerid", ownerID_ != null ? ownerID_.toString() : null);
        node.addAttribute("hasManualTrigger", Boolean.toString(hasManualTrigger_));
        node.addAttribute("hasJsonPrompt", Boolean.toString(hasJsonPrompt_));
        node.addAttribute("loggingMode", loggingMode_.toString());
        // Always adds a TAGS element, even with no tags, because decoding requires it.
        encodeTagsTo(node);
    }

    /**
     * Decodes a new automation from an XML element.
     * @param root an XML element.
     * @return a new automation.
     */
    public static IFMEAutomation decodeFrom(final Element root) {
        // Only the first AUTOMATION child is read.
        Element node = root.element("AUTOMATION");
        return new FMEAutomation(node);
    }

    /**
     * Decodes a new list of tags from an XML element.
     * @param node an XML element.
     * @return a list of tags.
     */
    private static List<String> decodeTagsFrom(final Element node) {
        // Keeps the document order of the TAG children. Each tag is its element's text.
        return node.elements("TAG").stream().map(Element::getText).collect(Collectors.toList());
    }

    /**
     * Decodes a new list of automations from an XML element.
     * @param root an XML element.
     * @return a list of automations.
     */
    public static List<IFMEAutomation> decodeListFrom(final Element root) {
        // Builds one automation per AUTOMATION child, in document order. Gives an empty list if
        // there are none.
        return root.elements("AUTOMATION").stream().map(FMEAutomation::new).collect(Collectors.toList());
    }

    /**
     * @return a string representation of the automation.
     */
    @Override
    public String toString() {
        // Gives only the name, which may be null.
        return name_;
    }
}
