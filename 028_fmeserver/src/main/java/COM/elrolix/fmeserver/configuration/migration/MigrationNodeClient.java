/*
 * Runs the migration side of a node's cluster membership as a NodeClient that competes for the
 * "migration_leader" lock and hands the actual work to MigrationNodeOps. On first start, either
 * role first aborts this host's running jobs and clears its encryption-change flag, then runs its
 * role's routine operation. Both roles send a keep-alive, and only the leader also removes expired
 * nodes. FMEServerException errors are logged with a stack trace and swallowed, so the client
 * keeps running.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.NodeClient;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

public class MigrationNodeClient extends NodeClient {


    /**
     * Name of the key used for locking.
	 */
	private final static String kLockKeyName = "migration_leader";

	/**
     * Node name.
     */
    private final String nodeName_;

    /**
     * Executes migration specific operations.
     */
    private final MigrationNodeOps migrationNodeOps_;

    /**
     * Message logger.
     */
    private final MessageLogger msgLogger_;

	MigrationNodeClient(FMEServerDBAccess db, MessageLogger msgLogger,
						IFMEResourceBundle resBundle, String nodeName,
			Properties configProperties) {
		super(db, msgLogger, resBundle, nodeName, kLockKeyName, configProperties);
		// The ops helper uses the same database access and node name as this client.
		migrationNodeOps_ = new MigrationNodeOps(db, msgLogger, resBundle, nodeName);
		nodeName_ = nodeName;
		msgLogger_ = msgLogger;
	}

	@Override
	protected void executeLeaderInitialStartupOp() {

	    executeStartupOp();

		executeLeaderOp();
	}

	@Override
	protected void executeFollowerInitialStartupOp() {

        executeStartupOp();

        executeFollowerOp();
	}

	/**
	 * The two steps share one try, so if aborting the jobs fails, the flag is not cleared.
	 */
	private void executeStartupOp() {
        try {
            migrationNodeOps_.abortRunningJobsByThisHost();
            migrationNodeOps_.clearEncryptionChangeFlagByThisHost();
        } catch(FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
    }

	@Override
	protected void executeLeaderOp() {
        try {
            // The true argument marks this node as leader in the keep-alive, which runs before
            // expired nodes are cleaned up.
            migrationNodeOps_.migrationNodeKeepAlive(nodeName_, getLockExpiryInMillis(), true);
            migrationNodeOps_.removeExpiredMigrationNodesAndCleanupState();
        } catch(FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
	}

	@Override
	protected void executeFollowerOp() {

        try {
            migrationNodeOps_.migrationNodeKeepAlive(nodeName_, getLockExpiryInMillis(), false);
        } catch(FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
	}
}
