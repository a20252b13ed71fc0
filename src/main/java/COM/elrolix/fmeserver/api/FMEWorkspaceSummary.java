package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * The client-side representation of a workspace summary returned by the FME Server.
 *
 */
public class FMEWorkspaceSummary implements IFMEWorkspaceSummary, IFMEServerMessageConstants {
    /**
     * Holds only the six fields carried by a WORKSPACE_SUMMARY element. It has no id and no
     * dataset, parameter or resource data.
     */
    private String name_;
    private String title_;
    private String description_;
    private boolean isEnabled_;
    private UUID userID_;
    private String userName_;
    private Date lastPublishDate_;

    /**
     * Values are stored as given. Nothing is decoded or prettied until the getters run.
     */
    public FMEWorkspaceSummary(String name, String title, String description, boolean isEnabled, String userName,
                               Date lastPublishDate) {
        name_ = name;
        title_ = title;
        description_ = description;
        isEnabled_ = isEnabled;
        userName_ = userName;
        lastPublishDate_ = lastPublishDate;
    }

    /**
     * Form with the ID (may be null) and name of the user who last saved the workspace.
     */
    public FMEWorkspaceSummary(String name, String title, String description, boolean isEnabled, UUID userID, String userName,
                               Date lastPublishDate) {
        this(name, title, description, isEnabled, userName, lastPublishDate);
        userID_ = userID;
    }

    /**
     * Constructor that accepts the appropriate XML node data.
     *
     * @param node XML node that contains information about the workspace summary.
     */
    public FMEWorkspaceSummary(Element node) {
        // No number is parsed here, so missing attributes just leave null fields. The only
        // exception is is_enabled, which becomes false.
        name_ = node.attributeValue("name");
        title_ = node.attributeValue("title");
        // Only the description is decoded. It must stay paired with the wwjdEncode call in
        // addElement.
        description_ = WWJDParser.wwjdDecode(node.attributeValue("description"));
        isEnabled_ = Boolean.valueOf(node.attributeValue("is_enabled"));
        userName_ = node.attributeValue("username");
        userID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid")).map(UUID::fromString).orElse(null);
        lastPublishDate_ = FMEServerUtils.parseDateValue(node.attributeValue("lastpublishdate"));
    }

    /**
     * Accessor for the workspace name.
     *
     * @return The name of the workspace
     */
    @Override
    public String getName() {
        // Name, title and description are returned in prettyUpString form. User name and publish
        // date are returned as stored.
        return FMEServerUtils.prettyUpString(name_);
    }

    /**
     * Accessor for the workspace title.
     *
     * @return The title of the workspace
     */
    @Override
    public String getTitle() {
        return FMEServerUtils.prettyUpString(title_);
    }

    /**
     * Accessor for the workspace description.
     *
     * @return The description of the workspace
     */
    @Override
    public String getDescription() {
        return FMEServerUtils.prettyUpString(description_);
    }

    /**
     * Accessor for the workspace enabled/disabled attribute
     *
     * @return True if the workspace is enabled
     */
    @Override
    public boolean getIsEnabled() {
        return isEnabled_;
    }

    /**
     * Accessor for the workspace user name
     *
     * @return The user-name
     */
    @Override
    public String getUserName() {
        return userName_;
    }

    @Override
    public UUID getUserID() {
        return userID_;
    }

    /**
     * Accessor for the workspace published date
     *
     * @return The workspace published date
     */
    @Override
    public Date getLastPublishDate() {
        return lastPublishDate_;
    }

    /**
     * Static method to unmarshall an set of workspace summaries from the supplied XML document.
     *
     * @param workspaceSummariesNode XML document that contains one or more WORKSPACE_SUMMARY nodes
     * @return List of IFMEWorkspaceSummary objects that represent the data in the supplied XML document
     */
    static List<IFMEWorkspaceSummary> getWorkspaceSummariesFromNode(Element workspaceSummariesNode) {
        // The raw cast widens the list of FMEWorkspaceSummary to the interface type. With no
        // WORKSPACE_SUMMARY children the result is an empty list.
        return (List) workspaceSummariesNode.elements("WORKSPACE_SUMMARY").stream()
                .map(FMEWorkspaceSummary::new)
                .collect(Collectors.toList());
    }

    /**
     * Static method to unmarshall a single IFMEWorkspaceSummary instance from the supplied XML document.
     *
     * @param summaryNode XML document that contains a WORKSPACE_SUMMARY node
     * @return An IFMEWorkspaceSummary object that represents the data in the supplied XML document, or null if no
     * workspace metadata was found in the document
     */
    static IFMEWorkspaceSummary getWorkspaceSummaryFromNode(Element summaryNode) {
        // Reads only the first WORKSPACE_SUMMARY child and returns null when there is none.
        return (IFMEWorkspaceSummary) Optional.ofNullable(summaryNode.element("WORKSPACE_SUMMARY"))
                .map(FMEWorkspaceSummary::new)
                .orElse(null);
    }

    /**
     * Static method to marshall an IFMEWorkspaceSummary instance into the supplied XML document.
     *
     * @param wd   The IFMEWorkspaceSummary object to marshall
     * @param root XML document to receive the marshalled data
     * @return The newly added WORKSPACE_SUMMARY element
     */
    static Element addElement(IFMEWorkspaceSummary wd, Element root) {
        // Attribute names must match the node constructor. The values written are the getter
        // forms, so prettied text is what gets stored.
        Element elem = root.addElement("WORKSPACE_SUMMARY");
        elem.addAttribute("name", wd.getName());
        elem.addAttribute("title", wd.getTitle());
        elem.addAttribute("description", WWJDParser.wwjdEncode(wd.getDescription()));
        elem.addAttribute("is_enabled", String.valueOf(wd.getIsEnabled()));
        elem.addAttribute("username", wd.getUserName());
        if (wd.getUserID() != null)
            elem.addAttribute("lastsaveuserid", wd.getUserID().toString());
        elem.addAttribute("lastpublishdate", FMEServerUtils.formatDate(wd.getLastPublishDate()));

        return elem;
    }

    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
