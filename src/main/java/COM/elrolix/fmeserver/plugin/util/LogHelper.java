/*
 * Builds a job's relative log path, filing the job under a directory named for its ID rounded down
 * to a multiple of 1000.
 */
package COM.elrolix.fmeserver.plugin.util;

import COM.elrolix.fmeserver.api.FMEJob;

import java.io.File;

public class LogHelper {
	public static String getLogFileNameFromJobID(long jobID) {
		String baseName = FMEJob.getLogFileBaseNameFromJobID(jobID);
		// Job logs are grouped in directories of 1000
		long roundedVal = (jobID / 1000L) * 1000L;
		// Job 12345 gives the directory 12000, so the path is engine/current/jobs/12000/ followed
		// by the job's base file name.
		return "engine" + File.separator + "current" + File.separator + "jobs" + File.separator + String.valueOf(roundedVal) + File.separator + baseName;		
	}
}
