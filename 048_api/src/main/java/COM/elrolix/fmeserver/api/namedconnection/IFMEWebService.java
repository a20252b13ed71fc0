package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Defines a web service that provides base information
 * used by most connections to access that external service.
 * 
 */
public interface IFMEWebService extends IEncodable {

	/**
	 * Gets the service's name.
	 * 
	 * @return the name of the service
	 */
	String getName();

	/**
	 * Gets the description of the service.
	 * 
	 * @return the description of the service
	 */
	String getDescription();

	/**
	 * Gets the helpURL of the service.
	 * 
	 * @return the helpURL of the service
	 */
	String getHelpURL();

	/**
	 * Gets the name of the source web service that this web service was built from.
	 * 
	 * @return the source web service name
	 */
	String getSourceWebServiceName();

	/**
	 * Returns whether or not the service was derived from an existing service
	 * 
	 * @return true if derived, otherwise false
	 */
	boolean isDerivedWebService();

	/**
	 * Returns whether or not the service is part of the installed base
	 * 
	 * @return true if built-in, otherwise false
	 */
	boolean isInstalledWebService();

}
