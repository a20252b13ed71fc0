/*
 * Models an app that runs a workspace through a service, and converts it to and from a dom4j
 * SERVERAPP element. Callers build one in memory with the public constructors, or decode a stored
 * element through the static node readers; encodeTo writes the element back using the same
 * attribute names the decoder reads. Parameters, styling and dynamic parameter config are read and
 * written by their own classes' node readers and addElement helpers. Those three are the only
 * fields with setters; most identity and behaviour fields are final.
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

/**
 * Only the constructors and the setters below assign fields; getters return the stored values or,
 * for most strings, a value passed through FMEServerUtils.prettyUpString.
 */
public class FMEServerApp implements IFMEServerApp, IFMEServerMessageConstants {
	
	private final UUID id_;
	private final String name_;
	private final String description_;
	private final String repository_;
	private final String workspace_;
	private final String service_;
	/**
	 * Optional link to a token; null when unknown, and encodeTo then omits the tokenID attribute.
	 */
	private UUID tokenID_;
	private final String token_;
	private final String tokenValue_;
	private Date expirationDate_;
	private boolean enabled_;
	/**
	 * Stored by reference as passed in; encodeTo iterates over it, so it must not be null when
	 * encoding.
	 */
	private List<IFMEServerAppParameter> parameters_;
	private IFMEServerAppStyling styling_;
	private IFMEDynamicParametersConfig dynamicParametersConfig_;
	private Date lastSaveDate_;
	private UUID lastSaveUserID_;
	private String lastSaveUser_;
	private UUID ownerID_;
	private String owner_;
	private boolean isShareable_;
	private final boolean requireAuthentication_;
	private final boolean runImmediately_;
	private final boolean logDebug_;
	private final List<String> authorizedRoles_;
	
	public FMEServerApp(
		String name,
		String description,
		String repository,
		String workspace,
		String service,
		String token,
		String tokenValue,
		boolean requireAuthentication,
		boolean runImmediately,
		boolean logDebug,
		List<String> authorizedRoles,
		List<IFMEServerAppParameter> parameters,
		IFMEServerAppStyling styling,
		IFMEDynamicParametersConfig dynamicParametersConfig
	) {
		// Every call generates a fresh random id, so two apps built from identical arguments still
		// have distinct ids.
		this(
			UUID.randomUUID(),
			name,
			description,
			repository,
			workspace,
			service,
			token,
			tokenValue,
			requireAuthentication,
			runImmediately,
			logDebug,
			authorizedRoles,
			parameters,
			styling,
			dynamicParametersConfig
		);
	}
	
	public FMEServerApp(
		UUID id,
		String name,
		String description,
		String repository,
		String workspace,
		String service,
		String token,
		String tokenValue,
		boolean requireAuthentication,
		boolean runImmediately,
		boolean logDebug,
		List<String> authorizedRoles,
		List<IFMEServerAppParameter> parameters,
		IFMEServerAppStyling styling,
		IFMEDynamicParametersConfig dynamicParametersConfig
	) {
		// This constructor never assigns tokenID_, expirationDate_, the last-save fields or the
		// owner fields, so they stay null, and enabled_ and isShareable_ default to false.
		id_ = id;
		name_ = name;
		description_ = description;
		repository_ = repository;
		workspace_ = workspace;
		service_ = service;
		token_ = token;
		tokenValue_ = tokenValue;
		requireAuthentication_ = requireAuthentication;
		runImmediately_ = runImmediately;
		logDebug_ = logDebug;
		authorizedRoles_ = authorizedRoles;
		parameters_ = parameters;
		styling_ = styling;
		dynamicParametersConfig_ = dynamicParametersConfig;
	}
	
