package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.jobs.IRedisConstants;
import COM.elrolix.fmeserver.jobs.JobTagMetric;
import COM.elrolix.fmeserver.jobs.JobTagMetrics;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.queue.IJobQueueNodeManager;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

/**
 * A manager for a JobRouter's operational settings
 */
public class JobRouterConfig implements IRedisConstants {

    private JedisPool pool_; // connection pool
    private final MessageLogger msgLogger_;
    private final IJobQueueNodeManager jobQueueNodeMgr_;

    /**
     * This placeholder only exists until the constructor assigns the result of the first node
     * lookup.
     */
    private IFMEQueueNodeInfo currentConnectInfo_ = new FMEQueueNodeInfo("invalidRedisHost", "invalidRedisHost", 6379);

    private String redisPassword_;
    private final int redisMaxNumClient_;

    public JobRouterConfig(JobQueueNodeManager jobQueueNodeMgr, MessageLogger msgLogger, Properties configProperties) {
        this.jobQueueNodeMgr_ = jobQueueNodeMgr;
        this.msgLogger_ = msgLogger;

        Configuration configuration = Configuration.configuration();

        // Note: queuePassword is AES encrypted in the configuration file.
        this.redisPassword_ = configuration.getStringOrDefault(Configuration.PropertyKey.QUEUE_PASSWORD, "");
        try {
            IFMEEncryptionKeyAccessor keyAccessor = new FMEEncryptionKeyAccessorFile(configProperties);
            // The stored value is taken to be AES-encrypted. If decryption throws
            // FMEServerException, the raw configured value stays in place and is used as a plain
            // password. An empty value is later passed to the pool as no password at all.
            this.redisPassword_ = FMEEncryptionUtils.AESdecryptData(this.redisPassword_, keyAccessor);
        }
        catch (FMEServerException ex) {
            // not encrypted
        }

        // This caps the total number of pooled connections. It defaults to 300 when unset.
        this.redisMaxNumClient_ = configuration.getIntOrDefault(Configuration.PropertyKey.QUEUE_MAXNUMCLIENT, 300);

        // Connect to the active node to perform operations.
        pool_ = acquireNewActiveJedisPool();
    }

    /**
     * Looks up the active queue node and builds a pool for it, recording the node in
     * currentConnectInfo_. A lookup failure is logged and treated like having no active node.
     */
    private JedisPool acquireNewActiveJedisPool() {
        IFMEQueueNodeInfo jobQueueNodeInfo = null;
        try {
            jobQueueNodeInfo = jobQueueNodeMgr_.getActiveQueueNode();
        }
        catch (FMEServerException ex) {
            msgLogger_.error(ex.getLocalizedMessage());
            msgLogger_.logStackTrace(ex);
        }

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // Cap the pool at the configured maximum number of clients.
        poolConfig.setMaxTotal(redisMaxNumClient_);

        if (jobQueueNodeInfo != null) {
        	msgLogger_.inform( 402911,
                    new Object[] { jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(), jobQueueNodeInfo.getPort() });

	        currentConnectInfo_ = new FMEQueueNodeInfo(jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(),
                    jobQueueNodeInfo.getPort(), jobQueueNodeInfo.getIsActive(), jobQueueNodeInfo.getFailoverOrder());
        }
        else {
            msgLogger_.warn(402910, new Object[0]);

	        // With no active node, the placeholder host and port -1 stand in. Any call made
	        // through this pool lands in handleJedisException, which looks up the active node
	        // again.
	        currentConnectInfo_ = new FMEQueueNodeInfo("invalidRedisHost", "invalidRedisHost", -1);
        }

        // The fourth argument is the Jedis connect/socket timeout in milliseconds, here 5000 ms. A
        // pool is always returned, so pool_ is never null, even when no active node was found.
        String password = (redisPassword_ == null || redisPassword_.isEmpty()) ? null : redisPassword_;
        return new JedisPool(poolConfig, currentConnectInfo_.getHost(), currentConnectInfo_.getPort(), 5000, password);
    }

