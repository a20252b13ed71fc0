package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEDataCollection;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.management.security.FMESAMLCertificates;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLCertificates;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.ImportSource;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportChangeSet;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpoint;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationSchema;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationTag;
import COM.elrolix.fmeserver.datavirtualization.UpdateDataVirtualizationApi;
import COM.elrolix.fmeserver.packages.PackageDowngradeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Applies exported configuration items to the server. Each import method decides whether an item
 * is created, overwritten or skipped, and routes the change through alter so the run type and item
 * selection decide what is applied and recorded.
 */
public class MigrationImportRequest extends MigrationRequest {

    private final boolean updateMode_;
    private final boolean projectUpdateMode_;
    private final boolean disableProjectItems_;
    private final IMigrationConstants.RunType runType_;

    private final ImportChangeSet changeSet_;
    private final ItemSelector itemSelector_;

    private void importServerAutomationApp(IFMEConfigurationItem item) throws FMEServerException {

        UUID id = Utils.toAutomationAppUuid(item.getName(), resBundle_);
        String name = item.getStringAttribute("name");
        boolean appExists = serverAppsManager_.serverAutomationAppExists(id);

        logger_.inform(409834, name);

        IFMEServerAutomationApp app = migBuilder_.buildServerAutomationApp(item);
        // The owner is looked up before the skip decision, so skipped apps are still reported with
        // their owner.
        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"), 409835, 409912, name);

        if (appExists && !updateMode_) {
            logger_.inform(409833, name);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else if (!appExists && !serverAppsManager_.appNameValid(name)) {
            logger_.warn(409869, name);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else {
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            // The last-save user is looked up only when the app is actually created or updated.
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(item.getUuidAttribute("lastsaveuserid"), 409836, 409913, name);

            if (appExists) {
                logger_.inform(409837, name);
                alter(
                        () -> serverAppsManager_.importUpdateServerAutomationApp(
                                app,
                                ownerResult.userName(),
                                lastSaved,
                                lastSaveUserResult.userID()
                        ),
                        ImportItem.build(app, ownerResult, ImportAction.OVERWRITTEN)
                );
            } else {
                logger_.inform(409838, name);
                alter(
                        () -> serverAppsManager_.importAddServerAutomationApp(
                                app,
                                ownerResult.userName(),
                                ownerResult.userID(),
                                lastSaved,
                                lastSaveUserResult.userID()
                        ),
                        ImportItem.build(app, ownerResult, ImportAction.CREATED)
                );
            }

            // Each image is optional. If the item lists an image file that cannot be found,
            // getFirstFileFromConfigurationItem throws, and any remaining images are left
            // unapplied.
            File icon = getFirstFileFromConfigurationItem(item, "icons", id.toString());
            if (icon != null) {
                alter(() -> serverAppsManager_.updateServerAutomationAppFile(id, IFMEServerAutomationApp.FileType.ICON, icon));
            }
            File heading = getFirstFileFromConfigurationItem(item, "headingimage", id.toString());
            if (heading != null) {
                alter(() -> serverAppsManager_.updateServerAutomationAppFile(id, IFMEServerAutomationApp.FileType.HEADINGIMAGE, heading));
            }
            File banner = getFirstFileFromConfigurationItem(item, "bannerimage", id.toString());
            if (banner != null) {
                alter(() -> serverAppsManager_.updateServerAutomationAppFile(id, IFMEServerAutomationApp.FileType.BANNER, banner));
            }
            File footer = getFirstFileFromConfigurationItem(item, "footerimage", id.toString());
            if (footer != null) {
                alter(() -> serverAppsManager_.updateServerAutomationAppFile(id, IFMEServerAutomationApp.FileType.FOOTER, footer));
            }
            File footerBanner = getFirstFileFromConfigurationItem(item, "footerbannerimage", id.toString());
            if (footerBanner != null) {
                alter(() -> serverAppsManager_.updateServerAutomationAppFile(id, IFMEServerAutomationApp.FileType.FOOTERBANNER, footerBanner));
            }
        }
    }

    /**
     * Returns null when the item has no file of this type. Throws when an entry exists but its
     * file is null or absent on disk. objectName is used only in the error message.
     */
    private File getFirstFileFromConfigurationItem(IFMEConfigurationItem item, String fileItemType, String objectName) throws FMEServerException {
        IFMEConfigurationItemFile fileItem = item.getFirstFile(fileItemType);
        if (fileItem != null) {
            File iconFile = fileItem .getFile();
            // A listed but missing file is treated as an error rather than as "no file".
            if (iconFile == null || !iconFile.exists()) {
                throw new FMEServerException ( resBundle_.getMessage (409506, objectName, fileItem.getName()) );
            } else {
                return iconFile;
            }
        }
        return null;
    }

    private boolean importStream(IFMEConfigurationItem streamItem) throws FMEServerException {
        UUID id = Utils.toStreamUuid( streamItem.getName(), resBundle_);
        String name = streamItem.getStringAttribute("name");

        Optional<IFMEStream> optionalStream = streamManager_.getOptionalStream(id);

        IFMEStream importStream = migBuilder_.buildStream(streamItem);
        UserLookupResult userResult = lookUpImportUserWithStatus(
                streamItem.getUuidAttribute("ownerid"),
                409799,
                409914,
                name
        );

        // An existing stream is skipped unless in update mode. The owner is still looked up so the
        // skipped entry reports it.
        if (optionalStream.isPresent() && !updateMode_) {
            logger_.inform(409795, name);
            alter(ImportItem.build(importStream, userResult, ImportAction.SKIPPED));
            return false;
        }

        Date lastCreated = getDate(streamItem.getStringAttribute("created"));
        Date lastSaved = getDate(streamItem.getStringAttribute("updated"));

        logger_.inform(409796, name);
        // disableProjectItems_ forces every imported stream to be disabled, whatever its exported
        // state.
        boolean enabled = !disableProjectItems_ && importStream.getEnabled();

        if (optionalStream.isPresent()) {
            logger_.inform(409798, name);

            // Logged only when this import turns an enabled target stream off.
            if (optionalStream.get().getEnabled() && !enabled) {
                logger_.inform(409889, name);
            }
            alter(
                    () -> streamManager_.updateStream(
                            id,
                            name,
                            lastSaved,
                            enabled,
                            importStream.getDescription(),
                            importStream.getLastUpdatedUserID(),
                            importStream.getTransformationRequestString()
                    ),
                    ImportItem.build(importStream, userResult, ImportAction.OVERWRITTEN)
            );
        } else {
            logger_.inform(409797, name);
            // This must come before the ImportItem is built on the next call, so the recorded item
            // carries the forced enabled state. The update path passes the flag explicitly
            // instead.
            importStream.setEnabled(enabled);
            alter(
                    () -> streamManager_.createStream(importStream, lastCreated, lastSaved, userResult.userID()),
                    ImportItem.build(importStream, userResult, ImportAction.CREATED)
            );
        }

        // Returns false both when the stream is skipped and on a dry run, and true only when a
        // create or update was issued. A dry run still records CREATED or OVERWRITTEN above.
        return runType_ != IMigrationConstants.RunType.DRY_RUN;
    }

    private void importFmePackage(IFMEConfigurationItem fpkgItem) throws FMEServerException {
        // An existing package is skipped unless in update mode or the existing one is only a stub

        String uid = fpkgItem.getStringAttribute("uid");
        String publisherUid = fpkgItem.getStringAttribute("publisherUid");
        Optional<IFMEPackage> fpkg = packageManager_.getPackage(uid, publisherUid);
        boolean present = fpkg.isPresent();
        // A stub is replaced even when not in update mode.
        boolean skipImport = present && !updateMode_ && !fpkg.get().isStub();

        IFMEPackage importFpkg = migBuilder_.buildPackage(fpkgItem, this::getDate);
        if (skipImport) {
            logger_.inform(411706, publisherUid, uid);
            alter(ImportItem.build(importFpkg, ImportAction.SKIPPED));
        } else {
            logger_.inform(411709, publisherUid, uid);
            ImportAction importAction;
            if (!present) {
                logger_.inform(411707, publisherUid, uid);
                importAction = ImportAction.CREATED;
            } else {
                logger_.inform(411708, publisherUid, uid);
                importAction = ImportAction.OVERWRITTEN;
            }

            try {
                alter(() -> packageManager_.registerPackage(importFpkg), ImportItem.build(importFpkg, importAction));
            } catch (PackageDowngradeException e) {
                IFMEPackage existing = e.getExisting();
                IFMEPackage candidate = e.getCandidate();
                logger_.inform(411711, publisherUid, uid, existing.getVersion(), candidate.getVersion());
                return;
            }

            // The package file is copied only after registration has succeeded, to the engine
            // shared resource at the package's own file path. An item with no fpkg file registers
            // the package without copying a file.
            IFMEConfigurationItemFile itemFile = fpkgItem.getFirstFile("fpkg");
            if (itemFile != null) {
                alter(() -> sharedResourceFileSystemManager_.receiveFile(
                        "FME_SHAREDRESOURCE_ENGINE",
                        new FMEPath(importFpkg.getFilePath()),
                        itemFile.getFile()
                ));
            }
        }
    }

    private void importDeploymentParameter(IFMEConfigurationItem parameterItem) throws FMEServerException {
        // The parameter value is carried over only in a legacy run. All other run types import the
        // definition without its value.
        boolean skipValue = runType_ != IMigrationConstants.RunType.LEGACY;

        String name = parameterItem.getName();

        IFMEDeploymentParameter importParameter = migBuilder_.buildDeploymentParameter(parameterItem, this::getDate);
        UserLookupResult userResult = lookUpImportUserWithStatus(
                parameterItem.getUuidAttribute("ownerId"),
                409893,
                409919,
                name
        );

        Optional<IFMEDeploymentParameter> existingParameter = deploymentParameterManager_.getOptionalDeploymentParameter(name);

        if (existingParameter.isPresent()) {
            // An existing parameter is skipped when not in update mode. It is also skipped when
            // its value would be dropped and its root type already matches, since such an update
            // would carry neither a value nor a type change.
            if (!updateMode_ || (skipValue && importParameter.getRootType().equals(existingParameter.get().getRootType()))) {
                logger_.inform(409890, name);
                alter(ImportItem.build(importParameter, userResult, ImportAction.SKIPPED));
            } else {
                logger_.inform(409892, name);
                alter(
                        () -> deploymentParameterManager_.updateDeploymentParameter(
                                importParameter,
                                skipValue
                        ),
                        ImportItem.build(importParameter, userResult, ImportAction.OVERWRITTEN)
                );
            }
        } else {
            logger_.inform(409891, name);
            alter(
                    () -> deploymentParameterManager_.createDeploymentParameter(
                            importParameter,
                            userResult.userID(),
                            skipValue
                    ),
                    ImportItem.build(importParameter, userResult, ImportAction.CREATED)
            );
        }
    }

    private void importFMETopic(IFMEConfigurationItem topicItem) throws FMEServerException {
        logger_.inform(409638, topicItem.getName());

        IFMETopic topic = migBuilder_.buildTopic(topicItem);

        UserLookupResult userResult = lookUpImportUserWithStatus(
                topicItem.getUuidAttribute("ownerid"),
                409533,
                409901,
                topic.getName()
        );
        UUID owner = userResult.userID();

        // The existence check goes by topic name, so a topic with the same name on the target is
        // updated or skipped, never duplicated.
        if (!notificationManager_.topicExists(topic.getName())) {
            logger_.inform(409639, topic.getName());
            alter(() -> notificationManager_.addTopic(owner, topic), ImportItem.build(topic, userResult, ImportAction.CREATED));
        } else if (updateMode_) {
            logger_.inform(409640, topic.getName());
            alter(() -> notificationManager_.updateTopic(topic), ImportItem.build(topic, userResult, ImportAction.OVERWRITTEN));
        } else {
            logger_.inform(409641, topic.getName());
            alter(ImportItem.build(topic, userResult, ImportAction.SKIPPED));
        }
    }

    /**
     * Any of the three parts is null when the item has no file of that type.
     */
    private IFMESAMLCertificates getSAMLCertificates(IFMEConfigurationItem item, String id) throws FMEServerException {
        byte[] spKey = getFileAsBytes(item, "spKeys", id);
        byte[] spCert = getFileAsBytes(item, "spCertificates", id);
        byte[] idpCert = getFileAsBytes(item, "idpCertificates", id);
        return new FMESAMLCertificates(spKey, spCert, idpCert);
    }

    private byte[] getFileAsBytes(IFMEConfigurationItem item, String fileItemType, String name) throws FMEServerException {
        File file = getFirstFileFromConfigurationItem(item, fileItemType, name);

        if (file != null) {
            try {
                return FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
                // IOException is wrapped so callers only handle FMEServerException.
                throw new FMEServerException(e);
            }
        }
        return null;
    }

    private void importPasswordReuseCheckConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        // The target's settings are overwritten in update mode, or when its reuse check is
        // currently disabled. An enabled check on the target is left untouched.
        if (updateMode_) {
            logger_.inform(409858);
            overwritePasswordReuseCheckConfiguration(item);
        } else if (!configurationManager_.isPasswordReuseCheckEnabled()) {
            logger_.inform(409859);
            overwritePasswordReuseCheckConfiguration(item);
        } else {
            logger_.inform(409860);
        }
    }

    private void overwritePasswordReuseCheckConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        configurationManager_.updatePasswordReuseCheckConfig(migBuilder_.buildPasswordReuseCheckConfigImport(item));
    }

