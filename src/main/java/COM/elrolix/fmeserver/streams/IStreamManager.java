package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.streams.IFMEStream;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Defines services for managing FME Streams.
 */
public interface IStreamManager {

	/**
	 * Check to see if stream exists.
	 * @param id Stream ID
	 * @return true if there is an active stream with the given ID.
	 * @throws FMEServerException
	 */
	boolean streamExists(UUID id) throws FMEServerException;

	/**
	 * Return the optional stream or empty if it doesn't exist.
	 * @param id Stream ID
	 * @return An optional stream
	 * @throws FMEServerException
	 */
	Optional<IFMEStream> getOptionalStream(UUID id) throws FMEServerException;

	/**
	 * Return a stream with the given ID
	 * @param id
	 * @return A stream object in the given state.
	 * @throws FMEServerException if the stream doesn't exist.
	 */
	IFMEStream getStream(UUID id) throws FMEServerException;

	/**
	 * Returns the streams visible to the given identity.
	 *
	 * @param identity Identity of the caller.  Determines what access permissions the query is run as.
	 * @param offset Number of rows to skip.
	 * @param limit Maximum number of rows to return.
	 * @return A list of the stream definitions.
	 * @throws FMEServerException
	 */
	List<IFMEStream> getStreams(IFMEIdentity identity, long offset, long limit) throws FMEServerException;

	/**
	 * Update an existing stream's attributes.
	 * @param id Existing stream id
	 * @param queueName Stream queue name.
	 * @param lastUpdated Timestamp when the stream was updated
	 * @param bTokenChanged if true a new repository token was submitted by the user.
	 * @param token Repository token.
	 * @param lastUpdatedUserID ID of the user that last changed the token.
	 * @param name Stream Name
	 * @throws FMEServerException
	 */
	void updateStream(UUID id, String name, Date lastUpdated, boolean bTokenChanged, String token, UUID lastUpdatedUserID,
			String queueName) throws FMEServerException;

	/**
	 * Create a new FME Stream.
	 * @param stream Stream to create
	 * @param createDate Stream creation date
	 * @param lastUpdateTime Stream last update date
	 * @throws FMEServerException
	 */
	void createStream(IFMEStream stream, Date createDate, Date lastUpdateTime, UUID lastUpdatedUserID) throws FMEServerException;

	/**
	 * Marks a stream as deleted.  Stream jobs will be terminated and when no jobs remain the stream will be removed physically from the DB.
	 * @param id ID of the stream to delete.
	 * @return true if the stream is deleted.
	 * @throws FMEServerException Exception is thrown if the stream is invalid or in an in-valid state, previously deleted.
	 */
	boolean markForDeletion(UUID id) throws FMEServerException;

	/**
	 * Returns the total number of streams.
	 */
	long getNumStreams() throws FMEServerException;
}
