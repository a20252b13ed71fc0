/*
 * Turns cleanup client requests into calls on a cleanup manager and keeps cleanup scheduling in
 * step with the stored configuration. init must run before executeRequest. init starts a standby
 * scheduler and builds one CleanupManager for request handling. It builds a second CleanupManager,
 * on a separate database access, which the cleanup worker and the resource checker share, and then
 * sets both schedules from the stored configuration. executeRequest tests the request type against
 * each known name in turn, authorizes the request, calls the manager and encodes the result. The
 * two manual-run requests are queued on one background thread instead of being run inline.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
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

public class FMECleanupRequestsDispatcher implements
        IFMEServerMessageConstants,
        IUtilityConstants,
        IFMEServerInternalConstants,
        IFMEInternalSecurityConstants,
        IFMESecurityConstants {

    /**
     * Manager used by the request-handling path. It is set by init and is null before then, so
     * executeRequest needs init to have succeeded.
     */
    private CleanupManager cuMgr_;

    /**
     * Set only once init gets past creating the second manager, and stays null if init fails
     * earlier.
     */
    private CleanupWorker cleanupWorker_ = null;

    /**
     * Set in the same step as cleanupWorker_, with the same manager, and likewise null if init
     * fails before it.
     */
    private CleanupResourceChecker resourceChecker_ = null;

    private CleanupScheduler cuScheduler_;

    private final IFMEAuthorizationProvider authorizationProvider_;

    private final IFMEResourceBundle resBundle_;

    private MessageLogger msgLogger_;

    /**
     * Has a single worker thread, so the manual cleanup and resource-check runs that
     * executeRequest queues run one at a time, in submission order, and never overlap each other.
     * executeRequest returns before they finish.
     */
    private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
            
    FMECleanupRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle) {
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
    }

    public boolean init(FMEServerDBAccess db, Properties configProperties, MessageLogger messageLogger) {
        msgLogger_ = messageLogger;

        // Read standby file properties, and then start scheduler
        FMEStandbyScheduler scheduler = new FMEStandbyScheduler();
        // The && short-circuits, so startScheduler runs only if scheduler.init succeeded. Either
        // failure returns false before cuScheduler_ is assigned.
        boolean started = scheduler.init(configProperties, msgLogger_, db.getDbParams()) && startScheduler(scheduler);
        if (!started) {
            msgLogger_.fatal(406433, new Object[0]);
            return false;
        }

        cuScheduler_ = new CleanupScheduler(scheduler);

        try {
            // This CleanupManager instance is for our MessageHandler and Scheduler thread(s)
            cuMgr_ = createAndInitCleanupManager(db, configProperties, messageLogger);

            // Create objects for Cleanup Worker thread and resource checker thread
            // These objects must have their own database connections.
            FMEServerDBAccess threadDBAccess = FMEServerDBAccess.createNewDBAccess(configProperties, msgLogger_);
            // The worker and the resource checker both receive this same manager, so their work
            // goes through the second database access rather than through cuMgr_'s.
            CleanupManager cleanupThreadCleanupManager = createAndInitCleanupManager(threadDBAccess, configProperties, messageLogger);
            cleanupWorker_ = new CleanupWorker(messageLogger, cleanupThreadCleanupManager);
            CleanupNotificationClient notificationClient = new CleanupNotificationClient();
            // The checker is handed the worker as well as the shared manager and a notification
            // client.
            resourceChecker_ = new CleanupResourceChecker(messageLogger, cleanupThreadCleanupManager, notificationClient, cleanupWorker_);

            // Both schedules are set from the configuration already stored, as read through
            // cuMgr_.
            IFMECleanupConfig cleanupConfig = cuMgr_.getCleanupConfig();

            cuScheduler_.updateResourceCheckerSchedule(cleanupConfig, msgLogger_);

            cuScheduler_.updateCleanupTaskSchedule(cleanupConfig, msgLogger_);

            return true;
        } catch (FMEServerException e) {
            // A failure after the scheduler started returns false, and fields assigned before the
            // failure keep their values.
            msgLogger_.logStackTrace(e);
            return false;
        }
    }

    /**
     * Builds a manager on the given database access and turns a false result from its init into an
     * FMEServerException, so init handles both kinds of setup failure in one catch.
     */
    private CleanupManager createAndInitCleanupManager(FMEServerDBAccess dbAccess, Properties configProperties, MessageLogger messageLogger) throws FMEServerException {
        CleanupManager cleanupManager = new CleanupManager(dbAccess, messageLogger, resBundle_);
        if (!cleanupManager.init(configProperties)) {
            throw new FMEServerException(messageLogger.getMessageResourceString(408827));
        }
        return cleanupManager;
    }

    /**
     * Reduces a start failure to false and discards the exception. init logs a fatal message in
     * its place.
     */
    private static boolean startScheduler(FMEStandbyScheduler scheduler) {
        try {
            scheduler.start();
            return true;
        } catch (FMEServerException ignored) {
        }
        return false;
    }

    /**
     * Dispatches one request by exact type name. Each branch first declares on the decoder the
     * parameters it reads and marks the security category, then checks permission before reading
     * any values. throwAuthorizationException always throws, so no branch continues after a failed
     * check. The encoded payload is returned as a string, and an unrecognized type ends in an
     * FMEServerException.
     */
    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        if (clientRequest.matchRequestType("CU_GETTASK")) {
            decoder.setParam("category", ParamType.STRING);
            decoder.setParam("name", ParamType.STRING);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Retrieve the requested task
            String category = decoder.getString("category");
            String name = decoder.getString("name");
            return encoder.encode(cuMgr_.getTask(category, name));
        }

        if (clientRequest.matchRequestType("CU_TASKEXISTS")) {
            decoder.setParam("category", ParamType.STRING);
            decoder.setParam("name", ParamType.STRING);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Check if this task exists in the database
            String category = decoder.getString("category");
            String name = decoder.getString("name");
            return encoder.encodeBoolean(cuMgr_.taskExists(category, name));
        }

        if (clientRequest.matchRequestType("CU_GETTASKS")) {
            decoder.setParam("type", ParamType.STRING);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Retrieve all the cleanup tasks
            List<IFMECleanupTask> tasks = cuMgr_.getTasks();

            // See if we were given a task type for filtering
            String typeString = decoder.getStringNullable("type");

            // A null type means no filter. Otherwise valueOf needs the exact constant name and
            // throws IllegalArgumentException for anything else. removeIf then drops every task of
            // another type, so the list that getTasks returns must be modifiable.
            if (typeString != null) {
                final IFMECleanupTask.Type type = IFMECleanupTask.Type.valueOf(typeString);
                tasks.removeIf( it -> it.getType() != type);
            }
            return encoder.encode(tasks);
        }

        if (clientRequest.matchRequestType("CU_ADDTASK")) {
            decoder.setParam("cuTaskObject", ParamType.IFMECLEANUPTASK);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMECleanupTask task = (IFMECleanupTask) decoder.getParam("cuTaskObject");

            cuMgr_.addTask(task);

            return encoder.encodeVoid();
        }

        if (clientRequest.matchRequestType("CU_UPDATETASK")) {
            decoder.setParam("cuTaskObject", ParamType.IFMECLEANUPTASK);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMECleanupTask task = (IFMECleanupTask) decoder.getParam("cuTaskObject");

            cuMgr_.updateTask(task);

            return encoder.encodeVoid();
        }

        if (clientRequest.matchRequestType("CU_REMOVETASK")) {
            decoder.setParam("category", ParamType.STRING);
            decoder.setParam("name", ParamType.STRING);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Remove the requested task
            String category = decoder.getString("category");
            String name = decoder.getString("name");
            return encoder.encodeBoolean(cuMgr_.removeTask(category, name));
        }

        if (clientRequest.matchRequestType("CU_GETCLEANUPCONFIG")) {
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            return encoder.encode(cuMgr_.getCleanupConfig());
        }

        if (clientRequest.matchRequestType("CU_UPDATECLEANUPCONFIG")) {
            decoder.setParam("cuConfigObject", ParamType.IFMECLEANUPCONFIG);
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            IFMECleanupConfig config = (IFMECleanupConfig) decoder.getParam("cuConfigObject");
            // The scheduling changes are passed as a callback rather than made here, so
            // updateCleanupConfig decides whether and when both schedules are recomputed. The
            // lambda captures the decoded config, so the schedules follow the same object that is
            // stored.
            cuMgr_.updateCleanupConfig(config, () -> {
                cuScheduler_.updateCleanupTaskSchedule(config, msgLogger_);
                cuScheduler_.updateResourceCheckerSchedule(config, msgLogger_);
            });

            return encoder.encodeVoid();
        }


        if (clientRequest.matchRequestType("CU_RESETCLEANUPCONFIG")) {
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Works like an update, using the built-in default configuration both as the stored
            // value and as the value the schedules are recomputed from.
            cuMgr_.updateCleanupConfig(ICleanupConfigConstants.defaultCleanupConfig, () -> {
                cuScheduler_.updateCleanupTaskSchedule(ICleanupConfigConstants.defaultCleanupConfig, msgLogger_);
                cuScheduler_.updateResourceCheckerSchedule(ICleanupConfigConstants.defaultCleanupConfig, msgLogger_);
            });

            return encoder.encodeVoid();
        }

        if (clientRequest.matchRequestType("CU_DOCLEANUP")) {
            decoder.setSecurityParam("category", "Cleanup");

            // Manual runs only check that the caller's identity is the internal super user. They
            // skip the isPermitted test that every other request type uses.
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Queued rather than run inline, so the reply goes back as soon as the job is
            // submitted. A failure inside doCleanup is only logged and is never returned to the
            // client.
            executor_.submit( () -> {
                try {
                    cleanupWorker_.doCleanup();
                } catch (FMEServerException e) {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            });

            return encoder.encodeVoid();
        }

        if (clientRequest.matchRequestType("CU_DORESOURCECHECK")) {
            decoder.setSecurityParam("category", "Cleanup");

            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // Shares the executor with CU_DOCLEANUP, so a resource check waits behind any cleanup
            // already queued and never runs at the same time as one.
            executor_.submit( () -> {
                try {
                    resourceChecker_.doResourceCheck();
                } catch (FMEServerException e) {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            });

            return encoder.encodeVoid();
        }

        // Reached only when the request type matches none of the branches above.
        throw new FMEServerException(resBundle_.getMessage(408601, new Object[0]));
    }

    /**
     * Never returns normally. It uses the most specific message token that applies. For a
     * credential whose identity has a null ID, the message is built with "null credential identity
     * id". When the credential, identity and ID are all present, the identity ID itself becomes
     * the token.
     */
    private void throwAuthorizationException(FMEServerRequestCredential credential) throws FMEServerAuthorizationException {
        if (credential == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[]{"null credential"}));
        }
        if (credential.getIdentity() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[]{"null credential identity"}));
        }
        if (credential.getIdentity().getID() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[]{"null credential identity id"}));
        }
        throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[]{credential.getIdentity().getID()}));
    }
}
