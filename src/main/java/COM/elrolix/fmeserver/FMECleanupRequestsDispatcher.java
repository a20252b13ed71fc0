/*
 * Routes cleanup requests from clients to a cleanup manager, scheduler, worker and resource
 * checker that init builds, and keeps the task and resource-check schedules in line with the
 * stored cleanup config. init must succeed before executeRequest is called, because the request
 * branches use the objects that init assigns. Each branch declares its expected parameters on a
 * decoder, checks authorization, calls the manager and encodes the result for the client. Config
 * changes reschedule cleanup and resource checks through a callback passed to the manager.
 * On-demand cleanup and resource checks are queued on one background thread, and the request
 * returns without waiting for them.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FMECleanupRequestsDispatcher implements IFMEServerMessageConstants, IUtilityConstants,
    IFMEServerInternalConstants, IFMEInternalSecurityConstants, IFMESecurityConstants
{
    /**
     * Assigned in init and shared with the worker and resource checker; it stays null if init
     * fails before or during its construction.
     */
    private CleanupManager cuMgr_;

    /**
     * Runs the actual cleanup for CU_DOCLEANUP and is also handed to the resource checker;
     * assigned in init.
     */
    private CleanupWorker cleanupWorker_ = null;

    /**
     * Assigned in init from the manager, a notification client and the worker.
     */
    private CleanupResourceChecker resourceChecker_ = null;

    /**
     * Wraps the standby scheduler started in init; assigned before the try block, so it exists
     * even when building the manager throws.
     */
    private CleanupScheduler cuScheduler_;

    /**
     * Decides both ordinary permission checks and the internal super user check used by the
     * on-demand cleanup and resource check requests.
     */
    private final IFMEAuthorizationProvider authorizationProvider_;

    private final IFMEResourceBundle resBundle_;

    /**
     * Not final because it is only known in init; until then it is null.
     */
    private MessageLogger msgLogger_;

    /** Dedicated thread to execute clean up tasks and resource check on demand. */
    private final ExecutorService executor_ = Executors.newSingleThreadExecutor();

    /**
     * Only stores collaborators; nothing usable is built until init is called.
     */
    FMECleanupRequestsDispatcher(final IFMEAuthorizationProvider authorizationProvider,
                                 final IFMEResourceBundle resourceBundle)
    {
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
    }

    /**
     * Returns false and logs instead of throwing. The standby scheduler must be initialised (which
     * creates it) before the CleanupScheduler wraps it.
     */
    public boolean init(FMEServerDBConnectionPool db, Properties configProperties, MessageLogger messageLogger) {
        // Must be assigned before startScheduler, which passes msgLogger_ to the scheduler's init.
        msgLogger_ = messageLogger;
        FMEStandbyScheduler scheduler = new FMEStandbyScheduler();
        // A scheduler init exception is turned into false here, so both failure kinds end in the
        // same fatal log.
        boolean started = startScheduler(scheduler, configProperties, db);
        if (!started) {
            msgLogger_.fatal(kResSchedulerInitFailed);
            return false;
        }
        // Reached only when the standby scheduler started.
        cuScheduler_ = new CleanupScheduler(scheduler);
        try {
            cuMgr_ = new CleanupManager(db, messageLogger, resBundle_);
            cleanupWorker_ = new CleanupWorker(messageLogger, cuMgr_);
            CleanupNotificationClient notificationClient = new CleanupNotificationClient();
            resourceChecker_ = new CleanupResourceChecker(messageLogger, cuMgr_, notificationClient, cleanupWorker_);
            // Initial schedules come from the config the manager holds, so a stored config takes
            // effect at startup.
            IFMECleanupConfig cleanupConfig = cuMgr_.getCleanupConfig();
            cuScheduler_.updateResourceCheckerSchedule(cleanupConfig, msgLogger_);
            cuScheduler_.updateCleanupTaskSchedule(cleanupConfig, msgLogger_);
            return true;
        } catch (final FMEServerException e) {
            msgLogger_.logStackTrace(e);
            return false;
        }
    }

    /**
     * Converts an FMEServerException into false without logging it; init then logs the fatal
     * message instead.
     */
    private boolean startScheduler(final FMEStandbyScheduler scheduler, Properties configProperties,
                                   FMEServerDBConnectionPool db) {
        try {
            return scheduler.init(configProperties, msgLogger_, db.getDbParams());
        } catch (final FMEServerException exc) {
            // Ignore
            return false;
        }
    }

    /**
     * Tries the request types in turn and throws FMEServerException for any name that matches none
     * of them.
     */
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException,
        FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException
    {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        if (clientRequest.matchRequestType("CU_GETTASK")) {
            decoder.setParam("category", ParamType.STRING);
            decoder.setParam("name", ParamType.STRING);

            // The Cleanup security category is set before getRequestCredential is called for the
            // check below; every branch repeats this order.
            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                // throwAuthorizationException always throws, so an unauthorized caller never
                // reaches the manager call.
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String category = decoder.getString("category");
            String name = decoder.getString("name");

            // Encode the result to a format that can be returned to the client
            return encoder.encode(cuMgr_.getTask(category, name));
        }
        else if (clientRequest.matchRequestType("CU_TASKEXISTS")) {
            decoder.setParam("category", ParamType.STRING);
            decoder.setParam("name", ParamType.STRING);

            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            
            String category = decoder.getString("category");
            String name = decoder.getString("name");

            return encoder.encodeBoolean(cuMgr_.taskExists(category, name));
        }
        else if (clientRequest.matchRequestType("CU_GETTASKS")) {
            // Declared but optional: it is read with getStringNullable below, so a request without
            // it returns all tasks.
            decoder.setParam("type", ParamType.STRING);

            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            List<IFMECleanupTask> tasks = cuMgr_.getTasks();
            final String typeString = decoder.getStringNullable("type");
            if (typeString!= null) {
                // Enum valueOf matches the constant name exactly, including case, and throws
                // IllegalArgumentException for any other text.
                final IFMECleanupTask.Type type = IFMECleanupTask.Type.valueOf(typeString);
                // Filters the list returned by getTasks in place; for three tasks of which two
                // have the requested type, two are encoded.
                tasks.removeIf(it -> it.getType() != type);
            }

            // Encode the result to a format that can be returned to the client
            return encoder.encode(tasks);
        }
        else if (clientRequest.matchRequestType("CU_GETNUMTASKS")) {
            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            // Counts all tasks with no type filter, encoded as a long.
            return encoder.encodeLong(cuMgr_.getTasks().size());
        }
        else if (clientRequest.matchRequestType("CU_ADDTASK")) {
            decoder.setParam("cuTaskObject", ParamType.IFMECLEANUPTASK);

            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The decoder builds the task object from the request because the parameter was
            // declared as IFMECLEANUPTASK.
            IFMECleanupTask task = (IFMECleanupTask)decoder.getParam("cuTaskObject");
            cuMgr_.addTask(task);

            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("CU_UPDATETASK")) {
            decoder.setParam("cuTaskObject", ParamType.IFMECLEANUPTASK);

            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMECleanupTask task = (IFMECleanupTask)decoder.getParam("cuTaskObject");
            cuMgr_.updateTask(task);

            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("CU_REMOVETASK")) {
            decoder.setParam("category", ParamType.STRING);
            decoder.setParam("name", ParamType.STRING);

            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String category = decoder.getString("category");
            String name = decoder.getString("name");

            // The boolean from removeTask is passed back unchanged to the client.
            return encoder.encodeBoolean(cuMgr_.removeTask(category, name));
        }
        else if (clientRequest.matchRequestType("CU_GETCLEANUPCONFIG")) {
            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(cuMgr_.getCleanupConfig());
        }
        else if (clientRequest.matchRequestType("CU_UPDATECLEANUPCONFIG")) {
            decoder.setParam("cuConfigObject", ParamType.IFMECLEANUPCONFIG);

            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // The same config object is given to the manager and to the schedule updates, so both
            // see identical settings.
            final IFMECleanupConfig config = (IFMECleanupConfig)decoder.getParam("cuConfigObject");
            // When the callback runs is decided by updateCleanupConfig; it refreshes the task
            // schedule first, then the resource checker schedule.
            cuMgr_.updateCleanupConfig(config, () -> {
                cuScheduler_.updateCleanupTaskSchedule(config, msgLogger_);
                cuScheduler_.updateResourceCheckerSchedule(config, msgLogger_);
            });
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("CU_RESETCLEANUPCONFIG")) {
            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Reset stores the default config and reschedules from the same defaults, just as an
            // update does with a client config.
            cuMgr_.updateCleanupConfig(ICleanupConfigConstants.defaultCleanupConfig, () -> {
                cuScheduler_.updateCleanupTaskSchedule(ICleanupConfigConstants.defaultCleanupConfig, msgLogger_);
                cuScheduler_.updateResourceCheckerSchedule(ICleanupConfigConstants.defaultCleanupConfig, msgLogger_);
            });
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("CU_DOCLEANUP")) {
            decoder.setSecurityParam("category", "Cleanup");
            // Stricter than the isPermitted checks: only the internal super user identity may
            // trigger cleanup, yet the error message is still built from the request credential.
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Execute on a dedicated worker thread to avoid blocking the
            // receiving thread.
            executor_.submit(() -> {
                try {
                    // Runs on the single executor thread, so queued cleanups and resource checks
                    // run one at a time and never overlap; errors are only logged because the
                    // client has already been answered.
                    cleanupWorker_.doCleanup();
                } catch (FMEServerException e) {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            });

            // Returns as soon as the work is queued, before the cleanup has run.
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("CU_DORESOURCECHECK")) {
            decoder.setSecurityParam("category", "Cleanup");
            // Same internal super user rule as CU_DOCLEANUP.
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Execute on a dedicated worker thread to avoid blocking the
            // receiving thread.
            executor_.submit(() -> {
                try {
                    // Shares the executor thread with cleanup, so a resource check waits behind
                    // any queued cleanup.
                    resourceChecker_.doResourceCheck();
                } catch (FMEServerException e) {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            });

            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("CU_CONFIG_MIG_GET_RUNNING_JOB")) {
            // Uses the ordinary permission check, unlike the two on-demand requests above.
            decoder.setSecurityParam("category", "Cleanup");
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(cuMgr_.getRunningMigrationJobs());
        }
        else {
            // Unknown request type
            throw (new FMEServerException(resBundle_.getMessage(kResMPUnsupportedSharedResourceRequest)));
        }
    }

    /**
     * Always throws; the message detail names the first missing piece, checking credential, then
     * identity, then identity ID.
     */
    private void throwAuthorizationException(FMEServerRequestCredential credential) throws FMEServerAuthorizationException {
        if (credential == null) {
            throw new FMEServerAuthorizationException(
                    resBundle_.getMessage(kResUnauthorizedRequest, "null credential"));
        }
        if (credential.getIdentity() == null) {
            throw new FMEServerAuthorizationException(
                    resBundle_.getMessage(kResUnauthorizedRequest, "null credential identity"));
        }
        if (credential.getIdentity().getID() == null) {
            throw new FMEServerAuthorizationException(
                    resBundle_.getMessage(kResUnauthorizedRequest, "null credential identity id"));
        }
        // Reached only when credential, identity and ID are all present, so the message names the
        // denied identity's ID.
        throw new FMEServerAuthorizationException(
                resBundle_.getMessage(kResUnauthorizedRequest, credential.getIdentity().getID()));
    }

}
