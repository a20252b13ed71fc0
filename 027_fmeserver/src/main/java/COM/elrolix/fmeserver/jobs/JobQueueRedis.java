/*
 * Keeps server jobs in Redis lists while recording each job's lifecycle in a database. submitJob
 * inserts a row and then pushes the job's JSON onto the list named by its tag. getJob blocks on a
 * set of lists and marks the popped job as pulled in the database, and archiveJob or cancelJob
 * move finished jobs from queued to completed rows. Each of the three database accessors (submit,
 * get, archive) is wrapped by its own Manager and guarded by its own class-wide lock. Redis
 * connections come from one shared pool, and any Redis failure replaces that pool with one for
 * whichever node the node manager now reports as active.
 */
package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.jobs.queue.IJobQueueNodeManager;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Java wrapper for accessing a redis service.
 *
 */
public class JobQueueRedis implements IFMEServerInternalConstants, IUtilityConstants, IJobQueue, IRedisConstants, IJobConfigConstants {
    /**
     * Replaced by handleJedisException after a Redis failure; volatile so threads calling
     * getResource see the newest pool without taking the object lock.
     */
    private volatile JedisPool pool_;
    /**
     * Asked for the currently active queue node each time a new pool is built.
     */
    private IJobQueueNodeManager jobQueueNodeMgr_;

    private String defaultQueueName;
    private FMEServerDBAccess dbSubmit_;
    private FMEServerDBAccess dbGet_;
    private FMEServerDBAccess dbArchive_;
    /**
     * Each Manager runs transactions on the matching accessor above, and every caller holds the
     * matching lock class below while doing so.
     */
    private final Manager submit_;
    private final Manager get_;
    private final Manager archive_;

    /**
     * Empty classes used only for their Class objects as locks; since a Class object is shared,
     * each lock serialises use of its accessor across every JobQueueRedis instance, not just this
     * one.
     */
    private class DBSubmit {}
    private class DBGet {}
    private class DBArchive {}

    private IFMEResourceBundle resBundle_;
    private MessageLogger msgLogger_;
    /**
     * Defaults to 20; a value of zero skips the sleep, so the retry loops try again immediately.
     */
    private long retryWaitTimeSec_; // db retry wait time, in seconds.

    /**
     * Placeholder until the constructor builds the first pool; 6379 is the Redis default port.
     */
    private IFMEQueueNodeInfo currentConnectInfo_ = new FMEQueueNodeInfo("invalidRedisHost", "invalidRedisHost", 6379);
    private String redisPassword_;
    private int redisMaxNumClient_;

    /**
     * ManagerBase is in another package, so its protected execute methods would not be callable
     * from here; redeclaring them in this nested class, which sits in this package, makes them
     * reachable from the enclosing class.
     */
    private static class Manager extends ManagerBase {

        Manager(FMEServerDBAccess db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
            super(db, messageLogger, resourceBundle);
        }

        @Override
        protected <T> T execute(Transaction<T> transaction) throws FMEServerException {
            return super.execute(transaction);
        }

        @Override
        protected void execute(TransactionWithoutReturn transaction) throws FMEServerException {
            super.execute(transaction);
        }
    }

