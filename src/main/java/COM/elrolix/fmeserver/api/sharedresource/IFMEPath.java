package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A path inside a shared resource: the directory part, the name, and both joined.
 */
public interface IFMEPath extends IEncodable
{
    public String getName();

    public String getDirPath();

    public String getAbsolutePath();
}
