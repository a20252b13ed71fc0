package COM.elrolix.fmewebservices;

/**
 * An access token got from a token web service with the connection's key values.
 */
public interface IFMETokenConnection extends IFMENamedConnection
{
	String getAccessToken();

	void setAccessToken(String accessToken);

	/** Seconds since the epoch, or 0 when the token does not expire. */
	long getExpiryTime();

	void setExpiryTime(long expiryTime);
}
