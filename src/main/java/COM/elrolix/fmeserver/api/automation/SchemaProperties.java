/*
 * Builds, and later reads back, a description of automation message keys. Everything is held as
 * strings in one property accessor, split into the sections descriptions, keys, triggers, groups,
 * fixed and automations-only. Setters store each group's key list, optional description and
 * triggers, and record the group name in a local list. setGroups then sorts those names and stores
 * the ordered list. Lists are saved as comma-joined strings and split on commas when read back, so
 * getGroupNames returns whatever the last setGroups call wrote.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains automation message groups, keys and their descriptions.
 *
 */
public class SchemaProperties {

    /**
     * Single store shared by every setter and getter; the first argument of each call names the
     * section, which keeps descriptions, key lists, triggers, group order and flags apart.
     */
    private final IFMEPropertyAccessor properties_;

    /**
     * Names collected by the public setGroup in call order, duplicates included; only setGroups()
     * reads it, so groups added after that call are missing from the stored order until it runs
     * again.
     */
    private List<String> groupList_ = new ArrayList<>();

    public SchemaProperties() {
        this(new FMEPropertyAccessor());
    }

    /**
     * Lets same-package code supply the accessor that every read and write then goes through.
     */
    SchemaProperties(IFMEPropertyAccessor properties) {
        properties_ = properties;
    }

    // Key Names
    public void setGeneralAttributes(String description, List<String> attributes) {
        setGroup("general", description, attributes);
    }

    /**
     * Triggers are written under the group's own name in the triggers section, then the group
     * itself is stored; setErrorAttributes takes the same steps.
     */
    public void setEventAttributes(String groupName, String groupDescription, List<String> attributes, List<String> triggers) {
        setListProperty("triggers", groupName, triggers);
        setGroup(groupName, groupDescription, attributes);
    }

    public void setAutomationAppAttributes(String description, List<String> attributes) {
        setGroup("automationApp", description, attributes);
    }

    public void setErrorAttributes(String groupName, String groupDescription, List<String> attributes, List<String> triggers) {
        setListProperty("triggers", groupName, triggers);
        setGroup(groupName, groupDescription, attributes);
    }

    public String getGeneralGroup() {
        return "general";
    }

    public String getEventGroup() {
        return "eventGroup";
    }

    public String getErrorGroup() {
        return "errorGroup";
    }

    public String getAutomationAppGroup() {
        return "automationApp";
    }

    public void setGroups() {
        setGroups(groupList_);
    }

    public void setGroups(List<String> groupNames) {

        Comparator<String> comparator;
        // Each of the four comparators below puts its one fixed group name ahead of any other name
        // and returns 0 for two other names, which hands the decision to the next comparator in
        // the chain.
        Comparator<String> general = (String o1, String o2) -> {
            if (o1.equals(getGeneralGroup())) {
                return -1;
            } else if (o2.equals(getGeneralGroup())) {
                return 1;
            } else {
                return 0;
            }
        };

        Comparator<String> event = (String o1, String o2) -> {
            if (o1.equals(getEventGroup())) {
                return -1;
            } else if (o2.equals(getEventGroup())) {
                return 1;
            } else {
                return 0;
            }
        };

        Comparator<String> automationApp = (String o1, String o2) -> {
            if (o1.equals(getAutomationAppGroup())) {
                return -1;
            } else if (o2.equals(getAutomationAppGroup())) {
                return 1;
            } else {
                return 0;
            }
        };

        Comparator<String> error = (String o1, String o2) -> {
            if (o1.equals(getErrorGroup())) {
                return -1;
            } else if (o2.equals(getErrorGroup())) {
                return 1;
            } else {
                return 0;
            }
        };

        // Order is general, eventGroup, automationApp, errorGroup, then the rest by description,
        // or by the name itself when it has none. Example: group b1 described as Alpha and
        // undescribed group a1 sort as b1, a1, because Alpha sorts before a1 (capital letters
        // compare lower).
        comparator = general.thenComparing(event).thenComparing(automationApp).thenComparing(error).thenComparing(n -> getDescription(n).orElse(n));
        List<String> sorted = groupNames.stream()
                .sorted(comparator)
                .collect(Collectors.toList());

        // Replaces any earlier order; the input list keeps its order because sorting works on a
        // stream.
        setListProperty("groups", "names", sorted);
    }

