package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Represents the configuration for multiple spawns of engines.
 *
 * @see IFMELicensingManager
 */

public interface IFMEDynamicEngineConfig extends IEncodable {
	boolean getIsEnabled();
	/**
	 * No range check is made. The value is kept exactly as it was decoded or passed in.
	 */
	long getMaxNumDynamicEngines();
}
