package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;

/**
 * The API implements the data structure for holding information about an FME
 * user token instance.
 *
 */
public interface IFMEUserToken extends IEncodable
{
    /**
     * Returns the name of this user token.
     *
     * @return String Name of this user token.
     */
    String getToken();

    /**
     * Sets the name of this user token.
     *
     * @param token Token of this user token.
     */
    void setToken(String token);

    /**
     * Returns the address of the client the user has logged on from.
     *
     * @return String the address of the client the user has logged on from.
     */
    String getClientAddress();

    /**
     * Sets the client address this user token is for.
     *
     * @param clientAddress the address of the client the user has logged in from.
     */
    void setClientAddress(String clientAddress);

    /**
     * Returns the expiration time out of this user token, in seconds.
     *
     * @return long The expiration time out of this user token, in seconds.
     */
    long getExpirationTimeout();

    /**
     * Sets the expiration time out of this user token.
     *
     * @param expirationTimeout expiration time out, in seconds, of this user token.
     */
    void setExpirationTimeout(long expirationTimeout);

    /**
     * Returns the date of when this user token was first created.
     *
     * @return Date The date of when this user token was first created.
     */
    Date getFirstTokenDate();

    /**
     * Return the date of when this user token was last used.
     *
     * @return java.util.Date The date of when this user token was last used.
     */
    Date getLastTokenDate();

    /**
     * Return the date of when this user token will expire.
     *
     * @return The date of when this user token will expire.
     */
    Date getExpirationDate();
}
