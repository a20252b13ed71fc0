package COM.elrolix.fmewebservices;

/**
 * A database format family offered as a named connection service.
 */
public interface IFMEDatabaseService extends IFMENamedConnectionService
{
	void setName(String name);
}
