package COM.elrolix.fmeserver.plugin.dropbox;

import COM.elrolix.utility.ILogger;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Class to handle uploading files to Dropbox
 *
 */
public class DropboxUploader implements IFMEDropboxGeneralConstants, IDropboxUploader {

  private DropboxClient client_ = null;
  private ILogger msgLogger_ = null;
  private long threadId_ = -1;

  DropboxUploader(ILogger msgLogger, DropboxClient client, long threadId) {
    msgLogger_ = msgLogger;
    client_ = client;
    threadId_ = threadId;
  }

  /**
   * threadId_ stays -1 until setThreadId is called.
   */
  DropboxUploader(ILogger msgLogger, DropboxClient client) {
    msgLogger_ = msgLogger;
    client_ = client;
  }

  @Override
  public void setThreadId(long threadId) {
    threadId_ = threadId;
    this.client_.setThreadId(threadId_);
  }

  /**
   * Uploads a single file to a destination in Dropbox. If the file to upload
   * already exists, the existing one on Dropbox will be replaced with the new
   * contents from localSource. The client has to pass in the exact path NOT
   * parent path when providing your dropbox destination
   *
   * @param filePath   - path to file in Dropbox to upload to. Example if upload
   * file.txt to /source/1 folder, path should be
   * "/source/1/file.txt"
   * @param localSource - File to upload from your local computer to Dropbox
   * @param remoteDest  - The path to the Dropbox file you want to upload
   * @throws IOException
   * @throws DbxException
   */
  @Override
  public void uploadFile(String filePath, File localSource, String remoteDest) throws Exception {

    // The local file is opened before any Dropbox call, so a missing file fails first with
    // FileNotFoundException. try-with-resources closes it even when the lookup or upload throws.
    try (FileInputStream inputStream = new FileInputStream(localSource)) {

      // The current remote entry decides the write mode: absent means add, an existing file is
      // replaced against its revision, and a folder throws IllegalArgumentException before
      // anything is sent.
      final Metadata entry = this.client_.getMetadata(filePath);
      final WriteMode mode = getWriteMode(entry);

      // remoteDest is used only in this message; the upload goes to filePath.
      msgLogger_.inform(kTransferStarted, this.threadId_, localSource.getName(), remoteDest);
      FileMetadata fileData = this.client_.uploadSingleFile(localSource.getName(), filePath, mode, localSource.length(),
                                                            inputStream);
      msgLogger_.inform(kTransferFinished, this.threadId_, localSource.getName(),
                        FileUtils.byteCountToDisplaySize(fileData.getSize()));
    }
  }

  @Override
  public void uploadFileFromAttribute(String filePath, ByteArrayInputStream stream, String remoteDest,
                                      String attribute, long byteCount) throws Exception {

    // Same write-mode rule as uploadFile. byteCount comes from the caller and is not checked
    // against the stream.
    final Metadata entry = this.client_.getMetadata(filePath);
    final WriteMode mode = getWriteMode(entry);

    msgLogger_.inform(kTransferStarted, this.threadId_, attribute, remoteDest);
    FileMetadata fileData = this.client_.uploadByteArray(attribute, filePath, mode, byteCount, stream);
    msgLogger_.inform(kTransferFinished, this.threadId_, attribute,
                      FileUtils.byteCountToDisplaySize(fileData.getSize()));
  }

  /**
   * Creates a folder in Dropbox for the corresponding path. If intermediate
   * directories specified in the path do not exist they will be created as well.
   *
   * @param directoryName - The String path of the folder that want to create on
   *                      Dropbox
   * @throws FMEDropboxException
   */
  @Override
  public void createFolder(String directoryName) throws FMEDropboxException {

    this.client_.createFolder(directoryName);
  }

