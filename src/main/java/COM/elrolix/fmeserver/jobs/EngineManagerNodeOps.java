package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEEngineCount;
import COM.elrolix.fmeserver.FMEServerJobRouter;
import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.JobStatistic;
import COM.elrolix.fmeserver.JobStatisticsManager;
import COM.elrolix.fmeserver.TransformationManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.transformation.FMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.JobStatType;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.licensing.PAYGLicensingManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.SafeDateTimeFormatter;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Engine manager and node manager methods for the database
 */
class EngineManagerNodeOps extends ManagerBase implements IFMEServerInternalConstants
{
  private final String engineMgrName_;
  private final PAYGLicensingManager paygLicensingManager_;
  /**
   * Starts at construction time, so the first scheduled licensing request waits at least one full
   * update interval.
   */
  private long lastUpdateTime_;

  // Thread restoring the queued jobs; checked for being alive before spawning a new one.
  private Thread fmeJobRestoreThread_ = null;

  /**
   * Zero makes the first removeExpiredEngines call run immediately.
   */
  private long removeExpiredEngineExpiry_ = 0;
  private final long removeExpiredEngineCheckTimeoutMillis_;
  private final long removeExpiredEngineOlderThanMillis_;

  /**
   * Instantiates a new engine manager node operations.
   *
   * @param db the db connection pool
   * @param messageLogger the message logger
   * @param resourceBundle the resource bundle
   * @param engineMgrName the engine manager name
   * @param paygLicensingManager the payg licensing manager
   */
  EngineManagerNodeOps(FMEServerDBConnectionPool db, MessageLogger messageLogger,
      IFMEResourceBundle resourceBundle, String engineMgrName,
      PAYGLicensingManager paygLicensingManager)
  {
    super(db, messageLogger, resourceBundle);
    this.engineMgrName_ = engineMgrName;
    this.paygLicensingManager_ = paygLicensingManager;
    this.lastUpdateTime_ = System.currentTimeMillis();
    // The configured value is in seconds. The default of 120 gives 120000 ms between checks.
    this.removeExpiredEngineCheckTimeoutMillis_ =
        this.configuration_.getOptLongOrDefault(Configuration.PropertyKey.ENGINEDB_EXPIREDENGINE_CHECK_TIMEOUT, 120) * 1000;
    // Four times the status update timeout. The default of 60 s gives 240000 ms.
    this.removeExpiredEngineOlderThanMillis_ =
        this.configuration_.getOptLongOrDefault(Configuration.PropertyKey.ENGINEDB_STATUS_UPDATE_TIMEOUT, 60) * 1000 * 4;
  }


  // ----------------------------------------------------------------------------
  // Restore queued jobs
  // ----------------------------------------------------------------------------

  /**
   * Restore all queued jobs.
   *
   * @param jobRouter the job router
   * @param restoreQueuedJobs true if queued jobs should be restored
   * @param restoreRunningJobs true if running jobs should be restored
   * @param engineMgrHost the engine manager host
   * @return true if a restore thread was started
   */
  boolean restoreAllQueuedJobs(final FMEServerJobRouter jobRouter, final boolean restoreQueuedJobs,
      final boolean restoreRunningJobs, final String engineMgrHost)
  {
    boolean restoring = false;

    try {
      // Starts a restore only while the job queue is not yet initialized and no earlier restore
      // thread is alive, so two restores never run together from this instance. Errors inside the
      // thread are logged there and do not change the return value.
      if(!jobRouter.getJobRouterConfig().getJobQueueInit() &&
          (fmeJobRestoreThread_ == null || !fmeJobRestoreThread_.isAlive())) {
        // Initialize the job queue asynchronously
        fmeJobRestoreThread_ = new Thread(() -> {
          try {
            jobRouter.restoreAllQueuedJobs(restoreQueuedJobs, restoreRunningJobs, engineMgrHost);

          } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
          }
        });
        fmeJobRestoreThread_.setName("fmejobrestore");
        fmeJobRestoreThread_.start();
        restoring = true;
      }
    }

    catch (FMEServerException e) {
      log(e);
    }

