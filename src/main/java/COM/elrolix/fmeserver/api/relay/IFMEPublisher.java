package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

/**
 * A publisher plug-in known to the relay: its name, display name and properties.
 */
public interface IFMEPublisher extends IEncodable {

    public String getName();

    public String getDisplayName();

    public IFMEPropertyAccessor getPropertyAccessor();
}
