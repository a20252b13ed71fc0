package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Where a generated dynamic engine usage file was written: the shared resource, the path in it,
 * the file name and its size in bytes.
 */
public interface IFMEDynamicEngineUsageFileInfo extends IEncodable {
    String getResource();
    String getPath();
    String getName();
    long getSize();
}
