package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.jobs.JobQueueRedis;
import COM.elrolix.fmeserver.jobs.JobTagMetrics;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Handles job routing: keeps the job tag configuration, the engine to tag assignments
 * and gives access to the job queue.
 */
public class FMEServerJobRouter extends ManagerBase implements IUtilityConstants, IFMEServerInternalConstants {

    private IJobQueue jobQueue_ = null; // Handles getting/setting jobs from the queue underneath
    private JobRouterConfig jobRouterConfig_ = null; // Handles getting/setting all config for JobRouter
    private final Properties configProperties_;
    private final IJobRouterManager jobRouterManager_; // Handles getting/setting tag assignments for engines
    private final JobQueueNodeManager jobQueueNodeManager_; // Handles getting/setting connection information to queue nodes
    /**
     * Calls into jobRouterManager_ run inside synchronized(DBJobRouterManager.class). A class lock
     * is shared by every FMEServerJobRouter in the same class loader, so two routers never reach
     * the manager at the same time.
     */
    private static class DBJobRouterManager {}; // Lock object for access to the job router manager
    private boolean jobRouterConfigInitialized_ = false;
    /**
     * Property that overrides maxNumJobsRestore_. When it is absent or unparsable, 50000 is kept.
     */
    private final String kMaxNumJobsRestoreConfigKeyword = "MAX_NUMJOBS_RESTORE";

    // Number of jobs to restore from the database to the JobQueue during a restore, below
    // The remaining jobs are moved to the archive
    private long maxNumJobsRestore_ = 50000;
    
    /**
     * Evaluates the engine assignment rules that registerEngine merges with the tags the engine
     * registers with.
     */
    private final FMERuleEvaluator ruleEvaluator_;

    /**
     * Constructor for JobRouter
     *
     * @param msgLogger Message logger for logging any messages
     * @param resourceBundle Resource bundle for any i18n
     * @param configProperties Properties object holding all config properties for FME Server
     * @param dbPool FMEServerDBConnectionPool object to use for interacting with the database
     */
    public FMEServerJobRouter(MessageLogger msgLogger, IFMEResourceBundle resourceBundle, Properties configProperties, FMEServerDBConnectionPool dbPool) {
        super(dbPool, msgLogger, resourceBundle);
        configProperties_ = configProperties;
        jobQueueNodeManager_ = new JobQueueNodeManager(dbPool, msgLogger_, resBundle_);
        jobRouterManager_ = new JobRouterManager(dbPool, msgLogger_, resBundle_);
        ruleEvaluator_ = new FMERuleEvaluator(msgLogger_);
    }

    /**
     * Init method for JobRouter. This must be called prior to use of the JobRouter for the first time.
     */
    public void init() throws FMEServerException {
        // This is read on every init() call. A later call with a bad value leaves whatever value
        // was already set.
        String propertyValue = configProperties_.getProperty(kMaxNumJobsRestoreConfigKeyword);
        if (propertyValue != null) {
            try
            {
                maxNumJobsRestore_ = Long.parseLong(propertyValue);
            }
            catch (NumberFormatException ex)
            {
                // The warning reports the value that stays in effect, which is 50000 on a first
                // call.
                msgLogger_.warn(402904, new Object[] {kMaxNumJobsRestoreConfigKeyword, maxNumJobsRestore_});
                msgLogger_.logStackTrace(ex);
            }
        }
        // The config is built only once, whether here or lazily in getJobRouterConfig(). The job
        // queue below is rebuilt on every init() call.
        if (!jobRouterConfigInitialized_) {
            jobRouterConfig_ = new JobRouterConfig(jobQueueNodeManager_, msgLogger_, configProperties_);
            synchronized(DBJobRouterManager.class) {
                jobRouterConfig_.init(jobRouterManager_);
            }
            jobRouterConfigInitialized_ = true;
        }
        // This needs the config first, because the queue is given the default tag name from it.
        jobQueue_ = new JobQueueRedis(jobQueueNodeManager_, jobRouterConfig_.getDefaultTag(), dbPool_, msgLogger_, resBundle_, configProperties_);
    }

