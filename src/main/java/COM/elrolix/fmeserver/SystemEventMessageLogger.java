package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.event.IFMESystemEventConstants;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.MessageLogger;

import java.util.Locale;
import java.util.Map;

/***
 * System event logger that will submit a system event when an
 * error/warn message is logged.
 */
public class SystemEventMessageLogger extends MessageLogger implements IFMESystemEventConstants {

    /**
     * Read on every error and warn call. It is not final, so setEnableLoggerEvents can switch
     * event submission on or off after construction.
     */
    private volatile boolean enableLoggerEvents;
    /**
     * creates the logger, the precise path must be provided
     * @param msgResourceRootPath The absolute path to the message file to load
     * @param msgResourceBundleName The message file name minus the path
     * @param locale The locale to use
     * @param logConfigResourceRootPath The absolute path to the log config
     * @param enableLoggerEvents Whether logged errors/warnings are submitted as system events
     */
     public SystemEventMessageLogger(String msgResourceRootPath, String msgResourceBundleName, Locale locale,
             String logConfigResourceRootPath, boolean enableLoggerEvents)
     {
         super(msgResourceRootPath, msgResourceBundleName, locale, logConfigResourceRootPath);
         this.enableLoggerEvents = enableLoggerEvents;
     }

     public void setEnableLoggerEvents(boolean enableLoggerEvents) {
         this.enableLoggerEvents = enableLoggerEvents;
     }

     /**
      * Adds a log entry to the logger at the error level and publish to system events
      * @param msgKey The message key (resource bundle index)
      * @param parms The parameters for the message itself.
      */
     @Override
     public synchronized ILogger.LogEntry error(int msgKey, Object... parms) {
         // The entry is written before any event is submitted, so it is logged whether or not
         // events are enabled and even if the submission throws.
         ILogger.LogEntry entry = super.error(msgKey, parms);
         if (enableLoggerEvents) {
             Map<String, String> header = FMENotificationManager.createMessage("system-event");
             // The event text is rebuilt from the key and parameters, so it matches the logged
             // message. Error calls submit SYSTEMEVENT_ERROR_LOG; warn calls submit
             // SYSTEMEVENT_WARN_LOG.
             FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_ERROR_LOG", header, getMessage(msgKey, parms), this);
         }
         return entry;
     }


    /**
     * Adds a log entry to the logger at the error level and publish to system events
     * @param msg the message to log
     */
    @Override
    public synchronized ILogger.LogEntry error(String msg) {
        ILogger.LogEntry entry = super.error(msg);
        if (enableLoggerEvents) {
            Map<String, String> header = FMENotificationManager.createMessage("system-event");
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_ERROR_LOG", header, msg, this);
        }
        return entry;
    }

    /**
     * Adds a log entry to the logger at the warning level and publish to system events
     * @param msgKey The message key (resource bundle index)
     * @param parms The parameters for the message itself.
     */
    @Override
    public synchronized ILogger.LogEntry warn(int msgKey, Object... parms) {
        ILogger.LogEntry entry = super.warn(msgKey, parms);
        if (enableLoggerEvents) {
            Map<String, String> header = FMENotificationManager.createMessage("system-event");
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_WARN_LOG", header, getMessage(msgKey, parms), this);
        }
        return entry;
    }

    /**
     * Adds a log entry to the logger at the warning level and publish to system events
     * @param msg the message to log
     */
    @Override
    public synchronized ILogger.LogEntry warn(String msg) {
        ILogger.LogEntry entry = super.warn(msg);
        if (enableLoggerEvents) {
            Map<String, String> header = FMENotificationManager.createMessage("system-event");
            FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_WARN_LOG", header, msg, this);
        }
        return entry;
    }

}
