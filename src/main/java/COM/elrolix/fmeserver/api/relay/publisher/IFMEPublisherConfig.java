package COM.elrolix.fmeserver.api.relay.publisher;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;

import java.util.List;

/**
 * Configuration of a publisher: the publisher and the publications it relays to.
 *
 */
public interface IFMEPublisherConfig
{

	/**
	 * Returns the publisher
	 * 
	 * @return publisher
	 */
	public IFMEPublisher getPublisher();

	/**
	 * Returns the list of publications for this configuration.
	 * 
	 * @return list of publications
	 */
	public List<IFMEPublication> getPublications();

	/**
	 * Returns the proxy settings the plug-in connects through, or null when none were sent.
	 */
	public IFMEProxyConfig getProxyConfig();
}
