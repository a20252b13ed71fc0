package COM.elrolix.utility;

import java.util.function.Consumer;

/**
 * A logger that writes to a message logger and hands each entry it writes to a callback as well,
 * such as the log of the automation a message belongs to.
 */
public class LogCallback implements ILogger {

	private final MessageLogger logger_;
	private final Consumer<LogEntry> callback_;

	public LogCallback(MessageLogger logger, Consumer<LogEntry> callback) {
		logger_ = logger;
		callback_ = callback;
	}

	/** A LogCallback that writes to the logger alone. */
	public static LogCallback noop(MessageLogger logger) {
		return new LogCallback(logger, entry -> {
		});
	}

	public MessageLogger getLogger() {
		return logger_;
	}

	private LogEntry pass(LogEntry entry) {
		callback_.accept(entry);
		return entry;
	}

	/** Debug entries reach the callback only while the logger writes debug messages. */
	public LogEntry debug(int msgKey, Object... parms) {
		LogEntry entry = logger_.debug(msgKey, parms);
		return logger_.isDebugLoggingEnabled() ? pass(entry) : entry;
	}

	public LogEntry debug(String msg) {
		LogEntry entry = logger_.debug(msg);
		return logger_.isDebugLoggingEnabled() ? pass(entry) : entry;
	}

	@Override
	public LogEntry inform(int msgKey, Object... parms) {
		return pass(logger_.inform(msgKey, parms));
	}

	public LogEntry inform(String msg) {
		return pass(logger_.inform(msg));
	}

	@Override
	public LogEntry warn(int msgKey, Object... parms) {
		return pass(logger_.warn(msgKey, parms));
	}

	@Override
	public LogEntry warn(String msg) {
		return pass(logger_.warn(msg));
	}

	@Override
	public LogEntry error(int msgKey, Object... parms) {
		return pass(logger_.error(msgKey, parms));
	}

	public LogEntry error(String msg) {
		return pass(logger_.error(msg));
	}

	/** Writes the stack trace to the logger alone. */
	public void logStackTrace(Throwable e) {
		logger_.logStackTrace(e);
	}

	@Override
	public String getMessage(int msgKey, Object... parms) {
		return logger_.getMessage(msgKey, parms);
	}
}
