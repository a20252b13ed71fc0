package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Dynamic engine credit left on the licence.
 */
public interface IFMEDynamicEngineCredit extends IEncodable {
    long getCreditsRemaining();
}