    /**
     * Gets the IFMEQueueNodeInfo object for current queue node used by JobRouterConfig
     *
     * @return IFMEQueueNodeInfo object that represents the config queue currently being used
     * @throws FMEServerException
     */
    public IFMEQueueNodeInfo getCurrentJobRouterConnectInfo() throws FMEServerException {
        return getJobRouterConfig().getCurrentConnectInfo();
    }

    /**
     * Gets the IFMEQueueNodeInfo object for current queue node used by IJobQueue
     *
     * @return IFMEQueueNodeInfo object that represents the jobs queue currently being used
     */
    public IFMEQueueNodeInfo getCurrentJobQueueConnectInfo() {
        // This is null until init() has run.
        return getJobQueue().getCurrentConnectInfo();
    }

    /**
     * Removes all jobs from the current IJobQueue
     */
    private void removeAllRedisJobs() throws FMEServerException
    {
        // Only jobs under tags the config currently knows are removed.
        getJobQueue().removeAllJobs(getJobRouterConfig().getAllTags());
    }

    /**
     * Checks that the active queue node where JobRouter stores its configuration
     * and the one where the job queue is stored are still alive.
     *
     * @return true if the job queue node is connected, false otherwise (exception, no response, etc.)
     */
    public boolean checkActiveQueueNodeAlive() {
        // Both nodes must answer. && skips the job queue check when the config node fails, and any
        // FMEServerException counts as not alive.
        try {
            return getJobRouterConfig().checkActiveQueueNodeAlive() && getJobQueue().checkActiveQueueNodeAlive();
        } catch (FMEServerException e) {
            return false;
        }
    }

    /**
     * Restores all queued or orphaned, pulled jobs from the database to the queue.
     *
     * @param restoreQueuedJobs start back up all the queued jobs
     * @param restoreRunningJobs start back up all the pulled jobs
     * @param engineMgrHost the engine manager host whose pulled jobs are restored
     * @throws FMEServerException
     */
    public synchronized void restoreAllQueuedJobs(final boolean restoreQueuedJobs, final boolean restoreRunningJobs, final String engineMgrHost) throws FMEServerException
    {
        // The restore runs only while the config's job-queue-init flag is false. The flag is set
        // only after the work below succeeds, so a failed restore is tried again on the next call.
        if (!getJobRouterConfig().getJobQueueInit())
        {
            // first, remove all jobs from the current job queue
            msgLogger_.inform(402905, new Object[0]);

            // Routing is refreshed first, so the tag list that removeAllRedisJobs uses is current
            // and removed tags already have their jobs moved to the default queue.
            refreshRouting();

            // Both directions are paused, so no job enters or leaves while the queue is emptied
            // and refilled from the database. The finally block resumes them even when the restore
            // throws.
            getJobQueue().pauseIncomingJobs(true);
            getJobQueue().pauseOutgoingJobs(true);
            try {
                // The queue is emptied before refilling so that jobs already in it are not
                // restored a second time.
                removeAllRedisJobs();

                execute(() -> {
                    long numJobsQueued = 0;
                    long numJobsCancelled = 0;

                    // Grab all jobs from the database with state QUEUED or PULLED.
                    try (ResultSet queuedJobResultSet = db_.getAllQueuedAndPulledJobs()) {
                        // engineMgrHost is dereferenced only when restoreRunningJobs is true and a
                        // PULLED row is met. In that case it must be non-null.
                        while (queuedJobResultSet.next()) {
                            JobRequest job = new JobRequest(queuedJobResultSet, db_.getUuid(queuedJobResultSet, "useraccount_id"));
                            // We will only restore queued jobs if flag is true.
                            if (restoreQueuedJobs && (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.QUEUED)) {
                                // If we exceed the max # of queued jobs to restore, just archive the job
                                // and do not restore it to the JobQueue.
                                if (numJobsQueued < maxNumJobsRestore_)
                                {
                                    // Queued jobs are restored up to maxNumJobsRestore_. Any
                                    // beyond that are archived instead.
                                    getJobQueue().restoreJob(job);
                                    numJobsQueued++;
                                    // Job IDs are logged for the first 999 restored jobs only;
                                    // after that, progress is logged every 1000. With 50000
                                    // restored, 402908 is logged 50 times.
                                    if (numJobsQueued < 1000)
                                        msgLogger_.inform(402915, new Object[] { String.valueOf(job.getJobID()) });
                                    if ((numJobsQueued % 1000) == 0)
                                        msgLogger_.inform(402908, new Object[] { String.valueOf(numJobsQueued) });
                                }
                                else {
                                    getJobQueue().archiveJob(job);
                                    numJobsCancelled++;
                                    // The limit warning is logged once, on the first archived job.
                                    if (numJobsCancelled == 1)
                                        msgLogger_.warn(402907, new Object[] {kMaxNumJobsRestoreConfigKeyword, maxNumJobsRestore_});
                                    if ((numJobsCancelled % 1000) == 0)
                                        msgLogger_.inform(402909, new Object[] { String.valueOf(numJobsCancelled) });
                                }
                            }
                            // If a pulled job of this engine manager host has been orphaned, just add it back to the queue.
                            else if (restoreRunningJobs && (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.PULLED) && engineMgrHost.equals(job.getEngineMgrHost()))
                            {
                                // Pulled jobs ignore the cap, but they still add to numJobsQueued.
                                // That makes them count toward the cap for queued jobs that come
                                // later in the result set.
                                getJobQueue().restoreJob(job);
                                numJobsQueued++;
                                // The job's row is written with its unchanged status, with null
                                // for every other argument.
                                db_.updateJobRunning(job.getJobID(), null, Utils.jobStatusToInteger(job.getJobStatus()),
                                    null, null, null, null, null);

                                msgLogger_.inform(393679, new Object[] { String.valueOf(job.getJobID()), engineMgrHost });
                            }
                        }
                    }

                    // log the number of jobs that were restored
                    msgLogger_.inform(402906, new Object[] { String.valueOf(numJobsQueued), String.valueOf(numJobsCancelled) });
                });
            } finally {
                // This runs even when execute throws.
                getJobQueue().pauseIncomingJobs(false);
                getJobQueue().pauseOutgoingJobs(false);
            }

            // Later calls skip the restore until this flag is cleared again.
            getJobRouterConfig().setJobQueueInit(true);
        }
    }

