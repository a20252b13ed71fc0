/*
 * Runs the configuration-tier server process. main creates the single instance, calls its init,
 * then starts a request handler on its own thread and waits for that thread to end.
 * initLoadConfigParams builds the shared encryption key accessor, then the migration,
 * configuration, encryption and password-rule components in dependency order, and stores the four
 * sub-dispatchers in fields. handleFMEServerClientRequest routes each incoming request by exact
 * type or type prefix to a handler or sub-dispatcher. It wraps the result as a "SUCCESS\0"
 * response, or turns any thrown exception into an "ERROR\0" response, so the dispatcher fields
 * must be set before requests arrive.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.configuration.ConfigurationRequestsDispatcher;
import COM.elrolix.fmeserver.configuration.migration.MigrationJobHandler;
import COM.elrolix.fmeserver.configuration.migration.MigrationJobQueue;
import COM.elrolix.fmeserver.configuration.migration.MigrationManager;
import COM.elrolix.fmeserver.configuration.migration.MigrationRequestsDispatcher;
import COM.elrolix.fmeserver.encryption.EncryptionManager;
import COM.elrolix.fmeserver.encryption.EncryptionRequestsDispatcher;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.passwordRule.PasswordRuleRequestsDispatcher;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing a server.
 */
public final class FMEServerConfiguration extends FMEServerBase implements IFMEServerInternalMessageConstants
{
    /**
     * Encryption key accessor shared by the migration job handler, the configuration dispatcher
     * and the encryption manager; it stays null until initLoadConfigParams creates it.
     */
    private IFMEEncryptionKeyAccessor keyAccessor_ = null;

		// the migration sub-dispatcher object
    private MigrationRequestsDispatcher          migRequestsDispatcher_;
		// the config sub-dispatcher object
		private ConfigurationRequestsDispatcher     confRequestsDispatcher_;
		
		/**
		 * Wraps the EncryptionManager built during initLoadConfigParams; unlike the configuration
		 * and password-rule dispatchers, it gets no init call of its own.
		 */
		private EncryptionRequestsDispatcher			encryptionRequestsDispatcher_;
		
		// the password rule sub-dispatcher object
    private PasswordRuleRequestsDispatcher passwordRuleRequestsDispatcher_;

    
		/**
		 * Private, so the only instance is the one main creates.
		 */
		private FMEServerConfiguration()
    {
    }
   
    
    
	/**
	 * Each step logs a fatal message and returns false at the first failure, leaving later
	 * components uncreated. The order matters because later objects take earlier ones as
	 * arguments: the key accessor goes into the job handler, and both the handler and the
	 * migration manager go into the encryption manager.
	 */
	protected boolean initLoadConfigParams()
	{
	    // get the FME build number from the build version
        // and pass it to the below init calls
        Pattern p = Pattern.compile(".*Build ([0-9]+).*");
        Matcher m = p.matcher(buildVersion_);
        // With no build number in buildVersion_, nothing is created; an error is logged and
        // startup fails.
        if (m.find()) {
            String buildNumber = m.group(1);
    
            //create the Encryption Key Accessor
            try {
                // The key is loaded from the configuration properties; if this fails, startup
                // stops because every later component depends on the accessor.
                keyAccessor_ = new FMEEncryptionKeyAccessorFile( configProperties_ );
            } catch (FMEEncryptionException e) {
                msgLogger_.fatal(401924, new Object[0]);
                return false;
            }

            //load/init the migration job handler
            MigrationJobHandler migHdlr = new MigrationJobHandler(msgLogger_, resBundle_, keyAccessor_);
            // The handler must initialize successfully here because the job queue and the
            // encryption manager below receive it.
            if (migHdlr.init( configProperties_, resourcePath_, buildNumber ) == false) {
                msgLogger_.fatal(408447, new Object[0]);
                return false;
            }
            msgLogger_.inform(408448, new Object[0]);

            //try to initialize the migration manager
            MigrationManager configManager = new MigrationManager( db_, msgLogger_, resBundle_ );
            if (!configManager.init(configProperties_, resourcePath_, buildNumber)) {
                msgLogger_.fatal(408403, new Object[0]);
                return false;
            }
            msgLogger_.inform(408449, new Object[0]);

            //try to initialize the config dispatcher
            confRequestsDispatcher_ = new ConfigurationRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
            if (!confRequestsDispatcher_.init(db_, configProperties_, resourcePath_, keyAccessor_)) {
                msgLogger_.fatal(408413, new Object[0]);
                return false;
            }
            msgLogger_.inform(408450, new Object[0]);

            //try to initialize the encryption manager
            EncryptionManager encManager = new EncryptionManager(db_, authorizationProvider_, msgLogger_, resBundle_, keyAccessor_, configManager, migHdlr);
            if (!encManager.init(configProperties_, resourcePath_)) {
                msgLogger_.fatal(409437, new Object[0]);
                return false;
            }
            msgLogger_.inform(409448, new Object[0]);
            
           
            //now create the job queue (it is passed to the migration dispatcher)
            MigrationJobQueue migSubSysJobQueue = new MigrationJobQueue(migHdlr, msgLogger_, resBundle_);
            // This dispatcher and the migration dispatcher below are only constructed, so they
            // cannot fail startup here.
            encryptionRequestsDispatcher_ = new EncryptionRequestsDispatcher(authorizationProvider_, resBundle_, encManager);
            //create the migration dispatcher
            migRequestsDispatcher_ = new MigrationRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_, configManager, migSubSysJobQueue, encManager);
           
           
           
            //try to initialize the password rule dispatcher
            passwordRuleRequestsDispatcher_ = new PasswordRuleRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
            // The password-rule dispatcher reads its settings from the database and properties; a
            // failure here aborts startup after every other component has already been built.
            if (!passwordRuleRequestsDispatcher_.init(db_, configProperties_)) {
                msgLogger_.fatal(410303, new Object[0]);
                return false;
            }
            msgLogger_.inform(410304, new Object[0]);
        }
        else {
            msgLogger_.error(408401, new Object[0]);
            return false;
        }
        
