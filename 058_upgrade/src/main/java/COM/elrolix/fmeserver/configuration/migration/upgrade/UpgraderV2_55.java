/*
 * Sets a "type" attribute on every LDAP server entry in the package when moving from schema 2.54
 * to 2.55. A server whose properties give a non-empty UserClass, GroupClass or MemberOfAttribute
 * value is typed "Generic". Every other server is typed "Windows".
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UpgraderV2_55 extends BaseUpgrader {

  @Override
  public String getBaseVersion() {
    return "2.54";
  }

  @Override
  public String getUpgradedVersion() {
    return "2.55";
  }

  @Override
  public void upgrade(IFMEConfigurationPackage pkg,
                      String extractPath,
                      MessageLogger logger,
                      MigrationRequestResource resources) throws FMEServerException {

    // The wildcard selects each item directly under ldap_servers. A package with no LDAP servers
    // is left unchanged.
    pkg.selectItems("/categories/security/ldap_servers/*").forEach(this::setLdapServerType);
  }

  private void setLdapServerType(final IFMEConfigurationItem ldapServerItem) {
    if (srcLdapServerHasGenericProperties(ldapServerItem)) {
      ldapServerItem.setStringAttribute("type", "Generic");
    } else {
      ldapServerItem.setStringAttribute("type", "Windows");
    }
  }

  /**
   * Collects the server's properties into a name-to-value map. When a property name appears twice,
   * the later value is kept.
   */
  private boolean srcLdapServerHasGenericProperties(final IFMEConfigurationItem ldapServerItem) {
    final Map<String, String> propertyNamesAndValues = new HashMap<>();
    ldapServerItem.getItems("ldap_server_properties").forEach(propertyItem -> {
      final String previousValue = propertyNamesAndValues.put(propertyItem.getStringAttribute("propertyName"),
                                              propertyItem.getStringAttribute("propertyValue"));
    });

    // StringUtils.isEmpty counts both a missing property (null) and an empty value as absent. So a
    // server with only UserClass="person" is typed Generic, while one with all three missing or
    // empty is typed Windows.
    final boolean hasUserClassProperty = !StringUtils.isEmpty(propertyNamesAndValues.get("UserClass"));
    final boolean hasGroupClassProperty = !StringUtils.isEmpty(propertyNamesAndValues.get("GroupClass"));
    final boolean hasMemberOfAttributeProperty = !StringUtils.isEmpty(propertyNamesAndValues.get("MemberOfAttribute"));
    return hasUserClassProperty ||
           hasGroupClassProperty ||
           hasMemberOfAttributeProperty;
  }
}
