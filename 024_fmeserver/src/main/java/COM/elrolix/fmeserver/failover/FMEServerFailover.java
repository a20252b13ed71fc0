package COM.elrolix.fmeserver.failover;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.notifications.FMENotificationClient;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Monitors a remote server over a session heartbeat. It records each node's ACTIVE or FAILOVER
 * role in the database and takes over when the remote node stops answering.
 */
public abstract class FMEServerFailover implements Runnable, IFMEServerInternalConstants, IUtilityConstants, IFMEInternalSecurityConstants
{
    /**
     * Cluster type values are compared case-insensitively in init, run and acceptServerRequests.
     */
    protected static final String kClusterTypeDefault               = "DEFAULT";
    protected static final String kClusterTypeSingleActiveFailover  = "FAILOVER";
    protected static final String kClusterTypeMultiActiveFailover   = "MULTI_FAILOVER";
    
    // Localized messages
    protected IFMEResourceBundle resBundle_;
    
    // Message logger
    protected MessageLogger msgLogger_;

    // Resource path passed to the notification client and the server sessions
    private String resourcePath_;

    // The cluster type
    private String clusterType_;

    // The local server's host name
    private String serverHost_;

    // The remote server's host name and port number used to monitor the status of this server.
    protected String monitorHost_;
    /**
     * Filled in by the subclass through getMonitorPort during init.
     */
    private int    monitorPort_;
    
    // The number of seconds between two requests sent to the remote server to monitor its status.
    private int scanInterval_;
    
    // The maximum number of failed requests (sent to the remote server to monitor its status)
    // before activating this server.
    private int maxScanFailures_;
    
    // Controls whether or not the results of each request (sent to the remote server to monitor 
    // its status) are logged.
    private boolean logScans_;
    
    // Controls whether or not the exceptions generated when requests fail to be sent to the 
    // remote server to monitor its status are logged.
    private boolean logFailureDetails_;

    // The owner of the failover cluster
    protected String owner_;
    
    // Used for authentication when joining the FMEServer cluster
    protected String securityCluster_;
    
    // Server session used to monitor the remote server's status.
    private IFMEServerSession fmeServerSession_ = null;
    
    // Database used for failover configuration
    protected FMEServerDBAccess db_ = null;
    
    // Notification client
    private FMENotificationClient notificationClient_ = null;
    /**
     * Stays null when NOTIFY_FAILOVER is unset, and then no notification client is created.
     */
    private String notifyFailoverTopic_ = null;

    /**
     * CONSTRUCTOR
     * 
     * Creates an FMEServerFailover object.
     */
    public FMEServerFailover(IFMEResourceBundle resBundle, MessageLogger msgLogger, String resourcePath)
    {
        // Initialize class members...
        resBundle_    = resBundle;
        msgLogger_    = msgLogger;
        resourcePath_ = resourcePath;
    }
    
    /**
     * Called once from init, after the common properties have been read.
     */
    protected abstract int getMonitorPort(Properties configProperties);

    protected abstract String getOwner(Properties configProperties);
    
    /**
     * Called both from the run thread and from acceptServerRequests, so it can run on either
     * thread.
     */
    protected abstract void performFailoverOperation();
    
    /**
     * Does nothing without a notification client. Submission errors are logged and never
     * propagated to the caller.
     */
    protected void submitNotification(String msg)
    {
        if (notificationClient_ != null)
        {
            try
            {
                Map<String, String> notificationMsg = new HashMap<String, String>();
                notificationMsg.put("msg", msg);
                notificationClient_.submitNotification(notifyFailoverTopic_, notificationMsg);
            }
            catch(FMEServerException ex) {
                msgLogger_.error(ex.getLocalizedMessage());
            }
        }
    }
        
