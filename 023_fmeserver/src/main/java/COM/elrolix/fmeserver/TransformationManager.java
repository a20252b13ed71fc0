/*
 * Runs one node's transformation work. It turns submitted requests into queued jobs, registers
 * engine processes that connect through a server socket channel, and runs each engine in its own
 * named thread. It also aborts, lists and deletes jobs held in the job queue and the database.
 * init must succeed before other calls: it loads configuration, builds the port and session pools,
 * loads licensing, creates the job router whose queue submission, aborts and pausing use, and
 * starts and waits for the engine-manager node client. Engine instances live in a static map keyed
 * by thread name, which is pruned of disconnected entries before engines are counted or listed.
 * License callbacks keep database session properties and the PAYG settings in step with the loaded
 * license.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEEngine;
import COM.elrolix.fmeserver.api.FMEJob;
import COM.elrolix.fmeserver.api.FMEJobMetrics;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEEngine;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEJobMetrics;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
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
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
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
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.FileUtil;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.ServerSocketChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Besides the transformation-manager interface, this class is a licensing listener: security_
 * calls back into onLicenseFileProcessed, onNoLicenseFilesProcessed and onLicenseStatusReloaded.
 * Database work is done by passing lambdas to execute as Transaction or TransactionWithoutReturn,
 * using the db_ connection inside them.
 */