    /**
     * Refresh the active queues, redirecting any queue intended to be removed to Default.
     *
     * @throws FMEServerException
     */
    synchronized void refreshRouting() throws FMEServerException
    {
        // Store the old set of queues.
        List<String> oldAllTags = new CopyOnWriteArrayList<>(getJobRouterConfig().getAllTags());
        // The same class lock guards every use of jobRouterManager_.
        synchronized(DBJobRouterManager.class) {
            getJobRouterConfig().refresh(jobRouterManager_);
        }
        // Re-fetch the queues after the refresh.
        List <String> newAllTags = getJobRouterConfig().getAllTags();
        // Figure out the delta
        List<String> actualTagsToAdd = new ArrayList<>(newAllTags);
        // Example: old [Default, A, B] and new [Default, B, C] give add [C] and remove [A]. Tags
        // present in both lists are left alone.
        List<String> actualTagsToRemove =  new ArrayList<>(oldAllTags);
        actualTagsToAdd.removeAll(oldAllTags);
        actualTagsToRemove.removeAll(newAllTags);

        // A null or empty tag is registered as "Default".
        for (String tag : actualTagsToAdd) {
            tag = prettyUpTag(tag);
            getJobRouterConfig().setTag(tag);
        }
        // Each removed tag has its jobs moved to the default queue. Default itself is never
        // removed.
        for (String tag : actualTagsToRemove) {
            tag = prettyUpTag(tag);
            handleJobQueueRemoval(tag);
        }
    }

    /**
     * Gets the IJobQueue used by the JobRouter
     *
     * @return IJobQueue used by the JobRouter
     */
    public IJobQueue getJobQueue() {
        // This is null until init() has run.
        return jobQueue_;
    }

