/*
 * Adapts a LogCallback to ILogger, renaming numeric message keys through an optional map before
 * keyed debug, inform, warn and error calls are forwarded. String-message, stack-trace and
 * getMessage calls go through unchanged, with no key mapping.
 */
package COM.elrolix.fmeserver.plugin.util;

import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

/**
 * Logger for FME Server that wraps a LogCallback (a MessageLogger alone is wrapped in a no-op one) and can remap message keys
 */
public class ServerLogger implements ILogger {
    private LogCallback messageLogger_ = null;
    /**
     * Null means no remapping; with the map {5 -> 12}, warn(5) logs key 12 while warn(6) logs key
     * 6.
     */
    private Map<Integer, Integer> msgKeyMap_ = null;
    
    /**
     * A bare MessageLogger is wrapped in LogCallback.noop, so every call still goes through one
     * LogCallback.
     */
    public ServerLogger(MessageLogger logger) {
        this(LogCallback.noop(logger));
    }
    
    public ServerLogger(MessageLogger logger, Map<Integer, Integer> keyMapping) {
        this(LogCallback.noop(logger), keyMapping);
    }
    
    public ServerLogger(LogCallback logger) {
        messageLogger_ = logger;
    }
    
    public ServerLogger(LogCallback logger, Map<Integer, Integer> keyMapping) {
        messageLogger_ = logger;
        msgKeyMap_ = keyMapping;
    }
    
    public synchronized void debug(int msgKey, Object... objects) {
        messageLogger_.debug(replaceMsgKey(msgKey), objects);
    }
    
    @Override
    public LogEntry inform(int msgKey, Object... objects) {
        // Message key 1 is never logged at inform level; its entry is returned unwritten
        if (msgKey != 1) {
            return messageLogger_.inform(replaceMsgKey(msgKey), objects);
        }
        // The entry keeps the unmapped key and takes its text from getMessage, which is not
        // remapped either.
        return new LogEntry(new java.util.Date(), Severity.Inform, msgKey, getMessage(msgKey, objects));
    }
    
    @Override
    public LogEntry warn(int msgKey, Object... objects) {
        return messageLogger_.warn(replaceMsgKey(msgKey), objects);
    }
    
    /**
     * String messages skip replaceMsgKey, since they carry no key.
     */
    public LogEntry warn(String baseMessage) {
        return messageLogger_.warn(baseMessage);
    }
    
    public LogEntry error(int msgKey, Object... objects) {
        return messageLogger_.error(replaceMsgKey(msgKey), objects);
    }
    
    public LogEntry error(String message) {
        return messageLogger_.error(message);
    }
    
    private int replaceMsgKey(int msgKey) {
        if (msgKeyMap_ != null && msgKeyMap_.containsKey(msgKey))
            return msgKeyMap_.get(msgKey);
        else
            return msgKey;
    }
    
    public void logStackTrace(Throwable e) {
        messageLogger_.logStackTrace(e);
    }

	@Override
	public String getMessage(int msgNum, Object... msgArgs) {
		// msgNum is forwarded as given; a key in the map is not translated here.
		return messageLogger_.getMessage(msgNum, msgArgs);
	}
}
