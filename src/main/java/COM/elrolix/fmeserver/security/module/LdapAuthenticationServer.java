/*
 * Wraps one configured LDAP server as an authentication endpoint: the constructor turns the
 * IFMELdapServer's host, port, encryption, SASL properties and SSO credentials into option objects
 * and builds an FMEUidActiveDirectoryConnection from them, which password and SPNEGO
 * authentication then delegate to. onServerUpdated swaps only the SSO provider into that
 * connection, while canReuseConnection tells whether a changed server configuration still matches
 * the connection built here.
 */
package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer.Authentication;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer.Property;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.LdapConnection;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import org.apache.commons.lang.StringUtils;

class LdapAuthenticationServer extends LdapConnection
{
	LdapAuthenticationServer(IFMELdapServer server, long updated, IFMEResourceBundle res,
		MessageLogger log, IFMEEncryptionKeyAccessorDB keyAccessor, FMEServerDBConnectionPool pool)
	{
		super(server, updated, res, log, keyAccessor, pool);

		// Sso forces useSasl and debug on: Sso gives true, true, true; Sasl gives false, true,
		// true; any other authentication gives false for all three.
		final boolean useSso = server.getAuthentication() == Authentication.Sso;
		final boolean useSasl = server.getAuthentication() == Authentication.Sasl ||
			useSso; // SSO requires SASL; assign even if user chooses SSO without SASL
		final boolean debug = useSso || useSasl;

		final FMEActiveDirectoryConnectionOptions cxnOptions = new FMEActiveDirectoryConnectionOptions();
		final String host = server.getHost();
		final int port = server.getPort();
		final String username = null;
		final String password = null;
		cxnOptions.init(host, port, server.getEncryption(), username, password);

		final FMEActiveDirectorySaslOptions saslOptions = new FMEActiveDirectorySaslOptions();
		final String mechanism = server.getProperty(Property.SaslMechanism);
		final String kdcAddress = server.getProperty(Property.KdcAddress);
		final String realm = server.getProperty(Property.Realm);
		// Boolean.parseBoolean yields false for a missing property or any text other than true in
		// any letter case, so channel binding stays off unless set explicitly.
		final boolean channelBinding = Boolean.parseBoolean(server.getProperty(Property.ChannelBinding));
		saslOptions.init(useSasl, mechanism, kdcAddress, realm, debug, channelBinding, logger_);

		// Built by the same helper that onServerUpdated calls, so both paths derive the SSO
		// options from the server in the same way.
		final ISingleSignOnProvider ssoProvider = createSsoProvider(server, logger_);

		connection_ = new FMEUidActiveDirectoryConnection(cxnOptions, saslOptions, ssoProvider, logger_);
	}

	private ISingleSignOnProvider createSsoProvider(IFMELdapServer server,
		MessageLogger logger)
	{
		final boolean useSso = server.getAuthentication() == Authentication.Sso;
		final boolean useSasl = server.getAuthentication() == Authentication.Sasl ||
			useSso; // SSO requires SASL; assign even if user chooses SSO without SASL
		final boolean debug = useSso || useSasl;

		final ISingleSignOnProvider ssoProvider = new SingleSignOnProvider();
		final String ssoUsername = server.getProperty(
			Property.SsoUsername);
		final String ssoPassword = decryptPassword(server.getProperty(
			Property.SsoPassword), null);
		// A provider is returned even when SSO is off; useSso travels inside its options, and the
		// stored SSO password is decrypted before it is passed on.
		ssoProvider.setOptions(new SingleSignOnOptions(useSso, ssoUsername, ssoPassword,
			debug, logger));

		return ssoProvider;
	}

	@Override
	public void close()
	{
		connection_.close();
	}

	@Override
	public void onServerUpdated(IFMELdapServer server)
	{
		// Host, port, encryption and SASL options of connection_ stay as the constructor built
		// them; only the SSO provider is replaced.
		final ISingleSignOnProvider ssoProvider = createSsoProvider(server, logger_);
		connection_.setSsoProvider(ssoProvider);
	}

	@Override
	public boolean canReuseConnection(IFMELdapServer right)
	{
		final IFMELdapServer left = server();
		boolean sameHost = left.getHost().equals(right.getHost());
		boolean samePort = left.getPort() == right.getPort();
		boolean sameEncryption = left.getEncryption() == right.getEncryption();
		boolean sameAuthentication = left.getAuthentication() ==
			right.getAuthentication();

		// SASL properties count only when the current server uses Sasl or Sso, and
		// StringUtils.equals treats two nulls as equal. For example, two servers with any other
		// authentication and the same host, port and encryption match whatever their SASL
		// properties hold.
		if (left.getAuthentication() == Authentication.Sasl ||
			left.getAuthentication() == Authentication.Sso)
		{
			boolean sameSaslProperties =
				StringUtils.equals(
					left.getProperty(Property.SaslMechanism),
					right.getProperty(Property.SaslMechanism)) &&
				StringUtils.equals(
					left.getProperty(Property.KdcAddress),
					right.getProperty(Property.KdcAddress)) &&
				StringUtils.equals(
					left.getProperty(Property.Realm),
					right.getProperty(Property.Realm));
			sameAuthentication = sameAuthentication && sameSaslProperties;
		}

		if (left.getAuthentication() == Authentication.Sso)
		{
			// SSO credentials are compared as stored property values, without decrypting the
			// password.
			boolean sameSsoProperties =
				StringUtils.equals(
					left.getProperty(Property.SsoUsername),
					right.getProperty(Property.SsoUsername)) &&
				StringUtils.equals(
					left.getProperty(Property.SsoPassword),
					right.getProperty(Property.SsoPassword));
			sameAuthentication = sameAuthentication && sameSsoProperties;
		}

		return sameHost && samePort && sameEncryption && sameAuthentication;
	}

	//===============================================================
	// ILdapAuthenticationConnection functions
	boolean authenticate(String authenticationId, String password)
	{
		// The connection's result is only tested for null, so any non-null answer counts as
		// success.
		return connection_.authenticate(authenticationId, password) != null;
	}

	String authenticate(SpnegoToken spnegoToken) throws SingleSignOnException
	{
		return connection_.authenticate(spnegoToken);
	}
	//---------------------------------------------------------------

	private ILdapAuthenticationConnection connection_;
}
