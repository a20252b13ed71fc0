package COM.elrolix.fmeserver.api;

/**
 * A workspace registered with a service.
 */
public interface IFMEWorkspaceService extends IEncodable
{
	public IFMEWorkspaceSummary getWorkspaceSummary();
	public IFMEService getService();
}
