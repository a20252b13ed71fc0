/*
 * Holds the settings of one LDAP server: host, port, encryption, bind credentials, search bases,
 * sync schedule and extra properties. It converts them to and from LDAP_SERVER XML elements with
 * dom4j. decodeFrom and decodeListFrom read attributes plus BASES and PROPERTIES children, and
 * encodeTo writes the same shape back. When a channel is supplied, the query methods send a
 * request of a SEC_LDAP_* type tagged with this server's name, then unpack the typed result from
 * the response. Setters and the base and property mutators change only local state; nothing here
 * sends them through the channel.
 */
package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMELdapServer implements IFMELdapServer 
{
    /**
     * Null when the server has no id; encodeTo then omits the id attribute, and decoding maps an
     * absent id back to null.
     */
    private final UUID id_;
    private final String name_;
    private String host_;
    private int port_;
    private Encryption encryption_;
    private Authentication authentication_;
    private String user_;
    private String password_;
    /**
     * Stored as given and changed in place by addSearchBase, removeSearchBase and
     * clearSearchBases, so it must be a modifiable list; getSearchBases exposes a read-only view
     * of it.
     */
    private List<String> bases_;
    private boolean syncEnabled_;
    private int syncSeconds_;
    private Date lastSynchronized_;
    /**
     * Stored as given and changed in place by addProperty and removeProperty, so it must be a
     * modifiable map; getProperties exposes a read-only view of it.
     */
    private Map<Property, String> properties_;
    private final FMELdapServerType type_;
    
    /**
     * Null for servers made by the public constructor; executeRequest dereferences it, so the
     * request methods need an instance that was given a channel.
     */
    private final IFMEServerChannel channel_;
    
    /**
     * Builds a server with no id, empty modifiable bases and properties, sync off at 0 seconds,
     * Basic authentication and Windows type. Encryption follows the port: 636 gives Ssl, while 389
     * or any other port gives None.
     */
    FMELdapServer(String name, String host, int port, String user, String password, IFMEServerChannel channel) 
    {
        this(null,
             name, 
             host, 
             port, 
             port == 636 ? Encryption.Ssl : Encryption.None, 
             Authentication.Basic, 
             user, 
             password,
             new ArrayList<>(), //bases
             false, //syncEnabled
             0, //syncSeconds
             null, //lastSynchronized
             new HashMap<>(),  
             FMELdapServerType.Windows,
             channel);
    }
   
    //this constructor creates a Server without a channel
    public FMELdapServer(UUID id,
                         String name, 
                         String host, 
                         int port, 
                         Encryption encryption,
                         Authentication authentication,
                         String user, 
                         String password, 
                         List<String> bases,
                         boolean syncEnabled,
                         int syncSeconds,
                         Date lastSynchronized,
                         Map<Property, String> properties,
                         FMELdapServerType type) 
    {
        // Passes a null channel, so the resulting server can be encoded and edited but not
        // queried.
        this(id,
             name, 
             host, 
             port, 
             encryption, 
             authentication,
             user, 
             password,
             bases, 
             syncEnabled,  
             syncSeconds,  
             lastSynchronized,  
             properties,  
             type,
             null);
    }
    
    //private form to allow setting of channel_
    private FMELdapServer(UUID id,
                          String name, 
                          String host, 
                          int port, 
                          Encryption encryption, 
                          Authentication authentication,
                          String user, 
                          String password, 
                          List<String> bases,
                          boolean syncEnabled,
                          int syncSeconds,
                          Date lastSynchronized,
                          Map<Property, String> properties,
                          FMELdapServerType type,
                          IFMEServerChannel channel) 
    {
        // Every argument is stored as is, with no copy or null check; the bases list and
        // properties map are kept by reference, so the caller's later changes to them show through
        // here.
        id_ = id;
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
        type_ = type;
         
        channel_ = channel; //optional
    }

    /**
     * Every attribute read here must be present and valid. A missing port or syncSeconds reads as
     * "", which makes parseInt throw. An unknown encryption or authentication name makes valueOf
     * throw. Only id and type may be absent: the id is then null and the type Windows.
     */
    private FMELdapServer(Node node, IFMEServerChannel channel) 
    {
        // An empty id attribute, as when it is absent, becomes null instead of reaching
        // UUID.fromString, which would throw on it.
        this(node.valueOf("@id").isEmpty() ? null : UUID.fromString(node.valueOf("@id")),
             node.valueOf("@name"),
             node.valueOf("@host"),
             Integer.parseInt(node.valueOf("@port")),
             Encryption.valueOf(node.valueOf("@encryption")), 
             Authentication.valueOf(node.valueOf("@authentication")),
             node.valueOf("@user"),
             node.valueOf("@password"),
             decodeSearchBasesFrom(node),
             Boolean.parseBoolean(node.valueOf("@syncEnabled")),
             Integer.parseInt(node.valueOf("@syncSeconds")),
             FMEServerUtils.parseDateValue(node.valueOf("@lastSync")),
             decodePropertiesFrom(node),
             node.valueOf("@type").isEmpty() ? FMELdapServerType.Windows : FMELdapServerType.valueOf(node.valueOf("@type")),
             channel);
    }
    
    /**
     * Reads the first LDAP_SERVER child of root; if there is none, node is null and construction
     * fails on it.
     */
    public static IFMELdapServer decodeFrom(Node root, IFMEServerChannel channel) 
    {
        Node node = root.selectSingleNode("./LDAP_SERVER");
        return new FMELdapServer(node, channel);
    }
    
    /**
     * Collects the text of each BASES/BASE child in document order; with no BASES element the
     * result is an empty, modifiable list.
     */
    private static List<String> decodeSearchBasesFrom(Node node) 
    {
        List<String> bases = new ArrayList<>();
        List<Node> elements = node.selectNodes("./BASES/BASE");
        for (Node element: elements) 
        {
            bases.add(element.getText());
        }
        return bases;
    }
    
    /**
     * Always writes a BASES element, empty when there are no bases, and decodeSearchBasesFrom
     * reads that back as an empty list.
     */
    private void encodeSearchBasesTo(Element node) 
    {
        Element bases = node.addElement("BASES");
        for (String base: bases_) 
        {
            Element baseElement = bases.addElement("BASE");
            baseElement.setText(base);
        }
    }

    /**
     * Maps each PROPERTIES/PROPERTY key attribute to its text. An unknown key makes
     * Property.valueOf throw, and a key that repeats keeps its last value.
     */
    private static Map<Property, String> decodePropertiesFrom(Node node) 
    {
        Map<Property, String> properties = new HashMap<>();
        List<Node> elements = node.selectNodes("./PROPERTIES/PROPERTY");
        for (Node element: elements) 
        {
            Property key = Property.valueOf(element.valueOf("@key"));
            String value = element.getText();
            properties.put(key, value);
        }
        return properties;
    }
    
    /**
     * Writes one PROPERTY per map entry in the map's iteration order, which for a HashMap is not
     * fixed.
     */
    private void encodePropertiesTo(Element node) 
    {
        Element properties = node.addElement("PROPERTIES");
        for (Map.Entry<Property, String> entry : properties_.entrySet()) 
        {
            Element property = properties.addElement("PROPERTY");
            property.addAttribute("key", entry.getKey().toString());
            property.setText(entry.getValue());           
        }
    }

    /**
     * Builds one server per LDAP_SERVER child, all sharing the same channel; the result is empty
     * when there are none.
     */
    public static List<IFMELdapServer> decodeListFrom(Node root, IFMEServerChannel channel) 
    {
        List<IFMELdapServer> servers = new ArrayList<>();
        List nodes = root.selectNodes("./LDAP_SERVER");
    
        for (Object o : nodes) 
        {
            Node node = (Node)o;
            servers.add(new FMELdapServer(node, channel));
        }
        return servers;
    }
    
    @Override
    public void encodeTo(Element root) 
    {
        // Uses the attribute names the Node constructor reads. The type is always written,
        // although decoding treats a missing type as Windows.
        Element node = root.addElement("LDAP_SERVER");
        if (id_ != null)
            node.addAttribute("id", id_.toString());
        node.addAttribute("name", name_);
        node.addAttribute("type", type_.toString());
        node.addAttribute("host", host_);
        node.addAttribute("port", String.valueOf(port_));
        node.addAttribute("encryption", encryption_.toString());
        node.addAttribute("authentication", authentication_.toString());
        node.addAttribute("user", user_);
        node.addAttribute("password", password_);
        node.addAttribute("syncEnabled", String.valueOf(syncEnabled_));
        node.addAttribute("syncSeconds", String.valueOf(syncSeconds_));
        node.addAttribute("lastSync", FMEServerUtils.formatDate(lastSynchronized_));
        encodeSearchBasesTo(node);
        encodePropertiesTo(node);
    }


    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public FMELdapServerType getType() {
        return type_;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getHost() {
        return host_;
    }

    @Override
    public void setHost(String host) {
        host_ = host;
    }

    @Override
    public int getPort() {
        return port_;
    }

    @Override
    public void setPort(int port) {
        port_ = port;
    }

    @Override
    public Encryption getEncryption() {
        return encryption_;
    }

    @Override
    public void setEncryption(Encryption encryption) {
        encryption_ = encryption;
    }

    @Override
    public Authentication getAuthentication() {
        return authentication_;
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        authentication_ = authentication;
    }

    @Override
    public String getSearchUser() {
        return user_;
    }

    @Override
    public void setSearchUser(String user) {
        user_ = user;
    }

    @Override
    public String getSearchPassword() {
        return password_;
    }

    @Override
    public void setSearchPassword(String password) {
        password_ = password;
    }

    @Override
    public List<String> getSearchBases() {
        // A read-only view, not a copy: later changes made through addSearchBase or the other
        // mutators show up in it.
        return Collections.unmodifiableList(bases_);
    }

    @Override
    public void addSearchBase(String base) {
        bases_.add(base);
    }

    @Override
    public void removeSearchBase(String base) {
        // Removes only the first equal entry, so other copies of a duplicate base added by
        // addSearchBase stay.
        bases_.remove(base);
    }

    @Override
    public void clearSearchBases() {
        bases_.clear();
    }

    @Override
    public boolean getIsScheduledSyncEnabled() {
        return syncEnabled_;
    }

    @Override
    public void setIsScheduledSyncEnabled(boolean enable) {
        syncEnabled_ = enable;
    }

    @Override
    public int getScheduledSyncIntervalInSeconds() {
        return syncSeconds_;
    }

    @Override
    public void setScheduledSyncIntervalInSeconds(int seconds) {
        syncSeconds_ = seconds;
    }

    @Override
    public Date getLastSynchronized() {
        return lastSynchronized_;
    }

    @Override
    public String getProperty(Property property) {
        return properties_.get(property);
    }

    @Override
    public void addProperty(Property property, String value) {
        // Replaces any existing value for the same property.
        properties_.put(property, value);
    }

    @Override
    public void removeProperty(Property property) {
        properties_.remove(property);
    }

    @Override
    public Map<Property, String> getProperties() {
        // A read-only view of the live map, so later addProperty or removeProperty calls show up
        // in it.
        return Collections.unmodifiableMap(properties_);
    }

    
    /**
     * Builds a request of the given type that always carries ldapServerName, then appends the
     * varargs as name/value pairs: strings[0] with strings[1], strings[2] with strings[3], and so
     * on. An odd trailing name has no value, and the i + 1 bound skips it.
     */
    private IFMEServerResponseMessage executeRequest(String requestType, String... strings) throws FMEServerException
    {
        IFMEServerRequestMessage request = channel_.createRequestMessage(requestType);
        request.appendString("ldapServerName", name_);
        for(int i = 0; (i + 1) < strings.length; i+=2)
        {
            request.appendString(strings[i], strings[i + 1]);
        }
        return channel_.genericRequest(request);
    }
    
    
    @Override
    public void synchronize() throws FMEServerException
    {
        // The response is not inspected; only an FMEServerException from the request reaches the
        // caller.
        executeRequest("SEC_LDAP_SYNCHRONIZE");
    }

    @Override
    public IFMELdapServerStatus getStatus() throws FMEServerException
    {
        return executeRequest("SEC_LDAP_GET_SERVER_STATUS").getLdapServerStatus();
    }
    
    @Override
    public List<IFMELdapUserAccount> getUserAccounts(String filter) throws FMEServerException
    {
        // Sends only the filter; this form leaves ldapLimit out of the request entirely.
        return executeRequest("SEC_LDAP_GET_USERS", "ldapFilter", filter).getLdapUsers();
    }

    @Override
    public List<IFMELdapUserAccount> getUserAccounts(String filter, int limit) throws FMEServerException
    {
        // The limit travels as decimal text, e.g. 50 is sent as ldapLimit "50".
        return executeRequest("SEC_LDAP_GET_USERS", "ldapFilter", filter, "ldapLimit", Integer.toString(limit)).getLdapUsers();
    }

    @Override
    public IFMELdapUserAccount getUserAccount(String distinguishedName) throws FMEServerException
    {
        // Looks up one user by distinguished name, sent as ldapDn.
        return executeRequest("SEC_LDAP_GET_USER", "ldapDn", distinguishedName).getLdapUser();
    }
    
    
    @Override
    public List<IFMELdapUserRole> getUserRoles(String filter) throws FMEServerException
    {
        return executeRequest("SEC_LDAP_GET_ROLES", "ldapFilter", filter).getLdapRoles();
    }

    @Override
    public List<IFMELdapUserRole> getUserRoles(String filter, int limit) throws FMEServerException
    {
        return executeRequest("SEC_LDAP_GET_ROLES", "ldapFilter", filter, "ldapLimit", Integer.toString(limit)).getLdapRoles();
    }

    @Override
    public IFMELdapUserRole getUserRole(String distinguishedName) throws FMEServerException
    {
        // Looks up one role by distinguished name, sent as ldapDn, the same parameter
        // getUserAccount uses.
        return executeRequest("SEC_LDAP_GET_ROLE", "ldapDn", distinguishedName).getLdapRole();
    }
}
