/*
 * Records configuration migration jobs (imports and exports) in the server database and reads them
 * back as API job objects. Each job row stores enum values as ordinals and keeps a JSON request
 * string. The private builders write that JSON on insert, and getJobHelper parses it back; an
 * export filter is nested inside it as an XML string. Nearly all database work runs inside the
 * base class's execute helper. init must run before jobs are inserted, logs are sent or temporary
 * packages are deleted, because it sets the node name, log location and file systems those paths
 * use.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEFileSystem;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.SharedResourceFileSystemManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEImport;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.StringReader;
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
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Database-backed implementation of IMigrationManager; it also tracks the per-import status rows
 * that sit beside each import job.
 */
public class MigrationManager extends ManagerBase implements IMigrationManager, IFMEServerInternalConstants, IMigrationConstants,
        IFMEConfigurationMigrationConstants, IFMEServerConfigurationConstants {

    /**
     * Used only in init, where it is handed to the SharedResourceManager behind systemFilesystem_.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    /**
     * Used only in init, where it is passed to the SharedResourceManager together with the
     * authorization provider.
     */
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Set by init; together with jobLogPrefix_ it locates a job's log file in getJobLogPath.
     */
    private String logHome_;
    private String jobLogPrefix_;
    /**
     * Set by init and used by getJobLog to stream log files over a socket channel.
     */
    private FMEFileSystem fileSys_;
    /**
     * Set by init and written into every new job row, so jobs inserted before init carry a null
     * node name.
     */
    private String nodeName_;
    /**
     * Set by init; deletePackageUploadIfTemp uses it to remove temporary upload folders from the
     * system shared resource.
     */
    private SharedResourceFileSystemManager systemFilesystem_;

    public MigrationManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle,
            IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db, messageLogger, resourceBundle);
        authorizationProvider_ = authorizationProvider;
        keyAccessor_ = keyAccessor;
    }

    /**
     * Returns false after logging the message if any step throws FMEServerException. Fields
     * assigned before the failing step keep their values and later fields stay null, so callers
     * should treat false as an unusable manager.
     */
    public boolean init(Properties configProperties, String resourcePath) {
        try {
            FMEServerResourceHelper resHelper = new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath);
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(resHelper);
            channelHelper.init(null, null);
            // configuration_ is inherited from ManagerBase; the three keys read here drive log
            // lookup and job row ownership.
            logHome_ = configuration_.getString(Configuration.PropertyKey.LOGS_HOME);
            jobLogPrefix_ = configuration_.getString(Configuration.PropertyKey.MIGRATION_TASK_LOG_FILE_NAME_PREFIX);
            fileSys_ = new FMEFileSystem(resBundle_, msgLogger_, channelHelper, configProperties);
            fileSys_.init(null);
            nodeName_ = configuration_.getString(Configuration.PropertyKey.NODE_NAME);
            SharedResourceManager sharedResourceManager = new SharedResourceManager(dbPool_, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);
            systemFilesystem_ = new SharedResourceFileSystemManager(sharedResourceManager, msgLogger_, resBundle_, resourcePath, configProperties);
            return true;
        } catch (FMEServerException ex) {
            msgLogger_.error(ex.getMessage());
            return false;
        }
    }

    /**
     * The request string is built before the database call, so a bad configuration fails before
     * any row is written.
     */
    @Override
    public long insertMigrationImportJob(ImportConfiguration config) throws FMEServerException {
        String requestString = getImportRequestString(config);

        return execute(() -> {
            // A quick import is recorded as already SUCCESS; every other run type starts as
            // SUBMITTED and is finished later through the update methods.
            db_.insertMigrationJob(IFMEConfigurationConstants.MigrationJobType.IMPORT.ordinal(), config.contentType().ordinal(), new Date(), config.quickImport() ?
                    IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.ordinal() : IFMEConfigurationConstants.MigrationJobStatus.SUBMITTED.ordinal(), requestString, config.identity().getId(), nodeName_);
            // The ID is read right after the insert, inside the same execute body, so the import
            // row below is keyed to the job just created.
            long jobId = db_.getMigrationJobsLastInsertID();

            // The switch covers every run type: a dry run starts by generating a preview,
            // run-ready and legacy runs go straight to importing, and a quick import is already
            // READY.
            ImportStatus status = switch (config.runType()) {
                case DRY_RUN -> ImportStatus.GENERATING_PREVIEW;
                case RUN_READY, LEGACY -> ImportStatus.IMPORTING;
                case QUICK_IMPORT -> ImportStatus.READY;
            };
            // Here the import status is stored by ordinal, while the update methods store
            // status.asInteger(); the two values are read from the same column.
            db_.insertImport(jobId, status.ordinal(), new Date(),
                    null,
                    config.sharedResource(),
                    config.path().getAbsolutePath(),
                    null);
            return jobId;
        });
    }

    /**
     * Export jobs get no companion import row; only the job row is written, with status SUBMITTED.
     */
    @Override
    public long insertMigrationExportJob(FMEConfigurationContentType contentType, IFMEConfigurationFilter filter, Map<String, String> nmDirectives,
            String resourceName, String packagePath, boolean recordResourceLocation, String packageName, UUID userID, boolean excludeSensitiveInfo,
            boolean skipValidation, boolean skipMissingItems) throws FMEServerException {
        String requestString = getExportRequestString(filter, nmDirectives, resourceName, packagePath, recordResourceLocation, packageName,
                excludeSensitiveInfo, skipValidation, skipMissingItems);
        return execute(() -> {
            db_.insertMigrationJob(IFMEConfigurationConstants.MigrationJobType.EXPORT.ordinal(), contentType.ordinal(), new Date(),
                    IFMEConfigurationConstants.MigrationJobStatus.SUBMITTED.ordinal(), requestString, userID, nodeName_);
            return db_.getMigrationJobsLastInsertID();
        });
    }

    /**
     * Sets the completion time to now along with the final status and result text.
     */
    @Override
    public void updateMigrationJobDoneById(final long jobId, final IFMEConfigurationConstants.MigrationJobStatus status, final String result) throws FMEServerException {
        execute(() -> db_.updateMigrationJobDoneById(jobId, new Date(), status.ordinal(), result));
    }

    @Override
    public void updateMigrationJobStatusById(final long jobId, final IFMEConfigurationConstants.MigrationJobStatus status) throws FMEServerException {
        execute(() -> db_.updateMigrationJobStatusById(jobId, status.ordinal()));
    }

    /**
     * Reaching IMPORTED also closes the parent job as SUCCESS, so callers need not call
     * updateMigrationJobDoneById separately.
     */
    @Override
    public void updateImportStatusById(final long jobId, final ImportStatus status) throws FMEServerException {
        execute(() -> {
            db_.updateImportStatusById(jobId, status.asInteger());
            if (status == ImportStatus.IMPORTED) {
                db_.updateMigrationJobDoneById(jobId, new Date(), IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.ordinal(),
                        "Successful import");
            }
        });
    }

    /**
     * Like updateImportStatusById, but on IMPORTED it also rewrites the job's stored request
     * string from config. For example, a changed import mode then shows up in later getJob
     * results.
     */
    public void updateImportStatusAndRequestById(ImportConfiguration config, final ImportStatus status) throws FMEServerException {
        execute(() -> {
            db_.updateImportStatusById(config.jobId(), status.asInteger());
            String requestString = getImportRequestString(config);
            if (status == ImportStatus.IMPORTED) {
                db_.updateMigrationJobDetailsById(config.jobId(), new Date(), IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.ordinal(),
                        requestString, "Successful import");
            }
        });
    }

    @Override
    public void setImportPrimaryProject(final long jobId, final String projectId) throws FMEServerException {
        execute(() -> db_.setImportPrimaryProject(jobId, projectId));
    }

    /**
     * A finished preview leaves the import READY for a real run while marking the preview job
     * itself as successful.
     */
    @Override
    public void setImportPreviewGenerated(final long jobId) throws FMEServerException {
        execute(() -> {
            db_.updateImportStatusById(jobId, ImportStatus.READY.asInteger());
            db_.updateMigrationJobDoneById(jobId, new Date(), IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.ordinal(), "Successful preview import");
        });
    }

    /**
     * Fails both records together: the import row becomes FAILED and the job row becomes FAILURE,
     * with reason as its result text.
     */
    @Override
    public void setImportFailed(final long jobId, final String reason) throws FMEServerException {
        execute(() -> {
            db_.updateImportStatusById(jobId, ImportStatus.FAILED.asInteger());
            db_.updateMigrationJobDoneById(jobId, new Date(), IFMEConfigurationConstants.MigrationJobStatus.FAILURE.ordinal(), reason);
        });
    }

    /**
     * Builds the full list of running jobs just to test for emptiness.
     */
    @Override
    public boolean hasRunningJob() throws FMEServerException {
        return !getRunningJobs().isEmpty();
    }

    /**
     * The try-with-resources closes each result set once getJobsHelper has read every row; the
     * other getJobs variants follow the same pattern.
     */
    @Override
    public List<IFMEConfigurationMigrationJob> getRunningJobs() throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getRunningMigrationJobs()) {
                return getJobsHelper(rs);
            }
        });
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getJobs() throws FMEServerException {
        return execute(() -> {
            try (ResultSet results = db_.getMigrationJobs()) {
                return getJobsHelper(results);
            }
        });
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getJobs(final String userName) throws FMEServerException {
        return execute(() -> {
            try (ResultSet results = db_.getMigrationJobsByUser(userName)) {
                return getJobsHelper(results);
            }
        });
    }

    /**
     * Content type is matched by ordinal, the same way it was written on insert.
     */
    @Override
    public List<IFMEConfigurationMigrationJob> getJobs(final FMEConfigurationContentType contentType) throws FMEServerException {
        return execute(() -> {
            try (ResultSet results = db_.getMigrationJobsByContentType(contentType.ordinal())) {
                return getJobsHelper(results);
            }
        });
    }

    @Override
    public List<IFMEConfigurationMigrationJob> getJobs(final String userName, final FMEConfigurationContentType contentType) throws FMEServerException {
        return execute(() -> {
            try (ResultSet results = db_.getMigrationJobsByUserAndContentType(userName, contentType.ordinal())) {
                return getJobsHelper(results);
            }
        });
    }

    /**
     * Returns null instead of throwing when no job has the given ID.
     */
    @Override
    public IFMEConfigurationMigrationJob getJob(final long id) throws FMEServerException {
        return execute(() -> getJobHelper(id));
    }

    /**
     * Reads only the first matching row; a missing row gives null, which callers turn into
     * NOT_FOUND or a skip.
     */
    private IFMEConfigurationMigrationJob getJobHelper(long id) throws SQLException {
        try (ResultSet results = db_.getMigrationJobById(id)) {
            if (results.next()) {
                return getJobHelper(results);
            }
        }
        return null;
    }

    /**
     * Only jobs in SUCCESS or FAILURE can be deleted. A missing job gives NOT_FOUND and an
     * unfinished one gives UNPROCESSABLE_REQUEST. The temporary package is removed before the row,
     * because the row holds the path needed to find it.
     */
    @Override
    public void deleteCompletedJobById(final long jobId) throws FMEServerException {
        execute(() -> {
            IFMEConfigurationMigrationJob job = getJobHelper(jobId);
            if (job == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMigJobNotExist, jobId));
            }
            IFMEConfigurationConstants.MigrationJobStatus status = job.getStatus();
            if (status != IFMEConfigurationConstants.MigrationJobStatus.SUCCESS && status != IFMEConfigurationConstants.MigrationJobStatus.FAILURE) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(kResMigCannotDeleteJobNotComplete, jobId));
            }
            deletePackageUploadIfTemp(job);
            db_.deleteMigrationJobById(jobId);
        });
    }

    /**
     * Unlike the single-job delete, missing or unfinished jobs are skipped silently, so the list
     * may include IDs that no longer exist.
     */
    @Override
    public void deleteCompletedJobs(final List<Long> jobIDs) throws FMEServerException {
        execute(() -> {
            for (long jobID : jobIDs) {
                IFMEConfigurationMigrationJob job = getJobHelper(jobID);
                if (job == null) {
                    continue;
                }
                IFMEConfigurationConstants.MigrationJobStatus status = job.getStatus();
                if (status != IFMEConfigurationConstants.MigrationJobStatus.SUCCESS && status != IFMEConfigurationConstants.MigrationJobStatus.FAILURE) {
                    continue;
                }
                deletePackageUploadIfTemp(job);
                db_.deleteMigrationJobById(jobID);
            }
        });
    }

    /**
     * Public entry point that loads the job first and throws NOT_FOUND for an unknown ID; deletion
     * problems are only logged by the private overload.
     */
    public void deletePackageUploadIfTemp(long jobId) throws FMEServerException {
        execute(() -> {
            IFMEConfigurationMigrationJob job = getJobHelper(jobId);
            if (job == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMigJobNotExist, jobId));
            }
            deletePackageUploadIfTemp(job);
        });
    }

    /**
     * Acts only on packages uploaded to the system shared resource under /temp/import/. It deletes
     * the package's parent folder: "/temp/import/abc/pkg.fsconfig" removes "/temp/import/abc". A
     * job stored without a resource location has an empty resource name, so nothing is deleted.
     */
    private void deletePackageUploadIfTemp(IFMEConfigurationMigrationJob job) {
        if (job.getResourceName().equals("FME_SHAREDRESOURCE_SYSTEM") &&
                job.getPackagePath().startsWith("/temp/import/")) {
            try {
                boolean deleted = systemFilesystem_.delete(job.getResourceName(), new FMEPath(new File(job.getPackagePath()).getParent()), true);
                // A failed deletion is only reported for jobs that did not succeed
                if (!deleted && job.getStatus() != IFMEConfigurationConstants.MigrationJobStatus.SUCCESS) {
                    msgLogger_.warn(kResMigCouldNotDeletePackage, job.getPackagePath(), job.getResourceName());
                }
            } catch (FMEServerException e) {
                // Errors are logged instead of rethrown, so a failed cleanup never stops the job
                // row from being deleted.
                msgLogger_.warn(kResMigErrorDeletingPackage, job.getPackagePath(), job.getResourceName(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Throws NOT_FOUND when the log file is absent, for example when the job has not written one
     * yet.
     */
    @Override
    public void getJobLog(long id, SocketChannel channel, boolean enableCRCChecking) throws FMEServerException {
        Path fileFound = getJobLogPath(id);
        if (Files.exists(fileFound)) {
            String logFilePath = fileFound.toAbsolutePath().toString();
            fileSys_.sendFile(channel, logFilePath, enableCRCChecking);
        } else {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResMigJobLogNotExist, id));
        }
    }

    /**
     * An empty Optional from the database becomes a NOT_FOUND exception inside execute.
     */
    @Override
    public IFMEImport getImport(long jobId) throws FMEServerException {
        return execute(() -> db_.getImport(jobId).orElseThrow(() ->
                new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMigImportNotFound, jobId)) ));
    }

    /**
     * Builds <logs home>/core/current/<name>, where MigrationFileSystem derives the file name from
     * the configured prefix and the job ID.
     */
    private Path getJobLogPath(long id) {
        return Paths.get(logHome_ + File.separator + "core" + File.separator + "current" + File.separator
                + MigrationFileSystem.getJobLogName(jobLogPrefix_, id));
    }

    private List<IFMEConfigurationMigrationJob> getJobsHelper(ResultSet results) throws SQLException {
        List<IFMEConfigurationMigrationJob> jobs = new ArrayList<>();
        while (results.next()) {
            jobs.add(getJobHelper(results));
        }
        return jobs;
    }

    /**
     * Columns are read by position: 1 is the ID, 2 and 3 are the job and content type ordinals, 4
     * and 5 are timestamps, 6 is the status ordinal and 7 is the request JSON. Because enums are
     * stored as ordinals, reordering their constants would change the meaning of existing rows.
     */
    private IFMEConfigurationMigrationJob getJobHelper(ResultSet rs) throws SQLException {
        IFMEConfigurationConstants.MigrationJobType jobType = IFMEConfigurationConstants.MigrationJobType.values()[rs.getInt(2)];
        FMEConfigurationContentType contentType = FMEConfigurationContentType.values()[rs.getInt(3)];

        // assume request string in JSON format
        String requestString = rs.getString(7);
        // The org.json constructor throws JSONException if the stored text is not a JSON object.
        JSONObject requestJson = new JSONObject(requestString);
        if (jobType == IFMEConfigurationConstants.MigrationJobType.EXPORT) {
            // optString returns an empty string for missing keys, so a request without a filter
            // gives a null filter from getExportFilterObject.
            String filterString = requestJson.optString("exportFilter");
            IFMEConfigurationFilter filter = getExportFilterObject(filterString);
            String resourceName = requestJson.optString("resourceName");
            String packagePath = requestJson.optString("packagePath");
            String packageName = requestJson.optString("packageName");
            Map<String, String> nmDirectives = toMap(requestJson.optJSONObject("nmDirectives"));
            boolean excludeSensitiveData = requestJson.optBoolean("excludeSensitiveInfo");
            return new FMEConfigurationMigrationJob(rs.getLong(1), rs.getString(10),jobType, toApiType(contentType), rs.getTimestamp(4), rs.getTimestamp(5),
                    IFMEConfigurationConstants.MigrationJobStatus.values()[rs.getInt(6)], filter, nmDirectives, resourceName, packagePath, packageName, rs.getString(8), rs.getString(9), excludeSensitiveData);
        } else {
            // Any job type other than EXPORT is read as an import, using the keys written by
            // getImportRequestString.
            String importMode = requestJson.optString("importMode");
            String projImportMode = requestJson.optString("projImportMode");
            boolean pauseNotification = requestJson.optBoolean("pauseNotification");
            String resourceName = requestJson.optString("resourceName");
            String packagePath = requestJson.optString("packagePath");
            String packageName = requestJson.optString("packageName");
            boolean disableProjectItems = requestJson.optBoolean("disableProjectItems");
            Map<String, String> nmDirectives = toMap(requestJson.optJSONObject("nmDirectives"));
            return new FMEConfigurationMigrationJob(rs.getLong(1), rs.getString(10), jobType, toApiType(contentType), rs.getTimestamp(4), rs.getTimestamp(5),
                    IFMEConfigurationConstants.MigrationJobStatus.values()[rs.getInt(6)], nmDirectives, resourceName, packagePath, packageName, importMode, projImportMode,
                    pauseNotification, rs.getString(8), rs.getString(9), disableProjectItems);
        }
    }

    /**
     * Every content type other than PROJECTS is reported as SYSTEM in the API.
     */
    private IFMEConfigurationConstants.MigrationContentType toApiType(FMEConfigurationContentType contentType) {
        if (contentType == FMEConfigurationContentType.PROJECTS) {
            return IFMEConfigurationConstants.MigrationContentType.PROJECTS;
        } else {
            return IFMEConfigurationConstants.MigrationContentType.SYSTEM;
        }
    }

    /**
     * Returns an empty string for a null filter, which getExportRequestString takes to mean that
     * no exportFilter key should be written.
     */
    private String getExportFilterString(IFMEConfigurationFilter filter) {
        String filterString = "";
        if (filter != null) {
            // add XML-based filter to request string
            Document xmlObject = DocumentHelper.createDocument();
            Element root = xmlObject.addElement("configurationFilter");
            filter.encodeTo(root);
            // The filter is serialized as a whole XML document under a configurationFilter root,
            // which getExportFilterObject parses back.
            filterString += xmlObject.asXML();
        }
        return filterString;
    }

    /**
     * Returns null both for an empty string and for text that fails to parse. The failure is only
     * logged, so a job with a damaged filter still loads.
     */
    private IFMEConfigurationFilter getExportFilterObject(String filterString) {
        if (StringUtils.isEmpty(filterString)) {
            return null;
        } else {
            try {
                // doctype declarations are refused so no external entities get resolved
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = reader.read(new StringReader(filterString));
                Element root = doc.getRootElement();
                return FMEConfigurationFilter.getFilterFromNode(root);
            } catch (DocumentException | SAXException ex) {
                msgLogger_.warn(kResMigUnableToDecodeFilterString, filterString);
                return null;
            }
        }
    }

    /**
     * excludeSensitiveInfo and skipValidation are always written. The resource name and package
     * path are written only when recordResourceLocation is true, which in turn decides whether
     * temporary packages can later be cleaned up.
     */
    private String getExportRequestString(IFMEConfigurationFilter filter, Map<String, String> nmDirectives,
            String resourceName, String packagePath, boolean recordResourceLocation, String packageName,
            boolean excludeSensitiveInfo, boolean skipValidation, boolean skipMissingItems) {

        // using JSON to build request string (even though the filter is in XML format)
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
        request.put("excludeSensitiveInfo", excludeSensitiveInfo);
        request.put("skipValidation", skipValidation);
        return request.toString();
    }

    /**
     * Mirrors the export builder: pauseNotification and disableProjectItems are always present,
     * and the other keys only when set. The resource location is recorded only when config asks
     * for it.
     */
    private String getImportRequestString(ImportConfiguration config) {
        JSONObject request = new JSONObject();
        if (config.importMode() != null) {
            request.put("importMode", config.importMode().toString());
        }
        if (config.projectImportMode() != null) {
            request.put("projImportMode", config.projectImportMode().toString());
        }
        request.put("pauseNotification", config.pauseNotification());
        if (config.nmDirectives() != null) {
            request.put("nmDirectives", toJsonObject(config.nmDirectives()));
        }
        if (config.recordResourceLocation()) {
            if (config.sharedResource() != null) {
                request.put("resourceName", config.sharedResource());
            }
            // Note that config.path() itself must be non-null here, because it is dereferenced
            // before the check.
            if (config.path().getAbsolutePath() != null) {
                request.put("packagePath", config.path().getAbsolutePath());
            }
        }
        if (config.name() != null) {
            request.put("packageName", config.name());
        }
        request.put("disableProjectItems", config.disableProjectItems());
        return request.toString();
    }

    /**
     * Copies each entry into a flat JSON object; under org.json, put with a null value removes the
     * key instead of storing it.
     */
    private JSONObject toJsonObject(Map<String, String> nmDirectives) {
        JSONObject nmDirObj = new JSONObject();
        for (Map.Entry<String, String> entry : nmDirectives.entrySet()) {
            nmDirObj.put(entry.getKey(), entry.getValue());
        }
        return nmDirObj;
    }

    /**
     * A missing nmDirectives object stays null instead of becoming an empty map, so callers can
     * tell "none given" apart from "empty".
     */
    private Map<String, String> toMap(JSONObject nmDirectives) {
        if (nmDirectives == null) {
            return null;
        }
        Map<String, String> nmDirMap = new HashMap<String, String>();
        for (Object key : nmDirectives.keySet()) {
            String keyString = (String)key;
            nmDirMap.put(keyString, nmDirectives.getString(keyString));
        }
        return nmDirMap;
    }
}
