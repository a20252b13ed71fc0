package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMERepositoryItem;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEItem;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEResource;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEServiceSummary;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.IFMEWorkspaceService;
import COM.elrolix.fmeserver.api.IFMEWorkspaceSummary;

import java.io.File;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface to the centralized repository for the management of services and items.
 */
public interface IRepositoryManager
{
    /**
     * Holder returned by getDatasets(long) that pairs a workspace's source and destination dataset
     * names, each keyed by dataset id. A class nested in an interface is implicitly static, so it
     * can be created without any manager instance. There is no constructor or accessor, and the
     * fields have package access, so only code in COM.elrolix.fmeserver can fill or read them. A new
     * instance holds null in both maps until they are assigned, so readers must handle null as
     * well as an empty map.
     */
    public static class DatasetIdMap{
        /**
         * Source dataset names of the workspace, keyed by dataset id.
         */
        Map<Long,String> source;
        /**
         * Destination dataset names of the workspace, keyed by dataset id. This map is kept
         * separate from source, so the same id may appear in both.
         */
        Map<Long,String> destination;
    }

    //Service/item interfaces.
    /**
     * Get the list of registered services with cached securables to the given identity and item type.
     * @param accessor Accesses identity securables and user roles.
     * @param itemType The item type to get services for.
     * @return the list of services identifiers.
     * @throws FMEServerException
     */
    List<IFMEService> getServices(IFMEIdentity accessor, String itemType) throws FMEServerException;

    /**
     * Get the service by name with cached security.
     *
     * @param accessor Accesses identity securables and user roles.
     * @param serviceName the service name.
     * @return the service.
     * @throws FMEServerException
     */
    IFMEService getService(IFMEIdentity accessor, String serviceName) throws FMEServerException;

    /**
     * Tests the existence of the given service.
     * @param serviceName The service name.
     * @return true if the service exists, false otherwise.
     * @throws FMEServerException
     */
    boolean serviceExists(String serviceName) throws FMEServerException;

    /**
     * Add the given service.
     * @param service The service.
     *                if the service already exists, then new securables may be added as specified in the service.
     * @throws FMEServerException
     */
    String addService(UUID owner, IFMEService service) throws FMEServerException;

    /**
     * Add JSON properties for service.
     * @param serviceName The service name.
     * @param json The JSON properties of service.
     * @throws FMEServerException
     */
    public void addServiceJsonProperties(String serviceName, String json) throws FMEServerException;

    /**
     * Update the given service.
     * @param service The service.
     *                if the service exists, then new securables may be added as specified in the service.
     * @throws FMEServerException
     */
    String updateService(IFMEService service) throws FMEServerException;

    /**
     * Removes the given service.
     * @param serviceName The name of the service to delete.
     * @throws FMEServerException
     */
    boolean removeService(String serviceName) throws FMEServerException;

    /**
     * Get the list of registered service summaries.
     * @param filter Only include services with names starting with this string
     * @param sortOrder Order by the given properties in the format <param_name>[:<order>][,<param_name>[:<order>]]
     *
     * @return the list of services.
     * @throws FMEServerException
     */
    List<IFMEServiceSummary> getServiceSummaries(String filter, String sortOrder) throws FMEServerException;

    /**
     * Get the registered items for the provided service.
     * @param serviceName The name of the service.
     * @param itemType The item type to return, if kPublishedItem is passed will return all item types for the service.
     * @return the list of registered item identifiers.
     * @throws FMEServerException
     */
    List<IFMEItem> getRegisteredItems(String serviceName, IFMEItem.ItemType itemType) throws FMEServerException;

    /**
     * Tests whether the provided item is registered to the service.
     * @param serviceName The name of the service.
     * @param itemName The name of the item.
     * @param itemType The type of the item as in IFMEItem::ItemType.
     * @return true if service has an item handler registered for the type of item.
     * @throws FMEServerException
     */
    boolean isItemRegistered(String serviceName, String itemName, String itemType) throws FMEServerException;

