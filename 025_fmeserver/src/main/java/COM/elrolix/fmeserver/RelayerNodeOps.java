/*
 * Writes and prunes this node's heartbeat rows through db_, inherited from ManagerBase, running
 * each piece of work through execute. relayerNodeKeepAlive inserts or updates a row with the
 * current time, an expiry and a status message. removeExpiredRelayerNodes deletes every row the
 * expired-node query returns for the current time.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.Date;

class RelayerNodeOps extends ManagerBase {

	private final String nodeName_;
	
	RelayerNodeOps(FMEServerDBAccess db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, String nodeName) {
		super(db, messageLogger, resourceBundle);
		nodeName_ = nodeName;
	}
	
	/**
	 * With now at 1,000,000 ms and a 30,000 ms timeout, the expiry is 1,030,000, stored both as a
	 * Date and as the raw long.
	 */
	void relayerNodeKeepAlive (final String name, final int timeoutMillis, final boolean isLeader)
			throws FMEServerException {
		long currentTimeMillis = System.currentTimeMillis();
		Date modifiedDate = new Date(currentTimeMillis);
		long expiry = currentTimeMillis + timeoutMillis;
		Date expiryDate = new Date(expiry);
		SafeDateTimeFormatter formatter = new SafeDateTimeFormatter();
		// The status text uses the nodeName_ field, while the row is keyed by the name argument.
		final String status = msgLogger_.getMessageResourceString(393678, new Object[]{nodeName_, formatter.getDateTime(expiryDate)});
		execute(() -> {

			boolean exists = false;
			// The existence check, the insert and the update all use the name
			// argument.
			try (ResultSet rs = db_.getPublisherNodeByName(name)) {
				if (rs.next()) exists = true;
			}

			if (!exists) {
				db_.insertPublisherNode (name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);
			} else {
				db_.updatePublisherNodeByName (name, modifiedDate, expiryDate, status, timeoutMillis, expiry, isLeader);				
			}
		});
	}
	
	/**
	 * Column 1 of each expired row is taken as the node name and deleted while the result set is
	 * still open.
	 */
	void removeExpiredRelayerNodes() throws FMEServerException {
		long currentTimeMillis = System.currentTimeMillis();

		execute(() -> {
            try (ResultSet rsExpiredCoreNodes = db_.getExpiredPublisherNodes(currentTimeMillis)) {
                while (rsExpiredCoreNodes.next()) {
					String publisherMgrHostName = rsExpiredCoreNodes.getString(1);
					db_.deletePublisherNodeByName (publisherMgrHostName);	
				}
			}
		});
	}
	
}
