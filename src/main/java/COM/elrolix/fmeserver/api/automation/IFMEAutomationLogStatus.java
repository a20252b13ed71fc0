package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Interface to automation log status.
 *
 * Provides summary information on automation log entry severities.
 */
public interface IFMEAutomationLogStatus extends IEncodable {
    /**
     * Number of log entries at warning severity level for automation log.
     */
    int getNumWarnings();

    /**
     * Number of log entries at error severity level for automation log.
     */
    int getNumErrors();
}