    /**
     * Registers the provided item to the service. The provided item names must already be registered.
     * @param serviceName The name of the service.
     * @param itemName The name of the item.
     * @param itemType The type of the item as in IFMEItem::ItemType.
     *
     * @return true if service item retistered
     * @throws FMEServerException
     */
    boolean registerItem(String serviceName, String itemName, String itemType) throws FMEServerException;

    /**
     * De-registers the provided item to the service for the item type.
     * @param serviceName The name of the service.
     * @param itemName The name of the item.
     * @param itemType The type of the item as in IFMEItem::ItemType
     *
     * @return true if service item deregistered
     * @throws FMEServerException
     */
    boolean deregisterItem(String serviceName, String itemName, String itemType) throws FMEServerException;

    /**
     * Get the names of the services that the provided item is registered against.
     * @param itemName the name of the item.
     * @param itemType the item type to query.
     * @return the list of service names.
     * @throws FMEServerException
     */
    List<String> getItemRegisteredServicesNames(String itemName, String itemType) throws FMEServerException;


    //Repository/item interfaces.

    /**
     * Get the number of repositories managed by the given identity with cached securables.
     * @param accessor Accesses identity securables and user roles.
     * @return the number of repository identifiers, 0 if unauthorized.
     * @throws FMEServerException
     */
    long getNumRepositories(IFMEIdentity accessor) throws FMEServerException;

    /**
     * Get the number of repositories managed by the given repository owner.
     * @param owner The owner of the repository or empty for all repositories.
     * @return the number of repository identifiers, 0 if unauthorized.
     * @throws FMEServerException
     */
    long getNumRepositoriesOwned(String owner) throws FMEServerException;

    /**
     * Get the list of repositories with cached securables that are managed by the given identity.
     * @param accessor Accesses identity securables and user roles.
     * @param nOffset The index of the first repository to return.
     * @param nLimit The number of repositories to return at this time, or 0 for unlimited
     * @return the list of repository identifiers.
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositories(IFMEIdentity accessor, long nOffset, long nLimit) throws FMEServerException;

    /**
     * Get the list of repositories owned by the given user-name and managed by the given identity.
     *
     * @param accessor Accesses identity securables and user roles.
     * @param owner User name of the repositories owner.
     * @param nOffset The index of the first repository to return.
     * @param nLimit The number of repositories to return at this time, or 0 for unlimited
     *
     * @return The list of the repositories
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositoriesOwned(IFMEIdentity accessor, String owner, long nOffset, long nLimit)
            throws FMEServerException;

    /**
     * Get the list of repositories with cached securables that are managed by the given identity.
     * @param accessor Accesses identity securables and user roles.
     * @return the list of repository identifiers.
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositories(IFMEIdentity accessor) throws FMEServerException;

    /**
     * Get the list of repositories owned by the given user-name and managed by the given identity.
     * @param accessor Accesses identity securables and user roles.
     * @param owner User name of the repositories owner.
     * @return the list of repository identifiers.
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositoriesOwned(IFMEIdentity accessor, String owner) throws FMEServerException;

    /**
     * Tests the existence of the given repository.
     * @param repositoryName The name of the repository.
     * @return true if the repository exists, false otherwise.
     * @throws FMEServerException
     */
    boolean repositoryExists(String repositoryName) throws FMEServerException;

    /**
     * Tests the existence of the given repository.
     * @param repositoryName The name of the repository.
     * @return true if the repository exists, false otherwise.
     * @throws FMEServerException
     */
    boolean repositoryExistsCaseInsensitive(String repositoryName) throws FMEServerException;

    /**
     * Get the repository with cached securables that is managed by the given identity.
     *
     * @param accessor Accesses identity securables and user roles.
     * @param repositoryName the name of the repository.
     * @return the repository or null if repository does not exist. Will contain metadata if repository exists.
     * @throws FMEServerException
     */
    IFMERepository getRepository(IFMEIdentity accessor, String repositoryName) throws FMEServerException;

    /**
     * Add the repository.
     * @param accessor User id of the repository owner
     * @param repository The repository object to add to the current repository.
     * @throws FMEServerException
     */
    String addRepository(UUID accessor, IFMERepository repository) throws FMEServerException;

