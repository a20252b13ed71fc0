package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

/**
 * Handles client requests addressed to an FMEServerNode by passing them on to that node.
 */
public class FMEServerNodeRequestHandler extends RequestHandlerBase implements IFMEServerNodeConstants {

	/**
	 * FMEServerNode who is served with this handler.
	 */
	private FMEServerNode fmeServer_;

	/**
	 * The node is stored as given and every request is forwarded to it.
	 */
	public FMEServerNodeRequestHandler(FMEServerNode fmeServer) {
		fmeServer_ = fmeServer;
	}

	/**
	 * @return NODE_ADMIN_PORT
	 */
	protected Configuration.PropertyKey getClientRequestPortPropertyKey() {
		return Configuration.PropertyKey.NODE_ADMIN_PORT;
	}

	/**
	 * @return the response produced by the FMEServerNode for the request
	 */
	protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion,
			SocketChannel channel) {
		// Passes request, API version and channel unchanged; the node builds the whole response.
		return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
	}
}
