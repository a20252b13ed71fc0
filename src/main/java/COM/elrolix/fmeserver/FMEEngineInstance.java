/*
 * Manages one connected engine process: it completes the registration handshake over two sockets,
 * then loops pulling job commands from the job queue, sending them over the transaction socket and
 * turning the replies into job results, retries, archives and notifications. The order is init,
 * then readFromRegistrationSocketChannel, parseRegistrationRequest and registerFmeEngine, and only
 * then run(). Every message on either socket is a 4-byte length followed by UTF-8 text, written by
 * sendFMEMessage and read by getFMEResponse, which share one set of buffers and one decoder. Job
 * limits, idle time, encryption key changes, package installs or a restart request lead to a
 * restart followed by disconnect.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationResult;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSessionConnectionPool;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKey;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.jobs.JobCommand;
import COM.elrolix.fmeserver.jobs.JobCommandType;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.utilityengine.GenerateDVWorkspaceRequest;
import COM.elrolix.fmeserver.jobs.utilityengine.GenerateDVWorkspaceResponse;
import COM.elrolix.fmeserver.jobs.utilityengine.PackageInstallRequest;
import COM.elrolix.fmeserver.jobs.utilityengine.PackageInstallResponse;
import COM.elrolix.fmeserver.jobs.utilityengine.RunWorkspaceRequest;
import COM.elrolix.fmeserver.jobs.utilityengine.RunWorkspaceResponse;
import COM.elrolix.fmeserver.jobs.utilityengine.UtilityEngineRequest;
import COM.elrolix.fmeserver.jobs.utilityengine.UtilityEngineResponse;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.plugin.RetryManager;
import COM.elrolix.fmeserver.plugin.RetryPolicyDecision;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.crc.FMESecurityFactory;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FMEEngineInstance implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEInternalSecurityConstants, Runnable
{

	private final IFMEResourceBundle resBundle_;

	private final MessageLogger msgLogger_;
	
	private final FMEEngineManager engineManager_;
	private final FMEServerJobRouter jobRouter_;

	/**
	 * Set from the registration JSON by parseRegistrationRequest; a blank name or host makes
	 * doPostEngineRegistration refuse the connection.
	 */
	private String engineName_ = "";

	private String engineHost_ = "";

	private String nodeName_   = "";

	private String fmePlatform_ = "";

	/**
	 * Process id kept as text and passed to the node session when this process is restarted or
	 * stopped.
	 */
	private String fmePID_      = "";

	private int fmeBuildNum_    = 0;
	
	private String sessionId_   = "";
	
	/**
	 * Idle time in milliseconds after which a non-child engine that has finished at least one job
	 * is restarted; zero turns it off. Configuration gives seconds, so 300 becomes 300000.
	 */
	private long maintenanceIdleWait_;

	/**
	 * Bumped once per finished job in run(); when either count reaches its configured maximum, a
	 * non-child engine is restarted.
	 */
	private int resultSuccessCount_ = 0;


	private int resultFailureCount_ = 0;

	/**
	 * Stamped after each finished job and compared with maintenanceIdleWait_ while the engine is
	 * idle.
	 */
	private Date dateLastJobWasProcessed_ = null;

	private int maxTransactionResultSuccesses_;
	private int maxTransactionResultFailures_;

	/**
	 * Port of the node's process monitor, used by restartProcess and stopProcess.
	 */
	private int processMonitorAdminPort_;
	
	/**
	 * Capacity in bytes, default 8192, for both byteBuf_ and charBuf_.
	 */
	private int channelReadBufferSize_;

	
	private String areYouThereMsg_;

	
	/**
	 * Supplies already bound listening sockets for the transaction connection; disconnect checks
	 * the socket back in.
	 */
	private final FMEServerPortPool portPool_;

	private final FMEServerNodeSessionConnectionPool nodeSessionPool_;

	/**
	 * Picks the soft restart command: shutdown when true, restart when false.
	 */
	private boolean servicesUsingFaultTolerator_;

	/**
	 * Starts as WAKEUP, so getCurrentJob returns null before the first job; replaced by every
	 * fetch from the queue.
	 */
	private JobCommand currentJobCommand_ = new JobCommand(JobCommandType.WAKEUP);

	/**
	 * Set through setJobAborted; it silences I/O error logging, stops run-till-cancelled
	 * repetition and makes a failed send or read count as ABORTED.
	 */
	private boolean jobAborted_ = false;
	private String jobAbortedReason_;
	
	/**
	 * Set by restartProcessWhenNotBusy and checked at the top of each run loop pass, so the
	 * restart happens between jobs.
	 */
	private boolean restart_ = false;

	private final FMEEnginesConfig enginesConfig_;
	/**
	 * A job result that starts with this prefix counts as success.
	 */
	private String successfulResultPrefix_;
	/**
	 * Cap on polling attempts for non-blocking reads and accepts; the defaults of 1000 attempts
	 * and a 10 ms wait give up after about ten seconds.
	 */
	private long maxRegistrationReadAttempts_;
	private long registrationReadRetryWait_;

	private JobNotificationClient notificationClient_ = null;

	private TransformationClient xFormClient_ = null;
	

	/**
	 * Per-tag tally of jobs taken from each tag, kept across loop passes and stored on each
	 * JobTagProp by getQueueNames.
	 */
	private final Map<String, Integer> jobTagCountMap_ = new HashMap<>();
	/**
	 * Tag of the latest job, used to bump that tag's count in jobTagCountMap_.
	 */
	private String lastJobQueueName_ = null;

	/**
	 * Queue list last logged, so logJobQueueNamesIfChanged logs only when it changes.
	 */
	private List<String> lastJobQueueNames_ = null;
	/**
	 * Queue names the engine sent in its registration message; an empty list when it sent none.
	 */
	private List<String> engineJobQueueNames_ = Collections.emptyList();

	/**
	 * Properties for engine assignment: any sent at registration, then type, name, host, build and
	 * platform appended by parseRegistrationRequest.
	 */
	private final List<String> engineProps_ = new ArrayList<>();
	private long physicalMemory_ = 0;

	private long processorCount_ = 0;

	
	private final String logPath_;

	private final String engineResultsPath_;

	private String serverWebURL_;

	/**
	 * Charset used in both directions of the socket protocol.
	 */
	private static final String charsetName_ = "UTF-8";
	
	/**
	 * Socket the engine registered on; kept to send the registration reply and closed on
	 * disconnect.
	 */
	private SocketChannel registrationChannel_ = null;

	private String registrationPortMessage_;

	/**
	 * Pooled listening socket on which the engine opens its transaction connection.
	 */
	private ServerSocketChannel txnServerSocketChannel_ = null;

	/**
	 * Connection for all job traffic after registration; testConnection probes it on every loop
	 * pass.
	 */
	private SocketChannel txnSocketChannel_ = null;

	private boolean txnSocketChannelKeepAlive_ = false;

	private final String transactionHost_;

	private int transactionPort_ = 0;

	/**
	 * First message received on the transaction connection; validateTransactionPortConnectRequest
	 * checks its CRC and session id.
	 */
	private String transactionPortMessage_;

	/**
	 * Holds the 4-byte length prefix of each incoming message.
	 */
	private final ByteBuffer msgSizeBuffer_ = ByteBuffer.allocateDirect(4);

	/**
	 * One-byte probe buffer for testConnection.
	 */
	private final ByteBuffer tempBuffer_ = ByteBuffer.allocateDirect(1);

	/**
	 * Read and decode buffers shared by every getFMEResponse call, which clears and reuses them,
	 * so reads on different channels must not overlap.
	 */
	private ByteBuffer byteBuf_;
	private CharBuffer charBuf_;

	private CharsetDecoder decoder_;
	private CharsetEncoder encoder_;
	
	private boolean isConnected_ = false;

	private Date lastUpdatedAt_ = null;

	/**
	 * When true, run() sends no jobs and builds a fixed successful result with zero counts.
	 */
	private final boolean enableProfiling_;

	private String securityCluster_;
	/**
	 * Cluster reported by the engine; registration fails unless it equals securityCluster_.
	 */
	private String engineSecurityCluster_;
	/**
	 * Non-empty only for child engines, as tested by isChildEngine.
	 */
	private String jobContextId_ = "";
	private Properties configProperties_;
	private final AutomationsLogger automationsLogger_;
	private final JobStatisticsManager jobStatMgr_;
	private final RetryManager retryManager_;
	private FMEEngineType engineType_ = null;
	private final EncryptionKeyManager encryptionKeyManager_;
	/**
	 * Checksum of the keys sent at registration; run() restarts the engine once the stored keys'
	 * checksum differs from it.
	 */
	private String encryptionKeyChecksum_ = null;
	/**
	 * Rounding step in milliseconds for dynamic engine credit; zero turns rounding off.
	 */
	private long timePrecision_ = 0;

	/**
	 * Replaced by every getQueueNames call with the tags of type STANDARD_SYSTEM and STREAM
	 * respectively.
	 */
	private List<String> assignedQueues_ = new ArrayList<>();

	private List<String> assignedStreams_ = new ArrayList<>();
	
	/**
	 * Earliest time a queued-jobs rule may force re-registration; pushed forward by the timeout
	 * after each such refresh.
	 */
	private long engineRuleRefreshExpiry_;
	private final long engineRuleRefreshTimeoutMillis_;

	/**
	 * Starts at zero, so the first upsertEngineDBStatusIfExpired call writes the status.
	 */
	private long engineDBStatusExpiry_ = 0;
	private final long engineDBStatusRefreshTimeoutMillis_;

	private final boolean remoteEngineMode_;
	
	/**
	 * Only stores collaborators and starts the rule refresh window; init must run before
	 * registration, because configuration values, buffers and the codec are set there.
	 */
	FMEEngineInstance(IFMEResourceBundle resBundle, MessageLogger msgLogger,
			FMEServerPortPool portPool, FMEServerNodeSessionConnectionPool nodeSessionPool, 
			String logPath, String engineResultsPath, boolean enableProfiling, 
			FMEEngineManager engineManager, FMEServerJobRouter jobRouter, String transactionHost,
			AutomationsLogger automationsLogger, JobStatisticsManager jobStatMgr, 
			EncryptionKeyManager encryptionKeyManager, RetryManager retryManager, 
			long engineRuleRefreshTimeout, long engineDBStatusRefreshTimeout, boolean remoteEngineMode, 
			FMEEnginesConfig enginesConfig)
	{
		resBundle_ = resBundle;
		msgLogger_ = msgLogger;
		portPool_ = portPool;
		nodeSessionPool_ = nodeSessionPool;
		logPath_ = logPath;
		engineResultsPath_ = engineResultsPath;
		enableProfiling_ = enableProfiling;
		engineManager_ = engineManager;
		jobRouter_ = jobRouter;
		transactionHost_ = transactionHost;
		automationsLogger_ = automationsLogger; 
		jobStatMgr_ = jobStatMgr;
		encryptionKeyManager_ = encryptionKeyManager;
		retryManager_ = retryManager;
		engineRuleRefreshTimeoutMillis_ = engineRuleRefreshTimeout;
		// The rule refresh clock starts at construction, so with a timeout of 60000 no forced
		// refresh happens during the first minute.
		engineRuleRefreshExpiry_ = System.currentTimeMillis() + engineRuleRefreshTimeoutMillis_;
		engineDBStatusRefreshTimeoutMillis_ = engineDBStatusRefreshTimeout;	
		remoteEngineMode_ = remoteEngineMode;
		enginesConfig_ = enginesConfig;
	}
	
	/**
	 * Runs its steps in order and returns false at the first one that fails; it also returns false
	 * when SECURITY_FME_SERVER_CLUSTER is absent, since registerFmeEngine compares the engine's
	 * cluster against it.
	 */
	public boolean init(Properties configProperties) 
	{
		
		configProperties_ = configProperties;
		
		if (!loadConfigParams()) {
			return false;
		}
		
		if(!setupComms()) {
			return false;
		}
		
		xFormClient_ = new TransformationClient(resBundle_, msgLogger_);
		notificationClient_ = new JobNotificationClient(logPath_, remoteEngineMode_, jobRouter_);
		// Keep-alive is off by default; any value other than true, case ignored, leaves it off.
		txnSocketChannelKeepAlive_ = Boolean.parseBoolean(configProperties.getProperty("SOCKET_KEEPALIVE", "false"));

		securityCluster_ = configProperties.getProperty("SECURITY_FME_SERVER_CLUSTER");
		return (securityCluster_ != null);
	
	}
	
	/**
	 * Reads required and optional settings from the shared Configuration; a missing required key
	 * raises FMEServerException, which is logged and returned as false.
	 */
	private boolean loadConfigParams()
	{
		Configuration configuration = Configuration.configuration();
		try {
						
			nodeName_ = configuration.getString(Configuration.PropertyKey.NODE_NAME);
			maxTransactionResultSuccesses_ = configuration.getInt(Configuration.PropertyKey.MAX_TRANSACTION_RESULT_SUCCESSES);
			maxTransactionResultFailures_ = configuration.getInt(Configuration.PropertyKey.MAX_TRANSACTION_RESULT_FAILURES);
			channelReadBufferSize_ = configuration.getIntOrDefault(Configuration.PropertyKey.CHANNEL_READ_BUFFER_SIZE, 8192);
			successfulResultPrefix_ = configuration.getString(Configuration.PropertyKey.SUCCESSFUL_RESULT_PREFIX);
			maxRegistrationReadAttempts_ = configuration.getLongOrDefault(Configuration.PropertyKey.MAX_REGISTRATION_READ_ATTEMPTS, 1000);
			registrationReadRetryWait_ = configuration.getLongOrDefault(Configuration.PropertyKey.REGISTRATION_READ_RETRY_WAIT, 10);
			// The setting is in seconds; multiplying by 1000 gives milliseconds.
			maintenanceIdleWait_ = configuration.getLongOrDefault(Configuration.PropertyKey.MAINTENANCE_IDLE_WAIT, 0) * 1000;
			areYouThereMsg_ = configuration.getString(Configuration.PropertyKey.ARE_YOU_THERE_MSG);
			servicesUsingFaultTolerator_ = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.SERVICES_USING_FAULT_TOLERATOR, true);
			processMonitorAdminPort_ = configuration.getIntOrDefault(Configuration.PropertyKey.NODE_ENGINE_ADMIN_PORT, kQSDefaultProcessMonitorAdminPort);
			serverWebURL_ = configuration.getString(Configuration.PropertyKey.FME_SERVER_WEB_URL);
			return true;

		} catch (FMEServerException e) {
			msgLogger_.error(e.getMessage());
			return false;
		}
	}
				
	/**
	 * The padded names keep the logged name/value columns aligned.
	 */
	void logInitParamValues()
	{
		msgLogger_.inform(kResLogConfigBlankLine);
		msgLogger_.inform(kResConfigFmeInstanceParamsHeader);
		msgLogger_.inform(kResLogConfigBlankLine);
		msgLogger_.inform(kResLogConfigNameValuePair, "NODE_ENGINE_ADMIN_PORT                ", processMonitorAdminPort_);
		msgLogger_.inform(kResLogConfigBlankLine);
		msgLogger_.inform(kResLogConfigNameValuePair, "MAX_TRANSACTION_RESULT_SUCCESSES      ", maxTransactionResultSuccesses_);
		msgLogger_.inform(kResLogConfigNameValuePair, "MAX_TRANSACTION_RESULT_FAILURES       ", maxTransactionResultFailures_);
		msgLogger_.inform(kResLogConfigNameValuePair, "MAX_JOB_RETRIES                       ", enginesConfig_.getMaxJobRetries());
		msgLogger_.inform(kResLogConfigNameValuePair, "MAX_REGISTRATION_READ_ATTEMPTS        ", maxRegistrationReadAttempts_);
		msgLogger_.inform(kResLogConfigNameValuePair, "REGISTRATION_READ_RETRY_WAIT          ", registrationReadRetryWait_);
		msgLogger_.inform(kResLogConfigNameValuePair, "ARE_YOU_THERE_MSG                     ", areYouThereMsg_);
		msgLogger_.inform(kResLogConfigNameValuePair, "SUCCESSFUL_RESULT_PREFIX              ", successfulResultPrefix_);
		msgLogger_.inform(kResLogConfigNameValuePair, "CHANNEL_READ_BUFFER_SIZE              ", channelReadBufferSize_);
		msgLogger_.inform(kResLogConfigNameValuePair, "SERVICES_USING_FAULT_TOLERATOR        ", servicesUsingFaultTolerator_);
		msgLogger_.inform(kResLogConfigBlankLine);
		msgLogger_.inform(kResConfigInitParamsFooter);
		msgLogger_.inform(kResLogConfigBlankLine);
	}

	/**
	 * Must run after loadConfigParams, because buffer sizes come from channelReadBufferSize_;
	 * returns false if the charset or its encoder cannot be created.
	 */
	private boolean setupComms() 
	{
		byteBuf_   = ByteBuffer.allocateDirect(channelReadBufferSize_);
		charBuf_   = CharBuffer.allocate(channelReadBufferSize_);
		
		Charset charset;
		try {
			charset = Charset.forName(charsetName_);
		} catch (Exception ex) {
			msgLogger_.error(kResFmeEngineSetCharsetException);
			msgLogger_.logStackTrace(ex);
			return false;
		}
		decoder_   = charset.newDecoder();

		try {
			encoder_ = charset.newEncoder();
		} catch (UnsupportedOperationException ex) {
			msgLogger_.error(kResFmeEngineSetCharsetException);
			msgLogger_.logStackTrace(ex);
			return false;
		}
		return true;
	}

	String getEngineName(){ 
		return engineName_; 
	}

	String getEngineHost(){ 
		return engineHost_; 
	}

	String getNodeName(){ 
		return nodeName_; 
	}

	String getFMEPlatform(){ 
		return fmePlatform_; 
	}

	int getFMEBuildNumber(){ 
		return fmeBuildNum_; 
	}

	String getPID(){ 
		return fmePID_; 
	}

	int getResultSuccessCount(){ 
		return resultSuccessCount_; 
	}

	int getResultFailureCount(){ 
		return resultFailureCount_; 
	}

	int getMaxTransactionResultSuccesses(){ 
		return maxTransactionResultSuccesses_; 
	}

	int getMaxTransactionResultFailures(){ 
		return maxTransactionResultFailures_; 
	}

	int getTransactionPort(){ 
		return transactionPort_; 
	}

	/**
	 * Returns the job only when the current command runs a job and carries a request; otherwise
	 * null, as in the initial WAKEUP state.
	 */
	JobRequest getCurrentJob() {
		if (currentJobCommand_.getType() != JobCommandType.RUN_JOB || currentJobCommand_.getJobRequest().isEmpty()) {
			return null;
		}

		return currentJobCommand_.getJobRequest().get();
	}

	FMEEngineType getEngineType() {
		return engineType_;
	}

	/**
	 * Child engines register with the engine manager instead of upserting status, and run()
	 * exempts them from the idle and result-count restarts.
	 */
	boolean isChildEngine() {
		return jobContextId_ != null && !jobContextId_.isEmpty();
	}

	boolean isStandardEngine() {
		return engineType_ == FMEEngineType.STANDARD;
	}

	boolean isDynamicEngine() {
		return engineType_ == FMEEngineType.DYNAMIC;
	}

	boolean isUtilityEngine() {
		return engineType_ == FMEEngineType.UTILITY;
	}
	
	String getJobContext() {
		return jobContextId_;
	}

  	List<String> getQueueNamesForRegistration()
  	{ 
  		return engineJobQueueNames_; 
  	}

  	List<String> getEnginePropsForRegistration()
  	{ 
  		return engineProps_;
  	}

  	long getPhysicalMemory() {
  		return physicalMemory_;
  	}

  	long getProcessorCount() {
  		return processorCount_;
  	}

	long getEngineRuleRefreshTimeoutMillis() {
		return engineRuleRefreshTimeoutMillis_;
	}

	long getEngineRuleRefreshExpiry() {
		return engineRuleRefreshExpiry_;
	}

	void setEngineRuleRefreshExpiry(long engineRuleRefreshExpiry) {
		this.engineRuleRefreshExpiry_ = engineRuleRefreshExpiry;
	}
	
	void setTimePrecision(long timePrecision) {
		timePrecision_ = timePrecision;
	}

	/**
	 * Switches to non-blocking so the one-byte probe returns at once instead of waiting for data;
	 * a read of -1 means the peer closed, and an IOException also counts as a lost connection.
	 */
	private boolean testConnection()
	{
		try {
			txnSocketChannel_.configureBlocking(false); 
			int	numBytesRead = txnSocketChannel_.read(tempBuffer_);
			txnSocketChannel_.configureBlocking(true);
			if (numBytesRead != -1) {
				return true;
			}
		} catch (IOException ex) {
			return false;
		}
		return false;
	}

	boolean isRunning(long jobID) {
		return currentJobCommand_.getType() == JobCommandType.RUN_JOB &&
				currentJobCommand_.getJobRequest().isPresent() &&
				currentJobCommand_.getJobRequest().get().getJobID() == jobID;
	}

	/**
	 * The cast is reached only after the checks confirm a RunWorkspace utility request, and the
	 * match is on its request id.
	 */
	boolean isUtilityEngineRunningWorkspace(String requestID) {
		return currentJobCommand_.getType() == JobCommandType.UTILITY &&
				currentJobCommand_.getUtilityRequest().isPresent() &&
				currentJobCommand_.getUtilityRequest().get().getType() == UtilityEngineRequest.UtilityEngineRequestType.RunWorkspace &&
				((RunWorkspaceRequest)currentJobCommand_.getUtilityRequest().get()).getRequestID().equals(requestID);
	}

	/**
	 * First registration step: reads one length-prefixed message in polling mode and keeps it for
	 * parseRegistrationRequest.
	 */
	boolean readFromRegistrationSocketChannel(SocketChannel socketChannel)
	{
		msgLogger_.inform(kResFmeEngineRegistering);
		StringBuilder response = new StringBuilder();
		registrationChannel_ = socketChannel;
		if( !getFMEResponse(registrationChannel_, response, true, "")) {
			msgLogger_.error(kResFmeEngineNameReadError);
			return false;
		}
		registrationPortMessage_ = response.toString();
		return true;
	}

	/**
	 * The local port recorded here is sent to the engine in the registration reply, and the engine
	 * must echo it back.
	 */
	private boolean checkOutTransactionPort()
	{
		try {
			txnServerSocketChannel_ = portPool_.checkOut(); 
		} catch (Exception e) {
			msgLogger_.logStackTrace(e);
			msgLogger_.error(kResFmeEngineOpenFMEServerSSCFailed);
			return false;
		}
		transactionPort_ = txnServerSocketChannel_.socket().getLocalPort();

		msgLogger_.inform(kResFmeEngineTransactionPortBound, transactionPort_);

		if (!txnServerSocketChannel_.isOpen() || !txnServerSocketChannel_.socket().isBound()) {
			msgLogger_.error(kResFmeEngineRegistrationError);
			return false;
		}
		return true;
		
	}

	void setJobAborted(String reason) {
		jobAborted_ = true;
		jobAbortedReason_ = reason;
	}
	
	void restartProcessWhenNotBusy() {
		restart_ = true;
	}

	/**
	 * Asks the node's process monitor, over a pooled node session closed by try-with-resources, to
	 * restart this process by name and pid, then disconnects; if the request throws, the exception
	 * propagates before disconnect here.
	 */
	void restartProcess() throws FMEServerException 
	{
		Map<String, String> directives = new HashMap<String, String>();
		IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(engineHost_, processMonitorAdminPort_, securityCluster_, directives);
		try(IFMEServerNodeSession nodeSession = nodeSessionPool_.checkOut(info, directives)) {
			nodeSession.restartProcess(engineName_, getPID());
		}
		disconnect();
	}

	/**
	 * Same path as restartProcess, but asks the process monitor to stop the process.
	 */
	void stopProcess() throws FMEServerException 
	{
		Map<String, String> directives = new HashMap<String, String>();
		IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(engineHost_, processMonitorAdminPort_, securityCluster_, directives);
		try(IFMEServerNodeSession nodeSession = nodeSessionPool_.checkOut(info, directives)) {
			nodeSession.stopProcess(engineName_, getPID());
		}
		disconnect();
	}
	
	/**
	 * Polls accept in non-blocking mode so registration cannot wait forever; 1000 attempts with a
	 * 10 ms wait give up after about ten seconds. Once a connection arrives, blocking mode is
	 * restored, keep-alive applied, and the engine's first message read and stored.
	 */
	private boolean acceptOnTransactionPort()
	{
		try {
			
			txnServerSocketChannel_.configureBlocking(false); 
			
			txnSocketChannel_ = txnServerSocketChannel_.accept();
			
			long acceptAttempts = 0;
			while (txnSocketChannel_ == null) {

				acceptAttempts++;

				txnSocketChannel_ = txnServerSocketChannel_.accept();
				
				if(acceptAttempts >= maxRegistrationReadAttempts_) {
					
					msgLogger_.error(kResFmeEngineMaxNonBlockingAcceptAttempts, maxRegistrationReadAttempts_, registrationReadRetryWait_ );
					
					txnServerSocketChannel_.configureBlocking(true);
					return false;
				}

				try {
					Thread.sleep(registrationReadRetryWait_);
				} catch (InterruptedException e) {
					msgLogger_.error(e.getLocalizedMessage());

					txnServerSocketChannel_.configureBlocking(true);
					
					return false;
				}
			}
			
			txnServerSocketChannel_.configureBlocking(true);
			msgLogger_.debug(kResFmeEngineNonBlockingAccept, acceptAttempts);

			if(txnSocketChannelKeepAlive_) {
				txnSocketChannel_.socket().setKeepAlive(true);
				msgLogger_.inform(kResFmeEngineSocketKeepAlive, txnSocketChannel_.socket().getKeepAlive());
			}

			StringBuilder response = new StringBuilder();
			// The stored message is checked later by validateTransactionPortConnectRequest.
			getFMEResponse(txnSocketChannel_, response, true, "");
			transactionPortMessage_ = response.toString();
			
		} catch (IOException ex) {
			msgLogger_.error(kResFmeEngineAcceptTransactionError);
			msgLogger_.logStackTrace(ex);
			return false;
		}
		
		return true;
	}


	/**
	 * Final registration step. A blank name or host returns the current connection flag without
	 * registering. Otherwise isConnected_ is set before registering and reset if that throws, so
	 * the return value shows whether registration succeeded.
	 */
	private boolean doPostEngineRegistration() {

		if (StringUtils.isBlank(engineName_) || StringUtils.isBlank(engineHost_)) {
			msgLogger_.inform(kResFmeEngineRegisterWithServerFailed, engineName_, engineHost_, fmeBuildNum_);
			return isConnected_;
		}
		
		try {

			isConnected_ = true;
			if (isChildEngine()) {
				engineManager_.registerChildEngine(this);
			} else {
				upsertEngineDBStatus();
			}
			msgLogger_.inform(kResFmeEngineConnectionAccepted, engineName_, engineHost_, fmeBuildNum_);
		} catch (FMEServerException e) {
			isConnected_ = false;
			msgLogger_.inform(kResFmeEngineRegistrationFailedDBInsert, engineName_, engineHost_, fmeBuildNum_, e.getLocalizedMessage());
		}

		return isConnected_;
	}


	/**
	 * Handshake order: check the security cluster (replying with a failure on mismatch), check out
	 * a transaction port, send the success JSON and its CRC on the registration socket, expect the
	 * port echoed as text, accept the transaction connection, read the CRC of the engine's first
	 * message there, then validate and record the engine. Each failing step returns false at that
	 * point.
	 */
	boolean registerFmeEngine(
			long machineKey, 
			String baseCapability,
			Map<String, String> capabilities,
			Map<String, String> sharedResourcePaths,
			FMEEncryptionKeys encryptionKeys,
			IFMEProxyConfig proxyConfig) {
		// Stored before any check so run() can later compare it with the current keys.
		encryptionKeyChecksum_ = encryptionKeys.getChecksum();
		if (!securityCluster_.equals(engineSecurityCluster_)) {
			reportRegistrationFailure(machineKey, "security-cluster-mismatch");
			msgLogger_.error(kResFmeEngineCheckSecurityClusterFailed, securityCluster_, engineSecurityCluster_);
			return false;
		}
		if (!checkOutTransactionPort()) {
			return false;
		}
		
	    // A fresh id for each registration; the engine must return it in its first
	    // transaction-port message.
	    sessionId_ = UUID.randomUUID().toString();

		String message = buildRegistrationSuccessResponse(baseCapability, capabilities, transactionHost_, transactionPort_, machineKey, sessionId_, sharedResourcePaths, encryptionKeys, proxyConfig);
		if(message == null || !sendFMEMessage(registrationChannel_, message)) {
			return false;
		}
		if (!sendFMEMessage(registrationChannel_, generateCrcCode(machineKey, message))) {
			return false;
		}

		StringBuilder builder = new StringBuilder();
		if(!getFMEResponse(registrationChannel_, builder, true, "")) {
			return false;
		}
		String transactionPortString = builder.toString();
		// For port 7070 the engine must reply with exactly "7070".
		if (!transactionPortString.equals(Integer.toString(transactionPort_))) {
			return false;
		}
		
		if (!acceptOnTransactionPort()) {
			return false;
		}
		
		builder = new StringBuilder();
		if(!getFMEResponse(txnSocketChannel_, builder, true, "")) {
			return false;
		}
		String crcCode = builder.toString();
		
		return validateTransactionPortConnectRequest(machineKey, crcCode) && doPostEngineRegistration();
	}

	/**
	 * Mirrors the success path: a registered=false JSON with the reason, then its CRC; write
	 * failures are ignored.
	 */
	void reportRegistrationFailure (long machineKey, String reason) {

		String message = buildRegistrationFailureResponse(reason, machineKey);
		if (message == null) {
			return;
		}
		
		sendFMEMessage(registrationChannel_, message);
		sendFMEMessage(registrationChannel_, generateCrcCode(machineKey, message));
		
	}

	/**
	 * Name, host, build, pid, platform, security cluster, memory and processor count are required;
	 * context-id, engine-type (default STANDARD) and the queue and property lists are optional. A
	 * missing key or wrong type returns false.
	 */
	boolean parseRegistrationRequest() {

		try {
			JSONObject json = new JSONObject(new JSONTokener(registrationPortMessage_));
			engineName_  = json.getString("instance-name");
			engineHost_   = json.getString("host-name");
			fmeBuildNum_ = json.getInt("build-number");
			fmePID_     = String.valueOf(json.getInt("pid"));
			fmePlatform_ = json.getString("platform-name");
			engineSecurityCluster_ = json.getString("security-cluster");
			jobContextId_ = json.optString("context-id");
			engineType_ = FMEEngineType.valueOf(json.optString("engine-type", "STANDARD"));
			if (json.has("engine-queues")) {
				// "a,b" becomes [a, b]; StringUtils.split drops empty tokens, so "a,,b" also gives
				// [a, b].
				engineJobQueueNames_ = Arrays.asList(StringUtils.split(json.getString("engine-queues"), ","));
			}

			if (json.has("engine-assignment-properties")) {
				JSONArray props = json.getJSONArray("engine-assignment-properties");
				for (int i = 0; i < props.length(); i++) {
					engineProps_.add(props.getString(i));
				}
			}

			// engineProps_ is only appended to here, so a second successful call adds these values
			// again.
			engineProps_.add(engineType_.asSystemPropertyString());
			engineProps_.add(engineName_);
			engineProps_.add(engineHost_);
			engineProps_.add(String.valueOf(fmeBuildNum_));
			engineProps_.add(fmePlatform_);
			physicalMemory_ = json.getLong("physical-memory-in-bytes");
			processorCount_ = json.getLong("processor-count");
		} catch (JSONException | NumberFormatException  e) {
			return false;
		}

		return true;
	}

	/**
	 * Capability names are trimmed by format and the host key is left out when null; on
	 * JSONException this returns null, which registerFmeEngine treats as a failure.
	 */
	private static String buildRegistrationSuccessResponse(
			String baseCapability,
			Map<String, String> capabilities,
			String transactionHost,
			int transactionPort,
			long machineKey,
			String sessionId,
			Map<String, String> sharedResourcePaths, 
			FMEEncryptionKeys encryptionKeys,
			IFMEProxyConfig proxyConfig)
	{
		try {
			JSONObject jsonCapabilities = new JSONObject();
			for (Map.Entry<String, String> capability : capabilities.entrySet()) {
				jsonCapabilities.put(format(capability.getKey()), capability.getValue());
			}
			
			JSONObject jsonPaths = new JSONObject();
			for (Map.Entry<String, String> macroDef : sharedResourcePaths.entrySet()) {
				jsonPaths.put(macroDef.getKey(), macroDef.getValue());
			}

			JSONObject json = new JSONObject();
			json.put("registered", true);
			json.put("base-capability", baseCapability);
			json.put("capabilities", jsonCapabilities);
			if (transactionHost != null) {
				json.put("transaction-host", transactionHost);
			}
			json.put("transaction-port", transactionPort);
			json.put("machine-key", machineKey);
			json.put("id", sessionId);
			json.put("paths", jsonPaths);
			json.put("encryption", buildEncryptionInformation(encryptionKeys));
			json.put("ports", buildPortInformation());
			if (proxyConfig != null && proxyConfig.getIsProxyEnabled()) {
				json.put("proxyconfig", buildProxyInformation(proxyConfig));
			}
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Every key goes with its name, prefix and Base64 bytes; the encryption key's name is added
	 * only when one is set.
	 */
	private static JSONObject buildEncryptionInformation(FMEEncryptionKeys encryptionKeys) {
		var json = new JSONObject();
		json.put("keys", encryptionKeys.getAllKeys().stream().map(FMEEngineInstance::toJson).collect(Collectors.toList()));
		var keyUsedForEncryption = encryptionKeys.getKeyUsedForEncryption();
		if (keyUsedForEncryption != null) {
			json.put("key-used-for-encryption", keyUsedForEncryption.getName());
		}
		return json;
	}

	/**
	 * Reports the configured ports of the Connections and Core sessions so the engine can reach
	 * them.
	 */
	private static JSONObject buildPortInformation() {
		var json = new JSONObject();
		json.put("connection-request-port", Configuration.configuration().port(Configuration.SessionType.Connections));
		json.put("core-request-port", Configuration.configuration().port(Configuration.SessionType.Core));
		return json;
	}

	private static JSONObject toJson(FMEEncryptionKey key) {
		var json = new JSONObject();
		json.put("name", key.getName());
		json.put("prefix", key.getPrefix());
		json.put("bytes", Base64.getEncoder().encodeToString(key.getBytes()));
		return json;
	}

	/**
	 * Non-proxy hosts are converted with toRegex, and credentials are included only when the proxy
	 * requires authentication.
	 */
	private static JSONObject buildProxyInformation(IFMEProxyConfig proxyConfig) {
		JSONObject jsonProxyConfig = new JSONObject();
		jsonProxyConfig.put("host", proxyConfig.getHost());
		jsonProxyConfig.put("port", proxyConfig.getPort());
		jsonProxyConfig.put("scheme", proxyConfig.getScheme());
		jsonProxyConfig.put("non-proxy-hosts", new JSONArray(proxyConfig.getNonProxyHosts().stream().map(FMEProxyConfig::toRegex).collect(Collectors.toList())));
		if (proxyConfig.getRequiresAuthentication()) {
			JSONObject jsonProxyCredentials = new JSONObject();
			jsonProxyCredentials.put("user-name", proxyConfig.getAuthenticationCredentials().getUserName());
			jsonProxyCredentials.put("password", proxyConfig.getAuthenticationCredentials().getPassword());
			jsonProxyCredentials.put("authentication-method", proxyConfig.getAuthenticationCredentials().getAuthenticationMethod());
			jsonProxyConfig.put("credentials", jsonProxyCredentials);
		}
		return jsonProxyConfig;
	}
	
	/**
	 * The same function checks the engine's first transaction message in
	 * validateTransactionPortConnectRequest, so both directions depend on the exact message text
	 * and machine key.
	 */
	private static String generateCrcCode(long machineKey, String message) {
		return FMESecurityFactory.generateCrcCode(machineKey, message);
	}

	private static String buildRegistrationFailureResponse(String reason, long machineKey) {
		try {
			JSONObject json = new JSONObject();
			json.put("registered", false);
			json.put("failure-reason", reason);
			json.put("machine-key", machineKey);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}

	}
	
	/**
	 * Removes trailing whitespace and an optional colon after it: "Max Features :" and "Max
	 * Features  " both become "Max Features", while "Max Features:" is unchanged because the colon
	 * must follow whitespace.
	 */
	private static String format(String string) {
		return string.replaceAll("\\s+:?$", "");
	}

	/**
	 * Accepts the transaction connection only if the received CRC matches the one computed over
	 * the stored first message and that message's id equals sessionId_; a parse error also returns
	 * false.
	 */
	private boolean validateTransactionPortConnectRequest(long machineKey, String expectedCrcCode) {

		String actualCrcCode = generateCrcCode(machineKey, transactionPortMessage_);

		if (!expectedCrcCode.equals(actualCrcCode)) {
			return false;
		}

		try {
			JSONObject json = new JSONObject(new JSONTokener(transactionPortMessage_));

			String sessionId = json.getString("id");
			return sessionId.equals(sessionId_);
		} catch (JSONException  | NumberFormatException e) {
			return false;
		}
	}

	private boolean sendFMETranslationRequest(String keyword, String request)
	{
		return sendFMETranslationRequest(txnSocketChannel_, keyword, request);
	}	
	
	/**
	 * A request is two messages, keyword then body; the body is not sent if writing the keyword
	 * fails.
	 */
	private boolean sendFMETranslationRequest(SocketChannel channel, String keyword, String request)
	{
		return sendFMEMessage(channel, keyword) && sendFMEMessage(channel, request);
	}	
	
	/**
	 * The length counts encoded bytes, not characters, so "é" is sent with length 2, and
	 * ByteBuffer's default big-endian order puts the high byte first. I/O errors are not logged
	 * while a job is being aborted.
	 */
	private boolean sendFMEMessage(SocketChannel channel, String msg)
	{
		try {
			// each message is a 4-byte length followed by the encoded text
			ByteBuffer msgBuffer = encoder_.encode(CharBuffer.wrap(msg));
			int msgSize = msgBuffer.limit();
			ByteBuffer writeBuffer = ByteBuffer.allocate(4 + msgSize);
			writeBuffer.putInt(msgSize);
			writeBuffer.put(msgBuffer);
			writeBuffer.flip();

			// A blocking channel gets one write call; a non-blocking one is written in a loop
			// until the buffer is drained.
			if (channel.isBlocking()) {
				channel.write(writeBuffer);
			} else {
				while (writeBuffer.hasRemaining()) {
					channel.write(writeBuffer); 
				}
			}
		} catch (CharacterCodingException ex) {
			msgLogger_.error(kResFmeEngineMsgEncodeError);
			msgLogger_.logStackTrace(ex);
			return false;
		} catch (IOException ex) {
			if (!jobAborted_) {
				msgLogger_.error(kResFmeEngineWriteError);
				msgLogger_.logStackTrace(ex);
			}
			return false;
		}
		return true;
	}	

	/**
	 * Reads messages until one has "result"; earlier ones are progress updates with running
	 * totals. Each refreshes the engine status and job counts, and for dynamic engines credits the
	 * rise since the last stash, so a stash of 1200 ms CPU and a new total of 2000 ms adds 800.
	 * Only the final message, or the failing one, is appended.
	 */
	private boolean getTranslationResponse(StringBuilder response, String logPrefix, LogCallback logger) {
		
		while (true) {
			
			StringBuilder r = new StringBuilder();
			if (!getFMEResponse(r, logPrefix)) {

				response.append(r.toString());
				return false;
			}

			try {
				JSONObject json = new JSONObject(r.toString());

				double userTime = json.getDouble("user-time");
				double systemTime = json.getDouble("system-time");
				double elapsedTime = json.getDouble("elapsed-time");
				
				// Seconds to milliseconds: user 1.25 plus system 0.5 gives 1750.
				long cpuTotalMillis = (long)((userTime + systemTime) * 1000);
				long elapsedTimeTotalMillis = (long)(elapsedTime * 1000);
				
				try {
					upsertEngineDBStatus();
				} catch (FMEServerException e) {
					msgLogger_.error(e.getLocalizedMessage());
					msgLogger_.logStackTrace(e);
				}
				
				JobRequest currentJob = getCurrentJob();
				if (isDynamicEngine()) { 
					JobStatStash jobStatStash = jobStatMgr_.getStashedStat(currentJob.getJobID());
					
					// The new totals replace the stash, so the next progress message is credited
					// only for what it adds.
					long deltaCreditMillis = cpuTotalMillis - jobStatStash.getCpuCreditMillis();
					jobStatMgr_.incrementDeltaCPUCreditsUsed(deltaCreditMillis);
					long deltaElapsedTimeMillis = elapsedTimeTotalMillis - jobStatStash.getElapsedTimeMillis();
					jobStatMgr_.incrementDeltaElapsedTimeUsed(deltaElapsedTimeMillis);
					
					jobStatMgr_.stashStat(currentJob.getJobID(), new JobStatStash(cpuTotalMillis, elapsedTimeTotalMillis));
				}

				if (currentJob != null) {
					currentJob.setNumLines(json.getInt("message-count"));
					currentJob.setNumWarnings(json.getInt("warning-count"));
					currentJob.setNumErrors(json.getInt("error-count"));

				}
				
				if (json.has("result")) {

					if (isDynamicEngine()) {
						// Rounds the final totals up to the next multiple of timePrecision_: with
						// 1000, a CPU total of 2300 adds 700, and an exact multiple such as 2000
						// still adds a full 1000.
						if (timePrecision_ > 0) {
							long deltaCreditPrecisionMillis = timePrecision_ - (cpuTotalMillis % timePrecision_);
							jobStatMgr_.incrementDeltaCPUCreditsUsed(deltaCreditPrecisionMillis);
							long elapsedTimePrecisionMillis = timePrecision_ - (elapsedTimeTotalMillis % timePrecision_);
							jobStatMgr_.incrementDeltaElapsedTimeUsed(elapsedTimePrecisionMillis);
						}
						jobStatMgr_.deleteStashedStat(currentJob.getJobID());
					}

					response.append(r.toString());
					break;
				}
			} catch (JSONException e) {
				response.append(r.toString());
				logger.error(e.getLocalizedMessage());
				logger.error(r.toString());
				logger.logStackTrace(e);
				return false;
			}
		}
		return true;
		}
		
	/**
	 * Same loop as getTranslationResponse without statistics: a read failure throws
	 * FMEServerException, and invalid JSON is logged and rethrown.
	 */
	private String getUtilityEngineResponse(MessageLogger logger) throws FMEServerException {
		
		while (true) {
			
			StringBuilder r = new StringBuilder();
			if (!getFMEResponse(r, "")) {

				throw new FMEServerException(resBundle_.getMessage(kResFmeEngineUtilityWaitForResultFailed));
			}

			try {
				
				JSONObject json = new JSONObject(r.toString());
				if (json.has("result")) {
					return r.toString();
				}
			} catch (JSONException e) {
				logger.error(kResFmeEngineUtilityResultInvalidJson, r.toString());
				throw e;
			}
		}
	}
	
	/**
	 * Blocking read on the transaction socket.
	 */
	private boolean getFMEResponse(StringBuilder response, String logPrefix)
	{
		return getFMEResponse(txnSocketChannel_, response, false, logPrefix);
	}

	/**
	 * Reads one framed message: the 4-byte length, then exactly that many bytes, decoded in
	 * chunks. In polling mode both parts retry with sleeps up to maxRegistrationReadAttempts_, and
	 * a -1 read fails at once. The channel's blocking mode is restored in finally, and text is
	 * appended to response only after a full read.
	 */
	private boolean getFMEResponse(SocketChannel channel, StringBuilder response, boolean nonBlocking, String logPrefix)
	{
		boolean isBlockingChannel = channel.isBlocking();

		StringBuilder FMEServerResponse = new StringBuilder();

		long bytesRead = 0;
		long totalBytesRead = 0;

		try {
			// All shared buffers are reset so bytes left over from an earlier message cannot leak
			// into this one.
			msgSizeBuffer_.clear();
			byteBuf_.clear();
			charBuf_.clear();
			
			if (nonBlocking) {
					
				long readAttempts = 0; 
				channel.configureBlocking(false); 

				// The loop ends once at least one byte arrives; the end-of-stream check comes
				// before the attempt cap, so a closed socket fails immediately.
				while (bytesRead == 0) {

					bytesRead = channel.read(msgSizeBuffer_);

					if(bytesRead == -1) {
						msgLogger_.error(kResFmeEngineNoLengthReturned, logPrefix);
						return false;
					}

					if(readAttempts >= maxRegistrationReadAttempts_) {

						msgLogger_.error(kResFmeEngineMaxNonBlockingMsgLengthReadAttempts, logPrefix, maxRegistrationReadAttempts_, registrationReadRetryWait_);

						return false;
					}

					readAttempts++;

					if (bytesRead == 0) {
						try {
							Thread.sleep(registrationReadRetryWait_);
						} catch (InterruptedException e) {
							msgLogger_.error(logPrefix + e.getLocalizedMessage());
							return false;
						}	
					}		   
				}
				msgLogger_.debug(kResFmeEngineNonBlockingMsgLengthRead, logPrefix, readAttempts, bytesRead);
			} else {
				bytesRead = channel.read(msgSizeBuffer_);
			}


			if(bytesRead <= 0) {
				msgLogger_.error(kResFmeEngineNoLengthReturned, logPrefix);
				return false;
			}

			msgSizeBuffer_.flip();
			// Read as a big-endian int, matching sendFMEMessage.
			int msgLength = msgSizeBuffer_.getInt();

			// Bad or unmappable bytes are dropped rather than failing the read.
			decoder_.onMalformedInput(CodingErrorAction.IGNORE);
			decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);
			decoder_.reset();
			
			long readAttempts = 0;
			
			while (totalBytesRead < msgLength) {

				// Caps the buffer limit so a read never takes bytes of the next message: with 8192
				// capacity, an empty buffer and 300 bytes left, the limit becomes 300, but with
				// 10000 left the whole capacity is used.
				int remain = (int)(msgLength - totalBytesRead);
				int limit = byteBuf_.position() + remain;

				if (limit < byteBuf_.capacity()) {
					byteBuf_.limit(limit);
				}

				if (nonBlocking) {
					
					bytesRead = channel.read(byteBuf_);

					if(bytesRead == -1) {
						msgLogger_.error(kResFmeEngineNoMsgReturned, logPrefix);
						return false;
					}

					if(readAttempts >= maxRegistrationReadAttempts_) {

						msgLogger_.error(kResFmeEngineMaxNonBlockingMsgReadAttempts, logPrefix, maxRegistrationReadAttempts_, registrationReadRetryWait_);
						return false;
					}
					
					if (bytesRead == 0) {
						
						readAttempts++;
						
						try {
							Thread.sleep(registrationReadRetryWait_);
						} catch (InterruptedException e) {
							msgLogger_.error(logPrefix + e.getLocalizedMessage());
							return false;
						}										
					}
				} else {
					// In blocking mode a read of 0 or -1 ends the loop early, and the length check
					// below reports the shortfall.
					bytesRead = channel.read(byteBuf_);
					if(bytesRead <= 0) {
						break;
					}
				}

				if(bytesRead > 0) {
					totalBytesRead += bytesRead;

					byteBuf_.flip();
					// endOfInput is false so an incomplete trailing UTF-8 sequence stays in
					// byteBuf_; compact moves it to the front for the next read.
					decoder_.decode(byteBuf_, charBuf_, false);
					charBuf_.flip();
					FMEServerResponse.append(charBuf_);
					charBuf_.clear();
					byteBuf_.compact(); 
				}
			}

			if (nonBlocking) {
				msgLogger_.debug(kResFmeEngineNonBlockingMsgRead, logPrefix, readAttempts, bytesRead);
			}

			// Leftover bytes are decoded as final input and the decoder is flushed.
			if(byteBuf_.position() > 0) {				
				byteBuf_.flip();
				decoder_.decode(byteBuf_, charBuf_, true);
				decoder_.flush(charBuf_); 
				charBuf_.flip();
				FMEServerResponse.append(charBuf_);
			}

			// If the header says 500 but only 320 bytes arrived, this logs both numbers and
			// returns false.
			if(totalBytesRead != msgLength) {
				msgLogger_.error(kResFmeEngineResponseLengthInvalid, logPrefix, msgLength, totalBytesRead);
				return false;
			}
		} catch (CharacterCodingException ex) {
			msgLogger_.error(kResFmeEngineMsgDecodeError, logPrefix);
			msgLogger_.logStackTrace(ex);
		} catch (IOException ex) {

			// During an abort the I/O error is not logged, and the thread's interrupt flag is
			// cleared.
			if (jobAborted_) {
				
				Thread.interrupted(); 
				return false;
			}
			
			msgLogger_.error(kResFmeEngineReadError, logPrefix);
			return false;
			
		} catch (RuntimeException e ) {
			msgLogger_.error(kResFmeEngineReadingRequestRuntimeException, logPrefix);
			return false;
			
		} finally {
			resetChannelBlockingMode(channel, isBlockingChannel);
		}
		response.append(FMEServerResponse);
		resetChannelBlockingMode(channel, isBlockingChannel);
		return true;
	}

	/**
	 * Restores blocking mode only when the channel was blocking on entry and is still open.
	 */
	private void resetChannelBlockingMode(SocketChannel channel, boolean isBlockingChannel) {
		if (isBlockingChannel && channel.isOpen()) {
			try {
				channel.configureBlocking(true);
			} catch (IOException e) {
				msgLogger_.error(kResFMEEngineCouldNotResetBlockingMode);
			}
		}
	}

	/**
	 * Tells the engine manager only while connected, clearing the flag first, then closes both
	 * sockets and returns the listening socket to the pool, nulling each reference so a repeat
	 * call does nothing. Close errors are ignored.
	 */
	public void disconnect()
	{
		if (isConnected()) {
			isConnected_ = false;
			try {
				engineManager_.onEngineDisconnected(this);
				msgLogger_.inform(kResFmeEngineDisconnected, engineName_, engineHost_);
			} catch (FMEServerException e) {
				msgLogger_.warn(kResFmeEngineFailedDisconnect, engineName_, engineHost_, e.getLocalizedMessage());
			}
		}

		if( registrationChannel_ != null ) {
			try {
				registrationChannel_.close();
			} catch( IOException ex ) {}
			registrationChannel_ = null;
		}

		if( txnSocketChannel_ != null ) {
			try {
				txnSocketChannel_.close();
			} catch( IOException ex ) {}
			txnSocketChannel_ = null;
		}

		if( txnServerSocketChannel_ != null ) {
			portPool_.checkIn( txnServerSocketChannel_ );
			txnServerSocketChannel_ = null;
		}

	}

	Date getLastUpdatedAt () {
		return lastUpdatedAt_;
	}

	boolean isDisconnected() {
		return !isConnected_;
	}

	boolean isConnected() {
		return isConnected_;
	}

	/**
	 * A one-shot timer on a daemon thread that runs the action after delay milliseconds; both
	 * callers cancel it in finally when the work finishes first.
	 */
	private static Timer scheduleTtcTimer(long delay, final Runnable runnable) {
		Timer timer = new Timer(true); 
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runnable.run();
			}
		}, delay);
		return timer;
	}

	/**
	 * Each pass probes the socket, restarts on request or key change, rebuilds the queue names and
	 * fetches a command, resuming a job still marked running on the first pass. Utility and idle
	 * commands are handled inline. A job gets its packages installed, is sent (repeatedly for
	 * run-till-cancelled), and its result is processed before the limits are checked. Any
	 * Throwable ends the loop; finally disconnects and credits uptime.
	 */
	@SuppressWarnings("TryWithIdenticalCatches")
	@Override
	public void run() {
			
		long engineUptimeStartMillis = System.currentTimeMillis();
				
		try {
			boolean jobFound = false;

			boolean initOnce = false;
			
			while (isConnected()) {

				if (!testConnection()) {
					msgLogger_.error(kResFmeEngineConnectionLost, getEngineName(), getEngineHost());
					break;
				}
				
				String currChecksum = encryptionKeyManager_.getEncryptionKeysDB().getChecksum();
				// Keys go to the engine only at registration, so a changed stored checksum forces
				// a restart.
				if (restart_ || !currChecksum.equals(encryptionKeyChecksum_)) {
					restartEngine();
					break;
				}
				
				IJobQueue jobQueue = jobRouter_.getJobQueue();
				
				String[] jobQueueNames;
				try {
					// A failure here falls back to an empty array instead of ending the loop.
					jobQueueNames = getQueueNames(currentJobCommand_.getType(), getEngineName(), lastJobQueueName_, jobFound);
				} catch (FMEServerException e) {
					msgLogger_.error(e.getLocalizedMessage());
					msgLogger_.logStackTrace(e);
					jobQueueNames = new String[0];
				}
				logJobQueueNamesIfChanged(jobQueueNames);
				
				currentJobCommand_.reset();
				
				// Only on the first pass: a job the queue still lists as running on this engine
				// and host is resumed instead of fetching a new one.
				if (!initOnce) {
					JobRequest runningJob = jobQueue.getRunningJob(engineName_, engineHost_);
					if (runningJob != null) {
						msgLogger_.inform(kResFmeEngineRestoreRunningJob, String.valueOf(runningJob.getJobID()));
						currentJobCommand_ = new JobCommand(runningJob);
					}
					initOnce = true;
				}
				
			if (currentJobCommand_.getJobRequest().isEmpty()) {
					
					// Fetches until fetchedValidJobCommand accepts the command, which drops jobs
					// past their TTL; Thread.interrupted clears the flag, and on interruption a
					// fetched job is resubmitted and run() returns.
					do {
						currentJobCommand_ = jobQueue.getJob(engineName_, engineHost_, nodeName_, engineType_, jobQueueNames);
						upsertEngineDBStatusIfExpired();
						if (Thread.interrupted()) {
							try {
								if (currentJobCommand_.getType() == JobCommandType.RUN_JOB && currentJobCommand_.getJobRequest().isPresent()) {
									handleResubmittingJob(currentJobCommand_.getJobRequest().get());
								}
								return;
							} catch (FMEServerException e) {
								msgLogger_.inform(kResFmeEngineFailedToResubmitJob, currentJobCommand_.getJobRequest().get().getJobID(), 
										currentJobCommand_.getJobRequest().get().getRequestForLogging());
								return;
							}
						}
						
					} while (!fetchedValidJobCommand(jobQueue, currentJobCommand_));
					
					// Utility commands are handled here and the loop starts over without the job
					// path.
					if (currentJobCommand_.getType() == JobCommandType.UTILITY) {
						
						if (currentJobCommand_.getUtilityRequest().isPresent()) {
							sendFMEUtilityRequest(currentJobCommand_.getUtilityRequest().get(), jobQueue);
						}

						continue;
					}

					// Any other non-job command means idle time: with a 300000 ms wait and the
					// last job finished 310000 ms ago, the engine restarts; dynamic engines also
					// get uptime credited in chunks of at least one minute.
					if (currentJobCommand_.getType() != JobCommandType.RUN_JOB) {

						jobFound = false;
						if (maintenanceIdleWait_ > 0 &&
								jobWasProcessed() &&
								!isChildEngine()) {

							Date dateLastJobWasProcessed = dateLastJobWasProcessed();

							if (dateLastJobWasProcessed != null) {

								long timeNow = new Date().getTime();

								if ((timeNow-dateLastJobWasProcessed.getTime()) >= maintenanceIdleWait_) {
									restartEngine();
									break;
								}
							}
						}
						engineUptimeStartMillis = updateEngineUptime(engineUptimeStartMillis, 60000);
						continue;
					}
				}

				JobRequest currentJob = currentJobCommand_.getJobRequest().get();
				
				// Packages the workspace needs are installed first; an install error resubmits the
				// job and restarts the process, and an install reporting that a restart is needed
				// does the same after all installs.
				IJobQueue.JobSetupDetails details = jobQueue.getJobSetupDetails(currentJob.getRepositoryName(), currentJob.getWorkspaceName());
				boolean restartAfterPackageRequired = false;
				for (IFMEPackage fmePackage : details.packages) {
					try {
						restartAfterPackageRequired |= sendInstallPackageRequest(fmePackage.getUid(), fmePackage.getPublisherUid(), fmePackage.getFilePath(), fmePackage.getVersion());
					} catch (JSONException | FMEServerException e) {
						msgLogger_.error(kResFmeEngineInstallPackageError, fmePackage.getFilePath());
						msgLogger_.error(e.getLocalizedMessage());
						msgLogger_.logStackTrace(e);
						handleResubmittingJob(currentJob);
						restartProcess();
						return;
					}
				}
				if (restartAfterPackageRequired) {
					msgLogger_.inform(kResFmeEnginePackageInstallRequiresRestart, currentJob.getJobID());
					handleResubmittingJob(currentJob);
					restartProcess();
					break;
				}
				
				// Inspectors or a writer redirect need a convert-next-workspace command before the
				// job request.
				if (details.hasEnabledInspectors || details.hasWriterRedirect) {
					try {
						sendConvertNextWorkspaceRequest();
					} catch (JSONException | FMEServerException e) {
						msgLogger_.error(kResFmeEngineErrorConvertNextWorkspace);
						msgLogger_.error(e.getLocalizedMessage());
						msgLogger_.logStackTrace(e);
						handleResubmittingJob(currentJob);
						restartProcess();
						break;
					}
				}

				// Setting jobFound lets the next getQueueNames call bump this tag's count.
				jobFound = true;
				lastJobQueueName_ = currentJob.getTag();
				// Clears any abort flag left by an earlier job.
				jobAborted_ = false;


				LogCallback logger = createLogCallback(currentJob);
				boolean runTillCancelled = currentJob.getRTC();
				long jobID = currentJob.getJobID(); 
				
				upsertEngineDBStatus();

				StringBuilder response;
				// Run-till-cancelled jobs resend the same request after each result until aborted;
				// only the last response is processed.
				do {
					response = new StringBuilder();


					if (runTillCancelled) {

						logger.inform(kResFmeEngineSendingRTCRequest, 
								jobID, engineName_, engineHost_, currentJob.getRequestForLogging());

					} else {

						logger.inform(kResFmeEngineSendingRequest, 
								jobID, engineName_, engineHost_, currentJob.getRequestForLogging());
					}

					if (!enableProfiling_) {
						FMEJobContext context = engineManager_.beginJobContext(this, currentJob.getJobID(), currentJob.getContextID());
						Timer ttcTimer = null;
						try {
							final long ttc = currentJob.getTTC();
							// TTC is in seconds, so 600 fires the timer after 600000 ms, and the
							// timer asks a Core session to abort the job.
							if (ttc > 0) {
								ttcTimer = scheduleTtcTimer( 
									ttc * 1000L, 
									() -> { 
										try(IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
											String reason = logger.getMessage(kResTxMgrExceededTTC, ttc);
											logger.error(kResGenericMsgForJob, jobID, reason);
											session.getTransformationManager().abortJob(jobID, reason);
										} catch (FMEServerException e) { 
											logger.logStackTrace(e);
										} 
									});
							}
									
							// The job id and context uuid are appended to the request text as
							// quoted command-line options.
							if (!sendFMETranslationRequest(currentJob.getKeyword(), currentJob.getRequest() + " --FME_JOB_ID \"" + jobID + "\" --FME_JOB_CONTEXT \"" + context.uuid() + "\"")) {

								logger.error(kResFmeEngineSendRequestFailed, jobID);

								// A failed send or read counts as ABORTED if an abort was flagged,
								// otherwise JOB_FAILURE; handleJobTermination then archives or
								// resubmits, and run() returns through finally.
								handleJobTermination(jobQueue, currentJob, jobAborted_ ? FMEServerJobStatus.ABORTED : FMEServerJobStatus.JOB_FAILURE , logger);

								return;
							}

							logger.inform(kResFmeEngineWaitForResult, jobID, getJobLogUrl(jobID));

							if (!getTranslationResponse(response, "Job " + jobID + ": ", logger)) {

								logger.error(kResFmeEngineWaitForResultFailed, jobID);
								
								handleJobTermination(jobQueue, currentJob, jobAborted_ ? FMEServerJobStatus.ABORTED : FMEServerJobStatus.JOB_FAILURE , logger);

								return;
							}

							try {
								JSONObject json = new JSONObject(response.toString());
								// A result starting with this code resubmits the job and restarts
								// the process instead of recording the result.
								if (json.has("result") && json.getString("result").startsWith("392234:")) {
									msgLogger_.inform(kResFmeEngineResponse, response.toString());
									msgLogger_.inform(kResFmeEnginePythonMismatch, currentJob.getJobID());
									handleResubmittingJob(currentJob);
									restartProcess();
									return;
								}
							} catch (JSONException e) {
							  msgLogger_.error(e.getLocalizedMessage());
							  msgLogger_.logStackTrace(e);
							}
							// NB: If the response json is unreadable we continue because we've handled invalid response earlier.
							
						} finally {
							engineManager_.endJobContext(context);
							if (ttcTimer != null) {
								ttcTimer.cancel();
							}
						}
					} else {
						// Profiling mode: a fixed successful result with zero times and counts
						// stands in for the engine's reply.
						response.append(new JSONObject().put("result", "0:Translation Successful|NumFeaturesOutput=0|LogFileName=serverjobsubmitter/serverprofilertest.log")
								.put("elapsed-time", 0).put("user-time", 0).put("system-time", 0).put("peak-memory-usage", 0).put("start-memory-usage", 0)
								.put("message-count", 0).put("warning-count", 0).put("error-count", 0).toString());
					}
				} while (runTillCancelled && !jobAborted_);

				// If the response cannot be processed, the job is handled as JOB_FAILURE and the
				// loop ends.
				if (!processFMEResponse(jobQueue, currentJob, response.toString(), logger)) {

					handleJobTermination(jobQueue, currentJob, FMEServerJobStatus.JOB_FAILURE , logger);

					break;
				}
				
				// FME_FAILURE logs and then falls through to default, so it is counted with every
				// other non-success status.
				switch (currentJob.getJobStatus()) {
				case SUCCESS:
					logger.inform(kResTMgrProcessFMEResponseJobSuccess, jobID);
					resultSuccessCount_++;
					break;
				case FME_FAILURE:
					logger.error(kResTMgrProcessFMEResponseJobFailure, jobID, currentJob.getResultString().orElse(""), getJobLogUrl(jobID));
				default:
					resultFailureCount_++;
					break;
				}

				dateLastJobWasProcessed_ = new Date();
	
				// Limits apply only to non-child engines, and failures are checked first: with a
				// maximum of 3, the third failure restarts the engine.
				if (!isChildEngine() && 
						resultFailureCount_ >= maxTransactionResultFailures_) {
					logger.warn(kResFmeEngineMaxResultFailuresReached, maxTransactionResultFailures_);
					
					restartEngine();
					break;
				}

				if (!isChildEngine() && 
						resultSuccessCount_ >= maxTransactionResultSuccesses_) {
					logger.inform(kResFmeEngineMaxResultSuccessesReached, maxTransactionResultSuccesses_);

					restartEngine();
					break;
				}

				currentJobCommand_.reset();
				upsertEngineDBStatus();
			}

		} catch (Throwable e) {
			msgLogger_.error(e.getLocalizedMessage());
		} finally {
			disconnect();
			updateEngineUptime(engineUptimeStartMillis, 0);
		} 
	}
	
	/**
	 * With a 30000 ms timeout, the status is written at most about every 30 seconds while waiting
	 * for jobs.
	 */
	private void upsertEngineDBStatusIfExpired() throws FMEServerException {
		if (System.currentTimeMillis() > engineDBStatusExpiry_) {
			upsertEngineDBStatus();
		}
	}

	/**
	 * Every direct call also pushes the expiry forward, delaying the next timed upsert.
	 */
	private void upsertEngineDBStatus() throws FMEServerException {
		lastUpdatedAt_ = engineManager_.upsertEngine(this);
		engineDBStatusExpiry_ = System.currentTimeMillis() + engineDBStatusRefreshTimeoutMillis_;
	}

	/**
	 * Dynamic engines only: when at least minDelta has passed it credits the elapsed time and
	 * returns now as the new mark. With minDelta 60000, 45000 ms credits nothing and a later 75000
	 * ms credits 75000; the final call passes 0 to credit the remainder.
	 */
	private long updateEngineUptime(long engineUptimeStartMillis, long minDelta) {
		if (isDynamicEngine()) {
			long currentTimeMillis = System.currentTimeMillis();
			long deltaMillis = currentTimeMillis - engineUptimeStartMillis;
			if (deltaMillis >= minDelta) {
				jobStatMgr_.incrementDeltaEngineUptime(deltaMillis);
				return currentTimeMillis;
			}
		}
		return engineUptimeStartMillis;
	}
	
	public List<String> getAssignedQueues() {
		return assignedQueues_;
	}
	

	public List<String> getAssignedStreams() {
		return assignedStreams_;
	}

	/**
	 * Builds the ordered tag list passed to getJob. Non-child engines re-register with the router
	 * when no tags are known or on REFRESH, or when a queued-jobs rule exists and the refresh
	 * window has passed; a negative timeout turns that refresh off. The result is "_pzero_" plus
	 * the engine name, then tag names in the sorted set's order.
	 */
	private String[] getQueueNames(JobCommandType jobCommandType, String engineName, String lastQueueProcessedName, boolean allowIncrement) throws FMEServerException {

		Set<JobTagProp> jobTagPropsSet = new TreeSet<>();
		List<String> assignedQueues = new ArrayList<>();
		List<String> assignedStreams = new ArrayList<>(); 
		
		List<JobTagProp> jobTagProps = jobRouter_.getEngineTagProps(engineName);
		if (!isChildEngine()) {
			if (jobTagProps.isEmpty() || jobCommandType == JobCommandType.REFRESH) {
				jobTagProps = jobRouter_.registerEngine(engineType_, getEngineName(), isChildEngine(), getQueueNamesForRegistration(), getEnginePropsForRegistration(), getPhysicalMemory(), getProcessorCount());
				jobRouter_.getEngineRuleEvaluator().resetEngineAssignRulesCache();
				msgLogger_.inform(kResTMgrEngineSelfRefresh, engineName, getEngineHost(), Utils.tagsToString(jobTagProps), getPID(), getFMEBuildNumber());
			} else if (jobRouter_.getEngineRuleEvaluator().hasQueuedJobsEngineRule() &&
				engineRuleRefreshTimeoutMillis_ >= 0 && System.currentTimeMillis() > engineRuleRefreshExpiry_) {
				jobTagProps = jobRouter_.registerEngine(engineType_, getEngineName(), isChildEngine(), getQueueNamesForRegistration(), getEnginePropsForRegistration(), getPhysicalMemory(), getProcessorCount(), jobTagProps);
				engineRuleRefreshExpiry_ = System.currentTimeMillis() + engineRuleRefreshTimeoutMillis_;
			}
		}

		for (JobTagProp jobTagProp : jobTagProps) {
			String jobTagName = jobTagProp.getName();
			Integer count = jobTagCountMap_.get(jobTagName);
			if (count == null) {
				count = 0;
			}
			// If the last job came from tag "Default" with count 2 and a job was found, 3 is
			// stored and set on the prop, before it is added to the TreeSet.
			if (allowIncrement && jobTagName.equals(lastQueueProcessedName)) {
				count++;
			}
			jobTagProp.setCount(count);
			jobTagCountMap_.put(jobTagName, count);
			
			jobTagPropsSet.add(jobTagProp); 
			if (jobTagProp.getType() == FMEJobRouterTagType.STANDARD_SYSTEM) {
				assignedQueues.add(jobTagName);
			} else if (jobTagProp.getType() == FMEJobRouterTagType.STREAM) {
				assignedStreams.add(jobTagName);
			}
		}
		
		assignedQueues_ = assignedQueues;
		assignedStreams_ = assignedStreams;
		
		// One extra slot holds the engine's own entry first, so two tags give an array of three.
		String[] jobTags = new String[jobTagPropsSet.size() + 1];
		jobTags[0] = "_pzero_" + engineName; 
		int i = 1;
		for (JobTagProp jobTagProp : jobTagPropsSet) {
			jobTags[i++] = jobTagProp.getName();
		}
		
		return jobTags;
	}

	/**
	 * Compares element by element with the last logged list; utility engines are logged by name
	 * only, others with all tag names except the first, engine-specific entry.
	 */
	private void logJobQueueNamesIfChanged(String[] jobQueueNames) {
		
		if (jobQueueNames == null || jobQueueNames.length == 0) {
			return;
		}
		
		boolean changed = false;
		if (lastJobQueueNames_ == null || lastJobQueueNames_.size() != jobQueueNames.length) {
			changed = true;
		} else {
			for (int i = 0; i < jobQueueNames.length; i++) {
				if (!lastJobQueueNames_.get(i).equals(jobQueueNames[i])) {
					changed = true;
					break;
				}
			}
		}
		if (changed) {
			lastJobQueueNames_ = Arrays.asList(jobQueueNames);
			if (engineType_ == FMEEngineType.UTILITY) {
				msgLogger_.inform(kResFmeUtilityEngineRegistered, engineName_);
			} else {
				msgLogger_.inform(kResFmeEngineJobQueueRegistered, engineName_, 
						StringUtils.join(lastJobQueueNames_.subList(1, lastJobQueueNames_.size()), " "));
			}
		}
	}

	/**
	 * Non-job commands pass. A job command without a request is rejected so fetching continues. A
	 * job whose wait between queueing and starting reached its TTL is aborted, archived with
	 * notification and rejected: TTL 60, queued at 100 s and started at 160 s gives 60 ≥ 60.
	 */
	private boolean fetchedValidJobCommand(IJobQueue jobQueue, JobCommand jobCommand) {

		if (jobCommand.getType() != JobCommandType.RUN_JOB) {
			return true;
		}

		boolean valid = true;				
		try {
			if (jobCommand.getJobRequest().isPresent()) {
				JobRequest job = jobCommand.getJobRequest().get();
				LogCallback logger = createLogCallback(job);
				
				long ttl = job.getTTL();
				// Both times are truncated to whole seconds before comparing.
				long dateQueuedSecs = job.getDateQueued().getTime() / 1000;
				long dateStartedSecs = job.getDateStarted().getTime() / 1000;

				if (ttl > 0 && (dateStartedSecs - dateQueuedSecs) >= ttl) {
					try {

						String reason = logger.getMessage(kResTxMgrExceededTTL, ttl);

						String result = "231047:" + resBundle_.getMessage(kResTxMgrJobCancelled, reason);

						valid = false;
						job.setJobStatus(FMEServerJobStatus.ABORTED);
						job.setResult(result);
						job.setDateFinished(new Date());
						
						logger.error(kResGenericMsgForJob, job.getJobID(), reason);
						logger.error(kResTMgrJobAbortedQueued, job.getJobID());

						archiveJob(jobQueue, job);
					} catch (FMEServerException e) {
						logger.error(e.getLocalizedMessage());
						logger.logStackTrace(e);
					}
				}
			} else {
				valid = false;
			}
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
		}
		return valid;
	}

	/**
	 * Aborted jobs are archived with a cancel message; run-till-cancelled jobs are resubmitted;
	 * automation jobs are marked crashed and retried by policy, notifying only when not retried.
	 * Others are resubmitted with the retry count raised until maxJobRetries is reached (negative
	 * means no limit) or the job context has expired, then archived with an empty result; with a
	 * maximum of 3 and 3 retries done, the job is archived.
	 */
	private void handleJobTermination(IJobQueue jobQueue, JobRequest job, FMEServerJobStatus terminationReason, LogCallback logger) {
		long jobID = job.getJobID();
		try { 
			if (terminationReason == FMEServerJobStatus.ABORTED ) { 

				String result = "231047:" + resBundle_.getMessage(kResTxMgrJobCancelled, jobAbortedReason_);

				job.setJobStatus(FMEServerJobStatus.ABORTED);
				job.setResult(result);
				job.setDateFinished(new Date());
				archiveJob(jobQueue, job);

			} else if (job.getRTC()) {
				
				handleResubmittingJob(job);
					
			} else if (job.submittedByAutomation()) {
				 
				job.setJobStatus(terminationReason);
				job.setResult("1:" + resBundle_.getMessage(kResTxMgrJobCrash)); 
				job.setDateFinished(new Date()); 

				boolean retried = handleRetryJob(job, terminationReason, logger);
				archiveJobWithNotification(jobQueue, job, !retried);

			} else {
				int numRetries = job.getNumRetries();
				int maxJobRetries = enginesConfig_.getMaxJobRetries();
				if (maxJobRetries >= 0 && numRetries >= maxJobRetries) {

					job.setJobStatus(terminationReason);
					job.setResult("");
					job.setDateFinished(new Date());
					archiveJob(jobQueue, job);

					logger.warn(kResTMgrFailedJobAborted, jobID, maxJobRetries);

				} else if (engineManager_.hasJobContextExpired(job.getTag())) {

					logger.warn(kResFmeEngineJobMissingContext, jobID, job.getTag());

					job.setJobStatus(terminationReason);
					job.setResult("");
					job.setDateFinished(new Date());
					archiveJob(jobQueue, job);

				} else {

					job.setNumRetries(job.getNumRetries() + 1);
					handleResubmittingJob(job);

					logger.warn(kResTMgrFailedJobResubmit, jobID, job.getNumRetries(), maxJobRetries);
				}
			}
		} catch (FMEServerException e) {
			logger.error(kResTMgrErrorHandlingFailedJob, jobID);
		}
	}

	/**
	 * Only automation jobs that carry an automation id are considered; RetryPolicyDecision makes
	 * the call.
	 */
	private static boolean shouldRetryJob(JobRequest job, FMEServerJobStatus status, RetryManager retryManager) throws FMEServerException {

		if (job.submittedByAutomation() && !job.getAutomationId().isEmpty()) {
			return RetryPolicyDecision.retryWhenJobRunning(job.getAutomationId().get(), status, job.getRetryPolicy(), retryManager);
		} else {
			return false;
		}

	}

	/**
	 * Resubmits through a Core session after the backoff delay when the policy allows and attempts
	 * remain (default maximum 5); true tells the caller to skip notification. The retry count is
	 * not raised here.
	 */
	private boolean handleRetryJob(JobRequest job, FMEServerJobStatus status, LogCallback logger) throws FMEServerException {

		if(!shouldRetryJob(job, status, retryManager_)) {
			return false;
		}

		IFMERetryPolicy retryPolicy = job.getRetryPolicy();

		int numRetries = job.getNumRetries();
		int maxRetries = retryPolicy.getMaxAttempts().orElse(5);

		if (numRetries >= maxRetries) {
			logger.warn(kResTMgrFailedJobAborted, job.getJobID(), maxRetries);
			return false;
		}

		var wait = toWaitDuration(numRetries, retryPolicy);

		if (wait.isZero()) {
			logger.warn(kResTMgrFailedJobResubmit, job.getJobID(), job.getNumRetries() + 1, maxRetries);
		} else {
			logger.warn(kResTMgrFailedJobDelayedResubmit, job.getJobID(), job.getNumRetries() + 1, maxRetries, toHumanReadableEstimate(wait));
		}

		try(IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			session.getTransformationManager().resubmitJob(job.getJobID(), wait);
			return true;
		}
	}

	/**
	 * With wait 10, backoff 2 and attempt 3, the base is 10 × 8 = 80 s; random 20 gives a factor
	 * from 0.8 to 1.2, so 64 to 96 s, then capped by maxWait and truncated to whole seconds. With
	 * no wait set, the delay is zero.
	 */
	private static Duration toWaitDuration(int attempt, IFMERetryPolicy retryPolicy) {

		int wait = retryPolicy.getWaitDuration().orElse(0);
		int maxWait = retryPolicy.getMaxWaitDuration().orElse(Integer.MAX_VALUE);
		double backoff = retryPolicy.getBackoffMultiplier().orElse(1.0);
		int random = retryPolicy.getRandomizationFactor().orElse(0);

		double duration = wait * Math.pow(backoff, attempt);
		double factor = ((100 - random) + (Math.random() * (2* random))) / 100.0D;

		return Duration.ofSeconds((int) Math.min(duration * factor, maxWait));
	}

	/**
	 * Whole seconds are printed as a word-based period without normalising, so 90 seconds stays in
	 * seconds.
	 */
	private static String toHumanReadableEstimate(Duration duration) {
		return PeriodFormat.wordBased().print(Period.seconds((int)(duration.toMillis() / 1000)));
	}

	private boolean jobWasProcessed()
	{
		return (resultSuccessCount_ > 0 || resultFailureCount_ > 0);
	}

	private Date dateLastJobWasProcessed()
	{
		return dateLastJobWasProcessed_;
	}

	/**
	 * Soft restart: sends the command as a keyword with an empty body and waits for an
	 * acknowledgement starting with the command text; a wrong acknowledgement is only logged.
	 * Disconnects on every path and returns false only when the send or read fails.
	 */
	private boolean restartEngine(String command)
	{
		if (!sendFMETranslationRequest(command, "")) {
			msgLogger_.fatal(kResFmeEngineRestartFailed);
			disconnect();
			return false;
		}

		StringBuilder response = new StringBuilder();
		response.setLength(0);

		if (!getFMEResponse(response, "")) { 

			msgLogger_.fatal(kResFmeEngineNoRestartAcknowledgement);
			disconnect();
			return false;
		}

		if (!response.toString().startsWith(command)) {
			msgLogger_.fatal(kResFmeEngineBadRestartAcknowledgement);
		}

		disconnect();
		return true;
	}

	/**
	 * ENGINE_RESTART_MODE set to SOFT sends the shutdown command; any other value, including none,
	 * asks the process monitor to stop the process.
	 */
	void stopEngine() throws FMEServerException {
		String restartStrategy = configProperties_.getProperty("ENGINE_RESTART_MODE");
		if ("SOFT".equals(restartStrategy)) {
			msgLogger_.inform(kResFmePerformingSoftShutdown);
			restartEngine("FME_ShutdownService");
		} else {
			msgLogger_.inform(kResFmePerformingHardShutdown);
			stopProcess();
		}
	}
	
	/**
	 * SOFT chooses the shutdown or restart command by the fault-tolerator flag; any other mode
	 * restarts the process through the process monitor.
	 */
	private void restartEngine() throws FMEServerException {
		String restartStrategy = configProperties_.getProperty("ENGINE_RESTART_MODE");
		if ("SOFT".equals(restartStrategy)) {
			String command = servicesUsingFaultTolerator_ ? "FME_ShutdownService" : "FME_RestartService";
			msgLogger_.inform(kResFmePerformingSoftRestart);
			restartEngine(command);
		} else {
			msgLogger_.inform(kResFmePerformingHardRestart);
			restartProcess();
		}
	}
	
	/**
	 * Sets the finish date first, then derives status and statistics from the final JSON, applies
	 * result rewrites, and retries or archives. Any exception returns false, which run() handles
	 * as JOB_FAILURE.
	 */
	private boolean processFMEResponse(IJobQueue jobQueue, JobRequest job, String response, LogCallback logger)
	{
		job.setDateFinished(new Date());

		if ((response == null) || (response.length() == 0)) {

			logger.error(kResTMgrNullResponseString, job.getJobID());

			return false;
		}

		try {
			JSONObject json = new JSONObject(response);

			String result = json.getString("result");
			long elapsedTimeTotalMillis = (long)(json.getDouble("elapsed-time") * 1000);
			long cpuTotalMillis = (long)((json.getDouble("user-time") + json.getDouble("system-time")) * 1000);
			// Reported memory is peak minus start: 51200 minus 2048 gives 49152.
			long peakMemoryUsageInKilobytes = json.getLong("peak-memory-usage") - json.getLong("start-memory-usage");

			FMEServerJobStatus resultStatus;
			// A result with this prefix is treated as ABORTED; any other result is compared with
			// the success prefix.
			if (result.startsWith("231047:")) {
				resultStatus = FMEServerJobStatus.ABORTED;
			} else {
				
				boolean fmeSuccess = result.startsWith(successfulResultPrefix_);
				resultStatus = fmeSuccess ? FMEServerJobStatus.SUCCESS : FMEServerJobStatus.FME_FAILURE;
		
				if (job.getResultMode() == IFMETransformationRequest.ResultMode.ZIP) {
					// "|OutputLocation=/res/out|" becomes "|OutputLocation=/res/out.zip|"; nothing
					// changes unless a '|' follows the value.
					result = result.replaceFirst("\\|OutputLocation=([^|]+)\\|", "|OutputLocation=$1.zip|");
				}
				
			}

			// A downloadUrl is added only when urlPrefix is set, both result properties are
			// present and the output file exists under engineResultsPath_: prefix P, root R and
			// file out.zip give P + R + "/out.zip".
			if (job.getKeyword().equals("FILE_DOWNLOAD_SERVICE")) {
				String urlPrefix = job.getNMDirectives().get("urlPrefix");
				FMETransformationResult fmeResult = new FMETransformationResult("result=" + result);
				Map<String, String> resultProps = fmeResult.getAllProperties();
				
				if(StringUtils.isNotEmpty(urlPrefix)) {
					String resultRootDir = resultProps.get("ResultRootDir");
					String outputLocation = resultProps.get("OutputLocation");
					if (StringUtils.isNotEmpty(outputLocation) && StringUtils.isNotEmpty(resultRootDir)) {
						String outputFileName = FilenameUtils.getName(outputLocation);
						String outputFile = engineResultsPath_ + File.separator + outputFileName;
						
						File f = new File(outputFile);
						
						if(f.exists() && f.isFile()) {
							String downloadLink = urlPrefix + resultRootDir + "/" + outputFileName;
							
							result += "|downloadUrl=" + downloadLink;
						}
					}
				} else {
					logger.inform(kResTMgrUnableGetUrlPrefix, job.getJobID());
				}
			}
			job.setResult(result);
			job.setJobStatus(resultStatus);
			job.setNumLines(json.getInt("message-count"));
			job.setNumWarnings(json.getInt("warning-count"));
			job.setNumErrors(json.getInt("error-count"));
			job.setElapsedTime(elapsedTimeTotalMillis);
			job.setCpuTime(cpuTotalMillis);
			job.setPeakMemUsage(peakMemoryUsageInKilobytes);

			// A retried job is archived without notification.
			boolean retried = handleRetryJob(job, resultStatus, logger);
			archiveJobWithNotification(jobQueue, job, !retried);
			return true;

		} catch (Exception e) {
			logger.error(kResTMgrProcessFMEResponseFailed, e.getLocalizedMessage());
			logger.error(response);
			logger.logStackTrace(e);

			return false;
		}
	}

	private void archiveJob(IJobQueue jobQueue, JobRequest job) throws FMEServerException {
		archiveJobWithNotification(jobQueue, job, true);
	}

	
	/**
	 * Jobs with a correlation id notify before archiving, whatever notify says, and check merge
	 * group completion last; other jobs archive and then notify only if asked. A requester with a
	 * port above zero and a host also gets the result sent back.
	 */
	private void archiveJobWithNotification(IJobQueue jobQueue, JobRequest job, boolean notify) throws FMEServerException { 
		boolean isMergeBlock = job.getCorrelationId().isPresent(); 
		
		if (isMergeBlock) { 
			notificationClient_.submitNotification(job);
			jobQueue.archiveJob(job);
		} else { 
			jobQueue.archiveJob(job);
			if (notify) {
				notificationClient_.submitNotification(job);
			}
		}
		if (job.getRequesterResultPort() > 0 && 
			job.getRequesterHost() != null) {
			Thread.interrupted(); // clear the interrupted flag before replying to the requester
			xFormClient_.submitResponse(job);
		}
		if (isMergeBlock) {	
			JobNotificationClient.checkMergeGroupCompletion(job);
		}
	}

	/**
	 * A tag the router no longer lists is replaced by its default tag before resubmitting.
	 */
	private void handleResubmittingJob(JobRequest job) throws FMEServerException {

		if (!jobRouter_.getAllTags().contains(job.getTag())) {
			job.setTag(jobRouter_.getDefaultTag());
		}

		jobRouter_.getJobQueue().resubmitJob(job);
	}

	/**
	 * Throws FMEServerException when the send fails or the result lacks the success prefix, so the
	 * caller reports Failure.
	 */
	private void sendGenerateDVWorkspaceRequest(GenerateDVWorkspaceRequest request) throws FMEServerException {

		String command = "GENERATE DATAVIRTUALIZATION DATAVIRTUALIZATION " + request.getDvSpecFile() + " " + request.getDvWorkspaceFile();
		msgLogger_.inform(kResFmeEngineSendingDVGenerateRequest, command);

		if (!sendFMETranslationRequest("DV_SERVICE", command)) {
			throw new FMEServerException(resBundle_.getMessage(kResFmeEngineSendDVGenerateRequestFailed));
		}

		msgLogger_.inform(kResFmeEngineWaitForDVGenerateResult);
		String response = getUtilityEngineResponse(msgLogger_);

		msgLogger_.warn(">>>got response: " + response);
		JSONObject json = new JSONObject(response);

		String result = json.getString("result");

		if (!result.startsWith(successfulResultPrefix_)) {
			throw new FMEServerException(resBundle_.getMessage(kResFmeEngineDVGenerateFailed));
		}

		msgLogger_.inform(kResFmeEngineGenerateDVWorkspaceSuccess);
	}

	/**
	 * The package name joins publisher and uid, such as "pub.pkg"; a non-blank result is logged,
	 * and true is returned only for one specific status value, which callers treat as needing a
	 * process restart.
	 */
	private boolean sendInstallPackageRequest(String uid, String publisherUid, String filePath, String version) throws JSONException, FMEServerException {

		String packageName = publisherUid + "." + uid;

		Map<String, String> command = new HashMap<>();
		command.put("command", "install-package");
		command.put("package-path", filePath);
		command.put("package-name", packageName);
		command.put("package-version", version);

		String response = sendJsonRequest(command);

		try {
			JSONObject json = new JSONObject(response);

			Optional.of(json.getString("result")).filter(StringUtils::isNotBlank).ifPresent(msgLogger_::inform);
			return json.getInt("status") == 370489;

		} catch (JSONException e) {
			msgLogger_.error(kResFmeEnginePackageInstallResponse, response);
			throw e;
		}
	}

	/**
	 * Remaining time is the request's timeout timestamp minus the queue server's clock; 1000 minus
	 * 970 gives 30 s, so the abort timer fires after 30000 ms. Errors become a Failure response
	 * and no time left gives Timeout, rather than exceptions; the timer is cancelled in finally.
	 */
	private RunWorkspaceResponse sendRunWorkspaceRequest(RunWorkspaceRequest request) {

		msgLogger_.inform(kResFmeEngineUtilitySendingRunWorkspaceRequest, request.getTransformationRequest());

		String requestID = request.getRequestID();

		long currentTimeInSeconds;
		try {
			currentTimeInSeconds = jobRouter_.getJobQueue().getQueueServerTimeInSeconds();
		} catch (FMEServerException e) {

			String message = resBundle_.getMessage(kResFmeEngineUtilitySendRequestFailed, getEngineName());
			msgLogger_.error(message);
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);

			return new RunWorkspaceResponse(UtilityEngineResponse.RequestStatus.Failure, requestID, message, false, null);
		}

		long remainingTimeoutSeconds = request.getTimeoutTimestampSeconds() - currentTimeInSeconds;
		if (remainingTimeoutSeconds <= 0) {
			msgLogger_.warn(kResGenericMsgForJob, requestID, msgLogger_.getMessage(kResFmeEngineUtilityTimeoutExceeded, getEngineName()));
			return new RunWorkspaceResponse(UtilityEngineResponse.RequestStatus.Timeout, requestID, null, false, null);
		}

		Timer ttcTimer = null;
		try {
			ttcTimer = scheduleTtcTimer(remainingTimeoutSeconds * 1000L, () -> abortUtilityEngineJob(requestID));

			if (!sendFMETranslationRequest(request.getSubsection(), request.getTransformationRequest())) {
				String message = resBundle_.getMessage(kResFmeEngineUtilitySendRequestFailed, getEngineName());
				msgLogger_.error(message);

				return new RunWorkspaceResponse(UtilityEngineResponse.RequestStatus.Failure, requestID, message, false, null);
			}

			msgLogger_.inform(kResFmeEngineUtilityWaitForResult, getEngineName());

			String response = getUtilityEngineResponse(msgLogger_);

			return getRunWorkspaceResponse(requestID, response);

		} catch (FMEServerException | JSONException e) {

			String message = msgLogger_.getMessage(kResFmeEngineUtilityRunWorkspaceError, getEngineName());
			msgLogger_.error(message);
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);

			return new RunWorkspaceResponse(UtilityEngineResponse.RequestStatus.Failure, requestID, message, false, null);
		} finally {
			if (ttcTimer != null) {
				ttcTimer.cancel();
			}
		}
	}

	/**
	 * Timer action: logs the timeout and asks a Core session to abort the utility job; errors are
	 * only logged.
	 */
	private void abortUtilityEngineJob(String requestID) {
		try(IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			msgLogger_.warn(kResGenericMsgForJob, requestID, msgLogger_.getMessage(kResFmeEngineUtilityTimeoutExceeded, getEngineName()));
			session.getTransformationManager().abortUtilityEngineJob(requestID);
		} catch (FMEServerException e) { 
			msgLogger_.logStackTrace(e);
		} 
	}

	/**
	 * On success the output file name comes from OutputLocation and is checked for existence under
	 * engineResultsPath_; on failure the name stays null and the file flag false.
	 */
	private RunWorkspaceResponse getRunWorkspaceResponse(String requestID, String response) {
        JSONObject json = new JSONObject(response);
        String result = json.getString("result");
        
        boolean success = result.startsWith(successfulResultPrefix_);
        UtilityEngineResponse.RequestStatus status = UtilityEngineResponse.RequestStatus.Failure;
        String outputFileName = null;
        boolean isFileGenerated = false;
        if (success) {
        	status = UtilityEngineResponse.RequestStatus.Success;
            FMETransformationResult fmeResult = new FMETransformationResult("result=" + result);
            Map<String, String> resultProps = fmeResult.getAllProperties();
            String outputLocation = resultProps.get("OutputLocation");
            outputFileName = FilenameUtils.getName(outputLocation);
            String resolvedFileLocation = engineResultsPath_ + File.separator + outputFileName;
            File f = new File(resolvedFileLocation);
            isFileGenerated = f.exists() && f.isFile();
        }
        
        return new RunWorkspaceResponse(status, requestID, result, isFileGenerated, outputFileName);
	}

	/**
	 * The reply is not used; only a send or read failure throws.
	 */
	private void sendConvertNextWorkspaceRequest() throws JSONException, FMEServerException { 

		Map<String, String> command = new HashMap<>();
		command.put("command", "convert-next-workspace");

		sendJsonRequest(command);
	}

	/**
	 * Sends the keyword "json" and then the JSON object, then reads until a JSON message has both
	 * result and status; non-JSON and incomplete messages are skipped, and a read failure throws.
	 */
	private String sendJsonRequest(Map<String, String> command) throws JSONException, FMEServerException {

		try {
			if (!sendFMEMessage(txnSocketChannel_, "json") || !sendFMEMessage(txnSocketChannel_, new JSONObject(command).toString())) {
				throw new FMEServerException(resBundle_.getMessage(kResFmeEngineWriteError)); 
			}
		} catch (JSONException e) {
			msgLogger_.error(kResFmeEngineErrorSendJsonRequest);
			for (String key : command.keySet()) {
				msgLogger_.error(kResFmeEngineJsonRequestPart, key, command.get(key));
			}
			throw e;
		}

		while (true) { 
			
			StringBuilder response = new StringBuilder();

			if (!getFMEResponse(response, "")) {

				throw new FMEServerException(resBundle_.getMessage(kResFmeEngineReadError));
			}

			try {
				JSONObject json = new JSONObject(response.toString());
				if (json.has("result") && json.has("status")) {
					return response.toString();
				}
				msgLogger_.inform(kResFmeEngineWaitingForJsonCommandResponse);
			} catch (JSONException e) {}
		}
	}
	
	private LogCallback createLogCallback(JobRequest job) throws FMEServerException {
		return createLogCallback(job, msgLogger_, automationsLogger_);
	}

	/**
	 * Entries go to the automations logger only when the job is from an automation with an id, a
	 * name and a logging mode; otherwise a no-op callback over the message logger is used.
	 */
	static LogCallback createLogCallback(JobRequest job, MessageLogger messageLogger, AutomationsLogger automationsLogger) throws FMEServerException {
		if (job.submittedByAutomation() && !job.getAutomationId().isEmpty() && !StringUtils.isBlank(job.getAutomationName()) && !job.getAutomationLoggingMode().isEmpty()) {

			var eventId = job.getEventId();
			var automationId = job.getAutomationId().get();
			var automationName = job.getAutomationName();
			var loggingMode = job.getAutomationLoggingMode().get();
			return new LogCallback(messageLogger, entry -> automationsLogger.append(entry, eventId, automationId, automationName, loggingMode));

		} else {
			return LogCallback.noop(messageLogger);
		}
	}

	/**
	 * Base W and job 42 give W + "/fmeserver/#/job/42/summary".
	 */
	private String getJobLogUrl(long jobID) {
		return serverWebURL_ + "/fmeserver/#/job/" + jobID + "/summary";

	}

	/**
	 * Dispatches on the request class; package and data-virtualization requests report Success or
	 * Failure whenever they carry a request id, while run-workspace responses are dropped if the
	 * job was aborted or timed out. Other request types are ignored.
	 */
	private void sendFMEUtilityRequest(UtilityEngineRequest utilityRequest, IJobQueue jobQueue) throws FMEServerException {

		if (utilityRequest instanceof PackageInstallRequest) {		

			PackageInstallRequest request =  (PackageInstallRequest) utilityRequest;

			boolean restartAfterPackageRequired = false;
			boolean requestSuccess = false;
			try {
				msgLogger_.inform(kResFmeEngineInstallPackage, request.getPublisherUid() + "." + request.getUid());
				restartAfterPackageRequired = sendInstallPackageRequest(request.getUid(), request.getPublisherUid(), request.getFilePath(), request.getVersion());
				requestSuccess = true;
			} catch (JSONException | FMEServerException e) {
				msgLogger_.error(kResFmeEngineInstallPackageError, request.getFilePath());
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}

			if (request.getRequestID().isPresent() ) {
				UtilityEngineResponse.RequestStatus requestStatus = requestSuccess ? UtilityEngineResponse.RequestStatus.Success : UtilityEngineResponse.RequestStatus.Failure;
				jobQueue.submitResponse(new PackageInstallResponse(requestStatus, request.getRequestID().get(), requestStatus.toString(), restartAfterPackageRequired));
			}

		} else if (utilityRequest instanceof GenerateDVWorkspaceRequest) {

			GenerateDVWorkspaceRequest dvRequest =  (GenerateDVWorkspaceRequest) utilityRequest;

			msgLogger_.inform(kResFmeEngineGenerateDVWorkspace);

			UtilityEngineResponse.RequestStatus requestStatus = UtilityEngineResponse.RequestStatus.Failure;
			try {	

				sendGenerateDVWorkspaceRequest(dvRequest);
				requestStatus = UtilityEngineResponse.RequestStatus.Success;
			} catch (JSONException | FMEServerException e) {

				msgLogger_.error(kResFmeEngineGenerateDVWorkspaceError);
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}

			if (dvRequest.getRequestID().isPresent()) {

				// The repository and workspace names in the response are fixed strings.
				jobQueue.submitResponse(new GenerateDVWorkspaceResponse(requestStatus, dvRequest.getRequestID().get(), requestStatus.toString(), "dvRepository", "dvWorkspace"));
			}

		} else if (utilityRequest instanceof RunWorkspaceRequest) { 

			RunWorkspaceRequest runRequest = (RunWorkspaceRequest) utilityRequest;

			msgLogger_.inform(kResFmeEngineUtilityRunWorkspace, getEngineName());

			RunWorkspaceResponse response = sendRunWorkspaceRequest(runRequest);

			if (!jobAborted_ && !response.getStatus().equals(UtilityEngineResponse.RequestStatus.Timeout)) {

				jobQueue.submitResponse(response);
			}
		}
	}
}