    /**
     * Update the given repository.
     * @param repository The repository with the empty identity to update.
     * @throws FMEServerException
     */
    String updateRepository(IFMERepository repository) throws FMEServerException;

    /**
     * Remove a repository.
     * @param repositoryName The name of the repository to remove.
     * The repository will not be removed if it is in use by services.
     * @throws FMEServerException
     */
    boolean removeRepository(String repositoryName) throws FMEServerException;

    /**
     * Tests for the existence of the given item in a repository.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item.
     * @return true if the item exists in the repository, false otherwise.
     * @throws FMEServerException
     */
    boolean itemExists(String repositoryName, String itemName) throws FMEServerException;

    /**
     * Tests for the existence of the given item in a repository.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item.
     * @return true if the item exists in the repository, false otherwise.
     * @throws FMEServerException
     */
    boolean itemExistsCaseInsensitive(String repositoryName, String itemName) throws FMEServerException;

    /**
     * Get the item data and send to client.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item.
     * @param outSocketChannel The output stream to write the data on.
     * @param compressed true if the data should be compressed
     * @return true if the item was found, false otherwise.
     * @throws FMEServerException
     */
    boolean getItem(String repositoryName, String itemName, SocketChannel outSocketChannel, boolean compressed) throws FMEServerException;

    /**
     * Get the item data and save the file locally.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item.
     * @return the item as a file.
     * @throws FMEServerException
     */
    File getItem(String repositoryName, String itemName) throws FMEServerException;

    /**
     * Test if item publishing is enabled
     * @return return true if enabled
     */
    boolean isPublishingEnabled();


    /**
     * Add an item to the repository by reading data from the input stream.
     * @param repository The name of the repository.
     * @param itemName The name of the item.
     * @param inSocketChannel The input stream to read the data from.
     * @param compressed true if the data is compressed otherwise uncompressed
     * @param file Contains the data to be added if inSocketChannel is null.
     * @param accessor Identifiers for the caller and indirectly their roles.
     * @throws FMEServerException
     */
    String addItem(String repository, String itemName, SocketChannel inSocketChannel, boolean compressed, File file,
                   UUID accessor) throws FMEServerException;

    /**
     * Update an item in the repository by reading data from the input stream.
     * @param repository The name of the repository.
     * @param itemName The name of the item to add.
     * @param inSocketChannel The input stream to read the data from.
     * @throws FMEServerException
     */
    String updateItem(String repository, String itemName, SocketChannel inSocketChannel, boolean compressed,
                      File file, UUID accessor) throws FMEServerException;

    /**
     * Remove an item from the repository.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item to delete.
     * @throws FMEServerException
     */
    boolean removeItem(String repositoryName, String itemName) throws FMEServerException;

    /**
     * This function imports a repository item.
     *
     * @param item Repository item info
     * @param importerId The user account ID of the person who has performed the import operation.
     * @param importDate The time when the import operation has been performed.
     * @throws FMEServerException
     */
    void importItem(final FMERepositoryItem item, final UUID importerId, final Date importDate) throws FMEServerException;

    /**
     * This function imports a repository item update.
     *
     * @param item  Item information after update.
     * @param importerId The user account ID of the person who has performed the import operation.
     * @param importDate The time when the import operation has been performed.
     * @throws FMEServerException
     */
    void importUpdateItem(FMERepositoryItem item,  final UUID importerId, final Date importDate) throws FMEServerException;
    /**
     * Reset the job metrics of an item to default.
     *
     * @param repository The name of the repository.
     * @param itemName The name of the item.
     *
     * @return true for success otherwise false
     * @throws FMEServerException
     */
    boolean resetJobMetrics(String repository, String itemName) throws FMEServerException;

    /**
     * Replace the job metrics of an item.
     *
     * @param repository The name of the repository.
     * @param itemName The name of the item.
     * @param completed
     * @param failed
     * @param aborted
     * @param duration The duration for the job
     *
     * @return true for success otherwise false
     * @throws FMEServerException
     */
    boolean replaceJobMetrics(String repository, String itemName, long completed, long failed, long aborted,
                              long duration) throws FMEServerException;

