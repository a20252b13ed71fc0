package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.JobStatistic;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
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
 * The interface between the FMEServer API and the queue-related DB tables
 */
public class JobQueueRedis extends ManagerBase implements IFMEServerInternalConstants, IUtilityConstants, IJobQueue, IRedisConstants, IJobConfigConstants {
    
    
    private volatile                JedisPool       pool_;
    
    private final                   IJobQueueNodeManager               jobQueueNodeMgr_;
    private final                   String                             defaultQueueName;

    private final                   IFMEResourceBundle                 resBundle_;
    private final                   MessageLogger                      msgLogger_;
    private final                   String                             logHome_;
    private final                   long                               retryWaitTimeSec_;
    /**
     * This placeholder holds until the constructor builds the first pool. 6379 is the standard
     * Redis port.
     */
    private                         IFMEQueueNodeInfo                  currentConnectInfo_ = new FMEQueueNodeInfo("invalidRedisHost", "invalidRedisHost", 6379);
    
    private                         String                             redisPassword_;
    private final                   int                                redisMaxNumClient_;


    // keys for the queue stats for redis
    private static final String kJobStatKeyCreditsUsed      = "fme_jobstat_creditsused";
    private static final String kJobStatKeyEngineUptime     = "fme_jobstat_engineuptime";
    private static final String kJobStatKeyElapsedTime      = "fme_jobstat_elapsedtime";
   
    // refresh job message for notify task
    private static final String kRefreshMsg                 = "REFRESH";
    private static final String kNotifyMsg                  = "NOTIFY";
    
    /**
     * Creates a new JobQueue (interface between the FMEServer API and the job queue)
     * 
     * @param queueNodeMgr instance of IJobQueueNodeManager which interfaces to the QUEUE_NODE table
     * @param queueName default queue name
     * @param dbPool an FMEServerDBConnectionPool
     * @param msgLogger an initialized MessageLogger
     * @param resourceBundle an initialized IFMEResourceBundle
     * @param configProperties configuration properties
     */
    public JobQueueRedis(JobQueueNodeManager queueNodeMgr, String queueName, FMEServerDBConnectionPool dbPool, MessageLogger msgLogger, IFMEResourceBundle resourceBundle, Properties configProperties) {
        super(dbPool, msgLogger, resourceBundle);
        defaultQueueName = queueName;
        
        msgLogger_ = msgLogger;
        resBundle_ = resourceBundle;
        
        redisPassword_ = configuration_.getStringOrDefault(Configuration.PropertyKey.QUEUE_PASSWORD, "");
        
        // attempt to decrypt the password - if the password was not encrypted, it should stay the same
        try {
            IFMEEncryptionKeyAccessor keyAccessors = new FMEEncryptionKeyAccessorFile(configProperties);
            // If decryption throws, the configured value is kept as is, so a plain-text password
            // still works.
            redisPassword_ = FMEEncryptionUtils.AESdecryptData(redisPassword_, keyAccessors);
        } catch (FMEServerException e) {
            // do nothing.
        }
        
        // The maximum number of pooled connections defaults to 300.
        redisMaxNumClient_ = configuration_.getIntOrDefault(Configuration.PropertyKey.QUEUE_MAXNUMCLIENT, 300);
        
        // The retry wait in seconds defaults to 20 and is used by every infinite retry loop in
        // this class.
        retryWaitTimeSec_ = configuration_.getLongOrDefault(Configuration.PropertyKey.TRANSACTION_DB_RETRY_WAIT, 20L);
        logHome_ = configuration_.getStringOrDefault(Configuration.PropertyKey.LOGS_HOME, "");
        
        jobQueueNodeMgr_ = queueNodeMgr;
        
        // get new Jedis Pool
        pool_ = acquireNewActiveJedisPool();
    }
    
