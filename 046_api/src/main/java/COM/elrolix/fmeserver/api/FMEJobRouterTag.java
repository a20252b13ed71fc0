package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * A job router tag with its assigned engines and repositories.
 */
public class FMEJobRouterTag implements IFMEJobRouterTag, IFMEServerMessageConstants, IFMEServerAPIConstants {
    /**
     * Create a RouterTag wrapper for a new router-tag
     * 
     * @param name
     *            name of the tag
     * @param description
     *            the description applied to the tag
     * @param type
     *            the type of tag
     */
    public FMEJobRouterTag(String name, String description, FMEJobRouterTagType type) {
        // Defaults are priority 5, type STANDARD, and new empty mutable lists.
        this(name, description, new ArrayList<String>(), new ArrayList<String>(),5,type);
    }

    /**
     * Create a RouterTag wrapper for a new router-tag
     * 
     * @param name
     *            name of the tag
     * @param description
     *            the description applied to the tag
     * @param priority
     *            the priority of the tag
     * @param type
     *            the type of tag
     */
    public FMEJobRouterTag(String name, String description, int priority, FMEJobRouterTagType type) {
        this(name, description, new ArrayList<String>(), new ArrayList<String>(),priority,type);
    }

    /**
     * Create a RouterTag wrapper for a new router-tag
     * 
     * @param name
     *            name of the tag
     * @param description
     *            the description applied to the tag
     * @param assignedEngines
     *            the assigned engines for the tag
     * @param assignedRepositories
     *            the assigned repositories for the tag
     * @param type
     *            the type of tag
     */
    public FMEJobRouterTag(String name, String description, List<String> assignedEngines, List<String> assignedRepositories,
            FMEJobRouterTagType type) {
        this(name, description, assignedEngines, assignedRepositories, 5, type);
    }

    /**
     * Create a RouterTag wrapper for a new router-tag
     * 
     * @param name
     *            name of the tag
     * @param description
     *            the description to apply to the tag
     * @param assignedEngines
     *            the assigned engines for the tag
     * @param assignedRepositories
     *            the assigned repositories for the tag
     */
    public FMEJobRouterTag(String name, String description, List<String> assignedEngines, List<String> assignedRepositories) {
        this(name, description, assignedEngines, assignedRepositories, 5, FMEJobRouterTagType.STANDARD);
    }

    /**
     * Create a RouterTag wrapper for a new router-tag
     * 
     * @param name
     *            name of the tag
     * @param description
     *            the description to apply to the tag
     * @param assignedEngines
     *            the assigned engines for the tag
     * @param assignedRepositories
     *            the assigned repositories for the tag
     * @param priority
     *            the priority for the tag
     */
    public FMEJobRouterTag(String name, String description, List<String> assignedEngines, List<String> assignedRepositories,
            int priority) {
        this(name, description, assignedEngines, assignedRepositories, priority, FMEJobRouterTagType.STANDARD);
    }

    /**
     * Create a RouterTag wrapper for a new router-tag
     * 
     * @param name
     *            name of the tag
     * @param description
     *            the description to apply to the tag
     * @param assignedEngines
     *            the assigned engines for the tag
     * @param assignedRepositories
     *            the assigned repositories for the tag
     * @param priority
     *            the priority for the tag
     * @param type
     *            the type of tag
     */
    public FMEJobRouterTag(String name, String description, List<String> assignedEngines, List<String> assignedRepositories,
            int priority, FMEJobRouterTagType type) {
        // The name is stored as given, even when null. A null description, list or type keeps the
        // field's initial value: "", an empty list, or STANDARD.
        tagName_ = name;
        if (description != null) {
            tagDescription_ = description;
        }
        // A non-null list is stored by reference, not copied. Later changes by the caller show up
        // in this tag and in what addElement writes.
        if (assignedEngines != null) {
            engines_ = assignedEngines;
        }
        if (assignedRepositories != null) {
            repositories_ = assignedRepositories;
        }
        if (type != null) {
            type_ = type;
        }
        // Tags built in code start as non-default. Only setDefaultTag or the XML constructor can
        // set the flag.
        isDefault_ = false;
        priority_ = priority;
    }

