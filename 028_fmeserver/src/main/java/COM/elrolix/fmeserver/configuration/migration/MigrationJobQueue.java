/*
 * Runs configuration export and import jobs on background threads and reports how they end.
 * exportConfiguration and importConfiguration validate their inputs on the caller's thread. They
 * then wrap the work in an anonymous MigrationJob, whose executeTask calls MigrationJobHandler,
 * records any failure with handleFailure and submits a success or failure system event. Each job's
 * run method calls runJob, which sends one success or failure notification through the shared
 * notification client, using a directives map the job fills in as it goes. onShutdown waits a
 * bounded time for the most recently started job thread.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationImportRequest;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the constant interfaces only; each job it starts shares the handler, logger, resource
 * bundle and notification client held below.
 */
public class MigrationJobQueue implements IFMEServerInternalConstants,
        IMigrationConstants {

    /**
     * Holds only the thread from the latest export or import call and is null until the first job
     * starts; a later call replaces the reference without affecting the earlier thread.
     */
    private Thread thread_;

    private final MigrationJobHandler migrationJobHandler_;

    private final MessageLogger logger_;

    private final IFMEResourceBundle resBundle_;

    /**
     * Notification Client used by this instance of the application server.
     */
    private MigrationNotificationClient notificationClient_;

    public MigrationJobQueue(MigrationJobHandler migrationJobHandler,
            MessageLogger logger, IFMEResourceBundle resourceBundle) {
        thread_ = null;
        migrationJobHandler_ = migrationJobHandler;
        logger_ = logger;
        resBundle_ = resourceBundle;

        // One notification client is created per queue and used by every job it runs, for both
        // success and failure notifications.
        notificationClient_ = new MigrationNotificationClient();
    }

    /**
     * If a migration job is currently running, wait up to 2 minutes for it
     * to finish.
     */
    void onShutdown() {
        // Nothing to wait for when no job was started or the latest one has ended; a thread still
        // running after the two-minute join is left running and the method simply returns.
        if (thread_ != null && thread_.isAlive()) {

            logger_.warn(408420);
            try {
                thread_.join(120000); // 2 min max
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the method returns without any further
                // action.
                return;
            }
        }
    }

    /**
     * Execute a task that will export migration package and notify the users.
     * Failure of the job is logged and reported through the notification
     * client; it is not thrown to the caller.
     * 
     * @throws FMEServerException
     *             - when the parameters or the filter are not valid.
     */
    void exportConfiguration(final long jobId,
            final FMEServerRequestCredential credentials,
            final FMEConfigurationContentType contentType,
            final boolean recordResourceLocation, final String sharedResource,
            final IFMEPath path, final String projectName,
            final boolean excludeSensitiveInfo,
            final IFMEConfigurationFilter filter,
            Map<String, String> notificationDirectives)
            throws FMEServerException {

        // Both checks run on the calling thread before any thread starts, so invalid parameters
        // reach the caller as an FMEServerException and no job, event or notification follows.
        migrationJobHandler_.validateAsyncParams(sharedResource, path, false);

        migrationJobHandler_
                .validateFilter(filter, credentials.getIdentity());

        // thread task
        MigrationJob task = new MigrationJob(jobId, notificationDirectives) {

            @Override
            public void executeTask() throws FMEServerException {
                // Only SYSTEM content counts as a system backup; every other content type takes
                // the project export message and event key.
                boolean isSystemMigration = contentType == FMEConfigurationContentType.SYSTEM;
                final String backupMsg, systemEventKey;
                if (isSystemMigration) {
                    backupMsg = resBundle_
                            .getMessage(408434);
                    systemEventKey = "SYSTEMEVENT_SYSTEM_BACKUP";
                } else {
                    backupMsg = resBundle_
                            .getMessage(408436);
                    systemEventKey = "SYSTEMEVENT_PROJECT_EXPORT";
                }
                // Written into the shared directives map, so the success and failure notifications
                // both carry the action text.
                msg_.put("migration_action", backupMsg);
                try {
                    migrationJobHandler_.exportPackage(jobId, credentials,
                            sharedResource, path, excludeSensitiveInfo, filter);
                    // The success event is built only after exportPackage returns, and it
                    // identifies the user by the credential identity's ID.
                    Map<String, String> systemEventMsg = FMENotificationManager
                            .createMigrationExportMessage(isSystemMigration,
                                    jobId,
                                    IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.toString(),
                                    credentials.getIdentity().getID(),
                                    projectName, excludeSensitiveInfo);
                    FMESystemEventClient.submitSystemEvent(systemEventKey,
                            systemEventMsg, "", logger_);
                } catch (Throwable e) {
                    // handleFailure gets the error message first; the failure event that follows
                    // has the same fields as the success event apart from the status.
                    migrationJobHandler_.handleFailure(jobId,
                            e.getLocalizedMessage());
                    Map<String, String> systemEventMsg = FMENotificationManager
                            .createMigrationExportMessage(isSystemMigration,
                                    jobId,
                                    IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(),
                                    credentials.getIdentity().getID(),
                                    projectName, excludeSensitiveInfo);
                    FMESystemEventClient.submitSystemEvent(systemEventKey,
                            systemEventMsg, "", logger_);
                    // Rethrown after the failure is recorded and the event is submitted, so that
                    // runJob also sends the failure notification. Errors rethrown here skip
                    // runJob's handlers and are only logged by run().
                    throw e;
                }
            }

            @Override
            public Map<String, String> successMessage() {
                // The destination is added only when requested and only on success, because runJob
                // calls successMessage after executeTask returns normally; with sharedResource "R"
                // and an absolute path "/out.zip" the value is "R//out.zip".
                if (recordResourceLocation)
                    msg_.put("migration_destination", sharedResource + "/"
                            + path.getAbsolutePath());
                return super.successMessage();
            }
        };

        // Each call starts its own thread and replaces thread_, so onShutdown waits only for the
        // newest job; the method returns as soon as the thread has started.
        thread_ = new Thread(task);
        thread_.start();
    }

    void importConfiguration(final long jobId,
            final FMEServerRequestCredential credentials,
            final FMEConfigurationContentType contentType,
            final FMEConfigurationImportMode importMode,
            final FMEConfigurationImportMode projectImportMode,
            final boolean pauseNotification, final String sharedResource,
            final IFMEPath path, final boolean disableProjectItems,
            Map<String, String> notificationDirectives)
            throws FMEServerException {
        // Validated on the caller's thread like the export, but no filter check runs for imports.
        migrationJobHandler_.validateAsyncParams(sharedResource, path, true);

        // thread task
        MigrationJob task = new MigrationJob(jobId, notificationDirectives) {

            @Override
            public void executeTask() throws FMEServerException {
                // Overwrite is true only in UPDATE mode, and the flag is passed to both the
                // success and failure events.
                boolean isOverwrite = importMode == FMEConfigurationImportMode.UPDATE;
                boolean isSystemMigration = contentType == FMEConfigurationContentType.SYSTEM;
                final String restoreMsg, systemEventKey;
                if (isSystemMigration) {
                    restoreMsg = resBundle_
                            .getMessage(408435);
                    systemEventKey = "SYSTEMEVENT_SYSTEM_RESTORE";
                } else {
                    restoreMsg = resBundle_
                            .getMessage(408437);
                    systemEventKey = "SYSTEMEVENT_PROJECT_IMPORT";
                }
                msg_.put("migration_action", restoreMsg);
                // Stays empty for system restores and when the job fails before the name is read,
                // so a failure event can carry an empty project name.
                String projectName = "";
                // Created inside the try, so a failure here is recorded and announced like any other.
                MigrationImportRequest importRequest = null;
                try {
                    importRequest = migrationJobHandler_
                        .createMigrationImportRequest(jobId, credentials,
                                importMode, projectImportMode,
                                pauseNotification, disableProjectItems);
                    File importFile = importRequest.getImportPackageFile(
                            sharedResource, path);
                    IFMEConfigurationPackage importPackage = importRequest
                            .extractPackage(importFile);
                    // Only project imports read a project name from the extracted package.
                    if (contentType == FMEConfigurationContentType.PROJECTS) {
                        projectName = importRequest
                                .getProjectName(importPackage);
                    }
                    // The import itself runs last; the earlier steps only build the request,
                    // locate the file and extract the package.
                    migrationJobHandler_.importPackage(jobId, path,
                            importRequest, importPackage);
                    Map<String, String> systemEventMsg = FMENotificationManager
                            .createMigrationImportMessage(isSystemMigration,
                                    jobId,
                                    IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.toString(),
                                    credentials.getIdentity().getID(),
                                    projectName, isOverwrite, pauseNotification,
                                    disableProjectItems);
                    FMESystemEventClient.submitSystemEvent(systemEventKey,
                            systemEventMsg, "", logger_);
                } catch (Throwable e) {
                    migrationJobHandler_.handleFailure(jobId,
                            e.getLocalizedMessage());
                    Map<String, String> systemEventMsg = FMENotificationManager
                            .createMigrationImportMessage(isSystemMigration,
                                    jobId,
                                    IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(),
                                    credentials.getIdentity().getID(),
                                    projectName, isOverwrite, pauseNotification,
                                    disableProjectItems);
                    FMESystemEventClient.submitSystemEvent(systemEventKey,
                            systemEventMsg, "", logger_);
                    // Rethrown so that runJob logs the error and sends the failure notification,
                    // as the export does.
                    throw e;
                } finally {
                    // Runs on success and failure alike; the null check covers
                    // createMigrationImportRequest throwing before any request exists.
                    if (importRequest != null)
                        importRequest.cleanTempFolder();
                }
            }
        };

        thread_ = new Thread(task);
        thread_.start();
    }

    /**
     * Migration Task.
     */
    abstract class MigrationJob implements Runnable {

        /** job id */
        final long jobId_;

        /** Notification directives that will be sent to the client */
        final Map<String, String> msg_;

        /**
         * Constructor for the Migration Task.
         */
        MigrationJob(long jobId, Map<String, String> notificationDirectives) {
            // A null map is replaced with an empty one; otherwise the caller's own map is kept and
            // filled in, not copied, so for jobId 42 that map gains "id" -> "42".
            if (notificationDirectives == null)
                notificationDirectives = new HashMap<String, String>();
            jobId_ = jobId;
            msg_ = notificationDirectives;
            msg_.put("id", String.valueOf(jobId));
        }

        /**
         * Run task and notify if need to. Any uncaught exception should be
         * logged. Exception will not be thrown to upper caller.
         */
        public void run() {
            // Catches whatever runJob lets escape, such as an Error rethrown by executeTask, so
            // that it is logged with its stack trace.
            try {
                runJob();
            } catch (Throwable e) {
                logger_.error(408422, jobId_, e.getLocalizedMessage());
                logger_.logStackTrace(e);
            }
        }

        /**
         * Each failure branch logs the error, sends one failure notification and returns, so
         * notifySuccess runs only when executeTask returns normally; a notification that itself
         * fails is only logged, under a separate message number.
         */
        void runJob() {
            try {
                executeTask();
            } catch (FMEServerException e) {
                logger_.error(408422, jobId_, e.getLocalizedMessage());
                try {
                    notificationClient_.notifyFailure(failureMessage(e));
                } catch (FMEServerException e1) {
                    logger_.error(408423, jobId_, e1.getLocalizedMessage());
                }
                return;
            } catch (FMEServerAuthorizationException e) {
                logger_.error(408422, jobId_, e.getLocalizedMessage());
                try {
                    notificationClient_.notifyFailure(failureMessage(e));
                } catch (FMEServerException e1) {
                    logger_.error(408423, jobId_, e1.getLocalizedMessage());
                }
                return;
            } catch (RuntimeException e) {
                // Only runtime exceptions also get their stack trace logged.
                logger_.error(408422, jobId_, e.getLocalizedMessage());
                logger_.logStackTrace(e);
                try {
                    notificationClient_.notifyFailure(failureMessage(e));
                } catch (FMEServerException e1) {
                    logger_.error(408423, jobId_, e1.getLocalizedMessage());
                }
                return;
            }
            try {
                notificationClient_.notifySuccess(successMessage());
            } catch (FMEServerException e) {
                logger_.error(408423, jobId_, e.getLocalizedMessage());
            }
        }

        /**
         * Retrieve the message that will be posted to the client on success.
         */
        protected Map<String, String> successMessage() {
            // Adds the status to the same map that already holds "id" and "migration_action", so
            // the notification carries all three keys.
            msg_.put("migration_status", "success");
            return msg_;
        }

        /**
         * Retrieve the message that will be posted to the client on failure.
         */
        Map<String, String> failureMessage(Exception e) {
            // The failure entries go into the same map as the earlier keys; migration_error holds
            // the exception's localized message, which may be null.
            msg_.put("migration_status", "failure");
            msg_.put("migration_error", e.getLocalizedMessage());
            return msg_;
        }

        /**
         * Logic to execute for this task. Errors should be thrown and not logged
         * at this point. Alerting FME-S users is not required as the
         * notification clients will ensure this.
         */
        abstract void executeTask() throws FMEServerException,
                FMEServerAuthorizationException;

    }

}
