/*
 * Implements a named, expiring lock kept as a database row, so any code using the same database
 * and key contends for it. Each instance has a holder UUID and a local copy of the lock it last
 * wrote. tryAcquire inserts the row or takes it over, and acquire repeats that until a timeout.
 * The renew methods first check the stored holder, and release deletes the row only when it still
 * belongs to this UUID. Database errors are swallowed and read as "not acquired" or "no lock".
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.time.Duration;
import java.util.UUID;

/**
 * A facility for acquiring a database lock.
 */
public class DatabaseLock extends ManagerBase {
    private static final int ONE_SECOND = 1000;
    private static final int DEFAULT_EXPIRY_TIME_MILLIS = ONE_SECOND * 60; // 1 minute
    private static final int DEFAULT_ACQUIRE_TIMEOUT_MILLIS = ONE_SECOND * 10; // 10 seconds
    /**
     * Acquire polls at this interval, so the default 10 s timeout allows up to 101 attempts.
     */
    private static final int DEFAULT_ACQUIRY_RESOLUTION_MILLIS = ONE_SECOND / 10; // 100ms default

    private final String lockKey;
    private final int lockExpiryInMillis;
    private final int acquiryTimeoutInMillis;

    private final String lockUUID;
    /**
     * Last lock this instance wrote, null before the first successful acquire and after release;
     * only synchronized methods read or write it.
     */
    private Lock lock = null;

    /**
     * Holds the holder UUID and an absolute expiry in epoch milliseconds; toString gives the
     * "uuid:expiry" value written to the row.
     */
    protected static class Lock {
        private String uuid;
        private long expiryTime;

        Lock(String uuid, long expiryTimeInMillis) {
            this.uuid = uuid;
            this.expiryTime = expiryTimeInMillis;
        }

        public String getUUID() {
            return this.uuid;
        }

        public long getExpiryTime() {
            return this.expiryTime;
        }

        @Override
        public String toString() {
            return this.uuid + ":" + this.expiryTime;
        }

        boolean isExpired() {
            return getExpiryTime() < System.currentTimeMillis();
        }

        boolean isExpiredOrExpiringInLessThan(Duration expiringIn) {
            return this.getExpiryTime() < System.currentTimeMillis() + expiringIn.toMillis();
        }

        /**
         * True when the lock has lapsed or carries the given UUID, which lets the current holder
         * extend its own lock.
         */
        boolean isExpiredOrMine(String otherUUID) {
            return this.isExpired() || this.getUUID().equals(otherUUID);
        }

    }

    /**
     * Set the lock expiry time. The time to wait for acquiring the lock is fixed to the default.
     */
    public static DatabaseLock createDatabaseLockWithExpiryTime(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger msgLogger, String lockKey, int expiryTimeMillis) {
        return new DatabaseLock(db, resourceBundle, msgLogger, lockKey, DEFAULT_ACQUIRE_TIMEOUT_MILLIS, expiryTimeMillis);
    }

    /**
     * Set the time to wait for acquiring the lock. The lock expiry time is fixed to the default.
     */
    public static DatabaseLock createDatabaseLockWithAcquiryTime(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger msgLogger, String lockKey, int acquiryTimeoutInMillis) {
        return new DatabaseLock(db, resourceBundle, msgLogger, lockKey, acquiryTimeoutInMillis, DEFAULT_EXPIRY_TIME_MILLIS);
    }

    public DatabaseLock(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger msgLogger, String lockKey) {
        this(db, resourceBundle, msgLogger, lockKey, DEFAULT_ACQUIRE_TIMEOUT_MILLIS, DEFAULT_EXPIRY_TIME_MILLIS);
    }

    public DatabaseLock(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger msgLogger, String lockKey, int acquireTimeoutMillis, int expiryTimeMillis) {
        this(db, resourceBundle, msgLogger, lockKey, acquireTimeoutMillis, expiryTimeMillis, UUID.randomUUID().toString());
    }

    /**
     * One millisecond is added to the requested expiry, so the default 60000 yields locks expiring
     * 60001 ms after acquisition. Instances built with the same UUID count as one holder.
     */
    public DatabaseLock(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger msgLogger, String lockKey, int acquireTimeoutMillis, int expiryTimeMillis, String uuid) {
        super(db, msgLogger, resourceBundle);
        this.lockKey = lockKey;
        this.acquiryTimeoutInMillis = acquireTimeoutMillis;
        this.lockExpiryInMillis = expiryTimeMillis+1;
        this.lockUUID = uuid;
    }

