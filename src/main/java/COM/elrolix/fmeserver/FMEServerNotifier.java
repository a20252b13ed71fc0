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

import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * Implements the Notifier component in FME Server.
 * This is a subclass of <code>FMEServerBase</code>.
 */
public final class FMEServerNotifier extends FMEServerBase 
                                     implements IFMEServerMessageConstants, 
                                                IFMEServerInternalMessageConstants, 
                                                IUtilityConstants {

   /******************** Private member variables ***********************/

   private NotificationRequestsDispatcher notificationRequestDisp_ = null;

   private AutomationsLogger automationsLogger_;


   /********************* Constructor, init, etc. ***********************/
   
   /**
    * Default constructor of this class.
    */
   private FMEServerNotifier() {
   }

   /**
    * Subclass-specific configuration parameters loading and initialization.
    * @return true if successful, false otherwise.
    */
   protected boolean initLoadConfigParams() {
      // The key accessor reads its settings from the loaded configuration properties and is handed
      // to the dispatcher's init below.
      IFMEEncryptionKeyAccessorDB keyAccessor = new FMEEncryptionKeyAccessorFileDB(configProperties_, msgLogger_);
      // The automations logger is created before the dispatcher because the dispatcher's init
      // takes it, and additionalShutdown later shuts it down.
      automationsLogger_ = new AutomationsLogger(dbPool_, msgLogger_, resBundle_);

      notificationRequestDisp_  = new NotificationRequestsDispatcher(authorizationProvider_, msgLogger_, resBundle_);
      // If the dispatcher fails to initialise, a fatal message is logged and false is returned, so
      // the health node client thread is never started.
      if (!notificationRequestDisp_.init(dbPool_, configProperties_, resourcePath_, 
            automationsLogger_, keyAccessor)) {
         msgLogger_.fatal(kResNotificationDispatcherInitFailed);
         return false;
      }
      try {
         // The health node client is started only after the dispatcher is ready. Failing to start
         // it is treated as an initialisation failure.
         startHealthNodeClientThread(Configuration.SessionType.Notifier);
      } catch (FMEServerException ex) {
         msgLogger_.error(ex.getLocalizedMessage());
         return false;
      }
      // The success message is logged only after every step above has passed.
      msgLogger_.inform(kResNotificationDispatcherInitOK);
      return true;
   }

   /**
    * This method is called to set any FME Server subclass-specific 
    * ServerLogConfig parameters.  ServerLogConfig provides methods
    * to config the debug logger.
    */
   protected void initLogConfigParamsAdditional() {
      // Currently there are not parameters, so this is a no-op stub.
   }
   
   /**
    * get logger configuration file path. 
    * The values of the configuration file path should be available after configProperties_ is initilized.
    * @params configProperties See above.
    */
   protected String getLogConfigPath(Properties configProperties) {
      // Read the Notifier-specific property first.
      String configPath = configProperties_.getProperty("NOTIFIER_LOG_CONFIG_PATH");
      // The Notifier-specific path takes priority. The shared LOG_CONFIG_PATH is used only when
      // the property is absent; a property set to an empty string still counts as set.
      if (configPath == null) {
         // This property is not set, return the default property.
         return configProperties_.getProperty("LOG_CONFIG_PATH");
      }
      return configPath;
   }
   
   /**
    * get logger file name.
    * The values of the configuration file path should be available after configProperties_ is initilized.
    * @params configProperties See above.
    */
   protected String getLogFileName(Properties configProperties) {
      // There is no fallback here, so this returns null when the property is not set.
      return configProperties_.getProperty("NOTIFIER_LOG_FILE_NAME");
   }
   
   /**
    * Subclass-specific shut down work. This method should do any work that has
    * to happen after the RequestHandler is shut-down, but before resources
    * are freed.  For example, subclass should shut-down any daemon thread it
    * created.
    */
   protected void additionalShutdown() {
      // print shutdown message. 
      if (msgLogger_.isValid())
         msgLogger_.inform(kResServerShutdown);
      
      // stop thread automations logger  
      automationsLogger_.shutdown();
   }

   /**
    * Start function to this class
    * @param args Command-line argument strings
    */
   public static void main(final String args[]) {
       try {
           // The process exits with status 1 before any object is constructed if no config file
           // path is given.
           if (args.length < 1) {
               System.err.println("Not enough command line arguments");
               System.err.println("Usage is: FME Server <configFilePath>");
               System.exit(1);
           }
   
           //Constructing a FME Server object
           FMEServerNotifier fmeServer = null;
           try {
               // If construction fails, the process ends with status 1, so fmeServer is never null
               // past this block.
               fmeServer = new FMEServerNotifier();
           } catch (Exception ex) {
               System.err.println("Exception thrown in FME Server constructor.");
               System.err.println("FME Server shutting down.");
               ex.printStackTrace();
               System.exit(1);
           }
   
           //Initializing the FME Server object with configFile
           if (!fmeServer.init(args)) {
               MessageLogger log = fmeServer.getMessageLogger();
   
               // When the message logger is not usable, the failure is reported on standard error
               // instead.
               if (log.isValid()) {
                   log.error(kResServerInitFailed);
                   log.error(kResServerShutdown);
               } else {
                   System.err.println("FME Server initialization failed.");
                   System.err.println("FME Server shutting down.");
               }
               System.exit(1);
           }
   
           //Start up the FME Server
           MessageLogger log = fmeServer.getMessageLogger();
           // Any exception after startup is logged as fatal, and the finally block always shuts
           // the server down.
           try {
               log.inform(kResServerStartup);
   
               //Create a request handler and assume all the following 
               // communication and interaction with client are handled 
               // by the request handler.
               FMEServerNotifierRequestHandler requestHandler =
                       new FMEServerNotifierRequestHandler(fmeServer);
   
               //Init the request handler and start the run() by a
               // separate thread.
               if (!requestHandler.init(
                       fmeServer.getConfigProperties(), log)) {
                   log.error(kResRequestHandlerInitFailed);
                   // Shutdown is called explicitly because System.exit halts the JVM, so the
                   // finally block below would not run.
                   fmeServer.shutdown();
                   System.exit(1);
               }
               // The request handler runs on its own named thread. The main thread blocks in
               // join(), so the process stays alive until the handler finishes.
               Thread requestHandlerThread = new Thread(requestHandler);
               requestHandlerThread.setName("RequestHandler-Thread");
               requestHandlerThread.start();
   
               log.inform(kResRequestHandlerThreadStarted);
               log.inform(kResServerRunning);
   
               // The STARTED state is reported only after the request handler thread is running.
               reportProcessState(FMEProcessState.STARTED, log);
               
               //Wait for the request handler to finish
               requestHandlerThread.join();
   
           } catch (Exception ex) {
               ex.printStackTrace();
               log.fatal(kResUnhandledException);
               log.logStackTrace(ex);
           } finally {
               fmeServer.shutdown();
           }
       } catch (final Throwable t) {
           t.printStackTrace();
           System.exit(1);
       }
   }
   
   /*
    * Registers the Subscriber with the subscriber manager.
    *
    * @param sscFMEServerRegistration The accepted connection carrying the registration request.
    */
   void handleSubscriberRegistrationRequest(SocketChannel sscFMEServerRegistration) {
      notificationRequestDisp_.getSubscriberManager().registerSubscriber(sscFMEServerRegistration);
   }
   
   /* 
    * Abstract method implemented from base class.
    * Creates an object for the client request and delegates the task 
    * of request handling to functions specific to Disp and Notifier.
    * @see fmeserver.FMEServerBase#handleFMEServerClientRequest(String, int, SocketChannel)
    * @param clientFullRequest Encoded message string containing request from client.
    * @param apiVersion The API version of the client request.
    * @param channel The connection channel also which can be used to get
    *   the client address and to write to or read from the client.
    * @return A FMEServerResponse object representing the reply to client.
    */
   FMEServerResponse handleFMEServerClientRequest(
                                         String clientFullRequest,
                                         int apiVersion, 
                                         SocketChannel channel) {
      try {
         // create fme server client request from encoded message
         FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);

         // Exact request types are checked before the prefix matches. Types matching no branch
         // fall through to handleRequestUnknown.
         if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
            return handleRequestServerSessionInit(clientRequest);
         }
         if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
            return handleRequestSessionSessionGetProperty(clientRequest);
         }
         
         if (clientRequest.matchRequestTypePrefix("SE_")) {
            return handleRequestSystemEvent(clientRequest);
         }
         if (clientRequest.matchRequestTypePrefix("NM_")) {
            return handleRequestNotification(clientRequest);
         }
         if (clientRequest.matchRequestTypePrefix("SYS_RUNTIME_")) {
            return handleRequestSysRuntime(clientRequest);
         }
         if (clientRequest.matchRequestType("SHUTDOWN")) {
            // disable logger events while shutting down
            msgLogger_.setEnableLoggerEvents(false);           
            // Logger events are already disabled at this point, so this shutdown message is logged
            // after they are turned off.
            msgLogger_.inform(kResServerShutdownInitiated);
            return handleRequestShutdown(clientRequest);
         }
         // default
         return handleRequestUnknown(clientRequest);
      } catch (FMEServerMessageDecoderException ed) {
         // encounted an error decoding the client message  
         String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, 
                                                 ed.getTokens());
         msgLogger_.error(errorMsg);
         // Replies are a status word and a payload separated by a NUL character, for example
         // "ERROR\0<message>".
         return new FMEServerResponse("ERROR\0" + errorMsg);
     } catch (FMEServerAuthorizationException ea) {
         String errorMsg = ea.getLocalizedMessage();
         // Authorization failures are logged as warnings, not errors, and the reply carries an
         // "Authorization Error: " prefix.
         msgLogger_.warn(kResMessageDump, errorMsg);
         return new FMEServerResponse("ERROR\0" + 
               "Authorization Error: " + errorMsg);
      } catch (FMEServerException e) {
         String errorMsg = e.getLocalizedMessage();
         // NOT_READY exceptions are not logged, but they are still returned to the client.
         if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_READY)
            msgLogger_.error(errorMsg);
         return FMEServerResponse.createFromException(e);
      }
   }

   
   /**
    * Notification and system-event requests go to the same dispatcher call; the prefixes only
    * separate them for routing.
    */
   private FMEServerResponse handleRequestNotification(
                                       FMEServerClientRequest clientRequest) 
                                       throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException {

      return new FMEServerResponse("SUCCESS\0" +   
             notificationRequestDisp_.executeRequest(clientRequest));
   }
  
   private FMEServerResponse handleRequestSystemEvent(
                                      FMEServerClientRequest clientRequest) 
                                      throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException {

      return new FMEServerResponse("SUCCESS\0" +   
                                   notificationRequestDisp_.executeRequest(clientRequest));
   }

   /**
    * Superusers skip the permission check. Any other identity needs a permitted request credential
    * before a runtime action runs.
    */
   private FMEServerResponse handleRequestSysRuntime(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException {

      FMEServerMessageDecoder decoder= new FMEServerMessageDecoder(clientRequest);
      FMEServerMessageEncoder encoder= new FMEServerMessageEncoder(clientRequest);
      
      //Authorize the request first.
      if (!authorizationProvider_.isSuperUser(decoder.getIdentity()) &&
          !authorizationProvider_.isPermitted(decoder.getRequestCredential()))
          throwAuthorizationException(decoder.getRequestCredential());
      
      // Every branch below either assigns success or returns, so success is always set when the
      // response is built.
      boolean success;

      // An unrecognised SYS_RUNTIME_ subtype reaches handleRequestUnknown only after authorization
      // has passed.
      if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH"))
         success = notificationRequestDisp_.runtimeRefresh();
      else if (clientRequest.matchRequestType("SYS_RUNTIME_PAUSE"))
         success = notificationRequestDisp_.runtimePause();
      else if (clientRequest.matchRequestType("SYS_RUNTIME_RESUME"))
         success = notificationRequestDisp_.runtimeResume();
      else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH_PROXY"))
         success = notificationRequestDisp_.refreshProxy();
      else
         return handleRequestUnknown(clientRequest);

      // The dispatcher's result is sent back as an encoded boolean after "SUCCESS\0".
      return new FMEServerResponse("SUCCESS\0" +
                                   encoder.encodeBoolean(success));
   }

}
