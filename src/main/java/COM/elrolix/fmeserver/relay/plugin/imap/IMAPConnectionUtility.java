/*
 * Builds an unconnected JavaMail IMAP store from a plugin configuration and base mail properties.
 * It sets the STARTTLS flags, installs one SSL socket factory for both plain and secure IMAP,
 * creates a session, and picks the protocol from the security setting. The caller must still
 * connect the returned store.
 */
package COM.elrolix.fmeserver.relay.plugin.imap;

import COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginIMAP;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginIMAPConstants;

import com.sun.mail.imap.IMAPStore;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

public class IMAPConnectionUtility implements IFMEPublisherPluginIMAPConstants {
	
	// Set the connection parameters
	public static IMAPStore setConnectionDetails(FMEPublisherPluginIMAP.IMAPConfig imapConfig, Properties prop)
			throws MessagingException, GeneralSecurityException {
		// Works on a copy, so per-config settings never leak into the caller's shared properties
		// between calls.
		prop = (Properties) prop.clone();
		// Enable/Disable STARTTLS
		if (imapConfig.imapSecurity.equalsIgnoreCase("STARTTLS")) {
			prop.setProperty("mail.imap.starttls.enable", "true");
			prop.setProperty("mail.imap.starttls.required", "true");
		} else {
			prop.setProperty("mail.imap.starttls.enable", "false");
			prop.setProperty("mail.imap.starttls.required", "false");
		}

		// Trust SSL Certificates if verify SSL is set to No
		MailSSLSocketFactory factory = new MailSSLSocketFactory();
		if ("No".equalsIgnoreCase(imapConfig.verifySsl)) {
			factory.setTrustAllHosts(true);
		}
		// Uses put rather than setProperty because the value is a factory object, not a string.
		// Registering it under both prefixes covers whichever protocol is chosen below.
		prop.put("mail.imap.ssl.socketFactory", factory);
		prop.put("mail.imaps.ssl.socketFactory", factory);
		Session session = Session.getInstance(prop);
		IMAPStore store;
		// Only an exact "SSL/TLS" selects imaps. STARTTLS and any other value use imap, which
		// opens on a plain socket first.
		if (imapConfig.imapSecurity.equals("SSL/TLS")) {
			store = (IMAPStore) session.getStore("imaps");
		} else {
			store = (IMAPStore) session.getStore("imap");
		}
		return store;
	}
}
