/*
 * Immutable holder for the settings of one email notification: SMTP host and authentication
 * details, proxy, sender and recipient strings, and message content options. Values are stored
 * exactly as given, with no validation or splitting of recipient lists. The only derived field is
 * isMicrosoft_.
 */
package COM.elrolix.fmeserver.notification.plugin.email;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;

import org.apache.commons.lang.StringUtils;

public class EmailConfig {
  public final String host_;
  public final int port_;
  public final String username_;
  public final String password_;
  public final String strategy_;
  public final boolean skipVerifyCertificates_;
  public final IFMEProxyConfig proxy_;
  public final String from_;
  public final String replyTo_;
  public final String toRecipients_;
  public final String ccRecipients_;
  public final String bccRecipients_;
  public final String contentType_;
  public final String securityType_;
  public final String subject_;
  public final String attachment_;
  public final String template_;
  public final String clientId_;
  /**
   * True exactly when clientId is non-null and has at least one character. For example, a null or
   * zero-length clientId gives false.
   */
  public final boolean isMicrosoft_;

  public EmailConfig(
    String host, int port, String username, String password,
    String strategy, boolean skipVerifyCertificates, IFMEProxyConfig proxy,
    String from, String replyTo, String toRecipients, String ccRecipients,
    String bccRecipients, String contentType, String securityType,
    String subject, String attachment, String template,
    String clientId
  ) {
    host_ = host;
    port_ = port;
    username_ = username;
    password_ = password;
    strategy_ = strategy;
    skipVerifyCertificates_ = skipVerifyCertificates;
    proxy_ = proxy;
    from_ = from;
    replyTo_ = replyTo;
    toRecipients_ = toRecipients;
    ccRecipients_ = ccRecipients;
    bccRecipients_ = bccRecipients;
    contentType_ = contentType;
    securityType_ = securityType;
    subject_ = subject;
    attachment_ = attachment;
    template_ = template;
    clientId_ = clientId;
    // Computed once from the argument, so it always agrees with clientId_.
    isMicrosoft_ = StringUtils.isNotEmpty(clientId);
  }
}
