/*
 * Adds a content string to the SQS access key, secret key and queue URL, which go unchanged to the
 * superclass constructor.
 */
package COM.elrolix.fmeserver.notification.plugin.sqs;

import COM.elrolix.fmeserver.plugin.sqs.SQSConfig;

public class SqsSubscriberConfig extends SQSConfig {

  public final String content_;

  public SqsSubscriberConfig(String accessKey, String secretKey,
      String queueURL, String content) {
    super(accessKey, secretKey, queueURL);

    content_ = content;
  }
}