        // Reached only when all initialization steps succeeded.
        return true;
  }
    
    protected void initLogConfigParamsAdditional()
    {
        // No additional code to be executed.
    }
    
    /**
     * Delegates to the static logConfigPath, passing the configProperties_ field.
     */
    protected String getLogConfigPath(Properties configProperties) {
        return logConfigPath(configProperties_);
    }

    /**
     * Static so the path can be resolved from a Properties object without an instance. If
     * CONFIGURATION_LOG_CONFIG_PATH is unset, the general LOG_CONFIG_PATH is returned, which can
     * itself be null when that key is also absent.
     */
    public static String logConfigPath(Properties configProperties) {
        // use the configuration specific log configuration path if set,
        // otherwise fall back to the general one
        String configPath = configProperties.getProperty("CONFIGURATION_LOG_CONFIG_PATH");
        if (configPath == null) {
            return configProperties.getProperty("LOG_CONFIG_PATH");
        }
        else {
            return configPath;
        }
    }

    protected String getLogFileName(Properties configProperties) {
        // Returns null when the key is absent; there is no fallback here, unlike the log
        // configuration path.
        return configProperties.getProperty("CONFIGURATION_LOG_FILE_NAME");
    }

    protected void additionalShutdown() {
        // Logging is attempted only when the logger is valid; the migration dispatcher is shut
        // down either way.
        if (msgLogger_.isValid()) {
            msgLogger_.inform(401828, new Object[0]);
        }
        //shutdown the migration dispatcher
        migRequestsDispatcher_.onShutdown();
    }

