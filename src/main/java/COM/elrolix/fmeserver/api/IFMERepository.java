package COM.elrolix.fmeserver.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This interface defines the basic attributes of a repository returned by the FME Server.
 *
 */
public interface IFMERepository extends IEncodable {

    /**
     * Get the repository name.
     *
     * @return Name of the repository
     */
    public String getName();

    /**
     * Get the repository description.
     *
     * @return Description of the repository
     */
    public String getDescription();

    /**
     * Get the repository owner.
     *
     * @return Repository owner name
     */
    public String getOwner();

    /**
     * Get the ID of the repository owner.
     *
     * @return Repository owner ID, or null when not known
     */
    public UUID getOwnerID();

    /**
     * Check if the repository is shareable.
     *
     * @return true if the repository is shareable
     */
    public boolean isShareable();

    /**
     * Check if an item exists in the repository
     *
     * @param itemName Name of the item
     * @return true if the item exists in the repository
     * @throws FMEServerException
     */
    boolean itemExists(String itemName) throws FMEServerException;

    /**
     * Get an item stored in the repository
     *
     * @param itemName Name of the item
     * @param fileName File to store the item
     * @return true if the item was retrieved
     * @throws FMEServerException if the FME Server returns an error
     */
    boolean getItem(String itemName, String fileName) throws FMEServerException;

    /**
     * Add an item into the repository
     *
     * @param itemName name of item to add
     * @param fileName file to be added
     * @throws FMEServerException
     */
    void addItem(String itemName, String fileName) throws FMEServerException;

    /**
     * Update an item in the repository
     *
     * @param itemName name of item to update
     * @param fileName new file update the item
     * @throws FMEServerException
     */
    void updateItem(String itemName, String fileName) throws FMEServerException;

    /**
     * Remove an item from the repository
     *
     * @param itemName name of item to remove
     * @return true if the item was removed successfully
     * @throws FMEServerException
     */
    boolean removeItem(String itemName) throws FMEServerException;

    /**
     * Check if the resource exists in the repository.
     *
     * @param resourceType The type of the resource.
     * @param resourceName The name of the resource
     * @return true if the resource exists in the repository
     * @throws FMEServerException if an error occurs
     */
    boolean resourceExists(String resourceType, String resourceName) throws FMEServerException;

    /**
     * Get an resource stored in the repository
     *
     * @param resourceType The type of the resource.
     * @param resourceName The name of the resource
     * @param fileName     Name of the file to store the resource in
     * @return true if the resource was retreived
     * @throws FMEServerException if an error occurs
     */
    boolean getResource(String resourceType, String resourceName,
                        String fileName) throws FMEServerException;

    /**
     * Add a resource into the repository
     *
     * @param resourceType The type of the resource.
     * @param resourceName name of the resource to add
     * @param fileName     file to be added as the resource
     * @throws FMEServerException if an error occurs
     */
    void addResource(String resourceType, String resourceName,
                     String fileName) throws FMEServerException;

    /**
     * Update a resource in the repository
     *
     * @param resourceType The type of the resource.
     * @param resourceName name of the resource to update
     * @param fileName     file to be updated as the resource
     * @throws FMEServerException if an error occurs
     */
    void updateResource(String resourceType, String resourceName,
                        String fileName) throws FMEServerException;

    /**
     * Remove a resource from the repository.
     *
     * @param resourceType The type of the resource.
     * @param resourceName name of the resource to remove
     * @return true if the item was removed successfully
     * @throws FMEServerException if an error occurs
     */
    boolean removeResource(String resourceType,
                           String resourceName) throws FMEServerException;

    /**
     * Returns a list of workspace summaries that meet the search criteria specified in the <code>args</code>
     * parameter.
     *
     * @param args List of search criteria
     * @return List of workspace summaries that were found
     * @throws FMEServerException
     */
    List<IFMEWorkspaceSummary> getWorkspaceSummaries(Map<String, String> args) throws FMEServerException;

    /**
     * Returns a list of workspaces that meet the search criteria specified in the <code>args</code> parameter.
     *
     * @param args List of search criteria
     * @return List of workspaces that were found
     * @throws FMEServerException
     */
    List<IFMEWorkspace> getWorkspaces(Map<String, String> args) throws FMEServerException;

    /**
     * Returns a workspace with the specified <code>workspaceName</code>.
     *
     * @param workspaceName Name of the workspace to retrieve
     * @return the workspace found or null
     * @throws FMEServerException if the workspace exists and an error occurs while retrieving it
     */
    IFMEWorkspace getWorkspace(String workspaceName) throws FMEServerException;

