package COM.elrolix.fmeserver.api.sharedresource;

import java.util.List;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEParameter;

/**
 * The URL parameters a shared resource of the given type takes.
 */
public interface IFMESharedResourceUrlParam extends IEncodable
{
    public String getType();

    public List<IFMEParameter> getParameters();
}
