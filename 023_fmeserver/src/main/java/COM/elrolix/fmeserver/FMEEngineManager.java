/*
 * Keeps job contexts in a concurrent map keyed by context uuid and manages the child engines tied
 * to them. It also writes engine records to the database through the inherited db_ and execute
 * helpers. init must succeed first, since it sets the job router and the node-session pool that
 * later calls use. When a job is submitted with a context tag that matches a running parent job, a
 * child engine process is started on the parent's host and gets its own child queue. When that
 * child engine connects, it is registered against the context, with nesting capped at kMaxDepth.
 * On disconnect it is deregistered, and endJobContext stops it and drops the context. Non-child
 * engines are inserted, updated or deleted in the database instead.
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

import org.apache.commons.lang.StringUtils;

class FMEEngineManager extends ManagerBase implements IFMEInternalSecurityConstants, IFMEServerAPIConstants,
                                                      IFMEServerInternalConstants
{
    private final MessageLogger msgLogger_;
    private final IFMEResourceBundle resBundle_;

    private FMEServerJobRouter jobRouter_;
    private boolean removeEnginesOnDisconnect_;
    private String securityCluster_;
    private int enginePMPort_;
    private FMEServerNodeSessionConnectionPool sessions_;
    /**
     * Filled by beginJobContext and emptied by endJobContext; every child-engine lookup below goes
     * through this map by job context id.
     */
    private final Map<String, FMEJobContext> uuids_;

    /**
     * Largest chain length contextDepth may return for registration to pass; a depth of 9 is
     * rejected, 8 is allowed.
     */
    private static final int kMaxDepth = 8;

    FMEEngineManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle)
    {
        super(db, messageLogger, resourceBundle);

        msgLogger_ = messageLogger;
        resBundle_ = resourceBundle;

        uuids_ = new ConcurrentHashMap<>();
    }

    /**
     * Returns false if any configuration read throws; the four reads happen before the
     * assignments, so on failure jobRouter_ and sessions_ are left unassigned.
     */
    boolean init(FMEServerJobRouter jobRouter)
    {
        try {
            removeEnginesOnDisconnect_ = configuration_.getBooleanOrDefault(Configuration.PropertyKey.REMOVE_ENGINETAGS_ONDISCONNECT, false);
            securityCluster_           = configuration_.getString(Configuration.PropertyKey.SECURITY_FME_SERVER_CLUSTER);
            enginePMPort_              = configuration_.getInt(Configuration.PropertyKey.NODE_ENGINE_ADMIN_PORT);
            long connectionExpiryInSeconds = configuration_.getInt(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY);

            jobRouter_ = jobRouter;
            sessions_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);
            return true;
        } catch (FMEServerException ignore) {
            return false;
        }
    }

    /**
     * Rewrites FME_START_CMD in place; for example "fme" with id "abc" and a non-dynamic type
     * becomes "fme -JOB_CONTEXT_ID abc -ENGINE_TYPE STANDARD".
     */
    private static void updateStartCommandWithJobContext(IFMEProcessConfig config, String jobContextId,
                                                         FMEEngineType engineType)
    {
        Map<String, String> startParams = config.getExecParams().getStartParams();

        String startCmd = StringUtils.join(Arrays.asList(startParams.get("FME_START_CMD"),
                                                         "-JOB_CONTEXT_ID",
                                                         jobContextId),
                                           " ");
        // Any type other than DYNAMIC, including null, gets the STANDARD flag.
        if (engineType == FMEEngineType.DYNAMIC) {
            startCmd += " -ENGINE_TYPE DYNAMIC";
        } else {
            startCmd += " -ENGINE_TYPE STANDARD";
        }

        startParams.put("FME_START_CMD", startCmd);
    }

    /**
     * Opens a pooled session to the parent job's engine host on the admin port; the session is
     * closed by try-with-resources. The child is named from the parent's engine name and job id,
     * gets a child queue, and is started as a volatile process built from the ENGINE template. Any
     * FMEServerException is logged with the job id and child name, then rethrown.
     */
    private void startChildEngine(JobRequest parentJob)
        throws FMEServerException
    {
        final String uuid = parentJob.getContextID();
        final long jobID = parentJob.getJobID();
        final String subEngineName = FMEJobContext.subEngineName(parentJob.getEngineName(), parentJob.getJobID());

        try (IFMEServerNodeSession session = getNodeSession(parentJob.getEngineHost(), enginePMPort_)) {
            // If the child engine is already started or starting, there is nothing to do.
            final IFMEProcessInfo subEngineProcInfo = session.getProcessInfo(subEngineName);
            // A missing process, or one in any other state, falls through and a fresh process is
            // started under the same name.
            if (subEngineProcInfo != null &&
                (subEngineProcInfo.getState() == FMEProcessState.STARTED ||
                 subEngineProcInfo.getState() == FMEProcessState.STARTING)) {
                return;
            }

            // Create a subqueue based off processing engine
            jobRouter_.addChildQueue(subEngineName, uuid);

            // create a engine template
            final IFMEProcessConfig config = session.getProcessConfigTemplate(FMEProcessType.ENGINE);

            config.setName(subEngineName);
            config.setDescription(msgLogger_.getMessageResourceString(401978, jobID));

            final IFMEProcessMonitorParams monitoring = config.getMonitoringParams();
            monitoring.setNoRestartReturnValue(0);
            monitoring.setMaxNumStartAttempts(-1);
            monitoring.setContinualAttempts(-1);

            // Points the child at the parent job's engine manager host.
            config.getExecParams().getStartParams().put("FME_CORE_HOST_NAME", parentJob.getEngineMgrHost());

            // Appends the context id so the child can later be matched to this context in
            // canRegisterChildEngine.
            updateStartCommandWithJobContext(config, uuid, parentJob.getEngineType());

            msgLogger_.inform(401976, jobID, subEngineName);
            session.startVolatileProcess(config);
        } catch (FMEServerException e) {
            msgLogger_.error(401973, jobID, subEngineName);

            throw e;
        }
    }

    /**
     * The child queue is removed whether or not a child ever registered. Router errors are only
     * logged, so endJobContext still drops the context.
     */
    private void stopChildEngine(FMEJobContext ext)
    {
        if (ext.hasChildEngine()) {
            msgLogger_.inform(401977, ext.jobId(), ext.subEngineName());

            // Ensure child engine is stopped
            if (!ext.childEngine().stopEngine()) {
                msgLogger_.error(401974, ext.jobId(), ext.subEngineName());
            }
        }

        try {
            jobRouter_.removeChildQueue(ext.subEngineName(), ext.uuid());
        } catch (FMEServerException e) {
            msgLogger_.error(401986);
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Each checkout gets a fresh config map carrying the resource path and client locale; the
     * caller owns the returned session and must close it.
     */
    private IFMEServerNodeSession getNodeSession(String hostname, int port)
        throws FMEServerException
    {
        Map<String, String> config = new HashMap<>();
        config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
        config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());

        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(hostname,
                                                                                        port,
                                                                                        securityCluster_,
                                                                                        config);
        return sessions_.checkOut(info, config);
    }

    /**
     * Registers under context.uuid(); a second context with the same uuid replaces the first in
     * the map.
     */
    FMEJobContext beginJobContext(FMEEngineInstance instance, long jobId, String contextID)
    {
        FMEJobContext context = new FMEJobContext(instance, jobId, contextID);
        uuids_.put(context.uuid(), context);
        return context;
    }

    /**
     * The child is stopped before the context is removed; a later disconnect from that child then
     * finds no context and returns early in deregisterChildEngine.
     */
    void endJobContext(FMEJobContext context)
    {
        stopChildEngine(context);

        uuids_.remove(context.uuid());
    }

    /**
     * Returns null both when the id is unknown and when the context already has a child, so
     * callers only get a context that is free to take one.
     */
    private FMEJobContext contextWithUnregisteredChildEngine(String jobContextId)
    {
        FMEJobContext context = uuids_.get(jobContextId);
        if (context == null || context.hasChildEngine()) {
            return null;
        }

        return context;
    }

    /**
     * Counts levels by walking upward: while the current context's engine is itself a child, it
     * moves to the context that engine belongs to. A context owned by a standard engine gives 1;
     * one owned by a child of such a context gives 2. A failed lookup ends the walk after its
     * increment.
     */
    private int contextDepth(FMEJobContext context)
    {
        int depth = 1;

        while (context != null && context.engine().isChildEngine()) {
            String contextId = context.engine().getJobContext();
            context = uuids_.get(contextId);
            depth++;
        }

        return depth;
    }

    /**
     * Checks run in order: missing context, already registered child, then depth. Each failure
     * reports a reason code to the instance and logs an error before returning false.
     */
    boolean canRegisterChildEngine(FMEEngineInstance instance, long machineKey)
    {
        String contextId = instance.getJobContext();
        FMEJobContext context = uuids_.get(contextId);
        if (context == null) {
            instance.reportRegistrationFailure(machineKey, "child-engine-missing-context");
            msgLogger_.error(401980, contextId);
            return false;
        }

        if (context.hasChildEngine()) {
            instance.reportRegistrationFailure(machineKey, "child-engine-already-registered");
            msgLogger_.error(401981, contextId,
                             context.childEngineRegistrationDate());
            return false;
        }

        int depth = contextDepth(context);
        if (depth > kMaxDepth) {
            instance.reportRegistrationFailure(machineKey, "child-engine-max-depth-exceeded");
            msgLogger_.error(401982, kMaxDepth);
            return false;
        }

        return true;
    }

    /**
     * Repeats only the context and existing-child checks, not the depth check, and returns false
     * if the slot is gone.
     */
    boolean registerChildEngine(FMEEngineInstance instance)
    {
        // Register the given instance as a child engine. Note that either the caller
        // has called canRegisterChildEngine() or the state of the job context has not
        // changed since.

        FMEJobContext context = contextWithUnregisteredChildEngine(instance.getJobContext());
        if (context == null) {
            return false;
        }

        context.setChildEngine(instance);
        return true;
    }

    private void deregisterChildEngine(FMEEngineInstance instance)
    {
        FMEJobContext context = uuids_.get(instance.getJobContext());

        if (context == null) {
            // We arrive here under normal circumstances, after a child engine has been
            // stopped.
            return;
        }

        // Clears the slot only if this exact instance holds it, so a stale disconnect can't remove
        // a newer child.
        if (instance.equals(context.childEngine())) {
            context.setChildEngine(null);
        }
    }

    /**
     * Takes the first column of the first running job found for the tag, or -1 when none matches.
     */
    long getChildJobId(String contextID) throws FMEServerException
    {
        return execute(() -> {
            try (ResultSet rs = db_.getJobRunningByTag(contextID)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            return -1L;
        });
    }

    private JobRequest isActiveJobContext(String tag) throws FMEServerException
    {
        // Only tags with the "context-id-" prefix are looked up; null or other tags skip the
        // database entirely.
        if (tag == null || !tag.startsWith("context-id-")) {
            return null;
        }

        return execute(() -> {
            try (ResultSet rs = db_.getJobRunningByContextID(tag)) {
                if (rs.next()) {
                    // Builds the parent request from the first matching row plus the user account
                    // uuid read from that row.
                    return new JobRequest(rs, db_.getUuid(rs, "useraccount_id"));
                }
            }
            return null;
        });
    }

    void onJobSubmittedWithContext(String tag) throws FMEServerException
    {
        JobRequest parentJob = isActiveJobContext(tag);
        if (parentJob != null) {
            startChildEngine(parentJob);
        }
    }

    /**
     * Child engines are only detached from their context, with no database change. Other engines
     * are deleted along with their tags when REMOVE_ENGINETAGS_ONDISCONNECT is true, which
     * defaults to false, and otherwise updated so they are recorded as disconnected.
     */
    public void onEngineDisconnected(FMEEngineInstance engine) throws FMEServerException
    {
        if (engine.isChildEngine()) {
            deregisterChildEngine(engine);
        } else if (removeEnginesOnDisconnect_) {
            removeEngine(engine);
        } else {
            updateEngine(engine);
        }
    }

    /**
     * Picks update or insert by engine name and returns the timestamp that was written.
     */
    public Date upsertEngine(FMEEngineInstance engine)
            throws FMEServerException
    {
        return execute(() -> {
            if (db_.engineExists(engine.getEngineName())) {
                return updateEngineDB(engine);
            } else {
                return insertEngineDB(engine);
            }
        });
    }

    public void updateEngine(FMEEngineInstance engine)
            throws FMEServerException
    {
        execute(() -> updateEngineDB(engine));
    }

    public void removeEngine(FMEEngineInstance engine)
            throws FMEServerException
    {
        // The second argument is true when the engine has at least one assigned stream.
        jobRouter_.removeEngineTags(engine.getEngineName(),
                                    engine.getAssignedStreams().size() > 0);
        execute(() -> db_.deleteEngine(engine.getEngineName()));
    }

    private Date updateEngineDB(FMEEngineInstance engine)
        throws SQLException
    {
        Date updatedAt = new Date();
        // With no previous update time on the engine, both timestamps written are the same new
        // Date.
        Date lastUpdatedAt = Optional.ofNullable(engine.getLastUpdatedAt()).orElse(updatedAt);

        db_.updateEngine(engine.getEngineName(),
                         engine.getEngineHost(),
                         engine.getNodeName(),
                         engine.getEngineType(),
                         engine.getFMEBuildNumber(),
                         engine.getFMEPlatform(),
                         engine.getTransactionPort(),
                         engine.getMaxTransactionResultSuccesses(),
                         engine.getMaxTransactionResultFailures(),
                         engine.isDisconnected() ? FMEEngineState.DISCONNECTED : FMEEngineState.CONNECTED,
                         updatedAt,
                         lastUpdatedAt);

        return updatedAt;
    }

    /**
     * Unlike updateEngineDB, no last-updated time is written here, only the current timestamp.
     */
    private Date insertEngineDB(FMEEngineInstance engine)
        throws SQLException
    {
        Date updatedAt = new Date();

        db_.insertEngine(engine.getEngineName(),
                         engine.getEngineHost(),
                         engine.getNodeName(),
                         engine.getEngineType(),
                         engine.getFMEBuildNumber(),
                         engine.getFMEPlatform(),
                         engine.getTransactionPort(),
                         engine.getMaxTransactionResultSuccesses(),
                         engine.getMaxTransactionResultFailures(),
                         engine.isDisconnected() ? FMEEngineState.DISCONNECTED : FMEEngineState.CONNECTED,
                         updatedAt);

        return updatedAt;
    }

}
