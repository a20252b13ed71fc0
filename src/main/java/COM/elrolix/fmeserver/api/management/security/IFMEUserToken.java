package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.UUID;

/**
 * A user token.
 * 
 * This is a token issued to a user or a user with restricted access to
 * FME Server. Once obtained, it will expire after a set amount of time before
 * it needs to be refreshed again or the user logs in again.
 */
public interface IFMEUserToken extends IEncodable {
	
	/**
	 * Gets the unique ID.
	 * 
	 * @return the ID.
	 */
	UUID getID();
	
	/**
	 * Gets the client address.
	 * 
	 * @return the address.
	 */
	String getClientAddress();
	
	/**
	 * Sets the client address.
	 * 
	 * @param	clientAddress	the new address.	
	 */
	void setClientAddress(String clientAddress);
	
	/**
	 * Gets the expiration timeout in seconds.
	 * 
	 * This is the lifetime of the token measured in seconds. It is the maximum
	 * amount of time from last token request and when it will expire.
	 * 
	 * @return the expiration timeout.
	 */
	long getExpirationTimeout();
	
	/**
	 * Sets the expiration timeout in seconds.
	 * 
	 * @param	timeout		the timeout.
	 */
	void setExpirationTimeout(long timeout);
	
	/**
	 * Gets the first date the token was created
	 * 
	 * @return		first token creation date
	 */
	Date getFirstTokenDate();
	
	/**
	 * Gets the last date the token was invoked
	 * 
	 * @return		last token usage date
	 */
	Date getLastTokenDate();
	
	/**
	 * Gets the expiration date.
	 * 
	 * @return		the date.
	 */
	Date getExpirationDate();
	
	/**
	 * Gets a value indicating whether or not this user token was restricted
	 * 
	 * @return false if user token was created for an administrator user; 
	 * 				 true otherwise
	 */
	boolean getIsRestricted();
	
	/**
	 * Gets the enabled/disabled status of this token. Disabled tokens will not
	 * grant access to FME Server.
	 * 
	 * @return true if enabled; false otherwise.
	 */
	boolean getIsEnabled();
	
	/**
	 * Sets the enabled/disabled status of this token.
	 * 
	 * @param enabled		The enabled state.
	 */
	void setIsEnabled(boolean enabled);
	
	/**
	 * Gets the ID of the user or user ID of the client that owns this token
	 * 
	 * @return		the ID.
	 */
	UUID getOwnerID();
	
	/**
	 * Gets the name of the owner of this token
	 * 
	 * @return the username. 
	 */
	String getOwner();

	/**
	 * Gets the user-defined name of the token. 
	 * 
	 * @return the name. 
	 */
	String getName();

	/**
	 * Gets the user-defined description of the token. 
	 * 
	 * @return the description.
	 */
	String getDescription();

	/**
	 * Gets the token type (user vs client).
	 * 
	 * @return the type.
	 */
	FMETokenType getTokenType();
	
	/**
	 * Gets the token.
	 * 
	 * @return the token.
	 */
	String getToken();
}
