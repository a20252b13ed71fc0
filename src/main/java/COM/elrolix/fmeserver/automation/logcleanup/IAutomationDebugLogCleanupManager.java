/*
 * Contract for counting automation debug log entries and deleting a given number of them.
 */
package COM.elrolix.fmeserver.automation.logcleanup;

import COM.elrolix.fmeserver.api.FMEServerException;

public interface IAutomationDebugLogCleanupManager {
  public long getNumberOfAutomationDebugLogs() throws FMEServerException;

  public void deleteAutomationDebugLogsByNumEntries(long numEntriesToDelete) throws FMEServerException;
}