    private void importDataVirtualization(IFMEConfigurationItem item) throws FMEServerException {

        UUID apiID = Utils.toDvApiUuid(item.getName(), resBundle_);
        boolean apiExists = dataVirtualizationManager_.apiExists(apiID);

        String title = item.getStringAttribute("title");
        String namespace = item.getStringAttribute("namespace");
        logger_.inform(409967, title, namespace);

        UpdateDataVirtualizationApi api = migBuilder_.buildDataVirtualizationApi(item, this::getDate);

        UserLookupResult ownerResult = lookUpImportUserWithStatus(
                item.getUuidAttribute("ownerId"),
                409970,
                409971,
                api.title()
        );

        // An existing API is left as is unless in update mode. Its tags, schemas and endpoints are
        // built only when the API will be written.
        if (apiExists && !updateMode_) {
            logger_.inform(409972, api.title(), api.namespace());
        } else {
            List<DataVirtualizationTag> tags = new ArrayList<>();
            for (IFMEConfigurationItem tagItem : item.getItems("tags")) {
                tags.add(migBuilder_.buildDataVirtualizationTag(tagItem));
            }

            List<DataVirtualizationSchema> schemas = new ArrayList<>();
            for (IFMEConfigurationItem schemaItem : item.getItems("schemas")) {
                schemas.add(migBuilder_.buildDataVirtualizationSchema(schemaItem));
            }

            List<DataVirtualizationEndpoint> endpoints = new ArrayList<>();
            for (IFMEConfigurationItem endpointItem : item.getItems("endpoints")) {
                endpoints.add(migBuilder_.buildDataVirtualizationEndpoint(endpointItem));
            }

            // The add path assigns the looked-up owner. The update path leaves ownership as it is.
            if (apiExists) {
                logger_.inform(409969, api.title(), api.namespace());
                dataVirtualizationManager_.importUpdateApi(api, tags, schemas, endpoints);
            } else {
                logger_.inform(409968, api.title(), api.namespace());
                dataVirtualizationManager_.importAddApi(api, ownerResult.userID(), tags, schemas, endpoints);
            }
        }
    }

