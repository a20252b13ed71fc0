/*
 * Runs an embedded SMTP server that turns each accepted incoming email into one relay notification
 * per matching publication. The constructor starts listening right away. The SMTP library then
 * calls accept to filter recipients by the lowercased local part of their address, and deliver to
 * handle the message data. deliver parses the MIME data and has EmailProcessor extract contents
 * and attachments into a shared-resource temp folder. Then, for every EmailConfig of that user, it
 * exposes the attachments (through a symlink, or a copy when the config names its own folder) and
 * hands a flat string map to the publisher listener. usersMap_ is only read here and must hold
 * lowercase keys to match.
 */
package COM.elrolix.fmeserver.relay.plugin.email;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.email.EmailProcessor;
import COM.elrolix.fmeserver.plugin.email.ProcessedEmail;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginEmailConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;

public class EmailServer implements SimpleMessageListener {

  /**
   * Keys of the flat notification map built when the automation schema is off; the content,
   * content type and attachment keys get an index suffix such as {0}.
   */
  private static final String kKeyFrom = "email_publisher_from";
  private static final String kKeyTo = "email_publisher_to";
  private static final String kKeySubject = "email_publisher_subject";
  private static final String kKeyContent = "email_publisher_content";
  private static final String kKeyContentType = "email_publisher_content_type";
  private static final String kKeySent = "email_publisher_sent";
  private static final String kKeyReceived = "email_publisher_received";
  private static final String kKeyAttachment = "email_publisher_attachment";
  private static final String kKeyFNSType = "fns_type";
  private static final String kFNSTypeEmailPublisher = "email_publisher";

  private final IFMEPublisherListener publisher_;
  private final SMTPServer smtpServer_;
  /**
   * A default JavaMail session with empty properties, used only to parse incoming MIME streams.
   */
  private final Session session_ = Session.getDefaultInstance(new Properties());
  private final Map<String, List<EmailConfig>> usersMap_;
  private final MessageLogger logger_;

  public EmailServer(
    IFMEPublisherListener publisher,
    int port,
    Map<String, List<EmailConfig>> userMap,
    MessageLogger logger) {
    publisher_ = publisher;
    usersMap_ = userMap;
    // The adapter forwards SMTP recipient checks to accept and message data to deliver on this
    // object.
    smtpServer_ = new SMTPServer(new SimpleMessageListenerAdapter(this));
    logger_ = logger;

    smtpServer_.setPort(port);
    // The server is listening as soon as the object is built; shutdown must be called to stop it.
    smtpServer_.start();
  }

  public void shutdown() {
    smtpServer_.stop();
  }

  @Override
  public boolean accept(String from, String recipient) {
    // Only recipients whose local part is a key of usersMap_ are accepted.
    boolean accept = isValidUser(recipient);
    if (!accept) {
      logger_.warn(IFMEPublisherPluginEmailConstants.kResRejectUnknownRecipient, recipient);
    }

    return accept;
  }

  @Override
  public void deliver(String from, String recipient, InputStream data) {
    String user = getUser(recipient);
    // An unknown user gives an empty list, so the mail is still parsed but nothing is published or
    // logged.
    List<EmailConfig> configs = usersMap_.getOrDefault(user, Collections.emptyList());

    try {
      MimeMessage mail = new MimeMessage(session_, data);

      // When the shared temp folder cannot be resolved, the failure is logged to every config of
      // the user and processing goes on with a null folder.
      Path attachmentDir = createDefaultPath();
      if (attachmentDir == null) {
        configs.forEach(config -> config.logger.error(
          IFMEPublisherPluginEmailConstants.kResErrorSharedResourcePath,
          config.emailUser, config.attachmentPath));
      }

      // The message is parsed once, and the same ProcessedEmail feeds every publication of the
      // user.
      ProcessedEmail email = new EmailProcessor(mail, attachmentDir, user).process();
      configs.forEach(config -> config.logger.inform(
        IFMEPublisherPluginEmailConstants.kResProcessedEmail, email.subject, email.attachments.size()));

      // create a notification per publication
      for (EmailConfig config : configs) {
        // Each config may resolve attachments differently and names its own publication, so a
        // separate map and relay is built per config.
        Map<String, String> message = processMail(email, config, attachmentDir);
        IFMERelay relay = new FMERelay("", message);
        publisher_.onRelay(relay);  
      }
    }  catch (MessagingException|IOException e) {
      configs.forEach(config -> config.logger.error(
        IFMEPublisherPluginEmailConstants.kResFailedProcessingEmail, recipient, e.getLocalizedMessage()));
    }
  }

