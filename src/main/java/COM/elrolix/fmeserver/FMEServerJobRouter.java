/*
 * Routes jobs to named queues (tags) and keeps the routing configuration, the live job queue and
 * the database in step. init() reads the restore limit, builds the routing configuration and then
 * the job and remote-engine notification queues, which depend on its default tag. At startup,
 * restoreAllQueuedJobs() refills the queue from the database once. Later, refreshRouting() and the
 * tag and engine methods apply routing changes. Engine registration merges queues that the engine
 * declares with queues from assignment rules, and falls back to the "Default" tag when both are
 * empty. Access to the router manager's database state is serialized on the nested lock class.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.jobs.IQueueConstants;
import COM.elrolix.fmeserver.jobs.JobQueue;
import COM.elrolix.fmeserver.jobs.JobTagMetrics;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.remoteengine.RemoteEngineNotificationQueue;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Owns the routing configuration and the queue objects built from it, so callers reach them
 * through the getters rather than constructing their own.
 */
public class FMEServerJobRouter extends
        ManagerBase
        implements IUtilityConstants, IFMEServerInternalConstants, IQueueConstants {

    /**
     * Null until init() runs, so getJobQueue() returns null before then.
     */
    private IJobQueue jobQueue_ = null;
    private RemoteEngineNotificationQueue remoteEngineNotificationQueue_ = null;
    /**
     * Built lazily by init() or getJobRouterConfig(), whichever runs first; the flag below stops a
     * second build.
     */
    private JobRouterConfig jobRouterConfig_ = null;
    private final Properties configProperties_;
    private final IJobRouterManager jobRouterManager_;
    private final JobQueueNodeManager jobQueueNodeManager_;

    /*
     * Static lock object used to serialize access to the job router
     * configuration and the job router manager's database state.
     */
    private static class DBJobRouterManager {
    }

    /**
     * Set only after the configuration has loaded; if loading throws, it stays false and the next
     * access retries the build.
     */
    private boolean jobRouterConfigInitialized_ = false;

    private final String kMaxNumJobsRestoreConfigKeyword = "MAX_NUMJOBS_RESTORE";

    /**
     * Upper bound on QUEUED jobs put back in the queue at startup; the rest are archived. A
     * non-numeric MAX_NUMJOBS_RESTORE value leaves this default in place.
     */
    private long maxNumJobsRestore_ = 50000;

    private final FMEEngineRuleEvaluator engineRuleEvaluator_;
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;

    /**
     * Builds the collaborators but touches neither the database nor the queues; init() must follow
     * before any queue getter is useful.
     */
    public FMEServerJobRouter(MessageLogger msgLogger, IFMEResourceBundle resourceBundle,
                              Properties configProperties,
                              FMEServerDBConnectionPool dbPool,
                              long engineRuleRefreshTimeout,
                              FMEEnginesConfig enginesConfig,
                              IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(dbPool, msgLogger, resourceBundle);
        configProperties_ = configProperties;
        jobQueueNodeManager_ = new JobQueueNodeManager(dbPool, msgLogger_, resBundle_);
        jobRouterManager_ = new JobRouterManager(dbPool, msgLogger_, resBundle_);
        engineRuleEvaluator_ = new FMEEngineRuleEvaluator(dbPool, msgLogger_, resBundle_, engineRuleRefreshTimeout, enginesConfig);
        keyAccessor_ = keyAccessor;
    }

    /**
     * Each call builds new job and notification queue instances, but the routing configuration is
     * built at most once while the flag is set.
     */
    public void init() throws FMEServerException {

        String propertyValue;

        // Read properties that are used during start up
        propertyValue = configProperties_.getProperty(kMaxNumJobsRestoreConfigKeyword);
        if (propertyValue != null) {
            try {
                maxNumJobsRestore_ = Long
                        .parseLong(propertyValue);
            } catch (NumberFormatException e) {
                // The warning reports the value still in force, so a bad setting is visible in the
                // log while startup continues.
                msgLogger_.warn(kResQueueInvalidNumberFormat, new Object[]{kMaxNumJobsRestoreConfigKeyword,
                        Long.valueOf(maxNumJobsRestore_)});
                msgLogger_.logStackTrace(e);
            }
        }

        if (!jobRouterConfigInitialized_) {
            jobRouterConfig_ = new JobRouterConfig(jobQueueNodeManager_, msgLogger_, configProperties_);
            // Loading reads router manager database state, so it holds the same class lock used by
            // refreshRouting and stream rule updates.
            synchronized (DBJobRouterManager.class) {
                jobRouterConfig_.init(jobRouterManager_);
            }
            jobRouterConfigInitialized_ = true;
        }

        // Both queues take the configuration's default tag, which is why the configuration must
        // exist first.
        jobQueue_ = new JobQueue(jobQueueNodeManager_, jobRouterConfig_.getDefaultTag(),
                                 dbPool_, msgLogger_, resBundle_, configProperties_, keyAccessor_);

        remoteEngineNotificationQueue_ = new RemoteEngineNotificationQueue(jobQueueNodeManager_, jobRouterConfig_.getDefaultTag(),
                                              dbPool_, msgLogger_, resBundle_, configProperties_, keyAccessor_);

        engineRuleEvaluator_.init();
    }

    public IFMEQueueNodeInfo getCurrentJobRouterConnectInfo()
            throws FMEServerException {
        return getJobRouterConfig().getCurrentConnectInfo();
    }

    public IFMEQueueNodeInfo getCurrentJobQueueConnectInfo() {
        return getJobQueue().getCurrentConnectInfo();
    }

    /**
     * Clears every tag the configuration knows, including ones that may be dropped later.
     */
    private void removeAllQueueJobs() throws FMEServerException {
        getJobQueue().removeAllJobs(getJobRouterConfig().getAllTags());
    }

    /**
     * A configuration load failure counts as not alive rather than propagating, so callers get a
     * plain yes or no.
     */
    public boolean checkActiveQueueNodeAlive() {
        try {
            return getJobRouterConfig().checkActiveQueueNodeAlive()
                    && getJobQueue().checkActiveQueueNodeAlive();
        } catch (FMEServerException e) {
            return false;
        }
    }

    /**
     * The job-queue-init flag makes this a one-time operation. If the body throws, the flag stays
     * false and a later call retries the whole restore from an emptied queue.
     */
    public synchronized void restoreAllQueuedJobs(boolean restoreQueuedJobs,
                                                  boolean restoreRunningJobs, String engineMgrHost)
            throws FMEServerException {
        // Only restore jobs once: the queue is cleared and then refilled
        // from the jobs recorded in the database

        if (!getJobRouterConfig().getJobQueueInit()) {
            msgLogger_.inform(kResQueueStartJobRestore, new Object[0]);
            // Routing is refreshed first so that restored jobs land in queues for tags that exist
            // now.
            refreshRouting();
            // Both directions are paused so nothing is accepted or handed out while the queue is
            // emptied and refilled; the finally block resumes both even on failure.
            getJobQueue().pauseIncomingJobs(true);
            getJobQueue().pauseOutgoingJobs(true);
            try {
                removeAllQueueJobs();
                execute((TransactionWithoutReturn) () -> {
                    long numJobsQueued = 0;
                    long numJobsCancelled = 0;
                    try (ResultSet rs = db_.getAllQueuedAndPulledJobs())
                    {
                        while (rs.next()) {
                            // Rows hold both QUEUED and PULLED jobs; any other status, or a
                            // disabled restore flag, skips the row.
                            JobRequest job = new JobRequest(rs,
                                                            db_.getUuid(rs, "useraccount_id"), db_
                                                                    .getUuid(rs, "runtime_user_id"));
                            if (restoreQueuedJobs
                                    && job
                                    .getJobStatus()
                                    == IFMEServerAPIConstants.FMEServerJobStatus.QUEUED) {
                                // Example with the 50000 default and 50500 queued rows: the first
                                // 50000 are restored and the last 500 archived. The limit warning
                                // is logged once, at the first archived job.
                                if (numJobsQueued < maxNumJobsRestore_) {
                                    getJobQueue().restoreJob(job);
                                    numJobsQueued++;
                                    // Each job ID is logged for restored jobs 1 to 999. After
                                    // that, only a progress line every 1000 is logged, which keeps
                                    // the log bounded for large restores.
                                    if (numJobsQueued < 1000) {
                                        msgLogger_.inform(kResQueueJobRestoredToQueue,
                                                          new Object[]{String.valueOf(job.getJobID())});
                                    }
                                    if (numJobsQueued % 1000 == 0) {
                                        msgLogger_.inform(kResQueueJobsRestored,
                                                          new Object[]{
                                                            String.valueOf(numJobsQueued),});
                                    }
                                } else {
                                    // Archiving takes jobs over the limit out of the queued set so
                                    // they are not retried at the next startup.
                                    getJobQueue().archiveJob(job);
                                    numJobsCancelled++;
                                    if (numJobsCancelled == 1) {
                                        msgLogger_
                                                .warn(
                                                        kResQueueLimitExceededJobsCancelled,
                                                        new Object[]{
                                                                kMaxNumJobsRestoreConfigKeyword,
                                                                Long.valueOf(maxNumJobsRestore_),});
                                    }
                                    if (numJobsCancelled % 1000 == 0) {
                                        msgLogger_.inform(kResQueueJobsCancelled,
                                                          new Object[]{
                                                            String.valueOf(numJobsCancelled),});
                                    }
                                }
                            } else if (restoreRunningJobs
                                    && job.getJobStatus()
                                    == IFMEServerAPIConstants.FMEServerJobStatus.PULLED) {
                                // For running jobs, only restore if they are
                                // assigned to the current
                                // engine host
                                if (engineMgrHost.equals(job.getEngineMgrHost())) {
                                    // Restored running jobs share the numJobsQueued counter. They
                                    // therefore count toward the limit for QUEUED rows read after
                                    // them, but are never archived themselves.
                                    getJobQueue().restoreJob(job);
                                    numJobsQueued++;
                                    // Writes the job's current status back with every other field
                                    // passed as null.
                                    db_.updateJobRunning(job.getJobID(), null,
                                                         Utils.jobStatusToInteger(job.getJobStatus()),
                                                         null, null, null, null, null);
                                    msgLogger_
                                            .inform(kResNodeRestoreRunningJob, new Object[]{
                                                    String.valueOf(job.getJobID()),
                                                    engineMgrHost});
                                }
                            }
                        }
                    }
                    // The summary reports both counters, so the restored total includes running
                    // jobs put back.
                    msgLogger_.inform(kResQueueFinishedJobRestore, new Object[]{
                            String.valueOf(numJobsQueued),
                            String.valueOf(numJobsCancelled)});
                });
            } finally {
                getJobQueue().pauseIncomingJobs(false);
                getJobQueue().pauseOutgoingJobs(false);
            }
            getJobRouterConfig().setJobQueueInit(true);
        }
    }

    /*
     * Reloads the routing configuration and applies the difference between
     * the old and the new set of tags.
     */
    synchronized void refreshRouting() throws FMEServerException {
        // 1) Add any new tags
        // 2) Remove any deleted tags

        List<String> oldAllTags = new CopyOnWriteArrayList<>(getJobRouterConfig().getAllTags());

        synchronized (DBJobRouterManager.class) {
            getJobRouterConfig().refresh(jobRouterManager_); // Load JobRouter
        }

        List<String> newAllTags = getJobRouterConfig().getAllTags();

        // compute tags to add:
        // take diff the old tags from the new ones
        List<String> actualTagsToAdd = new ArrayList<>(newAllTags);
        // Example: old [Default, A, B] and new [Default, B, C] give tags to add [C] and tags to
        // remove [A].
        actualTagsToAdd.removeAll(oldAllTags);
        // compute tags to remove:
        // take diff the new tags from the old ones
        // what's left in the old tags is the dropped tags
        List<String> actualTagsToRemove = new ArrayList<>(oldAllTags);
        actualTagsToRemove.removeAll(newAllTags);

        for (String tag : actualTagsToAdd) {
            // A null or empty tag name becomes "Default" before use.
            tag = prettyUpTag(tag);
            getJobRouterConfig().setTag(tag);
        }

        for (String tag : actualTagsToRemove) {
            tag = prettyUpTag(tag);
            // Removal moves the tag's jobs into the default queue before dropping the tag, so
            // queued work is not lost; "Default" itself is never removed.
            handleJobQueueRemoval(tag);
        }
    }

    public IJobQueue getJobQueue() {
        return jobQueue_;
    }

    public RemoteEngineNotificationQueue getRemoteEngineNotificationQueue(){
        return remoteEngineNotificationQueue_;
    }

    /**
     * Same lazy build as in init(). It lets callers reach the configuration even if init() has not
     * run or the field was cleared.
     */
    public JobRouterConfig getJobRouterConfig() throws FMEServerException {

        if (!jobRouterConfigInitialized_ || jobRouterConfig_ == null) {
            jobRouterConfig_ = new JobRouterConfig(jobQueueNodeManager_, msgLogger_, configProperties_);
            synchronized (DBJobRouterManager.class) {
                jobRouterConfig_.init(jobRouterManager_);
            }
            jobRouterConfigInitialized_ = true;
        }

        return jobRouterConfig_;
    }

    /**
     * Returns early when the tag already exists. In that case the engine's tag list is not set
     * either.
     */
    void addChildQueue(String engineName, String tag) throws FMEServerException {
        tag = prettyUpTag(tag);
        if (getJobRouterConfig().getAllTags().contains(tag)) {
            return;
        }

        // We do not want to register the engine as we provide a job queue for
        // the child queue
        getJobRouterConfig().setTag(tag);

        List<JobTagProp> tags = new CopyOnWriteArrayList<>();
        // A child queue engine pulls from exactly one tag, at the default priority.
        tags.add(new JobTagProp(tag, kDefaultQueuePriority));
        getJobRouterConfig().setEngineTagProps(engineName, tags);
    }

    public synchronized void removeEngineTags(final String engineInstance, List<String> assignedStreams, boolean removeEngineFromStreamRule)
            throws FMEServerException {

        // In-memory tags are removed first, then the engine's tag rows are deleted in their own
        // transaction.
        getJobRouterConfig().removeEngineTags(engineInstance);

        execute((Transaction) () -> db_.deleteEngineTagByEngineName(engineInstance));

        // Stream rules are edited only when the caller asks and the engine has streams; each
        // stream rule drops this engine.
        if (assignedStreams.size() > 0 && removeEngineFromStreamRule) {
            // Serialize stream rule updates with other job router database access
            synchronized (DBJobRouterManager.class) {
                for (String assignedStream : assignedStreams) {
                    jobRouterManager_
                            .removeEngineFromStreamRule(assignedStream,
                                                        engineInstance);
                }
            }
        }
    }

    /**
     * Unlike removeTag, this drops the tag without moving its jobs to the default queue.
     */
    synchronized void removeChildQueue(String engineName, String jobTag)
            throws FMEServerException {
        getJobRouterConfig().removeEngineTags(engineName);
        getJobRouterConfig().removeTag(jobTag);
    }

    synchronized List<JobTagProp> getEngineTagProps(String engineName)
            throws FMEServerException {
        return getJobRouterConfig().getEngineTagProps(engineName);
    }

    /**
     * Compares tag names only, as a multiset; priorities and order are ignored. Example: [A, B]
     * against [B, A] gives false. [A, A] against [A, B] gives true, because the second name B is
     * not left to remove.
     */
    private boolean tagsChanged(List<JobTagProp> existingTags, List<JobTagProp> newTags)
    {
        if (existingTags.size() != newTags.size()) {
            return true;
        }

        List<String> existingTagsStringList = existingTags.stream().map(JobTagProp::getName).collect(Collectors.toList());
        for (JobTagProp newTag : newTags) {
            if (existingTagsStringList.remove(newTag.getName()) == false) {
                return true;
            }
        }

        return existingTagsStringList.size() != 0;
    }

    /**
     * Each entry is "name" or "name:priority". Example: "Q1:5" maps Q1 to priority 5, "Q1:x" or
     * "Q1" use the default priority, and "Q1:5:6" has three parts and is skipped. A later entry
     * with the same name replaces an earlier one.
     */
    private Map<String, JobTagProp> getTagsForRegistration(List<String> queueNamesForRegistration)
    {
        Map<String, JobTagProp> jobTagPropMap = new Hashtable<>();
        if ((queueNamesForRegistration != null) && (queueNamesForRegistration.size() > 0))
        {
            for (String queueNameForRegistration : queueNamesForRegistration)
            {
                // StringUtils.split drops empty tokens, so "Q1::5" yields two parts and an empty
                // string yields none.
                String[] parms = StringUtils.split(queueNameForRegistration, ":");
                if (parms.length == 1)
                {
                    String queueName = parms[0];
                    JobTagProp jobTagProp = new JobTagProp(queueName, kDefaultQueuePriority);
                    jobTagPropMap.put(queueName, jobTagProp);
                }
                else if (parms.length == 2)
                {
                    String queueName = parms[0];

                    int priority;
                    try {
                        priority = Integer.parseInt(parms[1]);
                    }
                    catch (Exception e) {
                        priority = kDefaultQueuePriority;
                    }

                    JobTagProp jobTagProp = new JobTagProp(queueName, priority);
                    jobTagPropMap.put(queueName, jobTagProp);
                }
            }
        }

        return jobTagPropMap;
    }

    /**
     * Uses the rule evaluator's cached result. When the merged queue names equal existingQueues,
     * the existing list is returned and neither the configuration nor the database is touched.
     */
    synchronized List<JobTagProp> registerEngine(FMEEngineType engineType, String engineName, boolean isChildEngine,
            List<String> queueNamesForRegistration, List<String> enginePropsForRegistration, long engineHostMemory,
            long engineHostNumCpuCore, List<JobTagProp> existingQueues)
            throws FMEServerException {
        switch (engineType) {
        case UTILITY:
            // Utility engines ignore declared queues and rules entirely.
            return registerUtilityEngine(engineName);

        default:
            // Queue name based on topic and priority provided by engine on startup
            Map<String, JobTagProp> queuesFromEnv = getTagsForRegistration(queueNamesForRegistration);
            // Queue name based on engine properties
            Map<String, JobTagProp> queuesFromRules = engineRuleEvaluator_.getQueuesFromEngineAssignRulesCached(this, engineName, enginePropsForRegistration, engineHostMemory, engineHostNumCpuCore);
            // Union of both lists
            Map<String, JobTagProp> newTags = getNewTags(queuesFromEnv, queuesFromRules);
            // We want to avoid the call registerEngine(...) if the currently assigned queues match what we just
            // calculated in the newTags override. If they match then don't bother calling registerEngine(...)
            if (tagsChanged(existingQueues, new ArrayList<>(newTags.values()))) {
                return registerEngine(engineName, isChildEngine, queuesFromEnv, queuesFromRules);
            } else {
                return existingQueues;
            }
        }
    }

    /**
     * Same flow without the cache or the unchanged-tags shortcut: rules are evaluated fresh and
     * registration always runs.
     */
    synchronized List<JobTagProp> registerEngine(FMEEngineType engineType, String engineName, boolean isChildEngine,
            List<String> queueNamesForRegistration, List<String> enginePropsForRegistration,
            long engineHostPhysicalMemory, long engineHostProcessorCount)
            throws FMEServerException {

            switch (engineType) {
                case UTILITY:
                    return registerUtilityEngine(engineName);

                default:
                    // Queue name based on topic and priority provided by engine on startup
                    Map<String, JobTagProp> queuesFromEnv = getTagsForRegistration(queueNamesForRegistration);
                    // Queue name based on engine properties
                    Map<String, JobTagProp> queuesFromRules = engineRuleEvaluator_.getQueuesFromEngineAssignRules(this, engineName, enginePropsForRegistration, engineHostPhysicalMemory, engineHostProcessorCount);

                    return registerEngine(engineName, isChildEngine, queuesFromEnv, queuesFromRules);
            }
    }

    /**
     * The utility queue is assigned only when the engine has no tags yet; an engine that already
     * has any tags keeps them unchanged.
     */
    private synchronized List<JobTagProp> registerUtilityEngine(String engineName) throws FMEServerException
    {
        List<JobTagProp> existingTags = getJobRouterConfig().getEngineTagProps(engineName);
        if (existingTags.isEmpty()) {
            // No queues registered yet, assign the utility queue
            List<JobTagProp> utilityQueueList = new ArrayList<>();
            utilityQueueList.add(new JobTagProp("_UtilityQueue_a8fe9db0925d", kDefaultQueuePriority));
            getJobRouterConfig().setEngineTagProps(engineName, utilityQueueList);
            return getJobRouterConfig().getEngineTagProps(engineName);
        }
        else {
            return existingTags;
        }
    }

    /**
     * A child engine that already has tags keeps them, since its queue was set up by
     * addChildQueue.
     */
    private synchronized List<JobTagProp> registerEngine(String engineName, boolean isChildEngine,
                                                         Map<String, JobTagProp> queuesFromEnv,
                                                         Map<String, JobTagProp> queuesFromRules)
        throws FMEServerException
    {
        List<JobTagProp> existingTags = getJobRouterConfig().getEngineTagProps(engineName);
        if (isChildEngine && !existingTags.isEmpty()) {
            return existingTags;
        }

        // Never empty: with no declared or rule queues, it holds only the "Default" tag.
        Map<String, JobTagProp> newTags = getNewTags(queuesFromEnv, queuesFromRules);

        if (existingTags.isEmpty()) {
            // Engine does not exist, register queues
            getJobRouterConfig().setEngineTagProps(engineName, new ArrayList<>(newTags.values()));
        }
        else if (tagsChanged(existingTags, new ArrayList<>(newTags.values()))) {
            // We need to conserve the existing priorities of the tags, because someone may have set custom values
            // so we will check if those tags already exist and then we will put the existing priorities
            // back into the new list and save them to the database
            for (JobTagProp existingTag : existingTags) {
                String existingTagKey = existingTag.getName();
                if (newTags.containsKey(existingTagKey)) {
                    newTags.put(existingTagKey, existingTag);
                }
            }
            getJobRouterConfig().setEngineTagProps(engineName, new ArrayList<>(newTags.values()));
        }

        // Declared queues go through the router manager one by one. Rule-derived queues only reach
        // the database through assignEngineToTags in the else branch, so when declared queues
        // exist, no database assignment of rule queues happens here.
        if (!queuesFromEnv.isEmpty())
        {
            // Serialize access to the engine tag table with stream assignment
            synchronized(DBJobRouterManager.class)
            {
                for (JobTagProp queueFromEnv : queuesFromEnv.values())
                {
                    // A newly created standard tag must also be added to the in-memory tag set so
                    // jobs can route to it.
                    switch (jobRouterManager_.addEnvTagIfNotExist(queueFromEnv)) {
                    case STANDARD_CREATED:
                        getJobRouterConfig().setTag(queueFromEnv.getName());
                        break;
                    case STREAM_EXISTS:
                        // When the stream accepts the engine exclusively, the engine's tags are
                        // replaced by that single stream tag. This overrides the list set above.
                        if (jobRouterManager_
                                .assignEngineExclusivelyToStreamTag(queueFromEnv.getName(),
                                                                    engineName))
                        {
                            updateEngineTags(engineName,
                                             Collections
                                                     .singletonList(new JobTagProp(queueFromEnv.getName(),
                                                                                   kDefaultQueuePriority,
                                                                                   FMEJobRouterTagType.STREAM)));
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        else
        {
            // With no declared queues, the engine is assigned to every merged tag name, which may
            // be just "Default".
            List<String> assignedTags = newTags.values().stream().map(p -> p.getName()).collect(Collectors.toList());

            synchronized (DBJobRouterManager.class) {
                jobRouterManager_.assignEngineToTags(assignedTags, engineName);
            }
        }

        // Reads back from the configuration so the caller sees what was actually stored, including
        // any stream override.
        return getJobRouterConfig().getEngineTagProps(engineName);
    }

    private Map<String, JobTagProp> getNewTags(Map<String, JobTagProp> queuesFromEnv,
                                               Map<String, JobTagProp> queuesFromRules) {
        // Rule queues are added second, so on a shared name the rule's priority wins. Example:
        // declared Q1 at 5 and rule Q1 at 9 give Q1 at 9.
        Map<String, JobTagProp> newTags = new HashMap<>();
        newTags.putAll(queuesFromEnv);
        newTags.putAll(queuesFromRules);

        if (newTags.isEmpty()) {
            JobTagProp defaultTag = getDefaultTagProp();
            newTags.put(defaultTag.getName(), defaultTag);
        }
        return newTags;
    }

    public List<String> getAllTags() throws FMEServerException {
        return getJobRouterConfig().getAllTags();
    }

    /**
     * Unknown tags fall back to "Default" as a system tag, except the utility queue name, which is
     * rejected with an exception.
     */
    FMEJobQueueInfo validateTag(FMEJobQueueInfo jobQueueInfo) throws FMEServerException {
        // Known tag: keep it
        if (getJobRouterConfig().getAllTags().contains(jobQueueInfo.getName())) {
            return jobQueueInfo;
        }

        // Tag not found, and utility queue specified
        if ("_UtilityQueue_a8fe9db0925d".equals(jobQueueInfo.getName())) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL,
                                         msgLogger_.getMessage(kResQueueUnsupportedRequest,
                                                               new Object[]{"_UtilityQueue_a8fe9db0925d"}));
        }

        // Fail safe return a safe tag
        return new FMEJobQueueInfo(getDefaultTag(), FMEJobRouterTagType.STANDARD_SYSTEM);
    }

    private synchronized void handleJobQueueRemoval(String tagToRemove)
            throws FMEServerException {


        // Null, empty and "Default" are ignored, so the default queue and its jobs are never
        // removed.
        if (tagToRemove == null || tagToRemove.equals("Default") || tagToRemove.equals("")) {
            return;
        }

        tagToRemove = prettyUpTag(tagToRemove);

        // If a topic is deleted, the queue with that topic is deleted
        // The jobs from that topic are added into the default topic
        getJobQueue().moveJobs(tagToRemove, getJobQueue().getDefaultQueueName());

        getJobRouterConfig().removeTag(tagToRemove);
    }

    public String getDefaultTag() {
        return "Default";
    }

    private JobTagProp getDefaultTagProp()
    {
        return new JobTagProp("Default", kDefaultQueuePriority);
    }

    /**
     * Adds the tag and refreshes only the engines listed on it, so their queue lists include the
     * new tag.
     */
    void addTag(IFMEJobRouterTag jobRouterTag) throws FMEServerException {
        String tag = jobRouterTag.getName();
        getJobRouterConfig().setTag(tag);

        List<String> engines = jobRouterTag
                .getEngineAssociations();
        getJobQueue().refreshEngines(engines);
    }

    /**
     * Engines are detached first, then jobs move to the default queue and the tag is dropped. For
     * "Default", only the detaching step has an effect.
     */
    public void removeTag(String tag) throws FMEServerException {
        removeTagHelper(tag);
        handleJobQueueRemoval(tag);
    }

    public void updateEngineTags(String engineName, List<JobTagProp> jobTagProps)
            throws FMEServerException {
        getJobRouterConfig().setEngineTagProps(engineName, jobTagProps);
    }

    /**
     * Rewrites the priority on each engine that pulls this tag and refreshes the changed engines,
     * plus every engine named in the delta's lists. The set means each engine is refreshed once;
     * null delta lists are skipped.
     */
    public void updateTag(String tag, int priority, JobRouterDelta delta)
            throws FMEServerException {
        Set<String> enginesToRefresh = new HashSet<>();
        for (final String engineName : getJobRouterConfig().getAllEngineNames()) {

            // Get all the tags associated with this engine
            // loop over tags
            // if tag has priority different from current priority
            // set it
            List<JobTagProp> tagProps = getEngineTagProps(engineName);
            for (JobTagProp tagProp : tagProps) {
                // The break assumes an engine lists a tag name at most once; only the first match
                // is updated.
                if (tagProp.getName().equals(tag) && priority != tagProp.getPriority()) {
                    tagProp.setPriority(priority);
                    getJobRouterConfig().setEngineTagProp(engineName, tagProp);
                    enginesToRefresh.add(engineName);
                    break;
                }
            }
        }
        // If this rule affects any engine then refresh
        // If affected engine pulls tag that it previous did not, then a new
        // list of queues is needed

        if (delta.enginesToUpdateToTag != null) {
            enginesToRefresh.addAll(delta.enginesToUpdateToTag);
        }
        if (delta.enginesToRemoveFromTag != null) {
            enginesToRefresh.addAll(delta.enginesToRemoveFromTag);
        }
        // affects Default topic
        if (delta.enginesToAddToDefault != null) {
            enginesToRefresh.addAll(delta.enginesToAddToDefault);
        }

        getJobQueue().refreshEngines(new ArrayList<>(enginesToRefresh));
    }

    /**
     * Detaches the tag from every engine that pulls it and refreshes only those engines so their
     * queue lists drop it.
     */
    private void removeTagHelper(String tagToRemove) throws FMEServerException {
        Set<String> enginesToRefresh = new HashSet<>();
        for (String engineName : getJobRouterConfig().getAllEngineNames()) {
            List<JobTagProp> existingTags = getJobRouterConfig().getEngineTagProps(engineName);
            for (JobTagProp existingTag : existingTags) {
                if (existingTag.getName().equals(tagToRemove)) {
                    getJobRouterConfig().removeEngineTag(engineName, tagToRemove);
                    enginesToRefresh.add(engineName);
                    break;
                }
            }
        }

        getJobQueue().refreshEngines(new ArrayList<>(enginesToRefresh));
    }

    public JobTagMetrics getJobTagMetrics() throws FMEServerException {
        return getJobRouterConfig().getJobTagMetrics();
    }

    public FMEEngineRuleEvaluator getEngineRuleEvaluator() {
        return engineRuleEvaluator_;
    }

    /**
     * Maps null or empty to "Default"; any other name is returned unchanged.
     */
    private String prettyUpTag(String tag) {
        if (tag == null || tag.equals("")) {
            return getDefaultTag();
        }
        return tag;
    }

}
