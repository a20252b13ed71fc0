package COM.elrolix.fmeserver.api.streams;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.Date;
import java.util.UUID;

/**
 * IFMEStream provides stream status for high level, portable TCP/IP, streaming protocol for FC2
 * and other streaming data-sources
 * 
 */
public interface IFMEStream {
	/**
	 * Parsed version of the workspace for this FMEStream. 
	 * 
	 * @return Workspace for this FMEStream.
	 * @throws FMEServerException
	 */
	public IFMETransformationRequest getTransformationRequest() throws FMEServerException;

	/**
	 * Gets the string representation of the workspace. 
	 * 
	 * @return String representation of the workspace.
	 */
	public String getTransformationRequestString();

	/**
	 * Gets the name of the message queue for this FMEStream.
	 * 
	 * @return the name of the message queue for this FMEStream.
	 */
	public String getQueueName();

	/**
	 * Name of Stream.
	 * 
	 * @return name of Stream.
	 */
	public String getName();

	/**
	 * Time when the Stream was created.
	 * 
	 * @return time when the Stream was created.
	 */
	public Date getCreatedTime();

	/**
	 * Time when the Stream was last updated.
	 * 
	 * @return time when the Stream was last updated.
	 */
	public Date getLastUpdatedTime();

	/**
	 * Id of the Stream.
	 * 
	 * @return id of the Stream.
	 */
	public UUID getId();

	/**
	 * Stream enabled status, true for executable stream, false for non-executable stream.
	 * 
	 * @return true for executable stream, false for non-executable stream.
	 */
	public boolean getEnabled();

	/**
	 * Stream execution state. 
	 * 
	 * @return stream execution state.
	 */
	public FMEStreamState getState();

	/**
	 * Stream definition. 
	 * 
	 * @return stream definition.
	 */
	public String getDescription();

	/**
	 * ID of user which will execute stream.
	 * 
	 * @return id of user which will execute stream.
	 */
	public UUID getOwnerID();

	/**
	 * Name of user which will execute stream.
	 * 
	 * @return name of user which will execute stream.
	 */
	public String getOwner();

	/**
	 * Constants are listed in the order of the integer codes that fromInteger maps to them.
	 */
	public static enum FMEStreamState {
		STALE, IN_SYNC, DELETING;

		/**
		 * Maps server codes to states: 0 is STALE, 1 is IN_SYNC and 2 is DELETING. Every other
		 * value, negatives included, is rejected.
		 */
		public static FMEStreamState fromInteger(int x) {
			switch (x) {
				case 0:
					return STALE;
				case 1:
					return IN_SYNC;
				case 2:
					return DELETING;
			}
			// Reached only when no case matched. The message is the offending code itself, for
			// example "3", so an unknown state fails immediately instead of falling back to a
			// default.
			throw new IllegalArgumentException(String.valueOf(x));
		}
	};
}