    /**
     * Gets the JobRouterConfig used by the JobRouter
     *
     * @return JobRouterConfig used by the JobRouter
     */
    public JobRouterConfig getJobRouterConfig() throws FMEServerException {
        // This builds the config lazily when init() has not run yet. It uses the same steps as
        // init(), and init() will not rebuild the config afterwards.
        if (!jobRouterConfigInitialized_ || jobRouterConfig_ == null) {
            jobRouterConfig_ = new JobRouterConfig(jobQueueNodeManager_, msgLogger_, configProperties_);
            synchronized(DBJobRouterManager.class) {
                jobRouterConfig_.init(jobRouterManager_);
            }
            jobRouterConfigInitialized_ = true;
        }
        return jobRouterConfig_;
    }

    /**
     * Deals with a job tag being added to some engine. Unknown tags are added and assigned to the engine.
     *
     * @param engineName the engine name ie. hostname:port.
     * @param tag the new queue name.
     */
    void addChildQueue(String engineName, String tag) throws FMEServerException
    {
        // A null or empty tag becomes "Default" before the lookup.
        tag = prettyUpTag(tag);
        // Nothing to do if the tag is already known
        if (getJobRouterConfig().getAllTags().contains(tag)) {
            // For a known tag, the engine's tag assignment is left unchanged as well.
            return;
        }
        getJobRouterConfig().setTag(tag);

        List<JobTagProp> tags = new CopyOnWriteArrayList<JobTagProp>();
        // The new tag gets priority 5, the same fallback used for registration entries without a
        // priority.
        tags.add(new JobTagProp(tag, 5));
        getJobRouterConfig().setEngineTagProps(engineName, tags);
    }

    /**
     * Remove all tags for an engine linked to FME server.
     *
     * @param engineInstance location of an engine (so its unique) typically hostname+port.
     * @param isStreamEngine if true, the tags stored for the engine instance are removed as well
     */
    public synchronized void removeEngineTags(String engineInstance, boolean isStreamEngine) throws FMEServerException
    {
        // The config entry is always removed. The stored tags for the instance are deleted only
        // for stream engines.
        getJobRouterConfig().removeEngineTags(engineInstance);
        if (isStreamEngine) {
            synchronized(DBJobRouterManager.class) {
                jobRouterManager_.removeTagsForEngineInstance(engineInstance);
            }
        }
    }

    /**
     * Unlike removeTag, this does not move the tag's jobs to the default queue and does not
     * refresh engines.
     */
    synchronized void removeChildQueue(String engineName, String jobTag) throws FMEServerException
    {
        getJobRouterConfig().removeEngineTags(engineName);
        getJobRouterConfig().removeTag(jobTag);
    }

    /**
     * Get the list of job tags for the specific engine.
     *
     * @param engineName the engine name (typically hostname:port)
     * @return the list of tags for the engine
     */
    synchronized List<JobTagProp> getEngineTagProps(String engineName) throws FMEServerException
    {
        return getJobRouterConfig().getEngineTagProps(engineName);
    }

    /**
     * Compares tag names as multisets and ignores priorities, so a change of priority alone
     * reports false. Example: [A, A, B] against [A, B, B] is true, because the second B cannot be
     * removed. Two empty lists give false.
     */
    private boolean tagsChanged(List<JobTagProp> existingTags, List<JobTagProp> newTags) {

        if (existingTags.size() != newTags.size()) {
            return true;
        }
        List<String> existingTagsStringList = existingTags.stream().map(JobTagProp::getName).collect(Collectors.toList());
        // Both lists are of the same size. Check for an exact match of the names.
        for (JobTagProp newTag : newTags) {
            if (!existingTagsStringList.remove(newTag.getName())) {
                return true;
            }
        }
        // When the sizes match and every removal succeeded, this list is empty here.
        return (existingTagsStringList.size() != 0); // The list should be empty at that stage
    }

