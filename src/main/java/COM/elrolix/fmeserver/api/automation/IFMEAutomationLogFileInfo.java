package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Where a generated automation log file was written: the shared resource, the path in it, the
 * file name and its size in bytes.
 */
public interface IFMEAutomationLogFileInfo extends IEncodable {
    public String getResource();
    public String getPath();
    public String getName();
    public long getSize();
}
