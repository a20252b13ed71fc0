/*
 * Keeps this node's row in the config-node table alive and cleans up after nodes whose rows have
 * expired. migrationNodeKeepAlive writes a modified date, an expiry of now plus the timeout and a
 * status message, inserting or updating the row. removeExpiredMigrationNodesAndCleanupState finds
 * the rows expired as of now and handles each host in turn: it fails that host's running migration
 * jobs, clears the encryption-change flag if that host holds it, and deletes the row. Each
 * non-private method passes its database work as a lambda to ManagerBase.execute, and the cleanup
 * reuses the two private helpers that the ByThisHost methods apply to this node alone.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

class ConfigurationNodeOps extends ManagerBase {

    /**
     * Name of this node; the keep-alive existence check and both ByThisHost methods use it.
     */
    private final String nodeName_;

    ConfigurationNodeOps(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resBundle, String nodeName) {
        super(db, msgLogger, resBundle);
        nodeName_ = nodeName;
    }

    /**
     * timeoutMillis sets how far ahead the expiry lies: at a current time of 1,000 ms and a
     * timeout of 30,000 ms, expiry is 31,000 ms, which is stored both as a Date and as a raw
     * millisecond count.
     */
    void migrationNodeKeepAlive(final String name, final int timeoutMillis, final boolean isLeader) throws FMEServerException {
        long currentTimeMillis = System.currentTimeMillis();
        final Date modifiedDate = new Date(currentTimeMillis);
        long expiry = currentTimeMillis + timeoutMillis;
        final Date expiryDate = new Date(expiry);
        SafeDateTimeFormatter formatter = new SafeDateTimeFormatter();
        // The status text is built once, before the database work, from nodeName_ and the
        // formatted expiry date.
        final String status = msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResNodeUpdatingExpiryDate, new Object[]{nodeName_, formatter.getDateTime(expiryDate)});

        execute((ManagerBase.TransactionWithoutReturn) () -> {
            boolean exists = false;
            // The lookup is by nodeName_, while the write below uses the name argument; a found
            // row selects update and no row selects insert.
            try (ResultSet rs = db_.getConfigNodeByName(nodeName_)) {
                if (rs.next())
                    exists = true;
            }

            if (!exists) {
                db_.insertConfigNode(name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
            } else {
                db_.updateConfigNodeByName(name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
            }


        });
    }

    void abortRunningJobsByThisHost() throws FMEServerException {
        execute((ManagerBase.TransactionWithoutReturn) () -> abortRunningJobsByHostHelper(nodeName_));
    }

    void clearEncryptionChangeFlagByThisHost() throws FMEServerException {
        execute((ManagerBase.TransactionWithoutReturn) () -> clearEncryptionChangeFlagByHostHelper(nodeName_));
    }

    /**
     * Throws SQLException, so it is only called from inside an execute lambda. Callers pass either
     * this node's name or an expired host's name. For each running job of that host, column 1
     * gives the job id, and the job is marked done with the current date, the FAILURE ordinal as
     * status and a localized message naming the host.
     */
    private void abortRunningJobsByHostHelper(String host) throws SQLException {

        try (ResultSet rs = db_.getRunningMigrationJobsByHost(host)) {
            while (rs.next()) {
                long jobId = rs.getLong(1);

                msgLogger_.inform(IFMEServerInternalConstants.kResMigJobNotCompleteByNode, new Object[]{jobId, host});
                Date date = new Date();
                db_.updateMigrationJobDoneById(jobId, date, IFMEConfigurationConstants.MigrationJobStatus.FAILURE.ordinal(), resBundle_.getMessage(IFMEServerInternalConstants.kResMigNodeFailedToCompleteJob, new Object[]{host}));
            }
        }
    }


    /**
     * One timestamp is taken before the transaction, so every row is judged against the same
     * instant.
     */
    void removeExpiredMigrationNodesAndCleanupState() throws FMEServerException {
        long currentTimeMillis = System.currentTimeMillis();

        execute((ManagerBase.TransactionWithoutReturn) () -> {
            try (ResultSet rsExpiredConfigNodes = db_.getExpiredConfigNodes(currentTimeMillis)) {
                while (rsExpiredConfigNodes.next()) {
                    String migHostName = rsExpiredConfigNodes.getString(1);

                    msgLogger_.inform(IFMEServerInternalConstants.kResMigNodeExpired, new Object[]{migHostName});

                    // For each expired host, its jobs are failed and its flag cleared before its
                    // node row is deleted.
                    abortRunningJobsByHostHelper(migHostName);
                    clearEncryptionChangeFlagByHostHelper(migHostName);


                    db_.deleteConfigNodeByName(migHostName);

                }
            }

        });
    }

    /**
     * Column 2 of the enc_change_in_prog config row holds the node that set the flag. The flag is
     * removed only when that value equals host exactly; a missing row, an empty value or another
     * node's name leaves it in place.
     */
    private void clearEncryptionChangeFlagByHostHelper(String host) throws SQLException {
        String encChangeNodeName = null;
        try (ResultSet rs = db_.getConfig("enc_change_in_prog")) {
            if (rs.next()) {
                encChangeNodeName = rs.getString(2);
            }
        }
        // isEmpty also covers null, when no row was found, so equals is never called on null.
        if (!StringUtils.isEmpty(encChangeNodeName) && encChangeNodeName.equals(host)) {
            // the node holding the in-progress flag is gone, so clear the flag
            db_.deleteConfig("enc_change_in_prog");
            msgLogger_.inform(IFMEServerInternalConstants.kResMigNodeFailedToCompleteEncChangeOp, new Object[]{encChangeNodeName});
        }
    }

}
