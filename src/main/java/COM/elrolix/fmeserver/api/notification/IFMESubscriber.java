package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

/**
 * A subscriber plug-in known to the notification service: its name, display name and properties.
 */
public interface IFMESubscriber extends IEncodable {

	public String getName();

	public String getDisplayName();

	public IFMEPropertyAccessor getPropertyAccessor();
}
