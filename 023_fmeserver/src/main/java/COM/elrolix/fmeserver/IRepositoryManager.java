package COM.elrolix.fmeserver;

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
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface used by the security manager to store and manipulate
 * the following types of entries:
 * <UL>
 * <LI>repositories
 * <LI>filesystem items
 * <LI>item resources
 * <LI>favorites
 * <LI>services
 * <LI>registered items
 * <LI>custom property accessor data
 * </UL>
 *
 */
public interface IRepositoryManager {

    /**
     * Returns a list of entries representing FME Services.
     *
     * @param identity
     *      The user that wants to view FME Services
     * @param dataStorePath
     *      Optional data store path
     *
     * @return List of all IFMEService objects found
     * @throws FMEServerException
     */
    List<IFMEService> getServices(IFMEIdentity identity, String dataStorePath) throws FMEServerException;

    /**
     * Returns an entry representing an FME Service
     *
     * @param identity
     *      The user that wants to view specific FMEService
     * @param name
     *      The unique name of the service to search for
     * @return The IFMEService entry
     * @throws FMEServerException
     */
    IFMEService getService(IFMEIdentity identity, String name) throws FMEServerException;

    /**
     * Returns a flag indicating whether an FMEService  has been added to the
     * repository
     *
     * @param name
     *      is the name that uniquely identifies the entry that will be checked
     * @return Returns true if the service name is already used.
     * @throws FMEServerException
     */
    boolean serviceExists(String name) throws FMEServerException;

    /**
     * Adds a new FME Service entry to the repository.
     *
     * @param ownerId
     *      is the owner of the service
     * @param service
     *      is the new service
     * @return Id of added FME Service
     * @throws FMEServerException
     */
    String addService(UUID ownerId, IFMEService service) throws FMEServerException;

    /**
     * Updates an existing service entry in the repository.
     *
     * @param service
     *      The FMEService to be updated
     * @return Id of the updated FME Service
     * @throws FMEServerException
     */
    String updateService(IFMEService service) throws FMEServerException;

    /**
     * Removes an existing service entry from the repository.
     *
     * @param name
     *      is the name that uniquely identifies the service to remove
     * @return True if service was removed
     * @throws FMEServerException
     */
    boolean removeService(String name) throws FMEServerException;

    /**
     * Returns a list of FMEServiceSummary.
     *
     * @return list of FMEServiceSummary
     */
    List<IFMEServiceSummary> getServiceSummaries(String serviceName, String datasetName) throws FMEServerException;

    /**
     * Returns the items of the given type in the named repository that are registered with the
     * named service. Note the argument order: repository name, then item type, then service name.
     * This differs from the single-item methods below, which put the item path before the
     * repository name.
     */
    List<IFMEItem> getRegisteredItems(final String repositoryName, final IFMEItem.ItemType itemType, String serviceName) throws FMEServerException;

    /**
     * Checks whether one item is registered with one service. The order is path, repository name,
     * service name, the reverse of most methods in this interface. All three are Strings, so a
     * swapped pair still compiles and simply looks up the wrong entry.
     */
    boolean isItemRegistered(String fullPath, String repoName, String serviceName) throws FMEServerException;

    /**
     * Registers the item at fullPath in repoName with serviceName, using the same path,
     * repository, service order as isItemRegistered. Failures surface as FMEServerException. The
     * boolean result is separate from that, so callers that care about the outcome must read it
     * instead of relying on the absence of an exception.
     */
    boolean registerItem(String fullPath, String repoName, String serviceName) throws FMEServerException;

    /**
     * Undoes registerItem for the same path, repository and service triple. It takes the same
     * argument order, so a register call and its matching deregister call can pass identical
     * arguments. As with registerItem, the boolean result is reported separately from any
     * FMEServerException.
     */
    boolean deregisterItem(String fullPath, String repoName, String serviceName) throws FMEServerException;

    /**
     * Lists the names of the services the item is registered with. The order here is repository
     * name first, then path, which is the opposite of the three methods above. Do not copy
     * arguments from an isItemRegistered or registerItem call without swapping them.
     */
    List<String> getItemRegisteredServicesNames(String repoName, String fullPath) throws FMEServerException;

    /**
     * Returns the number of repositories
     * The user that requests this method should have browse access (or above) to
     * all items that should be summed. Items that are summed are databases, files,
     * folder, workspaces, templates.
     *
     * @param identity is the user that wants the number of items included in the repositories.
     * Access to all items that are summed is required.
     * @return The number of repositories that the user has permission
     * to browse in the repository
     * @throws FMEServerException
     */
    long getNumRepositories(IFMEIdentity identity) throws FMEServerException;