    /**
     * Parses entries of the form name or name:priority into job tag properties.
     */
    private Map<String, JobTagProp> getTagsForRegistration(List<String> queueNamesForRegistration)
    {
        // Entries with the same tag name overwrite one another, so the last one wins.
        Map<String, JobTagProp> jobTagPropMap = new Hashtable<>();
        if (queueNamesForRegistration != null && queueNamesForRegistration.size() > 0)
        {
            for (String queueNameForRegistration : queueNamesForRegistration)
            {
                // StringUtils.split drops empty tokens. "A::3" gives [A, 3], ":3" gives a tag "3",
                // and "" gives no tokens, so that entry is skipped.
                String[] parms = StringUtils.split(queueNameForRegistration, ":"); //$NON-NLS-1$
                if (parms.length == 1)
                {
                    // Example: ["A", "B:3", "C:x", "D:1:2"] gives A at 5, B at 3 and C at 5. D is
                    // skipped because it has three parts.
                    String queueName = parms[0];
                    JobTagProp jobTagProp = new JobTagProp(queueName, 5);
                    jobTagPropMap.put(queueName, jobTagProp);
                } else if (parms.length == 2)
                {
                    String queueName = parms[0];
                    int priority;
                    try
                    {
                        // Any parse failure falls back to 5. The range is not checked, so 0 and
                        // negative values are kept.
                        priority = Integer.parseInt(parms[1]);
                    } catch (Exception ex)
                    {
                        priority = 5;
                    }
                    JobTagProp jobTagProp = new JobTagProp(queueName, priority);
                    jobTagPropMap.put(queueName, jobTagProp);
                }
            }
        }
        return jobTagPropMap;
    }

    /**
     * Register engine with Fme Server.
     *
     * @param engineName hostname + : + port
     * @param isChildEngine true if the engine was specifically started for this transformation
     * @param queueNamesForRegistration list of <tag> or <tag>:<priority> entries for the engine registration.
     * @param enginePropsForRegistration engine properties used to evaluate the engine assignment rules
     * @return the list of queue names for which the engine is registered.
     * @throws FMEServerException
     */
    synchronized List<JobTagProp> registerEngine(String engineName, boolean isChildEngine, List<String> queueNamesForRegistration, List<String> enginePropsForRegistration) throws FMEServerException
    {
        // 1st: parse env tags so one can reapply them in case of an update
        Map<String, JobTagProp> queueNamesFromEnv = getTagsForRegistration(queueNamesForRegistration);

        // 2nd get tags from rules
        Map<String, JobTagProp> queueNamesFromRules = (Map<String, JobTagProp>) execute((ManagerBase.Transaction) () -> ruleEvaluator_.getQueuesFromEngineAssignRules(db_, engineName, enginePropsForRegistration));

        // The rules are evaluated before the child-engine check in the other overload, so this
        // happens even when their result is then ignored.
        return registerEngine(engineName, isChildEngine, queueNamesFromEnv, queueNamesFromRules);
    }
    /**
     * Register engine with Fme Server.
     *
     * @param engineName hostname + : + port
     * @param isChildEngine true if the engine was specifically started for this transformation
     * @param queuesFromEnv map of queues coming from the engine registration
     * @param queuesFromRules map of queues coming from the engine assignment rules
     * @return the list of queue names for which the engine is registered.
     * @throws FMEServerException
     */
    synchronized List<JobTagProp> registerEngine(String engineName, boolean isChildEngine, Map<String, JobTagProp> queuesFromEnv, Map<String, JobTagProp> queuesFromRules) throws FMEServerException
    {
        List<JobTagProp> existingTags = getJobRouterConfig().getEngineTagProps(engineName);

        // 1st: for an already registered child engine don't do anything
        if (isChildEngine) {
            // An already registered child engine keeps its current tags. The registration and rule
            // tags are ignored.
            if (existingTags.isEmpty() == false) {
                return existingTags;
            }
        }

        // 2nd: merge our env info and rules
        Map<String, JobTagProp> newTags = new HashMap<>();
        newTags.putAll(queuesFromEnv);
        // Rule tags are applied after registration tags, so a rule wins on a duplicate name.
        newTags.putAll(queuesFromRules);

        // 3rd: if there are no tags use the default one
        if (newTags.isEmpty())
        {
            // An engine is never registered with no tag at all. It falls back to Default at
            // priority 5.
            JobTagProp defaultTag = getDefaultTagProp();
            newTags.put(defaultTag.getName(), defaultTag);
        }
        // 4th: reconcile existing tags and the new tags
        if (existingTags.isEmpty()) {
            getJobRouterConfig().setEngineTagProps(engineName, new ArrayList<>(newTags.values()));
        } else {
            // Overwrite, so a queue can be removed from the engine; existing priorities are kept
            if (tagsChanged(existingTags, new ArrayList<>(newTags.values())))
            {
                // Tags the engine already had keep their stored priority. Tags no longer listed
                // are dropped, and new ones keep their given priority. Example: existing [A:3,
                // B:5] and new [A:8, C:2] give [A:3, C:2].
                for (JobTagProp existingTag : existingTags)
                {
                    String existingTagKey = existingTag.getName();
                    if (newTags.containsKey(existingTagKey))
                    {
                        newTags.put(existingTagKey, existingTag);
                    }
                }
                getJobRouterConfig().setEngineTagProps(engineName, new ArrayList<>(newTags.values()));
            }
        }
        // 5th: add the tags coming from the engine registration if they don't exist yet
        if (!queuesFromEnv.isEmpty())
        {
            // Only registration tags are added to the stored tag list here, not rule tags. The
            // config learns a tag only when it was newly added.
            synchronized(DBJobRouterManager.class) {
                for (JobTagProp queueFromEnv : queuesFromEnv.values())
                {
                    if (jobRouterManager_.addTagIfNotExist("", queueFromEnv))
                    {
                        getJobRouterConfig().setTag(queueFromEnv.getName());
                    }
                }
            }
        }

        // This re-reads the config, so it returns what was stored, not the local map.
        return getJobRouterConfig().getEngineTagProps(engineName);
    }

