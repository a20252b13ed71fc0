package COM.elrolix.fmeserver.api;

/**
 * Access to the log files of jobs.
 */
public interface IFMELogManager
{
	public boolean logFileExists(long jobID) throws FMEServerException;
	public IFMELogFileInfo getLogFileInfo(long jobID) throws FMEServerException;

	/**
	 * Downloads the job's log file to the given local path.
	 */
	public boolean getLogFile(long jobID, String logFilePath) throws FMEServerException;

	/**
	 * Deletes the log files older than the given age.
	 */
	public boolean deleteLogFiles(long fileMaxAgeSeconds) throws FMEServerException;
}