    /**
     * Returns the number of repositories owned by the supplied user
     * The user that requests this method should have browse access (or above) to
     * all items that should be summed. Items that are summed are databases, files,
     * folder, workspaces, templates.
     *
     * @param ownerName is the user that wants the number of items included in the repositories
     * owned by this user. Access to all items that are summed is required.
     * @return The number of repositories owned by this user.
     * @throws FMEServerException
     */
    long getNumRepositoriesOwned(String ownerName) throws FMEServerException;

    /**
     * Returns a list of entries representing repositories.
     * The user that requests this method should have browse access (or above) to
     * all items that should be included in the list. Items included in the list are
     * databases, files, folders, workspaces, templates.
     *
     * @param identity is the user that wants the list of repositories. Access to all
     * items included is required.
     * @param start is index of a starting repository to be included from the list of all entries.
     * @param count is the number of entries to be returned.
     * @return The list of repositories to which the user has access.
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositories(IFMEIdentity identity, long start, long count) throws FMEServerException;

    /**
     * Returns a list of entries representing repositories owned by the supplied
     * user. The user that requests this method should have browse access (or above) to
     * all items that should be included in the list. Items included in the list are
     * databases, files, folders, workspaces, templates.
     *
     * @param identity is the user that wants the list of repositories. Access to all
     * items included is required.
     * @param ownerName is the user that wants the list of repositories owned by this user.
     * @param start is index of a starting repository to be included from the list of all entries.
     * @param count is the number of entries to be returned.
     * @return The list of repositories to which the user has access.
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositoriesOwned(IFMEIdentity identity, String ownerName, long start, long count) throws FMEServerException;

    /**
     * Returns a list of IFMERepository objects.
     *
     * @param identity The user that wants to view repositories
     * @return List of all IFMERepository objects found
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositories(IFMEIdentity identity) throws FMEServerException;

    /**
     * Returns a list of IFMERepository objects owned by the specified owner.
     *
     * @param identity The user that wants to view repositories
     * @param ownerName The name of the owner
     * @return List of all IFMERepository objects found
     * @throws FMEServerException
     */
    List<IFMERepository> getRepositoriesOwned(IFMEIdentity identity, String ownerName) throws FMEServerException;

    /**
     * Returns a flag indicating whether an IFMERepository has been added to the
     * repository
     * @param name name is the name that uniquely identifies the entry that will be checked
     * @return true if repository name is used.
     * @throws FMEServerException
     */
    boolean repositoryExists(String name) throws FMEServerException;

    /**
     * Returns a flag indicating whether an IFMERepository has been added to the
     * repository, with at least one repository having the same case-insensitive name
     * @param name name is the name that uniquely identifies the entry that will be checked
     * @return true if repository name is used.
     * @throws FMEServerException
     */
    boolean repositoryExistsCaseInsensitive(String name) throws FMEServerException;

    /**
     * Returns an entry representing an IFMERepository object.
     * @param workerIdentity The identity of the worker making the request.
     * The caller needs the UM_READ_REPOSITORY permission in "Repositories"
     * @param name The unique name of the IFMEItem to search for
     * @return The IFMERepository entry
     * @throws FMEServerException
     */
    IFMERepository getRepository(IFMEIdentity workerIdentity, String name) throws FMEServerException;

    /**
     * Adds a new entry of type IFMERepository to the repository.
     * @param ownerId The id of the user who will own the new repository.
     * @param repository The IFMERepository object to add to the repository
     * @return Id of added IFMERepository object
     * @throws FMEServerException
     */
    String addRepository(UUID ownerId, IFMERepository repository) throws FMEServerException;

    /**
     * Updates an entry of type IFMERepository in the repository.
     * @param repository The IFMERepository object with updated metadata
     * @return Id of updated IFMERepository object
     * @throws FMEServerException
     */
    String updateRepository(IFMERepository repository) throws FMEServerException;

    /**
     * Removes an existing repository from the repository.
     * @param repositoryName Is the name that uniquely identifies the repository to remove
     * @return True if repository was removed
     * @throws FMEServerException
     */
    boolean removeRepository(String repositoryName) throws FMEServerException;

    /**
     * Returns a flag indicating whether an IFMEItem has been added to the
     * repository
     * @param repositoryName Is the name of the repository where the item is located
     * @param name Is the name that uniquely identifies the entry that will be checked
     * @return True if item exists.
     * @throws FMEServerException
     */
    boolean itemExists(String repositoryName, String name) throws FMEServerException;

