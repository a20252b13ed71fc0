/*
 * Turns configuration-migration calls (package export, package import, import setup, job listing,
 * lookup, deletion and log download) into named request messages and sends each one through the
 * channel helper. Import and export share a validating helper each, which returns the job number
 * from the server reply; the synchronous variants then poll that job until it finishes. The job id
 * these calls return is what runReadyImportJob, regeneratePreview, getJob, deleteCompletedJob and
 * getJobLog take. The two helpers given to the constructor are the only state, and every method
 * reads them.
 */
package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResourceConstants;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The FMEConfigurationMigrationManager class provides methods to export and
 * import projects.
 * 
 */
public class FMEConfigurationMigrationManager implements IFMEConfigurationMigrationManager, 
                                                         IFMEServerMessageConstants, 
                                                         IFMEConfigurationConstants,
                                                         IFMEServerResourceConstants {
	/**
	 * Used only to build the text of FMEServerException messages when input is rejected.
	 */
	private FMEServerResourceHelper resourceHelper_ = null;
	/**
	 * Creates every request message and sends it; each public method makes one request, except the
	 * synchronous ones, which also poll.
	 */
	private IFMEServerChannel channelHelper_ = null;

	/**
	 * Both helpers are stored as given; each later call relies on them.
	 */
	public FMEConfigurationMigrationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper) {
		resourceHelper_ = resourceHelper;
		channelHelper_ = channelHelper;
	}

	/*
	 * @see IFMEConfigurationMigrationManager#importPackage()
	 */
	@Override
	public long importPackage(MigrationContentType contentType, String sharedResourceName, IFMEPath path, String packageFilename, Map<String, String> directives) throws FMEServerException {
		// The synchronous path does not record the resource location and sends no NM directives,
		// but it does send the package filename.
		long id = this.importPackageJobHelper(contentType, sharedResourceName, path, false, packageFilename, directives, null);
		// Blocks until the job reaches SUCCESS or FAILURE; a failed job becomes an exception, so
		// the id is returned only after success.
		this.waitUntilJobDone(id);
		return id;
	}

	/*
	 * @see IFMEConfigurationMigrationManager#importPackageJob()
	 */
	@Override
	public long importPackageJob(MigrationContentType contentType, String sharedResourceName, IFMEPath path, Map<String, String> directives, Map<String, String> nmDirectives) throws FMEServerException {
		// The asynchronous path asks the server to record the resource location, sends no
		// filename, and returns the job id at once without polling.
		return this.importPackageJobHelper(contentType, sharedResourceName, path, true, null, directives, nmDirectives);
	}

    /*
     * @see IFMEConfigurationMigrationManager#setupImportPackageJob()
     */
    @Override
    public long setupImportPackageJob(MigrationContentType contentType, String sharedResourceName, IFMEPath path, boolean skipPreview, UUID userId) throws FMEServerException {
        // An empty name is rejected just like null; the check runs before any message is built, so
        // bad input sends nothing.
        if ((sharedResourceName == null) || (sharedResourceName.isEmpty()))
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "sharedResourceName", sharedResourceName));
        if (path == null)
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "path", "null"));
        
		/* Prepare the request message */
    	
    	IFMEServerRequestMessage request;
    	// skipPreview picks the request type: true creates a quick import, false asks the server
    	// to generate a preview first.
    	if (skipPreview) {
    	    request = channelHelper_.createRequestMessage("CONFIG_MIG_CREATE_QUICK_IMPORT_ASYNC");
    	} else {
        	request = channelHelper_.createRequestMessage("CONFIG_MIG_GENERATE_PREVIEW_ASYNC");
    	}
    	request.appendString("configurationSharedResource", sharedResourceName);
    	request.append("configurationPath", path);
    	// The enum constant name is sent, e.g. PROJECTS becomes "PROJECTS".
    	request.appendString("configurationContentType", contentType.toString());

        /* the user that is responsible for the import */
        request.appendId("userID", userId);
    	
    	// The number in the reply is taken as the new job id.
    	return channelHelper_.genericRequest(request).getNumber();
        
    }
	
	/**
	 * This is a helper function for doing the import synchronously and asynchronously.
	 */
	private long importPackageJobHelper(MigrationContentType contentType, String sharedResourceName, IFMEPath path, boolean recordResourceLocation, String packageFilename, Map<String, String> directives, Map<String, String> nmDirectives) throws FMEServerException {

		// Same validation as the other entry points; it runs before the request exists, so nothing
		// reaches the server on failure.
		if ((sharedResourceName == null) || (sharedResourceName.isEmpty()))
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "sharedResourceName", sharedResourceName));
		if (path == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "path", "null"));

		/* Prepare the request message */
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_IMPORT_PACKAGE_ASYNC");
		// NM directives are added only when present; the synchronous import always passes null
		// here.
		if (nmDirectives != null) {
			request.appendStringMap("configurationNMDirectives", nmDirectives);
		}
		// Directive checks may throw after the request was created but before it is sent, so an
		// invalid mode still sends nothing.
		this.parseImportDirectives(directives, request);

		request.appendString("configurationSharedResource", sharedResourceName);
		request.append("configurationPath", path);
		// Null on the asynchronous path, which passes no filename.
		request.appendString("configurationFileName", packageFilename);
		request.appendBool("configurationRecordResourceLocation", recordResourceLocation);
		/* the content being import (SYSTEM or PROJECTS) */
		request.appendString("configurationContentType", contentType.toString());

		// The reply number is the id of the created import job.
		return channelHelper_.genericRequest(request).getNumber();
	}

    /*
     * @see IFMEConfigurationMigrationManager#runReadyImportJob()
     */
    @Override
    public void runReadyImportJob(long id, UUID userId) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_RUN_READY_ASYNC");
        // The id is sent as a decimal string under "jobId", e.g. 42 becomes "42"; getJob and the
        // delete calls use "migJobID" instead.
        request.appendString("jobId", Long.toString(id));
        
        /* the user that started the job */
        request.appendId("userID", userId);

        // The reply carries nothing used here and is discarded.
        channelHelper_.genericRequest(request);
    }

    /*
     * @see IFMEConfigurationMigrationManager#regeneratePreview()
     */
    @Override
    public void regeneratePreview(long id, UUID userId) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_REGENERATE_PREVIEW_ASYNC");
        request.appendString("jobId", Long.toString(id));
        
        /* the user that started the job */
        request.appendId("userID", userId);

        // The reply is discarded; the caller must fetch the job again to see the new preview
        // state.
        channelHelper_.genericRequest(request);
    }

	/*
	 * @see IFMEConfigurationMigrationManager#exportPackage()
	 */
	@Override
	public long exportPackage(MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter) throws FMEServerException {
		// Delegates with skipValidation and skipMissingItems set to false and no user, so the
		// helper leaves userID out of the request.
		return this.exportPackage(contentType, sharedResourceName, retrievalPath, packageFilename, directives, configFilter, false, false, null);
	}

	/*
	 * @see IFMEConfigurationMigrationManager#exportPackage()
	 */
	@Override
	public long exportPackage(MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter, boolean skipValidation, boolean skipMissingItems, UUID userId) throws FMEServerException {
		// Synchronous export: no recorded resource location and no NM directives, but the filename
		// is sent; the call blocks until the job ends.
		long id = this.exportPackageHelper(contentType, sharedResourceName, retrievalPath, false, packageFilename, directives, configFilter, null, skipValidation, skipMissingItems, userId);
		
		this.waitUntilJobDone(id);
		
		return id;
	}

    /*
     * @see IFMEConfigurationMigrationManager#exportPackage()
     */
    @Override
    public long exportPackage(MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter, UUID userId) throws FMEServerException {
        // Same defaults as the shorter overload, but the given user is kept.
        return this.exportPackage(contentType, sharedResourceName, retrievalPath, packageFilename, directives, configFilter, false, false, userId);
    }

	/*
	 * @see IFMEConfigurationMigrationManager#exportPackageJob()
	 */
	@Override
	public long exportPackageJob(MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives) throws FMEServerException {
		// Delegates with both skip flags false and no user.
		return this.exportPackageJob(contentType, sharedResourceName, retrievalPath, directives, configFilter, nmDirectives, false, false, null);
	}

    /*
     * @see IFMEConfigurationMigrationManager#exportPackageJob()
     */
    @Override
    public long exportPackageJob(MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives, UUID userId) throws FMEServerException {
        // Delegates with both skip flags false, keeping the given user.
        return this.exportPackageJob(contentType, sharedResourceName, retrievalPath, directives, configFilter, nmDirectives, false, false, userId);
    }
	
	/*
	 * @see IFMEConfigurationMigrationManager#exportPackageJob()
	 */
	@Override
	public long exportPackageJob(MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives, boolean skipValidation, boolean skipMissingItems, UUID userId) throws FMEServerException {
		// Asynchronous export records the resource location and sends no filename; the id returns
		// without waiting.
		return this.exportPackageHelper(contentType, sharedResourceName, retrievalPath, true, null, directives, configFilter, nmDirectives, skipValidation, skipMissingItems, userId);
	}

	/**
	 * This is a helper function for doing the export synchronously and asynchronously.
	 */
	private long exportPackageHelper(MigrationContentType contentType, String sharedResourceName, IFMEPath path, boolean recordResourceLocation, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives, boolean skipValidation, boolean skipMissingItems, UUID userId) throws FMEServerException {
		
		// The rule matches the import helper: a null or empty resource name, or a null path, is
		// rejected before a request is built.
		if ((sharedResourceName == null) || (sharedResourceName.isEmpty()))
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "sharedResourceName", sharedResourceName));
		if (path == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "path", "null"));

		/* Prepare the request message */

		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_EXPORT_PACKAGE_ASYNC");

		if (nmDirectives != null) {
			request.appendStringMap("configurationNMDirectives", nmDirectives);
		}

		/* Add information to the request */

		request.appendString("configurationSharedResource", sharedResourceName);
		request.append("configurationPath", path);
		// The filter goes into the request as given and tells the server which items to export.
		request.append("configurationFilter", configFilter);
		request.appendString("configurationFileName", packageFilename);
		request.appendBool("configurationRecordResourceLocation", recordResourceLocation);
		request.appendString("configurationContentType", contentType.toString());
        // Both skip flags are always sent, so the server receives explicit false values when
        // overloads use their defaults.
        request.appendBool("skipValidation", skipValidation);
        request.appendBool("skipMissingItems", skipMissingItems);

        // Unlike setupImportPackageJob, which always appends userID, export omits the field when
        // no user is given.
        if (userId != null) {
            request.appendId("userID", userId);
        }

		// Only the sensitive-info flag is checked; other keys in the map are ignored for export.
		this.parseExportDirectives(directives, request);

		// The reply number is the id of the export job.
		return channelHelper_.genericRequest(request).getNumber();
	}

	/*
	 * @see IFMEConfigurationMigrationManager#getRunningJobs()
	 */
	@Override
    public List<IFMEConfigurationMigrationJob> getRunningJobs() throws FMEServerException {
		// No filter is sent, so the reply decides which jobs count as running.
		IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage("CONFIG_MIG_GET_RUNNING_JOBS");
		
		// Gets the running job list from the reply message.
		return channelHelper_.genericRequest(requestMsg).getMigrationJobs();
	}

	/*
	 * @see IFMEConfigurationMigrationManager#getJobs()
	 */
	@Override
	public List<IFMEConfigurationMigrationJob> getJobs(Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_JOBS");
		
		/* Parse the directives and add the information to the request */
		if (directives != null) {
			// A null map sends no criteria; each entry maps to one request field, and an empty map
			// behaves like null.
			for (Map.Entry<String, String> entry : directives.entrySet()) {
				String directiveName = entry.getKey();
				String directiveValue = entry.getValue();

				// The match is exact and case-sensitive: "mig_task_user" falls to the default
				// branch.
				switch (directiveName) {
				case "MIG_TASK_USER":
					request.appendString("configurationUserName", directiveValue);
					break;
				case "MIG_TASK_CONTENT_TYPE":
					request.appendString("configurationContentType", directiveValue);
					break;
				default:
					// A single unknown key rejects the whole call, with the full map in the
					// message, and no request is sent.
					throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "directives", directives));
				}
			}
		}

		return channelHelper_.genericRequest(request).getMigrationJobs();
	}

	/*
	 * @see IFMEConfigurationMigrationManager#getJob()
	 */
	@Override
	public IFMEConfigurationMigrationJob getJob(long id) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_JOB_BY_ID");
		
		// The id goes under "migJobID" as text, e.g. 7 becomes "7".
		request.appendString("migJobID", String.valueOf(id));
		return channelHelper_.genericRequest(request).getMigrationJob();
	}

	/*
	 * @see IFMEConfigurationMigrationManager#deleteCompletedJob()
	 */
	@Override
	public void deleteCompletedJob(long id) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_DELETE_COMPLETED_JOB_BY_ID");
		
		request.appendString("migJobID", String.valueOf(id));
		// The reply is discarded; success here only means the request itself did not throw.
		channelHelper_.genericRequest(request);
	}

	/*
	 * @see IFMEConfigurationMigrationManager#deleteCompletedJobsByIDs()
	 */
	@Override
	public void deleteCompletedJobsByIDs(List<Long> IDs) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_DELETE_COMPLETED_JOBS");
		
		// All ids go in one message, so the whole list is one request.
		request.appendLongList("migJobIDs", IDs);
		channelHelper_.genericRequest(request);
	}

	/*
	 * @see IFMEConfigurationMigrationManager#getJobLog()
	 */
	@Override
	public void getJobLog(long id, String filename) throws FMEServerException {
		// The filename is checked before any request is made; a null or empty one throws.
		if ((filename == null) || (filename.isEmpty()))
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "filename", filename));
		// The File only names the destination path; nothing is opened or created here.
		File logFile = new File(filename);

		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_JOB_LOG_FILE_BY_ID");
		request.appendString("migJobID", String.valueOf(id));
		// RECEIVE marks the file as the place where the server's log content is written.
		request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, logFile);
		// CRC checking is turned off both as a request field and on the message itself, so the two
		// settings agree.
		request.appendString("configurationFileCRCCheckingEnabled", "false");
		request.setCRCChecking(false);
		channelHelper_.genericRequest(request);
	}

	/**
	 * Parses the import directives, determines if they are valid, and adds the
	 * information to the request.
	 * 
	 * @param directives
	 * @param request
	 * @throws FMEServerException
	 */
	private void parseImportDirectives(Map<String, String> directives, IFMEServerRequestMessage request) throws FMEServerException {
		// Null directives add nothing; each known key is optional and is checked only when
		// present.
		if (directives != null) {
			if (directives.containsKey(kKeywordConfigImportMode)) {
				String mode = directives.get(kKeywordConfigImportMode);
				// The mode is compared to INSERT and UPDATE ignoring case, and the value is sent
				// exactly as given, e.g. "insert" passes and is sent as "insert".
				if (!(mode.equalsIgnoreCase(kValueConfigImportInsertMode))
						&& !(mode.equalsIgnoreCase(kValueConfigImportUpdateMode)))
					throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", kKeywordConfigImportMode));
				request.appendString("configurationImportMode", mode);
			}
			// Project import mode follows the same INSERT/UPDATE rule, checked on its own.
			if (directives.containsKey(kKeywordConfigProjectImportMode)) {
				String mode = directives.get(kKeywordConfigProjectImportMode);
				if (!(mode.equalsIgnoreCase(kValueConfigImportInsertMode))
						&& !(mode.equalsIgnoreCase(kValueConfigImportUpdateMode)))
					throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", kKeywordConfigProjectImportMode));
				request.appendString("configurationProjectImportMode", mode);
			}
			// Each flag must read true or false, in any letter case, when present.
			parseBooleanDirective(directives, kKeywordConfigPauseNotifications, "configurationPauseNotifications", request);
			parseBooleanDirective(directives, kKeywordConfigDisableProjectItems, "configurationDisableProjectItems", request);
		}
	}

	/**
	 * Parses the export directives, determines if they are valid, and adds the
	 * information to the request.
	 * 
	 * @param directives
	 * @param request
	 * @throws FMEServerException
	 */
	private void parseExportDirectives(Map<String, String> directives, IFMEServerRequestMessage request) throws FMEServerException {
		// A null map sends no sensitive-info field at all.
		if (directives != null) {
			parseBooleanDirective(directives, kKeywordConfigExcludeSensitiveInfo, "configurationExcludeSensitiveInfo", request);
		}
	}

	/**
	 * Parses Boolean-type directives.
	 * 
	 * @param directives
	 * @param key
	 * @param requestKey
	 * @param request
	 * @throws FMEServerException
	 */
	private void parseBooleanDirective(Map<String, String> directives, String key, String requestKey, IFMEServerRequestMessage request) throws FMEServerException {
		// "TRUE" becomes true and "False" becomes false; "yes" throws with the key and value, and
		// an absent key adds no field.
		if (directives.containsKey(key)) {
			String value = directives.get(key);
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
				request.appendBool(requestKey, value.equalsIgnoreCase("true"));
			else
				throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", key, value));
		}
	}
	
	/**
	 * Waits until the job completes
	 * 
	 * @param id the job ID
	 * @throws FMEServerException
	 */
	private void waitUntilJobDone(long id) throws FMEServerException {
			
		// The first lookup happens before any sleep, so an already finished job returns without
		// delay.
		IFMEConfigurationMigrationJob mjob = this.getJob(id);
		MigrationJobStatus status = mjob.getStatus();
		
		// keep polling until the job stop
		while ((status != MigrationJobStatus.SUCCESS) && (status != MigrationJobStatus.FAILURE)) {
			try {
				// Polls once a second, so each pass costs one getJob request to the server.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag before the exception is raised, so callers can still
				// see that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new FMEServerException(ex.toString());
			}
			
			mjob = this.getJob(id);
			status = mjob.getStatus();
		}
		
		if (status == MigrationJobStatus.FAILURE) {
			// The job's result text becomes the exception message.
			throw new FMEServerException(mjob.getResult());
		}
		
		return;
		
	}
}
