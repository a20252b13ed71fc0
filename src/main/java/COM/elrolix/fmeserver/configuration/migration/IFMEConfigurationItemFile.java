package COM.elrolix.fmeserver.configuration.migration;

import java.io.File;

/**
 * A file or directory attached to a configuration item under a file type.
 */
public interface IFMEConfigurationItemFile {

    String getType();

    String getName();

    String getURI();

    File getFile();

    void setFile(File file);
}
