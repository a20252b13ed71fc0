/*
 * Holds the fixed names, values and numeric ids that the subscriber plugin shares: JavaMail
 * session property names, configuration item names, job report keys, template tag names, content
 * and security type values, an attachment size cap and message resource ids. Every member is
 * static final, and all but five ids are package-private, so most of them can only be read from
 * this package.
 */
package COM.elrolix.fmeserver.notification.plugin;

/**
 * A simple class that exposes constants used by the subscriber plugin.
 */
public final class IFMESubscriberPluginEmailConstants {
    // Mail properties to configure the java mail session
    static final String kPropMailSMTPHost = "mail.smtp.host";
    static final String kPropMailSMTPPort = "mail.smtp.port";
    static final String kPropMailSMTPUser = "mail.smtp.user";
    static final String kPropMailSMTPAuth = "mail.smtp.auth";
    static final String kPropMailStartTLS = "mail.smtp.starttls.enable";
    static final String kPropMailSSLEnable = "mail.smtp.ssl.enable";
    static final String kPropMailSocketFallback = "mail.smtp.socketFactory.fallback";
    static final String kPropMailSocketPort = "mail.smtp.socketFactory.port";
    static final String kPropMailTrustHosts = "mail.smtp.ssl.trust";
    static final String kPropMailConnectionTimeout = "mail.smtp.connectiontimeout";
    static final String kPropMailTimeout = "mail.smtp.timeout";
    static final String kPropMailProxyHost = "mail.smtp.proxy.host";
    static final String kPropMailProxyPort = "mail.smtp.proxy.port";
    static final String kPropMailProxyUser = "mail.smtp.proxy.user";
    static final String kPropMailProxyPassword = "mail.smtp.proxy.password";

    // Config items
    static final String kConfSmtpServer = "SMTP_SERVER";
    static final String kConfSmtpServerPort = "SMTP_SERVER_PORT";
    static final String kConfSmtpServerAccount = "SMTP_SERVER_ACCOUNT";
    static final String kConfSmtpServerPassword = "SMTP_SERVER_PASSWORD";
    static final String kConfSmtpServerSecurity = "SMTP_SERVER_SECURITY";
    static final String kConfSmtpVerifySsl = "SMTP_VERIFY_SSL";
    static final String kConfEmailFrom = "EMAIL_FROM";
    static final String kConfEmailSubject = "EMAIL_SUBJECT";
    static final String kConfEmailTo = "EMAIL_TO";
    static final String kConfEmailCC = "EMAIL_CC";
    static final String kConfEmailBCC = "EMAIL_BCC";
    static final String kConfEmailReplyTo = "EMAIL_REPLYTO";
    static final String kConfEmailContentType = "EMAIL_CONTENT_TYPE";
    static final String kConfEmailTemplate = "EMAIL_TEMPLATE";
    static final String kConfEmailAttachment = "EMAIL_ATTACHMENT";
    static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";

    // Job report items
    static final String kEmailTo = "email_to";
    static final String kEmailCC = "email_cc";
    static final String kEmailBCC = "email_bcc";
    static final String kEmailFrom = "email_from";
    static final String kEmailReplyTo = "email_replyto";
    static final String kEmailSubject = "email_subject";
    /**
     * Matches the plain key email_attachment or a numbered variant such as email_attachment{2}.
     * The braces are escaped because a bare { starts a regex quantifier, the index needs one or
     * more digits, and the whole braced suffix is optional.
     */
    static final String kEmailAttachmentRegex = "email_attachment(\\{[0-9]+\\})?";

    // Template tags
    static final String kTemplBlockTag = "fmeblock";
    static final String kTemplBlockTypeAttr = "type";

    // Template tags - types
    static final String kTemplBlockTypeOptional = "optional";

    /**
     * Content type values are compared as exact strings, so a change in case or spelling stops
     * them from matching the configured value.
     */
    static final String kContentTypeHTML = "HTML";
    static final String kContentTypeRichText = "RichText";

    static final String kSecurityPlain = "NONE";
    /**
     * The slash is part of the value, so the configured text must be exactly SSL/TLS to match this
     * mode.
     */
    static final String kSecurityTLS = "SSL/TLS";
    static final String kSecurityStartTLS = "STARTTLS";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB). It is computed in int arithmetic, far below
     * Integer.MAX_VALUE, and then widened to long.
     */
    static final long kMaxAttachmentSizeBytes = 10 * 1024 * 1024;

    // Resource identifiers
    static final int kResOnStartup = 801001;
    public static final int kResSendEmail = 801007;
    public static final int kResSendEmailFailure = 801009;
    static final int kResOnShutdown = 801010;
    static final int kResNoEmailRecipients = 801012;
    static final int kResToRecipients = 801013;
    static final int kResAttachmentNotFound = 801014;
    static final int kResTemplateInvalidXML = 801016;
    static final int kResCCRecipients = 801017;
    public static final int kResSendEmailSuccess = 801019;
    static final int kResStartMaxWorker = 801020;
    static final int kResConfigSmtpHost = 801024;
    static final int kResConfigSmtpAccount = 801025;
    static final int kResConfigSecurity = 801026;
    public static final int kResOnException = 801027;
    static final int kResBCCRecipients = 801028;
    public static final int kResMessageTooLarge = 801029;
    static final int kResAttachmentInfo = 801030;
    static final int kResInvalidServer = 801031;
    static final int kResInvalidPort = 801032;
    static final int kResInvalidFrom = 801034;
    static final int kResInvalidSubject = 801035;
    static final int kResSSLError = 801036;
    static final int kResAuthenticationFailed = 801037;
    static final int kResConnectionFailed = 801038;
    static final int kResUnresolvedKeyword = 801042;
    static final int kResRetryWithAttempts = 801043;

    /**
     * With a private constructor and a final class, the type can be neither instantiated nor
     * subclassed, and it serves only as a holder of constants.
     */
    private IFMESubscriberPluginEmailConstants() {}
}
