package COM.elrolix.fmeserver.api.cleanup;

/** A cleanup task that deletes old files below a source location. */
public interface IFMEDeleteFileTask extends IFMECleanupTask {
	public IFMELocation getSource();

	public String getFileFilter();

	public long getMaxFileAge();
}
