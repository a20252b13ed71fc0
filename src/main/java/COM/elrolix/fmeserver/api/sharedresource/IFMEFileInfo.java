package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A file or directory in a shared resource: its path, kind, size and date.
 */
public interface IFMEFileInfo extends IEncodable
{
    public IFMEPath getPath();

    public FMEFileType getFileType();

    public long getSize();

    public java.util.Date getDate();
}
