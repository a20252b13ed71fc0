package COM.elrolix.fmeserver.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.streams.IFMEStream;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Stream lookup and lifecycle operations, each keyed by the stream UUID except listing and
 * creation.
 */
public interface IStreamManager {

    /**
     * Determines whether the specified stream exist.
     */
    boolean streamExists(UUID streamId) throws FMEServerException;

    Optional<IFMEStream> getOptionalStream(UUID streamId) throws FMEServerException;

    /**
     * Returns the specified stream if found; an exception otherwise.
     */
    IFMEStream getStream(UUID streamId) throws FMEServerException;

    /**
     * The offset here is a String, unlike the numeric offsets of IPaginatedRequest.
     */
    List<IFMEStream> getStreams(String offset, long size, long unused) throws FMEServerException;

    void updateStream(UUID streamId, String name, Date newCreatedOnDate, boolean newEnabled, String newDescription, String newRequest)
        throws FMEServerException;

    void createStream(IFMEStream streamDetails, Date createdDate, Date lastModifiedDate, UUID ownerId) throws FMEServerException;

    /**
     * Marks the stream with the received {@code streamId} to be deleted during the next deletion phase.
     * @return {@code true} if the stream has been marked for deletion; {@code false} otherwise.
     */
    boolean markForDeletion(UUID streamId) throws FMEServerException;
}