    return restoring;
  }


  // ----------------------------------------------------------------------------
  // Switch the active queue
  // ----------------------------------------------------------------------------

  /**
   * Check if the active queue host is alive, and optionally switch the active queue if it is not.
   *
   * @param jobRouter the job router
   * @param switchActiveQueue flag to configure whether the active queue should be switched
   */
  void checkActiveQueueNodeAlive(final FMEServerJobRouter jobRouter, boolean switchActiveQueue)
  {
    if (jobRouter == null)
      return;

    // Probes up to three times and stops at the first success. The queue is switched only when all
    // three probes fail and switchActiveQueue is true. Followers still make the probes.
    if (!jobRouter.checkActiveQueueNodeAlive() && !jobRouter.checkActiveQueueNodeAlive() && !jobRouter.checkActiveQueueNodeAlive() && switchActiveQueue){
      try
      {
        // After switching, re-probes up to three times to give the new active queue time to
        // answer.
        switchActiveQueue(); // switch to next in our list

        int count = 0;
        boolean alive = false;
        do
        {
          alive = jobRouter.checkActiveQueueNodeAlive(); // re-check startup status
          count++;
        }
        while (!alive && count < 3);
      }
      catch (FMEServerException e)
      {
        log(e);
      }
    }
  }


  // ----------------------------------------------------------------------------
  // Restore running jobs
  //
  // This method is called at startup (the leader calls it), this class
  // restores any jobs that are marked as running, but no one is running them
  // ----------------------------------------------------------------------------

  /**
   * Restore jobs that do not have a running FME Engine attached to them.
   *
   * @param jobRouter the job router
   * @param engineMgrHost the engine manager host
   */
  void restoreRunningJobs(final FMEServerJobRouter jobRouter, final String engineMgrHost)
  {
    try
    {
      execute(new TransactionWithoutReturn() {
        public void execute() throws SQLException, FMEServerException
        {
          // Only jobs in PULLED status for this host are put back on the queue. Other statuses are
          // left untouched. The row then records the job's status as it stands after restoreJob.
          try (ResultSet rs = db_.getAllRunningJobsByEngineMgrHost(engineMgrHost)) {
            while (rs.next())
            {
              JobRequest job = new JobRequest(rs, db_.getUuid(rs, "useraccount_id"), db_.getUuid(rs, "runtime_user_id"));
              if(job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.PULLED)
              {
                jobRouter.getJobQueue().restoreJob(job);
                db_.updateJobRunning(job.getJobID(), null, Utils.jobStatusToInteger(job.getJobStatus()), null, null, null, null, null);

                msgLogger_.inform(kResNodeRestoreRunningJob, String.valueOf(job.getJobID()), engineMgrHost);
              }
            }
          }
        }
      });
    }
    catch (FMEServerException e)
    {
      log(e);
    }
  }

  /**
   * Remove all expired core (engine manager nodes) that
   * have not renewed their lock within the expiration timeout.
   *
   * @param jobRouter the job router
   */
  void removeExpiredEngineManagerNodesAndRequeueRunningJobs(final FMEServerJobRouter jobRouter)
  {
    try {
      // Taken once, so every node in this pass is judged against the same instant.
      final long currentTimeMillis = System.currentTimeMillis();
      execute(new TransactionWithoutReturn()
      {
        public void execute() throws SQLException, FMEServerException
        {
          // For each expired node, its pulled jobs are requeued first and then its core node row
          // is deleted, all inside this one transaction.
          try (ResultSet rsExpiredCoreNodes = db_.getExpiredCoreNodes(currentTimeMillis)) {
            while (rsExpiredCoreNodes.next())
            {
              String engineMgrHostName = rsExpiredCoreNodes.getString(1);
              try (ResultSet rsAllRunningJobs = db_.getAllRunningJobsByEngineMgrHost(engineMgrHostName)) {
                while (rsAllRunningJobs.next())
                {
                  JobRequest job = new JobRequest(rsAllRunningJobs, db_.getUuid(rsAllRunningJobs, "useraccount_id"),
                      db_.getUuid(rsAllRunningJobs, "runtime_user_id"));
                  if (job.getJobStatus() == IFMEServerAPIConstants.FMEServerJobStatus.PULLED) {
                    jobRouter.getJobQueue().restoreJob(job);
                    db_.updateJobRunning(job.getJobID(), null, Utils.jobStatusToInteger(job.getJobStatus()), null, null, null, null, null);

                    msgLogger_.inform(kResRestoringPulledJobExpiredEngineManagerToQueue, job.getJobID(), engineMgrHostName);
                  }
                }
              }
              db_.deleteCoreNode(engineMgrHostName);
            }
          }
        }
      });
    }
    catch (FMEServerException e)
    {
      log(e);
    }
  }


  /**
   * This deletes engines that haven't updated their status in 4 times
   * the ENGINEDB_STATUS_UPDATE_TIMEOUT and the timeout is only checked
   * once an ENGINEDB_EXPIREDENGINE_CHECK_TIMEOUT value has passed.
   */
  void removeExpiredEngines()
  {
    // Throttled: the delete runs only after the check deadline has passed.
    if (System.currentTimeMillis() > removeExpiredEngineExpiry_){
      try
      {
        execute(new Transaction()
        {
          public Object execute() throws SQLException, FMEServerException
          {
            // Deletes engines whose last update is older than the cutoff. With the defaults, that
            // is anything not updated in the last 240 s.
            db_.deleteEnginesByUpdatedAt(new Date(System.currentTimeMillis() - removeExpiredEngineOlderThanMillis_));
            return Integer.valueOf(0);
          }
        });
      }
      catch (FMEServerException e)
      {
        log(e);
      }

      // The next deadline is set even when the delete failed, so a failure is retried only after
      // the check timeout has passed again.
      removeExpiredEngineExpiry_ = System.currentTimeMillis() + removeExpiredEngineCheckTimeoutMillis_;
    }
  }


  /**
   * Gets the interval (in secs) in between maintenance/license updates
   *
   * @return the interval
   */
  private long getClientUpdateInterval() throws SQLException, FMEServerException
  {
    // Stored in seconds. It is compared against milliseconds after multiplying by 1000.
    return db_.getLongJobStat(JobStatType.UPDATEINTERVAL);
  }

  /**
   * Gets the maximum number of failed update api call to dynamic license service/maintenance
   * before disabling metered/pay-as-you-go.
   *
   * @return the maximum number of failed update api call to dynamic license service/maintenance
   */
  private long getMaxNumErrorClientUpdateInterval() throws SQLException, FMEServerException
  {
    return db_.getLongJobStat(JobStatType.MAXNUMERROR_UPDATEINTERVAL);
  }

  /**
   * Gets the credit usage threshold to trigger update.
   *
   * @return the threshold
   */
  private long getClientUpdateCreditThreshold() throws SQLException, FMEServerException
  {
    return db_.getLongJobStat(JobStatType.UPDATECREDITTHRESHOLD);
  }

  /**
   * Gets the number of failed license updates.
   *
   * @return the number of failed license updates
   */
  private long getNumLicenseUpdateError() throws SQLException, FMEServerException
  {
    return db_.getLongJobStat(JobStatType.NUM_ERROR);
  }

  /**
   * Updates the dynamic engine metrics.
   * This function is triggered by the Leader.
   * It will handle the DB update for licensing related items
   * such as credit used, engine uptime and elapsed time
   *
   * @param jobStatMgr the job statistics manager
   * @param jobRouter the job router
   */
  void updateDynamicEngineMetricsByLeader(JobStatisticsManager jobStatMgr, FMEServerJobRouter jobRouter)
  {
    try
    {
      // When pay-as-you-go is disabled, neither stats source is drained.
      if(!paygLicensingManager_.isPAYGLicenseEnabled()) return;

      // Both sources are drained with removeJobStat, so each amount is added to the totals only
      // once. The follower totals come through the job queue.
      JobStatistic leaderJobStat = jobStatMgr.removeJobStat();
      JobStatistic followerJobStat = jobRouter.getJobQueue().removeJobStat();

      final long creditsUsed = leaderJobStat.getCreditsUsed() + followerJobStat.getCreditsUsed();
      final long engineUptime = leaderJobStat.getEngineUptime() + followerJobStat.getEngineUptime();
      final long elapsedTime = leaderJobStat.getElapsedTime() + followerJobStat.getElapsedTime();

      long clientUpdateInterval = (Long) execute(new Transaction()
      {
        public Object execute() throws SQLException, FMEServerException
        {
          return getClientUpdateInterval();
        }
      });

      long currentUpdateTime = System.currentTimeMillis();

      // Interval is in seconds. For example, 300 means at least 300000 ms must pass since the last
      // scheduled request.
      if (currentUpdateTime - lastUpdateTime_ > clientUpdateInterval * 1000)
      {
        lastUpdateTime_ = currentUpdateTime;

        this.paygLicensingManager_.updateSchedulePAYGRequest();
      }

      long maxNumLicenseUpdateErrors  = (Long) execute(new Transaction()
      {
        public Object execute() throws SQLException, FMEServerException
        {
          return getMaxNumErrorClientUpdateInterval();
        }
      });

      long numLicenseUpdateError = (Long) execute(new Transaction()
      {
        public Object execute() throws SQLException, FMEServerException
        {
          return getNumLicenseUpdateError();
        }
      });

      // Strictly greater: with a maximum of 3, licensing is disabled on the fourth recorded error.
      if (numLicenseUpdateError > maxNumLicenseUpdateErrors)
      {
        msgLogger_.error(kResLicMgrPAYGExceededMaxNumLicenseUpdateError, maxNumLicenseUpdateErrors);
        msgLogger_.warn(kResLicMgrPAYGDisablingLicense);

        // Disable pay-as-you-go licensing
        paygLicensingManager_.disablePAYGLicense();
      }

      // Only positive amounts are written. TOTAL and DELTA are incremented in the same
      // transaction, and the new DELTA value is what gets compared with the threshold.
      if (creditsUsed > 0)
      {
        final long deltaCreditsUsed = (Long) execute(new Transaction()
        {
          public Object execute() throws SQLException, FMEServerException
          {
            db_.incrementJobStat(JobStatType.TOTAL_CREDITSUSED, creditsUsed);
            return db_.incrementJobStat(JobStatType.DELTA_CREDITSUSED, creditsUsed);
          }
        });

        long clientUpdateCreditThreshold = (Long) execute(new Transaction()
        {
          public Object execute() throws SQLException, FMEServerException
          {
            return getClientUpdateCreditThreshold();
          }
        });

        // The threshold is scaled by 1000. A threshold of 5 triggers once the delta reaches 5000
        // or more.
        if (deltaCreditsUsed >= clientUpdateCreditThreshold * 1000)
        {
          paygLicensingManager_.updateThresholdPAYGRequest();
        }
      }

      if (engineUptime > 0)
      {
        execute(new TransactionWithoutReturn()
        {
          public void execute() throws SQLException, FMEServerException
          {
            db_.incrementJobStat(JobStatType.TOTAL_ENGINEUPTIME, engineUptime);
            db_.incrementJobStat(JobStatType.DELTA_ENGINEUPTIME, engineUptime);
          }
        });
      }

      if (elapsedTime > 0)
      {
        execute(new TransactionWithoutReturn()
        {
          public void execute() throws SQLException, FMEServerException
          {
            db_.incrementJobStat(JobStatType.TOTAL_ELAPSEDTIME, elapsedTime);
            db_.incrementJobStat(JobStatType.DELTA_ELAPSEDTIME, elapsedTime);
          }
        });
      }
    }
    catch (FMEServerException e)
    {
      log(e);
    }
  }

  /**
   * Updates the dynamic engine metrics.
   * This function is triggered by the Followers.
   *
   * @param jobStatMgr the job statistics manager
   * @param jobRouter the job router
   */
  void updateDynamicEngineMetricsByFollower(JobStatisticsManager jobStatMgr, FMEServerJobRouter jobRouter)
  {
    try
    {
      JobStatistic jobStat = jobStatMgr.removeJobStat();
      long deltaCreditsUsedMillis = jobStat.getCreditsUsed();
      long engineUptimeMillis = jobStat.getEngineUptime();
      long elapsedTimeMillis = jobStat.getElapsedTime();
      // An all-zero statistic is not forwarded.
      if(deltaCreditsUsedMillis > 0 || engineUptimeMillis > 0 || elapsedTimeMillis > 0)
        jobRouter.getJobQueue().incrementJobStat(new JobStatistic(deltaCreditsUsedMillis, engineUptimeMillis, elapsedTimeMillis));
    }
    catch (FMEServerException e)
    {
      msgLogger_.logStackTrace(e);
    }
  }


  /**
   * Initial engine manager node keep alive, registering the node
   * before it is initialized, with no queue nodes and no engines.
   *
   * @param name the name
   * @param timeoutMillis timeout in millis
   */
  void engineManagerNodeKeepAliveInit(String name, int timeoutMillis)
  {
    // Passes initialized = false, so an existing row keeps its stored leader flag. A missing row
    // is inserted with isLeader false.
    engineManagerNodeKeepAlive(name, timeoutMillis, false, false, "", "", 0, 0);
  }

  /**
   * To register the Engine manager in the FME Engine db's "coreNode" table.
   *
   * @param jobRouter the job router
   * @param name the name
   * @param timeoutMillis timeout in millis
   * @param isLeader is this node the leader
   */
  void engineManagerNodeKeepAlive(FMEServerJobRouter jobRouter,
      String name, int timeoutMillis, boolean isLeader)
  {
    // The names stay empty if the lookup fails, and the keep alive is still written.
    String jobRouterQueueNodeName = "";
    String jobQueueQueueNodeName = "";
    try
    {
      jobRouterQueueNodeName = jobRouter.getCurrentJobRouterConnectInfo().getName();
      jobQueueQueueNodeName = jobRouter.getCurrentJobQueueConnectInfo().getName();
    }
    catch (FMEServerException e)
    {
      log(e);
    }

    // The dynamic count is the sum of dynamic parent and dynamic child engines. Standard counts
    // only parents.
    FMEEngineCount engineCount = TransformationManager.getFMEEngineCount();

    engineManagerNodeKeepAlive(
        name,
        timeoutMillis,
        isLeader, true,
        jobRouterQueueNodeName,
        jobQueueQueueNodeName,
        engineCount.getNumStandardParent(),
        (engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild()));
  }

  /**
   * To register the Engine manager in the FME Engine db's "coreNode" table.
   *
   * @param name the name
   * @param timeoutMillis timeout
   * @param isLeader is the leader
   * @param initialized whether the leader flag of an existing node should be updated
   * @param jobRouterQueueHost job router queue node name
   * @param jobQueueQueueHost job queue queue node name
   * @param numStandardEngines the number standard engines
   * @param numDynamicEngines the number dynamic engines
   */
  private void engineManagerNodeKeepAlive(
      String name,
      int timeoutMillis,
      boolean isLeader,
      boolean initialized,
      String jobRouterQueueHost,
      String jobQueueQueueHost,
      Integer numStandardEngines,
      Integer numDynamicEngines)
  {
    try
    {
      // Current date
      long currentTimeMillis = System.currentTimeMillis();
      Date modifieddate = new Date(currentTimeMillis);

      // Expired date
      long expiry = currentTimeMillis + timeoutMillis;
      // Expiry is now plus the timeout. A timeout of 30000 puts the expiry 30 s ahead.
      Date expirydate = new Date(expiry);

      // Add custom status message as well
      SafeDateTimeFormatter formatter = new SafeDateTimeFormatter();
      String status = msgLogger_.getMessageResourceString(kResNodeUpdatingExpiryDate,
                                                          this.engineMgrName_,
                                                          formatter.getDateTime(expirydate));

      // Create or Update
      this.updateEngineManagerNodeExpiry(
          name,
          modifieddate,
          expirydate,
          status,
          timeoutMillis,
          expiry,
          isLeader,
          initialized,
          jobRouterQueueHost,
          jobQueueQueueHost,
          numStandardEngines,
          numDynamicEngines);
    }
    catch (FMEServerException e)
    {
      log(e);
    }
  }

  /**
   * Update engine manager node information
   *
   * @param name the name
   * @param modifieddate the modified date
   * @param expirydate the expiry date
   * @param status the status
   * @param timeout the timeout
   * @param expiry the expiry
   * @param isLeader is the leader
   * @param initialized is initialized
   * @param jobRouterQueueNodeName job router queue node name
   * @param jobQueueQueueNodeName job queue queue node name
   * @param numStandardEngines the number standard engines
   * @param numDynamicEngines the number dynamic engines
   */
  private void updateEngineManagerNodeExpiry(
      final String name,
      final Date modifieddate,
      final Date expirydate,
      final String status,
      final int timeout,
      final long expiry,
      final boolean isLeader,
      final boolean initialized,
      final String jobRouterQueueNodeName,
      final String jobQueueQueueNodeName,
      final Integer numStandardEngines,
      final Integer numDynamicEngines)
          throws FMEServerException
  {

    // New engine manager node or existing engine mgr node, only update the engine count
    // if the arguments provided are not null.
    // The node info lookup runs its own transaction.
    final FMEEngineManagerNodeInfo engineMgrNodeInfo = this.getEngineManagerNodeInfo(name);
    // A null count falls back to the stored value, or to 0 for a new node. The callers in this
    // class always pass counts.
    final int numStandardEnginesFinal = numStandardEngines == null ? (engineMgrNodeInfo == null ? 0 : engineMgrNodeInfo.getNumStandardEngines()) : numStandardEngines.intValue();
    final int numDynamicEnginesFinal = numDynamicEngines == null ? (engineMgrNodeInfo == null ? 0 : engineMgrNodeInfo.getNumDynamicEngines()) : numDynamicEngines.intValue();

    execute(new TransactionWithoutReturn()
    {
      @Override
      public void execute() throws SQLException, FMEServerException
      {
        // No stored row means this is a new node, so the row is inserted rather than updated.
        if (null == engineMgrNodeInfo)
        {
          // Create new engine manager node
          db_.insertCoreNode(
              name,
              modifieddate,
              expirydate,
              status,
              timeout,
              expiry,
              isLeader,
              numStandardEnginesFinal,
              numDynamicEnginesFinal,
              jobRouterQueueNodeName,
              jobQueueQueueNodeName);
        }
        else
        {
          // Keep the stored leader flag unless this keep alive is initialized.
          boolean mgrIsLeader = initialized ? isLeader : engineMgrNodeInfo.isLeader();
          db_.updateCoreNode(
              name,
              modifieddate,
              expirydate,
              status,
              timeout,
              expiry,
              mgrIsLeader,
              numStandardEnginesFinal,
              numDynamicEnginesFinal,
              jobRouterQueueNodeName,
              jobQueueQueueNodeName);
        }
      }
    });
  }

  /**
   * Gets the engine manager info.
   *
   * @param engineMgrNodeName the engineMgrNodeName
   * @return the FME engine manager node info
   * @throws FMEServerException the FME server exception
   */
  private FMEEngineManagerNodeInfo getEngineManagerNodeInfo(final String engineMgrNodeName)
      throws FMEServerException
  {
    return (FMEEngineManagerNodeInfo) execute(new Transaction(){
      @Override
      public Object execute() throws SQLException, FMEServerException
      {
        try (ResultSet rs = db_.getCoreNode(engineMgrNodeName)) {
          if (rs.next()) {
            // Only the first matching row is read.
            return TransformationManager.getEngineManagerNodeInfoHelper(rs);
          }
          return null;
        }
      }
    });
  }

  /**
   * Log fmeserver exception
   *
   * @param e called by catch() blocks, log the exception text and the stack/call trace.
   */
  private void log(FMEServerException e)
  {
    msgLogger_.error(e.getLocalizedMessage());
    msgLogger_.logStackTrace(e);
  }

  /**
   * Switch the active queue node to the next one in the list
   */
  private synchronized void switchActiveQueue() throws FMEServerException
  {
    // Step one, get the queue nodes
    List<IFMEQueueNodeInfo> queueNodes = getQueueNodes();

    // Returns without change when the queue table is empty.
    int queueNodesSize = queueNodes.size();
    if (queueNodesSize == 0)
      return;

    // Step two, find the active queue.
    IFMEQueueNodeInfo activeQueueNode = null;
    int activeQueuePosition = -1; // default to 'none'
    // The first node marked active wins. Any later active nodes are ignored when choosing the next
    // one.
    for (int i = 0; i < queueNodes.size(); i++)
    {
      IFMEQueueNodeInfo queueNodeInfo = queueNodes.get(i);
      if (queueNodeInfo.getIsActive())
      {
        activeQueuePosition = i;
        activeQueueNode = queueNodeInfo;
        break;
      }
    }

    // Step three, switch to the next queue.
    // Step three (a): if there is only one queue, activate it
    // Step three (b): if there is no active queue, activate the first queue
    if ((queueNodesSize == 1) || (activeQueueNode == null))
    {
      // With one node, or no active node, the first listed node is activated. Nothing is written
      // if it is already active.
      IFMEQueueNodeInfo queueNode = queueNodes.get(0);
      if (queueNode.getIsActive() == false)
      {
        execute(new TransactionWithoutReturn()
        {
          @Override
          public void execute() throws SQLException, FMEServerException
          {
            db_.updateQueueNodeByName(queueNode.getName(), queueNode.getHost(),
                queueNode.getPort(), true, queueNode.getFailoverOrder());
          }
        });
      }
    }
    else // Step three (c): there are multiple queues and there is an active queue
    {
      // Round robin in the order the rows came back. With 3 nodes and position 2 active, the new
      // position is 0.
      int newActiveQueuePosition =
          (activeQueuePosition + 1) == queueNodes.size() ? 0
              : activeQueuePosition + 1;
      final IFMEQueueNodeInfo newActiveQueueNode = queueNodes.get(newActiveQueuePosition);

      final IFMEQueueNodeInfo oldActiveQueueNode = activeQueueNode;
      // The old node is deactivated and the new one activated in one transaction.
      execute(new TransactionWithoutReturn()
      {
        public void execute() throws SQLException, FMEServerException
        {
          db_.updateQueueNodeByName(oldActiveQueueNode.getName(), oldActiveQueueNode.getHost(),
              oldActiveQueueNode.getPort(), false, oldActiveQueueNode.getFailoverOrder());
          db_.updateQueueNodeByName(newActiveQueueNode.getName(), newActiveQueueNode.getHost(),
              newActiveQueueNode.getPort(), true, newActiveQueueNode.getFailoverOrder());
        }
      });
    }
  }

  /**
   * Get a list of all the records from the 'queue' table.
   * @return list of queue node info
   * @throws FMEServerException on error
   */
  private List<IFMEQueueNodeInfo> getQueueNodes() throws FMEServerException
  {
    return (List<IFMEQueueNodeInfo>)execute(new Transaction(){
      @Override
      public Object execute() throws SQLException, FMEServerException
      {
        try (ResultSet results = db_.getQueueNodes()) {
          return extractQueueNodesFromResultSet(results);
        }
      }});
  }


  /**
   * Extract a List of queue nodes from a ResultSet
   * @param rs the ResultSet
   * @return a List of queue nodes
   * @throws SQLException if the ResultSet has been closed or there are problems retrieving data
   */
  private List<IFMEQueueNodeInfo> extractQueueNodesFromResultSet(ResultSet rs) throws SQLException
  {
    List<IFMEQueueNodeInfo> queueNodes = new ArrayList<IFMEQueueNodeInfo>();

    while (rs.next())
    {
      queueNodes.add(getQueueNodeHelper(rs));
    }

    return queueNodes;
  }


  /*
   * Helper to extract fields from a result set
   */
  private IFMEQueueNodeInfo getQueueNodeHelper(ResultSet rs) throws SQLException
  {
    // Reads columns 2 to 6 by position and never reads column 1, so the query's column order must
    // stay aligned with this.
    return new FMEQueueNodeInfo(rs.getString(2), rs.getString(3), rs.getInt(4),
        rs.getBoolean(5), rs.getInt(6));
  }

}