    /**
     * Returns a flag indicating whether an IFMEItem has been added to the
     * repository
     * @param repositoryName Is the name of the repository where the item is located
     * @param name Is the name that uniquely identifies the entry that will be checked
     * @return True if item exists.
     * @throws FMEServerException
     */
    boolean itemExistsCaseInsensitive(String repositoryName, String name) throws FMEServerException;

    /**
     * Returns the contents of an existing IFMEItem from the given repository
     * via a stream. A new file not found failure condition is added if the
     * given fullPath is empty or null.
     *
     * @param repositoryName Is the name of the repository where the item is determined to be located.
     * @param fullPath Is the name that uniquely identifies the item to be read.
     * @param byteStream the item contents is written to this socket.
     * @param errorOnManifest Whether or not to throw a new manifest exception.
     * @return True if the item was found and read
     * @throws FMEServerException
     */
    boolean getItem(final String repositoryName,
                    final String fullPath,
                    final SocketChannel byteStream,
                    final boolean errorOnManifest) throws FMEServerException;

    /**
     * Returns the contents of an existing IFMEItem from the given repository
     * as a temporary file which will be deleted on server shutdown.
     *
     * @param repositoryName Is the name of the repository where the item is determined to be located.
     * @param fullPath Is the name that uniquely identifies the item to be read.
     * @return A temporary file containing the contents of the named item
     * @throws FMEServerException if the item was not found.
     */
    File getItem(final String repositoryName, final String fullPath) throws FMEServerException;

    /**
     * Adds a new entry of type IFMEItem to the given repository.
     * A new file upload failure condition is added if the given fullPath is empty or null.
     *
     * @param repositoryName Is the name of the repository where the item will be added.
     * @param fullPath Is the name that uniquely identifies the item to be added.
     * @param byteStream The stream that contains the item to be added
     * @param errorOnManifest Whether or not to throw a new manifest exception.
     * @param fmeServerRoot The FME Server root directory
     * @param ownerId The user id of the owner of the item
     * @return Id of added Item
     * @throws FMEServerException
     */
    String addItem(final String repositoryName,
                   final String fullPath,
                   final SocketChannel byteStream,
                   final boolean errorOnManifest,
                   final File fmeServerRoot,
                   final UUID ownerId) throws FMEServerException;

    /**
     * Updates an existing entry of type IFMEItem in the given repository.
     * A new file upload failure condition is added if the given fullPath is empty or null.
     *
     * @param repositoryName Is the name of the repository where the item will be added.
     * @param fullPath Is the name that uniquely identifies the item to be updated.
     * @param byteStream The stream that contains the item to be used for updating content.
     *   This is optional.
     * @param errorOnManifest Whether or not to throw a new manifest exception.
     * @param fmeServerRoot The FME Server root directory
     * @param ownerId is the owner of the added item
     * @return Id of updated Item
     * @throws FMEServerException
     */
    String updateItem(final String repositoryName,
                      final String fullPath,
                      final SocketChannel byteStream,
                      final boolean errorOnManifest,
                      final File fmeServerRoot,
                      final UUID ownerId) throws FMEServerException;

    /**
     * Removes an existing entry from the repository
     *
     * Except: if the item is a log file created under the FME_SERVER_DIR/Repositories directory,
     * it is removed immediately.
     *
     * @param repositoryName Is the name of the repository where the item is located.
     * @param fullPath Is the name that uniquely identifies the item to be removed.
     * @return True if item was successfully removed
     * @throws FMEServerException
     */
    boolean removeItem(String repositoryName, String fullPath) throws FMEServerException;

    /**
     * Imports an entry of type IFMEItem to the given repository.
     *
     * We do not use IFMEItemChecksum here because both source and
     * destination directories are accessible.
     *
     * @param repositoryName
     *            is the name that uniquely identifies the repository where
     *            the item will be added, or updated
     * @param name
     *            is the name that uniquely identifies the item to be added,
     *            or updated
     * @param file is the same as the resolved path except that it must be
     *            canonical and normalized. For example:
     *            IRepositoryManager.addItem("MyRepository",
     *            "Workspace1.wor", new IFMEItemChecksum(), new
     *            File("/path/to/fme/Repositories/MyRepository/Workspace1.wor"))
     * @param owner
     *            is the user id of the item owner
     * @param lastModified
     *            is the last modified date of the item
     * @throws FMEServerException
     */
    void importItem(String repositoryName, String name, File file, UUID owner, Date lastModified) throws FMEServerException;

