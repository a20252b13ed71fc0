package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNode;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.failover.FMEServerFailover;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This is the failover monitor for the transformation services.
 */
public class FMETransformationFailover extends FMEServerFailover {
    // Jobs and reservation.
    private FMEServerJobRouter jobRouter_ = null;

    // Request dispatchers refreshed on failover.
    private TransformationRequestsDispatcher xFormDisp_;
    private SecurityRequestsDispatcher securityDisp_;
    private VersionControlRequestsDispatcher versionControlDisp_;

    /**
     * The job router is taken from xFormDisp, so that dispatcher must be non-null at construction.
     */
    public FMETransformationFailover(IFMEResourceBundle resBundle,
                                     MessageLogger msgLogger,
                                     String resourcePath,
                                     TransformationRequestsDispatcher xFormDisp,
                                     SecurityRequestsDispatcher securityDisp,
                                     VersionControlRequestsDispatcher versionControlDisp) {
        super(resBundle, msgLogger, resourcePath);
        jobRouter_ = xFormDisp.getJobRouter();
        xFormDisp_ = xFormDisp;
        securityDisp_ = securityDisp;
        versionControlDisp_ = versionControlDisp;
    }

    /**
     * Uses FAILOVER_TRANSFORMATION_OWNER when it is set and non-empty, and FAILOVER_MONITOR_HOST
     * otherwise. The result is null if neither property is present.
     */
    protected String getOwner(Properties configProperties) {
        String owner = configProperties.getProperty("FAILOVER_TRANSFORMATION_OWNER");
        if (owner == null || owner.isEmpty()) {
            // Default to the monitor host.
            owner = configProperties.getProperty("FAILOVER_MONITOR_HOST");
        }
        return owner;
    }

    /**
     * Falls back to REQUEST_PORT and then to 7071. A value that is not an integer logs a warning
     * naming the property and 7071, then returns -1.
     */
    protected int getMonitorPort(Properties configProperties) {
        try {
            String port = configProperties.getProperty("FAILOVER_MONITOR_PORT_TRANSFORMATION");
            if (port == null || port.isEmpty()) {
                // Default to the request port.
                port = configProperties.getProperty("REQUEST_PORT", "7071");
            }
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            // Log a message and return -1.
            msgLogger_.warn(401881, new Object[]{"FAILOVER_MONITOR_PORT_TRANSFORMATION", "7071"});
            return -1;
        }
    }

    /**
     * Steps run in a fixed order: refresh dispatchers, take over the failed owner's jobs, restart
     * processes on every registered node, commit, notify instances, then log.
     */
    protected void performFailoverOperation() {
        try {
            // Refresh engines and plugins to reflect node state change (failure).
            xFormDisp_.refreshRuntime();
            versionControlDisp_.refreshRuntime();
            securityDisp_.refreshRuntime();
        } catch (FMEServerException e) {
            // The remaining cleanup operations must not be blocked by this step.
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }

        // Takeover jobs owned by the failed server.
        jobRouter_.takeOverJobs(owner_);

        // Restart the processes on each registered node.
        try (ResultSet rs = db_.getAllRegisteredNodes()) {
            while (rs.next()) {
                // Get node properties.
                String host = rs.getString(4);
                int engineAdminPort = rs.getInt(6);

                // Issue requests.
                IFMEServerNodeSession nodeSession = null;
                // A failure on one node is logged and the loop continues with the next node. The
                // session is disconnected in finally whether or not the restart succeeded.
                try {
                    // A port of -1 skips the node entirely, and no session is opened for it.
                    if (engineAdminPort != -1) {
                        // Create admin session to remote node.
                        msgLogger_.inform(408320, new Object[]{host});
                        nodeSession = FMEServerNode.createServerNodeSession();
                        Map<String, String> directives = new HashMap<>();

                        // Connect using the internal connection info.
                        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(host, engineAdminPort, securityCluster_, directives);
                        nodeSession.init(info, null);

                        msgLogger_.inform(408321, new Object[0]);
                        nodeSession.stopProcesses();

                        msgLogger_.inform(408322, new Object[0]);
                        nodeSession.startProcesses();
                    }
                } catch (FMEServerException e) {
                    msgLogger_.logStackTrace(e);
                } finally {
                    // Close connection.
                    try {
                        if (nodeSession != null) {
                            nodeSession.disconnect();
                        }
                    } catch (FMEServerException e) {
                        msgLogger_.logStackTrace(e);
                    }
                }
            }
        } catch (SQLException e) {
            // The commit in finally still runs when the node query or the iteration fails.
            handleSQLException(e);
        } finally {
            // Commit any changes performed on the database.
            db_.commitTransaction();
        }

        // Refresh routers to reflect node state change (failover).
        TransformationManager.notifyFMEInstances();

        // Log the failover.
        msgLogger_.warn(408310, new Object[]{getNodeType(), monitorHost_});
    }
}
