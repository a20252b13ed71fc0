package COM.elrolix.fmeserver.configuration.migration.request;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

/**
 * Imports configuration items into the server. In update mode existing settings and items are
 * overwritten. Otherwise a system setting is written only where the target has it disabled or
 * undefined, and an existing automation, app or suite is recorded as SKIPPED.
 */
public class MigrationImportRequest extends MigrationRequest {

    /**
     * True makes every import overwrite. False keeps whatever the target already has enabled,
     * defined or existing.
     */
    private final boolean updateMode_;
    /**
     * When true, no imported automation is ever added to the set of automations to enable,
     * whatever its "isenabled" attribute says.
     */
    private final boolean disableProjectItems_;

    private void importPasswordReset(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(409722);
            overwritePasswordReset(item);
        } else {
            if (!passwordResetManager_.isPasswordResetEnabled()) {
                logger_.inform(409720);
                overwritePasswordReset(item);
            } else {
                logger_.inform(409716);
            }
        }
    }

    private void importVersionControl(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(409723);
            overwriteVersionControl(item);
        } else {
            if (!versionControlManager_.getVersionControl().isEnabled()) {
                logger_.inform(409721);
                overwriteVersionControl(item);
            } else {
                logger_.inform(409717);
            }
        }
    }

    private void overwritePasswordReset(IFMEConfigurationItem item) throws FMEServerException {
        // Build password reset object from the item.
        IFMEPasswordReset passwordReset = migBuilder_.buildPasswordReset(item);
        // Enables/disables password reset, and updates password reset config.
        passwordResetManager_.enablePasswordReset(passwordReset.isEnabled());
        passwordResetManager_.updatePasswordReset(passwordReset);
    }

    private void overwriteVersionControl(IFMEConfigurationItem item) throws FMEServerException {
        versionControlManager_.updateVersionControl(migBuilder_.buildVersionControl(item));
    }

    /**
     * The automation id comes from the item name, not from its "name" attribute. The attribute is
     * used only for log messages and the initial display name. The owner is looked up before the
     * existence check, so even a SKIPPED record carries the owner lookup result.
     */
    private void importAutomation(IFMEConfigurationItem automationItem,
                                  Set<UUID> importedAutomationsToEnable) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID id = Utils.toAutomationUuid(automationItem.getName(), resBundle_);
        String name = automationItem.getStringAttribute("name");
        logger_.inform(409730, name);
        // Build basic automation object.
        IFMEAutomation automation = migBuilder_.buildAutomation(automationItem);
        UserLookupResult userResult = lookUpImportUserWithStatus(automationItem.getUuidAttribute("ownerid"),
            409733, 409907, name);
        // Check existence and modes.
        boolean exists = automationManager_.automationExists(id);
        // An existing automation is left untouched unless in update mode. The SKIPPED record is
        // still passed to alter so it appears in the import results.
        if (exists && !updateMode_) {
            logger_.inform(409729, name);
            alter(ImportItem.build(automation, userResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastCreated = getDate(automationItem.getStringAttribute("datecreated"));
            Date lastSaved = getDate(automationItem.getStringAttribute("dateupdated"));

            // Overwrite passes only the last-saved date and keeps the current owner. Create also
            // passes the owner and the creation date.
            if (exists) { // Overwrite case.
                String[] finalName = new String[]{name};

                // The whole overwrite is passed to alter together with the OVERWRITTEN record. The
                // enabled check reads the target's current state, not the imported "isenabled"
                // value.
                alter(() -> {
                    // First make sure that the automation is disabled so it can be overwritten
                    if (automationManager_.getAutomation(id).getIsEnabled()) {
                        disableAutomation(id);
                    }
                    logger_.inform(409732, finalName[0]);
                    // The returned name may differ from the original one.
                    String newName = automationManager_.importUpdateAutomation(
                        automation.getId(),
                        automation.getName(),
                        automation.getTags(),
                        lastSaved,
                        automation.getLoggingMode()
                    );

                    // Helper which continues building the rest of the automation.
                    importAutomationHelper(automation, automationItem, finalName[0], newName, importedAutomationsToEnable);
                }, ImportItem.build(automation, userResult, ImportAction.OVERWRITTEN));
            } else { // Create case.
                String[] finalName = new String[]{name};

                alter(() -> {
                    // The entry's key is the owner's UUID and its value is the owner's user name.
                    // Both are passed to the create call below.
                    Map.Entry<UUID, String> owner = userResult.user();

                    logger_.inform(409731, finalName[0]);
                    // The returned name may differ from the original one.
                    String newName = automationManager_.importCreateAutomation(
                        automation.getId(),
                        automation.getName(),
                        automation.getTags(),
                        owner.getKey(),
                        owner.getValue(),
                        lastCreated,
                        lastSaved,
                        automation.getLoggingMode()
                    );

                    importAutomationHelper(automation, automationItem, finalName[0], newName, importedAutomationsToEnable);
                }, ImportItem.build(automation, userResult, ImportAction.CREATED));
            }
        }
    }

    /**
     * Assembles and commits the nodes, links and parameters of an automation already created or
     * updated by name. It then collects its id for enabling. The "name" argument is the imported
     * name and "newName" the one the manager returned. A null newName keeps the imported name.
     */
    private void importAutomationHelper(IFMEAutomation automation, IFMEConfigurationItem automationItem,
                                        String name, String newName, Set<UUID> importedAutomationsToEnable)
        throws FMEServerException {
        // Build the parts of the automation from the item.
        List<IFMEAutomationNode> nodes = migBuilder_.buildAutomationNodes(automationItem);
        List<IFMEAutomationLink> links = migBuilder_.buildAutomationLinks(automationItem);
        Map<String, String> automationParameters = migBuilder_.buildAutomationParameters(automationItem);
        String thumbnail = migBuilder_.buildAutomationThumbnail(automationItem);
        // All parts are built before anything is committed, so a failure while building leaves the
        // commit unrun.
        List<IFMEAutomationManualParameter> manualParameters = migBuilder_.buildAutomationManualParameters(automationItem);

        // From here on, logs and validation warnings use the name actually stored on the server.
        if (newName != null && !newName.equals(name)) {
            // The automation name was changed during import; inform the user.
            logger_.warn(409882, name, newName);
            name = newName;
        }

        logger_.inform(409734, name);
        // All components of the automation have been assembled and can be committed.
        automationManager_.commit(automation.getId(), nodes, links, automationParameters);
        // Set the other ancillary objects not committed by the manager with the
        // automation.
        automationManager_.updateThumbnail(automation.getId(), StringUtils.defaultString(thumbnail));
        automationManager_.updateAutomationManualParameters(automation.getId(),
            manualParameters);
        // Collect the automation for enabling if it was enabled and its node parameters are valid.
        boolean wasEnabled = automationItem.getBooleanAttribute("isenabled");
        // Validation runs before the disableProjectItems_ check, so it happens even when nothing
        // will be enabled.
        boolean nodeParamsValidated = hasValidNodeParams(nodes, name);

        if (disableProjectItems_) {
            // Nothing will be enabled.
            return;
        }

        if (wasEnabled) {
            // An automation that was enabled in the export but has invalid node parameters is
            // imported but stays out of the enable set, with a warning.
            if (!nodeParamsValidated) {
                logger_.warn(410173, name);
            } else {
                // Recomputes the same UUID as importAutomation from the item name, so the enable
                // set holds the server-side id.
                importedAutomationsToEnable.add(Utils.toAutomationUuid(automationItem.getName(), resBundle_));
            }
        }
    }

    /**
     * Returns false only outside update mode when both max queue count and max job retries are
     * already enabled on the target, so nothing is written. Returns true in every other case, even
     * if the builder yields no values and nothing ends up written.
     */
    private boolean importEnginesConfig(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(409849);
            overwriteMaxQueueCount(item);
            logger_.inform(409974);
            overwriteMaxJobRetries(item);
        } else {
            // Only overwrite the settings that are not enabled in the system.
            boolean maxQueueCountEnabled = configurationManager_.isMaxQueueCountEnabled();
            boolean maxJobRetriesEnabled = configurationManager_.isMaxJobRetriesEnabled();

            if (maxQueueCountEnabled && maxJobRetriesEnabled) {
                logger_.inform(409850);
                logger_.inform(409975);

                return false;
            }

            // Each setting is decided on its own. One can be overwritten while the other is kept.
            if (maxQueueCountEnabled) {
                logger_.inform(409850);
            } else {
                logger_.inform(409851);
                overwriteMaxQueueCount(item);
            }

            if (maxJobRetriesEnabled) {
                logger_.inform(409975);
            } else {
                logger_.inform(409976);
                overwriteMaxJobRetries(item);
            }
        }

        return true;
    }

    private void overwriteMaxQueueCount(IFMEConfigurationItem item) throws FMEServerException {
        // Null means the item carries no value, and the current setting is left as is.
        Long maxQueueCount = migBuilder_.buildMaxQueueCount(item);

        if (maxQueueCount != null) {
            configurationManager_.updateMaxQueueCount(maxQueueCount);
        }
    }

    private void overwriteMaxJobRetries(IFMEConfigurationItem item) throws FMEServerException {
        Integer maxJobRetries = migBuilder_.buildMaxJobRetries(item);

        if (maxJobRetries != null) {
            configurationManager_.updateMaxJobRetries(maxJobRetries);
        }
    }

    private void importPasswordRules(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(409735);
            overwritePasswordRules(item);
        } else {
            // Only import if password rules are disabled
            if (!passwordRuleManager_.getPasswordRuleInfo().isEnabled()) {
                logger_.inform(409751);
                overwritePasswordRules(item);
            } else {
                logger_.inform(409736);
            }
        }
    }

    /**
     * Each rule is written as a raw configuration property under its own key. An empty map writes
     * nothing.
     */
    private void overwritePasswordRules(IFMEConfigurationItem item) throws FMEServerException {
        Map<String, String> passwordRules = migBuilder_.buildPasswordRuleImport(item);
        for (Map.Entry<String, String> rule : passwordRules.entrySet()) {
            configurationManager_.updateConfigProperty(rule.getKey(), rule.getValue());
        }
    }

    private void importPasswordExpirationConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(409772);
            overwritePasswordExpirationConfiguration(item);
        } else {
            if (!securityManager_.isPasswordExpiryEnabled()) {
                logger_.inform(409774);
                overwritePasswordExpirationConfiguration(item);
            } else {
                logger_.inform(409773);
            }
        }
    }

    /**
     * Written as two separate properties. Example: enabled with 90 days stores "true" and "90".
     */
    private void overwritePasswordExpirationConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        IFMEPasswordExpirationConfig passwordExpirationConfig = migBuilder_.buildPasswordExpirationConfigImport(item);

        configurationManager_.updateConfigProperty("PASSWORD_EXPIRATION_ENABLED",
            String.valueOf(passwordExpirationConfig.getIsPasswordExpirationEnabled()));
        configurationManager_.updateConfigProperty("DAYS_UNTIL_PASSWORD_EXPIRATION",
            String.valueOf(passwordExpirationConfig.getDaysUntilExpiration()));
    }

    private void importSystemEmailSettings(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(409743);
            overwriteSystemEmail(item);
        } else {
            // Only import if system email is not defined
            if (!configurationManager_.isSystemEmailDefined()) {
                logger_.inform(409752);
                overwriteSystemEmail(item);
            } else {
                logger_.inform(409744);
            }
        }
    }

    private void overwriteSystemEmail(IFMEConfigurationItem item) throws FMEServerException {
        IFMESystemEmail systemEmail = migBuilder_.buildSystemEmail(item);
        configurationManager_.updateSystemEmail(systemEmail);
    }

    /**
     * If the user exists, import user properties; otherwise do nothing. Only users that exist will
     * be updated regardless of update mode.
     **/
    private void importUserConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        // Get user identified by UserID
        Pair<Boolean, IFMEUserAccount> result = lookUpImportUser(UUID.fromString(item.getName()));
        // A null lookup result and a null account are both treated as "user not found".
        IFMEUserAccount user = result == null ? null : result.getSecond();

        if (user == null) {
            logger_.inform(409739);
        } else {
            // Set properties on the user account.
            UserConfig config = migBuilder_.buildUserConfig(item);
            logger_.inform(409741, user.getUserName());
            securityManager_.setUserUIConfig(user.getUserName(), config.getUIConfig());
        }
    }

    /**
     * System event configs are never created. They are changed only in update mode and only when
     * one with this name already exists. Outside update mode the item is just logged.
     */
    private void importSystemEventConfig(IFMEConfigurationItem item) throws FMEServerException {
        String name = item.getName();

        if (updateMode_) {
            // check if this system event config exists to update
            boolean exists = systemEventManager_.eventConfigExists(name);

            if (!exists) {
                logger_.inform(409749);
            } else {
                logger_.inform(409746, name);
                IFMESystemEventConfig config = migBuilder_.buildSystemEventConfig(item);
                logger_.inform(409747, name);
                systemEventManager_.importUpdateSystemEventConfig(config);
            }
        } else {
            logger_.inform(409748, name);
        }
    }

    /**
     * Imports a server app, then its optional images. Outside update mode an existing app is
     * skipped. An app that doesn't exist yet is also skipped when its name fails appNameValid. An
     * existing app is overwritten without that name check.
     */
    private void importServerApp(IFMEConfigurationItem item) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID appID = Utils.toAppUuid(item.getName(), resBundle_);
        String appName = item.getStringAttribute("name");
        boolean appExists = serverAppsManager_.serverAppExists(appID);

        logger_.inform(409761, appName);

        // Build basic app object.
        IFMEServerApp app = migBuilder_.buildServerApp(item);

        // Looked up before the skip checks so that SKIPPED records include the owner result.
        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"),
            409764, 409908, appName);

        // Check existence and modes.
        if (appExists && !updateMode_) {
            logger_.inform(409760, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else if (!appExists && !serverAppsManager_.appNameValid(appName)) {
            logger_.warn(409861, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            // The last-save user gets its own lookup and status messages, separate from the owner.
            UUID lastUserID = item.getUuidAttribute("lastsaveuserid");
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(lastUserID,
                409802, 409909, appName);

            // Overwrite passes only the owner's name. Create passes both the owner's id and name.
            if (appExists) {
                // Overwrite server app
                logger_.inform(409763, appName);
                alter(() -> {
                    serverAppsManager_.importUpdateServerApp(app, ownerResult.userName(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(app, ownerResult, ImportAction.OVERWRITTEN));
            } else {
                // Create the server app
                logger_.inform(409762, appName);
                alter(() -> {
                    serverAppsManager_.importAddServerApp(app, ownerResult.userID(), ownerResult.userName(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(app, ownerResult, ImportAction.CREATED));
            }

            String appNameFinal = appName; // local final variable can be used in a lambda function

            // update each file for the server app
            // App icon
            File icon = getFirstFileFromConfigurationItem(item, "icons", appName);
            if (icon != null) {
                alter(() -> serverAppsManager_.updateServerAppFile(appNameFinal, IFMEServerApp.FileType.ICON, icon));
            }
            // App web page heading image
            File heading = getFirstFileFromConfigurationItem(item, "headingimage", appName);
            if (heading != null) {
                alter(() -> serverAppsManager_.updateServerAppFile(appNameFinal, IFMEServerApp.FileType.HEADINGIMAGE, heading));
            }
            // App web page banner image
            File banner = getFirstFileFromConfigurationItem(item, "bannerimage", appName);
            if (banner != null) {
                alter(() -> serverAppsManager_.updateServerAppFile(appNameFinal, IFMEServerApp.FileType.BANNER, banner));
            }
            // App web page footer image
            File footer = getFirstFileFromConfigurationItem(item, "footerimage", appName);
            if (footer != null) {
                alter(() -> serverAppsManager_.updateServerAppFile(appNameFinal, IFMEServerApp.FileType.FOOTER, footer));
            }
            // App web page footer banner image
            File footerBanner = getFirstFileFromConfigurationItem(item, "footerbannerimage", appName);
            if (footerBanner != null) {
                alter(() -> serverAppsManager_.updateServerAppFile(appNameFinal, IFMEServerApp.FileType.FOOTERBANNER, footerBanner));
            }
        }
    }

    /**
     * Same flow as importServerApp, using AR app ids and messages. Creating an AR app passes only
     * the owner's id, not the name.
     */
    private void importServerARApp(IFMEConfigurationItem item) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID appID = Utils.toARAppUuid(item.getName(), resBundle_);
        String appName = item.getStringAttribute("name");
        boolean appExists = serverAppsManager_.serverARAppExists(appID);

        logger_.inform(409938, appName);

        // Build basic app object.
        IFMEServerARApp app = migBuilder_.buildServerARApp(item);

        // Looked up before the skip checks so that SKIPPED records include the owner result.
        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"),
            409937, 409939, appName);

        // Check existence and modes.
        if (appExists && !updateMode_) {
            logger_.inform(409935, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else if (!appExists && !serverAppsManager_.appNameValid(appName)) {
            logger_.warn(409936, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            UUID lastUserID = item.getUuidAttribute("lastsaveuserid");
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(lastUserID,
                    409940, 409941, appName);

                if (appExists) {
                    // Overwrite server AR app
                    logger_.inform(409942, appName);
                    alter(() -> {
                        serverAppsManager_.importUpdateServerARApp(app, ownerResult.userName(),
                                lastSaved, lastSaveUserResult.userID());
                    }, ImportItem.build(app, ownerResult, ImportAction.OVERWRITTEN));
                } else {
                    // Create the server AR app
                    logger_.inform(409943, appName);
                    alter(() -> {
                        serverAppsManager_.importAddServerARApp(app, ownerResult.userID(), lastSaved,
                                lastSaveUserResult.userID());
                    }, ImportItem.build(app, ownerResult, ImportAction.CREATED));
                }

                String appNameFinal = appName; // local final variable can be used in a lambda function

                // update each file for the server AR app
                // App icon
                File icon = getFirstFileFromConfigurationItem(item, "icons", appName);
                if (icon != null) {
                    alter(() -> serverAppsManager_.updateServerARAppFile(appNameFinal,
                            IFMEServerARApp.FileType.ICON, icon));
                }
                // App web page heading image
                File heading = getFirstFileFromConfigurationItem(item, "headingimage", appName);
                if (heading != null) {
                    alter(() -> serverAppsManager_.updateServerARAppFile(appNameFinal,
                            IFMEServerARApp.FileType.HEADINGIMAGE, heading));
                }
                // App web page banner image
                File banner = getFirstFileFromConfigurationItem(item, "bannerimage", appName);
                if (banner != null) {
                    alter(() -> serverAppsManager_.updateServerARAppFile(appNameFinal,
                            IFMEServerARApp.FileType.BANNER, banner));
                }
                // App web page footer image
                File footer = getFirstFileFromConfigurationItem(item, "footerimage", appName);
                if (footer != null) {
                    alter(() -> serverAppsManager_.updateServerARAppFile(appNameFinal,
                            IFMEServerARApp.FileType.FOOTER, footer));
                }
                // App web page footer banner image
                File footerBanner = getFirstFileFromConfigurationItem(item, "footerbannerimage", appName);
                if (footerBanner != null) {
                    alter(() -> serverAppsManager_.updateServerARAppFile(appNameFinal,
                            IFMEServerARApp.FileType.FOOTERBANNER, footerBanner));
                }
            }
    }

    /**
     * Same flow as importServerApp for app suites, plus one image per suite link.
     */
    private void importServerAppSuite(IFMEConfigurationItem item) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID suiteID = Utils.toAppSuiteUuid(item.getName(), resBundle_);
        String suiteName = item.getStringAttribute("name");
        boolean exists = serverAppsManager_.serverAppSuiteExists(suiteID);

        logger_.inform(409785, suiteName);

        // Build basic suite object.
        IFMEServerAppSuite suite = migBuilder_.buildServerAppSuite(item);

        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"),
            409788, 409910, suiteName);

        // Check existence and modes.
        if (exists && !updateMode_) {
            logger_.inform(409784, suiteName);
            alter(ImportItem.build(suite, ownerResult, ImportAction.SKIPPED));
        } else if (!exists && !serverAppsManager_.appNameValid(suiteName)) {
            logger_.warn(409862, suiteName);
            alter(ImportItem.build(suite, ownerResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            UUID lastUserID = item.getUuidAttribute("lastsaveuserid");
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(lastUserID,
                409803, 409911, suiteName);

            if (exists) {
                // Overwrite server app suite
                logger_.inform(409787, suiteName);
                alter(() -> {
                    serverAppsManager_.importUpdateServerAppSuite(suite, ownerResult.userName(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(suite, ownerResult, ImportAction.OVERWRITTEN));
            } else {
                // Create the server app suite
                logger_.inform(409786, suiteName);
                alter(() -> {
                    serverAppsManager_.importAddServerAppSuite(suite, ownerResult.userID(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(suite, ownerResult, ImportAction.CREATED));
            }

            String suiteNameFinal = suiteName; // local final variable can be used in a lambda function

            // update each file for the server app suite
            // App icon
            File icon = getFirstFileFromConfigurationItem(item, "icons", suiteName);
            if (icon != null) {
                alter(() -> serverAppsManager_.updateServerAppSuiteFile(suiteNameFinal, IFMEServerAppSuite.FileType.ICON, icon));
            }
            // App web page heading image
            File heading = getFirstFileFromConfigurationItem(item, "headingimage", suiteName);
            if (heading != null) {
                alter(() -> serverAppsManager_.updateServerAppSuiteFile(suiteNameFinal, IFMEServerAppSuite.FileType.HEADINGIMAGE, heading));
            }
            // App web page banner image
            File banner = getFirstFileFromConfigurationItem(item, "bannerimage", suiteName);
            if (banner != null) {
                alter(() -> serverAppsManager_.updateServerAppSuiteFile(suiteNameFinal, IFMEServerAppSuite.FileType.BANNER, banner));
            }
            // App web page footer image
            File footer = getFirstFileFromConfigurationItem(item, "footerimage", suiteName);
            if (footer != null) {
                alter(() -> serverAppsManager_.updateServerAppSuiteFile(suiteNameFinal, IFMEServerAppSuite.FileType.FOOTER, footer));
            }
            // App web page footer banner image
            File footerBanner = getFirstFileFromConfigurationItem(item, "footerbannerimage", suiteName);
            if (footerBanner != null) {
                alter(() -> serverAppsManager_.updateServerAppSuiteFile(suiteNameFinal, IFMEServerAppSuite.FileType.FOOTERBANNER, footerBanner));
            }

            // Each link item's name must be a UUID string. It is used both to locate the link
            // image and to identify the link. A link without an image produces no call.
            for (IFMEConfigurationItem linkItem : item.getItems("links")) {
                File linkImage = getFirstFileFromConfigurationItem(linkItem, "linkimage", linkItem.getName());
                if (linkImage != null) {
                    alter(() -> serverAppsManager_.updateServerAppSuiteLinkFile(suiteNameFinal, UUID.fromString(linkItem.getName()), IFMEServerAppSuiteLink.FileType.IMAGE, linkImage));
                }
            }

        }
    }

}
