/*
 * Holds one host name with its failover role, as read from each row of the failover configuration
 * table.
 */
package COM.elrolix.fmeserver.failover;

public class FMEServerNodeConfig
{
    private String host_;
    private FMEServerNodeType nodeType_;
    
    /**
     * Private, so instances can only be created with a host and a role.
     */
    private FMEServerNodeConfig()
    {
        host_     = null;
        nodeType_ = null;
    }
    
    public FMEServerNodeConfig(String host, FMEServerNodeType nodeType)
    {
        host_     = host;
        nodeType_ = nodeType;
    }
    
    public String getHost()
    {
        return host_;
    }
    
    public FMEServerNodeType getNodeType()
    {
        return nodeType_;
    }
}
