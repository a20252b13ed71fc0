/*
 * Reacts to the leader and follower hooks of NodeClient, using "relayer_leader" as the lock key.
 * Each hook refreshes this node's heartbeat row with the matching leader flag. isLeader_ records
 * the last role, so publishers are started once on becoming leader and stopped once on losing it.
 * A failed heartbeat is only logged and never blocks the role change.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.NodeClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

public class RelayerNodeClient extends NodeClient implements IFMEServerInternalConstants {

	private static final String kLockKeyName = "relayer_leader";
	private RelayerNodeOps relayerNodeOps_;
	private String nodeName_;
	private MessageLogger msgLogger_;	
	private PublisherManager publisherMgr_;
	private boolean isLeader_ = false;
	
	RelayerNodeClient(FMEServerDBAccess db, MessageLogger msgLogger,
			IFMEResourceBundle resBundle, String nodeName, PublisherManager publisherMgr, Properties configProperties) {
		super(db, msgLogger, resBundle, nodeName, kLockKeyName, configProperties);
		relayerNodeOps_ = new RelayerNodeOps(db, msgLogger, resBundle, nodeName);
		nodeName_ = nodeName;
		msgLogger_ = msgLogger;
		publisherMgr_ = publisherMgr;
	}
			
	/**
	 * Starts every publisher unconditionally, even if the heartbeat write failed, then records
	 * leadership.
	 */
	protected void executeLeaderInitialStartupOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), true);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		msgLogger_.inform(408217, new Object[]{});
		publisherMgr_.startAllPublishers();
		isLeader_ = true;
	}
	
	protected void executeFollowerInitialStartupOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), false);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		isLeader_ = false;
	}

	/**
	 * Besides the heartbeat, the leader also deletes expired node rows; publishers start only on a
	 * follower-to-leader change.
	 */
	protected void executeLeaderOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), true);
			relayerNodeOps_.removeExpiredRelayerNodes();
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		if (!isLeader_) {
			msgLogger_.inform(408217, new Object[]{});
			publisherMgr_.startAllPublishers();
		}
		isLeader_ = true;
	}

	protected void executeFollowerOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), false);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		// Publishers are stopped only when this node was leader on the previous call.
		if (isLeader_) {
			msgLogger_.inform(408218, new Object[]{});
			publisherMgr_.stopAllPublishers();
		}
		isLeader_ = false;
	}
}