    /**
     * Instantiate a router-tag wrapper directly from the provided XML.
     * 
     * @param node
     *            the router tag element
     */
    public FMEJobRouterTag(Element node) {
        tagName_ = node.attributeValue("name");
        // This assignment replaces the "" default, so a missing description attribute leaves it
        // null.
        tagDescription_ = node.attributeValue("description");
        isDefault_ = Boolean.parseBoolean(node.attributeValue("isdefault"));
        priority_ = Integer.parseInt(node.attributeValue("priority"));
        // This reads back the enum name that addElement writes through String.valueOf. The enum
        // does not override toString, so the round trip holds.
        type_ = FMEJobRouterTagType.valueOf(node.attributeValue("type"));

        // The ASSIGNEDENGINES and ASSIGNEDREPOSITORIES elements must exist, even when empty, or
        // line 613 throws NullPointerException. addElement always writes both.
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
    public List<String> getEngineAssociations() {
        // This returns the internal list itself, so callers that modify it change the tag.
        return engines_;
    }

    @Override
    public List<String> getRepositoryAssociations() {
        return repositories_;

    }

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

    public void setDefaultTag(boolean isDefaultTag) {
        isDefault_ = isDefaultTag;
    }

    /**
     * Add a router tag element to the given root according to the schema.
     * 
     * @param tag
     *            the tag to add
     * @param root
     *            the root to add the tag to
     * @return the added tag element
     */
    static Element addElement(IFMEJobRouterTag tag, Element root) {
        Element elem = root.addElement("JOBROUTERTAG");
        elem.addAttribute("name", tag.getName());
        elem.addAttribute("description", tag.getDescription());
        elem.addAttribute("isdefault", String.valueOf(tag.isDefaultTag()));
        elem.addAttribute("priority", String.valueOf(tag.getPriority()));
        elem.addAttribute("type", String.valueOf(tag.getType()));

        addAssignedElementHelper(elem, "ASSIGNEDENGINES", "ASSIGNEDENGINE", "engine", tag.getEngineAssociations());
        addAssignedElementHelper(elem, "ASSIGNEDREPOSITORIES", "ASSIGNEDREPOSITORY", "repository",
                tag.getRepositoryAssociations());
        return elem;
    }

    /**
     * Get the trimmed attribute values of the child elements inside a list element
     * 
     * @param node
     *            the node containing the list element
     * @param listTag
     *            the name of the list element
     * @param childElementTag
     *            the name of the child elements
     * @param attributeName
     *            the attribute read from each child element
     * @return the list of contained strings
     */
    private static List<String> getAssignmentsListHelper(Element node, String listTag, String childElementTag,
            String attributeName) {
        Element topicsNode = node.element(listTag);
        // Each value is trimmed. A child element lacking the attribute throws
        // NullPointerException.
        return topicsNode.elements(childElementTag).stream().map(topicNode -> topicNode.attributeValue(attributeName).trim())
                .collect(Collectors.toList());
    }

    /**
     * Instantiates a single tag from a node according to the schema.
     * 
     * @param tagNode
     *            the node containing the single tag
     * @return the tag from the node or null
     */
    public static IFMEJobRouterTag getJobRouterTagFromNode(Element tagNode) {
        // Only the first JOBROUTERTAG child is used, and null is returned when there is none.
        return Optional.ofNullable(tagNode.element("JOBROUTERTAG")).map(FMEJobRouterTag::new).orElse(null);
    }

    /**
     * Instantiates all the tags contained in a node according to the schema.
     * 
     * @param repositoryNodes
     *            the node containing all the router tags
     * @return the list of tags or an empty list if no tags were found in the node
     */
    static List<IFMEJobRouterTag> getJobRouterTagsFromNode(Element repositoryNodes) {
        // Only direct children are read. The result is an empty list when there are none.
        return repositoryNodes.elements("JOBROUTERTAG").stream().map(FMEJobRouterTag::new).collect(Collectors.toList());
    }


    /**
     * Add the values in the given list.
     * 
     * @param elem
     *            the element to add the list element to
     * @param listTag
     *            the tag for the containing element
     * @param childElementTag
     *            the name of the child element
     * @param childAttributeName
     *            the name of attribute to add the child element value to
     * @param values
     *            the list of values to add
     */
    private static void addAssignedElementHelper(Element elem, String listTag, String childElementTag, String childAttributeName,
            List<String> values) {
        Element assignmentsElement = elem.addElement(listTag);
        // Values are written in list order. A null list throws NullPointerException, but an empty
        // list still writes the empty container element.
        for (String assignment : values) {
            Element assignmentElement = assignmentsElement.addElement(childElementTag);
            assignmentElement.addAttribute(childAttributeName, assignment);
        }
    }

    @Override
    public void encodeTo(Element root) {
        // The element added to root is not returned here.
        addElement(this, root);
    }

    private String tagName_;
    private String tagDescription_ = "";

    private List<String> repositories_ = new ArrayList<String>();
    private List<String> engines_ = new ArrayList<String>();
    private boolean isDefault_;
    private int priority_;
    private FMEJobRouterTagType type_ = FMEJobRouterTagType.STANDARD;
}
