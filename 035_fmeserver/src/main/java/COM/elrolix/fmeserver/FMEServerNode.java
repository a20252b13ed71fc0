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

/**
 * Representation of FME Server Node.
 */
public class FMEServerNode extends FMEServerBase
        implements IFMEServerInternalConstants, IFMEServerMessageConstants, IFMEServerInternalMessageConstants,
        IUtilityConstants, IFMEServerNodeConstants
{
    private FMEServerNodeRequestsDispatcher nodeRequestsDispatcher_ = null;

    /**
     * Creates a new FME Server Node.
     */
    private FMEServerNode()
    {
        super(false);
    }


    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.FMEServerBase#initLoadConfigParams()
    */
    protected boolean initLoadConfigParams()
    {
        nodeRequestsDispatcher_ = new FMEServerNodeRequestsDispatcher(resBundle_,  msgLogger_);
        if(!nodeRequestsDispatcher_.init(db_, configFilePath_, configProperties_))
        {
            msgLogger_.fatal(406423);
            return false;
        }

        msgLogger_.inform(405414);

        return true;
    }


    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.FMEServerBase#initLogConfigParamsAdditional()
    */
    protected void initLogConfigParamsAdditional()
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.FMEServerBase#getLogConfigPath(java.util.Properties)
    */
    protected String getLogConfigPath(Properties configProperties)
    {
        return configProperties_.getProperty("LOG_CONFIG_PATH");
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.FMEServerBase#getLogFileName(java.util.Properties)
    */
    protected String getLogFileName(Properties configProperties)
    {
        return configProperties_.getProperty("LOG_FILE_NAME");
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.FMEServerBase#additionalShutdown()
    */
    protected void additionalShutdown()
    {
        if(msgLogger_.isValid()) msgLogger_.inform(401828);
        FMEServerNodeManager.shutdown();
    }


    /**
     * Cleans up the internal (static) state associated with FME Server.
     */
    public static void cleanup()
    {
        FMEServerNodeManager.shutdown();
    }


    /**
     * The main method for starting FME Server.
     *
     * @param args the command line arguments, currently contains the name of the FME Server configuration file
     */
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

            // startup the FME Server
            FMEServerNode fmeServer = null;

            try
            {
                fmeServer = new FMEServerNode();
            }
            catch (Exception ex)
            {
                // log error, if possible, then shutdown
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // initialize the FME Server and exit if the server fails to start
            if (!fmeServer.init(args))
            {
                MessageLogger log = fmeServer.getMessageLogger();

                // if the logger has been initialized properly, it could just be a config issue, so log that as well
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
            MessageLogger log = fmeServer.getMessageLogger();

            // start the FME Server
            try
            {
                log.inform(401826);
                FMEServerNodeRequestHandler requestHandler = new FMEServerNodeRequestHandler(fmeServer);

                if(!requestHandler.init(fmeServer.getConfigProperties(), log))
                {
                    log.error(401810);
                    fmeServer.shutdown();
                    System.exit(1);
                }

                // start the request handler thread
                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();
                log.inform(401906);
                log.inform(401827);


                // at this point everything is initialized, so report that the node has started
                reportProcessState(FMEProcessState.STARTED, log);

                requestHandlerThread.join();
            }
            catch (Exception ex)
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
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Method to process the incoming client request and return the server response
     *
     * @param  clientFullRequest the entire raw request from the client
     * @param  apiVersion        the API version used by the client to communicate
     * @param  channel           the socket channel the request came on
     *
     * @return a {@link COM.elrolix.fmeserver.FMEServerResponse FMEServerResponse} object to send
     * back to the client in response to the request
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
    {
        try
        {
            FMEServerClientRequest clientRequest = this.getClientRequest(apiVersion, clientFullRequest, channel);

            if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
            {
                return handleRequestServerSessionInit(clientRequest, null);
            }

            else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
            {
                return handleRequestSessionSessionGetProperty(clientRequest);
            }
            else if (clientRequest.matchRequestTypePrefix("NODE_"))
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

            return handleRequestUnknown(clientRequest);
        }
        catch (FMEServerMessageDecoderException ex)
        {
            String errorMsg = resBundle_.getMessage(402673, ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        }
        catch (FMEServerMessageEncoderException | FMEServerException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        }
        catch (FMEServerAuthorizationException ex)
        {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.warn(401941, errorMsg);
            return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
        }
    }

    private FMEServerResponse handleRequestNode(FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException
    {
        return new FMEServerResponse("SUCCESS\0" + nodeRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
    {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Only superusers or permitted callers can refresh the node.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())
                && !authorizationProvider_.isPermitted(decoder.getRequestCredential()))
        {
            throwAuthorizationException(decoder.getRequestCredential());
        }

        return new FMEServerResponse("SUCCESS\0" + encoder.encodeBoolean(nodeRequestsDispatcher_.refreshNode()));
    }
}
