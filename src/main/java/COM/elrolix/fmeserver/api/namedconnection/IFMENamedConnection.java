package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * General named connection interface.
 * 
 */
public interface IFMENamedConnection extends IEncodable {

	/**
	 * Gets the connection ID.
	 * 
	 * @return the connection id
	 */
	public String getID();

	/**
	 * Sets the connection ID.
	 * 
	 * @param id
	 *            the connection id
	 */
	public void setID(String id);


	/**
	 * Gets the owner's name.
	 * 
	 * @return the owner's name
	 */
	public String getOwner();

	/**
	 * Sets the owner's name.
	 * 
	 * @param owner
	 *            the owner's name
	 */
	public void setOwner(String owner);

	/**
	 * Gets the connection name.
	 * 
	 * @return the connection name
	 */
	public String getName();

	/**
	 * Sets the connection name.
	 * 
	 * @param name
	 *            the connection name
	 */
	public void setName(String name);

	/**
	 * Gets the connection family.
	 * 
	 * @return the connection family
	 */
	public String getFamily();

	/**
	 * Sets the connection family.
	 * 
	 * @param family
	 *            the connection family
	 */
	public void setFamily(String family);

	/**
	 * Indicates if the connection is shareable. If a connection is not
	 * shareable then it will only be visible to the user who created it and the
	 * administrator.
	 * 
	 * @return true if the connection is shared, otherwise false
	 */
	public boolean isShareable();

	/**
	 * Sets if the connection is shareable. If a connection is not shareable
	 * then it will only be visible to the user who created it and the
	 * administrator.
	 * 
	 * @param isShareable
	 */
	public void setIsShareable(boolean isShareable);

	/** The id of the owner's user account, set by the server along with the owner's name. */
	public java.util.UUID getOwnerID();

	public void setOwnerID(java.util.UUID ownerID);


}
