package COM.elrolix.fmeserver.api.cleanup;

/** A cleanup task that deletes client sessions expired for longer than a given age. */
public interface IFMEDeleteExpiredClientSessionTask extends IFMECleanupTask {
	public long getMaxExpiredClientSessionAge();
}
