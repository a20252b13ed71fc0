package COM.elrolix.fmeserver.api;

/**
 * Entry point of the client API: hands out new sessions. A session is not connected until its
 * init is called with connection info.
 */
public class FMEServer
{
	private FMEServer()
	{
	}

	public static IFMEServerSession createServerSession()
	{
		return new FMEServerSession();
	}
}