    /**
     * Does a createOrUpdate operation (full upsert) of IFMEItem to the given repository.
     *
     * IFMEItem objects are identified by containing Repository UUID plus
     * item folder path plus item path.
     * This method will either create a new item metadata or update existing.
     *
     * Note: This operation differs from importItem() as it doesn't require a
     * duplicate check.
     *
     * @param repositoryName
     *            is the name that uniquely identifies the repository where
     *            the item will be added, or updated
     * @param itemFullPath
     *            is the path to the item to be added, or updated.
     * @param file
     *            is the same as the resolved path except that it must be
     *            canonical and normalized.
     *            For example: IRepositoryManager.addItem("MyRepository", "Workspace1.wor", new IFMEItemChecksum(),
     *            new File("/path/to/fme/Repositories/MyRepository/Workspace1.wor"))
     * @param owner
     *            is the user id of the item owner
     * @param lastModified
     *            is the last modified date of the item
     * @throws FMEServerException
     */
    void importUpdateItem(String repositoryName, String itemFullPath, File file,
                          UUID owner, Date lastModified) throws FMEServerException;

    /**
     * Resets the FME Job Metrics values of a specified IFMEItem
     * @param repositoryName Is the repository the item belongs to
     * @param itemName Is the name of the item
     * @return True if the values were reset
     * @throws FMEServerException
     */
    boolean resetJobMetrics(String repositoryName, String itemName) throws FMEServerException;

    /**
     * Returns a flag indicating whether item has an item resource with given name and folder.
     *
     * @param repositoryName
     *        The repository where the item is added
     * @param fullItemPath
     *        The path to the item, relative to the repository
     * @param name
     *        unique name use to identify an item resource
     *
     * @return Boolean value indicating status of existence.
     * @throws FMEServerException
     */
    boolean itemResourceExists(String repositoryName, String fullItemPath, String name) throws FMEServerException;

    /**
     * Returns a flag indicating whether an  item from the given repository
     * has an item resource with given name and folder.
     *
     * @param repositoryName
     *        The repository where the item is added
     * @param fullItemPath
     *        The path to the item, relative to the repository
     * @param name
     *        unique name use to identify an item resource
     * @return Boolean value indicating status of existence.
     * @throws FMEServerException
     */
    boolean itemResourceExistsCaseInsensitive(String repositoryName, String fullItemPath, String name) throws FMEServerException;

    /**
     * Returns the contents of an existing item resource from the given
     * repository via a stream
     *
     * @param repositoryName
     *        The name of the repository where the item is located
     * @param fullItemPath
     *        The path to the item, relative to the repository
     * @param name
     *        The name of the item resource to return
     * @param errorOnManifest Whether or not to throw a new manifest exception.
     * @param byteStream
     *        The item contents is written to this socket.
     * @return True if the item resource was found and read
     * @throws FMEServerException
     */
    boolean getItemResource(String repositoryName, String fullItemPath, String name, boolean errorOnManifest, SocketChannel byteStream) throws FMEServerException;

    /**
     * Returns the contents of an existing item resource from the given
     * repository via a temporary file that will be deleted on server shutdown.
     *
     * @param repositoryName
     *        The name of the repository where the item is located
     * @param fullItemPath
     *        The path to the item, relative to the repository
     * @param name
     *        The name of the item resource to return
     * @return A temporary file containing the contents of the item resource
     * @throws FMEServerException
     */
    File getItemResource(String repositoryName, String fullItemPath, String name) throws FMEServerException;

    /**
     * Adds a new entry of type IFMEItemResource to the repository.
     * @param repositoryName The name of the repository where the item resource will be added.
     * @param fullItemPath   Path to the item that will own the resource, relative to the repository
     * @param name           The name that uniquely identifies the item resource to be added.
     * @param byteStream     The stream that contains the item resource to be added
     * @param errorOnManifest Whether or not to throw a new manifest exception.
     * @param fmeServerRoot The FME Server root directory
     * @return Id of added IFMEItemResource object
     * @throws FMEServerException
     */
    String addItemResource(String repositoryName,
                           String fullItemPath,
                           String name,
                           SocketChannel byteStream,
                           boolean errorOnManifest,
                           File fmeServerRoot) throws FMEServerException;

