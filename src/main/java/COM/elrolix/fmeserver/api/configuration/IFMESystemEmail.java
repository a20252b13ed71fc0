package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

/**
 * The server's outgoing email settings, held as properties.
 */
public interface IFMESystemEmail extends IEncodable
{
    IFMEPropertyAccessor getProperties();
}
