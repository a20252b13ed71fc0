package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The state of the Publication as reported by the Relay Service to the publisher
 * (plugin) for a specific relay request
 */
public interface IFMEPublicationStatus extends IEncodable
{
	/**
	 * 
	 * @return true when the relay service reports that the relay for the current message was successful,
	 * otherwise false. Upon getting a false result status, inspect the statusMsg for additional info.
	 */
	public boolean isSuccess();

	/**
	 * 
	 * @return the returned statusMsg for an unsuccessful relay message. It should be non-null for 
	 * non-success results (otherwise it should be ignored).
	 */
	public String getStatusMsg();

	/**
	 * Kind of status; only Valid counts as success.
	 */
	public enum Type { Valid, Invalid, InProgress }

	public Type type();

}
