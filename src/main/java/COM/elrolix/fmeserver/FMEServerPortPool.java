package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.HomogeneousObjectPool;
import COM.elrolix.utility.PortPool;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Pools server socket channels that are already bound. create() binds, validate() drains pending
 * connections, and expire() closes.
 */
public class FMEServerPortPool extends HomogeneousObjectPool<ServerSocketChannel, FMEServerException>
{
    private PortPool portPool_ = new PortPool();
    private int maxPendingConnectRequests_;
    private boolean enablePortPoolValidation_;

    public FMEServerPortPool(long connectionExpiryInSeconds, int maxPendingConnectRequests, boolean enablePortPoolValidation)
    {
        super(connectionExpiryInSeconds);
        maxPendingConnectRequests_ = maxPendingConnectRequests;
        enablePortPoolValidation_ = enablePortPoolValidation;
    }
    
    /**
     * Initialize the port pool from its definition.
     * @param portPoolDefinition
     * @return false if the definition is invalid
     */
    public boolean init(String portPoolDefinition)
    {
        try
        {
            // The definition is all or nothing. One invalid port or range rejects the whole
            // definition.
            portPool_.init(portPoolDefinition);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            // Fail initialization if there is an invalid port number or range -- 
            // don't use any of the range if any one part is invalid.
            return false;
        }
    }
    
    /**
     * Return the formatted string for the ports to use for the port pool. 
     * @return String
     */
    public String getDefinition()
    {
        return portPool_.toString();
    }

    /**
     * Open a server socket channel bound to an available port of the pool.
     * @return the bound channel
     * @throws FMEServerException 
     */
	@Override
	protected ServerSocketChannel create() throws FMEServerException
	{
		ServerSocketChannel ssc;
		try {
			ssc = ServerSocketChannel.open();
		} catch (IOException e) {
			throw new FMEServerException(e);
		}
		// The backlog passed when binding is maxPendingConnectRequests_.
		if (!portPool_.bindServerSocketChannel(ssc, maxPendingConnectRequests_)) {
			expire(ssc);
			throw new FMEServerException("Can not bind to an available port");
		}
		return ssc;
	}

	/**
	 * 
	 * @param o the pooled server socket channel
	 * @return true if validation is enabled and the channel is open and could be cleared
	 */
	@Override
	public boolean validate(ServerSocketChannel o) {
		// When validation is disabled, every channel fails validation. Only an open channel is
		// drained.
		return enablePortPoolValidation_ && o.isOpen() && clearChannel(o);
	}

	@Override
	public void expire(ServerSocketChannel o) {
		// A failure while closing an expiring channel is ignored.
		try {
			o.close();
		} catch (IOException e) {
			// ignored
		}
	}

    /**
     * Repeatedly tries to accept connections on the given server socket
     * channel and immediately close them
     * 
     * @return true if connections have been successfully cleared false
     *         otherwise
     */
    private static boolean clearChannel(ServerSocketChannel ssc)
    {
        if (ssc == null)
        {
            return false;
        }

        try
        {
            // set to non-blocking mode so that we can check for remaining
            // connections
            boolean blocking = ssc.isBlocking();

            // In non-blocking mode, accept() returns null instead of waiting once no connection is
            // pending. That null ends the loop.
            ssc.configureBlocking(false);

            // accept remaining connections until none left
            for (;;)
            {
                // The interrupt status is cleared before each accept(). An I/O call on an
                // interruptible channel from an interrupted thread closes the channel. As a
                // result, an interrupt pending before this call is lost.
                Thread.interrupted();

                SocketChannel chan = ssc.accept();

                if (chan != null)
                {
                    chan.close();
                }
                else
                {
                    break; // no pending connections left
                }
            }

            // revert to original blocking mode
            ssc.configureBlocking(blocking);
        }
        catch (IOException ioe)
        {
            // After an I/O error the blocking mode is not restored, and the channel fails
            // validation.
            ioe.printStackTrace();
            return false;
        }
        return true;
    }
}
