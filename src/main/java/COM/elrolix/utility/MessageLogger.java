package COM.elrolix.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import COM.elrolix.utility.i18n.FMEResourceManager;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

/**
 * Writes messages from a message bundle to a log file, one line each:
 * {@code <yyyy-MM-dd HH:mm:ss>   <LEVEL>   <key> : <message>}.
 * Until init opens the file, or when it cannot be opened, lines go to standard error.
 * <p>
 * The log configuration (the folder holding messagelogger.properties, or that file) may set
 * DEBUG=true to write debug messages and ECHO_TO_CONSOLE=true to copy every line to standard
 * error.
 */
public class MessageLogger implements ILogger {

	private static final String kLogConfigFileName = "messagelogger.properties";

	private final IFMEResourceBundle resBundle_;
	private final boolean debug_;
	private final boolean echoToConsole_;
	private final SafeDateTimeFormatter timeFormat_ = SafeDateTimeFormatter.logFileFormatter();
	private PrintWriter writer_ = null;

	/**
	 * @param msgResourceRootPath the folder(s) holding the message bundle
	 * @param msgResourceBundleName the base name of the message bundle, such as "fmeserver"
	 * @param locale the locale of the messages
	 * @param logConfigResourceRootPath the log configuration; null or missing keeps the defaults
	 */
	public MessageLogger(String msgResourceRootPath, String msgResourceBundleName, Locale locale, String logConfigResourceRootPath) {
		resBundle_ = FMEResourceManager.getResourceBundle(locale, msgResourceBundleName, msgResourceRootPath);
		Properties config = new Properties();
		if (logConfigResourceRootPath != null) {
			File file = new File(logConfigResourceRootPath);
			if (file.isDirectory())
				file = new File(file, kLogConfigFileName);
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				config.load(reader);
			} catch (IOException e) {
				// defaults
			}
		}
		debug_ = Boolean.parseBoolean(config.getProperty("DEBUG"));
		echoToConsole_ = Boolean.parseBoolean(config.getProperty("ECHO_TO_CONSOLE"));
	}

	/** Opens the log file for appending; see {@link #init(File, boolean)}. */
	public void init(String logFileName) {
		init(logFileName == null ? null : new File(logFileName), true);
	}

	/**
	 * Opens the log file, creating its folder; without append an existing file is emptied. On
	 * failure, or without a file, the logger stays invalid and writes to standard error.
	 */
	public synchronized void init(File logFile, boolean append) {
		if (writer_ != null)
			writer_.close();
		writer_ = null;
		if (logFile == null)
			return;
		try {
			File file = logFile.getAbsoluteFile();
			file.getParentFile().mkdirs();
			writer_ = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8), true);
		} catch (IOException e) {
			System.err.println("Cannot open log file " + logFile + ": " + e.getLocalizedMessage());
		}
	}

	/** True once init has opened the log file. */
	public synchronized boolean isValid() {
		return writer_ != null;
	}

	public boolean isDebugLoggingEnabled() {
		return debug_;
	}

	/** This logger raises no system events; subclasses that raise them switch them here. */
	public void setEnableLoggerEvents(boolean enableLoggerEvents) {
	}

	public IFMEResourceBundle getResourceBundle() {
		return resBundle_;
	}

	@Override
	public String getMessage(int msgKey, Object... parms) {
		return resBundle_.getMessage(msgKey, parms);
	}

	public String getMessageResourceString(int msgKey, Object... parms) {
		return getMessage(msgKey, parms);
	}

	/** Returns "key : message", or the message alone when the key is null. */
	public static String createMessageWithKey(Integer key, String message) {
		return key == null ? message : key + " : " + message;
	}

	/** A time stamp for file names, such as "20240131-154501". */
	public static String getFileDateTimeStamp(Date date) {
		return new SimpleDateFormat("yyyyMMdd-HHmmss").format(date);
	}

	public LogEntry debug(int msgKey, Object... parms) {
		return log(Severity.Debug, msgKey, getMessage(msgKey, parms));
	}

	public LogEntry debug(String msg) {
		return log(Severity.Debug, null, msg);
	}

	@Override
	public LogEntry inform(int msgKey, Object... parms) {
		return log(Severity.Inform, msgKey, getMessage(msgKey, parms));
	}

	public LogEntry inform(String msg) {
		return log(Severity.Inform, null, msg);
	}

	@Override
	public LogEntry warn(int msgKey, Object... parms) {
		return log(Severity.Warn, msgKey, getMessage(msgKey, parms));
	}

	@Override
	public LogEntry warn(String msg) {
		return log(Severity.Warn, null, msg);
	}

	@Override
	public LogEntry error(int msgKey, Object... parms) {
		return log(Severity.Error, msgKey, getMessage(msgKey, parms));
	}

	public LogEntry error(String msg) {
		return log(Severity.Error, null, msg);
	}

	/** Logs an error that, in subclasses that raise system events, raises none. */
	public LogEntry errorNoEvent(int msgKey, Object... parms) {
		return log(Severity.Error, msgKey, getMessage(msgKey, parms));
	}

	/** Same as {@link #errorNoEvent}. */
	public LogEntry logErrorToFile(int msgKey, Object... parms) {
		return errorNoEvent(msgKey, parms);
	}

	public LogEntry fatal(int msgKey, Object... parms) {
		return log(Severity.Fatal, msgKey, getMessage(msgKey, parms));
	}

	public LogEntry fatal(String msg) {
		return log(Severity.Fatal, null, msg);
	}

	/** Writes the stack trace as an error line followed by its frames. */
	public void logStackTrace(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		log(Severity.Error, null, trace.toString().trim());
	}

	/**
	 * Writes the line and returns its entry. Debug entries are written only when debug logging
	 * is enabled, but are always returned.
	 */
	protected synchronized LogEntry log(Severity severity, Integer key, String message) {
		LogEntry entry = new LogEntry(new Date(), severity, key, message);
		if (severity == Severity.Debug && !debug_)
			return entry;
		String line = String.format("%s   %-6s   %s", timeFormat_.getDateTime(entry.date),
				severity.name().toUpperCase(Locale.ENGLISH), createMessageWithKey(key, message));
		if (writer_ != null)
			writer_.println(line);
		if (writer_ == null || echoToConsole_)
			System.err.println(line);
		return entry;
	}
}
