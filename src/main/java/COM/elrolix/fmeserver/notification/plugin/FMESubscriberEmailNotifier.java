/*
 * Sends one prepared MIME message through JavaMail's static Transport and turns the outcome into a
 * NotifierResult for whoever runs this Supplier. Before sending, it logs the subject and the
 * recipient list. Each is read by a helper that falls back to an empty string when the message
 * throws, so a header problem does not stop the send. Success returns an empty result map. Any
 * exception is logged and becomes a dead letter, with an extra size warning first when the
 * constructor was told the message is oversized.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.StringProcessor;

import java.util.Collections;
import java.util.function.Supplier;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends one email; a Supplier so that it can run on the plugin's executor and report its result.
 */
public class FMESubscriberEmailNotifier implements Supplier<NotifierResult>, IUtilityConstants {

    private MimeMessage message_ = null;
    private LogCallback messageLogger_ = null;
    private boolean sizeOverage_;

    /**
     * sizeOverage only changes the failure logging; it neither blocks nor alters the send itself.
     */
    public FMESubscriberEmailNotifier(MimeMessage msg,
                                      boolean sizeOverage,
                                      LogCallback msgLogger) {
        message_ = msg;
        messageLogger_ = msgLogger;
        sizeOverage_ = sizeOverage;
    }

    @Override
    public NotifierResult get() {
        try {
            String subject = getSubject(message_);
            String recipients = getRecipients(message_);
            messageLogger_.inform(IFMESubscriberPluginEmailConstants.kResSendEmail, subject, recipients);
            // Transport.send takes its session and recipients from the message itself, so nothing
            // else is configured here.
            Transport.send(message_);
            messageLogger_.inform(IFMESubscriberPluginEmailConstants.kResSendEmailSuccess);
            return NotifierResult.success(Collections.emptyMap());
        } catch (Exception e) {
            // The size warning comes before the error lines so the log shows the overage next to
            // the failure. Every failure, with or without it, ends in a dead letter with the
            // exception's message.
            if (sizeOverage_) {
                messageLogger_.warn(IFMESubscriberPluginEmailConstants.kResMessageTooLarge);
            }
            messageLogger_.error(IFMESubscriberPluginEmailConstants.kResOnException, e.getLocalizedMessage());
            messageLogger_.error(IFMESubscriberPluginEmailConstants.kResSendEmailFailure);
            messageLogger_.logStackTrace(e);
            return NotifierResult.deadLetter(e.getLocalizedMessage());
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
            // The join is only for the log line; for example, two recipients A and B print as "A,
            // B".
            recipients = StringProcessor.join(addresses, ", ");
        } catch (MessagingException x) {
            recipients = "";
        }
        return recipients;
    }
}
