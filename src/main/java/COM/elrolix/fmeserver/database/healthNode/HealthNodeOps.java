/*
 * Reads and writes node health records through the database access inherited from ManagerBase,
 * with each record keyed by node name and the process type's string form. The keep-alive path
 * looks the record up, then inserts or updates it with fresh modified and expiry times. The
 * cleanup path lists this process's expired nodes and then deletes each one. Every database step
 * runs inside an execute call.
 */
package COM.elrolix.fmeserver.database.healthNode;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

class HealthNodeOps extends ManagerBase {

    private final String nodeName_;
    private final Configuration.SessionType process_;

    HealthNodeOps(FMEServerDBConnectionPool pool, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, Configuration.SessionType process,
                  String nodeName) {
        super(pool, messageLogger, resourceBundle);
        nodeName_ = nodeName;
        process_ = process;
    }

    /**
     * Creates or updates the node health record for this node and process.
     *
     * @param timeoutMillis milliseconds until the node status expires.
     */
    void healthNodeKeepAlive(final int timeoutMillis) throws FMEServerException {
        // The expiry is an absolute time: with now at 1,000,000 and timeoutMillis at 30000, it is
        // 1,030,000. It is stored both as a Date and as a raw long, alongside the timeout itself.
        long currentTimeMillis = System.currentTimeMillis();
        Date modifiedDate = new Date(currentTimeMillis);
        long expiry = currentTimeMillis + timeoutMillis;
        Date expiryDate = new Date(expiry);
        execute(() -> {
            boolean exists = false;
            // Only whether a row comes back matters, and the result set is closed before the write
            // happens.
            try (ResultSet rs = db_.getNodeHealthByNameAndProcess(nodeName_, process_.toString())) {
                if (rs.next()) {
                    exists = true;
                }
            }
            if (!exists) {
                // With no matching row, a new record is inserted; otherwise the existing one is
                // updated with the same values.
                db_.insertNodeHealth(nodeName_, process_.toString(), modifiedDate, expiryDate, timeoutMillis, expiry);
            } else {
                db_.updateNodeHealthByName(nodeName_, process_.toString(), modifiedDate, expiryDate, timeoutMillis, expiry);
            }
        });
    }

    /**
     * Deletes expired node health records for this process.
     */
    void removeExpiredHealthNodes() throws FMEServerException {
        // The cutoff is read once, before querying, and is passed to the database as epoch
        // milliseconds.
        long currentTimeMillis = System.currentTimeMillis();
        String process = process_.toString();
        List<String> expiredNodeNames = new ArrayList<>();
        // Names are collected and the result set closed first, and the deletes then run in a
        // separate execute call.
        execute(() -> {
            try (ResultSet rs = db_.getExpiredHealthNodes(currentTimeMillis, process)) {
                while (rs.next()) {
                    // The node name comes from the first column of each expired row.
                    String nodeName = rs.getString(1);
                    expiredNodeNames.add(nodeName);
                }
            }
        });
        execute(() -> {
            // Each deletion is logged before it runs; with no expired nodes, nothing is logged or
            // deleted.
            for (String nodeName : expiredNodeNames) {
                msgLogger_.inform(IFMEServerInternalConstants.kResNodeHealthExpired, new Object[]{nodeName, process});
                db_.deleteHealthNode(nodeName, process);
            }
        });
    }
}
