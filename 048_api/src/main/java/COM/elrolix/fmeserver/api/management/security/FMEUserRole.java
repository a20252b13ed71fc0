package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements the data structure for holding information about FME user role
 * instances.
 *
 */
public class FMEUserRole implements IFMEUserRole
    , IFMEServerMessageConstants
{
    private String name_;
    /**
     * An empty list writes an empty ASSIGNEDUSERACCOUNTS element, while null writes none. Parsing
     * sets null when that element is absent.
     */
    private java.util.List<String> assignedUserAccounts_ = new ArrayList<String>();
    private RoleType type_;

    /**
     * Public constructor.
     *
     * @param name Name of user role.
     * @param type Type of user role.
     */
    public FMEUserRole(String name, RoleType type)
    {
        name_ = name;
        type_ = type;
    }

    /**
     * Private constructor.
     *
     * @param node XML node from server.
     */
    private FMEUserRole(Node node)
    {
        name_ = node.valueOf("@name");

        // Accounts from every ASSIGNEDUSERACCOUNTS child are merged in document order, and
        // duplicates are kept.
        List<Node> userAccountsNodes = node.selectNodes("./ASSIGNEDUSERACCOUNTS");
        if (userAccountsNodes.isEmpty())
            assignedUserAccounts_ = null;
        else
        {
            for (Node userAccountsNode : userAccountsNodes)
            {
                List<Node> userAccountNodes = userAccountsNode.selectNodes("./USERACCOUNT");
                for (Node userAccountNode : userAccountNodes)
                {
                    // Member entries carry the account name in "name", not in "username" as a full
                    // USERACCOUNT element does.
                    String userAccountName = userAccountNode.valueOf("@name");
                    assignedUserAccounts_.add(userAccountName);
                }
            }

        }

        // valueOf is case-sensitive and throws IllegalArgumentException unless the attribute is
        // exactly "System" or "Ldap", including when it is missing.
        type_ = IFMEUserRole.RoleType.valueOf(node.valueOf("@type"));
    }

    /*
     * @see IFMEUserRole#getName
     */
    @Override
	public String getName()
    {
       return FMEServerUtils.prettyUpString(name_);
    }

    /*
     * @see IFMEUserRole#setName
     */
    @Override
	public void setName(String name)
    {
        name_ = name;
    }

    /**
     * Returns a list holding the user accounts that this user role is
     * assigned to.
     *
     * @return java.util.List<String> A list of the assigned user accounts.
     * @see IFMEUserRole#getAssignedUserAccounts
     */
    @Override
	public java.util.List<String> getAssignedUserAccounts()
    {
        // Returns the stored list itself, or null for roles parsed without ASSIGNEDUSERACCOUNTS.
        return assignedUserAccounts_;
    }

    /**
     * Sets the assigned user accounts for this user role instance.
     *
     * @param userNames {@code java.util.List<String>} of
     *        user account names used by this role.
     * @see IFMEUserRole#setAssignedUserAccounts
     */
    @Override
	public void setAssignedUserAccounts(java.util.List<String> userNames)
    {
        assignedUserAccounts_ = userNames;
    }

    /*
     * @see IFMEUserRole#getType
     */
    @Override
    public RoleType getType()
    {
        return type_;
    }

    /**
     * Static method to parse out a user role from an XML node.
     *
     * @param userRoleNode XML element.
     * @return IFMEUserRole {@link IFMEUserRole} instance.
     */
    public static IFMEUserRole getUserRoleFromNode(Node userRoleNode)
    {
        FMEUserRole userRole = null;
        // Only the first USERROLE child is read; returns null when there is none.
        Node node = userRoleNode.selectSingleNode("./USERROLE");
        if (node != null)
            userRole = new FMEUserRole(node);

        return userRole;
    }

    /**
     * Static method to parse out a list of user roles from an XML node.
     *
     * @param userRolesNode XML element.
     * @return {@link java.util.ArrayList} list instance.
     */
    public static java.util.ArrayList<IFMEUserRole> getUserRolesFromNode(Node userRolesNode)
    {
        ArrayList<IFMEUserRole> roles = new ArrayList<IFMEUserRole>();
        List<Node> nodes = userRolesNode.selectNodes("./USERROLE");

        for (Node node : nodes)
        {
            FMEUserRole userRole = new FMEUserRole(node);
            roles.add(userRole);
        }

        return roles;
    }

    /**
     * Takes the Object tree representation of {@link IFMEUserRole} object and
     * creates the proper tokens and attributes.
     *
     * @param role user role instance to generate XML tokens for.
     * @param root {@link Element} object as the enclosing element.
     * @return {@link Element} XML enclosing body
     */
    static Element addElement(IFMEUserRole role, Element root)
    {
        Element elem = root.addElement("USERROLE");

        elem.addAttribute("name", role.getName());
        // The type must be non-null here, or toString() throws NullPointerException.
        elem.addAttribute("type", role.getType().toString());

        List<String> assignedUserAccounts = role.getAssignedUserAccounts();
        if (assignedUserAccounts != null)
        {
            Element assignedUserAccountsElem =
                elem.addElement("ASSIGNEDUSERACCOUNTS");
            for (String assignedUserAccount : assignedUserAccounts)
            {
                Element assignedUserAccountElem =
                    assignedUserAccountsElem.addElement("USERACCOUNT");
                assignedUserAccountElem.addAttribute("name", assignedUserAccount);
            }
        }

        return elem;
    }

    /**
     * Calls addElement function to generate tokens.
     *
     * @param root {@link Element} object as the enclosing element.
     */
    @Override
    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