    /**
     * Tests the existence of the given resource.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item.
     * @param resourceName The name of the resource
     * @return true if the resource exists, false otherwise.
     * @throws FMEServerException
     */
    boolean itemResourceExists(String repositoryName, String itemName, String resourceName) throws FMEServerException;

    /**
     * Tests the existence of the given resource.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the item.
     * @param resourceName The name of the resource
     * @return true if the resource exists, false otherwise.
     * @throws FMEServerException
     */
    boolean itemResourceExistsCaseInsensitive(String repositoryName, String itemName, String resourceName) throws FMEServerException;

    /**
     * Get an item resource and send to client.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the corresponding item.
     * @param resourceName The name of the resource to get.
     * @param compressed if the output resource should be compressed or not
     * @param outSocketChannel The output stream to write the data on.
     * @throws FMEServerException
     */
    boolean getItemResource(String repositoryName, String itemName, String resourceName, boolean compressed,
                            SocketChannel outSocketChannel) throws FMEServerException;

    /**
     * Get an item resource and save the file locally.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the corresponding item.
     * @param resourceName The name of the resource to get.
     * @return resource as file
     * @throws FMEServerException
     */
    File getItemResource(String repositoryName, String itemName, String resourceName) throws FMEServerException;

    /**
     * Add an item resource by getting data from the input stream.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the corresponding item
     * @param resourceName The name of the resource to add.
     * @param inSocketChannel The input stream to read the data from.
     * @param compressed if the input resource is compressed or not
     * @param file optional file to be read instead of inSocketChannel
     * @throws FMEServerException
     */
    String addItemResource(String repositoryName, String itemName, String resourceName, SocketChannel inSocketChannel,
                           boolean compressed,File file) throws FMEServerException;

    /**
     * Update an item resource by getting data from the input stream.
     *
     * @param repositoryName The name of the repository.
     * @param itemName The name of the corresponding item
     * @param resourceName The name of the resource to update
     * @param inSocketChannel The input stream to read the data from.
     * @param compressed if the resource file is compressed or not
     * @param file optional resource file to be stored
     * @throws FMEServerException
     */
    String updateItemResource(String repositoryName, String itemName, String resourceName,
                              SocketChannel inSocketChannel, boolean compressed, File file) throws FMEServerException;

    /**
     * Remove an item resource.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the corresponding item.
     * @param resourceName The name of the resource to delete.
     * @throws FMEServerException
     */
    boolean removeItemResource(String repositoryName, String itemName, String resourceName) throws FMEServerException;

    /**
     * Gets the number of items in the repository.
     * @param repositoryName The name of the repository.
     * @return Returns the number of items in the repository
     * @throws FMEServerException
     */
    long getNumItemSummaries(String repositoryName) throws FMEServerException;


    /**
     * Gets a list of summary information for all of items in the repository.
     * @param repositoryName The name of the repository.
     * @param offset of the first element of the set
     * @param limit number of elements to return
     * @return Returns the list of items in the repository
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getItemSummaries(String repositoryName, long offset, long limit) throws FMEServerException;

    /**
     * Get the number of recent workspaces for a user in all repositories.
     * @param userName
     * @return the number of recent workspace summaries
     * @throws FMEServerException
     */
    long getNumRecentWorkspaceSummariesByUser(String userName) throws FMEServerException;

    /**
     * Get the recent workspaces for a user in all repositories.
     * @param userName
     * @return a list of workspace summaries
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getRecentWorkspaceSummariesByUser(String userName, long offset, long limit) throws
            FMEServerException;

    /**
     * Gets the number of workspaces from repositories.
     * @return the number of workspaces, repository 0 if no repository is found.
     * @throws FMEServerException
     */
    long getNumWorkspaces() throws FMEServerException;

    /**
     * Get the number of workspace favorites for a repository and user.
     * @param userId
     * @return the number of workspace summary items
     * @throws FMEServerException
     */
    long getNumFavoriteItemSummariesByRepUser(String repository, String userId) throws FMEServerException;

