package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.util.Map;

/**
 * The configuration manager allows clients to ask questions about the server
 * configuration and migration support.
 */
public interface IFMEConfigurationMigrationManager
{
    /**
     * Returns the filter used to allow/deny aspects of FME Server
     * configuration from being configured during package import or export.
     * <p/>
     * This call gets the entire tree of filters.
     * 
     * @return the filter used by fme package export/import functions.
     * @throws FMEServerException if there is any error.
     */
    IFMEConfigurationFilter getFilter() throws FMEServerException;

    /**
     * Allows a package file to be imported to the server. Only files that can
     * be found via the filesystem visibility of this client will be
     * accepted.
     * 
     * @param packageFilename The name of the file accessible by this process.
     * @param directives Defines the behaviour of the migration. See
     * {@link IFMEConfigurationConstants#kKeywordConfigImportMode}, etc.
     * @return status of the import.
     * @throws FMEServerException if there is any error.
     */
    boolean importPackage(String packageFilename, Map<String, String> directives) throws FMEServerException;

    /**
     * Initiates an asynchronous import (aka job) of a package found at the
     * given path within a shared resource.
     * <p/>
     * If the result of the job is of interest, then the job can be tracked with
     * a notification, or have a specific notification configured.
     * 
     * @param sharedResourceName The name of the shared resource within which
     * the path exists.
     * @param path The path that has the package in it.
     * @param directives Defines the behaviour of the migration job. See
     * {@link IFMEConfigurationConstants#kKeywordConfigImportMode}, etc..
     * @param nmDirectives Property name-value pairs that will be applied to the
     * migration before import / export occurs. The topics need to be defined
     * through the notification manager prior to inserting the topic into
     * the map.
     * @return status of the asynchronous request.
     * @throws FMEServerException if there are any errors.
     */
    boolean importPackageJob(String sharedResourceName, IFMEPath path, Map<String, String> directives,
                             Map<String, String> nmDirectives)
        throws FMEServerException;

    /**
     * Allows a package file to be exported from the server to a local file.
     * 
     * @param packageFilename The name of the file accessible by this process.
     * @param filter filter to further restrict which aspects of FME Server
     * will be exported
     * @return status of the export.
     * @throws FMEServerException if there are any errors.
     */
    boolean exportPackage(String packageFilename, IFMEConfigurationFilter filter) throws FMEServerException;

    /**
     * Initiates an asynchronous export (aka job) of a part of the connected
     * server based on the filter specified.
     * <p/>
     * If the result of the job is of interest, then the job can be tracked with
     * a notification, or have a specific notification configured.
     * 
     * @param sharedResourceName The name of the shared resource within which
     * the path exists.
     * @param path The path to export the package to.
     * @param filter the configuration filter to use
     * @param nmDirectives Property name-value pairs that will be applied to the
     * migration before import / export occurs. The topics need to be defined
     * through the notification manager prior to inserting the topic into the
     * map.
     * @return status of the asynchronous request.
     * @throws FMEServerException if there are any errors.
     */
    boolean exportPackageJob(String sharedResourceName, IFMEPath path, IFMEConfigurationFilter filter, 
                             Map<String, String> nmDirectives) 
        throws FMEServerException;

    /**
     * Convenience method for returning FME Server specific configuration
     * properties. For example, the server encryption string, etc
     * 
     * @return The list of server properties.
     * @throws FMEServerException if there are any errors.
     */
    IFMEPropertyAccessor getConfigurationProperties() throws FMEServerException;

    /**
     * Gets the current migration job running on the server.
     * @return the current migration job. null if no job is running.
     * @throws FMEServerException if there are any errors.
     */
    IFMEConfigurationMigrationJob getRunningJob() throws FMEServerException;

    /**
     * Allows the client to download the migration log file locally.
     * @param filename the name of the file to save the log file to
     * @return status of the request
     * @throws FMEServerException if there are any errors.
     */
    boolean downloadLogFile(String filename) throws FMEServerException;
}
