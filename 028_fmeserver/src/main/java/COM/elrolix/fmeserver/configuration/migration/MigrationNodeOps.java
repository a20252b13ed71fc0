/*
 * Keeps a heartbeat row for this node in the config node table and cleans up after nodes whose
 * heartbeat has lapsed. A keep-alive call stores the row with an expiry of now plus the timeout,
 * while the expired-node sweep fails each lapsed host's running migration jobs, clears that host's
 * encryption-change flag, then deletes its row. Each package-level method runs its database work
 * inside execute with a TransactionWithoutReturn. The two private helpers take a host name, so the
 * this-host methods and the sweep share them and let their SQLException reach the enclosing
 * transaction.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

class MigrationNodeOps extends ManagerBase {
    /**
     * Host name of this node, used to find its own row, its running jobs and its encryption flag,
     * and shown in the status text.
     */
    private final String nodeName_;

    MigrationNodeOps(FMEServerDBAccess db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, String nodeName) {
        super(db, messageLogger, resourceBundle);
        nodeName_ = nodeName;
    }

    void migrationNodeKeepAlive(String name, int timeoutMillis, boolean isLeader) throws FMEServerException {
        long currentTimeMillis = System.currentTimeMillis();
        Date modifiedDate = new Date(currentTimeMillis);
        // Expiry is absolute: a timeout of 30000 at time t gives t + 30000, stored both as a Date
        // and as raw millis.
        long expiry = currentTimeMillis + timeoutMillis;
        Date expiryDate = new Date(expiry);
        SafeDateTimeFormatter formatter = new SafeDateTimeFormatter();
        // The status text is built once, before the transaction, from the node name and the
        // formatted expiry.
        String status = msgLogger_.getMessageResourceString(393678, new Object[]{nodeName_, formatter.getDateTime(expiryDate)});
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            boolean exists = false;
            // The existence check and the insert or update run in the same transaction, so the
            // node gets a single row.
            try (ResultSet rs = db_.getConfigNodeByName(nodeName_)) {
                if(rs.next())
                    exists = true;
            }
            if(!exists)
                db_.insertConfigNode(name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
            else
                db_.updateConfigNodeByName(name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
        });
    }

    void abortRunningJobsByThisHost() throws FMEServerException {
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            // Mark any migration jobs still registered as running by this host as failed.
            abortRunningJobsByHostHelper(nodeName_);
        });
    }

    void clearEncryptionChangeFlagByThisHost() throws FMEServerException {
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            clearEncryptionChangeFlagByHostHelper(nodeName_);
        });
    }

    /**
     * Each running job found for the host is logged, then marked done at the current time with the
     * FAILURE ordinal and a message naming the host.
     */
    private void abortRunningJobsByHostHelper(String host) throws SQLException {
        try (ResultSet rs = db_.getRunningMigrationJobsByHost(host)) {
            while (rs.next()) {
                long jobId = rs.getLong(1);
                msgLogger_.inform(408438, jobId, host);
                db_.updateMigrationJobDoneById(jobId, new Date(), IFMEConfigurationConstants.MigrationJobStatus.FAILURE.ordinal(), resBundle_.getMessage(408439, host));
            }
        }
    }

    void removeExpiredMigrationNodesAndCleanupState() throws FMEServerException {
        // The time is taken once, so every node in one sweep is judged against the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        execute((ManagerBase.TransactionWithoutReturn) () -> {
            try (ResultSet rsExpiredConfigNodes = db_.getExpiredConfigNodes(currentTimeMillis)) {
                while (rsExpiredConfigNodes.next()) {
                    String migHostName = rsExpiredConfigNodes.getString(1);
                    msgLogger_.inform(408440, migHostName);
                    // Abort any running jobs that were registered by this expired host
                    abortRunningJobsByHostHelper(migHostName);
                    // Clear the enc change in progress flag if this host set it
                    clearEncryptionChangeFlagByHostHelper(migHostName);

                    // The row is deleted only after its jobs and flag have been handled, all in
                    // the same transaction.
                    db_.deleteConfigNodeByName(migHostName);
                }
            }
        });
    }

    private void clearEncryptionChangeFlagByHostHelper(String host) throws SQLException {
        String encChangeNodeName = null;
        // Check for Encryption Change in Progress
        try (ResultSet rs = db_.getConfig("enc_change_in_prog")) {
            if(rs.next()) {
                // Record the host that registered the encryption change
                encChangeNodeName = rs.getString(2);
            }
        }
        // The flag is cleared only when its second column is non-empty and equals this host, so a
        // flag set by another node stays.
        if(!StringUtils.isEmpty(encChangeNodeName) && encChangeNodeName.equals(host)) {
            // Clear the Encryption Change in Progress flag with the specified host
            db_.deleteConfig("enc_change_in_prog");
            msgLogger_.inform(408442, encChangeNodeName);
        }
    }

}
