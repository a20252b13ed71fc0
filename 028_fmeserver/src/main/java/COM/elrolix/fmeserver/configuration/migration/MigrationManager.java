/*
 * Records configuration import and export jobs as database rows and reads them back as job
 * objects. Each row carries a JSON request string built from the caller's options, and reading a
 * row rebuilds those options from the same JSON keys. init must succeed before the other methods
 * are used: it reads the log settings, sets up the file-system helper that streams job logs,
 * stores the node name written on every inserted job, and starts a background node-client thread.
 * All database work runs as a lambda passed to ManagerBase.execute. Jobs can only be deleted once
 * their status is SUCCESS or FAILURE.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEFileSystem;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequest;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * This class provides methods for submitting configuration import / export jobs
 * for running on the core server.
 */
public class MigrationManager extends ManagerBase implements IMigrationManager, IFMEServerInternalConstants, IMigrationConstants, IFMEConfigurationMigrationConstants, IFMEServerConfigurationConstants {
		
	/**
	 * Root of the logs
	 */
	private String logHome_;
	
	/**
	 * Job log file prefix
	 */
	private String jobLogPrefix_;

	/**
	 * Helper class to deal with migration file system.
	 */
	private FMEFileSystem fileSys_;
	
	/**
	 * Node name
	 */
	private String nodeName_;

    /**
     * Build number.
     */
    private String buildNumber_;

	/**
	 * Every field stays null until init runs, so calls made before a successful init see a null
	 * node name, build number and log location.
	 */
	public MigrationManager(FMEServerDBAccess db,
			MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
		super(db, messageLogger, resourceBundle);
	}

