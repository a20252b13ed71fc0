package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEEngine;
import COM.elrolix.fmeserver.api.FMEJob;
import COM.elrolix.fmeserver.api.FMEJobMetrics;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEEngine;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEJobMetrics;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSessionConnectionPool;
import COM.elrolix.fmeserver.api.management.transformation.FMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.database.ClientSessionPropType;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.jobs.EngineManagerNodeClient;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.jobs.JobTagMetrics;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.QueuedJobsMetric;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.fmeserver.licensing.LicensePAYGClient;
import COM.elrolix.fmeserver.licensing.PAYGLicensingManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.plugin.RetryManager;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.FileUtil;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * This class submits, aborts, lists and deletes jobs, registers engines against license limits,
 * and reports metrics and node health. The engine maps and thread groups are static, so every
 * instance in the JVM shares them.
 */
public class TransformationManager extends ManagerBase implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants, IFMESecurityConstants, ITransformationManager, IFMESecurity.Listener
{
  private FMEServerJobRouter jobRouter_ = null;
  private IJobQueue jobQueue_ = null;

  private static ThreadGroup fmeInstanceThreadGroup_;
  /**
   * This map is keyed by engine thread name, as built in getEngineThreadName. A reconnect with the
   * same host and name replaces the entry.
   */
  private final static Map<String, FMEEngineInstance> fmeInstancesByThreadName_ = new ConcurrentHashMap<String, FMEEngineInstance>();
  private static ThreadGroup fmeUtilityInstanceThreadGroup_;
  private final static Map<String, FMEEngineInstance> fmeUtilityInstancesByThreadName_ = new ConcurrentHashMap<String, FMEEngineInstance>();

  private boolean fmeInstancePropertiesLogged_ = false;

  private FMEServerPortPool fmeServerPortPool_;
  private int maxPendingConnectRequests_;
  private String portPoolDefinition_;
  private boolean enablePortPoolValidation_;

  private long connectionExpiryInSeconds_;

  private FMEServerNodeSessionConnectionPool nodeSessionPool_;
  private String nodeName_;

  private boolean enableRegistrationResponseTransactionHost_;

  private Properties configProperties_;
  private String logPath_;
  private String engineResultsPath_;
  private boolean enableProfiling_ = false;
  private boolean enableEngineProxy_ = true;

  private final RepositoryManager repository_;
  private final FMEEngineManager engineManager_;
  private final IFMESecurity security_;
  private String licensePath_;
  private boolean verboseLicenseLogging_;
  private final IFMEEncryptionKeyAccessorDB keyAccessor_;
  private EncryptionKeyManager encryptionKeyManager_;

  private final PAYGLicensingManager paygLicensingManager_;

  private final RetryManager retryManager_;

  private final JobQueueNodeManager jobQueueNodeMgr_;

  /**
   * This pool runs aborts forwarded to sibling core nodes.
   */
  private final ExecutorService executor_ = Executors.newCachedThreadPool();
  /**
   * Health checks run on their own pool, whose threads are named with the "healthcheck-" prefix,
   * so a slow check does not tie up the forwarding pool.
   */
  private final ExecutorService healthcheckExecutor_ = Executors.newCachedThreadPool(DaemonThreadFactory.createWithPrefix("healthcheck-"));

  private final JobStatisticsManager jobStatMgr_;

  final static String kConfigurationEngineRestartMode = "ENGINE_RESTART_MODE";

  private final AutomationsLogger automationsLogger_;
  private IFMEJobMetrics jobMetrics_ = null;
  private long metricsExpiry_ = 0l;
  /**
   * Job metrics are rebuilt at most once per second.
   */
  private final static long kMetricsExpiryInMilliseconds = 1000L;
  private final FMEJobRuleEvaluator ruleEvaluator_;
  private long engineRuleRefreshTimeoutMillis_;
  private long engineDBStatusRefreshTimeoutMillis_;
  private boolean remoteEngineMode_;

  private final FMEEnginesConfig enginesConfig_ = new FMEEnginesConfig();
  private EngineManagerNodeClient engineManagerNodeClient_;

  TransformationManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, AutomationsLogger automationsLogger, IFMEResourceBundle resourceBundle, IFMESecurity security, IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor, PAYGLicensingManager paygLicensingManager, RepositoryManager repositoryManager, EncryptionKeyManager encryptionKeyManager)
  {
    super(db, messageLogger, resourceBundle);
    jobStatMgr_ = new JobStatisticsManager();
    retryManager_ = new RetryManager(db, messageLogger, resourceBundle);
    security_ = security;
    engineManager_ = new FMEEngineManager(db, messageLogger, resourceBundle);
    jobQueueNodeMgr_ = new JobQueueNodeManager(db, messageLogger, resourceBundle);
    automationsLogger_ = automationsLogger;
    keyAccessor_ = keyAccessor;
    paygLicensingManager_ = paygLicensingManager;
    ruleEvaluator_ = new FMEJobRuleEvaluator(db, messageLogger, resourceBundle);
    repository_ = repositoryManager;
    encryptionKeyManager_ = encryptionKeyManager;
  }

  /**
   * init returns false on bad config, a port pool failure, a licensing or engine config failure, a
   * rule evaluator failure or an engine manager failure. A job router failure is tolerated.
   */
  public boolean init(Properties configProperties)
  {
    configProperties_ = configProperties;
    if (!loadConfigParams())
    {
      return false;
    }
    logInitParamValues();

    fmeServerPortPool_ = new FMEServerPortPool(0L, maxPendingConnectRequests_, enablePortPoolValidation_);

    nodeSessionPool_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds_, msgLogger_);

    // Initialize port usage pool internally
    try
    {
      if (!fmeServerPortPool_.init(portPoolDefinition_))
      {
        return false;
      }
    }
    catch (Exception ex)
    {
      // Revert to default port pool definition
      portPoolDefinition_ = "0";
      // If the configured pool definition throws, "0" is used instead and the corrected value is
      // logged. If even that fails to initialize, init returns false.
      msgLogger_.warn(-1, new Object[] { ex });
      msgLogger_.warn(WARN_FME_SERVER_PROPERTY_VALUE_CORRECTED_401882, new Object[] { "FME_SERVER_PORT_POOL", portPoolDefinition_ });
      if (!fmeServerPortPool_.init(portPoolDefinition_))
      {
        return false;
      }
    }

    try
    {
      initializeCoreLicensing();
      loadEnginesConfig();
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.logStackTrace(e);
      return false;
    }

    synchronized (this)
    {
      // The thread groups must exist before any engine registers, because getGroupThreads throws
      // on a null group. Both groups are static and are replaced on every init.
      fmeInstanceThreadGroup_ = new ThreadGroup("FMEEngines");
      fmeUtilityInstanceThreadGroup_ = new ThreadGroup("FMEUtilityEngines");
    }

    try
    {
      jobRouter_ = new FMEServerJobRouter(msgLogger_, resBundle_, configProperties_, dbPool_, engineRuleRefreshTimeoutMillis_, enginesConfig_, keyAccessor_);
      jobRouter_.init();
      // getJobQueue also fetches the queue lazily, so if the router failed here the queue is
      // looked up again on first use.
      jobQueue_ = jobRouter_.getJobQueue();
    }
    catch (FMEServerException e)
    {
      // Job queue initialization failure is logged but does not stop initialization.
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.logStackTrace(e);
    }

    try
    {
      ruleEvaluator_.init();
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.logStackTrace(e);
      return false;
    }
    if (!engineManager_.init(jobRouter_))
    {
      msgLogger_.fatal(FATAL_UNABLE_TO_INIT_ENGINE_MANAGER_404607, new Object[] {});
      return false;
    }
    engineManagerNodeClient_ = new EngineManagerNodeClient(dbPool_, configProperties, msgLogger_, resBundle_, nodeName_, jobRouter_, jobStatMgr_, paygLicensingManager_);

    Thread fmeJobNodeClientThread = new Thread(engineManagerNodeClient_);
    fmeJobNodeClientThread.setName("fmeenginemgrnodeclient");
    fmeJobNodeClientThread.start();

    final int kEngineMgrInitLimit = 3000;
    int engineMgrInitCount = 0;
    // The loop waits up to 3000 × 100 ms, about 300 seconds, for the node client thread to report
    // initialized. The wait message repeats every 60 passes, about every 6 seconds. An interrupted
    // sleep does not advance the count, so interruptions lengthen the wait.
    while (!engineManagerNodeClient_.initialized() && engineMgrInitCount < kEngineMgrInitLimit)
    {
      if (engineMgrInitCount % 60 == 0)
      {
        msgLogger_.inform(INFO_WAITING_ON_ENGINE_MANAGER_TO_INITIALIZE_404633, new Object[] {});
      }
      try
      {
        Thread.sleep(100);
        engineMgrInitCount++;
      }
      catch (InterruptedException e)
      {
        msgLogger_.logStackTrace(e);
      }
    }
    if (engineMgrInitCount < kEngineMgrInitLimit)
    {
      msgLogger_.inform(INFO_ENGINE_MANAGER_HAS_BEEN_INITIALIZED_404634, new Object[] {});
    }
    else
    {
      // Timing out only produces a warning, and init still returns true.
      msgLogger_.warn(WARN_FORCE_START_JOB_EVALUATION_THREAD_404635, new Object[] {});
    }
    return true;
  }

  @Override
  public EngineManagerNodeClient getEngineManagerNodeClient()
  {
    return engineManagerNodeClient_;
  }

  private boolean loadConfigParams()
  {
    try
    {
      engineResultsPath_ = configuration_.getString(Configuration.PropertyKey.ENGINE_RESULTS_PATH);

      logPath_ = configuration_.getString(Configuration.PropertyKey.LOGS_HOME);
      if (!new File(logPath_).exists())
      {
        msgLogger_.error(ERROR_FME_SERVER_LOG_PATH_DOES_NOT_EXIST_401945, new Object[] {});
        return false;
      }

      nodeName_ = configuration_.getString(Configuration.PropertyKey.NODE_NAME);

      enableRegistrationResponseTransactionHost_ = configuration_.getBooleanOrDefault(Configuration.PropertyKey.ENABLE_REGISTRATION_RESPONSE_TRANSACTIONHOST, false);

      portPoolDefinition_ = configuration_.getStringOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL, "0");
      enablePortPoolValidation_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL_VALIDATION, true);
      // The default is 5 * 60 = 300 seconds.
      connectionExpiryInSeconds_ = configuration_.getIntOrDefault(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY, 5 * 60);
      maxPendingConnectRequests_ = configuration_.getInt(Configuration.PropertyKey.MAX_PENDING_CONNECT_REQUESTS);

      enableProfiling_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_PROFILING, false);

      enableEngineProxy_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_ENGINEPROXY, true);

      licensePath_ = configuration_.getStringOrDefault(Configuration.PropertyKey.LICENSING_PATH, null);
      // The value is configured in seconds and stored in milliseconds; the default 60 becomes
      // 60000 ms.
      engineRuleRefreshTimeoutMillis_ = configuration_.getOptLongOrDefault(Configuration.PropertyKey.ENGINERULE_REFRESH_TIMEOUT, 60L) * 1000L;
      engineDBStatusRefreshTimeoutMillis_ = configuration_.getOptLongOrDefault(Configuration.PropertyKey.ENGINEDB_STATUS_UPDATE_TIMEOUT, 60L) * 1000L;
      remoteEngineMode_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_MODE, false);
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getMessage());
      return false;
    }
    return true;
  }

  private void initializeCoreLicensing() throws FMEServerException
  {
    // Verbose logging is on during startup so that each license file's outcome is reported. The
    // listener callbacks later turn it off once a license is found.
    verboseLicenseLogging_ = true;
    security_.setPath(licensePath_);
    security_.setMachineUuidPath(licensePath_);
    // The listener is added before reload so that callbacks fired by this reload reach this
    // object.
    security_.addListener(this);
    security_.reload();

    if (security_.isLicensed())
    {
      msgLogger_.inform(INFO_WARNING_UPDATING_FROM_NEW_LICENCES_WERE_FOUND_401960, new Object[] {});
    }
    else
    {
      msgLogger_.inform(INFO_RELOADING_LICENSE_401961, new Object[] {});
    }

    // A forced reload refreshes PAYG settings even when PAYG is already enabled and valid.
    reloadDynamicLicense(security_, true);
  }

  private void loadEnginesConfig() throws FMEServerException
  {
    // The defaults are -1 for the queue count and 0 for job retries.
    enginesConfig_.setMaxQueueCount(getEngineConfigOrDefault("ENGINES_MAXNUMQUEUES", -1));
    enginesConfig_.setMaxJobRetries(getEngineConfigOrDefault("ENGINES_MAXJOBRETRIES", 0));
  }

  private int getEngineConfigOrDefault(final String propertyName, final int defaultValue) throws FMEServerException
  {
    return execute(() -> {
      String propertyValue = db_.getConfigPropHelper(propertyName);
      // An empty value selects the default. Integer.valueOf throws NumberFormatException for
      // non-numeric text.
      if (propertyValue.isEmpty())
      {
        return defaultValue;
      }
      return Integer.valueOf(propertyValue);
    });
  }

  private void setClientSessionProperties() throws FMEServerException
  {
    execute(() -> {
      db_.setClientSessionProp(ClientSessionPropType.BASECAPABILITY, security_.getHighestBaseCapability());
      db_.setClientSessionProp(ClientSessionPropType.CAPABILITIES, security_.getCapabilities());
      db_.setClientSessionProp(ClientSessionPropType.MAXNUMAUTHORS, security_.getMaximumAuthors());
    });
  }

  private void updateDynamicEngineLicenseSettings() throws FMEServerException
  {
    String totalCreditsAvailable = security_.getPAYGMaxCredit();
    String maxNumEngines = security_.getPAYGMaxNumEngines();
    String allowNegativeCredit = String.valueOf(security_.getPAYGAllowNegativeCredit());
    String timePrecision = security_.getPAYGTimePrecision();
    String expiryDate = security_.getPAYGExpiryDate();

    execute(() -> {
      LicensePAYGClient.updateOfflineDBHelper(db_, totalCreditsAvailable, maxNumEngines, allowNegativeCredit, timePrecision, expiryDate);
    });
    // A maximum of "-1" means unlimited engines and is logged as UNLIMITED.
    boolean unlimitedEngines = maxNumEngines.equalsIgnoreCase("-1");
    msgLogger_.inform(INFO_PAYG_LICENSE_ENABLED_405438, new Object[] { expiryDate, totalCreditsAvailable, unlimitedEngines ? "UNLIMITED" : maxNumEngines, allowNegativeCredit });
  }

  private boolean isPAYGLicenseValid(IFMESecurity security)
  {
    return security.isPAYGLicensed() && !security.isLicenseExpired();
  }

  /**
   * Keeps the PAYG flag in the DB in step with the license. An unlicensed core disables it, and
   * online mode leaves it untouched. Offline, an invalid license disables it, a newly valid
   * license writes settings and enables it, and a forced reload rewrites the settings of an
   * already valid one. A non-forced reload of an enabled, valid license changes nothing, and so
   * does an invalid license that was never enabled.
   */
  private void reloadDynamicLicense(IFMESecurity security, boolean forced) throws FMEServerException
  {
    boolean isPAYGLicenseEnabled = execute(() -> db_.isPAYGLicenseEnabled());

    // Core is not licensed at all
    if (!security.isLicensed())
    {
      // disable dynamic engine if it was enabled previously
      if (isPAYGLicenseEnabled)
      {
        execute(() -> db_.disablePAYGLicense());
        msgLogger_.inform(INFO_PAYG_LICENSE_DISABLED_409073, new Object[] {});
      }
      return;
    }

    // Settings are not updated here in online mode
    boolean isOnlineMode = execute(() -> db_.isOnlineMode());
    if (isOnlineMode)
    {
      return;
    }

    // PAYG was enabled but the license is no longer valid: disable it
    if (isPAYGLicenseEnabled && !isPAYGLicenseValid(security))
    {
      execute(() -> db_.disablePAYGLicense());
      msgLogger_.inform(INFO_PAYG_LICENSE_VANISHED_409067, new Object[] {});
    }

    // Here we are licensed with PAYG, whereas we previous were not, update settings and enable
    else if (!isPAYGLicenseEnabled && isPAYGLicenseValid(security))
    {
      msgLogger_.inform(INFO_DETECTED_PAYG_LICENSE_409070, new Object[] {});
      updateDynamicEngineLicenseSettings();
      execute(() -> db_.enablePAYGLicense());
      msgLogger_.inform(INFO_PAYG_LICENSE_ENABLED_409071, new Object[] {});
    }

    // PAYG is already enabled and valid; a forced reload refreshes the settings
    else if (isPAYGLicenseEnabled && isPAYGLicenseValid(security) && forced)
    {
      msgLogger_.inform(INFO_UPDATED_PAYG_LICENSE_409072, new Object[] {});
      updateDynamicEngineLicenseSettings();
      execute(() -> db_.enablePAYGLicense());
    }
  }

  public void onLicenseFileProcessed(String fileName, int errorCode)
  {
    if (!verboseLicenseLogging_)
    {
      return;
    }

    if (errorCode == 0)
    {
      msgLogger_.inform(INFO_LICENSES_FROM_FILE_HAVE_BEEN_LOADED_401963, new Object[] { fileName });
      return;
    }
    msgLogger_.warn(WARN_ERR_LOADING_LICENSES_FROM_FILE_401962, new Object[] { fileName, errorCode });

    // Zero means success and returns above. Codes not listed get only the generic per-file
    // warning.
    switch (errorCode)
    {
      case -500:
        msgLogger_.warn(ERR_LICENSING_INTERNAL_ERROR_401964, new Object[] {});
        break;
      case -501:
        msgLogger_.warn(ERR_LICENSING_NO_FILE_FOUND_401965, new Object[] {});
        break;
      case -502:
        msgLogger_.warn(ERR_LICENSING_NO_HASPKEY_FOUND_401966, new Object[] {});
        break;
      case -503:
        msgLogger_.warn(ERR_LICENSING_EXPIRED_401967, new Object[] {});
        break;
      case -504:
        msgLogger_.warn(ERR_LICENSING_FAILED_PARSING_401968, new Object[] {});
        break;
      case -506:
        msgLogger_.warn(ERR_LICENSING_EXPIRED_OR_VERSION_401969, new Object[] {});
        break;
      case -1:
        msgLogger_.warn(ERR_NO_LICENSING_FILES_401970, new Object[] {});
        break;
      case -2:
        msgLogger_.warn(ERR_LICENSING_CORRUPT_OR_INVALID_401971, new Object[] {});
        break;
      default:
        break;
    }
  }

  public void onNoLicenseFilesProcessed()
  {
    msgLogger_.inform(ERR_NO_LICENSING_FILES_401970, new Object[] {});
  }

  public void onLicenseStatusReloaded()
  {
    int maximumEngines = security_.getMaximumEngines();
    // A limit of zero is always logged, whatever the verbosity. Negative limits are never logged.
    if (verboseLicenseLogging_ && maximumEngines > 0)
    {
      msgLogger_.inform(INFO_LICENSING_MAX_ENGINES_401972, new Object[] { maximumEngines });
    }
    else if (maximumEngines == 0)
    {
      msgLogger_.inform(INFO_LICENSING_MAX_ENGINES_401972, new Object[] { maximumEngines });
    }
    // Verbose file logging stays on only while the core remains unlicensed.
    verboseLicenseLogging_ = !security_.isLicensed();

    try
    {
      setClientSessionProperties();
      reloadDynamicLicense(security_, false);
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.logStackTrace(e);
    }
  }

  /** Logs initialization parameter values */
  private void logInitParamValues()
  {
    msgLogger_.inform(kResLogConfigBlankLine, new Object[] {});
    msgLogger_.inform(INFO_INITIALIZATION_PROPERTIES_401903, new Object[] {});
    msgLogger_.inform(kResLogConfigBlankLine, new Object[] {});
    msgLogger_.inform(kResLogConfigNameValuePair, new Object[] { "FME_SERVER_PORT_POOL                  ", portPoolDefinition_ });
    msgLogger_.inform(kResLogConfigNameValuePair, new Object[] { "MAX_PENDING_CONNECT_REQUESTS          ", maxPendingConnectRequests_ });
    msgLogger_.inform(kResLogConfigBlankLine, new Object[] {});
    msgLogger_.inform(INFO_FME_INSTANCE_PROPERTIES_401811, new Object[] {});
    msgLogger_.inform(kResLogConfigBlankLine, new Object[] {});
  }

  /**
   * Retrieve the job queue and get the information on the tag.
   *
   * @param tagName The job queue to query.
   * @return Information about the job queue.
   * @throws FMEServerException thrown if unable to get the job queue or tag.
   */
  private FMEJobQueueInfo getQueueInfo(final String tagName) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getTagByName(tagName))
      {
        if (rs.next())
        {
          return new FMEJobQueueInfo(tagName, FMEJobRouterTagType.fromInteger(rs.getInt(5)));
        }
        else
        {
          // Unknown tags are treated as standard system queues.
          return new FMEJobQueueInfo(tagName, FMEJobRouterTagType.STANDARD_SYSTEM);
        }
      }
    });
  }

  /**
   * Submits a translation request.
   *
   * @param engineRequest   A request string to pass to the FME Engine for a translation job.
   * @param description     A job description.
   * @param keyword         A user-definable tag for a job.
   * @param repositoryName  The repository name for the translation job.
   * @param requestTag      The tag to assign to the request. Used for job queue support.
   * @param priority        The job's priority.
   * @param ttl             The time to live for a job in seconds.
   * @param ttc             The time to cancel for a job in seconds.
   * @param rtc             True to return logs and error messages from the FME Engine as part of the completed job result.
   * @param requesterResultPort The requester's result port.
   * @param requesterHost   The requester's host name.
   * @param notificationMsg tells FME Server what to do after the job is complete: e.g. send email, generate topics, etc. (optional)
   * @param userID          The user UUID submitting the request.
   * @param userName        The user name submitting the request.
   * @param runtimeUserID   The user UUID for the runtime execution.
   * @param runtimeUserName The user name for the runtime execution.
   * @param mode            Result processing mode.
   * @param workspaceName   The workspace name for the translation job.
   * @param sourceType      The source type for the translation job, e.g., Automation
   * @param sourceID        The source id for the translation job
   * @return Information about the queued job.
   * @throws FMEServerException                  thrown when unable to handle the request.
   */
  private JobRequest submitTranslationRequest(String engineRequest, String description, String keyword, String repositoryName, String requestTag, int priority, long ttl, long ttc, boolean rtc, int requesterResultPort, String requesterHost, Map<String, String> notificationMsg, UUID userID, String userName, final List<String> userRoles,
                                              UUID runtimeUserID, String runtimeUserName, IFMETransformationRequest.ResultMode mode, String workspaceName, String sourceType, String sourceID, int numRetries) throws FMEServerException
  {

    final FMEJobQueueInfo jobQueueInfo;
    // A null or empty tag means no explicit queue, so the routing rules choose one.
    if (requestTag != null && !requestTag.equals(""))
    {
      jobQueueInfo = getQueueInfo(requestTag);
    }
    else
    {
      // Determine the job queue based on queue rules
      FMEJobRoutingProp routingProperties = new FMEJobRoutingProp(repositoryName, workspaceName, sourceType, sourceID, userName, userRoles);
      jobQueueInfo = ruleEvaluator_.getJobRoutingRuleQueue(routingProperties);
    }

    // The engine manager is told the queue name before validateTag can change it.
    engineManager_.onJobSubmittedWithContext(jobQueueInfo.getName());
    // The validated name and type are what the job records and is routed by.
    FMEJobQueueInfo finalQueueInfo = jobRouter_.validateTag(jobQueueInfo);

    JobRequest job = new JobRequest(null, null, null, FMEServerJobStatus.SUBMITTED, description, keyword, engineRequest, priority, ttl, ttc, rtc, finalQueueInfo.getName(), finalQueueInfo.getType(), notificationMsg, null, requesterResultPort, requesterHost, null, null, userID, userName, runtimeUserID, runtimeUserName, mode, null, null, repositoryName, workspaceName, sourceType, sourceID, null, 0, 0, 0, 0, 0, 0);
    // The retry count is not a constructor argument, so it is set separately.
    job.setNumRetries(numRetries);

    return submitTranslationRequest(job);
  }

  /**
   * Submits a translation request coming from the local API.
   *
   * @param translationRequest The request to submit.
   * @return Information about the queued job.
   * @throws FMEServerException thrown when unable to handle the request.
   */
  @Override
  public JobRequest submitTranslationRequest(TranslationRequest translationRequest) throws FMEServerException
  {
    return submitTranslationRequest(translationRequest.engineRequest, translationRequest.description, translationRequest.keyword, translationRequest.repositoryName, translationRequest.requestTag, translationRequest.priority, translationRequest.ttl, translationRequest.ttc, translationRequest.rtc, translationRequest.requesterResultPort, translationRequest.requesterHost, translationRequest.notificationMsg, translationRequest.userID, translationRequest.userName, translationRequest.userRoles, translationRequest.runtimeUserID, translationRequest.runtimeUserName, translationRequest.mode, translationRequest.workspaceName, translationRequest.sourceType, translationRequest.sourceID, translationRequest.numRetries);
  }

  /**
   * Submits a translation request.
   *
   * @param job          A JobRequest containing all of the information for a job.
   * @return Information about the queued job.
   * @throws FMEServerException                  thrown if the job could not be queued.
   */
  private JobRequest submitTranslationRequest(JobRequest job) throws FMEServerException
  {
    long jobID = getJobQueue().submitJob(job);
    // -1 and -2 are rejection codes from submitJob: protocol validation failure and no quota. Any
    // other value is taken as the job ID.
    if (jobID == -1L)
    {
      throw new FMEServerException(resBundle_.getMessage(ERR_VALIDATE_TRANSLATION_REQUEST_PROTOCOL_401897, new Object[] {}));
    }
    else if (jobID == -2L)
    {
      throw new FMEServerException(resBundle_.getMessage(ERR_NO_QUOTA_FOR_ANY_OPERATION_401947, new Object[] {}));
    }
    LogCallback logger = FMEEngineInstance.createLogCallback(job, msgLogger_, automationsLogger_);
    logger.inform(INFO_JOB_QUEUED_3_404610, new Object[] { jobID });
    int priority = job.getPriority();
    // Priorities -1 and 100 are queued silently; any other priority is logged with a warning.
    if (priority != -1 && priority != 100)
    {
      logger.warn(WARN_JOB_QUEUED_WITH_PRIORITY_404636, new Object[] { jobID });
    }

    return job;
  }

  private IJobQueue getJobQueue() throws FMEServerException
  {
    // Once a non-null queue is obtained it is cached; a null result is reported and retried on the
    // next call.
    if (jobQueue_ == null)
    {
      jobQueue_ = jobRouter_.getJobQueue();
      if (jobQueue_ == null)
      {
        msgLogger_.error(ERR_UNABLE_TO_GET_JOB_QUEUE_401928, new Object[] {});
        throw new FMEServerException(resBundle_.getMessage(ERR_UNABLE_TO_GET_JOB_QUEUE_401928, new Object[] {}));
      }
    }
    return jobQueue_;
  }

  /**
   * Gets a completed job from the job archive.
   *
   * @param jobID The job to look up.
   * @return the archived job, or null if it is not in the archive.
   * @throws FMEServerException           thrown when the job request fails.
   */
  @Override
  public JobRequest getJobResultString(final long jobID) throws FMEServerException
  {
    return execute(() -> {
      // Return the status of a job that has been completed
      JobRequest ret = null;
      try (ResultSet results = db_.getArchivedJob(jobID))
      {
        if (results.next())
        {
          ret = new JobRequest(results, db_.getUuid(results, "useraccount_id"), db_.getUuid(results, "runtime_user_id"));
        }
      }

      return ret;
    });
  }

  /**
   * Get the engine that is currently transforming the job specified.
   *
   * @param jobID For which the associated engine is to be found.
   * @return Information about the engine currently transforming the job.
   */
  private Optional<FMEEngineInstance> getEngineInstanceForJob(long jobID)
  {
    removeDisconnectedFMEInstances();
    return fmeInstancesByThreadName_.values().stream().filter(it -> it.isRunning(jobID)).findFirst();
  }

  /**
   * Get the utility engine that is busy running given request
   * @param requestID for the request for which the associated engine is to be found.
   * @return Information about the utility engine currently handling the request.
   */
  private Optional<FMEEngineInstance> getUtilityEngineInstanceForRequest(String requestID)
  {
    removeDisconnectedFMEUtilityInstances();
    return fmeUtilityInstancesByThreadName_.values().stream().filter(it -> it.isUtilityEngineRunningWorkspace(requestID)).findFirst();
  }

  /**
   * Abort a specified job.
   *
   * @param jobID Identifier of the job to stop.
   * @throws FMEServerException                  thrown when unable to abort the job.
   * @throws FMEServerAuthorizationException     thrown when the user does not have proper authorization to abort the job.
   */
  @Override
  public void abortJob(long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException
  {
    // Call the helper function with the userID set to null, meaning the user has full privileges to abort job.
    abortJobHelper(null, null, jobID, reason);
  }

  /**
   * Abort a specified job.
   *
   * @param userID       User ID of currently logged in user
   * @param jobID Identifier of the job to stop.
   * @throws FMEServerException                  thrown when unable to abort the job.
   * @throws FMEServerAuthorizationException     thrown when the user does not have proper authorization to abort the job.
   */
  @Override
  public void abortJobByUser(UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException
  {
    abortJobHelper(userID, userName, jobID, reason);
  }

  /**
   * Abort the utility engine request with the given ID.
   *
   * @param requestID     Identifier of the utility request to stop.
   * @throws FMEServerException thrown when unable to abort the request.
   */
  @Override
  public void abortUtilityEngineJob(String requestID) throws FMEServerException
  {
    FMEEngineInstance engineInstance = getUtilityEngineInstanceForRequest(requestID).orElseThrow(() -> new FMEServerException(resBundle_.getMessage(ERR_UTILITY_REQUEST_NOT_FOUND_402033, new Object[] { requestID })));

    try
    {
      cancelCurrentJob(engineInstance, "");
      msgLogger_.inform(INFO_UTILITY_CANCELLED_BY_USER_402668, new Object[] { requestID });
    }
    catch (FMEServerException e)
    {
      msgLogger_.warn(WARN_ERROR_RESTART_ENGINE_401930, new Object[] { engineInstance.getEngineName(), engineInstance.getEngineHost(), requestID });
      throw e;
    }
  }

  private void cancelCurrentJob(FMEEngineInstance engineInstance, String reason) throws FMEServerException
  {
    // The order matters. The job is marked aborted first, then any thread blocked for this engine
    // is interrupted, then the engine process restarts.
    engineInstance.setJobAborted(reason);

    String engineThreadName = getEngineThreadName(engineInstance);
    this.interruptExistingThreads(engineThreadName, engineInstance);

    engineInstance.restartProcess();
  }

  /**
   * Unlike java.util.function.Consumer, this version can throw FMEServerException, which the
   * caller catches and logs.
   */
  @FunctionalInterface
  private interface Consumer<T>
  {
    void accept(T param) throws FMEServerException;
  }

  private void sendToSiblingCore(String host, Consumer<IFMETransformationManager> consumer)
  {
    // Forwarding is fire-and-forget, so the caller returns before the sibling core acts and
    // failures are only logged. The session is closed by try-with-resources.
    executor_.submit(() -> {
      try (
      IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, host);)
      {
        consumer.accept(session.getTransformationManager());
      }
      catch (FMEServerException e)
      {
        msgLogger_.error(e.getLocalizedMessage());
      }
    });
  }

  private Optional<JobRequest> getRunningJob(final long jobID) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getRunningJob(jobID))
      {
        if (rs.next())
        {
          return Optional.of(new JobRequest(rs, db_.getUuid(rs, "useraccount_id"), db_.getUuid(rs, "runtime_user_id")));
        }
      }
      return Optional.empty();
    });
  }

  private void abortJobHelper(UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException
  {
    // Call the helper function with the category set to null, meaning the job can be in a queued or running category.
    abortJobHelper(userID, userName, jobID, reason, null);
  }

  private void abortJobHelper(UUID userID, String userName, long jobID, String reason, String jobCategory) throws FMEServerException, FMEServerAuthorizationException
  {
    // An unknown job ID is logged and ignored rather than reported as an error.
    JobRequest jobRequest = getQueuedOrRunningJobHelper(jobID);
    if (jobRequest == null)
    {
      msgLogger_.inform(INFO_COULD_NOT_FIND_JOB_402664, new Object[] { jobID });
      return;
    }

    // Cancel jobs in the foreign queue
    if (jobRequest.getTagType() == FMEJobRouterTagType.STANDARD_REMOTE)
    {
      if (userID != null && !userID.equals(jobRequest.getUserID()))
      {
        throw new FMEServerAuthorizationException(resBundle_.getMessage(ERR_USER_ACCOUNT_NOT_AUTHORIZED_ABORT_JOB_401932, new Object[] { userName }));
      }
      final IJobQueue jobQueue = jobRouter_.getJobQueue();
      if (jobQueue != null)
      {
        // Remote-tag jobs are removed and cancelled through the job queue whatever the category.
        jobQueue.removeJob(jobRequest);
        jobQueue.cancelJob(jobRequest);
      }
    }
    // Abort jobs with a known category state
    else if (jobCategory != null && jobCategory.equals("RUNNING"))
    {
      abortRunningJob(userID, userName, jobID, reason, jobRequest);
    }
    else if (jobCategory != null && jobCategory.equals("QUEUED"))
    {
      abortQueuedJob(jobRequest, userID, userName, jobID, reason);
    }
    // Abort jobs with an unknown category state
    else
    {
      // With no category, the queue is tried first. The running path runs only if the job was no
      // longer queued, for example because an engine had already taken it.
      if (!abortQueuedJob(jobRequest, userID, userName, jobID, reason))
      {
        abortRunningJob(userID, userName, jobID, reason, jobRequest);
      }
    }
  }

  private JobRequest getQueuedOrRunningJobHelper(long jobID) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet results = db_.getQueuedOrRunningJob(jobID))
      {
        if (results.next())
        {
          return new JobRequest(results, db_.getUuid(results, "useraccount_id"), db_.getUuid(results, "runtime_user_id"));
        }
      }
      // Fall through if the job doesn't exist in the queue.
      return null;
    });
  }

  private void abortRunningJob(UUID userID, String userName, long jobID, String reason, JobRequest jobRequest) throws FMEServerException, FMEServerAuthorizationException
  {
    // Cancel job in Engine Instance
    Optional<FMEEngineInstance> engineInstance = getEngineInstanceForJob(jobID);
    if (engineInstance.isPresent())
    {
      abortRunningJobSameHost(jobRequest, engineInstance.get(), userID, userName, jobID, reason);
    }
    else
    {
      // Check to see if the jobID exists in the job queue.  If it does return an error that the job couldn't be cancelled.
      // Otherwise, forward the abort request to the correct core for abort.
      IJobQueue jobQueue = jobRouter_.getJobQueue();
      // A job that is still queued but has no local engine cannot be cancelled as running, so this
      // only informs.
      if (jobQueue != null && jobQueue.jobExists(jobRequest))
      {
        msgLogger_.inform(INFO_COULD_NOT_CANCEL_JOB_402666, new Object[] { jobID });
        return;
      }
      // Otherwise the job runs on another core, and the abort is forwarded there.
      abortRunningJobDifferentHost(jobRequest, userID, userName, jobID, reason);
    }
  }

  private void abortRunningJobSameHost(final JobRequest job, final FMEEngineInstance engineInstance, UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException
  {
    try
    {
      LogCallback logger = FMEEngineInstance.createLogCallback(job, msgLogger_, automationsLogger_);

      // A null userID has full privileges; any other user may abort only jobs they submitted.
      if (userID != null && !userID.equals(job.getUserID()))
      {
        throw new FMEServerAuthorizationException(resBundle_.getMessage(ERR_USER_ACCOUNT_NOT_AUTHORIZED_ABORT_JOB_401932, new Object[] { userName }));
      }

      // Abort any clean up child jobs if they exist
      long childJobId = engineManager_.getChildJobId(job.getContextID());
      // -1 means there is no child job. The child is aborted with the same user before the
      // parent's engine restarts.
      if (childJobId != -1L)
      {
        this.abortJobHelper(userID, userName, childJobId, resBundle_.getMessage(INFO_PARENT_JOB_ABORTED_404614, new Object[] {}));
      }

      cancelCurrentJob(engineInstance, reason);
      logger.inform(INFO_JOB_CANCELLED_BY_USER_402668, new Object[] { jobID });
    }
    catch (FMEServerException e)
    {
      msgLogger_.warn(WARN_ERROR_RESTART_ENGINE_401930, new Object[] { engineInstance.getEngineName(), engineInstance.getEngineHost(), jobID });
      throw e;
    }
  }

  private void abortRunningJobDifferentHost(JobRequest jobRequest, UUID userID, String userName, long jobID, String reason) throws FMEServerAuthorizationException
  {
    if (userID != null && !userID.equals(jobRequest.getUserID()))
    {
      throw new FMEServerAuthorizationException(resBundle_.getMessage(ERR_USER_ACCOUNT_NOT_AUTHORIZED_ABORT_JOB_401932, new Object[] { userName }));
    }

    // Forward the abort request to the core node whose engine manager is running the job.
    String engineHost = jobRequest.getEngineMgrHost();
    // The engine manager host comes from the job record in the DB.
    msgLogger_.inform(INFO_JOB_IS_RUNNING_ON_ANOTHER_CORE_402665, new Object[] { jobID, engineHost });
    sendToSiblingCore(engineHost, jobs -> jobs.abortJob(jobID, reason));
  }

  private boolean abortQueuedJob(final JobRequest job, UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException
  {
    // Check authorization for current user account
    if (userID != null && !userID.equals(job.getUserID()))
    {
      throw new FMEServerAuthorizationException(resBundle_.getMessage(ERR_USER_ACCOUNT_NOT_AUTHORIZED_ABORT_JOB_401932, new Object[] { userName }));
    }

    final IJobQueue jobQueue = jobRouter_.getJobQueue();
    if (jobQueue != null)
    {
      // removeJob returns false when the job is not in the queue.
      if (!jobQueue.removeJob(job))
      {
        // jobID was not found in queue (in other words, the job was probably assigned to an engine already)
        msgLogger_.warn(WARN_UNABLE_TO_CANCEL_JOB_404628, new Object[] { job.getJobID() });
        return false;
      }

      // Assemble a result to be saved in the job object that was cancelled
      String result = "231047:" + resBundle_.getMessage(INFO_USER_CANCELLED_JOB_404613, new Object[] { reason });
      // Status, result and finish time are set before cancelJob so the cancelled record carries
      // them.
      job.setJobStatus(FMEServerJobStatus.ABORTED);
      job.setResult(result);
      job.setDateFinished(new Date());

      jobQueue.cancelJob(job);
    }

    msgLogger_.inform(INFO_JOB_CANCELLED_BY_USER_402667, new Object[] { jobID });
    return true;
  }

  @Override
  public void updateResultClient(long jobId, String host, int port) throws FMEServerException
  {
    execute(() -> db_.updateResultClientById(jobId, host, port));
  }

  /**
   * Abort all currently running jobs.
   *
   * @return true once the running jobs have been cancelled.
   * @throws FMEServerException thrown if unable to cancel all running jobs.
   */
  @Override
  public boolean abortAllRunningJobs() throws FMEServerException
  {
    return abortAllRunningJobs(null);
  }

  /**
   * Abort all currently queued jobs of the given user.
   *
   * @return true once the queued jobs have been cancelled.
   * @throws FMEServerException thrown if unable to cancel all queued jobs.
   */
  @Override
  public boolean abortAllQueuedJobsByUser(UUID userID) throws FMEServerException
  {
    jobRouter_.getJobQueue().cancelAllJobs(userID, this.jobRouter_.getAllTags());
    return true;
  }

  /**
   * Abort all currently running jobs of the given user.
   *
   * @return true once the running jobs have been cancelled.
   * @throws FMEServerException thrown if unable to cancel all running jobs.
   */
  @Override
  public boolean abortAllRunningJobsByUser(UUID userID) throws FMEServerException
  {
    return abortAllRunningJobs(userID);
  }

  /**
   * Abort all currently running jobs.
   *
   * @param referenceUserID The User ID to use to check the ownership of the jobs associated with
   *                        the requested to cancel all currently running jobs.
   *                        Or null to indicate the user has full privileges to cancel all currently running jobs,
   *                        or non null to indicate the user has only authorization to cancel its own jobs.
   * @return true once the running jobs have been cancelled.
   * @throws FMEServerException            thrown when an engine could not be restarted.
   */
  private boolean abortAllRunningJobs(final UUID referenceUserID) throws FMEServerException
  {
    removeDisconnectedFMEInstances();
    for (FMEEngineInstance engineInstance : fmeInstancesByThreadName_.values())
    {
      // Gets the current JobRequest transformed by the Engine Instance.
      JobRequest job = engineInstance.getCurrentJob();

      // Skip idle engines and, when a reference user is given, jobs owned by other users.
      if (job != null && (referenceUserID == null || referenceUserID.equals(job.getUserID())))
      {
        // Cancel job in Engine Instance
        long jobID = job.getJobID();
        // The running check is repeated because the engine may have finished the job since
        // getCurrentJob.
        if (engineInstance.isRunning(jobID))
        {
          try
          {
            cancelCurrentJob(engineInstance, "");
          }
          catch (FMEServerException e)
          {
            msgLogger_.warn(WARN_ERROR_RESTART_ENGINE_401930, new Object[] { engineInstance.getEngineName(), engineInstance.getEngineHost(), jobID });
            // The first failed restart stops the loop; jobs already cancelled stay cancelled.
            throw e;
          }
        }
      }
    }
    return true;
  }

  /**
   * Abort all currently queued jobs.
   *
   * @return true once the queued jobs have been cancelled.
   * @throws FMEServerException thrown if unable to cancel all queued jobs.
   */
  @Override
  public boolean abortAllQueuedJobs() throws FMEServerException
  {
    jobRouter_.getJobQueue().cancelAllJobs(null, this.jobRouter_.getAllTags());
    return true;
  }

  /**
   * Returns an IFMEJob object for the job ID.
   *
   * @param jobID job ID.
   * @return IFMEJob object.
   * @throws FMEServerException thrown if not able to get the job.
   */
  @Override
  public IFMEJob getJob(final long jobID) throws FMEServerException
  {
    return execute(() -> {
      return getJobHelper(getJobRequestHelper(jobID));
    });
  }

  private JobRequest getJobRequestHelper(final long jobID) throws SQLException
  {
    JobRequest jobRequest = null;
    // First check if the job is in the queue and assume that if there are duplicate JobRequest
    // matching the given jobID the one from the queue is more up to date.
    try (ResultSet results = db_.getQueuedOrRunningJob(jobID))
    {
      if (results.next())
      {
        jobRequest = new JobRequest(results, db_.getUuid(results, "useraccount_id"), db_.getUuid(results, "runtime_user_id"));
      }
    }

    if (jobRequest == null)
    {
      // Job may not be queued so check if the job is in the job archive.
      try (ResultSet results = db_.getArchivedJob(jobID))
      {
        if (results.next())
        {
          jobRequest = new JobRequest(results, db_.getUuid(results, "useraccount_id"), db_.getUuid(results, "runtime_user_id"));
        }
      }
    }
    return jobRequest;
  }

  @Override
  public JobRequest getJobRequest(final long jobID) throws FMEServerException
  {
    return execute(() -> {
      return getJobRequestHelper(jobID);
    });
  }

  @Override
  public FMEServerDBAccess.JobDetails getJobDetails(long jobID) throws FMEServerException
  {
    return execute(() -> {
      return db_.getJobDetailsByJobID(jobID);
    });
  }

  /**
   * Abort the list of identified jobs.
   *
   * @param jobIDs list of job IDs to abort.
   * @return true once the jobs have been processed.
   * @throws FMEServerException thrown if not able to cancel the list of provided job IDs.
   */
  @Override
  public boolean abortJobs(final long[] jobIDs, String jobCategory) throws FMEServerException
  {
    for (long jobID : jobIDs)
    {
      try
      {
        // Authorization failures are skipped so one job does not stop the rest; an
        // FMEServerException still ends the loop.
        abortJobHelper(null, null, jobID, "", jobCategory);
      }
      catch (FMEServerAuthorizationException e)
      {
      }
    }
    return true;
  }

  /**
   * Abort the list of identified jobs.
   *
   * @param userID       User ID of currently logged in user
   * @param jobIDs list of job IDs to abort.
   * @return true once the jobs have been processed.
   * @throws FMEServerException thrown if not able to cancel the list of provided job IDs.
   */
  @Override
  public boolean abortJobsByUser(UUID userID, String userName, long[] jobIDs, String jobCategory) throws FMEServerException
  {
    for (long jobID : jobIDs)
    {
      try
      {
        // Jobs this user does not own are skipped silently, and the loop continues.
        abortJobHelper(userID, userName, jobID, "", jobCategory);
      }
      catch (FMEServerAuthorizationException e)
      {
      }
    }
    return true;
  }

  /**
   * Abort a range of jobs.
   *
   * @param idMin The minimum job ID.
   * @param idMax The maximum job ID.
   * @return true once the jobs have been processed.
   * @throws FMEServerException thrown if unable to cancel the specified range of jobs.
   */
  @Override
  public boolean abortJobsByRange(long idMin, long idMax, String jobCategory) throws FMEServerException
  {
    // The range is inclusive, so idMin equal to idMax aborts a single job.
    if (idMin > idMax)
    {
      throw new FMEServerException(resBundle_.getMessage(ERR_JOB_ID_RANGE_INVALID_402660, new Object[] {}));
    }

    //  cancel the specified range of jobs
    for (long i = idMin; i <= idMax; i++)
    {
      try
      {
        abortJobHelper(null, null, i, "", jobCategory);
      }
      catch (FMEServerAuthorizationException e)
      {
      }
    }
    return true;
  }

  /**
   * Delete a list of completed jobs.
   *
   * @param jobIDs list of job IDs to delete.
   * @return true if the jobs were successfully deleted.
   * @throws FMEServerException thrown if unable to delete the specified jobs.
   */
  @Override
  public boolean deleteCompletedJobs(final long[] jobIDs) throws FMEServerException
  {
    return execute(() -> {
      for (long jobID : jobIDs)
      {
        db_.deleteCompletedJobsByID(jobID);
      }
      return true;
    });
  }

  /**
   * Delete a list of completed jobs by date.
   *
   * @param maxAgeSeconds maximum job age in seconds.
   * @return true if the jobs were successfully deleted.
   * @throws FMEServerException thrown if there is a problem deleting jobs.
   */
  @Override
  public boolean deleteCompletedJobsByDate(final long maxAgeSeconds) throws FMEServerException
  {
    return execute(() -> {
      Date currentDateTime = new Date();
      // The cutoff is now minus the age. For example, 3600 seconds removes jobs finished more than
      // 3,600,000 ms ago.
      long dateFinishedMillis = currentDateTime.getTime() - (maxAgeSeconds * 1000L);
      Date dateFinished = new Date(dateFinishedMillis);
      db_.deleteCompletedJobsByDate(dateFinished);
      return true;
    });
  }

  /**
   * Delete a list of completed jobs by user.
   *
   * @param userName user of the job.
   * @return true if the jobs were successfully deleted.
   * @throws FMEServerException thrown if there is a problem deleting jobs.
   */
  @Override
  public boolean deleteCompletedJobsByUser(final String userName) throws FMEServerException
  {
    return execute(() -> {
      db_.deleteCompletedJobsByUser(userName);
      return true;
    });
  }

  /**
   * Delete a range of completed jobs by job ID.
   *
   * @param idMin The minimum job ID.
   * @param idMax The maximum job ID.
   * @return true if the jobs were successfully deleted.
   * @throws FMEServerException thrown if there is a problem deleting jobs.
   */
  @Override
  public boolean deleteCompletedJobsByRange(final long idMin, final long idMax) throws FMEServerException
  {
    if (idMin > idMax)
    {
      throw new FMEServerException(resBundle_.getMessage(ERR_JOB_ID_RANGE_INVALID_402660, new Object[] {}));
    }

    return execute(() -> {
      // The range is inclusive at both ends.
      for (long i = idMin; i <= idMax; i++)
      {
        db_.deleteCompletedJobsByID(i);
      }
      return true;
    });
  }

  @Override
  public boolean deleteAllCompletedJobs() throws FMEServerException
  {
    return execute(() -> {
      db_.deleteAllCompletedJobs();
      return true;
    });
  }

  /**
   * Get the currently running engines.
   *
   * @return list of the currently running engines.
   */
  @Override
  public List<IFMEEngine> getRunningFMEEngines()
  {
    removeDisconnectedFMEInstances();

    List<IFMEEngine> fmeEngines = new ArrayList<IFMEEngine>();
    for (FMEEngineInstance fmeInstance : fmeInstancesByThreadName_.values())
    {
      JobRequest currentJob = fmeInstance.getCurrentJob();
      // -1 marks an idle engine.
      long currentJobID = currentJob == null ? -1 : currentJob.getJobID();

      String fmeHostName = fmeInstance.getEngineHost();
      String fmeInstanceName = fmeInstance.getEngineName();
      String fmePlatform = fmeInstance.getFMEPlatform();
      int fmeBuildNumber = fmeInstance.getFMEBuildNumber();
      int transactionPort = fmeInstance.getTransactionPort();
      int resultSuccessCount = fmeInstance.getResultSuccessCount();
      int resultFailureCount = fmeInstance.getResultFailureCount();
      int maxTransactionResultSuccess = fmeInstance.getMaxTransactionResultSuccesses();
      int maxTransactionResultFailure = fmeInstance.getMaxTransactionResultFailures();
      FMEEngineType engineType = fmeInstance.getEngineType();
      List<String> assignedQueues = fmeInstance.getAssignedQueues();
      List<String> assignedStreams = fmeInstance.getAssignedStreams();
      List<String> registrationProps = fmeInstance.getEnginePropsForRegistration();

      fmeEngines.add(new FMEEngine(currentJobID, nodeName_, fmeHostName, fmeInstanceName, fmePlatform, fmeBuildNumber, transactionPort, resultSuccessCount, resultFailureCount, maxTransactionResultSuccess, maxTransactionResultFailure, engineType, assignedQueues, assignedStreams, registrationProps));
    }
    return fmeEngines;
  }

  public Collection<FMEEngineInstance> getRunningFMEEngineInstances()
  {
    removeDisconnectedFMEInstances();
    // This returns a live view of the map's values, so later registrations and removals show up in
    // it.
    return fmeInstancesByThreadName_.values();
  }

  /**
   * Get the number of engines currently connected to the engine manager.
   *
   * @return Number of engines currently connected to the engine manager.
   */
  @Override
  public long getNumRunningFMEEngines()
  {
    FMEEngineCount engineCount = removeDisconnectedFMEInstances();
    // The total covers standard and dynamic, parent and child engines. Engines of any other kind
    // are not counted.
    return engineCount.getNumStandardParent() + engineCount.getNumStandardChild() + engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild();
  }

  /**
   * Returns a list of job requests.
   *
   * @param jobFilter IFMEJobConstants.JOB_* keys and values.
   * @param startIndex starting point in the results list.
   * @param numResults maximum number of results to return.
   * @param sortField field name to sort on, with optional ASC/DESC suffix.
   * @return List of job requests.
   * @throws FMEServerException thrown if getting jobs from the DB cannot be performed.
   */
  @Override
  public List<IFMEJob> getJobs(final Map<String, String> jobFilter, final long startIndex, final long numResults, final boolean excludePubParams, String sortField) throws FMEServerException
  {
    return execute(() -> {
      processSourceIDJobFilter(jobFilter);
      try (ResultSet results = db_.getJobs(jobFilter, startIndex, numResults, sortField))
      {
        return getJobsHelper(results, excludePubParams);
      }
    });
  }

  private void processSourceIDJobFilter(Map<String, String> jobFilter) throws SQLException
  {
    final String sourceType = jobFilter.get("JOB_SOURCE_TYPE");
    final String sourceID = jobFilter.get("JOB_SOURCE_ID");
    // A schedule source ID given as "category/name" is swapped for the schedule task's UUID, so
    // "Daily/Backup" becomes that task's UUID. IDs without exactly one slash, or with no matching
    // task, are left unchanged. The caller's filter map is modified in place.
    if (!StringUtils.isEmpty(sourceType) && sourceType.equals("SCHEDULES") && !StringUtils.isEmpty(sourceID))
    {
      String[] categoryAndScheduleName = sourceID.split("/");
      if (categoryAndScheduleName.length == 2)
      {
        String category = categoryAndScheduleName[0];
        String scheduleName = categoryAndScheduleName[1];
        Optional<UUID> scheduleID = db_.getScheduleTaskID(category, scheduleName);
        scheduleID.ifPresent(uuid -> jobFilter.put("JOB_SOURCE_ID", uuid.toString()));
      }
    }
  }

  /**
   * Returns the total number of jobs that match the filter options specified.
   * @param jobFilter IFMEJobConstants.JOB_* keys and values.
   * @return the total number of jobs that match the filter options specified.
   */
  @Override
  public long getNumJobs(final Map<String, String> jobFilter) throws FMEServerException
  {
    return execute(() -> {
      processSourceIDJobFilter(jobFilter);
      try (ResultSet rs = db_.getNumJobs(jobFilter))
      {
        if (rs.next())
        {
          return rs.getLong(1);
        }
        else
        {
          throw new FMEServerException(resBundle_.getMessage(INFO_JOB_CANNOT_BE_FOUND_402651, new Object[] {}));
        }
      }
    });
  }

  /**
   * Returns a Job list containing the jobs retrieved from the response.
   * @param results ResultSet that contains job data.
   * @return a Job list containing the jobs retrieved from the response.
   * @throws SQLException            if retrieving job details from the db fails.
   * @throws FMEServerException thrown when a job cannot be built.
   */
  private List<IFMEJob> getJobsHelper(ResultSet results, boolean excludePubParams) throws SQLException, FMEServerException
  {
    // A single name cache serves the whole result page, so repeated source UUIDs are looked up
    // once.
    Map<String, String> namesCache = new HashMap<>();
    List<IFMEJob> jobs = new ArrayList<>();
    while (results.next())
    {
      jobs.add(getJobHelper(new JobRequest(results, db_.getUuid(results, "useraccount_id"), db_.getUuid(results, "runtime_user_id")), excludePubParams, namesCache));
    }
    return jobs;
  }

  /**
   * Returns the given job as an IFMEJob object.
   * @param jobRequest JobRequest data.
   * @return the given job as an IFMEJob object.
   * @throws SQLException            if retrieving job details from the db fails.
   * @throws FMEServerException thrown when the job cannot be built.
   */
  private IFMEJob getJobHelper(JobRequest jobRequest) throws SQLException, FMEServerException
  {
    return getJobHelper(jobRequest, false, null);
  }

  /**
   * Returns the given job as an IFMEJob object.
   * @param jobRequest JobRequest data.
   * @return the given job as an IFMEJob object.
   * @throws SQLException            if retrieving job details from the db fails.
   * @throws FMEServerException thrown when the job cannot be built.
   */
  private IFMEJob getJobHelper(JobRequest jobRequest, boolean excludePubParams, Map<String, String> namesCache) throws SQLException, FMEServerException
  {
    // A null request yields null, so getJob returns null for an unknown job ID.
    if (jobRequest == null)
    {
      return null;
    }

    //  build and return the job
    IFMETransformationRequest xFormRequest = new FMETransformationRequest(jobRequest.getRequest(), jobRequest.getKeyword(), jobRequest.getJobID(), jobRequest.getDescription(), jobRequest.getPriority(), jobRequest.getRequesterHost(), jobRequest.getRequesterResultPort(), jobRequest.getTag(), jobRequest.getRTC(), jobRequest.getTTL(), jobRequest.getTTC(), jobRequest.getNMDirectives(), excludePubParams);

    // resultSuccess is false only for JOB_FAILURE, and mostRecentResultSuccess is false only for
    // FME_FAILURE. Stdout and stderr are always empty here.
    IFMETransformationResult xFormResult = new FMETransformationResult(jobRequest.getJobID(), jobRequest.getJobStatus(), jobRequest.getResult(), /*result*/
            jobRequest.getJobStatus() != FMEServerJobStatus.JOB_FAILURE,/*resultSuccess*/
            "", /*stdoutStderr*/
            jobRequest.getJobStatus() != FMEServerJobStatus.FME_FAILURE,/*mostRecentResultSuccess*/
            jobRequest.getDateQueued(), jobRequest.getDateStarted(), jobRequest.getDateFinished(), jobRequest.getRequesterResultPort(), jobRequest.getRequesterHost(), excludePubParams ? "" : jobRequest.getRequest(), jobRequest.getKeyword(), jobRequest.getPriority(), jobRequest.getDescription());

    final String sourceType = jobRequest.getSourceType();

    final String sourceID = jobRequest.getSourceID();

    String[] sourceIdAndName = getSourceIdAndName(sourceType, sourceID, namesCache);

    // The file creation and modification timestamps both use the finish date, and the queued date
    // fills both job creation slots.
    IFMEJob job = new FMEJob(jobRequest.getJobID(), /*fileID*/
            jobRequest.getDateFinished(), /*fileCreationTimestamp*/
            jobRequest.getDateFinished(), /*fileModificationTimestamp*/
            jobRequest.getDateQueued(), /*jobCreationTimestamp*/
            jobRequest.getDateStarted(), /*jobModificationTimestamp*/
            jobRequest.getDateQueued(), /*jobCreationTimestamp*/
            null, /*privilege*/
            jobRequest.getDescription(), /*description*/
            jobRequest.getEngineName(), jobRequest.getEngineHost(), jobRequest.getJobStatus(), xFormRequest, xFormResult, jobRequest.getUserName(), jobRequest.getRuntimeUserName(), jobRequest.getRuntimeUserID(), jobRequest.getEngineMgrHost(), jobRequest.getRepositoryName(), jobRequest.getWorkspaceName(), sourceType, sourceIdAndName[0], sourceIdAndName[1], jobRequest.getElapsedTime(), jobRequest.getCpuTime(), jobRequest.getPeakMemUsage(), jobRequest.getNumLines(), jobRequest.getNumWarnings(), jobRequest.getNumErrors());

    return (job);
  }

  private String[] getSourceIdAndName(String sourceType, String sourceId, Map<String, String> namesCache) throws SQLException
  {
    String id;
    String name;
    // Automations, streams and apps keep their ID and have their name looked up. Schedules show
    // only the looked-up "category/name". For every other type the raw source ID is shown as the
    // name.
    if (sourceType.equals("AUTOMATIONS") || sourceType.equals("STREAMS") || sourceType.equals("AUTOMATION_APPS"))
    {
      id = sourceId;
      name = lookupSourceName(sourceType, sourceId, namesCache);
    }
    else if (sourceType.equals("SCHEDULES"))
    {
      id = "";
      name = lookupSourceName(sourceType, sourceId, namesCache);
    }
    else
    {
      id = "";
      name = sourceId;
    }
    return new String[] { id, name };
  }

  @Override
  public void pause(boolean pause) throws FMEServerException
  {
    jobRouter_.getJobQueue().pauseIncomingJobs(pause);
    jobRouter_.getJobQueue().pauseOutgoingJobs(pause);
  }

  @Override
  public boolean getIsPaused() throws FMEServerException
  {
    return jobRouter_.getJobQueue().isIncomingJobsPaused() && jobRouter_.getJobQueue().isOutgoingJobsPaused();
  }

  @Override
  public FMEServerJobRouter getJobRouter()
  {
    return jobRouter_;
  }

  /**
   * Removes all disconnected FME Instances and returns an instance of engine count
   *
   * @return the number of standard parent engines, number of standard child engines,
   *         number of dynamic parent and number of dynamic child engines.
   */
  private static synchronized FMEEngineCount removeDisconnectedFMEInstances()
  {
    int numStandardParent = 0;
    int numStandardChild = 0;
    int numDynamicParent = 0;
    int numDynamicChild = 0;

    // This is static and synchronized, so pruning and counting are serialized across all manager
    // instances. Engines that are neither standard nor dynamic stay in the map but are not
    // counted.
    Iterator<FMEEngineInstance> iterator = fmeInstancesByThreadName_.values().iterator();
    while (iterator.hasNext())
    {
      FMEEngineInstance engine = iterator.next();
      if (engine.isDisconnected())
      {
        iterator.remove();
      }
      // Retrieves the number of each kind of engine connected.
      else if (engine.isStandardEngine())
      {
        if (engine.isChildEngine())
        {
          numStandardChild = numStandardChild + 1;
        }
        else
        {
          numStandardParent = numStandardParent + 1;
        }
      }
      else if (engine.isDynamicEngine())
      {
        if (engine.isChildEngine())
        {
          numDynamicChild = numDynamicChild + 1;
        }
        else
        {
          numDynamicParent = numDynamicParent + 1;
        }
      }
    }
    return new FMEEngineCount(numStandardParent, numStandardChild, numDynamicParent, numDynamicChild);
  }

  private static synchronized void removeDisconnectedFMEUtilityInstances()
  {
    // Utility engines are pruned but never counted.
    fmeUtilityInstancesByThreadName_.values().removeIf(engine -> engine.isDisconnected());
  }

  public static synchronized FMEEngineCount getFMEEngineCount()
  {
    return removeDisconnectedFMEInstances();
  }

  private String getEngineThreadName(FMEEngineInstance fmeEngine)
  {
    // The thread name is built from the engine type, the engine host name and the engine name.
    String threadName;
    boolean isUtilityEngine = fmeEngine.isUtilityEngine();
    try
    {
      // For example, a standard engine "engineA" on "host1" is served by thread
      // "engine-host1-engineA". A reconnecting engine with the same host and name gets the same
      // name and replaces the old map entry.
      if (isUtilityEngine)
      {
        threadName = "utility-" + fmeEngine.getEngineHost() + "-" + fmeEngine.getEngineName();
      }
      else
      {
        threadName = "engine-" + fmeEngine.getEngineHost() + "-" + fmeEngine.getEngineName();
      }
    }
    catch (StringIndexOutOfBoundsException e)
    {
      // Fall back to the bare prefix when the engine names are unavailable.
      if (isUtilityEngine)
      {
        threadName = "utility-";
      }
      else
      {
        threadName = "engine-";
      }
    }
    return threadName;
  }

  private boolean canRegisterStandardEngine(final FMEEngineInstance instance, long machineKey)
  {
    // Licenses with unlimited engines need no count check.
    if (security_.hasUnlimitedEngines()) return true;

    // Otherwise the number of connected engines is limited by the license.
    int maximumStandardEngines = security_.getMaximumEngines();
    // A license that allows zero engines rejects every standard engine without querying counts.
    if (maximumStandardEngines == 0)
    {
      instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
      msgLogger_.error(ERR_ENGINE_REGISTRATION_ENGINE_MANAGER_NOT_LICENSED_401979, new Object[] {});

      return false;
    }

    FMEEngineCount engineCount = getFMEEngineCount();
    // Only standard parents count against the standard limit, because standard children are
    // checked against their parent in canRegisterEngine. Dynamic parents and children are summed
    // so that updateNumEngines does not overwrite the dynamic count.
    int standardEngineCountLocalCoreNode = engineCount.getNumStandardParent();
    int dynamicEngineCountLocalCoreNode = engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild();

    int standardEngineCountOtherCoreNodes;
    int standardEngineCountRemoteEngineServices;
    // If the counts from other nodes cannot be read, the engine is refused rather than registered
    // against an unknown total.
    try
    {
      standardEngineCountOtherCoreNodes = getNumStandardEngineOtherCoreHosts(nodeName_);
      standardEngineCountRemoteEngineServices = getNumStandardEngineRemoteEngineServices();
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(ERR_FAILED_TO_GET_ENGINE_COUNT_401990, new Object[] {});
      msgLogger_.logStackTrace(e);

      instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
      msgLogger_.error(ERR_ENGINE_REGISTRATION_ENGINE_MANAGER_NOT_LICENSED_401979, new Object[] {});
      return false;
    }

    // Is the total number of local engines and the remote engines higher or equal to the licensed limit?
    if (standardEngineCountLocalCoreNode + standardEngineCountOtherCoreNodes + standardEngineCountRemoteEngineServices >= maximumStandardEngines)
    {
      instance.reportRegistrationFailure(machineKey, "max-engines-exceeded");
      msgLogger_.error(ERR_MAX_ENGINES_EXCEEDED_STR_401959, new Object[] { maximumStandardEngines });

      try
      {
        // On rejection the stored count is rewritten with the current local totals, which do not
        // include the rejected engine.
        updateNumEngines(nodeName_, standardEngineCountLocalCoreNode, dynamicEngineCountLocalCoreNode);
      }
      catch (FMEServerException e)
      {
        msgLogger_.error(ERR_UPDATING_ENGINE_COUNT_IN_DB_401991, new Object[] {});
        msgLogger_.logStackTrace(e);

        instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
        msgLogger_.error(ERR_ENGINE_REGISTRATION_ENGINE_MANAGER_NOT_LICENSED_401979, new Object[] {});
      }
      return false;
    }

    try
    {
      // The stored count includes the engine being registered before the engine itself registers.
      // This keeps the DB count in step with an engine that is about to become active.
      updateNumEngines(nodeName_, standardEngineCountLocalCoreNode + 1, dynamicEngineCountLocalCoreNode);
      return true;
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(ERR_UPDATING_ENGINE_COUNT_IN_DB_401991, new Object[] {});
      msgLogger_.logStackTrace(e);

      instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
      msgLogger_.error(ERR_ENGINE_REGISTRATION_ENGINE_MANAGER_NOT_LICENSED_401979, new Object[] {});
    }
    return false;
  }

  private int getNumStandardEngineOtherCoreHosts(final String localEngineMgrName) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getNumStandardEnginesRemoteCoreNodes(localEngineMgrName))
      {
        if (rs.next())
        {
          return rs.getInt(1);
        }
      }
      return 0;
    });
  }

  private int getNumDynamicRemoteEngine(final String localEngineMgrName) throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getNumDynamicEnginesRemoteCoreNodes(localEngineMgrName))
      {
        if (rs.next())
        {
          return rs.getInt(1);
        }
      }
      return 0;
    });
  }

  private int getNumStandardEngineRemoteEngineServices() throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getNumStandardEnginesRemoteEngines())
      {
        if (rs.next())
        {
          return rs.getInt(1);
        }
      }
      return 0;
    });
  }

  private void updateNumEngines(final String localEngineMgrName, final int localStandardEngineCount, final int localDynamicEngineCount) throws FMEServerException
  {
    execute(() -> db_.updateNumEnginesCoreNode(localEngineMgrName, localStandardEngineCount, localDynamicEngineCount));
  }

  private boolean registerFmeEngine(SocketChannel channel, FMEEngineInstance instance)
  {
    // These steps must run in order. The request is read, then parsed, and either failure ends
    // registration before any license or DB work.
    if (!instance.readFromRegistrationSocketChannel(channel)) return false;

    long machineKey = security_.getMachineKey();
    String baseCapability = security_.getHighestBaseCapability();
    Map<String, String> capabilities = security_.getCapabilities();

    if (!instance.parseRegistrationRequest()) return false;

    Map<String, String> sharedResourcePaths = new HashMap<>();
    // Shared resources are optional; a lookup failure is logged and the engine registers without
    // them.
    try
    {
      for (FMEEngineMacroDef srMacroDef : getSharedResourceMacroDefs())
      {
        sharedResourcePaths.put(srMacroDef.getKey(), srMacroDef.getValue());
      }
    }
    catch (FMEServerException e)
    {
      msgLogger_.logStackTrace(e);
    }

    // Retrieve the proxy config and pass that to transformation instance
    IFMEProxyConfig proxyConfig = null;
    // Proxy settings are sent only when the engine proxy is enabled, and a failed lookup leaves
    // them null.
    if (enableEngineProxy_)
    {
      try
      {
        proxyConfig = execute(() -> {
          return db_.getProxyConfigWithEncryptedCredentials();
        });
      }
      catch (FMEServerException e)
      {
        msgLogger_.logStackTrace(e);
      }
    }

    // Retrieve the encryption keys and pass that to transformation instance
    FMEEncryptionKeys encryptionKeys;
    try
    {
      encryptionKeys = execute(() -> {
        return db_.getEncryptionKeys(keyAccessor_);
      });
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(ERROR_GETTING_THE_KEY_ACCESSOR_401999, new Object[] { e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);

      // If the DB keys cannot be read, keys from the file-based accessor built from the config
      // properties are sent instead; if the key file cannot be read either, the engine is not registered.
      try
      {
        FMEEncryptionKeyAccessorFile tempKeyAccessor = new FMEEncryptionKeyAccessorFile(configProperties_);
        encryptionKeys = new FMEEncryptionKeys(tempKeyAccessor.getKeyUsedForEncryption(), tempKeyAccessor.getAllKeys(), FMEEncryptionKeyFile.computeChecksum(tempKeyAccessor.getKeyFilePath()));
      }
      catch (FMEEncryptionException | IOException ex)
      {
        msgLogger_.logStackTrace(ex);
        return false;
      }
    }
    // The license check runs first, and because of short-circuiting the engine registers only if
    // it passes.
    return canRegisterEngine(instance, machineKey) && instance.registerFmeEngine(machineKey, baseCapability, capabilities, sharedResourcePaths, encryptionKeys, proxyConfig);
  }

  private boolean canRegisterEngine(FMEEngineInstance instance, long machineKey)
  {
    // Utility engines always get registered
    if (instance.isUtilityEngine())
    {
      return true;
    }

    // A standard engine should not be registered if the license only allows a limited amount of engines.
    else if (instance.isStandardEngine() && !instance.isChildEngine())
    {
      return canRegisterStandardEngine(instance, machineKey);
    }
    // Standard/Dynamic child engines are controlled by their respective direct parents
    else if (instance.isChildEngine() && !engineManager_.canRegisterChildEngine(instance, machineKey))
    {
      return false;
    }
    else if (instance.isDynamicEngine() && !canRegisterDynamicEngine(instance))
    {
      return false;
    }

    return true;
  }

  private boolean canRegisterDynamicEngine(FMEEngineInstance instance)
  {
    try
    {
      // Is dynamic engine supported ?
      if (!isPAYGLicenseEnabled())
      {
        return false;
      }

      // Are we out of quota ?
      if (!allowNegativeCredit())
      {
        // The credit check is skipped when negative credit is allowed. Otherwise a balance of zero
        // counts as exhausted.
        long remainingCredit = getRemainingCPUCredit();
        if (remainingCredit <= 0)
        {
          msgLogger_.error(ERROR_RUNNING_OUT_OF_CREDITS_BLOCKING_401998, new Object[] { instance.getEngineName() });
          return false;
        }
      }

      FMEEngineCount engineCount = getFMEEngineCount();
      int localStandardEngineCount = engineCount.getNumStandardParent();
      int localDynamicEngineCount = engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild();

      int remoteDynamicEngineCount;
      try
      {
        remoteDynamicEngineCount = getNumDynamicRemoteEngine(nodeName_);
      }
      catch (FMEServerException e)
      {
        msgLogger_.error(ERR_FAILED_TO_GET_ENGINE_COUNT_401990, new Object[] {});
        msgLogger_.logStackTrace(e);
        return false;
      }

      // Is the total number of local engines and the remote engines higher or equal to the licensed limit?
      int maximumDynamicEngines = getMaxNumberDynamicEngines();
      // A maximum of -1 means unlimited. Otherwise the engine is admitted only while local plus
      // remote dynamic engines stay below the maximum. For example, a maximum of 3 with 2 local
      // and 1 remote gives 3 < 3, which is false, so the engine is rejected.
      if (maximumDynamicEngines == -1 || localDynamicEngineCount + remoteDynamicEngineCount < maximumDynamicEngines)
      {
        try
        {
          // As with standard engines, the stored dynamic count includes the engine being admitted.
          updateNumEngines(nodeName_, localStandardEngineCount, localDynamicEngineCount + 1);
        }
        catch (FMEServerException e)
        {
          msgLogger_.error(ERR_UPDATING_ENGINE_COUNT_IN_DB_401991, new Object[] {});
          msgLogger_.logStackTrace(e);
          return false;
        }
      }
      else
      {
        msgLogger_.error(ERR_MAX_ENGINES_EXCEEDED_STR_401959, new Object[] { maximumDynamicEngines });
        try
        {
          updateNumEngines(nodeName_, localStandardEngineCount, localDynamicEngineCount);
        }
        catch (FMEServerException e)
        {
          msgLogger_.error(ERR_UPDATING_ENGINE_COUNT_IN_DB_401991, new Object[] {});
          msgLogger_.logStackTrace(e);
        }
        return false;
      }

      // Time precision is applied only after the dynamic slot has been recorded in the DB.
      instance.setTimePrecision(getTimePrecision());

    }
    catch (FMEServerException e)
    {
      msgLogger_.logStackTrace(e);
      return false;
    }

    return true;
  }

  private List<FMEEngineMacroDef> getSharedResourceMacroDefs() throws FMEServerException
  {
    return execute(() -> {
      List<FMEEngineMacroDef> srMacroDefs = new ArrayList<FMEEngineMacroDef>();
      try (ResultSet rs = db_.getSharedResourceMacroDefsByType("NETWORK"))
      {
        while (rs.next())
        {
          long sharedResourceID = rs.getLong(1);
          String name = rs.getString(2);
          String category;
          String propName;
          String propValue;
          try (ResultSet rsSharedResourceProps = db_.getSharedResourcePropsByID(sharedResourceID))
          {
            while (rsSharedResourceProps.next())
            {
              category = rsSharedResourceProps.getString(2);
              propName = rsSharedResourceProps.getString(3);
              propValue = rsSharedResourceProps.getString(4);
              // Make sure we have a path with a trailing / or \, so that it can be used correctly
              // with the macro substitution, which just concatenates the key surrounded by % signs
              // and the value of the shared resource
              if (category.equals("KEYWORDS") && propName.equals("DIR"))
              {
                if (!propValue.endsWith("/") && !propValue.endsWith("\\"))
                {
                  // For example, "/mnt/share" becomes "/mnt/share/", while "C:\data\" is left
                  // unchanged.
                  propValue = propValue + "/";
                }
                srMacroDefs.add(new FMEEngineMacroDef(name, propValue));
                // Only the first KEYWORDS/DIR property of each resource is used.
                break;
              }
            }
          }
        }
      }
      return srMacroDefs;
    });
  }

  /**
   * Registers an FME engine connecting on the given channel and starts a thread for servicing it.
   *
   * @return true if successful, false if not.
   */
  @Override
  public synchronized boolean registerFMEEngine(SocketChannel socketChannel)
  {
    // Registration is synchronized, so the count checks and count updates of two registrations on
    // this manager cannot interleave.
    msgLogger_.inform(INFO_ENGINE_CONNECTED_401937, new Object[] {});

    FMEEngineInstance fmeEngineInstance = new FMEEngineInstance(resBundle_, msgLogger_, fmeServerPortPool_, nodeSessionPool_, logPath_, engineResultsPath_, enableProfiling_, engineManager_, jobRouter_, enableRegistrationResponseTransactionHost_ ? nodeName_ : null, automationsLogger_, jobStatMgr_, encryptionKeyManager_, retryManager_, engineRuleRefreshTimeoutMillis_, engineDBStatusRefreshTimeoutMillis_, remoteEngineMode_, enginesConfig_);
    if (!fmeEngineInstance.init(configProperties_))
    {
      msgLogger_.error(ERR_UNABLE_TO_INITIALIZE_ENGINE_401938, new Object[] {});
      return false;
    }
    // Engine properties are logged only for the first engine that initializes.
    if (!fmeInstancePropertiesLogged_)
    {
      fmeEngineInstance.logInitParamValues();
      fmeInstancePropertiesLogged_ = true;
    }
    if (!registerFmeEngine(socketChannel, fmeEngineInstance))
    {
      // A failed registration disconnects the instance, so it never enters the engine map.
      fmeEngineInstance.disconnect();

      msgLogger_.error(ERR_UNABLE_TO_REGISTER_ENGINE_401939, new Object[] {});
      return false;
    }

    String pid = fmeEngineInstance.getPID();
    int buildNumber = fmeEngineInstance.getFMEBuildNumber();
    String engineHostName = fmeEngineInstance.getEngineHost();
    String engineName = fmeEngineInstance.getEngineName();
    long physicalMemory = fmeEngineInstance.getPhysicalMemory();
    long processorCount = fmeEngineInstance.getProcessorCount();

    List<JobTagProp> assignedTags;

    try
    {
      assignedTags = jobRouter_.registerEngine(fmeEngineInstance.getEngineType(), engineName, fmeEngineInstance.isChildEngine(), fmeEngineInstance.getQueueNamesForRegistration(), fmeEngineInstance.getEnginePropsForRegistration(), physicalMemory, processorCount);
    }
    catch (FMEServerException e)
    {
      // An engine without queue assignments is disconnected rather than left running unassigned.
      fmeEngineInstance.disconnect();

      msgLogger_.error(ERR_UNABLE_TO_ASSIGN_TAGS_TO_ENGINE_401985, new Object[] {});
      msgLogger_.error(e.getLocalizedMessage());
      msgLogger_.logStackTrace(e);
      return false;
    }

    // Start a managed thread specifically for servicing this FMEEngine instance
    String engineThreadName = startEngineThread(fmeEngineInstance);
    if (fmeEngineInstance.isUtilityEngine())
    {
      msgLogger_.inform(INFO_ENGINE_REGISTERED_AS_UTILITY_401942, new Object[] { engineThreadName, engineHostName, engineName, pid, buildNumber, Utils.physicalMemoryToString(physicalMemory), processorCount });
    }
    else
    {
      msgLogger_.inform(INFO_ENGINE_REGISTERED_401940, new Object[] { engineThreadName, engineHostName, engineName, Utils.tagsToString(assignedTags), pid, buildNumber, Utils.physicalMemoryToString(physicalMemory), processorCount });
    }
    return true;
  }

  private String startEngineThread(FMEEngineInstance fmeEngineInstance)
  {
    boolean isUtilityEngine = fmeEngineInstance.isUtilityEngine();
    String engineThreadName = getEngineThreadName(fmeEngineInstance);

    // Older threads with the same name are interrupted before the map entry is replaced, so none
    // stays blocked on the previous instance.
    this.interruptExistingThreads(engineThreadName, fmeEngineInstance);

    Thread fmeEngineInstanceThread = new Thread(isUtilityEngine ? fmeUtilityInstanceThreadGroup_ : fmeInstanceThreadGroup_, fmeEngineInstance);
    fmeEngineInstanceThread.setName(engineThreadName);

    // The instance is put in the map before its thread starts, so lookups find it as soon as it
    // runs.
    if (isUtilityEngine)
    {
      // Keep track of the FMEEngineInstance so it can be retrieved by engineName and engineHost
      fmeUtilityInstancesByThreadName_.put(engineThreadName, fmeEngineInstance);
    }
    else
    {
      // Keep track of the FMEEngineInstance so it can be retrieved by engineName and engineHost
      fmeInstancesByThreadName_.put(engineThreadName, fmeEngineInstance);
    }
    fmeEngineInstanceThread.start();

    return engineThreadName;
  }

  private void interruptExistingThreads(String engineThreadName, FMEEngineInstance engineInstance)
  {
    // Utility and standard engines live in separate thread groups, so only the matching group is
    // searched.
    List<Thread> instanceThreads = getThreadsInGroup(engineInstance.isUtilityEngine() ? fmeUtilityInstanceThreadGroup_ : fmeInstanceThreadGroup_, engineThreadName);

    for (Thread thread : instanceThreads)
    {
      // Interrupt existing engine in case it's waiting in a blocking call to get an engine task.
      thread.interrupt();
      try
      {
        // Trigger logic to check if a new job can be sent
        jobRouter_.getJobQueue().notifyEngines(Collections.singletonList(engineInstance.getEngineName()), -1);
      }
      catch (FMEServerException e)
      {
      }
    }
  }

  @Override
  public void restartEngines()
  {
    Iterator<FMEEngineInstance> iterator = fmeInstancesByThreadName_.values().iterator();
    while (iterator.hasNext())
    {
      FMEEngineInstance engine = iterator.next();
      if (engine.isDisconnected())
      {
        iterator.remove();
      }
      else
      {
        // Busy engines restart only after their current job, not mid-job.
        engine.restartProcessWhenNotBusy();
      }
    }
  }

  @Override
  public void refreshEngines(long maxQueuedEngineNotifyRequests) throws FMEServerException
  {
    // Engine config is reloaded before re-registration so that each engine sees the current
    // limits.
    loadEnginesConfig();
    List<String> enginesToNotify = new ArrayList<>();

    Iterator<FMEEngineInstance> iterator = fmeInstancesByThreadName_.values().iterator();
    while (iterator.hasNext())
    {
      final FMEEngineInstance fmeEngineInstance = iterator.next();

      if (fmeEngineInstance.isDisconnected())
      {
        iterator.remove();
      }
      else
      {
        String engineName = fmeEngineInstance.getEngineName();
        String engineHostName = fmeEngineInstance.getEngineHost();
        String pid = fmeEngineInstance.getPID();
        int buildNumber = fmeEngineInstance.getFMEBuildNumber();

        try
        {
          List<JobTagProp> assignedTags = jobRouter_.registerEngine(fmeEngineInstance.getEngineType(), engineName, fmeEngineInstance.isChildEngine(), fmeEngineInstance.getQueueNamesForRegistration(), fmeEngineInstance.getEnginePropsForRegistration(), fmeEngineInstance.getPhysicalMemory(), fmeEngineInstance.getProcessorCount());
          // The engine-rule cache is reset after each successful re-registration.
          jobRouter_.getEngineRuleEvaluator().resetEngineAssignRulesCache();
          msgLogger_.inform(INFO_ENGINE_RE_REGISTERED_UPDATING_QUEUES_402661, new Object[] { engineName, engineHostName, Utils.tagsToString(assignedTags), pid, buildNumber });
          enginesToNotify.add(fmeEngineInstance.getEngineName());
        }
        catch (FMEServerException e)
        {
          msgLogger_.error(ERROR_UPDATING_QUEUES_FOR_ENGINE_402662, new Object[] { engineName });
          msgLogger_.error(e.getLocalizedMessage());
          msgLogger_.logStackTrace(e);
        }
      }
    }

    // Only engines whose re-registration succeeded are notified.
    jobRouter_.getJobQueue().notifyEngines(enginesToNotify, maxQueuedEngineNotifyRequests);
  }

  private static List<Thread> getThreadsInGroup(final ThreadGroup group, final String name)
  {
    // A null name is rejected up front, because it could never equal a thread name.
    if (name == null)
    {
      throw new NullPointerException("Null name");
    }
    List<Thread> threads = new ArrayList<>();
    for (Thread thread : getGroupThreads(group))
    {
      // The match is on the exact thread name.
      if (thread.getName().equals(name))
        threads.add(thread);
    }
    return threads;
  }

  /**
   * Returns A copy of the active threads in the group.
   * @param group Thread Group
   * @return A copy of the active threads in the group.
   */
  private static Thread[] getGroupThreads(final ThreadGroup group)
  {
    if (group == null)
    {
      throw new NullPointerException("Null thread group");
    }

    // The first pass uses exactly activeCount slots, because the loop adds one before allocating.
    // ThreadGroup.enumerate silently drops threads that do not fit, so a completely full array may
    // have left some out. The array therefore grows by one slot until fewer threads are stored
    // than it holds. For example, with activeCount 5 the first pass allocates 5; if 5 are stored
    // it retries with 6; if 5 are stored again the loop ends and the first 5 entries are copied
    // out.
    int threadArraySize = group.activeCount() - 1;
    Thread[] threads = null;
    int numThreadsStored = threadArraySize;
    // The loop runs while every slot was filled. This also covers threads started between
    // activeCount and enumerate.
    while (numThreadsStored == threadArraySize)
    { // count is returned if exceeds threads length
      threadArraySize = threadArraySize + 1;
      threads = new Thread[threadArraySize];
      numThreadsStored = group.enumerate(threads);
    }
    return Arrays.copyOf(threads, numThreadsStored);
  }

  private static boolean includeFileDataset(String keyword, IFMEPropertyAccessor properties)
  {
    // A dataset with both a default override and a default path is included whatever its type.
    if (properties.hasProperty("DEFAULT_OVERRIDE", keyword) && properties.hasProperty("DEFAULT_DATASET_PATH", keyword))
    {
      return true;
    }

    String datasetType = properties.getProperty("DATASET_TYPE", keyword);
    // A missing type counts as file-based.
    final boolean datasetTypeMissing = datasetType.isEmpty();
    boolean fileBasedType = datasetType.equals("DIRONLY") || datasetType.equals("ESRILAYER") || datasetType.equals("FILE") || datasetType.equals("FILE_OR_URL") || datasetType.equals("FILEDIR") || datasetType.equals("FILEURLDIR") || datasetType.equals("GEODATABASE");

    return datasetTypeMissing || fileBasedType;
  }

  private static DatasetDetails addFileDatasetDetailsHelper(final String keyword, final IFMEPropertyAccessor properties, boolean multipleDatasets, DatasetDetails.Type type)
  {
    if (!includeFileDataset(keyword, properties))
    {
      return null;
    }

    DatasetDetails details = new DatasetDetails();
    details.keyword = keyword;
    details.override = getDatasetOverride(keyword, properties);
    details.datasetPath = getDatasetPath(keyword, properties, multipleDatasets);
    details.type = type;
    return details;
  }

  private static String getDatasetOverride(final String keyword, final IFMEPropertyAccessor properties)
  {
    if (properties.hasProperty("DEFAULT_OVERRIDE", keyword))
    {
      return properties.getProperty("DEFAULT_OVERRIDE", keyword);
    }

    if (StringUtils.equals(properties.getProperty("FANOUT_GROUP", keyword), "YES"))
    {
      // MessageFormat drops the quotes, so keyword "SRC" with fan-out gives "-SRC_DATASET{*}";
      // without fan-out it gives "-SRC_DATASET".
      return MessageFormat.format("-{0}_DATASET'{*}'", keyword);
    }

    return MessageFormat.format("-{0}_DATASET", keyword);
  }

  private static String getDatasetPath(final String keyword, final IFMEPropertyAccessor properties, boolean multipleDatasets)
  {
    if (properties.hasProperty("DEFAULT_DATASET_PATH", keyword))
    {
      return properties.getProperty("DEFAULT_DATASET_PATH", keyword);
    }

    if (StringUtils.equals(properties.getProperty("FANOUT_GROUP", keyword), "YES"))
    {
      // A fan-out output is named after its keyword only when there are several destinations.
      return (multipleDatasets ? keyword : "");
    }

    return cleanUpSuffix(properties.getProperty("KEYWORD_SUFFIX", keyword));
  }

  private static String cleanUpSuffix(String suffix)
  {
    // The suffix is decoded, then stripped of illegal filename characters; if nothing remains,
    // "dataset" is used.
    suffix = FMEParsableTextUtil.FMEParsableTextDecode(suffix);
    suffix = FileUtil.stripIllegalFilenameCharacters(suffix);
    if (suffix.isEmpty())
    {
      suffix = "dataset";
    }
    return suffix;
  }

  @Override
  public List<DatasetDetails> getFileDatasetDetails(final String repository, final String workspace) throws FMEServerException
  {
    List<DatasetDetails> datasetDetails = new ArrayList<DatasetDetails>();

    long repositoryID = repository_.getRepositoryID(repository);
    long workspaceID = repository_.getItemID(repositoryID, workspace);

    IRepositoryManager.DatasetIdMap datasetIds = repository_.getDatasets(workspaceID);

    for (Map.Entry<Long, String> entry : datasetIds.source.entrySet())
    {
      long datasetID = entry.getKey();
      String keyword = entry.getValue();
      IFMEPropertyAccessor properties = repository_.getDatasetPropertyAccessor(datasetID);

      DatasetDetails details = addFileDatasetDetailsHelper(keyword, properties, false, DatasetDetails.Type.Source);
      if (details == null)
      {
        continue;
      }

      datasetDetails.add(details);
    }

    // Only destinations can count as multiple; sources always pass false.
    boolean multipleDatasets = datasetIds.destination.size() > 1;
    for (Map.Entry<Long, String> entry : datasetIds.destination.entrySet())
    {
      long datasetID = entry.getKey();
      String keyword = entry.getValue();
      IFMEPropertyAccessor properties = repository_.getDatasetPropertyAccessor(datasetID);

      DatasetDetails details = addFileDatasetDetailsHelper(keyword, properties, multipleDatasets, DatasetDetails.Type.Destination);
      if (details == null)
      {
        continue;
      }

      datasetDetails.add(details);
    }
    return datasetDetails;
  }

  @Override
  public boolean refreshEncryptionKeyAndProxyConfig()
  {
    restartEngines();
    return true;
  }

  @Override
  public void addQueueNode(IFMEQueueNodeInfo nodeInfo) throws FMEServerException
  {
    jobQueueNodeMgr_.addQueueNode(nodeInfo);
  }

  @Override
  public IFMEQueueNodeStatus testQueueNode(IFMEQueueNodeInfo nodeInfo)
  {
    return jobRouter_.getJobQueue().test(nodeInfo);
  }

  @Override
  public IFMEQueueNodeInfo getActiveQueueNode() throws FMEServerException
  {
    return jobQueueNodeMgr_.getActiveQueueNode();
  }

  @Override
  public IFMEQueueNodeInfo getQueueNode(String name) throws FMEServerException
  {
    return jobQueueNodeMgr_.getQueueNode(name);
  }

  @Override
  public List<IFMEQueueNodeInfo> getQueueNodes() throws FMEServerException
  {
    return jobQueueNodeMgr_.getQueueNodes();
  }

  @Override
  public void updateQueueNode(IFMEQueueNodeInfo nodeInfo) throws FMEServerException
  {
    jobQueueNodeMgr_.updateQueueNode(nodeInfo);
  }

  @Override
  public void removeQueueNode(String name) throws FMEServerException
  {
    jobQueueNodeMgr_.removeQueueNode(name);
  }

  @Override
  public void configure(Map<String, String> configuration)
  {
    for (Map.Entry<String, String> entry : configuration.entrySet())
    {
      String key = entry.getKey();
      String value = entry.getValue();
      // Only ENGINE_RESTART_MODE is accepted; other keys are warned and ignored. configProperties_
      // is the object passed to each new engine's init.
      if (kConfigurationEngineRestartMode.equals(key))
      {
        msgLogger_.inform(INFO_FMETRANSFORMATIONMANAGER_CONFIGURATION_SENT_402644, new Object[] { key, value });
        configProperties_.setProperty(key, value);
      }
      else
      {
        msgLogger_.warn(kResTMgrUnexpectedConfigurationKey, new Object[] { key });
      }
    }
  }

  @Override
  public List<IFMEEngineManagerNodeInfo> getEngineManagerNodeInfos() throws FMEServerException
  {
    return execute(() -> {
      List<IFMEEngineManagerNodeInfo> nodeInfos = new ArrayList<>();
      try (ResultSet rs = db_.getAllCoreNodes())
      {
        while (rs.next())
        {
          nodeInfos.add(getEngineManagerNodeInfoHelper(rs));
        }
      }
      return nodeInfos;
    });
  }

  @Override
  public IFMEEngineManagerNodeInfo getLeaderEngineManagerNodeInfo() throws FMEServerException
  {
    return execute(() -> {
      try (ResultSet rs = db_.getCoreNodeByIsLeader(true))
      {
        if (rs.next())
        {
          return getEngineManagerNodeInfoHelper(rs);
        }
        return null;
      }
    });
  }

  @Override
  public boolean isLeaderEngineManagerNode() throws FMEServerException
  {
    final IFMEEngineManagerNodeInfo leaderEngineManagerNodeInfo = getLeaderEngineManagerNodeInfo();
    if (leaderEngineManagerNodeInfo == null)
    {
      return false;
    }
    final String leaderNodeName = leaderEngineManagerNodeInfo.getName();
    return leaderNodeName.equals(nodeName_);

  }

  /**
   * Check to see if the queue node exists.
   *
   * @param name of the node to check for existence.
   * @return True if the node exists, false otherwise.
   * @throws FMEServerException thrown if we cannot check if the node exists.
   */
  @Override
  public boolean queueNodeExists(String name) throws FMEServerException
  {
    return jobQueueNodeMgr_.queueNodeExists(name);
  }

  @Override
  public IFMEJobMetrics getJobMetrics() throws FMEServerException
  {
    // Metrics are cached for kMetricsExpiryInMilliseconds. For example, metrics built at t=1000 ms
    // are returned unchanged until t=2000 ms.
    if (System.currentTimeMillis() < metricsExpiry_)
    {
      return jobMetrics_;
    }

    FMEJobMetrics metrics = new FMEJobMetrics();

    JobTagMetrics jobTagMetrics = getJobRouter().getJobTagMetrics();

    Map<String, Long> queuedJobsByJobQueue = jobTagMetrics.getNumQueuedJobsByTag();
    metrics.setTotalQueuedJobsByJobQueue(queuedJobsByJobQueue);

    long totalQueuedJobs = queuedJobsByJobQueue.values().stream().mapToLong(Long::longValue).sum();
    metrics.setTotalQueuedJobs(totalQueuedJobs);

    Map<String, Long> queuedJobsTimeByJobQueue = jobTagMetrics.getQueuedJobsTimeByTag();
    metrics.setQueuedJobsTimeByJobQueue(queuedJobsTimeByJobQueue);

    List<String> allTags = getJobRouter().getAllTags();

    // Every known tag starts at zero, so idle queues appear with a count of 0.
    Map<String, Long> runningJobsByJobQueue = initRunningJobsByJobQueue(allTags);

    execute(() -> {
      try (ResultSet rs = db_.getNumRunningJobs())
      {
        if (rs.next())
        {
          // A missing count row raises an error rather than reporting zero.
          metrics.setTotalRunningJobs(rs.getLong(1));
        }
        else
        {
          throw new FMEServerException(resBundle_.getMessage(INFO_JOB_CANNOT_BE_FOUND_402651, new Object[] {}));
        }
      }

      getRunningJobsByJobQueueHelper(runningJobsByJobQueue);
      metrics.setTotalRunningJobsByJobQueue(runningJobsByJobQueue);

      try (ResultSet rs = db_.getNumCompletedJobs())
      {
        if (rs.next())
        {
          metrics.setTotalCompletedJobs(rs.getLong(1));
        }
        else
        {
          throw new FMEServerException(resBundle_.getMessage(INFO_JOB_CANNOT_BE_FOUND_402651, new Object[] {}));
        }
      }

      Map<String, QueuedJobsMetric> queuedJobsMetricByJobQueue = new HashMap<>();
      try (ResultSet rs = db_.getTagMetrics())
      {
        while (rs.next())
        {
          String queueName = rs.getString(1);
          long totalQueuedElapsedTime = rs.getLong(2);
          long totalQueuedCPU = rs.getLong(3);
          queuedJobsMetricByJobQueue.put(queueName, new QueuedJobsMetric(totalQueuedCPU, totalQueuedElapsedTime));
        }
      }

      Map<String, Long> queuedJobsTotalCPUByJobQueue = new HashMap<>();
      Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue = new HashMap<>();
      for (String queueName : queuedJobsByJobQueue.keySet())
      {
        Long numJobs = queuedJobsByJobQueue.get(queueName);
        if (numJobs != null)
        {
          QueuedJobsMetric queuedJobsMetric = queuedJobsMetricByJobQueue.get(queueName);
          // CPU and elapsed totals are zero for queues with no queued jobs or no metrics row.
          queuedJobsTotalCPUByJobQueue.put(queueName, (numJobs != 0 && queuedJobsMetric != null) ? queuedJobsMetric.getTotalQueuedCPU() : 0L);
          queuedJobsTotalElapsedTimeByJobQueue.put(queueName, (numJobs != 0 && queuedJobsMetric != null) ? queuedJobsMetric.getTotalQueuedElapsedTime() : 0L);
        }
      }
      metrics.setQueuedJobsTotalCPUByJobQueue(queuedJobsTotalCPUByJobQueue);
      metrics.setQueuedJobsTotalElapsedTimeByJobQueue(queuedJobsTotalElapsedTimeByJobQueue);
    });

    jobMetrics_ = metrics;
    // The expiry is set only after a full successful rebuild; an exception leaves the previous
    // cache in place.
    metricsExpiry_ = System.currentTimeMillis() + kMetricsExpiryInMilliseconds;
    return jobMetrics_;
  }

  private Map<String, Long> initRunningJobsByJobQueue(List<String> allTags)
  {
    // Initializes the running job count of every job queue to zero.
    Map<String, Long> runningJobsByJobQueue = new HashMap<>();
    allTags.forEach(tag -> {
      runningJobsByJobQueue.put(tag, 0L);
    });
    return runningJobsByJobQueue;
  }

  private void getRunningJobsByJobQueueHelper(Map<String, Long> runningJobsByJobQueue) throws SQLException
  {
    // Counts the running jobs per job queue into the given map.
    try (ResultSet rs = db_.getAllRunningJobs())
    {
      while (rs.next())
      {
        String tag = rs.getString(15);
        // Tags not in the router's list still get counted, starting from zero.
        long numRunningJobsForTag = runningJobsByJobQueue.getOrDefault(tag, 0L);
        runningJobsByJobQueue.put(tag, numRunningJobsForTag + 1L);
      }
    }
  }

  private long getRemainingCPUCredit() throws FMEServerException
  {
    return execute(db_::getCreditsRemaining);
  }

  private boolean isPAYGLicenseEnabled() throws FMEServerException
  {
    return execute(db_::isPAYGLicenseEnabled);
  }

  private int getMaxNumberDynamicEngines() throws FMEServerException
  {
    return execute(db_::getMaxNumberDynamicEngines);
  }

  private boolean allowNegativeCredit() throws FMEServerException
  {
    return execute(db_::allowNegativeCredit);
  }

  private long getTimePrecision() throws FMEServerException
  {
    return execute(db_::getTimePrecision);
  }

  public static FMEEngineManagerNodeInfo getEngineManagerNodeInfoHelper(ResultSet rs) throws SQLException
  {
    // Columns are read by position, 1 to 11, and must match the order of the core-node query.
    String name = rs.getString(1);
    Date modifieddate = rs.getTimestamp(2);
    Date expirydate = rs.getTimestamp(3);
    String status = rs.getString(4);
    int timeout = rs.getInt(5);
    long expiry = rs.getLong(6);
    boolean is_leader = rs.getBoolean(7);
    int numstandardengines = rs.getInt(8);
    int numdynamicengines = rs.getInt(9);
    String router_queuenodename = rs.getString(10);
    String job_queuenodename = rs.getString(11);
    return new FMEEngineManagerNodeInfo(name, modifieddate, expirydate, status, timeout, expiry, is_leader, numstandardengines, numdynamicengines, router_queuenodename, job_queuenodename);
  }

  private String lookupSourceName(String sourceType, String uuid, Map<String, String> namesCache) throws SQLException
  {
    // The cache is keyed by the UUID string alone, whatever the source type.
    if (namesCache != null && namesCache.containsKey(uuid))
    {
      return namesCache.get(uuid);
    }

    String name;
    switch (sourceType)
    {
      case "AUTOMATIONS":
        // UUID.fromString throws IllegalArgumentException for a malformed ID.
        final Optional<IFMEAutomation> automation = db_.getAutomation(UUID.fromString(uuid));
        name = automation.map(IFMEAutomation::getName).orElse("");
        break;
      case "STREAMS":
        final Optional<String> streamName = db_.getStreamName(UUID.fromString(uuid));
        name = streamName.orElse("");
        break;
      case "AUTOMATION_APPS":
        final Optional<String> automationAppName = db_.getAutomationAppNameByID(UUID.fromString(uuid));
        name = automationAppName.orElse("");
        break;
      case "SCHEDULES":
        final String category = db_.getScheduleCategoryByTaskID(UUID.fromString(uuid)).orElse("");
        final String scheduleName = db_.getScheduleNameByTaskID(UUID.fromString(uuid)).orElse("");
        // Missing parts become empty, so a schedule without a category reads "/Backup".
        name = category + "/" + scheduleName;
        break;
      default:
        name = "";
    }
    // Empty names are cached too, so failed lookups are not repeated within a page.
    if (namesCache != null)
    {
      namesCache.put(uuid, name);
    }
    return name;
  }

  @Override
  public IFMEHealthInfo getHealthInfo(String healthCheckType) throws FMEServerException
  {
    // Health checks are enabled unless explicitly turned off; when off, a not-healthy result with
    // a reason is returned.
    boolean isHealthCheckEnabled = Configuration.configuration().getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_NODE_HEALTH_CHECK, true);
    if (!isHealthCheckEnabled)
    {
      return new FMEHealthInfo(false, resBundle_.getMessage(INFO_HEALTH_CHECK_DISABLED_404642, new Object[] {}));
    }

    Future<IFMEHealthInfo> future = healthcheckExecutor_.submit(() -> {
      // Any type other than READY runs the liveness check.
      if (healthCheckType.equals(IFMEHealthInfo.Type.READY.name()))
      {
        return checkHealthReadiness();
      }
      else
      {
        return checkHealthLiveness();
      }
    });

    try
    {
      final int kTimeoutInSeconds = 3;
      // The check gets 3 seconds. A timeout, an interruption or an exception inside the check all
      // produce the same error. A timed-out task is not cancelled by Future.get.
      return future.get(kTimeoutInSeconds, TimeUnit.SECONDS);
    }
    catch (Exception e)
    {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL, resBundle_.getMessage(ERROR_FAILED_TO_PING_CORE_404639, new Object[] {}));
    }
  }

  private boolean essentialProcessesAlive() throws FMEServerException
  {
    // Health requires exactly 8 distinct process names for this node, and any expired heartbeat
    // fails at once. Duplicate rows count once, and more than 8 distinct names also fails.
    int expectedProcessCount = 8;
    Set<String> processes = new HashSet<>();
    return execute(() -> {
      try (ResultSet rs = db_.getNodeHealthByName(nodeName_))
      {
        final long currentTimeMillis = System.currentTimeMillis();
        while (rs.next())
        {
          String process = rs.getString(1);
          processes.add(process);
          final long expiry = rs.getLong(2);
          if (expiry < currentTimeMillis)
          {
            return false;
          }
        }
      }
      return processes.size() == expectedProcessCount;
    });
  }

  private IFMEHealthInfo checkHealthReadiness() throws FMEServerException
  {
    // The checks run in order: process heartbeats, then a queue node test, then the post-install
    // flag, stopping at the first failure.
    if (essentialProcessesAlive() && isQueueReady() && hasPostInstallRan())
    {
      return new FMEHealthInfo(true, "ok");
    }
    return new FMEHealthInfo(false, msgLogger_.getMessageResourceString(INFO_NODE_NOT_READY_404637));
  }

  private boolean isQueueReady()
  {
    try
    {
      IFMEQueueNodeInfo queueNodeInfo = getActiveQueueNode();
      IFMEQueueNodeStatus status = testQueueNode(queueNodeInfo);
      return status.isSuccess();
    }
    catch (FMEServerException e)
    {
      return false;
    }
  }

  private boolean hasPostInstallRan()
  {
    try
    {
      String postInstallInitConfigValue = execute(() -> db_.getConfigValue("post_install_init"));
      // Only the exact value "YES" counts as done.
      return postInstallInitConfigValue.equals("YES");
    }
    catch (FMEServerException e)
    {
      return false;
    }
  }

  private IFMEHealthInfo checkHealthLiveness() throws FMEServerException
  {
    if (essentialProcessesAlive())
    {
      return new FMEHealthInfo(true, "ok");
    }
    return new FMEHealthInfo(false, msgLogger_.getMessageResourceString(INFO_FAILED_LIVENESS_CHECK_404638));
  }

  @Override
  public boolean isJobSubmissionEnabled(final Boolean remoteEngineContext)
  {
    // A null context is treated as false. Remote-engine mode accepts only remote-engine
    // submissions, and normal mode accepts only the others.
    if (remoteEngineContext != null && remoteEngineContext)
    {
      return remoteEngineMode_;
    }
    else
    {
      return !remoteEngineMode_;
    }
  }
}
