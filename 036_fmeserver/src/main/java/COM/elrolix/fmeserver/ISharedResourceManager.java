package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceUrlParam;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

/**
 * This interface manages shared resources and provides information to the rest of FMEServer about shared resources.
 *
 */
public interface ISharedResourceManager
{

  /**
   * Gets the shared resource types
   *
   * @return list of supported shared resource types
   * @throws FMEServerException
   */
  List<String> getSharedResourceTypes() throws FMEServerException;

  /**
   * Checks to see if a shared resource exists.
   *
   * @param name
   *          the name of the shared resource.
   * @return true if it exists.
   * @throws FMEServerException
   */

  boolean sharedResourceExists(String name) throws FMEServerException;


  /**
   * Adds a shared resource.
   * @param owner
   *        name of the owner of this shared resource.
   * @param sr
   *        shared resource object to add.
   *
   * @throws FMEServerException
   */
  void addSharedResource(String owner,
                         IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Adds an imported shared resource.
   * @param owner
   *          name of the owner of this shared resource.
   * @param sr
   *          shared resource object to add.

   * @throws FMEServerException
   */
  void importSharedResource(String owner,
                            IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Updates a shared resource's information
   *
   * @param sr
   *          shared resource object to add.
   *
   * @throws FMEServerException
   */
  void updateSharedResource(IFMESharedResource sr)
          throws FMEServerException;

  /**
   * Removes a shared resource
   *
   * @param name
   *          name of the shared resource.
   * @return whether successfully removed.
   * @throws FMEServerException
   */
  boolean removeSharedResource(String name)
          throws FMEServerException;


  /**
   * Gets the total shared resource number
   *
   * @param type
   *          the shared resource type.
   * @return the number
   * @throws FMEServerException
   */

  long getNumSharedResources(String type) throws FMEServerException;

  /**
   * Gets the shared resource number owned by the requester.
   *
   * @param type
   *          the shared resource type.
   * @return the number
   * @throws FMEServerException
   */
  long getNumSharedResourcesOwned(String type) throws FMEServerException;


  /**
   * Gets authorized shared resources
   *
   * @param ownerID
   *          identity of the owner.
   * @param offset
   *          paging offset.
   * @param limit
   *          paging limit.
   * @return shared resources list.
   * @throws FMEServerException
   */
  List<IFMESharedResource> getSharedResources(
          IFMEIdentity ownerID, long offset, long limit)
          throws FMEServerException;

  /**
   * Gets shared resources owned by the requester.
   *
   * @param ownerID
   *          identity of the owner.
   * @param type
   *          shared resource type, returns owned shared resources of all types if this is null
   * @param offset
   *          paging offset
   * @param limit
   *          paging limit
   * @return owned shared resources list.
   * @throws FMEServerException
   */
  List<IFMESharedResource> getSharedResourcesOwned(
          IFMEIdentity ownerID, String type, long offset, long limit)
          throws FMEServerException;

  /**
   * Gets a shared resource information.
   *
   * @param ownerID
   *            identity of the owner.
   * @param name
   *            name of the shared resource.
   * @return a shared resource information.
   * @throws FMEServerException
   */
  IFMESharedResource getSharedResource(
          IFMEIdentity ownerID, String name)
          throws FMEServerException;

  /**
   * Gets a shared resource information.
   *
   * @param name
   *            name of the shared resource.
   * @return a shared resource information.
   * @throws FMEServerException
   */
  IFMESharedResource getSharedResource(String name)
          throws FMEServerException ;


  /**
   * Checks whether path exists
   * @param name
   *          the name of the shared resource
   * @param p
   *          the path to check
   * @return true if path points to valid existing file/directory
   * @throws FMEServerException
   */
  boolean exists(
          String name,
          IFMEPath p)
          throws FMEServerException;

  /**
   * Initiates a file download
   * @param name
   * 			the name of the shared resource
   * @param p
   * 			the path to download from
   * @param channel
   *          communication socket channel
   * @param crc
   *          is CRC enabled
   * @return boolean whether the transfer succeeded
   * @throws FMEServerException
   */
  boolean download(
          String name,
          IFMEPath p,
          SocketChannel channel,
          boolean crc)
          throws FMEServerException;


  /**
   * Initiates a file download
   * @param name
   *            the name of the shared resource
   * @param p
   *            the path to download from
   * @param file
   *            the destination file
   * @throws FMEServerException
   */
  void download(
          String name,
          IFMEPath p,
          File file)
          throws FMEServerException;

  /**
   * Gets the shared resource download url parameter list
   *
   * @return shared resource download url parameter list
   * @throws FMEServerException
   *
   */
  List<IFMESharedResourceUrlParam> getSharedResourceDownloadUrlParams()
      throws FMEServerException;

  /**
   * Initiates a file upload
   * @param name
   * 			the name of the shared resource
   * @param p
   * 			the path to upload to
   * @param channel
   *          communication socket channel
   * @param crc
   *          is CRC enabled
   * @throws FMEServerException
   */
  void upload(
          String name,
          IFMEPath p,
          SocketChannel channel,
          boolean crc)
          throws FMEServerException;


  /**
   * Generates a file download url
   * @param name
   * 			the name of the shared resource
   * @param p
   * 			the path to download from
   * @param urlParams
   *          url parameters
   * @return url string containing a file download url
   * @throws FMEServerException
   */
  String generateDownloadUrl(
          String name,
          IFMEPath p,
          Map<String, String> urlParams)
          throws FMEServerException;

  /**
   * Gets the shared resource upload url parameter list
   *
   * @return shared resource upload url parameter list
   * @throws FMEServerException
   *
   */
  List<IFMESharedResourceUrlParam> getSharedResourceUploadUrlParams()
      throws FMEServerException;

  /**
   * Generates a file upload url
   * @param name
   * 			the name of the shared resource
   * @param p
   * 			the path to upload to
   * @param urlParams
   *          url parameters
   * @return url string containing a file upload url
   * @throws FMEServerException
   */
  String generateUploadUrl(
          String name,
          IFMEPath p,
          Map<String, String> urlParams)
          throws FMEServerException;


  /**
   * Moves a file to the shared resource
   * @param name
   * 		name of the shared resource
   * @param p
   *        path where file will be moved in the shared resource
   * @param src
   * 		File object of the source temp file
   * @throws FMEServerException
   */
  void receiveFile(
          String name,
          IFMEPath p,
          File src)
          throws FMEServerException;


  /**
   * Gets a list of file information
   * @param name
   * 			name of the shared resource
   * @param p
   * 			the base directory from which the list of file information should be acquired
   * @return list of file information
   * @throws FMEServerException
   */
  List<IFMEFileInfo> listFileInfos(
          String name,
          IFMEPath p)
          throws FMEServerException;

  /**
   * Gets the file information associated with the specified path
   * @param name
   * 			name of the shared resource
   * @param p
   * 			the name of the file for which to obtain information
   * @return file information
   * @throws FMEServerException
   */
  IFMEFileInfo getFileInfo(
          String name,
          IFMEPath p)
          throws FMEServerException;


  /**
   * Copies a file or directory 'from' to 'to' locations on the same shared resource
   * @param name
   * 			the name of the shared resource
   * @param from
   * 			source file or directory
   * @param to
   * 			destination file or directory
   * @throws FMEServerException
   */
  void copy(
          String name,
          IFMEPath from,
          IFMEPath to)
          throws FMEServerException;

  /**
   * Moves a file or directory 'from' to 'to' locations on the same shared resource
   * @param name
   * 			the name of the shared resource
   * @param from
   * 			source file or directory
   * @param to
   * 			destination file or directory
   * @throws FMEServerException
   */
  void move(
          String name,
          IFMEPath from,
          IFMEPath to)
          throws FMEServerException;

  /**
   * Creates a directory in the provided shared resource at the specified path
   * @param name
   * 			the name of the shared resource
   * @param p
   * 			the name of the directory (or path) to be created
   * @throws FMEServerException
   */
  void make(
          String name,
          IFMEPath p)
          throws FMEServerException;

  /**
   * Deletes a file or directory at specified path in provided shared resource
   * @param name
   * 			the name of the shared resource
   * @param p
   * 			the name of the file (or path) to be deleted
   * @param recursive
   *         			delete nested files
   * @throws FMEServerException
   */
  boolean delete(
          String name,
          IFMEPath p,
          boolean recursive)
          throws FMEServerException;

  /**
   * Copies a file or directory 'from' a shared resource 'to' another shared resource
   * @param name
   * 			name of source shared resource
   * @param from
   * 			source file or directory
   * @param toName
   * 			name of destination shared resource
   * @param to
   * 			destination file or directory
   * @throws FMEServerException
   */
  void copy(
          String name,
          IFMEPath from,
          String toName,
          IFMEPath to)
          throws FMEServerException;

  /**
   * Moves a file or directory 'from' a shared resource 'to' another shared resource
   * @param name
   * 			name of source shared resource
   * @param from
   * 			source file or directory
   * @param toName
   * 			name of destination shared resource
   * @param to
   * 			destination file or directory
   * @throws FMEServerException
   */
  void move(
          String name,
          IFMEPath from,
          String toName,
          IFMEPath to)
          throws FMEServerException;

  /**
   * Gets the underlying File object for the specified fme path.
   *
   * @param srName
   *          name of the shared resource
   * @param p
   *          The fme path for which to get the File object
   * @return the underlying File object for getting the java.nio.file.Path object type
   * @throws FMEServerException
   */
  public File getFile(String srName,
                      IFMEPath p) throws FMEServerException;

  /**
   * Checks if the fme path is valid
   * @param p
   *          The fme path
   * @return true if the path is valid, false otherwise
   */
  public boolean isValidPath(String shareResourceName, IFMEPath p) throws FMEServerException;

  /**
   * tests the path specified in a shared resource
   * @return IFMESharedResourceStatus
   * @throws FMEServerException
   */
  IFMESharedResourceStatus testSharedResource(IFMESharedResource sr) throws FMEServerException;

  /**
   * Refreshes the shared resource plugins.
   * @throws FMEServerException
   */
  void refreshPlugins() throws FMEServerException;

  /**
   * Checks if a shared resource is allowed
   * @param sr
   * 			the shared resource
   * @throws FMEServerException
   */
  void checkSharedResourceAllowed(
          IFMESharedResource sr)
          throws FMEServerException;

}
