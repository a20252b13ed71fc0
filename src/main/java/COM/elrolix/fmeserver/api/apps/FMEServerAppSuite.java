/*
 * Holds one app suite and converts it to and from a SERVERAPPSUITE dom4j element. The suite has a
 * UUID, a name, a Base64-carried description, access settings, optional styling, a list of links
 * and save and owner metadata. Reading goes through the private Element constructor, which the two
 * static factories call. Writing goes through encodeTo, which uses the same attribute names.
 * Unlike FMEServerApp, encodeTo here checks roles and links for null, which matters because the
 * second public constructor never sets links_.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.ds.FormattedDate;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEServerAppSuite implements IFMEServerAppSuite, IFMEServerMessageConstants
{
   private final UUID                      id_;
   private final String                    name_;
   private final String                    description_;
   private final IFMEServerAppStyling      styling_;
   private List<IFMEServerAppSuiteLink>    links_;
   private final boolean                   requireAuthentication_;
   private final List<String>              authorizedRoles_;
   private Date                            lastSaveDate_;
   private UUID                            lastSaveUserID_;
   private String                          lastSaveUser_;
   private UUID                            ownerID_;
   private String                          owner_;
   private boolean                         isShareable_;

   /**
    * Constructor with links but no metadata: save and owner fields stay null and isShareable stays
    * false. Lists are stored as given, not copied.
    */
   public FMEServerAppSuite(UUID id, String name, String description, boolean requireAuthentication,
         List<String> authorizedRoles, List<IFMEServerAppSuiteLink> links, IFMEServerAppStyling styling) {
      id_ = id;
      name_ = name;
      description_ = description;
      requireAuthentication_ = requireAuthentication;
      authorizedRoles_ = authorizedRoles;
      links_ = links;
      styling_ = styling;
   }

   /**
    * Constructor with metadata but no links: links_ stays null until setLinks is called, and
    * encodeTo then writes no link elements.
    */
   public FMEServerAppSuite(UUID id, String name, String description, boolean requireAuthentication,
         List<String> authorizedRoles, IFMEServerAppStyling styling, Date lastSaveDate, UUID lastSaveUserID,
         String lastSaveUser, UUID ownerID, String owner, boolean isShareable) {
      id_ = id;
      name_ = name;
      description_ = description;
      requireAuthentication_ = requireAuthentication;
      authorizedRoles_ = authorizedRoles;
      styling_ = styling;
      lastSaveDate_ = lastSaveDate;
      lastSaveUserID_ = lastSaveUserID;
      lastSaveUser_ = lastSaveUser;
      ownerID_ = ownerID;
      owner_ = owner;
      isShareable_ = isShareable;
   }

   private FMEServerAppSuite(Element node)
   {
      // The id attribute is required: a missing or malformed value makes UUID.fromString throw.
      // The save-user and owner IDs below are optional instead.
      id_ = UUID.fromString(node.attributeValue("id"));
      name_ = node.attributeValue("name");
      // Same Base64-of-UTF-8 form that encodeTo writes, so the attribute must be present and valid
      // Base64.
      description_ = new String(Base64.getDecoder().decode(node.attributeValue("description")), StandardCharsets.UTF_8);
      lastSaveDate_ = FormattedDate.parseDateValue(node.attributeValue("lastsavedate"));
      lastSaveUserID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid")).map(UUID::fromString).orElse(null);
      lastSaveUser_ = node.attributeValue("lastsaveuser");
      ownerID_ = Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null);
      owner_ = node.attributeValue("owner");
      isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
      requireAuthentication_ = Boolean.parseBoolean(node.attributeValue("reqAuth"));
      // One role per ROLE child in document order; no ROLE children gives an empty list.
      authorizedRoles_ = node.elements("ROLE").stream()
      .map(roleNode -> roleNode.attributeValue("authRole"))
      .collect(Collectors.toList());
      // Styling and links come from child elements through their own helper classes.
      styling_ = FMEServerAppStyling.getServerAppStylingFromNode(node);
      links_ = FMEServerAppSuiteLink.getServerAppSuiteLinksFromNode(node);
   }

   /**
    * Builds one suite per SERVERAPPSUITE child in document order; no such children gives an empty
    * list.
    */
   public static List<IFMEServerAppSuite> getServerAppSuitesFromNode(Element node)
   {
      return node.elements("SERVERAPPSUITE").stream().map(FMEServerAppSuite::new).collect(Collectors.toList());
   }

   /**
    * Reads only the first SERVERAPPSUITE child and returns null when there is none.
    */
   public static IFMEServerAppSuite getServerAppSuiteFromNode(Element node)
   {
      return Optional.ofNullable(node.element("SERVERAPPSUITE")).map(FMEServerAppSuite::new).orElse(null);
   }

   @Override
   public UUID getId()
   {
      return id_;
   }

   @Override
   public String getName()
   {
      return FMEServerUtils.prettyUpString(name_);
   }

   @Override
   public String getDescription()
   {
      return FMEServerUtils.prettyUpString(description_);
   }

   @Override
   public IFMEServerAppStyling getStyling()
   {
      return styling_;
   }

   @Override
   public List<IFMEServerAppSuiteLink> getLinks()
   {
      return links_;
   }

   /**
    * Replaces the whole list; null is tolerated because encodeTo skips a null link list.
    */
   public void setLinks(List<IFMEServerAppSuiteLink> links)
   {
      links_ = links;
   }

   @Override
   public Date getLastSaveDate()
   {
      return lastSaveDate_;
   }

   @Override
   public UUID getLastSaveUserID()
   {
      return lastSaveUserID_;
   }

   @Override
   public String getLastSaveUser()
   {
      return lastSaveUser_;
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
   public boolean isShareable()
   {
      return isShareable_;
   }

   @Override
   public boolean requireAuthentication()
   {
      return requireAuthentication_;
   }

   @Override
   public List<String> getAuthorizedRoles()
   {
      return authorizedRoles_;
   }

   @Override
   public void encodeTo(Element root)
   {
      Element elem = root.addElement("SERVERAPPSUITE");

      // The id is written through toString with no null check, so it must be set, unlike the
      // optional UUIDs below, which are simply left out when null.
      elem.addAttribute("id", getId().toString());
      elem.addAttribute("name", getName());
      // The description is written as Base64 of its UTF-8 bytes, the reverse of the reading
      // constructor.
      elem.addAttribute("description",
            Base64.getEncoder().encodeToString(getDescription().getBytes(StandardCharsets.UTF_8)));
      elem.addAttribute("lastsavedate", FormattedDate.formatDate(getLastSaveDate()));
      elem.addAttribute("lastsaveuser", getLastSaveUser());
      if (getLastSaveUserID() != null)
      {
         elem.addAttribute("lastsaveuserid", getLastSaveUserID().toString());
      }
      elem.addAttribute("owner", getOwner());
      if (getOwnerID() != null)
      {
         elem.addAttribute("ownerid", getOwnerID().toString());
      }
      elem.addAttribute("isshareable", String.valueOf(isShareable()));
      elem.addAttribute("reqAuth", String.valueOf(requireAuthentication()));

      // A null role list writes no ROLE elements, and reading that node back yields an empty list,
      // so null becomes empty on a round trip.
      if (getAuthorizedRoles() != null)
      {
         for (String role : getAuthorizedRoles())
         {
            Element roleElem = elem.addElement("ROLE");
            roleElem.addAttribute("authRole", role);
         }
      }

      IFMEServerAppStyling styling = getStyling();
      if (styling != null)
      {
         FMEServerAppStyling.addElement(styling, elem);
      }

      // Links are written last, after the roles and styling, and are skipped entirely when the
      // list is null.
      if (getLinks() != null)
      {
         for (IFMEServerAppSuiteLink link : getLinks())
         {
            FMEServerAppSuiteLink.addElement(link, elem);
         }
      }
   }
}
