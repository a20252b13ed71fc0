/*
 * Runs a polling loop, on its own thread, that keeps one remote engine connection usable and feeds
 * that engine jobs from the local job queue. Each pass re-reads the engine's record from the
 * client manager and tests its URL, using a readiness check when one is due and a ping otherwise.
 * It then checks licensing, registers the engine and uploads the encryption key if needed, and
 * only after all that asks the queue for a job using queue names picked by the load balancer. For
 * each job it creates a log file and gathers packages, file parameters, named connections and
 * workspace files for a job submitter; after a successful submit it records what was uploaded.
 * init() must run before run(), because run() reads the node name, paths and limits that init()
 * loads. The loop ends when the engine record disappears or a job log cannot be created, and its
 * finally block then marks the client disconnected.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEAssignedQueueInfo;
import COM.elrolix.fmeserver.FMEEngineQueueLoadBalancer;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.automation.AutomationAssemblerResources;
import COM.elrolix.fmeserver.encryption.EncryptionManagerUtils;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.jobs.JobCommand;
import COM.elrolix.fmeserver.jobs.JobCommandType;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteEngineClient implements Runnable, IFMEServerInternalConstants, IRemoteEngineConstants {
	
    private final MessageLogger msgLogger;
    private final RemoteEngineHttpClient httpClient;
    private final String engineName;
    private String nodeName;
    private final FMEEngineType engineType = FMEEngineType.STANDARD;
    
    private String repositoryHome; 
    private String logHome;
    private String resourcePath;
    
    private Locale locale;
    private String logConfigPath;
    private final ITransformationManager xFormMgr;
    private final RemoteEngineClientManager remoteEngineClientManager;
    private final IFMESecurity security;
    /**
     * Filled lazily by loadSharedResources on the first job and replaced only while still empty;
     * its FME_SHAREDRESOURCE_ENGINE entry is the package root used by getPackageFiles.
     */
    private Map<String, String> sharedResourceInfos = new HashMap<>();
    private String temporaryDirectory;
    private final RemoteEngineTokenManager remoteEngineTokenMgr;
    private IFMEProxyConfig proxyConfig = null;
    private final UUID remoteEngineID;
    /**
     * Starts true and is cleared only in run's finally block, so once run has ended, a second call
     * to run skips the loop and goes straight to the disconnect log.
     */
    private boolean isConnected = true;
	/**
	 * Remembers queue rotation between jobs; it is reset after maxResultCount jobs or after
	 * kMaintenanceIdleWait of idleness.
	 */
	private final FMEEngineQueueLoadBalancer queueLoadBalancer = new FMEEngineQueueLoadBalancer();
	private long maxResultCount;
    private long resultCount = 0L;
	private static final long kMaintenanceIdleWait = 60000L; 	// Expires and resets every minute
	/**
	 * Null means no job has been processed since the last idle reset, so the idle check in run is
	 * skipped.
	 */
	private Date dateLastJobWasProcessed = null;
	
	/**
	 * Minimum gap between repeated "still offline" log entries; init defaults it to 3,600,000 ms
	 * (one hour).
	 */
	private long logConnectionFailureWait;
	private Date lastConnectionFailureLogDate = null;
	
	/**
	 * Sleep used after every failed connection, registration or key step; init defaults it to
	 * 60,000 ms.
	 */
	private long minWaitBeforeNextConnectionTest;
	/**
	 * Proxy settings are refetched before a job only when this long has passed; init defaults it
	 * to 600,000 ms.
	 */
	private long proxyConfigUpdateWait;
	private int  maxJobRetries;
	private Date dateLastProxyConfigUpdated = null;
	/**
	 * Forces the result of the very first connection test to be logged, whether it succeeds or
	 * fails.
	 */
	private boolean firstConnectionTest = true;
    private String keyFilePath;
	private boolean licensingRemoteEngineEnabled = false;
	/**
	 * Starts true so the first test calls the readiness endpoint and confirms the host is a remote
	 * engine; run clears it only after a pass completes every setup step.
	 */
	private boolean performReadinessCheck = true;
	/**
	 * Result of the previous connection test; testConnection compares against it so status
	 * messages are logged only on a change.
	 */
	private boolean connectionStatusOkay = false;
    private final RemoteEngineDeliveryClient deliveryClient;

	/**
	 * Builds the token manager and the delivery client, then starts the delivery client on its own
	 * thread named after the engine ID; this happens in the constructor, before init() is called.
	 */
	public RemoteEngineClient(MessageLogger messageLogger,
                              RemoteEngineHttpClient httpClient,
                              ITransformationManager xFormMgr,
                              RemoteEngineClientManager remoteEngineClientManager,
                              IFMESecurity security,
                              UUID remoteEngineID,
                              AutomationAssemblerResources automationAssemblerResources) {

        this.msgLogger = messageLogger;
		this.httpClient = httpClient;
		this.xFormMgr = xFormMgr;
		this.remoteEngineClientManager = remoteEngineClientManager;
		this.security = security;
		this.remoteEngineID = remoteEngineID;
		this.engineName = remoteEngineID.toString();
		this.remoteEngineTokenMgr = new RemoteEngineTokenManager(httpClient);
        this.deliveryClient = new RemoteEngineDeliveryClient(
            messageLogger,
            httpClient,
            xFormMgr,
            remoteEngineClientManager,
            remoteEngineID,
            automationAssemblerResources);

        this.deliveryClient.init();
        Thread deliveryClientThread = new Thread(this.deliveryClient);
        deliveryClientThread.setName("remote-delivery-" + remoteEngineID);
        deliveryClientThread.start();
    }
	
	/**
	 * Loads the proxy settings and configuration values the loop needs; on an FMEServerException
	 * it logs the error and returns false, leaving later fields at their defaults. Defaults: 100
	 * results before a balancer reset, 3,600,000 ms between failure logs, 60,000 ms between
	 * connection tests, 600,000 ms between proxy refreshes, and 3 job retries.
	 */
	public boolean init() {
		try {
			// Seeds proxyConfig for connection tests; dateLastProxyConfigUpdated stays null, so
			// the first job still fetches the proxy settings again.
			this.proxyConfig = this.remoteEngineClientManager.getProxyConfig();

			Configuration configuration = Configuration.configuration();
			this.nodeName = configuration.getString(Configuration.PropertyKey.NODE_NAME);

			this.repositoryHome = configuration.getString(Configuration.PropertyKey.REPOSITORY_HOME);
			this.logHome = configuration.getString(Configuration.PropertyKey.LOGS_HOME);
			this.resourcePath = configuration.getString(Configuration.PropertyKey.RESOURCE_PATH);
			String fmeLocalePath = configuration.getString(Configuration.PropertyKey.LOCALE_CONFIG_PATH);
			this.locale = FMEResourceUtil.getFMELocale(fmeLocalePath);

			this.logConfigPath = configuration.getString(Configuration.PropertyKey.LOG_CONFIG_PATH);
			// Kept as given, unexpanded; it is handed to RemoteEngineFileParameter together with
			// sharedResourceInfos.
			this.temporaryDirectory = configuration.getOptStringOrDefault(Configuration.PropertyKey.TEMPORARY_DIRECTORY, "$(FME_SHAREDRESOURCE_SYSTEM)/temp/upload");
			this.maxResultCount = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_MAXRESULTCOUNT, (long)100);
			this.logConnectionFailureWait = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_CONNFAILLOGWAIT, 60 * 60 * 1000);
			this.minWaitBeforeNextConnectionTest = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_CONNTESTWAIT, 60 * 1000);
			this.proxyConfigUpdateWait = configuration.getOptLongOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_PROXYWAIT, 10 * 60 * 1000);
			this.maxJobRetries = configuration.getOptIntOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_MAX_FAILED_JOB_RETRIES, 3);

            this.keyFilePath = EncryptionManagerUtils.getKeyFilePath(configuration, msgLogger);

			this.licensingRemoteEngineEnabled = configuration.getOptBooleanOrDefault(Configuration.PropertyKey.LICENSING_REMOTEENGINE_ENABLED, false);
            return true;
        } catch (FMEServerException e) {
            msgLogger.error(e.getLocalizedMessage());
            msgLogger.logStackTrace(e);

			return false;
        }
    }

	/**
	 * Builds the path as logHome, a separator and the name derived from the job ID. A
	 * MissingResourceException is wrapped in an FMEServerException so that run's single handler
	 * covers both failures.
	 */
	private RemoteEngineClientLogger createLogFile(long jobID) throws FMEServerException {
        File jobLogFile = new File(logHome + File.separator + FMEServerUtils.getLogFileNameFromJobID(jobID));
        
        try {
            RemoteEngineClientLogger jobLogger = new RemoteEngineClientLogger(resourcePath, "fmeserver", locale, logConfigPath);
            jobLogger.init(jobLogFile, false);

			return jobLogger;
		} catch (MissingResourceException e) {
			throw new FMEServerException(e);
		}
	}

    public void run() {
		IJobQueue jobQueue = this.xFormMgr.getJobRouter().getJobQueue();
		try {
			// lastQueueProcessed and jobFound carry the previous job's queue tag and outcome into
			// the load balancer, so it can decide whether to move on to the next queue.
			String lastQueueProcessed = null;
			boolean jobFound = false;	
			RemoteEngineInfo lastRemoteEngineInfo = null;
			
			while (isConnected()) {
                RemoteEngineInfo remoteEngineInfo;
                try {
                	// A null record means the engine was removed; the handler cleans up
                	// registration and tokens, and returning ends the loop through the finally
                	// block.
                	remoteEngineInfo = this.remoteEngineClientManager.getRemoteEngineInfo(this.remoteEngineID);
                	if (remoteEngineInfo == null) {
                		handleRemoteEngineServiceDeletion(this.connectionStatusOkay, lastRemoteEngineInfo);
                		return;
                	}
                	if (urlHasChanged(lastRemoteEngineInfo, remoteEngineInfo)) {
                		// We need to perform a new readiness check if the url has changed
                		doReadinessCheckOnNextTestConnection();
                	}
                	lastRemoteEngineInfo = remoteEngineInfo;
                	// Uses the readiness endpoint while performReadinessCheck is set and the ping
                	// endpoint otherwise; the previous status is passed in so only changes are
                	// logged.
                	this.connectionStatusOkay = testConnection(remoteEngineInfo, this.performReadinessCheck, this.connectionStatusOkay);
                	if (!this.connectionStatusOkay) {
                		// Sets the engine OFFLINE, forces a readiness check on the next pass, logs
                		// under the throttle and sleeps before the loop retries.
                		handleTestConnectionFailure(remoteEngineInfo);
                		continue;
                    }
                	
                	// Built fresh on each pass from the record just read, so changes to URL or
                	// settings take effect at once.
                	RemoteEngineRegistration registration = new RemoteEngineRegistration(remoteEngineInfo, this.httpClient, this.msgLogger, this.remoteEngineTokenMgr, this.proxyConfig, this.security, this.remoteEngineClientManager, this.licensingRemoteEngineEnabled);
                	if (!registration.isLicensed()) {
                		handleLicensingFailure(remoteEngineInfo, registration);
                		continue;
                    }
                	
                	// ONLINE is written only after licensing passes, and setConnectionStatus skips
                	// the write when the stored status already matches.
                	setConnectionStatus(remoteEngineInfo, RemoteEngineConnectionStatus.ONLINE);
                	
                	if (!registration.register()) {
                		this.msgLogger.inform(kResRemoteEngineRegistrationUpdateRetry, new Object[0]);
                		waitBeforeDoingNextConnectionTest();
                		continue;
                    }

                	// The key upload is attempted only while the record says it has not been
                	// uploaded; a failed refresh waits and retries the whole sequence.
                	if (!remoteEngineInfo.isEncryptionKeyUploaded()) {
                        RemoteEngineEncryptionKey engineEncryptionKey = new RemoteEngineEncryptionKey(remoteEngineInfo, this.httpClient, this.msgLogger, this.remoteEngineTokenMgr, this.proxyConfig, keyFilePath);
                		if (!engineEncryptionKey.refresh(remoteEngineClientManager)) {
                            this.msgLogger.inform(kResRemoteEngineEncryptionKeyUpdateRetry, new Object[0]);
                            waitBeforeDoingNextConnectionTest();
                            continue;
                        }
					}

                	// Reached only when every setup step succeeded: later passes use the cheaper
                	// ping, and clearing the log date lets the next outage be logged at once.
                	this.performReadinessCheck = false;
                	this.lastConnectionFailureLogDate = null;
                    
				} catch (FMEServerException e) {
					this.msgLogger.error(e.getLocalizedMessage());
					waitBeforeDoingNextConnectionTest();
					continue;
				}
				
				// If the balancer cannot read the assigned queues, an empty queue list is used for
				// this pass.
				FMEAssignedQueueInfo assignedQueueInfo = getAssignedQueueInfo(this.remoteEngineClientManager, this.remoteEngineID, lastQueueProcessed, jobFound);
				JobCommand nextJobCommand = jobQueue.getJob(this.engineName, this.nodeName, this.nodeName, this.engineType, assignedQueueInfo.getAssignedAllQueuesInOrder());
                // No sleep happens on this path; the next pass repeats the connection steps before
                // asking again. Example of the idle reset: last job at time t, no job at t+61,000
                // ms, which is at least 60,000, so the balancer and result count are reset and the
                // date is cleared.
                if (nextJobCommand.getType() != JobCommandType.RUN_JOB) {
                	// no commands available at this time (the engine should do other work)
					jobFound = false;
					
					// If we haven't got a job just do some general housekeeping of routers before the next tick
					if (this.dateLastJobWasProcessed != null) {
						long millisecondsSinceLastJob = new Date().getTime() - this.dateLastJobWasProcessed.getTime();
						
						if (millisecondsSinceLastJob >= kMaintenanceIdleWait) {
							this.queueLoadBalancer.reset();
							this.dateLastJobWasProcessed = null;
							this.resultCount = 0;
						}
					}																	
					continue;
                }
                
                JobRequest job = (nextJobCommand.getJobRequest().get());
				
				// The job's tag is stored as the queue just served so the balancer can rotate from
				// it on the next request.
				lastQueueProcessed = job.getTag();
				jobFound = true;
				
				RemoteEngineClientLogger jobLogger;
				try {
					// If the log file cannot be created, the job is archived as a failure through
					// the service logger and run returns, which disconnects this client.
					jobLogger = createLogFile(job.getJobID());
				} catch (FMEServerException e) {
					this.msgLogger.error(e.getLocalizedMessage());
		            this.msgLogger.logStackTrace(e);
					handleJobTermination(this.msgLogger, jobQueue, job, IFMEServerAPIConstants.FMEServerJobStatus.FME_FAILURE);
	        		return;
				}
				
				// Must run before getPackageFiles and getFileParameters, which both read
				// sharedResourceInfos.
				loadSharedResources(jobLogger);
				
                try {
                	job.setRemoteEngineName(remoteEngineInfo.getName());
                	
                	// Example with the 600,000 ms default: proxy fetched at t, a job at t+300,000
                	// keeps the old settings, a job at t+600,000 refetches them.
                	if (this.dateLastProxyConfigUpdated == null || new Date().getTime() - this.dateLastProxyConfigUpdated.getTime() >= this.proxyConfigUpdateWait) {
    					this.proxyConfig = this.remoteEngineClientManager.getProxyConfig();
    					this.dateLastProxyConfigUpdated = new Date();
                	}
                	
                	jobLogger.inform(kResRemoteEngineLogStart, new Object[0]);
                	jobLogger.inform(kResRemoteEngineSubmittingJob, remoteEngineInfo.getName(), remoteEngineInfo.getUrl());

                    UUID remoteEngineID = remoteEngineInfo.getID();
                    String repository = job.getRepositoryName();
                    String workspace = job.getWorkspaceName();
                    
                    // Both lists are mapped from the same pairs in order, so position i in
                    // packages matches position i in packageFiles.
                    List<Pair<IFMEPackage, File>> packagePairs = getPackageFiles(remoteEngineInfo, jobLogger, repository, workspace);
                    List<IFMEPackage> packages = packagePairs.stream().map(Pair::getFirst).toList();
                    List<File> packageFiles = packagePairs.stream().map(Pair::getSecond).toList();
                    
					List<FileParameter> fileParameters = getFileParameters(jobLogger, job);
					NamedConnections namedConnections = getNamedConnections(jobLogger, remoteEngineInfo, job);
					RemoteEngineJobSubmitter remoteEngineJobSubmitter = new RemoteEngineJobSubmitter(
                        remoteEngineInfo,
                        this.httpClient,
                        jobLogger,
                        this.remoteEngineTokenMgr,
                        this.proxyConfig,
                        this.nodeName,
                        this.xFormMgr,
                        this.maxJobRetries);

                    // When the manager says this workspace is already on the engine, a null
                    // workspace file and an empty resource list are sent, and no files are read
                    // from repositoryHome.
                    boolean isWorkspaceUploaded = remoteEngineClientManager.isWorkspaceFilesUploaded(remoteEngineID, repository, workspace);
					File workspaceFile;
                    List<File> resourceFiles;

					if (!isWorkspaceUploaded) {
                        RemoteEngineWorkspace remoteEngineWorkspace = new RemoteEngineWorkspace(this.remoteEngineClientManager, this.msgLogger, this.repositoryHome);
                        workspaceFile = remoteEngineWorkspace.getWorkspaceFile(repository, workspace);
                        resourceFiles = remoteEngineWorkspace.getResourceFiles(repository, workspace);
                    } else {
						workspaceFile = null;
                        resourceFiles = new ArrayList<>();
                        jobLogger.inform(kResRemoteEngineWorkspaceFilesAlreadyUploaded, new Object[0]);
                    }

                    // Uploads are recorded only when submitJob returns true; otherwise nothing is
                    // cached and the next job for this workspace sends everything again.
                    if (remoteEngineJobSubmitter.submitJob(jobQueue, workspaceFile, resourceFiles, packageFiles, fileParameters, namedConnections, job)) {
                        cacheRemoteEngineResources(repository, workspace, packages, namedConnections);
					}
					
					this.dateLastJobWasProcessed = new Date();
					this.resultCount++;
					
					// With the default limit of 100, the 100th processed job resets the balancer
					// and the counter returns to 0; the count grows whether or not the submit
					// succeeded.
					if (this.resultCount >= this.maxResultCount) {
						this.queueLoadBalancer.reset();
						this.resultCount = 0;
					}
                } catch (Exception e) {
                	this.msgLogger.error(e.getLocalizedMessage());
		            this.msgLogger.logStackTrace(e);
                    handleJobTermination(jobLogger, jobQueue, job, IFMEServerAPIConstants.FMEServerJobStatus.FME_FAILURE);
                }
            }

        } finally {
        	disconnect();
        	this.msgLogger.inform(kResRemoteEngineDisconnected, new Object[0]);
        }
    }

	private void disconnect() {
		this.isConnected = false;
	}
	
	public boolean isDisconnected() {
		return !this.isConnected;
	}
	
	public boolean isConnected() {
		return this.isConnected;
	}

	/**
	 * Returns true on HTTP 200 and false on a web-service exception or 503. In readiness mode it
	 * also returns false when the host does not report remote engine capabilities. Any other
	 * status is logged as an error and the method returns true. The finally block clears
	 * firstConnectionTest whatever the outcome.
	 */
	private boolean testConnection(RemoteEngineInfo remoteEngineInfo, boolean readinessCheck, boolean lastConnectionStatusOkay) throws FMEServerException {
		try {
			FMEHttpResponse response;
			try {
				if (readinessCheck) {
					response = testConnectionReadiness(remoteEngineInfo, this.proxyConfig);
	        		
	                // Checked after the readiness request, so a host that answers readiness but is
	                // not a remote engine is still rejected, with its URL logged.
	                if (!isRemoteEngine(remoteEngineInfo, this.proxyConfig)) {
						this.msgLogger.error(kResRemoteEngineInvalidHostType, new Object[] { remoteEngineInfo.getUrl() });
						return false;
	        		}
				} else {
					response = testConnectionPing(remoteEngineInfo, this.proxyConfig);
				}
			} catch (FMEWebServiceException e) {
				// The invalid-status message is logged only on the first test or when the previous
				// test succeeded; both branches return false.
				if (this.firstConnectionTest || lastConnectionStatusOkay) {
					this.msgLogger.inform(kResRemoteEngineConnectionStatusInvalid, new Object[] { e.getLocalizedMessage() });
					return false;
				}
				return false;
			}
			
			if (response.getHttpStatus() == HttpURLConnection.HTTP_OK) {
				// The valid-status message is logged on the first test or on recovery from a
				// failure, not on every successful ping.
				if (this.firstConnectionTest || !lastConnectionStatusOkay ) {
					this.msgLogger.inform(kResRemoteEngineConnectionStatusValid, new Object[] { remoteEngineInfo.getName(), remoteEngineInfo.getUrl() });
				}
				
				return true;
			}
			
			if (response.getHttpStatus() == HttpURLConnection.HTTP_UNAVAILABLE) {
				String message;
				try {
					// A 503 body is read as JSON for its "message" field; if parsing fails or the
					// field is missing, the raw body text is logged instead.
					JSONObject jsonResponse = new JSONObject(response.getResponse());
					message = jsonResponse.getString("message");
				} catch (JSONException e) {
					message = response.getResponse();
				}
				
				if (this.firstConnectionTest || lastConnectionStatusOkay) {
					this.msgLogger.inform(kResRemoteEngineConnectionStatusInvalid, new Object[] { message });
				}
				
				return false;
			}
			
			this.msgLogger.error(kResRemoteEngineConnectionStatusUnexpected, new Object[] { response.getHttpStatus() });
			return true;
		} finally {
			this.firstConnectionTest = false;
		}
	}

	/**
	 * Acts only if the last test succeeded and an earlier record exists; on the first pass
	 * lastRemoteEngineInfo is null, so nothing is reset. The token is removed even when the
	 * registration is kept for another connection.
	 */
	private void handleRemoteEngineServiceDeletion(boolean connectionStatusOkay, RemoteEngineInfo remoteEngineInfo) throws FMEServerException {
		if (connectionStatusOkay && remoteEngineInfo != null) {
			// Reset the registration only if no remaining connection uses this url
			if (!remoteEngineConnectionExists(remoteEngineInfo.getUrl())) {
				RemoteEngineRegistration registration = new RemoteEngineRegistration(remoteEngineInfo, this.httpClient, this.msgLogger, this.remoteEngineTokenMgr, this.proxyConfig, this.security, this.remoteEngineClientManager, this.licensingRemoteEngineEnabled);
				registration.reset();
			}
			
			this.remoteEngineTokenMgr.remove(remoteEngineInfo);
		}
	}

	/**
	 * True when any record returned by the manager has exactly the same URL string; URLs that
	 * differ only in case or a trailing slash count as different.
	 */
	private boolean remoteEngineConnectionExists(String url) throws FMEServerException {
		List<RemoteEngineInfo> remoteEngineInfos = this.remoteEngineClientManager.getAllRemoteEngineInfo();
		return remoteEngineInfos.stream().anyMatch(remoteEngineInfo -> remoteEngineInfo.getUrl().equals(url));
	}

	/**
	 * The order matters: the status is set OFFLINE, then the readiness flag, then the throttled
	 * log, and the sleep comes last so the next pass starts after the wait.
	 */
	private void handleTestConnectionFailure(RemoteEngineInfo remoteEngineInfo) throws FMEServerException {
		setConnectionStatus(remoteEngineInfo, RemoteEngineConnectionStatus.OFFLINE);
		doReadinessCheckOnNextTestConnection();
		logConnectionFailure(remoteEngineInfo);
		waitBeforeDoingNextConnectionTest();
	}

	private void handleLicensingFailure(RemoteEngineInfo remoteEngineInfo, RemoteEngineRegistration registration) throws FMEServerException {
		// Mark the configuration as not uploaded so the remote engine registers again later
		this.remoteEngineClientManager.updateRemoteEngineUploadedConfig(false, remoteEngineInfo.getID());
		setConnectionStatus(remoteEngineInfo, RemoteEngineConnectionStatus.UNLICENSED);
		
		// The error message includes the maximum engine count the registration reports.
		this.msgLogger.error(kResRemoteEngineLicensingFailure, new Object[] { registration.getRegistrationCapabilities().getMaximumEngines() });
		waitBeforeDoingNextConnectionTest();
	}

	/**
	 * False on the first pass, when there is no earlier record to compare with.
	 */
	private boolean urlHasChanged(RemoteEngineInfo lastRemoteEngineInfo, RemoteEngineInfo remoteEngineInfo) {
		return lastRemoteEngineInfo != null && !remoteEngineInfo.getUrl().equals(lastRemoteEngineInfo.getUrl());
	}

	/**
	 * Clearing connectionStatusOkay also means the next successful test is logged as a recovery,
	 * while further failures stay quiet.
	 */
	private void doReadinessCheckOnNextTestConnection() {
        this.performReadinessCheck = true;
		this.connectionStatusOkay = false;
	}

	private void logConnectionFailure(RemoteEngineInfo remoteEngineInfo) {
		// Example with the one-hour default: a failure at t is logged, one at t+60,000 ms is not,
		// and one at t+3,600,000 ms is logged again.
		if (this.lastConnectionFailureLogDate == null || new Date().getTime() - this.lastConnectionFailureLogDate.getTime() >= this.logConnectionFailureWait) {
			this.msgLogger.inform(kResRemoteEngineConnectionStatusUpdate, new Object[] { remoteEngineInfo.getName(), remoteEngineInfo.getUrl() });
			this.lastConnectionFailureLogDate = new Date();
		}
	}

	private void setConnectionStatus(RemoteEngineInfo remoteEngineInfo, RemoteEngineConnectionStatus currentStatus) throws FMEServerException {
		// Compares against the status held in this pass's record, so the manager is written to
		// only when the status actually changes.
		if (remoteEngineInfo.getStatus() != currentStatus) {
			this.remoteEngineClientManager.updateRemoteEngineConnectionStatus(currentStatus, remoteEngineInfo.getID());
		}
	}

	private FMEHttpResponse testConnectionPing(RemoteEngineInfo remoteEngineInfo, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
		return this.httpClient.get(remoteEngineInfo.getUrl() + "/fmeapiv4/healthcheck/ping", proxyConfig);
	}

	private FMEHttpResponse testConnectionReadiness(RemoteEngineInfo remoteEngineInfo, IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
		return this.httpClient.get(remoteEngineInfo.getUrl() + "/fmeapiv4/healthcheck/readiness", proxyConfig);
	}
    
    /**
     * Returns false on an empty body, malformed JSON, a missing "enabled" key (getBoolean throws
     * JSONException) or a web-service error; the HTTP status itself is not checked.
     */
    private boolean isRemoteEngine(RemoteEngineInfo remoteEngineInfo, IFMEProxyConfig proxyConfig) {
		try {
			FMEHttpResponse response = this.httpClient.get(remoteEngineInfo.getUrl() + "/fmeinfo/remoteenginecapabilities", proxyConfig);
			if (StringUtils.isEmpty(response.getResponse())) return false;

			JSONObject jsonResponse = new JSONObject(response.getResponse());
			return jsonResponse.getBoolean("enabled");
		} catch (JSONException | FMEWebServiceException e) {
			return false;
		}
	}
    
    /**
     * An interrupt is only logged; the sleep ends early and the caller continues its loop.
     */
    private void waitBeforeDoingNextConnectionTest() {
		try {
			Thread.sleep(this.minWaitBeforeNextConnectionTest);
		} catch (InterruptedException e) {
			this.msgLogger.error(e.getLocalizedMessage());
		}
	}
	
	/**
	 * allowIncrement is the caller's jobFound flag, so the balancer is told whether the last
	 * request actually produced a job.
	 */
	private FMEAssignedQueueInfo getAssignedQueueInfo(RemoteEngineClientManager clientManager, UUID remoteEngineID, String lastQueueProcessedName, boolean allowIncrement) {
		FMEAssignedQueueInfo assignedQueueInfo;

        try {
			assignedQueueInfo = this.queueLoadBalancer.getAssignedQueueNames(clientManager, remoteEngineID, lastQueueProcessedName, allowIncrement);
		} catch (FMEServerException e) {
			assignedQueueInfo = new FMEAssignedQueueInfo(new String[]{}, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}

        return assignedQueueInfo;
    }

    /**
     * Any failure is logged to the job log and an empty NamedConnections is returned, so the job
     * is still submitted without connections.
     */
    private NamedConnections getNamedConnections(MessageLogger jobLogger, RemoteEngineInfo remoteEngineInfo, JobRequest job) {
        try {
            RemoteEngineNamedConnection remoteEngineNamedConnection = new RemoteEngineNamedConnection(this.remoteEngineClientManager, remoteEngineInfo, jobLogger);
            return remoteEngineNamedConnection.getNamedConnections(job.getRepositoryName(), job.getWorkspaceName(), job.getTransformationRequest());
        } catch (Exception e) {
            jobLogger.error(e.getLocalizedMessage());
            return new NamedConnections();
        }
    }

    /**
     * Without an FME_SHAREDRESOURCE_ENGINE entry, or on any exception, the error is logged and an
     * empty list is returned, so the job is submitted with no packages.
     */
    private List<Pair<IFMEPackage, File>> getPackageFiles(RemoteEngineInfo remoteEngineInfo, MessageLogger jobLogger, String repositoryName, String workspaceName) {
		try {
			String sharedResourcePath = this.sharedResourceInfos.get("FME_SHAREDRESOURCE_ENGINE");

			if (sharedResourcePath != null) {
                RemoteEnginePackage remoteEnginePackage = new RemoteEnginePackage(this.remoteEngineClientManager, remoteEngineInfo, jobLogger, sharedResourcePath);
                return remoteEnginePackage.getPackageFiles(repositoryName, workspaceName);
			}
			
	        jobLogger.error(kResRemoteEnginePackageRootPathNotFound, new Object[0]);
		} catch (Exception e) {
			jobLogger.error(e.getLocalizedMessage());
		}

        return new ArrayList<>();
	}

	/**
	 * Only FMEServerException is turned into an empty list; any other exception propagates to
	 * run's handler, which fails the job.
	 */
	private List<FileParameter> getFileParameters(MessageLogger jobLogger, JobRequest job) {
		try {
            RemoteEngineFileParameter remoteEngineFileParameter = new RemoteEngineFileParameter(this.remoteEngineClientManager, jobLogger, this.temporaryDirectory, this.sharedResourceInfos);
            return remoteEngineFileParameter.getFileParameters(job);
		} catch (FMEServerException e) {
			jobLogger.error(e.getLocalizedMessage());
			return Collections.emptyList();
		}
	}

    /**
     * Sets the given status, an empty result and the current time as the finish date before
     * archiving, so archived jobs always carry a finish date.
     */
    private void handleJobTermination(MessageLogger logger, IJobQueue jobQueue, JobRequest job, IFMEServerAPIConstants.FMEServerJobStatus terminationReason) {
        job.setJobStatus(terminationReason);
        job.setResult("");
        job.setDateFinished(new Date());
        RemoteEngineUtils.archiveJob(logger, jobQueue, job);
    }

    private void loadSharedResources(MessageLogger jobLogger) {
		try {
			// The map is fetched only while empty, so a failed fetch or an empty result is retried
			// on the next job.
			if (this.sharedResourceInfos.isEmpty()) {
	            this.sharedResourceInfos = this.remoteEngineClientManager.getSharedResourceInfos();
	        }
		} catch (FMEServerException e) {
	        jobLogger.error(e.getLocalizedMessage());
		}
	}

    /**
     * Marks the workspace, each package, each named connection and each web service as uploaded
     * for this engine; a failure partway leaves earlier marks in place and the exception
     * propagates to the caller.
     */
    private void cacheRemoteEngineResources(String repository, String workspace, List<IFMEPackage> packages, NamedConnections namedConnections) throws FMEServerException {
        this.remoteEngineClientManager.setWorkspaceFilesUploaded(this.remoteEngineID, repository, workspace);
        this.remoteEngineClientManager.setPackagesUploaded(this.remoteEngineID, packages);

        for (IFMENamedConnection connection : namedConnections.getConnections()) {
            this.remoteEngineClientManager.setNamedConnectionsUploaded(this.remoteEngineID, connection.getName());
        }

        for (IFMEWebService webService : namedConnections.getWebServices()) {
            this.remoteEngineClientManager.setWebServiceUploaded(this.remoteEngineID, webService.getName());
        }
    }
}
