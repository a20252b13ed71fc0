/*
 * Immutable settings for one watched-directory publication: the folder, whether subfolders and
 * folder entries are included, the event filter, the target topics and the poll interval in
 * seconds.
 */
package COM.elrolix.fmeserver.relay.plugin.dirwatch;

import java.nio.file.Path;
import java.util.List;

public class DirWatchConfig {

  private final String publicationName_;
  private final Path path_;
  private final boolean recursive_;
  private final String filter_;
  private final List<String> topicNames_;
  private final int pollInterval_;
  private final boolean includeFolder_;
	
  public DirWatchConfig(String publicationName,
      Path path,
      boolean recursive,
      String filter,
      List<String> topicNames,
      int pollInterval,
      boolean includeFolder) {
    publicationName_ = publicationName;
    path_ = path;
    recursive_ = recursive;
    filter_ = filter;
    // The caller's list is stored as it is, so later changes to it alter where notifications go.
    topicNames_ = topicNames;
    pollInterval_ = pollInterval;
    includeFolder_ = includeFolder;
  }
	
  public String getPublicationName() {
    return publicationName_;
  }

  public Path getPath() {
    return path_;
  }

  public boolean getRecursive() {
    return recursive_;
  }

  public String getFilter() {
    return filter_;
  }

  boolean getIncludeFolder() {
    return includeFolder_;
  }
	
  public List<String> getTopicNames() {
    return topicNames_;
  }

  int getPollInterval() {
    return pollInterval_;
  }
}
