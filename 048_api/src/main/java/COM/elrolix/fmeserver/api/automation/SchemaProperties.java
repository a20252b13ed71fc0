/*
 * Builds and reads a schema of message keys on top of a property accessor, storing everything as
 * strings under a section and a name. Each group maps to a comma-joined key list under keys,
 * optional trigger regexes under triggers, and a description under descriptions. The ordered group
 * list is stored under groups/names. Per-key flags live in the fixed and automations-only
 * sections, where only presence is checked. Writers such as setGroup and setEventKeys fill these
 * sections, and setGroups orders the names that getGroupNames later returns.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SchemaProperties {
    private final IFMEPropertyAccessor properties_;

    public SchemaProperties() {
	this(new FMEPropertyAccessor());
    }

    /**
     * Package-private so that code in this package can supply its own accessor; the public
     * constructor uses a new FMEPropertyAccessor instead.
     */
    SchemaProperties(IFMEPropertyAccessor properties) {
	properties_ = properties;
    }

    public void setGeneralKeys(String category, List<String> schemaKeys) {
	setGroup("general", category, schemaKeys);
    }

    /**
     * The trigger regex doubles as the group name: the trigger list and the key list are both
     * stored under it, and category becomes its description.
     */
    public void setEventKeys(String triggerRegex, String category, List<String> schemaKeys,
	    List<String> triggers) {
	setListProperty("triggers", triggerRegex, triggers);
	setGroup(triggerRegex, category, schemaKeys);
    }

    public String getGeneralGroup() {
	return "general";
    }

    public String getEventGroup() {
	return "eventGroup";
    }

    public void setGroups(String... groupNames) {
	setGroups(Arrays.asList(groupNames));
    }

    /**
     * Orders general first, then eventGroup, then the remaining groups by description, using the
     * name when a group has no description. For example, general, zeta, eventGroup, alpha with no
     * descriptions becomes general, eventGroup, alpha, zeta. Descriptions must be set before this
     * call to affect the order.
     */
    public void setGroups(List<String> groupNames) {
	Comparator<String> comparator = (o1, o2) -> {
	    if (o1.equals(getGeneralGroup())) {
		return -1;
	    }
	    if (o2.equals(getGeneralGroup())) {
		return 1;
	    }
	    return 0;
	};
	Comparator<String> comparator1 = (o1, o2) -> {
	    if (o1.equals(getEventGroup())) {
		return -1;
	    }
	    if (o2.equals(getEventGroup())) {
		return 1;
	    }
	    return 0;
	};
	comparator = comparator.thenComparing(comparator1);
	// Uses String natural ordering, which is case-sensitive and puts uppercase letters before
	// lowercase ones.
	comparator = comparator.thenComparing(name -> getDescription(name).orElse(name));
	List<String> sorted = groupNames.stream().sorted(comparator).collect(Collectors.toList());
	setListProperty("groups", "names", sorted);
    }

    /**
     * Returns groupName so that callers can collect names to pass on to setGroups.
     */
    public String setGroup(String groupName, List<String> schemaKeys) {
	setListProperty("keys", groupName, schemaKeys);
	return groupName;
    }

    private String setGroup(String groupName, String category, List<String> schemaKeys) {
	// Stores the category as the group's description, which setGroups then uses for ordering.
	setDescriptions(groupName, category);
	return setGroup(groupName, schemaKeys);
    }

    public String setGroup(String groupName, String category, List<String> schemaKeys,
	    String triggerRegex) {
	setListProperty("triggers", groupName, Collections.singletonList(triggerRegex));
	return setGroup(groupName, category, schemaKeys);
    }

    public String setGroup(String groupName, String category, List<String> schemaKeys,
	    List<String> triggerRegexes) {
	setListProperty("triggers", groupName, triggerRegexes);
	return setGroup(groupName, category, schemaKeys);
    }
    public void setDescriptions(String... keyDescriptions) {
	// Reads the arguments as key, description pairs and ignores a trailing unpaired key, so (a, A,
	// b) sets only a.
	for (int i = 0; i + 1 < keyDescriptions.length; i += 2) {
	    properties_.setProperty("descriptions", keyDescriptions[i], keyDescriptions[i + 1]);
	}
    }

    public void setDescriptions(List<String> keys, List<String> descriptions) {
	// Stops at the shorter list, so extra entries in the longer list are dropped.
	for (int i = 0; i < keys.size() && i < descriptions.size(); ++i) {
	    properties_.setProperty("descriptions", keys.get(i), descriptions.get(i));
	}
    }

    public void setHideEditSchema(String... keys) {
	// Stores the string true, but readers only test whether the key exists.
	Arrays.stream(keys).forEach(key -> properties_.setProperty("fixed", key, "true"));
    }

    public void setHideSystemEventEmail(String... keys) {
	Arrays.stream(keys).forEach(key -> properties_.setProperty("automations-only", key, "true"));
    }

    public IFMEPropertyAccessor getProperties() {
	return properties_;
    }

    private void setListProperty(String key, String group, List<String> values) {
	// Joins values with commas, so a value that itself contains a comma reads back as separate
	// entries.
	properties_.setProperty(key, group, StringUtils.join(values, ","));
    }

    private List<String> getListProperty(String key, String name) {
	// StringUtils.split treats adjacent commas as one and yields no empty tokens. The result is a
	// fixed-size list.
	return Arrays.asList(StringUtils.split(properties_.getProperty(key, name), ","));
    }

    public List<String> getGroupNames() {
	return getListProperty("groups", "names");
    }

    public Optional<String> getGroupDescription(String groupName) {
	return getDescription(groupName);
    }

    public List<String> getKeys(String groupName) {
	return getListProperty("keys", groupName);
    }

    public Optional<String> getKeyDescription(String key) {
	return getDescription(key);
    }

    private Optional<String> getDescription(String key) {
	if (properties_.hasProperty("descriptions", key)) {
	    return Optional.of(properties_.getProperty("descriptions", key));
	}
	return Optional.empty();
    }

    /**
     * True when the key appears in either flag section.
     */
    public boolean hasFlags(String key) {
	return properties_.hasProperty("fixed", key) ||
		properties_.hasProperty("automations-only", key);
    }

    public boolean getHideEditSchema(String key) {
	return properties_.hasProperty("fixed", key);
    }

    public boolean getHideSystemEventEmail(String key) {
	return properties_.hasProperty("automations-only", key);
    }

    public boolean hasTriggers(String group) {
	return properties_.hasProperty("triggers", group);
    }

    public List<String> getTriggers(String group) {
	return getListProperty("triggers", group);
    }
}
