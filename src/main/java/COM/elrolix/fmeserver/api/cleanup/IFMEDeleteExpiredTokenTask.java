package COM.elrolix.fmeserver.api.cleanup;

/** A cleanup task that deletes tokens expired for longer than a given age. */
public interface IFMEDeleteExpiredTokenTask extends IFMECleanupTask {
	public long getMaxExpiredTokenAge();
}