    public IFMEQueueNodeInfo getCurrentConnectInfo() {
        return currentConnectInfo_;
    }

    /**
     * Initialise the JobRouter
     *
     * @throws FMEServerException
     */
    public void init(IJobRouterManager jobRouterManager) throws FMEServerException {
        refresh(jobRouterManager);
    }

    private void logJedisExceptionError(JedisException ex) {
        msgLogger_.error(402902, new Object[0]);
        msgLogger_.error(ex.getLocalizedMessage());
        msgLogger_.logStackTrace(ex);
    }

    /**
     * Every Redis failure goes through here. The old pool is closed and a new one is opened on
     * whichever node is active now, which lets callers follow a failover. The failed operation
     * itself is not retried; callers still throw.
     */
    private void handleJedisException(JedisException ex) {
        logJedisExceptionError(ex);
        // Reconnect to whichever queue node is currently active.
        pool_.close();
        // This also overwrites currentConnectInfo_, so getCurrentConnectInfo reflects the node
        // chosen after the latest reconnect.
        pool_ = acquireNewActiveJedisPool();
    }

    private void loadAllTags(IJobRouterManager jobRouterManager) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            // The manager's names are copied into a mutable list. Matches are removed as they are
            // found, and whatever remains is the set of tags that still need adding.
            List<String> newTags = new CopyOnWriteArrayList<String>(jobRouterManager.getAllTagNames());

            // This makes the _alltags hash match the manager's tag set. Each tag is stored with
            // both field and value equal to the tag name.
            Set<String> oldTags = redis.hkeys("_alltags");
            for (String tag : oldTags) {
                if (newTags.contains(tag)) {
                    newTags.remove(tag);
                } else {
                    // remove old tags not known to the job router manager
                    redis.hdel("_alltags", tag);
                }
            }

