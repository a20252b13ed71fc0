package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

/**
 * The class <code>FMEServerSchedulerRequestHandler</code> is an extension
 * to {@link RequestHandlerBase}.
 * <p>
 * This class is used by the scheduler to handle incoming requests. This class
 * handles the requests by routing them to the passed FMEServerScheduler
 * instance.
 */
public class FMEServerSchedulerRequestHandler extends RequestHandlerBase {

	// Constants
	private static final String kClientRequestPortConfigName = "SCHEDULER_REQUEST_PORT";

	/**
	 * Every incoming request is routed to this single scheduler instance.
	 */
	private FMEServerScheduler fmeServer_;

	/*****************************
	 * Public methods
	 *****************************/

	/**
	 * Class constructor.
	 * 
	 * @param fmeServer Instance of class {@link FMEServerScheduler}
	 */
	public FMEServerSchedulerRequestHandler(FMEServerScheduler fmeServer) {
		fmeServer_ = fmeServer;
	}

	/**
	 * Returns the name of the configuration parameter
	 * <b>SCHEDULER_REQUEST_PORT</b>
	 */
	protected String getClientRequestPortConfigName() {

		// This name differs from REQUEST_PORT, which FMEServerScheduler reads into fmeServerPort_.
		return kClientRequestPortConfigName;
	}

	/**
	 * Return by calling
	 * {@link FMEServerScheduler#handleFMEServerClientRequest(String,int,SocketChannel)}
	 * method of the instance of class {@link FMEServerScheduler}
	 */
	protected FMEServerResponse handleFMEServerClientRequest(
			String clientFullRequest, int apiVersion, SocketChannel channel) {

		// No error handling is needed here, because the scheduler already turns its exceptions
		// into ERROR responses.
		return fmeServer_.handleFMEServerClientRequest(clientFullRequest,
				apiVersion, channel);
	}
}
