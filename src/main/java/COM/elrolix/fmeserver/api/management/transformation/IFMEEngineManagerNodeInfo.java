package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;

/**
 * FMEServer engine manager node information.
 */
public interface IFMEEngineManagerNodeInfo extends IEncodable
{
	/**
	 * Get name of the engine manager node to contact 
	 * 
	 * @return name of the engine manager node to contact 
	 */
	public String getName();
	
	
	/**
	 * Get modified date of the engine manager node
	 * 
	 * @return modified date of the engine manager node
	 */
	public Date getModifiedDate();
	
	/**
	 * Get expiry date of the engine manager node
	 * 
	 * @return expiry date of the engine manager node
	 */
	public Date getExpiryDate();
	
	
	/**
	 * Get status of the engine manager node
	 * 
	 * @return status of the engine manager node
	 */
	public String getStatus();
	
	/**
	 * Get timeout value of the engine manager node
	 * 
	 * @return timeout value of the engine manager node
	 */
	public int getTimeout();
	
	/**
	 * Get expiry value of the engine manager node
	 * 
	 * @return expiry value of the engine manager node
	 */
	public long getExpiry();
	
	/**
	 * Get isLeader value of the engine manager node
	 * 
	 * @return isLeader value of the engine manager node
	 */
	public boolean isLeader();
	
	
	/**
	 * Get numbers of standard and dynamic engines of the engine manager node
	 * 
	 * @return number of standard engines; getNumDynamicEngines gives the dynamic ones
	 */
	public int getNumStandardEngines();

	public int getNumDynamicEngines();
	
	/**
	 * Get name of current job router queue  node name of the engine manager node
	 * 
	 * @return name of current job router queue node name
	 */
	public String getCurrentJobRouterQueueNodeName();
	
	/**
	 * Get name of current job queue queue node of the engine manager node
	 * @return name of current job queue queue node
	 */
	public String getCurrentJobQueueQueueNodeName();
	
}
