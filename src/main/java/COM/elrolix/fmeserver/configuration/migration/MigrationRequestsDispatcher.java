/*
 * Routes configuration-migration client requests (export, import, preview, quick import, run of a
 * ready import, job listing, deletion and log download) by request type to a migration manager and
 * a job queue. The manager records jobs and their status, and the queue is handed the actual
 * export or import work. executeRequest registers the expected parameter types on one decoder.
 * Each case then reads values through small getter helpers, applies authorization and conflict
 * checks, inserts a job record, passes a configuration to the queue and encodes the job id. If the
 * hand-off throws, the job record is marked failed before the exception is rethrown.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEImport;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented constant interfaces supply the unqualified kMig... JSON keys and kRes... message
 * keys used throughout this class.
 */
public class MigrationRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants,
        IFMEServerInternalConstants, IMigrationConstants, IUtilityConstants {

    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger logger_;
    /**
     * Owns the job records: inserting export and import jobs, status updates, lookups, deletion
     * and log retrieval.
     */
    private final IMigrationManager migrationManager_;
    /**
     * Receives export and import work only after migrationManager_ has created the job row, so the
     * queue always gets a real job id.
     */
    private final MigrationJobQueue jobQueue_;
    private final IEncryptionManager encryptionManager_;

    public MigrationRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle,
            MessageLogger messageLogger, IMigrationManager migrationManager, MigrationJobQueue migrationJobQueue,
            IEncryptionManager encryptionManager) {
        // The base class gets the same bundle, and it is also kept in resBundle_ for the localized
        // messages built here.
        super(resourceBundle);
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        logger_ = messageLogger;
        migrationManager_ = migrationManager;
        jobQueue_ = migrationJobQueue;
        encryptionManager_ = encryptionManager;
    }

    /**
     * Forwards shutdown to the job queue, guarded so a dispatcher built without a queue can still
     * be shut down.
     */
    public void onShutdown() {
        if (jobQueue_ != null) {
            jobQueue_.onShutdown();
        }
    }

    @Override
    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException {

        // Decoder and encoder wrap the same request, and the decoder also supplies the caller
        // identity and credential used for every permission check.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Every parameter any case may read is registered here before the switch; cases needing
        // extra names such as migJobID register them just before reading.
        decoder.setParam("configurationFileCRCCheckingEnabled", ParamType.STRING);
        decoder.setParam("configurationFilter", ParamType.IFMECONFIGURATIONFILTER);
        decoder.setParam("configurationImportMode", ParamType.STRING);
        decoder.setParam("configurationProjectImportMode", ParamType.STRING);
        decoder.setParam("configurationPauseNotifications", ParamType.BOOLEAN);
        decoder.setParam("configurationSharedResource", ParamType.STRING);
        decoder.setParam("configurationPath", ParamType.IFMEPATH);
        decoder.setParam("configurationNMDirectives", ParamType.STRINGMAP);
        decoder.setParam("configurationFileName", ParamType.STRING);
        decoder.setParam("configurationRecordResourceLocation", ParamType.BOOLEAN);
        decoder.setParam("configurationContentType", ParamType.STRING);
        decoder.setParam("configurationExcludeSensitiveInfo", ParamType.BOOLEAN);
        decoder.setParam("configurationDisableProjectItems", ParamType.BOOLEAN);
        decoder.setParam("jobId", ParamType.LONG);
        decoder.setParam("skipValidation", ParamType.BOOLEAN);
        decoder.setParam("skipMissingItems", ParamType.BOOLEAN);
        decoder.setParam("userID", ParamType.STRING);

        // Any request type not listed falls to the default case, which throws a localized
        // unsupported-request error naming the type.
        switch (clientRequest.getRequestType()) {

        case "CONFIG_MIG_EXPORT_PACKAGE_ASYNC": {
            // The filter may be null; only a filter whose "project" entry has at least one child
            // counts as a project export, and anything else requires a superuser.
            IFMEConfigurationFilter filter = getFilter(decoder);
            if (!isProjectExport(filter)) {
                ensureSuperUser(decoder);
            }
            // Both conflict checks throw CONFLICT before any job row is inserted, so a rejected
            // request leaves no job record behind.
            ensureNoRunningJobs();
            ensureNoEncryptionChangeInProcess();

            Map<String, String> nmDirectives = getNotificationDirectives(decoder);
            String resourceName = getSharedResource(decoder);
            // When the internal superuser calls, this is the account named by userID; otherwise it
            // is the session identity itself.
            IFMEIdentity identity = getDelegatedIdentity(decoder);
            IFMEPath resourcePath = getPath(decoder);
            FMEConfigurationContentType contentType = getContentType(decoder);
            boolean recordResourceLocation = getRecordResourceLocation(decoder);
            boolean excludeSensitiveInfo = getExcludeSensitiveInfo(decoder);
            boolean skipValidation = getSkipValidation(decoder);
            boolean skipMissingItems = getSkipMissingItems(decoder);
            // The job row is inserted first because the queue call below needs its id; the path is
            // stored in absolute form.
            long jobId = migrationManager_.insertMigrationExportJob(contentType, filter, nmDirectives,
                    resourceName, resourcePath.getAbsolutePath(), recordResourceLocation, getPackageName(decoder),
                    identity.getId(), excludeSensitiveInfo, skipValidation, skipMissingItems);

            // Either the first project child's name or an empty string; it is used in the queue
            // call and in the failure notification.
            final String projectName = getProjectNameOnExport(filter);

            try {
                // The credential keeps the request's resource and action but carries the delegated
                // identity, so the work runs as that user.
                jobQueue_.exportConfiguration(jobId, getRequestCredential(decoder, identity), contentType,
                        recordResourceLocation, resourceName, resourcePath, projectName,
                        excludeSensitiveInfo, skipValidation, skipMissingItems, filter, nmDirectives);
            } catch (Throwable e) {
                // Marks the job FAILURE with the exception's message, so the stored record does
                // not stay pending after a failed hand-off.
                migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE, e.getLocalizedMessage());

                boolean isSystemMigration = contentType == FMEConfigurationContentType.SYSTEM;
                // The notification's user name comes from the session identity of the request, not
                // from the delegated identity.
                Map<String, String> header = FMENotificationManager.createMigrationExportMessage(isSystemMigration, jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(),
                        decoder.getIdentity().getUserName(), projectName, excludeSensitiveInfo);
                // SYSTEM content reports a system backup event; any other content type reports a
                // project export.
                String event = contentType == FMEConfigurationContentType.SYSTEM
                        ? "SYSTEMEVENT_SYSTEM_BACKUP" : "SYSTEMEVENT_PROJECT_EXPORT";
                FMESystemEventClient.submitSystemEvent(event, header, "", logger_);
                // Rethrowing the caught Throwable compiles because Java's precise rethrow limits
                // it to the checked exceptions the try block can throw.
                throw e; // route the exception back to the client
            }

            return encoder.encodeLong(jobId);
        }

        case "CONFIG_MIG_IMPORT_PACKAGE_ASYNC": {
            ensureNoRunningJobs();
            ensureNoEncryptionChangeInProcess();
            IFMEIdentity identity = getDelegatedIdentity(decoder);

            // The project import mode falls back to the general import mode when missing or
            // unrecognised, and the general mode defaults to INSERT.
            ImportConfigurationBuilder configBuilder =
                new ImportConfigurationBuilder()
                    .identity(identity)
                    .credentials(getRequestCredential(decoder, identity))
                    .contentType(getContentType(decoder))
                    .importModes(getImportMode(decoder), getProjectImportMode(decoder))
                    .packageLocation(getSharedResource(decoder), getPath(decoder))
                    .name(getPackageName(decoder))
                    .pauseNotification(getPauseNotifications(decoder))
                    .disableProjectItems(getDisableProjectItems(decoder))
                    .recordResourceLocation(getRecordResourceLocation(decoder))
                    .nmDirectives(getNotificationDirectives(decoder));

            // The builder is built twice: first without an id to create the job row, then with the
            // returned id for the queue. Reversing the order would leave the queued configuration
            // without a job id.
            long jobId = migrationManager_.insertMigrationImportJob(configBuilder.build());
            ImportConfiguration config = configBuilder.jobId(jobId).build();

            try {
                jobQueue_.importConfiguration(config);
            } catch (Throwable e) {
                // Marks the import job failed with the exception message before the failure event
                // is sent and the error is returned.
                migrationManager_.setImportFailed(jobId, e.getLocalizedMessage());

                // Only UPDATE counts as overwrite; the header passes an empty project name because
                // imports carry no filter to take one from.
                boolean isOverwrite = config.importMode() == FMEConfigurationImportMode.UPDATE;
                boolean isSystemMigration = config.contentType() == FMEConfigurationContentType.SYSTEM;
                Map<String, String> header = FMENotificationManager.createMigrationImportMessage(isSystemMigration, jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(),
                        decoder.getIdentity().getUserName(), "", isOverwrite, config.pauseNotification(), config.disableProjectItems());
                // SYSTEM content reports a restore event; any other content type reports a project
                // import.
                String event = isSystemMigration ? "SYSTEMEVENT_SYSTEM_RESTORE" : "SYSTEMEVENT_PROJECT_IMPORT";
                FMESystemEventClient.submitSystemEvent(event, header, "", logger_);
                throw e; // route the exception back to the client
            }

            return encoder.encodeLong(jobId);
        }

        // A preview is a dry run with both import modes forced to UPDATE. On failure only the job
        // is marked failed; no system event is submitted.
        case "CONFIG_MIG_GENERATE_PREVIEW_ASYNC": {
            ensureNoRunningJobs();
            ensureNoEncryptionChangeInProcess();
            IFMEIdentity identity = getDelegatedIdentity(decoder);

            ImportConfigurationBuilder configBuilder =
                new ImportConfigurationBuilder()
                    .credentials(getRequestCredential(decoder, identity))
                    .identity(identity)
                    .contentType(getContentType(decoder))
                    .importModes(FMEConfigurationImportMode.UPDATE, FMEConfigurationImportMode.UPDATE)
                    .packageLocation(getSharedResource(decoder), getPath(decoder), true)
                    .dryRun();

            long jobId = migrationManager_.insertMigrationImportJob(configBuilder.build());
            ImportConfiguration config = configBuilder.jobId(jobId).build();

            try {
                jobQueue_.importConfiguration(config);
            } catch (Throwable e) {
                migrationManager_.setImportFailed(jobId, e.getLocalizedMessage());
                throw e; // route the exception back to the client
            }

            return encoder.encodeLong(jobId);
        }

        // Quick import skips the running-job and encryption checks and never touches the queue: it
        // only inserts a job row built from the request and returns its id.
        case "CONFIG_MIG_CREATE_QUICK_IMPORT_ASYNC": {
            IFMEIdentity identity = getDelegatedIdentity(decoder);

            ImportConfigurationBuilder configBuilder =
                new ImportConfigurationBuilder()
                    .credentials(getRequestCredential(decoder, identity))
                    .identity(identity)
                    .contentType(getContentType(decoder))
                    .importModes(FMEConfigurationImportMode.UPDATE, FMEConfigurationImportMode.UPDATE)
                    .packageLocation(getSharedResource(decoder), getPath(decoder), true)
                    .quickImport();

            long jobId = migrationManager_.insertMigrationImportJob(configBuilder.build());

            return encoder.encodeLong(jobId);
        }

        // Rebuilds the preview of an existing import job, taking the package resource and path
        // from that job's stored record instead of from the request.
        case "CONFIG_MIG_REGENERATE_PREVIEW_ASYNC": {
            ensureNoRunningJobs();
            ensureNoEncryptionChangeInProcess();

            long jobId = (Long) decoder.getParam("jobId");
            IFMEIdentity identity = getDelegatedIdentity(decoder);
            FMEServerRequestCredential credentials = getRequestCredential(decoder, identity);
            IFMEImport previewedImport = migrationManager_.getImport(jobId);

            // The status is set before the hand-off; if the queue throws, setImportFailed below
            // replaces it with a failed state.
            migrationManager_.updateImportStatusById(jobId, ImportStatus.GENERATING_PREVIEW);

            // Content type is fixed to PROJECTS and the single-argument importModes form is used,
            // with UPDATE as the mode.
            ImportConfiguration config =
                new ImportConfigurationBuilder()
                    .jobId(jobId)
                    .identity(identity)
                    .credentials(credentials)
                    .contentType(FMEConfigurationContentType.PROJECTS)
                    .importModes(FMEConfigurationImportMode.UPDATE)
                    .packageLocation(previewedImport.getResource(), previewedImport.getPath(), true)
                    .dryRun().build();

            try {
                jobQueue_.importConfiguration(config);
            } catch (Throwable e) {
                migrationManager_.setImportFailed(jobId, e.getLocalizedMessage());
                throw e; // route the exception back to the client
            }

            return encoder.encodeLong(jobId);
        }

        // Runs a previously prepared import, reading its options from the JSON request stored with
        // the job rather than from the client message.
        case "CONFIG_MIG_RUN_READY_ASYNC": {
            ensureNoRunningJobs();
            ensureNoEncryptionChangeInProcess();

            long jobId = (Long) decoder.getParam("jobId");
            IFMEIdentity identity = getDelegatedIdentity(decoder);
            FMEServerRequestCredential credentials = getRequestCredential(decoder, identity);

            IFMEImport readyImport = migrationManager_.getImport(jobId);
            JSONObject request = readyImport.getRequest();

            UUID fallbackOwnerID = null;

            try {
                // optString with a null default returns null when the key is absent, so a missing
                // fallbackOwnerID leaves the field null.
                String idString = request.optString("fallbackOwnerID", null);
                if (idString != null) {
                    fallbackOwnerID = UUID.fromString(idString);
                }
            } catch (IllegalArgumentException | JSONException e) {
                // A malformed UUID string or JSON error becomes UNPROCESSABLE_REQUEST, so a bad
                // stored request fails before any status change.
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e);
            }

            // Null when the stored request has no selectedItems array, an empty list when the
            // array is present but empty.
            List<ItemId> itemIds = getSelectedItems(request);

            ImportConfigurationBuilder configBuilder =
                new ImportConfigurationBuilder()
                    .jobId(jobId)
                    .credentials(credentials)
                    .identity(identity)
                    .contentType(FMEConfigurationContentType.PROJECTS)
                    .importModes(FMEConfigurationImportMode.valueOf(request.getString(kMigImportMode)))
                    .packageLocation(readyImport.getResource(), readyImport.getPath(), true)
                    .runReady()
                    .fallbackOwnerID(fallbackOwnerID)
                    .pauseNotification(getPauseNotifications(request, identity))
                    .disableProjectItems(request.getBoolean(kMigDisableProjectItems))
                    .selectedItems(itemIds);


            // Topic routing is added only when a notification object exists and its type is
            // exactly "TOPIC"; a missing topic name arrives as an empty string from optString.
            JSONObject notificationSettings = request.optJSONObject("notification");
            if (notificationSettings != null && notificationSettings.getString("type").equals("TOPIC")) {
                configBuilder = configBuilder.notificationTopics(
                    notificationSettings.optString("successTopic"),
                    notificationSettings.optString("failureTopic"));
            }

            // IMPORTING is recorded before the hand-off, and a failing hand-off overwrites it
            // through setImportFailed.
            migrationManager_.updateImportStatusById(jobId, ImportStatus.IMPORTING);

            try {
                jobQueue_.importConfiguration(configBuilder.build());
            } catch (Throwable e) {
                migrationManager_.setImportFailed(jobId, e.getLocalizedMessage());
                throw e; // route the exception back to the client
            }

            return encoder.encodeLong(jobId);
        }

        // Superusers see every running job; anyone else gets only the jobs whose user name equals
        // their session user name.
        case "CONFIG_MIG_GET_RUNNING_JOBS": {
            List<IFMEConfigurationMigrationJob> runningJobs = migrationManager_.getRunningJobs();
            if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                String sessionUserName = decoder.getIdentity().getUserName();
                List<IFMEConfigurationMigrationJob> ownJobs = new ArrayList<>();
                for (IFMEConfigurationMigrationJob job : runningJobs) {
                    if (sessionUserName.equals(job.getUserName())) {
                        ownJobs.add(job);
                    }
                }
                runningJobs = ownJobs;
            }
            return encoder.encode(runningJobs);
        }

        // Non-superusers may name only themselves; for a superuser, for example, content type
        // PROJECTS with no user name selects getJobs(contentType) across all users.
        case "CONFIG_MIG_GET_JOBS": {
            decoder.setParam("configurationUserName", ParamType.STRING);
            decoder.setParam("configurationContentType", ParamType.STRING);
            String userName = decoder.getStringNullable("configurationUserName");
            FMEConfigurationContentType contentType = getContentTypeNullable(decoder);

            if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
                String sessionUserName = decoder.getIdentity().getUserName();

                // A null user name means "my own jobs", so only an explicit different name is
                // refused.
                if (userName != null && !userName.equals(sessionUserName)) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                if (contentType != null) {
                    return encoder.encode(migrationManager_.getJobs(sessionUserName, contentType));
                } else {
                    return encoder.encode(migrationManager_.getJobs(sessionUserName));
                }
            } else {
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
        }

        // ensureGetJobPermitted both loads the job and checks the caller may see it, so its return
        // value is encoded directly.
        case "CONFIG_MIG_GET_JOB_BY_ID": {
            decoder.setParam("migJobID", ParamType.LONG);
            Long jobID = (Long) decoder.getParam("migJobID");
            IFMEConfigurationMigrationJob job = ensureGetJobPermitted(decoder, jobID);
            return encoder.encode(job);
        }

        // The parameter is registered before the superuser check, and deletion is left entirely to
        // the manager's handling of completed jobs.
        case "CONFIG_MIG_DELETE_COMPLETED_JOB_BY_ID": {
            decoder.setParam("migJobID", ParamType.LONG);
            ensureSuperUser(decoder);
            Long jobID = (Long) decoder.getParam("migJobID");
            migrationManager_.deleteCompletedJobById(jobID);
            return encoder.encodeVoid();
        }

        case "CONFIG_MIG_DELETE_COMPLETED_JOBS": {
            decoder.setParam("migJobIDs", ParamType.LONGLIST);
            ensureSuperUser(decoder);
            @SuppressWarnings("unchecked")
            List<Long> jobIDs = (List<Long>) decoder.getParam("migJobIDs");
            migrationManager_.deleteCompletedJobs(jobIDs);
            return encoder.encodeVoid();
        }

        // The manager writes the log to the request's channel itself, so the encoded response is
        // void; CRC checking is on only when the parameter is the exact string "true".
        case "CONFIG_MIG_GET_JOB_LOG_FILE_BY_ID": {
            decoder.setParam("migJobID", ParamType.LONG);
            Long jobID = (Long) decoder.getParam("migJobID");
            ensureGetJobPermitted(decoder, jobID);
            migrationManager_.getJobLog(jobID, clientRequest.getChannel(), getCRCCheck(decoder));
            return encoder.encodeVoid();
        }

        default: {
            throw new FMEServerException(
                    resBundle_.getMessage(kResMigManagerUnsupportedRequest, new Object[]{clientRequest.getRequestType()}));
        }
        }
    }

    /**
     * Converts the stored selectedItems array into typed ids, returning null when the key is
     * absent. An unknown type such as {"type":"X","id":"1"} raises the item-type message. Other
     * JSON faults, such as a missing id or a non-object entry, reach the outer catch because
     * JSONException is not an IllegalArgumentException. Both errors are UNPROCESSABLE_REQUEST.
     */
    private List<ItemId> getSelectedItems(JSONObject request) throws FMEServerException {
        try {
            JSONArray selectedItems = request.optJSONArray("selectedItems");

            if (selectedItems == null) {
                return null;
            }

            List<ItemId> itemIds = new ArrayList<>();

            for (int i = 0; i < selectedItems.length(); i++) {
                JSONObject item = selectedItems.getJSONObject(i);
                String typeString = item.getString("type");
                try {
                    ImportItemType type = ImportItemType.valueOf(typeString);
                    itemIds.add(new ItemId(type, item.getString("id")));
                } catch (IllegalArgumentException e) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                            resBundle_.getMessage(kResMigItemTypeInvalid, new Object[]{typeString}));
                }
            }

            return itemIds;
        } catch (JSONException e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(kResMigImportRequestInvalid, new Object[]{e.getLocalizedMessage()}));
        }
    }

    /**
     * The request's credential with its resources and actions, carried by the given identity.
     */
    private static FMEServerRequestCredential getRequestCredential(FMEServerMessageDecoder decoder, IFMEIdentity identity)
            throws FMEServerMessageDecoderException {
        FMEServerRequestCredential credential = decoder.getRequestCredential();
        // Only the identity is swapped; resource and action come from the original request
        // credential.
        return new FMEServerRequestCredential(identity, credential.getResource(), credential.getAction());
    }

    private IFMEIdentity getDelegatedIdentity(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException, FMEServerException {
        IFMEIdentity identity = decoder.getIdentity();

        // the internal super user acts on behalf of the user given in the request
        if (authorizationProvider_.isInternalSuperUser(identity)) {
            // The userID parameter must parse as a UUID; UUID.fromString throws
            // IllegalArgumentException on a malformed string.
            UUID userID = UUID.fromString((String) decoder.getParam("userID"));
            IFMEUserAccount userAccount = authorizationProvider_.getUserAccount(userID);
            identity = new FMEIdentity(userID, userAccount.getUserName(), userAccount.getAssignedUserRoles(), true);
        }

        return identity;
    }

    private boolean getCRCCheck(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        // Comparing with the literal first means a null parameter simply yields false, and "TRUE"
        // also yields false.
        return "true".equals(decoder.getStringNullable("configurationFileCRCCheckingEnabled"));
    }

    /**
     * Case-insensitive: "update" gives UPDATE, while a missing or unrecognised value such as
     * "bogus" silently gives INSERT.
     */
    private FMEConfigurationImportMode getImportMode(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException {
        FMEConfigurationImportMode mode = FMEConfigurationImportMode.INSERT;
        String importModeStr = decoder.getStringNullable("configurationImportMode");
        if (importModeStr != null) {
            try {
                mode = FMEConfigurationImportMode.valueOf(importModeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                // ignore exception, use default value
            }
        }
        return mode;
    }

    /**
     * Falls back to the general import mode, so with no project mode and configurationImportMode
     * "update" the result is UPDATE.
     */
    private FMEConfigurationImportMode getProjectImportMode(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException {
        FMEConfigurationImportMode mode = null;
        String importModeStr = decoder.getStringNullable("configurationProjectImportMode");
        if (importModeStr != null) {
            try {
                mode = FMEConfigurationImportMode.valueOf(importModeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                // ignore exception, use default value
            }
        }
        if (mode == null) {
            mode = getImportMode(decoder);
        }
        return mode;
    }

    /**
     * Defaults to SYSTEM when the content type is missing or unrecognised.
     */
    private FMEConfigurationContentType getContentType(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException {
        return getContentTypeHelper(decoder, FMEConfigurationContentType.SYSTEM);
    }

    /**
     * Returns null when missing or unrecognised, which CONFIG_MIG_GET_JOBS treats as "any content
     * type".
     */
    private FMEConfigurationContentType getContentTypeNullable(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException {
        return getContentTypeHelper(decoder, null);
    }

    private FMEConfigurationContentType getContentTypeHelper(FMEServerMessageDecoder decoder,
                                                             FMEConfigurationContentType defaultValue)
            throws FMEServerMessageDecoderException {
        FMEConfigurationContentType contentType = defaultValue;
        String contentTypeStr = decoder.getStringNullable("configurationContentType");
        if (contentTypeStr != null) {
            try {
                // Uppercasing lets "projects" match PROJECTS; an unknown name keeps the caller's
                // default.
                contentType = FMEConfigurationContentType.valueOf(contentTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                // ignore exception, use default value
            }
        }
        return contentType;
    }

    private Map<String, String> getNotificationDirectives(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException {
        // May be null when the request carries no directives; callers pass it on unchanged.
        @SuppressWarnings("unchecked")
        Map<String, String> directives = (Map<String, String>) decoder.getParamNullable("configurationNMDirectives");
        return directives;
    }

    private String getSharedResource(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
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
        return decoder.getBoolean("configurationRecordResourceLocation");
    }

    /**
     * Superusers default to pausing when the flag is absent; for everyone else the result is
     * always false, and a warning is logged only when they explicitly asked for true.
     */
    private boolean getPauseNotifications(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        if (authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            return decoder.getBooleanOptional("configurationPauseNotifications", true);
        } else {
            if ((decoder.getParamNullable("configurationPauseNotifications") != null)
                    && decoder.getBoolean("configurationPauseNotifications")) {
                logger_.warn(kResMigUserNotAllowedPauseNotifications, new Object[0]);
            }
            return false;
        }
    }

    /**
     * Same rule for a stored JSON request; org.json's getBoolean throws JSONException when the key
     * is missing or not a boolean.
     */
    private boolean getPauseNotifications(JSONObject importRequest, IFMEIdentity identity) {
        if (authorizationProvider_.isSuperUser(identity)) {
            return importRequest.getBoolean(kMigPauseNotification);
        } else {
            if (importRequest.getBoolean(kMigPauseNotification)) {
                logger_.warn(kResMigUserNotAllowedPauseNotifications, new Object[0]);
            }
            return false;
        }
    }

    /**
     * Absent flags default to false.
     */
    private boolean getExcludeSensitiveInfo(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return decoder.getBooleanOptional("configurationExcludeSensitiveInfo", false);
    }

    private boolean getDisableProjectItems(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return decoder.getBooleanOptional("configurationDisableProjectItems", false);
    }

    private boolean getSkipValidation(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return decoder.getBooleanOptional("skipValidation", false);
    }

    private boolean getSkipMissingItems(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        return decoder.getBooleanOptional("skipMissingItems", false);
    }

    /**
     * True only when the filter has a "project" entry with at least one child; a null filter or an
     * empty project list counts as a system-level export.
     */
    private boolean isProjectExport(IFMEConfigurationFilter filter) {
        if (filter == null) {
            return false;
        } else if (filter.contains("project")) {
            IFMEConfigurationFilter projectsFilter = filter.get("project");

            return (projectsFilter != null && !projectsFilter.getChildren().isEmpty());
        } else {
            return false;
        }
    }

    private void ensureSuperUser(FMEServerMessageDecoder decoder)
            throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        // Used wherever only a superuser may act; the error message names the caller's user name.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            throw new FMEServerAuthorizationException(
                    resBundle_.getMessage(kResMigErrorNotSuperuser, new Object[]{decoder.getIdentity().getUserName()}));
        }
    }

    private void ensureNoRunningJobs() throws FMEServerException {
        // Allows only one migration job at a time across all users; the check is made before a new
        // job is created.
        if (migrationManager_.hasRunningJob()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResMigJobAlreadyRunning, new Object[0]));
        }
    }

    private void ensureNoEncryptionChangeInProcess() throws FMEServerException {
        // A migration is refused while the encryption key is being changed, with the same CONFLICT
        // type as a running job.
        if (encryptionManager_.isEncryptionChangeInProgress()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResMigEncKeyChangeAlreadyRunning, new Object[0]));
        }
    }

    /**
     * For non-superusers, a missing job and another user's job produce the same not-superuser
     * authorization error; only superusers get NOT_FOUND for an unknown id.
     */
    private IFMEConfigurationMigrationJob ensureGetJobPermitted(FMEServerMessageDecoder decoder, long jobID)
            throws FMEServerMessageDecoderException, FMEServerException, FMEServerAuthorizationException {
        IFMEConfigurationMigrationJob job = migrationManager_.getJob(jobID);

        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            if (job == null) {
                throw new FMEServerAuthorizationException(
                        resBundle_.getMessage(kResMigErrorNotSuperuser, new Object[]{decoder.getIdentity().getUserName()}));
            }
            if (!job.getUserName().equals(decoder.getIdentity().getUserName())) {
                throw new FMEServerAuthorizationException(
                        resBundle_.getMessage(kResMigErrorNotSuperuser, new Object[]{decoder.getIdentity().getUserName()}));
            }
        } else {
            if (job == null) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(kResMigJobNotExist, new Object[]{jobID}));
            }
        }

        return job;
    }

    /**
     * Uses the same test as the superuser check, then returns the first project child's name, for
     * example "p1" for a filter whose project entry lists p1 and p2; otherwise "".
     */
    private String getProjectNameOnExport(IFMEConfigurationFilter filter) {
        if (isProjectExport(filter)) {
            IFMEConfigurationFilter project = filter.get("project");
            List<IFMEConfigurationFilter> projectChildren = project.getChildren();
            if (projectChildren.size() > 0) {
                IFMEConfigurationFilter projectChild = project.getChildren().get(0);
                return projectChild.getName();
            }
        }
        return "";
    }
}
