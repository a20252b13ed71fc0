/*
 * Keeps this node's health record alive on a fixed schedule as a background task. Construction
 * reads the expiry and scan interval from configuration properties, falling back to 30000 and
 * 15000 ms. It warns when the interval is not shorter than the expiry, and logs the resulting
 * settings. When run on a thread, it first clears expired records for its process once through
 * HealthNodeOps, then loops refreshing its own record and sleeping for the scan interval.
 */
package COM.elrolix.fmeserver.database.healthNode;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class HealthNodeClient implements Runnable {

    private final HealthNodeOps healthNodeOps;
    private final MessageLogger msgLogger;
    private final long scanIntervalMillis;
    /**
     * Added to the current time on each keep-alive to set the stored expiry, so a record that
     * stops being refreshed lapses after this many milliseconds.
     */
    private final int healthNodeExpiryInMillis;

    // Default values for scan interval and node expiry times, in milliseconds
    private static final String kScanIntervalMillis = "15000";
    private static final String kHealthNodeExpiryMillis = "30000";
    private static final String kNodeName = "NODE_NAME";
    private static final String kHealthNodeScanInterval = "HEALTH_NODE_SCAN_INTERVAL";
    private static final String kHealthNodeExpiry = "HEALTH_NODE_EXPIRY";

    public HealthNodeClient(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resBundle, Properties configProperties,
                            Configuration.SessionType process, String nodeName) {
        // Both values go through Integer.valueOf, so a property that is not a whole number throws
        // NumberFormatException here and no client is built.
        this(db, msgLogger, resBundle, nodeName, process,
                Integer.valueOf(configProperties.getProperty(kHealthNodeExpiry, kHealthNodeExpiryMillis)),
                Integer.valueOf(configProperties.getProperty(kHealthNodeScanInterval, kScanIntervalMillis)));
    }

    private HealthNodeClient(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resBundle, String nodeName,
                             Configuration.SessionType process, int healthNodeExpiryInMillis, int scanIntervalMillis) {
        // At or above the expiry, the record can lapse before the next refresh; for example,
        // expiry 30000 with interval 30000 leaves no margin. Only a warning is logged, and
        // construction continues with the given values.
        if (scanIntervalMillis >= healthNodeExpiryInMillis) {
            msgLogger.warn(IFMEServerInternalConstants.kResNodeHealthIllegalProperties, new Object[]{"HEALTH_NODE_EXPIRY", "HEALTH_NODE_SCAN_INTERVAL"});
        }
        this.msgLogger = msgLogger;
        this.healthNodeExpiryInMillis = healthNodeExpiryInMillis;
        this.scanIntervalMillis = scanIntervalMillis;
        // Built once here and used only from run, so all database work for this client goes
        // through this single instance.
        healthNodeOps = new HealthNodeOps(db, msgLogger, resBundle, process, nodeName);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine, new Object[0]);
        msgLogger.inform(IFMEServerInternalConstants.kResConfigNodeParamsHeader, new Object[0]);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine, new Object[0]);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, new Object[]{kNodeName, nodeName});
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, new Object[]{kHealthNodeExpiry, healthNodeExpiryInMillis});
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigNameValuePair, new Object[]{kHealthNodeScanInterval, scanIntervalMillis});
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine, new Object[0]);
        msgLogger.inform(IFMEServerInternalConstants.kResConfigInitParamsFooter, new Object[0]);
        msgLogger.inform(IFMEServerInternalConstants.kResLogConfigBlankLine, new Object[0]);
    }

    @Override
    public void run() {
        try {
            // Runs once before the loop; if it fails, the error is logged and keep-alives still
            // start.
            healthNodeOps.removeExpiredHealthNodes();
        } catch (FMEServerException e) {
            msgLogger.error(e.getLocalizedMessage());
            msgLogger.logStackTrace(e);
        }
        // A failed keep-alive is only logged, and the next one follows after the scan interval. Any
        // other exception ends the loop and the thread without retrying.
        try {
            while (true) {
                try {
                    healthNodeOps.healthNodeKeepAlive(healthNodeExpiryInMillis);
                } catch (FMEServerException e) {
                    msgLogger.error(e.getLocalizedMessage());
                    msgLogger.logStackTrace(e);
                }
                try {
                    // An interrupt is only logged, and the loop continues to the next keep-alive,
                    // so interrupting does not stop this thread.
                    Thread.sleep(scanIntervalMillis);
                } catch (InterruptedException e) {
                    msgLogger.warn(e.getLocalizedMessage());
                    msgLogger.logStackTrace(e);
                }
            }
        } catch (Throwable throwable) {
            msgLogger.error(throwable.getLocalizedMessage());
            msgLogger.logStackTrace(throwable);
        }
    }
}
