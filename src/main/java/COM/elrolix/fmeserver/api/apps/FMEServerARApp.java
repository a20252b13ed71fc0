/*
 * Holds one app definition (workspace target, token, ownership, access roles, parameters, styling
 * and dynamic-parameter settings) and converts it to and from a SERVERARAPP XML element. The
 * static node readers build instances through the private Element constructor, and encodeTo writes
 * the same attributes back, adding ROLE, styling, parameter and DYNAMICPARAMSCONFIG children. The
 * two shorter public constructors leave the save, owner, token ID, expiration, enabled and
 * shareable fields unset. Several string getters pass their value through
 * FMEServerUtils.prettyUpString, and encodeTo reads through those getters, so the written
 * attributes hold the processed values.
 */
package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.utility.ds.FormattedDate;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEServerARApp implements IFMEServerARApp {
    private final UUID id_;
    private final String name_;
    private final String description_;
    private final String repository_;
    private final String workspace_;
    private final String service_;
    /**
     * The non-final fields are exactly the ones the shorter constructors skip, which Java allows
     * only for non-final fields; when left unset they stay null or false.
     */
    private UUID tokenID_;
    private final String token_;
    private final String tokenValue_;
    private Date expirationDate_;
    private boolean enabled_;
    private final List<IFMEServerAppParameter> parameters_;
    private final IFMEServerAppStyling styling_;
    private final IFMEDynamicParametersConfig dynamicParametersConfig_;
    private Date lastSaveDate_;
    private UUID lastSaveUserID_;
    private String lastSaveUser_;
    private UUID ownerID_;
    private String owner_;
    private boolean isShareable_;
    private final boolean requireAuthentication_;
    private final boolean runImmediately_;
    private final List<String> authorizedRoles_;
    private final boolean geolocationAutoPopulateEnabled_;
    private final String geolocationParameterName_;

    /**
     * Full constructor for when every field is known. Lists and nested objects are stored as
     * given, so later changes to the passed lists show through the getters.
     */
    public FMEServerARApp(UUID id, String name, String description, String repository, String workspace, String service, UUID tokenID, String token, String tokenValue, Date expirationDate, boolean enabled, boolean requireAuthentication, boolean runImmediately, boolean geolocationAutoPopulateEnabled, String geolocationParameterName, List<String> authorizedRoles, Date lastSaveDate, UUID lastSaveUserID, String lastSaveUser, UUID ownerID, String owner, boolean isShareable, List<IFMEServerAppParameter> parameters, IFMEServerAppStyling styling, IFMEDynamicParametersConfig dynamicParametersConfig) {
        this.id_ = id;
        this.name_ = name;
        this.description_ = description;
        this.repository_ = repository;
        this.workspace_ = workspace;
        this.service_ = service;
        this.tokenID_ = tokenID;
        this.token_ = token;
        this.tokenValue_ = tokenValue;
        this.expirationDate_ = expirationDate;
        this.enabled_ = enabled;
        this.requireAuthentication_ = requireAuthentication;
        this.runImmediately_ = runImmediately;
        this.geolocationAutoPopulateEnabled_ = geolocationAutoPopulateEnabled;
        this.geolocationParameterName_ = geolocationParameterName;
        this.authorizedRoles_ = authorizedRoles;
        this.lastSaveDate_ = lastSaveDate;
        this.lastSaveUserID_ = lastSaveUserID;
        this.lastSaveUser_ = lastSaveUser;
        this.ownerID_ = ownerID;
        this.owner_ = owner;
        this.isShareable_ = isShareable;
        this.parameters_ = parameters;
        this.styling_ = styling;
        this.dynamicParametersConfig_ = dynamicParametersConfig;
    }

    /**
     * Takes an explicit id but no token ID, expiration, enabled flag, save details or owner
     * details; getIsEnabled and isShareable then return false and the other skipped getters return
     * null.
     */
    public FMEServerARApp(UUID id, String name, String description, String repository, String workspace, String service, String token, String tokenValue, boolean requireAuthentication, boolean runImmediately, boolean geolocationAutoPopulateEnabled, String geolocationParameterName, List<String> authorizedRoles, List<IFMEServerAppParameter> parameters, IFMEServerAppStyling styling, IFMEDynamicParametersConfig dynamicParametersConfig) {
        this.id_ = id;
        this.name_ = name;
        this.description_ = description;
        this.repository_ = repository;
        this.workspace_ = workspace;
        this.service_ = service;
        this.token_ = token;
        this.tokenValue_ = tokenValue;
        this.requireAuthentication_ = requireAuthentication;
        this.runImmediately_ = runImmediately;
        this.geolocationAutoPopulateEnabled_ = geolocationAutoPopulateEnabled;
        this.geolocationParameterName_ = geolocationParameterName;
        this.authorizedRoles_ = authorizedRoles;
        this.parameters_ = parameters;
        this.styling_ = styling;
        this.dynamicParametersConfig_ = dynamicParametersConfig;
    }

    public FMEServerARApp(String name, String description, String repository, String workspace, String service, String token, String tokenValue, boolean requireAuthentication, boolean runImmediately, boolean geolocationAutoPopulateEnabled, String geolocationParameterName, List<String> authorizedRoles, List<IFMEServerAppParameter> parameters, IFMEServerAppStyling styling, IFMEDynamicParametersConfig dynamicParametersConfig) {
        // Delegates with a fresh random UUID, so each call yields a different id.
        this(UUID.randomUUID(), name, description, repository, workspace, service, token, tokenValue, requireAuthentication, runImmediately, geolocationAutoPopulateEnabled, geolocationParameterName, authorizedRoles, parameters, styling, dynamicParametersConfig);
    }

    /**
     * Reads every attribute that encodeTo writes, using the same keys. Note that repo, tokenvalue,
     * expiration and reqAuth differ from the field names, so a key renamed on one side must be
     * renamed on the other.
     */
    private FMEServerARApp(Element node) {
        this.id_ = UUID.fromString(node.attributeValue("id"));
        this.name_ = node.attributeValue("name");
        // The description is stored as Base64 of its UTF-8 bytes; for example, the attribute SGk=
        // decodes to Hi.
        this.description_ = new String(Base64.getDecoder().decode(node.attributeValue("description")), StandardCharsets.UTF_8);
        this.repository_ = node.attributeValue("repo");
        this.workspace_ = node.attributeValue("workspace");
        this.service_ = node.attributeValue("service");
        // The tokenID, lastsaveuserid and ownerid attributes are optional: an absent attribute
        // becomes null, while a present one must be valid UUID text or UUID.fromString throws.
        this.tokenID_ = Optional.ofNullable(node.attributeValue("tokenID"))
                .map(UUID::fromString)
                .orElse(null);
        this.token_ = node.attributeValue("token");
        this.tokenValue_ = node.attributeValue("tokenvalue");
        this.expirationDate_ = FormattedDate.parseDateValue(node.attributeValue("expiration"));
        // Parameters, styling and dynamic-parameter settings are parsed from child elements of
        // this same node by their own classes; the dynamic config is null when its child is
        // absent.
        this.parameters_ = FMEServerAppParameter.getServerAppParametersFromNode(node);
        this.styling_ = FMEServerAppStyling.getServerAppStylingFromNode(node);
        this.dynamicParametersConfig_ = FMEDynamicParametersConfig.getDynamicParametersConfigFromNode(node);
        // Boolean flags fall back to false when their attribute is missing, because parseBoolean
        // treats null as false.
        this.enabled_ = Boolean.parseBoolean(node.attributeValue("enabled"));
        this.lastSaveDate_ = FormattedDate.parseDateValue(node.attributeValue("lastsavedate"));
        this.lastSaveUserID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid"))
                .map(UUID::fromString)
                .orElse(null);
        this.lastSaveUser_ = node.attributeValue("lastsaveuser");
        this.ownerID_ = Optional.ofNullable(node.attributeValue("ownerid"))
                .map(UUID::fromString)
                .orElse(null);
        this.owner_ = node.attributeValue("owner");
        this.isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
        this.requireAuthentication_ = Boolean.parseBoolean(node.attributeValue("reqAuth"));
        this.runImmediately_ = Boolean.parseBoolean(node.attributeValue("runImmediately"));
        this.geolocationAutoPopulateEnabled_ = Boolean.parseBoolean(node.attributeValue("geolocationAutoPopulateEnabled"));
        this.geolocationParameterName_ = node.attributeValue("geolocationParameterName");
        // Each ROLE child adds its authRole attribute in document order; with no ROLE children the
        // list is empty, not null.
        this.authorizedRoles_ = node.elements("ROLE")
                .stream()
                .map(roleNode -> roleNode.attributeValue("authRole"))
                .collect(Collectors.toList());
    }

    /**
     * Builds one app per SERVERARAPP child of appsNode, in document order, and returns an empty
     * list when there are none.
     */
    public static List<IFMEServerARApp> getServerARAppsFromNode(Element appsNode) {
        return appsNode.elements("SERVERARAPP")
                .stream()
                .map(FMEServerARApp::new)
                .collect(Collectors.toList());
    }

    /**
     * Reads only the first SERVERARAPP child, since dom4j's element(name) returns the first match,
     * and returns null when there is none.
     */
    public static IFMEServerARApp getServerARAppFromNode(Element appNode) {
        return Optional.ofNullable(appNode.element("SERVERARAPP"))
                .map(FMEServerARApp::new)
                .orElse(null);
    }

    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public String getName() {
        // This getter and the other string getters that call prettyUpString return its output
        // rather than the raw field; lastSaveUser, owner and geolocationParameterName are returned
        // raw.
        return FMEServerUtils.prettyUpString(name_);
    }

    @Override
    public String getDescription() {
        return FMEServerUtils.prettyUpString(description_);
    }

    @Override
    public String getRepository() {
        return FMEServerUtils.prettyUpString(repository_);
    }

    @Override
    public String getWorkspace() {
        return FMEServerUtils.prettyUpString(workspace_);
    }

    @Override
    public String getService() {
        return FMEServerUtils.prettyUpString(service_);
    }

    @Override
    public UUID getTokenID() {
        return tokenID_;
    }

    @Override
    public String getToken() {
        return FMEServerUtils.prettyUpString(token_);
    }

    @Override
    public String getTokenValue() {
        return FMEServerUtils.prettyUpString(tokenValue_);
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate_;
    }

    @Override
    public boolean getIsEnabled() {
        return enabled_;
    }

    @Override
    public List<IFMEServerAppParameter> getParameters() {
        return parameters_;
    }

    @Override
    public IFMEServerAppStyling getStyling() {
        return styling_;
    }

    @Override
    public IFMEDynamicParametersConfig getDynamicParametersConfig() {
        return dynamicParametersConfig_;
    }

    @Override
    public Date getLastSaveDate() {
        return lastSaveDate_;
    }

    @Override
    public UUID getLastSaveUserID() {
        return lastSaveUserID_;
    }

    @Override
    public String getLastSaveUser() {
        return lastSaveUser_;
    }

    @Override
    public UUID getOwnerID() {
        return ownerID_;
    }

    @Override
    public String getOwner() {
        return owner_;
    }

    @Override
    public boolean isShareable() {
        return isShareable_;
    }

    @Override
    public boolean requireAuthentication() {
        return requireAuthentication_;
    }

    @Override
    public boolean runImmediately() {
        return runImmediately_;
    }

    @Override
    public List<String> getAuthorizedRoles() {
        return authorizedRoles_;
    }

    @Override
    public boolean geolocationAutoPopulateEnabled() {
        return geolocationAutoPopulateEnabled_;
    }

    @Override
    public String getGeolocationParameterName() {
        return geolocationParameterName_;
    }

    /**
     * Writes one SERVERARAPP child under root; the id must be non-null because toString is called
     * on it directly.
     */
    @Override public void encodeTo(Element root) {
        Element elem = root.addElement("SERVERARAPP");
        elem.addAttribute("id", getId().toString());
        elem.addAttribute("name", getName());
        // Encodes the description as Base64 of its UTF-8 bytes, the reverse of the decode in the
        // Element constructor, so text like Hi is written as SGk=.
        elem.addAttribute("description", Base64.getEncoder().encodeToString(getDescription().getBytes(StandardCharsets.UTF_8)));
        elem.addAttribute("repo", getRepository());
        elem.addAttribute("workspace", getWorkspace());
        elem.addAttribute("service", getService());
        // Optional UUIDs are written only when present, matching the ofNullable reads that turn an
        // absent attribute back into null.
        if (getTokenID() != null) {
            elem.addAttribute("tokenID", getTokenID().toString());
        }
        elem.addAttribute("token", getToken());
        elem.addAttribute("tokenvalue", getTokenValue());
        // The read side applies FormattedDate.parseDateValue to this same expiration attribute,
        // and likewise to lastsavedate.
        elem.addAttribute("expiration", FormattedDate.formatDate(getExpirationDate()));
        elem.addAttribute("enabled", String.valueOf(getIsEnabled()));
        elem.addAttribute("lastsavedate", FormattedDate.formatDate(getLastSaveDate()));
        elem.addAttribute("lastsaveuser", getLastSaveUser());
        if (getLastSaveUserID() != null) {
            elem.addAttribute("lastsaveuserid", getLastSaveUserID().toString());
        }
        elem.addAttribute("owner", getOwner());
        if (getOwnerID() != null) {
            elem.addAttribute("ownerid", getOwnerID().toString());
        }
        elem.addAttribute("isshareable", String.valueOf(isShareable()));
        elem.addAttribute("reqAuth", String.valueOf(requireAuthentication()));
        elem.addAttribute("runImmediately", String.valueOf(runImmediately()));
        elem.addAttribute("geolocationAutoPopulateEnabled", String.valueOf(geolocationAutoPopulateEnabled()));
        elem.addAttribute("geolocationParameterName", getGeolocationParameterName());
        // Writes one ROLE element per authorized role, each holding the role in authRole, which is
        // what the Element constructor collects.
        for (String role : getAuthorizedRoles()) {
            Element roleElem = elem.addElement("ROLE");
            roleElem.addAttribute("authRole", role);
        }

        // Styling and dynamic-parameter settings are optional and are written only when non-null,
        // while each parameter gets its own child element.
        IFMEServerAppStyling styling = getStyling();
        if (styling != null) {
            FMEServerAppStyling.addElement(styling, elem);
        }

        for (IFMEServerAppParameter parameter : getParameters()) {
            FMEServerAppParameter.addElement(parameter, elem);
        }

        IFMEDynamicParametersConfig config = getDynamicParametersConfig();
        if (config != null) {
            FMEDynamicParametersConfig.addElement(config, elem);
        }
    }
}
