/*
 * Database side of automation debug log cleanup: it counts the stored debug log entries and
 * deletes a given number of them. Each call runs through the inherited execute wrapper against
 * db_.
 */
package COM.elrolix.fmeserver.automation.logcleanup;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class AutomationDebugLogCleanupManager extends ManagerBase implements IAutomationDebugLogCleanupManager {
  public AutomationDebugLogCleanupManager(FMEServerDBConnectionPool databaseConnectionPool, MessageLogger msgLogger,
      IFMEResourceBundle resourceBundle) {
    super(databaseConnectionPool, msgLogger, resourceBundle);
  }

  @Override
  public long getNumberOfAutomationDebugLogs() throws FMEServerException {
    long numOfLogs = execute(() -> db_.getNumAllAutomationDebugLogEntries());
    // The database layer reports a failed count as -1. That case becomes an FMEServerException
    // with a localized message, so the service never compares -1 against its limit.
    if (numOfLogs == -1) {
      throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResUnableGetNumAutomationLogEntries));
    }
    return numOfLogs;
  }

  @Override
  public void deleteAutomationDebugLogsByNumEntries(long numberToDelete) throws FMEServerException {
    execute(() -> db_.deleteAutomationDebugLogsByNumEntries(numberToDelete));
  }
}
