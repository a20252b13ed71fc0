/*
 * Holds the settings of one LDAP server connection (host, port, encryption, authentication, search
 * account, search bases, scheduled sync and a property map) and moves them to and from dom4j
 * LDAP_SERVER elements. encodeTo writes the attributes and the BASES and PROPERTIES children that
 * the Element constructor reads back, so the names used on both sides must stay in step. Every
 * remote operation goes through executeRequest. It builds a request on the stored channel, tagged
 * with this server's name, and waits for the response. The caller then reads its result from that
 * response with a typed getter.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMELdapServer implements IFMELdapServer {
    /**
     * Constructs an LDAP server instance with no search bases or properties.
     * SSL encryption is chosen when the port is 636.
     */
    FMELdapServer(final String name, final String host, final int port, final String user, final String pass, final IFMEServerChannel channel) {
        // Picks the encryption from the port alone: 636 gives Ssl, and any other port, say 389,
        // gives None. Authentication is Basic and sync is off with a 0-second interval. The last
        // sync date is null, and the bases list and property map start empty but can be changed.
        this(name, host, port, (636 == port) ? Encryption.Ssl : Encryption.None, Authentication.Basic, user, pass, new ArrayList<>(), false, 0, null, new HashMap<>(), channel);
    }

    private final String name_;
    private String host_;
    private int port_;
    private Encryption encryption_;
    private Authentication authentication_;
    private String user_;
    private String password_;
    /**
     * Held by reference from the constructor, not copied, so addSearchBase, removeSearchBase and
     * clearSearchBases change the very list that was passed in; properties_ is held the same way.
     */
    private final List<String> bases_;
    private boolean syncEnabled_;
    private int syncSeconds_;
    private final Date lastSynchronized_;
    private final Map<Property, String> properties_;
    private final IFMEServerChannel channel_;

    /**
     * Builds a server with a null channel; the remote operations below send through channel_, so
     * they need an instance made by the package constructor or the decode methods, which supply
     * one.
     */
    public FMELdapServer(
        final String name,
        final String host,
        final int port,
        final Encryption encryption,
        final Authentication authentication,
        final String user,
        final String password,
        final List<String> bases,
        final boolean syncEnabled,
        final int syncSeconds,
        final Date lastSynchronized,
        final Map<Property, String> properties) {
        this(name, host, port, encryption, authentication, user, password, bases, syncEnabled, syncSeconds, lastSynchronized, properties, null);
    }

    /**
     * Stores every argument as given, with no checks or copies; the other constructors all end
     * here.
     */
    private FMELdapServer(
        final String name,
        final String host,
        final int port,
        final Encryption encryption,
        final Authentication authentication,
        final String user,
        final String password,
        final List<String> bases,
        final boolean syncEnabled,
        final int syncSeconds,
        final Date lastSynchronized,
        final Map<Property, String> properties,
        final IFMEServerChannel channel) {
        name_ = name;
        host_ = host;
        port_ = port;
        encryption_ = encryption;
        authentication_ = authentication;
        user_ = user;
        password_ = password;
        bases_ = bases;
        syncEnabled_ = syncEnabled;
        syncSeconds_ = syncSeconds;
        lastSynchronized_ = lastSynchronized;
        properties_ = properties;
        channel_ = channel;
    }

    /**
     * Reads each setting from an attribute of the same name that encodeTo writes. A missing or
     * non-numeric port or syncSeconds makes Integer.parseInt throw NumberFormatException. An
     * encryption or authentication name matching no constant makes valueOf throw
     * IllegalArgumentException. A missing syncEnabled parses as false.
     */
    private FMELdapServer(final Element node, final IFMEServerChannel channel) {
        this(node.attributeValue("name"),
             node.attributeValue("host"),
             Integer.parseInt(node.attributeValue("port")),
             Encryption.valueOf(node.attributeValue("encryption")),
             Authentication.valueOf(node.attributeValue("authentication")),
             node.attributeValue("user"),
             node.attributeValue("password"),
             decodeSearchBasesFrom(node.element("BASES")),
             Boolean.parseBoolean(node.attributeValue("syncEnabled")),
             Integer.parseInt(node.attributeValue("syncSeconds")),
             FormattedDate.parseDateValue(node.attributeValue("lastSync")),
             decodePropertiesFrom(node.element("PROPERTIES")),
             channel);
    }

    /**
     * Decodes only the first LDAP_SERVER child of root, and root must have one for the Element
     * constructor to read; decodeListFrom handles several servers.
     */
    public static IFMELdapServer decodeFrom(final Element root, final IFMEServerChannel channel) {
        final Element node = root.element("LDAP_SERVER");
        return new FMELdapServer(node, channel);
    }

    /**
     * Turns each BASE child into its text, keeping document order; a BASES element with no BASE
     * children gives an empty list.
     */
    private static List<String> decodeSearchBasesFrom(final Element node) {
        return node.elements("BASE").stream()
                                    .map(Element::getText)
                                    .collect(Collectors.toList());
    }

    /**
     * Writes a BASES element even when bases_ is empty, so decodeSearchBasesFrom still finds one
     * when the element is read back.
     */
    private void encodeSearchBasesTo(final Element node) {
        final Element bases = node.addElement("BASES");
        for (final String base : bases_) {
            final Element baseElement = bases.addElement("BASE");
            baseElement.setText(base);
        }
    }

    /**
     * Keys each entry by the Property constant named in its key attribute and uses the element
     * text as the value. Two PROPERTY elements with the same key make Collectors.toMap throw
     * IllegalStateException, and an unknown key name makes valueOf throw IllegalArgumentException.
     */
    private static Map<Property, String> decodePropertiesFrom(final Element node) {
        return node.elements("PROPERTY").stream().collect(Collectors.toMap(element -> Property.valueOf(element.attributeValue("key")), Element::getText));
    }

    /**
     * Writes each key with toString, which decodePropertiesFrom hands back to Property.valueOf, so
     * the round trip relies on toString giving the constant name; PROPERTIES is written even for
     * an empty map.
     */
    private void encodePropertiesTo(final Element node) {
        final Element properties = node.addElement("PROPERTIES");
        for (final Map.Entry<Property, String> entry : properties_.entrySet()) {
            final Element property = properties.addElement("PROPERTY");
            property.addAttribute("key", entry.getKey().toString());
            property.setText(entry.getValue());
        }
    }

    /**
     * Builds one server per LDAP_SERVER child, in document order, all sharing the given channel;
     * with no such children the list is empty.
     */
    public static List<IFMELdapServer> decodeListFrom(final Element root, final IFMEServerChannel channel) {
        return root.elements("LDAP_SERVER").stream()
                                           .map(node -> new FMELdapServer(node, channel))
                                           .collect(Collectors.toList());
    }

    /**
     * Appends a new LDAP_SERVER element instead of replacing an existing one, so encoding twice
     * into the same root yields two entries.
     */
    public void encodeTo(final Element root) {
        final Element node = root.addElement("LDAP_SERVER");
        node.addAttribute("name", name_);
        node.addAttribute("host", host_);
        node.addAttribute("port", String.valueOf(port_));
        node.addAttribute("encryption", encryption_.toString());
        node.addAttribute("authentication", authentication_.toString());
        node.addAttribute("user", user_);
        node.addAttribute("password", password_);
        node.addAttribute("syncEnabled", String.valueOf(syncEnabled_));
        node.addAttribute("syncSeconds", String.valueOf(syncSeconds_));
        // The date goes through FormattedDate.formatDate here and comes back through
        // parseDateValue in the Element constructor, so those two must agree on the format.
        node.addAttribute("lastSync", FormattedDate.formatDate(lastSynchronized_));
        encodeSearchBasesTo(node);
        encodePropertiesTo(node);
    }

    public String getName() {
        return name_;
    }

    public String getHost() {
        return host_;
    }

    public void setHost(final String host) {
        host_ = host;
    }

    public int getPort() {
        return port_;
    }

    public void setPort(final int port) {
        port_ = port;
    }

    public Encryption getEncryption() {
        return encryption_;
    }

    public void setEncryption(final Encryption encryption) {
        encryption_ = encryption;
    }

    public Authentication getAuthentication() {
        return authentication_;
    }

    public void setAuthentication(final Authentication authentication) {
        authentication_ = authentication;
    }

    public String getSearchUser() {
        return user_;
    }

    public void setSearchUser(final String user) {
        user_ = user;
    }

    public String getSearchPassword() {
        return password_;
    }

    public void setSearchPassword(final String password) {
        password_ = password;
    }

    /**
     * Returns a read-only view, not a copy: later add, remove or clear calls show through it, and
     * writing through it throws UnsupportedOperationException.
     */
    public List<String> getSearchBases() {
        return Collections.unmodifiableList(bases_);
    }

    public void addSearchBase(final String base) {
        bases_.add(base);
    }

    public void removeSearchBase(final String base) {
        bases_.remove(base);
    }

    public void clearSearchBases() {
        bases_.clear();
    }

    public boolean getIsScheduledSyncEnabled() {
        return syncEnabled_;
    }

    public void setIsScheduledSyncEnabled(final boolean enable) {
        syncEnabled_ = enable;
    }

    public int getScheduledSyncIntervalInSeconds() {
        return syncSeconds_;
    }

    public void setScheduledSyncIntervalInSeconds(final int seconds) {
        syncSeconds_ = seconds;
    }

    public Date getLastSynchronized() {
        return lastSynchronized_;
    }

    public String getProperty(final Property property) {
        return properties_.get(property);
    }

    public void addProperty(final Property property, final String value) {
        properties_.put(property, value);
    }

    public void removeProperty(final Property property) {
        properties_.remove(property);
    }

    /**
     * Like getSearchBases, a live read-only view of properties_ rather than a snapshot.
     */
    public Map<Property, String> getProperties() {
        return Collections.unmodifiableMap(properties_);
    }

    /**
     * Every request carries ldapServerName first, then the extra strings taken as name/value
     * pairs. For example, ("ldapFilter", f, "ldapLimit", "10") appends two pairs. With an odd
     * count the last string is skipped, because the loop needs i + 1 inside the array.
     */
    private IFMEServerResponseMessage executeRequest(final String requestType, final String... strings) throws FMEServerException {
        final IFMEServerRequestMessage request = channel_.createRequestMessage(requestType);
        request.appendString("ldapServerName", name_);
        for (int i = 0; i + 1 < strings.length; i += 2) {
            request.appendString(strings[i], strings[i + 1]);
        }
        // Waits for the channel's reply; failures surface as the declared FMEServerException to
        // every operation below.
        return channel_.blockingRequest(request, 250L);
    }

    public void synchronize() throws FMEServerException {
        // Sends only the server name and discards the response, so returning without an exception
        // is the only sign of success.
        executeRequest("SEC_LDAP_SYNCHRONIZE");
    }

    public IFMELdapServerStatus getStatus() throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_SERVER_STATUS").getLdapServerStatus();
    }

    public List<IFMELdapUserAccount> getUserAccounts(final String filter) throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_USERS", "ldapFilter", filter).getLdapUsers();
    }

    /**
     * Same request as the one-argument form plus an ldapLimit pair holding the limit as decimal
     * text, e.g. 50 becomes "50".
     */
    public List<IFMELdapUserAccount> getUserAccounts(final String filter, final int limit) throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_USERS", "ldapFilter", filter, "ldapLimit", Integer.toString(limit)).getLdapUsers();
    }

    public IFMELdapUserAccount getUserAccount(final String distinguishedName) throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_USER", "ldapDn", distinguishedName).getLdapUser();
    }

    public List<IFMELdapUserRole> getUserRoles(final String filter) throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_ROLES", "ldapFilter", filter).getLdapRoles();
    }

    public List<IFMELdapUserRole> getUserRoles(final String filter, final int limit) throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_ROLES", "ldapFilter", filter, "ldapLimit", Integer.toString(limit)).getLdapRoles();
    }

    public IFMELdapUserRole getUserRole(final String distinguishedName) throws FMEServerException {
        return executeRequest("SEC_LDAP_GET_ROLE", "ldapDn", distinguishedName).getLdapRole();
    }
}
