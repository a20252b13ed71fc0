/*
 * Runs the shared-resource server process: main builds the server, configures it through
 * init(args), then starts a request-handler thread and waits on it, shutting the server down once
 * the thread ends or anything fails. initLoadConfigParams creates and initializes the dispatcher
 * that later answers every SR_ request, then starts the health-node client thread. Client requests
 * arrive at handleFMEServerClientRequest, which decodes them and routes them by exact type or by
 * prefix to a handler, turning handler exceptions into ERROR replies. Every reply is a status
 * word, a NUL character, then the payload.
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
import java.util.Locale;
import java.util.Properties;

public class FMEServerSharedResource
      extends FMEServerBase
      implements IFMEServerInternalConstants,
      IFMEServerMessageConstants,
      IFMEServerInternalMessageConstants,
      IUtilityConstants
{
   /**
    * Set by initLoadConfigParams and used by handleRequestSharedResource, which needs it to be
    * non-null.
    */
   private FMESharedResourceRequestsDispatcher mpRequestsDisp_ = null;

   //--------------------------------------------------------------------
   private FMEServerSharedResource()
   {
   }

   //--------------------------------------------------------------------
   boolean setupLdapLogfile(
         final Locale locale,
         final String resourcesPath)
   {
      // Returns false in every case; neither argument is read.
      return false;
   }

   //--------------------------------------------------------------------
   protected boolean initLoadConfigParams()
   {
      // The dispatcher is built and initialized first, so a failed init stops configuration before
      // the health-node thread is started.
      mpRequestsDisp_ = new FMESharedResourceRequestsDispatcher(
            msgLogger_,
            authorizationProvider_, resBundle_);

      if( !mpRequestsDisp_.init(
            dbPool_, configProperties_, resourcePath_, keyAccessor_) )
      {
         msgLogger_.fatal(kResMgrInitFailed);
         return false;
      }

      try
      {
         // Runs only after the dispatcher initialized; a failure here is logged and reported as
         // false.
         startHealthNodeClientThread(Configuration.SessionType.Resources);
      }
      catch( FMEServerException e )
      {
         msgLogger_.error(e.getLocalizedMessage());
         return false;
      }

      msgLogger_.inform(kResMgrInitOK);

      return true;
   }

   protected void initLogConfigParamsAdditional()
   {
   }

   protected String getLogConfigPath(final Properties configProperties)
   {
      // Prefers the shared-resource key and falls back to LOG_CONFIG_PATH only when that key is
      // absent; an empty value is returned as it is.
      String configPath = configProperties_.getProperty("SHAREDRESOURCE_LOG_CONFIG_PATH");
      if (configPath == null)
         return configProperties_.getProperty("LOG_CONFIG_PATH");
      return configPath;
   }

   protected String getLogFileName(final Properties configProperties)
   {
      // Has no fallback, so a missing key yields null.
      return configProperties_.getProperty("SHAREDRESOURCE_LOG_FILE_NAME");
   }

   //--------------------------------------------------------------------
   protected void additionalShutdown()
   {
      // Logs only when the logger reports itself valid.
      if( msgLogger_.isValid() )
      {
         msgLogger_.inform(kResServerShutdown);
      }
   }

   //--------------------------------------------------
   public static void main(String[] args)
   {
      try
      {
         // At least one argument, the configuration file path, is required; the whole array is
         // handed to init.
         if( args.length < 1 )
         {
            System.err.println("Not enough command line arguments");
            System.err.println("Usage is: FME Server <configFilePath>");
            System.exit(1);
         }
         //-----------------------------------------------------------------------
         // Create FME Server
         //-----------------------------------------------------------------------
         FMEServerSharedResource fmeServer = null;
         try
         {
            fmeServer = new FMEServerSharedResource();
         }
         catch( Exception ex )
         {
            System.err.println("Exception thrown in FME Server constructor.");
            System.err.println("FME Server shutting down.");
            ex.printStackTrace();
            System.exit(1);
         }
         //-----------------------------------------------------------------------
         // Configure FME Server
         //-----------------------------------------------------------------------
         if( !fmeServer.init(args) )
         {
            MessageLogger log = fmeServer.getMessageLogger(); // may be invalid
            // Validity is checked first so a failure that leaves no usable logger is still
            // reported on stderr.
            if( fmeServer.getMessageLogger().isValid() )
            {
               log.error(kResServerInitFailed);
               log.error(kResServerShutdown);
            }
           else
            {
               System.err.println("FME Server initialization failed.");
               System.err.println("FME Server shutting down.");
            }
            System.exit(1);
         }
         //-----------------------------------------------------------------------
         // Start FME Server
         //-----------------------------------------------------------------------
         MessageLogger log = fmeServer.getMessageLogger();
         try
         {
            log.inform(kResServerStartup);

            //------------------------------------------------------
            // Start request handler.
            //------------------------------------------------------
            FMESharedResourceRequestHandler requestHandler =
                  new FMESharedResourceRequestHandler(fmeServer);
            // Shuts down explicitly before exiting, because System.exit inside the try keeps the
            // finally block from running.
            if( !requestHandler.init(fmeServer.getConfigProperties(), log) )
            {
               log.error(kResRequestHandlerInitFailed);
               fmeServer.shutdown();
               System.exit(1);
            }

            Thread requestHandlerThread = new Thread(requestHandler);
            requestHandlerThread.setName("requesthandler");

            requestHandlerThread.start();

            //------------------------------------------------------
            // Print out server started messages.
            //------------------------------------------------------
            log.inform(kResRequestHandlerThreadStarted);
            log.inform(kResServerRunning);

            // Reported only after the handler thread has been started.
            reportProcessState(FMEProcessState.STARTED, log);

            // Blocks main until the handler's run method returns; the finally block then shuts the
            // server down, on normal return or after an exception.
            requestHandlerThread.join();
         }
         catch( Exception ex )
         {
            ex.printStackTrace();
            log.fatal(kResUnhandledException);
            log.logStackTrace(ex);
         }
         finally
         {
            fmeServer.shutdown();
         }
      }
      catch( Throwable t )
      {
         // Catches anything that escapes, including errors thrown by shutdown itself, and exits
         // with status 1.
         t.printStackTrace();
         System.exit(1);
      }
   }

   //--------------------------------------------------
   FMEServerResponse handleFMEServerClientRequest(
         String clientFullRequest,
         int apiVersion,
         SocketChannel channel)
   {
      try
      {
         FMEServerClientRequest clientRequest = getClientRequest(
               apiVersion, clientFullRequest, channel);

         // Session init, property lookup and shutdown must match the type exactly, while
         // shared-resource and runtime requests match by prefix, so any type beginning with SR_
         // goes to the dispatcher.
         if( clientRequest.matchRequestType("SERVER_SESSION_INIT") )
         {
            return handleRequestServerSessionInit(clientRequest);
         }
         else if( clientRequest.matchRequestType("SERVER_SESSION_GET_PROP") )
         {
            return handleRequestSessionSessionGetProperty(clientRequest);
         }
         else if( clientRequest.matchRequestTypePrefix("SR_") )
         {
            return handleRequestSharedResource(clientRequest);
         }
         else if( clientRequest.matchRequestTypePrefix("SYS_RUNTIME_") )
         {
            return handleRequestSysRuntime(clientRequest);
         }
         else if( clientRequest.matchRequestType("SHUTDOWN") )
         {
            return handleRequestShutdown(clientRequest);
         }
         else
         {
            // Reached by every type that matches none of the checks above.
            return handleRequestUnknown(clientRequest);
         }
      }
      //---------------------------------------------------
      catch( FMEServerMessageDecoderException ex )
      {
         // The reply text is built from the resource bundle using the tokens carried by the
         // decoder exception.
         String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
         msgLogger_.error(errorMsg);
         return new FMEServerResponse("ERROR" + '\0' + errorMsg);
      }
      //---------------------------------------------------
      catch( FMEServerMessageEncoderException ex )
      {
         String errorMsg = ex.getLocalizedMessage();
         msgLogger_.error(errorMsg);
         return new FMEServerResponse("ERROR" + '\0' + errorMsg);
      }
      //---------------------------------------------------
      catch( FMEServerAuthorizationException ex )
      {
         String errorMsg = ex.getLocalizedMessage();
         // Logged as a warning rather than an error, and the reply text is prefixed with
         // "Authorization Error: ".
         msgLogger_.warn(kResMessageDump, new Object[] {errorMsg});
         return new FMEServerResponse(
               "ERROR" + '\0' + "Authorization Error: " + errorMsg);
      }
      //---------------------------------------------------
      catch( FMEServerException ex )
      {
         String errorMsg = ex.getLocalizedMessage();
         msgLogger_.error(errorMsg);
         // The reply is built from the exception itself instead of the "ERROR" plus NUL form used
         // above.
         return FMEServerResponse.createFromException(ex);
      }
   }

   //----------------------------------------------------
   private FMEServerResponse handleRequestSharedResource(FMEServerClientRequest clientRequest)
         throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException,
         FMEServerAuthorizationException
   {
      // Prefixes the dispatcher's result with SUCCESS; any exception it throws propagates to the
      // catches in handleFMEServerClientRequest.
      return new FMEServerResponse("SUCCESS" + '\0' + mpRequestsDisp_.executeRequest(clientRequest));
   }


   private FMEServerResponse handleRequestSysRuntime(FMEServerClientRequest clientRequest)
         throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
   {
      final FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
      final FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

      // A superuser skips the permission check; anyone else needs the request credential to be
      // permitted, or throwAuthorizationException is called with that credential.
      if( !authorizationProvider_.isSuperUser(decoder.getIdentity()) &&
          !(authorizationProvider_.isPermitted(decoder.getRequestCredential())) )
      {
         throwAuthorizationException(decoder.getRequestCredential());
      }

      // The payload is the encoded value true.
      return new FMEServerResponse("SUCCESS" + '\0' + encoder.encodeBoolean(true));
   }

}
