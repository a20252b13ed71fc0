package COM.elrolix.fmeserver.api.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.Date;
import java.util.UUID;

/**
 * Read view of a configured stream. Enabled is the only property with a setter. The transformation
 * request is available both as its stored string and parsed.
 */
public interface IFMEStream {

    /**
     * Returns the transformation request corresponding to the configuration options.
     * @throws FMEServerException
     *  In case transformation request could not be extracted.
     */
    public IFMETransformationRequest getTransformationRequest() throws FMEServerException;

    /**
     * Returns the transformation request corresponding to the stream.
     */
    public String getTransformationRequestString();

    /**
     * Returns the name of the queue.
     */
    public String getQueueName();

    /**
     * Returns the name of the configured stream.
     */
    public String getName();

    /**
     * Gets the time the stream was first created.
     * @return Time this stream was created.
     */
    public Date getCreatedTime();

    /**
     * Gets the last time this stream was updated.
     * @return Last time this stream was updated.
     */
    public Date getLastUpdatedTime();

    /**
     * Gets the unique ID of the stream.
     * @return UUID of stream.
     */
    public UUID getId();

    /**
     * Gets a value indicating whether this stream should be running.
     * @return True if stream enabled, false otherwise.
     */
    public boolean getEnabled();

    /**
     * Gets the state of the stream (stale, in_sync, deleting).
     * @return The state of the stream.
     */
    public FMEStreamState getState();

    /**
     * Returns the description of the stream.
     */
    public String getDescription();

    /**
     * Gets the UUID of the user that last updated this stream.
     * @return The UUID of the user that last updated this stream.
     */
    public UUID getLastUpdatedUserID();

    /**
     * Gets the owner ID of the stream
     * @return The owner ID of the stream
     */
    public UUID getOwnerID();

    /**
     * Gets the owner of the stream
     * @return The owner of the stream
     */
    public String getOwner();

    /**
     * Sets the value of the enabled state of the stream
     * @param enabled True if stream enabled, false otherwise.
     */
    public void setEnabled(boolean enabled);

    /**
     * Stored states are integers, mapped by fromInteger rather than by ordinal.
     */
    public enum FMEStreamState {
        STALE,
        IN_SYNC,
        DELETING

        ;
        /**
         * The mapping is explicit, so reordering or adding constants does not change how stored
         * integers are read. Any value other than 0, 1 or 2 throws IllegalArgumentException with
         * that value as the message.
         */
        public static FMEStreamState fromInteger(int i) {
            switch(i) {
                case 0:
                    return STALE;
                case 1:
                    return IN_SYNC;
                case 2:
                    return DELETING;
                default:
                    throw new IllegalArgumentException(String.valueOf(i));
            }
        }
    }
}
