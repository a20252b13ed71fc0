/*
 * Serves job log requests by reading, sizing, streaming or age-purging log files kept in one
 * directory. init reads LOGS_HOME and ENABLE_LOGS and, when logs are enabled, builds the TCP/IP
 * channel helper and repository file system used to stream files, so it must run before
 * executeRequest. executeRequest picks a branch by request type; the lookup, info and send
 * branches turn the job ID into a file path under the log home. Deletion is queued to one
 * background worker that is created on the first purge request and then reused.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMELogFileInfo;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMELogFileInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

/**
 * Handles job log requests, serving log files through the repository file system
 * 
 */
public class LogManager implements IFMEServerMessageConstants,
		IFMEServerInternalConstants, IUtilityConstants, IRepositoryConstants, IFMESecurityConstants {

	/**
	 * Directory holding every log file, taken from LOGS_HOME; each lookup joins it with a name
	 * derived from the job ID.
	 */
	private String logHome_ = null;

	/**
	 * Starts true and stays true unless ENABLE_LOGS is read as something other than exactly
	 * "true".
	 */
	private boolean isEnabled_ = true;

	/**
	 * Left null when logs are disabled; executeRequest rejects every request in that state before
	 * this could be used.
	 */
	private RepositoryFileSystem repFileSys_ = null;
	
	private IFMEAuthorizationProvider authorizationProvider_;

	private IFMEResourceBundle resBundle_;

	private MessageLogger msgLogger_;
	
	/**
	 * Created on the first purge request and reused after that, so every later purge is queued to
	 * the same thread.
	 */
	private LogWorker logWorker_ = null;

	private ITransformationManager transformations_;

	public LogManager(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle,
			MessageLogger msgLogger, ITransformationManager transformations) {
		authorizationProvider_ = authorizationProvider;
		resBundle_ = resourceBundle;
		msgLogger_ = msgLogger;
		transformations_ = transformations;
	}

	/**
	 * Returns false, after logging, if LOGS_HOME is missing or building the repository file system
	 * throws FMEServerException.
	 */
	public boolean init(Properties configProperties, String resourcePath) {
		try {
			// read config parameters
			boolean result = loadConfigParams(configProperties, msgLogger_);
			
			if (!result) {
				return false;
			}

			// create a repository manager helper if logs are enabled
			if (isEnabled_) {

				FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(
						resBundle_.getLocale(), resourcePath));

				channelHelper.init(null, null);

				// The repository file system is rooted at the log home, so sendFile works on paths
				// under that directory.
				repFileSys_ = new RepositoryFileSystem(resBundle_, msgLogger_, channelHelper, logHome_, configProperties);
				repFileSys_.init(null);
			}
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			return false;
		}
		return true;
	}

	private boolean loadConfigParams(Properties configProperties, MessageLogger messageLogger) {

		// An absent property defaults to "true", but the comparison is case-sensitive, so a value
		// such as "True" disables logs.
		String propertyString = configProperties.getProperty("ENABLE_LOGS", "true");

		if (!propertyString.equals("true")) {
			isEnabled_ = false;
		}

		// LOGS_HOME is checked whether or not logs are enabled, so a disabled configuration
		// without it still makes init fail.
		propertyString = configProperties.getProperty("LOGS_HOME");
		if (propertyString == null) {
			messageLogger.error(kResConfigParamMissing, new Object[] { "LOGS_HOME" });
			return false;
		}
		logHome_ = propertyString;
		return true;
	}

	/**
	 * Executes the log command passed
	 */
	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException,
			FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
		if (!isEnabled_)
			throw new FMEServerException(resBundle_.getMessage(kResRepNotEnabled, new Object[0]));

		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		// This branch checks only the general permission, with no job ownership check; jobID is
		// read as nullable so a missing ID gives a specific error.
		if (clientRequest.matchRequestType("LOG_FILEEXISTS")) {
			
			decoder.setParam("jobID", ParamType.LONG);

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			
			Long jobID = (Long) decoder.getParamNullable("jobID");
			
			if(jobID == null) {
				throw new FMEServerException(resBundle_.getMessage(kResConfigMissingRequestJobID, new Object[0]));
			}
			return encoder.encodeBoolean(logFileExists(jobID));
		}
		if (clientRequest.matchRequestType("LOG_GET_FILEINFO")) {
			decoder.setParam("jobID", ParamType.LONG);
			decoder.setSecurityParam("category", "Jobs");

			Long jobID = (Long) decoder.getParam("jobID");

			// The job record lets owners and holders of automation rights skip the general
			// permission check below; other callers must pass it.
			FMEServerDBAccess.JobDetails job = transformations_.getJobDetails(jobID);
			if (checkJobAuthorization(job, decoder)) {
				if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
			}

			// Encodes null when no log file exists for the job.
			return encoder.encode(getLogFileInfo(jobID));
		}
		if (clientRequest.matchRequestType("LOG_GET_FILE")) {
			decoder.setParam("jobID", ParamType.LONG);
			decoder.setParam("logFileCRCCheckingEnabled", ParamType.STRING);
			decoder.setSecurityParam("category", "Jobs");

			Long jobID = (Long) decoder.getParam("jobID");
	        FMEServerDBAccess.JobDetails job = transformations_.getJobDetails(jobID);

	        if (checkJobAuthorization(job, decoder)) {
	        	if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
	        		throwAuthorizationException(decoder.getRequestCredential());
	        	}
	        }
	        
	        String fileCRCCheckingEnabled = decoder.getString("logFileCRCCheckingEnabled");
	        
			// get the log file and push it over the channel
			return encoder.encodeBoolean(getLogFile(jobID, clientRequest.getChannel(), fileCRCCheckingEnabled.equals("true")));
		}
		if (clientRequest.matchRequestType("LOG_DELETE_FILES")) {
			
			// get delete parameters
			decoder.setParam("fileMaxAgeSeconds", ParamType.LONG);
			decoder.setSecurityParam("category", "Jobs");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			
			// A missing age is passed on as zero seconds, measured against the same current time
			// as a given age.
			Long maxAgeSeconds = (Long) decoder.getParamNullable("fileMaxAgeSeconds");
			
			// delete all files from the log directory that are older than fileMaxAge
			if (maxAgeSeconds != null) {
				deleteDirectoryFiles(new File(logHome_), new Date(), maxAgeSeconds);
			} else {
				deleteDirectoryFiles(new File(logHome_), new Date(), 0L);
			}
			
			// Reports success as soon as the job is queued; the files are deleted later on the
			// worker thread.
			return encoder.encodeBoolean(true);
		}
		throw new FMEServerException(resBundle_.getMessage(kResRepUnsupportedCmd, new Object[0]));
	}

	/**
	 * Check if the log record for the jobID passed exists.
	 * 
	 * @param jobID
	 * @return boolean
	 */
	private boolean logFileExists(long jobID) {
		boolean exists = false;

		// check if new file exists
		String logFilePath = getLogFilePathFromJobID(jobID);

		if (logFilePath != null) {
			File f = new File(logFilePath);
			// isFile rather than exists, so a directory with the log file's name does not count.
			exists = f.isFile(); 
		}

		return exists;

	}

	private IFMELogFileInfo getLogFileInfo(long jobID) {
		String logFilePath = getLogFilePathFromJobID(jobID);

		if (logFilePath != null) {
			File f = new File(logFilePath);
			// File.length returns 0 if the file is removed between the existence check and this
			// call.
			long fileSizeBytes = f.length();

			return new FMELogFileInfo(fileSizeBytes);
		}

		return null;
	}
	
	/**
	 * Gets the specified log file and pushes it over the given channel
	 * 
	 * @param jobID
	 * @param channel
	 * @param fileCRCCheckingEnabled
	 * @return boolean
	 * @throws FMEServerException
	 */
	private boolean getLogFile(long jobID, SocketChannel channel, boolean fileCRCCheckingEnabled) throws FMEServerException {
		boolean exists = false;

		// check if new file exists
		String logFilePath = getLogFilePathFromJobID(jobID);

		if (logFilePath != null) {
			// Streams the file over the client's socket; FMEServerException from the transfer
			// reaches the caller instead of a false result.
			repFileSys_.sendFile(channel, logFilePath, fileCRCCheckingEnabled);
			exists = true;
		}

		return exists;
	}

	// Build the full log file path from the jobID and log home; null if the
	// file does not exist
	private String getLogFilePathFromJobID(long jobID) {
		String logFilePath = null;

		// set the filename to the log file
		Path fileFound = Paths.get(logHome_ + File.separator + FMEServerUtils.getLogFileNameFromJobID(jobID));

		if (Files.exists(fileFound)) {
			// Made absolute so a relative LOGS_HOME resolves against the process working
			// directory.
			logFilePath = fileFound.toAbsolutePath().toString();
		}
		return logFilePath;
	}

	/**
	 * Always throws; the message names the first missing link in the credential, identity,
	 * identity ID chain, or else the identity ID itself.
	 */
	private void throwAuthorizationException(FMEServerRequestCredential credential)
			throws FMEServerAuthorizationException {
		if (credential == null) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(
					kResUnauthorizedRequest, new Object[] { "null credential" }));
		}
		if (credential.getIdentity() == null) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(
					kResUnauthorizedRequest, new Object[] { "null credential identity" }));
		}
		if (credential.getIdentity().getID() == null) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(
					kResUnauthorizedRequest, new Object[] { "null credential identity id" }));
		}
		throw new FMEServerAuthorizationException(resBundle_.getMessage(
				kResUnauthorizedRequest, new Object[] { credential.getIdentity().getID() }));
	}
	
	/**
	 * The first call creates the worker, queues the job and starts the thread; later calls only
	 * queue. abortWait wakes the worker so a newly queued job is handled without waiting.
	 */
	private void deleteDirectoryFiles(File path, Date currentDateTime, long maxAgeSeconds) {
		if (logWorker_ == null) {
        	logWorker_ = new LogWorker();
        	logWorker_.offerLogJob(new LogWorkerConfig(path, currentDateTime, maxAgeSeconds));
        	Thread logWorkerThread = new Thread(logWorker_);
        	logWorkerThread.setName("Server-Thread-Logworker");
            logWorkerThread.start();
            
            logWorker_.abortWait(); // Notify that a new item is in the queue
        } else {
        	logWorker_.offerLogJob(new LogWorkerConfig(path, currentDateTime, maxAgeSeconds));
        	logWorker_.abortWait(); // Notify that a new item is in the queue
        }
	}
	
	/**
	 * Returns false when the caller may skip the general permission check: they ran the job
	 * themselves, or it is an automation job and they hold AUTOMATION_GET on that automation. It
	 * returns true otherwise, including when the job record is null.
	 */
	private boolean checkJobAuthorization(FMEServerDBAccess.JobDetails job, FMEServerMessageDecoder decoder)
			throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
		if (isJobRunByRequester(job, decoder)) {
			return false;
		}

		if (isAutomationJob(job) && hasAutomationAccess(job.sourceId, decoder)) {
			return false;
		}

		return true;
	}

	private boolean isJobRunByRequester(FMEServerDBAccess.JobDetails job, FMEServerMessageDecoder decoder)
			throws FMEServerMessageDecoderException {
		// The session user ID is compared with the job's userName; a null job record gives false.
		String sessionUserName = decoder.getRequestCredential().getIdentity().getID();
		return job != null && sessionUserName.equals(job.userName);
	}

	private static boolean isAutomationJob(FMEServerDBAccess.JobDetails job) {
		// Only a sourceType of exactly "AUTOMATIONS" counts as an automation job.
		return job != null && "AUTOMATIONS".equals(job.sourceType);
	}

	private boolean hasAutomationAccess(String automationId, FMEServerMessageDecoder decoder)
			throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
		// Asks whether the caller may perform AUTOMATION_GET on the resource path
		// automation/<automationId>.
		return authorizationProvider_.isPermitted(decoder.getIdentity(),
				Arrays.asList(new String[] { "automation", automationId }),
				Collections.singletonList("AUTOMATION_GET"));
	}

}
