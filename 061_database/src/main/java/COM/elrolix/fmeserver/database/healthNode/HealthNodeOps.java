/*
 * Keeps one health row per node name and process in the database: the keep-alive writes the
 * current time and an expiry deadline for this node, and the sweep deletes rows of the same
 * process whose expiry has passed. Database work runs in lambdas passed to the inherited execute
 * through db_, and any FMEServerException it raises is logged, not rethrown.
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

class HealthNodeOps extends ManagerBase {
    private final String nodeName_;
    private final Configuration.SessionType process_;

    HealthNodeOps(
            final FMEServerDBConnectionPool pool,
            final MessageLogger msgLogger,
            final IFMEResourceBundle resources,
            final Configuration.SessionType process,
            final String nodeName)
    {
        super(pool, msgLogger, resources);
        nodeName_ = nodeName;
        process_ = process;
    }

    void healthNodeKeepAlive(final int timeoutMillis) {

        long currentTimeMillis = System.currentTimeMillis();
        Date modifiedDate = new Date(currentTimeMillis);
        // Expiry is now plus the timeout, e.g. 1,000,000 + 30,000 = 1,030,000 ms, stored both as a
        // Date and as raw millis.
        long expiry = currentTimeMillis + timeoutMillis;
        Date expiryDate = new Date(expiry);

        try {
            execute(() -> {
                boolean exists = false;
                // Existence is checked first so a node gets one row per process, inserted on the
                // first keep-alive and updated afterwards.
                try (ResultSet rs = db_.getNodeHealthByNameAndProcess(nodeName_, process_.toString())) {
                    if (rs.next()) {
                        exists = true;
                    }
                }

                // Create or update the database row for this health node
                if (!exists) {
                    db_.insertNodeHealth(nodeName_, process_.toString(), modifiedDate, expiryDate, timeoutMillis, expiry);
                } else {
                    db_.updateNodeHealthByName(nodeName_, process_.toString(), modifiedDate, expiryDate, timeoutMillis, expiry);
                }
            });
        } catch (FMEServerException e) {
            // Swallowing the error means a failed heartbeat never reaches the caller.
            log(e);
        }
    }

    void removeExpiredHealthNodes() {
        long currentTimeMillis = System.currentTimeMillis();
        String process = process_.toString();

        // Names are collected and the result set closed before any delete runs; if this query
        // fails, the delete step is skipped.
        List<String> expiredNodeNames = new ArrayList<>();
        try {
            execute(() -> {
                try (ResultSet rs = db_.getExpiredHealthNodes(currentTimeMillis, process)) {
                    while (rs.next()) {
                        String nodeName = rs.getString(1);
                        expiredNodeNames.add(nodeName);
                    }
                }
            });

            execute(() -> {
                for (String nodeName : expiredNodeNames) {
                    // Each expired node is logged with its name and process before its row is
                    // deleted.
                    msgLogger_.inform(393709, new Object[]{nodeName, process});
                    db_.deleteHealthNode(nodeName, process);
                }
            });
        } catch (FMEServerException e) {
            log(e);
        }
    }

    /**
     * The localized message is logged first, then the full stack trace.
     */
    private void log(FMEServerException e) {
        msgLogger_.error(e.getLocalizedMessage());
        msgLogger_.logStackTrace(e);
    }
}
