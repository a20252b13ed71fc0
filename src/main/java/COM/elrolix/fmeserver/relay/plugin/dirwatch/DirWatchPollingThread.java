/*
 * Watches one directory by listing it on a fixed interval and comparing each entry's size with the
 * previous listing, publishing CREATE, MODIFY and DELETE notifications to the configured topics.
 * run alternates poll and sleep until interrupted. The first poll only records what exists and
 * marks the publication valid, so entries present at start give no events. A new or changed entry
 * is reported once its size is the same on two consecutive polls, and a new file that still looks
 * locked is held back for at most one extra poll.
 */
package COM.elrolix.fmeserver.relay.plugin.dirwatch;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginDirWatchConstants;
import COM.elrolix.utility.LogCallback;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.SystemUtils;

public class DirWatchPollingThread extends Thread implements IFMEPublisherPluginDirWatchConstants {
  private LogCallback msgLogger_;
  private DirWatchConfig dirWatchConfig_;
  private String publicationName_;
  private FMEPublisherPluginBase plugin_;
  /**
   * Path to last recorded size for each tracked entry; null until the first listing, and every
   * later listing is compared against it.
   */
  private Map<String, Long> filesFromPreviousPoll_ = null;
  /**
   * Entries first seen on an earlier poll whose CREATE waits for a poll at which their size has
   * not changed.
   */
  private Map<String, Long> newFiles_ = new HashMap<String, Long>();
  /**
   * Files found locked, mapped to how many further polls they have stayed locked, starting at 0.
   */
  private Map<String, Long> newFilesCurrentlyBeingTransferred_ = new HashMap<String, Long>();
  /**
   * Known files whose size changed, waiting for a poll with a stable size before MODIFY is sent.
   */
  private Map<String, Long> modifiedFiles_ = new HashMap<String, Long>();
  private boolean retrievedInitialFileListing_ = false;
  private boolean running_ = true;
  private final static long kPollCountLimit = 1; // Number of extra polls a new file may stay locked before it is reported anyway
  private final boolean useAutomationSchema_;

  DirWatchPollingThread(
          ThreadGroup pollingThreads,
	  LogCallback msgLogger,
	  DirWatchConfig dirWatchConfig,
	  String publicationName,
	  FMEPublisherPluginBase plugin,
          boolean useAutomationSchema)
  {
    // The thread is named after the publication and placed in the server's group.
    super(pollingThreads, publicationName);
    msgLogger_ = msgLogger;
    dirWatchConfig_ = dirWatchConfig;
    publicationName_ = publicationName;
    plugin_ = plugin;
    useAutomationSchema_ = useAutomationSchema;
  }

  @Override
  public void run() {
    while (running_) {
        try {
          // An exception from one poll is logged and polling carries on at the next interval.
          poll();
        } catch (Exception e) {
          msgLogger_.logStackTrace(e);
        }

        try {
          // The interval is in seconds; an interrupt during the pause logs kResInterrupted and
          // ends the thread.
          Thread.sleep(1000 * dirWatchConfig_.getPollInterval());
        }
        catch(InterruptedException e)
        {
          msgLogger_.inform(kResInterrupted);
          break;
        }
      }
  }

