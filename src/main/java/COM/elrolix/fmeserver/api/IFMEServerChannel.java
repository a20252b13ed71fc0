package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Supported interface for creating custom server channels.
 */
public interface IFMEServerChannel
{
	/**
	 * Initializes the underlying channel with the given connection information.
	 * 
	 * @param connInfo the server connection info object
	 * @param props additional channel properties
	 */
	void init(IFMEServerConnectionInfo connInfo, Map<String, String> props) throws FMEServerException;

	/**
	 * Sends a generic message to the server.
	 * 
	 * @param req the request message
	 * @return a response message
	 */
	IFMEServerResponseMessage genericRequest(IFMEServerRequestMessage req) throws FMEServerException;

	/**
	 * Sends a generic message to the server.
	 * 
	 * @param req the request message
	 * @param respType the expected type of response
	 * @return a response message
	 */
	IFMEServerResponseMessage genericRequest(IFMEServerRequestMessage req, IFMEServerRequestMessage.RequestType respType) throws FMEServerException;

	/**
	 * Sends a message to the server and sends it again while the server answers that the
	 * result is not ready yet.
	 * 
	 * @param req the request message
	 * @param timeout the time in milliseconds to wait before sending it again
	 * @return a response message
	 */
	IFMEServerResponseMessage blockingRequest(IFMEServerRequestMessage req, long timeout) throws FMEServerException;

	/**
	 * Sends a message to the server as blockingRequest does, waiting the channel's default time
	 * between tries.
	 * 
	 * @param req the request message
	 * @return a response message
	 */
	IFMEServerResponseMessage blockingRequest(IFMEServerRequestMessage req) throws FMEServerException;

	/**
	 * Sends a generic message to the server.
	 * 
	 * @param req the request message
	 * @param respType the expected type of response
	 * @param maxRetries the maximum number of retries
	 * @return a response message
	 */
	IFMEServerResponseMessage deliveryRequest(IFMEServerRequestMessage req, IFMEServerRequestMessage.RequestType respType, int maxRetries) throws FMEServerException;

	/**
	 * Disconnects from the server.
	 */
	void disconnect() throws FMEServerException;

	/**
	 * Creates a request message.
	 * 
	 * @param resourcePath the path of the requested resource
	 * @return the request for sending messages through this channel
	 */
	IFMEServerRequestMessage createRequestMessage(String resourcePath);

	/**
	 * Creates a request message.
	 * 
	 * @param resourcePath the path of the requested resource
	 * @param resourceParams the request parameters
	 * @param attachmentFiles the files to attach to the request
	 * @return the request for sending messages through this channel
	 */
	IFMEServerRequestMessage createRequestMessage(String resourcePath, Map<String, Object> resourceParams, Map<String, String> attachmentFiles);

	/**
	 * @return a response object
	 */
	IFMEServerResponseMessage createResponseMessage(String responseDescription);

	/**
	 * @return the identity of the user
	 */
	IFMEIdentity getIdentity();

	/**
	 * @return connection information.
	 */
	IFMEServerConnectionInfo getServerConnectionInfo();

	/**
	 * 
	 * Creates a listener for job results
	 * 
	 * @return a {@link IResultListener}
	 */
	IResultListener createListener() throws IOException, FMEServerException;

	/**
	 * 
	 * A listener for job results
	 *
	 */
	public interface IResultListener
	{
		/**
		 * @return the local host, which is expected to be reachable from the server
		 */
		String getHost();

		/**
		 * @return the listener port
		 */
		int getResultPort();

		/**
		 * Waits for jobs with the given ids to generate their callbacks.
		 * This method can be called multiple times for the same listener
		 * @param jobIds the ids of the jobs to wait for
		 */
		void waitJobs(List<Object> jobIds) throws IOException, FMEServerException;

		/**
		 * Close the listening socket
		 */
		void close();
	}
}
