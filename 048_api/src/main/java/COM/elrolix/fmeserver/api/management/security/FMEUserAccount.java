package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implements the data structure for holding information about FME user account
 * instances.
 *
 */
public class FMEUserAccount implements IFMEUserAccount
    , IFMEServerMessageConstants
{
    private String userName_;
    private String userPassword_;
    private String fullName_;
    /**
     * Email starts as an empty string and full name as null; the XML constructor overwrites both
     * with whatever valueOf yields.
     */
    private String email_ = "";
    private boolean enabled_ = true;
    /**
     * The type stays null if the public constructor is given null. addElement calls
     * getType().toString(), so a type must be set before encoding.
     */
    private AccountType type_ = null;
    /**
     * Set only through setPasswordHash. Neither the XML constructor nor addElement reads or writes
     * it.
     */
    private String userPasswordHash_;
    /**
     * Becomes true only through setPassword or a parsed userpasswordmodified of "true". It is
     * encoded because, per setPassword's contract, an unchanged password is not applied on update.
     */
    private boolean passwordModified_ = false;

    /**
     * An empty list and null encode differently: an empty list writes an empty ASSIGNEDROLES
     * element, and null writes none. The XML constructor sets null when no ASSIGNEDROLES element
     * is present.
     */
    private java.util.List<String> assignedUserRoles_ = new ArrayList<String>();

    /**
     * Public constructor.
     *
     * @param userName Name of user account.
     * @param userPassword Password of user account.
     * @param type type of user account.
     */
    public FMEUserAccount(String userName, String userPassword, AccountType type)
    {
        userName_     = userName;
        userPassword_ = userPassword;
        type_ = type;
    }

    /**
     * Private constructor.
     *
     * @param node XML node from server.
     */
    private FMEUserAccount(Node node)
    {
        userName_ = node.valueOf("@username");
        userPassword_ = node.valueOf("@userpassword");
        fullName_ = node.valueOf("@fullname");
        email_ = node.valueOf("@email");
        // parseBoolean yields true only for "true", ignoring case. A missing or empty attribute
        // therefore disables a parsed account, whatever the field default.
        enabled_ = Boolean.parseBoolean(node.valueOf("@is_enabled"));
        passwordModified_ = Boolean.valueOf(node.valueOf("@userpasswordmodified"));
        // valueOf is case-sensitive and throws IllegalArgumentException unless the attribute is
        // exactly "System" or "Ldap", including when it is missing.
        type_ = IFMEUserAccount.AccountType.valueOf(node.valueOf("@type"));

        // Roles from every ASSIGNEDROLES child are merged into one list in document order, and
        // duplicates are kept.
        List<Node> rolesNodes = node.selectNodes("./ASSIGNEDROLES");
        if (rolesNodes.isEmpty())
            assignedUserRoles_ = null;
        else
        {
            for (Node rolesNode : rolesNodes)
            {
                List<Node> roleNodes = rolesNode.selectNodes("./ROLE");
                for (Node roleNode : roleNodes)
                {
                    String roleName = roleNode.valueOf("@name");
                    // Adds to the list created at field initialization. This is reached only when
                    // an ASSIGNEDROLES element exists, so the list is not null here.
                    assignedUserRoles_.add(roleName);
                }
            }
        }
    }

    /*
     * @see IFMEUserAccount#getFullName
     */
    @Override
	public String getFullName()
    {
       return FMEServerUtils.prettyUpString(fullName_);
    }

    /*
     * @see IFMEUserAccount#getUserName
     */
    @Override
	public String getUserName()
    {
        return FMEServerUtils.prettyUpString(userName_);
    }

    /**
     * Returns the password of this user account.
     *
     * @return String Password of this user account.
     */
    public String getUserPassword()
    {
        return FMEServerUtils.prettyUpString(userPassword_);
    }

    /**
     * Returns the password hash of this user account.
     *
     * @return String hash of this user account.
     */
    public String getUserPasswordHash()
    {
        return FMEServerUtils.prettyUpString(userPasswordHash_);
    }

    public boolean getPasswordModified()
    {
        return passwordModified_;
    }

    /*
     * @see IFMEUserAccount#setFullName
     */
    @Override
	public void setFullName(String fullName)
    {
        fullName_ = fullName;
    }

    /*
     * @see IFMEUserAccount#setPassword
     */
    @Override
	public void setPassword(String password)
    {
        userPassword_ = password;
        // Nothing in this class clears the flag once it is set.
        passwordModified_ = true;
    }

    /**
     * Sets the password hash of this user account.
     *
     * @param passwordHash Password hash of this user account.
     */
    public void setPasswordHash(String passwordHash)
    {
        userPasswordHash_ = passwordHash;
    }

    /*
     * @see IFMEUserAccount#setUserName
     */
    @Override
	public void setUserName(String userName)
    {
        userName_ = userName;
    }

    /**
     * Returns a list holding the roles that this user account is
     * assigned to.
     *
     * @return java.util.List<String> A list of the assigned user roles.
     * @see IFMEUserAccount#getAssignedUserRoles
     */
    @Override
	public java.util.List<String> getAssignedUserRoles()
    {
        // Returns the stored list itself, so the caller's changes alter this account. It is null
        // for accounts parsed without ASSIGNEDROLES.
        return assignedUserRoles_;
    }

    /**
     * Sets the assigned roles for this user account instance.
     *
     * @param roleNames {@code java.util.List<String>} of
     *        role names used by this account.
     * @see IFMEUserAccount#setAssignedUserRoles
     */
    @Override
	public void setAssignedUserRoles(java.util.List<String> roleNames)
    {
        // Keeps the caller's list by reference. Passing null drops ASSIGNEDROLES from the
        // encoding.
        assignedUserRoles_ = roleNames;
    }

    /*
     * @see IFMEUserAccount#getEmail
     */
    @Override
	public String getEmail()
    {
        return FMEServerUtils.prettyUpString(email_);
    }

    /*
     * @see IFMEUserAccount#setEmail
     */
    @Override
	public void setEmail(String email)
    {
        email_ = email;
    }

    @Override
    public void setIsEnabled(boolean enabled)
    {
        enabled_ = enabled;
    }

    @Override
    public boolean getIsEnabled()
    {
        return enabled_;
    }

    /*
     * @see IFMEUserAccount#getType
     */
    @Override
    public AccountType getType()
    {
        return type_;
    }

    /**
     * Static method to parse out a user account from an XML node.
     *
     * @param userAccountNode XML element.
     * @return IFMEUserAccount {@link IFMEUserAccount} instance.
     */
    public static IFMEUserAccount getUserAccountFromNode(Node userAccountNode)
    {
        FMEUserAccount userAccount = null;
        // Only the first USERACCOUNT child is read; returns null when there is none.
        Node node = userAccountNode.selectSingleNode("./USERACCOUNT");
        if (node != null)
            userAccount = new FMEUserAccount(node);

        return userAccount;
    }

    /**
     * Static method to parse out a list of user accounts from an XML node.
     *
     * @param userAccountsNode XML element.
     * @return {@link java.util.ArrayList} list instance.
     */
    public static java.util.ArrayList<IFMEUserAccount> getUserAccountsFromNode(Node userAccountsNode)
    {
        ArrayList<IFMEUserAccount> accounts = new ArrayList<IFMEUserAccount>();
        // Returns an empty list, never null, when no USERACCOUNT children exist.
        List<Node> nodes = userAccountsNode.selectNodes("./USERACCOUNT");

        for (Node node : nodes)
        {
            FMEUserAccount userAccount = new FMEUserAccount(node);
            accounts.add(userAccount);
        }

        return accounts;
    }

    /**
     * Takes the XML representation of {@link IFMEUserAccount} object and
     * creates the proper tokens and attributes.
     *
     * @param account account instance to generate XML tokens for.
     * @param root {@link Element} object as the enclosing element.
     * @return {@link Element} XML enclosing body
     */
    static Element addElement(IFMEUserAccount account, Element root)
    {
        Element elem = root.addElement("USERACCOUNT");
        // Throws ClassCastException for any other IFMEUserAccount implementation, because the
        // password fields are read from this class.
        FMEUserAccount downCast = (FMEUserAccount) account;

        // Attribute values come from the getters, so prettyUpString applies to every string
        // written here.
        elem.addAttribute("username", account.getUserName());
        elem.addAttribute("userpassword"
            , downCast.getUserPassword());
        elem.addAttribute("userpasswordmodified"
            , String.valueOf(downCast.getPasswordModified()));
        elem.addAttribute("fullname", account.getFullName());
        elem.addAttribute("email", account.getEmail());
        // Written with Boolean.toString so that the XML constructor's parseBoolean reads it back
        // unchanged.
        elem.addAttribute("is_enabled"  , Boolean.toString(account.getIsEnabled()));
        elem.addAttribute("type", account.getType().toString());

        List<String> assignedRoles = account.getAssignedUserRoles();
        if (assignedRoles != null)
        {
            Element assignedRolesElem =
                elem.addElement("ASSIGNEDROLES");
            for (String assignedRole : assignedRoles)
            {
                Element assignedRoleElem =
                    assignedRolesElem.addElement("ROLE");
                assignedRoleElem.addAttribute("name", assignedRole);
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