    /**
     * Order matters: the password, client limit and node manager must all be set before
     * acquireNewActiveJedisPool reads them, so the pool is built last.
     */
    public JobQueueRedis(JobQueueNodeManager jobQueueNodeManager, String defaultQueueName, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, Properties configProperties) throws FMEServerException {
        this.defaultQueueName = defaultQueueName;
        msgLogger_ = msgLogger;
        resBundle_ = resourceBundle;

        redisPassword_ = configProperties.getProperty("QUEUE_PASSWORD", "");
        try {
            IFMEEncryptionKeyAccessor keyAccessor = new FMEEncryptionKeyAccessorFile(configProperties);
            // If decryption throws, the value read from configuration is used unchanged.
            redisPassword_ = FMEEncryptionUtils.AESdecryptData(redisPassword_, keyAccessor);
        } catch (FMEEncryptionException | FMEServerException e) {
            // just continue and use the clear text password from conf
        }
        // Defaults to 300 pooled connections; a non-numeric value throws NumberFormatException out
        // of the constructor.
        redisMaxNumClient_ = Integer.valueOf(configProperties.getProperty("QUEUE_MAXNUMCLIENT", String.valueOf(300)));

        // create the FMEServerDBAccess
        dbSubmit_ = new FMEServerDBAccess(configProperties);
        dbGet_ = new FMEServerDBAccess(configProperties);
        dbArchive_ = new FMEServerDBAccess(configProperties);

        // The catch cannot tell which init raised the SQLException, so all three accessors get the
        // rollback handling before the constructor fails.
        try {
            dbSubmit_.init();
            dbGet_.init();
            dbArchive_.init();
        } catch (SQLException e) {
            msgLogger_.error("SQLException: " + e.getLocalizedMessage());
            dbSubmit_.handleRollbackException(e);
            dbGet_.handleRollbackException(e);
            dbArchive_.handleRollbackException(e);
            throw new FMEServerException(resBundle_.getMessage(408418));
        }

        submit_ = new Manager(dbSubmit_, msgLogger, resourceBundle);
        get_ = new Manager(dbGet_, msgLogger, resourceBundle);
        archive_ = new Manager(dbArchive_, msgLogger, resourceBundle);

        // The checks short-circuit, so when submit_ fails to initialise, get_ and archive_ are
        // never initialised before the exception.
        if (!submit_.init(configProperties) || !get_.init(configProperties) || !archive_.init(configProperties)) {
            throw new FMEServerException(resBundle_.getMessage(408418));
        }

        // load other config
        retryWaitTimeSec_ = Long.valueOf(configProperties.getProperty("TRANSACTION_DB_RETRY_WAIT", "20"));

        jobQueueNodeMgr_ = jobQueueNodeManager;
        pool_ = acquireNewActiveJedisPool();
    }

    /**
     * Asks the node manager for the active node, records it in currentConnectInfo_ and builds a
     * pool against it. If the lookup throws or returns null, a pool is still built against a
     * placeholder host with port -1; obtaining connections from it then fails with a
     * JedisException, and each such failure runs the lookup again through handleJedisException.
     */
    private JedisPool acquireNewActiveJedisPool() {
        IFMEQueueNodeInfo jobQueueNodeInfo = null;
        try {
            jobQueueNodeInfo = jobQueueNodeMgr_.getActiveQueueNode();
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }

        // setMaxTotal caps how many connections the pool hands out at once.
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(redisMaxNumClient_);

        if (jobQueueNodeInfo != null) {
            msgLogger_.inform(402911, jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(), jobQueueNodeInfo.getPort());
            currentConnectInfo_ = new FMEQueueNodeInfo(jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(),
                jobQueueNodeInfo.getPort(), jobQueueNodeInfo.getIsActive(), jobQueueNodeInfo.getFailoverOrder());
        } else {
            msgLogger_.warn(402910);
            currentConnectInfo_ = new FMEQueueNodeInfo("invalidRedisHost", "invalidRedisHost", -1);
        }

        // 5000 is the Jedis connection timeout in milliseconds; an empty password is passed as
        // null so the pool does not authenticate.
        return new JedisPool(poolConfig, currentConnectInfo_.getHost(), currentConnectInfo_.getPort(),
                5000, redisPassword_.isEmpty() ? null : redisPassword_);
    }

    @Override
    public IFMEQueueNodeInfo getCurrentConnectInfo() {
        return currentConnectInfo_;
    }

    @Override
    public String getDefaultQueueName() {
        return defaultQueueName;
    }

    /**
     * Broadcast notifications via list to engine instances
     * Notify Engines => NOTIFY
     *
     * Uses a "list" in Redis. Each engine instance reads from a distinct list.
     *
     * @param enginenames String list of engine-names to broadcast messages to
     * @throws COM.elrolix.fmeserver.api.FMEServerException
     */
    @Override
    public void notifyEngines(List<String> enginenames) throws FMEServerException {
        // When an engine waits in getJob with its notification list among the queue names, this
        // push wakes it and redis_get_blockingarray returns null for that engine instead of a job.
        for (String engine : enginenames) {
            redis_add("_pzero_" + engine, "NOTIFY");
        }
    }

