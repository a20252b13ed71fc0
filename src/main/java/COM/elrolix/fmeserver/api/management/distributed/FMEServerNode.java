package COM.elrolix.fmeserver.api.management.distributed;

/**
 * The FMEServerNode class is used to create new IFMEServerNodeSession interfaces.
 * 
 */
public class FMEServerNode
{
	/**
	 * Create a new IFMEServerNodeSession interface object.
	 *
	 * @return A new IFMEServerNodeSession interface object.
	 */
	public static IFMEServerNodeSession createServerNodeSession()
	{
		// Each call returns a new session. None is shared or cached.
		return new FMEServerNodeSession();
	}

}
