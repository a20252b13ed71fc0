package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A permission by name, with the name shown to users.
 */
public interface IFMEPermission extends IEncodable
{
    String getName();

    String getDisplayName();
}
