package COM.elrolix.fmewebservices;

/**
 * A web service definition that named connections authenticate against.
 */
public interface IFMEWebService extends IFMENamedConnectionService
{
	String getSourceWebServiceName();

	boolean isDerivedWebService();

	FMEWSTypes.FME_WebServiceType getWebServiceType();

	/** The definition in the client API's form. */
	COM.elrolix.fmeserver.api.namedconnection.IFMEWebService getDefinition();
}
