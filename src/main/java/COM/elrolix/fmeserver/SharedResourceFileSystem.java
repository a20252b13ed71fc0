package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Map;

/**
 * This class provides access to the shared resource file system.
 */

public class SharedResourceFileSystem extends FMEFileSystem
                                      implements IFMEServerMessageConstants,
                                                 IFMEServerInternalConstants
{

  /**
   * Constructor for SharedResourceFileSystem class
   */
  public SharedResourceFileSystem(IFMEResourceBundle resBundle, MessageLogger logger, FMEServerTCPIPChannel channelHelper)
  {
    // All transfer and file operations come from FMEFileSystem. FileSharedResourcePlugin calls
    // init(null) right after constructing this object.
    super(resBundle, logger, channelHelper);
  }

  /**
   * initialize the file system object
   * @param props
   *         the initialization directives.
   * @throws FMEServerException
   */

  @Override
  public void init(Map<String, String> props) throws FMEServerException
  {
    //create/initialize common resources
    super.init(props);
  }

  /**
   * Uploads a shared resource file
   * @param channel
   *         communication socket channel
   * @param path
   * 			path of the destination file
   * @param crc
   *          is CRC enabled
   * @return File object pointing to the file uploaded
   * @throws FMEServerException
   */

  public File uploadSharedResourceFile(SocketChannel channel, Path path, boolean crc) throws FMEServerException
  {
    // The inherited transfer methods take a string path, so the Path is converted here.
    // FileSharedResourcePlugin treats a null result as a failed upload.
    return receiveFile(channel, path.toString(), crc);
  }

  /**
   * Downloads a mpp file
   * @param channel
   *         communication socket channel
   * @param path
   * 			path of the source file
   * @param crc
   *          is CRC enabled
   * @return name of file downloaded
   * @throws FMEServerException
   */

  public String downloadSharedResourceFile(SocketChannel channel, Path path, boolean crc) throws FMEServerException
  {
    // The crc flag is forwarded unchanged. FileSharedResourcePlugin reports a download as
    // successful only when the returned name is non-null.
    return sendFile(channel, path.toString(), crc);
  }


  /**
   * Uploads a shared resource file
   * @param channel
   *         communication socket channel
   * @param path
   * 			path of the destination file
   * @return File object pointing to the file uploaded
   * @throws FMEServerException
   */

  public File uploadSharedResourceFileStream(SocketChannel channel, Path path) throws FMEServerException
  {
    // Stream form of the upload above, without the crc option.
    return receiveStream(channel, path.toString());
  }

  /**
   * Downloads a mpp file
   * @param channel
   *         communication socket channel
   * @param path
   * 			path of the source file
   * @return name of file downloaded
   * @throws FMEServerException
   */

  public String downloadSharedResourceFileStream(SocketChannel channel, Path path) throws FMEServerException
  {
    // Stream form of the download above, without the crc option.
    return sendStream(channel, path.toString());
  }


}
