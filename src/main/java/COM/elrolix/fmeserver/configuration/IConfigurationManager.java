package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordReuseCheckConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;

import java.net.URL;

public interface IConfigurationManager 
{

	public abstract void updatePublicHostname(URL newPublicHostname)
			throws FMEServerException;

	public abstract String getConfigProperty(String propName)
			throws FMEServerException;

	public abstract void updateConfigProperty(String propName, String propValue)
			throws FMEServerException;

	public abstract IFMESystemEmail getSystemEmail() throws FMEServerException;

	public abstract void updateSystemEmail(IFMESystemEmail systemEmail)
			throws FMEServerException;

	/**
	 * @return true if the system email is defined
	 * @throws FMEServerException
	 */
	public abstract boolean isSystemEmailDefined() throws FMEServerException;

	/**
	 * @return true if the proxy is enabled
	 * @throws FMEServerException
	 */
	public abstract boolean isProxyEnabled() throws FMEServerException;

	/**
	 * @return the object representing proxy settings.
	 * @throws FMEServerException
	 */
	public abstract IFMEProxyConfig getProxyConfig() throws FMEServerException;

	/**
	 * @param isProxyEnabled true if proxy should be enabled
	 * @throws FMEServerException
	 */
	public abstract void updateIsProxyEnabled(boolean isProxyEnabled)
			throws FMEServerException;

	/**
	 * @param proxyConfig the object containing proxy configuration parameters.
	 * @throws FMEServerException
	 */
	public abstract void updateProxyConfig(IFMEProxyConfig proxyConfig)
			throws FMEServerException;

    /**
     * @return the object representing password expiration configuration.
     * @throws FMEServerException
     */
    public abstract IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws FMEServerException;

    /**
     * @param newConfig the object containing password expiration properties.
     * @throws FMEServerException
     */
    public abstract void updatePasswordExpirationConfig(IFMEPasswordExpirationConfig newConfig) throws FMEServerException;

    public abstract void broadcastCheck() throws FMEServerException;

    public abstract void broadcastCheck(String buildString, String buildNumber, String platform) throws FMEServerException;

	public abstract void installDefaultSAMLConfig() throws FMEServerException;

    /**
     * Returns true if the job queue count is limited.
     */
	public abstract boolean isMaxQueueCountEnabled() throws FMEServerException;

    /**
     * Returns the max queue count from which the job queue will be limited.
     */
	public abstract long getMaxQueueCount() throws FMEServerException;

    /**
     * Updates the max queue count.
     */    
	public abstract void updateMaxQueueCount(long maxQueueCount) throws FMEServerException;

	/**
	 * Returns true if job retries are limited.
	 * @throws FMEServerException 
	 */
	public abstract boolean isMaxJobRetriesEnabled() throws FMEServerException;
	
	
	/**
	 * Returns the current max job retries count.
	 * @throws FMEServerException
	 */
	public abstract int getMaxJobRetries() throws FMEServerException;
	
	/**
	 * Updates the max number of job retries.
	 * @param newJobPublishRetryCount the new max job retries count
	 * @throws FMEServerException
	 */
	public abstract void updateMaxJobRetries(int newJobPublishRetryCount) throws FMEServerException;
	
	/**
	 * Returns an object containing the password reuse check configuration.
	 * @return the password reuse check configuration object
	 * @throws FMEServerException There was a problem retrieving the configuration
	 */
	public abstract IFMEPasswordReuseCheckConfig getPasswordReuseCheckConfig() throws FMEServerException;
	
	/**
	 * Checks if the password reuse check is enabled.
	 * @return true if password reuse check is enabled
	 * @throws FMEServerException There was a problem retrieving the configuration
	 */
	public abstract boolean isPasswordReuseCheckEnabled() throws FMEServerException;
	
	/**
	 * Updates the password reuse check configuration
	 * @param newConfig - the updated configuration
	 * @throws FMEServerException There was a problem updating the configuration
	 */
	public abstract void updatePasswordReuseCheckConfig(IFMEPasswordReuseCheckConfig newConfig) throws FMEServerException;
	
	/**
	 * @return Whether data collection is enabled or not
	 * @throws FMEServerException
	 */
	public abstract boolean isDataCollectionEnabled() throws FMEServerException;
	
	/**
	 * Updates data collection setting.
	 * 
	 * @param isDataCollectionEnabled true if data collection should be enabled
	 * @throws FMEServerException
	 */
	public abstract void updateDataCollectionEnabled(boolean isDataCollectionEnabled) throws FMEServerException;
}
