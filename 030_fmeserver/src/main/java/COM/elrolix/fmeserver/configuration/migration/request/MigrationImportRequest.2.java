package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.namedconnection.IFMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Checks whether the requesting identity holds every privilege that importing a package would use,
 * adding one message per missing privilege to the issues list. Each category follows the same
 * shape. New items need one category-level create privilege, checked once per category however
 * many items are new. Existing items need a per-item update privilege, and only in update mode. A
 * category absent from the package adds nothing.
 */
public class MigrationImportRequest extends MigrationRequest {
    private final boolean updateMode_;

    private final boolean projectUpdateMode_;

    /**
     * Publication messages name the publication. A new publication needs the add privilege on the
     * Publications category; an existing one in update mode needs update on that publication.
     */
    private void validateHasPermissionsToImportPublication(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
        if (notificationCat == null) return;

        boolean requireAddPermission = false;
        for (IFMEConfigurationItem publisherItem : notificationCat.getItems("publisher_protocols")) {
            if (!relayManager_.publisherExists(publisherItem.getName()))
                break;

            for (IFMEConfigurationItem configItem : publisherItem.getItems("publishers")) {
                if (!relayManager_.publicationExists(configItem.getName())) {
                    requireAddPermission = true;
                } else if (updateMode_) {
                    checkPermission("publication", configItem.getName(), "RM_UPDATE_PUBLISHERCONFIG", resBundle_.getMessage(409560, new Object[]{configItem.getName()}), issues);
                }
            }
        }
        if (requireAddPermission) {
            checkPermission("category", "Publications", "RM_ADD_PUBLISHERCONFIG", resBundle_.getMessage(409559, new Object[0]), issues);
        }
    }

    private void validateHasPermissionsToImportSchedule(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem scheduleCat = pkg.getItem("categories", "scheduling");
        if (scheduleCat == null) return;

        boolean requireAddPermission = false;
        for (IFMEConfigurationItem taskItem : scheduleCat.getItems("tasks")) {
            // Task names must be UUID strings. UUID.fromString throws IllegalArgumentException
            // otherwise, which aborts validation.
            UUID taskID = UUID.fromString(taskItem.getName());
            if (!scheduleManager_.taskExists(taskID)) {
                requireAddPermission = true;
            } else if (updateMode_) {
                IFMEConfigurationItem taskConfigItem = taskItem.getItem("TRANSFORMATIONTASKCONFIG", "");
                String taskName = taskConfigItem.getStringAttribute("name");
                String category = taskConfigItem.getStringAttribute("category");
                checkPermission("schedule", taskID.toString(), "SCHEDULE_UPDATE_TASK", resBundle_.getMessage(409562, new Object[]{category, taskName}), issues);
            }
        }
        if (requireAddPermission) {
            checkPermission("category", "Schedules", "SCHEDULE_TASK", resBundle_.getMessage(409561, new Object[0]), issues);
        }
    }

    /**
     * Only file resources and selected resource connections count. Others in the package are
     * ignored.
     */
    private void validateHasPermissionsToImportSharedResource(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem sharedResourceCat = pkg.getItem("categories", "shared_resource");
        if (sharedResourceCat == null) return;

        boolean requireAddPermission = false;
        for (IFMEConfigurationItem sharedResourceItem : sharedResourceCat.getItems("shared_resources")) {
            String name = sharedResourceItem.getName();
            String type = sharedResourceItem.getType();

            boolean exists = this.sharedResourceManager_.sharedResourceExists(name);
            boolean isFileResource = type.equals("FILE");
            // FILE resources are always checked. Any other type is checked only when it was
            // selected as a resource connection.
            boolean isSelectedResourceConnection = !isFileResource && isSelected(new ItemId(ImportItemType.RESOURCE_CONNECTION, name));
            if (!isSelectedResourceConnection && !isFileResource) {
                continue;
            }
            IFMESharedResource sharedResource = this.migBuilder_.buildSharedResource(sharedResourceItem);
            if (!exists) {
                requireAddPermission = true;
            } else if (updateMode_) {
                IFMESharedResource targetSharedResource = this.sharedResourceManager_.getSharedResource(name);
                // An existing resource that is not updatable needs no update privilege, because
                // nothing on it would change.
                if (targetSharedResource.isUpdatable()) {
                    checkPermission("sharedresource", name, "SR_UPDATE_SR", resBundle_.getMessage(409821, new Object[]{name}), issues);
                }
            }
            // The upload check depends on the package's resource being migratable and on update
            // mode. It runs whether or not the resource already exists, and only when the package
            // carries file infos for it.
            if (sharedResource.isMigratable() && this.updateMode_) {
                List<IFMEConfigurationItem> fileInfos = sharedResourceItem.getItems("shared_resource_file_infos");
                if (!fileInfos.isEmpty()) {
                    checkPermission("sharedresource", name, "SR_UPLOAD", resBundle_.getMessage(409564, new Object[]{name}), issues);
                }
            }
        }
        if (requireAddPermission) {
            checkPermission("category", "SharedResources", "SR_ADD_SR", resBundle_.getMessage(409563, new Object[0]), issues);
        }
    }

