/*
 * Holds one project's metadata and its list of project items, and converts them to and from dom4j
 * XML. A project is built either directly, with a random or a given id, or from a PROJECT element.
 * In the XML case the attributes fill the same fields and the PROJECTITEM children become the item
 * list. encodeTo writes a PROJECT element with the same attribute names. Metadata is fixed once
 * constructed, but addItem, removeItem and getItems all share one mutable item list.
 */
package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.ds.FormattedDate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Implementation of the FME Project.
 */
public class FMEProject implements IFMEProject, IFMEServerMessageConstants
{
    private final UUID id_;
    private final String name_;
    private final String uid_;
    private final String hub_publisher_uid_;
    private final UUID ownerID_;
    private final String owner_;
    private final String description_;
    private final String readme_;
    private final String version_;
    private final Date lastSaveDate_;
    private final UUID userID_;
    private final String userName_;
    /**
     * Not final because the XML constructor replaces this empty list with the parsed items after
     * delegating to the main constructor, which takes no item list.
     */
    private List<IFMEProjectItem> items_ = new ArrayList<>();
    private final boolean isShareable_;
    private final boolean hasIcon_;

    public FMEProject(
            String name,
            String uid,
            String hub_publisher_uid,
            String description,
            String readme,
            String version)
    {
        // Gives the new project a fresh random id; use the id-taking constructor to keep an
        // existing id.
        this(UUID.randomUUID(), name, uid, hub_publisher_uid, description, readme, version);
    }

    public FMEProject(
            UUID id,
            String name,
            String uid,
            String hub_publisher_uid,
            String description,
            String readme,
            String version)
    {
        // Leaves save date, user name, owner and both user and owner ids null, and both flags
        // false, with an empty item list.
        this(id, name, uid, hub_publisher_uid, description, readme, version, null, null, null, null, null, false, false);
    }

    public FMEProject(
            UUID id,
            String name,
            String uid,
            String hub_publisher_uid,
            String description,
            String readme,
            String version,
            Date lastSaveDate,
            UUID userID,
            String userName,
            UUID ownerID,
            String owner,
            boolean isShareable,
            boolean hasIcon)
    {
        this.id_ = id;
        this.name_ = name;
        this.uid_ = uid;
        this.hub_publisher_uid_ = hub_publisher_uid;
        this.description_ = description;
        this.readme_ = readme;
        this.version_ = version;
        this.lastSaveDate_ = lastSaveDate;
        this.userID_ = userID;
        this.userName_ = userName;
        this.ownerID_ = ownerID;
        this.owner_ = owner;
        this.isShareable_ = isShareable;
        this.hasIcon_ = hasIcon;
    }

    private FMEProject(Element node)
    {
        // Requires projectid to hold a UUID string and readme to hold Base64 of UTF-8 text, the
        // form addElement writes. userid and ownerid are optional: when absent, the Optional
        // yields null instead of passing null to UUID.fromString. Boolean.parseBoolean gives false
        // for a missing flag or for any value other than "true" ignoring case, so
        // isshareable="yes" reads as false.
        this(
                UUID.fromString(node.attributeValue("projectid")),
                node.attributeValue("name"),
                node.attributeValue("uid"),
                node.attributeValue("hubpublisheruid"),
                node.attributeValue("description"),
                new String(Base64.getDecoder().decode(node.attributeValue("readme")), StandardCharsets.UTF_8),
                node.attributeValue("version"),
                FormattedDate.parseDateValue(node.attributeValue("lastSaveDate")),
                Optional.ofNullable(node.attributeValue("userid")).map(UUID::fromString).orElse(null),
                node.attributeValue("username"),
                Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null),
                node.attributeValue("owner"),
                Boolean.parseBoolean(node.attributeValue("isshareable")),
                Boolean.parseBoolean(node.attributeValue("hasicon")));

