package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.UUID;

/**
 *@exclude
 * The interface that represents a subscription topic
 *
 */
public interface IFMETopic extends IEncodable {

	public String getName();
	
	/**
	 * FMETopic's shorter constructors leave the owner field null.
	 */
	public String getOwner();

	public String getDescription();
	
	public boolean isShareable();

	/**
	 * Whether notifications to this topic are passed on.
	 */
	public boolean isEnabled();

	/**
	 * The id of the owner, or null when not known.
	 */
	public UUID getOwnerID();
	
}
