package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Information about the queue node
 * 
 */
public interface IFMEQueueNodeInfo extends IEncodable {
	
	/**
     * Gets the name of the host node of the queue
     * @return Node name.
     */
	String getName();
	
	/**
     * Gets the host name of the host node of the queue
     * @return Host name.
     */
	String getHost();

	/**
     * Gets the node's port number
     * @return port number.
     */
	int getPort();
	
	/**
     *  Sets the port
     */
	void setPort(int port);
	
	/**
     * Gets whether this node is active
     * @return active status.
     */
	boolean getIsActive();
	
	/**
     * Gets the node's failover order number
     * @return failover order.
     */
	int getFailoverOrder();

}
