/*
 * Runs the cleanup service as its own process and routes each client request it receives. main
 * checks for a config-file argument, constructs the server, runs init, then starts a
 * request-handler thread and blocks until that thread ends, shutting the server down afterwards.
 * The initLoadConfigParams hook builds the FMECleanupRequestsDispatcher that the cleanup and
 * runtime-refresh paths share. handleFMEServerClientRequest matches the request type, sends every
 * CU_ request to that dispatcher and wraps each result or failure in a SUCCESS or ERROR reply.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Properties;

public class FMEServerCleanup extends FMEServerBase
						  implements IFMEServerInternalConstants,
									 IFMEServerMessageConstants,
									 IFMEServerInternalMessageConstants,
									 IUtilityConstants
{
	
	private FMECleanupRequestsDispatcher cuRequestsDisp_;
	
	/**
	 * Private, so only main creates the server; the dispatcher is filled in later by
	 * initLoadConfigParams.
	 */
	private FMEServerCleanup() {
		cuRequestsDisp_ = null;
	}
	
	/********************************************************** 
	 * Methods from FMEServerBase that must be specialized:
	 ***********************************************************/
	
	protected boolean initLoadConfigParams() {
		// The dispatcher is built from the inherited provider, bundle, database, properties,
		// logger and resource path; if its init fails, this logs a fatal message and reports
		// failure by returning false.
		cuRequestsDisp_ = new FMECleanupRequestsDispatcher(authorizationProvider_, resBundle_);
		if (!cuRequestsDisp_.init(db_, configProperties_, msgLogger_, resourcePath_)) {
			msgLogger_.fatal(408816);
			return false;
		}
		
		msgLogger_.inform(408817);
		return true;
	}
	
	protected void initLogConfigParamsAdditional() {
	}
	
	protected String getLogConfigPath(Properties configProperties) {
		// The cleanup-specific key wins; when it is absent the general LOG_CONFIG_PATH is
		// returned, which may itself be null. Both keys are read from the configProperties_ field.
		String cuLogConfigPath = configProperties_.getProperty("CLEANUP_LOG_CONFIG_PATH");
		if (cuLogConfigPath == null) {
			return configProperties_.getProperty("LOG_CONFIG_PATH");
		}
		else {
			return cuLogConfigPath;
		}
	}
	
	protected String getLogFileName(Properties configProperties) {
		// No fallback key here, so an absent entry yields null.
		return configProperties_.getProperty("CLEANUP_LOG_FILE_NAME");
	}
	
	protected void additionalShutdown() {
		// The shutdown message is logged only when isValid reports the logger usable.
		if (msgLogger_.isValid()) {
			msgLogger_.inform(401828);
		}
	}
	/********************************************************** 
	 * End Methods from FMEServerBase that must be specialized
	 **********************************************************/
	
	
	public static void main(String[] args)
	{
		try {
			// With no config path argument the process prints usage and exits with status 1.
			if (args.length < 1) {
				System.err.println("Not enough command line arguments");
				System.err.println("Usage is: FME Server <configFilePath>");
				System.exit(1);
			}

			FMEServerCleanup fmeServer = null;
			try {
				fmeServer = new FMEServerCleanup();
			} 
			catch (Exception ex) {
				System.err.println("Exception thrown in FME Server constructor.");
				System.err.println("FME Server shutting down.");
				ex.printStackTrace();
				System.exit(1);
			}

			// On init failure the error goes to the logger if it is valid and to stderr otherwise;
			// either way the process exits with status 1.
			if (!fmeServer.init(args) ) {
				MessageLogger log = fmeServer.getMessageLogger();
				if (fmeServer.getMessageLogger().isValid()) {
					log.error(401825);
					log.error(401828);
				}
				else {
					System.err.println("FME Server initialization failed.");
					System.err.println("FME Server shutting down.");
				}
				System.exit(1);
			}

			MessageLogger log = fmeServer.getMessageLogger();
			try {
				log.inform(401826);

				/* Initialize the request handler thread */
				FMECleanupRequestHandler requestHandler = new FMECleanupRequestHandler(fmeServer);

				// If the request handler cannot initialize, the server is shut down before exiting
				// with status 1.
				if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
					log.error(401810);
					fmeServer.shutdown();
					System.exit(1);
				}

				Thread requestHandlerThread = new Thread( requestHandler );
				requestHandlerThread.setName("RequestHandler-Thread");
				requestHandlerThread.start();

				log.inform(401906);
				log.inform(401827);
				
				reportProcessState(FMEProcessState.STARTED, log);

				/* Have the main thread wait here for the request handler thread
                to complete.  Other threads might be running, but we just
				wait on this one.  The process won't complete and shutdown 
				until ALL NON-DAEMON threads have completed.  */
				requestHandlerThread.join();

			} 
			catch (Exception ex) {
				ex.printStackTrace();
				log.fatal(401850);
				log.logStackTrace(ex);
			}
			finally {
				// Runs whether the handler thread ends normally or an exception is caught above,
				// so shutdown follows every path that reaches the inner try.
				fmeServer.shutdown();
			}
		} catch (Throwable t) {
			// The outermost catch covers any Throwable raised outside the inner handling,
			// including during init, and exits with status 1.
			t.printStackTrace();
			System.exit(1);
		}
	}//end Main
	
	
	/****************************************************************
	 * fmeServer/request handlers
	 ****************************************************************/
	
	FMEServerResponse handleFMEServerClientRequest(String clientFullRequest,
			                                       int apiVersion,
			                                       SocketChannel channel)
	{		
		try {

			// Parsing happens here, so its exceptions are handled by the same catch blocks as the
			// handlers below.
			FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);

			/****************************************************************
			 * VALID REQUESTS
			 *****************************************************************/

			/* Server request Init */
			if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
				return handleRequestServerSessionInit(clientRequest, null);
			}
			/* Get session session property */
			else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
				return handleRequestSessionSessionGetProperty(clientRequest);
			}
			/* Cleanup requests */
			else if (clientRequest.matchRequestTypePrefix("CU_")) {
				// Matching is by prefix, so any CU_ type, known or not, goes to the dispatcher,
				// which rejects types it does not know.
				return handleRequestCleanup(clientRequest);
			}
			/* Runtime refresh */
			else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH")) {
				return handleRequestSysRefresh(clientRequest);
			}
			/* Shutdown */
			else if (clientRequest.matchRequestType("SHUTDOWN")) {
				return handleRequestShutdown(clientRequest);
			}

			/* UNKNOWN COMMAND */
			else {
				return handleRequestUnknown(clientRequest);
			}
		} 
		catch (FMEServerMessageDecoderException ex) {
			// Each failure becomes a reply of "ERROR" and a NUL separator followed by a message;
			// decoder failures build a localized message from the exception's tokens.
			String errorMsg = resBundle_.getMessage(402673, ex.getTokens());
			msgLogger_.error(errorMsg);
			return new FMEServerResponse("ERROR\0" + errorMsg);
		} 
		catch (FMEServerMessageEncoderException ex) {
			String errorMsg = ex.getLocalizedMessage();
			msgLogger_.error(errorMsg);
			return new FMEServerResponse("ERROR\0" + errorMsg);
		}
		catch (FMEServerAuthorizationException ex) {
			String errorMsg = ex.getLocalizedMessage();
			// Authorization failures are logged as warnings, not errors, and the reply text is
			// prefixed with "Authorization Error: ".
			msgLogger_.warn(401941, errorMsg);
			return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
		}
		catch (FMEServerException ex) {
			String errorMsg = ex.getLocalizedMessage();
			msgLogger_.error(errorMsg);
			return new FMEServerResponse("ERROR\0" + FMEServerException.getMessageFromException(ex));
		}
	}// end handleFMEServerClientRequest
	
	
	private FMEServerResponse handleRequestCleanup(FMEServerClientRequest clientRequest) 
		throws FMEServerException,
		FMEServerMessageDecoderException, 
		FMEServerMessageEncoderException,
		FMEServerAuthorizationException 
	{
		// A successful reply is "SUCCESS", a NUL separator, then the dispatcher's encoded payload.
		return new FMEServerResponse("SUCCESS\0" +
				cuRequestsDisp_.executeRequest(clientRequest));
	}
	
	private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest)
		throws FMEServerMessageDecoderException, 
		       FMEServerMessageEncoderException, 
		       FMEServerAuthorizationException,
		       FMEServerException
	{
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		// A super user passes even without a credential the provider permits; anyone else needs
		// isPermitted to accept the request credential.
		if (!(authorizationProvider_.isSuperUser(decoder.getIdentity())
				|| authorizationProvider_.isPermitted(decoder.getRequestCredential()))) {
			throwAuthorizationException(decoder.getRequestCredential());
		}

		return new FMEServerResponse("SUCCESS\0" +
				encoder.encodeBoolean(cuRequestsDisp_.refreshRuntime()));
	}
}
