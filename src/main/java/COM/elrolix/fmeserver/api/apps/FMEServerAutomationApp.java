/*
 * Holds an automation app as immutable fields and converts it to and from a SERVERAUTOMATIONAPP
 * XML element. The static readers build apps through the private element constructor. encodeTo
 * writes the matching attributes and then ROLE, styling and AUTOMATIONAPPPARAM children. Styling
 * and parameters are read and written by their own classes' static helpers. String getters other
 * than the last-save user and owner pass through FMEServerUtils.prettyUpString, so encodeTo writes
 * those adjusted values rather than the raw fields.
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

/**
 * An app that triggers an automation. It round-trips through a SERVERAUTOMATIONAPP element, in the
 * same form as FMEServerApp: Base64 description, ROLE children, styling and parameter children.
 */
public class FMEServerAutomationApp implements IFMEServerAutomationApp {

	private final UUID id_;
	private final String name_;
	private final String description_;
	private final String automation_;
	private final UUID automationID_;
	private final UUID tokenID_;
	private final String token_;
	private final String tokenValue_;
	private final Date expirationDate_;
	private final boolean enabled_;
	private final boolean automationEnabled_;
	private final boolean runImmediately_;
	private final IFMEServerAppStyling styling_;
	private final List<String> authorizedRoles_;
	private final List<IFMEServerAutomationAppParameter> parameters_;
	private final Date lastSaveDate_;
	private final UUID lastSaveUserID_;
	private final String lastSaveUser_;
	private final UUID ownerID_;
	private final String owner_;

	/**
	 * The form a client builds: what the server reports back (automation name, token id, expiry,
	 * enabled flags, last-save data and owner) stays unset.
	 */
	public FMEServerAutomationApp(UUID id, String name, String description, UUID automationID, String token,
			String tokenValue, IFMEServerAppStyling styling, List<String> authorizedRoles, boolean runImmediately,
			List<IFMEServerAutomationAppParameter> parameters) {
		// Passes false for both enabled flags, so a client-built app reports itself and its
		// automation as disabled.
		this(id, name, description, null, automationID, token, tokenValue, null, false, false, null, runImmediately,
				null, null, null, null, null, styling, authorizedRoles, parameters);
	}

	public FMEServerAutomationApp(UUID id, String name, String description, String automation, UUID automationID,
			String token, String tokenValue, Date expirationDate, boolean enabled, boolean automationEnabled,
			UUID tokenID, boolean runImmediately, Date lastSaveDate, UUID lastSaveUserID, String lastSaveUser,
			UUID ownerID, String owner, IFMEServerAppStyling styling, List<String> authorizedRoles,
			List<IFMEServerAutomationAppParameter> parameters) {
		id_ = id;
		name_ = name;
		description_ = description;
		automation_ = automation;
		automationID_ = automationID;
		token_ = token;
		tokenValue_ = tokenValue;
		expirationDate_ = expirationDate;
		enabled_ = enabled;
		automationEnabled_ = automationEnabled;
		tokenID_ = tokenID;
		runImmediately_ = runImmediately;
		lastSaveDate_ = lastSaveDate;
		lastSaveUserID_ = lastSaveUserID;
		lastSaveUser_ = lastSaveUser;
		ownerID_ = ownerID;
		owner_ = owner;
		styling_ = styling;
		authorizedRoles_ = authorizedRoles;
		parameters_ = parameters;
	}

	private FMEServerAutomationApp(Element node) {
		// The id and description attributes are required: a missing id makes UUID.fromString
		// throw, and a missing description makes the Base64 decode throw. Optional UUID attributes
		// go through toUuid. A flag other than "true" in any letter case reads as false. Roles
		// keep their document order.
		this(UUID.fromString(node.attributeValue("id")),
				node.attributeValue("name"),
				new String(Base64.getDecoder().decode(node.attributeValue("description")), StandardCharsets.UTF_8),
				node.attributeValue("automation"),
				toUuid(node.attributeValue("automationid")),
				node.attributeValue("token"),
				node.attributeValue("tokenvalue"),
				FormattedDate.parseDateValue(node.attributeValue("expiration")),
				Boolean.parseBoolean(node.attributeValue("enabled")),
				Boolean.parseBoolean(node.attributeValue("automationenabled")),
				toUuid(node.attributeValue("tokenID")),
				Boolean.parseBoolean(node.attributeValue("runImmediately")),
				FormattedDate.parseDateValue(node.attributeValue("lastsavedate")),
				toUuid(node.attributeValue("lastsaveuserid")),
				node.attributeValue("lastsaveuser"),
				toUuid(node.attributeValue("ownerid")),
				node.attributeValue("owner"),
				FMEServerAppStyling.getServerAppStylingFromNode(node),
				node.elements("ROLE").stream().map(role -> role.attributeValue("authRole")).collect(Collectors.toList()),
				FMEServerAutomationAppParameter.getServerAutomationAppParametersFromNode(node));
	}