    /**
     * Creates a new Jedis Pool with the currently active node 
     * @return pool connected to the active queue node
     */
    private JedisPool acquireNewActiveJedisPool() {
        // reconnect
        IFMEQueueNodeInfo connectInfo = null;
        try {
            connectInfo = jobQueueNodeMgr_.getActiveQueueNode();
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(redisMaxNumClient_);
        if (connectInfo != null) {
            msgLogger_.inform(402911, 
                              new Object[] { connectInfo.getName(), 
                              connectInfo.getHost(), 
                              connectInfo.getPort() });
            currentConnectInfo_ = new FMEQueueNodeInfo(connectInfo.getName(), connectInfo.getHost(), connectInfo.getPort(), connectInfo.getIsActive(), connectInfo.getFailoverOrder());
        } else {
            // No active node is known, so the pool below points at an invalid host and port -1,
            // and the next Redis call fails.
            msgLogger_.warn(402910, new Object[] {});
            // Since we need a connection to do anything else in this module the module will fail at the next operation
            currentConnectInfo_ = new FMEQueueNodeInfo("invalidRedisHost", "invalidRedisHost", -1);
        }
        
        // The 5000 is the Jedis connection and socket timeout in milliseconds. The password may be
        // empty when none is configured.
        return new JedisPool(poolConfig, currentConnectInfo_.getHost(), currentConnectInfo_.getPort(), 5000, redisPassword_.isEmpty() ? null : redisPassword_);
    }
    
    /**
     * Get queue node info for the node to which this manager is currently connected to
     * @return queue node info for current connection
     */
    public IFMEQueueNodeInfo getCurrentConnectInfo() {
        return currentConnectInfo_;
    }
    
    /**
     * @return Default queue name from the JobQueue constructor
     */
    public String getDefaultQueueName() {
        return defaultQueueName;
    }
    
    @Override
    public void notifyEngines(List<String> queueNames) throws FMEServerException
    {
        for(String queueName : queueNames)
        {
            // Control messages go on the "_pzero_" list for each name. getJob only recognises them
            // when a queue name equals the engine name it blocks with.
            redis_add("_pzero_" + queueName,  kNotifyMsg);
        }
    }    
    
    @Override
    public void refreshEngines(List<String> queueNames) throws FMEServerException
    {
        for(String queueName : queueNames)
        { 
            redis_add("_pzero_" + queueName,  kRefreshMsg);
        }
    }     
    
    @Override
    public long submitJob( JobRequest jobReq ) throws FMEServerException
    {
        // if the incoming jobs are paused, return empty
        if (this.isIncomingJobsPaused()){
            // -2 is returned in place of a job ID while incoming jobs are paused, and nothing is
            // inserted or queued.
            return -2;  // -2 is the special job value to indicate incoming jobs paused
        }
        
        // The database insert runs first, inside execute, so the job ID exists before the job
        // reaches Redis. A failed push throws after the insert.
        long jobID = execute(() -> {
            long repID = db_.getRepositoryId( jobReq.getRepositoryName() );
            if (repID == -1)  {
                Object[] args = { jobReq.getRepositoryName() };
                throw new FMEServerException( FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(403414, args) );
            }

            long itemID = db_.getItemId(repID, jobReq.getWorkspaceName());
            if (itemID == -1)  {
                Object[] args = { jobReq.getWorkspaceName() };
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage( 403439, args));
            }
            
            jobReq.setDateQueued( new Date() );
            jobReq.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
        
            final FMEEngineType eType = jobReq.getEngineType();
            final String strEngineType = eType == null ? null : eType.toString();
            db_.insertJob(
                        jobReq.getDateQueued(),
                        jobReq.getDateStarted(),
                        jobReq.getDateFinished(),
                        Utils.jobStatusToInteger( jobReq.getJobStatus() ),
                        jobReq.getDescription(),
                        jobReq.getNumRetries(),
                        jobReq.getKeyword(),
                        jobReq.getRequest(),
                        jobReq.getPriority(),
                        jobReq.getDateQueuedHash(),
                        jobReq.getTTL(),
                        jobReq.getTTC(),
                        jobReq.getRTC(),
                        jobReq.getTag(),
                        FMEServerUtils.mapToBase64EncodedString( jobReq.getNMDirectives() ),
                        jobReq.getResult(),
                        jobReq.getRequesterResultPort(),
                        jobReq.getRequesterHost(), 
                        jobReq.getEngineName(),
                        jobReq.getEngineHost(),
                        jobReq.getUserID(),
                        jobReq.getResultMode(),
                        jobReq.getEngineMgrHost(),
                        jobReq.getContextID(),
                        jobReq.getRepositoryName(),
                        jobReq.getWorkspaceName(),
                        jobReq.getSourceType(),
                        jobReq.getSourceID(),
                        strEngineType,
                        jobReq.getElapsedTime(),
                        jobReq.getCpuTime(),
                        jobReq.getPeakMemUsage(), 
                        itemID,
                        jobReq.getNumLines(),
                        jobReq.getNumWarnings(),
                        jobReq.getNumErrors());
            
            final long id = db_.getJobsLastInsertID();
            if (id == -1) {
                throw new FMEServerException(resBundle_.getMessage(402901, new Object[] {} ));
            }
            return id;
        });
        // update the jobRequest with its new jobID
        jobReq.setJobID(jobID);
        
        // finally, add it to the redis queue
        redis_add(jobReq);
        
        return jobID;
    }
    