    /**
     * Synchronous acquiring with timeout
     * @return True if acquired lock, false otherwise.
     */
    public synchronized boolean acquire() throws InterruptedException {
        // Each pass tries once, then sleeps 100 ms and deducts that from the budget. A 250 ms
        // timeout tries with 250, 150 and 50 remaining, then returns false once the counter goes
        // negative; a zero timeout makes exactly one attempt.
        for (int timeout = acquiryTimeoutInMillis; timeout >= 0; ) {
            if (tryAcquire()) return true;
            if (timeout > 0) {
                int sleepTime = DEFAULT_ACQUIRY_RESOLUTION_MILLIS;
                timeout -= sleepTime;
                Thread.sleep(sleepTime);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * A single attempt to acquire the lock, or to extend it if it is already held.
     * It may be called repeatedly; call release() explicitly when the lock is no longer needed.
     * @return True if acquired lock, false otherwise.
     */
    public synchronized boolean tryAcquire() {
        long currentTimeMillis = System.currentTimeMillis();
        Lock newLock = asLock(currentTimeMillis + lockExpiryInMillis);
        // The insert applies only when no row exists; otherwise the update call, given the current
        // time, may take the row over, and the attempt fails only when both report false. Success
        // replaces the local copy, so each call pushes the expiry a full period forward.
        if (!db_insertIfNotExists(lockKey, newLock.toString(), newLock.getUUID(), newLock.expiryTime) &&
            !db_updateIsExpiredOrMine(lockKey, newLock.toString(), newLock.getUUID(), newLock.getExpiryTime(), currentTimeMillis))
        {
            return false;
        } else {
            lock = newLock;
            return true;
        }
    }

    /**
     * Needs an existing row that is expired or held by this UUID; with no row it returns false
     * without inserting, otherwise it blocks like acquire.
     */
    public boolean renew() throws InterruptedException {
        Lock lock = db_get(lockKey);
        return lock != null && lock.isExpiredOrMine(lockUUID) && acquire();
    }

    public boolean tryRenew() {
        Lock lock = db_get(lockKey);
        return lock != null && lock.isExpiredOrMine(lockUUID) && tryAcquire();
    }

    /**
     * Does nothing unless this instance holds a local lock. The row is deleted only if its UUID is
     * still this instance's, so a lapsed lock since taken by another holder survives. The local
     * copy is cleared either way.
     */
    public synchronized void release() {
        if (lock != null) {
            Lock current = db_get(lockKey);
            if (current != null && current.getUUID().equals(lockUUID)) {
                db_del(lockKey);
            }
            lock = null;
        }
    }

    /**
     * Reads the row, so it reports a live lock held by anyone, this instance included.
     */
    public boolean isLocked() {
        Lock lock = db_get(lockKey);
        return lock != null && !lock.isExpired();
    }

    /**
     * Returns the cached expiry from the last successful acquire, not the row's current value, so
     * a lock must be held.
     */
    public synchronized long getLockExpiryTimeInMillis() {
        return lock.getExpiryTime();
    }

    /**
     * Uses only the cached lock and counts having no lock at all as expired.
     */
    public synchronized boolean lockIsExpiredOrExpiringInLessThan(Duration expiringIn) {
        return lock == null || lock.isExpiredOrExpiringInLessThan(expiringIn);
    }

    /*
      Private
     */

    private Lock asLock(long expires) {
        return new Lock(lockUUID, expires);
    }

    private boolean db_insertIfNotExists(String key, String value, String uuid, long expiry) {
        try {
            return executeWithNoLogging(() -> {
                try (ResultSet rs = db_.getLockVal(key)) {
                    if (!rs.next()) {
                        return db_.insertLockVal(key, value, uuid, expiry);
                    }
                }
                return false;
            });
        } catch (FMEServerException e) {
            /* return false is sufficient as acquiring retries until timeout */
        }
        return false;
    }

    private Lock db_get(String key) {
        try {
            return executeWithNoLogging(() -> {
                try (ResultSet rs = db_.getLockVal(key)) {
                    if (!rs.next()) {
                        return null;
                    } else {
                        // Column 2 holds the UUID and column 3 the expiry in milliseconds.
                        String uuid = rs.getString(2);
                        long expiry = rs.getLong(3);
                        return new Lock(uuid, expiry);
                    }
                }
            });
        } catch (FMEServerException e) {
            /* treated as no lock present */
        }
        return null;
    }

    private boolean db_updateIsExpiredOrMine(String key, String value, String uuid, long expiry, long currentTimeMillis) {
        try {
            return executeWithNoLogging(() -> {
                try (ResultSet rs = db_.getLockVal(key)) {
                    if (rs.next()) {
                        return db_.updateLockIsExpiredOrMine(key, value, uuid, expiry, currentTimeMillis);
                    }
                }
                return false;
            });
        } catch (FMEServerException e) {
            /* return false is sufficient as acquiring retries until timeout */
        }
        return false;
    }

    private void db_del(String key) {
        try {
            executeWithNoLogging(() -> db_.deleteLockVal(key));
        } catch (FMEServerException e) {
            /* lock vals have a timeout value, and are updated each time the lock is acquired -
                so this won't affect correctness */
        }
    }
}
