package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.LdapSecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Upgrades LDAP servers, roles and users from 2.63 to 2.64. Servers get UUID names, and roles and
 * users that reference a server by name also get its UUID.
 */
public class UpgraderV2_64 extends BaseUpgrader {

    /**
     * Server name to UUID. This is filled from the package's servers first, then from system
     * lookups, and it is kept for the life of this instance.
     */
    private final Map<String, UUID> ldapServerIDMap = new HashMap<>();
    private LdapSecurityManager securityManager;

    @Override
    public String getBaseVersion() {
        return "2.63";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.64";
    }

    /*
    This function will upgrade any fmwpkg (In it's expanded form.)
    Upgrade ldap servers.
        Generated Random UUIDs for any servers that are added to the fmwpkg where servers with matching names do not already exist.
        UUIDs for servers that already exist on the system they are being imported to are used.
        Update ldap roles to include their ldap server's GUID and not just the name.
        Update ldap users to include their ldap server's GUID and not just the name.

    */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {

        //Will Upgrade LDAP Servers to include UUID
        securityManager = resources.getLdapSecurityManager();
        // Servers must be processed before roles and users, so that those can reuse the IDs
        // assigned here rather than querying again.
        for (IFMEConfigurationItem server : pkg.selectItems("/categories/security/ldap_servers/*")) {

            // get the original name for later use
            String serverName = server.getName();

            // get the server's ID if it exists on the existing server, if not, generate a new one
            UUID serverId = securityManager.getLdapServerID(serverName).orElseGet(UUID::randomUUID);

            // rename the server with the GUID of the server
            server.setName(serverId);

            // add a 'name' attribute with the original server name so people know what the server is called.
            server.setStringAttribute("name", serverName);

            // Remember the assignment so that roles and users naming this server get the same
            // UUID, including a freshly generated one.
            ldapServerIDMap.put(serverName, serverId);
        }

        // add 'ldapServerId' attribute to every ldap role
        List<IFMEConfigurationItem> ldapRoles = pkg.selectItems("/categories/security/roles/*")
                .stream()
                .filter(i -> i.getStringAttribute("ldapServer") != null && i.getUuidAttribute("ldapServerId") == null)
                .toList();
        // The filter skips items that already carry an ldapServerId, so existing IDs are never
        // overwritten.
        for (IFMEConfigurationItem ldapRole : ldapRoles) {
            addLdapServerIdAttribute(ldapRole);
        }

        // add 'ldapServerId' attribute to every ldap user
        List<IFMEConfigurationItem> ldapUsers = pkg.selectItems("/categories/security/users/*")
                .stream()
                .filter(i -> i.getStringAttribute("ldapServer") != null && i.getUuidAttribute("ldapServerId") == null)
                .toList();
        for (IFMEConfigurationItem ldapUser : ldapUsers) {
            addLdapServerIdAttribute(ldapUser);
        }
    }

    /**
     * Prefers the ID chosen for a server in this package. Otherwise it looks the name up on the
     * system. If neither knows the server, the item is left without an ldapServerId.
     */
    private void addLdapServerIdAttribute(IFMEConfigurationItem item) throws FMEServerException {
        String serverName = item.getStringAttribute("ldapServer");
        if (ldapServerIDMap.containsKey(serverName)) {
            UUID serverId = ldapServerIDMap.get(serverName);
            item.setUuidAttribute("ldapServerId", serverId);
        } else {
            Optional<UUID> serverId = securityManager.getLdapServerID(serverName);
            serverId.ifPresent(uuid -> {
                item.setUuidAttribute("ldapServerId", uuid);
                ldapServerIDMap.put(serverName, uuid);
            });
        }
    }
}
