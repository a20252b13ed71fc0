/*
 * Sends one prepared MIME message over a connection borrowed from an SMTP pool, and returns the
 * outcome as a NotifierResult instead of throwing. Because it is a Supplier, get() can be called
 * more than once, for example by a retry decorator, and each call borrows its own connection. Any
 * failure is logged, parsed into a reason string and reported as a dead letter.
 */
package COM.elrolix.fmeserver.notification.plugin.email;

import COM.elrolix.fmeserver.notification.plugin.FMESubscriberPluginEmail;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.StringProcessor;

import java.util.Collections;
import java.util.function.Supplier;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.nlab.smtp.pool.SmtpConnectionPool;
import org.nlab.smtp.transport.connection.ClosableSmtpConnection;

public class FMESubscriberEmailNotifier
  implements Supplier<NotifierResult>, IUtilityConstants {

  private final MimeMessage message_;
  private final LogCallback messageLogger_;
  private final boolean sizeOverage_;
  private final SmtpConnectionPool pool_;

  public FMESubscriberEmailNotifier(
    MimeMessage msg,
    boolean sizeOverage,
    LogCallback msgLogger,
    SmtpConnectionPool pool
  ) {
    message_ = msg;
    messageLogger_ = msgLogger;
    sizeOverage_ = sizeOverage;
    pool_ = pool;
  }

  @Override
  public NotifierResult get() {
    // Try-with-resources closes the borrowed connection on every path. A failure to borrow one is
    // caught below in the same way as a send failure.
    try (ClosableSmtpConnection connection = pool_.borrowObject()) {
      String subject = getSubject(message_);
      String recipients = getRecipients(message_);
      // Subject and recipients are read before sending only so they can go into the log entry.
      messageLogger_.inform(
        801007,
        new Object[] {subject, recipients});
      connection.sendMessage(message_);
      messageLogger_.inform(801019, new Object[0]);
      return NotifierResult.success(Collections.emptyMap());
    } catch (Exception e) {
      // The flag only adds a warning ahead of the usual error handling. It does not change the
      // result that is returned.
      if (sizeOverage_) {
        messageLogger_.warn(801029, new Object[0]);
      }
      // Reuse the logging logic for reporting / attempting
      // to parse exception displayed to the subscription
      // logs
      String reason =
        FMESubscriberPluginEmail.parseErrorMessages(
          e,
          messageLogger_.getLogger());
      messageLogger_.error(801027, new Object[] {reason});
      messageLogger_.error(801009, new Object[0]);
      return NotifierResult.deadLetter(reason);
    }
  }


  /**
   * Returns an empty string on MessagingException, so a subject that cannot be read only blanks
   * the log text and never stops the send.
   */
  private static String getSubject(MimeMessage message) {
    try {
      return message.getSubject();
    } catch (MessagingException e) {
      return "";
    }
  }

  /**
   * Same fallback as getSubject: the addresses are joined with ", ", and an empty string is used
   * if the header cannot be read.
   */
  private static String getRecipients(MimeMessage message) {
    try {
      return StringProcessor.join(message.getAllRecipients(), ", ");
    } catch (MessagingException e) {
      return "";
    }
  }
}
