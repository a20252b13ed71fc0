package COM.elrolix.fmeserver.api.management.distributed;

/**
 * The FMEServerDeployment class is used to create new IFMEServerDeploymentSession interfaces.
 * 
 */
public class FMEServerDeployment
{
	/**
	 * Create a new IFMEServerDeploymentSession interface object.
	 *
	 * @return A new IFMEServerDeploymentSession interface object.
	 */
	public static IFMEServerDeploymentSession createServerDeploymentSession()
	{
		// Each call returns a new, unshared session object.
		return new FMEServerDeploymentSession();
	}

}
