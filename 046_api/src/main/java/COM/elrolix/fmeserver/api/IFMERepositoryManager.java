package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <b>Repository Manager interface.</b>
 * </p>
 * This interface is used for managing FME Server repositories. The implementor
 * will provide methods for obtaining services, repositories and workspace summaries
 * from FME Server and for inserting new repositories and services.
 * </p>
 * NOTE: All String properties may be null when returned by methods of this
 * interface.
 * </p>
 */
public interface IFMERepositoryManager
{

    /**
     * Check if a service is resident on FME Server.
     *
     * @param serviceName
     *            The physical name of the service to check for
     * @return True if the service exists
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public boolean serviceExists(String serviceName) throws FMEServerException;

    /**
     * Obtain a list of services subject to supplied query criteria. Note that the
     * sort-by argument in the criteria map may be one of the BY_XXX_SRVC constants
     * defined in IFMEServerAPIConstants. If the sort-by argument is not present,
     * the default is BY_NAME_SRVC. The implementation MUST restrict the result
     * set according to the supplied criteria.
     *
     * @param criteria
     *            A java.util.Map containing sort-by, sort-type, start-index and
     *            end-index parameters. The start-index and end-index parameters
     *            are one-based such that a listing of items 50 - 60 inclusive
     *            would specify a start-index of 50 and an end-index of 60.
     * @return A list of services meeting the criteria. The list will be empty
     *         if no services meet the criteria.
     * @throws FMEServerException
     *             Thrown on unrecoverable failure
     */
    List<IFMEService> getServices(Map<String, String> criteria) throws FMEServerException;

