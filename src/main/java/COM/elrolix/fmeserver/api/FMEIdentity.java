/*
 * Describes who a request runs as and converts that to and from an IDENTITY XML element. An
 * identity holds an optional UUID, a user name, an optional restricted token, a list of role names
 * and an authenticated flag. The presence of the token alone decides the login type.
 * getIdentityFromNode dispatches on the child element name, and addElement writes the attributes
 * and a ROLES block that the Node constructor reads back.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEIdentity
	implements IFMEIdentity, IFMEServerMessageConstants
{
	private UUID id_ = null;
	private String userName_ = null;
	private String restrictedToken_ = null;
	private List<String> roles_ = null;
	private boolean isAuthenticated_ = false;

	public FMEIdentity(UUID id,
				String userName,
				List<String> roles,
				boolean isAuthenticated)
	{
		this(id, userName, null, roles, isAuthenticated);
	}

	/**
	 * An identity given a token is one that logged in with a restricted token.
	 */
	public FMEIdentity(UUID id,
				String userName,
				String token,
				List<String> roles,
				boolean isAuthenticated)
	{
		this.id_ = id;
		this.userName_ = userName;
		this.restrictedToken_ = token;
		this.roles_ = roles;
		this.isAuthenticated_ = isAuthenticated;
	}

	public FMEIdentity(Node node)
	{
		String id = node.valueOf("@id");
		// Empty id and restricted_token attributes become null, so an identity read without a
		// token reports a USER login.
		this.id_ = id.isEmpty() ? null : UUID.fromString(id);
		this.userName_ = node.valueOf("@user_name");
		String token = node.valueOf("@restricted_token");
		this.restrictedToken_ = token.isEmpty() ? null : token;
		// Boolean.valueOf is true only for the text true in any case, so a missing attribute
		// yields false.
		this.isAuthenticated_ = Boolean.valueOf(node
				.valueOf("@is_authenticated")).booleanValue();
		this.roles_ = new ArrayList<String>();
		// Role names from every ROLES child are merged in document order.
		List<Node> rolesNodes = node.selectNodes("./ROLES");
		for (Node rolesNode : rolesNodes)
		{
			List<Node> roleNodes = rolesNode.selectNodes("./ROLE");
			for (Node roleNode : roleNodes)
			{
				String roleName = roleNode.valueOf("@name");
				this.roles_.add(roleName);
			}
		}
	}

	/**
	 * The user name, as the login id; "" when there is none.
	 */
	public String getID()
	{
		// getID returns the user name, while getId returns the UUID; the two differ only in case.
		return FMEServerUtils.prettyUpString(this.userName_);
	}

	public UUID getId()
	{
		return this.id_;
	}

	public String getUserName()
	{
		return this.userName_;
	}

	public LoginType getLoginType()
	{
		return this.restrictedToken_ == null ? LoginType.USER : LoginType.RESTRICTEDTOKEN;
	}

	public Optional<String> getRestrictedToken()
	{
		return Optional.ofNullable(this.restrictedToken_);
	}

	public List<String> getRoles()
	{
		return this.roles_;
	}

	public boolean getIsAuthenticated()
	{
		return this.isAuthenticated_;
	}

	public static IFMEIdentity getIdentityFromNode(Node identityNode)
	{
		Node node = identityNode.selectSingleNode("./IDENTITY");

		// A plain IDENTITY child takes precedence over SSO_IDENTITY; with neither, null is
		// returned.
		if (node != null)
		{
			return new FMEIdentity(node);
		}
		// Check for an SSO identity node
		node = identityNode.selectSingleNode("./SSO_IDENTITY");
		if (node != null)
		{
			return new FMESingleSignOnIdentity(node);
		}

		return null;
	}

	public Element addToElement(Element root)
	{
		return addElement(this, root);
	}

	static Element addElement(IFMEIdentity identity, Element root)
	{
		Element elem = root.addElement("IDENTITY");
		// dom4j leaves out an attribute whose value is null
		elem.addAttribute("id", identity.getId() == null ? null : identity.getId().toString());
		elem.addAttribute("user_name", identity.getUserName());
		elem.addAttribute("restricted_token", identity.getRestrictedToken().orElse(null));
		elem.addAttribute("is_authenticated",
						  String.valueOf(identity.getIsAuthenticated()));
		// ROLES is written even when there are no roles, and getRoles must return a non-null list
		// here because it is iterated directly.
		Element rolesElem = elem.addElement("ROLES");

		List<String> roles = identity.getRoles();
		for (String roleName : roles)
		{
			Element roleElem = rolesElem.addElement("ROLE");
			roleElem.addAttribute("name", roleName);
		}

		return elem;
	}

	public void encodeTo(Element root)
	{
		FMEIdentity.addElement(this, root);
	}
}
