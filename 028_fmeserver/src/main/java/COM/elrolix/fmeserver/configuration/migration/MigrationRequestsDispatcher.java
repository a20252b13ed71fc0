/*
 * Handles configuration-migration client requests by request type: reading migration properties
 * and the content filter, starting asynchronous export and import jobs, listing and fetching jobs,
 * deleting completed jobs and sending a job's log. Every request first registers the shared
 * parameters on a decoder, then the switch picks a branch that checks permissions, reads its
 * values through the small getter helpers and calls the migration manager, the job queue or both.
 * Export and import first insert a job record through the manager and then hand that job id to the
 * queue. If the hand-off throws, the record is marked FAILURE, a system event is submitted and the
 * error is rethrown. New jobs are refused while any migration job is running or an encryption
 * change is in progress, and callers who are not super users are limited to their own jobs.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.encryption.IEncryptionManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MigrationRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants, IFMEServerInternalConstants, IMigrationConstants, IUtilityConstants {

    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    private IMigrationManager migrationManager_;
    private MigrationJobQueue jobQueue_;
    private IEncryptionManager encryptionManager_;

    public MigrationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
                                       IFMEResourceBundle resourceBundle,
                                       MessageLogger messageLogger,
                                       IMigrationManager migrationManager,
                                       MigrationJobQueue migrationJobQueue,
                                       IEncryptionManager encryptionManager) {
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        logger_ = messageLogger;
        migrationManager_ = migrationManager;
        jobQueue_ = migrationJobQueue;
        encryptionManager_ = encryptionManager;
    }

    /**
     * Passes shutdown on to the job queue, and does nothing when no queue was supplied to the
     * constructor.
     */
    public void onShutdown() {
        if (jobQueue_ != null) {
            jobQueue_.onShutdown();
        }
    }

    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // These parameters are registered before the switch because several branches read them;
        // parameters used by only one branch, such as migJobID or configurationUserName, are
        // registered inside that branch before they are read.
        decoder.setParam("configurationFileCRCCheckingEnabled", ParamType.STRING);
        decoder.setParam("configurationFilter", ParamType.IFMECONFIGURATIONFILTER);
        decoder.setParam("configurationImportMode", ParamType.STRING);
        decoder.setParam("configurationProjectImportMode", ParamType.STRING);
        decoder.setParam("configurationPauseNotifications", ParamType.BOOLEAN);
        decoder.setParam("configurationSharedResource", ParamType.STRING); // Current SharedResource is STRING.
        decoder.setParam("configurationPath", ParamType.IFMEPATH);
        decoder.setParam("configurationNMDirectives", ParamType.STRINGMAP);
        decoder.setParam("configurationFileName", ParamType.STRING);
        decoder.setParam("configurationRecordResourceLocation", ParamType.BOOLEAN);
        decoder.setParam("configurationContentType", ParamType.STRING);
        decoder.setParam("configurationExcludeSensitiveInfo", ParamType.BOOLEAN);
        decoder.setParam("configurationDisableProjectItems", ParamType.BOOLEAN);

        switch (clientRequest.getRequestType()) {

            case "CONFIG_MIG_GET_PROPERTIES": {
                // Reading properties and the content filter is restricted to super users; the
                // manager's result is encoded unchanged.
                ensureSuperUser(decoder);
                return encoder.encode(migrationManager_.getProperties());
            }

            case "CONFIG_MIG_GET_FILTER": {
                ensureSuperUser(decoder);
                return encoder.encode(migrationManager_.getContentFilter());
            }

            case "CONFIG_MIG_EXPORT_PACKAGE_ASYNC": {
                // The filter may be null. A null filter, or one without a "project" entry that has
                // children, counts as a system export and needs a super user; an export that names
                // at least one project skips the super-user check.
                IFMEConfigurationFilter filter = getFilter(decoder);
                if (!isProjectExport(filter)) {
                    ensureSuperUser(decoder);
                }

                // These conflict checks run before the job record is inserted, so a request
                // refused here leaves no job behind, and only one migration job can be started at
                // a time.
                ensureNoRunningJobs();
                ensureNoEncryptionChangeInProcess();

                Map<String, String> nmDirectives = getNotificationDirectives(decoder);
                String resourceName = getSharedResource(decoder);
                IFMEPath resourcePath = getPath(decoder);
                FMEConfigurationContentType contentType = getContentType(decoder);
                boolean recordResourceLocation = getRecordResourceLocation(decoder);
                boolean excludeSensitiveInfo = getExcludeSensitiveInfo(decoder);

                // Create a job
                long jobId = migrationManager_.insertMigrationExportJob(contentType, filter, nmDirectives, resourceName, resourcePath.getAbsolutePath(), recordResourceLocation, getPackageName(decoder), decoder.getIdentity().getID(), excludeSensitiveInfo);

                // The project name is worked out before queueing so the failure event below can
                // carry it; it is the empty string when no project is named.
                String projectName = getProjectNameOnExport(filter);

                try {
                    // Catching Throwable means any failure while queueing, Errors included, closes
                    // the record already inserted as FAILURE with the error's localized message,
                    // instead of leaving it open.
                    jobQueue_.exportConfiguration(jobId, decoder.getRequestCredential(), contentType, recordResourceLocation, resourceName, resourcePath, projectName, excludeSensitiveInfo, filter, nmDirectives);
                } catch (Throwable e) {
                    // Close the migrationJob if it had error during job creation.
                    migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE, e.getLocalizedMessage());

                    // Send Systemevent and log message
                    boolean isSystemMigration = contentType == FMEConfigurationContentType.SYSTEM;
                    Map<String, String> header = FMENotificationManager.createMigrationExportMessage(isSystemMigration, jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(), decoder.getIdentity().getID(), projectName, excludeSensitiveInfo);
                    // The event name follows the content type: SYSTEM gives the system-backup
                    // event and any other type the project-export event.
                    String event = contentType == FMEConfigurationContentType.SYSTEM ? "SYSTEMEVENT_SYSTEM_BACKUP" : "SYSTEMEVENT_PROJECT_EXPORT";
                    FMESystemEventClient.submitSystemEvent(event, header, "", logger_);

                    // Java's precise rethrow lets the caught Throwable leave this method with only
                    // its declared checked exceptions, because the try block can throw nothing
                    // else that is checked.
                    throw e;
                }
                // The reply is the new job id, sent as soon as the job is queued; the job's state
                // can be read back later through the job-by-id request.
                return encoder.encodeLong(jobId);
            }

            case "CONFIG_MIG_IMPORT_PACKAGE_ASYNC": {
                // The content type defaults to SYSTEM when it is absent or does not match an enum
                // name, so an import sent without a usable content type needs a super user. For
                // example "system" is upper-cased to SYSTEM.
                FMEConfigurationContentType contentType = getContentType(decoder);
                if (contentType == FMEConfigurationContentType.SYSTEM) {
                    ensureSuperUser(decoder);
                }

                ensureNoRunningJobs();
                ensureNoEncryptionChangeInProcess();

                // A missing or unparseable mode gives INSERT.
                FMEConfigurationImportMode importMode = getImportMode(decoder); // default import mode
                // A missing or unparseable project mode falls back to the resolved import mode.
                FMEConfigurationImportMode projectImportMode = getProjectImportMode(decoder); // defaults to the import mode
                // Only super users can pause notifications; for anyone else the result is always
                // false.
                boolean pauseNotifications = getPauseNotifications(decoder);
                Map<String, String> nmDirectives = getNotificationDirectives(decoder);
                String resourceName = getSharedResource(decoder);
                IFMEPath packagePath = getPath(decoder);
                boolean disableProjectItems = getDisableProjectItems(decoder);
                FMEServerRequestCredential credentials = decoder.getRequestCredential();

                long jobId = migrationManager_.insertMigrationImportJob(
                    contentType,
                    importMode,
                    projectImportMode,
                    pauseNotifications,
                    nmDirectives,
                    resourceName,
                    packagePath.getAbsolutePath(),
                    getRecordResourceLocation(decoder),
                    getPackageName(decoder),
                    decoder.getIdentity().getID(),
                    disableProjectItems
                );

                try {
                    jobQueue_.importConfiguration(jobId, credentials, contentType, importMode, projectImportMode, pauseNotifications, resourceName, packagePath, disableProjectItems, nmDirectives);
                } catch (Throwable e) {
                    migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE, e.getLocalizedMessage());

                    // Send systemevent and log
                    boolean isOverwrite = (importMode == FMEConfigurationImportMode.UPDATE);
                    boolean isSystemMigration = contentType == FMEConfigurationContentType.SYSTEM;
                    Map<String, String> header = FMENotificationManager.createMigrationImportMessage(isSystemMigration, jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(), decoder.getIdentity().getID(), "", isOverwrite, pauseNotifications, disableProjectItems);
                    String event = contentType == FMEConfigurationContentType.SYSTEM ? "SYSTEMEVENT_SYSTEM_RESTORE" : "SYSTEMEVENT_PROJECT_IMPORT";
                    // The event name follows the content type: SYSTEM gives the system-restore
                    // event and any other type the project-import event.
                    FMESystemEventClient.submitSystemEvent(event, header, "", logger_);

                    throw e;
                }
                return encoder.encodeLong(jobId);
            }

            // Non-super users only see their own running jobs.
            case "CONFIG_MIG_GET_RUNNING_JOBS": {
                List<IFMEConfigurationMigrationJob> runningJobs = migrationManager_.getRunningJobs();
                if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                    String sessionUserName = decoder.getIdentity().getID();
                    List<IFMEConfigurationMigrationJob> ownJobs = new ArrayList<>();
                    for (IFMEConfigurationMigrationJob job : runningJobs) {
                        // Calling equals on the session name keeps this comparison from failing
                        // when a job has a null user name.
                        if (sessionUserName.equals(job.getUserName())) {
                            ownJobs.add(job);
                        }
                    }
                    runningJobs = ownJobs;
                }
                return encoder.encode(runningJobs);
            }

            case "CONFIG_MIG_GET_JOBS": {
                decoder.setParam("configurationUserName", ParamType.STRING);
                decoder.setParam("configurationContentType", ParamType.STRING);

                String userName = decoder.getStringNullable("configurationUserName");
                // Unlike export and import, an absent or unparseable content type here gives null,
                // which means no content-type filter.
                FMEConfigurationContentType contentType = getContentTypeNullable(decoder);

                if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                    String sessionUserName = decoder.getIdentity().getID();

                    // A non-super user who asks for another user's jobs gets an authorization
                    // error. Otherwise the query always uses the session user name, so a matching
                    // userName changes nothing.
                    if (userName != null && !userName.equals(sessionUserName)) {
                        throwAuthorizationException(decoder.getRequestCredential());
                    }

                    if (contentType != null) {
                        return encoder.encode(migrationManager_.getJobs(sessionUserName, contentType));
                    } else {
                        return encoder.encode(migrationManager_.getJobs(sessionUserName));
                    }
                }

                // For super users the manager overload is chosen by which filters are present:
                // user and content type, content type only, user only, or neither, which returns
                // every job.
                if (contentType != null && userName != null) {
                    return encoder.encode(migrationManager_.getJobs(userName, contentType));
                } else if (contentType != null) {
                    return encoder.encode(migrationManager_.getJobs(contentType));
                } else if (userName != null) {
                    return encoder.encode(migrationManager_.getJobs(userName));
                } else {
                    return encoder.encode(migrationManager_.getJobs());
                }
            }

            case "CONFIG_MIG_GET_JOB_BY_ID": {
                decoder.setParam("migJobID", ParamType.LONG);

                // The boxed id is unboxed to a primitive long when it is passed to
                // ensureGetJobPermitted.
                Long jobID = (Long)decoder.getParam("migJobID");
                IFMEConfigurationMigrationJob job = ensureGetJobPermitted(decoder, jobID);

                return encoder.encode(job);
            }

            case "CONFIG_MIG_DELETE_COMPLETED_JOB_BY_ID": {
                decoder.setParam("migJobID", ParamType.LONG);

                // Deletion is for super users only, and the check comes before the job id is read.
                ensureSuperUser(decoder);
                Long jobID = (Long)decoder.getParam("migJobID");
                migrationManager_.deleteCompletedJobById(jobID);
                return encoder.encodeVoid();
            }

            case "CONFIG_MIG_DELETE_COMPLETED_JOBS": {
                decoder.setParam("migJobIDs", ParamType.LONGLIST);

                ensureSuperUser(decoder);
                // The decoder returns Object, so this cast to List<Long> is unchecked and depends
                // on the parameter having been registered as LONGLIST.
                List<Long> jobIDs = (List<Long>)decoder.getParam("migJobIDs");
                migrationManager_.deleteCompletedJobs(jobIDs);
                return encoder.encodeVoid();
            }

            case "CONFIG_MIG_GET_JOB_LOG_FILE_BY_ID": {
                decoder.setParam("migJobID", ParamType.LONG);

                Long jobID = (Long)decoder.getParam("migJobID");
                // The job returned here is ignored; the call is made only for the permission and
                // not-found exceptions it can throw.
                ensureGetJobPermitted(decoder, jobID);

                // The manager gets the request's channel and the CRC flag for sending the log, so
                // the encoded reply itself is void.
                migrationManager_.getJobLog(jobID, clientRequest.getChannel(), getCRCCheck(decoder));
                return encoder.encodeVoid();
            }

            default: {
                // Any request type not handled above is rejected, and the type is named in message
                // 408404.
                throw new FMEServerException(resBundle_.getMessage(408404, new Object[]{clientRequest.getRequestType()}));
            }
        }
    }

    private boolean getCRCCheck(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Only the exact string "true" turns CRC checking on: "TRUE", "yes" or an absent parameter
        // all give false.
        return "true".equals(decoder.getStringNullable("configurationFileCRCCheckingEnabled"));
    }

    private FMEConfigurationImportMode getImportMode(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // INSERT is both the default and the result for a bad value: "update" is upper-cased to
        // UPDATE, while "bogus" throws inside valueOf, is caught and leaves INSERT.
        FMEConfigurationImportMode mode = FMEConfigurationImportMode.INSERT;
        String importModeStr = decoder.getStringNullable("configurationImportMode");
        if (importModeStr != null) {
            try {
                mode =  FMEConfigurationImportMode.valueOf(importModeStr.toUpperCase());
            }
            catch(IllegalArgumentException e) {
                // Default to INSERT if we cannot parse it.
            }
        }
        return mode;
    }

    private FMEConfigurationImportMode getProjectImportMode(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Null marks "not given". A missing or unparseable project mode stays null and is then
        // replaced by getImportMode, which reads configurationImportMode on its own.
        FMEConfigurationImportMode mode = null;
        String importModeStr = decoder.getStringNullable("configurationProjectImportMode");
        if (importModeStr != null) {
            try {
                mode =  FMEConfigurationImportMode.valueOf(importModeStr.toUpperCase());
            }
            catch(IllegalArgumentException e) {
                // Fall back to the import mode if we cannot parse it.
            }
        }
        if (mode == null) {
            mode = getImportMode(decoder);
        }
        return mode;
    }

    private FMEConfigurationContentType getContentType(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Export and import default to SYSTEM, which is what turns on their super-user checks.
        return getContentTypeHelper(decoder, FMEConfigurationContentType.SYSTEM);
    }

    private FMEConfigurationContentType getContentTypeNullable(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // The job-listing request uses null as its default, meaning no content-type filter.
        return getContentTypeHelper(decoder, null);
    }

    /**
     * The string is upper-cased and matched against the enum names. A value that matches no name
     * is ignored and the given default is kept.
     */
    private FMEConfigurationContentType getContentTypeHelper(FMEServerMessageDecoder decoder, FMEConfigurationContentType defaultValue) throws FMEServerMessageDecoderException {
        FMEConfigurationContentType contentType = defaultValue;
        String mode = decoder.getStringNullable("configurationContentType");

        // Attempt to cast the parameter to a supported value.
        if (mode != null) {
            try {
                contentType = FMEConfigurationContentType.valueOf(mode.toUpperCase());
            }
            catch(IllegalArgumentException e) {}
        }
        return contentType;
    }

    private Map<String,String> getNotificationDirectives(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // This cast is unchecked, and the result is null when no directives were sent.
        return (Map<String,String>)decoder.getParamNullable("configurationNMDirectives");
    }

    private String getSharedResource(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // The shared resource and the path are read with the non-nullable decoder calls, unlike
        // the package name, which may be null.
        return decoder.getString("configurationSharedResource");
    }

    private IFMEPath getPath(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return (IFMEPath) decoder.getParam("configurationPath");
    }

    private IFMEConfigurationFilter getFilter(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return (IFMEConfigurationFilter) decoder.getParamNullable("configurationFilter");
    }

    private String getPackageName(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return decoder.getStringNullable("configurationFileName");
    }

    private boolean getRecordResourceLocation(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Both export and import read this with the non-optional getBoolean.
        return decoder.getBoolean("configurationRecordResourceLocation");
    }

    private boolean getPauseNotifications(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // For super users the default is true when the parameter is absent (see below). Non-super
        // users always get false, and a warning is logged if they asked for true.
        boolean pauseSet = false; // Default to not pausing notifications
        if(authorizationProvider_.isSuperUser(decoder.getIdentity())){
            pauseSet = decoder.getBooleanOptional("configurationPauseNotifications", true);
        } else {
            // The null check comes first, so getBoolean is called only when the parameter was
            // sent.
            if(decoder.getParamNullable("configurationPauseNotifications") != null && decoder.getBoolean("configurationPauseNotifications")){
                logger_.warn(408431, new Object[0]);
                pauseSet = false;
            }
        }
        return pauseSet;
    }

    private boolean getExcludeSensitiveInfo(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Both optional flags default to false when absent.
        return decoder.getBooleanOptional("configurationExcludeSensitiveInfo", false);
    }

    private boolean getDisableProjectItems(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return decoder.getBooleanOptional("configurationDisableProjectItems", false);
    }

    private boolean isProjectExport(IFMEConfigurationFilter filter) {
        if (filter == null) {
            return false;
        }
        // A filter counts as a project export only when it has a "project" entry whose filter
        // exists and has at least one child. A null filter, a missing entry or an empty child list
        // all give false.
        if (filter.contains("project")) {
            IFMEConfigurationFilter projectsFilter = filter.get("project");
            return projectsFilter != null && !projectsFilter.getChildren().isEmpty();
        }
        return false;
    }

    private void ensureSuperUser(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            // Message 408410 names the caller's identity id.
            throw new FMEServerAuthorizationException(resBundle_.getMessage(408410, new Object[]{decoder.getIdentity().getID()}));
        }
    }

    private void ensureNoRunningJobs() throws  FMEServerException {
        // A running migration job causes a CONFLICT error with message 408421.
        if (migrationManager_.hasRunningJob()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(408421, new Object[0]));
        }
    }

    private void ensureNoEncryptionChangeInProcess() throws FMEServerException {
        if (encryptionManager_.isEncryptionChangeInProgress()) {
            // An encryption change in progress also causes a CONFLICT error, with message 408443.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(408443, new Object[0]));
        }
    }

    private IFMEConfigurationMigrationJob ensureGetJobPermitted(FMEServerMessageDecoder decoder, long jobID) throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException {
        IFMEConfigurationMigrationJob job = migrationManager_.getJob(jobID);
        // A non-super user gets the same authorization error whether the job is missing or belongs
        // to someone else, so the reply does not show whether the id exists. Only super users get
        // NOT_FOUND for a missing job.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            if (job == null) {
                throw new FMEServerAuthorizationException(resBundle_.getMessage(408410, new Object[]{decoder.getIdentity().getID()}));
            }
            if (!job.getUserName().equals(decoder.getIdentity().getID())) {
                throw new FMEServerAuthorizationException(resBundle_.getMessage(408410, new Object[]{decoder.getIdentity().getID()}));
            }
        } else {
            if (job == null) {
               throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408409, new Object[]{Long.valueOf(jobID)}));
            }
        }
        return job;
    }

    private String getProjectNameOnExport(IFMEConfigurationFilter filter) {
        // Get all the project sub-entries
        if (isProjectExport(filter)) {
            IFMEConfigurationFilter project = filter.get("project");
            List<IFMEConfigurationFilter> projectChildren = project.getChildren();
            if (projectChildren.size() > 0) {
                // Only the first project is used.
                IFMEConfigurationFilter projectChild = project.getChildren().get(0);
                // The export is labelled with the first child's name; for a filter with projects A
                // and B the name is A's, and a system export gives "".
                return projectChild.getName();
            }
        }
        return "";
    }
}
