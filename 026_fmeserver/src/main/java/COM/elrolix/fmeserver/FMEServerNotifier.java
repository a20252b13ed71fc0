/*
 * Runs the notification server process. main builds the server and initializes it from the config
 * path on the command line. It then starts a request handler on its own thread and waits for that
 * thread to end before shutting the server down. Initialization creates the notification
 * dispatcher and then starts a failover monitor thread around it. Client requests arriving through
 * the request handler are routed by request type to session, notification, runtime-control,
 * shutdown or unknown handlers, and checked exceptions are turned into ERROR responses. Subscriber
 * registration accepts are passed to the dispatcher's subscriber manager.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.failover.FMEServerFailover;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

public final class FMEServerNotifier extends FMEServerBase
    implements IFMEServerMessageConstants, IFMEServerInternalMessageConstants, IUtilityConstants
{
    /** The fme failover object ref. */
    private FMEServerFailover fmeFailover_ = null;

    /**
     * Created in initLoadConfigParams. Notification requests, runtime control, subscriber
     * registration and the failover refresh all use this one dispatcher, so it has to exist before
     * the request handler starts.
     */
    private NotificationRequestsDispatcher notificationRequestDisp_ = null;

    /**
     * Constructor.
     */
    private FMEServerNotifier()
    {
    }

    /**
     * The init routine to setup this FME Server.
     * @return true for success
     */
    protected boolean initLoadConfigParams()
    {
        // The dispatcher is initialized before failover starts, because the failover object is
        // built around it. If the dispatcher's init fails, setup stops here and no failover thread
        // is started.
        notificationRequestDisp_ = new NotificationRequestsDispatcher(authorizationProvider_,
                                                                      msgLogger_,
                                                                      resBundle_);
        if (!notificationRequestDisp_.init(db_, configProperties_, resourcePath_) )
        {
            msgLogger_.fatal(407074, new Object[0]);
            return false;
        }

        // Failover problems do not fail initialization; when the failover object's init returns
        // false, initializeFailover just leaves fmeFailover_ null.
        initializeFailover();

        return true;
    }

    /**
     * No logging parameters are added beyond those of the base class.
     */
    protected void initLogConfigParamsAdditional() {
    }

    /**
     * Return the path of the log configuration file.
     */
    protected String getLogConfigPath(Properties configProperties)
    {
        // NOTIFIER_LOG_CONFIG_PATH overrides the shared LOG_CONFIG_PATH, and the result is null if
        // neither property is set.
        String configPath = configProperties_.getProperty(
                                    "NOTIFIER_LOG_CONFIG_PATH");

        return (configPath == null) ?
               configProperties_.getProperty("LOG_CONFIG_PATH") :
               configPath;
    }

    /**
     * Return the name of the log file for Notification.
     */
    protected String getLogFileName(Properties configProperties)
    {
        // There is no fallback here, so this returns null when NOTIFIER_LOG_FILE_NAME is absent.
        return (configProperties_.getProperty(
                                    "NOTIFIER_LOG_FILE_NAME"));
    }

    protected void additionalShutdown()
    {
        // The isValid check lets shutdown run even when the logger is not valid.
        if (msgLogger_.isValid()) {
            msgLogger_.inform(401828, new Object[0]);
        }
    }

    /**
     * The main start routine to setup this FME Server.
     */
    public static void main(String[] args)
    {
        // The outer catch turns any Throwable that escapes the inner steps into a stack trace and
        // exit status 1.
        try
        {
            // Check the command line arguments.
            if (args.length < 1)
            {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            // Init the server itself.
            FMEServerNotifier fmeServer = null;
            try
            {
                fmeServer = new FMEServerNotifier();
            }
            catch (Exception ex)
            {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // Init the supporting facilities.
            if (!fmeServer.init(args))
            {
                MessageLogger log = fmeServer.getMessageLogger();
                if (log.isValid() )
                {
                    log.error(401825, new Object[0]);
                    log.error(401828, new Object[0]);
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
                log.inform(401826, new Object[0]);

                // Start the request handler and wait for it to finish.
                FMEServerNotifierRequestHandler requestHandler
                    = new FMEServerNotifierRequestHandler(fmeServer);
                // The server is shut down explicitly before exiting, because System.exit does not
                // return and so the finally block below never runs.
                if (!requestHandler.init(fmeServer.getConfigProperties(), log))
                {
                    log.error(401810, new Object[0]);

                    fmeServer.shutdown();
                    System.exit(1);
                }

                // The handler runs on a named thread so that main can log startup, report the
                // STARTED state, and then join it.
                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();

                log.inform(401906, new Object[0]);
                log.inform(401827, new Object[0]);

                // Report the started state to FME Server Monitor
                reportProcessState(FMEProcessState.STARTED, log);

                // Blocks main until the request handler thread finishes, after which the finally
                // block shuts the server down.
                requestHandlerThread.join();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                log.fatal(401850, new Object[0]);
                log.logStackTrace(ex);
            }
            finally
            {
                // Reached after a normal join and after a logged exception, so shutdown happens on
                // both paths.
                fmeServer.shutdown();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Called by the request handler when the registration socket has a pending accept; the channel
     * goes straight to the subscriber manager.
     */
    void handleSubscriberRegistrationRequest(ServerSocketChannel sscFMEServerRegistration)
    {
        notificationRequestDisp_.getSubscriberManager().registerSubscriber(sscFMEServerRegistration);
    }

    /**
     * Exact matches cover SERVER_SESSION_INIT, SERVER_SESSION_GET_PROP and SHUTDOWN. Prefix
     * matches cover NM_ and SYS_RUNTIME_, and anything else goes to the unknown handler. For
     * example, SYS_RUNTIME_PAUSE fails the first three tests and is routed to
     * handleRequestSysRuntime. Checked exceptions from any branch are handled in the catch blocks
     * below.
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest,
                                                   int apiVersion,
                                                   SocketChannel channel)
    {
        try
        {
            FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);
            if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
            {
                // The failover reference passed here is null when failover did not initialize.
                return handleRequestServerSessionInit(clientRequest, fmeFailover_);
            }
            else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
            {
                return handleRequestSessionSessionGetProperty(clientRequest);
            }
            else if (clientRequest.matchRequestTypePrefix("NM_"))
            {
                return handleRequestNotification(clientRequest);
            }
            else if (clientRequest.matchRequestTypePrefix("SYS_RUNTIME_"))
            {
                return handleRequestSysRuntime(clientRequest);
            }
            else if (clientRequest.matchRequestType("SHUTDOWN"))
            {
                return handleRequestShutdown(clientRequest);
            }
            else
            {
                return handleRequestUnknown(clientRequest);
            }

        }  // exceptions handled below here to avoid having to do it in every method
        catch (FMEServerMessageDecoderException ex)
        {
            // Decoder failures take their text from the resource bundle, filled with the
            // exception's tokens. Each reply starts with ERROR followed by a NUL character, in
            // parallel with the SUCCESS prefix on the success paths.
            String errorMsg = resBundle_.getMessage(402673, ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        }
        catch (FMEServerMessageEncoderException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        }
        catch (FMEServerAuthorizationException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            // Authorization failures are logged as warnings rather than errors, and the reply puts
            // an "Authorization Error: " prefix before the message.
            msgLogger_.warn(401941, new Object[] { errorMsg });
            return new FMEServerResponse("ERROR\0" +
                                         "Authorization Error: " + errorMsg);
        }
        catch (FMEServerException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            // The logged text and the returned text are obtained differently: the log uses
            // getLocalizedMessage, while the reply uses
            // FMEServerException.getMessageFromException.
            return new FMEServerResponse("ERROR\0" + FMEServerException.getMessageFromException(ex));
        }

    }

    private FMEServerResponse handleRequestNotification(FMEServerClientRequest clientRequest)
    throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
    {
        // The dispatcher's result is appended unchanged after the SUCCESS prefix. Its exceptions
        // propagate to the catch blocks in handleFMEServerClientRequest.
        return new FMEServerResponse("SUCCESS\0" +
                                     notificationRequestDisp_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestSysRuntime(FMEServerClientRequest clientRequest)
    throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException
    {
        boolean success = false;
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Access is allowed for a superuser identity or a permitted request credential; if neither
        // holds, throwAuthorizationException is called with the credential.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())
        &&  !authorizationProvider_.isPermitted(decoder.getRequestCredential()))
            throwAuthorizationException(decoder.getRequestCredential());

        // The caller routes any SYS_RUNTIME_ type here, so an unrecognized suffix falls back to
        // handleRequestUnknown, but only after the authorization check has passed.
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
        else
            return handleRequestUnknown(clientRequest);

        // The outcome is encoded as a boolean, so a false result from the dispatcher still
        // produces a SUCCESS response that carries false.
        return new FMEServerResponse("SUCCESS\0" +
                                    encoder.encodeBoolean(success));
    }

    /**
     * Builds the failover monitor around the dispatcher. If its init accepts the configuration, it
     * runs on a thread named Failover-Thread inside its own FMEFailover thread group. Otherwise
     * the reference is cleared, so session init receives null.
     */
    private synchronized void initializeFailover()
    {
        msgLogger_.inform(408301, new Object[0]);

        fmeFailover_ = new FMENotifierFailover(resBundle_, msgLogger_, resourcePath_, notificationRequestDisp_);
        if (fmeFailover_.init(configProperties_))
        {
            ThreadGroup fmeFailoverThreadGroup = new ThreadGroup("FMEFailover");
            String threadName = "Failover-Thread";
            Thread fmeFailoverThread = new Thread(fmeFailoverThreadGroup, fmeFailover_);
            fmeFailoverThread.setName(threadName);
            fmeFailoverThread.start();
            msgLogger_.inform(408302, new Object[0]);
        }
        else
        {
	        // Failover failed to initialize.
	        fmeFailover_ = null;
        }
    }
}
