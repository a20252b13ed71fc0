/*
 * Polls one FTP directory per publication on a fixed interval and turns changes in its listing
 * into CREATE, MODIFY and DELETE notifications. Each poll checks a client out of the shared pool,
 * keyed by the client config. It logs in, checks that the watched path exists, lists it
 * (optionally recursively) and returns the client in a finally block. The first successful poll
 * only records a baseline in filesOnServer_; later polls diff against it, holding new and resized
 * entries in pending maps until their size stays the same across two polls. init() must succeed
 * before the thread is started, and interrupt() ends the run loop.
 */
package COM.elrolix.fmeserver.relay.plugin.ftpwatch;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginFTPWatchConstants;
import COM.elrolix.utility.LogCallback;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FTPWatchPollingThread extends Thread implements IFMEPublisherPluginFTPWatchConstants {

    private LogCallback msgLogger_;
    private FTPWatchConfig ftpWatchConfig_;
    private FTPWatchClientConfig clientConfig_;
    private String publicationName_;
    private FMEPublisherPluginBase plugin_;

    /**
     * Known path mapped to last seen size; stays null until the first poll builds the baseline,
     * and keys are the watched path concatenated directly with each entry name.
     */
    private Map<String, Long> filesOnServer_ = null;
    private FTPConnectionPool pool_;
    /**
     * Entries first seen after the baseline, waiting for a poll at which their size has not
     * changed before a CREATE is sent.
     */
    private Map<String, Long> filesBeingUploaded_ = new HashMap<String, Long>();
    /**
     * Known entries whose size changed, waiting for a poll with an unchanged size before a MODIFY
     * is sent; an entry is never in both pending maps at once, because a modify is only recorded
     * for entries not pending as a create.
     */
    private Map<String, Long> filesBeingModified_ = new HashMap<String, Long>();
    private boolean retrievedInitialFileListing_ = false;
    /**
     * Whether the path existed at the previous poll; compared with the current result so that
     * status changes and not-found messages are issued only on a transition.
     */
    private boolean pathExists_ = true;
    /**
     * Checked at the top of each pass of the run loop; cleared only by interrupt().
     */
    private boolean running_ = true;
    private final boolean useAutomationSchema_;

    
    FTPWatchPollingThread(
            ThreadGroup pollingThreads,
            LogCallback msgLogger,
            FTPWatchConfig ftpWatchConfig,
            String publicationName,
            FMEPublisherPluginBase plugin,
            FTPConnectionPool pool,
            boolean useAutomationSchema) {
        super(pollingThreads, "FTP Watch Config: " + publicationName);
        msgLogger_ = msgLogger;
        ftpWatchConfig_ = ftpWatchConfig;
        publicationName_ = publicationName;
        plugin_ = plugin;
        // The derived client config is the key used for every checkOut and checkIn with the pool.
        clientConfig_ = new FTPWatchClientConfig(ftpWatchConfig);
        pool_ = pool;
        useAutomationSchema_ = useAutomationSchema;
    }

    /**
     * Checks once that the server accepts the configured login, returning the client to the pool
     * either way. On any failure it logs the error, sends a failure notification, marks the
     * publication Invalid and returns false so the caller does not start the thread.
     */
    public boolean init() {
        try {
            FTPClient client = pool_.checkOut(clientConfig_);
            try {
                loginToFTPServer(client);
                msgLogger_.inform(kResConnectedToFTPServer, ftpWatchConfig_.getHost(), ftpWatchConfig_.getUsername());
            } finally {
                pool_.checkIn(clientConfig_, client);
            }

            return true;
        } catch (Exception e) {
            String message = msgLogger_.getMessage(kResFtp4jError, ftpWatchConfig_.getHost(),
                    e.getLocalizedMessage());
            msgLogger_.error(message);
            plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());
            plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message));

            return false;
        }
    }

    @Override
    public void run() {

        // A failed poll is only logged, so the thread keeps polling; the interval counts seconds,
        // e.g. a poll interval of 30 sleeps 30000 ms.
        while (running_) {
            try {
                poll();
            } catch (Exception e) {
                msgLogger_.logStackTrace(e);
            }

            try {
                sleep(1000 * ftpWatchConfig_.getPollInterval());
            } catch (InterruptedException e) {
                // An interrupt while sleeping ends the thread at once.
                msgLogger_.inform(kResInterrupted);
                break;
            }

        }
    }

    /**
     * Runs one polling pass: the first pass only records the baseline and sets the status, later
     * passes diff the new listing against filesOnServer_. tempFileInfo starts as a copy of the
     * known entries and each entry seen again is removed from it, so whatever remains at the end
     * has vanished and is reported as deleted.
     */
    private void poll() {
        Map<String, Long> polledFiles = new HashMap<String, Long>();
        Map<String, Long> tempFileInfo = new HashMap<String, Long>();

        FTPClient client = pool_.checkOut(clientConfig_);

        try {
            try {
                loginToFTPServer(client);

                boolean pathExistsInThisPoll = pathToWatchExists(client);

                if (retrievedInitialFileListing_) {

                    // When the watched path disappears every known entry is reported deleted, but
                    // the Invalid status and not-found message are set only on the poll where the
                    // path goes missing.
                    if (!pathExistsInThisPoll) {
                        //clear the files from the list and send notifications
                        Map<String, Long> deletedFiles = new HashMap<String, Long>(filesOnServer_);
                        publishDeleteMessagesAndRemoveFromFileListing(deletedFiles);
                        if (pathExists_) {
                            String message = msgLogger_.getMessage(kResPathNotFound, ftpWatchConfig_.getPathToWatch());
                            msgLogger_.inform(kResWatchingPathNotFound, ftpWatchConfig_.getPathToWatch());
                            plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message));
                        }
                    } else {
                        tempFileInfo.putAll(filesOnServer_);
                        retrieveFilesOnServerWhenPolled(polledFiles, client);
                        // Status goes back to Valid only on the poll where the path reappears.
                        if (!pathExists_) {
                            msgLogger_.inform(kResPathFound);
                            plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
                        }
                    }

                    pathExists_ = pathExistsInThisPoll;

                } else {
                    // The first pass sends no events: existing entries, or none if the path is
                    // missing, become the baseline.
                    getInitialFileListing(client, pathExistsInThisPoll);

                    if (pathExistsInThisPoll) {
                        msgLogger_.inform(kResPathFound);
                        plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
                    } else {
                        String message = msgLogger_.getMessage(kResPathNotFound, ftpWatchConfig_.getPathToWatch());
                        msgLogger_.inform(kResWatchingPathNotFound, ftpWatchConfig_.getPathToWatch());
                        plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message));
                    }

                    pathExists_ = pathExistsInThisPoll;
                    // Returning here still runs the finally block, so the client goes back to the
                    // pool.
                    return;
                }

            } catch (Exception e) {
                // Any failure in login, the path check or the listing ends this pass before the
                // diff, so no events are built from a partial listing.
                msgLogger_.error(kResPollingFailed);
                msgLogger_.logStackTrace(e);
                return;
            }

            for (Map.Entry<String, Long> file : polledFiles.entrySet()) {
                Long fileSize = file.getValue();
                String filePath = file.getKey();

                if (filesOnServer_.containsKey(filePath)) {
                    // File is on both server and in the files on server list
                    // Check if file's size has changed since the last time it was seen

                    if (!filesOnServer_.get(filePath).equals(fileSize)) {
                        //add a modify file
                        if (!filesBeingUploaded_.containsKey(filePath) && !filesBeingModified_.containsKey(filePath)) {
                            // A resized entry already pending as a create stays a create, and one
                            // already pending as a modify is not re-added; e.g. a new file seen at
                            // 100, then 200, then 200 bytes gives one CREATE on the third poll.
                            filesBeingModified_.put(filePath, fileSize);
                        }
                        filesOnServer_.put(filePath, fileSize);
                    } else {
                        // Size is unchanged; a path that can be entered is a directory
                        boolean isDirectory = false;
                        try {
                            // Entering the entry succeeds only for a directory; this moves the
                            // client's current directory, but each listing first changes to the
                            // watched path.
                            client.changeDirectory(filePath);
                            isDirectory = true;
                        } catch (Exception e) {
                            // not a directory
                        }
                        //send a notification about the file.
                        if (fileSize != 0 || isDirectory) {
                            if (filesBeingUploaded_.containsKey(filePath)) {
                                processEvents(filePath, "ENTRY_CREATE");
                                filesBeingUploaded_.remove(filePath);
                            } else if (filesBeingModified_.containsKey(filePath)) {
                                processEvents(filePath, "ENTRY_MODIFY");
                                filesBeingModified_.remove(filePath);
                            }
                        }
                        
                    }
                    //remove from list of leftover files
                    tempFileInfo.remove(filePath);
                } else {
                    // New file
                    filesBeingUploaded_.put(filePath, fileSize);
                    filesOnServer_.put(filePath, fileSize);
                }
            }
            // Entries known before this pass but absent from its listing are reported deleted,
            // e.g. with a and b known and only a listed, a DELETE is sent for b.
            publishDeleteMessagesAndRemoveFromFileListing(tempFileInfo);
        } finally {
            pool_.checkIn(clientConfig_, client);
        }
    }

    /**
     * Sends a DELETE for each given path and drops it from the known and pending maps. The
     * path-missing case passes a copy of filesOnServer_, because removing from a HashMap while
     * iterating its key set throws ConcurrentModificationException.
     */
    private void publishDeleteMessagesAndRemoveFromFileListing(Map<String, Long> filesToDelete) {
        // All leftover files are deleted files
        for (String deletedFilePath : filesToDelete.keySet()) {
            processEvents(deletedFilePath, "ENTRY_DELETE");
            filesOnServer_.remove(deletedFilePath);
            filesBeingUploaded_.remove(deletedFilePath);
            filesBeingModified_.remove(deletedFilePath);
        }
    }

    /**
     * Rebuilds the baseline from scratch and marks it retrieved even when the path is missing; in
     * that case the baseline is empty and later entries count as new. The non-recursive listing
     * keeps every entry type, while the recursive one keeps only files and directories.
     */
    private void getInitialFileListing(FTPClient client, boolean pathExists) throws Exception {
        filesOnServer_ = new HashMap<String, Long>();

        if (pathExists) {
            resetDirectory(client);

            if (ftpWatchConfig_.getRecursive()) {
                Map<String, Long> currentFiles = new HashMap<String, Long>();
                retrieveFileInfoRecursively(ftpWatchConfig_.getPathToWatch(), currentFiles, client);
                filesOnServer_ = currentFiles;
            } else {
                ArrayList<FTPFile> currentFiles = new ArrayList<FTPFile>(Arrays.asList(client.list()));
                for (FTPFile file : currentFiles) {
                    filesOnServer_.put(ftpWatchConfig_.getPathToWatch() + file.getName(), file.getSize());
                }
            }
        }

        retrievedInitialFileListing_ = true;
    }

    /**
     * Builds the notification in one of two layouts: the shared file-watch message with the ftp
     * host and user as extra key-value pairs, or a flat map with ftpwatch_ keys.
     */
    private Map<String, String> createNotification(
            String event,
            String filePath,
            String host,
            String user) {
        if (useAutomationSchema_) {
            return FMENotificationManager.createFileWatchMessage(
                    "ftp",
                    event, filePath,
                    new String[]{
                        "ftp.host", host,
                        "ftp.user", user
            });
        } else {
            Map<String, String> msg = new HashMap<String, String>();
            msg.put("fns_type", "ftpwatch_publisher");
            msg.put("ftpwatch_action", event);
            msg.put("ftpwatch_path", filePath);
            msg.put("ftpwatch_host", host);
            msg.put("ftpwatch_username", user);
            return msg;
        }
    }

    /**
     * Translates the raw event name, drops the event if the filter excludes it, then publishes to
     * the configured topics. A failed submit is logged and reported as a failure notification
     * rather than thrown, so the poll carries on.
     */
    private void processEvents(String filePath, String eventType) {

        String event = getEventType(eventType);
        if (allowEvent(event, ftpWatchConfig_.getFilter())) {

            String host = ftpWatchConfig_.getHost();
            String user = ftpWatchConfig_.getUsername();
            msgLogger_.inform(kResNotificationPublished, event, filePath);
            Map<String, String> msg = createNotification(event, filePath, host, user);

            try {
                plugin_.submitNotification(ftpWatchConfig_.getTopicNames(), msg);
            } catch (FMEServerException e) {
                msgLogger_.logStackTrace(e);
                plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());

            }
        }
    }

    @Override
    public void interrupt() {
        // Clearing the flag makes run() stop at its next check, in addition to waking a sleeping
        // thread.
        running_ = false;
        super.interrupt();
    }

    /**
     * Matches by substring: a null or empty filter allows every event, and a filter such as
     * CREATE,DELETE allows CREATE and DELETE but not MODIFY.
     */
    private boolean allowEvent(String eventType, String filter) {
        return (filter == null || filter.length() == 0 || filter.contains(eventType));
    }

    /**
     * Maps the internal names to the published ones; any other name gives null.
     */
    private String getEventType(String eventType) {
        switch (eventType) {
            case "ENTRY_CREATE":
                return "CREATE";
            case "ENTRY_MODIFY":
                return "MODIFY";
            case "ENTRY_DELETE":
                return "DELETE";
        }
        return null;

    }

    /**
     * Walks the tree depth first, keying each file and directory by its parent path plus name, and
     * descends with a trailing slash; e.g. /in/ with subdirectory sub gives key /in/sub and then
     * lists /in/sub/. It leaves the client in the last directory visited, and entries of other
     * types are skipped.
     */
    private void retrieveFileInfoRecursively(String directory, Map<String, Long> files, FTPClient client) {
        try {
            client.changeDirectory(directory);
            FTPFile[] currentFiles = client.list();

            for (FTPFile file : currentFiles) {
                // File
                if (file.getType() == FTPFile.TYPE_FILE) {
                    String filePath = directory + file.getName();

                    files.put(filePath, file.getSize());

                } // Folder
                else if (file.getType() == FTPFile.TYPE_DIRECTORY) {
                    String filePath = directory + file.getName();
                    files.put(filePath, file.getSize());
                    retrieveFileInfoRecursively(filePath + "/", files, client);
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions, including ones already wrapped by a deeper level, pass through
            // unchanged so the cause is wrapped only once.
            throw e;
        } catch (Exception e) {
            // A failure at any level ends the whole listing, so a partial listing is never used.
            msgLogger_.logStackTrace(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills polledFiles with the same key form as the baseline so the diff in poll() compares like
     * with like; the recursive walk is followed by a reset because it ends in a subdirectory.
     */
    private void retrieveFilesOnServerWhenPolled(Map<String, Long> polledFiles, FTPClient client) throws Exception {

        if (ftpWatchConfig_.getRecursive()) {
            retrieveFileInfoRecursively(ftpWatchConfig_.getPathToWatch(), polledFiles, client);
            resetDirectory(client);
        } else {
            resetDirectory(client);
            FTPFile[] files = client.list();
            for (FTPFile file : files) {
                polledFiles.put(ftpWatchConfig_.getPathToWatch() + file.getName(), file.getSize());
            }
        }
        
    }

    /**
     * Changes to the watched path only when the server reports a different current directory,
     * saving a command when it is already there.
     */
    private void resetDirectory(FTPClient client) throws Exception {

        if (!client.currentDirectory().equals(ftpWatchConfig_.getPathToWatch())) {
            client.changeDirectory(ftpWatchConfig_.getPathToWatch());
        }        
    }

    /**
     * Skips the probe for the root; otherwise it probes by changing into the path and back, so the
     * client's directory is left where it was.
     */
    private boolean pathToWatchExists(FTPClient client) {
        // Only error code 550 is taken to mean the path does not exist;
        // any other failure is logged as a warning
        if (ftpWatchConfig_.getPathToWatch().equals("/")) {
            return true;
        }
        
        try {
            String currentDirectory = client.currentDirectory();
            
            if (!client.currentDirectory().equals(ftpWatchConfig_.getPathToWatch())) {
                // an exception on chDir will be thrown
                // if pathToWatch does not exist
                client.changeDirectory(ftpWatchConfig_.getPathToWatch());
                // change back to what we had before, in case we're using
                // a "cached" connection
                client.changeDirectory(currentDirectory);
            }
        
        } catch (Exception e) {
            // THIS IS EXPECTED IF PATH IS INVALID
            if(e instanceof FTPException){
                // if the error was caused by anything other than
                // the path being invalid, then log it
                int currentErrorCode =((FTPException) e).getCode();
                if(currentErrorCode != 550){
                    msgLogger_.warn( e.getMessage());
                }
            }else{
                // if the error wasnt an ftp exception, then log this error regardless
                msgLogger_.warn( e.getMessage());
            }
            // Any failure, logged or not, counts as the path being missing for this poll.
            return false;
        }
        
        return true;
    }

    /**
     * Logs in with the configured credentials; other FTP errors and non-FTP failures propagate to
     * the caller.
     */
    private void loginToFTPServer(FTPClient client) throws Exception {
        try {
            client.login(ftpWatchConfig_.getUsername(), ftpWatchConfig_.getPassword());
        } catch (FTPException e) {
            if (e.getCode() == 534) {
                // error code 534 is not treated as a login failure
            } // rethrow the error to represent that a login issue occurred
            else {
                throw e;
            }
        }
    }
}
