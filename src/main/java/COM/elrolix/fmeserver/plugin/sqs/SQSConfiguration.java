/*
 * Holds the credentials, queue URL, delete-after-receive flag and visibility timeout for SQS
 * access. The three-argument constructor keeps the defaults: delete after receive and a timeout of
 * 30. Credentials can be set directly or from a map, and the queue URL only from a map. The flag
 * and the timeout cannot change after construction.
 */
package COM.elrolix.fmeserver.plugin.sqs;

import java.util.Map;

public class SQSConfiguration {

  private static final String kAccessKey = "aws_access_key";
  private static final String kSecretKey = "aws_secret_key";
  private static final String kSQSQueue = "sqs_queue";

  private String accessKey_;
  private String secretKey_;
  private String queueURL_;
  private boolean deleteMsgAfterReceived_ = true;
  private int visibilityTimeout_ = 30;

  public SQSConfiguration(String accessKey, String secretKey, String queueURL, boolean deleteMsgAfterReceived, int visibilityTimeout) {
    accessKey_ = accessKey;
    secretKey_ = secretKey;
    queueURL_ = queueURL;
    deleteMsgAfterReceived_ = deleteMsgAfterReceived;
    visibilityTimeout_ = visibilityTimeout;
  }

  public SQSConfiguration(String accessKey, String secretKey, String queueURL) {
    accessKey_ = accessKey;
    secretKey_ = secretKey;
    queueURL_ = queueURL;
  }

  public String getAccessKey() {
    return accessKey_;
  }

  public String getSecretKey() {
    return secretKey_;
  }

  public String getQueueURL() {
    return queueURL_;
  }

  public boolean getDeleteMsgAfterReceived() {
    return deleteMsgAfterReceived_;
  }

  public int getVisiblityTimeout() {
    return visibilityTimeout_;
  }

  public void setAccessKey(Map<String, String> msgFields) {
    // The field changes only when the key, "aws_access_key" here, is present, so a missing key
    // keeps the earlier value; the other map setters follow the same rule.
    if (msgFields.containsKey(kAccessKey)) {
      accessKey_=msgFields.get(kAccessKey);
    }
  }

  public void setAccessKey(String s) {
    accessKey_=s;
  }

  public void setSecretKey(Map<String, String> msgFields) {
    if (msgFields.containsKey(kSecretKey)) {
      secretKey_=msgFields.get(kSecretKey);
    }
  }

  public void setSecretKey(String s) {
    secretKey_=s;
  }

  public void setQueueURL(Map<String, String> msgFields) {
    if (msgFields.containsKey(kSQSQueue)) {
      queueURL_=msgFields.get(kSQSQueue);
    }
  }
}