public class TransformationManager
  extends ManagerBase
  implements IFMEServerInternalConstants, IFMEServerAPIConstants,
             IUtilityConstants, IFMEServerMessageConstants, IFMESecurityConstants, ITransformationManager, IFMESecurity.Listener {
  
  //**************************************************************************
  //	Member Variables
  //**************************************************************************
  private FMEServerJobRouter jobRouter_				= null;	// Generic interface to submit transformation jobs to engines
  /**
   * Set by init from the router and fetched again by getJobQueue while it is still null. Several
   * methods skip this field and ask jobRouter_.getJobQueue() directly.
   */
  private IJobQueue 			jobQueue_					= null;		// Job queue obtained from the job router
  
  // Engines
  private static ThreadGroup  fmeInstanceThreadGroup_; // Thread group for FME instances
  /**
   * Static, so every manager in the process shares one set of engine instances. Keys are thread
   * names of the form Engine-<host>-<name>, so registering an engine with the same host and name
   * replaces the earlier entry.
   */
  private static final Map<String, FMEEngineInstance> fmeInstancesByThreadName_ = new ConcurrentHashMap<>();
  /**
   * Set after the first engine instance initialises, so engine parameters reach the log only once
   * for each manager.
   */
  private boolean fmeInstancePropertiesLogged_ = false;
  
  /**
   * Built in init from portPoolDefinition_ and passed to each engine instance at registration.
   */
  private FMEServerPortPool fmeServerPortPool_; // Pool of transaction ports
  /**
   * Read from MAX_PENDING_CONNECT_REQUESTS with no default. It is passed to the port pool and
   * written to the startup log.
   */
  private int             maxPendingConnectRequests_;
  /**
   * Defaults to "0", which the config loader describes as programmatically selected ports. init
   * resets it to "0" if the configured definition throws during pool setup.
   */
  private String          portPoolDefinition_;
  /**
   * Defaults to true when unset. It is passed to the port pool constructor.
   */
  private boolean         enablePortPoolValidation_;
  /**
   * Defaults to 300 and is handed to the node session pool as its expiry in seconds.
   */
  private long            connectionExpiryInSeconds_;
  	
  // Session properties
  private FMEServerNodeSessionConnectionPool	nodeSessionPool_;			// Pool of connection to use when creating FMEInstance objects
  
  // Configuration parameters
  private String          nodeName_;
  /**
   * When true, each registering engine receives nodeName_ as its transaction host. When false it
   * receives null.
   */
  private boolean         enableRegistrationResponseTransactionHost_;
  /**
   * Kept from init. configure() writes the restart mode into this same object, engine instances
   * are initialised from it, and the file key accessor reads keys from it as a fallback.
   */
  private Properties	  configProperties_;
  /**
   * Must name an existing path, or loadConfigParams fails and init returns false.
   */
  private String 			logPath_; 							  // Server logs home
  /**
   * Passed to every engine instance together with logPath_.
   */
  private String          engineResultsPath_; // Engine results path
  /**
   * Defaults to false. It is forwarded to each engine instance at registration.
   */
  private boolean         enableProfiling_ = false;
  /**
   * When false, registration sends engines a null proxy configuration instead of reading one from
   * the database.
   */
  private boolean         enableEngineProxy_ = true;
  
  /**
   * Its init runs first in init. getFileDatasetDetails uses it to resolve repository, workspace
   * and dataset IDs.
   */
  private final RepositoryManager repository_;
  
  /**
   * Initialised in init after the job router exists. It decides whether child engines may register
   * and links parent jobs to child jobs for aborts.
   */
  private final FMEEngineManager	engineManager_; // Manager to handle child engines
  
  // License management
  private final IFMESecurity              security_;
  /**
   * One path is used both for license files and for the machine UUID.
   */
  private String                          licensePath_;
  /**
   * True during the first license load. After each reload it stays true only while no license is
   * loaded, and it gates the per-file license messages.
   */
  private boolean                         verboseLicenseLogging_;

  /**
   * Read when engines register, to send them encryption keys from the database.
   */
  private final IFMEEncryptionKeyAccessorDB keyAccessor_;// Accessor for encryption keys
  /**
   * Created at the end of init and passed to every engine instance built by registerFMEEngine.
   */
  private EncryptionKeyManager encryptionKeyManager_;
  
  //PAYG licenses management
  private final PAYGLicensingManager paygLicensingManager_;

  /**
   * Target of the queue-node methods (add, get, list, update, remove, exists). Testing a node
   * instead goes through the router's queue.
   */
  private final JobQueueNodeManager jobQueueNodeMgr_;
  
  /**
   * Runs sibling-core calls in the background, so an abort aimed at another node returns before
   * the remote call completes.
   */
  private final ExecutorService executor_ = Executors.newCachedThreadPool();
  /**
   * Health checks run here on daemon threads named with the healthcheck- prefix, so that
   * getHealthInfo can stop waiting after a timeout.
   */
  private final ExecutorService healthcheckExecutor_ = Executors.newCachedThreadPool(DaemonThreadFactory.createWithPrefix("healthcheck-"));


  // Job Statistics Management
  private final JobStatisticsManager jobStatMgr_ = new JobStatisticsManager();
  
  // Dynamic Configuration constants.
  static final String kConfigurationEngineRestartMode = "ENGINE_RESTART_MODE";
  
 // automations logs
   private final AutomationsLogger automationsLogger_;
   
  // Cached job metrics
  private IFMEJobMetrics jobMetrics_ = null;
  /**
   * Wall-clock time in milliseconds until which getJobMetrics returns jobMetrics_ unchanged. The
   * initial 0 forces the first call to compute.
   */
  private long metricsExpiry_ = 0;
  private static final long kMetricsExpiryInMilliseconds = 1000;  // 1 Second
  
  /**
   * Picks a queue from routing rules when a submission carries no tag.
   */
  private final FMERuleEvaluator ruleEvaluator_;

  //**************************************************************************
  //	Constructor
  //**************************************************************************

  TransformationManager(FMEServerDBConnectionPool db, 
      MessageLogger messageLogger, 
      AutomationsLogger automationsLogger,
      IFMEResourceBundle resourceBundle,
      IFMESecurity security,
      IFMEAuthorizationProvider authorizationProvider,
      IFMEEncryptionKeyAccessorDB keyAccessor,
      PAYGLicensingManager paygLicensingManager) {
    // The constructor only builds collaborators. Configuration, licensing, pools and engines are
    // set up later by init.
    super(db, messageLogger, resourceBundle);

    this.repository_ = new RepositoryManager(db, messageLogger, resourceBundle, authorizationProvider);
    this.security_ = security;
    this.engineManager_ = new FMEEngineManager(db, messageLogger, resourceBundle);
    this.jobQueueNodeMgr_		= new JobQueueNodeManager(db, messageLogger, resourceBundle);
    this.automationsLogger_ = automationsLogger;
    
    this.keyAccessor_ = keyAccessor;
    this.paygLicensingManager_ = paygLicensingManager;
    this.ruleEvaluator_ = new FMERuleEvaluator(messageLogger);
  }

  //**************************************************************************
  //	Initialization
  //**************************************************************************

  /**
   * Initialize
   *
   */
  public boolean init(Properties configProperties, String resourcePath) {
    // Stored first, because loadConfigParams, the job router, the node client, engine instances
    // and configure() all read it.
    configProperties_ = configProperties;
    
    // If the repository fails to initialise, a fatal message is logged and nothing else is set up.
    if (!repository_.init(configProperties, resourcePath)) {
      msgLogger_.fatal(405401, new Object[0]);
      return false;
    }
      
    // Load configuration parameters
    if (!loadConfigParams())
      return false;

    // Log message parameter values.
    logInitParamValues();
    
    // Both pools are built before licensing and the router, so they exist for the engine instances
    // that registerFMEEngine creates later.
    fmeServerPortPool_ = new FMEServerPortPool(0, maxPendingConnectRequests_, enablePortPoolValidation_);
    
    
    nodeSessionPool_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds_, msgLogger_);
    
    //Populate the fme server port pool.
    try {
      // If init returns false, startup stops. If it throws, the definition falls back to "0" and
      // init is retried once, and startup fails only if that retry also returns false.
      if (!fmeServerPortPool_.init(portPoolDefinition_)) 
        return false;
    }
    catch (Exception ex) {
      // The fallback value is written back to the field so later logging and reads see what is
      // actually in use.
      portPoolDefinition_ = "0";
      msgLogger_.warn(-1, new Object[] {ex} );
      msgLogger_.warn( 401882, new Object[] { "FME_SERVER_PORT_POOL", "0" } );
      if (!fmeServerPortPool_.init(portPoolDefinition_))
        return false;
    }
    
    // Initialize the security manager.
    try {
      // Licensing must load before engines can register, because registration checks engine limits
      // against security_. A licensing failure ends init.
      initializeCoreLicensing();
    }
    catch ( FMEServerException e ) {
      msgLogger_.error( e.getLocalizedMessage() );
      msgLogger_.logStackTrace( e );
      return false;
    }
   
    synchronized (this) {
      // The group is static and replaced on each init. New engine threads join the current group,
      // and interruptExistingThreads searches only this group.
      fmeInstanceThreadGroup_ = new ThreadGroup("FMEEngines");
    }
      
    // Initialize job router to router incoming requests to the appropriate engines.
    try {
      // Router failures are logged but do not stop init. jobQueue_ then stays null, and
      // getJobQueue asks the router again on first use.
      jobRouter_ = new FMEServerJobRouter(msgLogger_, resBundle_, configProperties_, dbPool_);
      jobRouter_.init();
      
      // This cache is filled in the same try block, so it stays unset if router construction or
      // init throws.
      jobQueue_ = jobRouter_.getJobQueue();
    }
    catch (FMEServerException e) {
      msgLogger_.error( e.getLocalizedMessage() );
      msgLogger_.logStackTrace( e );
    }
      
    // Initialize child engine job manager. Must be done after JobRouter is initialized
    if (!engineManager_.init(jobRouter_)) {
    	// The engine manager needs the router, so it is initialised only after the block above.
    	// Its failure ends init.
    	msgLogger_.fatal(404607, new Object[0]);
    	return false;
    }

    
	// The node client runs on its own thread named fmeenginemgrnodeclient. init polls
	// initialized() every 100 ms for at most 3000 polls, about five minutes.
	EngineManagerNodeClient engineManagerNodeClient = new
	EngineManagerNodeClient(dbPool_, configProperties, msgLogger_,
	resBundle_, nodeName_, jobRouter_, jobStatMgr_, paygLicensingManager_);
	Thread fmeJobNodeClientThread = new Thread(engineManagerNodeClient);
	fmeJobNodeClientThread.setName("fmeenginemgrnodeclient");
	fmeJobNodeClientThread.start();
	// Wait 5 minutes, 100ms intervals
	int kEngineMgrInitLimit = 3000;
	// Counts completed 100 ms sleeps. The loop ends when the client reports initialised or the
	// count reaches 3000.
	int engineMgrInitCount = 0;
	while ((!engineManagerNodeClient.initialized()) &&
	(engineMgrInitCount < kEngineMgrInitLimit)) {
	// Fires at polls 0, 60, 120 and so on, so the first reminder is logged at once and later ones
	// about every six seconds.
	if ((engineMgrInitCount % 60) == 0) {
		// Inform that the engine manager is not
		// initialized for every 6 seconds
		msgLogger_.inform(404633, new Object[0]);
	}
	try {
	Thread.sleep(100L);
	// An interrupted sleep throws before this increment, so an interrupt is logged and does not
	// count toward the limit.
	engineMgrInitCount++;
	} catch (InterruptedException e) {
	msgLogger_.logStackTrace(e);
	}
	}
	// Both outcomes only log a message. init goes on and returns true even if the client never
	// reported itself initialised.
	if (engineMgrInitCount < kEngineMgrInitLimit) {
	msgLogger_.inform(404634, new Object[0]);
	} else {
	msgLogger_.warn(404635, new Object[0]);
	}

    // Created after the wait. registerFMEEngine passes it into each new engine instance.
    encryptionKeyManager_ = new EncryptionKeyManager(dbPool_, msgLogger_, keyAccessor_);
    return true;
  }

  /// Load configuration parameters. If any parameter is invalid  default are used.
  private boolean loadConfigParams() {
    // The first getter that throws FMEServerException ends loading: the message is logged and
    // false is returned, and fields read before it keep their values.
    try {			
      // Server engineResultsPath and logPath.
      engineResultsPath_ = configuration_.getString(Configuration.PropertyKey.ENGINE_RESULTS_PATH);
      logPath_ = configuration_.getString(Configuration.PropertyKey.LOGS_HOME);
      // Only the logs path is checked for existence. A missing results path is not checked here.
      if (!new File(logPath_).exists()) {
          msgLogger_.error(401945, new Object[0]);
          return false;
      }
  
      //Node details
      nodeName_ = configuration_.getString(Configuration.PropertyKey.NODE_NAME);
      // Defaults to false, so engines get a null transaction host unless this is set.
      enableRegistrationResponseTransactionHost_  =
          configuration_.getBooleanOrDefault(Configuration.PropertyKey.ENABLE_REGISTRATION_RESPONSE_TRANSACTIONHOST, false);
      
      // FME Server port pool details
      portPoolDefinition_       = configuration_.getStringOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL, "0");   // Default, programmatically selected ports 
      // Validation is on unless explicitly disabled.
      enablePortPoolValidation_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL_VALIDATION, true);
      // Default of 300 applies when the key is absent.
      connectionExpiryInSeconds_= configuration_.getIntOrDefault(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY, 300);
      
      // Max requests to wait on the request queue
      maxPendingConnectRequests_ = configuration_.getInt(Configuration.PropertyKey.MAX_PENDING_CONNECT_REQUESTS);
      
      // Enable profiling
      enableProfiling_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_PROFILING, false);
      
      // Enable passing the proxy configuration to engines
      enableEngineProxy_ = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_ENGINEPROXY, true);
      
      // Setup the license path
      licensePath_ = configuration_.getStringOrDefault(Configuration.PropertyKey.LICENSING_PATH, null);
    }
    catch (FMEServerException e) {
      msgLogger_.error(e.getMessage());
      return false;
    }

    return true;
  }

  /**
   *  Initialize Core Licensing
   * 
   * @throws FMEServerException 
   *
   */
  private void initializeCoreLicensing() throws FMEServerException {
    
    // Log license file messages verbosely for the first load.
    verboseLicenseLogging_ = true;

    // Setup the license path and machine UUID path.
    security_.setPath(licensePath_);
    // The listener is registered before reload, so the callbacks from the first load arrive while
    // verbose logging is on and each license file is reported.
    security_.setMachineUuidPath(licensePath_);
    
    // Get notified of changes to the licensing subsystem.
    security_.addListener(this);
    
    // Initial load of the licensing subsystem.
    security_.reload();
    
    // Reports only whether any license is loaded. The per-file detail comes through the listener
    // callbacks.
    if (security_.isLicensed())
      msgLogger_.inform(401960, new Object[0]);
    else
      msgLogger_.inform( 401961, new Object[0] );
    
    // Reload the dynamic license inside a transaction.
    execute((TransactionWithoutReturn) () -> {
      // forced is true here, so a PAYG license that is valid and already enabled has its settings
      // rewritten at startup. Later reloads from the listener pass false.
      reloadDynamicLicense(db_, security_, true);
    });
  }
  
  /**
   * Writes license-derived values, namely highest base capability, capabilities and author limit,
   * as session properties on the given connection. It runs after each license reload.
   */
  private void setClientSessionProperties(FMEServerDBAccess db) throws SQLException {
    // Each value is read from security_ at call time, so a reload followed by this call publishes
    // the new license state.
    db.setClientSessionProp(ClientSessionPropType.BASECAPABILITY, security_.getHighestBaseCapability());
    db.setClientSessionProp(ClientSessionPropType.CAPABILITIES, security_.getCapabilities());
    db.setClientSessionProp(ClientSessionPropType.MAXNUMAUTHORS, security_.getMaximumAuthors());
  }
  
  /**
   * Copies the PAYG limits from the license into the database through LicensePAYGClient, all as
   * strings, then logs them.
   */
  private void updateDynamicEngineLicenseSettings(FMEServerDBAccess db) throws SQLException {
    String totalCreditsAvailable = security_.getPAYGMaxCredit();
    String maxNumEngines = security_.getPAYGMaxNumEngines();
    String allowNegativeCredit = String.valueOf(security_.getPAYGAllowNegativeCredit());
    String timePrecision = security_.getPAYGTimePrecision();
    String expiryDate = security_.getPAYGExpiryDate();
    
    LicensePAYGClient.updateOfflineDBHelper(db, totalCreditsAvailable, maxNumEngines, allowNegativeCredit, timePrecision, expiryDate);
    
    // "-1" for max engines, compared without regard to case, is logged as UNLIMITED. For example
    // "-1" prints UNLIMITED and "4" prints 4.
    boolean unlimitedEngines = maxNumEngines.equalsIgnoreCase("-1");
    msgLogger_.inform(405438, new Object[] {expiryDate, totalCreditsAvailable, (unlimitedEngines ? "UNLIMITED" : maxNumEngines), allowNegativeCredit});
  }

  private boolean isPAYGLicenseValid(IFMESecurity security) {
    // Valid means the license includes PAYG and has not expired. An expired PAYG license counts as
    // invalid.
    return security.isPAYGLicensed() && !security.isLicenseExpired();
  }
  
  /**
   * Reconciles the PAYG flag stored in the database with the loaded license. With no license, an
   * enabled flag is turned off. With a license in online mode nothing changes. In offline mode:
   * enabled but invalid turns the flag off; disabled but valid writes the settings and then
   * enables; enabled and valid rewrites the settings only when forced. Disabled and invalid is
   * left alone.
   */
  private void reloadDynamicLicense(FMEServerDBAccess db, IFMESecurity security, boolean forced) throws SQLException, FMEServerException {
    boolean isPAYGLicenseEnabled = db.isPAYGLicenseEnabled();
    
    if(!security.isLicensed()) {
      // if no license is loaded, disable the dynamic PAYG license
      if(isPAYGLicenseEnabled) {
        // Only disables when it was enabled, so repeated reloads without a license do not repeat
        // the message.
        db.disablePAYGLicense();
        msgLogger_.inform(409073, new Object[0]);
      }
    } else {
      // Online mode leaves the stored PAYG state entirely to other code. This method changes
      // nothing in that case.
      boolean isOnlineMode = db.isOnlineMode();
      
      // if the engine is running in online mode, we don't update the dynamic license settings
      // else, when the mode is offline
      if(!isOnlineMode) {
        // when no valid PAYG license is loaded and PAYG license is enabled
        if(isPAYGLicenseEnabled && !isPAYGLicenseValid(security)) {
          // then, disable the dynamic PAYG license
          db.disablePAYGLicense();
          // For example, an expired PAYG license with the flag on lands here and the flag is
          // switched off.
          msgLogger_.inform(409067, new Object[0]);
        }
        // when a valid PAYG license is loaded and PAYG license is disabled
        else if(!isPAYGLicenseEnabled && isPAYGLicenseValid(security)) {
          // then, update dedicated license dynamic settings and enable the dynamic license
          msgLogger_.inform(409070, new Object[0]);
          // Settings are written before the flag is set, so the limits are in place by the time
          // enablePAYGLicense runs.
          updateDynamicEngineLicenseSettings(db);
          db.enablePAYGLicense();
          msgLogger_.inform(409071, new Object[0]);
        }
        // when PAYG license is loaded and PAYG license is enabled and forced is true
        else if(isPAYGLicenseEnabled && isPAYGLicenseValid(security) && forced) {
          // then, update the dynamic license settings
          msgLogger_.inform(409072, new Object[0]);
          // Only reached with forced true, which means startup. Listener reloads skip this, so
          // unchanged valid licenses do not rewrite their settings.
          updateDynamicEngineLicenseSettings(db);
        }
      }
    }
  }
  
  /**
   * Produces no output once verboseLicenseLogging_ is off. Code 0 logs the file as loaded. Any
   * other code logs a warning with the file name and code, and the eight codes in the switch add a
   * follow-up hint; other non-zero codes get no hint.
   */
  public void	onLicenseFileProcessed( String fileName, int errorCode )
  {
    if( !verboseLicenseLogging_ )
      return;
    
    // No error: log the file as loaded.
    if (errorCode == 0)
    {
      msgLogger_.inform( 401963, new Object[]{ fileName } );
    }
    else {
      // Errors are logged with the file name and error code.
      msgLogger_.warn(401962, new Object[] { fileName, errorCode } );

      // Based on the error code, add a special message to help the user resolve
      // common issues.
      switch( errorCode )
      {
      // Each case adds one specific follow-up message after the general warning logged above.
      case -500:
        msgLogger_.warn(401964, new Object[0]);
        break;
      case -501:
        msgLogger_.warn(401965, new Object[0]);
        break;
      case -502:
        msgLogger_.warn(401966, new Object[0]);
        break;
      case -503:
        msgLogger_.warn(401967, new Object[0]);
        break;
      case -504:
        msgLogger_.warn(401968, new Object[0]);
        break;
      case -506:
        msgLogger_.warn(401969, new Object[0]);
        break;
      case -1:
        msgLogger_.warn(401970, new Object[0]);
        break;
      case -2:
        msgLogger_.warn(401971, new Object[0]);
        break;
      }
    }
  }

  public void	onNoLicenseFilesProcessed()
  {
    // Logged whether or not verbose logging is on. It uses the same message as error code -1 in
    // onLicenseFileProcessed.
    msgLogger_.inform( 401970, new Object[0] );
  }

  /**
   * Runs after each license reload. It logs the engine limit when verbose logging is on and the
   * limit is positive, or whenever the limit is zero. It then turns verbose logging off once a
   * license is loaded and publishes the new state to the database.
   */
  public void onLicenseStatusReloaded()
  {
    // Print the number of authorized FME engines.
    int maximumEngines = security_.getMaximumEngines();
    // Example: first load with a limit of 4 logs 4, and verbose logging then turns off. A later
    // reload with 4 logs nothing, while a reload with 0 always logs. A negative limit is never
    // logged here.
    if (verboseLicenseLogging_ && maximumEngines > 0) {
        msgLogger_.inform( 401972, new Object[]{ maximumEngines});
    }
    else if (maximumEngines == 0) {
        msgLogger_.inform(401972, new Object[]{ maximumEngines});
    }
    
    // Setup to only report the type of license loaded. Any other license log
    // messages will not be printed.
    verboseLicenseLogging_ = !security_.isLicensed();
    
    // Set the client session properties.
    try {
      // The session properties and the PAYG reconciliation run as two separate transactions. If
      // the first throws, the second is skipped and the error is logged rather than thrown.
      execute((TransactionWithoutReturn) () -> {
        setClientSessionProperties(db_);
      });
      
      // go through the transaction to update the dynamic PAYG license
      execute((TransactionWithoutReturn) () -> {
        // forced is false, so a valid license whose PAYG flag is already on keeps its stored
        // settings.
        reloadDynamicLicense(db_, security_, false);
      });
    }
    catch (FMEServerException ex) {
      msgLogger_.error( ex.getLocalizedMessage() );
      msgLogger_.logStackTrace( ex );
    }
  }

  /**
   * Log the parameter values read from the properties file. */
  private void logInitParamValues() {
    // Writes the port-pool definition and the pending-connect limit between fixed header lines in
    // the log.
    msgLogger_.inform (0, new Object[0]);
    msgLogger_.inform (401903, new Object[0]);
    msgLogger_.inform (0, new Object[0]);
    msgLogger_.inform(2,
                      new Object[] {"FME_SERVER_PORT_POOL                  ", portPoolDefinition_});
    msgLogger_.inform(2,
                      new Object[] {"MAX_PENDING_CONNECT_REQUESTS          ", maxPendingConnectRequests_});
		
    msgLogger_.inform (0, new Object[0]);
    msgLogger_.inform (401811, new Object[0]);
    msgLogger_.inform (0, new Object[0]);
  }

  //**************************************************************************
  //	Public Methods - IFMETransformationManager
  //**************************************************************************
  @Override
  public JobRequest submitTranslationRequest(final String engineRequest,
      final String description, 
      final String keyword,
      final String repositoryName,
      final String tag, final int priority, 
      final long ttl, final long ttc,
      final boolean rtc, 
      final int requesterResultPort,
      final String requesterHost, 
      final Map<String, String> notificationMsg,
      final UUID userID,
      final String userName,
      final IFMETransformationRequest.ResultMode resultMode,
      final String workspaceName,
      final String sourceType, 
      final String sourceID,
      final int numRetries) throws FMEServerException {
    
    // A null or empty tag means the routing rules choose the queue for this repository and
    // workspace. That lookup runs in its own transaction before the job is built.
    final String tag2;
    if (tag == null || tag.equals("")) {
      tag2 = (String) execute((Transaction) () -> {
        return ruleEvaluator_.getJobRoutingRuleQueue(db_, repositoryName, workspaceName);
      });
    } else {
      tag2 = tag;
    }

    // The engine manager sees the tag resolved by the rules. The job itself stores the tag
    // returned by validateTag.
    engineManager_.onJobSubmittedWithContext(tag2);
    String requestTag = jobRouter_.validateTag(tag2);
    // The job starts as SUBMITTED. Values not known at submission are passed as null or 0L.
    JobRequest job = new JobRequest(null,
        null,
        null,
        FMEServerJobStatus.SUBMITTED, 
        description,
        keyword, 
        engineRequest, 
        priority, 
        ttl, ttc,
        rtc, 
        requestTag,
        notificationMsg,
        null,
        requesterResultPort,
        requesterHost, 
        null,
        null,
        userID, 
        userName,
        resultMode, 
        null,
        null,
        repositoryName, 
        workspaceName, 
        sourceType, 
        sourceID, 
        null,
        0L,
        0L,
        0L,
        0L,
        0L,
        0L
        );
    // The retry count is not a constructor argument, so it is set afterwards and before queueing.
    job.setNumRetries(numRetries);

    // The private overload does the actual queueing and logging.
    return submitTranslationRequest(job);
  }

  @Override
  public JobRequest submitTranslationRequest(TranslationRequest translationRequest) throws FMEServerException {
    // Unpacks the request field by field into the long overload, so both entry points share tag
    // resolution and validation.
    return submitTranslationRequest(translationRequest.engineRequest,
        translationRequest.description,
        translationRequest.keyword,
        translationRequest.repositoryName,
        translationRequest.requestTag,
        translationRequest.priority,
        translationRequest.ttl,
        translationRequest.ttc,
        translationRequest.rtc,
        translationRequest.requesterResultPort,
        translationRequest.requesterHost,
        translationRequest.notificationMsg,
        translationRequest.userID,
        translationRequest.userName,
        translationRequest.mode,
        translationRequest.workspaceName,
        translationRequest.sourceType,
        translationRequest.sourceID,
        translationRequest.numRetries
        );
  }

  /**
   * Hands the job to the queue. The queue returns -1 or -2 to signal failure, and each has its own
   * exception message. Any other value is the new job ID. The returned job is the same object that
   * was passed in.
   */
  private JobRequest submitTranslationRequest(JobRequest job) throws FMEServerException
  {
    // Submit the job to a queue
    long jobID = getJobQueue().submitJob(job);
    if (jobID == -1)
      throw new FMEServerException( resBundle_.getMessage (401897, new Object[0]));
    else if (jobID == -2)
      throw new FMEServerException( resBundle_.getMessage (401947, new Object[0]));

    // Log job ID to engine logs.
    LogCallback logger
    	= FMEEngineInstance.createLogCallback(job, msgLogger_, automationsLogger_);
    // The log callback is built from the job, so the ID is written to that job's log as well as
    // through msgLogger_.
    logger.inform (404610, new Object [] { jobID });
    
    // If the priority is neither -1 nor 100, log a warning
    int priority = job.getPriority();
    // A priority other than -1 or 100 only adds a warning. For example, priority 50 is logged as a
    // warning, but the job has already been queued above.
    if(priority != -1 
    	&& priority != 100) {
    	logger.warn(404636, new Object[] { jobID });
    }
    
    return job;
  }
  
  private IJobQueue getJobQueue() throws FMEServerException {
      // Retries the router each time the cache is still null, and throws once the router also has
      // no queue.
      if (jobQueue_ == null) {
          jobQueue_ = jobRouter_.getJobQueue();
          if (jobQueue_ ==  null) {
              msgLogger_.error(401928, new Object[0]);
              throw new FMEServerException( resBundle_.getMessage (401928, new Object[0]));
          }
      }
      
      return jobQueue_;
  }
  
  
  @Override
  public JobRequest getJobResultString(final long jobID) throws FMEServerException {
    // Reads only the archived-jobs table, so a job that is still queued or running yields null.
    return (JobRequest) execute((Transaction)()->{
          try (ResultSet results = db_.getArchivedJob(jobID)) {
              if (results.next()) {
                  return new JobRequest(results, db_.getUuid(results, "useraccount_id"));
              }
              else
                  return null;
          }
     });
  }
  
  /**
   * Prunes disconnected instances first, then returns the first instance whose isRunning reports
   * this job ID. Map iteration order decides which one is returned if several match.
   */
  private Optional<FMEEngineInstance> getEngineInstanceForJob(long jobID) {
    removeDisconnectedFMEInstances();
    return fmeInstancesByThreadName_.values().stream()
      .filter(it -> it.isRunning(jobID))
      .findFirst();
  }

  /**
  * Abort a job.
  *
  * @param jobID - job ID
  * @param reason - message indicating the reason the job is aborted.
  *
  * @exception FMEServerException - Throws in case of datastore error.
  * @exception FMEServerAuthorizationException - if the user is not
  *            authorized to perform this action.
  */
  @Override
  public void abortJob(long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException {
    // A null user skips ownership checks, so any job may be aborted.
    abortJobHelper(null, null, jobID, reason);
  }
     
  @Override
  public void abortJobByUser(UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException {
    // Ownership is checked against the user ID stored on the job. userName appears only in the
    // authorization error message.
    abortJobHelper(userID, userName, jobID, reason);
  }
  
  /**
   * Stops a job on a local engine in three steps: mark the job aborted with the reason, interrupt
   * the engine's thread found by its Engine-<host>-<name> name, then restart the engine process.
   */
  private void cancelCurrentJob(FMEEngineInstance engineInstance, String reason) throws FMEServerException {
    // Mark the current job as aborted
    engineInstance.setJobAborted(reason);
    
    // Interrupt the running engine thread
    String engineThreadName = getEngineThreadName(engineInstance);
    interruptExistingThreads(engineThreadName, engineInstance.getEngineName());
    
    // Restart the engine process
    engineInstance.restartProcess();

  }
  
  /**
   * Unlike java.util.function.Consumer, accept may throw FMEServerException. sendToSiblingCore
   * catches that exception and logs it.
   */
  @FunctionalInterface
  private interface Consumer<T> {
    void accept(T t) throws FMEServerException;
  }
  
  /**
   * Helper function to dispatch session to another FMEServer
   */
  private void sendToSiblingCore(String host, Consumer<IFMETransformationManager> consumer)
  {
    // The work runs on executor_, so the caller returns at once and a failure on the remote node
    // only reaches the log.
    executor_.submit(() -> {
      // The session is closed by try-with-resources after the single call, whether or not it
      // succeeds.
      try(IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, host)) {
        consumer.accept(session.getTransformationManager());
      }
      catch(FMEServerException ex)
      {
        msgLogger_.error(ex.getLocalizedMessage());
      }
    });
  }
 
  private JobRequest getRunningJobInfo(long jobID)
      throws FMEServerException {
    // Returns the job only when its queued row is PULLED and its engine-manager host is another
    // node. A job pulled by this node, a job in any other status, or a missing row gives null.
    return (JobRequest) execute((Transaction) () -> {
      try (ResultSet rs = db_.getQueuedJob(jobID)) {
        if (rs.next()) {

          JobRequest job = new JobRequest(rs, db_.getUuid(rs, "useraccount_id"));

          FMEServerJobStatus jobStatus = job.getJobStatus();

          if (jobStatus != FMEServerJobStatus.PULLED
              || nodeName_.equals(job.getEngineMgrHost()))
            return null;
          else
            return job;

        }
        return null;
      }
    });
  }
    
  
  private void abortJobHelper(UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException {      
    // A null category lets the job be aborted whether it is running or queued.
    abortJobHelper(userID, userName, jobID, reason, null);
  }

  /**
   * Looks first for a local engine running the job, then for a job pulled by another node. If
   * either is found, the job is aborted as running only when the category is null or RUNNING.
   * Otherwise the job is treated as queued when the category is null or QUEUED. So a running job
   * with category QUEUED, or a queued job with category RUNNING, is left untouched.
   */
  private void abortJobHelper(UUID userID, String userName, long jobID, String reason, String jobCategory) throws FMEServerException, FMEServerAuthorizationException {
    
    // Check for running job first on the current host
    Optional<FMEEngineInstance> engineInstance = getEngineInstanceForJob(jobID);
    
    JobRequest jobRequest = null;
    
    // The database lookup for a remote running job happens only when no local engine has the job.
    if (!engineInstance.isPresent()) {
      // If not, try for running job on a different host
      jobRequest = getRunningJobInfo(jobID);
    }
    if(engineInstance.isPresent() || jobRequest != null) {
      if (jobCategory == null || jobCategory.equals("RUNNING")) {
        if (engineInstance.isPresent()) {
          // A local engine wins, even if the database also shows the job as pulled elsewhere.
          abortRunningJobSameHost(engineInstance.get(), userID, userName, jobID, reason);
        }
        else {
          abortRunningJobDifferentHost(jobRequest, userID, userName, jobID, reason);
        }
      }
    }
    else if (jobCategory == null || jobCategory.equals("QUEUED")) {
      abortQueuedJob(userID, userName, jobID, reason);
    }
  }
  
  /**
   * Aborts a job on a local engine after checking ownership. A child job recorded under the job's
   * context is aborted first through the full helper, with the same user. If the engine has no
   * current job, nothing happens. Any FMEServerException is logged with engine details and
   * rethrown.
   */
  private void abortRunningJobSameHost(FMEEngineInstance engineInstance, UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException { 
    try {
      JobRequest job = engineInstance.getCurrentJob();
      if (job != null) {
        LogCallback logger = FMEEngineInstance.createLogCallback(job, msgLogger_, automationsLogger_);
        if((userID == null) || userID.equals(job.getUserID())) {
          
          // -1 means no child job is recorded for the context, so only the parent engine is
          // cancelled.
          long childJobId = engineManager_.getChildJobId(job.getContextID());
          if (childJobId != -1)
            abortJobHelper(userID, userName, childJobId, resBundle_.getMessage(404614, new Object[0]));
          
          cancelCurrentJob(engineInstance, reason);
          
          logger.error( 402668, new Object[] { jobID } );
        }
        else {
          // The authorization exception is not an FMEServerException, so it passes the catch below
          // without the engine warning.
          throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[] { userName }));
        }            
      }
    }
    catch (FMEServerException e) {
      msgLogger_.warn(401930, new Object[] { engineInstance.getEngineName(), engineInstance.getEngineHost(), jobID } );
      throw e;
    }
  }

  /**
   * Ownership is checked against the database row. The sibling node is then asked through
   * abortJob, which carries no user, so the remote side does not check ownership again.
   */
  private void abortRunningJobDifferentHost(JobRequest jobRequest, UUID userID, String userName, long jobID, String reason) throws FMEServerAuthorizationException {
    if (userID == null || userID.equals(jobRequest.getUserID())) {


      // Abort running job on another Core
      String engineHost = jobRequest.getEngineMgrHost();

      // Sent to the host recorded as the job's engine manager. The remote outcome is not awaited.
      sendToSiblingCore(engineHost, (jobs) -> jobs.abortJob(jobID, reason));
    }
    else
      throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[] { userName }));

  }
  
  /*helper methods started */
  private void abortQueuedJob(UUID userID, String userName, long jobID, String reason) throws FMEServerException, FMEServerAuthorizationException {
    // The transaction returns false only when the row exists and belongs to another user, and that
    // false becomes an authorization exception after the transaction ends. A missing job returns
    // true, so it is silently ignored.
    boolean authorized = (Boolean) execute((Transaction) () -> {
      
      try (ResultSet rs = db_.getQueuedJob(jobID)) {
        if (rs.next()) {
          JobRequest job = new JobRequest(rs, db_.getUuid(rs, "useraccount_id"));
          if((userID == null) || userID.equals(job.getUserID())) {  
            // Abort queued job, must set jobStatus to ABORTED explicity
            IJobQueue jobQueue = jobRouter_.getJobQueue();
            if (jobQueue != null) {
              // A failed removal only warns. The job is still marked ABORTED with a result and
              // finish date, and then handed to cancelJob.
              if (!jobQueue.removeJob(job)) {
                msgLogger_.warn(404628, new Object[] { job.getJobID() } );
              }
             // The result string is a fixed code prefix followed by the localized abort message
             // carrying the caller's reason.
             String result = "231047:"
                  + resBundle_.getMessage(404613, new Object[] { reason } );
              job.setJobStatus(FMEServerJobStatus.ABORTED);
              job.setResult(result);
              job.setDateFinished(new Date());

              jobQueue.cancelJob(job);
            }
            
            // Logged at error level whether or not a queue was available.
            msgLogger_.error( 402667, new Object[] { jobID } );
            
            // Job found and processed
            return true;
          }
          else {
            // User not allowed to operate on this job
            return false;
          }
        }
        // Job not found
        return true;
      }
    });
    
    if (!authorized)
      throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, new Object[] { userName }));
    
  }
  
  /// Update the result client host and port of a job.
  @Override
  public void updateResultClient(long jobId, String host, int port) throws FMEServerException {
  
      // Changes where the job's result is sent, in one transaction keyed by job ID.
      execute((Transaction)() -> {
          db_.updateResultClientById(jobId, host, port);
          return null;
      });
  }
  
  /**
    * Abort all running translation jobs.
    * 
    * @exception FMEServerException Thrown if an error occurs aborting a job.
    */
  @Override
  public boolean abortAllRunningJobs() throws FMEServerException {
    // A null user aborts running jobs for every user.
    return abortAllRunningJobs(null);
  }
  
  @Override
  public boolean abortAllRunningJobsByUser(UUID userID) throws FMEServerException {
    return abortAllRunningJobs(userID);
  }
  
  /**
   * Cancels each local engine that has a current job, or only jobs owned by userID when it is
   * given. The reason passed is empty. The first failure is logged and rethrown, and engines not
   * yet visited are left running. Jobs on other nodes are not touched.
   */
  private boolean abortAllRunningJobs(UUID userID) throws FMEServerException {    
    removeDisconnectedFMEInstances();
    
    for (FMEEngineInstance engineInstance : fmeInstancesByThreadName_.values()) {
      JobRequest job = engineInstance.getCurrentJob();
      
      if(job == null) {
        continue;
      }
      
      if((userID != null) && !userID.equals(job.getUserID())) {
        // Skip
        continue;
      }
        
      long jobID = job.getJobID();
      
      // Rechecks that the engine is still running this job before cancelling it, because its
      // current job was read a moment earlier.
      if (engineInstance.isRunning(jobID)) {
        try {
          cancelCurrentJob(engineInstance, "");
        }
        catch (FMEServerException e) {
          msgLogger_.warn(401930, new Object[] { engineInstance.getEngineName(), engineInstance.getEngineHost(), jobID } );
          throw e;
        }
      } 
    }
    
    return true;
  }
    
  @Override
  public boolean abortAllQueuedJobs () throws FMEServerException
  {
    // A null user cancels queued jobs of every user, across every tag the router currently knows.
    jobRouter_.getJobQueue().cancelAllJobs(null, jobRouter_.getAllTags());
    return true;
  }
  
  @Override
  public boolean abortAllQueuedJobsByUser(UUID userID) throws FMEServerException
  {
    // Limits the cancellation to jobs owned by userID, again across all known tags.
    jobRouter_.getJobQueue().cancelAllJobs(userID, jobRouter_.getAllTags());
      return true;
  }
  
  @Override
  public IFMEJob getJob (final long jobID) throws FMEServerException {
      return (IFMEJob) execute((Transaction)() -> {
          // Lookup and conversion share one transaction. An unknown ID yields null, because
          // getJobHelper returns null for a null request.
          return getJobHelper(getJobRequestHelper(jobID));
      });
  }
  
  
  /// Look up a job among the queued jobs first, then among the archived jobs.
  private JobRequest getJobRequestHelper (long jobID) throws SQLException {
      // The queued table is checked first, so a job in both tables is returned as queued. Only if
      // it is absent there is the archive read.
      try (ResultSet results = db_.getQueuedJob(jobID)) {
          if (results.next()) {
              return new JobRequest(results, db_.getUuid(results, "useraccount_id"));
          }
      }
      
      try (ResultSet results = db_.getArchivedJob(jobID)) {
          if (results.next()) {
              return new JobRequest(results, db_.getUuid(results, "useraccount_id"));
          }
          else
              return null;
      }          
  }
  

  @Override
  public JobRequest getJobRequest (final long jobID) throws FMEServerException
  {
      // Same lookup as getJob, but it returns the internal request rather than the API job.
      return (JobRequest) execute((Transaction)() -> {
    	  return getJobRequestHelper(jobID);
      });
  }
  
  
  @Override
  public FMEServerDBAccess.JobDetails getJobDetails(final long jobID) throws FMEServerException {
      // The database call decides what an unknown ID returns.
      return (FMEServerDBAccess.JobDetails) execute((Transaction)() -> {
          return db_.getJobDetailsByJobID(jobID);
      });
  }
  
  
  
  /**
   * Authorization errors are swallowed for each ID so the loop continues, though with a null user
   * none can arise. Any other exception stops the loop and propagates. The method returns true
   * whenever it returns normally.
   */
  @Override
  public boolean abortJobs (long[] jobIDs, String jobCategory)
      throws FMEServerException {
    for (long jobID : jobIDs) {
      try {
        abortJobHelper(null, null, jobID, "", jobCategory);
      }
      catch (FMEServerAuthorizationException ex) {}
    }
    return true;
  }
  
  @Override
  public boolean abortJobsByUser(UUID userID, String userName, long[] jobIDs, String jobCategory) throws FMEServerException {
    // IDs the user does not own are skipped without notice, and the result is still true.
    for (long jobID : jobIDs) {
      try {
        abortJobHelper(userID, userName, jobID, "", jobCategory);
      }
      catch (FMEServerAuthorizationException ex) {}
    }
    return true;
  }
  
  
  @Override
  public boolean abortJobsByRange(long idMin, long idMax, String jobCategory) throws FMEServerException {
    // A reversed range is rejected before any abort runs. Equal bounds are allowed.
    if(idMin > idMax) {
        throw new FMEServerException( resBundle_.getMessage(402660, new Object[0]));
    }
    // Bounds are inclusive, so 5 to 7 tries 5, 6 and 7. IDs that exist nowhere reach
    // abortQueuedJob, which ignores them, unless the category is RUNNING, in which case nothing is
    // done for them.
    for (long jobID = idMin; jobID <= idMax; jobID++) { //end inclusive
          try {
              abortJobHelper(null, null, jobID, "", jobCategory);
          }
          catch (FMEServerAuthorizationException ex) {}
      }
    
    return true;
  }

  
  @Override
  public boolean deleteCompletedJobs (long[] jobIDs) throws FMEServerException
  {
      // All deletions run in one transaction, so a failure on one ID throws out of the whole
      // batch.
      return (Boolean) execute((Transaction)() -> {
        for( long jobID : jobIDs){
          db_.deleteCompletedJobsByID( jobID );
        }
        return true;
      });
  }
  
  
  @Override
  public boolean deleteCompletedJobsByDate (final long maxAgeSeconds) throws FMEServerException
  {
    return (Boolean) execute((Transaction) () -> {
      Date currentDateTime = new Date();
      // The cut-off is now minus the age. For example, maxAgeSeconds 3600 deletes jobs finished
      // more than an hour ago.
      long dateFinishedMillis = currentDateTime.getTime() - maxAgeSeconds*1000;
      Date dateFinished = new Date(dateFinishedMillis);
      db_.deleteCompletedJobsByDate(dateFinished);
      return true;
    });
  }
  
  
  @Override
  public boolean deleteCompletedJobsByUser (String userName) throws FMEServerException
  {
      return (Boolean) execute((Transaction) () ->{
        // Matches jobs by user name rather than by user ID.
        db_.deleteCompletedJobsByUser(userName);
        return true;
      });
  }
  
  
  @Override
  public boolean deleteCompletedJobsByRange(long idMin, long idMax) throws FMEServerException {
    // Same inclusive range rule as abortJobsByRange. Here every ID is deleted within one
    // transaction.
    if (idMin > idMax) {
        throw new FMEServerException( resBundle_.getMessage(402660, new Object[0]));
    }
    return (Boolean) execute((Transaction) () -> {
        for (long jobID = idMin; jobID <= idMax; jobID++) { //end inclusive
        	db_.deleteCompletedJobsByID(jobID);
        }
        return true;
    });
  }

  @Override
  public boolean deleteAllCompletedJobs() throws FMEServerException {
      return (Boolean) execute((Transaction) () ->{
          // Removes every completed job regardless of user or age.
          db_.deleteAllCompletedJobs();
          return true;
      });
  }

  @Override
  public List<IFMEEngine> getRunningFMEEngines() {

    // Builds a snapshot of API objects from the live instances after pruning. The live instances
    // themselves are not handed out.
    removeDisconnectedFMEInstances();

    List<IFMEEngine> fmeEngines = new ArrayList<>();

    for (FMEEngineInstance fmeInstance : fmeInstancesByThreadName_.values()) {
      JobRequest currentJob = fmeInstance.getCurrentJob();
      // -1 stands for an idle engine with no current job.
      long currentJobID = (currentJob == null) ? -1 : currentJob.getJobID();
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
      
      // Every entry carries this node's name alongside the engine's own host.
      fmeEngines.add(new FMEEngine(currentJobID, nodeName_, fmeHostName, 
          fmeInstanceName, fmePlatform, fmeBuildNumber, 
          transactionPort, resultSuccessCount, resultFailureCount,
          maxTransactionResultSuccess, maxTransactionResultFailure,
          engineType, assignedQueues, assignedStreams, registrationProps));
    }

    return fmeEngines;
  }
  
  /**
   * Returns the map's live values view, not a copy, so later pruning or registrations show up in
   * it.
   */
  public Collection<FMEEngineInstance> getRunningFMEEngineInstances() {
	  
	    removeDisconnectedFMEInstances();
	  
	    return fmeInstancesByThreadName_.values();
  }

  @Override
  public long getNumRunningFMEEngines() {
    // The sum of the four buckets. An instance that is neither standard nor dynamic is not
    // counted.
    FMEEngineCount engineCount = removeDisconnectedFMEInstances();
    return engineCount.getNumStandardParent() + engineCount.getNumStandardChild() + 
        engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild();
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<IFMEJob> getJobs(final Map<String, String> jobFilter,
      final long startIndex,
      final long numResults,
      final boolean excludePubParams,
      final String sortField) throws FMEServerException {

    // Paging, filtering and sorting are done by the database query. Conversion shares the same
    // transaction and result set.
    return (List<IFMEJob>) execute((Transaction) ()->{
       try(ResultSet results = db_.getJobs(jobFilter, startIndex, numResults, sortField))
       {
         return getJobsHelper(results, excludePubParams);
       }
    });
  }

  @Override
  public long getNumJobs(Map<String, String> jobFilter)
      throws FMEServerException {
    return (Long) execute((Transaction) () -> {
      try (ResultSet rs = db_.getNumJobs(jobFilter)) {
        // A count query that returns no row is reported as an error rather than as zero.
        if (rs.next())
          return rs.getLong(1);
        else
          throw new FMEServerException( resBundle_.getMessage(402651, new Object[0]));
      }
    });
  }
  
  /**
   * One names cache is shared across all rows, so each automation or stream name is looked up at
   * most once per listing.
   */
  private List<IFMEJob> getJobsHelper(ResultSet results, boolean excludePubParams) throws SQLException, FMEServerException {
    Map<String, String> namesCache = new HashMap<String, String>();
    List<IFMEJob> jobs = new ArrayList<IFMEJob>();
    
    while (results.next()) {
      // The user ID comes from the useraccount_id column, read separately from the other
      // JobRequest fields.
      jobs.add(getJobHelper(new JobRequest(results, db_.getUuid(results, "useraccount_id")), excludePubParams, namesCache));
    }
    return jobs;
  }
  
  private IFMEJob getJobHelper(JobRequest jobRequest) throws SQLException, FMEServerException {
    // A single job is converted without a cache and with published parameters included.
    return getJobHelper(jobRequest, false, null);
  }

  /**
   * Converts a stored request into the API job. translationSuccess is false only for JOB_FAILURE,
   * and checkInSuccess is false only for FME_FAILURE. The request text in the result is blanked
   * when excludePubParams is set. A null request returns null.
   */
  private IFMEJob getJobHelper(JobRequest jobRequest, boolean excludePubParams, Map<String, String> namesCache) throws SQLException, FMEServerException {
    if (jobRequest == null) {
      return null;
    }
    
    // Populate the fields of the JobXForm and JobXFormResult objects.
    IFMETransformationRequest xFormRequest = new FMETransformationRequest(jobRequest.getRequest(),
        jobRequest.getKeyword(),
        jobRequest.getJobID(),
        jobRequest.getDescription(),
        jobRequest.getPriority(),
        jobRequest.getRequesterHost(),
        jobRequest.getRequesterResultPort(),
        jobRequest.getTag(),
        jobRequest.getRTC(),
        jobRequest.getTTL(),
        jobRequest.getTTC(),
        jobRequest.getNMDirectives(),
        excludePubParams);
    
    // ITransformationResult parameters
    IFMETransformationResult xFormResult = new FMETransformationResult(jobRequest.getJobID(), //jobID
        jobRequest.getJobStatus(), //jobStatus
        jobRequest.getResult(), //resultString
        (jobRequest.getJobStatus() != FMEServerJobStatus.JOB_FAILURE), //translationSuccess
        "", //errorText
        (jobRequest.getJobStatus() != FMEServerJobStatus.FME_FAILURE), //checkInSuccess
        jobRequest.getDateQueued(), //dateQueued
        jobRequest.getDateStarted(), //dateStarted
        jobRequest.getDateFinished(), //dateFinished
        jobRequest.getRequesterResultPort(), //requesterResultPort
        jobRequest.getRequesterHost(), //requesterHost
        (excludePubParams ? "" : jobRequest.getRequest()), //request
        jobRequest.getKeyword(), //keyword
        jobRequest.getPriority(), //priority
        jobRequest.getDescription() //description
        );
    
    // The source ID is replaced by a resolved ID and name pair before the API job is built.
    String sourceType = jobRequest.getSourceType();
    String sourceID = jobRequest.getSourceID();
    
    String[] sourceIdAndName = getSourceIdAndName(sourceType, sourceID, namesCache);
    
    // The job's source fields come from the pair: index 0 is the ID and index 1 is the name.
    IFMEJob job = new FMEJob(jobRequest.getJobID(),
        jobRequest.getDateFinished(),
        jobRequest.getDateFinished(),
        jobRequest.getDateQueued(),
        jobRequest.getDateStarted(),
        jobRequest.getDateQueued(),
        null,
        jobRequest.getDescription(),
        jobRequest.getEngineName(),
        jobRequest.getEngineHost(), 			
        jobRequest.getJobStatus(),
        xFormRequest, 					// translationRequest
        xFormResult,					// translationResult
        jobRequest.getUserName(),
        jobRequest.getEngineMgrHost(),
        jobRequest.getRepositoryName(),
        jobRequest.getWorkspaceName(),
        sourceType,
        sourceIdAndName[0], //sourceID
        sourceIdAndName[1], //sourceName
        jobRequest.getElapsedTime(),
        jobRequest.getCpuTime(),
        jobRequest.getPeakMemUsage(),
        jobRequest.getNumLines(),
        jobRequest.getNumWarnings(),
        jobRequest.getNumErrors() );
    
    return job;
  }

  /**
   * For AUTOMATIONS and STREAMS, the stored source ID is a UUID, and a name is looked up for it.
   * For any other type the ID is blanked and the stored value is shown as the name. For example,
   * another type with source abc gives {"", "abc"}.
   */
  private String[] getSourceIdAndName(String sourceType, String sourceId, Map<String, String> namesCache) throws SQLException {
    String id;
    String name;
    
    if (!sourceType.equals("AUTOMATIONS") && !sourceType.equals("STREAMS")) {
      id = "";
      name = sourceId;
    }
    else {
      id = sourceId;
      name = lookupSourceName(sourceType, sourceId, namesCache);
    }
    
    return new String[] { id, name };
  }

  /**
   * Pause or resume incoming and outgoing jobs.
   * @param pause is true for pause and false for resume to un-pause
   */      
  @Override
  public void pause(boolean pause) throws FMEServerException 
  {
    // Pausing stops both intake and dispatch. Resuming reopens both.
    jobRouter_.getJobQueue().pauseIncomingJobs(pause );
    jobRouter_.getJobQueue().pauseOutgoingJobs(pause );
  }

  @Override
  public boolean getIsPaused() throws FMEServerException 
  {
    // Reports paused only when both directions are paused. A queue paused in one direction only
    // counts as not paused.
    return (jobRouter_.getJobQueue().isIncomingJobsPaused()&& jobRouter_.getJobQueue().isOutgoingJobsPaused());
  }

  //**************************************************************************
  //	Public Methods - Miscellaneous
  //**************************************************************************
  /**
   * Get the FME Server job router implementation
   *
   * @return {@code FMEServerJobRouter} implementation of {@code JobRouter}.
   */
  @Override
  public FMEServerJobRouter getJobRouter() {
    // Null if router construction failed in init.
    return jobRouter_;
  }


  //**************************************************************************
  //	Public Methods to manage engine connections 
  //**************************************************************************
  /**
   * Remove any running FME instances that have been disconnected.
   *
   * @return counts of the running instances by engine type after discarding dead instances.
   */

  private static synchronized FMEEngineCount removeDisconnectedFMEInstances() {
    // Static and synchronized, so pruning and counting are serialized across all managers. Each
    // live engine lands in exactly one bucket when it is standard or dynamic, and in none
    // otherwise.
    int numStandardParent = 0;
    int numStandardChild = 0;
    int numDynamicParent = 0;
    int numDynamicChild = 0;
    
    Iterator<FMEEngineInstance> iterator = fmeInstancesByThreadName_.values().iterator();
    while (iterator.hasNext()) {
      FMEEngineInstance engine = iterator.next();
      // Disconnected instances are removed through the iterator, so later lookups and counts no
      // longer see them.
      if (engine.isDisconnected()) {
        iterator.remove();
      } else {
        if (engine.isStandardEngine()) {
          if (engine.isChildEngine())
            numStandardChild++;
          else
            numStandardParent++;
        } else if (engine.isDynamicEngine()) {
          if (engine.isChildEngine())
            numDynamicChild++;
          else
            numDynamicParent++;
        }
      }
    }
    
    return new FMEEngineCount(numStandardParent, numStandardChild, numDynamicParent, numDynamicChild);
  }
  
  public static synchronized FMEEngineCount getFMEEngineCount() {
    // Same class lock as the pruning method, which is re-entrant, so callers always get counts
    // taken after pruning.
    return removeDisconnectedFMEInstances();
  }
  
  private String getEngineThreadName(FMEEngineInstance fmeEngine) {
    
    String threadName;
    
    try {
      // This name is used as the map key, as the thread name, and for finding threads to
      // interrupt, so all three must stay in agreement.
      threadName = "Engine-" + fmeEngine.getEngineHost() + "-" + fmeEngine.getEngineName();
    }
    catch (StringIndexOutOfBoundsException e)
    {
      // If building the name throws, every such engine shares the bare prefix, and the map and
      // thread lookups treat them as one.
      threadName = "Engine-";
    }
        
    return threadName;
  }
  
  /**
   * Checks a standard parent engine against the license limit, which is shared with other nodes
   * through the database. On every path that rejects, it reports a reason string to the engine. On
   * acceptance it records the count for this node including the new engine.
   */
  private boolean canRegisterStandardEngine(final FMEEngineInstance instance, final long machineKey)
  {
    if (security_.hasUnlimitedEngines())
      return true;
    
    int maximumStandardEngines = security_.getMaximumEngines();
    // A license allowing zero engines rejects at once, without counting.
    if (maximumStandardEngines == 0)
    {
      instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
      msgLogger_.error(401979, new Object[0]);
      return false;
    }

    FMEEngineCount engineCount = getFMEEngineCount();
    int localStandardEngineCount = engineCount.getNumStandardParent();
    // The local dynamic count is passed through unchanged, so updating the standard count does not
    // overwrite the stored dynamic value.
    int localDynamicEngineCount = engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild();
    int remoteStandardEngineCount;
    
    try {
      // The remote count comes from the database for nodes other than this one. If it cannot be
      // read, registration is refused.
      remoteStandardEngineCount = getNumStandardParentRemoteEngine(nodeName_);
    } catch (FMEServerException e) {
      msgLogger_.error(401990, new Object[0]);
      msgLogger_.logStackTrace(e);
      instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
      msgLogger_.error(401979, new Object[0]);
      return false;
    }
    
    // Example: a limit of 4 with 2 local and 2 remote gives 4 >= 4, so the engine is rejected.
    // With 1 local and 2 remote it is accepted.
    if (localStandardEngineCount + remoteStandardEngineCount >= maximumStandardEngines)
    {
      instance.reportRegistrationFailure(machineKey, "max-engines-exceeded");
      msgLogger_.error(401959, new Object[] { maximumStandardEngines });
      try {
        // A rejection still refreshes the stored counts with the current local numbers.
        updateNumEngines(nodeName_, localStandardEngineCount, localDynamicEngineCount);
      } catch (FMEServerException e) {
        msgLogger_.error(401991, new Object[0]);
        msgLogger_.logStackTrace(e);
        instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
        msgLogger_.error(401979, new Object[0]);
      }
      return false;
    } else {
      try {
        // +1 counts the engine being registered, which is only added to the map later, in
        // registerFMEEngine.
        updateNumEngines(nodeName_, localStandardEngineCount+1, localDynamicEngineCount);
        return true;
      } catch (FMEServerException e) {
        msgLogger_.error(401991, new Object[0]);
        msgLogger_.logStackTrace(e);
        instance.reportRegistrationFailure(machineKey, "no-engines-allowed");
        msgLogger_.error(401979, new Object[0]);
        return false;
      }
    }
  }
  
  private int getNumStandardParentRemoteEngine(String localEngineMgrName) throws FMEServerException {
      // Returns 0 when the query yields no row.
      return (Integer) execute((Transaction)() -> {
          try (ResultSet rs = db_.getNumStandardEnginesRemoteCoreNodes(localEngineMgrName)) {
              if (rs.next())
                  return rs.getInt(1);
          }
          return 0;
      });
  }
  
  private int getNumDynamicRemoteEngine(String localEngineMgrName) throws FMEServerException {
      // Same pattern for dynamic engines, with 0 when there is no row.
      return (Integer) execute((Transaction)() -> {
          try (ResultSet rs = db_.getNumDynamicEnginesRemoteCoreNodes(localEngineMgrName)) {
              if (rs.next())
                  return rs.getInt(1);
          }
          return 0;
      });
  }
  
  private void updateNumEngines(String localEngineMgrName, int localStandardEngineCount, int localDynamicEngineCount) throws FMEServerException {
      // Stores this node's engine counts, which other nodes read as their remote counts.
      execute((Transaction)() -> {
          db_.updateNumEnginesCoreNode(localEngineMgrName, localStandardEngineCount, localDynamicEngineCount);
          return null;
      });
  }
  
  /**
   * Registers one engine over its socket. The order is: accept the connection, read license
   * values, parse the engine's request, gather shared-resource paths, the proxy configuration and
   * the encryption keys, then check the limit and send the registration. Failures in shared
   * resources and proxy only log, leaving an empty map or a null proxy.
   */
  private boolean registerFmeEngine(ServerSocketChannel channel, FMEEngineInstance instance)
  {
    if (!instance.acceptOnRegistrationPort(channel))
      return false;
    
    // License values are read before parsing and passed unchanged to the engine if it is accepted.
    long machineKey = security_.getMachineKey();
    String baseCapability = security_.getHighestBaseCapability();
    Map<String, String> capabilities = security_.getCapabilities();

    // Now that we have a socket connection, process the registration
    // request from the engine.
    if( !instance.parseRegistrationRequest() )
      return false;

    // Maps each network resource name to its directory. It stays empty if the lookup fails.
    Map<String, String> sharedResourcePaths = new HashMap<>();
    try { 
      for (FMEEngineMacroDef srMacroDef : getSharedResourceMacroDefs()) {
        sharedResourcePaths.put(srMacroDef.getKey(), srMacroDef.getValue());
      }
    }
    catch (FMEServerException e) {
      msgLogger_.logStackTrace(e);
    }
    
    IFMEProxyConfig proxyConfig = null;
    // With proxy passing disabled, engines always receive null.
    if (enableEngineProxy_) {
      try {
        proxyConfig = (IFMEProxyConfig) execute((Transaction)() -> {
           return db_.getProxyConfigWithEncryptedCredentials();                      
        });
       } 
      catch (FMEServerException e) {
        msgLogger_.logStackTrace(e);
      }
    }
    
    FMEEncryptionKeys encryptionKeys;
    
    try {
      // Keys come from the database through keyAccessor_. If that fails, they are read from the
      // configured file instead, so registration can still go ahead.
      encryptionKeys = (FMEEncryptionKeys) execute((Transaction)() -> {
        return db_.getEncryptionKeys(keyAccessor_);
      });
    }
    catch (FMEServerException fe) {
      msgLogger_.error(401999, new Object[] { fe.getLocalizedMessage() } );
      msgLogger_.logStackTrace(fe);

      // Read encryption keys from the file.
      FMEEncryptionKeyAccessorFile tempKeyAccessor = new FMEEncryptionKeyAccessorFile(configProperties_);

      // The fallback builds the key set from the file accessor's current key, all keys and
      // checksum.
      encryptionKeys = new FMEEncryptionKeys( tempKeyAccessor.getKeyUsedForEncryption(),
          tempKeyAccessor.getAllKeys(),
          tempKeyAccessor.calculateChecksum() );
    }
    
        
    // Short-circuit: the engine is sent its registration only when the limit check passes. By then
    // the limit check may already have stored an updated engine count.
    if (

        canRegisterEngine(instance, machineKey) 
      &&
        instance.registerFmeEngine(machineKey, baseCapability, capabilities, sharedResourcePaths, encryptionKeys, proxyConfig)
      
    ) {
      return true;     
    }
    else
      return false;
  }
  
  private boolean canRegisterEngine(final FMEEngineInstance instance, final long machineKey)
  {
    // Only a standard parent uses the license limit. A standard child needs only the engine
    // manager's approval. A dynamic engine needs the PAYG check, and a dynamic child needs both
    // checks.
    if (instance.isStandardEngine() && !instance.isChildEngine())
    {
      return canRegisterStandardEngine(instance, machineKey);
    }
    else
    {
      if (instance.isChildEngine() && !engineManager_.canRegisterChildEngine(instance, machineKey))
        return false;
      
      if (instance.isDynamicEngine() && !canRegisterDynamicEngine(instance))
        return false;
      
      return true;
    }
  }
  
  /**
   * Allows a dynamic engine only when PAYG is enabled, credit remains or may go negative, and the
   * dynamic limit has room. On success it records the count for this node including the new engine
   * and gives the engine the time precision.
   */
  private boolean canRegisterDynamicEngine(final FMEEngineInstance instance)
  {
    try {
      // Without an enabled PAYG license, dynamic engines are refused, and nothing is logged here.
      if(!isPAYGLicenseEnabled()) {
        // If there is no PAYG license,
        // Do not allow dynamic engines to be registered
        return false;
      }

      // Credit at or below zero refuses the engine unless negative credit is allowed.
      if( !allowNegativeCredit() && getRemainingCPUCredit() <= 0 )
      {
        msgLogger_.error(401998, new Object[] { instance.getEngineName() });
        return false;
      }
      
      FMEEngineCount engineCount = getFMEEngineCount();
      int localStandardEngineCount = engineCount.getNumStandardParent();
      // Counts parent and child dynamic engines together, while only standard parents count toward
      // the standard figure.
      int localDynamicEngineCount = engineCount.getNumDynamicParent() + engineCount.getNumDynamicChild();
      int remoteDynamicEngineCount;
      
      try {
        // If the remote count cannot be read, the engine is refused.
        remoteDynamicEngineCount = getNumDynamicRemoteEngine(nodeName_);
      } catch (FMEServerException e) {
        msgLogger_.error(401990, new Object[0]);
        msgLogger_.logStackTrace(e);
        return false;
      }
      
      // -1 means no cap. Example: a maximum of 3 with 1 local and 2 remote gives 3 >= 3, so the
      // engine is refused.
      int maximumDynamicEngines = getMaxNumberDynamicEngines();
      // Check if we have reached the maximum number of dynamic engines
      if (maximumDynamicEngines != -1 && (localDynamicEngineCount + remoteDynamicEngineCount >= maximumDynamicEngines))
      {
        msgLogger_.error(401959, new Object[] { maximumDynamicEngines });
        try {
          // A refusal still stores the current local counts. A failure to store them is only
          // logged.
          updateNumEngines(nodeName_, localStandardEngineCount, localDynamicEngineCount);
        } catch (FMEServerException e) {
          msgLogger_.error(401991, new Object[0]);
          msgLogger_.logStackTrace(e);
        }
        return false;
      } else {
        try {
          // On the success path, failing to store the incremented count refuses the engine.
          updateNumEngines(nodeName_, localStandardEngineCount, localDynamicEngineCount+1);
        } catch (FMEServerException e) {
          msgLogger_.error(401991, new Object[0]);
          msgLogger_.logStackTrace(e);
          return false;
        }
      }
      
      // Only accepted dynamic engines reach this point, and the precision is read from the
      // database.
      instance.setTimePrecision(getTimePrecision());
      return true;
    }
    catch (FMEServerException ec2) {
      // Any FMEServerException from the PAYG lookups refuses the engine.
      msgLogger_.logStackTrace(ec2);
      return false;
    }
  }
  
  @SuppressWarnings("unchecked")
  private List<FMEEngineMacroDef> getSharedResourceMacroDefs()
      throws FMEServerException {
    // For each NETWORK shared resource, takes the value of its first KEYWORDS/DIR property as a
    // macro keyed by the resource name. Resources without such a property add nothing.
    return (List<FMEEngineMacroDef>)
          execute((Transaction) () -> {

            List<FMEEngineMacroDef> srMacroDefs = new ArrayList<>();
            try (ResultSet rs = db_.getSharedResourceMacroDefsByType("NETWORK")) {
              while (rs.next()) {
                long sharedResourceID = rs.getLong(1);
                String name = rs.getString(2);

                // The property query is nested inside the open outer result set, on the same
                // connection and in the same transaction.
                try (ResultSet rsSharedResourceProps = db_.getSharedResourcePropsByID(sharedResourceID)) {
                  while (rsSharedResourceProps.next()) {
                    String category = rsSharedResourceProps.getString(2);
                    String propName = rsSharedResourceProps.getString(3);
                    String propValue = rsSharedResourceProps.getString(4);

                    if (category.equals("KEYWORDS") && propName.equals("DIR")) {
                      srMacroDefs.add(new FMEEngineMacroDef(name, propValue));
                      // Stops at the first match, so one resource yields at most one macro.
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
   * Register an FME engine
   *
   * @return {@code true} if a new engine was registered,
   *         {@code false} if the engine could not be
   *         registered.
   */
  @Override
  public synchronized boolean registerFMEEngine(ServerSocketChannel sscFMEServerRegistration) {
    // Synchronized, so this manager handles one registration at a time. The map and counts are
    // still shared with other managers through static state.
    msgLogger_.inform(401937, new Object[0]);

    // Create a new instance and connect it with database and FME Engine connection pool 
    FMEEngineInstance fmeEngineInstance =
        new FMEEngineInstance(resBundle_,
    		msgLogger_,
            fmeServerPortPool_,
            nodeSessionPool_,
            logPath_, engineResultsPath_, enableProfiling_, engineManager_, jobRouter_, 
            (enableRegistrationResponseTransactionHost_ ? nodeName_ : null),    
                              automationsLogger_,
                              jobStatMgr_,
                              encryptionKeyManager_);
    
    // If instance init fails, nothing has been registered or counted yet, so false is returned
    // without disconnecting.
    if(!fmeEngineInstance.init(configProperties_)) {
    	msgLogger_.error(401938, new Object[0]);
        return false;
    }
    
    // Log the properties only once in the logs to avoid spamming the logs.
    if (!fmeInstancePropertiesLogged_) {
       // Only the first engine instance to initialise logs its parameters. The flag is set even if
       // that engine then fails to register.
       fmeEngineInstance.logInitParamValues();
       fmeInstancePropertiesLogged_ = true;
    }

    // A failed socket, parse, limit or registration step disconnects the instance. It was never
    // added to the map.
    if (!registerFmeEngine(sscFMEServerRegistration, fmeEngineInstance)) {
      fmeEngineInstance.disconnect();
      msgLogger_.error(401939, new Object[0]);
      return false;
    }
    
    // Get some useful info
    String pid = fmeEngineInstance.getPID();
    int buildNumber = fmeEngineInstance.getFMEBuildNumber();
    String engineHostName = fmeEngineInstance.getEngineHost();
	String engineName = fmeEngineInstance.getEngineName();
    
    // Register the queue(s) that this engine will process
    List<JobTagProp> assignedTags;
    try {
      // The router decides which queues the engine serves. A failure here disconnects the engine,
      // even though the limit check may already have stored its count.
      assignedTags = jobRouter_.registerEngine(engineName,
							    		fmeEngineInstance.isChildEngine(),
							    		fmeEngineInstance.getQueueNamesForRegistration(),
							    		fmeEngineInstance.getEnginePropsForRegistration());
    }
    catch (FMEServerException e) {
      fmeEngineInstance.disconnect();
      msgLogger_.error(401985, new Object[0]);
      msgLogger_.error( e.getLocalizedMessage() );
      msgLogger_.logStackTrace(e);
      return false;
    }
    
    // Built the same way as in cancelCurrentJob, so a later abort finds this thread by name.
    String engineThreadName = getEngineThreadName(fmeEngineInstance);
    
    // If another thread for the engine host and name combination exists, interrupt it. 
    interruptExistingThreads(engineThreadName, engineName);
      
    // Create and start a thread for this engine instance to run in.
    Thread fmeEngineInstanceThread = new Thread(fmeInstanceThreadGroup_, fmeEngineInstance);
    fmeEngineInstanceThread.setName(engineThreadName);
    // Replaces any map entry under the same name before the new thread starts. The old thread was
    // interrupted just above.
    fmeInstancesByThreadName_.put(engineThreadName, fmeEngineInstance);
    fmeEngineInstanceThread.start();
    
    // Log the registration result.
    msgLogger_.inform(401940, new Object[] {
    		engineThreadName,
    		engineHostName,
    		engineName,
			Utils.tagsToString(assignedTags),
    		pid,
    		buildNumber });
    
    return true;
  }
  
  /**
   * Interrupts every thread in the current engine group with exactly this name. After each
   * interrupt it asks the queue to notify that engine. Notification failures are ignored.
   */
  private void interruptExistingThreads(String engineThreadName, String engineInstanceName) {
    List<Thread> threadsToInterrupt = getThreadsInGroup(fmeInstanceThreadGroup_, engineThreadName);
    for (Thread thread : threadsToInterrupt) {
      thread.interrupt();
      
      try {
  	  // Notifies by engine name, while the thread was found by host and name.
  	  jobRouter_.getJobQueue().notifyEngines(Collections.singletonList(engineInstanceName));
      } catch (FMEServerException e) {
      }
    }
  }
  
  
  /**
   * Restart FME Engines
   *
   */
  @Override
  public void restartEngines() {
	// Prunes disconnected instances in the same loop, then asks each live engine to restart once
	// it is idle. Engines are not stopped mid-job.
	Iterator<FMEEngineInstance> iterator = fmeInstancesByThreadName_.values().iterator();
	while (iterator.hasNext()) {
		FMEEngineInstance engine = iterator.next();
		if(engine.isDisconnected()) {
		iterator.remove();
		continue;
		}
		engine.restartProcessWhenNotBusy();
	}
  
  }
  
    /**
   * Refresh engines to notify the FME Engine Queues to restart and look for new tag and engine
   * properties in the repository.
   */
  @Override
  public void refreshEngines() throws FMEServerException {

    // Registers each live engine's queues with the router again, so that queues added to the
    // repository are created. Engines whose re-registration fails are logged and left out of the
    // final notification.
    List<String> enginesToNotify = new ArrayList<>();

    Iterator<FMEEngineInstance> iterator = fmeInstancesByThreadName_.values().iterator();
    while (iterator.hasNext()) {
      FMEEngineInstance fmeEngineInstance = iterator.next();
      if (fmeEngineInstance.isDisconnected()) {
        iterator.remove();
        continue;
      }

      String engineName = fmeEngineInstance.getEngineName();
      String engineHostName = fmeEngineInstance.getEngineHost();
      String pid = fmeEngineInstance.getPID();
      String buildNumber = String.valueOf(fmeEngineInstance.getFMEBuildNumber());


      try {

        // Re-register the queues that this engine will process. Do this to
        // create the queues again in case they have been added to the repository.
        List<JobTagProp> assignedTags = jobRouter_.registerEngine(engineName,
                fmeEngineInstance.isChildEngine(),
                fmeEngineInstance.getQueueNamesForRegistration(),
                fmeEngineInstance.getEnginePropsForRegistration());
        
        // Log the registration result.
        msgLogger_.inform(402661, new Object[]{
                engineName,
        		engineHostName,
        		Utils.tagsToString(assignedTags),
        		pid,
        		buildNumber});

        // Only engines that registered again successfully are notified below.
        enginesToNotify.add(fmeEngineInstance.getEngineName());

      } catch (FMEServerException e) {
        msgLogger_.error(402662, new Object[]{engineName});
        msgLogger_.error(e.getLocalizedMessage());
        msgLogger_.logStackTrace(e);
      }
    }

    // Notify the engines assigned to these queues to pull a job and to look for
    // any new tag properties.
    getJobRouter().getJobQueue().notifyEngines(enginesToNotify);
  }

  /**
   * Returns every thread in the group whose name equals the given name. A null name throws before
   * the group is read.
   */
  private static List<Thread> getThreadsInGroup(ThreadGroup group, String name) {
    if (name == null)
      throw new NullPointerException("Null name");
    
    List<Thread> threads = new ArrayList<Thread>();
    // Threads are matched by exact name, so Engine-a-b does not match Engine-a-bb.
    for (Thread thread : getGroupThreads(group)) {
      if (thread.getName().equals(name))
        threads.add(thread);
    }
    return threads;
  }

  /**
   * enumerate silently drops threads that do not fit. So the array starts one below activeCount
   * and grows by one until enumerate stores fewer threads than the array holds. Example:
   * activeCount 3 gives size 2 and stored 2, so the loop runs with size 3; if 3 are stored it
   * tries size 4, and stops once fewer than the size are stored.
   */
  private static Thread[] getGroupThreads(ThreadGroup group) {
    if (group == null)
      throw new NullPointerException("Null thread group");
    Thread[] threads = null;
    int threadArraySize = group.activeCount() - 1;
    int numThreadsStored = threadArraySize;
    
    // Grow the array until enumerate() no longer fills it completely
    while (numThreadsStored == threadArraySize) {
      threadArraySize++ ;
      threads = new Thread[threadArraySize];
      numThreadsStored = group.enumerate(threads);
    }
    
    // Trims the unused slots from the final attempt.
    return Arrays.copyOf(threads, numThreadsStored);
  }

  
  /// Check whether the dataset associated with a keyword should be included.
  private static boolean includeFileDataset(final String keyword, final IFMEPropertyAccessor properties) {
    //Always include datasets with overrides and default paths.
    if (properties.hasProperty("DEFAULT_OVERRIDE", keyword) &&
          properties.hasProperty("DEFAULT_DATASET_PATH", keyword)) {
      // Included when both an override and a default path exist, when DATASET_TYPE is empty, or
      // when it is one of the file-like types listed. Any other type is excluded.
      return true;
    }
                  
    // A missing type counts as file-based, so datasets lacking the property are still reported.
    final String datasetType = properties.getProperty("DATASET_TYPE", keyword);
    final boolean datasetTypeMissing = datasetType.isEmpty();
    final boolean fileBasedType =
         (datasetType.equals("DIRONLY")   ||
          datasetType.equals("ESRILAYER") ||
          datasetType.equals("FILE")      ||
          datasetType.equals("FILE_OR_URL") ||
          datasetType.equals("FILEDIR")   ||
          datasetType.equals("FILEURLDIR") ||
          datasetType.equals("GEODATABASE"));
    
    return (datasetTypeMissing || fileBasedType);
  }
  
  
  /// Helper method to construct the DatasetDetails object for file based dataset.
  private static DatasetDetails addFileDatasetDetailsHelper(
      final String keyword,
      final IFMEPropertyAccessor properties,
      final boolean multipleDatasets,
      final DatasetDetails.Type type) {

    // Check if this is a dataset to include.
    if (!includeFileDataset(keyword, properties))
      return null;
      
    // Reached only for included datasets. The caller skips the null returned for excluded ones.
    DatasetDetails details = new DatasetDetails();
    details.keyword = keyword;
    details.override = getDatasetOverride(keyword, properties);
    details.datasetPath = getDatasetPath(keyword, properties, multipleDatasets);
    details.type = type;
    
    return details;
  }

  private static String getDatasetOverride(String keyword, IFMEPropertyAccessor properties) {
    
    // There already is an override specified, use that.
    if (properties.hasProperty("DEFAULT_OVERRIDE", keyword)) {
      // An explicit override wins over any generated one.
      return properties.getProperty("DEFAULT_OVERRIDE", keyword);
    }
    
    // Fanout keyword
    if (StringUtils.equals(properties.getProperty("FANOUT_GROUP", keyword), "YES")) {
      // MessageFormat drops single quotes around literal text, so keyword SRC in a fanout group
      // gives -SRC_DATASET{*}. Outside a fanout group it gives -SRC_DATASET.
      return MessageFormat.format("-{0}_DATASET'{*}'", keyword);
    }
    
    // Non fanout keyword
    return MessageFormat.format("-{0}_DATASET", keyword);
  }

  private static String getDatasetPath(String keyword, IFMEPropertyAccessor properties, boolean multipleDatasets) {
    
    // There already is a path specified, use that.
    if (properties.hasProperty("DEFAULT_DATASET_PATH", keyword)) {
      // An explicit default path wins over any derived path.
      return properties.getProperty("DEFAULT_DATASET_PATH", keyword);
    }
    
    if (StringUtils.equals(properties.getProperty("FANOUT_GROUP", keyword), "YES")) {
      // In a fanout group the path is the keyword only when the workspace has more than one
      // destination, and an empty string otherwise.
      return multipleDatasets ? keyword : "";
    }
    
    // Without a path or fanout, the keyword's suffix is decoded and cleaned.
    return cleanUpSuffix(properties.getProperty("KEYWORD_SUFFIX", keyword));
  }
  
  private static String cleanUpSuffix(String suffix)
  {
    // Decodes first, then strips characters not allowed in file names. If nothing remains, dataset
    // is used. For example, a suffix made only of illegal characters becomes dataset.
    suffix = WWJDParser.wwjdDecode(suffix);
    suffix = FileUtil.stripIllegalFilenameCharacters(suffix);
    if (suffix.isEmpty())
      suffix = "dataset";
    return suffix;
  }
   
  
  /// Get file dataset details for the source and destination datasets of a workspace.
  @Override
  public List<DatasetDetails> getFileDatasetDetails(String repository, String workspace) throws FMEServerException  {
    List<DatasetDetails> datasetDetails = new ArrayList<>();
    
    // Repository and workspace names are resolved to IDs before the datasets are read.
    long repositoryID = repository_.getRepositoryID(repository);
    long workspaceID = repository_.getItemID(repositoryID, workspace);

    IRepositoryManager.DatasetIdMap datasetIds = repository_.getDatasets(workspaceID);

    //Add details for all the source datasets
    for (Map.Entry<Long, String> entry : datasetIds.source.entrySet()) {
      long datasetID = entry.getKey();
      String keyword = entry.getValue();
      IFMEPropertyAccessor properties = repository_.getDatasetPropertyAccessor(datasetID);

      // Sources always pass false for multipleDatasets, so their fanout paths come out empty.
      DatasetDetails details = addFileDatasetDetailsHelper(keyword, properties, false, DatasetDetails.Type.Source);
      if (details == null)
          continue;
      else
          datasetDetails.add(details);

    }

    // Example: two destinations set this to true, so fanout destinations use their keyword as the
    // path.
    boolean multipleDatasets = datasetIds.destination.size() > 1;
    //Add details for all the destination datasets
    for (Map.Entry<Long, String> entry : datasetIds.destination.entrySet()) {
      long datasetID = entry.getKey();
      String keyword = entry.getValue();
      IFMEPropertyAccessor properties = repository_.getDatasetPropertyAccessor(datasetID);
      
      DatasetDetails details = 
          addFileDatasetDetailsHelper(keyword, properties, multipleDatasets, DatasetDetails.Type.Destination);
      if (details == null)
          continue;
      else
          datasetDetails.add(details);
    }
    
    return datasetDetails;
  }
  
  
  /// Restarts the engines so that they pick up the current encryption keys and proxy configuration.
  @Override
  public boolean refreshEncryptionKeyAndProxyConfig() {
    // Restarting is how engines pick up new keys and proxy settings, which are only sent at
    // registration. The result is always true.
    restartEngines(); 
    return true;
  }

  //**************************************************************************
  //	Job Queue Nodes Management
  //**************************************************************************
  @Override
  public void addQueueNode(final IFMEQueueNodeInfo nodeInfo)
      throws FMEServerException {
    // Queue-node changes are handled entirely by the queue-node manager.
    jobQueueNodeMgr_.addQueueNode(nodeInfo);
  }

  @Override
  public IFMEQueueNodeStatus testQueueNode(final IFMEQueueNodeInfo nodeInfo) {
    // Unlike the other queue-node methods, testing goes through the router's job queue.
    return jobRouter_.getJobQueue().test(nodeInfo);
  }

  @Override
  public IFMEQueueNodeInfo getActiveQueueNode() throws FMEServerException {
    return jobQueueNodeMgr_.getActiveQueueNode();
  }

  @Override
  public IFMEQueueNodeInfo getQueueNode(final String name) throws FMEServerException {
    return jobQueueNodeMgr_.getQueueNode(name);
  }   

  @Override
  public List<IFMEQueueNodeInfo> getQueueNodes() throws FMEServerException {
    return jobQueueNodeMgr_.getQueueNodes();
  }

  @Override
  public void updateQueueNode(final IFMEQueueNodeInfo nodeInfo)
      throws FMEServerException {
    jobQueueNodeMgr_.updateQueueNode(nodeInfo);
  }

  @Override
  public void removeQueueNode(final String name) throws FMEServerException {
    jobQueueNodeMgr_.removeQueueNode(name);
  }

  /// Dynamic configuration of restart mode for an engine.
  @Override
  public void configure( Map<String,String> configuration) {
    // Only ENGINE_RESTART_MODE is accepted. It is written into the shared configuration properties
    // that engine instances read. Other keys are logged as warnings and dropped.
    for ( Map.Entry< String, String> entry : configuration.entrySet() ) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (kConfigurationEngineRestartMode.equals(key)) {
        msgLogger_.inform(402644, new Object[] { key, value });
        configProperties_.setProperty(key, value);
      } else {
        msgLogger_.warn(402645, new Object[] { key });
      }
    }
  }

  //**************************************************************************
  //	Engine Managers Management
  //**************************************************************************

	@Override
	@SuppressWarnings("unchecked")
	public List<IFMEEngineManagerNodeInfo> getEngineManagerNodeInfos()
			throws FMEServerException {
		// One entry per core node row, built with the shared column-order helper.
		return (List<IFMEEngineManagerNodeInfo>) execute((Transaction) () -> {
			List<IFMEEngineManagerNodeInfo> nodeInfos = new ArrayList<>();
			try (ResultSet rs = db_.getAllCoreNodes()) {
				while (rs.next()) {
					nodeInfos.add(getEngineManagerNodeInfoHelper(rs));
				}
			}
			return nodeInfos;
		});
	}

	@Override
	public IFMEEngineManagerNodeInfo getLeaderEngineManagerNodeInfo()
			throws FMEServerException {
		return (IFMEEngineManagerNodeInfo) execute((Transaction) () -> {
			// Returns null when no node is marked as leader.
			try (ResultSet rs = db_.getCoreNodeByIsLeader(true)) {
				if (rs.next()) {
					return getEngineManagerNodeInfoHelper(rs);
				} else {
					return null;
				}
			}
		});
	}

	@Override
	public boolean isLeaderEngineManagerNode() throws FMEServerException {
		// Compares the leader's name with this node's name. With no leader, this node is not the
		// leader.
		IFMEEngineManagerNodeInfo leaderEngineManagerNodeInfo = getLeaderEngineManagerNodeInfo();
		if (leaderEngineManagerNodeInfo == null)
			return false;
		String leaderNodeName = leaderEngineManagerNodeInfo.getName();
		String engineManagerNodeClientName = nodeName_;
		return leaderNodeName.equals(engineManagerNodeClientName);
	}

	@Override
	public boolean queueNodeExists(final String name) throws FMEServerException {
		return jobQueueNodeMgr_.queueNodeExists(name);
	}

	/**
	 * Builds queue and job counts. A result is reused for one second, so bursts of calls within a
	 * second hit the database and router once. The cache fields are not locked.
	 */
	@Override
	public IFMEJobMetrics getJobMetrics() throws FMEServerException {
		if (System.currentTimeMillis() < metricsExpiry_) {
			return jobMetrics_;
		}
		FMEJobMetrics metrics = new FMEJobMetrics();
		JobTagMetrics jobTagMetrics = getJobRouter().getJobTagMetrics();
		// Queued counts per queue come from the router. The total is their sum, for example 3 and
		// 4 give 7.
		Map<String, Long> queuedJobsByJobQueue = jobTagMetrics.getNumQueuedJobsByTag();
		metrics.setTotalQueuedJobsByJobQueue(queuedJobsByJobQueue);
		long totalQueuedJobs = queuedJobsByJobQueue.values().stream().mapToLong(Long::longValue).sum();
		metrics.setTotalQueuedJobs(totalQueuedJobs);
		Map<String, Long> queuedJobsTimeByJobQueue = jobTagMetrics.getQueuedJobsTimeByTag();
		metrics.setQueuedJobsTimeByJobQueue(queuedJobsTimeByJobQueue);

		List<String> allTags = getJobRouter().getAllTags();
		// Every known tag starts at zero, so idle queues still appear in the running counts.
		Map<String, Long> runningJobsByJobQueue = initRunningJobsByJobQueue(allTags);

		// Running, completed and per-queue totals are read in one transaction. A missing count row
		// aborts the whole computation.
		execute((TransactionWithoutReturn) () -> {
		   try (ResultSet rs = db_.getNumRunningJobs()) {
	        if (rs.next()) {
	        	metrics.setTotalRunningJobs(rs.getLong(1));
	        } else {
	          throw new FMEServerException( resBundle_.getMessage(402651, new Object[0]));
	        }
		   }
	          // Fills the zeroed map from every running job's row.
	          getRunningJobsByJobQueueHelper(runningJobsByJobQueue);
	          metrics.setTotalRunningJobsByJobQueue(runningJobsByJobQueue);
		   
		  try (ResultSet rs = db_.getNumCompletedJobs()) {
	        if (rs.next()) {
	          metrics.setTotalCompletedJobs(rs.getLong(1));
	        } else {
	          throw new FMEServerException( resBundle_.getMessage(402651, new Object[0]));
	        }
	      } 
        
        // Column 1 is the queue name, 2 the total queued elapsed time and 3 the total queued CPU.
        Map<String, QueuedJobsMetric> queuedJobsMetricByJobQueue = new HashMap<>();
        try (ResultSet rs = db_.getTagMetrics()) {
			while (rs.next()) {
				String queueName = rs.getString(1);
				long totalQueuedElapsedTime = rs.getLong(2);
				long totalQueuedCPU = rs.getLong(3);
				queuedJobsMetricByJobQueue.put(queueName,
						new QueuedJobsMetric(totalQueuedCPU, totalQueuedElapsedTime));
			}
		}

        Map<String, Long> queuedJobsTotalCPUByJobQueue = new HashMap<>();
        Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue = new HashMap<>();
        // For each queue with a queued count, the totals are reported only when it has queued jobs
        // and a metrics row. Otherwise they are 0. For example, a queue with 0 queued jobs reports
        // 0 even if its metrics row holds values.
        for (String queueName : queuedJobsByJobQueue.keySet()) {
       	 Long numJobs = queuedJobsByJobQueue.get(queueName);
			if(numJobs != null) {
				QueuedJobsMetric queuedJobsMetric = queuedJobsMetricByJobQueue.get(queueName);
				queuedJobsTotalCPUByJobQueue.put(queueName,
						(numJobs != 0 && queuedJobsMetric != null) ? queuedJobsMetric.getTotalQueuedCPU() : 0L);
       	 queuedJobsTotalElapsedTimeByJobQueue.put(queueName, (numJobs != 0 && queuedJobsMetric != null) ? 
       			 queuedJobsMetric.getTotalQueuedElapsedTime() : 0L);
       	}
        }
        metrics.setQueuedJobsTotalCPUByJobQueue(queuedJobsTotalCPUByJobQueue);
        metrics.setQueuedJobsTotalElapsedTimeByJobQueue(queuedJobsTotalElapsedTimeByJobQueue);
	});
	
      // The cache is replaced only after the transaction succeeds. A failure keeps the old values
      // but leaves them expired.
      jobMetrics_ = metrics;
      metricsExpiry_ = System.currentTimeMillis() + kMetricsExpiryInMilliseconds;

      return jobMetrics_;
	}

  	private Map<String, Long> initRunningJobsByJobQueue(List<String> allTags) {
	  // Seeds every tag with zero.
	  Map<String,Long> runningJobsByJobQueue = new HashMap<>();
  	  allTags.forEach(tag -> {
  		  Long l = runningJobsByJobQueue.put(tag, 0L);
  	  });
  	  
  	  return runningJobsByJobQueue;
  	}
  
	/**
	 * Column 15 of each running-job row is its tag. Tags missing from the seeded map are added
	 * starting at 1.
	 */
	private void getRunningJobsByJobQueueHelper(Map<String,Long> runningJobsByJobQueue) throws SQLException {
	    // count the running jobs per tag
	    try (ResultSet rs = db_.getAllRunningJobs()) {
			 while(rs.next()) {
				String tag = rs.getString(15);
		
				long numRunningJobsForTag = runningJobsByJobQueue.getOrDefault(tag, 0L);
				runningJobsByJobQueue.put(tag, ++numRunningJobsForTag);
			}			
		}
	}
	  //**************************************************************************
	  //	LICENSE MANAGEMENT
	 //**************************************************************************/
	private long getRemainingCPUCredit() throws FMEServerException {
	    // License values are read from the database on each call and are not cached.
	    return (Long) execute((Transaction) db_::getCreditsRemaining);
	}

    /// Is the PAYG license enabled?

	private boolean isPAYGLicenseEnabled() throws FMEServerException {
	    return (Boolean) execute((Transaction) db_::isPAYGLicenseEnabled);
	}

    /// What is the maximum number of dynamic Engines that can be active at a given time?
	private int getMaxNumberDynamicEngines() throws FMEServerException {
	    return (Integer) execute((Transaction) db_::getMaxNumberDynamicEngines);
	}

    /// Is allowed to use more credits than it is available?
	private boolean allowNegativeCredit() throws FMEServerException {
	    return (Boolean) execute((Transaction) db_::allowNegativeCredit);
	}

    /// How much accuracy is required on the granting of credit for Engine runs?
	private long getTimePrecision() throws FMEServerException {
	    return (Long) execute((Transaction) db_::getTimePrecision);
	}
	
	/**
	 * Column order is fixed: name, modified date, expiry date, status, timeout, expiry, leader
	 * flag, standard and dynamic engine counts, then router and job queue node names.
	 */
	public static FMEEngineManagerNodeInfo getEngineManagerNodeInfoHelper(ResultSet rs)
		throws SQLException {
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
		return new FMEEngineManagerNodeInfo(name, modifieddate, expirydate, status,
				timeout, expiry, is_leader, numstandardengines, numdynamicengines,
				router_queuenodename, job_queuenodename);
	}
	
    /**
     * The cache is keyed by UUID string only, and a null cache disables caching. An unknown
     * automation or stream gives an empty name. UUID.fromString throws IllegalArgumentException on
     * a malformed value.
     */
    private String lookupSourceName(String sourceType, String uuid, Map<String, String> namesCache) throws SQLException {
        if (namesCache != null && namesCache.containsKey(uuid)) {
            return namesCache.get(uuid);
        }
     
        String name;
        switch (sourceType) {
          case "AUTOMATIONS":
            Optional<IFMEAutomation> automation = db_.getAutomation(UUID.fromString(uuid));
            name = automation.map(IFMEAutomation::getName).orElse("");
            break;
          case "STREAMS":
            Optional<String> streamName = db_.getStreamName(UUID.fromString(uuid));
            name = streamName.orElse("");
            break;
          default:
            name = "";
            break;
        }
        if (namesCache != null)
            namesCache.put(uuid, name);
        return name;

    }

    @Override
    public IFMEHealthInfo getHealthInfo(final String healthCheckType) throws FMEServerException {
        // READY runs the readiness check. Any other type runs liveness.
        Future<IFMEHealthInfo> future = healthcheckExecutor_.submit(() -> {
            if (healthCheckType.equals(IFMEHealthInfo.Type.READY.name())) {
                return checkHealthReadiness();
            } else {
                return checkHealthLiveness();
            }
        });
        try {
            // Waits at most three seconds. A timeout or any failure of the check becomes one
            // general exception.
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL, resBundle_.getMessage(404639, new Object[0]));
        }
    }

    /**
     * Lists the seven internal services whose ports both health checks try to reach.
     */
    private List<IFMEServerConnectionInfo> buildHealthCheckConnectionInfo() {
        List<IFMEServerConnectionInfo> connectionInfo = new ArrayList<>();
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Notifier));
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Relayer));
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Resources));
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Scheduler));
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Cleanup));
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Connections));
        connectionInfo.add(InternalClient.getConnectionInfo(Configuration.SessionType.Configuration));

        return connectionInfo;
    }

    private IFMEHealthInfo checkHealthReadiness() {

        List<IFMEServerConnectionInfo> connectionInfoList = buildHealthCheckConnectionInfo();

        // Ready requires every service socket, a working active queue node and a completed
        // post-install step, checked in that order and stopping at the first failure.
        if (canEstablishSocketConnection(connectionInfoList) &&
                isQueueReady() &&
                hasPostInstallRan()) {
            return new FMEHealthInfo(true, "ok");
        }

        return new FMEHealthInfo(false, msgLogger_.getMessageResourceString(404637));
    }

    /**
     * Opens and immediately closes a session to each service, with ONLY_CONNECT set. The first
     * failure is logged with host and port and ends the check.
     */
    private boolean canEstablishSocketConnection(List<IFMEServerConnectionInfo> infoList) {
        Map<String, String> directives = new HashMap<>();
        directives.put("ONLY_CONNECT", "true");
        for (IFMEServerConnectionInfo info : infoList) {
            try (IFMEServerSession ignored =
                     InternalClient.checkOut(info, directives)) {
            } catch (FMEServerException fe) {
                msgLogger_.warn(404640,
                        new Object[] { info.getHost(), info.getPort(), fe.getLocalizedMessage() });
                return false;
            }
        }
        return true;
    }


    private boolean isQueueReady() {
        try {
            // Any exception while reading or testing the active node reports not ready.
            IFMEQueueNodeInfo queueNodeInfo = getActiveQueueNode();
            IFMEQueueNodeStatus status = testQueueNode(queueNodeInfo);
            return status.isSuccess();
        } catch (FMEServerException fe) {
            return false;
        }
    }

    private boolean hasPostInstallRan() {
        try {
            String postInstallInitConfigValue = (String) execute((Transaction) () -> db_
                    .getConfigValue("post_install_init"));
            // Only the exact value YES counts as having run.
            return postInstallInitConfigValue.equals("YES");
        } catch (FMEServerException fe) {
            return false;
        }

    }

    private IFMEHealthInfo checkHealthLiveness() {
        List<IFMEServerConnectionInfo> connectionInfoList = buildHealthCheckConnectionInfo();

        // Liveness checks only service sockets, not the queue or post-install state.
        if (canEstablishSocketConnection(connectionInfoList)) {
            return new FMEHealthInfo(true, "ok");
        }
        return new FMEHealthInfo(false, msgLogger_.getMessageResourceString(404638));
    }

}
