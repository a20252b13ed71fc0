package COM.elrolix.fmewebservices;

import java.util.List;

/**
 * A service that named connections are made for: a web service or a database format family.
 */
public interface IFMENamedConnectionService
{
	String getName();

	/** The parameters a connection to this service is made of. */
	List<IFMEConnectionParameter> getConnectionParameters();
}