    /**
     * Place a FMEServerJob in the queue instance for execution.
     *
     * @param job job request
     * @return job ID
     * @throws COM.elrolix.fmeserver.api.FMEServerException
     */
    @Override
    public long submitJob(final JobRequest job) throws FMEServerException {
        // if incoming job is paused: return a failure code
        if (isIncomingJobsPaused()) {
            // Returns before anything is written, so a paused submit leaves neither a database row
            // nor a Redis entry.
            return -2;
        }

        long job_id;
        // The lock covers both the insert and the Redis push, so jobs submitted through this class
        // reach Redis in the order their IDs were assigned.
        synchronized (DBSubmit.class) {
            job_id = submit_.execute(() -> {
                // save it to db
                job.setDateQueued(new Date());
                job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
                dbSubmit_.insertJob(job.getDateQueued(), job.getDateStarted(), job.getDateFinished(), Utils.jobStatusToInteger(job.getJobStatus()), job.getDescription(),
                    job.getNumRetries(), job.getKeyword(), job.getRequest(), job.getPriority(), job.getDateQueuedHash(), job.getTTL(), job.getTTC(), job.getRTC(), job.getTag(),
                    Utils.mapToBase64EncodedString(job.getNMDirectives()), job.getResult(), job.getRequesterResultPort(), job.getRequesterHost(), job.getEngineInstance(),
                    job.getEngineHost(), job.getUserID(), job.getResultMode(), job.getEngineMgrHost(), job.getContextID(),
                    job.getRepositoryName(), job.getWorkspaceName(), job.getSourceType(), job.getSourceID());

                // get job id associated with this job
                long id = dbSubmit_.getJobsLastInsertID();
                // -1 means no ID could be read back; failing here stops a job without an ID from
                // being pushed.
                if (id == -1) {
                    throw new FMEServerException(resBundle_.getMessage(402901));
                }
                return id;
            });

            // Set before the push, which serialises the job as it stands; if the push then fails,
            // the inserted row remains and the exception reaches the caller.
            job.setJobID(job_id);

            // then put it in Redis
            redis_add(job);
        }
        return job_id;
    }

    /**
     * Logs the redis exception.
     *
     * @param e redis exception
     */
    private void log(JedisException e) {
        msgLogger_.error(402902);
        msgLogger_.error(e.getLocalizedMessage());
        msgLogger_.logStackTrace(e);
    }

    /**
     * redis exception handle, close connection and try to connect to another possible active queue node
     *
     * @param e redis exception
     */
    private synchronized void handleJedisException(JedisException e) {
        // Synchronized so pool replacements happen one at a time; a second thread that failed on
        // the old pool still closes and rebuilds afterwards, just after the first.
        log(e);

        // close the pool and reconnect to the currently active queue node
        pool_.close();
        // The new pool targets whatever node the node manager reports now, which can differ from
        // the one that failed.
        pool_ = acquireNewActiveJedisPool();
    }

    /**
     * Appends to the tail of the list named by the job's tag, while getJob and redis_get pop from
     * the head, giving first-in first-out order per tag.
     */
    private void redis_add(JobRequest job) throws FMEServerException {
        try (Jedis redis_ = pool_.getResource()) {
            String msgprintable = job.toJson();
            redis_.rpush(job.getTag(), msgprintable);
        } catch (JedisException e) {
            handleJedisException(e);
            // The pool has been rebuilt by this point, but the push itself is not retried; the
            // caller sees the failure.
            throw new FMEServerException(msgLogger_.getMessageResourceString(402917));
        }
    }

