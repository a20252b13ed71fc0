package COM.elrolix.fmeserver.notification.plugin.sqs;

import COM.elrolix.fmeserver.plugin.sqs.SQSConfiguration;

/**
 * This class extends SQSConfiguration class. It is used for subscription
 * parameters.
 */
public class SQSSubscriberConfiguration extends SQSConfiguration
   {
   /**
    * Constructor for SubscriberConfiguration
    *
    * @param access_key
    *            the access key value
    * @param secret_key
    *            the secret key value
    * @param queueURL
    *            the queueURL
    * @param content
    *            the message content
    */
   public SQSSubscriberConfiguration(String access_key,
                                     String secret_key,
                                     String queueURL,
                                     String content)
      {
      super(access_key, secret_key, queueURL);
      content_ = content;
      }

   public String getContent()
      {
      return content_;
      }

   public void setContent(String content)
      {
      content_ = content;
      }

   private String content_ = null;
   }
