package COM.elrolix.fmeserver.api.packages;

import java.util.Date;

/**
 * An FME package (.fpkg) known to the server, identified by its uid and publisher uid.
 */
public interface IFMEPackage {
    long getId();
    String getUid();
    String getPublisherUid();
    String getName();
    String getVersion();
    String getFilePath();
    long getSize();
    Date getCreated();
    Date getLastUpdated();

    /**
     * The publisher uid and uid joined into one name, as used for the package's item.
     */
    String getFormattedIdPair();

    /**
     * True for a package known only as a dependency of a workspace, with no file on the server.
     */
    boolean isStub();
}
