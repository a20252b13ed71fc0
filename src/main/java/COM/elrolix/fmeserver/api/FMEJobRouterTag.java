/*
 * Holds one job router tag (name, description, engine and repository lists, default flag, priority
 * and type) and converts it to and from dom4j XML. The public constructors all delegate to the
 * six-argument one, which keeps field defaults for any null description, list or type. The Element
 * constructor reads a JOBROUTERTAG node's attributes and its ASSIGNEDENGINES and
 * ASSIGNEDREPOSITORIES containers. addElement and encodeTo write that same attribute and child
 * layout. Getters return the stored lists themselves, so a caller's edits show up in the tag.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEJobRouterTag implements IFMEJobRouterTag, IFMEServerMessageConstants, IFMEServerAPIConstants {

    /**
     * Stored as given in every constructor with no null check, so it can be null.
     */
    private final String tagName_;
    /**
     * The empty-string default survives only when the six-argument constructor gets a null
     * description; the Element constructor overwrites it and yields null when the attribute is
     * absent.
     */
    private String tagDescription_ = "";
    /**
     * Default empty list, replaced by the caller's own list (not a copy) unless that list is null.
     */
    private List<String> repositories_ = new ArrayList<>();

    private List<String> engines_ = new ArrayList<>();

    /**
     * False after the six-argument constructor; only the Element constructor and setDefaultTag can
     * make it true.
     */
    private boolean isDefault_;

    /**
     * No range check is applied here or in setPriority.
     */
    private int priority_;

    private FMEJobRouterTagType type_ = FMEJobRouterTagType.STANDARD_SYSTEM;

    /**
     * Priority used by every constructor that takes no priority argument.
     */
    private static final int kDefaultPriority = 6;

    public FMEJobRouterTag(String name, String description, FMEJobRouterTagType type) {
        this(name, description, new ArrayList<>(), new ArrayList<>(), kDefaultPriority, type);
    }

    public FMEJobRouterTag(String name, String description, int priority, FMEJobRouterTagType type) {
        this(name, description, new ArrayList<>(), new ArrayList<>(), priority, type);
    }

    public FMEJobRouterTag(String name, String description, List<String> engines, List<String> repositories, FMEJobRouterTagType type) {
        this(name, description, engines, repositories, kDefaultPriority, type);
    }

    public FMEJobRouterTag(String name, String description, List<String> engines, List<String> repositories) {
        this(name, description, engines, repositories, kDefaultPriority, FMEJobRouterTagType.STANDARD_SYSTEM);
    }

    public FMEJobRouterTag(String name, String description, List<String> engines, List<String> repositories, int priority) {
        this(name, description, engines, repositories, priority, FMEJobRouterTagType.STANDARD_SYSTEM);
    }

    /**
     * Lists are kept by reference, so later changes by the caller are visible through
     * getEngineAssociations and getRepositoryAssociations.
     */
    public FMEJobRouterTag(String name, String description, List<String> engines, List<String> repositories, int priority, FMEJobRouterTagType type) {
        tagName_ = name;

        if (description != null) {
            tagDescription_ = description;
        }

        if (engines != null) {
            engines_ = engines;
        }

        if (repositories != null) {
            repositories_ = repositories;
        }

        if (type != null) {
            type_ = type;
        }

        isDefault_ = false;
        priority_ = priority;
    }


    // Note that this creates an object from a JOBROUTERTAG node which has one associated tag
    public FMEJobRouterTag(Element node) {
        // No defaults are applied: a missing priority makes parseInt throw NumberFormatException,
        // a missing or unknown type makes valueOf throw, and a missing isdefault parses as false.
        tagName_ = node.attributeValue("name");
        tagDescription_ = node.attributeValue("description");
        isDefault_ = Boolean.parseBoolean(node.attributeValue("isdefault"));
        priority_ = Integer.parseInt(node.attributeValue("priority"));
        type_ = FMEJobRouterTagType.valueOf(node.attributeValue("type"));

        // Populate existing engine and repository associations
        engines_ = getAssignmentsListHelper(node, "ASSIGNEDENGINES", "ASSIGNEDENGINE", "engine");
        repositories_ = getAssignmentsListHelper(node, "ASSIGNEDREPOSITORIES", "ASSIGNEDREPOSITORY", "repository");
    }

    @Override
    public String getName() {
        return tagName_;
    }

    @Override
    public String getDescription() {
        return tagDescription_;
    }

    @Override
    public List<String> getEngineAssociations() { return engines_; }

    @Override
    public List<String> getRepositoryAssociations() { return repositories_; }

    @Override
    public boolean isDefaultTag() {
        return isDefault_;
    }

    @Override
    public int getPriority() {
        return priority_;
    }

    @Override
    public FMEJobRouterTagType getType() {
        return type_;
    }

    /**
     * Only on this class, not on IFMEJobRouterTag, so callers holding the interface cannot set it.
     */
    public void setDefaultTag(boolean isDefaultTag) {
        isDefault_ = isDefaultTag;
    }

    @Override
    public void setPriority(int priority) {
        priority_ = priority;
    }

    // helper function to add a child JOBROUTERTAG node to the root element
    static Element addElement(IFMEJobRouterTag tag, Element root) {
        // Writes the attribute names the Element constructor reads back; type is written as the
        // enum's string form, which valueOf parses.
        Element elem = root.addElement("JOBROUTERTAG");
        elem.addAttribute("name", tag.getName());
        elem.addAttribute("description", tag.getDescription());
        elem.addAttribute("isdefault", String.valueOf(tag.isDefaultTag()));
        elem.addAttribute("priority", String.valueOf(tag.getPriority()));
        elem.addAttribute("type", String.valueOf(tag.getType()));

        // The containers are written even for empty lists, and getAssignmentsListHelper needs them
        // because it does not null-check the container.
        addAssignedElementHelper(elem, "ASSIGNEDENGINES", "ASSIGNEDENGINE", "engine", tag.getEngineAssociations());
        addAssignedElementHelper(elem, "ASSIGNEDREPOSITORIES", "ASSIGNEDREPOSITORY", "repository", tag.getRepositoryAssociations());

        return elem;
    }

    /**
     * Trims each value, so an ASSIGNEDENGINE with engine " e1 " yields "e1"; a missing container
     * or a child without the attribute throws NullPointerException.
     */
    private static List<String> getAssignmentsListHelper(Element node, String assignmentsElementName, String assignmentElementName, String assignmentName) {
        Element topicsNode = node.element(assignmentsElementName);
        return topicsNode.elements(assignmentElementName)
                .stream()
                .map(topicNode -> topicNode.attributeValue(assignmentName).trim())
                .collect(Collectors.toList());
    }

    /**
     * Uses only the first JOBROUTERTAG child and returns null, not an empty Optional, when there
     * is none.
     */
    public static IFMEJobRouterTag getJobRouterTagFromNode(Element tagNode) {
        return Optional.ofNullable(tagNode.element("JOBROUTERTAG"))
                .map(FMEJobRouterTag::new)
                .orElse(null);
    }

    //get JobRouterTags from the JOBROUTERTAG children of the given node
    static List<IFMEJobRouterTag> getJobRouterTagsFromNode(Element repositoryNodes) {
        // Keeps document order; a node with no JOBROUTERTAG children gives an empty list.
        return repositoryNodes.elements("JOBROUTERTAG")
                .stream()
                .map(FMEJobRouterTag::new)
                .collect(Collectors.toList());
    }

    /**
     * The container is added even when the list is empty; a null list throws NullPointerException
     * in the loop.
     */
    private static void addAssignedElementHelper(Element elem, String assignmentsElementName, String assignmentElementName, String assignmentName, List<String> assignments) {
        // Create the container element for the assignments
        Element assignmentsElement = elem.addElement(assignmentsElementName);

        // Add one child element per assignment
        for (String assignment : assignments) {
            Element assignmentElement = assignmentsElement.addElement(assignmentElementName);
            assignmentElement.addAttribute(assignmentName, assignment);
        }
    }

    @Override
    public void encodeTo(Element root) {
        // Appends a new JOBROUTERTAG child to root rather than replacing existing ones.
        addElement(this, root);
    }
}