    /**
     * Updates an existing entry of type IFMEItemResource in the given repository.
     * @param repositoryName The name of the repository where the item resource is located
     * @param fullItemPath Path to the item that owns the resource, relative to the repository
     * @param name The name that uniquely identifies the item resource to be added
     * @param byteStream The stream that contains the item resource to be added
     * @param errorOnManifest Whether or not to throw a new manifest exception.
     * @param fmeServerRoot The FME Server root directory
     * @return Id of updated IFMEItemResource object
     * @throws FMEServerException
     */
    String updateItemResource(String repositoryName,
                              String fullItemPath,
                              String name,
                              SocketChannel byteStream,
                              boolean errorOnManifest,
                              File fmeServerRoot) throws FMEServerException;

    /**
     * Removes an existing item resource entry from the repository
     * @param repositoryName The name of the repository where the item resource is located
     * @param fullItemPath Path to the item that owns the resource, relative to the repository
     * @param name The name uniquely identifies the item resource to be deleted
     * @return True if item resource was removed
     * @throws FMEServerException
     */
    boolean removeItemResource(String repositoryName, String fullItemPath, String name) throws FMEServerException;

    /**
     * Returns the number item summaries in the given repository
     * @param repositoryName is the name of the repository
     * @return The number of item summaries included in the
     * given repository
     * @throws FMEServerException
     */
    long getNumItemSummaries(String repositoryName) throws FMEServerException;

    /**
     * Returns a list of item summaries.
     *
     * @param repositoryName is the name of the repository to be included
     * @param start is index of a starting item summary to be included from the list of all item summaries.
     * @param count is the number of item summaries to be returned.
     *
     * @return List of item summaries
     *
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getItemSummaries(String repositoryName, long start, long count)
            throws FMEServerException;

    /**
     * Returns the number of recent workspace summaries of the given user.
     *
     * @param name The user name
     * @return The count of recent workspace summaries
     * @throws FMEServerException
     */
    long getNumRecentWorkspaceSummariesByUser(String name) throws FMEServerException;

    /**
     * Returns the recent workspace summaries of the given user.
     *
     * @param name The user name
     * @param start The 0-based offset from first item
     * @param count The number of items to return
     * @return List of recent workspace summaries
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getRecentWorkspaceSummariesByUser(String name, long start, long count)
            throws FMEServerException;

    /**
     * Returns the number of favorite items in the repository that belong to this user
     * If repositoryName is null, the number of favorite items for all repositories is returned.
     * If repositoryName is null or empty, all favorite items are included.
     *
     * @param repositoryName The repository to get the item summaries from
     * @param userName The user whose favorite item summaries to retrieve
     * @return The count of favorite items
     * @throws FMEServerException
     */
    long getNumFavoriteItemSummariesByRepUser(String repositoryName, String userName) throws FMEServerException;

    /**
     * Returns all the favorite workspaces associated with the user passed.
     *
     * @param repository
     *        The repository name that contains the workspaces
     * @param user
     *        The user for which the favorite workspaces are to be listed
     * @param start
     *        The 0-based offset from first item
     * @param count
     *        The number of items to return
     * @return List<IFMEItemSummary> A list of all favorite workspaces.
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getFavoriteItemSummariesByRepUser(String repository, String user, long start, long count)
        throws FMEServerException;

    /**
     * @param username user name
     * @return The number of favorite workspaces that the specified user has
     * @throws FMEServerException
     */
    long getNumFavoriteItemSummariesByUser(String username) throws FMEServerException;

    /**
     * Returns all the favorite workspaces associated from any repository that belong to the user passed
     *
     * @param user The user for which the favorite workspaces are to be listed
     * @param start The 0-based offset from first item
     * @param count The number of Items to return
     * @return List<IFMEItemSummary> A list of all favorite workspaces.
     * @throws FMEServerException
     */
    List<IFMEItemSummary> getFavoriteItemSummariesByUser(String user, long start, long count) throws FMEServerException;

    /**
     * Adds an item to the list of favorites of a user.
     *
     * @param repositoryName The repository where workspace will be added
     * to users list of favorites.
     * @param fullItemPath The name of the item to be added to the list of favorites,
     * relative to the repository
     * @param userOid The id of the user to which this item will be added to the list of favorites.
     * @throws IllegalArgumentException, FMEServerException
     */
    void addFavoriteItem(String repositoryName, String fullItemPath, UUID userOid) throws FMEServerException;

    /**
     * Removes an item to the list of favorites of a user.
     * Given user account may or may not be favorites of the given item.
     *
     * @param repositoryName The repository where workspace will be removed
     * @param fullItemPath The name of the item to be removed from the list of favorites,
     * relative to the repository
     * @param user The user from which this item will be removed from the list of favorites.
     * @return true if the favorite entry exists and deleted, false otherwise
     * @throws FMEServerException
     */
    boolean removeFavoriteItem(String repositoryName, String fullItemPath, UUID user) throws FMEServerException;

