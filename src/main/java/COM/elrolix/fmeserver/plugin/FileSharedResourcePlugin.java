package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.SharedResourceFileSystem;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.sharedresource.FileSharedResourceInfo;
import COM.elrolix.fmeserver.sharedresource.ISharedResourceConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * FileSharedResourcePlugin provides the implementation to access File shared resources.
 */
public class FileSharedResourcePlugin implements ISharedResourcePlugin, IUtilityConstants,
                                                 IFMEServerInternalConstants, ISharedResourceConstants
{
  private IFMEResourceBundle resBundle_;
  private MessageLogger      msgLogger_;
  private SharedResourceFileSystem  mpFileSys_ = null;
  private SharedResourceManager srMgr_ = null;

  public FileSharedResourcePlugin()
  {
  }

  /**
   * Constructor for FileSharedResourcePlugin class.
   *
   */

  public FileSharedResourcePlugin(SharedResourceManager mgr, MessageLogger msgLogger, IFMEResourceBundle resourceBundle,
                                  String resourcePath, Properties configProperties)
  {
    srMgr_ = mgr;
    msgLogger_ = msgLogger;
    resBundle_ = resourceBundle;

    // Setup failures are logged instead of thrown, so the plugin is still constructed. If the
    // channel helper fails, mpFileSys_ stays null.
    try {
      // The channel helper is built and initialised before the file system that wraps it.
      FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
      channelHelper.init(null, null);
      mpFileSys_ = new SharedResourceFileSystem(resBundle_, msgLogger_, channelHelper);
      mpFileSys_.init(null);
    } catch (FMEServerException e) {
      // Ignore shared resource errors.
      msgLogger_.error(e.getMessage());
    }
  }

  /**
   * Checks to see if a path in a shared resource exists.
   * @param name
   *          the name of the shared resource
   * @param srcPath
   *          the path to the file in the shared resource.
   * @return true if it exists.
   * @throws FMEServerException
   */

  @Override
  public boolean exists(String name,
                        IFMEPath srcPath) throws FMEServerException
  {
    // getPath checks containment, so a path outside the resource throws rather than returning
    // false.
    Path svrSrcPath = getPath(name, srcPath);
    return Files.exists(svrSrcPath);
  }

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
  @Override
  public boolean download(String name,
                          IFMEPath srcPath,
                          SocketChannel channel,
                          boolean crc)
      throws FMEServerException
  {
    Path svrSrcPath = getPath(name, srcPath);
    // Success means the file system returned a non-null file name.
    return mpFileSys_.downloadSharedResourceFile(channel, svrSrcPath, crc) != null;
  }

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
  @Override
  public void download(String name, IFMEPath srcPath, File file) throws FMEServerException
  {
    Path svrSrcPath = getPath(name, srcPath);
    try {
      // REPLACE_EXISTING overwrites the destination file. Any IOException becomes message 408617.
      Files.copy(svrSrcPath, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new FMEServerException(resBundle_.getMessage(kResMPDownloadFileException, new Object[] {
          name, srcPath.getAbsolutePath(), e.getLocalizedMessage() }));

    }
  }

  /**
   * Transfers a file from the client to the shared resource.
   *
   * @param name
   *          name of the shared resource
   * @param destPath
   *          path of destination shared resource file
   * @throws FMEServerException
   */
  @Override
  public void upload(String name,
                     IFMEPath destPath,
                     SocketChannel channel,
                     boolean enableCRCChecking) throws FMEServerException
  {
    Path svrDestPath = getPath(name, destPath);
    // A null File from the file system means the upload did not complete.
    if (mpFileSys_.uploadSharedResourceFile(channel, svrDestPath, enableCRCChecking) == null) {
      throw new FMEServerException(resBundle_.getMessage(kResMPUploadFileException, new Object[] {
          name, destPath.getAbsolutePath() }));
    }
  }

  /**
   * Generates file download url strings for the client(FMEServer).
   *
   * @param name
   *          name of the shared resource
   * @param srcPath
   *          path of the file in the shared resource
   * @param urlParams
   *          url parameters
   * @return file download url string
   * @throws FMEServerException
   */
  @Override
  public String generateDownloadUrl(
      String name,
      IFMEPath srcPath,
      Map<String, String> urlParams) throws FMEServerException
  {
    // This plugin never produces download URLs; the call always fails as an unprocessable request.
    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                 resBundle_.getMessage(kResMPGenerateUrlFileResourceException,
                                                       new Object[] {}));
  }

  /**
   * Generates a file upload url for the client.
   *
   * @param name
   *          name of the shared resource
   * @param destPath
   *          path of the file in the shared resource
   * @param urlParams
   *          url parameters
   * @return file upload url string
   * @throws FMEServerException
   */
  @Override
  public String generateUploadUrl(
      String name,
      IFMEPath destPath,
      Map<String, String> urlParams) throws FMEServerException
  {
    // Likewise, upload URLs are never produced and the call always fails.
    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                 resBundle_.getMessage(kResMPGenerateUrlFileResourceException,
                                                       new Object[] {}));
  }

  /**
   * Moves a file to the shared resource
   * @param mpName
   * 		name of the shared resource
   * @param destPath
   *        path where file will be moved in the shared resource
   * @param file
   * 		File object of the source temp file
   * @throws FMEServerException
   */
  @Override
  public void receiveFile(String mpName,
                          IFMEPath destPath,
                          File file) throws FMEServerException
  {
    Path svrDestPath = getPath(mpName, destPath);

    // A null result from moveFile is reported with the same message as a failed upload.
    if (mpFileSys_.moveFile(file, svrDestPath.toString()) == null) {
      throw new FMEServerException(resBundle_.getMessage(kResMPUploadFileException, new Object[] {
          mpName, destPath.getAbsolutePath() }));
    }
  }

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

  @Override
  public File getFile(String srName,
                      IFMEPath p) throws FMEServerException
  {
    // Same as getPath(srName, p), including the containment check. The file is not required to
    // exist.
    return getPath(srName, p, true).toFile();
  }

  /**
   * Gets the shared resource.
   *
   * @param name
   *          name of the shared resource
   * @return the shared resource
   * @throws FMEServerException
   */
  private FileSharedResourceInfo getFileSharedResource(String name)
      throws FMEServerException
  {
    // The resource is looked up through the manager on every call. This plugin holds no copy of it
    // between calls.
    IFMESharedResource sharedResource = srMgr_.getSharedResource(name);
    if (sharedResource == null) {
      throw new FMEServerException(
          resBundle_.getMessage(
              kResMPDoesNotExist,
              new Object[] { name }));
    }

    String storetype = sharedResource.getType();
    String displayname = sharedResource.getDisplayName();
    String description = sharedResource.getDescription();
    boolean ismigratable = sharedResource.isMigratable();
    String owner = sharedResource.getOwner();
    IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();

    // The DIR keyword property is the root directory that every fme path of this resource resolves
    // under.
    String dir = propAcc.getProperty("KEYWORDS", "DIR");

    return new FileSharedResourceInfo(storetype,
        name,
        displayname,
        description,
        ismigratable,
        null,
        owner,
        dir);
  }

  private Path getPath(String name, IFMEPath p) throws FMEServerException
  {
    return getPath(name, p, true);
  }

  /**
   * Resolves an fme path to a server path under the resource's DIR. With check false the
   * containment test is skipped. Every caller in this class passes true.
   */
  private Path getPath(String name, IFMEPath p, boolean check) throws FMEServerException
  {
    try {
      FileSharedResourceInfo fileShareResInfo = getFileSharedResource(name);
      String mpDir = fileShareResInfo.getDir();

      // This is plain string concatenation, not Path.resolve, so the fme path is appended verbatim
      // to the directory. For example, "/data/sr" + "/a/b.txt" gives "/data/sr/a/b.txt".
      Path path = Paths.get(mpDir + p.getAbsolutePath());

      if (check) {
        Path normalizedMpDir = Paths.get(mpDir).normalize();
        Path normalizedPath = path.normalize();
        // Path.startsWith compares whole name elements, and normalize() has already folded "." and
        // "..", so a path that climbs out of the resource directory is rejected. For example,
        // "/data/sr" plus "/../etc" normalizes to "/data/etc" and fails. "/data/sr2" does not
        // count as inside "/data/sr" either.
        boolean validPath = normalizedPath.startsWith(normalizedMpDir);
        if (!validPath) {
          throw new FMEServerException(resBundle_.getMessage(kResMPIllegalPath, new Object[] {
              p.getAbsolutePath() }));
        }
      }
      // The returned path is the concatenated form, not the normalized one used for the check.
      return path;
    } catch (Exception e) {
      // Every failure in this method ends up as message 408603 for the fme path. That includes the
      // not-found error from getFileSharedResource and the containment error above.
      throw new FMEServerException(resBundle_.getMessage(kResMPIllegalPath, new Object[] {
          p.getAbsolutePath() }));
    }
  }

  /**
   * Returns information about a specified set of files
   *
   * @throws FMEServerException
   */
  @Override
  public List<IFMEFileInfo> listFileInfos(String name,
                                          IFMEPath p) throws FMEServerException
  {
    FileSharedResourceInfo fileShareResInfo = getFileSharedResource(name);
    String mpDir = fileShareResInfo.getDir();

    // Validation here goes through the file system's isPathValid on the raw directory and fme
    // path, not through getPath. An invalid path throws before the try block, so it is not logged.
    if (!mpFileSys_.isPathValid(mpDir, p.getAbsolutePath())) {
      throw new FMEServerException(resBundle_.getMessage(kResMPIllegalPath, new Object[] {
          p.getAbsolutePath() }));
    }

    try {
      return mpFileSys_.listFileInfos(mpDir, p.getAbsolutePath(), name);
    } catch (Exception e) {
      // The log keeps the full cause and stack trace, while the thrown message carries only the
      // fme path.
      msgLogger_.inform(kResMPException, new Object[] { name, p.getAbsolutePath(), e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);
      throw new FMEServerException(resBundle_.getMessage(kResMPListException, new Object[] {
          p.getAbsolutePath() }));
    }
  }

  /**
   * Gets files information for a specified fme path
   *
   * @throws FMEServerException
   */
  @Override
  public IFMEFileInfo getFileInfo(String name,
                                  IFMEPath p) throws FMEServerException
  {
    FileSharedResourceInfo fileShareResInfo = getFileSharedResource(name);
    String mpDir = fileShareResInfo.getDir();

    if (!mpFileSys_.isPathValid(mpDir, p.getAbsolutePath())) {
      throw new FMEServerException(resBundle_.getMessage(kResMPIllegalPath, new Object[] {
          p.getAbsolutePath() }));
    }

    try {
      return mpFileSys_.getFileInfo(mpDir, p.getAbsolutePath());
    } catch (Exception e) {
      msgLogger_.inform(kResMPException, new Object[] { name, p.getAbsolutePath(), e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);
      throw new FMEServerException(resBundle_.getMessage(kResMPGetFileInfoException, new Object[] {
          p.getAbsolutePath() }));
    }
  }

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
  @Override
  public void copy(String name,
                   IFMEPath from,
                   IFMEPath to) throws FMEServerException
  {
    // A same-resource copy is the cross-resource copy with one name used for both ends.
    copy(name, from, name, to);
  }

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
  @Override
  public void move(String name,
                   IFMEPath from,
                   IFMEPath to) throws FMEServerException
  {
    move(name, from, name, to);
  }

  /**
   * Creates a directory in the provided shared resource at the specified path
   *
   * @param name
   *          the name of the shared resource
   * @param p
   *          the name of the directory (or path) to be created
   * @throws FMEServerException
   */
  @Override
  public void make(String name,
                   IFMEPath p) throws FMEServerException
  {
    Path svrPath = getPath(name, p);
    try {
      mpFileSys_.make(svrPath.toString());
    } catch (Exception e) {
      msgLogger_.inform(kResMPException, new Object[] { name, p.getAbsolutePath(), e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);
      throw new FMEServerException(resBundle_.getMessage(kResMPMakeException, new Object[] { p.getAbsolutePath() }));
    }
  }

  /**
   * Deletes a path (file or directory) from the provided shared resource
   *
   * @param name
   *          the name of the shared resource
   * @param p
   *          the name of the file (or path) to be deleted
   * @param recursive
   *          delete nested files
   * @throws FMEServerException
   */
  @Override
  public boolean delete(String name,
                        IFMEPath p,
                        boolean recursive) throws FMEServerException
  {
    // A missing path returns false instead of throwing. Because exists also resolves the path, the
    // resource is looked up twice.
    if (!exists(name, p)) return false;
    Path svrPath = getPath(name, p);
    try {
      return mpFileSys_.delete(svrPath.toString(), recursive);
    } catch (Exception e) {
      msgLogger_.inform(kResMPException, new Object[] { name, p.getAbsolutePath(), e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);
      throw new FMEServerException(resBundle_.getMessage(kResMPDeleteException, new Object[] { p.getAbsolutePath() }));
    }
  }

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
  @Override
  public void copy(String nameSrc,
                   IFMEPath mpPathSrc,
                   String nameDest,
                   IFMEPath mpPathDest) throws FMEServerException
  {
    Path svrSrcPath = getPath(nameSrc, mpPathSrc);
    Path svrDestPath = getPath(nameDest, mpPathDest);
    // A directory cannot be copied into itself or below itself, which would copy into its own
    // output. For example, "/data/sr/a" into "/data/sr/a/b" is rejected. The comparison is by name
    // element, so "/data/sr/ab" is not inside "/data/sr/a".
    if (Files.isDirectory(svrSrcPath) && svrDestPath.startsWith(svrSrcPath)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resBundle_.getMessage(kResMPInvalidDestSubFolder,
                                                         new Object[] {}));
    }
    try {
      mpFileSys_.copy(svrSrcPath.toString(), svrDestPath.toString());
    } catch (Exception e) {
      msgLogger_.inform(kResMPSrcDestException, new Object[] { nameSrc, mpPathSrc.getAbsolutePath(), nameDest, mpPathDest.getAbsolutePath(), e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);
      throw new FMEServerException(resBundle_.getMessage(kResMPCopyException, new Object[] { mpPathSrc.getAbsolutePath(), mpPathDest.getAbsolutePath() }));
    }
  }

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
  @Override
  public void move(String nameSrc,
                   IFMEPath mpPathSrc,
                   String nameDest,
                   IFMEPath mpPathDest) throws FMEServerException
  {
    // Both ends are resolved and checked before anything is touched, so a bad destination fails
    // without changing the source.
    Path svrSrcPath = getPath(nameSrc, mpPathSrc);
    Path svrDestPath = getPath(nameDest, mpPathDest);
    // Same rule as copy: a directory cannot be moved into itself or one of its descendants.
    if (Files.isDirectory(svrSrcPath) && svrDestPath.startsWith(svrSrcPath)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resBundle_.getMessage(kResMPInvalidDestSubFolder,
                                                         new Object[] {}));
    }
    // Moving onto an existing directory that contains the source is also rejected. For example,
    // "/data/sr/a/b" onto "/data/sr/a" fails.
    if (Files.isDirectory(svrDestPath) && svrSrcPath.startsWith(svrDestPath)) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resBundle_.getMessage(kResMPInvalidSrcSubFolder,
                                                         new Object[] {}));
    }
    try {
      mpFileSys_.move(svrSrcPath.toString(), svrDestPath.toString());
    } catch (Exception e) {
      msgLogger_.inform(kResMPSrcDestException, new Object[] { nameSrc, mpPathSrc.getAbsolutePath(), nameDest, mpPathDest.getAbsolutePath(), e.getLocalizedMessage() });
      msgLogger_.logStackTrace(e);
      throw new FMEServerException(resBundle_.getMessage(kResMPMoveException, new Object[] { mpPathSrc.getAbsolutePath(), mpPathDest.getAbsolutePath() }));
    }
  }

  /**
   * Checks if the fme path is valid
   * @param fmepath
   *          The fme path
   * @return true if the path is valid, false otherwise
   */
  @Override
  public boolean isValidPath(IFMEPath fmepath)
  {
    // Only syntax is checked: Paths.get parses the string without touching the file system or any
    // resource directory.
    try {
      Paths.get(fmepath.getAbsolutePath());
      return true;
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /**
   * refreshes shared resource
   *
   * @param name
   *          name of the shared resource
   * @throws FMEServerException
   */
  @Override
  public void refreshSharedResourceInCache(String name) throws FMEServerException {}

  /**
   * Removes a shared resource from the cache
   *
   * @param name
   *          name of the shared resource
   * @throws FMEServerException
   *
   */
  @Override
  public void removeSharedResourceFromCache(String name) throws FMEServerException {}

  /**
   * Refreshes the cache for this FMEServer
   * @throws FMEServerException
   */
  @Override
  public void refreshCache() throws FMEServerException {}

  /**
   * Tests accessing the path in a shared resource
   * @param sharedResource
   *          the shared resource to test
   */
  @Override
  public IFMESharedResourceStatus test(IFMESharedResource sharedResource)
  {
    // A null resource yields a failed status rather than an exception.
    if (sharedResource == null) {
      return new FMESharedResourceStatus(false,"Invalid shared resource");
    }
    IFMEPropertyAccessor propAcc = sharedResource.getPropertyAccessor();
    String dir = propAcc.getProperty("KEYWORDS", "DIR");
    try {
      Path path = Paths.get(dir);
      // Existence is checked before type, so a missing path and a plain file get different
      // messages.
      if (!Files.exists(path)) {
        return new FMESharedResourceStatus(false,"Path does not exist: " + path.toString());
      }
      if (!Files.isDirectory(path)) {
        return new FMESharedResourceStatus(false,"Path is not a directory: " + path.toString());
      }
      return new FMESharedResourceStatus(true, "success");
    } catch (InvalidPathException e) {
      // Only a malformed DIR is turned into a status; other exceptions propagate.
      return new FMESharedResourceStatus(false, e.getLocalizedMessage());
    }
  }
}
