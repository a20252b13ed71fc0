/*
 * Sets up the cleanup service's background threads and serves its CU_ management requests. init
 * builds a CleanupManager, a shared-resource client and the current cleanup config, then starts a
 * worker thread and a resource-checker thread that both hold the same manager and client.
 * executeRequest decodes each request, checks the caller against the authorization provider under
 * the Cleanup category, hands the work to the manager and encodes the result as the reply. The
 * config-changing requests and refreshRuntime pass the current task interval and config to both
 * threads through abortWait. init must succeed before any request arrives, because the manager,
 * worker and checker fields stay unset until then.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Map;
import java.util.Properties;

public class FMECleanupRequestsDispatcher
	implements IFMEServerMessageConstants,
			   IUtilityConstants, 
			   IFMEServerInternalConstants,
			   IFMEInternalSecurityConstants,
			   IFMESecurityConstants
{
	
	/**
	 * Assigned only after the manager's own init passes; every request branch reads or writes
	 * tasks and config through it.
	 */
	private CleanupManager cuMgr_;
	/**
	 * These two stay null until init creates them and starts their threads, and later config
	 * changes reach the running threads through these references.
	 */
	private CleanupWorker cleanupWorker_ = null;
	private CleanupResourceChecker resourceChecker_ = null;
	/**
	 * Built once in init and shared by the worker and the checker.
	 */
	private FMESharedResourceClient sharedResourceConfig_;
	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle resBundle_;
	private MessageLogger msgLogger_;
	
	/**
	 * Only stores the provider and the bundle; no thread or manager exists until init is called.
	 */
	FMECleanupRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
			IFMEResourceBundle resourceBundle){
		authorizationProvider_ = authorizationProvider;
		resBundle_ = resourceBundle;
	}
	
	/**
	 * Called by FMEServerCleanup to initialize the Cleanup Manager, shared resource client, and 
	 * spawn worker/checker threads.
	 */
	public boolean init(FMEServerDBAccess db,
			Properties configProperties,
			MessageLogger messageLogger,
			String resourcePath)
	{
		msgLogger_ = messageLogger;
		
		// The manager is built and initialized first because the worker and checker both take it;
		// on failure the method logs a fatal message and returns false before any thread exists.
		CleanupManager cuManager = new CleanupManager(db, messageLogger, resBundle_);
		if (cuManager.init(configProperties, resourcePath) == false) {
			messageLogger.fatal(408612);
			return false;
		}
		cuMgr_ = cuManager;
		
		// If the shared-resource client cannot be built, init returns false without logging here,
		// and no thread has been started yet.
		try {
			sharedResourceConfig_ = new FMESharedResourceClient(configProperties, msgLogger_);
		} catch (FMEServerException e) {
			return false;
		}
				
		IFMECleanupConfig cleanupConfig;
		try {
			// This config supplies the worker's starting task interval and is handed whole to the
			// checker.
			cleanupConfig = cuManager.getCleanupConfig();
		} catch (FMEServerException e) {
			return false;
		}
		cleanupWorker_ = new CleanupWorker(messageLogger, cuMgr_, sharedResourceConfig_, cleanupConfig.getTaskInterval());
		createCleanupWorkerThread(cleanupWorker_);
		
		// The checker also receives this dispatcher, the raw config properties and the resource
		// path.
		resourceChecker_ = new CleanupResourceChecker(messageLogger, this, cuMgr_, sharedResourceConfig_, cleanupConfig,
				configProperties, 
				resourcePath);
		createResourceCheckerThread(resourceChecker_);
		
		return true;
	}

	/**
	 * Called from FMEServerCleanup to execute CLEANUP management commands
	 */
	@SuppressWarnings("unchecked")
	public String executeRequest(FMEServerClientRequest clientRequest)
			throws FMEServerMessageDecoderException,
				FMEServerMessageEncoderException,
				FMEServerAuthorizationException,
				FMEServerException
	{
		
		/****************************************************************
		 * VALID CU REQUESTS
		 ****************************************************************/
		
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
		
		/************* Get Task ***************************/
		if (clientRequest.matchRequestType("CU_GETTASK")) {
			
			// Each branch follows the same order: declare the typed parameters, set the security
			// category to Cleanup, check permission, and only then read the values, so a caller
			// who is refused never reaches the manager.
			decoder.setParam("category", ParamType.STRING);
			decoder.setParam("name", ParamType.STRING);
			decoder.setSecurityParam("category", "Cleanup");

			// throwAuthorizationException always throws, so the lines after this check run only
			// for permitted callers.
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String category = (String)decoder.getString("category");
			String name = (String)decoder.getString("name");		

			return encoder.encode( cuMgr_.getTask(category, name) );
		}
		
		/************* Task Exists ***************************/
		else if (clientRequest.matchRequestType("CU_TASKEXISTS")) {
			
			decoder.setParam("category", ParamType.STRING);
			decoder.setParam("name", ParamType.STRING);
			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String category = (String)decoder.getString("category");
			String name = (String)decoder.getString("name");		

			return encoder.encodeBoolean(cuMgr_.taskExists(category, name));
		}
		
		/************* Get Tasks ***************************/
		else if (clientRequest.matchRequestType("CU_GETTASKS")) {

			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			// The manager is given a null filter; the same holds for the count request below.
			return encoder.encode( cuMgr_.getTasks(null) );
		}
		
		/************* Get Num Tasks ***************************/
		else if (clientRequest.matchRequestType("CU_GETNUMTASKS")) {

			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			return encoder.encodeLong( cuMgr_.getNumTasks(null) );
		}
		
		/************* Add Task ***************************/
		else if (clientRequest.matchRequestType("CU_ADDTASK")) {
			// The whole task arrives as one decoded object of type IFMECLEANUPTASK rather than as
			// separate fields.
			decoder.setParam("cuTaskObject", ParamType.IFMECLEANUPTASK);
			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMECleanupTask task = (IFMECleanupTask)decoder.getParam("cuTaskObject");
			cuMgr_.addTask(task);
			return encoder.encodeVoid();
		}
		
		/************* Update Task ***************************/
		else if (clientRequest.matchRequestType("CU_UPDATETASK")) {
			decoder.setParam("cuTaskObject", ParamType.IFMECLEANUPTASK);
			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMECleanupTask task = (IFMECleanupTask)decoder.getParam("cuTaskObject");
			cuMgr_.updateTask(task);
			return encoder.encodeVoid();
		}
		
		/************* Remove Task ***************************/
		else if (clientRequest.matchRequestType("CU_REMOVETASK")) {
			decoder.setParam("category", ParamType.STRING);
			decoder.setParam("name", ParamType.STRING);
			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			String category = (String)decoder.getString("category");
			String name = (String)decoder.getString("name");
			// The reply is the manager's removeTask result, encoded as a boolean.
			return encoder.encodeBoolean(cuMgr_.removeTask(category, name));
		}
		
		/************ Do Cleanup **********************/
		else if (clientRequest.matchRequestType("CU_DOCLEANUP")) {
			decoder.setSecurityParam("category", "Cleanup");
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// A null task map is passed, which offerToCleanupWorker forwards unchanged to the
			// worker's abortWait; the reply carries no value.
			offerToCleanupWorker(null);
			return encoder.encodeVoid();
		}
		
		/************* Get Cleanup Config ***************************/
		else if (clientRequest.matchRequestType("CU_GETCLEANUPCONFIG")) {

			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}

			return encoder.encode( cuMgr_.getCleanupConfig() );
		}
		
		/************* Update Cleanup Config ***************************/
		else if (clientRequest.matchRequestType("CU_UPDATECLEANUPCONFIG")) {
			decoder.setParam("cuConfigObject", ParamType.IFMECLEANUPCONFIG);
			decoder.setSecurityParam("category", "Cleanup");

			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			IFMECleanupConfig config = (IFMECleanupConfig)decoder.getParam("cuConfigObject");
			// The config is stored through the manager before the threads are told, so if
			// updateCleanupConfig throws, neither thread receives the new values.
			cuMgr_.updateCleanupConfig(config);
			cleanupWorker_.abortWait(null, config.getTaskInterval());
			resourceChecker_.abortWait(config);
			return encoder.encodeVoid();
		}
		
		/************ Reset Cleanup Config **********************/
		else if (clientRequest.matchRequestType("CU_RESETCLEANUPCONFIG")) {
			decoder.setSecurityParam("category", "Cleanup");
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// After the reset the config is read back from the manager, so the threads get
			// whatever the manager now holds rather than a value built here.
			cuMgr_.resetCleanupConfig();
			IFMECleanupConfig cleanupConfig = cuMgr_.getCleanupConfig();
			cleanupWorker_.abortWait(null, cleanupConfig.getTaskInterval());
			resourceChecker_.abortWait(cleanupConfig);
			return encoder.encodeVoid();
		}
		
		/************ Get Running Migration Jobs **********************/
		else if (clientRequest.matchRequestType("CU_CONFIG_MIG_GET_RUNNING_JOB")) {
			decoder.setSecurityParam("category", "Cleanup");
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(cuMgr_.getRunningMigrationJobs());
		}
		
		// Reached for any CU_ request type not matched above; the caller turns this exception into
		// an error reply.
		throw new FMEServerException(resBundle_.getMessage(408601));
	}
	
	
	
	/**
	 * Always throws; the message detail names the first missing piece, e.g. a credential whose
	 * identity has a null ID gives "null credential identity id", and a complete credential gives
	 * the identity's ID.
	 */
	private void throwAuthorizationException(FMEServerRequestCredential credential) throws FMEServerAuthorizationException {
		if (credential == null) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, "null credential"));
		}
		if (credential.getIdentity() == null) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, "null credential identity"));
		}
		if (credential.getIdentity().getID() == null) {
			throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, "null credential identity id"));
		}

		throw new FMEServerAuthorizationException(resBundle_.getMessage(401932, credential.getIdentity().getID()));
	}
	
	/**
	 * Called from 'init' to spawn the Cleanup worker thread
	 */
	private void createCleanupWorkerThread(CleanupWorker cleanupWorker) {
		/* start a thread to handle cleanup tasks */
		Thread workerThread = new Thread( cleanupWorker );
		// The thread name is the only setup done before start; the runnable comes from init.
		workerThread.setName("cleanupworker");
		workerThread.start();

		return;
	}
	
	/**
	 * Called from 'init' to spawn the resource checker thread
	 */
	private void createResourceCheckerThread(CleanupResourceChecker resourceChecker) {
		/* start a thread to handle disk space checking */
		Thread workerThread = new Thread( resourceChecker );
		// Named separately from the worker thread so the two can be told apart.
		workerThread.setName("resourcechecker");
		workerThread.start();

		return;
	}
	
	/**
	 * Wakes the cleanup worker thread so it runs the given tasks
	 * (or its regular cleanup when null).
	 */
	synchronized void offerToCleanupWorker(Map<IFMECleanupTask, Boolean> tasks) {
		// Synchronized on the dispatcher, so concurrent offers reach the worker one at a time.
		cleanupWorker_.abortWait(tasks);
	}
	
	/**
	 * Re-reads the config from the manager and pushes it to both threads; returns true whenever
	 * getCleanupConfig does not throw.
	 */
	boolean refreshRuntime() throws FMEServerException {
		IFMECleanupConfig config = cuMgr_.getCleanupConfig();
		cleanupWorker_.abortWait(null, config.getTaskInterval());
		resourceChecker_.abortWait(config);
		return true;
	}
}