    /**
     * Get the workspace favorites for a repository and user.
     * @param userId
     * @return the list of workspace summary items
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getFavoriteItemSummariesByRepUser(String repository, String userId, long offset, long limit) throws
            FMEServerException;

    /**
     * Get the number of workspace favorites for a user in all repositories.
     * @param userId
     * @return the number of workspace summary items
     * @throws FMEServerException
     */
    long getNumFavoriteItemSummariesByUser(String userId) throws FMEServerException;

    /**
     * Get the workspace favorites for a user in all repositories.
     * @param userId
     * @return the list of workspace summary items
     * @throws FMEServerException
     */
    List<IFMEItemSummary>  getFavoriteItemSummariesByUser(String userId, long offset, long limit) throws
            FMEServerException;

    /**
     * Add a favorite item for user.
     * @param repository The name of the repository.
     * @param itemName The name of the item.
     * @param accessor Identifiers for the caller and indirectly their roles.
     * @param added The time that the item was added.
     * @throws FMEServerException
     */
    void addFavoriteItem(String repository, String itemName, UUID accessor, Date added) throws FMEServerException;

    /**
     * Remove a favorite item for user.
     * @param repository The name of the repository.
     * @param itemName The name of the item.
     * @throws FMEServerException
     */
    boolean removeFavoriteItem(String repository, String itemName, UUID accessor) throws FMEServerException;

    /**
     * Tests if a user favorite item exists.
     * @param repository The name of the repository.
     * @param itemName The name of the corresponding item.
     * @param accessor Identifiers for the caller and indirectly their roles.
     * @return Whether the user has marked as favorite the desired workspace.
     * @throws FMEServerException
     */
    public boolean favoriteItemExists(String repository, String itemName, UUID accessor) throws FMEServerException;

    //Repository views.

    /**
     * Gets the workspace with the given name in the repository. Ensure that the caller is authorized to read the workspace
     * and that userId remains.
     * @param repository The name of the repository.
     * @param itemName The name of the given workspace.
     * @return The workspace view including resource identifiers, service identifiers, and securables.
     * @throws FMEServerException
     */
    IFMEWorkspace getWorkspaceView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets the workspace with the given name in the repository.
     * @param repository The name of the repository.
     * @param itemName The name of the given item.
     * @return The workspace view (without securables) or a null workspace if the item is not found or an exception occurs.
     * @throws FMEServerException
     */
    IFMEWorkspace getWorkspaceViewNullable(String repository, String itemName) throws FMEServerException;

    /**
     * Gets the list of workspaces from the repository. Ensure that the caller is authorized to read the workspaces
     * and that userId remains.
     *
     * @param repository The name of the repository.
     * @param userId Obtains only the workspaces perform by specific user.
     * @return the list of workspace identifiers.
     * @throws FMEServerException
     */
    List<IFMEWorkspace> getWorkspacesView(String repository, String userId) throws FMEServerException;

    /**
     * Gets the workspace template with the given name in the repository. Ensure that the caller is authorized to read
     * the template and that userId remains.
     *
     * @param repository The name of the repository.
     * @param itemName the name of the template.
     * @return The template view including resource identifiers, service identifiers, and securables.
     * @throws FMEServerException
     */
    IFMETemplate getTemplateView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets the list of workspace templates in the repository. Ensure that the caller is authorized to
     * read the workspaces and that userId remains.
     *
     * @param repository The name of the repository.
     * @param userId The user.
     * @return the list of workspace template identifiers.
     * @throws FMEServerException
     */
    List<IFMETemplate> getTemplatesView(String repository, String userId) throws FMEServerException;

    /**
     * Gets the custom format with the given name in the repository.
     * @param repository The name of the repository.
     * @param itemName the name of the format.
     * @return The custom format.
     * @throws FMEServerException
     */
    IFMECustomFormat getCustomFormatView(String repository, String itemName) throws FMEServerException;

