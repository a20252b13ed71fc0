package COM.elrolix.fmeserver;

/**
 * Runs the server's shutdown when the JVM shuts down.
 */
class FMEServerShutdownHook extends Thread
{
	private final FMEServerBase server_;

	FMEServerShutdownHook(FMEServerBase server)
	{
		server_ = server;
	}

	@Override
	public void run()
	{
		server_.shutdown();
	}
}
