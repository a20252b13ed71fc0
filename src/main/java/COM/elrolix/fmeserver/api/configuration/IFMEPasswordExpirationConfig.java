package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Whether user passwords expire, and after how many days.
 */
public interface IFMEPasswordExpirationConfig extends IEncodable
{
    boolean getIsPasswordExpirationEnabled();

    long getDaysUntilExpiration();
}