    /**
     * init ( configProperties )
     * 
     * Initializes an FMEServerFailover object, which is used to monitor the status of a remote 
     * FMEServer instance.
     */
    public  boolean init(Properties configProperties)
    {
        // Validation failures only clear this flag instead of returning early, so every problem is
        // logged and the full config dump still appears before init gives up.
        boolean initializeFailover = true;
        
        // If a notification topic has been set, attempt to create a notification client and pull
        // its configuration.
        notifyFailoverTopic_ = configProperties.getProperty("NOTIFY_FAILOVER");
        if(notifyFailoverTopic_ != null)
        {
            try
            {
                notificationClient_ = new FMENotificationClient(msgLogger_, configProperties, resourcePath_);
            }
            catch(FMEServerException ex)
            {
                msgLogger_.error(ex.getLocalizedMessage());
                initializeFailover = false;
            }
        }
        
        // Retrieve the cluster type for the failover configuration.
        clusterType_ = configProperties.getProperty("CLUSTER_TYPE", kClusterTypeDefault);
        if (clusterType_.equalsIgnoreCase(kClusterTypeDefault))
        {
            // A failover cluster is only configured if a cluster type is specified.
            initializeFailover = false;
        }
        
        // Retrieve the host name of the remote FMEServer instance used to monitor this server's status.
        monitorHost_ = configProperties.getProperty("FAILOVER_MONITOR_HOST");
        if (monitorHost_ == null || monitorHost_.isEmpty())
        {
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        
        serverHost_ = configProperties.getProperty("FME_SERVER_HOST_NAME");
        if (serverHost_ == null || serverHost_.isEmpty())
        {
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        
        // Retrieve the number of seconds between two requests sent to the remote server to monitor its status.
        String scanInterval = configProperties.getProperty("FAILOVER_SCAN_INTERVAL", "40");
        if (scanInterval == null || scanInterval.isEmpty())
        {
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        try
        {
            // On a parse error the field keeps its previous value (0 on first init), but init then
            // returns false before the thread is used.
            scanInterval_ = Integer.valueOf(scanInterval);
        }
        catch(NumberFormatException e)
        {
            msgLogger_.inform(e.getLocalizedMessage());
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        
        // Retrieve the maximum number of failed requests (sent to the remote server to monitor its status) before activating this server.
        String maxScanFailures = configProperties.getProperty("FAILOVER_MAX_SCAN_FAILURES", "3");
        if (maxScanFailures == null || maxScanFailures.isEmpty())
        {
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        
        try
        {
            maxScanFailures_ = Integer.valueOf(maxScanFailures);
        }
        catch(NumberFormatException e)
        {
            msgLogger_.inform(e.getLocalizedMessage());
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        
        // Retrieve whether or not to log the results of requests sent to the remote server to monitor its status.
        String logScans = configProperties.getProperty("FAILOVER_LOG_SCAN", "true");
        if (logScans == null || logScans.isEmpty())
        {
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        // Any value other than "true", ignoring case, turns scan logging off.
        logScans_ = Boolean.valueOf(logScans);
        
        // Retrieve whether or not to log failures occuring when requests are sent to the remote server to monitor its status.
        String logFailureDetails = configProperties.getProperty("FAILOVER_LOG_FAILURE_DETAILS", "false");
        if (logFailureDetails == null || logFailureDetails.isEmpty())
        {
            msgLogger_.inform(408304, new Object[]{});
            initializeFailover = false;
        }
        logFailureDetails_ = Boolean.valueOf(logFailureDetails);
        
        monitorPort_ = getMonitorPort(configProperties);
        owner_ = getOwner(configProperties); 
        
        // Dump the config.
        msgLogger_.inform(0, new Object[]{});
        msgLogger_.inform(408303, new Object[]{});
        msgLogger_.inform(0, new Object[]{});
        msgLogger_.inform(2, new Object[]{"CLUSTER_TYPE                 ", clusterType_});
        msgLogger_.inform(2, new Object[]{"FAILOVER_MONITOR_HOST        ", FMEServerUtils.prettyUpString(monitorHost_)});
        msgLogger_.inform(2, new Object[]{"FAILOVER_MONITOR_PORT        ", String.valueOf(monitorPort_)});
        msgLogger_.inform(2, new Object[]{"FAILOVER_MONITOR_OWNER       ", FMEServerUtils.prettyUpString(owner_)});
        msgLogger_.inform(2, new Object[]{"FAILOVER_SCAN_INTERVAL       ", scanInterval_});
        msgLogger_.inform(2, new Object[]{"FAILOVER_MAX_SCAN_FAILURES   ", maxScanFailures_});
        msgLogger_.inform(2, new Object[]{"FAILOVER_LOG_SCAN            ", logScans_});
        msgLogger_.inform(2, new Object[]{"FAILOVER_LOG_FAILURE_DETAILS ", logFailureDetails_});
        msgLogger_.inform(0, new Object[]{});
        msgLogger_.inform(408305, new Object[]{});
                
        // Nothing is written to the database unless every setting above was valid.
        if (!initializeFailover)
        {
            return false;
        }
        
        try
        {
            db_ = new FMEServerDBAccess(new FMEServerDBParms(configProperties));
            db_.init();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            return false;
        }

        // Register this node in the failover configuration.
        msgLogger_.inform(408313, new Object[] {serverHost_});
        
        List<FMEServerNodeConfig> otherActiveNodes = new ArrayList<FMEServerNodeConfig>();
        FMEServerNodeType nodeType = FMEServerNodeType.UNASSIGNED;
     
        // Read before this node is written, so the list reflects the cluster as it was when this
        // node started.
        List<FMEServerNodeConfig> nodeConfigs = getFMEServerNodeConfigs();
        Iterator<FMEServerNodeConfig> iter = nodeConfigs.iterator();
        while(iter.hasNext())
        {
            FMEServerNodeConfig nodeConfig = iter.next();
            
            String currHost = nodeConfig.getHost();
            FMEServerNodeType currNodeType = nodeConfig.getNodeType();
            msgLogger_.inform(408314, new Object[] {currHost, currNodeType});
            // This node's row is recognised by its configured host name and is kept out of
            // otherActiveNodes.
            if (currHost.equals(serverHost_))
            {
                nodeType = nodeConfig.getNodeType();
            }
            else if (currNodeType == FMEServerNodeType.ACTIVE)
            {
                // Remember the other nodes that are already ACTIVE.
                otherActiveNodes.add(nodeConfig);
            }
        }

        // For a multi-active failover cluster, this node is always set to active on startup.
        if (clusterType_.equalsIgnoreCase(kClusterTypeMultiActiveFailover))
        {
            configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);
        }
        // Otherwise set the local node's type based on the existing configuration.
        else if (nodeType == FMEServerNodeType.UNASSIGNED)
        {
            // If this node has yet to be registered and there are no other nodes, then set this node as being ACTIVE.
            if (nodeConfigs.size() == 0)
            {                
                configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);
            }
            // If this node has yet to be registered and there is no other active node in the cluster, then set this node as being ACTIVE.
            else if (otherActiveNodes.size() == 0)
            {
                configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);
            }
            // If this node has yet to be registered and another active node already exists in the cluster, then set this node as being the failover node.
            else
            {
                configureNodeType(serverHost_, FMEServerNodeType.FAILOVER);
            }
        }
        else if (nodeType == FMEServerNodeType.FAILOVER)
        {
            // If this failover node is the only registered node, make it active.
            if (nodeConfigs.size() == 1)
            {
                configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);
            }
        }
        else if (nodeType == FMEServerNodeType.ACTIVE && otherActiveNodes.size() > 0)
        {
            // Another node is already active, so this node becomes the failover node.
            configureNodeType(serverHost_, FMEServerNodeType.FAILOVER);
        }

        // Checked after the node row has been written, so a false return here still leaves this
        // node registered.
        securityCluster_ = configProperties.getProperty("SECURITY_FME_SERVER_CLUSTER");
        if (securityCluster_ == null) {
            return false;
        }

        // Output that the current node has been registered as accepting the specified role.
        String registeredNodeMsg = resBundle_.getMessage(408315, new Object[] {serverHost_, getNodeType(), monitorHost_, monitorPort_});
        msgLogger_.inform(registeredNodeMsg);
        
        // SUBMIT NOTIFICATION MESSAGE:
        //
        submitNotification(registeredNodeMsg);

        return true;
    }
    
    /**
     * run ()
     * 
     * The implementation of the execution logic of the failover thread associated with an 
     * FMEServerFailover object, which is used to monitor the status of a remote FMEServer instance.
     */
    public void run()
    {
        // Counts consecutive missed heartbeats and is reset by any successful one.
        // failoverOpPerformed stops repeated failovers until the remote node answers again.
        int failedAttempts = 0;
        boolean failoverOpPerformed = false;
        // The loop never exits. An interrupt only cuts the current sleep short and is logged if
        // failure details are on.
        while (true)
        {
            try
            {
                // Reuses the cached session. A failed connect leaves it null, so isAlive returns
                // false and the scan counts as missed.
                connect();
                if (isAlive(fmeServerSession_))
                {
                    if (logScans_)
                    {
                        msgLogger_.inform(408307, new Object[] {getNodeType(), monitorHost_, monitorPort_});
                    }
                    
                    failedAttempts = 0;
                    failoverOpPerformed = false;
                }
                else
                {
                    String heartbeatNotDetectedMsg = resBundle_.getMessage(408308, new Object[] {getNodeType(), monitorHost_, monitorPort_});
                    if (logScans_)
                    {
                        msgLogger_.inform(heartbeatNotDetectedMsg);
                    }
                    
                    // Only notify and count failures until the failover operation has been performed.
                    if (!failoverOpPerformed)
                    {
                        // SUBMIT NOTIFICATION MESSAGE:
                        //
                        submitNotification(heartbeatNotDetectedMsg);
                        // No more failures are counted once failover has run, so the failover
                        // operation fires once per outage.
                        ++failedAttempts;
                    }
                    // Dropping the session forces a fresh connection on the next scan.
                    disconnect();
                }
                
                // Seconds are converted to milliseconds, for example the default 40 gives 40000
                // ms.
                Thread.sleep(scanInterval_ * 1000);
                // The test runs after the sleep. With the defaults of 40 s and 3 failures,
                // failover starts about 120 s after the first missed heartbeat.
                if (failedAttempts == maxScanFailures_)
                {
                    // Initiate the failover operation.
                    String executingFailoverMsg = resBundle_.getMessage(408306, new Object[] {getNodeType()});
                    msgLogger_.inform(executingFailoverMsg);
                    
                    performFailoverOperation();
                    
                    // For a single-active failover cluster, make this node active and
                    // the remote node the failover node.
                    if (clusterType_.equalsIgnoreCase(kClusterTypeSingleActiveFailover))
                    {
                        // Set the local node type to be "ACTIVE".
                        configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);
                        
                        // Set the remote node type to be "FAILOVER".
                        configureNodeType(monitorHost_, FMEServerNodeType.FAILOVER);
                    }
                    
                    String failoverExecutedMsg = resBundle_.getMessage(408309, new Object[] {getNodeType(), serverHost_, monitorHost_, monitorPort_});
                    msgLogger_.inform(failoverExecutedMsg);
                    
                    // SUBMIT NOTIFICATION MESSAGE:
                    //
                    submitNotification(failoverExecutedMsg);

                    // Only notify once per failover.
                    failoverOpPerformed = true;
                    // Reset so that a new count only starts after a successful heartbeat clears
                    // failoverOpPerformed.
                    failedAttempts = 0;
                }
            }
            catch (InterruptedException e)
            {
                if (logFailureDetails_)
                {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            }
        }
    }
    
    /**
     * Opens a new session to the monitored host each time it is called. The caller owns the
     * session and must disconnect it.
     */
    private IFMEServerSession connectToServer() throws FMEServerException
    {
        Map<String, String> directives = new HashMap<String, String>();
        directives.put("RESOURCE_PATHS", resourcePath_);

        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(monitorHost_, monitorPort_, securityCluster_, directives);
        IFMEServerSession fmeServerSession = FMEServer.createServerSession();
        fmeServerSession.init(info, directives);
        return fmeServerSession;
    }
    
    private boolean connect()
    {
        boolean serverConnected = true;
        try
        {
            // A session is opened only when none is cached, so a live session is kept across
            // scans.
            if (fmeServerSession_ == null)
            {
                fmeServerSession_ = connectToServer(); 
            }
        }
        catch (FMEServerException e)
        {
            if (logFailureDetails_)
            {
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
            }
            // Drops any cached session so the next call retries from scratch.
            disconnect();
            serverConnected = false;
        }
        
        return serverConnected;
    }
    
    /**
     * A null session, a property read error or any value other than "true" all count as not alive.
     */
    private boolean isAlive(IFMEServerSession fmeServerSession)
    {
        boolean serverIsAlive = false;
        if (fmeServerSession != null)
        {
            try
            {
                serverIsAlive = fmeServerSession.getProperty("SESSION_PROP_ISALIVE").equalsIgnoreCase("true");
            }
            catch (FMEServerException e)
            {
                if (logFailureDetails_)
                {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            }
        }
        return serverIsAlive;
    }
    
    private void disconnect()
    {
        if (fmeServerSession_ != null)
        {
            try
            {
                fmeServerSession_.disconnect();
                // Only cleared after a successful disconnect. If disconnect throws, the session
                // stays cached and is reused.
                fmeServerSession_ = null;
            }
            catch (FMEServerException e)
            {
                if (logFailureDetails_)
                {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            }
        }
    }
    
    /**
     * Decides whether this node may serve a request, and may promote this node on the spot. Each
     * call in a single-active cluster reads the database, and a FAILOVER node also opens a probe
     * session to the remote host.
     */
    public boolean acceptServerRequests()
    {
        // For a single-active failover cluster, only one server is active at a time.
        // If this node is the failover node, check whether the remote node is still alive.
        // If it isn't, activate the local node. If it is, this node does not
        // service any requests.
        if (clusterType_.equalsIgnoreCase(kClusterTypeSingleActiveFailover))
        {
            // Read from the database on every call, so a role change made by the run thread is
            // seen immediately.
            FMEServerNodeType nodeType = getNodeType();
            
            if (nodeType == FMEServerNodeType.ACTIVE)
            {
                // When this server is configured to be ACTIVE, it is allowed to accept server requests.
                return true;
            }
            
            if (nodeType == FMEServerNodeType.FAILOVER)
            {
                try
                {
                    // A separate probe session is used here, so the cached session of the run
                    // thread is left alone.
                    IFMEServerSession session = null;
                    
                    try
                    {
                        session = connectToServer();

                        // The remote server is alive, so this node cannot accept server requests.
                        if (isAlive(session))
                        {
                            return false;
                        }
                        
                        // Set this node to be the node accepting server requests.
                        configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);
                        
                        // Set the remote node's type to be the failover node.
                        configureNodeType(monitorHost_, FMEServerNodeType.FAILOVER);
                
                        // Initiate application dependent failover operation.
                        performFailoverOperation();    
                        
                        return true;
                    }
                    finally
                    {
                        if (session != null)
                        {
                            try
                            {
                                session.disconnect();
                            }
                            catch (FMEServerException e)
                            {
                                if (logFailureDetails_)
                                {
                                    msgLogger_.error(e.getLocalizedMessage());
                                    msgLogger_.logStackTrace(e);
                                }
                            }
                        }
                    }
                }
                catch(FMEServerException e)
                {
                    if (logFailureDetails_)
                    {
                        msgLogger_.error(e.getLocalizedMessage());
                        msgLogger_.logStackTrace(e);
                    }

                    // One way or another, the session failed to connect, the remote server cannot accept connections.
                    // So we set this node to be the server accepting server requests.

                    // Set this node to be the node accepting server requests.
                    configureNodeType(serverHost_, FMEServerNodeType.ACTIVE);

                    // Set the remote node's type to be the failover node.
                    configureNodeType(monitorHost_, FMEServerNodeType.FAILOVER);
            
                    // Initiate application dependent failover operation.
                    performFailoverOperation();     
                    
                    return true;
                }
            }
            
            // The node is neither ACTIVE nor FAILOVER, so it does not accept requests.
            return false;
        }
        else
        {
            // Other cluster types accept all requests.
            return true;
        }
    }
    
    /**
     * Queries the database on every call and returns UNASSIGNED when there is no row or the read
     * fails.
     */
    public FMEServerNodeType getNodeType()
    {
        FMEServerNodeType nodeType = FMEServerNodeType.UNASSIGNED;

        // Look up the failover configuration of the local host.
        ResultSet rs = null;
        try
        {
            rs = db_.getFailoverConfigByHost(serverHost_);
            if (rs.next())
            {
                // Column 3 of the failover config row holds the numeric node type code.
                long type = rs.getLong(3);
                nodeType = getNodeTypeHelper(type);
            }
        }
        catch (SQLException e)
        {
            // The error is logged and rolled back, not rethrown.
            handleSQLException(e);
        } finally {
            close(rs);
            // Commits even after a rollback, so every read ends its transaction.
            db_.commitTransaction();
        }
        return nodeType;
    }
    
    private FMEServerNodeType getNodeTypeHelper(long nodeType)
    {
        // Any code other than the ACTIVE or FAILOVER value maps to UNASSIGNED, including the
        // stored UNASSIGNED code itself.
        if (nodeType == FMEServerNodeType.ACTIVE.getNodeType()) {
            return FMEServerNodeType.ACTIVE;
        }
        else if (nodeType == FMEServerNodeType.FAILOVER.getNodeType()) {
            return FMEServerNodeType.FAILOVER;
        }
        
        return FMEServerNodeType.UNASSIGNED;        
    }
    
    /**
     * Returns an empty list, never null, when there are no rows or the query fails. Rows read
     * before an error are still returned.
     */
    public List<FMEServerNodeConfig> getFMEServerNodeConfigs()
    {
        String hostName;
        FMEServerNodeType nodeType;
        List<FMEServerNodeConfig> nodeConfigs = new ArrayList<FMEServerNodeConfig>();

        // Read the failover configuration of all registered hosts.
        ResultSet rs = null;
        try
        {
            rs = db_.getFailoverConfigs();
            while (rs.next())
            {
                // Column 2 holds the host name and column 3 holds the type code.
                hostName = rs.getString(2);
                long type = rs.getLong(3);
                nodeType = getNodeTypeHelper(type);
                
                nodeConfigs.add(new FMEServerNodeConfig(hostName, nodeType));
            }
        }
        catch (SQLException e)
        {
            // The error is logged and rolled back, not rethrown.
            handleSQLException(e);
        }  finally {
            close(rs);
            db_.commitTransaction();
        }
        
        return nodeConfigs;
    }
    
    private boolean failoverConfigExists(String host){
        boolean exists = false;

        ResultSet rs = null;
        try {
            rs = db_.getFailoverConfigByHost(host);
            if (rs.next()) exists = true;
        }
        catch(SQLException e) {
            // The error is logged and rolled back, not rethrown.
            handleSQLException(e);
        } finally {
            close(rs); 
            db_.commitTransaction();
        }
        return exists;
    }
    
    /**
     * Upsert keyed by host name. A host with no row gets one inserted, otherwise its type is
     * updated.
     */
    public void configureNodeType(String host, FMEServerNodeType nodeType)
    {
        try
        {
            // The existence check commits in its own transaction before the write runs.
            if(failoverConfigExists(host))
                db_.updateFailoverConfigByHost(host, nodeType.getNodeType());
            else
                db_.insertFailoverConfig(host, nodeType.getNodeType());
        }
        catch(SQLException e)
        {  
            // The error is logged and rolled back, not rethrown.
            handleSQLException(e);
        } finally {
            db_.commitTransaction();
        }
    }
    
    // Common methods used to process SQLExceptions and to close result sets.
    
    protected void handleSQLException(SQLException e)
    {
        msgLogger_.error("SQLException: " + e.getLocalizedMessage());
        msgLogger_.logStackTrace(e);
        
        db_.handleRollbackException(e);
    }

    /**
     * A null result set is ignored. A close failure goes through handleSQLException rather than
     * being thrown.
     */
    protected void close(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                handleSQLException(e);
            }
        }
    }          
}
