package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * A FMEFileSystem whose temp folders are created in the directory of the
 * TEMP shared resource, falling back to the system temp directory.
 */
class VersionControlFileSystem extends FMEFileSystem
{
    /* Provides access to the shared resources */
    private ISharedResourceManager srManager_;

    /**
     * Creates a VersionControlFileSystem that provides access to the shared
     * resources for convenience.
     *
     * @param resourceBundle provides access to internationalization
     * @param msgLogger provides convenience access to the FMEServer Message logger.
     * @param channelHelper the channel helper passed to the base file system.
     * @param srManager provides access to the shared resource manager.
     * @throws FMEServerException if the base file system cannot be created.
     */
    public VersionControlFileSystem(
        final IFMEResourceBundle resourceBundle,
        final MessageLogger msgLogger,
        final FMEServerTCPIPChannel channelHelper,
        final ISharedResourceManager srManager)
        throws FMEServerException
    {
        super(resourceBundle, msgLogger, channelHelper);
        srManager_ = srManager;
    }

    public String getTempFolder()
        throws FMEServerException
    {
        // Each call creates a new folder with a random UUID name, so callers never share a temp
        // folder.
        final File tmpFolder = new File(selectTempDir(), UUID.randomUUID().toString());
        if (!tmpFolder.mkdirs() && !tmpFolder.isDirectory())
        {
            throw new FMEServerException("Unable to create temp folder " + tmpFolder.getPath());
        }
        return tmpFolder.getPath();
    }

    public void deleteTempFolder(final String folder)
    {
        try
        {
            // Deletes the folder and everything in it. An IOException is ignored, so a failed
            // cleanup never fails the caller.
            FileUtils.deleteDirectory(new File(folder));
        }
        catch (final IOException e)
        {
            // nothing to do here
        }
    }

    /**
     * Uses the DIR keyword of the FME_SHAREDRESOURCE_TEMP shared resource. Falls back to the
     * system temp directory if the resource is missing, its lookup throws, or the property is
     * null.
     */
    private File selectTempDir()
    {
        String path = null;
        try
        {
            final IFMESharedResource sr = srManager_.getSharedResource("FME_SHAREDRESOURCE_TEMP");
            if (sr != null)
            {
                path = sr.getPropertyAccessor().getProperty("KEYWORDS", "DIR");
            }
        }
        catch (final FMEServerException e)
        {
            // we'll fallback to the system temp dir.
        }

        if (path == null)
        {
            path = getSystemTemp();
        }

        return new File(path);
    }
}