    private void validateHasPermissionsToImportNamedConnection(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem namedConnectionCat = pkg.getItem("categories", "named_connection");
        if (namedConnectionCat == null)
            return;
        boolean requireAddConnectionPermission = false;
        boolean requireAddUpdateWebServicePermission = false;
        boolean requireAddUpdateDatabaseTypePermission = false;

        List<IFMEConfigurationItemFile> fileList = namedConnectionCat.getFiles("named_connection_files");
        if (fileList != null && !fileList.isEmpty()) {
            // Only the first named-connection file is read. Any further files in the list are not
            // checked.
            IFMEConfigurationItemFile file = fileList.get(0);

            List<IFMENamedConnection> connections = this.namedConnectionManager_.readNamedConnections(file.getFile());
            List<String> webServiceNames = new ArrayList<>();
            List<String> databaseTypeNames = new ArrayList<>();
            for (IFMENamedConnection connection : connections) {
                String connectionName = connection.getName();

                // Unselected connections are skipped entirely, so their web service or database
                // type families add no requirement either.
                if (!isSelected(new ItemId(ImportItemType.CONNECTION, connectionName))) {
                    continue;
                }
                if (!this.namedConnectionManager_.namedConnectionExists(connectionName)) {
                    requireAddConnectionPermission = true;
                } else if (this.updateMode_) {
                    checkPermission("namedconnection", connectionName, "NC_NAMEDCONNECTION_UPDATE", resBundle_.getMessage(409567, new Object[]{connectionName}), issues);
                }

                if (connection instanceof IFMEDatabaseConnection) {
                    databaseTypeNames.add(connection.getFamily());
                    continue;
                }
                webServiceNames.add(connection.getFamily());
            }

            // A web service family needs the save privilege when it is absent, or in update mode
            // even when present. The list may hold duplicates; that only sets the same flag again.
            for (String webServiceName : webServiceNames) {
                if (this.namedConnectionManager_.webServiceExists(webServiceName) && !this.updateMode_)
                    continue;
                requireAddUpdateWebServicePermission = true;
            }

            // Database types follow the same rule as web services but map to a separate privilege.
            for (String databaseTypeName : databaseTypeNames) {
                if (this.namedConnectionManager_.databaseTypeExists(databaseTypeName) && !this.updateMode_)
                    continue;
                requireAddUpdateDatabaseTypePermission = true;
            }

            if (requireAddConnectionPermission) {
                checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTION_ADD", resBundle_.getMessage(409566, new Object[0]), issues);
            }
            if (requireAddUpdateWebServicePermission) {
                checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE", resBundle_.getMessage(409565, new Object[0]), issues);
            }
            if (requireAddUpdateDatabaseTypePermission) {
                checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTIONS_SAVE_DATABASETYPE", resBundle_.getMessage(409949, new Object[0]), issues);
            }
        }
    }

    private void validateHasPermissionsToImportFavorite(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem favoriteCat = pkg.getItem("categories", "favorite");
        if (favoriteCat == null) return;

        // The set holds each repository once, so a repository referenced by many favorites is
        // checked only once.
        Set<String> repositories = new HashSet<>();

        for (IFMEConfigurationItem category : favoriteCat.getItems("repository_items")) {
            String repositoryName = category.getStringAttribute("repository_name");
            repositories.add(repositoryName);
        }

        for (String repository : repositories) {
            // Favorites in a repository missing on this server add no requirement here.
            if (this.repositoryManager_.repositoryExists(repository)) {
                checkPermission("repository", repository, "REP_ADD_FAVORITE_ITEM", resBundle_.getMessage(409568, new Object[]{repository}), issues);
            }
        }
    }

