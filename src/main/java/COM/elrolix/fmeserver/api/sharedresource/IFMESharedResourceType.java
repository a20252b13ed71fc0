package COM.elrolix.fmeserver.api.sharedresource;

import java.util.List;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEParameter;

/**
 * A kind of shared resource (file based, network, a cloud bucket) and the parameters it takes.
 */
public interface IFMESharedResourceType extends IEncodable
{
    public String getName();

    public String getDescription();

    public List<IFMEParameter> getParameters();
}
