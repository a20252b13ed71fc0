/*
 * Watches one Dropbox path on a background thread and turns changes there into CREATE, MODIFY and
 * DELETE notifications for the configured topics. init must succeed before the thread is started,
 * because it creates the client that every later call uses. Each poll checks that the path exists,
 * builds a baseline listing on the first pass, then long-polls with a cursor and compares the
 * returned entries with filesOnServer_, the known files keyed by lower-case path. interrupt clears
 * running_ under lock_ and calls the client's abortHttpPost, so run can leave its loop.
 */
package COM.elrolix.fmeserver.relay.plugin.dropboxwatch;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.dropbox.Dropbox;
import COM.elrolix.fmeserver.plugin.dropbox.FMEDropboxException;
import COM.elrolix.fmeserver.plugin.dropbox.IDropboxClient;
import COM.elrolix.fmeserver.plugin.util.ServerLogger;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginDropboxWatchConstants;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.LogCallback;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DropboxWatchPollingThread extends Thread implements IFMEPublisherPluginDropboxWatchConstants
{
    private ServerLogger msgLogger_;
    private DropboxWatchConfig dropboxWatchConfig_;
    private FMEPublisherPluginBase plugin_;
    private IDropboxClient client_ = null;
    /**
     * Baseline of known files keyed by lower-case path; each poll is compared with it to choose
     * between CREATE, MODIFY and DELETE.
     */
    private Map<String,IDropboxClient.Entry> filesOnServer_ = null;
    /**
     * Delta cursor shared by the long poll and the delta calls; getInitialFileListing sets it to
     * null so a new listing starts from the beginning.
     */
    private String cursor_ = null;
    private String publicationName_;
    /**
     * Guards running_ and the abort call, which are touched both by this thread and by whoever
     * calls interrupt.
     */
    private final Object lock_ = new Object();
    /**
     * Counts consecutive missed existence checks; the warning and Invalid status go out only when
     * it is a multiple of 32, that is on the 1st, 33rd and 65th miss.
     */
    private int pathNotFoundCount_ = 0;
    /**
     * Result of the previous existence check; while false, each check first waits 10 seconds, and
     * a path that reappears triggers a fresh listing.
     */
    private boolean pathExists_ = true;
    private boolean running_ = true;
    private boolean retrievedInitialFileListing_ = false;
    private final boolean useAutomationSchema_;
    private IFMEProxyConfig proxyConfig_;

    DropboxWatchPollingThread(ThreadGroup pollingThreads, LogCallback msgLogger, DropboxWatchConfig dropboxWatchConfig, String publicationName, FMEPublisherPluginBase plugin,
        boolean useAutomationSchema, IFMEProxyConfig proxyConfig)
    {
        super(pollingThreads, "Dropbox Watch Config: " + publicationName);
        msgLogger_ = new ServerLogger(msgLogger);
        dropboxWatchConfig_ = dropboxWatchConfig;
        publicationName_ = publicationName;
        plugin_ = plugin;
        useAutomationSchema_ = useAutomationSchema;
        proxyConfig_ = proxyConfig;
    }

    /**
     * Creates the client and validates the token; on failure it marks the publication Invalid and
     * returns false, and the server then never starts the thread.
     */
    public boolean init()
    {
        client_ = Dropbox.createClient(msgLogger_, dropboxWatchConfig_.getAccessToken(), proxyConfig_);
        try
        {
            client_.checkAccountInfo();
        }
        catch(FMEDropboxException e)
        {
            String message = msgLogger_.getMessage(kResInvalidAccessToken);
            msgLogger_.error(message);
            plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message));
            return (false);
        }
        cursor_ = "";
        filesOnServer_ = new HashMap<String,IDropboxClient.Entry>();
        return (true);
    }

    @Override
    public void run()
    {
        // The flag is reread under lock_ after every poll; exceptions are logged so that one
        // failed poll does not end the thread.
        boolean running = running_;
        while (running)
        {
            try
            {
                poll();
            }
            catch(Exception e)
            {
                msgLogger_.logStackTrace(e);
            }
            synchronized(lock_)
            {
                running = running_;
            }
        }
    }

    private void poll()
    {
        Map<String,IDropboxClient.Entry> polledFiles = new HashMap<String,IDropboxClient.Entry>();
        // A default result lets the backoff step run even when no long poll was made, such as when
        // the path has just reappeared.
        IDropboxClient.PollResult pollResult = new IDropboxClient.PollResult();
        try
        {
            boolean pathExistsInThisPoll = checkIfPathToWatchExists();
            // First pass only builds the baseline and sets the status, publishing nothing and
            // returning without the backoff sleep; if the listing fails, the next poll tries
            // again.
            if (!retrievedInitialFileListing_)
            {
                getInitialFileListing();
                if (pathExistsInThisPoll)
                {
                    msgLogger_.inform(kResPathFound);
                    plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
                }
                else
                {
                    msgLogger_.inform(kResWatchingPathNotFound, dropboxWatchConfig_.getPathToWatch());
                }
                pathExists_ = pathExistsInThisPoll;
                return;
            }
            if (!pathExistsInThisPoll)
            {
                // Path gone: every known file gets a DELETE. A copy is passed because the method
                // removes entries from filesOnServer_ while it iterates.
                Map<String, IDropboxClient.Entry> deletedFiles = new HashMap<String, IDropboxClient.Entry>(filesOnServer_);
                publishDeleteMessagesAndRemoveFromFileListing(deletedFiles, true);
                // Logged only on the change from present to missing, not on every missed poll.
                if (pathExists_)
                {
                    msgLogger_.inform(kResWatchingPathNotFound, dropboxWatchConfig_.getPathToWatch());
                }
            }
            else
            {
                // Path reappeared: re-list, move the listing into polledFiles and clear the
                // baseline, so each file found is published as CREATE by the loop below.
                if (!pathExists_)
                {
                    msgLogger_.inform(kResPathFound);
                    plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
                    getInitialFileListing();
                    polledFiles.putAll(filesOnServer_);
                    filesOnServer_.clear();
                }
                else
                {
                    pollResult = retrieveFilesOnPoll(polledFiles, dropboxWatchConfig_.getRecursive());
                }
                boolean running;
                // interrupt may have aborted the long poll; checking here stops the thread from
                // publishing from a broken result.
                synchronized(lock_)
                {
                    running = running_;
                }
                if (!running)
                {
                    return;
                }
            }
            pathExists_ = pathExistsInThisPoll;
            for (Map.Entry<String,IDropboxClient.Entry> file : polledFiles.entrySet())
            {
                // Deleted entries are skipped here and handled by the delete step after the loop.
                if (!file.getValue().doesExist)
                {
                    continue;
                }
                // Lower-cased so the key matches the lcPath keys stored in filesOnServer_.
                String filepath = file.getKey().toLowerCase();
                IDropboxClient.Entry entry = file.getValue();
                Date modifiedDate = file.getValue().lastModified;
                if (filesOnServer_.containsKey(filepath))
                {
                    // MODIFY only when the new date is strictly later; an equal or earlier
                    // lastModified publishes nothing.
                    if (filesOnServer_.get(filepath).lastModified.before(modifiedDate))
                    {
                        processEvents(filepath, "MODIFY");
                        filesOnServer_.put(filepath, entry);
                    }
                }
                else if (entry.isFile)
                {
                    processEvents(filepath, "CREATE");
                    filesOnServer_.put(filepath, entry);
                }
            }
            // With folderDeleted false, only entries marked as no longer existing that are also in
            // the baseline produce DELETE.
            publishDeleteMessagesAndRemoveFromFileListing(polledFiles, false);
            int backoff;
            // Example: a server backoff of 30 sleeps 30000 ms; a backoff of 0 or less sleeps one
            // second.
            if (pollResult.backoff > 0)
            {
                backoff = (int) pollResult.backoff;
            }
            else
            {
                backoff = 1;
            }
            try
            {
                msgLogger_.inform(kResWaitBackoff, Utility.toHumanReadable(backoff));
                Thread.sleep(1000 * backoff);
            }
            catch(InterruptedException e)
            {
                // The interrupt ends this poll; run then reads running_, which interrupt has
                // already cleared.
                msgLogger_.inform(kResPollingThreadInterrupted);
            }
        }
        catch(Exception e)
        {
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * With folderDeleted true, every known entry is deleted whatever its doesExist value;
     * otherwise only non-existing ones. Paths not in the baseline are skipped, so no DELETE goes
     * out for an unknown path or goes out twice.
     */
    private void publishDeleteMessagesAndRemoveFromFileListing(Map<String,IDropboxClient.Entry> files, boolean folderDeleted)
    {
        for (Map.Entry<String,IDropboxClient.Entry> entry : files.entrySet())
        {
            if (entry.getValue().doesExist && !folderDeleted)
            {
                continue;
            }
            if (!filesOnServer_.containsKey(entry.getKey()))
            {
                continue;
            }
            String filepath = entry.getKey();
            processEvents(filepath, "DELETE");
            filesOnServer_.remove(filepath);
        }
    }

    /**
     * Builds one of two message shapes: the shared file-watch message with a dropbox.user
     * attribute, or a flat map of dropboxwatch_publisher_* keys.
     */
    private Map<String,String> createNotification(String eventType, String filePath, String userName)
    {
        if (useAutomationSchema_)
        {
            return (FMENotificationManager.createFileWatchMessage("dropbox", eventType, filePath, new String[] { "dropbox.user", userName }));
        }
        else
        {
            Map<String,String> msg = new HashMap<String,String>();
            msg.put("fns_type", "dropboxwatch_publisher");
            msg.put("dropboxwatch_publisher_action", eventType);
            msg.put("dropboxwatch_publisher_path", filePath);
            msg.put("dropboxwatch_publisher_user", userName);
            return (msg);
        }
    }

    private void processEvents(String filePath, String eventType)
    {
        // Filtered events are dropped silently. When sending fails, a failure notification is
        // submitted, but the caller still updates filesOnServer_, so the event is not sent again
        // on a later poll.
        if (allowEvent(eventType, dropboxWatchConfig_.getFilter()))
        {
            try
            {
                String userName = client_.getDisplayName();
                msgLogger_.inform(kResNotificationPublished, eventType, filePath);
                Map<String,String> msg = createNotification(eventType, filePath, userName);
                plugin_.submitNotification(dropboxWatchConfig_.getTopicNames(), msg);
            }
            catch(Exception e)
            {
                msgLogger_.logStackTrace(e);
                plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());
            }
        }
    }

    private boolean allowEvent(String event, String filter)
    {
        // Example: filter "CREATE,DELETE" allows CREATE and DELETE but not MODIFY.
        return (filter == null || filter.length() == 0 || filter.contains(event));
    }

    /**
     * Returns false only when the client reports the path missing; an interrupt or any other
     * exception falls through, resets the counter and reports the path as present.
     */
    private boolean checkIfPathToWatchExists()
    {
        try
        {
            if (!pathExists_)
            {
                // wait longer between checks while the watched path is missing
                Thread.sleep(10 * 1000);
            }
            if (!client_.fileExists(dropboxWatchConfig_.getPathToWatch()))
            {
                if (pathNotFoundCount_ % 32 == 0)
                {
                    String message = msgLogger_.getMessage(kResPathNotFound, dropboxWatchConfig_.getPathToWatch());
                    msgLogger_.warn(message);
                    plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, message));
                }
                pathNotFoundCount_++;
                return (false);
            }
        }
        catch(InterruptedException ie)
        {
            msgLogger_.inform(kResPollingThreadInterrupted);
        }
        catch(Exception e)
        {
            msgLogger_.logStackTrace(e);
        }
        pathNotFoundCount_ = 0;
        return (true);
    }

    private void getInitialFileListing()
    {
        // Pages through the delta from a null cursor while hasMore is set and keeps the last
        // cursor for the next long poll. On any exception other than FileNotFoundException the
        // flag stays false, so the next poll lists again.
        try
        {
            IDropboxClient.Delta delta;
            cursor_ = null;
            do
            {
                delta = client_.getDeltaWithPrefix(cursor_, dropboxWatchConfig_.getPathToWatch());
                cursor_ = delta.cursor;
                for (IDropboxClient.Entry entry : delta.entries)
                {
                    if (entry.isFile)
                    {
                        addToListOfFiles(entry, filesOnServer_);
                    }
                }
            } while (delta.hasMore);
            retrievedInitialFileListing_ = true;
        }
        catch(FileNotFoundException e)
        {
            // Path to watch may not exist at the time initial poll/file listing is run
            retrievedInitialFileListing_ = true;
        }
        catch(Exception e)
        {
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Fetches deltas only when the long poll reports changes. In non-recursive mode an entry is
     * kept when its slash count is at most the watched path's count plus one: for "/data" (1
     * slash), "/data/a.csv" (2) is kept and "/data/sub/b.csv" (3) is dropped.
     */
    private IDropboxClient.PollResult retrieveFilesOnPoll(Map<String,IDropboxClient.Entry> polledFiles, boolean recursive) throws Exception
    {
        IDropboxClient.PollResult result = client_.getLongPollResult(cursor_, proxyConfig_);
        if (result.changes)
        {
            IDropboxClient.Delta delta;
            int numberOfSeparators = StringUtils.countMatches(dropboxWatchConfig_.getPathToWatch(), "/");
            do
            {
                try
                {
                    delta = client_.getDeltaWithPrefix(cursor_, dropboxWatchConfig_.getPathToWatch());
                }
                catch(FileNotFoundException e)
                {
                    // the watched path is gone; ignore the changes of this poll
                    return (new IDropboxClient.PollResult());
                }
                cursor_ = delta.cursor;
                // A reset clears the baseline, so every file in this delta is then published as
                // CREATE.
                if (delta.reset)
                {
                    filesOnServer_.clear();
                }
                for (IDropboxClient.Entry entry : delta.entries)
                {
                    if (!recursive)
                    {
                        if (StringUtils.countMatches(entry.lcPath, "/") <= (numberOfSeparators + 1))
                        {
                            addToListOfFiles(entry, polledFiles);
                        }
                    }
                    else
                    {
                        addToListOfFiles(entry, polledFiles);
                    }
                }
            } while (delta.hasMore);
        }
        return (result);
    }

    /**
     * Existing folders are dropped; entries that no longer exist are kept whether or not isFile is
     * set, so their deletion can be published.
     */
    private void addToListOfFiles(IDropboxClient.Entry entry, Map<String,IDropboxClient.Entry> fileList)
    {
        if (entry.doesExist && entry.isFile)
        {
            String filepath = entry.lcPath;
            fileList.put(filepath, entry);
        }
        else if (!entry.doesExist)
        {
            fileList.put(entry.lcPath, entry);
        }
    }

    @Override
    public void interrupt()
    {
        // The flag and the abort share the lock so the polling thread sees the stop together with
        // the aborted request; super.interrupt then wakes any sleep.
        synchronized(lock_)
        {
            running_ = false;
            client_.abortHttpPost();
        }
        super.interrupt();
    }
}
