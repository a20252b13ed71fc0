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
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.jobs.queue.IJobQueueNodeManager;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.fmeserver.jobs.utilityengine.GenerateDVWorkspaceResponse;
import COM.elrolix.fmeserver.jobs.utilityengine.PackageInstallResponse;
import COM.elrolix.fmeserver.jobs.utilityengine.RunWorkspaceResponse;
import COM.elrolix.fmeserver.jobs.utilityengine.UtilityEngineRequest;
import COM.elrolix.fmeserver.jobs.utilityengine.UtilityEngineResponse;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

public class JobQueue extends ManagerBase implements IFMEServerInternalConstants, IUtilityConstants, IJobQueue,
  IQueueConstants, IJobConfigConstants
{
  // An ExecutorService used for a workaround to make blpop timeout work as expected.
  // Using cached thread pool rather than fixed-size thread pool ensures that
  // even if a thread can't be terminated within a time window, it will get
  // destroyed later and new tasks will have new threads to execute on and won't get rejected.
  // Daemon thread is used here to avoid spawned threads from preventing the JVM from exiting normally.
  private final ExecutorService blpopExecutorService = Executors.newCachedThreadPool(
      DaemonThreadFactory.createWithPrefix("jobqueue-"));

  protected volatile JedisPool pool_;
  private boolean isLocalRedis_ = true;
  private Optional<Boolean> enableTransactionQueueTimeout_;
  private final String nodeName_;
  private final IJobQueueNodeManager jobQueueNodeMgr_;
  private final String defaultQueueName;
  private final long retryWaitTimeSec_;
  private final boolean duplicateJobGuardEnabled_;

  private IFMEQueueNodeInfo currentConnectInfo_;

  /**
   * The queue password, decrypted from the configuration when possible.
   */
  private String queuePassword_;

  private final int queueMaxNumClient_;

  // Job Statistic Keys
  private static final String kJobStatKeyCreditsUsed = "fme_jobstat_creditsused";
  private static final String kJobStatKeyEngineUptime = "fme_jobstat_engineuptime";
  private static final String kJobStatKeyElapsedTime = "fme_jobstat_elapsedtime";

  private static final String kRefreshMsg = "REFRESH";
  private static final String kNotifyMsg = "NOTIFY";

  /**
   * The maximum time in seconds before a utility engine response times out and is deleted from the queue
   */
  private final int maxUtilityEngineResponseTimeout_;

  private final IFMEEncryptionKeyAccessorDB keyAccessor_;

  /**
   * The fields read here must be set before acquireNewActiveJedisPool runs, since it uses the node
   * manager, password, client limit, node name and timeout setting.
   */
  public JobQueue(JobQueueNodeManager jobQueueNodeManager,
                  String defaultQueueName,
                  FMEServerDBConnectionPool dbPool,
                  MessageLogger msgLogger,
                  IFMEResourceBundle resourceBundle,
                  Properties configProperties,
                  IFMEEncryptionKeyAccessorDB keyAccessor)
  {
    super(dbPool, msgLogger, resourceBundle);
    this.defaultQueueName = defaultQueueName;
    int queuePort = configuration_.getIntOrDefault(Configuration.PropertyKey.QUEUE_PORT, kQueueDefaultPort);
    // A placeholder address is set until an active node is found. 6379 is the usual Redis port.
    currentConnectInfo_ = new FMEQueueNodeInfo(kQueueInvalidHost, kQueueInvalidHost, queuePort);

    queuePassword_ = configuration_.getStringOrDefault(Configuration.PropertyKey.QUEUE_PASSWORD, "");
    try
    {
      // When decryption fails, the configured value is used as it stands, as a plain password.
      queuePassword_ = FMEEncryptionUtils.AESdecryptData(queuePassword_, new FMEEncryptionKeyAccessorFile(configProperties));
    }
    catch(FMEServerException | COM.elrolix.fmeserver.encryption.FMEEncryptionException e)
    {
      // Don't do anything as queuePassword_ is already set.
    }

    // This caps the total connections the Jedis pool may open at once.
    queueMaxNumClient_ = configuration_.getIntOrDefault(Configuration.PropertyKey.QUEUE_MAXNUMCLIENT, IRedisConstants.kRedisDefaultMaxNumClient);

    retryWaitTimeSec_ = configuration_.getLongOrDefault(Configuration.PropertyKey.TRANSACTION_DB_RETRY_WAIT, 20);
    duplicateJobGuardEnabled_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.DUPLICATE_JOB_GUARD_ENABLED, false);
    nodeName_ = configuration_.getStringOrDefault(Configuration.PropertyKey.NODE_NAME, "localhost");
    enableTransactionQueueTimeout_ = configuration_.getOptBoolean(Configuration.PropertyKey.ENABLE_TRANSACTION_QUEUE_TIMEOUT);

    if (enableTransactionQueueTimeout_.isPresent())
    {
      if (enableTransactionQueueTimeout_.get())
      {
        msgLogger_.inform(kResQueueUseThreadPullJobs);
      }
      else
      {
        msgLogger_.inform(kResQueueNotUseThreadPullJobs);
      }
    }

    maxUtilityEngineResponseTimeout_ = configuration_.getOptIntOrDefault(
            Configuration.PropertyKey.MAX_UTILITYENGINE_RESPONSE_TIMEOUT,
            120);

    jobQueueNodeMgr_ = jobQueueNodeManager;
    pool_ = acquireNewActiveJedisPool();

    keyAccessor_ = keyAccessor;
  }

  /**
   * Acquires a new Jedis pool to connect to an active Redis node within the JobQueueNodeManager,
   * returns the new jedis pool.
   */
  private JedisPool acquireNewActiveJedisPool()
  {
    IFMEQueueNodeInfo jobQueueNodeInfo = null;
    try
    {
      jobQueueNodeInfo = jobQueueNodeMgr_.getActiveQueueNode();
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.logStackTrace(e);
    }

    JedisPoolConfig poolConfig = new JedisPoolConfig();
    poolConfig.setMaxTotal(queueMaxNumClient_);

    if (null != jobQueueNodeInfo)
    {
      msgLogger_.inform(kResQueueConnecting, jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(), jobQueueNodeInfo.getPort());

      currentConnectInfo_ = new FMEQueueNodeInfo(jobQueueNodeInfo.getName(), jobQueueNodeInfo.getHost(),
        jobQueueNodeInfo.getPort(), jobQueueNodeInfo.getIsActive(), jobQueueNodeInfo.getFailoverOrder());

      // if transaction.queue.timeout.enabled is set, then it takes precedence over the heuristic used to determine whether to set
      // this JVM to wait till BLPOP reports an object, or come out of Jedis loop after x seconds to check for scaledown requests.
      if (enableTransactionQueueTimeout_.isPresent())
      {
        isLocalRedis_ = !enableTransactionQueueTimeout_.get();
      }
      // otherwise use localhost/nodename configuration property to determine the mode
      else
      {
        // A queue on localhost or on this node's own name is taken as local, and BLPOP is left to
        // block directly.
        if (jobQueueNodeInfo.getHost().equalsIgnoreCase("localhost") || jobQueueNodeInfo.getHost().equalsIgnoreCase(nodeName_))
        {
          isLocalRedis_ = true;
        }
        else
        {
          isLocalRedis_ = false;
          msgLogger_.inform(kResQueueNotSameHost, jobQueueNodeInfo.getHost(), nodeName_);
        }
      }
    }
    else
    {
      // fall back to an invalid queue host and port until an active node can be found
      msgLogger_.warn(kResQueueCannotGetActiveQueue);
      currentConnectInfo_ = new FMEQueueNodeInfo(kQueueInvalidHost, kQueueInvalidHost, kQueueInvalidPort);
      isLocalRedis_ = true;
    }

    // The timeout is in milliseconds. With the placeholder host and port -1, the pool is still
    // built, but taking a connection fails, and each failure repeats node discovery.
    return new JedisPool(poolConfig, currentConnectInfo_.getHost(), currentConnectInfo_.getPort(), kQueueDefaultTimeout, queuePassword_.isEmpty() ? null : queuePassword_);
  }

  @Override
  public IFMEQueueNodeInfo getCurrentConnectInfo()
  {
    return currentConnectInfo_;
  }

  @Override
  public String getDefaultQueueName()
  {
    return defaultQueueName;
  }

  @Override
  public void notifyEngines(List<String> engineInstances, long maxQueuedRequests) throws FMEServerException
  {
    for (String engineInstance : engineInstances)
    {
      queue_add("_pzero_" + engineInstance, kNotifyMsg, maxQueuedRequests);
    }
  }

  @Override
  public void refreshEngines(List<String> engineInstances) throws FMEServerException
  {
    for (String engineInstance : engineInstances)
    {
      queue_add("_pzero_" + engineInstance, kRefreshMsg, -1);
    }
  }

  @Override
  public long submitJob(JobRequest job) throws FMEServerException
  {
    // -2 tells the caller that incoming jobs are paused and nothing was stored.
    if (isIncomingJobsPaused())
    {
      return kRetValJobProcessingPaused;
    }

    // Insert the job into the db.
    long jobID = (long) execute(() -> {

      long repositoryId = db_.getRepositoryId(job.getRepositoryName());
      if (repositoryId == -1)
      {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
            resBundle_.getMessage(kResRepNotExist, job.getRepositoryName()));
      }

      long itemID = db_.getItemId(repositoryId, job.getWorkspaceName());
      if (itemID == -1)
      {
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
          resBundle_.getMessage(kResRepItemNotExist, job.getWorkspaceName()));
      }

      resolveDeploymentParameters(itemID, job);

      job.setDateQueued(new Date());
      job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);

      String engine_type = null;
      FMEEngineType engineType = job.getEngineType();
      if (engineType != null)
      {
        engine_type = engineType.toString();
      }

      // job_id auto-increments in the db
      db_.insertJob(job.getDateQueued(), job.getDateStarted(), job.getDateFinished(),
                        Utils.jobStatusToInteger(job.getJobStatus()), job.getDescription(), job.getNumRetries(),
                        job.getKeyword(), job.getRequest(), job.getPriority(), job.getDateQueuedHash(),
                        job.getTTL(), job.getTTC(), job.getRTC(), job.getTag(),
                        job.getTagType(), FMEServerUtils.mapToBase64EncodedString(job.getNMDirectives()),
                        job.getResult(), job.getRequesterResultPort(), job.getRequesterHost(), job.getEngineName(),
                        job.getEngineHost(), job.getUserID(), job.getRuntimeUserID(), job.getResultMode(),
                        job.getEngineMgrHost(), job.getContextID(), job.getRepositoryName(),
                        job.getWorkspaceName(), job.getSourceType(), job.getSourceID(),
                        engine_type, job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(),
                        itemID, job.getNumLines(), job.getNumWarnings(), job.getNumErrors(),
                        job.getRemoteEngineName(), job.getRemoteEngineJobLogUrl());
                        
      long id = db_.getJobsLastInsertID();

      // -1 means no id could be read back, so the insert is treated as failed.
      if(id == -1)
      {
        throw new FMEServerException(resBundle_.getMessage(kResQueueUnableDetermineUniqueJobID));
      }
      else
        return id;
    });

    // Insert the job into the redis server.
    job.setJobID(jobID);
    queue_add(job);

    return jobID;
  }

  /**
   * With no deployment parameters, the request text is left untouched.
   */
  private void resolveDeploymentParameters(long itemId, JobRequest job) throws FMEServerException, SQLException
  {
    List<IFMEDeploymentParameter> deploymentParameters = db_.getDeploymentParametersForWorkspace(itemId, job.getUserName());

    FMEEncryptionKeys encryptionKeys = null;
    if (!deploymentParameters.isEmpty())
    {
      IFMETransformationRequest request = FMETransformationRequest.getTransformationRequestFromEngineRequest(job.getRequest());
      Map<String, String> parameters = new HashMap<>();
      for (IFMEDeploymentParameter parameter : deploymentParameters)
      {
        // Password values are decrypted with the stored keys and encrypted again for the request.
        // The keys are loaded once, on the first password found.
        if (parameter.getRootType().equals("password"))
        {
          if (encryptionKeys == null)
          {
            encryptionKeys = db_.getEncryptionKeys(keyAccessor_);
          }
          String decryptedValue = FMEEncryptionUtils.AESdecryptData(parameter.getValue(), encryptionKeys.getAllKeys());
          parameters.put(parameter.getName(), FMEEncryption.encryptPassword(decryptedValue));
        }
        else
        {
          parameters.put(parameter.getName(), parameter.getValue());
        }
      }
      request.setDeploymentParameters(parameters);
      job.setRequest(request.toString());
    }
  }

  private void log(JedisException e)
  {
    msgLogger_.error(kResQueueFailedToConnect);
    msgLogger_.error(e.getLocalizedMessage());
    msgLogger_.logStackTrace(e);
  }

  // Acquires a new active jedis-pool if it catches jedis exception, it will close the current pool and create a new one.
  protected synchronized void handleJedisException(JedisException e)
  {
    log(e);
    // The old pool is closed and a new one is built against whichever node is now active, or the
    // invalid placeholder if none is found.
    pool_.close();
    pool_ = acquireNewActiveJedisPool();
  }

  private void queue_add(JobRequest job) throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      String json = job.toJson();
      jedis.rpush(job.getTag(), json);
    }
    catch (JedisException e)
    {
      handleJedisException(e);

      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueJobAddQueueError));
    }
  }

  private void queue_add(String tag, String request, long maxQueuedRequests) throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      // A negative limit, as refreshEngines passes with -1, means the message is always pushed.
      if (maxQueuedRequests >= 0)
      {
        // The push happens while the list holds at most maxQueuedRequests entries. With a limit of
        // 2, it can grow to 3.
        if (jedis.llen(tag) <= maxQueuedRequests)
        {
          jedis.rpush(tag, request);
        }
      }
      else
      {
        jedis.rpush(tag, request);
      }
    }
    catch (JedisException e)
    {
      handleJedisException(e);

      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueRequestAddQueueError));
    }
  }

  private void resubmitJob_DB(final JobRequest job) throws FMEServerException
  {
    // Update the job info in the db.
    execute(() -> db_.updateQueuedJobNumRetries(job.getJobID(), job.getNumRetries(), Utils.jobStatusToInteger(job.getJobStatus())));
  }

  /**
   * Puts a running job back on the queue.
   *
   * @param job the job to be requeued.
   */
  @Override
  public void resubmitJob(JobRequest job) throws FMEServerException
  {
    // Only a job that is recorded as running is requeued. Otherwise the call is logged and
    // ignored.
    if (!isJobRunning(job.getJobID()))
    {
      msgLogger_.inform(kResJobNotRunningIgnoreResubmit, job.getJobID());
      return;
    }

    msgLogger_.inform(kResResubmittingJob, job.getJobID());

    // Prepare the job for requeue.
    job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);

    // Update the job info in the database.

    // This has to succeed before continuing, or the job can not be queued.
    this.loopInfinitelyUntilSuccess(() -> resubmitJob_DB(job));

    msgLogger_.inform(kResResubmittingJobAddingToQueue, job.getJobID());

    // Add the job to the queue.
    queue_add(job);
    msgLogger_.inform(kResResubmittingJobAddedToQueue, job.getJobID());
  }

  @FunctionalInterface
  private interface CheckedFunction
  {
    void call() throws FMEServerException;
  }

  /**
   * This returns only once the call succeeds. An interrupt during the wait is logged and the loop
   * carries on.
   */
  private void loopInfinitelyUntilSuccess(CheckedFunction function)
  {
    while (true)
    {
      try
      {
        function.call();
        return;
      }
      catch (FMEServerException e)
      {
        msgLogger_.logStackTrace(e);
        if (retryWaitTimeSec_ > 0)
        {
          // Wait a bit before trying again
          try
          {
            // The configured wait is in seconds; sleep takes milliseconds.
            Thread.sleep(retryWaitTimeSec_ * 1000);
          }
          catch (InterruptedException e1)
          {
            msgLogger_.logStackTrace(e1);
          }
        }
      }
    }
  }

  private void getJob_DB(final JobRequest job) throws FMEServerException
  {
    // Update the job info in the db.
    execute((ManagerBase.TransactionWithoutReturn) () -> db_.updateJobRunning(job.getJobID(), job.getDateStarted(),
                    Utils.jobStatusToInteger(job.getJobStatus()), job.getEngineName(), job.getEngineHost(),
                    job.getEngineMgrHost(), job.getContextID(), job.getEngineType().toString()));
  }

  @Override
  public JobSetupDetails getJobSetupDetails(String repository, String workspace)
    throws FMEServerException
  {
    return execute(() -> {
      long repositoryId = db_.getRepositoryId(repository);
      long workspaceId = db_.getItemId(repositoryId, workspace);

      JobSetupDetails details = new JobSetupDetails();
      details.packages = db_.getPackagesForWorkspace(workspaceId);
      details.hasEnabledInspectors = getBooleanWorkspaceProperty(workspaceId, "transformers", "has-enabled-inspectors");
      details.hasWriterRedirect = getBooleanWorkspaceProperty(workspaceId, "document-settings", "has-writer-redirect");
      return details;
    });
  }

  private String getWorkspaceProperty(long itemId, String category, String name) throws SQLException
  {
    try (ResultSet results = db_.getItemProp(itemId, category, name))
    {
      // A missing property reads as "", which the boolean parse turns into false.
      return results.next() ? results.getString(2) : "";
    }
  }

  private boolean getBooleanWorkspaceProperty(long itemId, String category, String name) throws SQLException
  {
    return Boolean.parseBoolean(getWorkspaceProperty(itemId, category, name));
  }

  private JobRequest queue_get(String queueName)
  {
    try (Jedis jedis = pool_.getResource())
    {
      // values are popped off queue from head of list
      String val = jedis.lpop(queueName);
      if (val == null)
      {
        return null;
      }

      JobRequest job;

      try
      {
        job = new JobRequest(val);
      }
      catch (Exception e)
      {
        msgLogger_.logStackTrace(e);
        return null;
      }

      return job;

    }
    catch (JedisException e)
    {
      handleJedisException(e);
      return null;
    }
  }

  private JobCommand queue_get_blockingarray(String[] queueNames, String engineInstance)
  {
    // With no queues to watch, the 10 s sleep keeps the engine's polling loop from spinning.
    if (queueNames.length == 0)
    {
      // sleep to avoid a spin loop
      sleepForStoppedQueues();

      // give the opportunity to the engine to check for refresh/notify
      return new JobCommand(JobCommandType.WAKEUP);
    }

    try
    {
      try (Jedis jedis = pool_.getResource())
      {
        List<String> keyval;
        // isLocalRedis_ is false when the queue timeout is enabled or the node's host is neither
        // localhost nor this node's name. Only then is BLPOP run through the executor.
        if (!isLocalRedis_)
        {
          // Run BLPOP on a separate thread so that a hung call gives up after one minute.
          Future<List<String>> future = blpopExecutorService.submit(() -> jedis.blpop(10, queueNames));
          try
          {
            // BLPOP itself gives up after 10 s, so this one-minute limit only fires when the call
            // hangs. The cached pool leaves the stuck thread behind without blocking later polls.
            keyval = future.get(1, TimeUnit.MINUTES);
          }
          catch(Exception e)
          {
            // Any failure or the one-minute timeout is rethrown as a JedisException, so the outer
            // handler swaps the pool and sleeps 10 s before the engine polls again.
            throw new JedisException(msgLogger_.getMessage(kResQueueFailToGetJobCommand), e);
          }
        }
        else
        {
          keyval = jedis.blpop(10, queueNames);
        }
        // the result is a list of [key, value]
        if (keyval == null || keyval.size() < 2)
        {
          return new JobCommand(JobCommandType.WAKEUP);
        }

        // extract the key and value from the result
        String queueName = keyval.get(0);
        String requestVal = keyval.get(1);

        // check if the engine should be refreshed (src from kRefreshMsg from the job queue)
        if (queueName.equals("_pzero_" + engineInstance))
        {
          if (!StringUtils.isEmpty(requestVal) && requestVal.equals(kRefreshMsg))
          {
            return new JobCommand(JobCommandType.REFRESH);
          }

          // Any other message on the engine's own queue just wakes it up.
          return new JobCommand(JobCommandType.WAKEUP);
        }

        // Filter Utility engine request
        if (queueName.equals("_UtilityQueue_a8fe9db0925d"))
        {
          Optional<UtilityEngineRequest> utilityRequest = UtilityEngineRequest.fromJsonString(requestVal);
          if (utilityRequest.isPresent())
          {
            return new JobCommand(utilityRequest.get());
          }

          // A utility request that cannot be parsed is logged and dropped; it has already been
          // popped.
          msgLogger_.error(kResQueueUnknownUtilityRequest, requestVal);
          return new JobCommand(JobCommandType.WAKEUP);
        }

        try
        {
          // A job entry that fails to parse has already been popped. It is logged, and the engine
          // only wakes.
          return new JobCommand(new JobRequest(requestVal));
        }
        catch (Exception e)
        {
          msgLogger_.logStackTrace(e);
        }
      }
    }
    catch (JedisException e)
    {
      // After the pool is swapped, the 10 s sleep keeps a down queue node from being polled in a
      // tight loop.
      handleJedisException(e);

      sleepForStoppedQueues();
    }

    // reached when a JedisException is thrown or the job request can't be parsed
    return new JobCommand(JobCommandType.WAKEUP);
  }

  /**
   * Sleep to avoid a spin loop.
   */
  private void sleepForStoppedQueues(){
    try
    {
      Thread.sleep(10 * 1000); // Sleep for 10s
    }
    catch (InterruptedException e)
    {
      // Swallow the interrupt
    }
  }

  private void archiveJob_DB(final JobRequest job) throws FMEServerException
  {
    execute(() -> {
      try {
        // Insert the job into the completed jobs table in db.
        String engine_type = null;
        FMEEngineType engineType = job.getEngineType();
        if (engineType != null)
        {
          engine_type = engineType.toString();
        }

        // If a result client is stored for the job, its host and port replace the requester on the
        // archived record.
        db_.getResultClientById(job.getJobID()).ifPresent(client -> job.setRequester(client.host, client.port));

        String jobResult = job.getResult();
        // NUL characters are stripped only from the archived result, and a warning is logged. The
        // job object keeps its original text.
        if (FMEServerUtils.containsNullByteCharacters(job.getResult()))
        {
          msgLogger_.warn(kResQueueJobResultContainsNullByte, job.getJobID());
          jobResult = FMEServerUtils.removeNullByteCharacters(job.getResult());
        }

        // The completed row is inserted before the queued row is deleted, inside the same execute
        // call. A duplicate insert therefore stops before the delete.
        db_.insertCompletedJob(job.getJobID(), job.getDateQueued(), job.getDateStarted(),
                            job.getDateFinished(), Utils.jobStatusToInteger(job.getJobStatus()),
                            job.getDescription(), job.getNumRetries(), job.getKeyword(), job.getRequest(),
                            job.getPriority(), job.getDateQueuedHash(), job.getTTL(), job.getTTC(),
                            job.getRTC(), job.getTag(), job.getTagType(),
                            FMEServerUtils.mapToBase64EncodedString(job.getNMDirectives()),
                            jobResult, job.getRequesterResultPort(),
                            job.getRequesterHost(), job.getEngineName(), job.getEngineHost(),
                            job.getUserID(), job.getResultMode(), job.getEngineMgrHost(),
                            job.getContextID(), job.getRepositoryName(), job.getWorkspaceName(),
                            job.getSourceType(), job.getSourceID(), engine_type, job.getElapsedTime(),
                            job.getCpuTime(), job.getPeakMemUsage(), job.getNumLines(),
                            job.getNumWarnings(), job.getNumErrors(), job.getRuntimeUserID(), job.getRemoteEngineName(),
                            job.getRemoteEngineJobLogUrl());

        // Remove the job from the queued jobs table in db.
        db_.deleteJobFromQueuedJobs(job.getJobID());

        // Update the item and tag statistics and the job event gatherer snapshot counts.
        updateJobMetrics(job);
        updateTagStatistics(job.getTag(), job.getDateStarted(), job.getDateQueued(), job.getDateFinished(),
                job.getJobStatus());
        updateJobSnapshotCounts(job);

        return null;
      } catch (SQLException e) {
        // If any job that matches a previously inserted completed job record is attempted to be inserted, it will cause an error.
        // SQLState class 23 is an integrity constraint violation, e.g. 23505 duplicate key value violates unique constraint
        if (e.getSQLState() != null && e.getSQLState().startsWith("23"))
        {
          msgLogger_.error(e.getLocalizedMessage());
          msgLogger_.logStackTrace(e);
          // The "402912:" prefix is the marker archiveJob matches with startsWith. Both build it
          // from kResQueueDuplicateJobError, or duplicates would be retried forever.
          String errorMsg = kResQueueDuplicateJobError + ":" + msgLogger_.getMessageResourceString(kResQueueDuplicateJobError, job.getJobID());
          throw new FMEServerException(errorMsg, e);
        }
        else
          throw e;
      }
    });
  }

  private void deleteQueuedJob_DB(final long jobID) throws FMEServerException
  {
    // Remove the job from the queued jobs table in db.
    execute(() -> db_.deleteJobFromQueuedJobs(jobID));
  }

  @Override
  public JobCommand getJob(String engineName, String engineHost, String engineMgr, FMEEngineType engineType, String[] queueNames)
  {
    try
    {
      if (isOutgoingJobsPaused())
      {
        return new JobCommand(JobCommandType.WAKEUP);
      }
    }
    catch (FMEServerException e)
    {
      return new JobCommand(JobCommandType.WAKEUP);
    }

    JobCommand jobCommand = queue_get_blockingarray(queueNames, engineName);

    if (jobCommand.getType() == JobCommandType.RUN_JOB)
    {
      JobRequest job = jobCommand.getJobRequest().get();
      // Each pull gets a new context id, so a requeued job runs under a fresh one.
      job.setContextID(UUID.randomUUID().toString());
      job.setDateStarted(new Date());
      job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.PULLED);
      job.setEngineHost(engineHost);
      job.setEngineName(engineName);
      job.setEngineMgrHost(engineMgr);
      job.setEngineType(engineType);

      // Update the job info in the db.
      boolean dbSuccess = false;
      // The database is retried until it accepts the update, waiting retryWaitTimeSec_ between
      // tries. A wait of zero or less retries immediately.
      do
      {
        try
        {
          // This check returns true only when the duplicate job guard is enabled. A job already
          // running or completed is dropped, since it has been popped, and the engine just wakes.
          if (isJobRunningOrCompleted(job.getJobID()))
          {
            msgLogger_.warn(kResDuplicateJobIDPulled, job.getJobID());
            return new JobCommand(JobCommandType.WAKEUP);
          }
          getJob_DB(job);
          dbSuccess = true;
        }
        catch (FMEServerException e)
        {
          msgLogger_.logStackTrace(e);
          if (retryWaitTimeSec_ > 0)
          {
            // Wait a bit before trying again
            try
            {
              Thread.sleep(retryWaitTimeSec_ * 1000);
            }
            catch (InterruptedException e1)
            {
              msgLogger_.logStackTrace(e1);
            }
          }
        }
      } while (!dbSuccess);
    }

    return jobCommand;
  }

  /**
   * Check if the job is running or completed.
   *
   * @param jobID the Job ID
   * @return True if the job is running or completed
   */
  private boolean isJobRunningOrCompleted(final long jobID) throws FMEServerException
  {
    if (duplicateJobGuardEnabled_)
    {
      return (boolean) execute(() -> {
        try (ResultSet rs = db_.getRunningOrCompletedJob(jobID))
        {
          return rs.next();
        }
      });
    }

    return false;
  }

  /**
   * Check if the job is running
   *
   * @param jobID the Job ID
   * @return True if the job is running
   */
  private boolean isJobRunning(final long jobID) throws FMEServerException
  {
    return (boolean) execute(() -> {
      try (ResultSet rs = db_.getRunningJobExists(jobID))
      {
        return rs.next();
      }
    });
  }

  @Override
  public JobRequest getRunningJob(String engineInstance, String engineHost)
  {
    try
    {
      if (isOutgoingJobsPaused())
      {
        return null;
      }
    }
    catch (FMEServerException e)
    {
      return null;
    }

    JobRequest job = null;

    boolean dbSuccess = false;
    do
    {
      try
      {
        job = getRunningJob_DB(engineInstance, engineHost);
        dbSuccess = true;
      }
      catch (FMEServerException e)
      {
        msgLogger_.logStackTrace(e);
        if (retryWaitTimeSec_ > 0)
        {
          // Wait a bit before trying again
          try
          {
            Thread.sleep(retryWaitTimeSec_ * 1000);
          }
          catch (InterruptedException e1)
          {
            msgLogger_.logStackTrace(e1);
          }
        }
      }
    } while (!dbSuccess);

    return job;
  }

  @Override
  public JobRequest getRunningJob(long jobID)
  {
    try
    {
      if (isOutgoingJobsPaused())
      {
        return null;
      }
    }
    catch (FMEServerException e)
    {
      return null;
    }

    JobRequest job = null;

    boolean dbSuccess = false;
    do
    {
      try
      {
        job = getRunningJob_DB(jobID);
        dbSuccess = true;
      }
      catch (FMEServerException e)
      {
        msgLogger_.logStackTrace(e);
        if (retryWaitTimeSec_ > 0)
        {
          // Wait a bit before trying again
          try
          {
            Thread.sleep(retryWaitTimeSec_ * 1000);
          }
          catch (InterruptedException e1)
          {
            msgLogger_.logStackTrace(e1);
          }
        }
      }
    } while (!dbSuccess);

    return job;
  }

  private JobRequest getRunningJob_DB(String engineInstance, String engineHost) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getRunningJobByEngine(engineInstance, engineHost))
      {
        if(!rs.next())
          return null;
        else
          return new JobRequest(rs, db_.getUuid(rs, "useraccount_id"), db_.getUuid(rs, "runtime_user_id"));
      }
    });
  }

  private JobRequest getRunningJob_DB(long jobID) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getRunningJob(jobID))
      {
        if(!rs.next())
          return null;
        else
          return new JobRequest(rs, db_.getUuid(rs, "useraccount_id"), db_.getUuid(rs, "runtime_user_id"));
      }
    });
  }

  @Override
  public void archiveJob(JobRequest job) throws FMEServerException
  {
    boolean dbSuccess = false;
    do
    {
      try
      {
        archiveJob_DB(job);
        dbSuccess = true;
      }
      catch (FMEServerException e)
      {
        msgLogger_.logStackTrace(e);

        // If a job that matches a previously inserted completed job record is attempted to be inserted it will cause an error.
        // In that case only remove the job from the queued jobs table in the db.
        if (e.getMessage().startsWith(String.valueOf(kResQueueDuplicateJobError)))
        {
          deleteQueuedJob_DB(job.getJobID());
          dbSuccess = true;
        }
        else if (retryWaitTimeSec_ > 0)
        {
          // Wait a bit before trying again
          try
          {
            Thread.sleep(retryWaitTimeSec_ * 1000);
          }
          catch (InterruptedException e1)
          {
            msgLogger_.logStackTrace(e1);
          }
        }
      }
    } while (!dbSuccess);
  }

  @Override
  public void cancelJob(JobRequest job) throws FMEServerException
  {

    if (null != job)
    {
      // The result is a fixed code prefix followed by the localized cancel message.
      String result = "231047:" + resBundle_.getMessage(kResTxMgrJobCancelled, "");

      job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.ABORTED);
      job.setResult(result);
      job.setDateFinished(new Date());

      // Archive the cancelled job.
      archiveJob(job);
    }
  }

  /**
   * Cancels all the (non-running) jobs for the given user, or for all users if no user is given.
   *
   * @param userID
   *          - the user's account id.
   * @throws FMEServerException
   *           - Thrown if there is an unrecoverable issue with the API.
   */
  @Override
  public void cancelAllJobs(UUID userID, List<String> queueNames) throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      for (String queueName : queueNames)
      {
        if (userID == null)//if userID is not specified, then pop until the queue is empty.
        {
          long maxCount = jedis.llen(queueName);
          long count = 0; 
          String val; 
          do
          {
            // values are popped off queue from head of list
            val = jedis.lpop(queueName);
            if (val != null)
            {
              count = count + 1;
              JobRequest job = new JobRequest(val);
              cancelJob(job);
            }
          } while (val != null && count <= maxCount);

        }
        else  //if userID is specified, only cancel their own jobs
        {
          long maxCount = jedis.llen(queueName);
          long count = 0; 
          String val;
          do
          {
            // grab the next job on the queue
            val = jedis.rpoplpush(queueName, queueName);
            if (val != null)
            {
              count = count + 1;
              JobRequest job = new JobRequest(val);

              // make sure that the job is cancellable for the user
              if (userID.equals(job.getUserID()) && queue_remove(job))
              {
                cancelJob(job);
              }
            }
          } while (val != null && count < maxCount);
        }
      }  
    }
    catch (JedisException e)
    {
      handleJedisException(e);

      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueCancelAllJobsQueueError));
    }
  }

  @Override
  public void restoreJob(JobRequest job) throws FMEServerException
  {
    msgLogger_.inform(kResNodeRestoringJobToQueue, job.getJobID());

    // The job is removed if present and pushed onto the tail, so a restored job goes to the back
    // of its tag's queue.
    queue_remove(job);
    job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.QUEUED);
    queue_add(job);

    msgLogger_.inform(kResNodeRestoredJobToQueue, job.getJobID());
  }

  private boolean queue_remove(JobRequest job) throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      // Redis command is an O(N) operation where N is the length of the list
      String json = job.toJson();
      // LREM with count 1 removes the first entry from the head whose text equals this JSON. The
      // job must serialize exactly as it did when pushed.
      long numRemoved = jedis.lrem(job.getTag(), 1, json);

      return (numRemoved > 0);
    }
    catch (JedisException e)
    {
      handleJedisException(e);

      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueJobRemoveQueueError));
    }
  }

  @Override
  public boolean removeJob(JobRequest job) throws FMEServerException
  {
    return queue_remove(job);
  }

  @Override
  public boolean jobExists(JobRequest job) throws FMEServerException
  {
    return queue_exists(job);
  }

  private boolean queue_exists(JobRequest job) throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      String json = job.toJson();
      // LPOS returns null when no entry equals the JSON, and the entry's index otherwise.
      return jedis.lpos(job.getTag(), json) != null;
    }
    catch (JedisException e)
    {
      handleJedisException(e);
      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueJobRemoveQueueError));
    }
  }

  private void queue_removeall(List<String> queueNames) throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      for (String queueName : queueNames)
      {
        jedis.del(queueName);
      }
    }
    catch (JedisException e)
    {
      handleJedisException(e);

      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueRemoveQueuesQueueError));
    }
  }

  @Override
  public void removeAllJobs(List<String> queueNames) throws FMEServerException
  {
    queue_removeall(queueNames);
  }

  @Override
  public void moveJobs(String sourceQueue, String destQueue) throws FMEServerException
  {
    // With equal queues, each popped job would be pushed back onto the tail of the same list and
    // the loop below would never end.
    if (sourceQueue.equals(destQueue))
    {
      msgLogger_.warn(kResQueueMoveJobCancelled);
      return;
    }

    JobRequest job;
    do
    {
      // queue_get returns null on an empty list, on a Redis failure and on an unparseable entry,
      // which has already been popped. Any of these ends the move.
      job = queue_get(sourceQueue);
      if (job != null)
      {
        // Update the job request tag.
        job.setTag(destQueue);
        // The database tag is updated before the job is re-pushed, so the record names the
        // destination queue by the time an engine can pull it.
        updateJobTag_DB(job);

        // Update the job to the destination tag queue.
        restoreJob(job);
        msgLogger_.inform(kResMovingJobsRestoredToQueue, job.getJobID(), sourceQueue, destQueue);
      }
    } while (job != null);
  }

  private void updateJobTag_DB(final JobRequest job) throws FMEServerException
  {
    // Update the job request tag info in the db.
    execute(() -> db_.updateJobTag(job.getJobID(), job.getTag()));
  }

  @Override
  public void pauseIncomingJobs(final boolean pause) throws FMEServerException
  {
    execute(() -> db_.updateConfig("pause_queue_incoming",
                                            (pause)?"YES":"NO"));
  }

  @Override
  public boolean isIncomingJobsPaused() throws FMEServerException
  {
    // Only a stored value of "YES", in any case, counts as paused.
    return (boolean) execute(() -> db_.getConfigValue("pause_queue_incoming").equalsIgnoreCase("YES"));
  }

  @Override
  public void pauseOutgoingJobs(final boolean pause) throws FMEServerException
  {
    execute(() -> db_.updateConfig("pause_queue_outgoing",
                                            (pause)?"YES":"NO"));
  }

  @Override
  public boolean isOutgoingJobsPaused() throws FMEServerException
  {
    return (boolean) execute(() -> db_.getConfigValue("pause_queue_outgoing").equalsIgnoreCase("YES"));
  }

  @Override
  public IFMEQueueNodeStatus test(IFMEQueueNodeInfo nodeInfo)
  {
    if (StringUtils.isEmpty(nodeInfo.getHost()))
    {
      return new FMEQueueNodeStatus(false, msgLogger_.getMessageResourceString(kResTxMgrHostNotSpecified));
    }

    // Port values of zero or below, such as the -1 placeholder, are rejected before any connection
    // attempt.
    if (nodeInfo.getPort() <= 0)
    {
      return new FMEQueueNodeStatus(false, msgLogger_.getMessageResourceString(kResTxMgrIllegalPort));
    }

    // A standalone connection is used so that testing any node neither uses nor disturbs the
    // active pool. It uses the same password.
    try (Jedis jedis =  new Jedis(nodeInfo.getHost(), nodeInfo.getPort()))
    {
      if (!queuePassword_.isEmpty())
        jedis.auth(queuePassword_);
      jedis.connect();
      return new FMEQueueNodeStatus(true, "success");
    }
    catch (Exception e)
    {
      return new FMEQueueNodeStatus(false, parseErrorMessage(e));
    }
  }

  @Override
  public boolean checkActiveQueueNodeAlive()
  {
    try (Jedis jedis = pool_.getResource())
    {
      jedis.get("_init");  // key doesn't have to exist for active queue node to be detected as up.
      return true;
    }
    catch (JedisException e)
    {
      // A failed check also replaces the pool, so the next call tries the newly active node.
      handleJedisException(e);
      return false;
    }
  }

  private String parseErrorMessage(Exception e)
  {
    if (e instanceof JedisException)
    {
       Throwable cause = e.getCause();
       // An unknown host and a refused connection get their own messages; anything else reports
       // the exception text.
       if (cause != null && cause instanceof UnknownHostException)
       {
         return msgLogger_.getMessageResourceString(kResTxMgrUnknownHost, e.getLocalizedMessage());
       }

       if (Arrays.stream(e.getSuppressed()).anyMatch(err -> (err instanceof ConnectException)))
       {
         return msgLogger_.getMessageResourceString(kResTxMgrInvalidPort);
       }
     }

    return e.getLocalizedMessage();
  }

  @Override
  public void incrementJobStat(JobStatistic jobStat) throws FMEServerException
  {
    try(Jedis jedis = pool_.getResource())
    {
      // INCRBY treats a missing key as 0, so the first statistic after a reset starts the counter
      // fresh.
      jedis.incrBy(kJobStatKeyCreditsUsed, jobStat.getCreditsUsed());
      jedis.incrBy(kJobStatKeyEngineUptime, jobStat.getEngineUptime());
      jedis.incrBy(kJobStatKeyElapsedTime, jobStat.getElapsedTime());
    }
    catch (JedisException e)
    {
      handleJedisException(e);
      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueAddJobStatError));
    }
  }

  @Override
  public JobStatistic removeJobStat() throws FMEServerException
  {
    try(Jedis jedis = pool_.getResource())
    {
      // GETSET reads and resets each counter to "0" in one step, so increments made between reads
      // are not lost. The three keys are reset one after another, not together.
      String creditsUsedStr = jedis.getSet(kJobStatKeyCreditsUsed, "0");
      String engineUptimeStr = jedis.getSet(kJobStatKeyEngineUptime, "0");
      String elapsedTimeStr = jedis.getSet(kJobStatKeyElapsedTime, "0");

      long creditsUsed = creditsUsedStr != null && !creditsUsedStr.isEmpty() ? Long.parseLong(creditsUsedStr) : 0;
      long engineUptime = engineUptimeStr != null && !engineUptimeStr.isEmpty() ? Long.parseLong(engineUptimeStr) : 0;
      long elapsedTime = elapsedTimeStr != null && !elapsedTimeStr.isEmpty() ? Long.parseLong(elapsedTimeStr) : 0;

      return new JobStatistic(creditsUsed, engineUptime, elapsedTime);
    }
    catch (NumberFormatException e)
    {
      msgLogger_.error(kResQueueGetJobStatNumberFormatEx, e.getLocalizedMessage());
      return new JobStatistic(0, 0, 0);
    }
    catch (JedisException e)
    {
      handleJedisException(e);
      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueGetJobStatError));
    }
  }

  private void updateJobMetrics(JobRequest job) throws FMEServerException, SQLException
  {
    // Only successful jobs update schedule, automation and workspace metrics.
    if (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS)
    {
      if (job.getSourceType().equals("SCHEDULES"))
      {
        // Update the schedule metrics.
        String sourceID = job.getSourceID();
        // UUID.fromString throws IllegalArgumentException if a schedule job's source id is not a
        // UUID string.
        UUID scheduleID = UUID.fromString(sourceID);
        Optional<String> scheduleCategory = db_.getScheduleCategoryByTaskID(scheduleID);
        Optional<String> scheduleName = db_.getScheduleNameByTaskID(scheduleID);
        if (scheduleCategory.isPresent() && scheduleName.isPresent()) {
          db_.updateScheduleMetrics(job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(),
            scheduleCategory.get(), scheduleName.get());
        }
      }
      else if (job.getSourceType().equals("AUTOMATIONS")
            || job.getSourceType().equals("AUTOMATION_APPS"))
      {
        // Update the automation metrics.
        Optional<UUID> id = job.getAutomationId();
        if (id.isPresent())
        {
          // the automation node that ran the job is taken from the request's published parameters
          UUID nodeId = UUID.fromString(job.getPublishedParameterFromRequest("FME_AUTOMATION_NODE_ID"));
          db_.updateAutomationMetrics(job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(), id.get(), nodeId);
        }
      }

      // Update the workspace metrics.
      db_.updateItemMetrics(job.getElapsedTime(), job.getCpuTime(), job.getPeakMemUsage(),
                            db_.getRepositoryId(job.getRepositoryName()), job.getWorkspaceName());
    }
  }

  /**
   * Updates the job event gatherer snapshot success and failure job counts.
   *
   * @param job - The completed job.
   * @throws SQLException - Thrown if there is an issue trying to access the job event gatherer config property or incrementing the snapshot job count.
   */
  private void updateJobSnapshotCounts(JobRequest job) throws SQLException
  {
    // Only count jobs when data collection is enabled
    if (!isDataCollectionConfigEnabled())
    {
      return;
    }

    // Only success and the two failure statuses are counted; aborted and other statuses are
    // ignored.
    switch (job.getJobStatus()) {
      case SUCCESS:
        db_.incrementSnapshotSuccessJobCount(job.getSourceType());
        break;
      case JOB_FAILURE:
      case FME_FAILURE:
        db_.incrementSnapshotFailureJobCount(job.getSourceType());
        break;
      default:
        break;
    }
  }

  /**
   * Determine if the job event gatherer is enabled.
   *
   * @return true if the job event gatherer is enabled.
   * @throws SQLException - Thrown if there is an issue trying to access the job event gatherer enabled config property.
   */
  private boolean isDataCollectionConfigEnabled() throws SQLException
  {
    try (ResultSet results = db_.getConfigProp("DATA_COLLECTION_ENABLED"))
    {
      // With no config row, data collection counts as disabled.
      if (!results.next())
      {
        return false;
      }
      return Boolean.parseBoolean(results.getString(2));
    }
  }

  private void updateTagStatistics(String name, Date jobStarted, Date jobQueued, Date jobFinished,
      IFMEServerAPIConstants.FMEServerJobStatus jobStatus) throws SQLException
  {
    // A tag with no statistics row gets nothing recorded. Counts are read, incremented here and
    // written back whole.
    try (ResultSet rs = db_.getTagStatistics(name))
    {
    if (!rs.next())
    {
      return;
    }
    Date lastReset = rs.getTimestamp("last_reset");
    long successfulJobCount = rs.getLong("successful_job_count");
    long cancelledJobCount = rs.getLong("cancelled_job_count");
    long failedJobCount = rs.getLong("failed_job_count");

    switch (jobStatus)
    {
      case SUCCESS:
        successfulJobCount++;
        break;
      case JOB_FAILURE:
      case FME_FAILURE:
        failedJobCount++;
        break;
      case ABORTED:
        cancelledJobCount++;
        break;
      default:
        break;
    }

    long jobRunDuration = calculateJobRunDurationMilliseconds(jobStarted, jobFinished);
    long jobQueuedDuration = calculateJobQueuedDurationMilliseconds(jobStarted, jobQueued, lastReset);

    db_.updateTagStatistics(name, successfulJobCount, cancelledJobCount, failedJobCount, jobRunDuration, jobQueuedDuration);
    }
  }

  // Calculate the amount of time the job spent in the queue in milliseconds.
  private long calculateJobQueuedDurationMilliseconds(Date jobStarted, Date jobQueued, Date lastReset)
  {
    long duration;
    // Worked example: queued at 1000 ms and started at 4000 ms with the last reset at 2000 ms
    // gives 3000 ms.
    if (jobQueued == null)
    {
      duration = 0;
    }
    else if (jobStarted == null)
    {
      duration = System.currentTimeMillis() - jobQueued.getTime();
    }
    else if (lastReset.getTime() >= jobStarted.getTime())
    {
      duration = 0;
    }
    else
    {
      duration = jobStarted.getTime() - jobQueued.getTime();
    }
    return duration;
  }

  // Calculate the amount of time the job took to run in milliseconds.
  private long calculateJobRunDurationMilliseconds(Date jobStarted, Date jobFinished)
  {
    long duration;
    if (jobStarted == null)
    {
      duration = 0;
    }
    else
    {
      // For example, started at 4000 ms and finished at 9500 ms gives 5500 ms. A job that never
      // started counts as 0.
      duration = jobFinished.getTime() - jobStarted.getTime();
    }
    return duration;
  }

  @Override
  public void submitResponse(UtilityEngineResponse response) throws FMEServerException
  {
    String jsonResponse;
    if (response instanceof PackageInstallResponse resp)
    {
      jsonResponse = resp.toJSONString();
    }
    else if (response instanceof GenerateDVWorkspaceResponse resp)
    {
      jsonResponse = resp.toJSONString();
    }
    else if (response instanceof RunWorkspaceResponse resp)
    {
      jsonResponse = resp.toJSONString();
    }
    else
    {
      // Unknown response types are rejected before anything is written to Redis.
      throw new FMEServerException(kResQueueUnknownUtilityResponse, response.getClass().getName());
    }
    try (Jedis jedis = pool_.getResource())
    {
      jedis.rpush(response.getRequestID(), jsonResponse);
      // EXPIRE takes seconds, and each push resets the time to live. With a timeout of 0 or less,
      // the response list never expires.
      if (maxUtilityEngineResponseTimeout_ > 0)
      {
        jedis.expire(response.getRequestID(), maxUtilityEngineResponseTimeout_);
      }
    }
    catch (JedisException e)
    {
      handleJedisException(e);
      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueJobAddQueueError));
    }
  }

  @Override
  public long getQueueServerTimeInSeconds() throws FMEServerException
  {
    try (Jedis jedis = pool_.getResource())
    {
      // The TIME command is a Redis server command that returns the current server time as a two items lists:
      // 1. A Unix timestamp
      // 2. The amount of microseconds already elapsed in the current second.
      return Long.parseLong(jedis.time().get(0));
    }
    catch (JedisException e)
    {
      handleJedisException(e);

      throw new FMEServerException(msgLogger_.getMessageResourceString(kResQueueRetrieveTimeError));
    }
  }
}
