package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

/**
 * Request handler for the FMECleanup
 */
public class FMECleanupRequestHandler extends RequestHandlerBase {

	/**************************************************************************************************
	private attributes
	**/
	private FMEServerCleanup fmeServer_;
		/**************************************************************************************************
		constructor
		**/
	public FMECleanupRequestHandler(FMEServerCleanup fmeServer) {
		// Stored without a null check and dereferenced on every request.
		fmeServer_ = fmeServer;
        }
                /**************************************************************************************************
                getClientRequestPortPropertyKey
                **/
	@Override
	protected Configuration.PropertyKey getClientRequestPortPropertyKey() {
		// Selects the CLEANUP_REQUEST_PORT configuration entry as this handler's client request
		// port.
		return Configuration.PropertyKey.CLEANUP_REQUEST_PORT;
        }
                
                /**************************************************************************************************
                handleFMEServerClientRequest:
                override the same method from parent
                Process raw string that captures the request.
                   @param clientFullRequest : full request text from client.
                   @return response from the cleanup server.
                **/
	protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {
		// Parsing and handling are all done by FMEServerCleanup; the API version and channel are
		// passed on unchanged.
		return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
        }
}
