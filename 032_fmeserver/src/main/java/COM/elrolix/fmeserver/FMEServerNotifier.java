package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * This is the primary class that controls the FME Server Notifier
 *
 */
public final class FMEServerNotifier extends FMEServerBase
implements IFMEServerMessageConstants, IFMEServerInternalMessageConstants, IUtilityConstants
{

	private NotificationRequestsDispatcher	notificationRequestDisp_	= null;

	private AutomationsLogger				automationsLogger_;

	private FMEServerNotifier()
	{
		// Intentional no-op
	}

	@Override
	protected boolean initLoadConfigParams()
	{
		// The key accessor is built from the same config properties and is passed into the
		// dispatcher's init, so it must exist before that call.
		IFMEEncryptionKeyAccessorDB keyAccessor = new FMEEncryptionKeyAccessorFileDB(configProperties_, msgLogger_);
		automationsLogger_ = new AutomationsLogger(dbPool_, msgLogger_, resBundle_);
		notificationRequestDisp_ = new NotificationRequestsDispatcher(authorizationProvider_, msgLogger_, resBundle_);
		// Returning false reports that startup cannot continue; the fatal message is logged first.
		if (!notificationRequestDisp_.init(dbPool_, configProperties_, resourcePath_, automationsLogger_, keyAccessor))
		{
			msgLogger_.fatal(407074);
			return false;
		}
		msgLogger_.inform(407096);
		return true;
	}
	@Override
	protected void initLogConfigParamsAdditional()
	{
		return;
	}
	@Override
	protected String getLogConfigPath(Properties _configProperties)
	{
		// The notifier-specific key wins. The shared LOG_CONFIG_PATH is used only when the
		// notifier key is absent, not when it is empty.
		String configPath = configProperties_.getProperty("NOTIFIER_LOG_CONFIG_PATH");
		if (configPath == null)
			return configProperties_.getProperty("LOG_CONFIG_PATH");
		else
			return configPath;
	}
	@Override
	protected String getLogFileName(Properties _configProperties)
	{
		// There is no fallback here, so this is null when the key is absent.
		return configProperties_.getProperty("NOTIFIER_LOG_FILE_NAME");
	}
	@Override
	protected void additionalShutdown()
	{
		if (msgLogger_.isValid())
		{
			msgLogger_.inform(401828);
		}
		// This relies on initLoadConfigParams having run; before that automationsLogger_ is still
		// null.
		automationsLogger_.shutdown();
		return;
	}

	/**
	 * Entry point of the FME Server Notifier.
	 * 
	 * @param args
	 *            The command line arguments.
	 */
	public static void main(String[] args)
	{
		try
		{
			// The first argument is the config file path; any extra arguments are passed on to
			// init unchanged.
			if (args.length < 1)
			{
				System.err.println("Not enough command line arguments");
				System.err.println("Usage is: FME Server <configFilePath>");
				System.exit(1);
			}// end if

			FMEServerNotifier fmeServer = null;
			try
			{
				// System.exit in the catch ends the JVM, so init is never reached with a null
				// server.
				fmeServer = new FMEServerNotifier();
			}// end try
			catch (Exception ex)
			{
				System.err.println("Exception thrown in FME Server constructor.");
				System.err.println("FME Server shutting down.");
				ex.printStackTrace();
				System.exit(1);
			}// end catch
			// If the log is not valid, the same failure goes to stderr instead; either way the
			// exit status is 1.
			if (!fmeServer.init(args))
			{
				MessageLogger log = fmeServer.getMessageLogger();
				if (log.isValid())
				{
					log.error(401825);
					// This assumes the log is valid when shutdown occurs.
					log.error(401828);
				}// end if
				else
				{
					System.err.println("FME Server initialization failed.");
					System.err.println("FME Server shutting down.");
				}// end else
				System.exit(1);
			}// end if

			MessageLogger log = fmeServer.getMessageLogger();
			try
			{
				log.inform(401826);

				// Starting the RequestHandler
				FMEServerNotifierRequestHandler requestHandler = new FMEServerNotifierRequestHandler(fmeServer);
				if (!requestHandler.init(fmeServer.getConfigProperties(), log))
				{
					log.error(401810);
					// Shutdown is called explicitly because System.exit halts the JVM, and the
					// finally block below does not run.
					fmeServer.shutdown();
					System.exit(1);
				}// end if
				Thread requestHandlerThread = new Thread(requestHandler);
				requestHandlerThread.setName("RequestHandler-Thread");
				requestHandlerThread.start();

				log.inform(401906);
				// Report STARTED after the FME Server is truly
				// operational. This means all init has occurred and
				// all client request handling threads have been
				// started.
				log.inform(401827);
				// STARTED is reported only after the request handler thread has been started.
				reportProcessState(FMEProcessState.STARTED, log);

				// Join the request handler thread get ready for shutdown/
				requestHandlerThread.join();
			}// end try
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.fatal(401850);
				log.logStackTrace(ex);
			}// end catch
			finally
			{
				// This runs once the handler thread ends or an exception escapes the block above.
				fmeServer.shutdown();
			}// end finally
		}// end try
		catch (Throwable t)
		{
			// Anything escaping, including Errors and failures during shutdown, ends the process
			// with status 1.
			t.printStackTrace();
			System.exit(1);
		}// end catch
	}// end main

	void handleSubscriberRegistrationRequest(ServerSocketChannel sscFMEServerRegistration)
	{
		notificationRequestDisp_.getSubscriberManager().registerSubscriber(sscFMEServerRegistration);
	}
	/**
	 * Handle a client generated command
	 * 
	 * @param clientFullRequest
	 *            the request, with arguments, from the client
	 * @param sc 
	 * @return the response from the command
	 */
	FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel sc)
	{
		FMEServerClientRequest clientRequest;

		try
		{
			// Decode failures land in the first catch. Exact types are tested before the SE_, NM_
			// and SYS_RUNTIME_ prefixes, and anything unmatched is answered as unknown.
			clientRequest = getClientRequest(apiVersion, clientFullRequest, sc);

			// Based on the command type handle the request.
			if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
				return handleRequestServerSessionInit(clientRequest);
			else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
				return handleRequestSessionSessionGetProperty(clientRequest);
			else if (clientRequest.matchRequestTypePrefix("SE_"))
				return handleRequestSystemEvent(clientRequest);
			else if (clientRequest.matchRequestTypePrefix("NM_"))
				return handleRequestNotification(clientRequest);
			else if (clientRequest.matchRequestTypePrefix("SYS_RUNTIME_"))
				return handleRequestSysRuntime(clientRequest);
			else if (clientRequest.matchRequestType("SHUTDOWN"))
			{
				//Log after checking the request type to ensure a request prefix is found before allowing logger events.
				msgLogger_.setEnableLoggerEvents(false);
				// Logger events are already off, so this shutdown message raises no logger event.
				msgLogger_.inform(401929);
				return handleRequestShutdown(clientRequest);
			}// end if
			else
			{
				// Illegal/Unknown request type.
				return handleRequestUnknown(clientRequest);
			}// end else
		}// end try
		catch (FMEServerMessageDecoderException ex)
		{
			String errorMsg = resBundle_.getMessage(402673, ex.getTokens());
			msgLogger_.error(errorMsg);
			// Every response is a status word, a NUL separator, then the payload.
			return new FMEServerResponse("ERROR" + "\0" + errorMsg);
		}// end catch
		catch (FMEServerAuthorizationException ex)
		{
			String errorMsg = ex.getLocalizedMessage();
			msgLogger_.warn(401941,errorMsg);
			return new FMEServerResponse("ERROR" + "\0" + "Authorization Error: " + errorMsg);
		}// end catch
		catch(FMEServerException ex)
		{
			String errorMsg = ex.getLocalizedMessage();
			// NOT_READY is passed to the client without being logged as an error.
			if (ex.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_READY)
			{
				msgLogger_.error(errorMsg);
			}
			return FMEServerResponse.createFromException(ex);
		}// end catch
	}// end handleFMEServerClientRequest

	/*
	 * PRIVATE METHODS
	 */

	private FMEServerResponse handleRequestNotification(FMEServerClientRequest clientRequest)
	throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException
	{
		// The dispatcher's result is returned as the SUCCESS payload unchanged; SE_ requests below
		// take the same path.
		return new FMEServerResponse("SUCCESS" + "\0"+notificationRequestDisp_.executeRequest(clientRequest));
	}//end handleRequestNotification

	private FMEServerResponse handleRequestSystemEvent(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException
	{
		return new FMEServerResponse("SUCCESS"
				+ "\0"
				+ notificationRequestDisp_.executeRequest(clientRequest));
	}// end handleRequestSystemEvent

	private FMEServerResponse handleRequestSysRuntime(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException
	{
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		// check for runtime management authorization
		if (!authorizationProvider_.isSuperUser(decoder.getIdentity()))
		{
			// Super users skip this check. Everyone else needs the request credential to be
			// permitted.
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
				throwAuthorizationException(decoder.getRequestCredential());
		}// end if
		boolean success = false;
		if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH"))
		{
			 success = notificationRequestDisp_.runtimeRefresh();
		}
		else if (clientRequest.matchRequestType("SYS_RUNTIME_PAUSE"))
		{
			success = notificationRequestDisp_.runtimePause();
		}
		else if (clientRequest.matchRequestType("SYS_RUNTIME_RESUME"))
		{
			success = notificationRequestDisp_.runtimeResume();
		}
		else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH_PROXY"))
		{
			success = notificationRequestDisp_.refreshProxy();
		}
		else
		{
			// An unrecognised SYS_RUNTIME_ subtype still passes the authorization check before it
			// is rejected.
			return handleRequestUnknown(clientRequest);
		}//end if
		// The status stays SUCCESS even when the operation returns false; the boolean carries the
		// outcome.
		return new FMEServerResponse("SUCCESS" + "\0" + encoder.encodeBoolean(success));
	}// end handleRequestSysRuntime
}// end class FMEServerNotifier
