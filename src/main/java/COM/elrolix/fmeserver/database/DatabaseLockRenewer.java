package COM.elrolix.fmeserver.database;

import COM.elrolix.utility.DaemonThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Renews an acquired lock in the background, at half of the time it had left when this was
 * created, until closed. Closing does not release the lock.
 */
public class DatabaseLockRenewer implements AutoCloseable {
    private final ScheduledExecutorService executor_ =
            Executors.newSingleThreadScheduledExecutor(DaemonThreadFactory.createWithPrefix("database-lock-renewer-"));

    public DatabaseLockRenewer(DatabaseLock lock) {
        long period = Math.max(1, (lock.getLockExpiryTimeInMillis() - System.currentTimeMillis()) / 2);
        executor_.scheduleAtFixedRate(lock::tryRenew, period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        executor_.shutdownNow();
    }
}
