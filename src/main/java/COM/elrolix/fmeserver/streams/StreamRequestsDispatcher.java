/*
 * Serves the stream rebalance requests of clients that are the internal super user. The
 * constructor only stores the logger and the security objects. init must run next: it builds the
 * StreamJobService, wiring in a rebalance manager, a job router manager and a database lock, and
 * it keeps the scheduler. Until then, streamJobService_ and scheduler_ stay null. executeRequest
 * decodes the request and checks the caller's identity. It then maps each of its three request
 * type strings to a call on the service and encodes the reply.
 */
package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerJobRouter;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

/**
 * Dispatches stream rebalance requests; only the internal super user may
 * issue them.
 */
public class StreamRequestsDispatcher extends FMEServerRequestsDispatcherBase
		implements IFMEServerMessageConstants {

	private final MessageLogger msgLogger_;
	/**
	 * Set only by init, and read by executeRequest and by the streamJobService accessor.
	 */
	protected StreamJobService streamJobService_;

	ISecurityManager securityManager_;
	IFMEAuthorizationProvider authorizationProvider_;

	FMEStandbyScheduler scheduler_;

	public StreamRequestsDispatcher(
			IFMEAuthorizationProvider authorizationProvider,
			IFMEResourceBundle resBundle, MessageLogger logger,
			ISecurityManager securityManager) {
		super(resBundle);
		msgLogger_ = logger;
		authorizationProvider_ = authorizationProvider;
		securityManager_ = securityManager;
	}

	/**
	 * Always returns true. One JobRouterManager instance is shared by the rebalance manager and
	 * the job service.
	 */
	public boolean init(FMEServerDBConnectionPool dbConnectionPool,
			ITransformationManager xformManager, FMEServerJobRouter jobRouter, FMEStandbyScheduler scheduler) {
		JobRouterManager jobRouterMgr = new JobRouterManager(dbConnectionPool, msgLogger_, resBundle_);
		IStreamRebalanceManager streamRebalanceManager = new StreamRebalanceManager(
				dbConnectionPool, msgLogger_, resBundle_, jobRouter, jobRouterMgr);
		// The database lock is built from the same connection pool that the rebalance manager
		// uses.
		streamJobService_ = new StreamJobService(msgLogger_, xformManager, streamRebalanceManager,
				securityManager_,authorizationProvider_, jobRouter, jobRouterMgr, 
				StreamJobService.buildDatabaseLock(dbConnectionPool, resBundle_, msgLogger_));
		// Kept for STREAM_INSTALL_REBALANCE_TASK, which passes it to the service when that request
		// arrives.
		scheduler_ = scheduler;
		return true;
	}

	/**
	 * Returns null if init has not run yet.
	 */
	public StreamJobService streamJobService() {
		return streamJobService_;
	}

	public String executeRequest(FMEServerClientRequest clientRequest)
			throws FMEServerException, FMEServerMessageEncoderException,
			FMEServerAuthorizationException, FMEServerMessageDecoderException {
		FMEServerMessageDecoder messageDecoder = new FMEServerMessageDecoder(
				clientRequest);
		FMEServerMessageEncoder messageEncoder = new FMEServerMessageEncoder(
				clientRequest);
		// The identity check comes before the switch, so a caller who is not the internal super
		// user is refused before the request type is looked at, including for unsupported types.
		if (!authorizationProvider_.isInternalSuperUser(messageDecoder
				.getIdentity())) {
			throwAuthorizationException(messageDecoder.getRequestCredential());
		}
		// A string switch compares the whole request type, with letter case, so for example
		// "stream_rebalance" falls through to the default case.
		switch (clientRequest.getRequestType()) {
		case "STREAM_REBALANCE":
			// The rebalance runs inside this call, and the client gets an empty reply.
			streamJobService_.rebalanceAllStreams();
			return messageEncoder.encodeVoid();
		case "STREAM_REBALANCE_IS_RUNNING":
			// Lets a client ask whether a rebalance is currently running, since STREAM_REBALANCE
			// itself returns nothing.
			return messageEncoder.encodeBoolean(
					streamJobService_.isRebalancing());
		case "STREAM_INSTALL_REBALANCE_TASK":
			streamJobService_.scheduleRebalanceTask(scheduler_);
			return messageEncoder.encodeVoid();
		// The unsupported request type is put into the localized error message.
		default:	
			// unrecognized request type
			throw new FMEServerException(
					resBundle_.getMessage(kResAppManagerUnsupportedRequest,
					new Object[] { clientRequest.getRequestType() }));
		}
	}
}
