package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.jobs.IQueueConstants;
import COM.elrolix.fmeserver.jobs.IRedisConstants;
import COM.elrolix.fmeserver.jobs.JobTagMetric;
import COM.elrolix.fmeserver.jobs.JobTagMetrics;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.queue.IJobQueueNodeManager;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class JobRouterConfig implements IQueueConstants {
	private JedisPool pool_;
	private final MessageLogger msgLogger_;
	private final IJobQueueNodeManager jobQueueNodeMgr_;

	private IFMEQueueNodeInfo currentConnectInfo_;
	private String queuePassword_;
	private final int queueMaxNumClient_;

 	public JobRouterConfig(JobQueueNodeManager jobQueueNodeMgr, MessageLogger msgLogger, Properties configProperties) {
		jobQueueNodeMgr_ = jobQueueNodeMgr;
		msgLogger_ = msgLogger;

		Configuration configuration = Configuration.configuration();
		final int queuePort = configuration.getIntOrDefault(Configuration.PropertyKey.QUEUE_PORT, kQueueDefaultPort);
		// Holds a placeholder until acquireNewActiveJedisPool sets the real node. Port defaults to
		// 6379.
		currentConnectInfo_ = new FMEQueueNodeInfo(kQueueInvalidHost, kQueueInvalidHost, queuePort);
		
		queuePassword_ = configuration.getStringOrDefault(Configuration.PropertyKey.QUEUE_PASSWORD, "");

		try {
			final IFMEEncryptionKeyAccessor keyAccessor = new FMEEncryptionKeyAccessorFile(configProperties);
			queuePassword_ = FMEEncryptionUtils.AESdecryptData(queuePassword_, keyAccessor);
		} catch (FMEEncryptionException | FMEServerException e) {
			// Cannot get key to decrypt. Use password as is.
		}

		// Caps the pool's total connections, default 300.
		queueMaxNumClient_ = configuration.getIntOrDefault(Configuration.PropertyKey.QUEUE_MAXNUMCLIENT, IRedisConstants.kRedisDefaultMaxNumClient);

		pool_ = acquireNewActiveJedisPool();
	}

	/**
	 * This always returns a pool. With no active node it targets "invalidQueueHost" on port -1, so
	 * later calls fail and come back through handleJedisException for another lookup.
	 */
	private JedisPool acquireNewActiveJedisPool() {
		IFMEQueueNodeInfo jobQueueNodeInfo = null;
		
		// Ask the node manager for the currently active queue node
		try {
			jobQueueNodeInfo = jobQueueNodeMgr_.getActiveQueueNode();
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}

		final JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(queueMaxNumClient_);
		
		if (jobQueueNodeInfo != null) {
			msgLogger_.inform(
				IFMEServerInternalConstants.kResQueueConnecting,
				new Object[]{jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(), jobQueueNodeInfo.getPort()}
			);
											
			currentConnectInfo_ = new FMEQueueNodeInfo(
				jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(), jobQueueNodeInfo.getPort(),
				jobQueueNodeInfo.getIsActive(), jobQueueNodeInfo.getFailoverOrder()
			);
		} else {
			msgLogger_.warn(IFMEServerInternalConstants.kResQueueCannotGetActiveQueue, new Object[0]);
			currentConnectInfo_ = new FMEQueueNodeInfo(kQueueInvalidHost, kQueueInvalidHost, kQueueInvalidPort);
		}
		
		// The timeout is 5000 ms. The password may still be encrypted text if decryption failed
		// above; an empty one is passed as no password at all.
		return new JedisPool(poolConfig, currentConnectInfo_.getHost(), currentConnectInfo_.getPort(), kQueueDefaultTimeout, queuePassword_.isEmpty() ? null : queuePassword_);
	}
	
	public IFMEQueueNodeInfo getCurrentConnectInfo() {
		return currentConnectInfo_;
	}
	
	/**
	 * Initialize the jobrouter queues
	 * Should only be called when Active Queue Node is alive and without queue init
	 * 
	 * @param jobRouterManager source of the tag names
	 * @throws FMEServerException if the queues cannot be refreshed
	 */
	public void init(IJobRouterManager jobRouterManager) throws FMEServerException {
		// First ensure there is some alive queue node
		if (!checkActiveQueueNodeAlive()) {
			// Each failed check replaces the pool with one for a freshly looked-up active node, so
			// this retries up to three times. If all three fail, init returns without refreshing
			// and without throwing.
			if (!checkActiveQueueNodeAlive()) {
				if (!checkActiveQueueNodeAlive()) {
					return;
				}
			}
		}
	
		refresh(jobRouterManager);
	}
	
	private void logJedisExceptionError(JedisException e) {
		msgLogger_.error(IFMEServerInternalConstants.kResQueueFailedToConnect, new Object[0]);
		msgLogger_.error(e.getLocalizedMessage());
		msgLogger_.logStackTrace(e);	
	}
	
	/**
	 * Every JedisException ends up here. The old pool is closed and replaced with one for whatever
	 * node is now active. The failed operation is not retried; callers throw after this returns.
	 */
	private void handleJedisException(JedisException e) {
		logJedisExceptionError(e);

		// Destroy the current pool and acquire a new active JedisPool		  
		pool_.close();
		pool_ = acquireNewActiveJedisPool();
	}
	
	/**
	 * Syncs the all tags known to the JobManager and the queues.
	 * Removes all tags in queuing that are no longer in use.
	 * 
	 * @param jobRouterManager source of the tag names
	 * @throws FMEServerException if the tags cannot be synced
	 */
	private void loadAllTags(IJobRouterManager jobRouterManager) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			// Copied so that removing matched tags leaves the manager's list untouched.
			final List<String> newTags = new CopyOnWriteArrayList<String>(jobRouterManager.getAllTagNames());

			// "_alltags" maps each tag to itself. After this loop, newTags holds only tags missing
			// from the hash. Example: hash {A, B} and manager [B, C] delete A and then add C.
			for (String tag : jedis.hkeys("_alltags")) {
				if (newTags.contains(tag)) {
					newTags.remove(tag);
				} else {
					jedis.hdel("_alltags", tag);
				}
			}

			for (String tag : newTags) {
				jedis.hset("_alltags", tag, tag);
			}
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueLoadAllQueuesError));
		}
	}
	
	/**
	 * Refreshes the jobrouter after constructing Job Queue Manager instance
	 * 
	 * @throws FMEServerException
	 */
	public void refresh(IJobRouterManager jobRouterManager) throws FMEServerException {
		// Load all Tags from the job manager and clear the
		// tag configuration of every engine.
		loadAllTags(jobRouterManager);
		// Runs after the tag sync, and wipes every engine's tag configuration, so engines must set
		// their tags again.
		for (String engine : getAllEngineNames()) {
			removeEngineTags(engine);
		}
	}

	/**
	 * Checks to see if the Active Queue Node is alive
	 * 
	 * @return true if queue node is alive
	 */
	boolean checkActiveQueueNodeAlive() {
		try (final Jedis jedis = pool_.getResource()) {
			// Any round trip proves the node answers; the value is ignored.
			jedis.get("_init");
		} catch (JedisException e) {
			handleJedisException(e);
			return false;
		}

		return true;
	}
	
	/* 
	 * Init flag functions
	 */

	public boolean getJobQueueInit() throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			final String init = jedis.get("_init");
			// Only null or exactly "false" count as false; any other stored value counts as true.
			return ((init == null) || init.equals("false")) ? false : true;
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueGetInitStatusError));
		}
	}

	public void setJobQueueInit(boolean init) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			jedis.set("_init", init ? "true" : "false");
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueSetInitStatusError));
		}
	}
	
	/*
	 * Engine configuration functions.
	 */

    private String getEngineConfigName(String engineName) {
    	return "_enginecfg_" + engineName;
    }
    
    private String getEngineName(String engineConfigName) {
    	// Inverse of getEngineConfigName; expects the "_enginecfg_" prefix.
    	return engineConfigName.substring("_enginecfg_".length());
    }

    public void setEngineTagProps(String engineName, List<JobTagProp> tags) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			final String engineConfigName = getEngineConfigName(engineName);
			// This set is trimmed locally to the fields not in tags, and only those are deleted.
			// An empty tags list deletes every field, and Redis then drops the empty hash.
			final Set<String> oldTags = jedis.hkeys(engineConfigName);
				
			for (JobTagProp newTag : tags) {
				oldTags.remove(newTag.getName());
			}
	
			for (String oldTag : oldTags) {
				jedis.hdel(engineConfigName, oldTag);
			}
	
			for (JobTagProp newTag : tags) {
				final String tag = newTag.getName();
				final int priority = newTag.getPriority();
				final FMEJobRouterTagType type = newTag.getType();
				jedis.hset(engineConfigName, tag, encodeTag(tag, priority, type));
				// The utility queue tag is kept out of "_alltags". hsetnx leaves an existing entry
				// as it is.
				if (!tag.equals("_UtilityQueue_a8fe9db0925d")) {
					jedis.hsetnx("_alltags", tag, tag);
				}
			}
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueSetEngineTagsError, new Object[]{engineName}));
		}
    }

    /**
     * Unlike setEngineTagProps, this does not add the tag to "_alltags".
     */
    public void setEngineTagProp(String engineName, JobTagProp jobTagProp) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			final String engineConfigName = getEngineConfigName(engineName);
			final String tag = jobTagProp.getName();
			final int priority = jobTagProp.getPriority();
			final FMEJobRouterTagType type = jobTagProp.getType();
			jedis.hset(engineConfigName, tag, encodeTag(tag, priority, type));
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueAddEngineTagsError, new Object[]{engineName}));
		}
    }

    public void removeEngineTags(String engineName) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			final String engineConfigName = getEngineConfigName(engineName);
			jedis.del(engineConfigName);
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueRemoveEnginesTagsError, new Object[]{engineName}));
		}
    }

    public void removeEngineTag(String engineName, String tag) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			final String engineConfigName = getEngineConfigName(engineName);
			jedis.hdel(engineConfigName, tag);
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueRemoveEngineTagError, new Object[]{engineName, tag}));
		}
    }

    public List<String> getAllEngineNames() throws FMEServerException {
        List<String> engineNames = new CopyOnWriteArrayList<>();
		try (final Jedis jedis = pool_.getResource()) {
			final String kEngineConfigMatchPattern = "_enginecfg_*";
			Set<String> engineConfigNames = jedis.keys(kEngineConfigMatchPattern);
			for (String engineConfigName : engineConfigNames) {
				final String engineName = getEngineName(engineConfigName);
				engineNames.add(engineName);
			}
            return engineNames;
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueGetAllEngineNames));
		}
    }

    public List<JobTagProp> getEngineTagProps(String engineName) throws FMEServerException {
        List<JobTagProp> jobTagProps = new CopyOnWriteArrayList<>();
		try (final Jedis jedis = pool_.getResource()) {
			final String engineConfigName = getEngineConfigName(engineName);
			// decodeTag returns null for malformed values, so this list can hold null entries.
			for (String engineTagVal : jedis.hvals(engineConfigName)) {
				jobTagProps.add(decodeTag(engineTagVal));	
			}
            return jobTagProps;
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueGetEngineTagsError, new Object[]{engineName}));
		}
    }

    /*
	 * Get the default tag. ('Default')
	 */

    public String getDefaultTag() {
    	return "Default";
    }

    /**
	 * Decode a tag as stored in the configuration back into a JobTagProp object.
	 * 
	 * @param val stored value in the form name|priority|type
	 * @return the decoded tag, or null if the value is malformed
	 */
	private JobTagProp decodeTag(String val) {
		// Splits on a literal '|'. A tag name containing '|' gives more than three parts and
		// decodes to null. A non-numeric priority or type throws NumberFormatException.
		final String[] nameAndPriorityAndType = val.split("\\|");
		// Return the new Tag Prop with name, priority and type
		if (nameAndPriorityAndType.length == 3) {
			return new JobTagProp(nameAndPriorityAndType[0], Integer.parseInt(nameAndPriorityAndType[1]), FMEJobRouterTagType.fromInteger(Integer.parseInt(nameAndPriorityAndType[2])));
		}
		return null;
	}

	/**
	 * Encode a tag, a priority and a type into a string for storage in the configuration.
	 * 
	 * @param tagName name of the tag
	 * @param priority priority of the tag
	 * @param type type of the tag
	 * @return the value in the form name|priority|type
	 */
	private String encodeTag(String tagName, int priority, FMEJobRouterTagType type) {
		// Example: tag "Default", priority 5, type 1 gives "Default|5|1".
		return tagName + "|" + priority + "|"  + type.asInteger();
	}

    /**
     * Get all tags known to the JobManager and the queues
     * 
     * @return list of tags associated with queues
     * @throws FMEServerException
     */
	public List<String> getAllTags() throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			// Values equal the keys, because tags are stored as tag to tag.
			return jedis.hvals("_alltags");
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueGetAllTagsError));
		}
    }

    public void setTag(String tag) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			jedis.hset("_alltags", tag, tag);
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueSetTagError, new Object[]{tag}));
		}
    }

    public void removeTag(String tag) throws FMEServerException {
		try (final Jedis jedis = pool_.getResource()) {
			jedis.hdel("_alltags", tag);
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueRemoveTagError, new Object[]{tag}));
		}
    }
	
    /*
     * Tag metrics functions.
     */
	
    public JobTagMetrics getJobTagMetrics() throws FMEServerException {
		JobTagMetrics jobTagMetrics = new JobTagMetrics();
		try (final Jedis jedis = pool_.getResource()) {
			for (String tag : jedis.hvals("_alltags")) {
				long queuedJobsTime = 0;
                // Each tag also names a Redis list of queued jobs. The element at index 0 sets the
                // wait time, in ms: queued 90,000 ms ago gives 90000. An empty list or a missing
                // date leaves 0.
                String val = jedis.lindex(tag, 0);
                if (val != null) {
                    JobRequest jobRequest = new JobRequest(val);
                    Date queuedDate = jobRequest.getDateQueued();
                    if (queuedDate != null) {
                    	queuedJobsTime = new Date().getTime() - queuedDate.getTime();
                    }
                }
				// A missing list counts as 0. This length is read separately from the element
				// above, so the two can reflect different moments.
				Long numQueuedJobs = jedis.llen(tag);
				if (numQueuedJobs != null) {
					jobTagMetrics.put(new JobTagMetric(tag, numQueuedJobs, queuedJobsTime));
				}
			}
			return jobTagMetrics;
		} catch (JedisException e) {
			handleJedisException(e);
			throw new FMEServerException(msgLogger_.getMessageResourceString(IFMEServerInternalConstants.kResQueueGetAllTagsError));
		}
    }
}
