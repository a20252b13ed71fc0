package COM.elrolix.fmeserver.api.namedconnection;

import java.util.List;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEParameter;

/**
 * Schema of a connection family: the family name and the parameters a connection of it takes.
 */
public interface IFMENamedConnectionSchema extends IEncodable {

	public String getFamily();

	public List<IFMEParameter> getParameters();
}
