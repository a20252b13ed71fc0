package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.WWJDParser;

import org.apache.commons.lang.StringUtils;

/**
 * Upgrades 2.27 to 2.28. Password reset stops holding its own SMTP properties. They move to system
 * email when only password reset defines them, and are dropped otherwise. The subject becomes an
 * attribute.
 */
public class UpgraderV2_28 extends BaseUpgrader {
	
	private static final String propAccessorItemType = "PROPERTY_ACCESSOR";
	private static final String propItemType = "PROPERTY";
	
	private static final String smtpServerPropName = "SMTP_SERVER";
	private static final String smtpAccountPropName = "SMTP_SERVER_ACCOUNT";
	private static final String smtpPasswordPropName = "SMTP_SERVER_PASSWORD";
	private static final String smtpSecurityPropName = "SMTP_SERVER_SECURITY";
	private static final String smtpPortPropName = "SMTP_SERVER_PORT";
	private static final String smtpEmailFromPropName = "EMAIL_FROM";
	private static final String smtpEmailSubjectPropName = "EMAIL_SUBJECT";
	
	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		IFMEConfigurationItem passwordResetItem = pkg.getItemFromURI("/categories/password_reset/password_reset_item/passwordReset");
		IFMEConfigurationItem systemEmailItem = pkg.getItemFromURI("/categories/configuration_properties/system_email_item/systemEmail");
		
		// Without a password reset item nothing changes, not even the system email item.
		if (passwordResetItem == null)
			// No password reset present, so nothing to do
			return;
		
		boolean isSysEmailDefined = isEmailSettingsDefined(systemEmailItem);
		boolean isPasswordResetDefined = isEmailSettingsDefined(passwordResetItem);
		
		// Migrate email subject - we always migrate this, even if system email settings are already defined.
		passwordResetItem.removeAttribute("usesystememail");
		// This must be read before removePropertyAccessor below discards the properties, or it
		// would always yield "". A missing subject is stored as "".
		String emailSubject = getDecodedPropertyValue(passwordResetItem, smtpEmailSubjectPropName);
		passwordResetItem.setStringAttribute("emailsubject", emailSubject);
		
		// "Defined" means a non-empty decoded server and port. If password reset is not defined,
		// its properties are dropped with no message.
		if (!isSysEmailDefined && isPasswordResetDefined) {
			
			// System email is created only when there are settings to move into it.
			if (systemEmailItem == null)
				systemEmailItem = ensureSystemEmailItemCreated(pkg);
			
			IFMEConfigurationItem sysEmailPropAccessor = systemEmailItem.selectFirstItem(propAccessorItemType);
			if (sysEmailPropAccessor == null) {
				sysEmailPropAccessor = new FMEConfigurationItem(propAccessorItemType);
				systemEmailItem.addItem(sysEmailPropAccessor);
			}

			// Migrate the properties
			IFMEConfigurationItem pwResetPropAccessor = passwordResetItem.selectFirstItem(propAccessorItemType);
			if (pwResetPropAccessor != null) {
				boolean settingsMigrated = false;
				for(IFMEConfigurationItem property : pwResetPropAccessor.selectItems(propItemType)) {
					String propertyName = property.getStringAttribute("name");
					switch(propertyName) {
						case smtpServerPropName:
						case smtpAccountPropName:
						case smtpPasswordPropName:
						case smtpSecurityPropName:
						case smtpPortPropName:
						case smtpEmailFromPropName:
							// The raw stored value is copied, not the decoded one. EMAIL_SUBJECT
							// is not listed because it became the emailsubject attribute above.
							String propertyValue = property.getStringAttribute("value");
							setProperty(sysEmailPropAccessor, propertyName, propertyValue);
							settingsMigrated = true;
							break;
					}
				}
				if (settingsMigrated) {
					logger.inform(409756);
				}
			}
		} else if (isSysEmailDefined && isPasswordResetDefined) {
			// Both system email settings and password reset settings are defined.
			// The password reset settings are dropped; log a message and the dropped settings
			logger.warn(409757);
			// The values are logged decoded, and SMTP_SERVER_PASSWORD is never included.
			logger.warn(409758, createEmailPropsLoggingString(passwordResetItem));
		}
		
