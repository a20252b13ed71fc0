/*
 * Holds the connection settings shared by the FME Server clients and opens a session with them on
 * demand. Subclasses call connect, use the protected fmeServerSession_ field, then call disconnect
 * with the same pool argument, typically in a finally block. When a pool is given, it supplies the
 * session and takes it back; without one, connect builds a fresh session each time.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Hashtable;
import java.util.Map;

public class FMEServerClientBase implements IUtilityConstants
{
    protected IFMEServerSession fmeServerSession_ = null;
    protected MessageLogger msgLogger_            = null;

    private String securityCluster_     = null;
    private String host_                = null;
    private int port_                   = -1;
    private String resourcePath_        = null;

    public FMEServerClientBase(MessageLogger msgLogger, String resourcePath, String securityCluster, String host, int port) 
    {
        msgLogger_ = msgLogger;

        resourcePath_ = resourcePath;
        securityCluster_ = securityCluster;
        host_ = host;
        port_ = port;
    }

    protected void connect(FMEServerSessionConnectionPool serverSessionConnectionPool) throws FMEServerException
    {
        //Make sure that fmeServerSession_ is properly initialized prior to
        //use by conveying the resource path and cluster information.
        fmeServerSession_ = null;

        // Hashtable rejects null values, so a null resource path makes the put below throw
        // NullPointerException. getInternalInfo also adds CLIENT_ID to this same map before the
        // map is passed on to checkOut or init.
        Map<String, String> directives = new Hashtable<String, String>();
        directives.put("RESOURCE_PATHS", resourcePath_);
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(host_, port_, securityCluster_, directives);

        if(serverSessionConnectionPool != null)
        {
            //We've got a pool of connections, get one from it.
            fmeServerSession_ = serverSessionConnectionPool.checkOut(info, directives);
        }
        else
        {
            fmeServerSession_ = FMEServer.createServerSession();
            fmeServerSession_.init(info, directives);
        }
    }

    protected void disconnect(FMEServerSessionConnectionPool serverSessionConnectionPool) 
    {
        // Without a pool nothing is released here; the session stays in fmeServerSession_ until
        // the next connect replaces it.
        if(serverSessionConnectionPool != null)
        {
            //Check the connection object we're holding back into the pool.
            serverSessionConnectionPool.checkIn(fmeServerSession_);
        }
    }
}