    /**
     * Returns a list of custom formats that meet the search criteria specified in the <code>args</code> parameter.
     *
     * @param args List of search criteria
     * @return List of interactive services (custom formats) that were found
     * @throws FMEServerException
     */
    List<IFMECustomFormat> getCustomFormats(Map<String, String> args) throws FMEServerException;

    /**
     * Returns a custom format with the specified <code>customFormatName</code>.
     *
     * @param customFormatName Name of the custom format to retrieve
     * @return the custom format found or null
     * @throws FMEServerException if the custom format exists and an error occurs while retrieving it
     */
    IFMECustomFormat getCustomFormat(String customFormatName) throws FMEServerException;

    /**
     * Returns a list of custom transformers that meet the search criteria specified in the <code>args</code>
     * parameter.
     *
     * @param args List of search criteria
     * @return List of custom transformers that were found
     * @throws FMEServerException
     */
    List<IFMECustomTransformer> getCustomTransformers(Map<String, String> args) throws FMEServerException;

    /**
     * Returns a custom transformer with the specified <code>transformerName</code>
     *
     * @param transformerName Name of the custom transformer to retrieve
     * @return the custom transformer found or null
     * @throws FMEServerException if the custom transformer exists and an error occurs while retrieving it
     */
    IFMECustomTransformer getCustomTransformer(String transformerName) throws FMEServerException;

    /**
     * Returns a list of IFMEResource instances that represent the resources in the repository that meet the search
     * criteria specified in the <code>args</code> parameter.
     *
     * @param resourceType The actual type of the resources to search for.
     * @param args         Free-text query to use as search criteria
     * @return List of IFMEResource instances that represent the resources in the repository that match the search
     * string
     */
    List<IFMEResource> getResources(String resourceType, java.util.Map<String, String> args) throws FMEServerException;

    /**
     * Returns a resource with the specified <code>resourceName</code>.
     *
     * @param resourceType The actual type of the resources to search for.
     * @param resourceName Name of the resource to retrieve
     * @return The resource that was found
     * @throws FMEServerException if the resource exists and an error occurs while retrieving it.
     */
    IFMEResource getResource(String resourceType, String resourceName) throws FMEServerException;

    /**
     * Returns a list of IFMEWorkspaceService instances that represent Workspace-Service mappings for the services
     * registered in the repository.
     *
     * @param args Free-text query to use as search criteria.
     * @return List of IFMEWorkspaceService instances that represent Workspace-Service mappings for the services
     * registered in the repository.
     * @throws FMEServerException
     */
    List<IFMEWorkspaceService> getWorkspaceServices(java.util.Map<String, String> args) throws FMEServerException;

    /**
     * Returns true if the specified workspace exists in the repository and has a registered mapping for the specified
     * service.
     *
     * @param workspaceName Name of the workspace to check.
     * @param serviceName   Name of the service to check.
     * @return True if the specified workspace exists in the repository and has a registered mapping for the specified
     * service.
     * @throws FMEServerException
     */
    boolean workspaceServiceExists(String workspaceName, String serviceName) throws FMEServerException;

    /**
     * Attempts to register the specified workspace with the specified service.
     *
     * @param workspaceName Name of the workspace to register.
     * @param serviceName   Name of the service to register.
     * @throws FMEServerException Thrown if the registration fails.
     */
    void registerWorkspaceService(String workspaceName, String serviceName) throws FMEServerException;

    /**
     * Attempts to deregister the specified workspace from the specified service.
     *
     * @param workspaceName Name of the workspace to deregister.
     * @param serviceName   Name of the service to deregister.
     * @return True if the service-workspace mapping was previously registered and was successfully removed.
     * @throws FMEServerException
     */
    boolean deregisterWorkspaceService(String workspaceName, String serviceName) throws FMEServerException;

    /**
     * Returns the workspace summary for the specified workspace.
     *
     * @param workspaceName Name of the workspace to retrieve.
     * @return The workspace summary for the specified workspace.
     * @throws FMEServerException thrown if an error occurs while retrieving the workspace summary.
     */
    IFMEWorkspaceSummary getWorkspaceSummary(String workspaceName) throws FMEServerException;

    /**
     * Returns a list of templates that meet the search criteria specified in the <code>args</code> parameter.
     *
     * @param args List of search criteria
     * @return List of templates found
     * @throws FMEServerException
     */
    List<IFMETemplate> getTemplates(Map<String, String> args) throws FMEServerException;