  private void poll() {
    Map<String, Long> filesFromCurrentPoll = new HashMap<String, Long>();
    Map<String, Long> filesToBeDeleted = new HashMap<String, Long>();

    try {
      // The first call only records the baseline, so files already present never produce CREATE.
      if (!retrievedInitialFileListing_) {
        getInitialFileListing();
        plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
        return;
      }

      if (!pathToWatchExists()) {
        // Every known path is deleted. Pending new paths are dropped below without a DELETE.
        filesToBeDeleted.putAll(filesFromPreviousPoll_);
      } else {
        // Every known entry starts as a deletion candidate and is taken off when the current
        // listing still contains it.
        filesToBeDeleted.putAll(filesFromPreviousPoll_);
        retrieveFileInfo(filesFromCurrentPoll);
      }
    } catch (Exception e) {
      msgLogger_.error(kResPollingFailed);
      msgLogger_.logStackTrace(e);
      return;
    }

    for (Entry<String, Long> file : filesFromCurrentPoll.entrySet()) {
      Long fileSize = file.getValue();
      String filePath = file.getKey();

      Path pathOfFile = Paths.get(filePath);
      if (filesFromPreviousPoll_.containsKey(filePath)) {
        // Example: a known file recorded at 100 bytes now reads 150, so it is queued for MODIFY
        // and 150 is stored; if the next poll also reads 150, MODIFY is sent. A file still waiting
        // for CREATE is not also queued for MODIFY.
        if (!filesFromPreviousPoll_.get(filePath).equals(fileSize)
                && Files.isRegularFile(pathOfFile)) {

          if (!newFiles_.containsKey(filePath) && !modifiedFiles_.containsKey(filePath))
            modifiedFiles_.put(filePath, fileSize);

          filesFromPreviousPoll_.put(filePath, fileSize);
        } else {
          // Size unchanged since the last poll, or a directory, whose size change is ignored, so a
          // pending CREATE or MODIFY is published now.
          if (newFiles_.containsKey(filePath)) {
            processEvents(filePath, "ENTRY_CREATE");
            newFiles_.remove(filePath);
          } else {
            if (modifiedFiles_.containsKey(filePath)) {
              processEvents(filePath, "ENTRY_MODIFY");
              modifiedFiles_.remove(filePath);
            }
          }
        }
        filesToBeDeleted.remove(filePath);
      } else {
        if (Files.isDirectory(pathOfFile)) { // Directories don't need to be polled for a lock
          newFiles_.put(filePath, fileSize);
          filesFromPreviousPoll_.put(filePath, fileSize);
        } else if (isFileUnlocked(pathOfFile)) {
          newFiles_.put(filePath, fileSize);
          filesFromPreviousPoll_.put(filePath, fileSize);
          newFilesCurrentlyBeingTransferred_.remove(filePath);
        } else {
          // Trace: the first poll that finds a new file locked stores 0 and waits; if it is still
          // locked on the next poll the count becomes 1, reaches kPollCountLimit, and the file is
          // tracked as new anyway.
          Long pollCount = newFilesCurrentlyBeingTransferred_.get(filePath);
          pollCount = (pollCount == null) ? 0 : pollCount + 1;
          newFilesCurrentlyBeingTransferred_.put(filePath, pollCount);

          if (pollCount >= kPollCountLimit) {
            newFiles_.put(filePath, fileSize);
            filesFromPreviousPoll_.put(filePath, fileSize);
            newFilesCurrentlyBeingTransferred_.remove(filePath);
          }
        }
      }
    }

    // Drops lock counters of files absent from this listing, so a file that comes back starts
    // counting from 0 again.
    Iterator<Entry<String, Long>> itr = newFilesCurrentlyBeingTransferred_.entrySet().iterator();

    while (itr.hasNext()) {
      Entry<String, Long> entry = itr.next();
      String filePath = entry.getKey();
      if (!filesFromCurrentPoll.containsKey(filePath))
        itr.remove();
    }

    // A new entry that vanished before its CREATE was sent is forgotten without publishing either
    // CREATE or DELETE.
    if (!newFiles_.isEmpty()) {
      Iterator<Entry<String, Long>> newFileItr = newFiles_.entrySet().iterator();
      while (newFileItr.hasNext()) {
        String filePath = newFileItr.next().getKey();
        if (filesToBeDeleted.containsKey(filePath)) {
          newFileItr.remove();
          filesFromPreviousPoll_.remove(filePath);
          filesToBeDeleted.remove(filePath);
        }
      }
    }

    // What remains was tracked and is now gone, so each such path gets DELETE.
    publishDeleteMessagesAndRemoveFromFileListing(filesToBeDeleted);
  }

  /**
   * If the non-recursive listing fails, only a warning is logged and the baseline stays empty, so
   * the existing entries are later reported as created.
   */
  private void getInitialFileListing() {
    filesFromPreviousPoll_ = new HashMap<String, Long>();

    if (dirWatchConfig_.getRecursive()) {
      retrieveFileInfoRecursively(dirWatchConfig_.getPath().toString(), filesFromPreviousPoll_);
    } else {
      try (DirectoryStream<Path> pathToWatch=Files.newDirectoryStream(dirWatchConfig_.getPath())) {
        for (Path filePath : pathToWatch) {

          if (!dirWatchConfig_.getIncludeFolder() && Files.isDirectory(filePath)) continue;

          filesFromPreviousPoll_.put(filePath.toString(), Files.size(filePath));
        }
      } catch (IOException e) {
        msgLogger_.warn(kResFileListingFailed);
      }
    }

    retrievedInitialFileListing_ = true;
  }

  /**
   * Regular files are recorded with their size, directories are recorded only when folders are
   * included, and every entry that is not a regular file is descended into. An IOException, such
   * as listing something that is not a directory, is warned about and skipped rather than failing
   * the poll.
   */
  private void retrieveFileInfoRecursively(String directory, Map<String, Long> files) {
    try (DirectoryStream<Path> dirStream=Files.newDirectoryStream(Paths.get(directory))){
      for (Path filePath : dirStream) {
        if (Files.isRegularFile(filePath)) {
          files.put(filePath.toString(), Files.size(filePath));
        } else if (Files.isDirectory(filePath) && dirWatchConfig_.getIncludeFolder()) {
          files.put(filePath.toString(), Files.size(filePath));
          retrieveFileInfoRecursively(filePath.toString(), files);
        } else {
          retrieveFileInfoRecursively(filePath.toString(), files);
        }
      }
    }
    catch (IOException e) {
      msgLogger_.warn(kResFileListingFailed);
    }
  }

