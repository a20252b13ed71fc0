package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.plugin.ResultCallback;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.StringProcessor;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Email Notifier runnable class invoked once for each submission.
 */
public class FMESubscriberEmailNotifier implements Runnable, IUtilityConstants {

    private MimeMessage message_ = null;
    private String subscription_ = null;
    private MessageLogger messageLogger_ = null;
    private ResultCallback callback_;
    private boolean sizeOverage_;

    public FMESubscriberEmailNotifier(MimeMessage msg,
                                      boolean sizeOverage,
                                      String subscription,
                                      MessageLogger msgLogger,
                                      ResultCallback callback) {
        message_ = msg;
        subscription_ = subscription;
        messageLogger_ = msgLogger;
        callback_ = callback;
        sizeOverage_ = sizeOverage;
    }

    @Override
    public void run() {
        try {
            // Subject and recipients are read only for the log line. Both helpers return an empty
            // string instead of throwing, so a header read problem never stops the send.
            String subject = getSubject(message_);
            String recipients = getRecipients(message_);
            messageLogger_.inform(801007, subscription_, subject, recipients);
            Transport.send(message_);
            messageLogger_.inform(801019);
            // Reached only when Transport.send returns without throwing.
            callback_.onSuccess();
        } catch (Exception e) {
            // The size warning comes before the error lines so the log shows the overage next to
            // the failure. Every failure, with or without it, ends in onFailure with the
            // exception's message.
            if (sizeOverage_) {
                messageLogger_.warn(801029, subscription_);
            }
            messageLogger_.error(801027, e.getLocalizedMessage());
            messageLogger_.error(801009);
            messageLogger_.logStackTrace(e);
            callback_.onFailure(e.getLocalizedMessage());
        }
    }

    private static String getSubject(MimeMessage message) {
        String subject;
        try {
            subject = message.getSubject();
        } catch (MessagingException x) {
            subject = "";
        }
        return subject;
    }

    private static String getRecipients(MimeMessage message) {
        String recipients;
        try {
            Address[] addresses = message.getAllRecipients();
            recipients = StringProcessor.join(addresses, ", ");
        } catch (MessagingException x) {
            recipients = "";
        }
        return recipients;
    }
}
