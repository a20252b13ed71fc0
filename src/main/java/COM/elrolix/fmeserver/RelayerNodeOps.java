/*
 * Keeps a database table of relayer nodes current. Each keep-alive inserts or refreshes the row
 * for a node name with a new expiry time, and a separate sweep deletes the rows the expired-node
 * query returns. Both operations run their database work through the inherited execute helper.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.Date;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

class RelayerNodeOps extends ManagerBase {
    /**
     * Used only in the status text, so each row's status names this instance's node, not the row's
     * node.
     */
    private final String nodeName_;

    RelayerNodeOps(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, String nodeName) {
        super(db, messageLogger, resourceBundle);
        nodeName_ = nodeName;
    }

    void relayerNodeKeepAlive(final String name, final int timeoutMillis, final boolean isLeader) throws FMEServerException {
        final long currentTimeMillis = System.currentTimeMillis();
        final Date modifiedDate = new Date(currentTimeMillis);
        // For example, now = 1,000,000 ms and timeout = 30,000 gives an expiry of 1,030,000,
        // stored both as a Date and as raw millis.
        final long expiry = currentTimeMillis + timeoutMillis;
        final Date expiryDate = new Date(expiry);

        SafeDateTimeFormatter formatter = new SafeDateTimeFormatter();
        final String status = msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResNodeUpdatingExpiryDate, nodeName_, formatter.getDateTime(expiryDate));
        execute(() -> {
            boolean exists = false;
            try (ResultSet rs = db_.getPublisherNodeByName(name))
            {
                if (rs.next())
                {
                    exists = true;
                }
            }

            // A row is inserted only when the lookup by name found none; otherwise the existing
            // row is updated with the same values.
            if (!exists)
            {
                // relayer nodes table doesn't yet have an entry for this node
                db_.insertPublisherNode(name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
            } else {
                // this node has an entry in the database, so update it with the latest info
                db_.updatePublisherNodeByName(name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
            }
        });
    }

    void removeExpiredRelayerNodes() throws FMEServerException {
        // The cutoff is captured once, before execute runs, and passed to the expired-node query.
        final long currentTimeMillis = System.currentTimeMillis();
        execute(() -> {
            try (ResultSet rsExpiredNodes = db_.getExpiredPublisherNodes(currentTimeMillis))
            {
                while (rsExpiredNodes.next())
                {
                    // The first column is treated as the node name and deleted by name.
                    String publisherMgrHostName = rsExpiredNodes.getString(1);
                    db_.deletePublisherNodeByName(publisherMgrHostName);
                }
            }
        });
    }
}
