package COM.elrolix.fmeserver.api.streams;

import COM.elrolix.fmeserver.api.FMEServerException;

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
public interface IFMEServerStreamManager {
	/**
	 * Rebalances streams across the cluster.
	 * 
	 * @throws FMEServerException
	 */
	public void rebalanceAllStreams() throws FMEServerException;

	/**
	 * Check if a stream rebalance is in progress.
	 *       
	 * @return True if a stream rebalance is in progress. False otherwise.
	 * @throws FMEServerException 
	 */
	public boolean isRebalancing() throws FMEServerException;

	/**
	 * Create a stream rebalance task. 
	 *       
	 * @throws FMEServerException 
	 */
	public void setupRebalanceTask() throws FMEServerException;
}
