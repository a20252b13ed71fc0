package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * Reads how the transformation side of the server is laid out across nodes.
 */
public interface IFMETransformationConfigurationManager
{
	/**
	 * @return the engine manager nodes the server knows of
	 */
	List<IFMEEngineManagerNodeInfo> getEngineManagerNodes() throws FMEServerException;
}
