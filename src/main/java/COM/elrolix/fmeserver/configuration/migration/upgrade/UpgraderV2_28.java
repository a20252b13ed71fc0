/*
 * Upgrades schema 2.27 to 2.28 by separating password-reset email from system email settings. If
 * the password-reset item defines SMTP settings and the system email item does not, its SMTP
 * connection properties are copied into the system email item, creating that item if needed. The
 * email subject is kept as a plain emailsubject attribute on the password-reset item. The
 * password-reset PROPERTY_ACCESSOR is then removed in every case, so any settings that were not
 * copied are dropped, though they are logged when both items define SMTP settings.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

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

    public UpgraderV2_28() {
    }

    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        IFMEConfigurationItem passwordResetItem = pkg.getItemFromURI("/categories/password_reset/password_reset_item/passwordReset");
        IFMEConfigurationItem systemEmailItem = pkg.getItemFromURI("/categories/configuration_properties/system_email_item/systemEmail");
        // A package without a password-reset item is left unchanged, even if it has system email
        // settings.
        if (passwordResetItem != null) {
            // Both checks run before any change, so they reflect the package as it was loaded.
            boolean isSysEmailDefined = this.isEmailSettingsDefined(systemEmailItem);
            boolean isPasswordResetDefined = this.isEmailSettingsDefined(passwordResetItem);
            passwordResetItem.removeAttribute("usesystememail");
            // Read before the accessor is removed at the end; when no EMAIL_SUBJECT property
            // exists, the attribute is set to an empty string.
            String emailSubject = this.getDecodedPropertyValue(passwordResetItem, "EMAIL_SUBJECT");
            passwordResetItem.setStringAttribute("emailsubject", emailSubject);
            String propertyName;
            String propertyValue;
            Iterator propertyIterator;
            IFMEConfigurationItem property;
            // Settings are copied only when the password-reset item alone has SMTP settings. If
            // both have them, they are only logged; if neither has them, or only the system email
            // does, nothing is moved.
            if (!isSysEmailDefined && isPasswordResetDefined) {
                if (systemEmailItem == null) {
                    systemEmailItem = this.ensureSystemEmailItemCreated(pkg);
                }

                // An existing system email item may lack an accessor, so one is added here;
                // ensureSystemEmailItemCreated supplies one only for an item it creates itself.
                IFMEConfigurationItem sysEmailPropAccessor = systemEmailItem.selectFirstItem("PROPERTY_ACCESSOR");
                if (sysEmailPropAccessor == null) {
                    sysEmailPropAccessor = new FMEConfigurationItem("PROPERTY_ACCESSOR");
                    systemEmailItem.addItem(sysEmailPropAccessor);
                }
                IFMEConfigurationItem pwResetPropAccessor = passwordResetItem.selectFirstItem("PROPERTY_ACCESSOR");
                if (pwResetPropAccessor != null) {
                    boolean settingsMigrated = false;
                    propertyIterator = pwResetPropAccessor.selectItems("PROPERTY").iterator();

                    while(propertyIterator.hasNext()) {
                        property = (IFMEConfigurationItem)propertyIterator.next();
                        propertyName = property.getStringAttribute("name");

                        // Only the SMTP connection settings move to the system email; the subject stays.
                        switch(propertyName) {
                        case "SMTP_SERVER":
                        case "SMTP_SERVER_ACCOUNT":
                        case "SMTP_SERVER_PASSWORD":
                        case "SMTP_SERVER_SECURITY":
                        case "SMTP_SERVER_PORT":
                        case "EMAIL_FROM":
                            // The stored value is copied as is, without decoding, so it keeps the
                            // same encoded form in the system email item.
                            propertyValue = property.getStringAttribute("value");
                            this.setProperty(sysEmailPropAccessor, propertyName, propertyValue);
                            settingsMigrated = true;
                        }
                    }

                    if (settingsMigrated) {
                        logger.inform(IFMEServerInternalConstants.kResMigLogPwResetEmailSettingsMigratedToSysEmail, new Object[0]);
                    }
                }
            } else if (isSysEmailDefined && isPasswordResetDefined) {
                logger.warn(IFMEServerInternalConstants.kResMigLogPwResetEmailSettingsNotMigrated, new Object[0]);
                // The logged string leaves out the password; the other settings are lost when the
                // accessor is removed below.
                logger.warn(IFMEServerInternalConstants.kResMigLogPwResetEmailSettings, new Object[]{this.createEmailPropsLoggingString(passwordResetItem)});
            }

            this.removePropertyAccessor(passwordResetItem);
        }
    }

    public String getBaseVersion() {
        return "2.27";
    }

    public String getUpgradedVersion() {
        return "2.28";
    }

    /**
     * Settings count as defined only when both the server and the port decode to non-empty values;
     * for example, a server with an empty port yields false.
     */
    private boolean isEmailSettingsDefined(IFMEConfigurationItem item) {
        if (item == null) {
            return false;
        } else {
            String smtpServer = this.getDecodedPropertyValue(item, "SMTP_SERVER");
            if (StringUtils.isEmpty(smtpServer)) {
                return false;
            } else {
                String smtpPort = this.getDecodedPropertyValue(item, "SMTP_SERVER_PORT");
                return !StringUtils.isEmpty(smtpPort);
            }
        }
    }

    /**
     * Returns the decoded value of the first PROPERTY with a matching name, or an empty string
     * when the item has no accessor or no such property.
     */
    private String getDecodedPropertyValue(IFMEConfigurationItem item, String propertyName) {
        IFMEConfigurationItem propAccessor = item.selectFirstItem("PROPERTY_ACCESSOR");
        if (propAccessor != null) {
            Iterator propertyIterator = propAccessor.selectItems("PROPERTY").iterator();

            while(propertyIterator.hasNext()) {
                IFMEConfigurationItem property = (IFMEConfigurationItem)propertyIterator.next();
                if (property.getStringAttribute("name").equals(propertyName)) {
                    return FMEParsableTextUtil.FMEParsableTextDecode(property.getStringAttribute("value"));
                }
            }
        }

        return "";
    }

    private void removePropertyAccessor(IFMEConfigurationItem item) {
        IFMEConfigurationItem propAccessor = item.selectFirstItem("PROPERTY_ACCESSOR");
        if (propAccessor != null) {
            item.removeItem(propAccessor);
        }

    }

    /**
     * Looks for a matching PROPERTY directly under the given PROPERTY_ACCESSOR and replaces its
     * value. If none matches, a new FMESUBSCRIBERDATA property is appended to the given
     * accessor.
     */
    private void setProperty(IFMEConfigurationItem targetPropAccessor, String propertyName, String propertyValue) {
        IFMEConfigurationItem propAccessor = targetPropAccessor;
        if (propAccessor != null) {
            Iterator propertyIterator = propAccessor.selectItems("PROPERTY").iterator();

            while(propertyIterator.hasNext()) {
                IFMEConfigurationItem property = (IFMEConfigurationItem)propertyIterator.next();
                if (property.getStringAttribute("name").equals(propertyName)) {
                    // Only the value changes, so an existing property keeps its category and any
                    // other attributes.
                    property.setStringAttribute("value", propertyValue);
                    return;
                }
            }
        }

        IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
        propItem.setStringAttribute("name", propertyName);
        propItem.setStringAttribute("category", "FMESUBSCRIBERDATA");
        propItem.setStringAttribute("value", propertyValue);
        targetPropAccessor.addItem(propItem);
    }

    /**
     * Reuses the configuration_properties category and the systemEmail item when they exist, and
     * creates only the parts that are absent.
     */
    private IFMEConfigurationItem ensureSystemEmailItemCreated(IFMEConfigurationPackage pkg) {
        IFMEConfigurationItem configPropsCategory = pkg.getItem("categories", "configuration_properties");
        IFMEConfigurationItem sysEmailItem;
        if (configPropsCategory == null) {
            configPropsCategory = new FMEConfigurationItem("categories", "configuration_properties");
            pkg.addItem(configPropsCategory);
        }

        sysEmailItem = configPropsCategory.getItem("system_email_item", "systemEmail");
        if (sysEmailItem == null) {
            sysEmailItem = new FMEConfigurationItem("system_email_item", "systemEmail");
            configPropsCategory.addItem(sysEmailItem);
            IFMEConfigurationItem propAccessor = new FMEConfigurationItem("PROPERTY_ACCESSOR");
            sysEmailItem.addItem(propAccessor);
        }

        return sysEmailItem;
    }

    /**
     * Builds a "NAME=value; ..." line from the decoded server, port, account, security and sender
     * values; the password is left out.
     */
    private String createEmailPropsLoggingString(IFMEConfigurationItem item) {
        String smtpServer = this.getDecodedPropertyValue(item, "SMTP_SERVER");
        String smtpPort = this.getDecodedPropertyValue(item, "SMTP_SERVER_PORT");
        String smtpAccount = this.getDecodedPropertyValue(item, "SMTP_SERVER_ACCOUNT");
        String smtpSecurity = this.getDecodedPropertyValue(item, "SMTP_SERVER_SECURITY");
        String emailFrom = this.getDecodedPropertyValue(item, "EMAIL_FROM");
        return "SMTP_SERVER=" + smtpServer + "; " + "SMTP_SERVER_PORT" + "=" + smtpPort + "; " + "SMTP_SERVER_ACCOUNT" + "=" + smtpAccount + "; " + "SMTP_SERVER_SECURITY" + "=" + smtpSecurity + "; " + "EMAIL_FROM" + "=" + emailFrom;
    }
}