		// This runs in every branch, so after the upgrade the password reset item never keeps a
		// property accessor.
		removePropertyAccessor(passwordResetItem);
	}

	@Override
	public String getBaseVersion() {
		return "2.27";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.28";
	}
	
	// Return false if email settings are null or empty. Otherwise return true
	private boolean isEmailSettingsDefined(IFMEConfigurationItem item) {
		
		if (item == null)
			return false;
		
		// A missing item, accessor or property all read as "", so each counts as not defined.
		String smtpServer = getDecodedPropertyValue(item, smtpServerPropName);
		if (StringUtils.isEmpty(smtpServer))
			return false;
		
		String smtpPort = getDecodedPropertyValue(item, smtpPortPropName);
		if (StringUtils.isEmpty(smtpPort))
			return false;
		
		// Other properties might be blank, but smtp server and port must be present
		return true;
	}
	
	// Property values are decoded with WWJDParser
	private String getDecodedPropertyValue(IFMEConfigurationItem item, String propertyName) {

		// The first property with a matching name wins. Callers cannot tell a missing property
		// from an empty one.
		IFMEConfigurationItem propAccessor = item.selectFirstItem(propAccessorItemType);
		if (propAccessor != null) {
			for (IFMEConfigurationItem property : propAccessor.selectItems(propItemType)) {
				if (property.getStringAttribute("name").equals(propertyName)) {
					return WWJDParser.wwjdDecode(property.getStringAttribute("value"));
				}
			}
		}
		
		// No property found, or no property accessor found. Return the empty string
		return "";
	}
	
	private void removePropertyAccessor(IFMEConfigurationItem item) {
		
		IFMEConfigurationItem propAccessor = item.selectFirstItem(propAccessorItemType);
		if (propAccessor != null) {
			item.removeItem(propAccessor);
		}
		
		// If the property accessor does not exist we have no work to do.
	}
	
	private void setProperty(IFMEConfigurationItem targetPropAccessor, String propertyName, String propertyValue)
	{
		IFMEConfigurationItem propAccessor = targetPropAccessor;
		
		if (propAccessor != null)  {
			for(IFMEConfigurationItem property : propAccessor.selectItems(propItemType)) {
				// If a property already exists just change its value.
				if (property.getStringAttribute("name").equals(propertyName)) {
					property.setStringAttribute("value", propertyValue);
					return;
				}
			}
		}
		
		// No existing property found, so create a new one
		IFMEConfigurationItem propItem = new FMEConfigurationItem(propItemType);
		propItem.setStringAttribute("name", propertyName);
		propItem.setStringAttribute("category", "FMESUBSCRIBERDATA");
		propItem.setStringAttribute("value", propertyValue);
		targetPropAccessor.addItem(propItem);
	}
	
	// Will ensure that the configuration_properties category, its system_email_item and the
	// attached property accessor are created, and return the system_email_item
	private IFMEConfigurationItem ensureSystemEmailItemCreated(IFMEConfigurationPackage pkg) {
				
		IFMEConfigurationItem configPropsCategory = pkg.getItem("categories", "configuration_properties");
		
		if (configPropsCategory == null) {
			configPropsCategory = new FMEConfigurationItem("categories", "configuration_properties");
			pkg.addItem(configPropsCategory);
		}
		
		IFMEConfigurationItem sysEmailItem = configPropsCategory.getItem("system_email_item", "systemEmail");
		// The property accessor is added only to a newly created item. An existing item is
		// returned as it is.
		if (sysEmailItem == null) {
			sysEmailItem = new FMEConfigurationItem("system_email_item", "systemEmail");
			configPropsCategory.addItem(sysEmailItem);
			
			IFMEConfigurationItem propAccessor = new FMEConfigurationItem(propAccessorItemType);
			sysEmailItem.addItem(propAccessor);
		}
		
		return sysEmailItem;
	}
	
	private String createEmailPropsLoggingString(IFMEConfigurationItem item) {
		
		String smtpServer = getDecodedPropertyValue(item, smtpServerPropName);
		String smtpPort = getDecodedPropertyValue(item, smtpPortPropName);
		String smtpAccount = getDecodedPropertyValue(item, smtpAccountPropName);
		String smtpSecurity = getDecodedPropertyValue(item, smtpSecurityPropName);
		String emailFrom = getDecodedPropertyValue(item, smtpEmailFromPropName);

		// Gives "SMTP_SERVER=<server>; SMTP_SERVER_PORT=<port>; SMTP_SERVER_ACCOUNT=<account>;
		// SMTP_SERVER_SECURITY=<security>; EMAIL_FROM=<from>", with "" for any missing value.
		return smtpServerPropName + "=" + smtpServer + "; " + 
				smtpPortPropName + "=" + smtpPort + "; " +
				smtpAccountPropName + "=" + smtpAccount + "; " +
				smtpSecurityPropName + "=" + smtpSecurity + "; " +
				smtpEmailFromPropName + "=" + emailFrom;
	}
}
