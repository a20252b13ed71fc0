package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEJobRouterManager;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Use this class to communicate with an FME Core via a connected channel.
 * 
 */
public class FMECoreClient extends FMEServerClientBase implements IUtilityConstants
{
    /**
     * Shorthand for the pooled form. The pool is still created only when connectionExpiryInSeconds
     * is above 0.
     */
    public FMECoreClient(MessageLogger msgLogger, long connectionExpiryInSeconds, 
                         String resourcePath, String securityCluster, String transformationHost, int transformationPort) 
    {
        this(true, msgLogger, connectionExpiryInSeconds, resourcePath, securityCluster, transformationHost, transformationPort);
    }

    /**
     * This constructor allows the user to specify if a connection pool should be used over simple connect/disconnect
     * client requests. To enable the usage of a connection pool, ensure that the flag is set to true and that 
     * 'connectionExpiryInSeconds' is set to some value greater than 0.
     *@param useConnectionPool Determines whether or not a pool of connections to the FME Server is to be used. If false, new 
     *connections will be made for each request.
     *@param  connectionExpiryInSeconds The number of seconds to hold a connection to the FME Server. If the value is not
     *greater than 0, no connection pool is used.
     */
    public FMECoreClient(boolean useConnectionPool, MessageLogger msgLogger, long connectionExpiryInSeconds, 
                         String resourcePath, String securityCluster, String transformationHost, int transformationPort) 
    {
        super(msgLogger, resourcePath, securityCluster, transformationHost, transformationPort);

        //set connection pool if enabled
        if(useConnectionPool && serverSessionConnectionPool_ == null)
        {
            if(connectionExpiryInSeconds > 0)
            {
                serverSessionConnectionPool_ = new FMEServerSessionConnectionPool(connectionExpiryInSeconds, msgLogger);
            }
            else
            {
                //Make sure we don't use connection pooling if the connection expiry value <= 0.
                serverSessionConnectionPool_ = null;
            }
        }
    }

    /**
     * Submits a transformation job.
     *@param subsectionName The name of the FME configuration subsection.
     *@param repositoryName The repository to use to get the workspace.
     *@param workspaceName The workspace to execute.
     *@param tmDirectives Map of the request Transformation Manager directives.
     *@param nmDirectives Map of the request Notification Manager directives.
     *@param pubParams Map of parameters that are published to the transformation.
     *@param userID The user the job runs as (the core asks it of internal sessions).
     *@throws FMEServerException If an error occurs during job submission.
     */
    public long submitJob(
        String subsectionName,
        String repositoryName,
        String workspaceName,
        Map<String, Object> tmDirectives,
        Map<String, String> nmDirectives,
        Map<String, String> pubParams,
        UUID userID
        ) throws FMEServerException
    {
        // The first six arguments must be non-null. Empty maps pass this check.
        if (subsectionName == null || repositoryName == null || workspaceName == null
            || tmDirectives == null || nmDirectives == null || pubParams == null)
        {
            throw new FMEServerException("Invalid parameters for submitJob.");
        }
        // disconnect runs in finally, so a pooled session goes back to the pool even when a
        // manager is missing or the submission throws.
        try 
        {
            connect(serverSessionConnectionPool_);
    
            IFMETransformationManager transformation = fmeServerSession_.getTransformationManager();
            if (transformation == null)
            {
                throw new FMEServerException("Could not initialize Transformation Manager.");
            }
            // The request comes from the same session that supplied the transformation manager.
            // The three maps are attached before submitJob is called.
            IFMETransformationRequest request = fmeServerSession_.createTransformationRequest(
                subsectionName, repositoryName, workspaceName);
            request.setTMDirectives(tmDirectives);
            request.setNMDirectives(nmDirectives);
            request.setPublishedParameters(pubParams);
            return transformation.submitJob(request, userID);
        }
        finally
        {   
            disconnect(serverSessionConnectionPool_);
        }
    }

    /**
     * Gets the ID of a user account.
     *@param userName The name of the user account.
     *@throws FMEServerException If an error occurs attempting to get the user account.
     *@return The account's ID.
     */
    public UUID getUserAccountID(String userName) throws FMEServerException
    {
        try
        {
            connect(serverSessionConnectionPool_);
            return fmeServerSession_.getSecurityManager().getUserAccount(userName).getId();
        }
        finally
        {
            disconnect(serverSessionConnectionPool_);
        }
    }

