package COM.elrolix.fmeserver.sharedresource;

/**
 * Names shared by the shared resource configuration, manager and plug-ins.
 */
public interface ISharedResourceConstants {
}
