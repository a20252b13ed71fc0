/*
 * Holds the settings of one Dropbox watch publication: access token, watched path, recursion flag,
 * event filter and target topics. Each value is set once in the constructor and is then read by
 * the polling thread and the server.
 */
package COM.elrolix.fmeserver.relay.plugin.dropboxwatch;

import java.util.List;

public class DropboxWatchConfig
{
    private final String accessToken_;
    private final String pathToWatch_;
    private final boolean recursive_;
    /**
     * The polling thread matches this as a substring of CREATE, MODIFY or DELETE; null or empty
     * lets every event through.
     */
    private final String filter_;
    private final List<String> topicNames_;

    public DropboxWatchConfig(String accessToken, String pathToWatch, boolean recursive, String filter, List<String> topicNames)
    {
        accessToken_ = accessToken;
        pathToWatch_ = pathToWatch;
        recursive_ = recursive;
        filter_ = filter;
        topicNames_ = topicNames;
    }

    public String getAccessToken()
    {
        return (accessToken_);
    }

    public String getPathToWatch()
    {
        return (pathToWatch_);
    }

    public boolean getRecursive()
    {
        return (recursive_);
    }

    public String getFilter()
    {
        return (filter_);
    }

    public List<String> getTopicNames()
    {
        return (topicNames_);
    }
}
