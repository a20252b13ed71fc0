package COM.elrolix.fmewebservices;

/**
 * A service that named connections are made for: a web service or a database format family.
 */
public interface IFMENamedConnectionService
{
	String getName();
}
