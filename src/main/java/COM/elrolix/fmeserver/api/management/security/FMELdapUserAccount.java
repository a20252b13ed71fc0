/*
 * Holds one read-only LDAP user account as reported for a server: names, email, distinguished
 * name, authentication id and an optional linked account name. It is decoded from
 * LDAP_USER_ACCOUNT elements, singly or as a list, and encodeTo writes the same attributes back.
 * There are no setters, so an account is fixed once built.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMELdapUserAccount implements IFMELdapUserAccount 
{
    private final String server_;
    private final String name_;
    private final String fullName_;
    private final String email_; 
    private final String distinguishedName_;
    private final String authenticationId_; 
    /**
     * Never null after construction: an absent link is stored as an empty string, which
     * hasLinkedAccount tests.
     */
    private final String linkedName_; //optional
    
    public FMELdapUserAccount(String server, 
                              String name, 
                              String fullName, 
                              String email, 
                              String distinguishedName, 
                              String authenticationId, 
                              String linkedName) 
    {
        server_ = server;
        name_ = name;
        fullName_ = fullName;
        email_ = email;
        distinguishedName_ = distinguishedName;
        authenticationId_ = authenticationId;
        linkedName_ = linkedName == null ? "" : linkedName;
    }

    private FMELdapUserAccount(Node node) 
    {
        // Attributes missing from the element read as empty strings, so a missing linked attribute
        // means no linked account rather than a null name.
        this(node.valueOf("@server"),
             node.valueOf("@name"),
             node.valueOf("@fullName"),
             node.valueOf("@email"),
             node.valueOf("@dn"),
             node.valueOf("@authId"),
             node.valueOf("@linked"));
    }

    public static IFMELdapUserAccount decodeFrom(Node root) 
    {
        // Reads the first LDAP_USER_ACCOUNT child; with none, the node is null and construction
        // fails on it.
        Node node = root.selectSingleNode("./LDAP_USER_ACCOUNT");
        return new FMELdapUserAccount(node);
    }
    
    public static List<IFMELdapUserAccount> decodeListFrom(Node root) 
    {
        List<IFMELdapUserAccount> users = new ArrayList<>();
        // The raw list's items are each cast to Node, giving one account per LDAP_USER_ACCOUNT
        // child in document order, or an empty list.
        List nodes = root.selectNodes("./LDAP_USER_ACCOUNT");
        
        for (Object o : nodes) 
        {
            Node node = (Node)o;
            users.add(new FMELdapUserAccount(node));
        }
        return users;
    }
    
    @Override
    public void encodeTo(Element root) 
    {
        Element node = root.addElement("LDAP_USER_ACCOUNT");
        node.addAttribute("server", server_);
        node.addAttribute("name", name_);
        node.addAttribute("fullName", fullName_);
        node.addAttribute("email", email_);
        node.addAttribute("dn", distinguishedName_);
        node.addAttribute("authId", authenticationId_);
        // Always written, as an empty string when there is no link, so decoding the output gives
        // the same hasLinkedAccount answer.
        node.addAttribute("linked", linkedName_);
    }

    @Override
    public String getServer() 
    {
        return server_;
    }

    @Override
    public String getUserName() 
    {
        return name_;
    }

    @Override
    public String getFullName() 
    {
        return fullName_;
    }

    @Override
    public String getEmailAddress() 
    {
        return email_;
    }
    
    @Override
    public String getDistinguishedName() 
    {
        return distinguishedName_;
    }
    
    @Override
    public String getAuthenticationId() 
    {
        return authenticationId_;
    }
    
    @Override
    public boolean hasLinkedAccount() 
    {
        // True for any non-empty name; an empty string, the stored form of a missing link, gives
        // false.
        return !linkedName_.isEmpty();
    }
    
    @Override
    public String getLinkedAccountName() 
    {
        return linkedName_;
    }
}
