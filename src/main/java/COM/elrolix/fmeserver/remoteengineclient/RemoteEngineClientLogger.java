/*
 * Counts log calls while passing each one on unchanged to MessageLogger. Every inform, warn and
 * error override adds one to numLines, and warn and error also raise their own counter. As a
 * result, numLines equals informs plus warnings plus errors made through these overrides.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.MessageLogger;

import java.util.Locale;

public class RemoteEngineClientLogger extends MessageLogger {

    public RemoteEngineClientLogger(String msgResourceRootPath, String msgResourceBundleName, Locale locale, String logConfigResourceRootPath) {
        super(msgResourceRootPath, msgResourceBundleName, locale, logConfigResourceRootPath);
    }

    /**
     * Running totals since construction, which nothing here resets.
     */
    private long numLines;
    private long numWarnings;
    private long numErrors;

    /**
     * These methods are synchronized, like the getters, so concurrent increments are not lost and
     * readers see current totals. The count is taken before the call is passed on, so it rises
     * even if the parent call throws.
     */
    @Override
    public synchronized ILogger.LogEntry inform(int msgKey, Object... objects) {
        numLines++;
        return super.inform(msgKey, objects);
    }

    @Override
    public synchronized ILogger.LogEntry inform(String msg) {
        numLines++;
        return super.inform(msg);
    }

    @Override
    public synchronized ILogger.LogEntry warn(int msgKey, Object... objects) {
        numLines++;
        numWarnings++;
        return super.warn(msgKey, objects);
    }

    @Override
    public synchronized ILogger.LogEntry warn(String msg) {
        numLines++;
        numWarnings++;
        return super.warn(msg);
    }

    @Override
    public synchronized ILogger.LogEntry error(int msgKey, Object... objects) {
        numLines++;
        numErrors++;
        return super.error(msgKey, objects);
    }

    @Override
    public synchronized ILogger.LogEntry error(String msg) {
        numLines++;
        numErrors++;
        return super.error(msg);
    }

    public synchronized long getNumLines() { return numLines; }

    public synchronized long getNumWarnings() { return numWarnings; }

    public synchronized long getNumErrors() { return numErrors; }
}