    /**
     * Returns true if the list of favorites of a user contains the item.
     * False otherwise.
     *
     * @param repositoryName The repository where workspace will be checked
     * @param fullItemPath The name of the item to be checked in the list of favorites,
     * relative to the repository
     * @param user The user from which this item will be checked against the list of favorites.
     * @return true if the favorite entry exists, false otherwise
     * @throws FMEServerException
     */
    boolean favoriteItemExists(String repositoryName, String fullItemPath, UUID user) throws FMEServerException;

    /**
     * Returns view object of a IFMEWorkspace object
     * @param repositoryName The name of the repository from which the the data was requested
     * @param fullPath Path to the workspace relative to the repository
     * @return IFMEWorkspace View object of a IFMEWorkspace object
     * @throws FMEServerException
     */
    IFMEWorkspace getWorkspaceView(String repositoryName, String fullPath) throws FMEServerException;

    /**
     * Returns view objects of all workspaces
     * @param repositoryName Is the name of the repository from which the the data was requested
     * @param startFolder Is the path to the item to start search. Search will include subfolders.
     * @return List<IFMEWorkspace> List of view objects of selected IFMEItem objects
     * @throws FMEServerException
     */
    List<IFMEWorkspace> getWorkspacesView(String repositoryName, String startFolder) throws FMEServerException;

    /**
     * Returns view object of a IFMETemplate object
     * @param repositoryName The name of the repository from which the the data was requested
     * @param fullTemplatePath Path to the template relative to the repository
     * @return IFMETemplate View object of a IFMETemplate object
     * @throws FMEServerException
     */
    IFMETemplate getTemplateView(String repositoryName, String fullTemplatePath) throws FMEServerException;

    /**
     * Returns view objects of all templates in the given repository
     * @param repositoryName The name of the repository from which the the data was requested
     * @param startFolder Is the path to the item to start search. Search will include subfolders.
     * @return List<IFMETemplate> List of view objects of templates in the repository
     * @throws FMEServerException
     */
    List<IFMETemplate> getTemplatesView(String repositoryName, String startFolder) throws FMEServerException;

    /**
     * Returns view object of a IFMECustomFormat object
     * @param repositoryName Is the name of the repository from which the data was requested
     * @param datasetName Is the path to the dataset relative to the repository
     * @return IFMECustomFormat View object of a IFMECustomFormat object
     * @throws FMEServerException
     */
    IFMECustomFormat getCustomFormatView(String repositoryName, String datasetName) throws FMEServerException;

    /**
     * Returns view objects of all custom formats in the given repository
     * @param repositoryName The name of the repository from which the the data was
     * requested
     * @param startFolder Is the path to the item to start search.
     * Search will include subfolders.
     * @return List<IFMECustomFormat> List of view objects of all available
     * custom formats in the repository
     * @throws FMEServerException
     */
    List<IFMECustomFormat> getCustomFormatsView(String repositoryName, String startFolder) throws FMEServerException;

    /**
     * Returns view object of a IFMECustomTransformer object
     *
     * @param repositoryName Is the name of the repository from which the data was requested
     * @param datasetName Is the path to the dataset relative to the repository
     *
     * @return IFMECustomTransformer View object of a IFMECustomTransformer object
     *
     * @throws FMEServerException
     */
    IFMECustomTransformer getCustomTransformerView(String repositoryName, String datasetName) throws FMEServerException;

    /**
     * Returns view objects of all custom transformers in the given repository
     * @param repositoryName The name of the repository from which the the data was
     * requested
     * @param startFolder Is the path to the item to start search.
     * Search will include subfolders.
     * @return List<IFMECustomTransformer> List of view objects of all available
     * custom transformers in the repository
     * @throws FMEServerException
     */
    List<IFMECustomTransformer> getCustomTransformersView(String repositoryName, String startFolder) throws FMEServerException;

    /**
     * Returns view object of a IFMEResource object
     *
     * @param repositoryName Is the name of the repository from which the the data was requested
     * @param startFolder Is the path to the item for which the resource must be returned.
     * @param resourceId The identifier of the resource to return
     * @return IFMEResource View object of a IFMEResource object
     *
     * @throws FMEServerException
     */
    IFMEResource getItemResourceView(String repositoryName, String startFolder, String resourceId) throws FMEServerException;

