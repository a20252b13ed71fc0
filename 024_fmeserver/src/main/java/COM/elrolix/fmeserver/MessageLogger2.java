package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.event.IFMESystemEventConstants;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Locale;
import java.util.Map;

/**
 * Allow FMEServer to add a specialized instance of MessageLogger
 * which triggers/logs system events when errors (or exceptions) and warnings are issued.
 */
public class MessageLogger2 extends MessageLogger implements IFMESystemEventConstants
{
	private boolean enableLoggerEvents;

	/**
	 *  Create a MessageLogger subclass.
	 */
	MessageLogger2(String msgResourceRootPath, String msgResourceBundleName, Locale locale, String logConfigResourceRootPath, boolean enableLoggerEvents) {
		// This constructor lets the caller choose whether events are raised, while the public
		// constructor always turns them on.
		super(msgResourceRootPath, msgResourceBundleName, locale, logConfigResourceRootPath);
		this.enableLoggerEvents = enableLoggerEvents;
	}
	
	
    public MessageLogger2(String msgResourceRootPath, String msgResourceBundleName, Locale locale, String logFilePathRoot, boolean includeTimestamp, boolean includeThreadName, boolean append, boolean echoMsgToConsole, int maxNumLines, long maxAgeSeconds, IUtilityConstants.DebugLogLevel debugLogLevel)
    {
		super(msgResourceRootPath, msgResourceBundleName, locale, logFilePathRoot, includeTimestamp, includeThreadName, append, echoMsgToConsole, maxNumLines, maxAgeSeconds,  debugLogLevel);
		// Enable logger events by default
		enableLoggerEvents = true;
	}
	
	/**
	 * Turning events off leaves normal logging unchanged and only stops the system-event
	 * submissions.
	 */
	void setEnableLoggerEvents(boolean enableLoggerEvents) {
		this.enableLoggerEvents = enableLoggerEvents;
	}
	
	/**
	 * Log an error message with system event. 
	 */
	@Override
	public synchronized void error(int msgKey, Object ... objects) {
		// The message is always logged first. The system event follows only when events are
		// enabled, and synchronized keeps the log entry and its event together per logger.
		super.error(msgKey, objects);
		if (enableLoggerEvents) {
			Map<String, String> header = FMENotificationManager.createMessage("system-event");
			// The event carries the resolved message text from getMessage, not the numeric key.
			FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_ERROR_LOG", header, getMessage(msgKey, objects), this);
		}
	}
	
	/**
	 * Log an error message with system event. 
	 */
	@Override
	public synchronized void error(String msg)
	{
		super.error(msg);
		if (enableLoggerEvents) {
			Map<String, String> header = FMENotificationManager.createMessage("system-event");
			FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_ERROR_LOG", header, msg, this);
		}
	}

	/**
	 * Log a warning message with system event. 
	 */
	@Override
	public synchronized void warn(int msgKey, Object ... objects) {
		super.warn(msgKey, objects);
		if (enableLoggerEvents) {
			Map<String, String> header = FMENotificationManager.createMessage("system-event");
			// Warnings use the WARN event name, so they can be told apart from errors that go
			// through the same path.
			FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_WARN_LOG", header, getMessage(msgKey, objects), this);
		}
	}

	/**
	 * Log a warning message with system event. 
	 */
	@Override
	public synchronized void warn(String msg) {
		super.warn(msg);
		if (enableLoggerEvents) {
			Map<String, String> header = FMENotificationManager.createMessage("system-event");
			FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_WARN_LOG", header, msg, this);
		}
	}
	 
}
