package COM.elrolix.fmeserver.configuration.migration.request;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.GenericImportItemData;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Applies a migration package to the server. Items are created when missing and overwritten only
 * when update mode is on.
 */
public class MigrationImportRequest extends MigrationRequest {
    private final boolean updateMode_;
    private final IMigrationConstants.RunType runType_;

    /**
     * Users created or updated by this import, keyed by account id.
     */
    private final Map<UUID, IFMEUserAccount>    newUserAccounts                 = new HashMap<>();
    private final Map<UUID, String>             userAccountIdToNameMappings_    = new HashMap<>();
    /**
     * Username to account id for every user listed in the package.
     */
    private final Map<String, UUID> userAccountNameToIdMappings_    = new HashMap<>();
    /**
     * Roles found in the package; only these get category and resource permissions.
     */
    private final Map<UUID, String>             userRolesInPackage_             = new HashMap<>();

    private final Set<String>                   sharedResourcesInPackage_       = new HashSet<>();

    /**
     * Stays null until set elsewhere; it is read when projects are imported.
     */
    private ProjectGraph projectGraph_ = null;

    /**
     * Imports migration data.
     *
     * @param data the configuration data.
     * @throws FMEServerException
     */
    @SuppressWarnings("Duplicates")
    private void importMigrationData(IFMEConfigurationPackage data) throws FMEServerException {

        // Long.parseLong throws when the property is missing or not numeric, which stops the
        // import before anything is written. The value is passed to the job router tag import.
        long build = Long.parseLong(data.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION"));

        IFMEConfigurationItem repositoryCat = data.getItem("categories", "repository");
        IFMEConfigurationItem serviceCat = data.getItem("categories", "service");
        IFMEConfigurationItem notificationCat = data.getItem("categories", "notification");
        IFMEConfigurationItem scheduleCat = data.getItem("categories", "scheduling");
        IFMEConfigurationItem securityCat = data.getItem("categories", "security");
        IFMEConfigurationItem sharedResourceCat = data.getItem("categories", "shared_resource");
        IFMEConfigurationItem namedConnectionCat = data.getItem("categories", "named_connection");
        IFMEConfigurationItem favoriteCat = data.getItem("categories", "favorite");
        IFMEConfigurationItem cleanupCat = data.getItem("categories", "cleanup");
        IFMEConfigurationItem transformationCat = data.getItem("categories", "transformation");
        IFMEConfigurationItem passwordResetCat = data.getItem("categories", "password_reset");
        IFMEConfigurationItem versionControlCat = data.getItem("categories", "version_control");
        IFMEConfigurationItem automationCat = data.getItem("categories", "automation");
        IFMEConfigurationItem configurationPropsCat = data.getItem("categories", "configuration_properties");
        IFMEConfigurationItem userConfigCat = data.getItem("categories", "user_configuration");

		IFMEConfigurationItem systemEventConfigCat = data.getItem("categories", "system_event");

        // server apps
        IFMEConfigurationItem serverAppCat = data.getItem("categories", "server_app");
        IFMEConfigurationItem serverARAppCat = data.getItem("categories", "server_ar_app");
        IFMEConfigurationItem serverAppSuiteCat = data.getItem("categories", "server_app_suite");
        IFMEConfigurationItem serverAutomationAppCat = data.getItem("categories", "server_automation_app");

		IFMEConfigurationItem streamCat = data.getItem("categories", "stream");

        // packages and deployment parameters
		IFMEConfigurationItem packageCat = data.getItem("categories", "package");
		IFMEConfigurationItem deploymentParameterCat = data.getItem("categories", "deploymentParameter");

        IFMEConfigurationItem dataVirtualizationCat = data.getItem("categories", "dataVirtualization");

        IFMEConfigurationItem usageStatisticsCat = data.getItem("categories", "usage_statistics");

        boolean refreshRelayer = false;
        boolean refreshJobRouter = false;
        boolean refreshEngines = false;
        boolean userAccountsInitialized = false;

        List<IFMELdapServer> ldapServers = new ArrayList<>();

        // Import security settings
        if (securityCat != null) {

            // import ldap servers properties
            for (IFMEConfigurationItem item : securityCat.getItems("ldap_servers")) {

                // Each server gets its own timestamp taken at the time it is imported.
                final long updated = System.currentTimeMillis();

                logger_.inform(409609, new Object[]{item.getName()});
                IFMELdapServer ldapServer = migBuilder_.buildLdapServer(item);
                // Existence is checked by id, but the update is addressed by name.
                if (!ldapSecurityManager_.ldapServerExists(ldapServer.getId())) {
                    logger_.inform(409602, new Object[]{ldapServer.getName()});
                    ldapSecurityManager_.createLdapServer(ldapServer, updated);
                    // Only created or updated servers are collected, so only those are refreshed
                    // at the end.
                    ldapServers.add(ldapServer);
                } else {
                    if (updateMode_) {
                        logger_.inform(409603, new Object[]{ldapServer.getName()});
                        ldapSecurityManager_.updateLdapServer(ldapServer.getName(), ldapServer, updated);
                        ldapServers.add(ldapServer);
                    } else {
                        logger_.inform(409620, new Object[]{ldapServer.getName()});
                    }
                }
            }
            // import azure tenants
            for (IFMEConfigurationItem item : securityCat.getItems("azure_tenants")) {
                final UUID id = Utils.toAzureTenantUuid(item.getName(), resBundle_);
                final String name = item.getStringAttribute("name");
                final boolean exists = azureSecurityManager_.azureTenantExists(id);
                // The tenant is built only when it will be written: new, or existing in update
                // mode.
                if(!exists || updateMode_) {
                    logger_.inform(409822, new Object[]{name});
                    IFMEAzureTenant tenant = migBuilder_.buildAzureTenant(item);

                    if(exists) {
                        logger_.inform(409824, new Object[]{name});
                        azureSecurityManager_.updateAzureADTenant(tenant);
                    } else {
                        logger_.inform(409823, new Object[]{name});
                        azureSecurityManager_.addAzureADTenant(tenant);
                    }
                } else {
                    logger_.inform(409825, new Object[]{name});
                }
            }
            // First pass over users fills the name-to-id map before roles, SAML configs and users
            // are imported, so it is already complete for those steps. A repeated username keeps
            // the last id.
            for (IFMEConfigurationItem item : securityCat.getItems("users")) {
                final UUID userID = Utils.toUserAccountUuid(item.getName(), resBundle_);
                final String userName = item.getStringAttribute("username");
                userAccountNameToIdMappings_.put(userName, userID);
            }
            // import roles before users
            for (IFMEConfigurationItem item : securityCat.getItems("roles")) {
                importRole(item);
            }

            // Import SAML Configuration Settings
            for (IFMEConfigurationItem item : securityCat.getItems("saml_configs")) {
                final UUID id = Utils.toSAMLConfigUuid(item.getName(), resBundle_);
                final String name = item.getStringAttribute("name");

                final boolean exists = samlSecurityManger_.samlConfigExists(id);
                // samlConfigured is queried only for a config that exists.
                final boolean configured = exists ? samlSecurityManger_.samlConfigured(id) : false;

                // Skipped only when a configured SAML config exists and update mode is off; an
                // existing but unconfigured one is always overwritten.
                if(configured && !updateMode_) {
                    logger_.inform(409843, new Object[]{name});
                } else {
                    logger_.inform(409844, new Object[]{name});
                    IFMESAMLConfig samlConfig = migBuilder_.buildSAMLConfig(item);

                    // Import SAML Certificates
                    samlConfig.setCertificates(getSAMLCertificates(item, id.toString()));

                    // Import SAML IdPMetadata File
                    samlConfig.setMetadataFile(getFileAsBytes(item, "metadataFiles", id.toString()));

                    if(exists) {
                        if(configured) {
                            logger_.inform(409845, new Object[]{name});
                        } else {
                            logger_.inform(409846, new Object[]{name});
                        }
                        samlSecurityManger_.updateSAMLConfig(samlConfig);
                    } else {
                        logger_.inform(409846, new Object[]{name});
                        samlSecurityManger_.addSAMLConfig(samlConfig);
                    }
                }
            }
            // import users
            for (IFMEConfigurationItem userItem : securityCat.getItems("users")) {
                final IFMEUserAccount importedUser = importUser(userItem);
                // Users for which importUser returns null are not recorded; a repeated id keeps
                // the last account.
                if (importedUser == null) {
                    continue;
                }
                newUserAccounts.put(importedUser.getId(), importedUser);
            }
            for (IFMEConfigurationItem userMappingItem : securityCat.getItems("userMappings")) {
                // Maps package user ids to names from the userMappings section.
                userAccountIdToNameMappings_.put(Utils.toUserAccountUuid(userMappingItem.getName(), resBundle_), userMappingItem.getStringAttribute("name"));
            }

            // Initialize user account list
            initUserAccountList();
            // Setting the flag prevents a second initialisation below. The list must be ready
            // before services and later owner lookups.
            userAccountsInitialized = true;
            // import user tokens
            for (IFMEConfigurationItem item : securityCat.getItems("user_tokens")) {
                // User tokens are imported only after the account list is initialised.
                importUserToken(item);
            }
        }

        // make sure that the user account list is initialized
        if (!userAccountsInitialized) {
            initUserAccountList();
        }

        // import services
        if (serviceCat != null) {
            for (IFMEConfigurationItem serviceItem : serviceCat.getItems("services")) {
                // Services are only created, never updated, whatever the update mode.
                if (!repositoryManager_.serviceExists(serviceItem.getName())) {
                    logger_.inform(409624, new Object[]{serviceItem.getName()});
                    IFMEService service = migBuilder_.buildService(serviceItem);
                    UUID owner = lookUpImportUser(serviceItem.getUuidAttribute("ownerid"), 409531, 409918, service.getName()).getKey();
                    logger_.inform(409625, new Object[]{service.getName()});
                    repositoryManager_.addService(owner, service);
                } else {
                    logger_.inform(409626, new Object[]{serviceItem.getName()});
                }
            }
        }

        // import data virtualization items
        if (dataVirtualizationCat != null) {
            for (IFMEConfigurationItem item : dataVirtualizationCat.getItems()) {
                importDataVirtualization(item);
            }
        }

        // import repositories
        if (repositoryCat != null) {
            for (IFMEConfigurationItem repositoryItem : repositoryCat.getItems("repositories")) {
                importRepository(repositoryItem);
            }
        }

        // import notification topics, subscribers and publishers
        if (notificationCat != null) {
            for (IFMEConfigurationItem topicItem : notificationCat.getItems("topics")) {
                importFMETopic(topicItem);
            }
            for (IFMEConfigurationItem subscriberItem : notificationCat.getItems("subscriber_protocols")) {
                if (notificationManager_.subscriberExists(subscriberItem.getName())) {
                    for (IFMEConfigurationItem configItem : subscriberItem.getItems("subscribers")) {
                        importSubscriberConfig(configItem);
                    }
                } else {
                    // An unknown subscriber protocol aborts the import; nothing imported by
                    // earlier steps is undone here.
                    throw new FMEServerException(resBundle_.getMessage(409513, new Object[]{subscriberItem.getName()}));
                }
            }

            for (IFMEConfigurationItem publisherItem : notificationCat.getItems("publisher_protocols")) {
                if (relayManager_.publisherExists(publisherItem.getName())) {
                    for (IFMEConfigurationItem configItem : publisherItem.getItems("publishers"))
                        refreshRelayer |= importPublisherConfig(configItem);
                } else {
                    // An unknown publisher protocol aborts the import the same way.
                    throw new FMEServerException(resBundle_.getMessage(409514, new Object[]{publisherItem.getName()}));
                }
            }
        }

        // import tasks
        if (scheduleCat != null) {
            for (IFMEConfigurationItem taskItem : scheduleCat.getItems("tasks")) {
                importScheduleTask(taskItem);
            }
        }

        // import shared resources
        if (sharedResourceCat != null) {
            // Cleared before filling, but only when the package has a shared resource category.
            sharedResourcesInPackage_.clear();
            for (IFMEConfigurationItem sharedResourceItem : sharedResourceCat.getItems("shared_resources")) {
                importSharedResource(sharedResourceItem);
            }
        }

        // import named connections if present
        if (namedConnectionCat != null) {
            importNamedConnections(namedConnectionCat);
        }

        // import favorite items
        if (favoriteCat != null) {
            for (IFMEConfigurationItem category : favoriteCat.getItems("repository_items")) {
                importFavoriteRepoItem(category);
            }
        }

        // import cleanup config and tasks
        if (cleanupCat != null) {
            for (IFMEConfigurationItem item : cleanupCat.getItems()) {
                // Every type other than cleanup_config is imported as a cleanup task.
                if (item.getType().equals("cleanup_config"))
                    importCleanupConfig(item);
                else
                    importCleanupTask(item);
            }
        }

        if (streamCat != null) {
            for (IFMEConfigurationItem item : streamCat.getItems()) {
                // Streams, tags, periods and engine assign rules only set the flag; the job router
                // is refreshed once after all imports.
                refreshJobRouter |= importStream(item);
            }
        }
        // import job router settings
        if (transformationCat != null) {
            // import job router tags
            for (IFMEConfigurationItem item : transformationCat.getItems("job_router_tag")) {
                refreshJobRouter |= importJobRouterTag(item, build);
            }

            // import job router active periods
            for (IFMEConfigurationItem item : transformationCat.getItems("active_period")) {
                refreshJobRouter |= importActivePeriod(item);
            }

            // import job routing rules in the specified order
            List<IFMEConfigurationItem> orderRules = transformationCat.getItems("job_routing_rule")
                                    .stream()
                                    .sorted(Comparator.comparingLong(item -> item.getLongAttribute("orderid")))
                                    .toList();

            // The sort is stable, so rules with equal orderid keep their package order.
            for(IFMEConfigurationItem item : orderRules) {
                importJobRoutingRule(item);
            }

            // import engine assign rules
            for (IFMEConfigurationItem item : transformationCat.getItems("engine_assign_rule")) {
                refreshJobRouter |= importEngineAssignRule(item);
            }

            // import engine assign rule properties
            for (IFMEConfigurationItem item : transformationCat.getItems("engine_assign_rule_prop")) {
                importEngineAssignRuleProperty(item);
            }

            // import remote engine services
            for (IFMEConfigurationItem item : transformationCat.getItems("remote_engine_services")) {
                importRemoteEngine(item);
            }
        }

		// import automations
		final Set<UUID> importedAutomationsToEnable = new HashSet<>();
        // The set is filled here but automations are enabled only after all other steps have run.
        if (automationCat != null) {
            for (IFMEConfigurationItem item : automationCat.getItems()) {
                importAutomation(item, importedAutomationsToEnable);
            }
        }

        // import server apps
        if (serverAppCat != null) {
            for (IFMEConfigurationItem item : serverAppCat.getItems()) {
                importServerApp(item);
            }
        }

        if (serverARAppCat != null) {
            for (IFMEConfigurationItem item : serverARAppCat.getItems()) {
                importServerARApp(item);
            }
        }

        if (serverAutomationAppCat != null) {
            for (IFMEConfigurationItem item : serverAutomationAppCat.getItems()) {
                importServerAutomationApp(item);
            }
        }

        if (serverAppSuiteCat != null) {
            for (IFMEConfigurationItem item : serverAppSuiteCat.getItems()) {
                importServerAppSuite(item);
            }
        }

		// import packages
		if (packageCat != null) {
			for (IFMEConfigurationItem item : packageCat.getItems()) {
				importFmePackage(item);
			}
		}

		// import deployment parameters
		if (deploymentParameterCat != null) {
			for (IFMEConfigurationItem item : deploymentParameterCat.getItems()) {
				importDeploymentParameter(item);
			}
		}

        // Projects are imported after apps, packages and deployment parameters, in the graph's
        // iteration order.
        if(!projectGraph_.isEmpty()) {
            for (IFMEConfigurationItem project : projectGraph_) {
                importProject(project);
            }
        }

        // import password reset config
        if (passwordResetCat != null) {

            for (IFMEConfigurationItem item : passwordResetCat.getItems()) {
                importPasswordReset(item);
            }
        }

        // import version control config
        if (versionControlCat != null) {

            for (IFMEConfigurationItem item : versionControlCat.getItems()) {
                importVersionControl(item);
            }
        }

        // import system configuration properties
        if (configurationPropsCat != null) {

            for (IFMEConfigurationItem item : configurationPropsCat.getItems()) {

                switch (item.getType()) {
                    case "engine_config_item":
                        // This is assigned, not OR-ed, so when several engine_config_item entries
                        // are present only the last one decides whether engines are refreshed.
                        refreshEngines = importEnginesConfig(item);
                        break;

                    case "password_rules_item":
                        importPasswordRules(item);
                        break;

                    case "password_expiration_item":
                        importPasswordExpirationConfiguration(item);
                        break;

                    case "password_reuse_check_item":
                        importPasswordReuseCheckConfiguration(item);
                        break;

                    case "data_collection_item":
                        importDataCollection(item);
                        break;

                    // Every type not matched above is passed to the email settings import.
                    default:
                        // restores system email config
                        importSystemEmailSettings(item);
                        break;
                }
            }
        }

        // import user account config
        if (userConfigCat != null) {

            for (IFMEConfigurationItem item : userConfigCat.getItems()) {
                importUserConfiguration(item);
            }
        }

		// import system event config
		if (systemEventConfigCat != null) {
			for (IFMEConfigurationItem item : systemEventConfigCat.getItems()) {
				importSystemEventConfig(item);
			}
		}

		// Set role permissions for the categories and app resources in this migration package
		if (securityCat != null) {
			// Permissions are applied last so categories and resources created by earlier steps
			// already exist. A category that cannot be found is warned about and skipped.
			for (IFMEConfigurationItem categoryItem : securityCat.getItems("app_resource_categories")) {
				String categoryName = categoryItem.getName();
				IFMECategory category = securityManager_.getCategory(categoryName);
				if (category == null) {
					logger_.warn(409515, new Object[]{categoryName});
					continue;
				}

                final Set<String> categoryPermissions = new HashSet<>();
                for (IFMEConfigurationItem perm : categoryItem.getItems("category_permissions")) {
                    categoryPermissions.add(perm.getName());
                }

				// Only roles from this package are updated; other roles keep their permissions.
				for (Map.Entry<UUID, String> role : userRolesInPackage_.entrySet()) {
					// skip the super-user role
					if (role.getKey().equals(IFMEInternalSecurityConstants.kFMESuperUserRoleID)) {
						continue;
					}
					// There might not be a configItem for each role
					IFMEConfigurationItem roleCatPermItem = categoryItem.getItem("role_permissions", role.getKey().toString());
					// The role's item may be absent; the current permissions of the role are
					// passed in along with it.
					List<String> assignedPermissions =
							buildPermissionList(category.getCategoryPermissions(), categoryPermissions, roleCatPermItem,
									category.getAssignedPermissions(role.getValue()), role.getValue());
					// Permissions are set one role at a time.
					category.setAssignedPermissions(Collections.singletonList(role.getValue()), assignedPermissions);
				}
				// update category permissions for each role in the category
				alter(() -> securityManager_.updateCategory(category));

				// setup application resources
				for (IFMEConfigurationItem appResourceItem : categoryItem.getItems("app_resources")) {
					alter(() -> {
						IFMEApplicationResource resource = migBuilder_.buildApplicationResource(appResourceItem);
						// When the linked resource does not exist, the resource is skipped
						// entirely, including its permissions.
						if (linkedAppResourceExists(resource)) {
							// New resources are added with the package owner. Existing ones are
							// changed only in update mode, with the owner looked up again.
							if (!securityManager_.applicationResourceExists(categoryName, resource.getName())) {
								Map.Entry<UUID, String> owner = lookUpImportUser(appResourceItem.getUuidAttribute("ownerid"), 409534, 409917, resource.getName());
								logger_.inform(409690, new Object[]{resource.getCategory(), resource.getDisplayName(), owner.getValue()});
								securityManager_.addApplicationResource(owner.getKey(), resource);
							} else if (updateMode_) {
								String owner = lookUpImportUser(appResourceItem.getUuidAttribute("ownerid"), 409534, 409917, resource.getName()).getValue();
								resource.setOwner(owner);
								logger_.inform(409691, new Object[]{resource.getCategory(), resource.getDisplayName(), owner});
								securityManager_.updateApplicationResource(resource, false);
							}

                            final Set<String> resourcePermissions = new HashSet<>();
                            // Resource permissions are read from the category item, not the
                            // resource item, so every resource in a category is offered the same
                            // set; the set is rebuilt for each resource.
                            for (IFMEConfigurationItem perm : categoryItem.getItems("resource_permissions")) {
                                resourcePermissions.add(perm.getName());
                            }

							// There might not be a configItem for each role
							resource = securityManager_.getApplicationResource(categoryName, appResourceItem.getName());
							for (Map.Entry<UUID, String> role : userRolesInPackage_.entrySet()) {
								// skip the super-user role
								if (role.getKey().equals(IFMEInternalSecurityConstants.kFMESuperUserRoleID)) {
									continue;
								}
								IFMEConfigurationItem roleCatPermItem = appResourceItem.getItem("role_permissions", role.getKey().toString());
								List<String> assignedPermissions =
										buildPermissionList(category.getResourcePermissions(), resourcePermissions,
												roleCatPermItem, resource.getAssignedPermissions(role.getValue()),
												role.getValue());
								resource.setAssignedPermissions(Collections.singletonList(role.getValue()),
										assignedPermissions);
							}
							// update permissions for the resource
							securityManager_.updateApplicationResource(resource, true);
						}
					});
				}
			}
		}

		// App connection dependencies are updated only after apps, named connections and
		// permissions have all been imported.
		if (serverAppCat != null) {
			for (IFMEConfigurationItem item : serverAppCat.getItems()) {
				updateAppConnectionDependencies(item);
			}
		}

		if (serverAutomationAppCat != null) {
			for (IFMEConfigurationItem item : serverAutomationAppCat.getItems()) {
				updateAutomationAppConnectionDependencies(item);
			}
		}

		if (serverARAppCat != null) {
			for (IFMEConfigurationItem item : serverARAppCat.getItems()) {
				updateARAppConnectionDependencies(item);
			}
		}

        // restore usage statistics ID
        if (usageStatisticsCat != null) {

            for (IFMEConfigurationItem item : usageStatisticsCat.getItems()) {
                overwriteUsageStatisticsID(item);
            }
        }

        // Refresh runtime settings for side-effects of import
        if (refreshRelayer)
            refreshRelayerRuntime();

        // Refresh the job router
        if (refreshJobRouter) {
            refreshJobRouting();
        }

        // Refresh engine states
		if (refreshEngines) {
			refreshEngines();
		}

		// Enable automations only after import is complete
		alter(() -> enableAutomations(importedAutomationsToEnable));

        // Refresh LDAP integrations
        refreshLdapServers(ldapServers);
    }

    /**
     * Imports the named connections from the package's named connection file.
     *
     * @param namedConnectionCat the named connections category item.
     */
    private void importNamedConnections(IFMEConfigurationItem namedConnectionCat) throws FMEServerException {
        final Map<String, ImportItem> importItems = new HashMap<>();
        final List<IFMEConfigurationItemFile> fileList = namedConnectionCat.getFiles("named_connection_files");

        // Only the first file is used. With no file, nothing is imported, even if
        // named_connections items are listed.
        if (fileList != null && !fileList.isEmpty()) {
            final IFMEConfigurationItemFile file = fileList.get(0);
            final Map<String, UUID> connectionOwners = new HashMap<>();
            for (IFMEConfigurationItem connectionItem : namedConnectionCat.getItems("named_connections")) {
                final String name = connectionItem.getName();
                // The owner is looked up for every connection, existing or not, because the lookup
                // result is recorded in the import item.
                UserLookupResult userLookupResult = lookUpImportUserWithStatus(connectionItem.getUuidAttribute("ownerid"), 409525,
                            409906, name);
                boolean connectionExists = namedConnectionManager_.namedConnectionExists(name);
                // Only new connections get an owner from the package; existing connections keep
                // their current owner.
                if (!connectionExists) {
                    UUID owner = userLookupResult.userID();
                    connectionOwners.put(name, owner);
                }
                // New name gives CREATED, existing name gives OVERWRITTEN in update mode and
                // SKIPPED otherwise. A repeated name replaces the earlier record.
                importItems.put(name, ImportItem.build(new GenericImportItemData(ImportItemType.CONNECTION,name, name), userLookupResult, connectionExists ? (updateMode_ ? ImportAction.OVERWRITTEN : ImportAction.SKIPPED ) : ImportAction.CREATED));
            }
            // LEGACY runs get a moderator without the per-connection import records; other run
            // types get the records built above.
            final ConnectionImportModerator moderator = (runType_ == IMigrationConstants.RunType.LEGACY) ? new ConnectionImportModerator(this) : new ConnectionImportModerator(this, importItems);

            try {
                // The fourth flag is true only in update mode on a LEGACY run.
                namedConnectionManager_.importNamedConnections(file.getFile(), connectionOwners,
                        updateMode_, updateMode_ && runType_ == IMigrationConstants.RunType.LEGACY,
                        logger_, moderator);

            } catch (FMEServerException ex) {
                // A failed connection import is logged as a warning and not rethrown, so the
                // remaining steps of the migration still run.
                logger_.warn(409526, new Object[]{ex.getLocalizedMessage()});
            }
        }
    }


}
