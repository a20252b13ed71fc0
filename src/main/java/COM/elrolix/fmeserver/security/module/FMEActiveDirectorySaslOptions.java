package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * SASL settings for Active Directory binds. GSSAPI needs a KDC address and a realm, and DIGEST-MD5
 * needs a realm. Missing values may be filled in from the server that was connected to.
 */
public class FMEActiveDirectorySaslOptions implements IFMESecurityConstants,
        IFMEServerInternalConstants, IUtilityConstants {
    private static final String GSSAPI_MECHANISM = "GSSAPI";
    private static final String DIGEST_MD5_MECHANISM = "DIGEST-MD5";

    private boolean useSasl_     = false;
    private String  kdcAddress_  = "";
    private String  mechanism_   = "";
    private String  realm_       = "";
    private boolean channelBinding_ = false;
    private String  serverName_  = null; // DNS host name of the server, kept when the connected address is not a hostname
    private Set<String> supportedMechanisms_ = new HashSet<String>();
    private MessageLogger logger_        = null;
    private boolean debug_         = false;

    public void init(boolean useSasl_, String mechanism_, String kdcAddress_, String realm_, boolean debug_, boolean channelBinding_, MessageLogger logger_) {
        this.useSasl_ = useSasl_;
        // Null arguments keep the current values, which start empty. The string fields are
        // therefore never null, as the isEmpty and equals checks below need.
        if (mechanism_ != null) {
            this.mechanism_ = mechanism_;
        }
        if (kdcAddress_ != null) {
            this.kdcAddress_ = kdcAddress_;
        }
        if (realm_ != null) {
            this.realm_ = realm_;
        }
        this.channelBinding_ = channelBinding_;
        this.debug_ = debug_;
        this.logger_ = logger_;

        // Missing settings only warn here. setConnectedServer may still fill them in, and valid()
        // gives the final answer.
        if (useSasl_) {
            if (isMissingMechanism()) {
                warn(kResADNoSaslMechanismSpecified);
            }
            if (kdcAddressRequiredButMissing()) {
                warn(kResADUnspecifiedKdcAddress);
            }
            if (realmRequiredButMissing()) {
                warn(kResADUnspecifiedRealm);
            }
        }
    }

    boolean useSaslAuthentication() {
        return useSasl_;
    }

    void setUseSaslAuthentication(boolean flag) {
        useSasl_ = flag;
    }

    public String mechanism() {
        return mechanism_;
    }

    public String kdcAddress() {
        return kdcAddress_;
    }

    public String realm() {
        return realm_;
    }

    public boolean channelBinding() { return channelBinding_; }

    String serverName() {
        return serverName_;
    }

    /**
     * Update our internal logic given an address that the ActiveDirectoryModule
     * has connected to. Attempt to extract missing information from the address
     * and put it in the context fields.
     */
    void setConnectedServer(String address, String dnsHostName, String[] supportedMechanisms) {
        // Check both the connected address and the DNS host name for information we need
        for (String host : Arrays.asList(address, dnsHostName)) {
            // A trailing dot of a fully qualified name is dropped, so "dc1.example.com." yields
            // the realm "EXAMPLE.COM" without a trailing dot.
            if (host == null) {
                continue;
            }
            host = trimEndDot(host);
            if (isHostname(host)) {
                // The address is checked before the DNS host name. A hostname-like address
                // therefore fills the gaps, and the host name only supplies what is still empty.
                if (kdcAddressRequiredButMissing()) {
                    kdcAddress_ = host;
                    debug(kResADUsingConnectedAddressForKdcAddress, kdcAddress_);
                }

                if (realmRequiredButMissing()) {
                    // The realm is the upper-cased domain part of the host name
                    String domain = getDomain(host);
                    if (domain != null) {
                        realm_ = domain.toUpperCase();
                        debug(kResADUsingConnectedAddressForRealm, realm_);
                    }
                }
            }
        }

        // Capture DNS host name when the connected address is not a hostname
        if (!isHostname(address) && StringUtils.isNotEmpty(dnsHostName)) {
            serverName_ = dnsHostName;
        }

        // Kerberos reads the KDC address and realm from Java system properties
        if (StringUtils.isNotEmpty(kdcAddress_)) {
            // These are JVM-wide system properties, so they apply to every Kerberos use in the
            // process. They are set again on every connect.
            System.setProperty("java.security.krb5.kdc", kdcAddress_);
        }

        if (StringUtils.isNotEmpty(realm_)) {
            System.setProperty("java.security.krb5.realm", realm_);
        }

        // Keep a list of all mechanisms the server supports
        if (supportedMechanisms != null) {
            // A non-null array replaces the earlier list. Null keeps what a previous connection
            // reported.
            supportedMechanisms_.clear();
            for (String mechanism : supportedMechanisms) {
                supportedMechanisms_.add(mechanism);
                debug(kResADSupportedSaslMechanism, mechanism);
            }
        }

        // The mechanism must match a name listed by the server exactly, including case.
        if (!isMissingMechanism() && !mechanismIsSupported()) {
            warn(kResADSaslMechanismNotSupportedByServer, mechanism_);
        }
    }

    public boolean valid() {
        // With SASL off, nothing else is required. With it on, the mechanism must be set, offered
        // by the server, and have its required KDC and realm.
        return !useSasl_ ||
                (!isMissingMechanism() &&
                 mechanismIsSupported() &&
                 !kdcAddressRequiredButMissing() &&
                 !realmRequiredButMissing());
    }

    /**
     * @return True if GSSAPI is the selected mechanism, is supported and all of its settings are present
     */
    boolean useActiveDirectoryUpn() {
        return mechanism_.equals(GSSAPI_MECHANISM) &&
                !isMissingMechanism() &&
                mechanismIsSupported() &&
                !kdcAddressRequiredButMissing() &&
                !realmRequiredButMissing();
    }

    private boolean isMissingMechanism() {
        return mechanism_.isEmpty();
    }

    private boolean kdcAddressRequiredButMissing() {
        return kdcAddress_.isEmpty() && mechanism_.equals(GSSAPI_MECHANISM);
    }

    private boolean realmRequiredButMissing() {
        return realm_.isEmpty() &&
                (mechanism_.equals(GSSAPI_MECHANISM) ||
                mechanism_.equals(DIGEST_MD5_MECHANISM));
    }

    private boolean mechanismIsSupported() {
        return supportedMechanisms_.contains(mechanism_);
    }

    private boolean isHostname(String host) {
        // Counts any host with a letter in it as a host that should be used.
        // Information is taken from hostname-like addresses, while IP-like
        // addresses are ignored.
        for (char c : host.toCharArray()) {
            if (Character.isLetter(c)) {
                return true;
            }
        }
        return false;
    }

    private String getDomain(String host) {
        // Everything after the first dot, so "dc1.corp.example.com" gives "corp.example.com".
        int i = host.indexOf(".");
        return (i != -1) ? host.substring(i + 1) : null;
    }

    private String trimEndDot(String host) {
        if (host.endsWith(".")) {
            return host.substring(0, host.length() - 1);
        }
        return host;
    }

    private void debug(int msgTemplateKey, Object ... msgArgs) {
        // Debug output needs both a logger and the debug flag. Warnings only need a logger.
        if (logger_ != null && debug_) {
            logger_.inform(msgTemplateKey, msgArgs);
        }
    }

    private void warn(int msgTemplateKey, Object ... msgArgs) {
        if (logger_ != null) {
            logger_.warn(msgTemplateKey, msgArgs);
        }
    }
}