    /**
     * Returns a list of resources for the given item in the given repository
     * @param repositoryName Is the name of the repository from which the the data was requested
     * @param startFolder Is the path to the item for which the resources must be returned.
     * @param fileType The type of the resources, for example "Helper" and "Workspace"
     * @return List<IFMEResource> List of view objects of all available
     * resources for the given item in the given repository
     * @throws FMEServerException
     */
    List<IFMEResource> getItemResourcesView(String repositoryName, String startFolder, String fileType)
            throws FMEServerException;

    /**
     * Returns view object of a IFMEWorkspaceSummary object
     * @param repositoryName Is the name of the repository from which the item is determined to be located
     * @param fullPath Is the name of the item to be read
     * @return IFMEWorkspaceSummary View object of a IFMEWorkspaceSummary object
     * @throws FMEServerException
     */
    IFMEWorkspaceSummary getWorkspaceSummaryView(String repositoryName, String fullPath) throws FMEServerException;

    /**
     * Returns view objects of all IFMEWorkspaceSummary compatible items
     * @param repositoryName Is the name of the repository from which the the data was requested
     * @param startFolder Is the path to the item to start search. Search will include subfolders.
     * @return List<IFMEWorkspaceSummary> List of view objects of selected IFMEItem objects
     * @throws FMEServerException
     */
    List<IFMEWorkspaceSummary> getWorkspaceSummariesView(String repositoryName, String startFolder)
            throws FMEServerException;

    /**
     * Returns view objects of all IFMEWorkspaceService compatible items
     * @param repositoryName Is the name of the repository from which the the data was requested
     * @param fullPath Is the path of the workspace to be searched for related services
     * @return List<IFMEWorkspaceService> List of view objects of selected IFMEItem objects
     * @throws FMEServerException
     */
    List<IFMEWorkspaceService> getWorkspaceServicesView(String repositoryName, String fullPath)
            throws FMEServerException;

    /**
     * Returns view object of a IFMEItem object
     * @param repositoryName Is the name of the repository from which the the data was requested
     * @param fullPath Is the name of the item view to be created.
     * @return IFMEItem View object of a IFMEItem object
     * @throws FMEServerException
     */
    IFMEItem getItemView(String repositoryName, String fullPath) throws FMEServerException;

    /**
     * Returns the id of a repository.
     * @param repositoryName The name of the repository that will be looked up.
     * @return The id of the given repository.
     * @throws FMEServerException
     */
    long getRepositoryID(String repositoryName) throws FMEServerException;

    /**
     * Get the database ID of the workspace/source dataset item model.
     *
     * @param repositoryID
     *        The database ID of the repository containing the workspace
     * @param fullPathInRepo
     *        The path of the workspace/source dataset in repo
     *
     * @return the id of the item
     * @throws FMEServerException
     */
    long getItemID(long repositoryID, String fullPathInRepo) throws FMEServerException;

    /**
     * Adds an IFMEProperty object to the given workspace or dataset.
     * @param itemID
     *        The id of the workspace or dataset to have the property added.
     * @param property
     *        The property that will be added to the given workspace or dataset.
     */
    void addItemProperty(long itemID, IFMEProperty property) throws FMEServerException;

    /**
     * Updates an IFMEProperty object in the given workspace or dataset.
     * @param itemID
     *        The id of the workspace or dataset whose property will be updated.
     * @param property
     *        The property that will be updated on the given workspace or dataset.
     */
    void updateItemProperty(long itemID, IFMEProperty property) throws FMEServerException;

    /**
     * Checks whether the given workspace or dataset contains the property whose name and
     * category are described by the input parameters.
     * @param itemID
     *        The ID of the workspace or dataset that the input name and category describe.
     * @param name
     *        The name that describes the existing property of the workspace or dataset.
     * @param category
     *        The category that describes the existing property of the workspace or dataset.
     * @return boolean Returns true if the workspace or dataset contains the property described by
     * the input name and category. If it does not, or the given itemID does not exist, false is returned.
     */
    boolean itemPropertyExists(long itemID, String name, String category) throws FMEServerException;

    /**
     * Returns the ids of the datasets belonging to this workspace repository item so that they can be used when
     * fetching the source and destination dataset property accessors.
     *
     * @param repositoryItemId the database id of the workspace repo item in the repository
     * @return the DatasetIdMap containing the source and destination dataset ids (if any)
     * @throws FMEServerException
     */
    DatasetIdMap getDatasets(long repositoryItemId) throws FMEServerException;