	public FMEServerApp(
		UUID id,
		String name,
		String description,
		String repository,
		String workspace,
		String service,
		UUID tokenID,
		String token,
		String tokenValue,
		Date expirationDate,
		boolean enabled,
		boolean requireAuthentication,
		boolean runImmediately,
		boolean logDebug,
		List<String> authorizedRoles,
		Date lastSaveDate,
		UUID lastSaveUserID,
		String lastSaveUser,
		UUID ownerID,
		String owner,
		boolean isShareable
	) {
		id_ = id;
		name_ = name;
		description_ = description;
		repository_ = repository;
		workspace_ = workspace;
		service_ = service;
		tokenID_ = tokenID;
		token_ = token;
		tokenValue_ = tokenValue;
		expirationDate_ = expirationDate;
		enabled_ = enabled;
		// Starts with an empty, non-null list so encodeTo's parameter loop works; styling and
		// dynamic config start null and are skipped by encodeTo until set.
		parameters_ = new ArrayList<>();
		styling_ = null;
		dynamicParametersConfig_ = null;
		requireAuthentication_ = requireAuthentication;
		runImmediately_ = runImmediately;
		logDebug_ = logDebug;
		authorizedRoles_ = authorizedRoles;
		lastSaveDate_ = lastSaveDate;
		lastSaveUserID_ = lastSaveUserID;
		lastSaveUser_ = lastSaveUser;
		ownerID_ = ownerID;
		owner_ = owner;
		isShareable_ = isShareable;
	}

	// Decodes an app from a SERVERAPP element; the description is stored Base64-encoded
	private FMEServerApp(Element node) {

		// UUID.fromString throws IllegalArgumentException if the id attribute is malformed, so one
		// bad element aborts the whole decode.
		id_ = UUID.fromString(node.attributeValue("id"));
		name_ = node.attributeValue("name");
		// Reverses the Base64 encoding written by encodeTo, decoding the bytes as UTF-8 to match
		// the encoding side.
		description_ = new String(Base64.getDecoder().decode(node.attributeValue("description")), StandardCharsets.UTF_8);
		repository_ = node.attributeValue("repo");
		workspace_ = node.attributeValue("workspace");
		service_ = node.attributeValue("service");
		// The attribute is optional: absent gives null, while a present but malformed value still
		// throws from UUID.fromString.
		tokenID_ = Optional.ofNullable(node.attributeValue("tokenID")).map(UUID::fromString).orElse(null);
		token_ = node.attributeValue("token");
		tokenValue_ = node.attributeValue("tokenvalue");
		expirationDate_ = FormattedDate.parseDateValue(node.attributeValue("expiration"));

		// Each helper reads its own child content of the same SERVERAPP element, mirroring the
		// addElement calls at the end of encodeTo.
		parameters_ = FMEServerAppParameter.getServerAppParametersFromNode(node);
		styling_ = FMEServerAppStyling.getServerAppStylingFromNode(node);
		dynamicParametersConfig_ = FMEDynamicParametersConfig.getDynamicParametersConfigFromNode(node);

		// Boolean.parseBoolean yields true only for the text "true" in any case, so a missing or
		// misspelled attribute reads as false.
		enabled_ = Boolean.parseBoolean(node.attributeValue("enabled"));
		lastSaveDate_ = FormattedDate.parseDateValue(node.attributeValue("lastsavedate"));
		lastSaveUserID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid")).map(UUID::fromString).orElse(null);
		lastSaveUser_ = node.attributeValue("lastsaveuser");
		ownerID_ = Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null);
		owner_ = node.attributeValue("owner");
		
		isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
		requireAuthentication_ = Boolean.parseBoolean(node.attributeValue("reqAuth"));
		runImmediately_ = Boolean.parseBoolean(node.attributeValue("runImmediately"));
		logDebug_ = Boolean.parseBoolean(node.attributeValue("logDebug"));
		// Collects the authRole of each ROLE child in document order; an element with no ROLE
		// children gives an empty list.
		authorizedRoles_ =  node.elements("ROLE").stream()
			.map(roleNode -> roleNode.attributeValue("authRole"))
			.collect(Collectors.toList());
	}

	/**
	 * Decodes every SERVERAPP child in document order; no children gives an empty list, and any
	 * malformed child throws for the whole call.
	 */
	public static List<IFMEServerApp> getServerAppsFromNode(Element appsNode) {
		return appsNode.elements("SERVERAPP").stream().map(FMEServerApp::new).collect(Collectors.toList());
	}

	public static IFMEServerApp getServerAppFromNode(Element appNode) {
		// Decodes only the first SERVERAPP child and returns null when there is none.
		return Optional.ofNullable(appNode.element("SERVERAPP")).map(FMEServerApp::new).orElse(null);
	}

	@Override
	public UUID getId() { return id_; }

	@Override
	public String getName() { return FMEServerUtils.prettyUpString(name_); }

	@Override
	public String getDescription() { return FMEServerUtils.prettyUpString(description_); }

	@Override
	public String getRepository() { return FMEServerUtils.prettyUpString(repository_); }

	@Override
	public String getWorkspace() { return FMEServerUtils.prettyUpString(workspace_); }

	@Override
	public String getService() { return FMEServerUtils.prettyUpString(service_); }

	@Override
	public UUID getTokenID() { return tokenID_; }

	@Override
	public String getToken() { return FMEServerUtils.prettyUpString(token_); }

	@Override
	public String getTokenValue() { return FMEServerUtils.prettyUpString(tokenValue_); }

	@Override
	public Date getExpirationDate() { return expirationDate_; }

	@Override
	public boolean getIsEnabled() { return enabled_; }
	
	@Override
	public List<IFMEServerAppParameter> getParameters() { return parameters_; }
	
	/**
	 * Replaces the list wholesale; pass a non-null list, since encodeTo loops over it.
	 */
	public void setParameters(List<IFMEServerAppParameter> parameters) {
		parameters_ = parameters;
	}
	
	@Override
	public IFMEServerAppStyling getStyling() { return styling_; }
	
	public void setStyling(IFMEServerAppStyling styling) {
		styling_ = styling;
	}
	
	@Override
	public IFMEDynamicParametersConfig getDynamicParametersConfig() { return dynamicParametersConfig_; }
	
	public void setDynamicParametersConfig(IFMEDynamicParametersConfig dynamicParametersConfig) {
		dynamicParametersConfig_ = dynamicParametersConfig;
	}

	@Override
	public Date getLastSaveDate() { return lastSaveDate_; }

	@Override
	public UUID getLastSaveUserID() { return lastSaveUserID_; }

	@Override
	public String getLastSaveUser() { return lastSaveUser_; }

	@Override
	public UUID getOwnerID() { return ownerID_; }

	@Override
	public String getOwner() { return owner_; }

	@Override
	public boolean isShareable() { return isShareable_; }
	
	@Override
	public boolean requireAuthentication() { return requireAuthentication_; }
	
	@Override
	public boolean runImmediately() { return runImmediately_; }
	
	@Override
	public boolean logDebug() { return logDebug_; }
	
	@Override
	public List<String> getAuthorizedRoles() { return authorizedRoles_; }

	@Override
	public void encodeTo(Element root) {
		// Appends a new child on every call, so encoding twice into the same root yields two
		// SERVERAPP elements.
		final Element elem = root.addElement("SERVERAPP");
		elem.addAttribute("id", getId().toString());
		elem.addAttribute("name", getName());
		// Base64 keeps arbitrary text, such as line breaks or quotes, intact inside a single
		// attribute value; the decoding constructor reverses it.
		elem.addAttribute("description", Base64.getEncoder().encodeToString(getDescription().getBytes(StandardCharsets.UTF_8)));
		elem.addAttribute("repo", getRepository());
		elem.addAttribute("workspace", getWorkspace());
		elem.addAttribute("service", getService());
		
		// Optional UUIDs are written only when set, so decoding an element without them restores
		// null through the Optional checks.
		if (getTokenID() != null) {
			elem.addAttribute("tokenID", getTokenID().toString());
		}
		
		elem.addAttribute("token", getToken());
		elem.addAttribute("tokenvalue", getTokenValue());
		// Dates go through FormattedDate.formatDate, the counterpart of the parseDateValue calls
		// used when decoding.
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
		elem.addAttribute("logDebug", String.valueOf(logDebug()));
		// Writes one ROLE child per role, e.g. roles [admin, viewer] give two ROLE elements; the
		// list must be non-null here.
		for (String role : getAuthorizedRoles()) {
			Element roleElem = elem.addElement("ROLE");
			roleElem.addAttribute("authRole", role);
		}
		
		// Children are appended in the order roles, styling, parameters, then dynamic config;
		// styling and config are skipped when null.
		final IFMEServerAppStyling styling = getStyling();
		if (styling != null) {
			FMEServerAppStyling.addElement(styling, elem);
		}
		
		// Each parameter becomes its own child element through FMEServerAppParameter.addElement,
		// which getServerAppParametersFromNode reads back.
		for (final IFMEServerAppParameter parameter : getParameters()) {
			FMEServerAppParameter.addElement(parameter, elem);
		}
		
		final IFMEDynamicParametersConfig config = getDynamicParametersConfig();
		if (config != null) {
			FMEDynamicParametersConfig.addElement(config, elem);
		}
	}

}