    /**
     * Keys are stored under the group name, so a second call with the same name replaces its keys
     * but adds the name to groupList_ a second time.
     */
    public String setGroup(String groupName, List<String> attributes) {
        setListProperty("keys", groupName, attributes);
        groupList_.add(groupName);
        return groupName;
    }

    /**
     * The description goes into the same descriptions section as attribute descriptions, so a
     * group and an attribute with the same name share one entry.
     */
    private String setGroup(String groupName, String groupDescription, List<String> attributes) {
        setDescriptions(groupName, groupDescription);
        return setGroup(groupName, attributes);
    }

    public String setGroup(String groupName, String groupDescription, List<String> attributes, String trigger) {
        setListProperty("triggers", groupName, Collections.singletonList(trigger));
        return setGroup(groupName, groupDescription, attributes);
    }

    public String setGroup(String groupName, String groupDescription, List<String> attributes, List<String> triggers) {
        setListProperty("triggers", groupName, triggers);
        return setGroup(groupName, groupDescription, attributes);
    }

    // Descriptions
    public void setDescriptions(String... pairs) {
        // Arguments are read as name, description pairs; the i + 1 bound drops a trailing unpaired
        // value, so (a, A, b) writes only a with description A.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            properties_.setProperty("descriptions", pairs[i], pairs[i + 1]);
        }
    }

    public void setDescriptions(List<String> attributes,
                                List<String> descriptions) {
        // Pairs items by index and stops at the shorter list.
        for (int i = 0; i < attributes.size() && i < descriptions.size(); i++) {
            properties_.setProperty("descriptions", attributes.get(i), descriptions.get(i));
        }
    }

    public void setHideEditSchema(String... attributes) {
        // Writes true under the fixed section; the getters only test whether the key exists, not
        // its value.
        Arrays.stream(attributes).forEach(n -> properties_.setProperty("fixed", n, "true"));
    }

    public void setHideSystemEventEmail(String... attributes) {
        Arrays.stream(attributes).forEach(n -> properties_.setProperty("automations-only", n, "true"));
    }

    public IFMEPropertyAccessor getProperties() {
        return properties_;
    }

    /**
     * An item that itself contains a comma comes back as two items when read.
     */
    private void setListProperty(String path, String key, List<String> list) {
        properties_.setProperty(path, key, StringUtils.join(list, ","));
    }

    private List<String> getListProperty(String path, String key) {
        // StringUtils.split drops empty tokens, so a stored a,,b reads back as two items;
        // Arrays.asList gives a fixed-size list.
        return Arrays.asList(StringUtils.split(properties_.getProperty(path, key), ","));
    }

    public List<String> getGroupNames() {
        return getListProperty("groups", "names");
    }

    public Optional<String> getGroupDescription(String groupName) {
        return getDescription(groupName);
    }

    public List<String> getAttributes(String groupName) {
        return getListProperty("keys", groupName);
    }

    public Optional<String> getAttributeDescription(String attribute) {
        return getDescription(attribute);
    }

    /**
     * Testing hasProperty first makes a missing description an empty Optional, which setGroups
     * turns into a fallback to the name.
     */
    private Optional<String> getDescription(String key) {
        if (properties_.hasProperty("descriptions", key)) {
            return Optional.of(properties_.getProperty("descriptions", key));
        } else {
            return Optional.empty();
        }
    }

    public boolean hasFlags(String attribute) {
        return properties_.hasProperty("fixed", attribute) ||
                properties_.hasProperty("automations-only", attribute);
    }

    public boolean getHideEditSchema(String attribute) {
        return properties_.hasProperty("fixed", attribute);
    }

    public boolean getHideSystemEventEmail(String attribute) {
        return properties_.hasProperty("automations-only", attribute);
    }

    public boolean hasTriggers(String attribute) {
        return properties_.hasProperty("triggers", attribute);
    }

    public List<String> getTriggers(String attribute) {
        return getListProperty("triggers", attribute);
    }
}