  private void retrieveFileInfo(Map<String, Long> polledFiles) {
    if (dirWatchConfig_.getRecursive()) {
      retrieveFileInfoRecursively(dirWatchConfig_.getPath().toString(), polledFiles);
    } else {
      try (DirectoryStream<Path> dirStream=Files.newDirectoryStream(dirWatchConfig_.getPath())){
        for (Path filePath : dirStream) {
          if (!dirWatchConfig_.getIncludeFolder() && Files.isDirectory(filePath)) continue;

          polledFiles.put(filePath.toString(), Files.size(filePath));
        }
      } catch (IOException e) {
        msgLogger_.warn(kResFileListingFailed);
        // Rethrown unchecked so that poll treats this as a failed listing and not as every file
        // being deleted.
        throw new UncheckedIOException(e);
      }
    }
  }

  private boolean pathToWatchExists() {
    Path pathToWatch = Paths.get(dirWatchConfig_.getPath().toString());

    // A missing path or one that is now a plain file both count as gone, which reports every
    // tracked entry as deleted.
    return (Files.exists(pathToWatch) && Files.isDirectory(pathToWatch));
  }

  private boolean isUNC(Path filePath) {
    String strFilePath = filePath.toString();
    return strFilePath.startsWith("//") || strFilePath.startsWith("\\\\");
  }

  /**
   * On Linux and Unix only paths starting with two slashes or two backslashes count as locked,
   * with no check of the file; elsewhere a file is unlocked when it can be opened for reading and
   * writing.
   */
  private boolean isFileUnlocked(Path filePath) {
    if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
      if(isUNC(filePath)) {
          msgLogger_.inform(kResFileStillBeingTransferred, filePath.toString());
          return false;
      }
      return true;
    }

    try (RandomAccessFile ignored = new RandomAccessFile(filePath.toFile(), "rw")) {
          return true;
    } catch (IOException e) {
      msgLogger_.inform(kResFileStillBeingTransferred, filePath.toString());
      return false;
    }
  }

  private void publishDeleteMessagesAndRemoveFromFileListing(Map<String, Long> filesToDelete) {
    for (String deletedFilePath : filesToDelete.keySet()) {
      processEvents(deletedFilePath, "ENTRY_DELETE");
      filesFromPreviousPoll_.remove(deletedFilePath);
      // Clearing the pending MODIFY stops it from firing for a later file at the same path.
      modifiedFiles_.remove(deletedFilePath);
    }
  }

  private Map<String, String> createNotification(
          String action, String eventType, String filePath) {

      // With the automation schema FMENotificationManager builds the message; otherwise it is a
      // map with fns_type "dirwatch_publisher", content such as "ENTRY_CREATE /data/in/a.csv" and
      // action "CREATE".
      if (useAutomationSchema_) {
          return FMENotificationManager.createFileWatchMessage(
                  "dirwatch", action, filePath);
      }

      Map<String, String> msg= new HashMap<String, String>();
      msg.put("fns_type", "dirwatch_publisher");
      msg.put("dirwatch_publisher_content", String.format("%s %s", eventType, filePath));
      msg.put("dirwatch_publisher_action", action);
      msg.put("dirwatch_publisher_path", filePath);

      return msg;
  }
  
  private void processEvents(String filePath, String eventType) {
    String action = getEventType(eventType);
    if (allowEvent(action, dirWatchConfig_.getFilter())) {
      msgLogger_.inform(kResPublishEventOutput, action, filePath);
      
      try {
        Map<String, String> msg = createNotification(action, eventType, filePath);
        plugin_.submitNotification(dirWatchConfig_.getTopicNames(), msg);
      } catch (FMEServerException e) {
        msgLogger_.logStackTrace(e);
        plugin_.submitFailureNotification(dirWatchConfig_.getPublicationName(), e.getLocalizedMessage());
      }
    }
  }

  @Override
  public void interrupt() {
    // Clearing the flag first also ends run's loop when the interrupt lands while a poll is
    // running.
    running_ = false;
    super.interrupt();
  }

  private boolean allowEvent(String eventType, String filter) {
    // Matching is by substring: a null or empty filter allows every action, and a filter such as
    // "CREATE,DELETE" allows those two but not MODIFY.
    return (filter == null || filter.length() == 0 || filter.contains(eventType));
  }

  /**
   * Turns the internal ENTRY_ names into the action words used by the filter and the
   * notifications.
   */
  private String getEventType(String eventType) {
    switch (eventType) {
      case "ENTRY_CREATE":
        return "CREATE";
      case "ENTRY_MODIFY":
        return "MODIFY";
      case "ENTRY_DELETE":
        return "DELETE";
      default:
        return null;
    }
  }
}