	/**
	 * Maps an absent attribute to null instead of letting UUID.fromString throw. A present value
	 * that is not a valid UUID still throws.
	 */
	private static UUID toUuid(String value) {
		return Optional.ofNullable(value).map(UUID::fromString).orElse(null);
	}

	public static List<IFMEServerAutomationApp> getServerAutomationAppsFromNode(Element appsNode) {
		// Builds one app per SERVERAUTOMATIONAPP child in document order, or an empty list when
		// there are none.
		return appsNode.elements("SERVERAUTOMATIONAPP").stream().map(FMEServerAutomationApp::new).collect(Collectors.toList());
	}

	/**
	 * Reads the first SERVERAUTOMATIONAPP child; null when there is none.
	 */
	public static IFMEServerAutomationApp getServerAutomationAppFromNode(Element appNode) {
		return Optional.ofNullable(appNode.element("SERVERAUTOMATIONAPP")).map(FMEServerAutomationApp::new).orElse(null);
	}

	@Override
	public UUID getID() { return id_; }

	@Override
	public String getName() { return FMEServerUtils.prettyUpString(name_); }

	@Override
	public String getDescription() { return FMEServerUtils.prettyUpString(description_); }

	/**
	 * These getters are not on the interface, so callers holding only IFMEServerAutomationApp
	 * cannot reach them.
	 */
	public String getAutomation() { return FMEServerUtils.prettyUpString(automation_); }

	@Override
	public UUID getAutomationID() { return automationID_; }

	public UUID getTokenID() { return tokenID_; }

	@Override
	public String getToken() { return FMEServerUtils.prettyUpString(token_); }

	@Override
	public String getTokenValue() { return FMEServerUtils.prettyUpString(tokenValue_); }

	public Date getExpirationDate() { return expirationDate_; }

	public boolean getIsEnabled() { return enabled_; }

	public boolean getAutomationEnabled() { return automationEnabled_; }

	@Override
	public IFMEServerAppStyling getStyling() { return styling_; }

	@Override
	public List<String> getAuthorizedRoles() { return authorizedRoles_; }

	@Override
	public boolean getRunImmediately() { return runImmediately_; }

	@Override
	public List<IFMEServerAutomationAppParameter> getParameters() { return parameters_; }

	@Override
	public Date getLastSaveDate() { return lastSaveDate_; }

	@Override
	public UUID getLastSaveUserID() { return lastSaveUserID_; }

	public String getLastSaveUser() { return lastSaveUser_; }

	@Override
	public UUID getOwnerID() { return ownerID_; }

	public String getOwner() { return owner_; }

	@Override
	public void encodeTo(Element root) {
		final Element elem = root.addElement("SERVERAUTOMATIONAPP");
		elem.addAttribute("id", getID().toString());
		elem.addAttribute("name", getName());
		// The description is stored as Base64 of its UTF-8 bytes, so any characters survive as an
		// attribute. For example, "Hi" is written as "SGk=". getDescription must not return null
		// here, or getBytes throws.
		elem.addAttribute("description", Base64.getEncoder().encodeToString(getDescription().getBytes(StandardCharsets.UTF_8)));
		elem.addAttribute("automation", getAutomation());
		// The UUID attributes are written only when set, because calling toString on a null UUID
		// would throw. Reading an absent attribute gives null again through toUuid.
		if (getAutomationID() != null) {
			elem.addAttribute("automationid", getAutomationID().toString());
		}
		if (getTokenID() != null) {
			elem.addAttribute("tokenID", getTokenID().toString());
		}
		elem.addAttribute("token", getToken());
		elem.addAttribute("tokenvalue", getTokenValue());
		// Dates are written with FormattedDate.formatDate, the counterpart of the parseDateValue
		// used when reading.
		elem.addAttribute("expiration", FormattedDate.formatDate(getExpirationDate()));
		elem.addAttribute("enabled", String.valueOf(getIsEnabled()));
		elem.addAttribute("automationenabled", String.valueOf(getAutomationEnabled()));
		elem.addAttribute("runImmediately", String.valueOf(getRunImmediately()));
		elem.addAttribute("lastsavedate", FormattedDate.formatDate(getLastSaveDate()));
		elem.addAttribute("lastsaveuser", getLastSaveUser());
		if (getLastSaveUserID() != null) {
			elem.addAttribute("lastsaveuserid", getLastSaveUserID().toString());
		}
		elem.addAttribute("owner", getOwner());
		if (getOwnerID() != null) {
			elem.addAttribute("ownerid", getOwnerID().toString());
		}
		// Roles and parameters must be non-null lists, or these loops throw. Empty lists add no
		// children.
		for (String role : getAuthorizedRoles()) {
			elem.addElement("ROLE").addAttribute("authRole", role);
		}
		// Styling is optional and is skipped when null.
		if (getStyling() != null) {
			FMEServerAppStyling.addElement(getStyling(), elem);
		}
		for (IFMEServerAutomationAppParameter parameter : getParameters()) {
			FMEServerAutomationAppParameter.addElement(parameter, elem);
		}
	}
}
