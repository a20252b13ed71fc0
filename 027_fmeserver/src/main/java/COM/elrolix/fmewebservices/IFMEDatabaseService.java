package COM.elrolix.fmewebservices;

/**
 * A database format family offered as a named connection service.
 */
public interface IFMEDatabaseService extends IFMEWebService
{
}
