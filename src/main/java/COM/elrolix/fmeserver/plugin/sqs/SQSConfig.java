/*
 * Holds the access key, secret key, queue URL and two receive options that the plugin reads
 * through getters. Values come from a constructor, plain String setters, or Map-taking setters
 * that copy a value only when its fixed key is present.
 */
package COM.elrolix.fmeserver.plugin.sqs;

import java.util.Map;

public class SQSConfig
{
  /**
   * The Map-taking setters look up these key names, so a map entry under any other name is
   * ignored.
   */
  private static final String kAccessKey = "aws_access_key";
  private static final String kSecretKey = "aws_secret_key";
  private static final String kSQSQueue = "sqs_queue";

  private String accessKey_;
  private String secretKey_;
  private String queueURL_;
  /**
   * The three-argument constructor leaves these defaults in place, so deletion stays on and the
   * timeout stays 30.
   */
  private boolean deleteMsgAfterReceived_ = true;
  private int visibilityTimeout_ = 30;

  public SQSConfig(String accessKey, String secretKey, String queueURL,
      boolean deleteMsgAfterReceived, int visibilityTimeout)
  {
    accessKey_ = accessKey;
    secretKey_ = secretKey;
    queueURL_ = queueURL;
    deleteMsgAfterReceived_ = deleteMsgAfterReceived;
    visibilityTimeout_ = visibilityTimeout;
  }

  public SQSConfig(String accessKey, String secretKey, String queueURL)
  {
    accessKey_ = accessKey;
    secretKey_ = secretKey;
    queueURL_ = queueURL;
  }

  public String getAccessKey()
  {
    return this.accessKey_;
  }

  public String getSecretKey()
  {
    return this.secretKey_;
  }

  public String getQueueURL()
  {
    return this.queueURL_;
  }

  public boolean getDeleteMsgAfterReceived()
  {
    return this.deleteMsgAfterReceived_;
  }

  public int getVisibilityTimeout()
  {
    return this.visibilityTimeout_;
  }

  public void setAccessKey(Map<String, String> msgFields)
  {
    // A missing key leaves the current value unchanged, but a key mapped to null stores null.
    if (msgFields.containsKey(kAccessKey))
    {
      this.accessKey_ = msgFields.get(kAccessKey);
    }
  }

  public void setAccessKey(String accessKey)
  {
    this.accessKey_ = accessKey;
  }

  public void setSecretKey(Map<String, String> msgFields)
  {
    if (msgFields.containsKey(kSecretKey))
    {
      this.secretKey_ = msgFields.get(kSecretKey);
    }
  }

  public void setSecretKey(String secretKey)
  {
    this.secretKey_ = secretKey;
  }

  public void setQueueURL(Map<String, String> msgFields)
  {
    // A missing key leaves the earlier queue URL in place, so a partial map only updates what it
    // contains.
    if (msgFields.containsKey(kSQSQueue))
    {
      this.queueURL_ = msgFields.get(kSQSQueue);
    }
  }

}
