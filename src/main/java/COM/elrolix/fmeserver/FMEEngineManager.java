/*
 * Tracks in-memory job contexts and the child engines started for them, and keeps the engine table
 * in the database in step with connected engines. A context is added by beginJobContext under its
 * uuid. When a job is submitted with a "context-id-" tag whose parent job is still running,
 * startChildEngine launches an engine process on the parent's host and adds a child queue to the
 * job router. That child must then pass canRegisterChildEngine and registerChildEngine before it
 * is attached to the context. endJobContext stops the child, removes its queue and drops the
 * context; init must run before any path that uses the router, node sessions or engine admin port.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineState;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSessionConnectionPool;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessMonitorParams;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

class FMEEngineManager extends ManagerBase
        implements IFMEInternalSecurityConstants, IFMEServerAPIConstants,
        IFMEServerInternalConstants {
    private final MessageLogger msgLogger_;
    private final IFMEResourceBundle resBundle_;
    private FMEServerJobRouter jobRouter_;
    private String securityCluster_;
    private int enginePMPort_;
    private FMEServerNodeSessionConnectionPool sessions_;
    /**
     * Read once in init and passed to removeEngine as removeEngineFromStreamRule when a standard
     * (non-child) engine disconnects.
     */
    private boolean removeEnginesOnDisconnect_;

    // Map of context uuid to its data
    private final Map<String, FMEJobContext> uuids_ = new ConcurrentHashMap<>();

    /**
     * Compared against contextDepth, which counts the context itself as 1, so a chain of up to 8
     * nested contexts registers and a 9th level is rejected.
     */
    static private final int kMaxDepth = 8;

    FMEEngineManager(FMEServerDBConnectionPool db, MessageLogger messageLogger,
            IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
        msgLogger_ = messageLogger;
        resBundle_ = resourceBundle;
    }

    /**
     * Returns false as soon as any configuration read throws FMEServerException; jobRouter_ and
     * sessions_ are assigned only after all four reads succeed.
     */
    boolean init(FMEServerJobRouter jobRouter) {
        try {
            removeEnginesOnDisconnect_ = configuration_.getBooleanOrDefault(
                Configuration.PropertyKey.REMOVE_ENGINETAGS_ONDISCONNECT,
                false);
            securityCluster_ = configuration_
                    .getString(Configuration.PropertyKey.SECURITY_FME_SERVER_CLUSTER);
            enginePMPort_ = configuration_
                    .getInt(Configuration.PropertyKey.NODE_ENGINE_ADMIN_PORT);

            // The pool expiry is read as an int and widened to long seconds for the session pool.
            long connectionExpiryInSeconds = configuration_
                    .getInt(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY);

            jobRouter_ = jobRouter;
            sessions_ = new FMEServerNodeSessionConnectionPool(
                    connectionExpiryInSeconds, msgLogger_);

            return true;
        } catch (FMEServerException ignore) {
            return false;
        }
    }

    /**
     * Appends the context id and engine type to the template's FME_START_CMD in place, e.g. a
     * command "cmd" with id "context-id-x" for a STANDARD engine becomes "cmd -JOB_CONTEXT_ID
     * context-id-x -ENGINE_TYPE STANDARD".
     */
    private static void updateStartCommandWithJobContext(
            IFMEProcessConfig config, String jobContextId,
            FMEEngineType engineType) {
        Map<String, String> startParams = config.getExecParams()
                .getStartParams();
        String startCmd = StringUtils.join(
                Arrays.asList(startParams.get("FME_START_CMD"),
                        "-JOB_CONTEXT_ID", jobContextId),
                " ");
        // Any engine type other than DYNAMIC, including null, is written as STANDARD.
        if (engineType == FMEEngineType.DYNAMIC) {
            startCmd += " -ENGINE_TYPE DYNAMIC";
        } else {
            startCmd += " -ENGINE_TYPE STANDARD";
        }
        startParams.put("FME_START_CMD", startCmd);
    }

    /**
     * Names the child "<parent engine>@<job id>" and asks the parent's node, over a pooled session
     * closed by try-with-resources, whether that process is already up. Only a process that is
     * missing or in a state other than STARTED or STARTING leads to a new launch. Any
     * FMEServerException is logged with the job id and rethrown to the caller.
     */
    private void startChildEngine(JobRequest parentJob)
            throws FMEServerException {
        String uuid = parentJob.getContextID();
        long jobID = parentJob.getJobID();
        String subEngineName = FMEJobContext
                .subEngineName(parentJob.getEngineName(), parentJob.getJobID());
        try (IFMEServerNodeSession session = getNodeSession(
                parentJob.getEngineHost(), enginePMPort_)) {
            IFMEProcessInfo subEngineProcInfo = session
                    .getProcessInfo(subEngineName);
            if (subEngineProcInfo != null
                    && (subEngineProcInfo.getState() == FMEProcessState.STARTED
                            || subEngineProcInfo
                                    .getState() == FMEProcessState.STARTING)) {
                // child engine is already started or starting
                msgLogger_.inform(kResFmeEngineSubEngineAlreadyStarted, jobID, subEngineName);
            } else {
                // The child queue is added before the process is configured and launched.
                jobRouter_.addChildQueue(subEngineName, uuid);
                IFMEProcessConfig config = session
                        .getProcessConfigTemplate(FMEProcessType.ENGINE);
                config.setName(subEngineName);
                config.setDescription(msgLogger_
                        .getMessageResourceString(kResFmeSubEngineDescription, new Object[] {jobID }));
                IFMEProcessMonitorParams monitoring = config
                        .getMonitoringParams();
                monitoring.setNoRestartReturnValue(0);
                monitoring.setMaxNumStartAttempts(-1);
                monitoring.setContinualAttempts(-1);
                // Points the child engine at the parent job's engine manager host.
                config.getExecParams().getStartParams().put("FME_CORE_HOST_NAME",
                    parentJob.getEngineMgrHost());
                // The child receives the parent's context uuid and engine type, which it later
                // reports back as its job context when registering.
                updateStartCommandWithJobContext(config, uuid,
                        parentJob.getEngineType());

                msgLogger_.inform(kResFmeEngineStartingSubEngine, jobID, subEngineName);

                session.startVolatileProcess(config);
            }
        } catch (FMEServerException e) {
            msgLogger_.error(kResFmeEngineUnableToStartSubEngine, jobID, subEngineName);
            throw e;
        }
    }

    /**
     * Stops the child engine only when one has registered, and always removes the child queue. A
     * failure to stop the engine is logged and does not prevent the queue from being removed.
     */
    private void stopChildEngine(FMEJobContext context) {
        if (context.hasChildEngine()) {
            msgLogger_.inform(kResFmeEngineStoppingSubEngine, context.jobId(), context.subEngineName());

            try {
                context.childEngine().stopEngine();
            } catch (FMEServerException e) {
                msgLogger_.error(kResFmeEngineUnableToStopSubEngine, context.jobId(), context.subEngineName());
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
            }
        }

        // Runs even when no child has registered, because startChildEngine adds the queue before
        // any child connects.
        try {
            jobRouter_.removeChildQueue(context.subEngineName(),
                    context.uuid());
        } catch (FMEServerException e) {
            msgLogger_.error(kResFmeEngineRemoveChildQueueError);
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Each call builds connection settings from the resource bundle's path and locale and checks a
     * session out of the pool; callers close it when done.
     */
    private IFMEServerNodeSession getNodeSession(String hostname, int port)
            throws FMEServerException {
        Map<String, String> config = new HashMap<>();
        config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
        config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager
                .getInternalInfo(hostname, port, securityCluster_, config);
        return sessions_.checkOut(info, config);
    }

    FMEJobContext beginJobContext(FMEEngineInstance instance, long jobId,
            String contextID) {
        FMEJobContext context = new FMEJobContext(instance, jobId, contextID);
        uuids_.put(context.uuid(), context);
        return context;
    }

    /**
     * The child is stopped and its queue removed before the context leaves the map, so
     * stopChildEngine still sees the registered child.
     */
    void endJobContext(FMEJobContext context) {
        stopChildEngine(context);
        uuids_.remove(context.uuid());
    }

    /**
     * Returns null both for an unknown id and for a context that already has a child, so
     * registerChildEngine treats the two the same way.
     */
    private FMEJobContext contextWithUnregisteredChildEngine(
            String jobContextId) {
        FMEJobContext context = uuids_.get(jobContextId);
        return (context != null && !context.hasChildEngine()) ? context : null;
    }

    /**
     * Walks up through parent contexts while the owning engine is itself a child engine, using
     * that engine's job context id as the parent key. A context owned by a standard engine gives
     * 1; one owned by a child whose parent context belongs to a standard engine gives 2. If a
     * parent id is not in the map the loop stops, but that level has already been counted.
     */
    private int contextDepth(FMEJobContext context) {
        int depth = 1; // we're returning this context's depth
        while (context != null && context.engine().isChildEngine()) { // context has parent
            String contextId = context.engine().getJobContext();
            context = uuids_.get(contextId);
            depth += 1; // the next parent context is one level deeper
        }

        return depth;
    }

    // determine if it is okay for this child engine to register itself now
    boolean canRegisterChildEngine(FMEEngineInstance instance,
            long machineKey) { // machineKey to pass into
                               // reportRegistrationFailure()
        String contextId = instance.getJobContext();
        // Checks run in order (missing context, child already attached, depth over kMaxDepth);
        // each failure reports its reason with machineKey, logs, restarts the instance's process
        // and returns false without touching the context.
        FMEJobContext context = uuids_.get(contextId);
        if (context == null) {
            instance.reportRegistrationFailure(machineKey,
                    "child-engine-missing-context");
            msgLogger_.error(kResFmeChildEngineMissingContext, contextId);
            shutdownChildEngine(instance);
            return false;
        }

        if (context.hasChildEngine()) {
            instance.reportRegistrationFailure(machineKey,
                    "child-engine-already-registered");
            msgLogger_.error(kResFmeChildEngineAlreadyRegistered, contextId,
                    context.childEngineRegistrationDate());
            shutdownChildEngine(instance);
            return false;
        }

        // Depth is that of the context the child is joining, e.g. a context chain 8 deep gives 8
        // and passes, 9 fails.
        int depth = contextDepth(context);
        if (depth > kMaxDepth) {
            instance.reportRegistrationFailure(machineKey,
                    "child-engine-max-depth-exceeded");
            msgLogger_.error(kResFmeChildEngineDepthExceededAllowed, kMaxDepth);
            shutdownChildEngine(instance);
            return false;
        }

        return true;
    }

    /**
     * A failure here is only logged, so canRegisterChildEngine still returns false rather than
     * throwing.
     */
    private void shutdownChildEngine(FMEEngineInstance instance) {
        try {
            instance.restartProcess();
        } catch (FMEServerException e) {
            msgLogger_.error(kResFmeEngineUnableToStopSubEngineOnRegister, instance.getEngineName());
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Re-checks for an existing child rather than relying on an earlier canRegisterChildEngine
     * call; on success the context also records the registration time.
     */
    boolean registerChildEngine(FMEEngineInstance instance) {
        FMEJobContext context = contextWithUnregisteredChildEngine(
                instance.getJobContext());
        if (context == null)
            return false;

        context.setChildEngine(instance);
        return true;
    }

    /**
     * Clears the child when it is this instance, and keeps the context. setChildEngine(null) also
     * stamps a new registration date.
     */
    private void deregisterChildEngine(FMEEngineInstance instance) {
        FMEJobContext context = uuids_.get(instance.getJobContext());
        if (context == null)
            return;

        // Clears only when the disconnecting instance is the one attached, so a different instance
        // registered since then stays in place.
        if (instance.equals(context.childEngine()))
            context.setChildEngine(null);
    }

    /**
     * Runs in a transaction and returns the first column of the first row for the tag, or -1 when
     * no running job matches.
     */
    long getChildJobId(final String contextID) throws FMEServerException {
        return (Long) execute(new ManagerBase.Transaction() {
            public Object execute() throws FMEServerException, SQLException {
                try (ResultSet rs = db_.getJobRunningByTag(contextID)) {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
                return -1l;
            }
        });
    }

    /**
     * Has the specified job tag expired?
     *
     * @param tag
     *            the job tag
     * @return true if the job tag has expired
     */
    public boolean hasJobContextExpired(String tag) throws FMEServerException {
        // if tag starts with the context-id- prefix, then check if the job
        // context is in active use
        if (tag != null && tag.startsWith("context-id-")) {
            // Only tags carrying the context-id- prefix can expire, and they do once no running
            // parent job is found; null and other tags report false.
            JobRequest parentJob = getRunningParentJobForContext(tag);
            return parentJob == null;
        }
        return false;
    }

    /**
     * Same prefix test as hasJobContextExpired but returns the running parent job itself, or null
     * for non-context tags and contexts with no running parent.
     */
    private JobRequest isActiveJobContext(final String tag)
            throws FMEServerException {
        // if tag starts with the context-id- prefix, then check if the job
        // context is in active use
        if (tag != null && tag.startsWith("context-id-")) {
            return getRunningParentJobForContext(tag);
        }
        return null;
    }

    /**
     * Look up the running parent job for the specified job context.
     *
     * @param tag
     *            the job context tag
     * @return the running parent job, or null if there is none
     */
    private JobRequest getRunningParentJobForContext(String tag)
            throws FMEServerException {
        // Only the first matching row is turned into a JobRequest, with the user account and
        // runtime user ids read as uuids.
        return (JobRequest) execute(new ManagerBase.Transaction() {
            public Object execute() throws FMEServerException, SQLException {
                try (ResultSet rs = db_.getJobRunningByContextID(tag)) {
                    if (rs.next()) {
                        return new JobRequest(rs,
                                db_.getUuid(rs, "useraccount_id"),
                                db_.getUuid(rs, "runtime_user_id"));
                    }
                    return null;
                }
            }
        });
    }

    /**
     * Invoked when a "submitjob" is invoked that has job context. If "submitjob"
     * is invoked with a job context uuid that belongs to a currently running
     * parent job, then attempt to start a child-engine for the job context.
     */
    void onJobSubmittedWithContext(String tag) throws FMEServerException {
        // Tags without the prefix, or whose parent job is no longer running, start nothing.
        JobRequest parentJob = isActiveJobContext(tag);
        if (parentJob != null) {
            startChildEngine(parentJob);
        }
    }

    /**
     * Child engines only detach from their context and leave router tags alone; standard engines
     * have their tags removed from the router. The engine's database row is deleted in both cases.
     */
    public void onEngineDisconnected(FMEEngineInstance engine)
            throws FMEServerException {
        if (engine.isChildEngine()) {
            deregisterChildEngine(engine);
        } else {
            // Query job router to delete tags
            removeEngine(engine, removeEnginesOnDisconnect_);
        }

        deleteEngineDB(engine);
    }

    /**
     * The existence check and the write share one transaction; the returned date is the updatedAt
     * value written to the row.
     */
    public Date upsertEngine(final FMEEngineInstance engine)
            throws FMEServerException {
        return (Date) execute(new ManagerBase.Transaction() {
            public Object execute() throws FMEServerException, SQLException {
                if (db_.engineExists(engine.getEngineName())) {
                    return updateEngineDB(engine);
                } else {
                    return insertEngineDB(engine);
                }
            }
        });
    }

    private void removeEngine(FMEEngineInstance engine,
            boolean removeEngineFromStreamRule) throws FMEServerException {
        jobRouter_.removeEngineTags(engine.getEngineName(),
                engine.getAssignedStreams(), removeEngineFromStreamRule);
    }

    /**
     * Falls back to the current time when the engine has no lastUpdatedAt and passes that value
     * with the name to the delete.
     */
    private void deleteEngineDB(FMEEngineInstance engine)
            throws FMEServerException {
        Date updatedAt = new Date();
        // protect against a missing lastUpdatedAt for a registered engine
        final Date lastUpdatedAt = Optional
                .ofNullable(engine.getLastUpdatedAt()).orElse(updatedAt);
        // delete the engine in a single transaction
        execute(new ManagerBase.Transaction() {
            public Object execute() throws FMEServerException, SQLException {
                return db_.deleteEngine(engine.getEngineName(), lastUpdatedAt);
            }
        });
    }

    /**
     * Writes a fresh updatedAt alongside the engine's previous lastUpdatedAt (or now if unset),
     * and unlike insertEngineDB also stores the current job id.
     */
    private Date updateEngineDB(FMEEngineInstance engine) throws SQLException {
        Date updatedAt = new Date();
        // protect against a missing lastUpdatedAt for a registered engine
        final Date lastUpdatedAt = Optional
                .ofNullable(engine.getLastUpdatedAt()).orElse(updatedAt);
        db_.updateEngine(engine.getEngineName(), engine.getEngineHost(),
                engine.getNodeName(), engine.getEngineType(),
                engine.getFMEBuildNumber(), engine.getFMEPlatform(),
                engine.getTransactionPort(),
                engine.getMaxTransactionResultSuccesses(),
                engine.getMaxTransactionResultFailures(), mapEngineState(engine),
                updatedAt, lastUpdatedAt,
                FMEServerDBUtils.encodeEngineProps(engine.getEnginePropsForRegistration()),
                engine.getPhysicalMemory(), engine.getProcessorCount(),
                mapCurrentJobId(engine));
        return updatedAt;
    }

    /**
     * Disconnection takes precedence, so a disconnected engine still holding a job maps to
     * DISCONNECTED, not RUNNINGJOB.
     */
    private FMEEngineState mapEngineState(FMEEngineInstance engine) {
        if (engine.isDisconnected()) {
            return FMEEngineState.DISCONNECTED;
        } else {
            if (engine.getCurrentJob() != null) {
                return FMEEngineState.RUNNINGJOB;
            } else {
                return FMEEngineState.CONNECTED;
            }
        }
    }

    /**
     * Null when the engine has no current job, otherwise that job's id.
     */
    private Long mapCurrentJobId(FMEEngineInstance engine) {
        if (engine.getCurrentJob() == null) {
            return null;
        } else {
            return engine.getCurrentJob().getJobID();
        }
    }

    private Date insertEngineDB(FMEEngineInstance engine) throws SQLException {
        Date updatedAt = new Date();
        db_.insertEngine(engine.getEngineName(), engine.getEngineHost(),
                engine.getNodeName(), engine.getEngineType(),
                engine.getFMEBuildNumber(), engine.getFMEPlatform(),
                engine.getTransactionPort(),
                engine.getMaxTransactionResultSuccesses(),
                engine.getMaxTransactionResultFailures(), mapEngineState(engine),
                updatedAt,
                FMEServerDBUtils.encodeEngineProps(engine.getEnginePropsForRegistration()),
                engine.getPhysicalMemory(), engine.getProcessorCount());
        return updatedAt;
    }
}
