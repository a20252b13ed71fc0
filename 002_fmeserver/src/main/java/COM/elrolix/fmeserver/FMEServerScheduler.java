/*
 * Runs the scheduler process: main builds an FMEServerScheduler, has the base class initialise it
 * from the command-line arguments, then starts one request-handler thread and blocks until that
 * thread ends before shutting down. Loading the configuration creates an
 * FMESchedulerRequestsDispatcher. It gets the authorization provider, resource bundle, database
 * pool, properties and logger from the base, and the same dispatcher later serves every request
 * whose type starts with SCHEDULE_. Client requests arrive through
 * FMEServerSchedulerRequestHandler and are routed by type in handleFMEServerClientRequest.
 * Decoder, encoder, authorization and FMEServerException failures become ERROR responses instead
 * of being thrown back to the socket layer.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMESchedulerRequestsDispatcher;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Properties;

public class FMEServerScheduler extends FMEServerBase implements IFMEServerInternalConstants,
                IFMEServerMessageConstants, IFMEServerInternalMessageConstants, IUtilityConstants,
                IFMEServerConfigurationConstants
{
        /**
         * Created in initLoadConfigParams and null until then, which is why additionalShutdown
         * checks it before stopping it.
         */
        private FMESchedulerRequestsDispatcher schedulerRequestsDisp_=null;

        /**
         * Private, so instances are only created by main.
         */
        private FMEServerScheduler()
        {
        }

        /**
         * Builds and initialises the dispatcher; a false result logs a fatal message and tells the
         * caller that startup cannot go on.
         */
        protected boolean initLoadConfigParams()
        {
                schedulerRequestsDisp_=new FMESchedulerRequestsDispatcher(authorizationProvider_, resBundle_);
                // The field is assigned before init runs, so even a dispatcher whose init failed
                // is still stopped by additionalShutdown.
                if(!schedulerRequestsDisp_.init(dbPool_, configProperties_, msgLogger_))
                {
                        msgLogger_.fatal(406423);
                        return false;
                }
                msgLogger_.inform(405414);
                return true;
        }

        protected void initLogConfigParamsAdditional()
        {
                // no additional config
        }

        /**
         * Prefers the scheduler-specific SCHEDULER_LOG_CONFIG_PATH and falls back to the shared
         * LOG_CONFIG_PATH; returns null when neither key is set.
         */
        protected String getLogConfigPath(Properties configProperties)
        {
                String configPath=configProperties_.getProperty("SCHEDULER_LOG_CONFIG_PATH");
                if(configPath==null)
                {
                        return configProperties_.getProperty("LOG_CONFIG_PATH");
                }
                return configPath;
        }
        /**
         * Has no fallback, unlike the config path: null when SCHEDULER_LOG_FILE_NAME is missing.
         */
        protected String getLogFileName(Properties configProperties)
        {
                return configProperties_.getProperty("SCHEDULER_LOG_FILE_NAME");
        }

        /**
         * Both steps are guarded, so this works even when the logger is not valid or the
         * dispatcher was never created.
         */
        protected void additionalShutdown()
        {
                if(msgLogger_.isValid())
                {
                        msgLogger_.inform(401828);
                }
                if(schedulerRequestsDisp_!=null)
                {
                        schedulerRequestsDisp_.shutdown();
                }
        }

        public static void main(String[] args)
        {
                try
                {
                        // Only one argument is required, the config file path named in the usage
                        // text; init receives the whole array.
                        if(args.length<1)
                        {
                                System.err.println("Not enough command line arguments");
                                System.err.println("Usage is: FME Server <configFilePath>");
                                System.exit(1);
                        }
                        FMEServerScheduler fmeServer=null;
                        // System.exit never returns, so past this block fmeServer is always
                        // non-null.
                        try
                        {
                                fmeServer=new FMEServerScheduler();
                        }
                        catch(Exception ex)
                        {
                                System.err.println("Exception thrown in FME Server constructor.");
                                System.err.println("FME Server shutting down.");
                                ex.printStackTrace();
                                System.exit(1);
                        }
                        // On failure the messages go to the logger if it is valid, otherwise to
                        // stderr, and the process exits with status 1.
                        if(!fmeServer.init(args))
                        {
                                MessageLogger log=fmeServer.getMessageLogger();
                                if(log.isValid())
                                {
                                        log.error(401825);
                                        log.error(401828);
                                }
                                else
                                {
                                        System.err.println("FME Server initialization failed.");
                                        System.err.println("FME Server shutting down.");
                                }
                                System.exit(1);
                        }
                        MessageLogger log=fmeServer.getMessageLogger();
                        try
                        {
                                log.inform(401826);
                                // create required threads
                                FMEServerSchedulerRequestHandler requestHandler=new FMEServerSchedulerRequestHandler(fmeServer);
                                // System.exit skips the finally block below, so shutdown is called
                                // explicitly before exiting here.
                                if(!requestHandler.init(fmeServer.getConfigProperties(), log))
                                {
                                        log.error(401810);
                                        fmeServer.shutdown();
                                        System.exit(1);
                                }
                                Thread requestHandlerThread=new Thread(requestHandler);
                                requestHandlerThread.setName("RequestHandler-Thread");
                                requestHandlerThread.start();
                                log.inform(401906);
                                log.inform(401827);
                                // The process is reported as started only once the handler thread
                                // is running.
                                reportProcessState(FMEProcessState.STARTED,log);
                                // The main thread waits here for the handler thread; once that
                                // thread ends, or the wait throws, the finally block shuts the
                                // server down.
                                requestHandlerThread.join();
                        }
                        catch(Exception ex)
                        {
                                ex.printStackTrace();
                                log.fatal(401850);
                                log.logStackTrace(ex);
                        }
                        finally
                        {
                                fmeServer.shutdown();
                        }
                }
                catch(Throwable t)
                {
                        // Last resort for anything not handled above, including failures thrown
                        // during shutdown; the process exits with status 1.
                        t.printStackTrace();
                        System.exit(1);
                }
        }

        /**
         * Exact request types are checked first, then the SCHEDULE_ prefix; any type starting with
         * SCHEDULE_ goes to the dispatcher, and anything unmatched gets the unknown-request
         * response. Every response is a status word and a payload joined by a NUL character.
         */
        FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
        {
                try
                {
                        FMEServerClientRequest clientRequest=getClientRequest(apiVersion,clientFullRequest,channel);
                        if(clientRequest.matchRequestType("SERVER_SESSION_INIT"))
                        {
                                return handleRequestServerSessionInit(clientRequest);
                        }
                        if(clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
                        {
                                return handleRequestSessionSessionGetProperty(clientRequest);
                        }
                        if(clientRequest.matchRequestTypePrefix("SCHEDULE_"))
                        {
                                return handleRequestSchedule(clientRequest);
                        }
                        if(clientRequest.matchRequestType("SHUTDOWN"))
                        {
                                return handleRequestShutdown(clientRequest);
                        }
                        return handleRequestUnknown(clientRequest);
                }
                catch(FMEServerMessageDecoderException ex)
                {
                        // For decoder errors, the text is a localized message built from the
                        // exception's tokens, not the exception's own message.
                        String errorMsg=resBundle_.getMessage(402673, ex.getTokens());
                        msgLogger_.error(errorMsg);
                        return new FMEServerResponse("ERROR\0" + errorMsg);
                }
                catch(FMEServerMessageEncoderException ex)
                {
                        String errorMsg=ex.getLocalizedMessage();
                        msgLogger_.error(errorMsg);
                        return new FMEServerResponse("ERROR\0" + errorMsg);
                }
                catch(FMEServerAuthorizationException ex)
                {
                        String errorMsg=ex.getLocalizedMessage();
                        // Authorization failures are logged as warnings rather than errors, and
                        // the client sees the text prefixed with "Authorization Error: ".
                        msgLogger_.warn(401941, new Object[]{errorMsg});
                        return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
                }
                catch(FMEServerException ex)
                {
                        String errorMsg=ex.getLocalizedMessage();
                        msgLogger_.error(errorMsg);
                        // For any other FMEServerException, FMEServerResponse builds the response
                        // from the exception itself.
                        return FMEServerResponse.createFromException(ex);
                }
        }

        /**
         * Wraps the dispatcher's result string in a SUCCESS response; dispatcher exceptions
         * propagate to the catch blocks of handleFMEServerClientRequest.
         */
        private FMEServerResponse handleRequestSchedule(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
        {
                return new FMEServerResponse("SUCCESS\0" + schedulerRequestsDisp_.executeRequest(clientRequest));
        }
}
