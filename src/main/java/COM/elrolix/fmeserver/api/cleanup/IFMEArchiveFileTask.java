package COM.elrolix.fmeserver.api.cleanup;

import java.util.List;

/** A cleanup task that archives old files from a source location to destination locations. */
public interface IFMEArchiveFileTask extends IFMECleanupTask {
	public IFMELocation getSource();

	public List<IFMELocation> getDestinations();

	public boolean getCompressFiles();

	public String getFileFilter();

	public long getMaxFileAge();
}