	/**
	 * Reports failure by returning false and logging, never by throwing; a failure partway leaves
	 * the fields assigned up to that point in place. It returns true only after the node-client
	 * thread has started.
	 */
	public boolean init(Properties configProperties, String resourcePath, String buildNumber) {
		try {
			FMEServerResourceHelper resHelper = new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath);
			FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(resHelper);
			channelHelper.init(null, null);

			// getMandatoryProperty throws for a missing key, and the outer catch turns that throw
			// into a false return.
			logHome_ = getMandatoryProperty(configProperties, "LOGS_HOME");

			jobLogPrefix_ = getMandatoryProperty(configProperties, "MIGRATION_TASK_LOG_FILE_NAME_PREFIX");

			// save the build number
            buildNumber_ = buildNumber;

			fileSys_ = new FMEFileSystem(resBundle_, msgLogger_, channelHelper, configProperties);
			fileSys_.init(null);

			// NODE_NAME is checked by hand rather than through getMandatoryProperty, so a missing
			// value logs the same message code 401805 but returns false directly.
			nodeName_ = configProperties.getProperty("NODE_NAME");
			if(nodeName_ == null) {
				msgLogger_.error(401805, new Object[]{"NODE_NAME"});
				return false;
			}

			try {
				// The node client gets the database access returned by createNewDBAccess, not this
				// manager's db_.
				MigrationNodeClient migrationNodeClient = new MigrationNodeClient(FMEServerDBAccess.createNewDBAccess(configProperties, msgLogger_),
					msgLogger_, resBundle_, nodeName_, configProperties);

				// No reference to the thread is kept, so this manager never joins, stops or
				// restarts it.
				Thread fmeMigrationNodeClientThread = new Thread(migrationNodeClient);
				fmeMigrationNodeClientThread.setName("fmemigrationnodeclient");
	            fmeMigrationNodeClientThread.start();
			} catch(FMEServerException e) {
				msgLogger_.error(e.getLocalizedMessage());
				return false;
			}

		} catch(FMEServerException ex) {
			msgLogger_.error(ex.getMessage());
			return false;
		}
		return true;
	}

    /**
     * Builds a new filter on each call, rooted at "root", holding the fixed list of top-level
     * configuration sections below; callers can change the result without affecting later calls.
     */
    @Override
    public IFMEConfigurationFilter getContentFilter() {
        IFMEConfigurationFilter filter = new FMEConfigurationFilter("root");

        // add the top level directories
        filter.add("repository");
        filter.add("service");
        filter.add("scheduling");
        filter.add("notification");
        filter.add("security");
        filter.add("shared_resource");
        filter.add("named_connection");
        filter.add("favorite");
        filter.add("cleanup");
        filter.add("transformation");
        filter.add("project");
        filter.add("password_reset");
        // version control
        filter.add("version_control");
        // automations
        filter.add("automation");

        // configuration properties;
        filter.add("configuration_properties");

        // user configuration
        filter.add("user_configuration");

        // system events
        filter.add("system_event");

        // server apps
        filter.add("server_app");

        return filter;
	}

    @Override
    public IFMEPropertyAccessor getProperties() {
        // Uses the build number saved by init, so before init it passes null.
        return MigrationRequest.getProperties(buildNumber_);
    }

    /**
     * The request JSON is built before the transaction opens. The job type, content type and
     * status are stored as enum ordinals, so reordering those enum constants would change the
     * meaning of rows already stored.
     */
    @Override
    public long insertMigrationImportJob (
    		final FMEConfigurationContentType contentType, 
    		final FMEConfigurationImportMode updateMode,
    		final FMEConfigurationImportMode projectUpdateMode, 
    		final boolean pauseNotification, 
    		final Map<String, String> nmDirectives, 
    		final String resourceName, 
    		final String packagePath,
    		final boolean recordResourceLocation,
    		final String packageName, 
    		final String userName, 
    		final boolean disableProjectItems) throws FMEServerException {
    	
    	final String requestString = getImportRequestString(updateMode, projectUpdateMode, pauseNotification, nmDirectives, 
        		resourceName, packagePath, recordResourceLocation, packageName, disableProjectItems);

    	// The insert and the last-insert-ID lookup run inside the same execute call, and the
    	// returned ID is cast to Long.
    	return (Long) execute((ManagerBase.Transaction) () -> {
    		db_.insertMigrationJob(IFMEConfigurationConstants.MigrationJobType.IMPORT.ordinal(), contentType.ordinal(), new Date(),
                IFMEConfigurationConstants.MigrationJobStatus.SUBMITTED.ordinal(), requestString, userName, nodeName_);

    		return db_.getMigrationJobsLastInsertID();
    	});
    }

    /**
     * Same flow as the import insert, except that the filter is serialized to XML and embedded in
     * the request JSON.
     */
    @Override
    public long insertMigrationExportJob(
    		final FMEConfigurationContentType contentType,
            final IFMEConfigurationFilter filter, 
            final Map<String, String> nmDirectives, 
            final String resourceName,
            final String packagePath, 
            final boolean recordResourceLocation, 
            final String packageName,
            final String userName, 
            final boolean excludeSensitiveInfo) throws FMEServerException {
    	
    	final String requestString = getExportRequestString(filter, nmDirectives, resourceName, packagePath, recordResourceLocation, packageName, excludeSensitiveInfo);

    	return (Long) execute((ManagerBase.Transaction) () -> {
    		db_.insertMigrationJob(IFMEConfigurationConstants.MigrationJobType.EXPORT.ordinal(), contentType.ordinal(), new Date(),
                IFMEConfigurationConstants.MigrationJobStatus.SUBMITTED.ordinal(), requestString, userName, nodeName_);

    		return db_.getMigrationJobsLastInsertID();
    	});
    }
    
    @Override
    public void updateMigrationJobDoneById(final long jobId, 
    		final IFMEConfigurationConstants.MigrationJobStatus status, 
    		final String result)
            throws FMEServerException {
    	
    		// Stamps the completion time with the current date and stores the final status ordinal
    		// together with the result text.
    		execute((ManagerBase.Transaction) () -> db_.updateMigrationJobDoneById(jobId, new Date(), status.ordinal(), result));
       }
    
    @Override
    public void updateMigrationJobStatusById(final long jobId, final IFMEConfigurationConstants.MigrationJobStatus status) throws FMEServerException {
        // Changes only the status column; the completion time and result are left as they are.
        execute((ManagerBase.Transaction) () -> db_.updateMigrationJobStatusById(jobId, status.ordinal()));
    }

    @Override
    public boolean hasRunningJob() throws FMEServerException {
        // Builds the whole running-job list just to test whether it is empty.
        return !getRunningJobs().isEmpty();
    }

    @Override
    public boolean hasInProcessJob() throws FMEServerException {
        return !getJobsByStatus(IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS).isEmpty();
    }

    /**
     * Unlike the other queries, this passes the status enum itself rather than its ordinal. The
     * try-with-resources closes the ResultSet after getJobsHelper has read every row.
     */
    private List<IFMEConfigurationMigrationJob> getJobsByStatus(final IFMEConfigurationConstants.MigrationJobStatus status) throws FMEServerException {
        return (List<IFMEConfigurationMigrationJob>) execute((ManagerBase.Transaction) () -> {
            try (ResultSet rs = db_.getMigrationJobsByStatus(status)) {
                return getJobsHelper(rs);
            }
        });
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getRunningJobs() throws FMEServerException {
    	return (List<IFMEConfigurationMigrationJob>) execute((ManagerBase.Transaction) () -> {
    		try (ResultSet rs = db_.getRunningMigrationJobs()) {
    			return getJobsHelper(rs);
    		}
    	});
    }
    /**
     * Each getJobs overload differs only in the database query; all of them map rows through
     * getJobsHelper and return an empty list when nothing matches.
     */
    @Override
    public List<IFMEConfigurationMigrationJob> getJobs() throws FMEServerException {

    	return (List<IFMEConfigurationMigrationJob>) execute((ManagerBase.Transaction) () -> {
    		try (ResultSet results = db_.getMigrationJobs()) {
    			return getJobsHelper(results);
    		}
    	});
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getJobs(final String userName) throws FMEServerException {

    	return (List<IFMEConfigurationMigrationJob>) execute((ManagerBase.Transaction) () -> {
    		try (ResultSet results = db_.getMigrationJobsByUser(userName)) {
    			return getJobsHelper(results);
    		}
    	});
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getJobs(final FMEConfigurationContentType contentType) throws FMEServerException {

    	return (List<IFMEConfigurationMigrationJob>) execute((ManagerBase.Transaction) () -> {
    		// The content type is filtered by its ordinal, matching how the insert methods store
    		// it.
    		try (ResultSet results = db_.getMigrationJobsByContentType(contentType.ordinal())) {
    			return getJobsHelper(results);
    		}
    	});
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getJobs(final String userName, final FMEConfigurationContentType contentType) throws FMEServerException {

    	return (List<IFMEConfigurationMigrationJob>) execute((ManagerBase.Transaction) () -> {
    		try (ResultSet results = db_.getMigrationJobsByUserAndContentType(userName, contentType.ordinal())) {
    			return getJobsHelper(results);
    		}
    	});

    }

    @Override
    public IFMEConfigurationMigrationJob getJob(final long id) throws FMEServerException {

    	// Returns null, not an exception, when no job has this ID.
    	return (IFMEConfigurationMigrationJob) execute((ManagerBase.Transaction) () -> getJobHelper(id));
    }

    /**
     * Reads only the first row of the result, and returns null for an empty result. This
     * long-argument overload is separate from the ResultSet overload of the same name.
     */
    private IFMEConfigurationMigrationJob getJobHelper(final long id) throws SQLException {

    	try (ResultSet rs = db_.getMigrationJobById(id)) {
    		if (rs.next()) {
    			return getJobHelper(rs);
    		} else {
    			return null;
    		}
    	}
    }

    /**
     * The lookup, the status check and the delete all run in one transaction. A missing ID throws
     * NOT_FOUND (408409); a job in any status other than SUCCESS or FAILURE, for example
     * SUBMITTED, throws UNPROCESSABLE_REQUEST (408433) and is not deleted.
     */
    @Override
    public void deleteCompletedJobById(final long jobId) throws FMEServerException {
    	execute((ManagerBase.TransactionWithoutReturn)()-> {
    		// MigrationManager.this picks the outer class's private helper from inside the lambda.
    		IFMEConfigurationMigrationJob job = MigrationManager.this.getJobHelper(jobId);
    		if (job == null) {
    			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408409, new Object[]{jobId}));
    		}

    		IFMEConfigurationConstants.MigrationJobStatus status = job.getStatus();
    		if (status != IFMEConfigurationConstants.MigrationJobStatus.SUCCESS && status != IFMEConfigurationConstants.MigrationJobStatus.FAILURE) {
    			throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(408433, new Object[]{jobId}));
    		}

    		db_.deleteMigrationJobById(jobId);
    	});
    }
    
    /**
     * Unlike the single-ID delete, this silently skips IDs that are missing or not yet finished
     * and deletes the rest, all in one transaction. An empty list does nothing; a null list throws
     * a NullPointerException when the loop starts.
     */
    @Override
    public void deleteCompletedJobs(final List<Long> jobIDs) throws FMEServerException {
    	execute((ManagerBase.TransactionWithoutReturn)()-> {
    		for(long jobID: jobIDs) {
    			IFMEConfigurationMigrationJob job = MigrationManager.this.getJobHelper(jobID);
    			if (job == null) {
    				continue;
    			}
    			IFMEConfigurationConstants.MigrationJobStatus status = job.getStatus();
    			if (status == IFMEConfigurationConstants.MigrationJobStatus.SUCCESS || status == IFMEConfigurationConstants.MigrationJobStatus.FAILURE) {
    				db_.deleteMigrationJobById(jobID);
    			}
    		}
    	});
    }

    /**
     * Streams the log file over the given channel through the file-system helper; if no log file
     * exists for the ID, it throws NOT_FOUND (408432).
     */
    @Override
    public void getJobLog(final long id, SocketChannel channel, final boolean enableCRCChecking) throws FMEServerException {
        Path fileFound = getJobLogPath(id);
        if(Files.exists(fileFound)) {
            String logFilePath = fileFound.toAbsolutePath().toString();
            fileSys_.sendFile(channel, logFilePath, enableCRCChecking);
        } else {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408432, new Object[]{id}));
        }
    }

    /**
     * The path is the log home, then core, then current, then the name built from the prefix and
     * job ID. For example, a log home of /logs gives /logs/core/current/ followed by that name.
     */
    private Path getJobLogPath(final long id) {
        return Paths.get(logHome_ + File.separator + "core" + File.separator + "current" + File.separator
            + MigrationFileSystem.getJobLogName(jobLogPrefix_, id));
    }

    /**
     * Consumes every remaining row from the cursor's current position; an empty result gives an
     * empty list, never null.
     */
    private List<IFMEConfigurationMigrationJob> getJobsHelper(ResultSet results) throws SQLException {

    	List<IFMEConfigurationMigrationJob> jobs = new ArrayList<>();
    	while (results.next()) {
    		jobs.add(getJobHelper(results));
    	}
    	return jobs;
    }

    /**
     * Columns are read by position: 1 ID, 2 job-type ordinal, 3 content-type ordinal, 4 and 5
     * timestamps, 6 status ordinal, 7 request JSON, and 8, 9 and 10 further strings. The queries
     * must return columns in this order. A stored ordinal outside an enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    private IFMEConfigurationMigrationJob getJobHelper(ResultSet rs) throws SQLException {
    	IFMEConfigurationConstants.MigrationJobType jobType =IFMEConfigurationConstants.MigrationJobType.values()[rs.getInt(2)];
    	FMEConfigurationContentType contentType = IMigrationConstants.FMEConfigurationContentType.values()[rs.getInt(3)];
    	String requestString = rs.getString(7);
    	// The JSONObject constructor throws if column 7 is not valid JSON. The opt getters below
    	// return an empty string, false or null for absent keys instead of throwing, so requests
    	// written without optional keys still load.
    	JSONObject requestJson = new JSONObject(requestString);

    	// Any job type other than EXPORT is read as an import.
    	if (jobType == IFMEConfigurationConstants.MigrationJobType.EXPORT) {
    		String filterString = requestJson.optString("exportFilter");
    		// An absent exportFilter key gives an empty string, which getExportFilterObject turns
    		// into a null filter.
    		IFMEConfigurationFilter filter = getExportFilterObject(filterString);

    		String resourceName = requestJson.optString("resourceName");

            String packagePath = requestJson.optString("packagePath");

            String packageName = requestJson.optString("packageName");

            Map<String, String> nmDirectives = toMap(requestJson.optJSONObject("nmDirectives"));

            boolean excludeSensitiveData = requestJson.optBoolean("excludeSensitiveInfo");

    		// Column 10 is passed second to the constructor, ahead of the type columns, while
    		// columns 8 and 9 come near the end.
    		return new FMEConfigurationMigrationJob(rs.getLong(1), rs.getString(10), jobType, toApiType(contentType),
    				rs.getTimestamp(4), rs.getTimestamp(5), IFMEConfigurationConstants.MigrationJobStatus.values()[rs.getInt(6)], filter, 
    					nmDirectives, resourceName, packagePath, packageName, rs.getString(8), rs.getString(9), excludeSensitiveData);

    	} else { // IMPORT

    		// Import modes were written with toString and come back as plain strings, not enum
    		// values.
    		String importMode = requestJson.optString("importMode");

    		String projImportMode = requestJson.optString("projImportMode");

            boolean pauseNotification = requestJson.optBoolean("pauseNotification");

            String resourceName = requestJson.optString("resourceName");

            String packagePath = requestJson.optString("packagePath");

            String packageName = requestJson.optString("packageName");

            boolean disableProjectItems = requestJson.optBoolean("disableProjectItems");

            Map<String, String> nmDirectives = toMap(requestJson.optJSONObject("nmDirectives"));

    		return new FMEConfigurationMigrationJob(rs.getLong(1), rs.getString(10), jobType, toApiType(contentType),
    				rs.getTimestamp(4), rs.getTimestamp(5), IFMEConfigurationConstants.MigrationJobStatus.values()[rs.getInt(6)], nmDirectives,
                    resourceName, packagePath, packageName, importMode, projImportMode, pauseNotification, rs.getString(8), rs.getString(9),
                    disableProjectItems);
    	}
    }

    /**
     * Only PROJECTS maps to the API's PROJECTS; every other content type becomes SYSTEM.
     */
    private IFMEConfigurationConstants.MigrationContentType toApiType(FMEConfigurationContentType contentType) {
    	if (contentType == FMEConfigurationContentType.PROJECTS) {
    		return IFMEConfigurationConstants.MigrationContentType.PROJECTS;
    	} else {
    		return IFMEConfigurationConstants.MigrationContentType.SYSTEM;
    	}
    }

    /**
     * A null filter yields an empty string. Otherwise the filter encodes itself under a
     * configurationFilter root element, and the whole document is returned as XML text.
     */
    private String getExportFilterString(IFMEConfigurationFilter filter) {
        String filterString = "";
        if (filter != null) {
            Document xmlObject = DocumentHelper.createDocument();
            Element root = xmlObject.addElement("configurationFilter");
            filter.encodeTo(root);
            filterString += xmlObject.asXML();
        }
        return filterString; // can be empty
    }

    /**
     * A null or empty string gives no filter. Unparseable XML logs warning 408412 and also gives
     * null, so the job still loads, just without a filter.
     */
    private IFMEConfigurationFilter getExportFilterObject(String filterString) {
    	if (StringUtils.isEmpty(filterString)) {
    		return null;
    	}
    	try {
            Document doc = DocumentHelper.parseText(filterString);
            Element root = doc.getRootElement();

            return FMEConfigurationFilter.getFilterFromNode(root);
        } catch (DocumentException ex) {
            msgLogger_.warn(408412, new Object[]{filterString});
            return null;
        }
    }

    /**
     * The exportFilter key is omitted when the filter serializes to empty. resourceName and
     * packagePath are written only when recordResourceLocation is true and they are non-null,
     * while packageName is written whenever it is non-null. For example, a null filter with
     * recordResourceLocation false, packageName "pkg" and excludeSensitiveInfo true gives
     * {"packageName":"pkg","excludeSensitiveInfo":true}.
     */
    private String getExportRequestString(final IFMEConfigurationFilter filter, 
    		final Map<String, String> nmDirectives, 
    		final String resourceName, 
    		final String packagePath, 
    		final boolean recordResourceLocation, 
    		final String packageName,
    		final boolean excludeSensitiveInfo) {

        JSONObject request = new JSONObject();
        String filterString = getExportFilterString(filter);
        if (!StringUtils.isEmpty(filterString)) {
            request.put("exportFilter", filterString);
        }
        if (recordResourceLocation) {
            if (resourceName != null) {
                request.put("resourceName", resourceName);
            }
            if (packagePath != null) {
                request.put("packagePath", packagePath);
            }
        }
        if (packageName != null) {
            request.put("packageName", packageName);
        }
        if (nmDirectives != null) {
            request.put("nmDirectives", toJsonObject(nmDirectives));
        }

        // Always written, so a stored export request never relies on optBoolean's false default.
        request.put("excludeSensitiveInfo", excludeSensitiveInfo);

        return request.toString();
    }

    /**
     * Null modes are left out and so read back as empty strings. pauseNotification and
     * disableProjectItems are always written. The resource-location keys follow the same
     * recordResourceLocation rule as exports.
     */
    private String getImportRequestString(
    		final FMEConfigurationImportMode updateMode, 
    		final FMEConfigurationImportMode projectUpdateMode, 
    		final boolean pauseNotification, 
    		final Map<String, String> nmDirectives, 
    		final String resourceName, 
    		final String packagePath,
    		final boolean recordResourceLocation,
    		final String packageName, 
    		final boolean disableProjectItems) {

		JSONObject request = new JSONObject();
        if (updateMode != null) {
            request.put("importMode", updateMode.toString());
        }
        if (projectUpdateMode != null) {
            request.put("projImportMode", projectUpdateMode.toString());
        }
        request.put("pauseNotification", pauseNotification);
        if (nmDirectives != null) {
        	request.put("nmDirectives", toJsonObject(nmDirectives));
        }
        if (recordResourceLocation) {
            if (resourceName != null) {
                request.put("resourceName", resourceName);
            }
            if (packagePath != null) {
                request.put("packagePath", packagePath);
            }
        }
        if (packageName != null) {
            request.put("packageName", packageName);
        }
        request.put("disableProjectItems", disableProjectItems);

        return request.toString();
    }

    /**
     * Copies each entry into a new JSON object; the map must not be null, and callers check for
     * null first.
     */
    private JSONObject toJsonObject(Map<String, String> nmDirectives) {
    	JSONObject nmDirObj = new JSONObject();
    	for (Map.Entry<String, String> entry: nmDirectives.entrySet()) {
    		nmDirObj.put(entry.getKey(), entry.getValue());
    	}
    	return nmDirObj;
    }

    /**
     * Maps an absent nmDirectives object back to null rather than an empty map, so "no directives"
     * survives the JSON round trip.
     */
    private Map<String, String> toMap(JSONObject nmDirectives) {
    	if (nmDirectives == null)
    		return null;

    	Map<String, String> nmDirMap = new HashMap<>();
        for(Object key: nmDirectives.keySet()) {
            String keyString = (String)key;
            nmDirMap.put(keyString, nmDirectives.getString(keyString));
        }
        return nmDirMap;
    }

    /**
     * Only a null value counts as missing, so an empty string is accepted. The exception carries
     * message 401805 with the property name.
     */
    private String getMandatoryProperty(Properties properties, String propName) throws FMEServerException {
        String propertyString = properties.getProperty( propName );
        if( propertyString == null ) {
            throw new FMEServerException( resBundle_.getMessage( 401805, new Object[]{propName} ) );
        }
        return propertyString;
    }

}
