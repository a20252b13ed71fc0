package COM.elrolix.fmewebservices;

/**
 * A web service that issues access tokens for a connection's key values.
 */
public interface IFMETokenService extends IFMEWebService
{
}