/////////////////////////////////////////////////////////////////////////
///////                          Request Processing                  ////
/////////////////////////////////////////////////////////////////////////
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
	{
		FMEServerClientRequest clientRequest;
		try {
            // Decoding the raw request can throw FMEServerMessageDecoderException, which is
            // answered below. Exact type matches are tested first, then prefixes; the first match
            // wins, and anything unmatched goes to handleRequestUnknown.
            clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);
			// check to see if the request is one we handle on the configuration tier

            if ( clientRequest.matchRequestType("SERVER_SESSION_INIT") ) {
                return handleRequestServerSessionInit( clientRequest );
			}
			else if ( clientRequest.matchRequestType("SERVER_SESSION_GET_PROP") ) {	
                return handleRequestSessionSessionGetProperty( clientRequest );
			}
			else if ( clientRequest.matchRequestTypePrefix("CONFIG_MIG_") == true ) {
				return handleRequestConfigMig( clientRequest );
			}
			else if ( clientRequest.matchRequestTypePrefix("CONFIG_MNG_") == true ) {
				return handleRequestConfig( clientRequest );
			}
			else if ( clientRequest.matchRequestTypePrefix("ENCRYPT_") == true ) {
				return handleRequestEncryption( clientRequest );
			}
			else if ( clientRequest.matchRequestTypePrefix("PASSWORD_") == true ) {
				return handleRequestPasswordRule( clientRequest );
			}
			else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH") == true) {
                return handleRequestSysRefresh(clientRequest);
            }
			else if (clientRequest.matchRequestType("SHUTDOWN") == true) {
                return handleRequestShutdown(clientRequest);
            }
            else {
				return handleRequestUnknown( clientRequest );
			}			

		} catch (FMEServerMessageDecoderException ex) {
			// Every error reply has the form "ERROR\0" + message, with the NUL byte separating the
			// status from the text. Decoder errors get a localized message built from the
			// exception's tokens.
			String errorMsg = resBundle_.getMessage(402673, ex.getTokens() );
			msgLogger_.error( errorMsg );
			return new FMEServerResponse( "ERROR\0" + errorMsg);
        } catch (FMEServerMessageEncoderException ex) {
			String errorMsg = ex.getLocalizedMessage();
			msgLogger_.error( errorMsg );
			return new FMEServerResponse( "ERROR\0" + errorMsg);
		}catch (FMEServerAuthorizationException ex) {
			String errorMsg = ex.getLocalizedMessage();
			// Authorization failures are logged as warnings rather than errors, and the client
			// text is prefixed with "Authorization Error: ".
			msgLogger_.warn( 401941, new Object[]{errorMsg} );
			errorMsg = "Authorization Error: " + errorMsg;
			return new FMEServerResponse( "ERROR\0" + errorMsg);
        } catch (FMEServerException ex) {
			msgLogger_.error( ex.getLocalizedMessage() );
			// The log gets the localized message, while the client gets the text from
			// FMEServerException.getMessageFromException.
			return new FMEServerResponse( "ERROR\0" + FMEServerException.getMessageFromException(ex));
		}
	}

	//
	//FME Server Config mig. sub-system message request dispatcher
	//
	private FMEServerResponse handleRequestConfigMig(FMEServerClientRequest clientRequest) throws  
			FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
	{
		// The dispatcher's string result is appended after "SUCCESS\0". Exceptions propagate to
		// handleFMEServerClientRequest, which turns them into "ERROR\0" responses.
		return new FMEServerResponse("SUCCESS\0" + migRequestsDispatcher_.executeRequest( clientRequest ));
	}

	//
	//FME Server Config. sub-system message request dispatcher
	//
	private FMEServerResponse handleRequestConfig(FMEServerClientRequest clientRequest) throws  
			FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
	{
		return new FMEServerResponse("SUCCESS\0" + confRequestsDispatcher_.executeRequest( clientRequest ));
	}

	//
	//FME Server Encryption sub-system message request dispatcher
	//
	private FMEServerResponse handleRequestEncryption(FMEServerClientRequest clientRequest) throws  
			FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
	{
		return new FMEServerResponse("SUCCESS\0" + encryptionRequestsDispatcher_.executeRequest( clientRequest ));
	}


	//
	//FME Server Password Rule sub-system message request dispatcher
	//
	private FMEServerResponse handleRequestPasswordRule(FMEServerClientRequest clientRequest) throws  
			FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
	{
		return new FMEServerResponse("SUCCESS\0" + passwordRuleRequestsDispatcher_.executeRequest( clientRequest ));
	}


    private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest) throws
            FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException {

        // The decoder supplies the caller's identity and credential; the encoder formats the
        // boolean reply.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // The request is allowed if the identity is a super user or the credential is permitted;
        // otherwise throwAuthorizationException is called with the credential.
        if ( !authorizationProvider_.isSuperUser( decoder.getIdentity() ) &&
             !authorizationProvider_.isPermitted( decoder.getRequestCredential() ) ){
            throwAuthorizationException( decoder.getRequestCredential() );
        }

        // On the allowed path, the reply is "SUCCESS\0" followed by an encoded true.
        return new FMEServerResponse("SUCCESS\0" + encoder.encodeBoolean(true));
    }


    /************************************************************************************************
     Main start up code
     ************************************************************************************************/
    public static void main(String[] args) {
        // The outer catch of Throwable prints the trace and exits with status 1 for anything that
        // escapes the inner handling.
        try {
            // The first argument must be the configuration file path; with none, the process exits
            // with status 1 before any server object exists.
            if (args.length < 1) {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            FMEServerConfiguration fmeServer = null;
            try {
                fmeServer = new FMEServerConfiguration();
            } catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // If init fails, the messages go to the logger when it is valid, otherwise to stderr,
            // and the process exits with status 1.
            if (fmeServer.init(args) == false) {
                MessageLogger log = fmeServer.getMessageLogger();
                if (log.isValid()) {
                    log.error(401825, new Object[0]);
                    log.error(401828, new Object[0]);
                } else {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }

                System.exit(1);
            }

            Thread requestHandlerThread;
            MessageLogger log = fmeServer.getMessageLogger();
            try {


            	// Startup continues only after init succeeded, so the logger obtained above is the
            	// initialized one.
            	log.inform(401826, new Object[0]);
                RequestHandlerBase requestHandler = new FMEServerConfigurationRequestHandler(fmeServer);
                // If the request handler cannot initialize, the server is shut down explicitly
                // before exiting, because System.exit skips the finally block below.
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
                    log.error(401810, new Object[0]);
                    // request handler has failed so fme server cannot continue - shut down.
                    fmeServer.shutdown();
                    System.exit(1);
                }

                // The handler runs on a named thread so that main can block on it with join.
                requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();
                log.inform(401906, new Object[0]);
                log.inform(401827, new Object[0]);
                // STARTED is reported only after the request handler thread has been started.
                FMEServerBase.reportProcessState(FMEProcessState.STARTED, log);
                // Main waits here until the request handler is terminated.
                requestHandlerThread.join();
                // Reached when the handler thread ends; the finally block then shuts the server
                // down, as it also does after an exception in this block.
                log.warn(401946, new Object[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                log.fatal(401850, new Object[0]);
                log.logStackTrace(ex);

            } finally {
                fmeServer.shutdown();
        	}

        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