    /**
     * Gets a complete repository.
     *@param repositoryName The name of the repository to retrieve.
     *@throws FMEServerException If an error occurs attempting to get the repository.
     *@return Complete repository information.
     */
    public IFMERepository getRepository(String repositoryName) throws FMEServerException
    {
        // A null name is rejected before any connection is made.
        if ((repositoryName == null))
        {
            throw new FMEServerException("Invalid parameters for getRepository.");
        }
        try
        {
            connect(serverSessionConnectionPool_);
	
            IFMERepositoryManager repositories = fmeServerSession_.getRepositoryManager();
            if (repositories == null) 
            {
                throw new FMEServerException("Could not initialize Repository Manager.");
            }
            return repositories.getRepository(repositoryName);
        }
        finally
        {
            disconnect(serverSessionConnectionPool_);
        }
    }

    /**
     * Refreshes all the configured LDAP Server connections 
     * @see IFMESecurityManager#refreshLdapConnections() 
     */
    public void refreshLdapConnections() throws FMEServerException
    {
        // Same connect/try/finally shape as submitJob: the session is handed back in every
        // outcome, including a missing Security Manager.
        try
        {
            connect(serverSessionConnectionPool_);
            IFMESecurityManager security = fmeServerSession_.getSecurityManager();
            if (security == null) 
            {
                throw new FMEServerException("Could not initialize Security Manager.");
            }
            security.refreshLdapConnections();
        }
        finally
        {
            disconnect(serverSessionConnectionPool_);
        }
    }

    /**
     * Refreshes the job routing configuration.
     * @see IFMEJobRouterManager#refreshJobRouting() 
     */
    public void refreshJobRouting() throws FMEServerException
    {
        // A missing Job Router Manager throws, but disconnect still runs.
        try
        {
            connect(serverSessionConnectionPool_);
            IFMEJobRouterManager jrMgr = fmeServerSession_.getJobRouterManager();
            if (jrMgr == null)
            {
                throw new FMEServerException("Could not access Job Router Manager.");
            }
            jrMgr.refreshJobRouting();
        }
        finally
        {
            disconnect(serverSessionConnectionPool_);
        }
    }

    /**
     * Service routine to refresh/update server authentication ids
     * from LDAP servers.
     * @see IFMESecurityManager#updateLdapServerAuthenticationIds(String)
     */
    void updateLdapAuthenticationIds(String serverName) 
    {
        // Package-private service routine. Failures are logged under message 404203 and not
        // rethrown, so the caller sees no error.
        IFMESecurityManager security;
        try
        {
            connect(serverSessionConnectionPool_);
            security = fmeServerSession_.getSecurityManager();
            security.updateLdapServerAuthenticationIds(serverName);
        }
        catch (FMEServerException e)
        {
            msgLogger_.error(IFMEServerInternalConstants.kResSecLdapUpdateError, new Object[] {e.getLocalizedMessage()});
        }
        finally
        {
            disconnect(serverSessionConnectionPool_);
        }
    }

    /**
     * Service routine to synchronize server roles
     * from LDAP servers.
     * @see IFMESecurityManager#synchronizeLdapServerRoles(String)
     */
    void synchronizeLdapRoles(String serverName) 
    {
        // Like updateLdapAuthenticationIds, but failures are logged under 404192 and not rethrown.
        IFMESecurityManager security;
        try
        {
            connect(serverSessionConnectionPool_);
            security = fmeServerSession_.getSecurityManager();
            security.synchronizeLdapServerRoles(serverName);
        }
        catch (FMEServerException e)
        {
            msgLogger_.error(IFMEServerInternalConstants.kResSecLdapSyncError, new Object[] {e.getLocalizedMessage()});
        }
        finally
        {
            disconnect(serverSessionConnectionPool_);
        }
    }
    
    /**
     * Shared by every FMECoreClient. It stays null unless a constructor enabled pooling with a
     * positive expiry; when set, connect and disconnect go through checkOut and checkIn.
     */
    private static FMEServerSessionConnectionPool serverSessionConnectionPool_ = null;
}
