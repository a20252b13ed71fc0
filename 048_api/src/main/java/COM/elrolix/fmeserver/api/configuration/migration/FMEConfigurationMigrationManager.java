/*
 * Sends configuration migration requests to the server over a channel. Each public method builds a
 * named request message, appends its parameters and sends it with genericRequest, then reads one
 * typed value from the reply: a property accessor, a filter, a migration job or a boolean. Methods
 * that take a local filename attach a File with a SEND or RECEIVE direction. The job variants
 * instead send a shared resource name and path, and they report only whether the request was
 * accepted. Import directives pass through parseImportDirectives, which validates each recognised
 * key before appending it, so a bad value fails before anything is sent.
 */
package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResourceConstants;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.io.File;
import java.util.Map;

/**
 * Implementing the constants interfaces lets parseImportDirectives use the directive keys and mode
 * values without qualification.
 */
public class FMEConfigurationMigrationManager implements IFMEConfigurationMigrationManager, IFMEServerMessageConstants,
    IFMEConfigurationConstants, IFMEServerResourceConstants
{

    /** Server Channel for communicating with the server */
    private IFMEServerChannel channelHelper_;

    /** Resource helper for getting localized text */
    private FMEServerResourceHelper resourceHelper_;

    /**
     * Creates a FMEConfigurationMigrationManager with the FMEServerChannel and
     * FMEServerResourceHelper.
     * 
     * @param resourceHelper the resource helper to get the message
     * @param channelHelper the channel to send the requests
     */
    public FMEConfigurationMigrationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
    {
        resourceHelper_ = resourceHelper;
        channelHelper_ = channelHelper;
    }

    /** {@inheritDoc} */
    @Override
    public IFMEPropertyAccessor getConfigurationProperties() throws FMEServerException
    {
        // The request has no parameters; the reply's property accessor is returned directly.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_PROPERTIES");
        return channelHelper_.genericRequest(request).getPropertyAccessor();
    }

    /** {@inheritDoc} */
    @Override
    public IFMEConfigurationFilter getFilter() throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_FILTER");
        return channelHelper_.genericRequest(request).getConfigurationFilter();
    }

    /** {@inheritDoc} */
    @Override
    public boolean importPackage(String packageFilename, Map<String, String> directives) throws FMEServerException
    {
        // The null test comes first so that length() is never called on null; an empty name is
        // rejected the same way.
        if (packageFilename == null || packageFilename.length() == 0)
        {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                "packageFilename", packageFilename));
        }

        File pkgFile = new File(packageFilename);

        // The file must already exist and be a regular file, so a directory such as "/tmp" is
        // rejected here before any request is built.
        if (!pkgFile.exists() || !pkgFile.isFile())
        {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                "packageFilename", packageFilename));
        }

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_IMPORT_PACKAGE");
        // SEND uploads the file's content with the request.
        request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, pkgFile);
        // The CRC flag is sent to the server as a string and is also set on the message; the two
        // are kept equal, both true here and both false in downloadLogFile.
        request.appendString("configurationFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);

        // Directives are checked after the file is attached but before sending, so an invalid
        // directive throws and no request goes out.
        parseImportDirectives(directives, request);

        return channelHelper_.genericRequest(request).getBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public boolean importPackageJob(String sharedResourceName, IFMEPath path, Map<String, String> directives, 
                                    Map<String, String> nmDirectives) throws FMEServerException
    {
        // The job variant has no local file to check; it needs a non-empty resource name and a
        // non-null path instead.
        if (sharedResourceName == null || sharedResourceName.isEmpty())
        {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                "sharedResourceName", sharedResourceName));
        }

        if (path == null)
        {
            throw new FMEServerException(resourceHelper_
                .getMessage("QSInvalidParameter", "path", "null"));
        }

        // No file is attached; the package is named by the shared resource and the path appended
        // below.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_IMPORT_PACKAGE_ASYNC");

        // append the notification topics
        if (nmDirectives != null)
        {
            // Notification directives are optional; when the map is null, no map field is added at
            // all.
            request.appendStringMap("configurationNMDirectives", nmDirectives);
        }

        // The same directive validation as importPackage, done before the resource and path are
        // appended.
        parseImportDirectives(directives, request);

        request.appendString("configurationSharedResource", sharedResourceName);
        request.append("configurationPath", path);

        return channelHelper_.genericRequest(request).getBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public boolean exportPackage(String packageFilename, IFMEConfigurationFilter filter) throws FMEServerException
    {
        // Existence is not checked, because this file is the destination of the export.
        if (packageFilename == null || packageFilename.isEmpty())
        {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                "packageFilename", packageFilename));
        }

        File pkgFile = new File(packageFilename);

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_EXPORT_PACKAGE");
        // RECEIVE means the package returned in the reply is written to pkgFile.
        request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, pkgFile);
        request.appendString("configurationFileCRCCheckingEnabled", "true");
        request.setCRCChecking(true);
        // The filter is appended as given; it is not checked for null here.
        request.append("configurationFilter", filter);

        return channelHelper_.genericRequest(request).getBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public boolean exportPackageJob(String sharedResourceName, IFMEPath path, IFMEConfigurationFilter filter, 
                                    Map<String, String> nmDirectives) throws FMEServerException
    {
        if (sharedResourceName == null || sharedResourceName.isEmpty())
        {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                "sharedResourceName", sharedResourceName));
        }

        if (path == null)
        {
            throw new FMEServerException(resourceHelper_
                .getMessage("QSInvalidParameter", "path", "null"));
        }

        // Mirrors importPackageJob, except that a filter replaces the import directives.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_EXPORT_PACKAGE_ASYNC");

        // append the notification topics
        if (nmDirectives != null)
        {
            request.appendStringMap("configurationNMDirectives", nmDirectives);
        }

        request.appendString("configurationSharedResource", sharedResourceName);
        request.append("configurationPath", path);
        request.append("configurationFilter", filter);

        return channelHelper_.genericRequest(request).getBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public IFMEConfigurationMigrationJob getRunningJob() throws FMEServerException
    {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_RUNNING_JOB");
        // The reply's migration job is returned unchanged, so whatever the reply holds when no job
        // is running reaches the caller.
        return channelHelper_.genericRequest(request).getMigrationJob();
    }

    /** {@inheritDoc} */
    @Override
    public boolean downloadLogFile(String filename) throws FMEServerException
    {
        if (filename == null || filename.isEmpty())
        {
            throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                "filename", filename));
        }

        // As in exportPackage, the local file is only a destination and is not checked for
        // existence.
        File logFile = new File(filename);

        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MIG_GET_LOG_FILE");
        request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, logFile);
        request.appendString("configurationFileCRCCheckingEnabled", "false");
        // CRC checking is turned off for the log download, unlike the package transfers.
        request.setCRCChecking(false);
        return channelHelper_.genericRequest(request).getBoolean();
    }

    /**
     * Helper call that validates a map of directives and appends them to
     * the request.
     * 
     * @param directives
     *            The map of strings used to configure the import
     * @param request
     *            The request to append the directives to
     * @throws FMEServerException if there is any validation error.
     */
    private void parseImportDirectives(Map<String, String> directives, IFMEServerRequestMessage request)
        throws FMEServerException
    {
        // A null map appends no directive fields. Keys other than the three below are ignored
        // without error.
        if (directives != null)
        {
            if (directives.containsKey(kKeywordConfigImportMode))
            {
                String mode = directives.get(kKeywordConfigImportMode);
                // The comparison ignores case, but the value is sent exactly as given, so "update"
                // passes and is sent as "update".
                if (!mode.equalsIgnoreCase(kValueConfigImportInsertMode)
                    && !mode.equalsIgnoreCase(kValueConfigImportUpdateMode))
                {
                    // This error message carries only the key name, not the rejected value.
                    throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                        kKeywordConfigImportMode));
                }
                request.appendString("configurationImportMode", mode);
            }

            if (directives.containsKey(kKeywordConfigProjectImportMode))
            {
                // The project import mode accepts the same two values as the import mode but is
                // sent in its own field.
                String mode = directives.get(kKeywordConfigProjectImportMode);
                if (!mode.equalsIgnoreCase(kValueConfigImportInsertMode)
                    && !mode.equalsIgnoreCase(kValueConfigImportUpdateMode))
                {
                    throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                        kKeywordConfigProjectImportMode));
                }
                request.appendString("configurationProjectImportMode", mode);
            }

            if (directives.containsKey(kKeywordConfigPauseNotifications))
            {
                String pauseNotifications = directives.get(kKeywordConfigPauseNotifications);
                // Only "true" or "false", in any case, are accepted; "TRUE" is sent as boolean
                // true, while "yes" falls to the exception below with both the key and the value.
                if (pauseNotifications.equalsIgnoreCase("true") || pauseNotifications.equalsIgnoreCase("false"))
                {
                    request.appendBool("configurationPauseNotifications", pauseNotifications
                        .equalsIgnoreCase("true"));
                }
                else
                {
                    throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter",
                        kKeywordConfigPauseNotifications, pauseNotifications));
                }
            }
        }
    }
}
