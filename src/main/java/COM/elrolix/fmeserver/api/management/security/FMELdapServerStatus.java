/*
 * Carries a status value and a message for an LDAP server, read from and written to an
 * LDAP_SERVER_STATUS element.
 */
package COM.elrolix.fmeserver.api.management.security;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMELdapServerStatus implements IFMELdapServerStatus 
{
    private Status status_;
    private String statusMessage_;

    public FMELdapServerStatus(Status status, String statusMessage) 
    {
        status_ = status;
        statusMessage_ = statusMessage;
    }
    
    private FMELdapServerStatus(Node node) 
    {
        // An unknown status name makes valueOf throw; a missing statusMessage attribute reads as
        // an empty string.
        this(Status.valueOf(node.valueOf("@status")),
             node.valueOf("@statusMessage"));
    }

    public static IFMELdapServerStatus decodeFrom(Node root) 
    {
        Node node = root.selectSingleNode("./LDAP_SERVER_STATUS");
        return new FMELdapServerStatus(node);
    }

    @Override
    public void encodeTo(Element root) 
    {
        Element node = root.addElement("LDAP_SERVER_STATUS");
        node.addAttribute("status", status_.toString());
        node.addAttribute("statusMessage", statusMessage_);
    }

    @Override
    public Status getStatus() 
    {
        return status_;
    }

    @Override
    public void setStatus(Status status) 
    {
        status_ = status;
    }

    @Override
    public String getStatusMessage() 
    {
        return statusMessage_;
    }

    @Override
    public void setStatusMessage(String statusMessage) 
    {
        // Maps null to an empty string, so encodeTo gets no null message from this setter; values
        // from the constructor are stored as given.
        statusMessage_ = statusMessage == null ? "" : statusMessage;
    }
}
