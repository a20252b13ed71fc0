package COM.elrolix.fmeserver.project;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.IFMEProjectDependencyItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Projects are identified both by a UUID and by a name. getProjectID and getProjectName map
 * between the two and return an empty Optional when there is no match.
 */
public interface IProjectManager
{
    /**
     * Returns true when a user-specified Project already exists in the database, false when not.
     *
     * @param projectId the ID of the project
     * @return true if the user-specified Project already exists in the database, false when not.
     * @throws FMEServerException if there are any database errors
     */
    boolean projectExists(UUID projectId) throws FMEServerException;

    /**
     * Returns true when a user-specified Project already exists in the database, false when not.
     *
     * @param projectName the name of the project
     * @return true if the user-specified Project already exists in the database, false when not.
     * @throws FMEServerException if there are any database errors
     * @deprecated Use {@link #projectExists(UUID)}
     */
    @Deprecated
    boolean projectExists(String projectName) throws FMEServerException;

    /**
     * Return the number of projects.
     *
     * @param identity   identity information used to verify access filtering results.
     * @return the total number of Projects existing in the database.
     * @throws FMEServerException if there are any database errors
     */
    long getNumProjects(IFMEIdentity identity) throws FMEServerException;

    /**
     * Return the number of projects associated with the owner user
     *
     * @param owner   the (name or SHA) of the user whose projects are to be returned.
     * @return the total number of Projects associated with the owner user.
     * @throws FMEServerException if there are any database errors
     */
    long getNumProjectsByOwner(String owner) throws FMEServerException;

    /**
     * Returns a list of all projects in the database.
     *
     * @param identity   identity information used to verify access filtering results.
     * @param descending order the names in descending order when true
     * @param orderBy    property by which the projects should be sorted
     * @return a list of all projects in the database
     * @throws FMEServerException if there are any database errors
     */
    List<IFMEProject> getProjectsAll(IFMEIdentity identity, boolean descending, String orderBy)
            throws FMEServerException;

    /**
     * Returns a list of Projects from the database starting from the specified offset up to
     * a maximum of specified count.
     *
     * @param identity   identity information used to verify access filtering results.
     * @param descending order the names in descending order when true
     * @param offset     the offset to start retrieving records at; the offset used by clients is 0 based
     * @param count      the maximum number of records to return
     * @param orderBy    property by which the projects should be sorted
     * @return a list of the Projects stored in the database
     * @throws FMEServerException if there are any database errors
     */
    List<IFMEProject> getProjectsAllWithLimit(IFMEIdentity identity, boolean descending,
                                              long offset, long count, String orderBy) throws FMEServerException;

    /**
     * Returns a list of all projects created by a specific user in the database, ordered by name.
     *
     * @param identity   identity information used to verify access filtering results.
     * @param descending order the names in descending order when true
     * @param owner      the Name of the owner whose projects are returned
     * @return a list of the owner's Projects in the database
     * @throws FMEServerException if there are any database errors
     */
    List<IFMEProject> getProjectsByOwner(IFMEIdentity identity, boolean descending, String owner)
            throws FMEServerException;

    /**
     * Returns a list of projects created by a specific user in the database, ordered by Name.
     *
     * @param identity   identity information used to verify access filtering results.
     * @param descending order the names in descending order when true
     * @param owner      the Name of the owner whose projects are returned
     * @param offset     the offset to start retrieving records at; the offset used by clients is 0 based
     * @param count      the maximum number of records to return
     * @return a list of the Projects in the database owned by a specific Owner
     * @throws FMEServerException if there are any database errors
     */
    List<IFMEProject> getProjectsByOwnerWithLimit(IFMEIdentity identity, boolean descending, String owner,
                                                  long offset, long count) throws FMEServerException;


    /**
     * List the recent projects for a user descending date order.
     *
     * @param identity   identity information used to verify access filtering results.
     * @param descending order by descending when true
     * @param owner      the string representation of the owner
     * @return a list of the recent projects sorted by date descending
     * @throws FMEServerException if there are any database errors
     */
    List<IFMEProject> getRecentProjectsByUser(IFMEIdentity identity, boolean descending, String owner)
            throws FMEServerException;

    /**
     * List the recent projects for a user descending date order.
     *
     * @param identity   identity information used to verify access filtering results.
     * @param descending order by descending when true
     * @param owner      the string representation of the owner
     * @param offset     the offset to start retrieving records at; the offset used by clients is 0 based
     * @param count      the maximum number of records to return
     * @return a list of the recent projects sorted by date descending
     * @throws FMEServerException if there are any database errors
     */
    List<IFMEProject> getRecentProjectsByUserWithLimit(IFMEIdentity identity, boolean descending,
                                                       String owner, long offset, long count)
            throws FMEServerException;

    /**
     * Return the number of recent projects in a user
     *
     * @param owner   the (name or SHA) of the user whose projects are to be returned.
     * @return the total number of recent Projects associated with this user.
     * @throws FMEServerException if there are any database errors
     */
    long getNumRecentProjectsByUser(String owner) throws FMEServerException;

    /**
     * Retrieve a specific project.
     *
     * @param identity    identity information used to verify access filtering results.
     * @param projectName the name of the project to retrieve
     * @return the project or null if it is not found
     * @throws FMEServerException if there are any database errors
     */
    IFMEProject getProject(IFMEIdentity identity, String projectName) throws FMEServerException;

    /**
     * Retrieve a specific project.
     *
     * @param identity       identity information used to verify access filtering results.
     * @param projectNameUid the ID of the project to retrieve
     * @return the project or null if it is not found
     * @throws FMEServerException if there are any database errors
     */
    IFMEProject getProjectByID(IFMEIdentity identity, UUID projectNameUid) throws FMEServerException;