    private void validateHasPermissionsToImportCleanup(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem cleanupCat = pkg.getItem("categories", "cleanup");
        if (cleanupCat == null)
            return;
        // In update mode, any cleanup_config item needs the manage privilege. The loop below
        // applies the same rule to items of that type.
        boolean requireManagePermission = (!cleanupCat.getItems("cleanup_config").isEmpty() && updateMode_);
        for (IFMEConfigurationItem item : cleanupCat.getItems()) {
            if (item.getType().equals("cleanup_config")) {
                if (updateMode_) {
                    requireManagePermission = true;
                }
                continue;
            }
            String taskName = item.getName();
            String taskCategory = item.getStringAttribute("category");
            boolean taskExists = this.cleanupManager_.taskExists(taskCategory, taskName);
            // A cleanup task needs the add-task privilege if it is new, or in update mode even if
            // it exists. There is no separate update privilege.
            if (!taskExists || updateMode_) {
                requireManagePermission = true;
            }
        }
        if (requireManagePermission) {
            checkPermission("category", "Cleanup", "CU_ADDTASK", resBundle_.getMessage(409569, new Object[0]), issues);
        }
    }

    private void validateHasPermissionsToImportAutomation(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem automationCat = pkg.getItem("categories", "automation");
        if (automationCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem automation : automationCat.getItems("automations")) {
            // The automation's package name is turned into a UUID to look it up. The update
            // message shows its display name attribute, while the check uses the raw package name.
            if (!this.automationManager_.automationExists(Utils.toAutomationUuid(automation.getName(), this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("automation", automation.getName(), "AUTOMATION_UPDATE", this.resBundle_.getMessage(409728, new Object[]{automation.getStringAttribute("name")}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "Automations", "AUTOMATION_CREATE", this.resBundle_.getMessage(409727, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportServerApp(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem serverAppCat = pkg.getItem("categories", "server_app");
        if (serverAppCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem serverApp : serverAppCat.getItems("server_apps")) {
            String id = serverApp.getName();
            String name = serverApp.getStringAttribute("name");
            // The check uses the raw id string, while the message shows the name attribute.
            if (!this.serverAppsManager_.serverAppExists(Utils.toAppUuid(id, this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("serverapp", id, "APP_UPDATE", this.resBundle_.getMessage(409766, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerApps", "APP_CREATE", this.resBundle_.getMessage(409765, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportServerARApp(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem arAppCategory = pkg.getItem("categories", "server_ar_app");
        if (arAppCategory == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem app : arAppCategory.getItems("server_ar_apps")) {
            String id = app.getName();
            String name = app.getStringAttribute("name");
            if (!this.serverAppsManager_.serverARAppExists(Utils.toARAppUuid(id, this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("serverarapp", id, "APP_AR_UPDATE", this.resBundle_.getMessage(409944, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerARApps", "APP_AR_CREATE", this.resBundle_.getMessage(409945, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportServerAppSuite(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem category = pkg.getItem("categories", "server_app_suite");
        if (category == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem suite : category.getItems("server_app_suites")) {
            String id = suite.getName();
            String name = suite.getStringAttribute("name");
            if (!this.serverAppsManager_.serverAppSuiteExists(Utils.toAppSuiteUuid(id, this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("serverappsuite", id, "APP_SUITE_UPDATE", this.resBundle_.getMessage(409791, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerAppSuites", "APP_SUITE_CREATE", this.resBundle_.getMessage(409790, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportServerAutomationApp(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem serverAutomationAppCat = pkg.getItem("categories", "server_automation_app");
        if (serverAutomationAppCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem automationApp : serverAutomationAppCat.getItems("server_automation_apps")) {
            String id = automationApp.getName();
            String name = automationApp.getStringAttribute("name");
            if (!this.serverAppsManager_.serverAutomationAppExists(Utils.toAutomationAppUuid(id, this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("serverautomationapp", id, "APP_AUTOMATION_UPDATE", this.resBundle_.getMessage(409839, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerAutomationApps", "APP_AUTOMATION_CREATE", this.resBundle_.getMessage(409840, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportProject(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem projectCat = pkg.getItem("categories", "project");
        if (projectCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem projectItem : projectCat.getItems("projects")) {
            if (!this.projectManager_.projectExists(Utils.toProjectUuid(projectItem.getName(), this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            // Projects use projectUpdateMode_, not updateMode_. An import can update other
            // existing items while leaving existing projects alone, or the other way round.
            if (this.projectUpdateMode_) {
                String projectID = projectItem.getName();
                String projectName = projectItem.getStringAttribute("name");
                checkPermission("project", projectID, "PROJ_UPDATEPROJECT", this.resBundle_.getMessage(409571, new Object[]{projectName}), issues);
            }
        }
        if (requireAddPermission)
            checkPermission("category", "Projects", "PROJ_ADDPROJECT", this.resBundle_.getMessage(409570, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportStream(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem streamCat = pkg.getItem("categories", "stream");
        if (streamCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem stream : streamCat.getItems("streams")) {
            if (!this.streamManager_.streamExists(Utils.toStreamUuid(stream.getName(), this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("stream", stream.getName(), "STREAM_UPDATE", this.resBundle_.getMessage(409794, new Object[]{stream.getStringAttribute("name")}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "Streams", "STREAM_CREATE", this.resBundle_.getMessage(409793, new Object[0]), issues);
    }

    private void validateHasPermissionsToImportDeploymentParameter(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem deploymentParamCat = pkg.getItem("categories", "deploymentParameter");
        if (deploymentParamCat == null)
            return;
        for (IFMEConfigurationItem deploymentParam : deploymentParamCat.getItems("deploymentParameters")) {
            String dpName = deploymentParam.getName();
            // Only parameters the user selected are checked. Unselected ones are skipped whether
            // or not they exist.
            if (!isSelected(new ItemId(ImportItemType.DEPLOYMENT_PARAMETER, dpName)))
                continue;
            if (!this.deploymentParameterManager_.deploymentParameterExists(dpName)) {
                // Unlike the other categories, the create check runs once per missing parameter.
                // Three missing parameters without the privilege add the same issue three times.
                checkPermission("category", "DeploymentParameters", "DEPLOYMENT_PARAMETER_CREATE", this.resBundle_.getMessage(409923, new Object[0]), issues);
                continue;
            }
            if (this.updateMode_)
                checkPermission("deploymentparameter", dpName, "DEPLOYMENT_PARAMETER_UPDATE", this.resBundle_.getMessage(409922, new Object[]{dpName}), issues);
        }
    }

    /**
     * Packages are governed by one category privilege, checked through checkCategoryPermission
     * rather than the per-resource check.
     */
    private void validateHasPermissionsToImportPackage(IFMEConfigurationPackage pkg, List<String> issues)
    {
        IFMEConfigurationItem packageCat = pkg.getItem("categories", "package");
        if (packageCat == null) {
            return;
        }

        List<IFMEConfigurationItem> packages = packageCat.getItems("packages");

        boolean allPackagesExisting = packages.stream().allMatch(item -> {
            try {
                return this.packageManager_.packageExists(item.getAttribute("uid").getValue(), item.getAttribute("publisherUid").getValue());
            } catch (FMEServerException e) {
                // The stream lambda cannot throw the checked FMEServerException, so it is wrapped.
                // The wrapper escapes this method uncaught and stops validation, unlike a denied
                // permission.
                throw new FMEServerRuntimeException(e);
            }
        });

        // An empty package list returns before any check. Outside update mode, upload is needed
        // only when at least one package is not already installed (matched by uid and
        // publisherUid). In update mode, any non-empty list needs it.
        boolean noPackagesToUpload = packages.isEmpty() || (!updateMode_ && allPackagesExisting);
        if (noPackagesToUpload) {
            return;
        }

        checkCategoryPermission("UPLOAD_PACKAGES", resBundle_.getMessage(409924, new Object[0]), issues);
    }

    private void checkPermission(String securityResourceType, String securityResourceName, String requiredPrivilege, String issue, List<String> list) {
        try {
            // Denial is reported only by adding the issue text to the list, never by throwing.
            // Collecting every missing privilege lets one validation pass report them all
            // together.
            boolean permitted = this.authorizationProvider_.isPermitted(this.identity_, Arrays.asList(new String[] { securityResourceType, securityResourceName }), Collections.singletonList(requiredPrivilege));
            if (!permitted)
                list.add(issue);
        } catch (FMEServerAuthorizationException e) {
            // An authorization failure counts the same as a denial, so the caller still gets the
            // human-readable issue text.
            list.add(issue);
        }
    }

    /**
     * Checks a privilege against the user name alone, with no resource type or name.
     */
    private void checkCategoryPermission(String privilege, String issue, List<String> issues) {
        try {
            boolean permitted = this.authorizationProvider_.isCategoryPermitted(this.identity_.getUserName(), privilege);
            if (!permitted)
                issues.add(issue);
        } catch (FMEServerException e) {
            // This adds the exception's own message, not the supplied issue text, so the reported
            // reason differs from a plain denial.
            issues.add(e.getMessage());
        }
    }
}
