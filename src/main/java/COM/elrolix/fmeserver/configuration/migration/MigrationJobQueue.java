/*
 * Runs configuration export and import jobs on a background thread, after checking their
 * parameters on the caller's thread. Each call builds an anonymous MigrationJob whose executeTask
 * hands the work to MigrationJobHandler, submits a system event marked success or failure, and
 * rethrows any failure. The job's run and runJob then send a success or failure notification
 * through the shared notification client, using a message map that starts as the caller's
 * directives. Only the most recently started thread is kept in thread_, and onShutdown waits on
 * that one for up to two minutes.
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

public class MigrationJobQueue implements IFMEServerInternalConstants, IMigrationConstants {

   /**
    * Holds the last started job thread; each export or import call replaces it, so an earlier job
    * still running is no longer tracked here.
    */
   private Thread thread_ = null;

   /**
    * One notification client is created with the queue and used by every job's runJob.
    */
   private MigrationNotificationClient notificationClient_;

   private final MigrationJobHandler migrationJobHandler_;
   private final MessageLogger logger_;
   private final IFMEResourceBundle resBundle_;

   public MigrationJobQueue(MigrationJobHandler migrationJobHandler, MessageLogger logger,
                           IFMEResourceBundle resourceBundle) {
      this.migrationJobHandler_ = migrationJobHandler;
      this.logger_ = logger;
      resBundle_ = resourceBundle;
      notificationClient_ = new MigrationNotificationClient();
   }

   /**
    * Returns at once if no job was ever started or the last one has ended; otherwise logs a
    * warning and blocks the caller for at most 120000 ms. An interrupt ends the wait early and is
    * not rethrown.
    */
   void onShutdown() {
      if (thread_ != null && thread_.isAlive()) {
         logger_.warn(kResMigShutdownWaitingForJob, new Object[0]);
         // Give the running job up to two minutes to finish.
         try {
            thread_.join(120000l);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * Validation of the shared resource, path and filter runs synchronously, so bad input throws
    * FMEServerException to the caller before any thread exists. The export itself runs later on a
    * new thread, and this method returns without waiting for it. Import passes true as the last
    * validateAsyncParams argument where this passes false.
    */
   void exportConfiguration(final long jobId,
                           final FMEServerRequestCredential credentials,
                           final IMigrationConstants.FMEConfigurationContentType contentType,
                           final boolean recordResourceLocation,
                           final String sharedResource,
                           final IFMEPath path,
                           final String projectName,
                           final boolean excludeSensitiveInfo,
                           final boolean skipValidation,
                           final boolean skipMissingItems,
                           final IFMEConfigurationFilter filter,
                           Map<String, String> nmDirectives) throws FMEServerException {
      this.migrationJobHandler_.validateAsyncParams(sharedResource, path, false);
      this.migrationJobHandler_.validateFilter(filter);
      MigrationJob job =
         new MigrationJob(jobId, nmDirectives) {
            @Override
            public void executeTask() throws FMEServerException {
               // Only SYSTEM selects the backup message and event; any other content type is
               // reported as a project export.
               boolean isSystemMigration = contentType == IMigrationConstants.FMEConfigurationContentType.SYSTEM;
               String message;
               String event;
               if (isSystemMigration) {
                  message = resBundle_.getMessage(kResMigSystemBackup, new Object[0]);
                  event = "SYSTEMEVENT_SYSTEM_BACKUP";
               }
               else {
                  message = resBundle_.getMessage(kResMigProjectExport, new Object[0]);
                  event = "SYSTEMEVENT_PROJECT_EXPORT";
               }
               // msg_ is the directives map, so this action text ends up in the notification that
               // runJob sends after executeTask returns or throws.
               msg_.put("migration_action", message);

               try {
                  // Both success and failure events carry the requesting user's name taken from
                  // the credentials, along with the project name and the sensitive-info flag.
                  migrationJobHandler_.exportPackage(jobId, credentials, sharedResource, path, excludeSensitiveInfo,
                                                     skipValidation, skipMissingItems, filter);

                  Map<String, String> header =
                     FMENotificationManager.createMigrationExportMessage(isSystemMigration, jobId,
                                                                         IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.toString(),
                                                                         credentials.getIdentity().getUserName(),
                                                                         projectName,
                                                                         excludeSensitiveInfo
                                                                                   );
                  FMESystemEventClient.submitSystemEvent(event, header, "", logger_);

               }
               catch (Throwable e) {
                  // Every Throwable is recorded as a job failure and reported as a failure event
                  // before being rethrown. FMEServerException and RuntimeException then reach
                  // runJob's failure notification, while an Error passes on to run, where it is
                  // only logged.
                  migrationJobHandler_.handleFailure(jobId, e.getLocalizedMessage());
                  Map<String, String> header =
                     FMENotificationManager.createMigrationExportMessage(isSystemMigration, jobId,
                                                                         IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(),
                                                                         credentials.getIdentity().getUserName(),
                                                                         projectName,
                                                                         excludeSensitiveInfo);
                  FMESystemEventClient.submitSystemEvent(event, header, "", logger_);
                  throw e;
               }
            }

            @Override
            public Map<String, String> successMessage() {
               // Adds the destination only when asked, as the shared resource name and the path's
               // absolute path joined by a slash; it is put before the base method adds the
               // status.
               if (recordResourceLocation) {
                  msg_.put("migration_destination", sharedResource + "/" + path.getAbsolutePath());
               }
               return super.successMessage();
            }
         };
      // Every call gets its own new thread rather than a pooled one, and thread_ is overwritten
      // with it.
      thread_ = new Thread(job);
      thread_.start();
   }

   /**
    * Follows the same pattern as export, but only the shared resource and path are validated here;
    * there is no filter check.
    */
   void importConfiguration(final ImportConfiguration config) throws FMEServerException{
      this.migrationJobHandler_.validateAsyncParams(config.sharedResource(), config.path(),
                                                    true);
      MigrationJob job =
         new MigrationJob(config.jobId(), config.nmDirectives()) {
            @Override
            public void executeTask() throws FMEServerException {
               // Only UPDATE mode is reported as an overwrite in the event headers; any other mode
               // is reported as false.
               boolean isOverwrite = config.importMode() == IMigrationConstants.FMEConfigurationImportMode.UPDATE;
               boolean isSystemMigration = config.contentType() == IMigrationConstants.FMEConfigurationContentType.SYSTEM;
               String message;
               String event;
               if (isSystemMigration) {
                  message = resBundle_.getMessage(kResMigSystemRestore, new Object[0]);
                  event = "SYSTEMEVENT_SYSTEM_RESTORE";
               }
               else {
                  message = resBundle_.getMessage(kResMigProjectImport, new Object[0]);
                  event = "SYSTEMEVENT_PROJECT_IMPORT";
               }
               msg_.put("migration_action", message);
               // Stays empty unless a PROJECTS import gets past the import step, so a failure
               // event raised earlier reports an empty project name.
               String projectName = "";
               // This is created inside the try, so if it throws, handleImportFailure and the
               // failure event still run; cleanTempFolder is skipped as there is no request.
               MigrationImportRequest importRequest = null;
               try {
                  // The order matters: the request is created first, then the package file is
                  // found from the shared resource and path, extracted, and only then imported.
                  importRequest = migrationJobHandler_.createMigrationImportRequest(config);
                  File importFile = importRequest.getImportPackageFile(config.sharedResource(), config.path());
                  IFMEConfigurationPackage importPackage = importRequest.extractPackage(importFile);
                  migrationJobHandler_.importPackage(config, importRequest, importPackage);
                  if (config.contentType() == IMigrationConstants.FMEConfigurationContentType.PROJECTS) {
                     // An absent top-level project name is reported as an empty string.
                     projectName = importRequest.getTopLevelProjectName().orElse("");
                  }
                  Map<String, String> header =
                     FMENotificationManager.createMigrationImportMessage(isSystemMigration, config.jobId(),
                                                                         IFMEConfigurationConstants.MigrationJobStatus.SUCCESS.toString(),
                                                                         config.credentials().getIdentity().getUserName(),
                                                                         projectName,
                                                                         isOverwrite,
                                                                         config.pauseNotification(),
                                                                         config.disableProjectItems()
                                                                        );
                  FMESystemEventClient.submitSystemEvent(event, header, "", logger_);
               }
               catch (Throwable e) {
                  // Import failures go to handleImportFailure, whereas export failures use
                  // handleFailure.
                  migrationJobHandler_.handleImportFailure(config.jobId(), e.getLocalizedMessage());
                  Map<String, String> header =
                     FMENotificationManager.createMigrationImportMessage(isSystemMigration, config.jobId(),
                                                                         IFMEConfigurationConstants.MigrationJobStatus.FAILURE.toString(),
                                                                         config.credentials().getIdentity().getUserName(),
                                                                         projectName,
                                                                         isOverwrite,
                                                                         config.pauseNotification(),
                                                                         config.disableProjectItems());
                  FMESystemEventClient.submitSystemEvent(event, header, "", logger_);
                  throw e;
               }
               finally {
                  // Cleanup runs after both success and failure, after the failure event is sent
                  // but before the exception leaves executeTask.
                  if (importRequest != null) {
                     importRequest.cleanTempFolder();
                  }
               }
            }
         };
      thread_ = new Thread(job);
      thread_.start();
   }

   /**
    * This is a non-static inner class, so every job uses the enclosing queue's logger_ and
    * notificationClient_. A thread calls run, run calls runJob, and runJob calls the subclass's
    * executeTask and then sends exactly one notification.
    */
   abstract class MigrationJob implements Runnable {

      final long jobId_;
      /**
       * This is the caller's directives map itself, not a copy, so the id, status and error
       * entries written here also appear in the map the caller passed in.
       */
      final Map<String, String> msg_;

      MigrationJob(long jobId, Map<String, String> nmDirectives) {
         // A null map is replaced with an empty HashMap, so the puts below and in the message
         // methods have somewhere to go.
         if (nmDirectives == null) {
            nmDirectives = new HashMap<>();
         }
         this.jobId_ = jobId;
         this.msg_ = nmDirectives;
         // For example, job 42 stores "id" as "42".
         this.msg_.put("id", String.valueOf(jobId));
      }

      @Override
      public void run() {
         // This catches whatever runJob does not handle, such as errors from executeTask. These
         // are only logged, and no notification is sent for them.
         try {
            this.runJob();
         } catch (Throwable e) {
            logger_.error(kResMigErrorWhileRunningJob, new Object[] {this.jobId_, e.getLocalizedMessage()});
            logger_.logStackTrace(e);
         }
      }

      /**
       * Only FMEServerException, FMEServerAuthorizationException and RuntimeException count as a
       * job failure here: the failure is logged, a failure notification is sent, and the method
       * returns, so no success notification follows. A success notification is sent only when
       * executeTask returns normally. A failure to send either notification is only logged.
       */
      void runJob() {
         try {
            this.executeTask();
         } catch (FMEServerException | FMEServerAuthorizationException | RuntimeException e) {
            logger_.error(kResMigErrorWhileRunningJob, new Object[] { this.jobId_, e.getLocalizedMessage() });
            try {
               notificationClient_.notifyFailure(failureMessage(e));
            } catch (FMEServerException e1) {
               logger_.error(kResMigFailedToSendNotification, new Object[] { this.jobId_, e1.getLocalizedMessage() });
            }
            return;
         }

         try {
            notificationClient_.notifySuccess(successMessage());
         } catch (FMEServerException e) {
            logger_.error(kResMigFailedToSendNotification, new Object[] { this.jobId_, e.getLocalizedMessage() });
         }
      }

      abstract void executeTask() throws FMEServerException, FMEServerAuthorizationException;

      /**
       * This is protected so that the export job can add its destination entry first; it sets the
       * status and returns the same shared map.
       */
      protected Map<String, String> successMessage() {
         msg_.put("migration_status", "success");
         return msg_;
      }

      /**
       * Marks the shared map as a failure and stores the exception's localized message as the
       * error text.
       */
      Map<String, String> failureMessage(Exception e) {
         msg_.put("migration_status", "failure");
         msg_.put("migration_error", e.getLocalizedMessage());
         return msg_;
      }
   }
}