    /**
     * Returns the globally unique identifier for the project
     *
     * @param name the human readable name of the project
     * @return the UID of the project, if it exists
     * @throws FMEServerException if an error occurs
     */
    Optional<UUID> getProjectID(final String name) throws FMEServerException;

    /**
     * Returns the human readable name of the project
     *
     * @param uid globally unique identifier of the project
     * @return the name of the project, if it exists
     * @throws FMEServerException if an error occurs
     */
    Optional<String> getProjectName(final UUID uid) throws FMEServerException;

    /**
     * Adds a Project to the database.
     *
     * @param project  the Project to insert into the database
     * @param identity identity of the requesting user
     * @throws FMEServerException if there are any database errors
     */
    void addProject(IFMEProject project, IFMEIdentity identity) throws FMEServerException;

    /**
     * Updates a Project in the database.
     *
     * @param nameUid  the ID of the project
     * @param project  the updated project
     * @param ownerUid the ID of the owner
     * @throws FMEServerException if there are any database errors
     */
    void updateProject(UUID nameUid, IFMEProject project, UUID ownerUid) throws FMEServerException;

    /**
     * Import a project.
     *
     * @param project the imported project
     * @param creationDate the date/time of the Project's creation, as set on the original export system
     * @param nameUid the ID of the project
     * @param ownerUid the ID of the owner
     * @param logger the logger to report to
     * @throws FMEServerException if there are any database errors
     */
    void importProject(IFMEProject project, Date creationDate, UUID nameUid,
                       UUID ownerUid, MessageLogger logger) throws FMEServerException;

    /**
     * Update an imported project.
     * @param project the imported project
     * @param date the date of the project
     * @param nameUid the ID of the project
     * @param logger the logger to report to
     * @throws FMEServerException if there are any database errors
     */
    void importUpdateProject(IFMEProject project, Date date, UUID nameUid, MessageLogger logger) throws FMEServerException;

    /**
     * Removes a Project from the database.
     *
     * @param projectName the name of the Project to remove
     * @param force whether or not to force the removal of dependency checks
     * @param identity identity of the requesting user
     * @param keepIcon whether or not the Project icon should be preserved.
     * @throws FMEServerException  if there are any database errors
     */
    IFMEProjectDeleteResult removeProject(String projectName, boolean force, IFMEIdentity identity, boolean keepIcon)
            throws FMEServerException;

    /**
     * Obtains the dependencies for a given Project.
     *
     * @param project - the Project to test
     * @param identity - user identity
     * @return a Project listing all test results, the state of the Project, and all FMEServerException encountered (if any).
     */
    IFMEProjectStatus testProject(IFMEProject project, IFMEIdentity identity)
            throws FMEServerException;

    /**
     * Obtains the dependencies for a specific item in a given Project.
     *
     * @param projectStatus - the status of the Project to test
     * @param projectItem   - the item in the Project status to test
     * @param identity      - user identity
     * @return true if information for this item instance has been cached by the manager
     */
    boolean testProjectItem(IFMEProjectStatus projectStatus, IFMEProjectItem projectItem,
                                                     IFMEIdentity identity)
            throws FMEServerException;


    /**
     * Return a project icon. Validates user access rights.
     *
     * @param name        the name of project of which to return the icon.
     * @param clientSocket connection to the request client
     * @param isTls       whether the connection uses TLS
     * @throws FMEServerException if an error occurs while fetching the requested icon.
     */
    void getProjectIcon(String name, SocketChannel clientSocket, boolean isTls) throws FMEServerException;

    /**
     * Create or update a project icon. Validates user access rights.
     *
     * @param name        the name of project of which to update the icon.
     * @param clientSocket open connection to the request client
     * @param isTls       whether the connection uses TLS
     * @throws FMEServerException if an error occurs while updating the icon.
     */
    void updateProjectIcon(String name, SocketChannel clientSocket, boolean isTls) throws FMEServerException;

    /**
     * Export the icon from a given project
     *
     * @param projectName - the project
     * @param exportFile  - the file to export the icon to
     * @return true if an icon was writen
     * @throws FMEServerException if an error occurs while exporting the icon
     */
    boolean exportProjectIcon(final String projectName, final File exportFile) throws FMEServerException;

    /**
     * Import an icon for a given project
     *
     * @param projectUUID the project
     * @param iconFile    the icon to import
     * @throws FMEServerException if an error occurs while importing the icon
     */
    void importProjectIcon(final UUID projectUUID, final File iconFile) throws FMEServerException;

    /**
     * Remove the icon from the given project
     *
     * @param projectName the project
     * @throws FMEServerException if an error occurs while removing the icon
     */
    void removeProjectIcon(final String projectName) throws FMEServerException;


    /**
     * get project item dependencies
     *
     * @param projectName the project
     * @param type        the type of the item
     * @param name        the name of the item
     * @return the list of dependencies
     * @throws FMEServerException if project item does not exist
     */
    List<IFMEProjectDependencyItem> getProjectItemDependencies(final String projectName,
                                                   final String type,
                                                   final String name) throws FMEServerException;


    /**
     * Gets all dependencies for all projects associated with the specified repository.
     *
     * @param repository the repository, any case is valid
     * @return the list of existing project dependencies
     * @throws FMEServerException if an error occurred in processing the request
     */
    List<IFMEProjectDependencyItem> getRepositoryDependencies(final String repository) throws FMEServerException;

    /**
     * Gets all dependencies for the specified project.
     *
     * @param project project for the request
     * @return the list of existing dependencies of the project
     * @throws FMEServerException if an error occurred in processing the request
     */
    List<IFMEProjectDependencyItem> getDependenciesForProject(final IFMEProject project) throws FMEServerException;
}
