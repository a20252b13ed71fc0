package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

/**
 * This interface is used to communicate with a shared resource plugin
 * It is responsible for providing interface about shared resources.
 *
 */
public interface ISharedResourcePlugin
{
  /**
   * Checks to see if a path in a shared resource exists.
   * @param name
   *          the name of the shared resource
   * @param srcPath
   *          the path to the file in the shared resource.
   * @return true if it exists.
   * @throws FMEServerException
   */

  boolean exists(String name,
                 IFMEPath srcPath) throws FMEServerException;

  /**
   * Transfers file from the shared resource to the client(FMEServer).
   *
   * @param name
   *          name of the shared resource
   * @param srcPath
   *          path of the file in the shared resource
   * @return boolean whether the transfer succeeded
   * @throws FMEServerException
   */
  boolean download(String name,
                   IFMEPath srcPath,
                   SocketChannel channel,
                   boolean enableCRCChecking) throws FMEServerException;

  /**
   * Transfers file from the shared resource to the client(FMEServer).
   *
   * @param name
   *            name of the shared resource
   * @param srcPath
   *            path of the file in the shared resource
   * @param file
   *            file target destination
   * @throws FMEServerException
   */
  void download(String name,
                IFMEPath srcPath,
                File file) throws FMEServerException;

  /**
   * Transfers a file from the client(FMEServer) to the shared resource.
   *
   * @param name
   *          name of the shared resource
   * @param destPath
   *          path of destination shared resource file
   * @throws FMEServerException
   */
  void upload(String name,
              IFMEPath destPath,
              SocketChannel channel,
              boolean enableCRCChecking) throws FMEServerException;

  /**
   * Generates file download url strings for the client(FMEServer).
   *
   * @param name
   *          name of the shared resource
   * @param srcPath
   *          path of the file in the shared resource
   * @return file download url string
   * @throws FMEServerException
   */
  public String generateDownloadUrl(
      String name,
      IFMEPath srcPath,
      Map<String, String> urlParams) throws FMEServerException;

  /**
   * Generates a file upload url for the client.
   *
   * @param name
   *          name of the shared resource
   * @param destPath
   *          path of the file in the shared resource
   * @return file upload url string
   * @throws FMEServerException
   */
  public String generateUploadUrl(
      String name,
      IFMEPath destPath,
      Map<String, String> urlParams) throws FMEServerException;

  /**
   * Moves a file to the shared resource
   * @param name
   * 		name of the shared resource
   * @param destPath
   *          path where file will be moved in the shared resource
   * @param file
   * 		File object of the source temp file
   * @throws FMEServerException
   */
  void receiveFile(String name,
                   IFMEPath destPath,
                   File file) throws FMEServerException;

  /**
   * Returns information about a specified set of files
   *
   * @throws FMEServerException
   */
  public List<IFMEFileInfo> listFileInfos(String name,
                                          IFMEPath p) throws FMEServerException;

  /**
   * Gets files information for a specified fme path
   *
   * @throws FMEServerException
   */
  public IFMEFileInfo getFileInfo(String name,
                                  IFMEPath p) throws FMEServerException;

  /**
   * Copies a file or directory 'from' to 'to' locations within a shared resource
   *
   * @param name
   *          the name of the shared resource that contains the file to be copied
   * @param from
   *          source file or directory
   * @param to
   *          destination file or directory
   * @throws FMEServerException
   */
  public void copy(String name,
                   IFMEPath from,
                   IFMEPath to) throws FMEServerException;

  /**
   * Moves a file or directory 'from' to 'to' locations within a shared resource
   *
   * @param name
   *          the name of the shared resource that contains the file to be moved
   * @param from
   *          source file or directory
   * @param to
   *          destination file or directory
   * @throws FMEServerException
   */
  public void move(String name,
                   IFMEPath from,
                   IFMEPath to) throws FMEServerException;

  /**
   * Creates a directory in the provided shared resource at the specified path
   *
   * @param name
   *          the name of the shared resource
   * @param p
   *          the name of the directory (or path) to be created
   * @throws FMEServerException
   */
  public void make(String name,
                   IFMEPath p) throws FMEServerException;

  /**
   * Deletes a path (file or directory) at specified path in provided shared resource
   *
   * @param name
   *          the name of the shared resource
   * @param p
   *          the name of the file (or path) to be deleted
   * @param recursive
   *          delete nested files
   * @throws FMEServerException
   */
  public boolean delete(String name,
                        IFMEPath p,
                        boolean recursive) throws FMEServerException;

  /**
   * Copies a file or directory 'from' a shared resource 'to' another shared resource
   *
   * @param nameSrc
   *          name of source shared resource
   * @param mpPathSrc
   *          source file or directory
   * @param nameDest
   *          name of destination shared resource
   * @param mpPathDest
   *          destination file or directory
   * @throws FMEServerException
   */
  public void copy(String nameSrc,
                   IFMEPath mpPathSrc,
                   String nameDest,
                   IFMEPath mpPathDest) throws FMEServerException;

  /**
   * Moves a file or directory 'from' a shared resource 'to' another shared resource
   *
   * @param nameSrc
   *          name of source shared resource
   * @param mpPathSrc
   *          source file or directory
   * @param nameDest
   *          name of destination shared resource
   * @param mpPathDest
   *          destination file or directory
   * @throws FMEServerException
   */
  public void move(String nameSrc,
                   IFMEPath mpPathSrc,
                   String nameDest,
                   IFMEPath mpPathDest) throws FMEServerException;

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
  public boolean isValidPath(IFMEPath p);

  /**
   * Refreshes shared resource
   *
   * @param name
   *          name of the shared resource
   * @throws FMEServerException
   */
  public void refreshSharedResourceInCache(String name) throws FMEServerException;

  /**
   * Removes a shared resource from the cache
   *
   * @param name
   *          name of the shared resource
   * @throws FMEServerException
   *
   */
  public void removeSharedResourceFromCache(String name) throws FMEServerException;

  /**
   * Tests accessing the path in a shared resource
   * @param sharedResource
   *          the shared resource to test
   */
  IFMESharedResourceStatus test(IFMESharedResource sharedResource);

  /**
   * Refreshes the cache for this FMEServer
   * @throws FMEServerException
   */
  void refreshCache() throws FMEServerException;

}
