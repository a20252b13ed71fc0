/*
 * Accepts engine registration connections on a separate non-blocking server socket, next to the
 * client request port whose key it supplies to RequestHandlerBase, and forwards both kinds of
 * request to FMEServer. openAdditionalServerSocketChannels binds the port that
 * loadAdditionalPortConfigParams read and registers it on the shared selector for accepts.
 * handleRegistrationRequest adds accepted connections to registrationClientKeySet_. For readable
 * keys in that set, it runs the handling on a single-thread executor or inline, depending on a
 * config flag. Each registration channel carries one request: afterwards the channel is closed and
 * its key is removed and cancelled.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.DaemonThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @class RequestHandler
 *
 * Handles client requests and FME Engine registration connections at the
 * socket level and passes their processing on to the FMEServer.
 *
 */


public final class RequestHandler extends RequestHandlerBase 
{
    /**
     * Filled by loadAdditionalPortConfigParams and used by openAdditionalServerSocketChannels, so
     * the port must be loaded before the channel is opened.
     */
    private int               fmeEngineRegistrationPort_;
    private ServerSocketChannel sscFMEEngineRegistration_;
    private SelectionKey      sscFMEEngineRegistrationKey_;
    /**
     * Synchronized because the executor thread removes keys in handleSocketChannelClientRequest
     * while the selector-side code adds and checks them.
     */
    private final Set<SelectionKey> registrationClientKeySet_ = Collections.synchronizedSet(new HashSet<>());

    private ExecutorService executorService_;

    /**
     * Read once when the handler is built; it defaults to true, which means requests go to the
     * executor.
     */
    private final boolean enableEngineRegistrationThread_ = Configuration.configuration().getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_ENGINE_REGISTRATION_THREAD, true);

    private final FMEServer fmeServer_;

    /**
     * Constructor for RequestHandler.
     */
    public RequestHandler(FMEServer fmeServer)
    {
        fmeServer_ = fmeServer;
        initExecutorService();
    }

    private void initExecutorService()
    {
        // With the default of 200, a submission is rejected when the one worker is busy and 200
        // tasks are already queued; handleRegistrationRequest then drops that connection.
        int taskQueueSize = Configuration.configuration().getOptIntOrDefault(Configuration.PropertyKey.ENGINE_REGISTRATION_TASK_QUEUE_SIZE, 200);
        LinkedBlockingQueue<Runnable> engineRegistrationTaskQueue = new LinkedBlockingQueue<>(taskQueueSize);
        ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("fme-engine-registration-");

        // Single thread with a bounded task queue.
        // One thread gives a limitation that if that thread is blocked, the fme engine registration thread is blocked.
        executorService_ = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, engineRegistrationTaskQueue, threadFactory);
    }

    protected Configuration.PropertyKey getClientRequestPortPropertyKey()
    {
        return Configuration.PropertyKey.REQUEST_PORT;
    }

    protected FMEServerResponse handleFMEServerClientRequest(String fullRequestFromClient, int clientFMEServerProtocolVersion, SocketChannel channel) {
        return fmeServer_.handleFMEServerClientRequest(fullRequestFromClient, clientFMEServerProtocolVersion, channel);
    }

    @Override
    protected void loadAdditionalPortConfigParams(Properties configProperties) throws FMEServerException {
        // The configProperties argument is not used here; the port comes from the Configuration
        // singleton.
        fmeEngineRegistrationPort_    = Configuration.configuration().getInt(Configuration.PropertyKey.SERVICE_REGISTRATION_PORT);
    }

    @Override
    protected void logAdditionalInitParamValues()
    {
        msgLogger_.inform(kResLogConfigNameValuePair,
                Configuration.PropertyKey.SERVICE_REGISTRATION_PORT, fmeEngineRegistrationPort_);
    }

    @Override
    protected boolean openAdditionalServerSocketChannels()
    {
        try {

            sscFMEEngineRegistration_ = ServerSocketChannel.open();
            sscFMEEngineRegistration_.configureBlocking(false);
            // maxPendingConnectRequests_ is the socket backlog, which limits how many connections
            // can wait to be accepted.
            sscFMEEngineRegistration_.socket().bind(new InetSocketAddress(fmeEngineRegistrationPort_), maxPendingConnectRequests_);
            // The key is kept so that handleRegistrationRequest can tell accept events on this
            // socket apart from reads on client channels.
            sscFMEEngineRegistrationKey_ = sscFMEEngineRegistration_.register(selector_, SelectionKey.OP_ACCEPT);
            return true;
        }
        catch (IOException ex) {
            msgLogger_.fatal(kResOpenSSCFailed, "FME Server Registration");
            msgLogger_.logStackTrace(ex);
            // Closes the channel only if open() got that far, then returns false so the caller
            // knows the extra socket is not available.
            if (sscFMEEngineRegistration_ != null) {
                try {
                    sscFMEEngineRegistration_.close();
                } catch (IOException closeEx) {
                }
            }
            return false;
        }
    }

    protected void handleRegistrationRequest(SelectionKey key)
    {
        // Accept engine registration connections.
        if ((key == sscFMEEngineRegistrationKey_) && key.isAcceptable()) {

            handleClientConnectRequest(sscFMEEngineRegistration_, registrationClientKeySet_, "engine", false);

        } else if (registrationClientKeySet_.contains(key) && key.isValid() && key.isReadable()) {
            if(enableEngineRegistrationThread_) {
                // Stop reading from this channel until its request has been processed.
                key.interestOpsAnd(~SelectionKey.OP_READ);
                // Let the FME Engine Registration Thread handle the request
                try {
                    executorService_.submit(() -> handleSocketChannelClientRequest(key));
                } catch (RejectedExecutionException e){
                    // The connection is dropped rather than retried: the key leaves the set, is
                    // cancelled, and its channel is closed.
                    msgLogger_.warn(msgLogger_.getMessage(kResRejectedExecutionException));
                    registrationClientKeySet_.remove(key);
                    SocketChannel channel = (SocketChannel) key.channel();
                    key.cancel();
                    try {
                        channel.close();
                    } catch (IOException ex) {
                    }
                }
            } else {
                // Inline handling blocks the calling thread until FMEServer has finished the
                // registration.
                handleSocketChannelClientRequest(key);
            }
        }
    }

    private void handleSocketChannelClientRequest(SelectionKey key){
        // Try-with-resources closes the channel once the single request has been handled, whether
        // it succeeded or not.
        try (SocketChannel socketChannel = (SocketChannel) key.channel()) {

            fmeServer_.handleFMEEngineRegistrationRequest(socketChannel);

        } catch (IOException ex) {
            msgLogger_.error(kResIOExceptionEngineRegistration);
        } finally {
            // Runs even when handling throws, so a failed key never stays in the set or registered
            // with the selector.
            registrationClientKeySet_.remove(key);
            key.cancel();
        }
    }
}
