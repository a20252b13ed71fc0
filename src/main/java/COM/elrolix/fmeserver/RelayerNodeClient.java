/*
 * Links relayer leadership, decided by the NodeClient base through the "relayer_leader" lock, to
 * the lifecycle of the publishers. Each startup and periodic op records a keep-alive flagged as
 * leader or follower, and the leader also removes expired relayer nodes. isLeader_ remembers the
 * last role, so publishers are started when this node becomes leader and stopped when it drops to
 * follower, rather than on every tick. Keep-alive failures are only logged and never block the
 * role change.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.NodeClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Represents a relayer node client.
 */

public class RelayerNodeClient extends NodeClient implements IFMEServerInternalConstants {

	private final static String kLockKeyName = "relayer_leader";

	private RelayerNodeOps relayerNodeOps_;
	private String nodeName_;
	private MessageLogger msgLogger_;
	private PublisherManager publisherMgr_;
	/**
	 * false until the first op runs, so a first periodic leader op also starts the publishers.
	 */
	private boolean isLeader_ = false;

	RelayerNodeClient(final FMEServerDBConnectionPool db, final MessageLogger msgLogger,
			final IFMEResourceBundle resBundle, final String nodeName, final PublisherManager publisherMgr,
			Properties configProperties) {
		super(db, msgLogger, resBundle, nodeName, kLockKeyName, configProperties);
		relayerNodeOps_ = new RelayerNodeOps(db, msgLogger, resBundle, nodeName);
		nodeName_ = nodeName;
		msgLogger_ = msgLogger;
		publisherMgr_ = publisherMgr;
	}

	/**
	 * The initial leader op starts all publishers unconditionally, whatever isLeader_ held before.
	 */
	@Override
	protected void executeLeaderInitialStartupOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), true);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		msgLogger_.inform(kResPublisherNodeStartAllPublishers);
		publisherMgr_.startAllPublishers();
		isLeader_ = true;
	}

	/**
	 * The initial follower op only clears the flag; it sends no stop to the publishers.
	 */
	@Override
	protected void executeFollowerInitialStartupOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), false);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		isLeader_ = false;
	}

	@Override
	protected void executeLeaderOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), true);
			relayerNodeOps_.removeExpiredRelayerNodes();
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		//If we were previously a follower, then start the publishers because we are now the leader
		if (!isLeader_) {
			msgLogger_.inform(kResPublisherNodeStartAllPublishers);
			publisherMgr_.startAllPublishers();
		}
		isLeader_ = true;
	}

	@Override
	protected void executeFollowerOp() {
		try {
			relayerNodeOps_.relayerNodeKeepAlive(nodeName_, getLockExpiryInMillis(), false);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		//If we were previously the leader, then stop the publishers because we are no longer the leader
		if (isLeader_) {
			msgLogger_.inform(kResPublisherNodeStopAllPublishers);
			publisherMgr_.stopAllPublishers();
		}
		isLeader_ = false;
	}

}
