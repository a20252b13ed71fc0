package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;

public interface IFMESubscriptionStatus extends IEncodable 
{
	public boolean isSuccess();
	/**
	 * When parsed from XML without a message, this is empty rather than null.
	 */
	public String getStatusMsg();

	/**
	 * Kind of status; only Valid counts as success.
	 */
	public enum Type { Valid, Invalid, InProgress }

	public Type type();
	
}
