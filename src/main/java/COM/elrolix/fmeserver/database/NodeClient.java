/*
 * Runs a repeating leader/follower loop for one named node, using a database lock to decide on
 * each pass whether this node acts as leader or follower. Subclasses supply four operations: the
 * first pass calls a startup variant and later passes call the regular one. Timing settings come
 * from configuration properties with string defaults and are logged at construction. The loop
 * sleeps between passes until stop is called or the thread is interrupted, and then releases the
 * lock.
 */
package COM.elrolix.fmeserver.database;

import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 *  Base class inherited for node clients.
 */
public abstract class NodeClient implements Runnable {

    // Constructor
    protected NodeClient(FMEServerDBConnectionPool db,
            MessageLogger msgLogger,
            IFMEResourceBundle resBundle,
            String nodeName,
            String lockKeyName,
            Properties configProperties) {

        // Each property is read as a string and parsed with Integer.valueOf, so a missing key
        // falls back to the constants below. For example, with no NODE_SCAN_INTERVAL set, "15000"
        // gives a 15000 ms interval. A non-numeric value throws NumberFormatException out of this
        // constructor.
        this(db, msgLogger, resBundle, nodeName, lockKeyName,
             Integer.valueOf(configProperties.getProperty("NODE_LOCK_ACQUIRE_TIMEOUT", kDefaultLockAcquiryTimeoutInMillis)),
             Integer.valueOf(configProperties.getProperty("NODE_LOCK_EXPIRY", kDefaultLockExpiryInMillis)),
             Integer.valueOf(configProperties.getProperty("NODE_SCAN_INTERVAL", kDefaultScanIntervalMillis)));
    }

    private NodeClient(FMEServerDBConnectionPool db,
            MessageLogger msgLogger,
            IFMEResourceBundle resBundle,
            String nodeName,
            String lockKeyName,
            int lockAcquiryTimeOutInMillis,
            int lockExpiryInMillis,
            int scanIntervalMillis) {

        msgLogger_ = msgLogger;
        lockExpiryInMillis_ = lockExpiryInMillis;
        intervalMillis_ = scanIntervalMillis;

        // Create the database lock
        dbLock_ = new DatabaseLock(db, resBundle, msgLogger, lockKeyName, lockAcquiryTimeOutInMillis,
                lockExpiryInMillis, nodeName);

        // Writes a framed block of the effective node settings, one padded name/value pair per
        // line, so the parsed values can be checked in the log.
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
        msgLogger.inform(IFMEServerInternalConstants.kResConfigNodeParamsHeader);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, "NODE_NAME                             ", nodeName);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, "NODE_LOCK_ACQUIRE_TIMEOUT             ", lockAcquiryTimeOutInMillis);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, "NODE_LOCK_EXPIRY                      ", lockExpiryInMillis);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, "NODE_SCAN_INTERVAL                    ", scanIntervalMillis);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);

        msgLogger.inform(IFMEServerInternalConstants.kResConfigInitParamsFooter);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine);
    }

    /**
     * These defaults are kept as strings because they serve directly as getProperty fallbacks
     * before parsing.
     */
    public static final String kDefaultScanIntervalMillis = "15000"; // 15 seconds
    public static final String kDefaultLockExpiryInMillis = "30000"; // 30 seconds
    public static final String kDefaultLockAcquiryTimeoutInMillis = "5000"; // 5 seconds

    // Protected methods
    protected int getLockExpiryInMillis() { return lockExpiryInMillis_; }

    // Implement Runnable interface
    public void run() {
        try {
            boolean doStartupOp = true;

            while (!stop_) {
                try {
                    if (dbLock_.acquire()) {
                        // The startup variant runs only on the first completed pass, whichever
                        // role the node gets. If acquire throws InterruptedException, the flag is
                        // not cleared, so the next pass tries the startup operation again.
                        if (doStartupOp) {
                            executeLeaderInitialStartupOp();
                        } else {
                            executeLeaderOp();
                        }
                    } else {
                        if (doStartupOp) {
                            executeFollowerInitialStartupOp();
                        } else {
                            executeFollowerOp();
                        }
                    }
                    // Only during first startup op
                    doStartupOp = false;
                } catch (InterruptedException e) {
                    msgLogger_.warn(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }

                // Scan again soon
                try {
                    // This sleep runs after every pass, whether it succeeded or not. A pass that
                    // only logged an interruption still waits a full interval.
                    Thread.sleep(intervalMillis_);
                } catch (InterruptedException e) {
                    msgLogger_.warn(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                    // Restoring the interrupt status lets code that owns the thread see the
                    // interruption after run returns. The break then leads to the lock release in
                    // finally.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } catch (Throwable e) {
            // Any other throwable, including runtime errors from a subclass operation, ends the
            // loop for good after logging.
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        } finally {
            // Release the lock in case we have it
            dbLock_.release();
        }
    }

    /**
     * The volatile flag is checked only at the top of the loop. Stopping can therefore take up to
     * the current operation plus one scan interval.
     */
    public void stop() {
        stop_ = true;
    }

    // Abstract methods
    protected abstract void executeLeaderInitialStartupOp();
    protected abstract void executeFollowerInitialStartupOp();
    protected abstract void executeLeaderOp();
    protected abstract void executeFollowerOp();


    // Private fields
    private volatile boolean stop_ = false;
    /**
     * The constructor always overwrites this initial value with the configured interval.
     */
    private long intervalMillis_ = 15 * 1000; // 15 seconds
    private DatabaseLock dbLock_; // The lock itself
    /**
     * Subclasses read this through getLockExpiryInMillis.
     */
    private int lockExpiryInMillis_; // The lock's stale expiry time

    private MessageLogger msgLogger_; // Message logger
}
