package COM.elrolix.fmeserver.api.cleanup;

/** A file system location that a cleanup task reads from or archives to. */
public interface IFMELocation {
	public String getFullPath();
}
