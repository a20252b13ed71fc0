package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A shared resource is a directory hierarchy quite like a standard file system. 
 * Users deploy shared resources to fulfill additional requirements of their workspaces. 
 * As a shared resource can contain arbitrarily complex directory structures, 
 * programmatic access to the resources can be accomplished through a set of APIs.
 * @see IFMEFileInfo 
 */
public interface IFMESharedResource extends IEncodable
{
    /**
     * Returns the requested shared resource name.
     */
    String getName();

    /**
     * Returns the owner of the shared resource
     */
    String getOwner();

    /**
     * Returns the ID of the owner of the shared resource, or null where it is not known
     */
    UUID getOwnerID();

    /**
     * Returns whether if shared resource can be shared between users or not.
     */
    boolean isShareable();

    /**
     * Returns the shared resource display name.
     */
    String getDisplayName();

    /**
     * Returns the description of the shared resource
     */
    String getDescription();

    /**
     * Returns whether if shared resource can be migrated between servers or not.
     */
    boolean isMigratable();

    /**
     * Returns the shared resource type.
     */
    String getType();

    /**
     * Returns the shared resource property accessor.
     */
    IFMEPropertyAccessor getPropertyAccessor();

    /**
     * Checks to see if the supplied shared resource path contains existent resource.
     * @param path The shared resource path to test for existence.
     * @return boolean TRUE if the path exists, FALSE otherwise
     */
    boolean exists(IFMEPath path) throws FMEServerException;

    /**
     * Downloads the shared resource to the local destination file.
     * @param srcPath the source shared resource path
     * @param destinationFile the destination file path
     * @return boolean TRUE if the operation is successful, FALSE otherwise
     */
    boolean download(IFMEPath srcPath, File destinationFile) throws FMEServerException;

    /**
     * Uploads the local source file to the specified shared resource path.
     * @param srcFile the source file path
     * @param destinationPath the destination shared resource path
     */
    void upload(File srcFile, IFMEPath destinationPath) throws FMEServerException;

    /**
     * Generates the download URL for the specified shared resource path. 
     * An optional related IFMEParameter can be list to provide context specific data.
     * 
     * @param sharedResourcePath The source shared resource path
     * @param propertyMap optional related IFMEParameter  
     * @see IFMESharedResourceManager#getDownloadUrlParameterInfoList()
     */
    String generateDownloadUrl(IFMEPath sharedResourcePath, Map<String, String> propertyMap) throws FMEServerException;

    /**
     * Generates the upload URL for the specified shared resource path. An optional propertyMap can be list to provide context specific data.
     * @param sharedResourcePath The destination shared resource path
     * @param propertyMap optional related IFMEParameter 
     * @see IFMESharedResourceManager#getUploadUrlParameterInfoList()
     */
    String generateUploadUrl(IFMEPath sharedResourcePath, Map<String, String> propertyMap) throws FMEServerException;

    /**
     * Copies the shared resource from source path to destination path.
     * @param src The source shared resource path
     * @param dest the destination shared resource path 
     */
    void copy(IFMEPath src, IFMEPath dest) throws FMEServerException;

    /**
     * Moves the shared resource from source path to destination path.
     * @param src The source shared resource path
     * @param dest the destination shared resource path 
     */
    void move(IFMEPath src, IFMEPath dest) throws FMEServerException;

    /**
     * Retrieves information about a shared resource object.
     * @param sharedResourcePath The shared resource path
     */
    IFMEFileInfo get(IFMEPath sharedResourcePath) throws FMEServerException;

    /**
     * Retrieves information about a shared resource object.
     * @param srcPath The shared resource path
     * @param propertyMap
     */
    IFMEFileInfo get(IFMEPath srcPath, Map<String, String> propertyMap) throws FMEServerException;

    /**
     * Retrieves a list of files and sub-directories under the given path.
     * @param path The shared resource path
     */
    List<IFMEFileInfo> list(IFMEPath path) throws FMEServerException;

    /**
     * Retrieves a list of files and sub-directories under the given path.
     * @param path The shared resource path
     * @param propertyMap 
     */
    List<IFMEFileInfo> list(IFMEPath path, Map<String, String> propertyMap) throws FMEServerException;

    /**
     * Creates the directory with the path of the supplied IFMEPath object.
     * @param path the shared resource path
     */
    void make(IFMEPath path) throws FMEServerException;

    /**
     * Deletes the object with the path of the supplied IFMEPath object.
     * @param path The shared resource path
     * @return boolean TRUE if the operation is successful, FALSE otherwise
     */
    boolean delete(IFMEPath path) throws FMEServerException;

    /**
     * Deletes the object with the path of the supplied IFMEPath object and optionally any required sub-objects.
     * @param path The shared resource path
     * @param recursive Whether to proceed with recursive deletions of any sub-objects or not
     * @return boolean TRUE if the operation is successful, FALSE otherwise
     */
    boolean delete(IFMEPath path, boolean recursive) throws FMEServerException;

    /**
     * Creates a shared resource path object from the supplied directory and name information.
     * @param directory the complete path string specifying the shared resource directory
     * @param name the shared resource object name
     * @return the shared resource path object 
     */
    public IFMEPath createPath(String directory, String name);

    /**
     * Creates a shared resource path object from the supplied path information.
     * @param path the complete path string 
     * @return the shared resource path object 
     */
    public IFMEPath createPath(String path);
    
    /**
     * Returns whether if the ShareResource is updatable or not.
     * @return boolean True: can be updated. False: can not be updated.
     */
    public boolean isUpdatable();
}
// END: IFMESharedResource
