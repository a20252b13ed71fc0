package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.NodeClient;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Keeps this configuration node's row alive. One node at a time is leader through the shared
 * lock key; the leader also removes expired configuration nodes and cleans up their state.
 */
class ConfigurationNodeClient extends NodeClient {

	private static final String kLockKeyName = "configuration_leader";

	private final String nodeName_;
	private final ConfigurationNodeOps configurationNodeOps_;
	private final MessageLogger msgLogger_;

	ConfigurationNodeClient(FMEServerDBConnectionPool db, MessageLogger msgLogger,
			IFMEResourceBundle resBundle, String nodeName, Properties configProperties) {
		super(db, msgLogger, resBundle, nodeName, kLockKeyName, configProperties);
		configurationNodeOps_ = new ConfigurationNodeOps(db, msgLogger, resBundle, nodeName);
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
	 * Clears what this host left behind from an earlier run: running migration jobs and the
	 * encryption-change flag.
	 */
	private void executeStartupOp() {
		try {
			configurationNodeOps_.abortRunningJobsByThisHost();
			configurationNodeOps_.clearEncryptionChangeFlagByThisHost();
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}

	@Override
	protected void executeLeaderOp() {
		try {
			configurationNodeOps_.migrationNodeKeepAlive(nodeName_, getLockExpiryInMillis(), true);
			configurationNodeOps_.removeExpiredMigrationNodesAndCleanupState();
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}

	@Override
	protected void executeFollowerOp() {
		try {
			configurationNodeOps_.migrationNodeKeepAlive(nodeName_, getLockExpiryInMillis(), false);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}
}