    /**
     * Obtain the specified service from the FME Server.
     *
     * @param serviceName
     *            The name of the service on the server, case-sensitive
     * @return The FMEService object or null if service cannot be found
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    IFMEService getService(String serviceName) throws FMEServerException;

    /**
     * Add the service to FME Server. This method MUST be store the service
     * for later retrieval using the corresponding get methods.
     *
     * @param service
     *            The FMEService object to be added to the repository
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    void addService(IFMEService service) throws FMEServerException;

    /**
     * Add the service to FME Server. This method MUST be store the service
     * for later retrieval using the corresponding get methods.
     *
     * @param service
     *            The FMEService object to be added to the repository
     * @param ownerID
     *            Owner ID associated with the service
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    void addServiceWithOwner(IFMEService service, UUID ownerID) throws FMEServerException;

    /**
     * Update a service in the FME Server repository. This method MUST
     * replace all previous service information with supplied information such
     * that subsequent calls to the retrieval methods will reflect the
     * updated information.
     *
     * @param service
     *            The FMEService containing new service information
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    void updateService(IFMEService service) throws FMEServerException;

    /**
     * Remove a service from the FME Server repository.
     *
     * @param serviceName
     *            The name of the service to remove from the repository
     * @return True if the service was removed, otherwise false
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    boolean removeService(String serviceName) throws FMEServerException;

    /**
     * Check if a repository is resident on FME Server.
     *
     * @param repositoryName
     *            The name of the repository to check for
     * @return True if the repository exists
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public boolean repositoryExists(String repositoryName) throws FMEServerException;

    /**
     * Obtain the specified list of repositories from FME Server. Note that the
     * sort-by argument in the criteria map may be one of the BY_XXX_REPOS
     * constants defined in util.FMEServerConstants. If the sort-by argument is
     * not present, the default is BY_NAME_REPOS. The implementation MUST
     * restrict the result set according to the supplied criteria.
     *
     * @param criteria
     *            A java.util.Map containing optional sort-by, sort order,
     *            start-index, and end-index parameters. The start-index and
     *            end-index parameters are one-based such that a listing of
     *            items 50 - 60 inclusive would specify a start-index of 50 and
     *            an end-index of 60.
     * @return A list of repositories from the server meeting the criteria. The
     *         list will be empty if no repositories meet the criteria.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    List<IFMERepository> getRepositories(Map<String, String> criteria) throws FMEServerException;

    /**
     * Return the number of repositories available, optionally filtered by search text.
     *
     * @param filter
     *            A java.util.Map containing an optional filter value.
     * @return The number of repositories on FME Server.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public long getNumRepositories(final Map<String, String> filter) throws FMEServerException;

    /**
     * Obtain the specified FMERepository object from the FME Server.
     *
     * @param theName
     *            The name of the repository on the server
     * @return The FMERepository object or null if repository cannot be found
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    IFMERepository getRepository(String theName) throws FMEServerException;

    /**
     * Add the supplied repository to FME Server with specified details. This
     * method MUST add the supplied repository such that subsequent calls to
     * other methods in the implementing class will reflect its addition.
     *
     * @param name
     *            The name to be associated with the repository
     * @param description
     *            Description of the new repository
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    void addRepository(String name, String description) throws FMEServerException;

    /**
     * Add the supplied repository to FME Server with specified details. This
     * method MUST add the supplied repository such that subsequent calls to
     * other methods in the implementing class will reflect its addition. This
     * method is identical to the method without owner parameter with the
     * exception that it takes ownerID and associates it with the new repository.
     *
     * @param name
     *            The name to be associated with the repository
     * @param description
     *            Description of the new repository
     * @param ownerID
     *            Owner ID associated with repository
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    void addRepositoryWithOwner(String name, String description, UUID ownerID) throws FMEServerException;

    /**
     * Update a repository in the FME Server. This method MUST update the
     * specified repository with the supplied informaiton such that subsequent
     * calls to the retrieval methods will reflect the updated information.
     *
     * @param name
     *            The name of the repository to update
     * @param description
     *            The new repository description
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    void updateRepository(String name, String description) throws FMEServerException;

    /**
     * Remove a repository from the FME Server.
     *
     * @param name
     *            The name of the repository to remove from FME Server
     * @return True if the repository was removed, otherwise false
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    boolean removeRepository(String name) throws FMEServerException;

    /**
     * Obtain a list of IFMEItemSummary objects from FME Server that match a
     * specified filter if available. This list should contain workspaces that
     * the specified user has most recently viewed, run, or updated. Note that
     * the sort-by argument in the criteria map may be one
     * of the BY_XXX_RECENT constants defined in util.FMEServerConstants. If the
     * sort-by argument is not present, the default is BY_NAME_RECENT. The implementation MUST
     * restrict the result set according to the supplied criteria. In addition, the
     * criteria MAY indicate a filter which may be a text to be matched against
     * workspace names or content etc.
     *
     * @param username
     *            Name of user requesting list of recent workspaces
     * @param criteria
     *            A java.util.Map containing an optional filter value as well as 
     *            optional sort-by, sort-type, start-index and end-index parameters. 
     *            The start-index and end-index parameters are one-based such that 
     *            a listing of items 50 - 60 inclusive would specify a start-index 
     *            of 50 and an end-index of 60.
     * @return A list of IFMEItemSummary objects representing the workspaces available
     *         from the server meeting the criteria. An empty list will be returned if no workspaces meet the
     *         criteria.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    List<IFMEItemSummary> getRecentWorkspaceSummaries(String username, Map<String, String> criteria) throws FMEServerException;

    /**
     * Return the number of recent workspaces for a specified user, optionally filtered by search text.
     *
     * @param username
     *            Name of user requesting list of recent workspaces
     * @param filter
     *            A java.util.Map containing an optional filter value.
     * @return The number of workspaces for this user.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public long getNumRecentWorkspaceSummaries(String username, final Map<String, String> filter) throws FMEServerException;

    /**
     * Obtain a list of IFMEItemSummary objects
     * representing the user specific list of favorite repository items.
     * If search text is specified in the criteria, then only
     * favorites corresponding to items containing the search text are returned.
     * Note that the sort-by argument in the criteria map may be one
     * of the BY_XXX_FAVRTE constants defined in util.FMEServerConstants. If the
     * sort-by argument is not present, the default is BY_NAME_FAVRTE. The implementation MUST
     * restrict the result set according to the supplied criteria.
     *
     * @param user
     *            The user name to get favorites for
     * @param criteria
     *            A java.util.Map containing an optional filter value as well as
     *            optional sort-by, sort-type, start-index and end-index parameters. 
     *            The start-index and end-index parameters are one-based such that 
     *            a listing of items 50 - 60 inclusive would specify a start-index 
     *            of 50 and an end-index of 60.
     * @return A list of IFMEItemSummary objects representing the favorites in the repository.
     *         An empty list will be returned if no favorites meet the criteria.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public List<IFMEItemSummary> getFavoriteItemSummaries(String user, final Map<String, String> criteria) throws FMEServerException;

    /**
     * Return the number of favorite items for a specified user, optionally filtered
     * by search text.
     *
     * @param user
     *            The user name to get favorites for
     * @param filter
     *            A java.util.Map containing an optional filter value.
     * @return The number of items in the favorites list for this user.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public long getNumFavoriteItemSummaries(String user, final Map<String, String> filter) throws FMEServerException;

    /**
     * Obtain a list of repositories owned by user subject to supplied query
     * criteria. Note that the sort-by argument in the criteria map may be one
     * of the BY_XXX_REPOS constants defined in util.FMEServerConstants. If the
     * sort-by argument is not present, the default is BY_NAME_REPOS. The implementation
     * MUST restrict the result set according to the supplied criteria.
     *
     * @param username
     *            Name of user requesting list of owned repositories
     * @param criteria
     *            A java.util.Map containing an optional filter value as well as
     *            optional sort-by, sort-type, start-index and end-index parameters. 
     *            The start-index and end-index parameters are one-based such that 
     *            a listing of items 50 - 60 inclusive would specify a start-index 
     *            of 50 and an end-index of 60.
     * @return A list of repositories from the server meeting the criteria. The
     *         list will be empty if no repositories meet the criteria.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    List<IFMERepository> getRepositoriesOwned(final String username, final Map<String, String> criteria) throws FMEServerException;

    /**
     * Return the number of repositories for a specified user, optionally filtered
     * by search text.
     *
     * @param username
     *            Name of user requesting list of owned repositories
     * @param filter
     *            A java.util.Map containing an optional filter value.
     * @return The number of repositories for this user.
     * @throws FMEServerException
     *             Thrown by the implementation on failure
     */
    public long getNumRepositoriesOwned(String username, final Map<String, String> filter) throws FMEServerException;
}