    /**
     * Return all tags for FME Server
     *
     * @return all tags for FME Server
     * @throws FMEServerException
     */
    public List<String> getAllTags() throws FMEServerException {
        return getJobRouterConfig().getAllTags();
    }

    /**
     * Validates a tag against tags currently in the jobRouterConfig
     *
     * @param tag The tag to validate
     * @return validated tag
     */
    String validateTag(String tag) throws FMEServerException {
        // This is an exact, case-sensitive match. Any unknown tag is routed to "Default".
        if (getJobRouterConfig().getAllTags().contains(tag)) {
            return tag;
        } else {
            return getDefaultTag();
        }
    }

    /**
     * Moves the jobs of a removed tag to the default queue and removes the tag.
     *
     * @param tagToRemove tag representing the queue to remove
     *
     * @throws FMEServerException
     */
    @SuppressWarnings("nls")
    private synchronized void handleJobQueueRemoval(String tagToRemove) throws FMEServerException
    {
        // The default queue is never removed
        if ((tagToRemove == null) || (tagToRemove.equals(getDefaultTag())) || tagToRemove.equals("")) {
            // Default, null and empty tags are never removed, so there is always a queue to move
            // jobs into.
            return;
        }
        String tag = prettyUpTag(tagToRemove);
        // Jobs are moved before the tag is dropped from the config, so none remain under a tag the
        // config no longer lists.
        getJobQueue().moveJobs(tag, getJobQueue().getDefaultQueueName());
        getJobRouterConfig().removeTag(tag);
    }

    /** Return the default job tag.
     *
     * @return the default tag for job routing
     */
    public String getDefaultTag()
    {
        // A fixed name. prettyUpTag, validateTag and the removal guard all compare against it.
        return "Default";
    }

    /**
     * Return the JobTag Properties for the Default tag.
     *
     * @return the JobTag Properties for the Default tag.
     */
    private JobTagProp getDefaultTagProp() {
        return new JobTagProp("Default",5);
    }
    /**
     * Add a tag and refresh the engines associated with it.
     *
     * @param jobRouterTag is the tag to add.
     * @throws FMEServerException
     */
    @SuppressWarnings("nls")
    void addTag(IFMEJobRouterTag jobRouterTag) throws FMEServerException
    {
        // The name is used as given, without the null or empty replacement. Only the engines
        // associated with the tag are refreshed.
        String tag = jobRouterTag.getName();
        getJobRouterConfig().setTag(tag);
        List<String> engines = jobRouterTag.getEngineAssociations();
        getJobQueue().refreshEngines(engines);
    }

