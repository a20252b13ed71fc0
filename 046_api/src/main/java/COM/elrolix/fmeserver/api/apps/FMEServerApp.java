/*
 * Holds one server app's settings and metadata and moves them to and from dom4j XML. The private
 * Element constructor reads a SERVERAPP node's attributes plus its ROLE, styling and parameter
 * children. The two static factories apply that constructor to every SERVERAPP child or to the
 * first one. encodeTo writes the same attribute names back, so a node it produces can be read
 * again by the factories. String getters pass each stored value through
 * FMEServerUtils.prettyUpString, and encodeTo writes those getter results, not the raw fields.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.ds.FormattedDate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEServerApp implements IFMEServerApp, IFMEServerMessageConstants
{
   private final String                   name_;
   private final String                   description_;
   private final String                   repository_;
   private final String                   workspace_;
   private final String                   service_;
   private final String                   token_;
   private final String                   tokenValue_;
   /**
    * The fields from expirationDate_ to isShareable_ are not final, but only parameters_ and
    * styling_ get setters here; the rest keep the values set at construction.
    */
   private Date                           expirationDate_;
   private boolean                        enabled_;
   private List<IFMEServerAppParameter>   parameters_;
   private IFMEServerAppStyling           styling_;
   private Date                           lastSaveDate_;
   private UUID                           lastSaveUserID_;
   private String                         lastSaveUser_;
   private UUID                           ownerID_;
   private String                         owner_;
   private boolean                        isShareable_;
   private final boolean                  requireAuthentication_;
   private final boolean                  runImmediately_;
   private final List<String>             authorizedRoles_;

   /**
    * Constructor for an app without stored metadata: expiration, save and owner fields stay null,
    * and enabled and isShareable stay false. The role and parameter lists are stored as given, so
    * later changes the caller makes to them show through the getters and in encodeTo.
    */
   public FMEServerApp(String name, String description, String repository, String workspace, String service,
         String token, String tokenValue, boolean requireAuthentication, boolean runImmediately,
         List<String> authorizedRoles, List<IFMEServerAppParameter> parameters, IFMEServerAppStyling styling) {
      name_ = name;
      description_ = description;
      repository_ = repository;
      workspace_ = workspace;
      service_ = service;
      token_ = token;
      tokenValue_ = tokenValue;
      requireAuthentication_ = requireAuthentication;
      runImmediately_ = runImmediately;
      authorizedRoles_ = authorizedRoles;
      parameters_ = parameters;
      styling_ = styling;
   }
   
   /**
    * Constructor for an app with its stored metadata: parameters start as an empty mutable
    * ArrayList and styling as null, to be filled later through setParameters and setStyling.
    */
   public FMEServerApp(String name, String description, String repository, String workspace, String service,
         String token, String tokenValue, Date expirationDate, boolean enabled, boolean requireAuthentication, boolean runImmediately,
         List<String> authorizedRoles, Date lastSaveDate, UUID lastSaveUserID,
         String lastSaveUser, UUID ownerID, String owner, boolean isShareable)
   {
      name_ = name;
      description_ = description;
      repository_ = repository;
      workspace_ = workspace;
      service_ = service;
      token_ = token;
      tokenValue_ = tokenValue;
      expirationDate_ = expirationDate;
      enabled_ = enabled;
      parameters_ = new ArrayList<>();
      styling_ = null;
      requireAuthentication_ = requireAuthentication;
      runImmediately_ = runImmediately;
      authorizedRoles_ = authorizedRoles;
      lastSaveDate_ = lastSaveDate;
      lastSaveUserID_ = lastSaveUserID;
      lastSaveUser_ = lastSaveUser;
      ownerID_ = ownerID;
      owner_ = owner;
      isShareable_ = isShareable;
   }

   private FMEServerApp(Element node)
   {
      name_ = node.attributeValue("name");
      // The description attribute holds Base64 of UTF-8 bytes, the form encodeTo writes, so it
      // must be present and valid Base64 or construction throws.
      description_ = new String(Base64.getDecoder().decode(node.attributeValue("description")), StandardCharsets.UTF_8);
      repository_ = node.attributeValue("repo");
      workspace_ = node.attributeValue("workspace");
      service_ = node.attributeValue("service");
      token_ = node.attributeValue("token");
      tokenValue_ = node.attributeValue("tokenvalue");
      expirationDate_ = FormattedDate.parseDateValue(node.attributeValue("expiration"));
      parameters_ = FMEServerAppParameter.getServerAppParametersFromNode(node);
      styling_ = FMEServerAppStyling.getServerAppStylingFromNode(node);
      // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
      // misspelled attribute reads as false.
      enabled_ = Boolean.parseBoolean(node.attributeValue("enabled"));
      lastSaveDate_ = FormattedDate.parseDateValue(node.attributeValue("lastsavedate"));
      // The two ID attributes are optional: a missing one gives null rather than an exception,
      // matching encodeTo, which omits them when null. A present but malformed value still makes
      // UUID.fromString throw.
      lastSaveUserID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid")).map(UUID::fromString).orElse(null);
      lastSaveUser_ = node.attributeValue("lastsaveuser");
      ownerID_ = Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null);
      owner_ = node.attributeValue("owner");
      isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
      requireAuthentication_ = Boolean.parseBoolean(node.attributeValue("reqAuth"));
      runImmediately_ = Boolean.parseBoolean(node.attributeValue("runImmediately"));
      // Each ROLE child adds its authRole attribute in document order; with no ROLE children the
      // list is empty, not null.
      authorizedRoles_ = node.elements("ROLE").stream()
                             .map(roleNode -> roleNode.attributeValue("authRole"))
                             .collect(Collectors.toList());
   }

   /**
    * Builds one app per SERVERAPP child in document order; a node with no such children gives an
    * empty list.
    */
   public static List<IFMEServerApp> getServerAppsFromNode(Element appsNode)
   {
      return appsNode.elements("SERVERAPP").stream().map(FMEServerApp::new)
            .collect(Collectors.toList());
   }
   
   /**
    * Reads only the first SERVERAPP child and returns null when there is none.
    */
   public static IFMEServerApp getServerAppFromNode(Element appNode)
   {
      return Optional.ofNullable(appNode.element("SERVERAPP"))
         .map(FMEServerApp::new).orElse(null);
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
   public String getRepository()
   {
      return FMEServerUtils.prettyUpString(repository_);
   }

   @Override
   public String getWorkspace()
   {
      return FMEServerUtils.prettyUpString(workspace_);
   }

   @Override
   public String getService()
   {
      return FMEServerUtils.prettyUpString(service_);
   }

   @Override
   public String getToken()
   {
      return FMEServerUtils.prettyUpString(token_);
   }

   @Override
   public String getTokenValue()
   {
      return FMEServerUtils.prettyUpString(tokenValue_);
   }

   @Override
   public Date getExpirationDate()
   {
      return expirationDate_;
   }

   @Override
   public boolean getIsEnabled()
   {
      return enabled_;
   }

   /**
    * Returns the stored list itself, so changing it changes what encodeTo writes.
    */
   @Override
   public List<IFMEServerAppParameter> getParameters()
   {
      return parameters_;
   }

   /**
    * Replaces the whole list; encodeTo iterates it without a null check, so a later encodeTo needs
    * it to be non-null.
    */
   public void setParameters(List<IFMEServerAppParameter> parameters)
   {
      parameters_ = parameters;
   }

   @Override
   public IFMEServerAppStyling getStyling()
   {
      return styling_;
   }

   public void setStyling(IFMEServerAppStyling styling)
   {
      styling_ = styling;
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
   public boolean runImmediately()
   {
      return runImmediately_;
   }

   @Override
   public List<String> getAuthorizedRoles()
   {
      return authorizedRoles_;
   }

   @Override
   public void encodeTo(Element root)
   {
      Element elem = root.addElement("SERVERAPP");

      elem.addAttribute("name", getName());
      // Written as Base64 of the UTF-8 bytes, the reverse of the reading constructor; for example
      // the bytes of "Map" encode to "TWFw".
      elem.addAttribute("description",
            Base64.getEncoder().encodeToString(getDescription().getBytes(StandardCharsets.UTF_8)));
      elem.addAttribute("repo", getRepository());
      elem.addAttribute("workspace", getWorkspace());
      elem.addAttribute("service", getService());
      elem.addAttribute("token", getToken());
      elem.addAttribute("tokenvalue", getTokenValue());
      elem.addAttribute("expiration", FormattedDate.formatDate(getExpirationDate()));
      elem.addAttribute("enabled", String.valueOf(getIsEnabled()));
      elem.addAttribute("lastsavedate", FormattedDate.formatDate(getLastSaveDate()));
      elem.addAttribute("lastsaveuser", getLastSaveUser());
      // Null UUIDs are left out, not written as text, so reading the node back yields null again.
      if (getLastSaveUserID() != null)
         elem.addAttribute("lastsaveuserid", getLastSaveUserID().toString());
      elem.addAttribute("owner", getOwner());
      if (getOwnerID() != null)
         elem.addAttribute("ownerid", getOwnerID().toString());
      elem.addAttribute("isshareable", String.valueOf(isShareable()));
      elem.addAttribute("reqAuth", String.valueOf(requireAuthentication()));
      elem.addAttribute("runImmediately", String.valueOf(runImmediately()));

      // Roles, then styling, then parameters are appended as child elements in that order. The
      // roles loop has no null check, so the role list passed to a constructor must be non-null.
      for (String role : getAuthorizedRoles()) {
         Element roleElem = elem.addElement("ROLE");
         roleElem.addAttribute("authRole", role);
      }

      IFMEServerAppStyling styling = getStyling();
      // Styling is optional; the second constructor starts it as null, and then no styling element
      // is written.
      if (styling != null) {
         FMEServerAppStyling.addElement(styling, elem);
      }

      for (IFMEServerAppParameter parameter : getParameters()) {
         FMEServerAppParameter.addElement(parameter, elem);
      }
   }
}
