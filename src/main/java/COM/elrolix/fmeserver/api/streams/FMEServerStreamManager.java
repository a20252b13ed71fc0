package COM.elrolix.fmeserver.api.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;

/**
 * The IFMEServerStreamManager interface enables server administrators to control
 * Stream Execution within a cluster. No stream can have a priority of 0 and priorities
 * are inversely proportional so that 1 is the highest priority level.
 * 
 * Streams are unique according to their name and can be created using Create().
 * All stream manipulation operations are idempotent from a user's perspective
 * (if delete to stream is requested then stream is deleted once only even
 * if the underlying stream repository contains multiple similar streams).
 * Create when stream already exists updates the existing stream settings
 * to the new specified settings.
 * 
 */
public class FMEServerStreamManager implements IFMEServerStreamManager {
	/**
	 * Every operation builds a request on this channel and sends it; the manager keeps no state of
	 * its own between calls.
	 */
	private IFMEServerChannel channel_;

	public FMEServerStreamManager(IFMEServerChannel channelHelper) {
		channel_ = channelHelper;
	}

	@Override
	public void rebalanceAllStreams() throws FMEServerException {
		// The response is discarded, so this method reports nothing about rebalance progress; use
		// isRebalancing() to learn whether one is still running.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("STREAM_REBALANCE");
		channel_.genericRequest(requestMsg);
	}

	@Override
	public boolean isRebalancing() throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("STREAM_REBALANCE_IS_RUNNING");
		IFMEServerResponseMessage response = channel_.genericRequest(requestMsg);
		// True means the server reports a rebalance still in progress.
		return response.getBoolean();
	}

	@Override
	public void setupRebalanceTask() throws FMEServerException {
		// This only asks the server to install the task; nothing is returned to confirm it.
		IFMEServerRequestMessage request = channel_.createRequestMessage("STREAM_INSTALL_REBALANCE_TASK");
		channel_.genericRequest(request);
	}

}
