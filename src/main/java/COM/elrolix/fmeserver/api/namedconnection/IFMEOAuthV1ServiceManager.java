package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Keeps, on the server, the state of OAuth V1 authorizations in progress, keyed by request token.
 */
public interface IFMEOAuthV1ServiceManager {

	public IFMEOAuthV1ServiceInfo getServiceInfo(String requestToken) throws FMEServerException;

	public void addServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException;

	public void updateServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException;

	public void deleteServiceInfo(String requestToken) throws FMEServerException;

	/**
	 * Deletes every entry that expires before the given time (milliseconds since the epoch).
	 */
	public void deleteServiceInfo(long expiration) throws FMEServerException;
}