    /**
     * Fetches the dataset property accessor data that belongs to the internal dataset database id.
     *
     * @param datasetID The internal database id for the dataset
     *
     * @return the dataset property accessor data associated with this dataset
     * @throws FMEServerException if the dataset doesn't exist
     */
    IFMEPropertyAccessor getDatasetPropertyAccessor(long datasetID) throws FMEServerException;

    /**
     * Get all the dataset metadata property values for a given service name.
     *
     * @param serviceName
     *        The service name of service whose values are to be extracted
     *
     * @return a list of property values
     * @throws FMEServerException
     */
    List<IFMEProperty> getServiceSchemaProperties(String serviceName) throws FMEServerException;

    /**
     * Creates or replaces the property accessor data associated with a given workspace
     *
     * @param workspaceId The workspace identifier
     * @param accessor The workspace property accessor
     *
     * @return true, if accessor data saved
     * @throws FMEServerException
     */
    boolean updateWorkspacePropertyAccessor(long workspaceId, IFMEPropertyAccessor accessor) throws FMEServerException;

    /**
     * Updates or inserts workspace custom metadata property value to the database.
     *
     * Set overwrite to `false` if you're going to upload custom properties only.
     * This would avoid destroying properties the user entered in Workbench.
     *
     * @param repositoryName - repository name
     * @param fullItemPath - workspace folder path
     * @param workspaceAccessor - workspace custom metadata to store in the database
     * @param overwrite - if set to `true` updates Workspace custom metadata completely
     */
    void updateWorkspacePropertyAccessor(String repositoryName, String fullItemPath,
                                         IFMEPropertyAccessor workspaceAccessor, boolean overwrite) throws FMEServerException;

    /**
     * Creates or replaces existing the property accessor data associated with a given dataset
     *
     * @param datasetID The dataset identifier
     * @param accessor The dataset property accessor
     *
     * @return true, if accessor data saved
     * @throws FMEServerException
     */
    boolean updateDatasetPropertyAccessor(long datasetID, IFMEPropertyAccessor accessor) throws FMEServerException;

    /**
     * Creates or replaces existing property accessor data associated with a given feature type
     *
     * @param featureTypeID
     *        The feature type ID of feature type whose accessor data is to be updated
     * @param accessor
     *        The property accessor data
     *
     * @return true, if the accessor data is successfully saved
     * @throws FMEServerException
     */
    boolean updateFeatureTypePropertyAccessor(long featureTypeID, IFMEPropertyAccessor accessor)
            throws FMEServerException;

    /**
     * Creates or replaces existing property accessor data associated with a given service
     *
     * @param serviceID
     *        The ID of the service whose accessor data is to be updated
     * @param accessor
     *        The property accessor data
     *
     * @return true, if the accessor data is successfully saved
     * @throws FMEServerException
     */
    boolean updateServicePropertyAccessor(long serviceID, IFMEPropertyAccessor accessor) throws FMEServerException;

    /**
     * Gets the thumbnail image of the given item
     *
     * @param repositoryName the name of the repository
     * @param fullItemPath   the full path of the item
     *
     * @return the base64 encoded thumbnail of the item
     * @throws FMEServerException
     */
    String getItemThumbnail(String repositoryName, String fullItemPath) throws FMEServerException;

    /**
     * Updates the thumbnail of the given item.
     * If the new thumbnail value is null or empty, the thumbnail will be removed
     *
     * @param repositoryName   the name of the repository
     * @param fullItemPath     the full path of the item
     * @param newThumbnailData the thumbnail data. This must be the base64
     * encoded thumbnail
     * @throws FMEServerException
     */
    void updateItemThumbnail(String repositoryName, String fullItemPath, String newThumbnailData)
            throws FMEServerException;

    /**
     * The names of the datasets associated with the dataset IDs of the destination and source dataset.
     */
    class DatasetIdMap {
        /**
         * Maps dataset database IDs to dataset names. The keys are the IDs that
         * getDatasetPropertyAccessor(long) accepts. Both fields start as null and stay null unless
         * something assigns them, so a workspace with no source datasets may leave this field
         * null; check for null before iterating. The fields have no access modifier, so only code
         * in COM.elrolix.fmeserver can read or set them, even though the nested class itself is
         * implicitly public and static. Keys are boxed Long: a long ID autoboxes correctly on
         * lookup, but get(5) with an int literal boxes to Integer and returns null, whereas
         * get(5L) finds the entry.
         */
        Map<Long, String> source = null;
        /**
         * Same shape and null rule as source, but for destination datasets. An empty map and null
         * are not interchangeable for callers that only test one of them.
         */
        Map<Long, String> destination = null;
    }
}