    /**
     * the list of workspace custom formats in the repository.
     * @param repository The name of the repository.
     * @param itemName the name of the custom formats to get.
     * @return the list of formats.
     * @throws FMEServerException
     */
    List<IFMECustomFormat> getCustomFormatsView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets the custom transformer with the given name in the repository.
     * @param repository The name of the repository.
     * @param itemName the name of the transformer.
     * @return The custom transformer.
     * @throws FMEServerException
     */
    IFMECustomTransformer getCustomTransformerView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets the list of workspace custom transformers from the repository.
     * @param repository The name of the repository.
     * @param itemName the list of custom transformers.
     * @return List of transformers.
     * @throws FMEServerException
     */
    List<IFMECustomTransformer> getCustomTransformersView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets a resource with its securables.
     * @param repository The name of the repository.
     * @param itemName the name of the item.
     * @param resourceName the name of the resource.
     * @return The resource with metadata such as its securables.
     * @throws FMEServerException
     */
    IFMEResource getItemResourceView(String repository, String itemName, String resourceName) throws FMEServerException;

    /**
     * Get a list of repository resources associated with the given item.
     * @param repository The name of the repository.
     * @param itemName the name of the item.
     * @return The resources with metadata such as securables (not the data itself).
     * @throws FMEServerException
     */
    List<IFMEResource> getItemResourcesView(String repository, String itemName, String resourceType) throws FMEServerException;

    /**
     * Get a list of file names (but not their data) that are associated with an item resource type.
     * @param repository the name of the repository.
     * @param itemName the name of the item.
     * @param resourceType the type of the item.
     * @return A list of file names.
     * @throws FMEServerException
     */
    List<String> getItemResourceFileNames(String repository, String itemName, String resourceType) throws FMEServerException;

    /**
     * Gets a view of a workspace summary without its resources.
     * @param repository The name of the repository.
     * @param itemName the name of the item.
     * @return The workspace summary.
     * @throws FMEServerException
     */
    IFMEWorkspaceSummary getWorkspaceSummaryView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets a list of workspace summaries in the repository.
     * @param repository The name of the repository.
     * @param userId
     * @return the list of summaries.
     * @throws FMEServerException
     */
    List<IFMEWorkspaceSummary> getWorkspaceSummariesView(String repository, String userId) throws FMEServerException;

    /**
     * Gets a list of workspace services from the repository.
     * @param repository The name of the repository.
     * @param userId
     * @return the list of workspace services.
     * @throws FMEServerException
     */
    List<IFMEWorkspaceService> getWorkspaceServicesView(String repository, String userId) throws FMEServerException;

    /**
     * Get the repository item with the given name in the repository. No resources are returned.
     * @param repository The name of the repository.
     * @param itemName the name of the item.
     * @return The item (no resources) or null if the item is not found or an exception occurs.
     * @throws FMEServerException
     */
    IFMEItem getItemView(String repository, String itemName) throws FMEServerException;

    /**
     * Gets repository identifier.
     * @param name The name of the repository.
     * @return the repository id 0 if no repository is found.
     * @throws FMEServerException
     */
    long getRepositoryID(String name) throws FMEServerException;

    /**
     * Gets the item id by name and parent identifier.
     * @param repositoryId The id of the repository where the item is in.
     * @param itemName the name of the item
     * @throws FMEServerException
     */
    public long getItemID(long repositoryId, String itemName) throws FMEServerException;

    /**
     * Adds a new property to the repository under a given item id.
     * @param itemId The item id to store the property.
     * @param property The property to store in database.
     * @throws FMEServerException
     */
    void addItemProperty(long itemId, IFMEProperty property) throws FMEServerException;

    /**
     * Updates a property in the repository under a given item id.
     * @param itemId The item id to store the property.
     * @param property The property to store in database.
     * @throws FMEServerException
     */
    void updateItemProperty(long itemId, IFMEProperty property) throws FMEServerException;

    /**
     * Tests if the property in the repository under a given item id exists.
     * @param itemId The item id to store the property.
     * @param propertyName The property name in database.
     * @throws FMEServerException
     */
    boolean itemPropertyExists(long itemId, String propertyName, String propertyCategory) throws FMEServerException;