    private void importDataCollection(IFMEConfigurationItem item) throws FMEServerException {
        // The target's setting is overwritten in update mode, or when data collection is currently
        // enabled there. A disabled target stays disabled. This is the reverse of the password
        // reuse rule above.
        if (updateMode_) {
            logger_.inform(409978);
            overwriteDataCollection(item);
        } else if (configurationManager_.isDataCollectionEnabled()) {
            logger_.inform(409979);
            overwriteDataCollection(item);
        } else {
            logger_.inform(409980);
        }
    }

    private void overwriteDataCollection(IFMEConfigurationItem item) throws FMEServerException {
        IFMEDataCollection dataCollection = migBuilder_.buildDataCollectionConfigImport(item);
        // Only the enabled flag is taken from the imported configuration.
        configurationManager_.updateDataCollectionEnabled(dataCollection.isEnabled());
    }

    private void overwriteUsageStatisticsID(IFMEConfigurationItem item) throws FMEServerException {
        logger_.inform(409988);
        UUID usageStatisticsID = migBuilder_.buildUsageStatisticsConfigImport(item);
        usageStatisticsManager_.updateUsageStatsID(usageStatisticsID);
    }

    private String resolveUsername(UUID userID, IFMEConfigurationItem item) throws FMEServerException {
        Optional<String> optionalUsername = securityManager_.getUserAccountName(userID);
        String username;
        // An existing account's name on the target wins over the exported name. A mismatch is
        // logged, and the exported name is used only when the id is unknown on the target.
        if (optionalUsername.isPresent()) {
            username = optionalUsername.get();
            if (!username.equals(item.getStringAttribute("username"))) {
                logger_.inform(
                        409896,
                        userID,
                        item.getStringAttribute("username"),
                        username,
                        username
                );
            }
        } else {
            username = item.getStringAttribute("username");
        }
        return username;
    }

