/*
 * Immutable holder for the settings of one FTP watch: server, credentials, encryption and
 * connection options, the path and filter to watch, the poll interval, and the target topics. All
 * fields are final and set once in the constructor.
 */
package COM.elrolix.fmeserver.relay.plugin.ftpwatch;

import java.util.List;

public class FTPWatchConfig {

  private final String host_;
  private final int port_;
  private final String username_;
  private final String password_;
  private final String encryption_;
  private final String pathToWatch_;
  private final boolean recursive_;
  private final int pollInterval_;
  private final String connectionType_;
  private final String filter_;
  private final String verifySSL_;
  private final List<String> topicNames_;

  /**
   * Arguments are positional and differ from field order: verifySSL comes after filter and
   * pollInterval is last, so swapping two String options would still compile.
   */
  public FTPWatchConfig(String host, int port, String username,
      String password, String encryption, String pathToWatch,
      boolean recursive, String connectionType, String filter, String verifySSL,
      List<String> topicNames, int pollInterval) {
    host_ = host;
    port_ = port;
    username_ = username;
    password_ = password;
    encryption_ = encryption;
    pathToWatch_ = pathToWatch;
    recursive_ = recursive;
    connectionType_ = connectionType;
    filter_ = filter;
    // The topic list is stored and returned as the same reference, so later changes by the caller
    // show through getTopicNames.
    topicNames_ = topicNames;
    verifySSL_ = verifySSL;
    pollInterval_ = pollInterval;
  }

  public String getHost() {
    return host_;
  }

  public int getPort() {
      return port_;
  }

  public String getUsername() {
    return username_;
  }

  public String getPassword() {
    return password_;
  }

  public String getEncryption() {
      return encryption_;
  }

  public String getPathToWatch() {
    return pathToWatch_;
  }

  public boolean getRecursive() {
    return recursive_;
  }

  /**
   * Unlike the other getters this one is package-private, so only classes in this package can read
   * the poll interval.
   */
  int getPollInterval() {
    return pollInterval_;
  }

  public String getConnectionType() {
      return connectionType_;
  }

  public String getFilter() {
      return filter_;
  }

  public String getVerifySSL() {
    return verifySSL_;
  }

  public List<String> getTopicNames() {
    return topicNames_;
  }

}
