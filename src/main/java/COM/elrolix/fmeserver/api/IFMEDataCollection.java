package COM.elrolix.fmeserver.api;

/**
 * Checks whether the data collection is enabled.
 * 
 */
public interface IFMEDataCollection {

	/**
	 * Determines whether this data collection is enabled.
	 * 
	 * @return True if the data collection is enabled.
	 */
	public boolean isEnabled();
}
