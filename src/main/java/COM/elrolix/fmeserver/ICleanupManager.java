/*
 * Declares the cleanup operations: look up, add, import, update and remove tasks keyed by category
 * and name; read and replace the cleanup configuration; and three delete routines bounded by a
 * cutoff time.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;

import java.util.List;

public interface ICleanupManager {

    IFMECleanupTask getTask(String category, String name) throws FMEServerException;

    boolean taskExists(String category, String name) throws FMEServerException;

    List<IFMECleanupTask> getTasks() throws FMEServerException;

    void addTask(IFMECleanupTask task) throws FMEServerException;

    void importTask(IFMECleanupTask task) throws FMEServerException;

    void updateTask(IFMECleanupTask task) throws FMEServerException;

    boolean removeTask(String category, String name) throws FMEServerException;

    IFMECleanupConfig getCleanupConfig() throws FMEServerException;

    void updateCleanupConfig(IFMECleanupConfig config, SchedulerAction action) throws FMEServerException;

    void deleteJobTask(long cutoffTime) throws FMEServerException;

    void deleteExpiredTokenTask(long cutoffTime) throws FMEServerException;

    void deleteSystemEventHistoryTask(long cutoffTime) throws FMEServerException;

    /**
     * Callback handed to updateCleanupConfig, which may throw FMEServerException. The dispatcher
     * uses it to recompute both the cleanup task schedule and the resource checker schedule.
     */
    interface SchedulerAction {
        void execute() throws FMEServerException;
    }
}
