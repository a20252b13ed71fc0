package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;

/**
 * This interface contains all services as well as repository create, read, update, and delete methods available for
 * the repository manager instance on the server.
 */
public interface IFMERepositoryManager {
    /**
     * Check if the service exists in FME Server.
     *
     * @param serviceName Name of the service
     * @return true if the service exists, otherwise false
     */
    public boolean serviceExists(String serviceName) throws FMEServerException;

    /**
     * Return a list of services details matching the given search criteria.
     *
     * @param args       Search criteria
     * @return List of available services matching the search criteria
     */
    public List<IFMEService> getServices(Map<String, String> args)
            throws FMEServerException;

    /**
     * Return description of the specified service.
     *
     * @param serviceName Name of the service
     * @return Instance of available service with the given name
     */
    public IFMEService getService(String serviceName) throws FMEServerException;

    /**
     * Register a services
     *
     * @param service description of service to be added
     */
    public void addService(IFMEService service) throws FMEServerException;

    /**
     * Update the details of the given services
     *
     * @param service description of the service to be updated
     */
    public void updateService(IFMEService service) throws FMEServerException;

    /**
     * Remove a services from the repository
     *
     * @param serviceName Name of the service
     * @return true if remove was successful, otherwise false
     */
    public boolean removeService(String serviceName) throws FMEServerException;

    /**
     * Check if the repository exists in FME Server.
     *
     * @param repositoryName Name of the repository
     * @return true if the repository exists, otherwise false
     */
    public boolean repositoryExists(String repositoryName) throws FMEServerException;

    /**
     * Returns a list of repositories matching the <code>args</code> search criteria. Each repository is represented by
     * an IFMERepository instance.
     *
     * @param args Search criteria
     * @return Collection of repositories
     */
    public List<IFMERepository> getRepositories(Map<String, String> args) throws FMEServerException;

    /**
     * Return the count of repositories matching the given arguments.
     *
     * @param args Search criteria
     * @return Number of repositories
     */
    public long getNumRepositories(Map<String, String> args) throws FMEServerException;

    /**
     * Returns the repository with the specified name.
     *
     * @param repositoryName Name of the specific repository to retrieve
     * @return The repository with the specified name or null if not found
     * @throws FMEServerException if an error occurs
     */
    public IFMERepository getRepository(String repositoryName) throws FMEServerException;

    /**
     * Adds a repository to FME Server.
     *
     * @param repositoryName Name of the repository to add
     * @param description    Description of the repository
     * @throws FMEServerException if an error occurs
     */
    public void addRepository(String repositoryName, String description) throws FMEServerException;

    /**
     * Updates a repository in FME Server.
     *
     * @param repositoryName     Name of the repository to update
     * @param updatedDescription Updated description of the repository
     * @throws FMEServerException if an error occurs
     */
    public void updateRepository(String repositoryName, String updatedDescription) throws FMEServerException;

    /**
     * Removes a repository from FME Server.
     *
     * @param repositoryName Name of the repository to remove
     * @throws FMEServerException if an error occurs
     */
    public boolean removeRepository(String repositoryName) throws FMEServerException;

    /**
     * Returns a list of recent workspaces that meet the <code>args</code> search criteria
     *
     * @param userName The user whose recently used items are to be retrieved
     * @param args     free-text query that can be used as search criteria (e.g. filter, sort, order)
     * @return List of recently used items
     * @throws FMEServerException if an error occurs
     */
    List<IFMEItemSummary> getRecentWorkspaceSummaries(String userName,
                                                      Map<String, String> args) throws FMEServerException;

    /**
     * Returns the number of recently used items found
     *
     * @param userName The user whose recently used items are to be retrieved
     * @param args     free-text query that can be used as search criteria (e.g. numitems)
     * @return Total number of items found
     * @throws FMEServerException if an error occurs
     */
    long getNumRecentWorkspaceSummaries(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns a list of favorite items that meet the <code>args</code> search criteria
     *
     * @param userName The user whose favorite items are to be retrieved
     * @param args     free-text query that can be used as search criteria (e.g. filter, sort, order)
     * @return List of favorite items
     * @throws FMEServerException if an error occurs
     */
    List<IFMEItemSummary> getFavoriteItemSummaries(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns the number of favorite items found
     *
     * @param userName The user whose favorite items are to be retrieved
     * @param args     free-text query that can be used as search criteria (e.g. numitems)
     * @return Total number of items found
     * @throws FMEServerException if an error occurs
     */
    long getNumFavoriteItemSummaries(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns a list of repositories that are owned by a specific user
     *
     * @param userName The user whose owned repositories are to be retrieved
     * @param args     free-text query that can be used as search criteria (e.g. totalNum, firstRow, maxRows)
     * @return List of repositories owned by userName
     * @throws FMEServerException if an error occurs
     */
    List<IFMERepository> getRepositoriesOwned(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns the number of Repositories owned by specific user
     *
     * @param userName The user whose owned repositories are retrieved
     * @param args     free-text query that can be used as search criteria (e.g. numitems)
     * @return Total number of repositories found
     * @throws FMEServerException if an error occurs
     */
    long getNumRepositoriesOwned(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns a property accessor for the GLOBAL directive (value ALLITEMS), otherwise null.
     */
    IFMEPropertyAccessor getPropertyAccessor(Map<String, String> args) throws FMEServerException;

    List<IFMEItemSummary> getItemSummaries(String userName, Map<String, String> args) throws FMEServerException;

    long getNumItemSummaries(String userName, Map<String, String> args) throws FMEServerException;

}