  /** Helper method that creates the notification object from the processed email. */
  private Map<String, String> createNotification(
    boolean useAutomationSchema,
    ProcessedEmail email,
    List<String> attachments,
    String publicationName) {
    // The automation schema uses the shared email message format and only adds the publication
    // name key.
    if (useAutomationSchema) {
      Map<String, String> message = FMENotificationManager.createEmailMessage(
        "email", email.subject, email.from, email.to, email.sentAt,
        email.receivedAt, email.contents, attachments);
      message.put("__publication_name__", publicationName);
      return message;
    }

    Map<String, String> message = new HashMap<>();
    message.put("__publication_name__", publicationName);
    message.put(kKeyFNSType, kFNSTypeEmailPublisher);

    message.put(kKeyTo, email.to);
    message.put(kKeyFrom, email.from);
    message.put(kKeySubject, email.subject);
    message.put(kKeySent, email.sentAt);
    message.put(kKeyReceived, email.receivedAt);

    // Contents and attachments are numbered from zero in iteration order; for example, two content
    // parts give email_publisher_content_type{0}, email_publisher_content{0},
    // email_publisher_content_type{1} and email_publisher_content{1}.
    int i = 0;
    for (Map.Entry<String, String> content: email.contents.entrySet()) {
      message.put(kKeyContentType + "{" + i + "}", content.getKey());
      message.put(kKeyContent + "{" + i + "}", content.getValue());
      i++;
    }

    i = 0;
    for (String attachment: attachments) {
      message.put(kKeyAttachment + "{" + i + "}", attachment);
      i++;
    }

    return message;
  }

  private Map<String, String> processMail(
      ProcessedEmail mail,
      EmailConfig config,
      Path defaultPath) {

    List<String> attachments = getAttachments(mail, config, defaultPath);
    return createNotification(
        config.useAutomationSchema,
        mail,
        attachments,
        config.publicationName);
  }

  /**
   * Takes everything before the last '@' in lower case, so 'Sales@host' yields 'sales' and
   * 'a@b@host' yields 'a@b'; with no '@' the index is -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  private static String getUser(String address) {
    int idx = address.lastIndexOf('@');
    return address.substring(0, idx).toLowerCase();
  }

  private boolean isValidUser(String address) {
    return usersMap_.containsKey(getUser(address));
  }

  /**
   * A resolution failure is turned into null rather than thrown.
   */
  private static Path createDefaultPath() {
    try {
      return FMESharedResourceClient.getSharedResourcePath(
        "$(FME_SHAREDRESOURCE_SYSTEM)temp/emailattachments");
    } catch (FMEServerException e1) {
      return null;
    }
  }

  private static List<String> getAttachments(
      ProcessedEmail mail,
      EmailConfig config,
      Path defaultPath) {

    // Without attachments, or without a config-specific folder, the paths produced by
    // EmailProcessor are used as they are.
    if (mail.attachments.isEmpty()) {
      return mail.attachments;
    }

    if (StringUtils.isEmpty(config.attachmentPath)) {
      return mail.attachments;
    }

    try {
      Path baseDir = FMESharedResourceClient.getSharedResourcePath(config.attachmentPath);
      Path target = mail.attachmentDir;
      // The link is named after the processed attachment folder, so each email gets its own entry
      // under the configured base folder.
      Path link = baseDir.resolve(target.getFileName());
      // An existing entry, such as one made by an earlier config with the same attachment path, is
      // listed instead of recreated.
      if (Files.exists(link)) {
        return list(link);
      }

      try {
        // createSymbolicLink returns the link path, so the listed paths go through the link rather
        // than the temp folder.
        return list(Files.createSymbolicLink(link, target));
      } catch (IOException e) {
        // Symbolic link creation failed; fall back to copying files.
        Files.deleteIfExists(link);

        config.logger.warn(IFMEPublisherPluginEmailConstants.kResCopyAttachments,
            config.emailUser, config.attachmentPath, e.getLocalizedMessage());
        return list(copyFolder(target, link));
      }
    } catch (FMEServerException|IOException e) {
      config.logger.warn(
          IFMEPublisherPluginEmailConstants.kResWarnDefaultPath,
          config.emailUser,
          config.attachmentPath,
          defaultPath.toAbsolutePath(),
          e.getLocalizedMessage());

      return mail.attachments;
    }
  }

  private static List<String> list(Path folder) throws IOException {
    // The stream holds a directory handle, hence the try-with-resources; only direct entries are
    // listed, as absolute paths.
    try (Stream<Path> stream = Files.list(folder)) {
      return stream
          .map(path -> path.toAbsolutePath().toString())
          .collect(Collectors.toList());
    }
  }

  /**
   * Copies only the direct entries of the source; Files.copy makes an empty directory for a
   * subfolder and throws if a target file already exists.
   */
  private static Path copyFolder(Path sourceFolder, Path targetFolder) throws IOException {
    Files.createDirectories(targetFolder);

    try (Stream<Path> stream = Files.list(sourceFolder)) {
      List<Path> files = stream.collect(Collectors.toList());
      for (Path source: files) {
        Files.copy(source, targetFolder.resolve(source.getFileName()));
      }
    }
    return targetFolder;
  }

}
