/*
 * Runs the scheduler server process. `main` needs a config path argument. It builds the server,
 * calls `init`, then starts a request handler on its own thread and blocks on it, shutting the
 * server down in a `finally` block. The `initLoadConfigParams` override creates the automations
 * logger, then the schedule request dispatcher that is given that logger, then a health node
 * client thread. Client requests are routed by type, and every `SCHEDULE_`-prefixed type goes to
 * the dispatcher. Decoder, authorization, server and runtime exceptions are returned as `ERROR`
 * responses rather than thrown.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.schedule.FMESchedulerRequestsDispatcher;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.Properties;

// Wrapper class of the FME Server which sets up the scheduler request dispatcher, health node client and request handler
//Overrides the logfile naming and handling for requests from FMW
public class FMEServerScheduler extends FMEServerBase implements IFMEServerInternalConstants, IFMEServerMessageConstants, IFMEServerInternalMessageConstants, IUtilityConstants, IFMEServerConfigurationConstants {

	/**
	 * Stays null until `initLoadConfigParams` creates it, which is why `additionalShutdown` checks
	 * it for null before calling `shutdown`.
	 */
	private FMESchedulerRequestsDispatcher schedulerRequestsDisp_ = null;
    /**
     * Shared with the dispatcher, which receives it in `init`; `additionalShutdown` shuts it down
     * after the dispatcher.
     */
    private AutomationsLogger automationsLogger_;

	/**
	 * Private, so the only instance is the one `main` creates.
	 */
	private FMEServerScheduler() {
		super();
	}

	@Override
	boolean setupLdapLogfile(Locale locale, String resourcePath){
		return false;
	}

	@Override
	protected boolean initLoadConfigParams() {

        // Built before the dispatcher because the dispatcher's `init` takes it. Its log file name
        // comes from `AUTOMATIONS_SCHEDULER_LOG_FILE_NAME`, and that is null when the property is
        // unset.
        this.automationsLogger_ = new AutomationsLogger(
            this.dbPool_,
            this.msgLogger_,
            this.resBundle_,
            this.configProperties_,
            configProperties_.getProperty("AUTOMATIONS_SCHEDULER_LOG_FILE_NAME"));

		schedulerRequestsDisp_ = new FMESchedulerRequestsDispatcher(authorizationProvider_, resBundle_);
		// If the dispatcher fails to initialise, this logs a fatal message and returns false, so
		// the health node client thread is never started.
		if (!schedulerRequestsDisp_.init(this.dbPool_, this.configProperties_, this.msgLogger_, this.automationsLogger_)) {
			msgLogger_.fatal(kResScheduleDispatcherInitFailed, new Object[]{});
			return false;
		}
		try {
			// Registers this process with the Scheduler session type; a failure here is logged and
			// makes initialisation fail.
			startHealthNodeClientThread(Configuration.SessionType.Scheduler);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			return false;
		}

		msgLogger_.inform(kResSchedMgrInitOK, new Object[]{});
		
		return true;
	}

	@Override
	protected void initLogConfigParamsAdditional() {
		return;
	}

	@Override
	protected String getLogConfigPath(Properties configProperties) {
		String logConfigPath;
		
		// The scheduler-specific property wins and `LOG_CONFIG_PATH` is the fallback: with only
		// `LOG_CONFIG_PATH` set, that value is returned, and with neither set, null is returned.
		// Both lookups read the `configProperties_` field, not the parameter.
		logConfigPath = this.configProperties_.getProperty("SCHEDULER_LOG_CONFIG_PATH");
		if (logConfigPath == null)
			logConfigPath = this.configProperties_.getProperty("LOG_CONFIG_PATH");
		return logConfigPath;
	}
	
	@Override
	protected String getLogFileName(Properties configProperties) {
		// There is no fallback here, so this returns null when `SCHEDULER_LOG_FILE_NAME` is unset.
		return this.configProperties_.getProperty("SCHEDULER_LOG_FILE_NAME");
	}

	@Override
	protected void additionalShutdown() {
		
		// The shutdown message is written only when the logger is valid.
		if (msgLogger_.isValid())
			msgLogger_.inform(kResServerShutdown, new Object[]{});

		if (schedulerRequestsDisp_ != null)
			schedulerRequestsDisp_.shutdown();

		this.automationsLogger_.shutdown();
	}

	public static void main(String[] args) {
		
		try {
			FMEServerScheduler fmeServer;
			MessageLogger log;
			
			// A missing config path argument ends the process with exit status 1.
			if (args.length < 1) {
				System.err.println("Not enough command line arguments");
				System.err.println("Usage is: FME Server <configFilePath>");
				System.exit(1);
			}
			
			fmeServer = null;
			try {
				fmeServer = new FMEServerScheduler();
			}
			catch (Exception ex) {
				System.err.println("Exception thrown in FME Server constructor.");
				System.err.println("FME Server shutting down.");
				ex.printStackTrace();
				System.exit(1);
			}
			// When `init` fails, the failure goes to the message logger if it is valid and to
			// stderr otherwise, and the process exits with status 1.
			if (!fmeServer.init(args)) {
				log = fmeServer.getMessageLogger();
				if (log.isValid()) {
					log.error(kResServerInitFailed, new Object[]{});
					log.error(kResServerShutdown, new Object[]{});
				}
				else {
					System.err.println("FME Server initialization failed.");
					System.err.println("FME Server shutting down.");
				}
				System.exit(1);
			}

			log = fmeServer.getMessageLogger();
			try {
				log.inform(kResServerStartup, new Object[]{});
				
				FMEServerSchedulerRequestHandler requestHandler = new FMEServerSchedulerRequestHandler(fmeServer);

				// If the request handler fails to initialise, the server is shut down before the
				// process exits with status 1.
				if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
					log.error(kResRequestHandlerInitFailed, new Object[]{});
					fmeServer.shutdown();
					System.exit(1);
				}
			
				// The handler runs on a thread named `requesthandler`. `main` joins it below, so
				// the process stays up until the handler returns, and then the `finally` block
				// shuts the server down.
				Thread requestHandlerThread = new Thread(requestHandler);
				requestHandlerThread.setName("requesthandler");
				requestHandlerThread.start();
				log.inform(kResRequestHandlerThreadStarted, new Object[]{});
				
				log.inform(kResServerRunning, new Object[]{});

				// The STARTED state is reported only after the handler thread is running.
				reportProcessState(FMEProcessState.STARTED, log);

				requestHandlerThread.join();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				log.fatal(kResUnhandledException, new Object[]{});
				log.logStackTrace(ex);
			}
			finally {
				fmeServer.shutdown();
			}
		}
		// Catch-all throwable for errors thrown before anything has
		// been set up...
		catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Exact type matches are tested before the `SCHEDULE_` prefix test. For example, `SHUTDOWN`
	 * reaches `handleRequestShutdown`, while any type starting with `SCHEDULE_` goes to
	 * `handleRequestSchedule`, and anything else is answered as unknown.
	 */
	FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {
		
		try {
			FMEServerClientRequest clientRequest;
			
			clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);
			if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
				return handleRequestServerSessionInit(clientRequest);
			else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
				return handleRequestSessionSessionGetProperty(clientRequest);
			else if (clientRequest.matchRequestTypePrefix("SCHEDULE_"))
				return handleRequestSchedule(clientRequest);
			else if (clientRequest.matchRequestType("SHUTDOWN"))
				return handleRequestShutdown(clientRequest);
			else
				return handleRequestUnknown(clientRequest);
		} catch (FMEServerMessageDecoderException ex) {
			String errorMsg;

			// The reply text comes from a resource message filled with the exception's tokens; a
			// NUL character separates the `ERROR` status from that text.
			errorMsg = this.resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
			msgLogger_.error(errorMsg);
			return new FMEServerResponse("ERROR\0" + errorMsg);
		} catch (FMEServerAuthorizationException ex) {
			String errorMsg;
			
			// Authorization failures are logged as a warning rather than an error, and the reply
			// gets an `Authorization Error:` prefix.
			errorMsg = ex.getLocalizedMessage();
			msgLogger_.warn(kResMessageDump, new Object[]{errorMsg});
			return new FMEServerResponse("ERROR\0Authorization Error: " + errorMsg);
		} catch (FMEServerException ex) {
			String errorMsg;
			
			errorMsg = ex.getLocalizedMessage();
			msgLogger_.error(errorMsg);
			return FMEServerResponse.createFromException(ex);
		} catch (FMEServerRuntimeException ex) {
			// The runtime wrapper is unwrapped, so both the log entry and the response describe
			// its `FMEServerException` cause.
			FMEServerException cause = ex.getCause();
			String errorMsg = cause.getLocalizedMessage();
			msgLogger_.error(errorMsg);
			return FMEServerResponse.createFromException(cause);
		}  catch (RuntimeException ex) {
			String errorMsg = ex.getLocalizedMessage();
			msgLogger_.error(errorMsg);
			return FMEServerResponse.createFromException(ex);
		} 
		
	}
	
	// Request handlers
	
	private FMEServerResponse handleRequestSchedule(FMEServerClientRequest clientRequest)
			throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException {
		
		// Whatever the dispatcher returns is appended after `SUCCESS` and a NUL separator.
		return new FMEServerResponse("SUCCESS\0" + schedulerRequestsDisp_.executeRequest(clientRequest));
	}
	
}
