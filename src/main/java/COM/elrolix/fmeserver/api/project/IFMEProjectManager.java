package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * FME Server project manager gives access to the project management 
 * operations of FME Server. 
 */
public interface IFMEProjectManager {

    /**
     * Creates an FMEProject implementation with the given name and description 
     * encapsulating the project's name and description. The resulting project 
     * object is not sent to FME Server; use addProject to add it. 
     * 
     * @param name The name of the project 
     * @param description The optional description of the project 
     * @return An IFMEProject implementation for the given name and description
     */
    public IFMEProject createProject(String name, String description);

    /**
     * Adds the given project to the FME Server repository.
     * 
     * @param project The project object to add to FME Server
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public void addProject(IFMEProject project) throws FMEServerException;

    /**
     * Updates an existing project on FME Server using the given project.
     * 
     * @param originalName The original name of the project on FME Server to update with the updated project
     * @param project The project object to update to FME Server
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public void updateProject(String originalName, IFMEProject project) throws FMEServerException;

    /**
     * Returns the project for the given name or null if no project
     * could be found on FME Server
     * 
     * @param name The name of the project to retrieve
     * @return The project retrieved from FME Server or null
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public IFMEProject getProject(String name) throws FMEServerException;

    /**
     * Removes the project identified by the given name from FME Server without
     * deleting the individual project items. 
     * 
     * @param name The name of the project to remove
     * @return True if the project was deleted
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public boolean removeProject(String name) throws FMEServerException;

    /**
     * Removes the project identified by the given name from FME Server and all the
     * individual project items. Project items which could not be deleted are 
     * returned in the list of items not deleted. 
     * 
     * @param name The name of the project to remove
     * @return A IFMEProjectDeleteResult object with the status of the operation 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public IFMEProjectDeleteResult deepRemoveProject(String name) throws FMEServerException;

    /**
     * Returns true if a project with the given name exists on FME Server 
     * 
     * @param name The name of the project to look for
     * @return True if a project with the given name exists on FME Server 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public boolean projectExists(String name) throws FMEServerException;

    /**
     * Returns a list of the projects from FME Server. 
     * 
     * @param directives Options to control the projects returned (PROJECT_LIMIT, PROJECT_INCLUDE_ITEMS)
     * @return A list of projects from FME Server 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public List<IFMEProject> getProjects(Map<String, String> directives) throws FMEServerException;

    /**
     * Returns a list of the projects from FME Server owned by the given userName. 
     * 
     * @param userName The name of the user owning the projects to list.
     * @param directives Options to control the projects returned (PROJECT_LIMIT, PROJECT_INCLUDE_ITEMS)
     * @return A list of projects from FME Server 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public List<IFMEProject> getProjectsOwned(String userName, Map<String, String> directives) throws FMEServerException;

    /**
     * Returns the number of the projects on FME Server. 
     * 
     * @param directives Options to control the number of projects returned
     * @return The number of projects on FME Server 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public long getNumProjects(Map<String, String> directives) throws FMEServerException;

    /**
     * Returns the number of the projects owned by the given userName on FME Server. 
     * 
     * @param userName The name of the user owning the projects to list.
     * @param directives Options to control the number of projects returned
     * @return The number of projects on FME Server 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public long getNumProjectsOwned(String userName, Map<String, String> directives) throws FMEServerException;

    /**
     * Returns a list of the recently accessed projects from FME Server by the given user. 
     * This list is different for each user. 
     * 
     * @param userName The name of the user owning the projects.
     * @param directives Options to control the projects returned (PROJECT_LIMIT, PROJECT_INCLUDE_ITEMS)
     * @return A list of recently accessed projects by the given user from FME Server 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public List<IFMEProject> getProjectsRecent(String userName, Map<String, String> directives) throws FMEServerException;

    /**
     * Returns the number of the recently accessed projects from FME Server by the
     * given user. This number may differ for each user. 
     * 
     * @param userName The name of the user owning the projects.
     * @param directives Options to control the number of projects returned
     * @return The number of recently accessed projects 
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public long getNumProjectsRecent(String userName, Map<String, String> directives) throws FMEServerException;

    /**
     * Tests the given project. This method is similar to addProject, however no project 
     * is added to FME Server. This method can be used to validate the contents of a project. 
     * 
     * @param project The project object to test
     * @return The status of the test
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public IFMEProjectStatus testProject(IFMEProject project) throws FMEServerException;
}
