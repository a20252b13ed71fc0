/*
 * Gives every LDAP server in the security category a type attribute of Generic or Windows. upgrade
 * selects the servers and passes each to setLdapServerType, which asks
 * srcLdapServerHasGenericProperties whether any of three class or attribute properties carries a
 * value.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger,
			MigrationRequestResource resources) throws FMEServerException {
		// Set the type of each LDAP server
		pkg.selectItems("/categories/security/ldap_servers/*").forEach(this::setLdapServerType);
	}

	private void setLdapServerType(IFMEConfigurationItem ldapServerItem) {
		if (srcLdapServerHasGenericProperties(ldapServerItem)) {
			ldapServerItem.setStringAttribute("type", "Generic");
		} else {
			ldapServerItem.setStringAttribute("type", "Windows");
		}
	}

	private boolean srcLdapServerHasGenericProperties(IFMEConfigurationItem ldapServerItem) {
		// Property items are flattened into name-to-value pairs; if a property name repeats, the
		// later item's value replaces the earlier one.
		Map<String, String> propertyNamesAndValues = new HashMap<>();
		ldapServerItem.getItems("ldap_server_properties")
				.forEach(propertyItem -> propertyNamesAndValues.put(
						propertyItem.getStringAttribute("propertyName"),
						propertyItem.getStringAttribute("propertyValue")));

		// Any of these properties being set marks a generic LDAP server
		boolean hasUserClassProperty = !StringUtils.isEmpty(propertyNamesAndValues.get("UserClass"));
		boolean hasGroupClassProperty = !StringUtils.isEmpty(propertyNamesAndValues.get("GroupClass"));
		boolean hasMemberOfAttributeProperty = !StringUtils.isEmpty(propertyNamesAndValues.get("MemberOfAttribute"));
		// StringUtils.isEmpty treats both a missing property and an empty string as unset. For
		// example, an empty UserClass with GroupClass set to group gives true, so the server
		// becomes Generic; with none of the three set it becomes Windows.
		return hasUserClassProperty || hasGroupClassProperty || hasMemberOfAttributeProperty;
	}
}
