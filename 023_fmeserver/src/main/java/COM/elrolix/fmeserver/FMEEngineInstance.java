/*
 * Manages one connected FME engine process on the server side, from its registration handshake to
 * the jobs it runs. After construction, init must load configuration and allocate the shared read
 * buffers and UTF-8 codecs. Then acceptOnRegistrationPort, parseRegistrationRequest and
 * registerFmeEngine run in that order: registerFmeEngine replies with CRC-signed JSON, accepts a
 * second transaction connection and checks its session id. run is then the engine thread's loop.
 * It fetches jobs from the router's queue, sends each as length-prefixed frames over the
 * transaction channel, reads JSON progress and result frames, and archives, retries or resubmits
 * the job. Success and failure counters, an idle timer and an encryption key checksum decide when
 * the engine is restarted and the thread ends.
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
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKey;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.jobs.JobCommand;
import COM.elrolix.fmeserver.jobs.JobCommandType;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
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
import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * run is the engine thread's body, and the implemented constant interfaces make their constants
 * usable without qualification; every socket, buffer and counter below is owned by one instance
 * and is released by disconnect.
 */
public class FMEEngineInstance implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEInternalSecurityConstants,
        Runnable {
    
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger msgLogger_;

    private final FMEEngineManager engineManager_;
    private final FMEServerJobRouter jobRouter_;

    /**
     * These identity fields stay empty until parseRegistrationRequest copies them from the
     * engine's registration JSON; doPostEngineRegistration refuses to register while name or host
     * is blank.
     */
    private String engineName_ = "";
    private String engineHost_ = "";
    private String nodeName_ = "";
    private String fmePlatform_ = "";
    private String fmePID_ = "";
    private int fmeBuildNum_ = 0;
    /**
     * Set to a fresh random UUID in registerFmeEngine and sent to the engine as "id";
     * validateTransactionPortConnectRequest only accepts a transaction connection whose message
     * carries the same id.
     */
    private String sessionId_ = "";

    /**
     * Held in milliseconds because loadConfigParams multiplies the configured seconds by 1000; 0
     * turns the idle maintenance restart in run off.
     */
    private long maintenanceIdleWait_;
    /**
     * Both counters grow after each finished job in run and are compared with the configured
     * maxima to restart a top-level engine; jobWasProcessed also reads them to decide whether idle
     * time counts.
     */
    private int resultSuccessCount_ = 0;
    private int resultFailureCount_ = 0;
    private Date dateLastJobWasProcessed_ = null;
    private int maxTransactionResultSuccesses_;
    private int maxTransactionResultFailures_;
    private int processMonitorAdminPort_;
    private int channelReadBufferSize_;
    private String areYouThereMsg_;

    private final FMEServerPortPool portPool_;
    private final FMEServerNodeSessionConnectionPool nodeSessionPool_;
    private boolean servicesUsingFaultTolerator_;
    /**
     * Cleared at the top of every pass of run and set just before a job is sent, so isRunning and
     * getCurrentJob reflect only the job in flight.
     */
    private JobRequest currentJob_ = null;
    /**
     * Raised by setJobAborted and reset before each job; while set, socket I/O errors are not
     * logged, failures map to ABORTED, and a run-till-cancelled loop stops after its current pass.
     */
    private boolean jobAborted_ = false;
    private String jobAbortedReason_;
    /**
     * Only read at the top of run's loop, so a restart requested through restartProcessWhenNotBusy
     * waits until the current job has finished.
     */
    private boolean restart_ = false;
    private int maxFailedRequestRetries_;
    private String successfulResultPrefix_;
    /**
     * Shared by registration reads and the transaction accept loop: reads are polled this many
     * times with registrationReadRetryWait_ milliseconds of sleep between them, so the defaults of
     * 6000 × 10 ms give about a minute.
     */
    private long maxRegistrationReadAttempts_;
    private long registrationReadRetryWait_;
    private JobNotificationClient notificationClient_ = null;
    private TransformationClient xFormClient_ = null;
    /**
     * Per-tag running count of jobs this engine has taken, carried across calls to getQueueNames
     * and copied onto each JobTagProp before it is placed into the sorted set.
     */
    private final Map<String, Integer> jobTagCountMap_ = new HashMap<>();
    /**
     * Tag of the last job started, passed to getQueueNames so that tag's count can rise on the
     * next fetch.
     */
    private String lastJobQueueName_ = null;
    /**
     * Last queue-name array that was logged, kept so logJobQueueNamesIfChanged writes a message
     * only when the list differs.
     */
    private List<String> lastJobQueueNames_ = null;
    /**
     * Filled from the comma-separated "engine-queues" registration value and handed to the router
     * when the engine registers its tags; stays empty when the key is absent.
     */
    private List<String> engineJobQueueNames_ = Collections.emptyList();
    /**
     * Only ever appended to: any "engine-assignment-properties" values followed by type, name,
     * host, build number and platform.
     */
    private final List<String> engineProps_ = new ArrayList<>();

    private final String logPath_;   
    private final String engineResultsPath_;   
    private String serverWebURL_;
    
    /**
     * Both frame directions are encoded and decoded with this charset through encoder_ and
     * decoder_.
     */
    private static final String charsetName_ = "UTF-8";
    /**
     * Connection accepted on the registration port; it carries the registration request, the
     * signed reply and the engine's echo of the transaction port.
     */
    private SocketChannel registrationClient_ = null;
    private String registrationPortMessage_;
    /**
     * Listening channel taken from portPool_ in checkOutTransactionPort; disconnect hands it back
     * to the pool.
     */
    private ServerSocketChannel txnServerSocketChannel_ = null;
    /**
     * The accepted connection that carries every job request, JSON command and response after
     * registration.
     */
    private SocketChannel txnSocketChannel_ = null;
    private boolean txnSocketChannelKeepAlive_ = false;
    private final String transactionHost_;
    private int transactionPort_;
    private String transactionPortMessage_;
    /**
     * Holds the 4-byte length prefix of an incoming frame; ByteBuffer's default big-endian order
     * matches the putInt used when sending.
     */
    private final ByteBuffer msgSizeBuffer_ = ByteBuffer.allocateDirect(4);
    /**
     * One-byte target for the probe read in testConnection.
     */
    private final ByteBuffer tempBuffer_ = ByteBuffer.allocateDirect(1);
    /**
     * Allocated in setupComms and reused by every call to getFMEResponse, which clears them before
     * each frame.
     */
    private ByteBuffer byteBuf_;
    private CharBuffer charBuf_;
    private CharsetDecoder decoder_;
    private CharsetEncoder encoder_;
    /**
     * Set true once registration completes in doPostEngineRegistration; run loops while it stays
     * true and disconnect clears it.
     */
    private boolean isConnected_ = false;
    /**
     * Timestamp returned by engineManager_.upsertEngine for top-level engines; child engines leave
     * it null.
     */
    private Date lastUpdatedAt_;

    private final boolean enableProfiling_;
    
    /**
     * securityCluster_ comes from this server's properties and engineSecurityCluster_ from the
     * engine's request; registerFmeEngine rejects the engine unless both are equal.
     */
    private String securityCluster_;
    private String engineSecurityCluster_;
    
    /**
     * Empty for a top-level engine; when set, the engine registers as a child and skips tag
     * registration, maintenance restarts and success/failure restart limits.
     */
    private String jobContextId_ = ""; // child engine context id    
    private Properties configProperties_;
    
    private final AutomationsLogger automationsLogger_;
    private final JobStatisticsManager jobStatMgr_;
    private FMEEngineType engineType_ = null;
    
    private final EncryptionKeyManager encryptionKeyManager_;
    /**
     * Checksum of the key set sent at registration; run restarts the engine when the key
     * database's current checksum no longer matches it.
     */
    private String encryptionKeyChecksum_ = null;

    /**
     * Rounding step in milliseconds for dynamic-engine CPU and elapsed-time accounting; 0 disables
     * rounding in getTranslationResponse.
     */
    private long timePrecision_ = 0;
    
    /**
     * Both lists are replaced on every call to getQueueNames with the engine's STANDARD and STREAM
     * tags.
     */
    private List<String> assignedQueues_ = new ArrayList<>();

    private List<String> assignedStreams_ = new ArrayList<>();

    /**
     * Only stores collaborators; config values, buffers, codecs and clients are not ready until
     * init succeeds.
     */
    FMEEngineInstance(IFMEResourceBundle resBundle, MessageLogger msgLogger,
            FMEServerPortPool portPool, FMEServerNodeSessionConnectionPool nodeSessionPool,
            String logPath, String engineResultsPath, boolean enableProfiling,
            FMEEngineManager engineManager, FMEServerJobRouter jobRouter, String transactionHost,
            AutomationsLogger automationsLogger, JobStatisticsManager jobStatMgr,
            EncryptionKeyManager encryptionKeyManager) {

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
    }

    /**
     * Order matters: setupComms sizes its buffers from channelReadBufferSize_, which
     * loadConfigParams sets. A false result also comes from a missing SECURITY_FME_SERVER_CLUSTER,
     * which registerFmeEngine needs for its equals call.
     */
    public boolean init(Properties configProperties) {
        configProperties_ = configProperties;
        if (!loadConfigParams()) {
            return false;
        }
        
        if (!setupComms()) {
            return false;
        }
        
        xFormClient_ = new TransformationClient(resBundle_, msgLogger_);
        notificationClient_ = new JobNotificationClient(logPath_);

        // Any value other than a case-insensitive "true", including an absent key, leaves
        // keep-alive off for the transaction socket.
        txnSocketChannelKeepAlive_ = Boolean.parseBoolean(configProperties.getProperty("SOCKET_KEEPALIVE", "false"));
        securityCluster_ = configProperties.getProperty("SECURITY_FME_SERVER_CLUSTER");

        return securityCluster_ != null;
    }

    /**
     * getString and getInt are used for keys without defaults; if one of them throws
     * FMEServerException, the message is logged and false is returned, leaving the fields read so
     * far set and the rest at their defaults.
     */
    private boolean loadConfigParams() {

        Configuration configuration = Configuration.configuration();

        try {
            nodeName_ = configuration.getString(Configuration.PropertyKey.NODE_NAME);
            maxTransactionResultSuccesses_ = configuration.getInt(Configuration.PropertyKey.MAX_TRANSACTION_RESULT_SUCCESSES);
            maxTransactionResultFailures_ = configuration.getInt(Configuration.PropertyKey.MAX_TRANSACTION_RESULT_FAILURES);
            // Optional settings fall back to the literals shown: an 8192-byte read buffer, 3
            // request retries, 6000 read attempts, 10 ms waits, admin port 7500 and fault
            // tolerator on.
            channelReadBufferSize_ = configuration.getIntOrDefault(Configuration.PropertyKey.CHANNEL_READ_BUFFER_SIZE, 8192);
            successfulResultPrefix_ = configuration.getString(Configuration.PropertyKey.SUCCESSFUL_RESULT_PREFIX);
            maxFailedRequestRetries_ = configuration.getIntOrDefault(Configuration.PropertyKey.MAX_FAILED_TRANSACTION_REQUEST_RETRIES, 3);
            maxRegistrationReadAttempts_ = configuration.getLongOrDefault(Configuration.PropertyKey.MAX_REGISTRATION_READ_ATTEMPTS, 6000);
            registrationReadRetryWait_ = configuration.getLongOrDefault(Configuration.PropertyKey.REGISTRATION_READ_RETRY_WAIT, 10);
            // Seconds to milliseconds, so a configured 600 becomes 600000 and is compared with
            // elapsed wall-clock milliseconds in run.
            maintenanceIdleWait_ = configuration.getLongOrDefault(Configuration.PropertyKey.MAINTENANCE_IDLE_WAIT, 0) * 1000;
            areYouThereMsg_ = configuration.getString(Configuration.PropertyKey.ARE_YOU_THERE_MSG);
            servicesUsingFaultTolerator_ = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.SERVICES_USING_FAULT_TOLERATOR, true);
            processMonitorAdminPort_ = configuration.getIntOrDefault(Configuration.PropertyKey.NODE_ENGINE_ADMIN_PORT, 7500);
            serverWebURL_ = configuration.getString(Configuration.PropertyKey.FME_SERVER_WEB_URL);
            
            return true;
        } catch (FMEServerException e) {
            msgLogger_.error(e.getMessage());
            return false;
        }
    }

    /**
     * Writes each loaded setting as a padded label and its value so the values line up in the log,
     * between fixed header and footer messages.
     */
    void logInitParamValues() {
        msgLogger_.inform(0, new Object[]{});
        msgLogger_.inform(401905, new Object[]{});
        msgLogger_.inform(0, new Object[]{});

        msgLogger_.inform(2, new Object[]{"NODE_ENGINE_ADMIN_PORT                ", processMonitorAdminPort_});
        msgLogger_.inform(0, new Object[]{});
        msgLogger_.inform(2, new Object[]{"MAX_TRANSACTION_RESULT_SUCCESSES      ", maxTransactionResultSuccesses_});
        msgLogger_.inform(2, new Object[]{"MAX_TRANSACTION_RESULT_FAILURES       ", maxTransactionResultFailures_});
        msgLogger_.inform(2, new Object[]{"MAX_FAILED_TRANSACTION_REQUEST_RETRIES", maxFailedRequestRetries_});
        msgLogger_.inform(2, new Object[]{"MAX_REGISTRATION_READ_ATTEMPTS        ", maxRegistrationReadAttempts_});
        msgLogger_.inform(2, new Object[]{"REGISTRATION_READ_RETRY_WAIT          ", registrationReadRetryWait_});
        msgLogger_.inform(2, new Object[]{"ARE_YOU_THERE_MSG                     ", areYouThereMsg_});
        msgLogger_.inform(2, new Object[]{"SUCCESSFUL_RESULT_PREFIX              ", successfulResultPrefix_});
        msgLogger_.inform(2, new Object[]{"CHANNEL_READ_BUFFER_SIZE              ", channelReadBufferSize_});
        msgLogger_.inform(2, new Object[]{"SERVICES_USING_FAULT_TOLERATOR        ", servicesUsingFaultTolerator_});

        msgLogger_.inform(0, new Object[]{});
        msgLogger_.inform(401811, new Object[]{});
        msgLogger_.inform(0, new Object[]{});
    }
    
    /**
     * The char buffer can be as large as the byte buffer because UTF-8 never decodes to more chars
     * than bytes; the decoder and encoder are reused for every frame.
     */
    private boolean setupComms() {
        byteBuf_ = ByteBuffer.allocateDirect(channelReadBufferSize_);
        charBuf_ = CharBuffer.allocate(channelReadBufferSize_);

        Charset charset;
        try {
            charset = Charset.forName(charsetName_);
        } catch (Exception ex /*IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException*/) {
            msgLogger_.error(401852, new Object[]{});
            msgLogger_.logStackTrace(ex);
            return false;
        }
        decoder_ = charset.newDecoder();

        try {
            encoder_ = charset.newEncoder();
        } catch (UnsupportedOperationException ex) {
            msgLogger_.error(401852, new Object[]{});
            msgLogger_.logStackTrace(ex);
            return false;
        }
        
        return true;
    }

    String getEngineName() {
        return engineName_;
    }

    String getEngineHost() {
        return engineHost_;
    }

    String getNodeName() {
        return nodeName_;
    }

    String getFMEPlatform() {
        return fmePlatform_;
    }
    
    int getFMEBuildNumber() {
        return fmeBuildNum_;
    }

    String getPID() {
        return fmePID_;
    }

    int getResultSuccessCount() {
        return resultSuccessCount_;
    }

    int getResultFailureCount() {
        return resultFailureCount_;
    }

    int getMaxTransactionResultSuccesses() {
        return maxTransactionResultSuccesses_;
    }

    int getMaxTransactionResultFailures() {
        return maxTransactionResultFailures_;
    }

    int getTransactionPort() {
        return transactionPort_;
    }

    JobRequest getCurrentJob() {
        return currentJob_;
    }

    FMEEngineType getEngineType() {
        return engineType_;
    }

    /**
     * optString yields "" when "context-id" is absent, so both null and empty mean a top-level
     * engine.
     */
    boolean isChildEngine() { return jobContextId_ != null && !jobContextId_.isEmpty();}

    boolean isStandardEngine() { return engineType_ == FMEEngineType.STANDARD; }

    boolean isDynamicEngine() { return engineType_ == FMEEngineType.DYNAMIC; }

    String getJobContext() { return jobContextId_; }

    List<String> getQueueNamesForRegistration() { return engineJobQueueNames_; }

    List<String> getEnginePropsForRegistration() { return engineProps_;}

    void setTimePrecision(long timePrecision) {
        timePrecision_ = timePrecision;
    }

    /**
     * Switches to non-blocking for a single read so the probe never stalls, then restores blocking
     * mode. Only end-of-stream (-1) or an IOException counts as a dropped connection; a read of 0
     * bytes means the connection is open but idle.
     */
    private boolean testConnection() {
        try {
            txnSocketChannel_.configureBlocking(false);
            int numBytesRead = txnSocketChannel_.read(tempBuffer_);
            txnSocketChannel_.configureBlocking(true);

            if (numBytesRead != -1) {
                return true;
            }
        } catch (IOException ex) {}

        return false;
    }

    /**
     * Reports true only while the given job is the one in flight, because run clears currentJob_
     * whenever the engine is between jobs.
     */
    boolean isRunning(long jobID) {
        return currentJob_ != null && currentJob_.getJobID() == jobID;
    }

    /**
     * Accepts the engine's registration connection and reads its first frame in polling mode,
     * keeping the text for parseRegistrationRequest; a read failure or accept IOException is
     * logged and reported as false.
     */
    boolean acceptOnRegistrationPort(ServerSocketChannel registrationChannel) {
        msgLogger_.inform(401950, new Object[]{});

        StringBuilder response = new StringBuilder();
        try {
            registrationClient_ = registrationChannel.accept();
            if (!getFMEResponse(registrationClient_, response, true, "")) {
                msgLogger_.error(401855, new Object[]{});
                return false;
            }

            registrationPortMessage_ = response.toString();
            return true;
        } catch (IOException ex) {
            msgLogger_.error(401849, new Object[]{});
            msgLogger_.logStackTrace(ex);
        }

        return false;
    }

    /**
     * Takes a listening channel from the port pool and records its local port. If the channel
     * turns out closed or unbound, false is returned, but the field still holds it so disconnect
     * can return it to the pool.
     */
    private boolean checkOutTransactionPort() {
        try {
            txnServerSocketChannel_ = (ServerSocketChannel) portPool_.checkOut();
        } catch (Exception e) {
            msgLogger_.logStackTrace(e);
            msgLogger_.error(401841, new Object[]{});
            return false;
        }

        transactionPort_ = txnServerSocketChannel_.socket().getLocalPort();
        msgLogger_.inform(401842, new Object[]{transactionPort_});

        if (!txnServerSocketChannel_.isOpen() || !txnServerSocketChannel_.socket().isBound()) {
            msgLogger_.error(401847, new Object[]{});
            return false;
        }

        return true;
    }

    /**
     * The reason is stored for handleJobTermination, which builds the ABORTED result text from it.
     */
    void setJobAborted(String reason) {
        jobAborted_ = true;
        jobAbortedReason_ = reason;
    }

    /**
     * Only sets a flag; run checks it between jobs, so the job in flight runs to completion first.
     */
    void restartProcessWhenNotBusy() {
        restart_ = true;
    }

    /**
     * Asks the node's process monitor at engineHost_ and processMonitorAdminPort_ to restart this
     * engine by name and PID through a pooled node session, which the try block closes. Local
     * sockets are then released through disconnect, which is skipped if the restart call throws.
     */
    void restartProcess() throws FMEServerException {
        Map<String, String> directives = new HashMap<>();
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(engineHost_, processMonitorAdminPort_, securityCluster_, directives);

        try (IFMEServerNodeSession nodeSession = (IFMEServerNodeSession) nodeSessionPool_.checkOut(info, directives)) {
            nodeSession.restartProcess(engineName_, getPID());
        }
        
        disconnect();
    }

    /**
     * The first accept runs before the loop and is not counted; each later empty accept counts one
     * attempt and sleeps registrationReadRetryWait_ ms, giving up at maxRegistrationReadAttempts_.
     * Blocking mode is restored on every normal exit path. The engine's first frame on the new
     * connection is stored in transactionPortMessage_ without checking the read result;
     * validateTransactionPortConnectRequest later checks its CRC and id.
     */
    private boolean acceptOnTransactionPort() {
        try {
            // Configure non-blocking server socket channel
            txnServerSocketChannel_.configureBlocking(false);
            long acceptAttempts = 0;
            txnSocketChannel_ = txnServerSocketChannel_.accept();
            while (null == txnSocketChannel_) {
                ++acceptAttempts;
                txnSocketChannel_ = txnServerSocketChannel_.accept();
                if (acceptAttempts >= maxRegistrationReadAttempts_) {
                    msgLogger_.error(401956, new Object[]{maxRegistrationReadAttempts_, registrationReadRetryWait_});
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
            // Once accept succeeds, change txnServerSocketChannel_ back to block mode.
            txnServerSocketChannel_.configureBlocking(true);
            msgLogger_.debug(401955, new Object[]{acceptAttempts});

            if (txnSocketChannelKeepAlive_) {
                txnSocketChannel_.socket().setKeepAlive(true);
                msgLogger_.inform(401983, new Object[]{txnSocketChannel_.socket().getKeepAlive()});
            }

            StringBuilder response = new StringBuilder();
            getFMEResponse(txnSocketChannel_, response, true, "");
            transactionPortMessage_ = response.toString();
            return true;
        } catch (IOException ex) {
            msgLogger_.error(401851, new Object[]{});
            msgLogger_.logStackTrace(ex);
            return false;
        }
    }

    /**
     * With a blank name or host the engine is not registered and isConnected_ keeps its current
     * value. Otherwise the flag is raised before the manager call and lowered again if the call
     * throws. Child engines go through registerChildEngine, and others through upsertEngine, which
     * also provides lastUpdatedAt_.
     */
    private boolean doPostEngineRegistration() {
        if (StringUtils.isBlank(engineName_) || StringUtils.isBlank(engineHost_)) {
            msgLogger_.inform(401912, new Object[]{engineName_, engineHost_, fmeBuildNum_});
        } else {
            try {
                isConnected_ = true;
                if (isChildEngine()) {
                    engineManager_.registerChildEngine(this);
                } else {
                    lastUpdatedAt_ = engineManager_.upsertEngine(this);
                }
                msgLogger_.inform(401864, new Object[]{engineName_, engineHost_, fmeBuildNum_});
            } catch (FMEServerException e) {
                isConnected_ = false;
                msgLogger_.inform(402001, new Object[]{engineName_, engineHost_, fmeBuildNum_, e.getLocalizedMessage()});
            }
        }

        return isConnected_;
    }

    /**
     * Needs acceptOnRegistrationPort and parseRegistrationRequest first, since it compares
     * engineSecurityCluster_ and writes to registrationClient_. Steps: check the security cluster,
     * reserve a transaction port, send the signed success reply, require the engine to echo the
     * port, accept its transaction connection, read a CRC there, then validate and register. Any
     * false return leaves sockets and the pooled port for disconnect to release.
     */
    boolean registerFmeEngine(long machineKey, String baseCapability, Map<String, String> capabilities, Map<String, String> sharedResourcePaths,
            FMEEncryptionKeys encryptionKeys, IFMEProxyConfig proxyConfig) {

        encryptionKeyChecksum_ = encryptionKeys.getChecksum();

        // A mismatch is the only case that tells the engine why it was refused, through a signed
        // failure reply, before returning false.
        if (!securityCluster_.equals(engineSecurityCluster_)) {
            // Security cluster mismatch
            reportRegistrationFailure(machineKey, "security-cluster-mismatch");
            msgLogger_.error(401975, new Object[]{securityCluster_, engineSecurityCluster_});
            return false;
        }

        if (!checkOutTransactionPort()) {
            return false;
        }

        // A new id per registration attempt ties the coming transaction connection to this
        // handshake.
        sessionId_ = UUID.randomUUID().toString();

        // Send the registration response, including the transaction port number.
        String message = buildRegistrationSuccessResponse(baseCapability, capabilities, transactionHost_, transactionPort_, machineKey, sessionId_, sharedResourcePaths, encryptionKeys, proxyConfig);
        if (message == null ||
                !sendFMEMessage(registrationClient_, message)) {
            return false;
        }

        // The CRC frame follows the message frame and is computed over the exact message text with
        // the engine's machine key, so the engine can check the reply.
        if (!sendFMEMessage(registrationClient_, generateCrcCode(machineKey, message))) {
            return false;
        }

        // Read the port number.
        StringBuilder builder = new StringBuilder();
        if (!getFMEResponse(registrationClient_, builder, true, "")) {
            return false;
        }

        String transactionPortString = builder.toString();
        // The engine must echo the port as a plain decimal string, so port 7082 has to come back
        // as exactly "7082", without padding or whitespace.
        if (!transactionPortString.equals(Integer.toString(transactionPort_))) {
            return false;
        }

        if (!acceptOnTransactionPort()) {
            return false;
        }

        // Read the CRC code of the transaction port message.
        builder = new StringBuilder();
        if (!getFMEResponse(txnSocketChannel_, builder, true, "")) {
            return false;
        }

        String crcCode = builder.toString();
        return validateTransactionPortConnectRequest(machineKey, crcCode) && doPostEngineRegistration();
    }

    /**
     * Sends the same two-frame form as a success reply, a JSON body then its CRC; a null body
     * stops the send, and send failures are ignored since the engine is already being refused.
     */
    void reportRegistrationFailure(long machineKey, String reason) {
        String message = buildRegistrationFailureResponse(reason, machineKey);
        if (message == null) {
            return;
        }

        sendFMEMessage(registrationClient_, message);
        sendFMEMessage(registrationClient_, generateCrcCode(machineKey, message));
    }

    /**
     * Missing required keys or wrong value types throw JSONException and give false, possibly
     * after some fields were already set. "pid" must be an integer and is stored as its decimal
     * string.
     */
    boolean parseRegistrationRequest() {
        try {
            JSONObject json = new JSONObject(new JSONTokener(registrationPortMessage_));
            engineName_ = json.getString("instance-name");
            engineHost_ = json.getString("host-name");
            fmeBuildNum_ = json.getInt("build-number");
            fmePID_ = String.valueOf(json.getInt("pid"));
            fmePlatform_ = json.getString("platform-name");
            engineSecurityCluster_ = json.getString("security-cluster");

            jobContextId_ = json.optString("context-id");  // this will be empty ("") if this is not a child (i.e., a top-level) engine

            // An absent "engine-type" is treated as "STANDARD".
            engineType_ = FMEEngineType.valueOf(json.optString("engine-type", "STANDARD"));

            if (json.has("engine-queues")) {
                // StringUtils.split drops empty tokens, so "a,,b," becomes ["a","b"];
                // Arrays.asList returns a fixed-size list.
                engineJobQueueNames_ = Arrays.asList(StringUtils.split(json.getString("engine-queues"), ","));
            }

            if (json.has("engine-assignment-properties")) {
                JSONArray props = json.getJSONArray("engine-assignment-properties");
                for (int i = 0; i < props.length(); i ++) {
                    engineProps_.add(props.getString(i));
                }
            }

            // These five entries are appended after any assignment properties on every call, so
            // parsing twice adds them again.
            engineProps_.add(engineType_.asSystemPropertyString());
            engineProps_.add(engineName_);
            engineProps_.add(engineHost_);
            engineProps_.add(String.valueOf(fmeBuildNum_));
            engineProps_.add(fmePlatform_);
            return true;
        } catch (JSONException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds the reply the engine receives on success: capabilities with keys trimmed by format,
     * shared resource paths, transaction host and port, machine key, session id, encryption keys
     * and server ports. The host is left out when null and the proxy section appears only when a
     * proxy is enabled. A JSONException gives null, which registerFmeEngine treats as failure.
     */
    private static String buildRegistrationSuccessResponse(String baseCapability, Map<String, String> capabilities,
            String transactionHost, int transactionPort, long machineKey, String sessionId,
            Map<String, String> sharedResourcePaths, FMEEncryptionKeys encryptionKeys, IFMEProxyConfig proxyConfig) {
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

            if (null != proxyConfig && proxyConfig.getIsProxyEnabled()){
                json.put("proxyconfig", buildProxyInformation(proxyConfig));
            }

            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Lists every key through toJson and names the key used for encryption only when the key set
     * reports one.
     */
    private static JSONObject buildEncryptionInformation(FMEEncryptionKeys encryptionKeys) {
        JSONObject json = new JSONObject();
        json.put("keys", encryptionKeys.getAllKeys().stream()
                .map(FMEEngineInstance::toJson)
                .collect(Collectors.toList()));

        FMEEncryptionKey keyUsedForEncryption = encryptionKeys.getKeyUsedForEncryption();
        if (keyUsedForEncryption != null) {
            json.put("key-used-for-encryption", keyUsedForEncryption.getName());
        }

        return json;
    }

    /**
     * Tells the engine which server ports serve Connections and Core sessions, read from
     * Configuration at call time.
     */
    private static JSONObject buildPortInformation() {
        JSONObject json = new JSONObject();
        json.put("connection-request-port", Configuration.configuration().port(Configuration.SessionType.Connections));
        json.put("core-request-port", Configuration.configuration().port(Configuration.SessionType.Core));
        return json;
    }

    /**
     * Key bytes travel as standard Base64 text next to the key's name and prefix.
     */
    private static JSONObject toJson(FMEEncryptionKey key) {
        JSONObject json = new JSONObject();
        json.put("name", key.getName());
        json.put("prefix", key.getPrefix());
        json.put("bytes", Base64.getEncoder().encodeToString(key.getBytes()));
        return json;
    }

    /**
     * Host, port and scheme are always sent; each non-proxy host pattern is converted with
     * FMEProxyConfig.toRegex, and a credentials object is added only when the proxy requires
     * authentication.
     */
    private static JSONObject buildProxyInformation (IFMEProxyConfig proxyConfig){
        final JSONObject jsonProxyConfig = new JSONObject();
        jsonProxyConfig.put("host", proxyConfig.getHost());
        jsonProxyConfig.put("port", proxyConfig.getPort());
        jsonProxyConfig.put("scheme", proxyConfig.getScheme());
        // we need to convert the list to a json array of Regex strings
        jsonProxyConfig.put("non-proxy-hosts", new JSONArray(proxyConfig.getNonProxyHosts().stream().map(FMEProxyConfig::toRegex).collect(Collectors.toList())));
        if (proxyConfig.getRequiresAuthentication()){
            final JSONObject jsonProxyCredentials = new JSONObject();
            jsonProxyCredentials.put("user-name", proxyConfig.getAuthenticationCredentials().getUserName());
            jsonProxyCredentials.put("password", proxyConfig.getAuthenticationCredentials().getPassword());
            jsonProxyCredentials.put("authentication-method", proxyConfig.getAuthenticationCredentials().getAuthenticationMethod());
            jsonProxyConfig.put("credentials", jsonProxyCredentials);
        }

        return jsonProxyConfig;
    }

    /**
     * Both ends sign and verify frames with this machine-key CRC: outgoing registration replies
     * and the transaction connection's first message.
     */
    private static String generateCrcCode(long machineKey, String message) {
        return FMESecurityFactory.generateCrcCode(machineKey, message);
    }

    /**
     * Failure replies carry "registered": false, the reason text and the machine key; null comes
     * back only if JSON building throws.
     */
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
     * Removes trailing whitespace plus an optional final colon, so "Name :" and "Name  " both
     * become "Name". "Name:" is unchanged, because the pattern needs at least one whitespace
     * character.
     */
    private static String format(String string) {
        return string.replaceAll("\\s+:?$", "");
    }

    /**
     * The CRC is checked before the JSON is parsed. The message must sign correctly under the
     * machine key and then carry the "id" sent in the registration reply; a missing id or bad JSON
     * gives false.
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
        } catch (JSONException | NumberFormatException e) {
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // FME Command, FME Request
    /////////////////////////////////////////////////////////////////////////
    private boolean sendFMETranslationRequest(String keyword, String request) {
        return sendFMETranslationRequest(txnSocketChannel_, keyword, request);
    }

    /////////////////////////////////////////////////////////////////////////
    // FME Command, FME Request
    /////////////////////////////////////////////////////////////////////////
    private boolean sendFMETranslationRequest(SocketChannel channel, String keyword, String request) {
        // A request is always two frames, the keyword first and then the request text; the second
        // is not sent if the first fails.
        return sendFMEMessage(channel, keyword) && sendFMEMessage(channel, request);
    }

    /**
     * The length prefix counts encoded bytes, not chars: "héllo" has 5 chars but 6 UTF-8 bytes, so
     * it is framed as the int 6 followed by those 6 bytes. Encoding errors are always logged,
     * while I/O errors are logged only when no abort is in progress; both return false.
     */
    private boolean sendFMEMessage(SocketChannel client, String message) {
        try {
            ByteBuffer msgBuffer = encoder_.encode(CharBuffer.wrap(message));
            int msgSize = msgBuffer.limit();
            /*
             * The 4 byte message size and the encoded message are put into one buffer
             * and written with a single channel write call.
             */
            ByteBuffer writeBuffer = ByteBuffer.allocate(4 + msgSize);
            writeBuffer.putInt(msgSize);
            writeBuffer.put(msgBuffer);
            writeBuffer.flip();
            client.write(writeBuffer);

            return true;
        } catch (CharacterCodingException ex) {
            msgLogger_.error(401845, new Object[]{});
            msgLogger_.logStackTrace(ex);
        } catch (IOException ex) {
            if (!jobAborted_) {
                msgLogger_.error(401846, new Object[]{});
                msgLogger_.logStackTrace(ex);
            }
        }

        return false;
    }

    /**
     * Reads frames until one carries "result". Every frame must be JSON with cumulative user,
     * system and elapsed seconds plus message, warning and error counts. On a read failure or
     * non-JSON frame, the partial text is appended and false returned.
     */
    private boolean getTranslationResponse(StringBuilder response, String logPrefix) {
        for (; ; ) {   // loop until final (last) RESULT JSON message
            StringBuilder r = new StringBuilder();
            if (!getFMEResponse(r, logPrefix)) {
                response.append(r.toString());   // keep existing last return behavior
                return false;
            } else {
                try {
                    JSONObject json = new JSONObject(r.toString());
                    
                    double userTime = json.getDouble("user-time");
                    double systemTime = json.getDouble("system-time");
                    double elapsedTime = json.getDouble("elapsed-time");

                    // Seconds become milliseconds by truncation, so user 1.25 and system 0.5 give
                    // 1750 ms of CPU.
                    long cpuTotalMillis = (long)((userTime + systemTime) * 1000);                    
                    long elapsedTimeTotalMillis = (long)(elapsedTime * 1000);

                    // For dynamic engines only the growth since the previous frame is billed: with
                    // 1200 ms stashed and a frame reporting 2000 ms, 800 ms is added and 2000
                    // becomes the new stash.
                    if (isDynamicEngine()) {
                        JobStatStash jobStatStash = jobStatMgr_.getStashedStat(currentJob_.getJobID());
                        long deltaCreditMillis = cpuTotalMillis - jobStatStash.getCpuCreditMillis();
                        jobStatMgr_.incrementDeltaCPUCreditsUsed(deltaCreditMillis);
                        long deltaElapsedTimeMillis = elapsedTimeTotalMillis - jobStatStash.getElapsedTimeMillis();
                        jobStatMgr_.incrementDeltaElapsedTimeUsed(deltaElapsedTimeMillis);
                        jobStatMgr_.stashStat(currentJob_.getJobID(), new JobStatStash(cpuTotalMillis, elapsedTimeTotalMillis));
                    }

                    if (currentJob_ != null) {
                        currentJob_.setNumLines(json.getInt("message-count"));
                        currentJob_.setNumWarnings(json.getInt("warning-count"));
                        currentJob_.setNumErrors(json.getInt("error-count"));
                    }

                    if (json.has("result")) {
                        if (isDynamicEngine()) {
                            if (timePrecision_ > 0) {
                                // On the final frame the totals are rounded up to the next
                                // multiple: precision 1000 and CPU 2300 ms adds 700. An exact
                                // multiple such as 2000 still adds a full 1000, because the
                                // formula gives 1000 − 0.
                                long deltaCreditPrecisionMillis = timePrecision_ - (cpuTotalMillis % timePrecision_);
                                jobStatMgr_.incrementDeltaCPUCreditsUsed(deltaCreditPrecisionMillis);
                                long elapsedTimePrecisionMillis = timePrecision_ - (elapsedTimeTotalMillis % timePrecision_);
                                jobStatMgr_.incrementDeltaElapsedTimeUsed(elapsedTimePrecisionMillis);
                            }
                            // The stash is dropped once the final result is in, so it does not
                            // carry into a later job with a new id.
                            jobStatMgr_.deleteStashedStat(currentJob_.getJobID());
                        }
                        response.append(r.toString());
                        return true;
                    }
                } catch (JSONException e) {
                    response.append(r.toString());   // keep existing last return behavior
                    return false;
                }
            }
        }
    }

    /**
     * Blocking read of one frame from the transaction channel, used once the engine is registered
     * and running jobs.
     */
    private boolean getFMEResponse(StringBuilder response, String logPrefix) {
        return getFMEResponse(txnSocketChannel_, response, false, logPrefix);
    }

    /////////////////////////////////////////////////////////////////
    // Message Format = { 4 byte int, string_of_length_int }
    /////////////////////////////////////////////////////////////////
    private boolean getFMEResponse(SocketChannel client, StringBuilder response, boolean nonBlocking, String logPrefix) {
        int msgLength;
        long totalBytesRead = 0;
        long bytesRead = 0;
        int remain;
        int limit;
        StringBuilder FMEServerResponse = new StringBuilder();
        long readAttempts;
        
        try {
            msgSizeBuffer_.clear();
            byteBuf_.clear();
            charBuf_.clear();

            if (nonBlocking) {
                // Get FME Server response for message length.
                readAttempts = 0;
                client.configureBlocking(false);
                while (0 == bytesRead) {
                    bytesRead = client.read(msgSizeBuffer_);
                    if (-1 == bytesRead) {
                        msgLogger_.error(401854, new Object[]{logPrefix});
                        client.configureBlocking(true);
                        return false;
                    }
                    if (readAttempts >= maxRegistrationReadAttempts_) {
                        msgLogger_.error(401953, new Object[]{logPrefix, maxRegistrationReadAttempts_, registrationReadRetryWait_});
                        client.configureBlocking(true);
                        return false;
                    }
                    ++readAttempts;
                    if (0 == bytesRead) {
                        try {
                            Thread.sleep(registrationReadRetryWait_);
                        } catch (InterruptedException e) {
                            msgLogger_.error(logPrefix + e.getLocalizedMessage());
                            client.configureBlocking(true);
                            return false;
                        }
                    }
                }
                client.configureBlocking(true);
                msgLogger_.debug(401952, new Object[]{logPrefix, readAttempts, bytesRead});
            } else {
                // Get FME Server response for message length.
                bytesRead = client.read(msgSizeBuffer_);
            }
            
            // A zero or end-of-stream read of the length prefix means no frame arrived, which
            // blocking mode reports here and polling mode reports from its own loop.
            if (bytesRead <= 0) {
                msgLogger_.error(401854, new Object[]{logPrefix});
                return false;
            }

            msgSizeBuffer_.flip();
            msgLength = msgSizeBuffer_.getInt();

            // Reset the decoder
            decoder_.onMalformedInput(CodingErrorAction.IGNORE);
            decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);
            decoder_.reset();

            // Get FME Server response for message.
            readAttempts = 0;
            if (nonBlocking) {
                client.configureBlocking(false);
            }
            while (totalBytesRead < msgLength) {
                remain = msgLength - (int) totalBytesRead;
                // The limit keeps a read from taking bytes past this frame's end. With an
                // 8192-byte buffer and a 100-byte frame, the limit becomes 100 so the next frame
                // stays in the socket; a 10000-byte frame reads 8192 bytes first, then has its
                // limit set to take the final 1808.
                limit = byteBuf_.position() + remain;
                if (limit < byteBuf_.capacity()) {
                    byteBuf_.limit(limit);
                }
                
                if (nonBlocking) {
                    bytesRead = client.read(byteBuf_);
                    if (-1 == bytesRead) {
                        msgLogger_.error(401993, new Object[]{logPrefix});
                        client.configureBlocking(true);
                        return false;
                    }
                    // Unlike the length poll, only empty reads count as attempts here, so a slow
                    // but steady sender is never cut off.
                    if (readAttempts >= maxRegistrationReadAttempts_) {
                        msgLogger_.error(401994, new Object[]{logPrefix, maxRegistrationReadAttempts_, registrationReadRetryWait_});
                        client.configureBlocking(true);
                        return false;
                    }
                    if (0 == bytesRead) {
                        ++readAttempts;
                        try {
                            Thread.sleep(registrationReadRetryWait_);
                        } catch (InterruptedException e) {
                            msgLogger_.error(logPrefix + e.getLocalizedMessage());
                            client.configureBlocking(true);
                            return false;
                        }
                    }
                } else {
                    bytesRead = client.read(byteBuf_);
                    if (bytesRead <= 0) {
                        // got few bytes or nothing at all.
                        break;
                    }
                }
                if (bytesRead > 0) {
                    totalBytesRead += bytesRead;

                    //Convert ByteBuffer bytes to Characters by flipping ByteBuffer.
                    byteBuf_.flip();
                    // endOfInput is false so an incomplete multi-byte character at the buffer's
                    // end is left undecoded; compact moves those bytes to the front for the next
                    // read.
                    decoder_.decode(byteBuf_, charBuf_, false);
                    charBuf_.flip();

                    // Append Character array to the Transformer response.
                    FMEServerResponse.append(charBuf_);
                    charBuf_.clear();

                    // Keep any undecoded leftover bytes for the next read
                    byteBuf_.compact();
                }
            }
            if (nonBlocking) {
                client.configureBlocking(true);
                msgLogger_.debug(401995, new Object[]{logPrefix, readAttempts, bytesRead});
            }

            // Bytes still held after the last read are decoded with endOfInput true and flushed,
            // which completes or drops a trailing partial character.
            if (byteBuf_.position() > 0) {
                byteBuf_.flip();
                decoder_.decode(byteBuf_, charBuf_, true);
                decoder_.flush(charBuf_);
                charBuf_.flip();
                FMEServerResponse.append(charBuf_);
            }
            
            // A short body, for example 60 of 100 expected bytes after the peer stops sending, is
            // logged with both counts and rejected.
            if (totalBytesRead != msgLength) {
                msgLogger_.error(401853, new Object[]{logPrefix, msgLength, totalBytesRead});
                return false;
            }
        } catch (CharacterCodingException ex) {
            msgLogger_.error(401843, new Object[]{logPrefix});
            msgLogger_.logStackTrace(ex);
        } catch (IOException ex) {
            // During an abort the I/O error is expected; the thread's interrupt flag is cleared
            // and nothing is logged.
            if (jobAborted_) {
                Thread.interrupted();
            } else {
                msgLogger_.error(401844, new Object[]{logPrefix});
            }
            return false;
        } catch (RuntimeException e) {
            msgLogger_.error(401958, new Object[]{logPrefix});
            return false;
        }

        response.append(FMEServerResponse);

        return true;
    }

    /**
     * The manager is told only on the connected-to-disconnected change. Both sockets are then
     * closed and the listening channel goes back to the pool, and each field is nulled, so later
     * calls release nothing twice.
     */
    public void disconnect() {
        if (isConnected()) {
            isConnected_ = false;
            try {
                engineManager_.onEngineDisconnected(this);
                msgLogger_.inform(401936, new Object[]{engineName_, engineHost_});
            } catch (FMEServerException e) {
                msgLogger_.warn(402002, new Object[]{engineName_, engineHost_, e.getLocalizedMessage()});
            }
        }

        if (null != registrationClient_) {
            try {
                registrationClient_.close();
            } catch (IOException ignore) {}

            registrationClient_ = null;
        }

        if (null != txnSocketChannel_) {
            try {
                txnSocketChannel_.close();
            } catch (IOException ignore) {}

            txnSocketChannel_ = null;
        }

        if (null != txnServerSocketChannel_) {
            portPool_.checkIn(txnServerSocketChannel_);
            txnServerSocketChannel_ = null;
        }
    }

    Date getLastUpdatedAt() {
        return lastUpdatedAt_;
    }

    boolean isDisconnected() {
        return !isConnected_;
    }

    boolean isConnected() {
        return isConnected_;
    }

    /**
     * Timer(true) runs a daemon thread, so a pending timeout does not keep the JVM alive; the task
     * fires once after delay milliseconds and the caller cancels it when the job ends.
     */
    private static Timer scheduleTtcTimer(long delay, Runnable runnable) {
        var timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        }, delay);
        return timer;
    }

    // Engine thread main loop
    @Override
    public void run() {
        // Start of the current uptime slice that dynamic engines report through updateEngineUptime
        // while idle and at exit.
        long engineUptimeStartMillis = System.currentTimeMillis();

        try {
            // Passed to getQueueNames as its increment permission, so a tag's count rises only
            // when the previous pass actually ran a job.
            boolean jobFound = false;

            boolean initOnce = false;
            // Seeded with WAKEUP so the first getQueueNames call does not register as a REFRESH,
            // while it still registers when the router has no tags for the engine yet.
            JobCommand nextJobCommand = new JobCommand(JobCommandType.WAKEUP);
           
            // connected to Transformer
            while (isConnected()) {
                // Each pass starts with no current job, so isRunning is false while the engine
                // waits for work.
                currentJob_ = null;

                // Check if the connection is still up, return if dropped
                if (!testConnection()) {
                    msgLogger_.error(401924, new Object[]{getEngineName(), getEngineHost()});
                    return;   // exit run()
                }

                String currChecksum = encryptionKeyManager_.getEncryptionKeysDB().getChecksum();
                // this engine thread needs to be restarted
                if (restart_ || !currChecksum.equals(encryptionKeyChecksum_)) {
                    restartEngine();
                    return;
                }

                IJobQueue jobQueue = jobRouter_.getJobQueue();

                String[] jobQueueNames;
                try {
                    // If the tag lookup fails, the fetch uses an empty name list, which
                    // logJobQueueNamesIfChanged ignores.
                    jobQueueNames = getQueueNames(nextJobCommand.getType(), getEngineName(), lastJobQueueName_, jobFound);
                } catch (FMEServerException e) {
                    jobQueueNames = new String[0];
                }

                logJobQueueNamesIfChanged(jobQueueNames);

                nextJobCommand.reset();

                // Once per thread, a job the queue still lists as running on this engine and host
                // is taken up directly instead of fetching a new one.
                if (!initOnce) {
                    JobRequest runningJob = jobQueue.getRunningJob(engineName_, engineHost_);
                    if (runningJob != null) {
                        msgLogger_.inform(401992, new Object[]{String.valueOf(runningJob.getJobID())});
                        nextJobCommand = new JobCommand(JobCommandType.RUN_JOB, runningJob);
                    }
                    initOnce = true;
                }

                // if already have job to process, use it
                if (!nextJobCommand.hasJobRequest()) {
                    // no job on hand - ask job queue for the next job, but at any time during queue 
                    // waiting for job, thread may be requested to exit
                    do {
                        // getJob may wait a long time; the loop repeats while
                        // fetchedValidJobCommand rejects the command, for example after a
                        // TTL-expired job has been archived.
                        nextJobCommand = jobQueue.getJob(engineName_, engineHost_, nodeName_, engineType_, jobQueueNames);

                        // thread was interrupted: resubmit any fetched job and end this engine thread
                        if (Thread.interrupted()) {
                            try {
                                if (nextJobCommand.getType() == JobCommandType.RUN_JOB && nextJobCommand.hasJobRequest()) {
                                    handleResubmittingJob(nextJobCommand.getJobRequest());
                                }
                            } catch (FMEServerException e) {
                                msgLogger_.inform(401957, new Object[]{nextJobCommand.getJobRequest().getJobID(), nextJobCommand.getJobRequest().getRequestForLogging()});
                            }
                            return;
                        }
                    } while (!fetchedValidJobCommand(jobQueue, nextJobCommand));

                    // retry loop ends, job may or may not have been found

                    if (nextJobCommand.getType() != JobCommandType.RUN_JOB) {
                        jobFound = false;

                        // job not found - check for maintenance restart
                        if (maintenanceIdleWait_ > 0 && jobWasProcessed() && !isChildEngine()) {
                            Date dateLastJobWasProcessed = dateLastJobWasProcessed();
                            if (dateLastJobWasProcessed != null) {
                                long timeNow = (new Date()).getTime();
                                if ((timeNow - dateLastJobWasProcessed.getTime()) >= maintenanceIdleWait_) {
                                    // no more jobs
                                    // - restart for maintenance to release engine resources
                                    restartEngine();
                                    return;   // exit run()
                                }
                            }
                        }

                        // While idle, uptime is reported only in slices of at least 60000 ms;
                        // shorter gaps keep the old start time.
                        engineUptimeStartMillis = updateEngineUptime(engineUptimeStartMillis, 60*1000);

                        // job not found, and maintenance restart not needed - ask job queue for next job
                        continue;   // loop back to top (ask job queue for next job)
                    }
                }

                // if here, job found and yet to be run
                JobRequest nextJob = nextJobCommand.getJobRequest();
                // Repository and workspace setup decide which packages to install and whether a
                // workspace conversion command is sent before the job.
                IJobQueue.JobSetupDetails details = jobQueue.getJobSetupDetails(nextJob.getRepositoryName(), nextJob.getWorkspaceName());
                
                boolean restartAfterPackageRequired = false;
                // Every listed package is sent even after one reports status 370489; once all are
                // sent, that status leads to the job being put back in the queue and a process
                // restart.
                for (String packageFileName : details.packageFileNames) {
                    if (sendInstallPackageRequest(packageFileName) == 370489) { // 370489: the package needs an engine restart
                        restartAfterPackageRequired = true;
                    }
                }
                
                if (restartAfterPackageRequired) {
                    msgLogger_.inform(402000, new Object[]{nextJob.getJobID()});
                    handleResubmittingJob(nextJob);
                    restartProcess();
                    return;
                }
                
                if (details.hasEnabledInspectors || details.hasWriterRedirect || details.isJsonWorkspace) {
                    sendConvertNextWorkspaceRequest();
                }

                // job was found - process it
                jobFound = true;

                // Remember the job queue tag of this job for the next fetch
                lastJobQueueName_ = nextJob.getTag();

                // Cleared before the new job so an abort of the previous job cannot mark this one
                // as aborted.
                jobAborted_ = false;
                currentJob_ = nextJob;
                LogCallback logger = createLogCallback(currentJob_);
                
                // A run-till-cancelled job re-sends the same request each pass until an abort
                // arrives, and only the last pass's response is processed.
                boolean runTillCancelled = currentJob_.getRTC();
                long jobID = currentJob_.getJobID();

                StringBuilder response;

                do {
                    response = new StringBuilder();

                    if (runTillCancelled) {
                        logger.inform(401869, new Object[] { jobID, engineName_, engineHost_,
                                nextJob.getRequestForLogging() });
                    } else {
                        logger.inform(401868, new Object[] { jobID, engineName_, engineHost_,
                                nextJob.getRequestForLogging() });
                    }

                    if (!enableProfiling_) {
                                                
                        // The context's uuid goes into the request as FME_JOB_CONTEXT, and the
                        // finally block always ends the context, including on early returns.
                        FMEJobContext context = engineManager_.beginJobContext(this, currentJob_.getJobID(), currentJob_.getContextID());
                        Timer ttcTimer = null;

                        try {
                            // TTC is given in seconds, so 300 schedules an abort 300000 ms later
                            // through a new Core session; the finally block cancels the timer when
                            // the job finishes first.
                            long ttc = nextJob.getTTC();
                            if (ttc > 0) {
                                ttcTimer = scheduleTtcTimer(ttc * 1000, () -> {
                                    try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
                                        String reason = logger.getMessage(404622, new Object[] { ttc });
                                        logger.error(402654, new Object[] { jobID, reason });
                                        session.getTransformationManager().abortJob(jobID, reason);
                                    } catch (FMEServerException e) {
                                        logger.logStackTrace(e);
                                    }
                                });
                            }

                            // try sending request over the socket channel.
                            // execution may block here for a period of time with no output to stdout
                            if (!sendFMETranslationRequest(nextJob.getKeyword(), nextJob.getRequest() + " --FME_JOB_ID \"" + jobID + "\""
                                    + " --FME_JOB_CONTEXT \"" + context.uuid() + "\"")) {
                                // The request text was extended with FME_JOB_ID and
                                // FME_JOB_CONTEXT. A failed send terminates the job as ABORTED or
                                // JOB_FAILURE and leaves the thread, and run's finally then
                                // disconnects.
                                logger.error(401870, new Object[] { jobID });
                                handleJobTermination(jobQueue, currentJob_, jobAborted_ ? FMEServerJobStatus.ABORTED : FMEServerJobStatus.JOB_FAILURE, logger);

                                // Fail to send message - disconnect.
                                return;
                            }

                            // request sent - log job start
                            logger.inform(401871, new Object[] { jobID, getJobLogUrl(jobID) });

                            // read a response from the socket channel
                            // execution may block here for extended period of time until FME job completes
                            if (!getTranslationResponse(response, "Job " + jobID + ": ")) {
                                logger.error(401872, new Object[] { jobID });
                                handleJobTermination(jobQueue, currentJob_, jobAborted_ ? FMEServerJobStatus.ABORTED : FMEServerJobStatus.JOB_FAILURE, logger);

                                // unable to read the reply - disconnect
                                return;
                            }

                            try {
                                // A final result that is not JSON is only logged here;
                                // processFMEResponse still receives the text.
                                JSONObject json = new JSONObject(response.toString());
                                // result 392234: resubmit the job and restart the engine process
                                if (json.has("result") && json.getString("result").startsWith("392234:")) {
                                    msgLogger_.inform(401996, new Object[]{response.toString()});
                                    msgLogger_.inform(401997, new Object[]{currentJob_.getJobID()});
                                    handleResubmittingJob(currentJob_);
                                    restartProcess();
                                    return;
                                }
                            } catch (JSONException e) {
                                msgLogger_.error(e.getLocalizedMessage());
                                msgLogger_.logStackTrace(e);
                            }
                        } finally {
                            engineManager_.endJobContext(context);
                            if (ttcTimer != null) {
                                ttcTimer.cancel();
                            }
                        }
                    } else {
                        // profiling: use a fixed successful result
                        JSONObject profileResult = new JSONObject();
                        // Profiling skips the engine entirely and produces a fixed successful
                        // result with zero times and counts.
                        profileResult.put("result", "0:Translation Successful|NumFeaturesOutput=0|LogFileName=serverjobsubmitter/serverprofilertest.log");
                        profileResult.put("elapsed-time", 0);
                        profileResult.put("user-time", 0);
                        profileResult.put("system-time", 0);
                        profileResult.put("peak-memory-usage", 0);
                        profileResult.put("start-memory-usage", 0);
                        profileResult.put("message-count", 0);
                        profileResult.put("warning-count", 0);
                        profileResult.put("error-count", 0);
                        response.append(profileResult.toString());
                    }
                } while (runTillCancelled && !jobAborted_);

                // processFMEResponse returns false for an empty response or an archive or retry
                // failure, which ends this engine thread.
                if (!processFMEResponse(jobQueue, currentJob_, response.toString(), logger)) {
                    // failed - exit this thread
                    return;
                }

                // FME_FAILURE logs its details and then falls through to default, so every status
                // other than SUCCESS counts as a failure.
                switch (currentJob_.getJobStatus()) {
                case SUCCESS:
                    logger.inform(402623, new Object[] { jobID });
                    resultSuccessCount_++;
                    break;
                case FME_FAILURE:
                    logger.error(402622, new Object[] { jobID, currentJob_.getResultString().orElse(""), getJobLogUrl(jobID) });
                default:
                    resultFailureCount_++;
                }

                //////////////////////////////////////////////////////////////////////
                // Last execution was either SUCCESS or FAILED
                // Update date last processed and adjust
                //     engine result success/failure counts as required
                //////////////////////////////////////////////////////////////////////
                dateLastJobWasProcessed_ = new Date();

                // Only top-level engines restart on these limits. With a maximum of 10 failures,
                // the tenth failed job triggers restartEngine, and the thread returns since
                // restartEngine disconnects.
                if (!isChildEngine() && resultFailureCount_ >= maxTransactionResultFailures_) {
                    // restart Transformer due to failures
                    logger.warn(401873, new Object[] { maxTransactionResultFailures_ });
                    restartEngine();
                    return;
                }
                if (!isChildEngine() && resultSuccessCount_ >= maxTransactionResultSuccesses_) {
                    // restart Transformer due to limit on successes
                    logger.inform(401874, new Object[] { maxTransactionResultSuccesses_ });
                    restartEngine();
                    return;
                }            
                // at the end of the job loop, go back to top of loop fetch another job.
            } // at the end of the engine loop - exit this thread - calling disconnect to close connection to Transformer
        } catch (Throwable e) {
            // Any throwable ends the thread after its message is logged; the finally block always
            // disconnects and reports the final uptime slice with no minimum.
            msgLogger_.error(e.getLocalizedMessage());
        } finally {
            disconnect();
            updateEngineUptime(engineUptimeStartMillis, 0);
        }
    }

    /**
     * Only dynamic engines report uptime. Starting at 0 with minDelta 60000, a call at 45000
     * changes nothing, and a call at 61000 reports 61000 ms and returns 61000 as the new start.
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

    // Returns the engine's own tag followed by its assigned job tags in sorted order,
    // counting the last processed tag when allowed
    private String[] getQueueNames(JobCommandType jobCommandType, String engineName, String lastQueueProcessedName, boolean allowIncrement) throws FMEServerException {
        // Returns the engine-specific tag first, followed by the names in the order of the sorted
        // TreeSet of JobTagProp; props equal under that ordering take a single slot.
        Set<JobTagProp> jobTagPropsSet = new TreeSet<>();
        List<String> assignedQueues = new ArrayList<>();
        List<String> assignedStreams = new ArrayList<>();


        List<JobTagProp> jobTagProps = jobRouter_.getEngineTagProps(engineName);

        // Top-level engines register their queues and properties with the router when it has no
        // tags for them or a REFRESH command arrived; child engines only read the existing tags.
        if (!isChildEngine() && (jobTagProps.isEmpty() || jobCommandType == JobCommandType.REFRESH)) {
            jobTagProps = jobRouter_.registerEngine(getEngineName(), isChildEngine(), getQueueNamesForRegistration(), getEnginePropsForRegistration());
            msgLogger_.inform(402663, new Object[]{engineName, getEngineHost(), Utils.tagsToString(jobTagProps), getPID(), getFMEBuildNumber()});
        }
 
        for (JobTagProp jobTagProp : jobTagProps) {
            String jobTagName = jobTagProp.getName();
            Integer count = jobTagCountMap_.get(jobTagName);
            if (count == null) {
                count = 0;
            }
            // With increments allowed and lastQueueProcessedName "Default" stored at 2, "Default"
            // becomes 3; other tags keep their stored counts, and new tags start at 0.
            if (allowIncrement && jobTagName.equals(lastQueueProcessedName)) {
                count++;
            }                 
            
            jobTagProp.setCount(count);
            jobTagCountMap_.put(jobTagName, count);            
            jobTagPropsSet.add(jobTagProp);
            // Tags of types other than STANDARD or STREAM are still included in the result, but
            // neither assigned list holds them.
            if (jobTagProp.getType() == FMEJobRouterTagType.STANDARD) {
                assignedQueues.add(jobTagName);
            } else if (jobTagProp.getType() == FMEJobRouterTagType.STREAM) {
                assignedStreams.add(jobTagName);
            }            
        }
        
        assignedQueues_ = assignedQueues;
        assignedStreams_ = assignedStreams;
                
        String[] jobTags = new String[jobTagPropsSet.size() + 1];
        jobTags[0] = "_pzero_" + engineName; // engine-specific tag always comes first

        int i = 1;
        for (JobTagProp jobTagProp : jobTagPropsSet) {
            jobTags[i++] = jobTagProp.getName();
        }
        return jobTags;
    }

    /**
     * Compares element by element with the last logged array. When changed, it logs every name
     * after the first, so ["_pzero_E1","A","B"] is logged as "A B".
     */
    private void logJobQueueNamesIfChanged(String[] jobQueueNames) {
        if (jobQueueNames == null || jobQueueNames.length == 0) {
            return;
        }

        boolean changed = false;

        if (lastJobQueueNames_ != null && lastJobQueueNames_.size() == jobQueueNames.length) {
            for (int i = 0; i < jobQueueNames.length; i++) {
                if (!lastJobQueueNames_.get(i).equals(jobQueueNames[i])) {
                    changed = true;
                    break;
                }
            }
        } else {
            changed = true;
        }

        if (changed) {
            lastJobQueueNames_ = Arrays.asList(jobQueueNames);
            msgLogger_.inform(401987, new Object[]{engineName_, StringUtils.join(lastJobQueueNames_.subList(1, lastJobQueueNames_.size()), " ")});
        }
    }

    // does necessary processing on job if fetched from queue
    // return true if job command is for a non-job, or if a valid job is to be run
    private boolean fetchedValidJobCommand(IJobQueue jobQueue, JobCommand jobCommand) {
        // Non-job commands count as valid so the caller can handle them; a RUN_JOB without a
        // request is invalid and triggers another fetch.
        if (jobCommand.getType() != JobCommandType.RUN_JOB) {
            // non-existent job
            return true;
        }

        boolean valid = true;

        // got an actual job to possibly deal with - check TTL
        if (jobCommand.hasJobRequest()) {
            JobRequest job = jobCommand.getJobRequest();

            LogCallback logger = createLogCallback(job);

            long ttl = job.getTTL();
            long dateQueuedSecs = job.getDateQueued().getTime() / 1000;
            long dateStartedSecs = job.getDateStarted().getTime() / 1000;

            // TTL is measured in whole seconds from queueing to start: ttl 60, queued at second
            // 1000 and started at 1065 gives 65 ≥ 60, so the job is aborted, archived and reported
            // invalid.
            if (ttl > 0 && (dateStartedSecs - dateQueuedSecs) >= ttl) {
                // TTL expired - abort and archive the job
                try {
                    String reason = logger.getMessage(404623, new Object[] { ttl });
                    String result = "231047:" + resBundle_.getMessage(404613, new Object[] {reason});

                    valid = false;

                    job.setJobStatus(FMEServerJobStatus.ABORTED);
                    job.setResult(result);
                    job.setDateFinished(new Date());
                    
                    logger.error(402654, new Object[] { job.getJobID(), reason });
                    logger.error(402667, new Object[] { job.getJobID() });
                    archiveJob(jobQueue, job);
                    
                } catch (FMEServerException e) {
                    logger.error(e.getLocalizedMessage());
                    logger.logStackTrace(e);
                }
            }
        } else {
            // no job request attached
            valid = false;
        }

        return valid;
    }


    /**
     * Four cases, in order. An abort archives the job with a 231047-prefixed result holding
     * jobAbortedReason_. A run-till-cancelled job is put back in the queue. An automation job gets
     * a generic failure result and its retry policy, with a notification only if no retry was
     * scheduled. Any other job is resubmitted until maxFailedRequestRetries_ is reached.
     */
    private void handleJobTermination(IJobQueue jobQueue, JobRequest job,
            FMEServerJobStatus terminationReason, LogCallback logger) {
        long jobID = job.getJobID();
        try {
            if (terminationReason == FMEServerJobStatus.ABORTED) {
                String result = "231047:" + resBundle_.getMessage(404613, new Object[] {jobAbortedReason_});
                job.setJobStatus(FMEServerJobStatus.ABORTED);
                job.setResult(result);
                job.setDateFinished(new Date());
                archiveJob(jobQueue, job);
            } else if (job.getRTC()) {
                handleResubmittingJob(job);
            } else if (job.submittedByAutomation()) {                
                job.setJobStatus(terminationReason);
                job.setResult("1:" + resBundle_.getMessage(404641, new Object[] {}));
                job.setDateFinished(new Date());
                boolean retried = handleRetryJob(job, terminationReason, logger);
                archiveJobWithNotification(jobQueue, job, !retried);
            } else {
                int numRetries = job.getNumRetries();
                // With a maximum of 3, resubmissions raise numRetries through 1, 2 and 3, and the
                // next failure archives the job with an empty result. A negative maximum makes
                // every failure resubmit the job.
                if (maxFailedRequestRetries_ >= 0 && numRetries >= maxFailedRequestRetries_) {
                    job.setJobStatus(terminationReason);
                    job.setResult("");
                    job.setDateFinished(new Date());
                    archiveJob(jobQueue, job);
                    logger.warn(402682, new Object[] { jobID, maxFailedRequestRetries_ });
                } else {
                    job.setNumRetries(job.getNumRetries() + 1);
                    handleResubmittingJob(job);
                    logger.warn(402615, new Object[] { jobID, job.getNumRetries(), maxFailedRequestRetries_ });
                }
            }
        } catch (FMEServerException e) {
            logger.error(402614, new Object[] { jobID });
        }
    }

    /**
     * Only automation jobs whose retry policy type is not None are retried, and only after
     * FME_FAILURE or JOB_FAILURE; ABORTED and SUCCESS are never retried.
     */
    private static boolean shouldRetryJob(JobRequest job, FMEServerJobStatus status) {
        if (!job.submittedByAutomation()) {
            return false;
        }

        switch (job.getRetryPolicy().getType()) {
        case None:
            return false;
        default:
            return status == FMEServerJobStatus.FME_FAILURE || status == FMEServerJobStatus.JOB_FAILURE;
        }
    }

    /**
     * A policy without a maximum allows 5 attempts. A scheduled retry is submitted through a Core
     * session with the computed delay, and true tells the caller to skip the completion
     * notification.
     */
    private boolean handleRetryJob(JobRequest job, FMEServerJobStatus status, LogCallback logger) throws FMEServerException {
        if (!shouldRetryJob(job, status)) {
            return false;
        }

        IFMERetryPolicy retryPolicy = job.getRetryPolicy();
        int numRetries = job.getNumRetries();
        int maxRetries = retryPolicy.getMaxAttempts().orElse(5);

        if (numRetries >= maxRetries) {
            logger.warn(402682, new Object[] { job.getJobID(), maxRetries });
            return false;
        }

        Duration wait = toWaitDuration(numRetries, retryPolicy);

        if (wait.isZero()) {
            logger.warn(402615, new Object[] { job.getJobID(), job.getNumRetries() + 1, maxRetries });
        } else {
            logger.warn(402656, new Object[] { job.getJobID(), job.getNumRetries() + 1, maxRetries, toHumanReadableEstimate(wait) });
        }

        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
            session.getTransformationManager().resubmitJob(job.getJobID(), wait);
            return true;
        }
    }

    /**
     * The delay is wait × backoff^attempt, scaled by a random factor between (100 − r)/100 and
     * (100 + r)/100, capped at maxWait and truncated to whole seconds. For example, wait 10,
     * backoff 2 and attempt 3 give 80; r = 20 scales that by 0.8 to 1.2, and maxWait 60 caps it at
     * 60.
     */
    private static Duration toWaitDuration(int attempt, IFMERetryPolicy retryPolicy) {
        int wait = retryPolicy.getWaitDuration().orElse(0);
        int maxWait = retryPolicy.getMaxWaitDuration().orElse(Integer.MAX_VALUE);
        double backoff = retryPolicy.getBackoffMultiplier().orElse(1.0);
        int random = retryPolicy.getRandomizationFactor().orElse(0);

        double duration = (double) wait * Math.pow(backoff, attempt);
        double factor = (Math.random() * 2 * random + (100 - random)) / 100;

        return Duration.ofSeconds((int) Math.min(duration * factor, maxWait));
    }

    private static String toHumanReadableEstimate(Duration duration) {
        // Prints whole seconds without normalizing, so a 90-second wait reads as "90 seconds".
        return PeriodFormat.wordBased().print(Period.seconds((int) (duration.toMillis() / 1000)));
    }

    private boolean jobWasProcessed() {
        return (resultSuccessCount_ > 0 || resultFailureCount_ > 0);
    }

    private Date dateLastJobWasProcessed() {
        return dateLastJobWasProcessed_;
    }

    /**
     * Sends the command as a keyword with an empty request and expects a reply that starts with
     * the command text; a different reply is only logged. The engine is disconnected in every
     * case, and false means the send or read itself failed.
     */
    private boolean restartEngine(String command) {
        if (!sendFMETranslationRequest(command, "")) {
            msgLogger_.fatal(401875, new Object[] {});
            disconnect();
            return false;
        }

        // Read the engine's response to the command
        StringBuilder response = new StringBuilder();
        response.setLength(0);
        if (!getFMEResponse(response, "")) {
            msgLogger_.fatal(401876, new Object[] {});
            disconnect();
            return false;
        } else if (!response.toString().startsWith(command)) {
            msgLogger_.fatal(401877, new Object[] {});
        }

        disconnect();
        return true;
    }

    /**
     * Sends the shutdown command over the transaction channel, then disconnects.
     */
    boolean stopEngine() {
        return restartEngine("FME_ShutdownService");
    }

    /**
     * ENGINE_RESTART_MODE "SOFT" asks the engine itself over the socket, sending shutdown when the
     * fault tolerator is in use and restart otherwise; any other or absent value restarts the
     * process through the node monitor.
     */
    private void restartEngine() throws FMEServerException {
        String restartStrategy = configProperties_.getProperty("ENGINE_RESTART_MODE");

        if ("SOFT".equals(restartStrategy)) {
            String command = servicesUsingFaultTolerator_ ? "FME_ShutdownService" : "FME_RestartService";
            msgLogger_.inform(401984, new Object[] {});
            restartEngine(command);
        } else {
            msgLogger_.inform(401989, new Object[] {});
            restartProcess();
        }
    }

    /**
     * Needs the final JSON result frame. A result starting "231047:" means ABORTED, one starting
     * with successfulResultPrefix_ means SUCCESS, and anything else means FME_FAILURE. The parsed
     * times, counts and memory use are stored on the job, which is then retried or archived with a
     * notification. An empty response fails the job as JOB_FAILURE.
     */
    private boolean processFMEResponse(IJobQueue jobQueue, JobRequest job, String response, LogCallback logger) {
        job.setDateFinished(new Date());

        if (null == response || response.length() == 0) {
            logger.error(402616, new Object[] { job.getJobID() });
            handleJobTermination(jobQueue, job, FMEServerJobStatus.JOB_FAILURE, logger);
            return false;
        }

        JSONObject json = new JSONObject(response);

        response = json.getString("result");
        long elapsedTimeTotalMillis = (long)(json.getDouble("elapsed-time") * 1000);
        long cpuTotalMillis = (long)((json.getDouble("user-time") + json.getDouble("system-time")) * 1000);
        // Memory use is reported as growth over the job: peak minus start.
        long peakMemoryUsageInKilobytes = json.getLong("peak-memory-usage") - json.getLong("start-memory-usage");
        
        try {
            FMEServerJobStatus resultStatus;
            if (response.startsWith("231047:")) {
                resultStatus = FMEServerJobStatus.ABORTED;
            } else {
                boolean fmeSuccess = response.startsWith(successfulResultPrefix_);
                resultStatus = fmeSuccess ? FMEServerJobStatus.SUCCESS : FMEServerJobStatus.FME_FAILURE;

                if (job.getResultMode() == IFMETransformationRequest.ResultMode.ZIP) {
                    // Only the first OutputLocation that is followed by another "|" is rewritten,
                    // so "|OutputLocation=/o/a|" becomes "|OutputLocation=/o/a.zip|".
                    response = response.replaceFirst("\\|OutputLocation=([^|]+)\\|", "|OutputLocation=$1.zip|");
                }
            }

            // If a FILE_DOWNLOAD_SERVICE result has OutputLocation & ResultRootDir,
            //     append a downloadUrl to the result string
            if (job.getKeyword().equals("FILE_DOWNLOAD_SERVICE")) {
                // The result is parsed as properties by prefixing "result=". A download link is
                // added only when urlPrefix, ResultRootDir and OutputLocation are all present and
                // the output's file name exists as a file under engineResultsPath_.
                String urlPrefix = (String) job.getNMDirectives().get("urlPrefix");

                FMETransformationResult fmeResult = new FMETransformationResult("result=" + response);
                Map<String, String> resultProps = fmeResult.getAllProperties();

                if (StringUtils.isNotEmpty(urlPrefix)) {
                    String resultRootDir = resultProps.get("ResultRootDir");
                    String outputLocation = resultProps.get("OutputLocation");

                    if (StringUtils.isNotEmpty(outputLocation) && StringUtils.isNotEmpty(resultRootDir)) {
                        // If the output file exists in the engine result path, the download link is added to the result string 
                        String outputFileName = FilenameUtils.getName(outputLocation);
                        String outputFile = engineResultsPath_ + File.separator + outputFileName;
                        File f = new File(outputFile);
                        if (f.exists() && f.isFile()) {
                            // With urlPrefix P, ResultRootDir "/r" and OutputLocation
                            // "/tmp/out.zip", the link becomes P + "/r/out.zip".
                            String downloadLink = urlPrefix + resultRootDir + "/" + outputFileName;
                            response += "|downloadUrl=" + downloadLink;
                        }
                    }
                } else {
                    logger.inform(402642, new Object[] { job.getJobID() });
                }
            }

            job.setResult(response);
            job.setJobStatus(resultStatus);
            job.setNumLines(json.getInt("message-count"));
            job.setNumWarnings(json.getInt("warning-count"));
            job.setNumErrors(json.getInt("error-count"));
            job.setElapsedTime(elapsedTimeTotalMillis);
            job.setCpuTime(cpuTotalMillis);
            job.setPeakMemUsage(peakMemoryUsageInKilobytes);

            // A scheduled retry suppresses the notification; the job is archived either way.
            boolean retried = handleRetryJob(job, resultStatus, logger);
            archiveJobWithNotification(jobQueue, job, !retried);
            return true;
        } catch (FMEServerException e) {
            logger.error(402621, new Object[] { e.getLocalizedMessage() });
            logger.logStackTrace(e);
            return false;
        }
    }

    /**
     * Archives and always sends the completion notification.
     */
    private void archiveJob(IJobQueue jobQueue, JobRequest job) throws FMEServerException {
        archiveJobWithNotification(jobQueue, job, true);
    }

    /**
     * The archive comes first. A direct result goes to the requester only when it gave a positive
     * result port and a host, and the notification is sent last if requested.
     */
    private void archiveJobWithNotification(IJobQueue jobQueue, JobRequest job, boolean notify) throws FMEServerException {
        // archive the job first
        jobQueue.archiveJob(job);

        // if the requester has a result port, send the response there
        if (job.getRequesterResultPort() > 0 && null != job.getRequesterHost()) {
            // clear the interrupted flag before sending
            Thread.interrupted();
            xFormClient_.submitResponse(job);
        }

        if (notify) {
            notificationClient_.submitNotification(job);
        }
    }

    /**
     * A job whose tag the router no longer knows is moved to the default tag before it is put back
     * in the queue.
     */
    private void handleResubmittingJob(JobRequest job) throws FMEServerException {
        if (!jobRouter_.getAllTags().contains(job.getTag())) {
            job.setTag(jobRouter_.getDefaultTag());
        }
        jobRouter_.getJobQueue().resubmitJob(job);
    }
    
    /**
     * Sends an install-package JSON command and logs any non-blank "result" text. It returns the
     * reply's "status" code, which run compares with the restart-required value.
     */
    private int sendInstallPackageRequest(String packagePath) {
        Map<String, String> command = new HashMap<>();
        command.put("command", "install-package");
        command.put("package-path", packagePath);
        
        String response = sendJsonRequest(command);
        JSONObject json = new JSONObject(response);
        Optional.of(json.getString("result"))
            .filter(StringUtils::isNotBlank)
            .ifPresent(msgLogger_::inform);
        
        return json.getInt("status");
    }
    
    /**
     * The reply is read so the channel stays in step for the next request, but its content is not
     * used.
     */
    private void sendConvertNextWorkspaceRequest() {
        Map<String, String> command = new HashMap<>();
        command.put("command", "convert-next-workspace");
        sendJsonRequest(command);
    }

    /**
     * Uses the "json" keyword frame followed by the serialized command, then reads one reply frame
     * from the transaction channel. Send and read results are not checked, so a failed read gives
     * an empty string.
     */
    private String sendJsonRequest(Map<String, String> command) {
        sendFMEMessage(txnSocketChannel_, "json");
        sendFMEMessage(txnSocketChannel_, new JSONObject(command).toString());
        StringBuilder response = new StringBuilder();
        getFMEResponse(response, "");
        return response.toString();
    }
    
    private LogCallback createLogCallback(JobRequest job) {
        return createLogCallback(job, msgLogger_, automationsLogger_);
    }
    
    /**
     * Non-automation jobs get LogCallback.noop(messageLogger). Automation jobs must carry a
     * correlation id and source id in UUID text form, since UUID.fromString throws
     * IllegalArgumentException otherwise; each entry is then appended to the automations log
     * tagged with both ids.
     */
    static LogCallback createLogCallback(JobRequest job, MessageLogger messageLogger, AutomationsLogger automationsLogger) {
        if (!job.submittedByAutomation()) {
            return LogCallback.noop(messageLogger);
        }
        
        UUID correlationId = UUID.fromString(job.getCorrelationId());
        UUID automationId = UUID.fromString(job.getSourceID());
        return new LogCallback(messageLogger, entry -> automationsLogger.append(entry, correlationId, automationId)); 
    }
    
    /**
     * Builds the job's summary page address from the configured web URL: base W and job 42 give W
     * + "/fmeserver/#/job/42/summary".
     */
    private String getJobLogUrl(long jobID) {
        return serverWebURL_ + "/fmeserver/#/job/" + jobID + "/summary";
    }
}
