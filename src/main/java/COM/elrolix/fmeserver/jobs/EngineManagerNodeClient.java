package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.FMEServerJobRouter;
import COM.elrolix.fmeserver.JobStatisticsManager;
import COM.elrolix.fmeserver.activeperiods.IActivePeriodStateManager;
import COM.elrolix.fmeserver.automation.logcleanup.AutomationDebugLogCleanupService;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.NodeClient;
import COM.elrolix.fmeserver.licensing.PAYGLicensingManager;
import COM.elrolix.fmeserver.streams.StreamJobService;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Competes for the "engine_manager_leader" lock through NodeClient. The leader runs queue
 * failover, job recovery, expiry cleanup and licensing updates. Followers only keep their node row
 * alive and hand their job statistics to the job queue.
 */
public class EngineManagerNodeClient extends NodeClient
{
  private final static String kLockKeyName = "engine_manager_leader";

  private String nodeName;
  private final EngineManagerNodeOps engineManagerNodeOps;
  private final FMEServerJobRouter jobRouter;
  private final JobStatisticsManager jobStatMgr;

  // Set once the initial startup op (leader or follower) has completed.
  private boolean initialized_ = false;

  private final MessageLogger msgLogger;
  private StreamJobService streamJobService_ = null;
  private IActivePeriodStateManager activePeriodStateManager_ = null;
  private AutomationDebugLogCleanupService automationDebugLogCleanupService_ = null;

  /**
   * Instantiates a new engine manager node client.
   *
   * @param db the db
   * @param configProperties the config properties
   * @param msgLogger the msg logger
   * @param resBundle the res bundle
   * @param nodeName the node name
   * @param jobRouter the job router
   * @param jobStatMgr the job statistics manager
   * @param paygLicensingManager the payg licensing manager
   */
  public EngineManagerNodeClient(FMEServerDBConnectionPool db, Properties configProperties,
      MessageLogger msgLogger, IFMEResourceBundle resBundle,
      String nodeName, FMEServerJobRouter jobRouter, JobStatisticsManager jobStatMgr,
      PAYGLicensingManager paygLicensingManager)
  {
    super(db, msgLogger, resBundle, nodeName, kLockKeyName, configProperties);
    this.engineManagerNodeOps = new EngineManagerNodeOps(db, msgLogger, resBundle, nodeName, paygLicensingManager);

    // Registers this node in the core node table before any leader or follower op runs, with empty
    // queue names and zero engines. The node's expiry comes from the base class lock expiry.
    this.engineManagerNodeOps.engineManagerNodeKeepAliveInit(nodeName, getLockExpiryInMillis());

    this.nodeName = nodeName;
    this.jobRouter = jobRouter;
    this.jobStatMgr = jobStatMgr;
    this.msgLogger = msgLogger;
  }

  /**
   * Initialized.
   *
   * @return true once the initial startup op has completed
   */
  public boolean initialized()
  {
    return initialized_;
  }

  /**
   * Sets the stream job service.
   *
   * @param streamJobService the new stream job service
   */
  public void setStreamJobService(StreamJobService streamJobService)
  {
    this.streamJobService_ = streamJobService;
  }

  /**
   * Sets the active period state manager.
   *
   * @param activePeriodStateManager the new active period state manager
   */
  public void setActivePeriodStateManager(IActivePeriodStateManager activePeriodStateManager)
  {
    this.activePeriodStateManager_ = activePeriodStateManager;
  }

  /**
   * Sets the Automation Debug Log Cleanup Service.
   *
   * @param automationDebugLogCleanupService the automation debug log cleanup service
   */
  public void setAutomationDebugLogCleanupService(AutomationDebugLogCleanupService automationDebugLogCleanupService)
  {
    this.automationDebugLogCleanupService_ = automationDebugLogCleanupService;
  }

  /*
   * (non-Javadoc)
   *
   * @see COM.elrolix.fmeserver.database.NodeClient#executeLeaderInitialStartupOp()
   */
  @Override
  protected void executeLeaderInitialStartupOp()
  {
    // A true result means a restore thread was started, and it was asked to restore running jobs
    // as well. Only when no thread started, because the queue is already initialized or a thread
    // is still alive, are this node's pulled jobs restored here.
    if (!this.engineManagerNodeOps.restoreAllQueuedJobs(this.jobRouter, true, true, this.nodeName)) {
      this.engineManagerNodeOps.restoreRunningJobs(this.jobRouter, this.nodeName);
    }
    // Runs one full leader pass before marking the client initialized, so initialized() stays
    // false until that pass returns.
    executeLeaderOp();
    initialized_ = true;
  }

  /*
   * (non-Javadoc)
   *
   * @see COM.elrolix.fmeserver.database.NodeClient#executeFollowerInitialStartupOp()
   */
  @Override
  protected void executeFollowerInitialStartupOp()
  {
    executeFollowerOp();
    initialized_ = true;
  }

  /*
   * (non-Javadoc)
   *
   * @see COM.elrolix.fmeserver.database.NodeClient#executeLeaderOp()
   */
  @Override
  protected void executeLeaderOp()
  {
    // The leader may switch the active queue. Followers only probe it.
    this.engineManagerNodeOps.checkActiveQueueNodeAlive(this.jobRouter, true);
    this.engineManagerNodeOps.restoreAllQueuedJobs(this.jobRouter, true, false, this.nodeName);
    this.engineManagerNodeOps.engineManagerNodeKeepAlive(this.jobRouter, this.nodeName, getLockExpiryInMillis(), true);
    this.engineManagerNodeOps.removeExpiredEngineManagerNodesAndRequeueRunningJobs(this.jobRouter);
    this.engineManagerNodeOps.removeExpiredEngines();
    this.engineManagerNodeOps.updateDynamicEngineMetricsByLeader(this.jobStatMgr, this.jobRouter);
    // These services are set after construction and may be absent. A null service is skipped on
    // every pass.
    if(streamJobService_ != null)
      streamJobService_.rebalanceAllStreams();
    if(activePeriodStateManager_ != null)
      activePeriodStateManager_.checkIfActivePeriodStatesChanged();

    if(automationDebugLogCleanupService_ != null)
    {
      automationDebugLogCleanupService_.cleanupAutomationDebugLogs();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see COM.elrolix.fmeserver.database.NodeClient#executeFollowerOp()
   */
  @Override
  protected void executeFollowerOp()
  {
    // Passes false, so a follower never switches the active queue even when the probes fail.
    this.engineManagerNodeOps.checkActiveQueueNodeAlive(this.jobRouter, false);
    this.engineManagerNodeOps.engineManagerNodeKeepAlive(this.jobRouter, this.nodeName, getLockExpiryInMillis(), false);
    // Followers do not write licensing stats to the database. The leader drains what they put in
    // the job queue.
    this.engineManagerNodeOps.updateDynamicEngineMetricsByFollower(this.jobStatMgr, this.jobRouter);
  }
}
