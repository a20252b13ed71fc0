/*
 * Holds the credentials, topic ARN, subject and content for an SNS message. Each field has a plain
 * setter or a map setter, and the map setters let message fields override the values given to the
 * constructor.
 */
package COM.elrolix.fmeserver.plugin.sns;

import java.util.Map;

public class SNSConfiguration {
    /**
     * These are the keys the map setters look up.
     */
    private static final String kAccessKey = "aws_access_key";
    private static final String kSecretKey = "aws_secret_key";
    private static final String kTopicArn = "sns_topic_arn";
    private static final String kSubject = "sns_subject";

    private String accessKey_;
    private String secretKey_;
    private String topicArn_;
    private String subject_;
    private String content_;

    /**
     * The last argument becomes the message content.
     */
    public SNSConfiguration(String access_key, String secret_key, String topic, String subj, String temp) {
        this.accessKey_ = access_key;
        this.secretKey_ = secret_key;
        this.topicArn_ = topic;
        this.subject_ = subj;
        this.content_ = temp;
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

    public String getSubject() { return subject_;}

    public String getContent() { return content_;}

    public void setAccessKey(Map<String, String> msgFields) {
        // The field changes only when the key is present, so a map without it keeps the earlier
        // value; a present key mapped to null sets null.
        if (msgFields.containsKey(kAccessKey)) {
            this.accessKey_ = msgFields.get(kAccessKey);
        }
    }

    public void setAccessKey(String accessKey) {
        this.accessKey_ = accessKey;
    }

    public void setSecretKey(Map<String, String> msgFields) {
        if (msgFields.containsKey(kSecretKey)) {
            this.secretKey_ = msgFields.get(kSecretKey);
        }
    }

    public void setSecretKey(String secretKey) {
        this.secretKey_ = secretKey;
    }

    public void setTopicArn(Map<String, String> msgFields) {
        if (msgFields.containsKey(kTopicArn)) {
            this.topicArn_ = msgFields.get(kTopicArn);
        }
    }

    public void setSubject(Map<String, String> msgFields) {
        if (msgFields.containsKey(kSubject)) {
            this.subject_ = msgFields.get(kSubject);
        }
    }

    /**
     * Content has no map setter, so message fields cannot override it.
     */
    public void setContent(String s) {
        this.content_ = s;
    }
}
