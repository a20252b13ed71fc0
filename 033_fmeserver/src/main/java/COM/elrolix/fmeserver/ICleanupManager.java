/*
 * Declares the operations the cleanup service performs on its stored tasks and on its cleanup
 * config. Tasks are addressed by category and name, and the list and count methods take a filter
 * map. The CU_ requests handled by the dispatcher use every operation here except importTask and
 * deleteJobTask.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;

import java.util.List;
import java.util.Map;

public interface ICleanupManager {
	
	public IFMECleanupTask getTask(String taskCategory, String taskName) throws FMEServerException;
	
	public boolean taskExists(String taskCategory, String taskName) throws FMEServerException;
	
	/**
	 * The dispatcher passes a null filter both here and to getNumTasks.
	 */
	public List<IFMECleanupTask> getTasks(Map<String, String> filter) throws FMEServerException;
	
	public long getNumTasks(Map<String, String> filter) throws FMEServerException;
	
	public void addTask(IFMECleanupTask task) throws FMEServerException;
	
	public void importTask(IFMECleanupTask task) throws FMEServerException;
	
	public void updateTask(IFMECleanupTask task) throws FMEServerException;
	
	public boolean removeTask(String taskCategory, String taskName) throws FMEServerException;
	
	public IFMECleanupConfig getCleanupConfig() throws FMEServerException; 
	
	public void updateCleanupConfig(IFMECleanupConfig config) throws FMEServerException;
	
	public void resetCleanupConfig() throws FMEServerException;
	
	public void deleteJobTask(long jobId) throws FMEServerException;
}
