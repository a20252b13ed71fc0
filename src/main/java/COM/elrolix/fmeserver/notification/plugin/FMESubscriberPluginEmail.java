/*
 * Sends notification emails. When a notification arrives, it finds the subscriptions on its topics
 * and resolves macros in the message fields. For each subscription it then builds an SMTP
 * configuration from the stored subscription properties, applying substitution and password
 * decryption. From that configuration it assembles a MIME message with sender, subject,
 * recipients, a body rendered from template blocks, and file attachments. The finished message
 * goes to a fixed thread pool for sending, and processResult handles each outcome when it
 * completes. onStartup must run before any notification because it creates that pool, and
 * onShutdown stops it; onTest validates a subscription and opens one trial connection. The
 * unresolvedKeywords_ set is shared state: the substitution helpers add to it, and
 * logUnresolvedKeywords reports it and empties it.
 */
package COM.elrolix.fmeserver.notification.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberListener;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.plugin.IFMESubscriberPluginConstants;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import static COM.elrolix.fmeserver.automations.SubstitutorUtils.createSubstitutor;

import com.sun.mail.util.MailSSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * main hands the same instance to init twice, once as the plugin and once as the listener
 * argument, so the onStartup, onTest, onNotification and onShutdown callbacks defined here are
 * invoked on that instance.
 */
public class FMESubscriberPluginEmail extends FMESubscriberPluginBase implements IFMESubscriberListener, IUtilityConstants, IFMENotificationConstants, IFMESubscriberPluginConstants {

    /**
     * Maps the two expression-parsing issue kinds to this plugin's message resource ids. It is
     * filled once when the class loads and is passed to every substitution helper call so they can
     * report those issues with these messages.
     */
    private static Map<FMESubscriberUtilities.ExpressionParsingIssue, Integer> kMessageMap = new HashMap<>();

    /**
     * Hands fixed credentials to the javax.mail Session whenever the server asks for
     * authentication. configEmailProperties creates one only when an account name is given, and
     * the password it receives is already decrypted.
     */
    private static class SMTPAuthenticator extends Authenticator {
        private String smtpAccount_;
        private String smtpPassword_;

        SMTPAuthenticator(String account, String password) {
            smtpAccount_ = account;
            smtpPassword_ = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(smtpAccount_, smtpPassword_);
        }
    }

    /**
     * Per-subscription settings produced by configEmailProperties. sessionProps_ and
     * smtpAuthenticator_ feed Session.getInstance, where a null authenticator means no SMTP auth.
     * The from, reply-to, recipient and subject strings are defaults that non-empty message fields
     * override, while template_, contentType_ and attachment_ shape the body.
     */
    private static class EmailConfig {
        Properties sessionProps_ = null;
        SMTPAuthenticator smtpAuthenticator_ = null;
        String from_ = null;
        String replyTo_ = null;
        String toRecipients_ = null;
        String ccRecipients_ = null;
        String bccRecipients_ = null;
        String contentType_ = null;
        String securityType_ = null;
        String subject_ = null;
        String attachment_ = null;
        String template_ = null;
    }

    /**
     * Stays null until onStartup creates it. Every send submitted by onNotification runs on it,
     * and onShutdown stops it, so notifications must only arrive between those two calls.
     */
    private ExecutorService executor_ = null;

    /**
     * Instance-wide collection of keyword names that the macro and content helpers could not
     * resolve. It is shared by every notification this instance handles and is emptied only in
     * logUnresolvedKeywords.
     */
    private Set<String> unresolvedKeywords_ = new HashSet<>();

    static {
        // These two parsing issues are the only ones given a message id here; the map is not
        // changed after this block.
        kMessageMap.put(FMESubscriberUtilities.ExpressionParsingIssue.ZipFunctionRemoved, IFMESubscriberPluginEmailConstants.kResExpressionParsingZipFunctionRemoved);
        kMessageMap.put(FMESubscriberUtilities.ExpressionParsingIssue.ParsingException, IFMESubscriberPluginEmailConstants.kResExpressionParsingException);
    }

    /**
     * Constructor
     */
    public FMESubscriberPluginEmail() {
    }