    /**
     * Get all dataset names from the item ID of workspace passed as parameter. Utility function for
     * {@link IRepositoryManager#updateWorkspacePropertyAccessor(String, String, IFMEPropertyAccessor, boolean)}
     *
     * @param itemId Item ID of workspace to be updated
     * @return Source and destination dataset names by id for given workspace.
     * @throws FMEServerException
     */
    public DatasetIdMap getDatasets(long itemId) throws FMEServerException;

    /**
     * Returns a property accessor for the dataset properties in the project file.
     * @param itemId The item id of the workspace.
     * @return the dataset property accessor.
     * @throws FMEServerException
     */
    IFMEPropertyAccessor getDatasetPropertyAccessor(long itemId) throws FMEServerException;

    /**
     * Returns the list of schema properties for service.
     * @param serviceName The name of the service.
     * @return the schema properties.
     * @throws FMEServerException
     */
    List<IFMEProperty> getServiceSchemaProperties(String serviceName) throws FMEServerException;

    /**
     * Saves project file property accessor in database.
     * @param itemId The item id of the workspace.
     * @param accessor reference to the property accessor used to save information in database.
     */
    boolean updateWorkspacePropertyAccessor(long itemId, IFMEPropertyAccessor accessor)
            throws FMEServerException;

    /**
     * This functions updates a workspace dataset.
     * @param repositoryName The name of the repository.
     * @param itemName The name of the project file used to get metadata and update the property accessor.
     * @param accessor new property accessor to be updated in the database.
     * @param isValidationJob True if the dataset properties updated come from a project file validation.
     */
    void updateWorkspacePropertyAccessor(String repositoryName, String itemName,
                                         IFMEPropertyAccessor accessor, boolean isValidationJob) throws FMEServerException;

    /**
     * Saves dataset properties in database.
     * @param itemId The item id of the workspace.
     * @param accessor reference to the property accessor used to save information in database.
     */
    boolean updateDatasetPropertyAccessor(long itemId, IFMEPropertyAccessor accessor) throws FMEServerException;

    /**
     * This functions updates a feature type property accessor in database.
     * @param itemId The item id of the dataset.
     * @param accessor reference to the property accessor used to save information in database.
     * @return true if the accessor was updated, false otherwise.
     * @throws FMEServerException
     */
    boolean updateFeatureTypePropertyAccessor(long itemId, IFMEPropertyAccessor accessor) throws FMEServerException;

    /**
     * Saves service properties in database.
     * @param itemId The item id of the service.
     * @param accessor reference to the property accessor used to save information in database.
     * @return true if the accessor was updated, false otherwise.
     * @throws FMEServerException
     */
    boolean updateServicePropertyAccessor(long itemId, IFMEPropertyAccessor accessor) throws FMEServerException;

    /**
     * Gets the base 64 encoded thumb nail png for the item in the repository.
     * @param repository The repository name to search.
     * @param item The name of the item.
     * @return the base 64 encoded thumb nail png, or null if the item has no thumb nail.
     * @throws FMEServerException
     */
    String getItemThumbnail(String repository,String item) throws FMEServerException;

    /**
     * Updates the base 64 encoded thumb nail png for the item in the repository.
     * @param repositoryName The repository name to search.
     * @param itemName The name of the item.
     * @param thumbnail The base 64 encoded thumb nail png.
     * @throws FMEServerException
     */
    void updateItemThumbnail(String repositoryName, String itemName, String thumbnail) throws FMEServerException;



    /**
     * Updates services hostname in case core hostname changes on upgrade.
     *
     * @param hostUrl Updated host name.
     *
     * @throws FMEServerException
     */
    public void updateServicesHostname(URL hostUrl) throws FMEServerException;

    /**
     * Returns service's URL with updated host name.
     *
     * @param hostUrl Updated host name.
     * @param serviceName Name of service.
     *
     * @return Updated service URL.
     *
     * @throws FMEServerException
     */
    public String updatedServiceURL(URL hostUrl, String serviceName) throws FMEServerException;
}
