/*
 * Holds the short form of a workspace (name, title, description, enabled flag, last-save user and
 * publish date) and converts it to and from a dom4j WORKSPACE_SUMMARY element. The node
 * constructor and addElement use the same attribute names and pair wwjdDecode with wwjdEncode on
 * the description, so a written element can be read back. Unlike the full workspace, it holds no
 * ID, datasets or request helpers.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEWorkspaceSummary
    implements
    IFMEWorkspaceSummary,
    IFMEServerMessageConstants
{

    private final String  name_;
    private final String  title_;
    private final String  description_;
    private final boolean isEnabled_;
    private final UUID    userID_;
    private final String  userName_;
    private final Date    lastPublishDate_;

    public FMEWorkspaceSummary(final String name, final String title, final String description, final boolean isEnabled, final UUID userID, final String userName,
            final Date lastPublishDate)
    {
        super();

        this.name_ = name;
        this.title_ = title;
        this.description_ = description;
        this.isEnabled_ = isEnabled;
        this.userID_ = userID;
        this.userName_ = userName;
        this.lastPublishDate_ = lastPublishDate;
    }

    public FMEWorkspaceSummary(final Element node)
    {
        super();

        this.name_ = node.attributeValue("name");
        this.title_ = node.attributeValue("title");
        this.description_ = WWJDParser.wwjdDecode(node.attributeValue("description"));
        // A missing attribute or any value other than "true" in some letter case gives false.
        this.isEnabled_ = Boolean.parseBoolean(node.attributeValue("is_enabled"));
        // If the attribute is absent the field is null; a malformed value makes UUID.fromString
        // throw IllegalArgumentException.
        this.userID_ = Optional
                .ofNullable(node.attributeValue("lastsaveuserid"))
                .map(UUID::fromString)
                .orElse(null);
        this.userName_ = node.attributeValue("username");
        this.lastPublishDate_ = FormattedDate.parseDateValue(node.attributeValue("lastpublishdate"));
    }

    @Override
    public String getName()
    {
        // The name, title and description getters return prettyUpString of the field; the user
        // name is returned as stored.
        return FMEServerUtils.prettyUpString(this.name_);
    }

    @Override
    public String getTitle()
    {
        return FMEServerUtils.prettyUpString(this.title_);
    }

    @Override
    public String getDescription()
    {
        return FMEServerUtils.prettyUpString(this.description_);
    }

    @Override
    public boolean getIsEnabled()
    {
        return this.isEnabled_;
    }

    @Override
    public UUID getUserID()
    {
        return this.userID_;
    }

    @Override
    public String getUserName()
    {
        return this.userName_;
    }

    @Override
    public Date getLastPublishDate()
    {
        return this.lastPublishDate_;
    }

    /**
     * Builds one summary per direct WORKSPACE_SUMMARY child in document order; an element with
     * none gives an empty list.
     */
    static List<IFMEWorkspaceSummary> getWorkspaceSummariesFromNode(final Element workspaceDescriptorNodes)
    {
        return workspaceDescriptorNodes
                .elements("WORKSPACE_SUMMARY")
                .stream()
                .map(FMEWorkspaceSummary::new)
                .collect(Collectors.toList());
    }

    /**
     * Reads only the first direct WORKSPACE_SUMMARY child and returns null when there is none.
     */
    static IFMEWorkspaceSummary getWorkspaceSummaryFromNode(final Element workspaceDescriptorNode)
    {
        return Optional.ofNullable(workspaceDescriptorNode.element("WORKSPACE_SUMMARY"))
                .map(FMEWorkspaceSummary::new)
                .orElse(null);
    }

    /**
     * Uses only interface getters, so any IFMEWorkspaceSummary implementation can be written; the
     * user ID attribute appears only when it is non-null.
     */
    static void addElement(final IFMEWorkspaceSummary wd, final Element root)
    {
        final Element elem = root.addElement("WORKSPACE_SUMMARY");
        elem.addAttribute("name", wd.getName());
        elem.addAttribute("title", wd.getTitle());
        elem.addAttribute("description", WWJDParser.wwjdEncode(wd.getDescription()));
        elem.addAttribute("is_enabled", String.valueOf(wd.getIsEnabled()));
        elem.addAttribute("username", wd.getUserName());
        if (wd.getUserID() != null)
        {
            elem.addAttribute("lastsaveuserid", wd.getUserID().toString());
        }
        elem.addAttribute("lastpublishdate", FormattedDate.formatDate(wd.getLastPublishDate()));
    }

    @Override
    public void encodeTo(final Element root)
    {
        FMEWorkspaceSummary.addElement(this, root);
    }
}