    /**
     * Main entry point of the email subscriber
     *
     * @param args
     */
    public static void main(String[] args) {
        // Any exception during initialisation prints its stack trace and ends the process with
        // status 1, so a launcher sees the failed start through the exit code.
        try {
            FMESubscriberPluginEmail subscriber = new FMESubscriberPluginEmail();
            subscriber.init(args, subscriber);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Subscriber startup
     *
     * @param configuration
     * @return FMESubscriberStatus
     */
    public FMESubscriberStatus onStartup(IFMESubscriberConfig configuration) {
        IFMESubscriber subscriber = configuration.getSubscriber();
        messageLogger_.inform(IFMESubscriberPluginEmailConstants.kResOnStartup/*Plugin {0} started*/, new Object[]{subscriber.getName()});

        // Get max worker threads from config or default
        int maxWorkers = Integer.parseInt(configFile_.getProperty("MAX_WORKER_THREADS", "100"));
        // The pool size comes from MAX_WORKER_THREADS, or 100 when the key is absent. A
        // non-numeric value makes parseInt throw out of onStartup, and a value below 1 makes
        // newFixedThreadPool throw IllegalArgumentException.
        executor_ = Executors.newFixedThreadPool(maxWorkers);
        messageLogger_.inform(IFMESubscriberPluginEmailConstants.kResStartMaxWorker/*Maximum worker threads: {0}*/, maxWorkers);
        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Performs a basic set properties validation
     *
     * @param subscription
     * @return FMESubscriberStatus
     */
    public FMESubscriberStatus onTest(IFMESubscription subscription) {
        // The keys are loaded lazily, so they are only fetched if decryptPassword is reached,
        // which happens only when an SMTP account is set.
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = getEncryptionKeysDB();

        EmailConfig config;
        try {
            // The identity substitutor validates the raw stored property values, because a test
            // has no notification to substitute from. Failures while reading properties or
            // decrypting the password are reported as an invalid status carrying the exception's
            // message.
            config = configEmailProperties(subscription, Function.identity(), LogCallback.noop(messageLogger_), encryptionKeys);
        } catch (FMEServerException | GeneralSecurityException e) {
            messageLogger_.logStackTrace(e);
            return invalidStatus(e.getLocalizedMessage());
        }

        String host = config.sessionProps_.getProperty("mail.smtp.host");
        String port = config.sessionProps_.getProperty("mail.smtp.port");
        String emailFrom = config.from_;
        String subject = config.subject_;

        // Checks run in a fixed order: host first, then sender, then subject, and the first
        // missing value decides the message. For example, a set host with an empty sender returns
        // the invalid-sender status even when the subject is also empty.
        if (host != null && host.length() != 0) {
            if (emailFrom != null && emailFrom.length() != 0) {
                if (subject == null || subject.length() == 0) {
                    return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResInvalidSubject));/*SUBJECT_NOT_SPECIFIED*/
                }
            } else {
                return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResInvalidFrom));
            }
        } else {
            return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResInvalidServer));/*SMTP_HOST_NOT_SPECIFIED*/
        }

        //verify port number is an integer
        try {
            // parseInt rejects non-numeric text and also null, since Integer.parseInt(null) throws
            // NumberFormatException. For example "587" passes, while "0", "-5" and "abc" all
            // return the invalid-port status.
            int portValue = Integer.parseInt(port);
            if (portValue < 1) {
                return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResInvalidPort));/*SMTP_PORT_NOT_AN_INTEGER*/
            }
        } catch (NumberFormatException e) {
            return invalidStatus(messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResInvalidPort));/*SMTP_PORT_NOT_AN_INTEGER*/
        }

        Transport transport = null;
        Properties prop = config.sessionProps_;
        // Ten-second connect and read timeouts keep a test against an unreachable or silent server
        // from blocking. They are added only to this call's freshly built properties, so
        // notification sends do not receive them.
        prop.put("mail.smtp.connectiontimeout", "10000");
        prop.put("mail.smtp.timeout", "10000");
        try {
            Session session = Session.getInstance(prop, config.smtpAuthenticator_);
            transport = session.getTransport("smtp");
            // A successful connect shows the host and port are reachable, the chosen TLS mode
            // works, and, when an authenticator is set, the credentials were accepted. No message
            // is sent.
            transport.connect();
        } catch (Exception e) {
            // Every failure, including runtime exceptions, becomes an invalid status with a
            // message chosen by parseErrorMessages.
            String errorMessage = parseErrorMessages(e);
            return invalidStatus(errorMessage);
        } finally {
            // The transport is closed whether or not connect succeeded. A failure to close is
            // ignored because the status has already been decided.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    // ignore
                }
            }
        }

        return validStatus();
    }

    /**
     * @param e
     * @return errorMessage that makes more sense to a user
     */
    private String parseErrorMessages(Exception e) {
        // The branches are tested in order. AuthenticationFailedException is itself a
        // MessagingException, so it must be matched before the no-cause MessagingException case,
        // or a rejected login would be reported as a connection problem. An SSLException cause is
        // checked first, so it wins over everything else. Anything unmatched falls back to the
        // exception's own localized message.
        if (e.getCause() instanceof SSLException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResSSLError);/*SMTP_FAILS_STARTTLS*/
        } else if (e instanceof AuthenticationFailedException) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResAuthenticationFailed);/*AUTHENTICATION_FAILED_EXCEPTION*/
        } else if (e.getCause() instanceof SocketTimeoutException || (e instanceof MessagingException && e.getCause() == null)) {
            return messageLogger_.getMessageResourceString(IFMESubscriberPluginEmailConstants.kResConnectionFailed);/*SMPT_CONFIG_NEEDS_REVIEW*/
        } else {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Receives failure and success notifications
     *
     * @param notification
     */
    public FMESubscriberStatus onNotification(IFMENotification notification) {
        // Only subscriptions that belong to this subscriber and to the notification's topics are
        // handled. When none match, the notification is acknowledged as a success without doing
        // any work.
        List<IFMESubscription> subscriptions = topicRouter_.getSubscriptions(notification.getTopicNames(), subscriberName_);
        if (subscriptions.isEmpty()) {
            return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
        }

        Map<String, String> msgFields = notification.getMessage();
        try {
            // If macro resolution throws a parsing exception, the warning is logged and msgFields
            // keeps the unresolved original values, because the assignment never happens.
            msgFields = resolveMsgFields(msgFields);
        } catch (FMESubscriberUtilities.ExpressionParsingException e) {
            messageLogger_.warn(e.getLocalizedMessage());
        }
        msgFields = FMESubscriberUtilities.updateWithSubscriberFolder(msgFields, messageLogger_);

        // A single lazy key holder is shared by all subscriptions of this notification, so the
        // keys are fetched at most once per notification.
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = getEncryptionKeysDB();
        for (IFMESubscription subscription : subscriptions) {
            // The substitutor is created per subscription because it is built from both the
            // notification and that subscription.
            Function<String, String> substitutor = createSubstitutor(notification, subscription);

            LogCallback logger = new LogCallback(messageLogger_, createLogConsumer(notification, subscription));
            CompletableFuture<NotifierResult> result = onNotification(msgFields, substitutor, subscription, logger, encryptionKeys);

            // processResult runs whenever the future completes, possibly on a pool thread. This
            // method does not wait, and it returns SUCCESS whatever the individual sends turn out
            // to be.
            result.thenAccept(r -> processResult(r, notification, subscription, logger));
        }

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Builds one subscription's message. Configuration errors, a missing host or port, missing
     * recipients and any failure while building the message all come back as already-completed
     * futures holding invalidMessage. Only a fully built message is handed to the worker pool.
     */
    private CompletableFuture<NotifierResult> onNotification(Map<String, String> msgFields, Function<String, String> substitutor, IFMESubscription subscription, LogCallback logger, EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys) {

        EmailConfig emailConfig;
        try {
            emailConfig = configEmailProperties(subscription, substitutor, logger, encryptionKeys);
        } catch (FMEServerException | GeneralSecurityException e) {
            // The subscription is skipped with a warning, and the other subscriptions of the same
            // notification are still processed.
            logger.warn(IFMESubscriberPluginEmailConstants.kResSubscriptionIgnored, e.getLocalizedMessage());
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(e.getLocalizedMessage()));
        }

        String smtpHost = emailConfig.sessionProps_.getProperty("mail.smtp.host");
        String smtpPort = emailConfig.sessionProps_.getProperty("mail.smtp.port");
        // Unlike onTest, this only requires the host and port to be non-empty. The port is not
        // parsed here.
        if (((smtpHost == null) || (smtpPort == null)) || (smtpHost.length() <= 0) || (smtpPort.length() <= 0)) {
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(messageLogger_.getMessage(IFMESubscriberPluginEmailConstants.kResInvalidServer/*SMTP_HOST_NOT_SPECIFIED*/)));
        }

        // Get recipients from the message
        // These override whatever is specified in the subscription
        Map<Message.RecipientType, String> recipients = getEmailRecipients(msgFields, emailConfig);
        // Recipients come from message fields first and subscription settings second. If neither
        // supplies a TO, CC or BCC value, nothing is sent.
        if (recipients.size() == 0) {
            logger.warn(IFMESubscriberPluginEmailConstants.kResNoEmailRecipients/*WARN_TO_RECIPIENT_NOT_SPECIFIED*/);
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(logger.getMessage(IFMESubscriberPluginEmailConstants.kResNoEmailRecipients)));
        }

        // Making an email message
        Session session = Session.getInstance(emailConfig.sessionProps_, emailConfig.smtpAuthenticator_);
        // The message keeps this session, which carries this subscription's SMTP properties and
        // authenticator.
        MimeMessage msg = new MimeMessage(session);
        try {
            // Set sender info: From & Reply To
            configEmailSender(msg, msgFields, emailConfig);

            // Email sending date and subject
            msg.setSentDate(new Date());
            // The subject is set with UTF-8 encoding
            msg.setSubject(FMESubscriberUtilities.doKeyValueSubstitution(getEmailSubject(msgFields.get("email_subject"), emailConfig.subject_),
                    msgFields, logger, kMessageMap, unresolvedKeywords_), "UTF-8");

            // Adding recipients
            for (Message.RecipientType type : recipients.keySet()) {
                // Each type gets the full string as stored. MimeMessage.setRecipients(type,
                // String) parses it as a comma-separated address list, so one bad address throws
                // and fails the whole message.
                msg.setRecipients(type, recipients.get(type));
            }

            // Making MIME body
            MimeMultipart multipart = new MimeMultipart();
            // This first part holds the body text, and any attachments follow it in the same
            // multipart.
            BodyPart msgBodyPart = new MimeBodyPart();

            // Adding the body content
            String msgContent = createEmailContent(msgFields, emailConfig.template_, logger, subscription.isAutomationComponent());
            // HTML is used only when the content type equals "HTML", ignoring case. Any other
            // value, including null, sends plain text through setText.
            if ((emailConfig.contentType_ != null) &&
                    emailConfig.contentType_.equalsIgnoreCase("HTML")) {
                msgBodyPart.setContent(msgContent, "text/html; charset=UTF-8");
            } else {
                msgBodyPart.setText(msgContent);
            }
            multipart.addBodyPart(msgBodyPart);

            // Adding email attachment(s)
            List<File> attachedFiles = addEmailAttachments(multipart, emailConfig.attachment_, msgFields, logger);
            for (File file : attachedFiles) {
                // Only files that were actually attached are logged, with sizes shown in readable
                // form such as "2 MB".
                String fileSize = FileUtils.byteCountToDisplaySize(file.length());
                String fileName = file.getName();
                logger.inform(IFMESubscriberPluginEmailConstants.kResAttachmentInfo/*file {0} of size {1} added as an attachment*/, fileName, fileSize);
            }

            // Attachments larger than 10 MB in total are flagged
            final boolean sizeOverage = (getTotalFileSize(attachedFiles) > 10485760L);
            // sizeOverage is true when the attached files total more than 10485760 bytes, which is
            // 10 × 1024 × 1024. For example, two files of 6291456 bytes sum to 12582912 and set
            // it, while one 5 MB file does not. The flag is passed to FMESubscriberEmailNotifier.
            msg.setContent(multipart);

            // FMESubscriberEmailNotifier serves as the Supplier<NotifierResult> that supplyAsync
            // runs on executor_, so the network send happens off the notification thread.
            return CompletableFuture.supplyAsync(new FMESubscriberEmailNotifier(msg, sizeOverage, logger), executor_);
        } catch (Exception e) {
            // This catch also receives the IllegalArgumentException that configEmailSender raises
            // for a malformed sender or reply-to address, and FMEServerException from attachment
            // path lookup.
            logger.error(IFMESubscriberPluginEmailConstants.kResOnException/*ERROR_SEND_EMAIL_MESSAGE*/, e.getLocalizedMessage());
            logger.error(IFMESubscriberPluginEmailConstants.kResGeneralException/*EXCEPTION_THROWN*/);
            logger.logStackTrace(e);
            return CompletableFuture.completedFuture(NotifierResult.invalidMessage(e.getLocalizedMessage()));
        }
    }

    /**
     * Subscriber shutdown
     *
     */
    @Override
    public FMESubscriberStatus onShutdown() {
        messageLogger_.inform(IFMESubscriberPluginEmailConstants.kResOnShutdown/*FME Server Subscriber is shutting down*/);

        // shutdown worker threadpool
        shutdownExecutor(executor_);

        return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
    }

    /**
     * Parses recipients info from the msgFields
     *
     * @param msgFields
     * @param config
     * @return email recipients
     */
    private Map<Message.RecipientType, String> getEmailRecipients(Map<String, String> msgFields, EmailConfig config) {
        // Each of TO, CC and BCC uses the message field when it is non-empty and otherwise the
        // subscription value; when both are empty the type is left out. For example, email_to
        // absent with subscription TO "x,y" gives TO "x,y", and empty CC values give no CC entry.
        Map<Message.RecipientType, String> recipients = new HashMap<>();
        String toRecipients = msgFields.get("email_to");
        if (isNullOrEmpty(toRecipients)) {
            toRecipients = config.toRecipients_;
        }
        if (!isNullOrEmpty(toRecipients)) {
            recipients.put(Message.RecipientType.TO, toRecipients);
        }

        String ccRecipients = msgFields.get("email_cc");
        if (isNullOrEmpty(ccRecipients)) {
            ccRecipients = config.ccRecipients_;
        }
        if (!isNullOrEmpty(ccRecipients)) {
            recipients.put(Message.RecipientType.CC, ccRecipients);
        }

        String bccRecipients = msgFields.get("email_bcc");
        if (isNullOrEmpty(bccRecipients)) {
            bccRecipients = config.bccRecipients_;
        }
        if (!isNullOrEmpty(bccRecipients)) {
            recipients.put(Message.RecipientType.BCC, bccRecipients);
        }
        return recipients;
    }

    /**
     * Sets info about sender - From and Reply-To
     *
     * @param msg
     * @param msgFields
     */
    private void configEmailSender(MimeMessage msg, Map<String, String> msgFields, EmailConfig config) {
        // Sender and reply-to follow the same override rule as recipients, with a non-empty
        // message field winning over the subscription. An address parse failure is rethrown
        // unchecked so the caller's general catch reports it. Reply-To is set to exactly one
        // address.
        try {
            String emailFrom = msgFields.get("email_from");
            if (isNullOrEmpty(emailFrom)) {
                emailFrom = config.from_;
            }
            if (!isNullOrEmpty(emailFrom)) {
                msg.setFrom(new InternetAddress(emailFrom));
            }
            String replyTo = msgFields.get("email_replyto");
            if (isNullOrEmpty(replyTo)) {
                replyTo = config.replyTo_;
            }
            if (!isNullOrEmpty(replyTo)) {
                msg.setReplyTo(new InternetAddress[]{new InternetAddress(replyTo)});
            }
        } catch (MessagingException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Adds attachment(s) to the body part
     *
     * @param multipart Email MIME multipart.
     * @param msgFields The notification fields.
     * @throws FMEServerException
     */
    private List<File> addEmailAttachments(Multipart multipart, String attachment, Map<String, String> msgFields, LogCallback logger) throws FMEServerException {
        // There are two exclusive modes. A non-empty subscription attachment is resolved through
        // the shared-resource client into one absolute path. Otherwise every message field whose
        // key matches email_attachment or email_attachment{n} is attached. For example
        // "email_attachment{2}" matches, but "email_attachment2" and "email_attachment{}" do not.
        if (StringUtils.isNotEmpty(attachment)) {
            Path path = FMESharedResourceClient.getSharedResourcePath(attachment);
            // If the shared resource cannot be resolved, the message is sent without attachments
            // and no warning is logged here.
            if (path == null) {
                return Collections.emptyList();
            }
            String filePath = path.toAbsolutePath().toString();
            File file = addEmailAttachment(multipart, filePath, logger);
            if (file == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(file);
        } else {
            List<File> files = new ArrayList<>();
            for (String key : msgFields.keySet()) {
                // matches requires the whole key to fit the pattern. The attachment order follows
                // the map's key iteration order.
                if (key.matches("email_attachment(\\{[0-9]+\\})?")) {
                    File file = addEmailAttachment(multipart, msgFields.get(key), logger);
                    if (file != null) {
                        files.add(file);
                    }
                }
            }
            return files;
        }
    }

    /**
     * Returns the File only when it was found as a regular file and given a body part. An empty
     * name, a missing path, a directory or a failure inside the try all avoid throwing. Failures
     * are logged as warnings so the email is still sent without that attachment.
     */
    private File addEmailAttachment(Multipart multipart, String fileName, LogCallback logger) {
        File file = null;
        try {
            if (!isNullOrEmpty(fileName)) {
                file = new File(fileName);
                if (file.exists() && file.isFile()) {
                    BodyPart msgBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(fileName);
                    msgBodyPart.setDataHandler(new DataHandler(source));
                    // The attachment name is encoded as UTF-8
                    msgBodyPart.setFileName(MimeUtility.encodeText(file.getName(), "UTF-8", null));
                    multipart.addBodyPart(msgBodyPart);
                } else {
                    // Resetting to null keeps the missing file out of the returned list, and with
                    // it out of the size total and the attachment log.
                    file = null;
                    logger.warn(IFMESubscriberPluginEmailConstants.kResAttachmentNotFound/*Email attachment {0} not found*/, fileName);
                }
            }
        } catch (Exception exp) {
            logger.warn(IFMESubscriberPluginEmailConstants.kResOnException/*Error trying to send a message*/, exp.getLocalizedMessage());
            logger.warn(IFMESubscriberPluginEmailConstants.kResAttachmentFailure/*Error in addEmailAttachment call: {0}*/, fileName);
            logger.logStackTrace(exp);
        }
        return file;
    }

    private long getTotalFileSize(List<File> files) {
        // Adds up File.length for each file, so an empty list totals 0. The sum is compared
        // against the 10485760-byte limit.
        long totalFileSize = 0;
        for (File file : files) {
            totalFileSize += file.length();
        }

        return totalFileSize;
    }

    /**
     * Turns the already-substituted settings into javax.mail session properties plus the defaults
     * an EmailConfig carries. The socket factory port mirrors the SMTP port. The isEmpty and
     * length calls require the host, account, to, cc and bcc arguments to be non-null.
     */
    private EmailConfig configEmailProperties(String smtpHost, String smtpPort, String smtpAccount, String smtpPassword,
                                              String connectionSecurity, String verifySsl,
                                              String to, String cc, String bcc, String mailFrom, String replyTo, String subject,
                                              String contentType, String template, String attachment, LogCallback logger, EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys) throws FMEServerException, GeneralSecurityException {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", smtpPort);
        props.put("mail.smtp.socketFactory.port", smtpPort);

        if (!smtpHost.isEmpty()) {
            logger.inform(IFMESubscriberPluginEmailConstants.kResConfigSmtpHost/*Using SMTP server {0}*/, smtpHost + ":" + smtpPort);
        }
        props.put("mail.from", mailFrom);
        EmailConfig emailConfig = new EmailConfig();
        // A non-empty account turns on SMTP auth, and the password is decrypted here, which can
        // throw GeneralSecurityException. An empty account leaves the authenticator null and never
        // decrypts the password, so the lazy keys are never loaded.
        if (smtpAccount.length() > 0) {
            // Authenticate with the account and its decrypted password
            props.put("mail.smtp.user", smtpAccount);
            props.put("mail.smtp.auth", "true");

            logger.inform(IFMESubscriberPluginEmailConstants.kResConfigSmtpAccount/*Using account {0} for authentication*/, smtpAccount);
            emailConfig.smtpAuthenticator_ = new SMTPAuthenticator(smtpAccount, decryptPassword(smtpPassword, encryptionKeys));
        }
        emailConfig.securityType_ = connectionSecurity;
        // "SSL/TLS", in any case, selects an implicit TLS connection through MailSSLSocketFactory,
        // with no fallback to a plain socket and only TLSv1.2 or TLSv1.3 allowed. A verify setting
        // of "No", in any case, makes the factory trust every host.
        if ((connectionSecurity != null) && connectionSecurity.equalsIgnoreCase("SSL/TLS")) {
            MailSSLSocketFactory factory = new MailSSLSocketFactory();
            if ("No".equalsIgnoreCase(verifySsl)) {
                factory.setTrustAllHosts(true);
            }
            props.put("mail.smtp.ssl.socketFactory", factory);
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.socketFactory.fallback", "false");

            props.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");
            logger.inform(IFMESubscriberPluginEmailConstants.kResConfigSecurity/*Connection security type {0}*/, "SSL/TLS");
        } else if ((connectionSecurity != null) && connectionSecurity.equalsIgnoreCase("STARTTLS")) {
            props.put("mail.smtp.starttls.enable", "true");
            logger.inform(IFMESubscriberPluginEmailConstants.kResConfigSecurity/*Connection security type {0}*/, "STARTTLS");
        }
        emailConfig.sessionProps_ = props;
        emailConfig.from_ = mailFrom;
        emailConfig.toRecipients_ = to;
        emailConfig.ccRecipients_ = cc;
        emailConfig.bccRecipients_ = bcc;
        emailConfig.subject_ = subject;
        emailConfig.replyTo_ = replyTo;
        // These messages go to the per-notification logger. In onTest that logger is built with
        // LogCallback.noop.
        if (!emailConfig.toRecipients_.isEmpty()) {
            logger.inform(IFMESubscriberPluginEmailConstants.kResToRecipients/*Sending email to recipient(s): {0}*/, emailConfig.toRecipients_);
        }
        if (!emailConfig.ccRecipients_.isEmpty()) {
            logger.inform(IFMESubscriberPluginEmailConstants.kResCCRecipients/*Sending email to cc recipient(s): {0}*/, emailConfig.ccRecipients_);
        }
        if (!emailConfig.bccRecipients_.isEmpty()) {
            logger.inform(IFMESubscriberPluginEmailConstants.kResBCCRecipients/*Sending email to bcc recipient(s): {0}*/, emailConfig.bccRecipients_);
        }
        emailConfig.contentType_ = contentType;
        emailConfig.template_ = template;
        emailConfig.attachment_ = attachment;
        return emailConfig;
    }

    /**
     * Reads each setting from the FMESUBSCRIBERDATA section and runs it through the substitutor,
     * except SMTP_VERIFY_SSL, which is passed as stored. Because every argument is a String,
     * reordering these calls would silently swap settings without any compile error.
     */
    private EmailConfig configEmailProperties(IFMESubscription subscription, Function<String, String> substitutor, LogCallback logger, EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys) throws FMEServerException, GeneralSecurityException {
        IFMEPropertyAccessor properties = subscription.getPropertyAccessor();
        return configEmailProperties(
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_PORT")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_ACCOUNT")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_PASSWORD")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "SMTP_SERVER_SECURITY")),
                properties.getProperty("FMESUBSCRIBERDATA", "SMTP_VERIFY_SSL"),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_TO")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_CC")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_BCC")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_FROM")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_REPLYTO")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_SUBJECT")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_CONTENT_TYPE")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_TEMPLATE")),
                substitutor.apply(properties.getProperty("FMESUBSCRIBERDATA", "EMAIL_ATTACHMENT")),
                logger, encryptionKeys
        );
    }

    /**
     * Updates the supplied template based on the message field contents.
     *
     * @param contentFields The message fields.
     * @param template This email template for the message.
     * @return A substituted template
     */
    private String createEmailContent(Map<String, String> contentFields, String template, LogCallback logger, boolean isAutomationComponent) {
        // The helper renders the template against the message fields, and a null result becomes an
        // empty body rather than failing.
        String content = FMESubscriberUtilities.createNotificationContent(template, contentFields, logger, kMessageMap, unresolvedKeywords_, isAutomationComponent);
        if (content == null) {
            content = "";
        }
        // create message content by choosing the appropriate template blocks
        // but only if the template was not overridden in the notification
        if (!contentFields.containsKey("subscriber_content") && (template != null) &&
                (template.length() > 0)) {
            // Block filtering applies only when the message does not provide subscriber_content
            // and the template is non-empty. All required blocks come first, then the optional
            // blocks whose text has no "_undefined_" marker. Template order is therefore not kept:
            // optional A, required B, optional C comes out as B A C.
            List<String> requiredBlocks = new ArrayList<>();
            List<String> optionalBlocks = new ArrayList<>();

            // parse content into required and optional blocks
            parseTemplateBlocks(content, requiredBlocks, optionalBlocks);

            // now build content from the required blocks and only optional blocks
            // that are fully matched
            StringBuilder contentBuf = new StringBuilder();
            for (String block : requiredBlocks) {
                contentBuf.append(block);
            }
            for (String block : optionalBlocks) {
                if (!block.contains("_undefined_")) {
                    contentBuf.append(block);
                }
            }
            content = contentBuf.toString();
            // Only logs unresolved keywords if this was not the result of an automation component event
            if (!isAutomationComponent) {
                // Unresolved keywords are reported only on this path and not for automation
                // events. On other paths the shared set is not cleared here and carries over to
                // later notifications.
                logUnresolvedKeywords(logger);
            }
        }
        return content;
    }

    /**
     * logs unresolved keywords
     */
    private void logUnresolvedKeywords(LogCallback logger) {
        // logHome is never reported. Each remaining name is warned as "{name}", and the set is
        // emptied so the next report starts fresh.
        unresolvedKeywords_.remove("logHome"); //ignore logHome macro
        for (String keyword : unresolvedKeywords_) {
            logger.warn(IFMESubscriberPluginEmailConstants.kResUnresolvedKeyword, "{" + keyword + "}");
        }
        unresolvedKeywords_.clear();
    }

    /**
     * Parses the msg content into blocks
     * The blocks are delimited using XML style tags <fmeblock> and </fmeblock>
     * The functions gathers blocks separately based on whether they are optional or not.
     *
     * @param input          The notification message content.
     * @param requiredBlocks This resulted list of required blocks of message contents
     * @param optionalBlocks This resulted list of optional blocks of message contents
     */
    private void parseTemplateBlocks(String input, List<String> requiredBlocks, List<String> optionalBlocks) {
        // first let's see if there's anymore blocks to parse out
        if (!input.contains("</fmeblock>")) {
            // Content without a closing block tag is used whole, as a single required block.
            requiredBlocks.add(input);
        } else {
            // there is at least one block, so slerp through the contents
            // first we attempt to wrap whatever exist in a template tag
            String xmlTemplate = "<template>" + input + "</template>";
            // The wrapper element turns several top-level blocks and the text between them into
            // one well-formed XML document. Only fmeblock elements are collected, so text outside
            // every block, such as a heading before the first block, is left out of the result.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer trans = transfac.newTransformer();
                // Without this setting each serialised child node would begin with an XML
                // declaration that would then appear in the email body.
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                trans.setOutputProperty(OutputKeys.METHOD, "xml");

                DocumentBuilder builder = factory.newDocumentBuilder();
                ByteArrayInputStream is = new ByteArrayInputStream(xmlTemplate.getBytes(StandardCharsets.UTF_8));
                Document doc = builder.parse(is);
                // getElementsByTagName returns nested fmeblock elements as well, in document
                // order. A block inside another block is therefore collected on its own and also
                // appears inside its parent's serialised content.
                NodeList allBlocks = doc.getElementsByTagName("fmeblock");
                // loop through the blocks and accumulate optional and required elements
                for (int i = 0; i < allBlocks.getLength(); i++) {
                    StringWriter sw = new StringWriter();
                    StreamResult result = new StreamResult(sw);
                    Element elem = (Element) allBlocks.item(i);
                    // handle text nodes and such
                    NodeList children = elem.getChildNodes();
                    // Each child node, whether text or element, is serialised into the same
                    // writer, so markup inside a block such as HTML tags is kept in the block's
                    // text.
                    for (int j = 0; j < children.getLength(); j++) {
                        DOMSource source = new DOMSource(children.item(j));
                        trans.transform(source, result);
                    }
                    String content = sw.toString();
                    // Only an exact, case-sensitive "optional" marks a block as optional. A
                    // missing attribute yields "" from getAttribute and counts as required.
                    if (elem.getAttribute("type").equals("optional")) {
                        optionalBlocks.add(content);
                    } else {
                        requiredBlocks.add(content);
                    }
                }
            } catch (Exception e) {
                // If the content is not well-formed XML or cannot be serialised, a warning is
                // logged and the whole input is added as a required block.
                messageLogger_.warn(IFMESubscriberPluginEmailConstants.kResOnException/*Error trying to send a message*/, e.getLocalizedMessage());
                messageLogger_.warn(IFMESubscriberPluginEmailConstants.kResTemplateInvalidXML/*Using default email template*/);
                requiredBlocks.add(input);
            }
        }
    }

    /**
     * Resolves macros in the message fields against the other message fields.
     *
     * @param msgFields
     * @return the resolved message fields
     */
    private Map<String, String> resolveMsgFields(Map<String, String> msgFields) throws FMESubscriberUtilities.ExpressionParsingException {
        // Resolution runs in three stages. First, each value is resolved against an empty
        // dictionary; values that come back unchanged, and subscriber_content, count as resolved
        // and seed the dictionary. Second, up to three passes re-resolve the rest against it, and
        // each value whose result no longer contains "_undefined_" joins it. Third, whatever
        // remains is resolved one last time and kept even if incomplete. For example, with a
        // referring to b, b to c, and c plain: c seeds the dictionary, and b and then a resolve in
        // later passes.
        LogCallback logger = LogCallback.noop(messageLogger_);
        Map<String, String> dict = new HashMap<>();
        Map<String, String> resolvedFields = new HashMap<>();
        Map<String, String> unresolvedFields = new HashMap<>();
        for (String key : msgFields.keySet()) {
            String value = msgFields.get(key);
            String resolved = FMESubscriberUtilities.resolveMacros(value, dict, logger, kMessageMap, unresolvedKeywords_);
            // subscriber_content is kept verbatim even if it contains macros, and it also enters
            // the dictionary other fields resolve against.
            if (key.equals("subscriber_content") || value.equals(resolved)) {
                resolvedFields.put(key, value);
            } else {
                unresolvedFields.put(key, value);
            }
        }
        dict.putAll(resolvedFields);

        Map<String, String> output = new HashMap<>(resolvedFields);
        // Three passes bound the work. Fields that refer to each other in a cycle, such as a to b
        // and b to a, never resolve and fall through to the final stage after the third pass.
        int maxPasses = 3;
        for (int pass = 0; !unresolvedFields.isEmpty() && pass < maxPasses; pass++) {
            // Iterating over a copy of the keys lets the loop remove entries from unresolvedFields
            // without a ConcurrentModificationException. Within one pass, a field may use another
            // field resolved earlier in that same pass, depending on iteration order.
            Set<String> keyset = new HashSet<>(unresolvedFields.keySet());
            for (String key : keyset) {
                String value = unresolvedFields.get(key);
                String resolved = FMESubscriberUtilities.resolveMacros(value, dict, logger, kMessageMap, unresolvedKeywords_);
                if (!resolved.contains("_undefined_")) {
                    // We have a newly resolved entry!
                    dict.put(key, resolved);
                    output.put(key, resolved);
                    unresolvedFields.remove(key);
                }
            }
        }

        // just put the rest of them into the final collection
        for (String key : unresolvedFields.keySet()) {
            // These fields still contained "_undefined_" after the passes. They are stored with
            // their best partial resolution instead of being dropped.
            String resolved = FMESubscriberUtilities.resolveMacros(unresolvedFields.get(key), dict, logger, kMessageMap, unresolvedKeywords_);
            output.put(key, resolved);
        }

        return output;
    }

    /**
     * Picks the subject from the message, falling back to the default subject.
     *
     * @param subjectInMsg
     * @param defaultSubject
     * @return the email subject
     */
    private String getEmailSubject(String subjectInMsg, String defaultSubject) {
        // A non-empty subject in the message wins; otherwise the subscription subject is used, and
        // if that is also null or empty the subject is "No subject". For example, (null, "") gives
        // "No subject".
        if (StringUtils.isNotEmpty(subjectInMsg)) {
            return subjectInMsg;
        }
        final String kNoSubject = "No subject";
        return StringUtils.isEmpty(defaultSubject) ? kNoSubject : defaultSubject;
    }

}
