/*
 * Mutable settings for one S3 watch: credentials, bucket, path prefix, poll interval in seconds,
 * recursion flag, event filter and target topic names. Setters store values as given with no
 * checks, so strings and the topic list stay null until set.
 */
package COM.elrolix.fmeserver.relay.plugin.s3watch;

import java.util.List;

public class S3WatchConfig
{
  private String accessKey_ = null;
  private String secretKey_ = null;
  private String bucketName_ = null;
  private String path_ = null;
  /**
   * Defaults to 300 seconds, i.e. five minutes between polls.
   */
  private int pollInterval_ = 300; // seconds
  private boolean recursive_ = true;
  private String filter_ = null;
  private List<String> topicNames_ = null;

  public String getAccessKey()
  {
    return accessKey_;
  }

  public void setAccessKey( String accessKey )
  {
    accessKey_ = accessKey;
  }

  public String getSecretKey()
  {
    return secretKey_;
  }

  public void setSecretKey( String secretKey )
  {
    secretKey_ = secretKey;
  }

  public String getBucketName()
  {
    return bucketName_;
  }

  public void setBucketName( String bucketName )
  {
    bucketName_ = bucketName;
  }

  public String getPath()
  {
    return path_;
  }

  public void setPath( String path )
  {
    path_ = path;
  }

  /**
   * Package-private, unlike the other getters.
   */
  int getPollInterval()
  {
    return pollInterval_;
  }

  public void setPollInterval( int pollInterval )
  {
    pollInterval_ = pollInterval;
  }

  public boolean getRecursive()
  {
    return recursive_;
  }

  public void setRecursive( boolean recursive )
  {
    recursive_ = recursive;
  }

  public String getFilter()
  {
    return filter_;
  }

  public void setFilter( String filter )
  {
    filter_ = filter;
  }

  public List<String> getTopicNames()
  {
    return topicNames_;
  }

  /**
   * The list is stored by reference, not copied.
   */
  public void setTopicNames( List<String> topicNames )
  {
    topicNames_ = topicNames;
  }
}
