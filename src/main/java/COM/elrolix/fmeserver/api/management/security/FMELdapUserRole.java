/*
 * Holds one read-only LDAP role for a server: its name, distinguished name, the members'
 * distinguished names and names, and an optional linked role name. The members are kept as two
 * separate lists, decoded from MEMBERS/MEMBER dn attributes and MEMBERNAMES/MEMBERNAME name
 * attributes. encodeTo writes both containers back in the same shape, and the getters expose
 * read-only views of the lists.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMELdapUserRole implements IFMELdapUserRole 
{
    private final String server_;
    private final String name_;
    private final String distinguishedName_;
    private final List<String> memberDistinguishedNames_;
    private final List<String> memberNames_;
    /**
     * Empty string rather than null when there is no linked role; hasLinkedRole depends on that.
     */
    private final String linkedName_;
    
    public FMELdapUserRole(String server, 
                           String name, 
                           String distinguishedName, 
                           List<String> memberDistinguishedNames,
                           List<String> memberNames, 
                           String linkedName) 
    {
        server_ = server;
        name_ = name;
        distinguishedName_ = distinguishedName;
        // Both member lists are kept by reference, so the getters' views reflect any later change
        // the caller makes to them.
        memberDistinguishedNames_ = memberDistinguishedNames;
        memberNames_ = memberNames;
        linkedName_ = linkedName == null ? "" : linkedName;
    }
    
    public FMELdapUserRole(Node node) 
    {
        // The two lists are read independently, so nothing ties the i-th dn to the i-th name or
        // makes their lengths match.
        this(node.valueOf("@server"),
             node.valueOf("@name"),
             node.valueOf("@dn"),
             decodeMembersFrom(node, "./MEMBERS/MEMBER", "@dn"),
             decodeMembersFrom(node, "./MEMBERNAMES/MEMBERNAME", "@name"),
             node.valueOf("@linked"));
    }

    public static IFMELdapUserRole decodeFrom(Node root) 
    {
        Node node = root.selectSingleNode("./LDAP_USER_ROLE");
        return new FMELdapUserRole(node);
    }
    
    /**
     * Builds one role per LDAP_USER_ROLE child in document order; the list is empty when there are
     * none.
     */
    public static List<IFMELdapUserRole> decodeListFrom(Node root) 
    {
        List<IFMELdapUserRole> users = new ArrayList<>();
        List<Node> nodes = root.selectNodes("./LDAP_USER_ROLE");
        for (Node node: nodes)                                                                
        {
            users.add(new FMELdapUserRole(node));
        }
        return users;
    }

    private static List<String> decodeMembersFrom(Node node, String select, String attribute) 
    {
        List<String> list = new ArrayList<>();
        List<Node> elements = node.selectNodes(select);
        for (Node element: elements) 
        {
            list.add(element.valueOf(attribute));
        }
        return list;
    }
    
    /**
     * Always adds the container, empty when the list is empty; each item becomes one child that
     * holds it in attributeName, the shape decodeMembersFrom reads.
     */
    private static void encodeMembersTo(Element node, List<String> list, String containerName, String elementName, String attributeName) 
    {
        Element container = node.addElement(containerName);
        for (String item: list) 
        {
            container.addElement(elementName).addAttribute(attributeName, item);
        }
    }
    
    @Override
    public void encodeTo(Element root) 
    {
        Element node = root.addElement("LDAP_USER_ROLE");
        node.addAttribute("server", server_);
        node.addAttribute("name", name_);
        node.addAttribute("dn", distinguishedName_);
        encodeMembersTo(node, memberDistinguishedNames_, "MEMBERS", "MEMBER", "dn");
        encodeMembersTo(node, memberNames_, "MEMBERNAMES", "MEMBERNAME", "name");
        // Although it is added after the member containers, linked is still an attribute of the
        // role element, next to server, name and dn, and decodes the same way.
        node.addAttribute("linked", linkedName_);
    }

    @Override
    public String getServer() 
    {
        return server_;
    }
    
    @Override
    public String getName() 
    {
        return name_;
    }
    
    @Override
    public String getDistinguishedName() 
    {
        return distinguishedName_;
    }
    
    @Override
    public List<String> getMemberDistinguishedNames() 
    {
        return Collections.unmodifiableList(memberDistinguishedNames_);
    }
    
    @Override
    public List<String> getMemberNames() 
    {
        return Collections.unmodifiableList(memberNames_);
    }
    
    @Override
    public boolean hasLinkedRole()
    {
        return !linkedName_.isEmpty();
    }

    @Override
    public String getLinkedRoleName()
    {
        return linkedName_;
    }
}
