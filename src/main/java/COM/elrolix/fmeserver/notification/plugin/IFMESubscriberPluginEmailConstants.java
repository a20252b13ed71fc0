/*
 * Groups the constants of an SMTP email plugin: dotted mail property names, upper-case
 * configuration keys, lower-case subscription fields, template markup names, security mode labels,
 * an attachment size limit and message codes. The class is final with a private constructor, so it
 * is never instantiated or extended, and its package-private members are visible only inside this
 * package, where FMESubscriberUtilities reads the size limit.
 */
package COM.elrolix.fmeserver.notification.plugin;

final class IFMESubscriberPluginEmailConstants 
{
	private IFMESubscriberPluginEmailConstants() {
		// empty constructor
	}

	// Property names
	static final String kPropMailSMTPHost = "mail.smtp.host";
	static final String kPropMailSMTPPort = "mail.smtp.port";
	static final String kPropMailSMTPUser = "mail.smtp.user";
	static final String kPropMailSMTPAuth = "mail.smtp.auth";
	static final String kPropMailStartTLS = "mail.smtp.starttls.enable";
	static final String kPropMailSSLEnable = "mail.smtp.ssl.enable";
	static final String kPropMailSocketFallback = "mail.smtp.socketFactory.fallback";
	static final String kPropMailSocketPort = "mail.smtp.socketFactory.port";
	static final String kPropMailSSLProtocols = "mail.smtp.ssl.protocols";
	static final String kPropMailSocketFactory = "mail.smtp.ssl.socketFactory";
	static final String kPropMailFrom = "mail.from";

	// Parameters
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
	static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";
	
	// Subscription fields
	static final String kEmailTo = "email_to";
	static final String kEmailCC = "email_cc";
	static final String kEmailBCC = "email_bcc";
	static final String kEmailFrom = "email_from";
	static final String kEmailReplyTo = "email_replyto";
	static final String kEmailSubject = "email_subject";
	/**
	 * Matches a field named email_attachment alone or followed by a braced decimal index, so
	 * email_attachment and email_attachment{2} both match while email_attachment{} and
	 * email_attachment{a} do not; the doubled backslashes escape the braces for the regex.
	 */
	static final String kEmailAttachmentRegex = "email_attachment(\\{[0-9]+\\})?";
	
	/**
	 * Names used in template markup: the block tag, its type attribute and the optional value of
	 * that attribute.
	 */
	static final String kTemplBlockTag = "fmeblock";
	static final String kTemplBlockTypeAttr = "type";
	static final String kTemplBlockTypeOptional = "optional";
	
	static final String kContentTypeHTML = "HTML";
	
	static final String kSecurityTLS = "SSL/TLS";
	static final String kSecurityStartTLS = "STARTTLS";
	
	/**
	 * 10*1024*1024 is 10,485,760 bytes, computed within int range and widened to long.
	 * getFirstFileInFolder throws an IOException for a first file longer than this, so a file of
	 * exactly 10,485,760 bytes still passes because the check uses a strict greater-than.
	 */
	static final long kMaxAttachmentSizeBytes = Integer.valueOf(10*1024*1024).longValue();
	
	// Response code
	static final int kResAppDescriptorCore = 801000;
	static final int kResOnStartup = 801001;
	static final int kResOnConfigure = 801002;
	static final int kResSendEmail = 801007;
	static final int kResSendEmailFailure = 801009;
	static final int kResOnShutdown = 801010;
	static final int kResAttachmentFailure = 801011;
	static final int kResNoEmailRecipients = 801012;
	static final int kResToRecipients = 801013;
	static final int kResAttachmentNotFound= 801014;
	static final int kResTemplateInvalidXML = 801016;
	static final int kResCCRecipients = 801017;
	static final int kResSendEmailSuccess = 801019;
	static final int kResStartMaxWorker = 801020;
	static final int kResGeneralException = 801021;
	static final int kResOnLoadingConfig = 801022;
	static final int kResConfigTopics = 801023;
	static final int kResConfigSmtpHost = 801024;
	static final int kResConfigSmtpAccount = 801025;
	static final int kResConfigSecurity = 801026;
	static final int kResOnException = 801027;
	static final int kResBCCRecipients = 801028;
	static final int kResMessageTooLarge = 801029;
	static final int kResAttachmentInfo = 801030;
	static final int kResInvalidServer = 801031;
	static final int kResInvalidPort = 801032;
	static final int kResInvalidAccount = 801033;
	static final int kResInvalidFrom = 801034;
	static final int kResInvalidSubject = 801035;
	static final int kResSSLError = 801036;
	static final int kResAuthenticationFailed = 801037;
	static final int kResConnectionFailed = 801038;
	static final int kResExpressionParsingZipFunctionRemoved = 801039;
	static final int kResExpressionParsingException = 801040;
	static final int kResSubscriptionIgnored = 801041;
	static final int kResUnresolvedKeyword = 801042;
}
