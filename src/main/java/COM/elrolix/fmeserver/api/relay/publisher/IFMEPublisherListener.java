package COM.elrolix.fmeserver.api.relay.publisher;

import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;

/**
 * Listener class that defines the functions that an FME Server Publisher
 * must implement. The user class implementing this interface will (mostly)
 * ignore a lot of the data provided in these objects, and merely return a
 * state code in the status object.
 *
 */
public interface IFMEPublisherListener
{
	/**
	 * This method is called when the FMEServerPublisher is first initialized.
	 * It's a notification to the publisher that the server is up, running, and
	 * ready to accept relays, and also to supply the inital publisher config
	 * to the publisher.
	 * 
	 * @param publisherConfig the first configuration of publications to relay
	 * @return the status of the publisher
	 */
	public FMEPublisherStatus onStartup(IFMEPublisherConfig publisherConfig);

	/**
	 * This method is called when FMEServerPublisher receives a relay from the
	 * Relay Service.
	 * 
	 * @param relay the relay data to be stored by the publisher runtime
	 * @return the status of the relay
	 */
	public FMEPublisherStatus onRelay(IFMERelay relay);

	/**
	 * This method is called when FMEServerPublisher wants to communicate the
	 * FMEpublisherConfig to the FMEPublisher runtime. This includes a list of
	 * publications to be relayed to the Relay Service.
	 * 
	 * @param publisherConfig the new configuration of publications to relay
	 * @return the status of the publisher
	 */
	public FMEPublisherStatus onConfigure(IFMEPublisherConfig publisherConfig);

	/**
	 * This method is called when FMEServerPublisher wants to test the publisher
	 * runtime to see if a publication is valid, will relay, etc.
	 * 
	 * @param publication the publication to test
	 * @return the status of the test call
	 */
	public FMEPublisherStatus onTest(IFMEPublication publication);

	/**
	 * This method is called by the Relay Service to shutdown the publisher.
	 * 
	 * @return the status of the publisher
	 */
	public FMEPublisherStatus onShutdown();

	/**
	 * Called when the Relay Service adds a publication to this publisher.
	 */
	public FMEPublisherStatus onAddPublication(IFMEPublication publication);

	/**
	 * Called when the Relay Service removes a publication from this publisher.
	 */
	public FMEPublisherStatus onRemovePublication(IFMEPublication publication);

	/**
	 * Called when the Relay Service asks for the current status of a publication.
	 */
	public FMEPublisherStatus onStatus(IFMEPublication publication);

	/**
	 * Called when the Relay Service disables all publications of this publisher.
	 */
	public FMEPublisherStatus onDisableAll();

	/**
	 * Called when the Relay Service enables all publications of this publisher again.
	 */
	public FMEPublisherStatus onEnableAll();


	/**
	 * This is a notification from the Server Publisher that the configuration
	 * has changed, but that you can ignore this if you are reloading data from
	 * the Relay Service through a different mechanism. This method should only
	 * store the publisherConfig passed into it
	 * 
	 * @param publisherConfig the FMEPublisherConfig containing a list of publications
	 * to relay
	 */
	public void refresh(IFMEPublisherConfig publisherConfig);
}
