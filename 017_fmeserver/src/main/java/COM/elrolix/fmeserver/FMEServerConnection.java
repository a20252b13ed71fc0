/*
 * Runs a standalone server process that accepts client requests and answers each one with a
 * response string. main creates the process and runs init. It then starts an
 * FMEConnectionRequestHandler thread, waits for that thread to end, and shuts down.
 * handleFMEServerClientRequest routes each request text by its request type. Named-connection and
 * runtime-refresh requests both use the dispatcher built in initLoadConfigParams, so that step
 * must succeed before those requests are served. Failures in any handler become an
 * "ERROR\0"-prefixed response instead of propagating.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFileDB;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Properties;

public class FMEServerConnection extends FMEServerBase implements
		IFMEServerInternalConstants,
		IFMEServerMessageConstants,
		IFMEServerInternalMessageConstants,
		IUtilityConstants
{
	/**
	 * Stays null until initLoadConfigParams runs, and both the named-connection and refresh
	 * handlers dereference it.
	 */
	private NamedConnectionRequestsDispatcher nameConnectionDisp_ = null;
	
	/**
	 * Private, so main is the only place that creates an instance.
	 */
	private FMEServerConnection()
	{
		super();
	}


	protected boolean initLoadConfigParams()
	{
		IFMEEncryptionKeyAccessorDB keyAccessor =
			new FMEEncryptionKeyAccessorFileDB(configProperties_, msgLogger_);
		
		nameConnectionDisp_ = new NamedConnectionRequestsDispatcher(
				authorizationProvider_, resBundle_);
		// If the dispatcher fails to initialize, a fatal message is logged and false is returned
		// to report that configuration loading failed.
		if (!nameConnectionDisp_.init(dbPool_, msgLogger_, keyAccessor))
		{
			msgLogger_.fatal(405422, new Object[] {});
			return false;
		}

		msgLogger_.inform(405421, new Object[] {});
		return true;
	}


	protected void initLogConfigParamsAdditional()
	{
	}


	protected String getLogConfigPath(Properties configProperties)
	{
		//The FME Server Connection process checks for its own log configuration
		//property first before defaulting to the shared log configuration path.

		String configPath = configProperties_.getProperty("CONNECTION_LOG_CONFIG_PATH");
		// The shared LOG_CONFIG_PATH is used only when the connection-specific property is absent;
		// an empty value is still returned as is.
		if (configPath == null)
			return configProperties_.getProperty("LOG_CONFIG_PATH");
		else
			return configPath;
	}


	/**
	 * Returns null when CONNECTION_LOG_FILE_NAME is not set.
	 */
	protected String getLogFileName(Properties configProperties)
	{
		//The Connection process uses its own log file name.

		return configProperties_.getProperty("CONNECTION_LOG_FILE_NAME");
	}


	protected void additionalShutdown()
	{
		// The logger may never have become valid if startup failed early, so the shutdown message
		// is skipped in that case.
		if (msgLogger_.isValid())
			msgLogger_.inform(401828, new Object[] {});
	}


	public static void main(String[] args)
	{
		try
		{
			// Without a config path argument, the process exits with status 1 before anything is
			// constructed.
			if (args.length < 1)
			{
				System.err.println("Not enough command line arguments");
				System.err.println("Usage is: FME Server <configFilePath>");
				System.exit(1);
			}

			FMEServerConnection fmeServer = null;

			try
			{
				fmeServer = new FMEServerConnection();
			}
			catch (Exception ex)
			{
				System.err.println("Exception thrown in FME Server constructor.");
				System.err.println("FME Server shutting down.");
				ex.printStackTrace();
				System.exit(1);
			}

			if (!fmeServer.init(args))
			{
				MessageLogger log = fmeServer.getMessageLogger();

				// If init failed before logging was set up, the failure is reported on stderr
				// instead.
				if (fmeServer.getMessageLogger().isValid())
				{
					log.error(401825, new Object[] {});
					log.error(401828, new Object[] {});
				}
				else
				{
					System.err.println("FME Server initialization failed.");
					System.err.println("FME Server shutting down.");
				}

				System.exit(1);
			}

			MessageLogger log = fmeServer.getMessageLogger();

			try
			{
				log.inform(401826, new Object[] {});

				//Initialize the request handler.

				FMEConnectionRequestHandler requestHandler =
					new FMEConnectionRequestHandler(fmeServer);
				// System.exit halts the JVM without running the finally block below, so shutdown
				// is called here first.
				if (!requestHandler.init(fmeServer.getConfigProperties(), log))
				{
					log.error(401810, new Object[] {});
					fmeServer.shutdown();
					System.exit(1);
				}

				Thread requestHandlerThread = new Thread(requestHandler);
				requestHandlerThread.setName("RequestHandler-Thread");
				requestHandlerThread.start();

				log.inform(401906, new Object[] {});

				log.inform(401827, new Object[] {});

				// STARTED is reported only once the handler thread is running. The join that
				// follows blocks main until the handler finishes, and the finally block then shuts
				// the process down.
				reportProcessState(FMEProcessState.STARTED, log);

				//Wait for the request handler to finish shutdown.

				requestHandlerThread.join();
			}
			catch (Exception ex)
			{
				// Any exception during startup or while waiting is printed and also logged with
				// its stack trace; shutdown still runs in finally.
				ex.printStackTrace();
				
				log.fatal(401850, new Object[] {});
				log.logStackTrace(ex);
			}
			finally
			{
				//Cleanup
				fmeServer.shutdown();
			}
		}
		catch (Throwable t)
		{
			// Catches Errors as well as exceptions, so even an unexpected failure ends with exit
			// status 1.
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Responses take the form "SUCCESS\0<payload>" or "ERROR\0<message>". For example, any request
	 * type starting with "NC_" goes to the named-connection dispatcher. Exact type matches are
	 * tried before that prefix check.
	 */
	FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
	{
		try
		{
			FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);

			if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
				return handleRequestServerSessionInit(clientRequest);
			else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
				return handleRequestSessionSessionGetProperty(clientRequest);
			else if (clientRequest.matchRequestTypePrefix("NC_"))
				return handleRequestNamedConnection(clientRequest);
			else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH"))
				return handleRequestSysRefresh(clientRequest);
			else if (clientRequest.matchRequestType("SHUTDOWN"))
				return handleRequestShutdown(clientRequest);
			else
				return handleRequestUnknown(clientRequest);
		}
		catch (FMEServerMessageDecoderException ex)
		{
			// A decoder failure builds its message from resource 402673 and the exception's
			// tokens, unlike the other failures, which use the exception's own localized text.
			String errorMsg = resBundle_.getMessage(402673,
					ex.getTokens());
			msgLogger_.error(errorMsg);
			return new FMEServerResponse("ERROR\0" + errorMsg);
		}
		catch (FMEServerMessageEncoderException
				| FMEServerException ex)
		{
			String errorMsg = ex.getLocalizedMessage();
			msgLogger_.error(errorMsg);
			return new FMEServerResponse("ERROR\0" + errorMsg);
		}
		catch (FMEServerAuthorizationException ex)
		{
			String errorMsg = ex.getLocalizedMessage();
			// Authorization failures are logged as warnings rather than errors, and the reply text
			// is prefixed with "Authorization Error: ".
			msgLogger_.warn(401941, new Object[] { errorMsg });
			return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
		}
	}

	private FMEServerResponse handleRequestNamedConnection(FMEServerClientRequest clientRequest)
	throws FMEServerException,
		   FMEServerMessageDecoderException,
		   FMEServerMessageEncoderException,
		   FMEServerAuthorizationException
	{
		// Whatever the dispatcher returns is appended after the SUCCESS marker and a NUL
		// separator.
		return new FMEServerResponse(
				"SUCCESS\0" + nameConnectionDisp_.executeRequest(clientRequest));
	}

	private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest)
	throws FMEServerMessageDecoderException,
		   FMEServerMessageEncoderException,
		   FMEServerAuthorizationException,
		   FMEServerException
	{
		// The decoder supplies the identity and request credential; the refresh is allowed for a
		// superuser or for a permitted credential.
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		//Check authorization.

		if (!(authorizationProvider_.isSuperUser(decoder.getIdentity()) ||
			  authorizationProvider_.isPermitted(decoder.getRequestCredential())))
		{
			throwAuthorizationException(decoder.getRequestCredential());
		}

		// The boolean result of refreshRuntime is encoded through the same request's encoder
		// before being returned.
		return new FMEServerResponse(
				"SUCCESS\0" + 
				encoder.encodeBoolean(nameConnectionDisp_.refreshRuntime()));
	}
}
