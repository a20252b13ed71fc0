/*
 * Gives every user and role in the package a "type" attribute when moving from schema 2.53 to
 * 2.54. An item counts as LDAP-linked, and is typed "Ldap", only when all of its LDAP link
 * attributes are non-empty. Any other item is typed "System". Users need the server, user and auth
 * ID attributes, while roles need only the server and role attributes.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_54 extends BaseUpgrader {

  @Override
  public String getBaseVersion() {
    return "2.53";
  }

  @Override
  public String getUpgradedVersion() {
    return "2.54";
  }

  @Override
  public void upgrade(IFMEConfigurationPackage pkg,
                      String extractPath,
                      MessageLogger logger,
                      MigrationRequestResource resources) throws FMEServerException {

    // Users are processed before roles, but each item is judged only by its own attributes, so the
    // order does not change the result.
    pkg.selectItems("/categories/security/users/*").forEach(this::setUserAccountType);

    pkg.selectItems("/categories/security/roles/*").forEach(this::setUserRoleType);
  }

  private void setUserAccountType(final IFMEConfigurationItem userItem) {
    if (srcUserHasLdapLink(userItem)) {
      userItem.setStringAttribute("type", "Ldap");
    } else {
      userItem.setStringAttribute("type", "System");
    }
  }

  private void setUserRoleType(final IFMEConfigurationItem roleItem) {
    if (srcRoleHasLdapLink(roleItem)) {
      roleItem.setStringAttribute("type", "Ldap");
    } else {
      roleItem.setStringAttribute("type", "System");
    }
  }

  /**
   * All three attributes must be non-empty. A user with a server and a user but an empty auth ID
   * is typed System.
   */
  private boolean srcUserHasLdapLink(final IFMEConfigurationItem userItem) {
    final String ldapServer = userItem.getStringAttribute("ldapServer");
    final String ldapUser = userItem.getStringAttribute("ldapUser");
    final String ldapUserAuthId = userItem.getStringAttribute("ldapUserAuthID");
    return !ldapServer.isEmpty() && !ldapUser.isEmpty() && !ldapUserAuthId.isEmpty();
  }

  /**
   * Roles have no auth ID, so only the server and role name are required to be non-empty.
   */
  private boolean srcRoleHasLdapLink(final IFMEConfigurationItem roleItem) {
    final String ldapServer = roleItem.getStringAttribute("ldapServer");
    final String ldapRole = roleItem.getStringAttribute("ldapRole");
    return !ldapServer.isEmpty() && !ldapRole.isEmpty();
  }
}
