package COM.elrolix.fmeserver.api.cleanup;

import java.util.List;

/** A cleanup task that archives old job history to destination locations. */
public interface IFMEArchiveJobHistoryTask extends IFMECleanupTask {
	public List<IFMELocation> getDestinations();

	public boolean getCompressFiles();

	public long getMaxJobAge();
}
