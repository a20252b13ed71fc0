package COM.elrolix.fmewebservices;

import java.util.List;

/**
 * A web service definition that named connections authenticate against.
 */
public interface IFMEWebService extends IFMENamedConnectionService
{
	String getDescription();

	String getHelpURL();

	String getSourceWebServiceName();

	boolean isDerivedWebService();

	boolean isInstalledWebService();

	/** The service's parameter definitions, one JSON object text each. */
	List<String> getJsonParameters();
}