    private String resolveRoleName(UUID roleID, IFMEConfigurationItem item) throws FMEServerException {
        Optional<String> optionalRoleName = securityManager_.getUserRoleName(roleID);
        String roleName;
        // An existing role's name on the target wins over the exported name. A mismatch is logged,
        // and the exported name is used only when the id is unknown on the target.
        if (optionalRoleName.isPresent()) {
            roleName = optionalRoleName.get();
            if (!roleName.equals(item.getStringAttribute("name"))) {
                logger_.inform(
                        409895,
                        roleID,
                        item.getStringAttribute("name"),
                        roleName,
                        roleName
                );
            }
        } else {
            roleName = item.getStringAttribute("name");
        }
        return roleName;
    }

    private String resolveProjectName(UUID projectID, String sourceProjectName) throws FMEServerException {
        Optional<String> optionalTargetProjectName = projectManager_.getProjectName(projectID);
        // A project id that is unknown on the target keeps its source name.
        if (optionalTargetProjectName.isEmpty()) {
            return sourceProjectName;
        }
        String targetProjectName = optionalTargetProjectName.get();
        // In project update mode, a differing target name is replaced by the source name.
        if (!targetProjectName.equals(sourceProjectName)) {
            // Outside project update mode, the existing target name is kept even when it differs.
            if (projectUpdateMode_) {
                logger_.inform(409921, projectID, sourceProjectName, targetProjectName, sourceProjectName);
                return sourceProjectName;
            }
        }
        return targetProjectName;
    }

