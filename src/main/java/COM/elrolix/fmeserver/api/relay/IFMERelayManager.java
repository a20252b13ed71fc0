package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * The Relay Service API accepts and manages objects and messages for relay publications, relay publishers
 * and relaying messages.
 *
 */
public interface IFMERelayManager
{
	/**
	 * This factory method creates a new publication object.
	 * 
	 * @param name the name of the publication (must be unique)
	 * @param publisher the name of the publisher registered with FME Server (see @createPublisher)
	 * @param tags an optional list of tags to attach to the publication (strings or null);
	 * @return the publication object
	 */
	public IFMEPublication createPublication(String name, String publisher, List<String> tags);

	/**
	 * This factory method creates a new publisher object.
	 * 
	 * @param name the name of the Relay Publisher object (must be unique).
	 * @param host the FME Server machine/host to dispatch messages and receive configurations from the
	 *             FMEPublisherManager class.
	 * @return the publisher object.
	 */
	public IFMEPublisher createPublisher(String name, String host);

	/**
	 * This factory method creates a relay message with the provided property bag.
	 * 
	 * @param publicationName the name of the publication to relay the message to.
	 * @param properties the optional property bag of properties that relate to the message
	 * @return the relay data object
	 */
	public IFMERelay createRelay(String publicationName, Map<String, String> properties);
	
	/**
	 * Does the publication with the passed name exist?
	 * 
	 * @param pubName the name of the publication
	 * @return true if the publication exists otherwise false
	 * @throws FMEServerException on an error
	 */
	public boolean publicationExists(String pubName) throws FMEServerException;

	/**
	 * Get the list of publications matching the filter provided.
	 * 
	 * @param filter a map of filter properties that will constrain the list of publications returned
	 * @return a list of publications (possibly empty)
	 * @throws FMEServerException on error
	 */
	public List<IFMEPublication> getPublications(Map<String, String> filter)
		throws FMEServerException;

	/**
	 * Get the number of publications matching the filter provided.
	 * 
	 * @param filter a map of filter properties that will constrain the publications counted
	 * @return the number of publications
	 * @throws FMEServerException on error
	 */
	public long getNumPublications(Map<String, String> filter) throws FMEServerException;
	
	/**
	 * Returns the publication with the given name.
	 * 
	 * @param pubName the name of the publication to get
	 * @return the publication with the given name, or null if the publication doesn't exist (check existence with 
	 * publicationExists method).
	 * @throws FMEServerException on an unrecoverable or internal error
	 */
	public IFMEPublication getPublication(String pubName) throws FMEServerException;

	/**
	 * Adds the given publication to the publication manager (storage/persistence provider).
	 * 
	 * @param pub the publication object to add to the Relay Server.
	 * @throws FMEServerException on an error
	 */
	public void addPublication(IFMEPublication pub) throws FMEServerException;

	/**
	 * Update the given publication in the publication manager (storage/persistence provider).
	 * 
	 * @param pub the modified publication object to update the Relay Server store with.
	 * @throws FMEServerException on an error
	 */
	public void updatePublication(IFMEPublication pub) throws FMEServerException;
	
	/**
	 * Remove the given publication by name from the publication manager (storage/persistence provider).
	 * 
	 * @param pubName the name of the publication to remove
	 * @return true if the publication was removed successfully from the publication manager, otherwise false
	 * @throws FMEServerException on an error
	 */
	public boolean removePublication(String pubName) throws FMEServerException;

	/**
	 * Does the publisher with the passed name exist?
	 * 
	 * @param name the name of the publisher
	 * @return true if the publisher exists otherwise false
	 * @throws FMEServerException on an error
	 */
	public boolean publisherExists(String name) throws FMEServerException;

	/**
	 * Get the list of publishers matching the filter provided.
	 * 
	 * @param filter a map of filter properties that will constrain the list of publishers returned
	 * @return a list of publishers (possibly empty)
	 * @throws FMEServerException on error
	 */
	public List<IFMEPublisher> getPublishers(Map<String, String> filter)
		throws FMEServerException;

	/**
	 * Get the number of publishers matching the filter provided.
	 * 
	 * @param filter a map of filter properties that will constrain the publishers counted
	 * @return the number of publishers
	 * @throws FMEServerException on error
	 */
	public long getNumPublishers(Map<String, String> filter) throws FMEServerException;

	/**
	 * Returns the publisher with the given name.
	 * 
	 * @param name the name of the publisher to get
	 * @return the publisher with the given name, or null if the publisher doesn't exist (check existence with 
	 * publisherExists method).
	 * @throws FMEServerException on an unrecoverable or internal error
	 */
	public IFMEPublisher getPublisher(String name) throws FMEServerException;

	/**
	 * Adds the given publisher to the publisher manager (storage/persistence provider).
	 * 
	 * @param pub the publisher object to add to the Relay Server.
	 * @throws FMEServerException on an error
	 */
	public void addPublisher(IFMEPublisher pub) throws FMEServerException;

	/**
	 * Update the given publisher in the publisher manager (storage/persistence provider).
	 * 
	 * @param pub the modified publisher object to update the Relay Server store with.
	 * @throws FMEServerException on an error
	 */
	public void updatePublisher(IFMEPublisher pub) throws FMEServerException;
	
	/**
	 * Remove the given publisher by name from the publisher manager (storage/persistence provider).
	 * 
	 * @param name the name of the publisher to remove
	 * @return true if the publisher was removed successfully from the publisher manager, otherwise false
	 * @throws FMEServerException on an error
	 */
	public boolean removePublisher(String name) throws FMEServerException;

	/**
	 * Attempts to relay the message given to the publication specified in the message.
	 * 
	 * @param relayMsg the message to relay, populated with the publication the message should be relayed to.
	 * @throws FMEServerException on an error
	 */
	public void relayMessage(IFMERelay relayMsg) throws FMEServerException;

	/**
	 * Test the given publication to make sure it can be relayed to, without actually relaying the message.
	 * Returns a publication status object, which includes info to be displayed to the user when verifying
	 * a publication.
	 * 
	 * @param transientPublication the transient publication to test.
	 * @return the status object for the call
	 * @throws FMEServerException on an error
	 */
	public IFMEPublicationStatus testPublication(IFMEPublication transientPublication) throws FMEServerException;
	
	/**
	 * This method gets a list of all publications available to a given user.
	 * 
	 * @param user the name of the user to check relay publication permission against
	 * @param filter a map of filter properties that will constrain the list of publications returned
	 * @return a list of all publications available to the given user (may be empty)
	 * @throws FMEServerException on error
	 */
	public List<IFMEPublication> getPublicationsOwned(String user, Map<String, String> filter)
		throws FMEServerException;

	/**
	 * This API method gets the number of publications available to a given user.
	 * 
	 * @param user the name of the user to check relay publication permission against
	 * @param filter a map of filter properties that will constrain the publications counted
	 * @return the number of publications
	 * @throws FMEServerException on error
	 */
	public long getNumPublicationsOwned(String user, Map<String, String> filter) throws FMEServerException;
}
