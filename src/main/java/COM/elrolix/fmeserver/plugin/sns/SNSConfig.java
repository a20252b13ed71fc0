/*
 * Holds the access key, secret key, topic ARN, subject and content used to publish an SNS message.
 * The constructor fills every field; the map-based setters then override a field only when its key
 * is present in the message fields, so absent keys keep earlier values.
 */
package COM.elrolix.fmeserver.plugin.sns;

import java.util.Map;

public class SNSConfig {
  /**
   * Key names looked up in message-field maps by the map-based setters below.
   */
  private static final String kAccessKey = "aws_access_key";
  private static final String kSecretKey = "aws_secret_key";
  private static final String kTopicArn = "sns_topic_arn";
  private static final String kSubject = "sns_subject";

  private String accessKey_;
  private String secretKey_;
  private String topicArn_;
  private String subject_;
  /**
   * Content has no map key; it changes only through the constructor or setContent.
   */
  private String content_;

  public SNSConfig(String access_key, String secret_key, String topic, String subj, String temp) {
    accessKey_ = access_key;
    secretKey_ = secret_key;
    topicArn_ = topic;
    subject_ = subj;
    content_ = temp;
  }

  public String getAccessKey() {
    return accessKey_;
  }

  public String getSecretKey() {
    return secretKey_;
  }

  public String getTopicArn() {
    return topicArn_;
  }

  public String getSubject() {
    return subject_;
  }

  public String getContent() {
    return content_;
  }

  public void setAccessKey(Map<String, String> msgFields) {
    // A present key mapped to null still overwrites the field with null.
    if(msgFields.containsKey(kAccessKey))
      accessKey_ = msgFields.get(kAccessKey);
  }

  public void setAccessKey(String accessKey) {
    accessKey_ = accessKey;
  }

  public void setSecretKey(Map<String, String> msgFields){
    if(msgFields.containsKey(kSecretKey))
      secretKey_ = msgFields.get(kSecretKey);
  }

  public void setSecretKey(String secretKey){
    secretKey_ = secretKey;
  }

  public void setTopicArn(Map<String, String> msgFields){
    if(msgFields.containsKey(kTopicArn))
      topicArn_ = msgFields.get(kTopicArn);
  }

  public void setSubject(Map<String, String> msgFields){
    if(msgFields.containsKey(kSubject))
      subject_ = msgFields.get(kSubject);
  }

  public void setContent(String content) {
    content_ = content;
  }
}