    /**
     * Returns the specified <code>templateName</code>.
     *
     * @param templateName Name of the template to retrieve
     * @return the template found
     * @throws FMEServerException
     */
    IFMETemplate getTemplate(String templateName) throws FMEServerException;

    /**
     * Returns an IFMEItem that represents the item specified by <code>itemName</code>.
     *
     * @param itemName Name of the item to retrieve.
     * @return IFMEItem instance that represents the specified item.
     * @throws FMEServerException
     */
    IFMEItem getItem(String itemName) throws FMEServerException;

    /**
     * Returns a list of IFMEItemSummary instances that represent the items in the repository that meet the search
     * criteria specified in the <code>args</code> parameter.
     *
     * @param args Free-text query to use as search criteria
     * @return List of IFMEItemSummary instances that represent the items in the repository that match the search string
     * @throws FMEServerException if an error occurs while retrieving or parsing the resource metadata.
     */
    List<IFMEItemSummary> getItemSummaries(Map<String, String> args) throws FMEServerException;

    /**
     * Returns the total number of items in the repository that meet the search criteria specified in the
     * <code>args</code> parameter.
     *
     * @param args Free-text query to use as search criteria
     * @return The total number of items that match the search string.
     * @throws FMEServerException if an error occurs while retrieving or parsing the result metadata.
     */
    long getNumItemSummaries(Map<String, String> args) throws FMEServerException;

    /**
     * Returns a list of IFMEServiceSummary instances that represent the services available in the repository.
     *
     * @param repositoryName Name of the repository to be used as search criteria.
     * @param args           Free-text query that can be used as search criteria (e.g. filter, sort, order)
     * @return List of IFMEServiceSummary instances that represent the services available in the repository
     * @throws FMEServerException if an error occurs
     */
    List<IFMEServiceSummary> getServiceSummaries(String repositoryName,
                                                 Map<String, String> args) throws FMEServerException;

    /**
     * Returns a list of IFMEItemSummary instances that represent the items available in the repository.
     *
     * @param itemType Name of the item type to be retrieved (e.g. "service")
     * @param args     Free-text query that can be used as search criteria (e.g. filter, sort, order)
     * @return List of IFMEItemSummary instances that represent the items available in the repository
     * @throws FMEServerException if an error occurs
     */
    List<IFMEItemSummary> getItemSummaries(String itemType, Map<String, String> args) throws FMEServerException;

    /**
     * Returns the total number of items available in the repository.
     *
     * @param itemType Name of the item type to be retrieved (e.g. "service")
     * @param args     Free-text query that can be used as search criteria (e.g. filter, sort, order)
     * @return Total number of items available in the repository
     * @throws FMEServerException if an error occurs
     */
    long getNumItemSummaries(String itemType, Map<String, String> args) throws FMEServerException;

    /**
     * Adds an item to the logged in users list of favorites
     *
     * @param itemName Name of the item to add to favorites.
     * @throws FMEServerException
     */
    void addFavoriteItem(String itemName) throws FMEServerException;

    /**
     * Remove an item from the logged in users list of favorites
     *
     * @param itemName Name of the item to remove from favorites.
     * @return true if the item was successfully removed from favorites
     * @throws FMEServerException
     */
    boolean removeFavoriteItem(String itemName) throws FMEServerException;

    /**
     * Returns a list of IFMEItemSummary instances that represent the specified users favorite items
     *
     * @param userName Favorite item owner
     * @param args     Free-text used as search criteria
     * @return List of IFMEItemSummary instances that represent the favorite items of the specified user
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getFavoriteItemSummaries(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns the total number of favorite items for the specified user and search criteria
     *
     * @param userName Favorite item owner
     * @param args     Free-text used as search criteria
     * @return Total number of favorite items
     * @throws FMEServerException
     */
    long getNumFavoriteItemSummaries(String userName, Map<String, String> args) throws FMEServerException;

    /**
     * Returns the encoded item thumbnail as a string.
     *
     * @param itemName Name of the item to retrieve the thumbnail for.
     * @return The encoded thumbnail string.
     * @throws FMEServerException
     */
    String getItemThumbnail(String itemName) throws FMEServerException;

    /**
     * Update the item thumbnail
     *
     * @param itemName      Name of the item to update the thumbnail for.
     * @param thumbnailPath Path to the thumbnail image.
     * @throws FMEServerException
     */
    void updateItemThumbnail(String itemName, String thumbnailPath) throws FMEServerException;
}