        // Must run after this(...) because the delegated constructor has no item parameter. Only
        // direct PROJECTITEM children of this PROJECT element are read.
        this.items_ = FMEProjectItem.getProjectItemsFromNode(node);
    }

    @Override
    public UUID getID()
    {
        return this.id_;
    }

    @Override
    public String getName()
    {
        return FMEServerUtils.prettyUpString(this.name_);
    }

    @Override
    public String getUid()
    {
        return FMEServerUtils.prettyUpString(this.uid_);
    }

    @Override
    public String getFmeHubPublisherUid() {
        return FMEServerUtils.prettyUpString(this.hub_publisher_uid_);
    }

    @Override
    public UUID getOwnerID()
    {
        return this.ownerID_;
    }

    @Override
    public String getOwner()
    {
        return FMEServerUtils.prettyUpString(this.owner_);
    }

    @Override
    public String getDescription()
    {
        return FMEServerUtils.prettyUpString(this.description_);
    }

    @Override
    public String getReadme()
    {
        return FMEServerUtils.prettyUpString(this.readme_);
    }

    @Override
    public String getVersion()
    {
        return FMEServerUtils.prettyUpString(this.version_);
    }

    @Override
    public Date getLastSaveDate()
    {
        return this.lastSaveDate_;
    }

    @Override
    public UUID getUserID()
    {
        return this.userID_;
    }

    @Override
    public String getUserName()
    {
        return FMEServerUtils.prettyUpString(this.userName_);
    }

    @Override
    public List<IFMEProjectItem> getItems()
    {
        // Returns the live list rather than a copy, so changes made by callers alter this project
        // and what encodeTo writes.
        return this.items_;
    }

    @Override
    public void addItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName)
    {
        // There is no duplicate check, so adding the same type, scope and name twice stores two
        // entries. FMEProjectItem stores a null scope as an empty string, which removeItem treats
        // as matching any scope.
        IFMEProjectItem item = new FMEProjectItem(type, scope, itemName);
        this.items_.add(item);
    }

    @Override
    public void addItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName, String itemLegacyName) {
        IFMEProjectItem item = new FMEProjectItem(type, scope, itemName, itemLegacyName);
        this.items_.add(item);
    }

    @Override
    public void removeItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName)
    {
        // The explicit iterator lets matches be deleted during the loop; removing through the list
        // itself would make the next iterator step throw ConcurrentModificationException. Every
        // matching item is removed, not just the first.
        Iterator<IFMEProjectItem> iterator = this.items_.iterator();

        while (iterator.hasNext())
        {
            IFMEProjectItem item = iterator.next();
            if (item.getType() != type || !item.getItemName().equals(itemName))
                continue;

            // An item with a null or empty scope matches any requested scope; otherwise the scopes
            // must be equal. For example, removeItem(WORKSPACE, "repo", "a") removes (WORKSPACE,
            // "", "a") and (WORKSPACE, "repo", "a") but keeps (WORKSPACE, "other", "a").
            if (item.getScope() == null || item.getScope().isEmpty() || item.getScope().equals(scope))
                iterator.remove();
        }
    }

    @Override
    public boolean isShareable()
    {
        return this.isShareable_;
    }

    @Override
    public boolean hasIcon()
    {
        return this.hasIcon_;
    }

    public static List<IFMEProject> getProjectsFromNode(Element projectsNode)
    {
        // Parses each direct PROJECT child in document order; an element with none gives an empty
        // list.
        return projectsNode.elements("PROJECT").stream()
                .<IFMEProject>map(FMEProject::new)
                .collect(Collectors.toList());
    }

    public static IFMEProject getProjectFromNode(Element projectNode)
    {
        // Reads only the first PROJECT child and returns null when there is none.
        return Optional.ofNullable(projectNode.element("PROJECT"))
                .map(FMEProject::new)
                .orElse(null);
    }

    private static void addElement(IFMEProject project, Element root) {
        // Uses the attribute names the XML constructor reads and takes every value through the
        // interface getters, so any IFMEProject implementation can be encoded this way.
        Element elem = root.addElement("PROJECT");
        elem.addAttribute("projectid", project.getID().toString());
        elem.addAttribute("name", project.getName());
        elem.addAttribute("uid", project.getUid());
        elem.addAttribute("hubpublisheruid", project.getFmeHubPublisherUid());
        elem.addAttribute("description",project.getDescription());
        // Stored as Base64 of the UTF-8 bytes, mirroring the decode in the XML constructor.
        elem.addAttribute(
                "readme",
                Base64.getEncoder().encodeToString(project.getReadme().getBytes(StandardCharsets.UTF_8)));
        elem.addAttribute("version", project.getVersion());
        elem.addAttribute("lastSaveDate", FormattedDate.formatDate(project.getLastSaveDate()));
        elem.addAttribute("username", project.getUserName());
        // userid and ownerid are written only when set, so a missing id reads back as null through
        // the Optional in the XML constructor.
        if (project.getUserID() != null)
            elem.addAttribute("userid", project.getUserID().toString());
        elem.addAttribute("owner",project.getOwner());
        if (project.getOwnerID() != null)
            elem.addAttribute("ownerid", project.getOwnerID().toString());
        elem.addAttribute("isshareable", String.valueOf(project.isShareable()));
        elem.addAttribute("hasicon", String.valueOf(project.hasIcon()));
        // Each item becomes a PROJECTITEM child of this element, the shape getProjectItemsFromNode
        // reads back.
        for (IFMEProjectItem item : project.getItems())
            FMEProjectItem.addElement(item, elem);
    }

    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
