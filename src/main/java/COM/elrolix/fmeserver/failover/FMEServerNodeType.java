/*
 * Failover roles, each stored in the database as its numeric code.
 */
package COM.elrolix.fmeserver.failover;

public enum FMEServerNodeType 
{
    FAILOVER(0),
    ACTIVE(1),
    /**
     * Stored codes other than 0 and 1 are read back as UNASSIGNED.
     */
    UNASSIGNED(3);
    
    private FMEServerNodeType(long nodetype) 
    {
        this.nodetype_ = nodetype;
    }
    
    public long getNodeType() 
    {
        return nodetype_;
    }
    
    private long nodetype_;
}
