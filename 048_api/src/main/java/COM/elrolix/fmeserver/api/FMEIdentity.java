package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMEIdentity
	implements IFMEIdentity, IFMEServerMessageConstants
{
	private String id_ = null;
	private ArrayList<String> roles_ = null;
	private boolean isAuthenticated_ = false;

	public FMEIdentity(String id,
				ArrayList<String> roles,
				boolean isAuthenticated)
	{
		this.id_ = id;
		this.roles_ = roles;
		this.isAuthenticated_ = isAuthenticated;
	}

	public FMEIdentity(Node node)
	{
		this.id_ = node.valueOf("@id");
		// Only "true", in any case, gives true. A missing or any other value gives false.
		this.isAuthenticated_ = Boolean.valueOf(node
				.valueOf("@is_authenticated")).booleanValue();
		this.roles_ = new ArrayList<String>();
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

	public String getID()
	{
		return FMEServerUtils.prettyUpString(this.id_);
	}

	public String[] getRoles()
	{
		return this.roles_.toArray(new String[this.roles_.size()]);
	}

	public boolean getIsAuthenticated()
	{
		return this.isAuthenticated_;
	}

	/**
	 * Returns the first IDENTITY child if there is one, else the first SSO_IDENTITY child, else
	 * null. A node holding both yields the plain identity.
	 */
	public static IFMEIdentity getIdentityFromNode(Node identityNode)
	{
		Node node = identityNode.selectSingleNode("./IDENTITY");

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

	/**
	 * Always writes an IDENTITY element, so any identity passed here, SSO ones included, reads
	 * back through getIdentityFromNode as a plain FMEIdentity.
	 */
	static Element addElement(IFMEIdentity identity, Element root)
	{
		Element elem = root.addElement("IDENTITY");
		elem.addAttribute("id", identity.getID());
		elem.addAttribute("is_authenticated",
						  String.valueOf(identity.getIsAuthenticated()));
		Element rolesElem = elem.addElement("ROLES");

		String[] roles = identity.getRoles();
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