    private void redis_add(String queue, String submit_msg) throws FMEServerException {
        try (Jedis redis_ = pool_.getResource()) {
            redis_.rpush(queue, submit_msg);
        } catch (JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402916));
        }
    }

    /**
     * Runs on the get accessor under the DBGet lock, storing the job's retry count and status by
     * job ID.
     */
    private void resubmitJob_DB(final JobRequest job) throws FMEServerException {
        synchronized (DBGet.class) {
            get_.execute(() -> dbGet_.updateQueuedJobNumRetries(job.getJobID(), job.getNumRetries(), Utils.jobStatusToInteger(job.getJobStatus())));
        }
    }

    /**
     * Redis is updated first, so the job is already visible to engines when the loop starts; the
     * loop then repeats the database update, sleeping retryWaitTimeSec_ seconds between attempts,
     * and exits only on success or an unchecked exception.
     */
    @Override
    public void resubmitJob(JobRequest job) throws FMEServerException {
        // Set up the job to be put in redis
        job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);

        // put it in Redis
        redis_add(job);

        // update job_numretries in database
        boolean dbSuccess = false;
        do {
            try {
                resubmitJob_DB(job);
                dbSuccess = true;
            } catch (FMEServerException e) {
                msgLogger_.logStackTrace(e);
                if (retryWaitTimeSec_ > 0) {
                    try {
                        Thread.sleep(retryWaitTimeSec_ * 1000);
                    } catch (InterruptedException ie) {
                        // An interrupt only ends the current sleep; the loop keeps retrying.
                        msgLogger_.logStackTrace(ie);
                    }
                }
            }
        } while (dbSuccess == false);
    }

    /**
     * Records the start time, pulled status, engine instance, engine host, manager host and
     * context ID against the job's ID.
     */
    private void getJob_DB(final JobRequest job) throws FMEServerException {
        synchronized (DBGet.class) {
            get_.execute(() -> dbGet_.updateJobRunning(job.getJobID(), job.getDateStarted(), Utils.jobStatusToInteger(job.getJobStatus()), job.getEngineInstance(), job.getEngineHost(), job.getEngineMgrHost(), job.getContextID()));
        }
    }

    @Override
    public List<String> getPackageDependencies(String repository, String workspace) throws FMEServerException {
        // Lookups chain: a missing repository or workspace yields -1, which is passed into the
        // next query, and a missing property row gives an empty list. Checked SQLExceptions are
        // rethrown through sneakyThrow because the transaction lambda cannot declare them.
        synchronized (DBGet.class) {
            return get_.execute(() -> {
                try {
                    long repositoryId = getRepositoryId(dbGet_, repository);
                    long workspaceId = getWorkspaceId(dbGet_, repositoryId, workspace);
                    return getWorkspaceProperty(dbGet_, workspaceId, "dependencies", "packages");
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
        }
    }

    /**
     * Returns the first column of the first matching row, or -1 when no row matches.
     */
    private long getRepositoryId(FMEServerDBAccess db, String repositoryName) throws SQLException {
        try (ResultSet result = db.getRepositoryIDByName(repositoryName)) {
            if (result.next()) {
                return result.getLong(1);
            } else {
                return -1L;
            }
        }
    }

    private long getWorkspaceId(FMEServerDBAccess db, long repositoryId, String workspaceName) throws SQLException {
        try (ResultSet result = db.getItemIDByName(repositoryId, workspaceName)) {
            if (result.next()) {
                return result.getLong(1);
            } else {
                return -1L;
            }
        }
    }

    /**
     * The property value is read from the second column and is expected to hold a JSON array of
     * strings.
     */
    private List<String> getWorkspaceProperty(FMEServerDBAccess db, long itemId, String propCategory, String propName) throws SQLException {
        try (ResultSet result = db.getItemProp(itemId, propCategory, propName)) {
            if (result.next()) {
                return toList(result.getString(2));
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Turns JSON array text such as ["a","b"] into a list of its elements in the same order; text
     * that is not a JSON array makes the JSONArray constructor throw.
     */
    private static List<String> toList(String jsonStringArray) {
        List<String> list = new ArrayList<>();
        JSONArray json = new JSONArray(jsonStringArray);
        for (int i = 0; i < json.length(); i++) {
            list.add(json.getString(i));
        }

        return list;
    }

    /**
     * Gets a job from the queue. If it is not available will return null.
     * If it is available it will delete it from the queue.
     *
     * @param queueName name of queue in Redis to be read
     * @return JobRequest that comes out of the queue
     */
    private JobRequest redis_get(String queueName) {
        // Non-blocking head pop. An empty list, an entry JobRequest cannot parse and a Redis
        // failure all return null; in the parse case the entry has already been removed from the
        // list.
        try (Jedis redis_ = pool_.getResource()) {
            String job_data = redis_.lpop(queueName);
            if (job_data != null) {
                try {
                    JobRequest job = new JobRequest(job_data);
                    return job;
                } catch (Exception ex) {
                    msgLogger_.logStackTrace(ex);
                    return null;
                }
            } else {
                return null;
            }
        } catch (JedisException e) {
            handleJedisException(e);
            return null;
        }
    }

    /**
     * Gets a job from a blocking array of Redis Queues, waiting up to 10 seconds
     * for one to become available. If it is available it will delete it from the queue.
     *
     * @param queueNames names of the queues in Redis to be read
     * @param engname engine instance whose notification list is not treated as a job
     * @return JobRequest that comes out of the queues, or null if none was read
     */
    private JobRequest redis_get_blockingarray(String[] queueNames, String engname) {
        // BLPOP waits up to 10 seconds across all the lists, checking them in the order given, and
        // pops from the first non-empty one; its reply is the list name followed by the value.
        try (Jedis redis_ = pool_.getResource()) {
            List<String> keyval = redis_.blpop(10, queueNames);

            // the return of the call above would have two parts, queuename & msg
            // get the one that is most likely to be a job msg
            String job_data = null;
            // An entry from this engine's own notification list is only a wake-up, so it yields
            // null; an entry from any other list is parsed as a job.
            if (keyval != null && keyval.size() >= 2 && keyval.get(0).equals("_pzero_" + engname) == false) {
                job_data = keyval.get(1);
            }
            
            if (job_data != null) { // only if a job is returned from redis, then we will process
                try {
                    // create a new job from this, and then validate it ...
                    JobRequest job = new JobRequest(job_data);
                    return job;
                } catch (Exception ex) {
                    msgLogger_.logStackTrace(ex);
                    return null;
                }
            } else { // if no job returned from redis, then return null.
                return null;
            }
        } catch (JedisException e) {
            handleJedisException(e);
            // put the thread to sleep for 10 seconds & let it retry
            try {
                // The 10-second pause matches the blocking timeout, so a caller polling in a loop
                // waits about as long against a failed node as against an empty queue.
                Thread.sleep(10000);
            } catch (InterruptedException ex) {                
            }
            return null;
        }
    }

    /**
     * In one archive_ transaction, copies the job into the completed jobs and then deletes it from
     * the queued jobs. The requester host and port stored for the job ID, when present, replace
     * the values carried by the job object.
     */
    private void archiveJob_DB(JobRequest job) throws FMEServerException {
        synchronized (DBArchive.class) {
            archive_.execute(() -> {
                try {
                    try {
                        // get job's client requester (host, port) tuples
                        dbArchive_.getResultClientById(job.getJobID())
                            .ifPresent(client -> job.setRequester(client.host, client.port));

                        // insert job in the normal place
                        dbArchive_.insertCompletedJob(job.getJobID(), job.getDateQueued(), job.getDateStarted(), job.getDateFinished(), Utils.jobStatusToInteger(job.getJobStatus()),
                            job.getDescription(), job.getNumRetries(), job.getKeyword(), job.getRequest(), job.getPriority(), job.getDateQueuedHash(), job.getTTL(), job.getTTC(), job.getRTC(),
                            job.getTag(), Utils.mapToBase64EncodedString(job.getNMDirectives()), job.getResult(), job.getRequesterResultPort(), job.getRequesterHost(),
                            job.getEngineInstance(), job.getEngineHost(), job.getUserID(), job.getResultMode(), job.getEngineMgrHost(), job.getContextID(),
                            job.getRepositoryName(), job.getWorkspaceName(), job.getSourceType(), job.getSourceID());

                        // and, delete it
                        dbArchive_.deleteJobFromQueuedJobs(job.getJobID());
                    } catch (SQLException e) {
                        String sqlState = e.getSQLState();
                        // SQLState class 23 is the SQL-standard integrity constraint violation
                        // class, such as a duplicate key on insertCompletedJob; a null state or
                        // any other class is rethrown unchanged and handled as an ordinary
                        // failure.
                        if (sqlState == null || sqlState.startsWith("23") ==  false) {
                            throw e;
                        }
                        // otherwise, this is an integrity constraint violation, so the job cannot be archived.
                        msgLogger_.error(e.getLocalizedMessage());
                        msgLogger_.logStackTrace(e);
                        // The message starts with the numeric code and a colon, as in "402912:"
                        // followed by the localized text; archiveJob matches that prefix to stop
                        // retrying.
                        String errorMsg = String.valueOf(402912) + ":" + msgLogger_.getMessageResourceString(402912, job.getJobID());
                        throw new FMEServerException(errorMsg, e);
                    }
                    return null;
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
        }
    }

    @Override
    public JobRequest getJob(String engineInstance, String engineHost, String engineMgr, String[] queueNames) {
        try {
            if (isOutgoingJobsPaused()) {
                return null;
            }
        } catch (FMEServerException e) {
            return null;
        }
        
        JobRequest job = redis_get_blockingarray(queueNames, engineInstance);

        if (job == null) {
            return null;
        }

        // Set up the job to be marked as pulled
        job.setContextID(UUID.randomUUID().toString());
        job.setDateStarted(new Date());
        job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.PULLED);
        job.setEngineHost(engineHost);
        job.setEngineInstance(engineInstance);
        job.setEngineMgrHost(engineMgr);

        // The job has already left Redis, so the database update is retried until it succeeds,
        // sleeping retryWaitTimeSec_ seconds between attempts.
        boolean dbSuccess = false;
        do {
            try {
                // update the job in the database
                getJob_DB(job);
                dbSuccess = true;
            } catch (FMEServerException e) {
                msgLogger_.logStackTrace(e);
                if (retryWaitTimeSec_ > 0) {
                    try {
                        Thread.sleep(retryWaitTimeSec_ * 1000);
                    } catch (InterruptedException ie) {
                        msgLogger_.logStackTrace(ie);
                    }
                }
            }
        } while (dbSuccess == false);

        return job;
    }

    @Override
    public JobRequest getRunningJob(String engineInstance, String engineHost) {
        try {
            if (isOutgoingJobsPaused()) {
                return null;
            }
        } catch (FMEServerException e) {
            return null;
        }

        JobRequest job = null;
        boolean dbSuccess = false;
        do {
            try {
                // Get job from DB
                job = getRunningJob_DB(engineInstance, engineHost);
                dbSuccess = true;
            } catch (FMEServerException e) {
                msgLogger_.logStackTrace(e);
                if (retryWaitTimeSec_ > 0) {
                    try {
                        Thread.sleep(retryWaitTimeSec_ * 1000);
                    } catch (InterruptedException ie) {
                        msgLogger_.logStackTrace(ie);
                    }
                }
            }
        } while (dbSuccess == false);

        return job;
    }

    /**
     * Only the first row is used if several rows match.
     */
    private JobRequest getRunningJob_DB(String engineInstance, String engineHost) throws FMEServerException {
        synchronized (DBGet.class) {
            return get_.execute(() -> {
                try (ResultSet result = dbGet_.getRunningJobByEngine(engineInstance, engineHost)) {
                    if (result.next()) {
                        return new JobRequest(result);
                    } else {
                        return null;
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
        }
    }

    @Override
    public void archiveJob(JobRequest job) throws FMEServerException {
        boolean dbSuccess = false;
        do {
            try {
                // archive in db
                archiveJob_DB(job);
                dbSuccess = true;
            } catch (FMEServerException e) {
                msgLogger_.logStackTrace(e);
                if (e.getMessage().startsWith(String.valueOf(402912))) {
                    throw new FMEServerException(e); // just re-throw
                }
                if (retryWaitTimeSec_ > 0) {
                    try {
                        Thread.sleep(retryWaitTimeSec_ * 1000);
                    } catch (InterruptedException ie) {
                        msgLogger_.logStackTrace(ie);
                    }
                }
            }
        } while (dbSuccess == false);

    }

    @Override
    public void cancelJob(JobRequest job) throws FMEServerException {
        if (job != null) {
            // prefix the result with the cancel reason code
            String jobFailedCancelReasonCode = "231047" + ":";
            String result = jobFailedCancelReasonCode + resBundle_.getMessage(404613, "");

            job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.ABORTED);
            job.setResult(result);
            job.setDateFinished(new Date());

            archiveJob(job);
        }
    }

    @Override
    public void cancelAllJobs(String userName, List<String> queueNames) throws FMEServerException {
        String val;
        try (Jedis redis_ = pool_.getResource()) {
            for (String qname : queueNames) {
                long maxLoop, counter;
                if (userName == null) { // admin cancel all jobs
                    // This branch stops after counter exceeds maxLoop, which allows maxLoop + 1
                    // pops. For example, a length of 3 permits 4 pops, so an entry pushed during
                    // the loop can also be reached.
                    maxLoop = redis_.llen(qname); // Limit the looping to queue length.
                    counter = 0;
                    do {
                        val = redis_.lpop(qname); // Check all jobs in queue for a cancel request
                        if (val != null){
                            counter++;
                            JobRequest jobCancel = new JobRequest(val);
                            cancelJob(jobCancel);
                        }
                    } while ((val != null) && (counter <= maxLoop));
                } else { // user cancel all his/her jobs only
                    maxLoop = redis_.llen(qname); // Limit the looping to queue length.
                    counter = 0;
                    do {
                        // RPOPLPUSH on the same list moves the tail entry to the head without
                        // losing it, so n rotations visit each of n entries once and restore the
                        // order: [a,b,c] becomes [c,a,b], then [b,c,a], then [a,b,c].
                        val = redis_.rpoplpush(qname, qname); // Check all jobs in queue for a cancel request
                        if (val != null) {
                            counter++;
                            JobRequest job = new JobRequest(val);
                            // redis_remove deletes the first entry equal to job.toJson(), so the
                            // cancel happens only when re-serialising the parsed job reproduces
                            // the stored text; the && order skips the removal for other users'
                            // jobs.
                            if (userName.equals(job.getUserID()) && redis_remove(job)) {
                                cancelJob(job);
                            }
                        }
                    } while ((val != null) && (counter < maxLoop));
                }
            }
        } catch (JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402918));
        }
    }

    @Override
    public void restoreJob(JobRequest job) throws FMEServerException {
        // first, remove the job from redis to avoid duplication
        redis_remove(job);

        // now, add it to redis
        job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
        redis_add(job); // db is un-touched
    }

    /**
     * LREM with count 1 deletes the first entry, scanning from the head, whose text equals the
     * job's JSON exactly; the result says whether any entry was removed.
     */
    private boolean redis_remove(JobRequest job) throws FMEServerException {
        try (Jedis redis_ = pool_.getResource()) {
            String submit_msg = job.toJson();
            long numRemoved = redis_.lrem(job.getTag(), 1, submit_msg);
            return (numRemoved > 0);
        } catch (JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402919));
        }
    }

    @Override
    public boolean removeJob(JobRequest job) throws FMEServerException {
        return redis_remove(job);
    }

    /**
     * Deletes each named list as a whole; the jobs' database rows are left unchanged.
     */
    private void redis_removeall(List<String> queueNames) throws FMEServerException {
        try (Jedis redis_ = pool_.getResource()) {
            for (String qname : queueNames) {
                redis_.del(qname);
            }
        } catch (JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402920));
        }
    }

    @Override
    public void removeAllJobs(List<String> queueNames) throws FMEServerException {
        redis_removeall(queueNames);
    }

    @Override
    public void moveJobs(String srcqueue, String dstqueue) throws FMEServerException {
        if (srcqueue.equals(dstqueue)) {
            msgLogger_.warn(402903);
            return;
        }

        JobRequest job = null;
        do {
            // get a job from the src queue and then move it to the dst queue
            job = redis_get(srcqueue);
            if (job != null) {
                job.setTag(dstqueue);
                // The database row is retagged before the Redis push, so the row already names
                // dstqueue by the time the job appears there.
                updateJobTag_DB(job);

                restoreJob(job);
            }
        } while (job != null);
    }

    private void updateJobTag_DB(JobRequest job) throws FMEServerException {
        synchronized (DBGet.class) {
            get_.execute(() -> dbGet_.updateJobTag(job.getJobID(), job.getTag()));
        }
    }

    @Override
    public void pauseIncomingJobs(boolean bpause) throws FMEServerException {
        synchronized (DBSubmit.class) {
            // Stored as YES or NO; the is*Paused methods compare against YES without regard to
            // case, so any other stored value counts as not paused.
            submit_.execute(() -> dbSubmit_.updateConfig("pause_queue_incoming", (bpause == true) ? "YES" : "NO"));
        }
    }

    @Override
    public boolean isIncomingJobsPaused() throws FMEServerException {
        synchronized (DBSubmit.class){
            return submit_.execute(() -> dbSubmit_.getConfigValue("pause_queue_incoming").equalsIgnoreCase("YES"));
        }
    }

    @Override
    public void pauseOutgoingJobs(boolean bpause) throws FMEServerException {
        synchronized (DBSubmit.class) {
            submit_.execute(() -> dbSubmit_.updateConfig("pause_queue_outgoing", (bpause == true) ? "YES" : "NO"));
        }
    }

    @Override
    public boolean isOutgoingJobsPaused() throws FMEServerException {
        synchronized (DBSubmit.class){
            return submit_.execute(() -> dbSubmit_.getConfigValue("pause_queue_outgoing").equalsIgnoreCase("YES"));
        }
    }

    @Override
    public IFMEQueueNodeStatus test(IFMEQueueNodeInfo nodeInfo) {
        if (StringUtils.isEmpty(nodeInfo.getHost())) {
            return new FMEQueueNodeStatus(false, msgLogger_.getMessageResourceString(404629));
        }
        if (nodeInfo.getPort() <= 0) {
            return new FMEQueueNodeStatus(false, msgLogger_.getMessageResourceString(404630));
        }
        try (Jedis jedis = new Jedis(nodeInfo.getHost(), nodeInfo.getPort())) {
            if (!redisPassword_.isEmpty())
                jedis.auth(redisPassword_);
            jedis.connect(); // if connect failed, will throw exception
            return new FMEQueueNodeStatus(true, "success");
        } catch (Exception e) {
            return new FMEQueueNodeStatus(false, parseErrorMessage(e));
        }
    }

    @Override
    public boolean checkActiveQueueNodeAlive() {
        try (Jedis redis_ = pool_.getResource()) {
            // only whether the call succeeds matters, not the value
            redis_.get("_init");
        } catch (JedisException e) {
            handleJedisException(e);
            return false;
        }

        return true;
    }

    private String parseErrorMessage(Exception e) {
        // Only JedisException causes are mapped: an unknown host gives a message that includes the
        // exception text, and a refused connection gives a fixed message. Everything else falls
        // back to the exception's own localized message.
        if (e instanceof JedisException) {
            Throwable throwable = e.getCause();
            if (throwable != null) {
                if (throwable instanceof UnknownHostException) {
                    return msgLogger_.getMessageResourceString(404631, e.getLocalizedMessage());
                } else if (throwable instanceof ConnectException) {
                    return msgLogger_.getMessageResourceString(404632);
                }
            }
        }
        return e.getLocalizedMessage();
    }

    /**
     * Rethrows a checked exception from inside a transaction lambda without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception, checked or
        // not, is thrown unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(t), and the method never returns normally.
        throw (T) thrown;
    }

}