            for (String tag : newTags) {
                redis.hset("_alltags", tag, tag);
            }
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402921));
        }
    }

    /**
     * Update the cached JobRouter configuration with the current configuration from
     * the job router manager.
     *
     * @throws FMEServerException
     *             if an error occurs.
     */
    public void refresh(IJobRouterManager jobRouterManager) throws FMEServerException {
        // A refresh deletes every engine's tag configuration after the tag index is rebuilt.
        // Engine tags must be assigned again afterwards.
        loadAllTags(jobRouterManager);
        // Clear the tags of every engine that has an engine configuration.
        for (String engine : getAllEngineNames()) {
            removeEngineTags(engine);
        }
    }

    /**
     * test the jedis pool has any available instance
     *
     * @return true if any member exists
     */
    boolean checkActiveQueueNodeAlive() {
        // On failure this method has already reconnected, so a later call may succeed on a new
        // active node.
        try (Jedis redis = pool_.getResource()) {
            // do a dummy get to verify the connection works
            redis.get("_init");
            return true;
        } catch (JedisException ex) {
            handleJedisException(ex);
            return false;
        }
    }

    /**
     * Returns true if the Job Router queue was initialized and false otherwise.
     *
     * @return True if the Job Queue is initialized and false otherwise.
     * @throws FMEServerException
     *             if an error occurs.
     */
    public boolean getJobQueueInit() throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            String init = redis.get("_init");
            // A missing key counts as not initialized. Any stored value other than "false" counts
            // as initialized.
            return ((init != null) && !init.equals("false"));
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402922));
        }
    }

    /**
     * Sets whether the Job Router queue has been initialized.
     *
     * @param init
     *            True if the queue is initialized and false otherwise.
     * @throws FMEServerException
     *             if an error occurs.
     */
    public void setJobQueueInit(boolean init) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            // The flag is stored as the literal strings "true" or "false", which getJobQueueInit
            // reads back.
            redis.set("_init", init ? "true" : "false");
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402923));
        }
    }

    private String getEngineConfigName(String engineName) {
        return "_enginecfg_" + engineName;
    }

    private String getEngineName(String engineConfigName) {
        // This assumes the "_enginecfg_" prefix. Names from getAllEngineNames always carry it
        // because of the key pattern used there.
        return engineConfigName.substring("_enginecfg_".length());
    }

    /**
     * Assigns the specified tags to the specified engine.
     *
     * @param engineName
     *            The FME Server engine's name (host).
     * @param tags
     *            The tags to assign to the engine.
     * @throws FMEServerException
     */
    public void setEngineTagProps(String engineName, List<JobTagProp> tags) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            String engineConfigName = getEngineConfigName(engineName);
            // Fields not named in the new list are dropped first, then every listed tag is
            // written. Each step is a separate Redis command, not one transaction. An empty list
            // clears the engine's hash.
            Set<String> oldTags = redis.hkeys(engineConfigName);
            for (JobTagProp newTag : tags) {
                oldTags.remove(newTag.getName());
            }

            for (String oldTag : oldTags) {
                redis.hdel(engineConfigName, oldTag);
            }

            for (JobTagProp newTag : tags) {
                String tag = newTag.getName();
                int priority = newTag.getPriority();
                FMEJobRouterTagType type = newTag.getType();

                redis.hset(engineConfigName, tag, encodeTag(tag, priority, type));
                // update tag index, in case new tags is added

                redis.hsetnx("_alltags", tag, tag);
            }
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402925,
            		                                                           new Object[] { engineName }));
        }
    }

    public void setEngineTagProp(String engineName, JobTagProp jobTagProp) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            String engineConfigName = getEngineConfigName(engineName);
            String tag = jobTagProp.getName();
            int priority = jobTagProp.getPriority();
            FMEJobRouterTagType type = jobTagProp.getType();

            // Only this tag's field is overwritten, and the _alltags index is not updated here,
            // unlike in setEngineTagProps.
            redis.hset(engineConfigName, tag, encodeTag(tag, priority, type));
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402926,
            		                                                           new Object[] { engineName }));
        }
    }

    /**
     * Removes all the tags from the specified engine.
     *
     * @param engineName
     *            The engine's name.
     * @throws FMEServerException
     */
    public void removeEngineTags(String engineName) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            String engineConfigName = getEngineConfigName(engineName);
            // Deleting the whole hash also removes the engine from getAllEngineNames.
            redis.del(engineConfigName);
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402927,
                                                                              new Object[] { engineName }));
        }
    }

    /**
     * Removes the specified tag from the specified engine.
     *
     * @param engineName
     *            The engine's name.
     * @param tag
     *            The tag to remove.
     * @throws FMEServerException
     */
    public void removeEngineTag(String engineName, String tag) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            String engineConfigName = getEngineConfigName(engineName);
            // do not remove the tag from engine index collection
            redis.hdel(engineConfigName, tag);
        } catch (JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402928,
                                                                              new Object[] { engineName, tag }));
        }
    }

    /**
     * Gets the names of all engines that have tags.
     *
     * @return The names of the engines that have tags.
     * @throws FMEServerException
     *             If there is an error.
     */

    public List<String> getAllEngineNames() throws FMEServerException {
        List<String> engineNames = new CopyOnWriteArrayList<String>();
        try (Jedis redis = pool_.getResource()) {
            String kEngineConfigMatchPattern = "_enginecfg_*";
            // This matches every key with the engine-config prefix. An engine whose hash has been
            // emptied or deleted has no key, so it is not listed.
            Set<String> engineConfigNames = redis.keys(kEngineConfigMatchPattern);
            for (String engineConfigName : engineConfigNames) {
                String engineName = getEngineName(engineConfigName);
                engineNames.add(engineName);
            }
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402939));
        }
        return engineNames;
    }

    /**
     * Gets all of the tags that have been assigned to the engine with the specified
     * name.
     *
     * @param engineName
     *            The engine's name.
     * @return A list of tags or the empty list.
     * @throws FMEServerException
     *             If there is an error.
     */
    public List<JobTagProp> getEngineTagProps(String engineName) throws FMEServerException {

        List<JobTagProp> jobTagProps = new CopyOnWriteArrayList<JobTagProp>();
        try (Jedis redis = pool_.getResource()) {
            String engineConfigName = getEngineConfigName(engineName);
            // A value that does not split into exactly three parts decodes to null, and that null
            // is added to the result as is.
            List<String> engineTagVals = redis.hvals(engineConfigName);
            for (String engineTagVal : engineTagVals) {
                jobTagProps.add(decodeTag(engineTagVal));
            }
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402929,
            		                                                           new Object[] { engineName }));
        }
        return jobTagProps;
    }

    /**
     * Gets all of the tags that have been configured.
     *
     * @return All of the tags, or an empty list.
     * @throws FMEServerException
     *             If there is an error.
     */
    public List<String> getAllTags() throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            List<String> tags = redis.hvals("_alltags");
            return tags;
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402930));
        }
    }

    public void setTag(String tag) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            redis.hset("_alltags", tag, tag);
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402931,
            		                                                           new Object[] { tag }));
        }
    }

    public void removeTag(String tag) throws FMEServerException {
        try (Jedis redis = pool_.getResource()) {
            // Only the index entry goes. Engine configurations that reference the tag keep it.
            redis.hdel("_alltags", tag);
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString( 402932,
            		                                                           new Object[] { tag }));
        }
    }

    /**
     * @return Queue metrics for all tags
     * @throws FMEServerException If there is an error.
     */
    public JobTagMetrics getJobTagMetrics() throws FMEServerException {
        JobTagMetrics jobTagMetrics = new JobTagMetrics();
        try (Jedis redis = pool_.getResource()) {
            List<String> tags = redis.hvals("_alltags");
            for (String tag : tags) {
                // Number of milliseconds a job has been in the queue.
                long queuedJobsTime = 0;
                // Check the first job in the queue.
                String val = redis.lindex(tag, 0);
                if (val != null) {
                    JobRequest jobRequest = new JobRequest(val);
                    java.util.Date dateQueued = jobRequest.getDateQueued();
                    if (dateQueued != null) {
                        // This is elapsed milliseconds since the head job was queued. For example,
                        // queued at 1000 ms and read at 4500 ms gives 3500.
                        queuedJobsTime = (new java.util.Date().getTime() - dateQueued.getTime());
                    }
                }

                // Get the number of jobs queued for this tag.
                Long length = redis.llen(tag);
                // A tag whose list key is absent gets length 0, so it is still reported.
                if (length != null) {
                    jobTagMetrics.put(new JobTagMetric(tag, length, queuedJobsTime));
                }
            }
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402930));
        }
        return jobTagMetrics;
    }

    public String getDefaultTag() {
        return "Default";
    }

    /**
     * This method does not support versioning, please pair version control with
     * versioning compatible data standards when using redis
     */
    private JobTagProp decodeTag(String val) {
        // The format is name|priority|typeInteger, as written by encodeTag. Name "gpu", priority 3
        // and type integer 1 give "gpu|3|1". A name containing '|' splits into more than three
        // parts and yields null. A non-numeric priority or type throws NumberFormatException.
        String[] nameAndPriorityAndType = val.split("\\|");
        if (nameAndPriorityAndType.length == 3) {
            return new JobTagProp( nameAndPriorityAndType[0],
                    Integer.parseInt(nameAndPriorityAndType[1]),
                    FMEJobRouterTagType.fromInteger(Integer.parseInt(nameAndPriorityAndType[2])));
        }
        return null;
    }

    private String encodeTag(String tagName, int priority, FMEJobRouterTagType type) {
        return tagName + "|" + priority + "|" + type.asInteger();
    }

}
