package COM.elrolix.fmeserver.api.namedconnection;

/**
 * A named connection that a workspace refers to, as listed in the workspace file.
 */
public interface IFMEWorkspaceConnection {

	public String getName();

	public String getType();

	public String getFamily();

	/**
	 * How the workspace uses the connection: the name of a FMEWorkspaceDependencyUsage constant.
	 */
	public String getUsage();
}