    /**
     * Logs the Jedis error
     */
    private void log(JedisException e) {
        msgLogger_.error(402902, new Object[] {});
        msgLogger_.error(e.getLocalizedMessage());
        msgLogger_.logStackTrace(e);
    }
    
    
    /**
     * Logs all the error and handles connection loss
     */
    private synchronized void handleJedisException(JedisException e) {
        log(e);
        // The old pool is closed and a new one is built against whatever node the queue node
        // manager currently reports as active, so later calls follow a failover.
        pool_.close();
        
        pool_ = acquireNewActiveJedisPool();
    }
    
    
    /**
     * Pushes the JobRequest to the redis queue designated by the jobRequest tag
     * @param jobReq JobRequest
     * @throws FMEServerException if the job fails to queue
     */
    private void redis_add(JobRequest jobReq) throws FMEServerException
    {
        try (Jedis jedis = pool_.getResource()) {
            String payload = jobReq.toJson();
            jedis.rpush(jobReq.getTag(), payload);
        } catch(JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402917));
        }
    }
    
    /**
     * Pushes a message to the back of the specified queue
     * @param queue name of the queue to push to
     * @param msg msg to push to the queue
     * @throws FMEServerException if the job fails to queue
     */
    private void redis_add(final String queue, String msg) throws FMEServerException
    {
        try (Jedis jedis = pool_.getResource()) {
            jedis.rpush(queue, msg);
        } catch (JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(
                    msgLogger_.getMessageResourceString(402916));
        }
    }
    
    /**
     * Executes the block of code as part of a transaction by leveraging the execute functionality within it's superclass
     * @param jobReq job request that contains jobID and new number of retries
     * @throws FMEServerException
     */
    private void resubmitJob_DB(final JobRequest jobReq) throws FMEServerException
    {
        // now update the DB
        execute(() -> {
                db_.updateQueuedJobNumRetries(jobReq.getJobID(),
                                             jobReq.getNumRetries(),
                                             Utils.jobStatusToInteger( jobReq.getJobStatus() ) );
                return null;
        });
    }
    
    @Override
    public void resubmitJob(final JobRequest jobReq) throws FMEServerException
    {
        // mark the job as queued again
        jobReq.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
        
        // This blocks until the retry count and status reach the database, and only then pushes
        // the job back to Redis.
        loopInfinitelyUntilSuccess(() -> resubmitJob_DB(jobReq)); 
        
        // add the jobRequest back into the job queue
        redis_add(jobReq);
    }
    
    /**
     * loop until the action succeeds
     * @param action Procedure that returns void
     */
    private void loopInfinitelyUntilSuccess(CheckedFunction action) {
        // There is no retry limit. An interrupt during the wait is logged and the loop continues.
        while(true) {
            try {
                action.call();
                return;
            }
            catch(FMEServerException e) {
                msgLogger_.logStackTrace(e);
                if (retryWaitTimeSec_ > 0) {
                    try {
                        // The wait is in seconds, so the default of 20 gives a 20000 ms sleep. A
                        // value of 0 or less retries immediately.
                        Thread.sleep(retryWaitTimeSec_ * 1000);
                    }
                    catch(InterruptedException ee)
                    {
                        msgLogger_.logStackTrace(ee);
                    }
                }
            }
        }
    }
    
    /**
     * Executes the block of code as part of a transaction by leveraging the execute functionality within it's superclass
     * @param job jobRequest that just began running
     * @throws FMEServerException
     */
    private void getJob_DB(final JobRequest job) throws FMEServerException
    {
        // update the DB
        execute(() -> {
            // The engine type is set by getJob before this runs.
            db_.updateJobRunning(job.getJobID(),
                                 job.getDateStarted(),
                                 Utils.jobStatusToInteger(job.getJobStatus()),
                                 job.getEngineName(),
                                 job.getEngineHost(),
                                 job.getEngineMgrHost(),
                                 job.getContextID(),
                                 job.getEngineType().toString());
            return null;
        });  
    }
    
    @Override
    public JobSetupDetails getJobSetupDetails(String repositoryName, String workspaceName) throws FMEServerException {
        return execute(() -> {
            long repoId = db_.getRepositoryId(repositoryName);
                    
            long itemId = db_.getItemId(repoId, workspaceName);
            JobSetupDetails result = new JobSetupDetails();
            List<String> packages =  toList(getWorkspaceProperty(itemId, "dependencies", "packages"));
            result.packageFileNames = packages;
            result.hasEnabledInspectors = getBooleanWorkspaceProperty(itemId, "transformers", "has-enabled-inspectors");
            result.hasWriterRedirect = getBooleanWorkspaceProperty(itemId, "document-settings", "has-writer-redirect");
            result.isJsonWorkspace = getBooleanWorkspaceProperty(itemId, "document-settings", "is-json-workspace");
            return result;
        });
    }
    
    private String getWorkspaceProperty(long itemId, String category, String propertyName) throws SQLException {
        try (ResultSet rs = db_.getItemProp(itemId, category, propertyName)) {
                if (rs.next()) {
                    // The second column holds the property value. A missing property yields "",
                    // which toList turns into an empty list and parseBoolean turns into false.
                    return rs.getString(2);
                }
                else {
                    return "";
                }
            }
    }
    
    private boolean getBooleanWorkspaceProperty(long itemId, String category, String propertyName) throws SQLException {
        String stringValue = getWorkspaceProperty(itemId, category, propertyName);
        return Boolean.parseBoolean(stringValue);
    }
    
    private static List<String> toList(String jsonStringArray) {
        // An empty string means the property was absent and gives an immutable empty list.
        // Otherwise the value must be a JSON array of strings.
        if (jsonStringArray.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        JSONArray array = new JSONArray(jsonStringArray);
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }
    
    /**
     * Gets the JobRequest object with the highest priority in the specified queue
     * 
     * @param queue queue name
     * @return JobRequest or null if queue is empty
     */
    private JobRequest redis_get( String queue )
    {
        try (Jedis jedis = pool_.getResource()) {
            // Jobs are pushed at the tail and popped from the head, so each list is served first
            // in, first out.
            String val = jedis.lpop(queue);
            if(val == null)
                return null;
            
            JobRequest job;
            try {
                // A payload that cannot be parsed is already removed from the list and is
                // discarded after logging.
                job = new JobRequest(val);
            } catch ( Exception e) {
                msgLogger_.logStackTrace(e);
                return null;
            }

            return job;
        } catch(JedisException e) {
            handleJedisException(e);
        }
        // The result is null for an empty list, an unparsable payload or a Redis error, after
        // which the pool is rebuilt.
        return null;
    }
    
    /**
     * Calls Redis BLPOP for a blocking array pop on a bunch of queues and turns the popped value into a command
     * 
     * @param queues queue names to block and pop values from
     * @return JobCommand, a wakeup if nothing usable was popped
     */
    private JobCommand redis_get_blockingarray( String[] queues, String engineInstance)
    {
        try (Jedis jedis = pool_.getResource()) {
            // BLPOP waits up to 10 seconds across all given lists and returns the list name
            // followed by the popped value, taken from the first non-empty list in argument order.
            List<String> keyval = jedis.blpop(10, queues); // 10 second block time
            if(keyval != null && keyval.size() >= 2)
            {
                String val = keyval.get(1);
                
                // Only a pop from this engine's own "_pzero_" control list is a control message.
                // REFRESH maps to a refresh command, and any other value, such as NOTIFY, maps to
                // a plain wakeup.
                if (keyval.get(0).equals("_pzero_" + engineInstance)) {
                    //if this was a refresh attempt, say so, otherwise take it as a wakeup
                    
                    if(!StringUtils.isEmpty(val) && val.equals(kRefreshMsg)){
                        return new JobCommand(JobCommandType.REFRESH);
                    }
                    
                    return new JobCommand(JobCommandType.WAKEUP);
                }
                
                JobRequest job;
                try {
                    job = new JobRequest(val);
                } catch ( Exception e) {
                    msgLogger_.logStackTrace(e);
                    // blocking pop only pops off one row
                    return new JobCommand(JobCommandType.WAKEUP);
                }
                
                return new JobCommand(JobCommandType.RUN_JOB, job);
            }
        } catch(JedisException e) {
            handleJedisException(e);

            // if redis is dead, the engine will go into an infinite loop, so we must sleep here.
            try {
                // This sleep matches the 10-second block time, so a caller that loops on getJob
                // does not spin while Redis is unreachable. An interrupt cuts the wait short.
                Thread.sleep(10000);
            } catch (InterruptedException exc) { }
        }
        return new JobCommand(JobCommandType.WAKEUP);
    }



    private void archiveJob_DB(JobRequest job) throws FMEServerException {
        execute(() -> {
            try {
                final FMEEngineType eType = job.getEngineType();
                final String strEngineType = eType == null ? null : eType.toString();
                
                // RequesterHost and port are not set on the incoming message from a client. These must be retrieved from a DB table.
                db_.getResultClientById(job.getJobID()).ifPresent(result -> {
                    job.setRequester(result.host, result.port);
                });
                
                db_.insertCompletedJob(job.getJobID(),
                        job.getDateQueued(),
                        job.getDateStarted(),
                        job.getDateFinished(),
                        Utils.jobStatusToInteger(job.getJobStatus()),
                        job.getDescription(),
                        job.getNumRetries(),
                        job.getKeyword(),
                        job.getRequest(),
                        job.getPriority(),
                        job.getDateQueuedHash(),
                        job.getTTL(),
                        job.getTTC(),
                        job.getRTC(),
                        job.getTag(),
                        FMEServerUtils.mapToBase64EncodedString(job.getNMDirectives()),
                        job.getResult(),
                        job.getRequesterResultPort(),
                        job.getRequesterHost(),
                        job.getEngineName(),
                        job.getEngineHost(),
                        job.getUserID(),
                        job.getResultMode(),
                        job.getEngineMgrHost(),
                        job.getContextID(),
                        job.getRepositoryName(),
                        job.getWorkspaceName(),
                        job.getSourceType(),
                        job.getSourceID(),
                        strEngineType,
                        job.getElapsedTime(),
                        job.getCpuTime(),
                        job.getPeakMemUsage(),
                        job.getNumLines(),
                        job.getNumWarnings(),
                        job.getNumErrors());
                
                // Now attempt to delete from the QUEUED_JOBS table
                db_.deleteJobFromQueuedJobs(job.getJobID());

                // Schedule, automation and workspace metrics are updated only for successful jobs.
                if (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS) {
                    // update Schedule metrics
                    if (job.getSourceType().equals("SCHEDULES")) {
                        String srcId = job.getSourceID();
                        // The schedule source ID is split at the first slash. For example,
                        // "Daily/Backup" gives category "Daily" and name "Backup". An ID with no
                        // slash skips the schedule metrics.
                        int slash = srcId.indexOf("/");
                        if (slash != -1) {
                            String category = srcId.substring(0, slash);
                            String name = srcId.substring(slash + 1);
                            db_.updateScheduleMetrics(job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(), category, name);
                        }

                    } else if (job.getSourceType().equals("AUTOMATIONS")) {
                        // For automations we have to update the node metrics also.
                        // And part of this here is figuring out how to get at the node ID of the actual node running.
                        UUID automationID = UUID.fromString(job.getSourceID());
                        // The node ID comes from the FME_AUTOMATION_NODE_ID published parameter in
                        // the job's request.
                        UUID nodeID = getAutomationNodeId(job);
                        db_.updateAutomationMetrics(job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(), automationID, nodeID);
                    }
                    // update Item (Workspace) metrics
                    db_.updateItemMetrics(job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(), db_.getRepositoryId(job.getRepositoryName()),
                            job.getWorkspaceName());
                }
            } catch (SQLException e) {
                // if this was a primary key constraint violation, then this job had already been
                // archived. we want to ignore these exceptions, and not to loop infinitely trying
                // to run the archive step.

                // MySql returns error code 1062
                // Oracle returns the following
                // ORA-00001: unique constraint
                // MS-SQL Server it would be 2627
                // PostgreSQL it would be error code 23505: duplicate key value violation

                // All RDBMS described above return SQL code that starts with "23"
                String sqlState = e.getSQLState();
                // SQLSTATE class "23" is the SQL-standard integrity constraint violation class, so
                // a duplicate insert of an already archived job is recognised on every listed
                // database.
                if (sqlState != null && sqlState.startsWith("23")) {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);

                    String errorMsg = "";
                    // The "402912:" prefix is what archiveJob checks to stop its retry loop and
                    // rethrow instead of retrying forever.
                    errorMsg = "402912:" + msgLogger_.getMessageResourceString(402912, new Object[] { job.getJobID() });
                    throw new FMEServerException(errorMsg, e);
                } else {
                    // Other SQL failures propagate unchanged and are retried by archiveJob's loop.
                    throw e; // no hooks to catch this and ignore
                }                         
            } 
          return null;
        });
    }
    
    @Override
    public JobCommand getJob( String engineName, String engineHost, String engineMgr, FMEEngineType engineType, String [] queueNames ) 
    {
        // do not go into an infinite loop if unable to check log, instead just return a wakeup so the engine has something
        try
        {
            // The pause flag is checked before blocking. A failed check returns a wakeup instead
            // of handing out a job.
            if (this.isOutgoingJobsPaused()) {
                // if queue outgoing is paused, just wake up
                return new JobCommand(JobCommandType.WAKEUP, null);
            }
        }
        catch (FMEServerException e)
        {
            // if something goes wrong, just wake up
            return new JobCommand(JobCommandType.WAKEUP, null);
        }
        
        // redis_get_blockingarray never returns null
        JobCommand jobCmd = redis_get_blockingarray(queueNames, engineName);
        
        if(jobCmd.getType() == JobCommandType.RUN_JOB)
        {
            // this is a unique context ID for restart capability in the future
            JobRequest job = jobCmd.getJobRequest();
            // Each pull gets a fresh context ID, and the status becomes PULLED before the running
            // state is written to the database.
            job.setContextID(UUID.randomUUID().toString());  
            job.setDateStarted(new Date());
            job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.PULLED);
            job.setEngineHost(engineHost);
            job.setEngineName(engineName);
            job.setEngineMgrHost(engineMgr);
            job.setEngineType(engineType);

            // loop running this query until we can successfully change the 
            // job status in the database to RUNNING. 
            boolean success = false;
            // The job has already been popped from Redis, so giving up here would lose it. The
            // database update is retried until it succeeds.
            while (!success) {
                try {
                   getJob_DB(job);
                   success = true;
                }
                catch (FMEServerException e) {
                    // for now we ignore DB failures and try again
                    // until a worker can be spawned
                    msgLogger_.logStackTrace(e);
                    if (retryWaitTimeSec_ > 0) {
                        try {
                            Thread.sleep(retryWaitTimeSec_ * 1000);
                        }
                        catch(InterruptedException ee)
                        {
                            msgLogger_.logStackTrace(ee);
                        }
                    }
                }
            }
        }
        
        return jobCmd;
    }
    
    @Override
    public JobRequest getRunningJob(String engineName, String engineHost) 
    {
        // do not go into an infinite loop if unable to check log
        try 
        {
            if (this.isOutgoingJobsPaused()) {
                // if queue outgoing is paused, just wake up
                return null;
            }
        }
        catch (FMEServerException e)
        {
            // if something goes wrong, just wake up
            return null;
        }
        
        boolean success = false;
        JobRequest job = null;
        while (!success) {
            try {
                job = getRunningJob_DB(engineName, engineHost);
                success = true;
            }
            catch (FMEServerException e) {
                // for now we ignore DB failures and try again
                // until a worker can be spawned
                msgLogger_.logStackTrace(e);
                if (retryWaitTimeSec_ > 0) {
                    try {
                        Thread.sleep(retryWaitTimeSec_ * 1000);
                    }
                    catch(InterruptedException e2)
                    {
                        msgLogger_.logStackTrace(e2);
                    }
                }
            }
        }
        return job;
    }

    /**
     * Only the first row for this engine is returned, or null when there is none.
     */
    private JobRequest getRunningJob_DB(String engineName, String engineHost) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getRunningJobByEngine(engineName, engineHost)) {
                if (!rs.next()) {
                    return null;
                }
                return new JobRequest(rs, db_.getUuid(rs, "useraccount_id"));
            }
        });
    }

    @Override
    public void archiveJob(JobRequest jobReq) throws FMEServerException
    {
        // loop running this query until it becomes successful.  We keep trying
        // this query until it becomes successful
        boolean success = false;
        while (!success) {
            try {
                archiveJob_DB(jobReq);
                success = true;
            }
            catch (FMEServerException fes) {
                msgLogger_.logStackTrace(fes);
                // we expect that the FMEServerException will have an error message and
                // the message id number as the first 6 characters of the error message.  If
                // we find that this error code starts with the value below, we may need to
                // ignore this error.
                
                // bypass trying this: 
                // Sometimes when we archive a job on startup of the queue process,
                // that job may have already been previously archived 
                // (but failed to delete off the queued job table).  Loop indefinitely
                // is a poor choice when we can very quickly get into this state.
                if (fes.getMessage().startsWith(String.valueOf(402912))) {
                    // An already archived job cannot succeed on retry, so this leaves the loop by
                    // throwing. Every other failure falls through to the wait and retries without
                    // limit.
                    throw new FMEServerException(fes);
                }
                else {
                  if (this.retryWaitTimeSec_ > 0) {
                      try {
                          Thread.sleep(this.retryWaitTimeSec_ * 1000);
                      }
                      catch(InterruptedException e2) {
                          msgLogger_.logStackTrace(e2);
                      }
                  }
                }
            }
        }
    }
        
    @Override
    public void cancelJob(JobRequest jobRequest) throws FMEServerException
    {
        if( jobRequest != null )
        {
            // The stored result is the code "231047:" followed by the localized message.
            String result = ""; 
            result = "231047:" + resBundle_.getMessage( 404613, new Object[] { "" });
            
            jobRequest.setJobStatus( IFMEServerAPIConstants.FMEServerJobStatus.ABORTED);
            jobRequest.setResult( result );
            jobRequest.setDateFinished(new Date() );
        
            // archiveJob retries until the job is archived and throws only when it was already
            // archived.
            archiveJob( jobRequest );
        }
    }

    @Override
    public void cancelAllJobs(UUID userID, List<String> queueNames) throws FMEServerException
    {
        try (Jedis jedis = pool_.getResource()) {
            for(String queueName : queueNames)
            {
                if(userID == null){
                    // we can blindly remove the job request overall
                    long maxIterations = jedis.llen(queueName);
                    long counter = 0;
                    String val;
                    do
                    {
                        val = jedis.lpop(queueName);
                        if(val != null) {
                            ++counter;
                            // With no user given, every job in the list is popped and cancelled.
                            JobRequest job = new JobRequest(val);
                            cancelJob(job);
                        }
                    } while(val != null && counter <= maxIterations);
                    // if we traverse the full list than val will be null and the loop breaks
                }else{
                    // we must check the job request
                    long maxIterations = jedis.llen(queueName);
                    long counter = 0;
                    String val;
                    do
                    {
                        // RPOPLPUSH on the same list moves the tail element to the head and
                        // returns it, so each call rotates the list by one. Non-matching jobs are
                        // pushed back in place. The counter, bounded by the length read at the
                        // start, stops the rotation after one full pass.
                        val = jedis.rpoplpush(queueName, queueName);
                        if(val != null) { //0 will return null
                            ++counter;
                            JobRequest job = new JobRequest(val);
                            // LREM matches the exact JSON payload. A false result means an engine
                            // or another caller popped this job between the rotation and the
                            // removal, so it is not cancelled a second time.
                            if(userID.equals(job.getUserID()) && redis_remove(job)) // if we don't see this job get popped off, then somebody else already got it, so don't double cancel
                                cancelJob(job);
                        }
                    } while(val != null && counter < maxIterations);
                    // the counter stops the rotation after one full pass over the list
                }
            }
        } catch(JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402918));
        }
    }
    
    
    @Override
    public void restoreJob(JobRequest jobReq) throws FMEServerException
    {
        //Remove the job incase it already exists and add to the Queue
        //This is Idempotent, so it should succeed unless redis fails or
        //there is a network issue. Redis can still fail if it successfully
        //puts the job on the queue but claims it failed, which is entirely
        //plausible on a loaded system.
        redis_remove(jobReq);
        // The status is set only after the removal, because the removal matches the payload as it
        // was queued. Removing first keeps a repeated restore from leaving two copies.
        jobReq.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
        redis_add( jobReq );
    }
    
    /**
     * Removes the JobRequest object from the specific queue name
     * 
     * @param jobReq to remove
     * @return True if the jobReq was in the queue and now is not
     * @throws FMEServerException if the job fails to remove 
     */
    private boolean redis_remove( JobRequest jobReq ) throws FMEServerException {
        try (Jedis jedis = pool_.getResource()) {
            String payload = jobReq.toJson();
            // Count 1 removes only the first equal element from the head. Matching is by the full
            // serialized payload, so any field changed since the job was queued, such as status or
            // tag, makes the match fail and returns false.
            long result = jedis.lrem( jobReq.getTag(), 1, payload);
            return (result > 0);
        } catch(JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402919));
        }
    }
    
    @Override
    public boolean removeJob(JobRequest jobReq) throws FMEServerException {
        return redis_remove( jobReq );
    }


    /**
     * Removes all elements in all the list from in the request queues
     *
     * @param queueNames queue names
     * @throws FMEServerException if the queue fails to remove 
     */
    private void redis_removeall( List<String> queueNames ) throws FMEServerException {
        try (Jedis jedis = pool_.getResource()) {
            for(String queueName : queueNames)
            {
                jedis.del( queueName );
            }
        } catch(JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402920));
        }
    }
    
    @Override
    public void removeAllJobs(List<String> queueNames) throws FMEServerException {
        redis_removeall( queueNames );
    }


    @Override
    public void moveJobs(String oldTag, String newTag) throws FMEServerException 
    {
        // With equal tags, each job popped from oldTag would be pushed back onto the same list, so
        // the loop below would never end.
        if (oldTag.equals(newTag))
        {
            msgLogger_.warn(402903, new Object[] {});
            return;
        }
        
        JobRequest job;
        do
        {
            // This drains oldTag one job at a time until the pop returns null. The database tag is
            // updated before the job is pushed, so each job only reappears in Redis after its row
            // carries the new tag.
            job = redis_get(oldTag);
            if( job != null )
            {
                job.setTag(newTag);
                
                // first add it to the database
                updateJobTag_DB(job);
                
                // then store it into the redis queue
                restoreJob( job );
            }
        } while(job != null);
    }
    
    /**
     * Executes the block of code as part of a transaction by leveraging the execute functionality within it's superclass
     * @param job jobRequest with updated new tag
     * @throws FMEServerException
     */
    private void updateJobTag_DB(final JobRequest job) throws FMEServerException {
        execute(() -> {
            db_.updateJobTag(job.getJobID(), job.getTag());
            return null;
        });
    }

    @Override
    public void pauseIncomingJobs(final boolean pause) throws FMEServerException {
        execute(() -> {
            db_.updateConfig("pause_queue_incoming", pause ? "YES" : "NO");
            return null;
        });
    }

    @Override
    public boolean isIncomingJobsPaused() throws FMEServerException {
        return execute(() -> {
            String pausedValue = db_.getConfigValue("pause_queue_incoming");
            // Only "YES", compared ignoring case, means paused. Any other stored value means not
            // paused.
            return pausedValue.equalsIgnoreCase("YES");
        });
    }

    @Override
    public void pauseOutgoingJobs(final boolean pause) throws FMEServerException {
        execute(() -> {
            db_.updateConfig("pause_queue_outgoing", pause ? "YES" : "NO");
            return null;
        });
    }

    @Override
    public boolean isOutgoingJobsPaused() throws FMEServerException {
        return execute(() -> {
            String pausedValue = db_.getConfigValue("pause_queue_outgoing");
            return pausedValue.equalsIgnoreCase("YES");
        });
    }

    @Override
    public IFMEQueueNodeStatus test(IFMEQueueNodeInfo nodeInfo)
    {
        // do some basic checks on the node info
        if (StringUtils.isEmpty(nodeInfo.getHost()))
        {
            return new FMEQueueNodeStatus(false, msgLogger_.getMessageResourceString(404629));
        }
        // A port of 0 or less is rejected before any connection attempt.
        if (nodeInfo.getPort() <= 0)
        {
            return new FMEQueueNodeStatus(false, msgLogger_.getMessageResourceString(404630));
        }
        
        try (Jedis jedis = new Jedis(nodeInfo.getHost(), nodeInfo.getPort())) {
            if (!redisPassword_.isEmpty())
                jedis.auth(redisPassword_);
            jedis.connect();
            return new FMEQueueNodeStatus(true, "success");
        }
        catch(Exception e)
        {
            // Any failure, including authentication, is reported as a failed status rather than
            // thrown.
            return new FMEQueueNodeStatus(false, parseErrorMessage(e));
        }
    }
    
    @Override
    public boolean checkActiveQueueNodeAlive() {
        try (Jedis jedis = pool_.getResource()) {
            // The GET only probes the connection, and its value is ignored. A failure rebuilds the
            // pool before returning false.
            jedis.get("_init");
            return true;
        } catch(JedisException e) {
            handleJedisException(e);
            return false;
        }
    }
    
    
    /** parse error messages from Jedis into more specific messages
     * 
     * @param e exception to describe
     * @return parsed error string
     */
    private String parseErrorMessage(Exception e)
    {
        if (e instanceof JedisException)
        {
            Throwable t = e.getCause();
            if (t != null)
            {
                if (t instanceof UnknownHostException)
                {
                    // Only these two causes get specific messages. Everything else uses the
                    // exception's own message.
                    return msgLogger_.getMessageResourceString(404631, new Object[]{e.getLocalizedMessage()});
                }
                else if (t instanceof ConnectException)
                {
                    return msgLogger_.getMessageResourceString(404632);
                }
            }
        }
        
        return e.getLocalizedMessage();
    }
    
    
    
    public void incrementJobStat(JobStatistic stat) throws FMEServerException
    {
        try (Jedis jedis = pool_.getResource()) {
            // INCRBY treats a missing key as 0 and is atomic per key, but the three increments are
            // separate commands, not one unit.
            jedis.incrBy(kJobStatKeyCreditsUsed, stat.getCreditsUsed());
            jedis.incrBy(kJobStatKeyEngineUptime, stat.getEngineUptime());
            jedis.incrBy(kJobStatKeyElapsedTime, stat.getElapsedTime());
        } catch(JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402936));
        }
    }
    
    public JobStatistic removeJobStat() throws FMEServerException
    {
        try (Jedis jedis = pool_.getResource()){
            // GETSET returns the old value and resets the key to "0" in one step per key. An
            // increment that lands between two of the three calls is counted in the next window.
            // For example, credits 12 and uptime 30 are returned and both keys read "0"
            // afterwards. A missing key returns null, which becomes 0 below.
            String creditsUsed = jedis.getSet(kJobStatKeyCreditsUsed, "0");
            String engineUptime = jedis.getSet(kJobStatKeyEngineUptime, "0");
            String elapsedTime = jedis.getSet(kJobStatKeyElapsedTime, "0");
            
            long creditsUsedLong = creditsUsed == null || creditsUsed.isEmpty() ? 0 : Long.parseLong(creditsUsed);
            long engineUptimeLong = engineUptime == null || engineUptime.isEmpty() ? 0 : Long.parseLong(engineUptime);
            long elapsedTimeLong = elapsedTime == null || elapsedTime.isEmpty() ? 0 : Long.parseLong(elapsedTime);
            
            return new JobStatistic(creditsUsedLong, engineUptimeLong, elapsedTimeLong);
        } catch (NumberFormatException e) {
            msgLogger_.error(402938, new Object[] { e.getLocalizedMessage() });
            return new JobStatistic(0L, 0L, 0L);
        } catch(JedisException e) {
            handleJedisException(e);
            throw new FMEServerException(msgLogger_.getMessageResourceString(402937));
        }
    }
    
    private UUID getAutomationNodeId(JobRequest job) throws FMEServerException {
        IFMETransformationRequest xFormRequest = new FMETransformationRequest(job.getRequest(), job.getKeyword(), job.getJobID(), job.getDescription(),
                job.getPriority(), job.getRequesterHost(), job.getRequesterResultPort(), job.getTag(), job.getRTC(), job.getTTL(), job.getTTC(),
                job.getNMDirectives(), false);
        return UUID.fromString(xFormRequest.getPublishedParameter("FME_AUTOMATION_NODE_ID"));
    }
    
    @FunctionalInterface
    private interface CheckedFunction {
        void call() throws FMEServerException;
    }
}
