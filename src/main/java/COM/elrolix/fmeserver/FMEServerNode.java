/*
 * Runs a node server process. main checks for a config path argument, builds and initializes the
 * server, then starts a request-handler thread and waits on it, shutting the server down in a
 * finally block. Each startup failure exits with status 1 and is reported through the message
 * logger when it is valid. Client requests reach handleFMEServerClientRequest, which routes them
 * by type and turns three kinds of exception into replies made of ERROR, a NUL character and the
 * message. Node and runtime-configuration requests go to a dispatcher that initLoadConfigParams
 * creates.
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

public class FMEServerNode extends FMEServerBase implements IFMEServerInternalConstants, IFMEServerMessageConstants,
    IFMEServerInternalMessageConstants, IUtilityConstants, IFMEServerNodeConstants
{

    /**
     * Stays null until initLoadConfigParams runs; handleRequestNode and handleRequestSysRefresh
     * dereference it without a check.
     */
    private FMEServerNodeRequestsDispatcher nodeRequestsDispatcher_ = null;

    private FMEServerNode()
    {
        super(false,false);
    }

    @Override
    protected boolean initLoadConfigParams()
    {
        // Builds the dispatcher from the inherited authorization provider, resource bundle and
        // logger, then initializes it with the database pool and configuration; on failure a fatal
        // message is logged and false is returned.
        nodeRequestsDispatcher_ = new FMEServerNodeRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
        if (!nodeRequestsDispatcher_.init(dbPool_, configFilePath_, configProperties_))
        {
            msgLogger_.fatal(kResScheduleDispatcherInitFailed);
            return false;
        }

        msgLogger_.inform(kResSchedMgrInitOK);
        return true;
    }

    @Override
    protected void initLogConfigParamsAdditional()
    {
    }

    @Override
    protected String getLogConfigPath(Properties configProperties)
    {
        // Looks up LOG_CONFIG_PATH in configProperties_; Properties.getProperty yields null when
        // the key is absent.
        return configProperties_.getProperty("LOG_CONFIG_PATH");
    }

    @Override
    protected String getLogFileName(Properties configProperties)
    {
        return configProperties_.getProperty("LOG_FILE_NAME");
    }

    @Override
    protected void additionalShutdown()
    {
        // The shutdown message is logged only when the logger is valid; the node manager shutdown
        // below runs either way.
        if (msgLogger_.isValid())
        {
            msgLogger_.inform(kResServerShutdown);
        }

        // Cleanup any resources used by the node
        FMEServerNodeManager.shutdown();
    }

    /**
     * Performs any clean up that might be required before shutting down the Node.
     */
    public static void cleanup()
    {
        // Static, so it can be called without a node instance; it does the same node manager
        // shutdown as additionalShutdown.
        FMEServerNodeManager.shutdown();
    }

    public static void main(String[] args)
    {
        try
        {
            if (args.length < 1)
            {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            FMEServerNode fmeServer = null;
            try {
                // A constructor failure is reported on standard error and exits with status 1, so
                // init below is reached only with a constructed server.
                fmeServer = new FMEServerNode();
            } catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // When init fails the logger may not be usable, so the failure goes to it only if
            // valid and otherwise to standard error.
            if (!fmeServer.init(args))
            {
                MessageLogger log = fmeServer.getMessageLogger();
                if (log.isValid())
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

            MessageLogger log = fmeServer.getMessageLogger();

            try
            {
                log.inform(kResServerStartup);

                FMEServerNodeRequestHandler requestHandler = new FMEServerNodeRequestHandler(fmeServer);
                if (!requestHandler.init(fmeServer.getConfigProperties(), log))
                {
                    log.error(kResRequestHandlerInitFailed);
                    // shutdown is called explicitly because System.exit does not return, so the
                    // finally block below is never reached on this path.
                    fmeServer.shutdown();
                    System.exit(1);
                }

                // The handler runs on its own named thread while main blocks in join until its run
                // method returns.
                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();

                log.inform(kResRequestHandlerThreadStarted);
                log.inform(kResServerRunning);
                FMEServerNode.reportProcessState(FMEProcessState.STARTED, log);
                requestHandlerThread.join();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                log.fatal(kResUnhandledException);
                log.logStackTrace(ex);
            }
            finally
            {
                // Runs after join returns or after an escaped exception has been logged.
                fmeServer.shutdown();
            }
        }
        catch (Throwable t)
        {
            // Catches anything thrown outside the inner block, including errors, and exits with
            // status 1.
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Checks run in order and the first match wins: exact SERVER_SESSION_INIT and
     * SERVER_SESSION_GET_PROP, then any type starting with NODE_ or exactly SYS_RUNTIME_CONFIGURE,
     * then SYS_RUNTIME_REFRESH and SHUTDOWN, else the unknown handler. For example,
     * NODE_GETNODEINFO goes to handleRequestNode.
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
    {
        try
        {
            FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);
            if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
            {
                return handleRequestServerSessionInit(clientRequest);
            }
            else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
            {
                return handleRequestSessionSessionGetProperty(clientRequest);
            }
            else if (clientRequest.matchRequestTypePrefix("NODE_") || clientRequest.matchRequestType("SYS_RUNTIME_CONFIGURE"))
            {
                return handleRequestNode(clientRequest);
            }
            else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH"))
            {
                return handleRequestSysRefresh(clientRequest);
            }
            else if (clientRequest.matchRequestType("SHUTDOWN"))
            {
                return handleRequestShutdown(clientRequest);
            }
            else
            {
                return handleRequestUnknown(clientRequest);
            }
        }
        catch (FMEServerMessageDecoderException ex)
        {
            // Decoder failures are reported with the invalid-type message, filled in from the
            // exception's tokens.
            String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        }
        catch (FMEServerException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        }
        catch (FMEServerAuthorizationException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            // Authorization failures are logged as warnings rather than errors, and the reply puts
            // Authorization Error before the message.
            msgLogger_.warn(kResMessageDump,errorMsg);
            return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
        }
    }

    private FMEServerResponse handleRequestNode(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException,
        FMEServerMessageEncoderException
    {
        // The dispatcher's encoded result follows SUCCESS and a NUL; exceptions it throws
        // propagate to the catch blocks in handleFMEServerClientRequest.
        return new FMEServerResponse("SUCCESS\0" + nodeRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest)
        throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
    {

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Allowed when the identity is a super user or the request credential is permitted;
        // otherwise throwAuthorizationException is called with the credential.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity()) && !authorizationProvider_.isPermitted(decoder.getRequestCredential()))
        {
            throwAuthorizationException(decoder.getRequestCredential());
        }
        return new FMEServerResponse("SUCCESS\0" + encoder.encodeBoolean(nodeRequestsDispatcher_.refreshNode()));
    }

}