    /**
     * Remove a job tag from FME Server. Its jobs are moved to the default queue.
     *
     * @param tag is the tag name
     *
     * @throws FMEServerException
     */
    public void removeTag(String tag) throws FMEServerException
    {
        // Engines holding the tag are found while the config still lists it. For Default the
        // engines are refreshed, but the tag and its jobs stay.
        removeTagHelper(tag);
        handleJobQueueRemoval(tag);
    }

    /**
     * Updates the jobtags to engine associations in the job router config map.
     *
     * @param engineName to associate the job tags with
     * @param jobTagProps The list of job tag properties.
     *
     * @throws FMEServerException
     */
    public void updateEngineTags(String engineName, List<JobTagProp> jobTagProps) throws FMEServerException {
        getJobRouterConfig().setEngineTagProps(engineName, jobTagProps);
    }

    /**
     * Update the priority of a tag on all engines and refresh the engines affected by the change.
     *
     * @param tag the tag to update
     * @param priority the new priority of the tag
     * @param delta the engines associations changes
     *
     * @throws FMEServerException
     */
    public void updateTag(String tag, int priority, JobRouterDelta delta) throws FMEServerException
    {
        // A set, so an engine that is both changed here and named in the delta is refreshed once.
        Set<String> enginesToRefresh = new HashSet<String>();

        for (String engineName : getJobRouterConfig().getAllEngineNames()) {
            List<JobTagProp> tagProps = getEngineTagProps(engineName);
            for (JobTagProp tagProp : tagProps) {
                if (tagProp.getName().equals(tag)) {
                    // Engines whose priority already matches are not rewritten, and are refreshed
                    // only if the delta names them.
                    if (priority != tagProp.getPriority()) {
                        tagProp.setPriority(priority);
                        getJobRouterConfig().setEngineTagProp(engineName, tagProp);
                        enginesToRefresh.add(engineName);
                        break;
                    }
                }
            }
        }

        // Add all engines referred to in the delta
        if (delta.enginesToUpdateToTag != null) {
            enginesToRefresh.addAll(delta.enginesToUpdateToTag);
        }
        if (delta.enginesToRemoveFromTag != null) {
            enginesToRefresh.addAll(delta.enginesToRemoveFromTag);
        }
        if (delta.enginesToAddToDefault != null) {
            enginesToRefresh.addAll(delta.enginesToAddToDefault);
        }
        getJobQueue().refreshEngines(new ArrayList<String>(enginesToRefresh));
    }

    /**
     * Refresh all engines that hold the tag to remove.
     *
     * @param tagToRemove is the tag name
     *
     * @throws FMEServerException
     */
    private void removeTagHelper(String tagToRemove) throws FMEServerException
    {
        // Each engine is added at most once. The inner break stops at its first matching tag.
        Set<String> enginesToRefresh = new HashSet<String>();
        for (String engineName : getJobRouterConfig().getAllEngineNames())
        {
            List<JobTagProp> existingTags = getJobRouterConfig().getEngineTagProps(engineName);
            for (JobTagProp existingTag : existingTags)
            {
                if (existingTag.getName().equals(tagToRemove))
                {
                   enginesToRefresh.add(engineName);
                   break;
                }
            }
        }
        getJobQueue().refreshEngines(new ArrayList<String>(enginesToRefresh));
    }

    /**
     * Get metrics by tag for in-process FME Server jobs
     *
     * @return JobTagMetrics for each tag
     */
    public JobTagMetrics getJobTagMetrics() throws FMEServerException {
        return getJobRouterConfig().getJobTagMetrics();
    }

    /** Replace a null or empty tag with the default tag.
     *
     * @param tag to clean up
     *
     * @return the cleaned up tag
     */
    private String prettyUpTag(String tag) {
        // Whitespace-only tags are kept as they are. Only null and "" become "Default".
        if ((tag == null) || tag.equals("")) {
            tag = getDefaultTag();
        }
        return tag;
    }

}