  /**
   * Uploads the given local source File to the Dropbox location specified by
   * remoteDest. If the local source is a directory, all files and sub folders in
   * that directory will be uploaded.
   *
   * @param localSource - The File object of what you want to upload to Dropbox
   * @param remoteDest  e- The path on Dropbox you want to upload the local source to
   * @param ignored     - List of File objects of files to ignore uploading
   * @throws IOException
   * @throws DbxException
   */
  @Override
  public void uploadAllFilesAndSubFoldersInDirectory(File localSource, String remoteDest, List<File> ignored) throws Exception {

    // listFiles returns null when localSource is not a readable directory. That case is treated as
    // nothing to upload.
    File[] files = localSource.listFiles();
    if (files == null) {
      return;
    }

    for (File file : files) {
      // Joins with exactly one slash, so "/dest" and "/dest/" both give "/dest/name".
      String path = "";
      if (remoteDest.endsWith("/")) {
        path += remoteDest + file.getName();
      } else {
        path += remoteDest + "/" + file.getName();
      }

      if (file.isFile()) {
        // This goes through the private overload, so known system file names that Dropbox rejects
        // are added to ignored instead of failing the whole upload.
        this.uploadFile(path, file, path, ignored);
      } else if (file.isDirectory()) {
        // A DbxException from creating the folder or from anywhere in its subtree is logged as a
        // warning. The remaining entries of this directory still upload, but the rest of that
        // subtree is skipped.
        try {
          this.client_.createFolder(path);
          this.uploadAllFilesAndSubFoldersInDirectory(file, path, ignored);
        } catch (DbxException e) {
          // Exception for folders already existing on Dropbox if true
          msgLogger_.warn(kExceptionMessage, e.getLocalizedMessage());
        }
      } else {
        // We shouldn't get here unless we're missing a case for files
        msgLogger_.warn(kCannotUploadLocalSource, this.threadId_, localSource);
      }
    }
  }

  /**
   * Uploads all the files in the given local source directory to the specified
   * Dropbox remote location. NOTE: This does NOT upload files in SUB folders of
   * the given local source
   */
  @Override
  public void uploadOnlyFilesInDirectory(File localSource, String remoteDest, List<File> ignored) throws Exception {

    File[] files = localSource.listFiles();
    if (files == null) {
      return;
    }

    for (File file : files) {
      if (file.isFile()) {
        // A slash is always inserted here, so remoteDest should not end with one.
        String filePathInDropbox = remoteDest + "/" + file.getName();
        this.uploadFile(filePathInDropbox, file, remoteDest, ignored);
      }
    }
  }

  // Checks if file already exist in Dropbox and changes write modes if it does
  private static WriteMode getWriteMode(Metadata entry) throws Exception {

    WriteMode mode = null;

    // ADD is used only when no entry exists. update(rev) ties the write to the revision read just
    // above.
    if (entry == null) {
      mode = WriteMode.ADD;
    } else if (entry instanceof FileMetadata) {
      FileMetadata fileEntry = (FileMetadata) entry;
      mode = WriteMode.update(fileEntry.getRev());
    } else {
      throw new IllegalArgumentException("The path entered does not point to a file");
    }

    return mode;
  }

  // Always tries to upload the contents of a folder, even if it
  // contains ignored files, folders, or file names
  private static final Set<String> kIgnoredFileNames = new HashSet<>(Arrays.asList(
      "desktop.ini", "thumbs.db", ".ds_store", "icon\r", ".dropbox", ".dropbox.attr"));

  // Catches any BadRequestExcecption or UploadErrorExceptions caught by
  // uploadFile(String, File, String)
  //   and ignores them if the file's name is invalid in Dropbox
  // Dropbox will complain if a file has an invalid name (eg. desktop.ini)
  private void uploadFile(String filePath, File file, String remoteDest, List<File> ignoredFiles) throws Exception {

    try {
      this.uploadFile(filePath, file, remoteDest);
    } catch (FMEDropboxException exception) {
      // This catch is only triggered if and only if uploadFile(String, File,
      //   String) throws an FMEDropboxException and caused by one of the
      //   two exceptions below
      if ((exception.getCause() instanceof BadRequestException ||
          exception.getCause() instanceof UploadErrorException) &&
          kIgnoredFileNames.contains(file.getName().toLowerCase())) {
        // ignoredFiles must be modifiable, or add throws UnsupportedOperationException.
        ignoredFiles.add(file);
      } else {
        throw exception;
      }
    }
  }
}