    @FunctionalInterface
    protected interface AlteringImportAction {
        void apply() throws FMEServerException;
    }

    /**
     * Apply the given action according to the run type, without recording an item.
     * When this is a dry run, the action is not applied and nothing is added
     * to the change set.
     * @param action If non-null, an action to be applied
     * @throws FMEServerException if there are FME server errors
     */
    protected void alter(AlteringImportAction action)
            throws FMEServerException {
        alter(action, null);
    }

    /**
     * Add information about the given item to the intended import change set.
     * @param importItem information about the package and its intended import action
     */
    protected void alter(ImportItem importItem)
            throws FMEServerException {
        alter(null, importItem);
    }

    /**
     * With a dry-run import, do not modify the FME server configuration and record
     * the given import item as a change set entry. With a quick import, apply the action
     * to the server, if given, and add the import item as an entry. With a regular run,
     * apply the action only if the item is selected and record the item change.
     * With a legacy run, only apply the action.
     * @param action If non-null, applies in the server
     * @param importItem If non-null, describes item being be processed and import result
     */
    protected void alter(AlteringImportAction action, ImportItem importItem)
            throws FMEServerException {
        // Outside a legacy run, every recorded item is tagged as a project item or a dependency.
        // getItemSource reads projectGraph_, so the graph must be set before any item is recorded
        // in a non-legacy run.
        boolean hasAction = (action != null);
        boolean hasItem = (importItem != null);
        if (hasItem && !runType_.equals(IMigrationConstants.RunType.LEGACY)) {
            importItem = importItem.withSource(getItemSource(importItem));
        }
        // Summary of the run types. Dry run applies nothing and records every item. Quick import
        // applies and records everything. Run-ready applies only selected items. Legacy applies
        // everything and records nothing.
        switch (runType_) {
            case RUN_READY:
                // An action passed without an item runs here whatever the selection state, because
                // there is no id to check.
                if (!hasItem) {
                    // Run the action if there is one, with no information about the item
                    if (hasAction) {
                        action.apply();
                    }
                    break;
                } else {
                    // This is a regular run for which the change is to be reported
                    boolean isSelected = true;
                    // Apply the regular update, but only if it is selected
                    try {
                        // If the item's type cannot be selected, isSelected keeps its default of
                        // true, so the action still runs and the item is recorded as selected.
                        isSelected = itemSelector_.isSelected(importItem.id());
                    } catch (NonSelectableTypeException e) {
                        // Proceed to perform the action
                        logger_.warn(408457, importItem.type(), importItem.untypedId());
                    }
                    // Rebuild the importItem to include selection status
                    importItem = importItem.withSelected(isSelected);
                    // A selected item with no action is recorded without changing the server. An
                    // unselected item has its action dropped and its recorded action replaced by
                    // SKIPPED.
                    if (isSelected && hasAction){
                        action.apply();
                    } else if (!isSelected) {
                        logger_.inform(408456, importItem.type(), importItem.untypedId());
                        importItem = importItem.withAction(ImportAction.SKIPPED);
                    } 
                    // Run-ready uses upsertItem, while dry and quick runs use addItem.
                    changeSet_.upsertItem(importItem);
                }
                break;
            case DRY_RUN:
                // This is logged on every call during a dry run, including calls that carry no
                // item.
                logger_.inform(408453);
                if (hasItem) {
                    changeSet_.addItem(importItem);
                }
                break;
            case QUICK_IMPORT:
                if (hasAction) {
                    action.apply();
                }
                if (hasItem) {
                    changeSet_.addItem(importItem);
                }
                break;
            case LEGACY:
                if (hasAction) {
                    action.apply();
                }
                break;
            default:
                throw new RuntimeException("Unrecognized migration RunType");
        }
    }

    private final Set<String> rootProjectItemIdentifiers = new HashSet<>();
    private ProjectGraph projectGraph_ = null;

    private ImportSource getItemSource(ImportItem importItem) {
        Optional<IFMEConfigurationItem> rootProject = projectGraph_.getTopLevelProject();

        // Edge case: if the item equals the root project then it originated from the project
        if (rootProject.isPresent() && rootProject.get().getName().equals(importItem.untypedId())) {
            return ImportSource.PROJECT_ITEM;
        }

        // Otherwise check whether the item is in the root project graph
        return rootProjectItemIdentifiers.contains(importItem.getImportPackageIdentifier())
                ? ImportSource.PROJECT_ITEM
                : ImportSource.DEPENDENCY;
    }

    public boolean isDryRun() {
        return runType_ == IMigrationConstants.RunType.DRY_RUN;
    }

    /**
     * Determine whether an item is selected by the current import request
     * @param id identifying an item
     * @return true if the item is to be imported, false if it is to be skipped
     */
    public boolean isSelected(ItemId id) {
        return itemSelector_.isSelected(id);
    }
}
