/*
 * Applies an extracted configuration migration package to this server, creating, overwriting or
 * skipping each kind of configuration item. A caller gets the archive, from a shared resource
 * through getImportPackageFile if needed, turns it into a package with extractPackage, runs
 * importPackage, and finally calls cleanTempFolder. importPackage validates the package version,
 * upgrades the package, builds the project graph, checks the encryption key, resolves conflicts
 * and, outside dry runs, checks privileges before importMigrationData walks the categories in a
 * fixed order. Security items come first because they fill userAccounts_, newUserAccounts and
 * fallbackOwner_, which every later owner lookup reads. Most writes are wrapped in alter, which
 * uses the run type and the item selector to decide whether a write runs and what goes into the
 * change set.
 */
package COM.elrolix.fmeserver.configuration.migration.request;
import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEEngineAssignRule;
import COM.elrolix.fmeserver.FMEJobRoutingRule;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMERepositoryItem;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEDataCollection;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.FMESAMLCertificates;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLCertificates;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.namedconnection.IFMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.ImportConfiguration;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ImportSource;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.GenericImportItemData;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportChangeSet;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.SynchronousImportChangeSet;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpoint;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationSchema;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationTag;
import COM.elrolix.fmeserver.datavirtualization.UpdateDataVirtualizationApi;
import COM.elrolix.fmeserver.packages.PackageDowngradeException;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineInfo;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class defining an import request.
 *
 * Applies a migration package to the server. Items are created when missing and overwritten only
 * when update mode is on.
 *
 * Applies exported configuration items to the server. Each import method decides whether an item
 * is created, overwritten or skipped, and routes the change through alter so the run type and item
 * selection decide what is applied and recorded.
 *
 * Imports configuration items from a migration package into this server and records each outcome
 * through alter as created, overwritten or skipped. Existing items are overwritten only in update
 * mode.
 *
 * Imports configuration items into the server. In update mode existing settings and items are
 * overwritten. Otherwise a system setting is written only where the target has it disabled or
 * undefined, and an existing automation, app or suite is recorded as SKIPPED.
 *
 * Checks whether the requesting identity holds every privilege that importing a package would use,
 * adding one message per missing privilege to the issues list. Each category follows the same
 * shape. New items need one category-level create privilege, checked once per category however
 * many items are new. Existing items need a per-item update privilege, and only in update mode. A
 * category absent from the package adds nothing.
 */
public class MigrationImportRequest extends MigrationRequest {
   // Configuration import options
   /**
    * When true, existing repositories, items, subscriptions, publications and schedule tasks are
    * overwritten; when false they are left as they are and recorded as SKIPPED.
    *
    * When true, existing items are overwritten and permissions missing from the package are
    * removed. Otherwise existing items are kept.
    *
    * True makes every import overwrite. False keeps whatever the target already has enabled,
    * defined or existing.
    */
   private final boolean updateMode_;
   /**
    * Decides whether existing projects are overwritten, separately from updateMode_. It feeds the
    * project privilege check, the choice of name in resolveProjectName, and the overwrite decision
    * in importProject.
    */
   private final boolean projectUpdateMode_;
   /**
    * When true, doImport pauses the notifier and relayer runtimes before importing anything and
    * resumes them in a finally block, so they are resumed even when the import throws.
    */
   private final boolean pauseNotification_;
   /**
    * When true, an enabled schedule task is stored disabled, whether it is created or
    * overwritten; skipped tasks are not touched.
    *
    * When true, imported cleanup tasks are stored disabled.
    *
    * When true, no imported automation is ever added to the set of automations to enable,
    * whatever its "isenabled" attribute says.
    */
   private final boolean disableProjectItems_;
   /**
    * alter switches on this value to decide whether writes run and whether items are recorded.
    * doImport also uses it to skip privilege checks on dry runs and to prepare the change set, and
    * several import methods read it to shape their results.
    */
   private final IMigrationConstants.RunType runType_;

   // Other fields
   private final String tempFolder_;
   /**
    * Pattern of the timestamps written into the package, for example "2021-03-04 05:06:07.089".
    * getDate is its only user and returns the current time when a value does not match.
    */
   private final SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

   // Fields used to track items to be imported
   private final Map<UUID, Pair<Boolean, IFMEUserAccount>> userAccounts_ = new HashMap<>();
   /**
    * Accounts returned by importUser, keyed by ID. initUserAccountList merges them into
    * userAccounts_, and getFallbackOwner and lookUpImportUserWithStatus use them to name accounts
    * that the server does not know yet.
    */
   private final Map<UUID, IFMEUserAccount> newUserAccounts = new HashMap<>();
   /**
    * Maps package account IDs to names, taken from the "userMappings" items. When an ID is unknown
    * here, lookUpImportUserWithStatus uses the name to find a server account with a different ID.
    */
   private final Map<UUID, String> userAccountIdToNameMappings_ = new HashMap<>();
   /**
    * Maps package user names to IDs. It is filled before roles are imported so that importRole can
    * find the account behind a "user:" role and check whether that account was selected.
    */
   private final Map<String, UUID> userAccountNameToIdMappings_ = new HashMap<>();
   /**
    * Roles that passed importRole's selection and type checks, keyed by ID, with the name actually
    * used on this server. The category and application-resource permission pass near the end of
    * importMigrationData iterates only these roles.
    */
   private final Map<UUID, String> userRolesInPackage_ = new HashMap<>();
   // Shared resource folders already recorded during this import
   private final Set<String> sharedResourcesInPackage_ = new HashSet<>();

   /**
    * Identifiers of the items listed directly in the top-level project, in the form built by
    * buildRootItemIdentifierSet. getItemSource compares each ImportItem's package identifier
    * against this set to tag the item as PROJECT_ITEM or DEPENDENCY.
    */
   private final Set<String> rootProjectItemIdentifiers = new HashSet<>();

   /**
    * Per-item outcome record for the job. alter upserts into it for ready runs and adds to it for
    * dry runs and quick imports, and doImport prepares it before any item is imported.
    */
   private final ImportChangeSet changeSet_;
   /**
    * Account asked to own content whose package owner cannot be matched on this server. Null means
    * the importing identity becomes the owner.
    */
   private final UUID fallbackOwnerID_;
   /**
    * Built from the configuration's selected items. It answers isSelected for every item, and for
    * types that cannot be selected it throws NonSelectableTypeException, which alter treats as
    * selected.
    */
   private final ItemSelector itemSelector_;
   /**
    * ID and name of the owner used when a lookup fails. It stays null until initUserAccountList
    * runs, so no owner lookup may happen before the user account list is initialized.
    */
   private Map.Entry<UUID, String> fallbackOwner_;
   /**
    * Set by resolveProjectGraph inside doImport. It is null before that, so getTopLevelProjectID,
    * getTopLevelProjectName and getItemSource would throw a NullPointerException if called before
    * importPackage.
    */
   private ProjectGraph projectGraph_ = null;

   /**
    * Both update flags come from comparing the configured mode with UPDATE, so any other mode
    * means existing items are left alone. The temp folder is read once from the migration file
    * system and then reused for upgrading, downloading, extracting and cleanup.
    */
   public MigrationImportRequest(ImportConfiguration config, MigrationRequestResource resources) {
      super(config.jobId(), config.credentials(), resources);
      this.updateMode_ = config.importMode() == IMigrationConstants.FMEConfigurationImportMode.UPDATE;
      this.projectUpdateMode_ = config.projectImportMode() == IMigrationConstants.FMEConfigurationImportMode.UPDATE;
      this.pauseNotification_ = config.pauseNotification();
      this.disableProjectItems_ = config.disableProjectItems();
      this.runType_ = config.runType();
      this.tempFolder_ = migFileSys_.getTempFolder();
      this.migBuilder_.setResourceBundle(resBundle_);
      // Change-set writes go through the resources' import item manager, keyed by this request's
      // job ID.
      this.changeSet_ = new SynchronousImportChangeSet(resources.importItemManager, config.jobId());
      this.fallbackOwnerID_ = config.fallbackOwnerID();
      // Only the item selection from the configuration is kept, wrapped in the selector that
      // isSelected and alter consult.
      this.itemSelector_ = new ItemSelector(config.selectedItems());
   }

   /**
    * Resolves the fallback owner ID to an (ID, name) entry. An ID unknown to the server is looked
    * up among the accounts created by this import, and if it is found in neither place the
    * importing identity takes over with a warning. Any lookup failure other than NOT_FOUND stops
    * the import as UNPROCESSABLE_REQUEST. Because it reads newUserAccounts, it only gives a useful
    * answer once users have been imported, which is why initUserAccountList calls it last.
    */
   private Map.Entry<UUID, String> getFallbackOwner(UUID fallbackOwnerID) throws FMEServerException {
      // Without a fallback owner ID, the current identity owns the new content
      if (fallbackOwnerID != null) {
         String ownerName;
         try {
            ownerName = securityManager_.getUserAccount(fallbackOwnerID).getUserName();
         } catch (FMEServerException e) {
            // Only a missing account can be recovered from; every other exception type is wrapped
            // and stops the import.
            if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_FOUND) {
               throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e);
            }

            // The account may be one created by this import
            IFMEUserAccount userAccount = this.newUserAccounts.get(fallbackOwnerID);
            if (userAccount == null) {
               logger_.warn(kResMigLogFallbackOwnerNotFound, fallbackOwnerID);
               // The requested ID is dropped at this point, so unmatched content goes to the
               // importing identity instead.
               return new AbstractMap.SimpleEntry<>(identity_.getId(), identity_.getUserName());
            }

            ownerName = userAccount.getUserName();
         }

         return new AbstractMap.SimpleEntry<>(fallbackOwnerID, ownerName);
      } else {
         // With no fallback ID configured, the identity's own ID and name are used without any
         // lookup.
         return new AbstractMap.SimpleEntry<>(identity_.getId(), identity_.getUserName());
      }
   }

   // Imports the package, logging any failure before rethrowing it
   public void importPackage(IFMEConfigurationPackage pkg) throws FMEServerException {
      try {
         doImport(pkg);
      } catch (Throwable e) {
         logger_.error(kResMigLogError, e.getLocalizedMessage());
         logger_.logStackTrace(e);
         throw e;
      }
   }

   // Returns the package file, downloading it into the temp folder when no local file is available
   public File getImportPackageFile(String sharedResource, IFMEPath path) throws FMEServerException {
      try {
         logger_.inform(kResMigLogGettingPackageFromSharedResource, sharedResource, path.getAbsolutePath());

         File file = sharedResourceFileSystemManager_.getFile(sharedResource, path);
         // When getFile returns null, the file is not available locally.
         if (file == null) {
            // The download keeps the package's own file name inside the temp folder, so
            // cleanTempFolder removes it together with the extracted data.
            file = new File(tempFolder_, path.getName());
            sharedResourceFileSystemManager_.download(sharedResource, path, file);
         }

         return file;
      } catch (FMEServerException e) {
         logger_.error(kResMigLogError, e.getLocalizedMessage());
         logger_.logStackTrace(e);
         throw e;
      }
   }
   /**
    * Runs the import pipeline in a fixed order. The version check runs before upgrading, so a
    * package from a newer build is rejected before any conversion. The project graph is read from
    * the upgraded package, and the encryption-key check, conflict resolution and privilege check
    * all finish before the runtime is paused or the change set is touched. Any exception from
    * these steps propagates before anything is imported.
    */
   private void doImport(IFMEConfigurationPackage pkg) throws FMEServerException {
      // Check the configuration package version.
      validatePackageVersion(pkg);

      // Inform.
      logger_.inform(kResMigLogUpgradingPackage, new Object[]{});

      // Upgrade the package to the current format
      upgradeManager_.upgrade(pkg, tempFolder_, logger_, resources_);

      // Collect project graph details
      resolveProjectGraph(pkg);

      // Check the package encryption key.
      validatePackageEncryptionKey(pkg);

      // Properly handle conflicts in the import package
      MigrationImportConflictResolver.resolveConflicts(resources_, logger_, pkg);

      // Check if the user is allowed to import everything in the package.
      // Skipped for a dry run.
      if (runType_ != IMigrationConstants.RunType.DRY_RUN) {
         // Dry runs change nothing, so they can preview a package that the identity would not be
         // allowed to import.
         validateHasPermissionsToImportAllObjects(pkg);
      }

      // The try block begins only after all validation, so the finally block resumes only runtimes
      // that this method paused.
      try {
         // Suspend notifications while importing.
         if (pauseNotification_) {
            this.pauseRuntime();
         }

         // Inform.
         logger_.inform(kResMigLogImportingPackage, new Object[]{});

         // Inform if the project items should be disabled.
         if (disableProjectItems_) {
            logger_.inform(kResMigLogImportDisableProjectItems, new Object[]{});
         }

         // Initialize the change set.
         switch (runType_) {
            // A ready run asks the change set to update its preview actions for the current update
            // mode before items are upserted into it. A dry run starts from an emptied change set.
            // Quick and legacy runs leave it as it is.
            case RUN_READY:
               changeSet_.updatePreviewActions(updateMode_);
               break;
            case DRY_RUN:
               changeSet_.reset();
               break;
            default:
               // DO Nothing
               break;
         }

         // Import.
         this.importMigrationData(pkg);

         // Inform.
         logger_.inform(kResMigLogSuccessfullyImportedPackage, new Object[]{});
      } finally {
         // Resume notifications if they were paused.
         if (pauseNotification_) {
            // Runs even when importMigrationData throws. If resuming throws in that case, Java
            // replaces the original exception with the one from the finally block.
            resumeRuntime();
         }
      }
   }

   /**
    * Unzips the archive into the request's temp folder through the package factory. An extraction
    * failure is logged and rethrown as FMEServerException. The returned package is what
    * importPackage expects.
    */
   public IFMEConfigurationPackage extractPackage(File file) throws FMEServerException {
      logger_.inform(kResMigLogUnzippingPackage);

      try {
         return FMEConfigurationPackageFactory.fromZip(file, tempFolder_);
      } catch (FMEConfigurationException e) {
         logger_.error(kResMigUnableToExtractImportPackage);
         throw new FMEServerException(e);
      }
   }

   /**
    * Leaves projectGraph_ non-null: it is built from the "project" category, or an empty graph
    * when the package has none. A dependency cycle between projects aborts the import as
    * UNPROCESSABLE_REQUEST, and the message names the offending project and the cycle. When there
    * is a top-level project, its direct items fill rootProjectItemIdentifiers.
    */
   private void resolveProjectGraph(IFMEConfigurationPackage importPackage) throws FMEServerException {
      // Build the project graph from the package's project category
      IFMEConfigurationItem projectCat = importPackage.getItem("categories", "project");
      if (projectCat != null) {
         try {
            projectGraph_ = ProjectGraph.fromProjectCategory(projectCat);

            // Collect the identifiers of the items in the top-level project
            if (projectGraph_.getTopLevelProject().isPresent()) {
               // Only the top-level project's own item list is collected; items that are reached
               // only through nested projects are not added here.
               buildRootItemIdentifierSet(projectGraph_.getTopLevelProject().get().getItems());
            }
         } catch (ProjectGraphContainsCycle e) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, logger_.getMessage(kResProjCircularDependency, e.getBadProject(), e.getCycle()));
          }
      } else {
         projectGraph_ = ProjectGraph.empty();
      }
   }

   /**
    * Turns each root project item into the identifier form that getItemSource compares with
    * ImportItem.getImportPackageIdentifier. Most types use the bare item name, shared-resource
    * paths join scope and name with no separator, and repository-scoped types join them with "/".
    * A null item type makes the String switch throw a NullPointerException.
    */
   private void buildRootItemIdentifierSet(List<IFMEConfigurationItem> rootProjectItems) throws FMEServerException {
      for (IFMEConfigurationItem item : rootProjectItems) {
         String itemType = item.getStringAttribute("itemtype");
         String itemName = item.getStringAttribute("itemname");
         String itemScope = item.getStringAttribute("itemscope");

         String itemIdentifier;
         switch (itemType) {
            case "AUTOMATION":
            case "DEPLOYMENTPARAMETER":
            case "PROJECT":
            case "PUBLICATION":
            case "REPOSITORY":
            case "SHAREDRESOURCE":
            case "USERROLE":
            case "SCHEDULE":
            case "APPAUTOMATION":
            case "APPSUITE":
            case "APP":
            case "APPAR":
            case "STREAM":
            case "SUBSCRIPTION":
            case "USERTOKEN":
            case "TOPIC":
            case "USERACCOUNT":
            case "NAMEDCONNECTION":
               // For these types the item name alone identifies the item.
               itemIdentifier = itemName;
               break;
            case "PACKAGE":
               // Use the second dot-separated part of the name
               itemIdentifier = itemName.split("\\.")[1];
               break;
            case "SHAREDRESOURCEPATH":
               // Scope and name are joined with no separator, so scope "A" and name "/b" give
               // "A/b".
               itemIdentifier = itemScope + itemName;
               break;
            case "WORKSPACE":
            case "TEMPLATE":
            case "CLEANUPTASK":
            case "CUSTOMTRANSFORM":
            case "CUSTOMFORMAT":
               // Scope and name are joined with a slash, so scope "Samples" and name "x.fmw" give
               // "Samples/x.fmw".
               itemIdentifier = itemScope + "/" + itemName;
               break;
            default:
               // An unknown type aborts graph resolution, and so the whole import, before
               // conflicts are resolved or anything is written.
               throw new FMEServerException(logger_.getMessage(kResMigLogUnknownImportItemType, itemType));
         }

         rootProjectItemIdentifiers.add(itemIdentifier);
      }
   }

   /**
    * Removes the request's temp folder, which holds the extracted package and any downloaded
    * archive. Item files are read from that folder during import, so call this only after
    * importPackage has returned or failed.
    */
   public void cleanTempFolder() {
      // Delete the migration temp data folder.
      logger_.inform(kResMigLogCleanTempFolder, tempFolder_);
      migFileSys_.deleteTempFolder(tempFolder_);
   }

   /**
    * The top-level project's item name serves as its ID. The result is empty when the package has
    * no project category or no top-level project. resolveProjectGraph must have run first.
    */
   public Optional<String> getTopLevelProjectID() {
      return this.projectGraph_.getTopLevelProject().map(IFMEConfigurationItem::getName);
   }

   /**
    * Same lookup as getTopLevelProjectID, but it returns the project's "name" attribute rather
    * than its item name.
    */
   public Optional<String> getTopLevelProjectName() {
      return this.projectGraph_.getTopLevelProject()
          .map(project -> project.getStringAttribute("name"));
   }

   // **********************************************************
   //           Package and environment level validation
   // **********************************************************
   private void validatePackageVersion(IFMEConfigurationPackage pkg) throws FMEServerException {
      // Get the version of the server where the migration data was created.
      String buildNumber = pkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION");
      // Rejects a package made by a newer build: with buildNumber_ 23000 and a package build of
      // 24000 the import stops, while an equal or lower build passes. A missing or non-numeric
      // build number makes parsing throw, and the catch lets the package through without a check.
      try {
         // Check if the migration archive was created by a FME Server of the same or an older version.
         if (Long.parseLong(buildNumber_) < Long.parseLong(buildNumber)) {
            throw new FMEServerException(resBundle_.getMessage(kResMigLogIncompatibleServerVersion, buildNumber, buildNumber_));
         }
      } catch(NumberFormatException | NullPointerException ignored) { }
   }

   /**
    * Confirms that this server's key decrypts the test string stored in the package, so the
    * encrypted values in the package can be read. The check is skipped when the package says
    * sensitive information was excluded, or when there is no test string. A decryption error and a
    * wrong plaintext both end in the same "key not supported" error.
    */
   private void validatePackageEncryptionKey(IFMEConfigurationPackage pkg) throws FMEServerException {
      // Get the server encrypt test string from the migration archive.
      String encryptString = pkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_ENCRYPT");

      // parseBoolean gives false for null and for anything other than "true" in any letter case,
      // so a package without this flag is treated as carrying sensitive information.
      boolean packageExcludedSensitiveInfo = Boolean
              .parseBoolean(pkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_EXCLUDE_SENSITIVE_INFO"));

      // Only need to check the encrypt string when it is not empty and when package is exported with sensitive info
      if (!packageExcludedSensitiveInfo && !StringUtils.isEmpty(encryptString)) {
         // Check if the server encrypt string can be decrypted correctly.
         String encryptTest;
         try {
            // The decryption error is logged with its own message and then replaced by a generic
            // message for the user.
            encryptTest = this.encryptionKeyManager_.aesDecrypt(encryptString);
         } catch (FMEServerException e) {
            logger_.error(e.getLocalizedMessage());
            throw new FMEServerException(resBundle_.getMessage(kResMigLogImportEncKeyNotSupported));
         }

         // The constant comes first in the comparison, so a null decryption result counts as a
         // mismatch rather than throwing.
         if (!"FME_Server_Encrypt_Test_String".equals(encryptTest)) {
            throw new FMEServerException(resBundle_.getMessage(kResMigLogImportEncKeyNotSupported));
         }
      }
   }

   /**
    * Super users skip every check. For anyone else, each category validator adds messages to one
    * shared list instead of stopping at the first problem, so a single exception lists every
    * missing privilege. Some validators can still throw directly, for example on a malformed token
    * role name or on a package lookup failure.
    */
   private void validateHasPermissionsToImportAllObjects(IFMEConfigurationPackage pkg) throws FMEServerException {
      if (this.authorizationProvider_.isSuperUser(identity_)) {
         return;
      }

      List<String> issues = new ArrayList<>();
      // Check user permissions.
      validateHasPermissionsToImportSecurity(pkg, issues);
      // Check REP_ADD_SERVICE permissions.
      validateHasPermissionsToImportService(pkg, issues);
      // Check repository permissions.
      validateHasPermissionsToImportRepository(pkg, issues);
      // Check topic permissions.
      validateHasPermissionsToImportTopic(pkg, issues);
      // Check subscription permissions.
      validateHasPermissionsToImportSubscription(pkg, issues);
      // Check publication permissions.
      validateHasPermissionsToImportPublication(pkg, issues);
      // Check SCHEDULE permissions.
      validateHasPermissionsToImportSchedule(pkg, issues);
      // Check SHARED_RESOURCE permissions.
      validateHasPermissionsToImportSharedResource(pkg, issues);
      // Check NAMED_CONNECTION permissions
      validateHasPermissionsToImportNamedConnection(pkg, issues);
      // Check FAVORITES permissions
      validateHasPermissionsToImportFavorite(pkg, issues);
      // Check CLEANUPTASK permissions
      validateHasPermissionsToImportCleanup(pkg, issues);
      // Check AUTOMATION/AUTOMATION_APP permissions
      validateHasPermissionsToImportAutomation(pkg, issues);
      // Each of the four app validators uses its own ID converter and privilege names but follows
      // the same create-or-update rule as the automation validator.
      validateHasPermissionsToImportServerApp(pkg, issues);
      validateHasPermissionsToImportServerARApp(pkg, issues);
      validateHasPermissionsToImportServerAppSuite(pkg, issues);
      validateHasPermissionsToImportServerAutomationApp(pkg, issues);
      // Check STREAM permissions
      validateHasPermissionsToImportStream(pkg, issues);
      // Check PROJECT permissions
      validateHasPermissionsToImportProject(pkg, issues);
      // Check DEPLOYMENTPARAMETER permissions
      validateHasPermissionsToImportDeploymentParameter(pkg, issues);
      // Check PACKAGE permissions
      validateHasPermissionsToImportPackage(pkg, issues);

      // The resulting message is the header followed by numbered entries, for example "header\n1)
      // first \n2) second ".
      if (!issues.isEmpty()) {
         // To build nice output with line breaks
         StringBuilder issueMessageBuilder = new StringBuilder();
         issueMessageBuilder.append(resBundle_.getMessage(kResMigLogImportNotAllowed, identity_.getUserName()));

         for (int i = 0; i < issues.size(); i++) {
            issueMessageBuilder.append("\n");
            issueMessageBuilder.append(i + 1);
            issueMessageBuilder.append(") ");
            issueMessageBuilder.append(issues.get(i));
            issueMessageBuilder.append(" ");
         }

         throw new FMEServerException(issueMessageBuilder.toString());
      }
   }

   /**
    * Without super-user rights an identity may import only its own account, its own tokens and
    * roles tied to itself. Accounts and tokens count only when selected and not about to be
    * skipped, meaning existing without update mode. A "user:" role follows its account's
    * selection, a "token:" role counts only if a counted token registers it, and any other role
    * always counts.
    */
   private void validateHasPermissionsToImportSecurity(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem securityCat = pkg.getItem("categories", "security");
      if (securityCat != null) {

         // Get the current user.
         UUID currentUser = identity_.getId();

         // Only the current user's own account may be imported.
         for (final IFMEConfigurationItem userItem : securityCat.getItems("users")) {
            // UUID.fromString throws IllegalArgumentException on a malformed item name, and that
            // unchecked exception escapes the validation.
            UUID userID = UUID.fromString(userItem.getName());

            // Check if the user account will be included in the import.
            boolean userSelected = isSelected(new ItemId(ImportItemType.USER, userID.toString()));

            // Check if the user account already exists and should be skipped.
            boolean userSkipped = this.securityManager_.userAccountExists(userID) && !updateMode_;

            // Importing someone else's account adds one issue naming that account; the identity's
            // own account never adds one.
            if (userSelected && !userSkipped && !userID.equals(currentUser)) {
               issues.add(resBundle_.getMessage(kResMigLogImportNoPermissionAddUpdateUserAccount, userItem.getStringAttribute("username")));
            }
         }

         // Get the roles of the user tokens included in the import.
         Set<UUID> tokenRoleIDs = new HashSet<>();
         for (final IFMEConfigurationItem tokenItem : securityCat.getItems("user_tokens")) {
            String tokenName = tokenItem.getStringAttribute("name");
            UUID tokenUserID = tokenItem.getUuidAttribute("userid");
            UUID tokenId = UUID.fromString(tokenItem.getName());

            // Check if the user token will be included in the import.
            boolean tokenSelected = isSelected(new ItemId(ImportItemType.TOKEN, tokenId.toString()));

            // Check if the user token already exists and should be skipped.
            boolean tokenSkipped = this.securityManager_.userTokenExists(tokenId) && !updateMode_;

            if (tokenSelected && !tokenSkipped) {
               // The name is resolved only for the issue message; the ownership test compares IDs.
               String tokenUser = getUserNameFromDBOrPackage(tokenUserID, securityCat);
               // Only the current user's own tokens may be imported.
               if (!tokenUserID.equals(currentUser)) {
                  issues.add(resBundle_.getMessage(kResMigLogImportNoPermissionAddUpdateUserToken, tokenName, tokenUser));
               }

               // Get all the role IDs from the tokens included in the import.
               tokenItem.getItems("user_role_registrations").forEach(item -> tokenRoleIDs.add(UUID.fromString(item.getName())));
            }
         }

         // Check the user roles included in the import.
         for (final IFMEConfigurationItem roleItem : securityCat.getItems("roles")) {
            UUID roleID = Utils.toUserRoleUuid(roleItem.getName(), resBundle_);

            String roleName = roleItem.getStringAttribute("name");

            // Roles with neither prefix are treated as selected.
            boolean roleSelected = true;
            if (roleName.startsWith("user:")) {
               // The user role is included in the import when the corresponding user account is included in the import
               roleSelected = this.isSelected(new ItemId(ImportItemType.USER, roleID.toString()));
            } else if (roleName.startsWith("token:")) {
               // The user role is included in the import when the corresponding token is included in the import
               roleSelected = tokenRoleIDs.contains(roleID);
            }

            // Check if the user role already exists and should be skipped.
            boolean roleSkipped = securityManager_.userRoleExists(roleID) && !updateMode_;

            if (roleSelected && !roleSkipped) {
               boolean importRoleAllowed;

               // For "token:u1.t1" the parts are "u1" and "t1", and the role is allowed only when
               // the identity's user name is "u1". A token name that contains a dot gives more
               // than two parts and throws instead of adding an issue.
               if (roleName.startsWith("token:")) {
                  // A token role name is "token:<user name>.<token>"; it must belong to the current user.
                  String[] roleNameParts = roleName.substring("token:".length()).split("\\.");
                  if (roleNameParts.length != 2) {
                     throw new FMEServerException(resBundle_.getMessage(kResMigLogInvalidTokenRoleName, roleName));
                  }
                  String roleUserName = roleNameParts[0];
                  importRoleAllowed = roleUserName.equals(identity_.getUserName());
               } else {
                  // Non-token roles, personal "user:" roles included, pass only when the role ID
                  // equals the identity's account ID, which is how the selection check above pairs
                  // a personal role with its account.
                  importRoleAllowed = roleID.equals(this.identity_.getId());
               }

               if (!importRoleAllowed) {
                  issues.add(resBundle_.getMessage(kResMigLogImportNoPermissionAddUpdateRole, roleName));
               }
            }
         }
      }
   }

   /**
    * Prefers the account's current name on the server, then the package's "username" attribute,
    * and otherwise falls back to the ID's string form, so the message always names something.
    */
   private String getUserNameFromDBOrPackage(UUID userID, IFMEConfigurationItem securityCat) throws FMEServerException {
      String userName = userID.toString();
      if (securityManager_.userAccountExists(userID)) {
         userName = securityManager_.getUserAccount(userID).getUserName();
      } else {
         IFMEConfigurationItem userItem = securityCat.getItem("users", userID.toString());
         if (userItem != null) {
            userName = userItem.getStringAttribute("username");
         }
      }
      return userName;
   }

   /**
    * Needs REP_ADD_SERVICE on the Services category only when at least one packaged service is
    * missing. The method returns after the first missing service, because the category-level check
    * gives the same answer for every service. Existing services need no privilege, since
    * importMigrationData only ever creates services.
    */
   private void validateHasPermissionsToImportService(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem serviceCat = pkg.getItem("categories", "service");
      if (serviceCat != null) {
         // Check if REP_ADD_SERVICE permission should be checked.
         for (IFMEConfigurationItem serviceItem : serviceCat.getItems("services")) {
            if (!repositoryManager_.serviceExists(serviceItem.getName())) {
               checkPermission(
                  "category",
                  "Services",
                  "REP_ADD_SERVICE",
                  resBundle_.getMessage(kResMigLogImportNoPermissionAddService),
                  issues
               );
               return;
            }
         }
      }
   }

   /**
    * Checks two privileges. REP_ADD_REPOSITORY on the Repositories category is needed once if any
    * repository is new or update mode is on. For each existing repository, REP_ADD_ITEM on that
    * repository is needed when any of its items is new, update mode is on, or any resource file is
    * new. Existence checks ignore letter case, and names switch to the server's spelling before
    * the per-repository check.
    */
   private void validateHasPermissionsToImportRepository(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem repositoryCat = pkg.getItem("categories", "repository");
      if (repositoryCat != null) {
         // Check if REP_ADD_REPOSITORY permission should be checked.
         boolean requireAddUpdatePermission = false;
         for (IFMEConfigurationItem repositoryItem : repositoryCat.getItems("repositories")) {
            // Case #1: Repository does not exist; need REP_ADD_REPOSITORY
            // Case #2: Repository does exist, but import is running in Update mode; need REP_ADD_REPOSITORY
            // Case #3: Repository does exist, and there are items or resources to add or update; need REP_ADD_ITEM
            String repositoryName = repositoryItem.getName();
            boolean exists = repositoryManager_.repositoryExistsCaseInsensitive(repositoryName);
            if (!exists || updateMode_) {
               // Case #1 - Case #2
               requireAddUpdatePermission = true;
            }
            // New repositories skip the item scan; creating them already needs the category
            // privilege checked above.
            if (!exists) {
               continue;
            }

            // Case #3 - check if there are any items which don't exist
            boolean requirePublishPermission = false;
            // Reassign for case-insensitivity
            repositoryName = repositoryManager_.getRepository(identity_, repositoryName).getName();
            for (IFMEConfigurationItem item : repositoryItem.getItems()) {
               String itemName = item.getName();
               boolean itemExists = repositoryManager_.itemExistsCaseInsensitive(repositoryName, itemName);

               // In update mode the first item already forces the check, so the scan stops there.
               if (!itemExists || updateMode_) {
                  requirePublishPermission = true;
                  break;
               }
               // Reassign for case-insensitivity
               itemName = repositoryManager_.getItem(repositoryName, itemName).getName();
               // Now, we have to check if the resource files exist.
               for (IFMEConfigurationItemFile resourceFile : item.getFiles("resource_files")) {
                  String resourceName = resourceFile.getName();
                  boolean resourceExists = repositoryManager_.itemResourceExistsCaseInsensitive(repositoryName, itemName, resourceName);
                  if (!resourceExists) { // Update mode never applies to resource files
                     requirePublishPermission = true;
                     break;
                  }
               }

               // One new resource is enough; the remaining items of this repository are not
               // scanned.
               if (requirePublishPermission) {
                  break;
               }
            }

            if (requirePublishPermission) {
               checkPermission(
                  "repository",
                  repositoryName,
                  "REP_ADD_ITEM",
                  resBundle_.getMessage(kResMigLogImportNoPermissionPublishRepository, repositoryName),
                  issues
               );
            }
         }

         // Check if REP_ADD_REPOSITORY permission should be checked.
         if (requireAddUpdatePermission) {
            checkPermission(
               "category",
               "Repositories",
               "REP_ADD_REPOSITORY",
               resBundle_.getMessage(kResMigLogImportNoPermissionAddUpdateRepository),
               issues
            );
         }
      }
   }

   /**
    * New topics need NM_ADD_TOPIC once on the Topics category. Each existing topic needs
    * NM_UPDATE_TOPIC, but only in update mode.
    */
   private void validateHasPermissionsToImportTopic(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
      if (notificationCat != null) {
         // Check if NM_ADD_TOPIC permission should be checked.
         boolean requireAddPermission = false;
         for (IFMEConfigurationItem topicItem : notificationCat.getItems("topics")) {
            if (!this.notificationManager_.topicExists(topicItem.getName())) {
               requireAddPermission = true;
            } else if (updateMode_) {
               checkPermission(
                  "topic",
                  topicItem.getName(),
                  "NM_UPDATE_TOPIC",
                  resBundle_.getMessage(kResMigLogImportNoPermissionUpdateTopic, topicItem.getName()),
                  issues
               );
            }
         }

         // Check if NM_ADD_TOPIC permission should be checked.
         if (requireAddPermission) {
            checkPermission(
               "category",
               "Topics",
               "NM_ADD_TOPIC",
               resBundle_.getMessage(kResMigLogImportNoPermissionAddTopic),
               issues
            );
         }

      }
   }

   /**
    * Same rule as topics, applied to subscriptions. Subscriptions under a protocol this server
    * lacks are not checked, because importMigrationData stops with an error on such a protocol.
    */
   private void validateHasPermissionsToImportSubscription(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
      if (notificationCat == null) {
         return;
      }

      // Check if NM_ADD_CONFIG permission should be checked.
      boolean requireAddPermission = false;
      for (IFMEConfigurationItem subscriberItem : notificationCat.getItems("subscriber_protocols")) {
         // Skip subscriber protocols that do not exist
         if (!this.notificationManager_.subscriberExists(subscriberItem.getName())) {
            continue;
         }

         for (IFMEConfigurationItem configItem : subscriberItem.getItems("subscribers")) {
            if (!this.notificationManager_.subscriptionExists(configItem.getName())) {
               requireAddPermission = true;
            } else if (updateMode_) {
               checkPermission(
                  "subscription",
                  configItem.getName(),
                  "NM_UPDATE_CONFIG",
                  resBundle_.getMessage(kResMigLogImportNoPermissionUpdateSubscription, configItem.getName()),
                  issues
               );
            }
         }
      }

      // Check if NM_ADD_CONFIG permission should be checked.
      if (requireAddPermission) {
         checkPermission(
            "category",
            "Subscriptions",
            "NM_ADD_CONFIG",
            resBundle_.getMessage(kResMigLogImportNoPermissionAddSubscription),
            issues
         );
      }
   }

    /**
     * Same rule as subscriptions, applied to publications, with one difference: the scan stops
     * entirely at the first publisher protocol this server lacks, so publications under later
     * protocols are not checked either.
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
                    checkPermission("publication", configItem.getName(), "RM_UPDATE_PUBLISHERCONFIG", resBundle_.getMessage(kResMigLogImportNoPermissionUpdatePublication, new Object[]{configItem.getName()}), issues);
                }
            }
        }
        if (requireAddPermission) {
            checkPermission("category", "Publications", "RM_ADD_PUBLISHERCONFIG", resBundle_.getMessage(kResMigLogImportNoPermissionAddPublication, new Object[0]), issues);
        }
    }

    /**
     * Schedule task item names are UUIDs. The update message names a task by the category and name
     * found in its nested TRANSFORMATIONTASKCONFIG item.
     */
    private void validateHasPermissionsToImportSchedule(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem scheduleCat = pkg.getItem("categories", "scheduling");
        if (scheduleCat == null) return;

        boolean requireAddPermission = false;
        for (IFMEConfigurationItem taskItem : scheduleCat.getItems("tasks")) {
            UUID taskID = UUID.fromString(taskItem.getName());
            if (!scheduleManager_.taskExists(taskID)) {
                requireAddPermission = true;
            } else if (updateMode_) {
                IFMEConfigurationItem taskConfigItem = taskItem.getItem("TRANSFORMATIONTASKCONFIG", "");
                String taskName = taskConfigItem.getStringAttribute("name");
                String category = taskConfigItem.getStringAttribute("category");
                checkPermission("schedule", taskID.toString(), "SCHEDULE_UPDATE_TASK", resBundle_.getMessage(kResMigLogImportNoPermissionUpdateScheduleTask, new Object[]{category, taskName}), issues);
            }
        }
        if (requireAddPermission) {
            checkPermission("category", "Schedules", "SCHEDULE_TASK", resBundle_.getMessage(kResMigLogImportNoPermissionAddScheduleTask, new Object[0]), issues);
        }
    }

    /**
     * Checks only FILE resources and selected resource connections. New ones need SR_ADD_SR on the
     * category. Existing updatable ones need SR_UPDATE_SR in update mode. Migratable resources
     * that carry file infos need SR_UPLOAD in update mode, whether they are new or existing.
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
            // Selection only filters connections; FILE resources are checked whether or not they
            // are selected.
            boolean isSelectedResourceConnection = !isFileResource && isSelected(new ItemId(ImportItemType.RESOURCE_CONNECTION, name));
            if (!isSelectedResourceConnection && !isFileResource) {
                continue;
            }
            // The resource is built here only to ask whether it is migratable.
            IFMESharedResource sharedResource = this.migBuilder_.buildSharedResource(sharedResourceItem);
            if (!exists) {
                requireAddPermission = true;
            } else if (updateMode_) {
                IFMESharedResource targetSharedResource = this.sharedResourceManager_.getSharedResource(name);
                if (targetSharedResource.isUpdatable()) {
                    checkPermission("sharedresource", name, "SR_UPDATE_SR", resBundle_.getMessage(kResMigLogImportNoPermissionUpdateResource, new Object[]{name}), issues);
                }
            }
            if (sharedResource.isMigratable() && this.updateMode_) {
                List<IFMEConfigurationItem> fileInfos = sharedResourceItem.getItems("shared_resource_file_infos");
                if (!fileInfos.isEmpty()) {
                    checkPermission("sharedresource", name, "SR_UPLOAD", resBundle_.getMessage(kResMigLogImportNoPermissionUploadResource, new Object[]{name}), issues);
                }
            }
        }
        if (requireAddPermission) {
            checkPermission("category", "SharedResources", "SR_ADD_SR", resBundle_.getMessage(kResMigLogImportNoPermissionAddResource, new Object[0]), issues);
        }
    }

    /**
     * Reads connections from the first named-connection file and counts only the selected ones.
     * Besides the add and update privileges for connections, each connection family needs a save
     * privilege when it is missing on the server or update mode is on: database families need the
     * database-type privilege and every other family needs the web-service privilege.
     */
    private void validateHasPermissionsToImportNamedConnection(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem namedConnectionCat = pkg.getItem("categories", "named_connection");
        if (namedConnectionCat == null)
            return;
        boolean requireAddConnectionPermission = false;
        boolean requireAddUpdateWebServicePermission = false;
        boolean requireAddUpdateDatabaseTypePermission = false;

        List<IFMEConfigurationItemFile> fileList = namedConnectionCat.getFiles("named_connection_files");
        // Without a connection file nothing in this category is checked, even when connection
        // items exist.
        if (fileList != null && !fileList.isEmpty()) {
            IFMEConfigurationItemFile file = fileList.get(0);

            List<IFMENamedConnection> connections = this.namedConnectionManager_.readNamedConnections(file.getFile());
            List<String> webServiceNames = new ArrayList<>();
            List<String> databaseTypeNames = new ArrayList<>();
            for (IFMENamedConnection connection : connections) {
                String connectionName = connection.getName();

                if (!isSelected(new ItemId(ImportItemType.CONNECTION, connectionName))) {
                    continue;
                }
                if (!this.namedConnectionManager_.namedConnectionExists(connectionName)) {
                    requireAddConnectionPermission = true;
                } else if (this.updateMode_) {
                    checkPermission("namedconnection", connectionName, "NC_NAMEDCONNECTION_UPDATE", resBundle_.getMessage(kResMigLogImportNoPermissionUpdateConnection, new Object[]{connectionName}), issues);
                }

                // Families are collected only from selected connections, so unselected connections
                // never require a family privilege.
                if (connection instanceof IFMEDatabaseConnection) {
                    databaseTypeNames.add(connection.getFamily());
                    continue;
                }
                webServiceNames.add(connection.getFamily());
            }

            for (String webServiceName : webServiceNames) {
                if (this.namedConnectionManager_.webServiceExists(webServiceName) && !this.updateMode_)
                    continue;
                requireAddUpdateWebServicePermission = true;
            }

            for (String databaseTypeName : databaseTypeNames) {
                if (this.namedConnectionManager_.databaseTypeExists(databaseTypeName) && !this.updateMode_)
                    continue;
                requireAddUpdateDatabaseTypePermission = true;
            }

            if (requireAddConnectionPermission) {
                checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTION_ADD", resBundle_.getMessage(kResMigLogImportNoPermissionAddConnection, new Object[0]), issues);
            }
            if (requireAddUpdateWebServicePermission) {
                checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE", resBundle_.getMessage(kResMigLogImportNoPermissionAddUpdateWebService, new Object[0]), issues);
            }
            if (requireAddUpdateDatabaseTypePermission) {
                checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTIONS_SAVE_DATABASETYPE", resBundle_.getMessage(kResMigLogImportNoPermissionAddUpdateDatabaseType, new Object[0]), issues);
            }
        }
    }

    /**
     * REP_ADD_FAVORITE_ITEM is checked once per distinct repository named by a favorite, and only
     * for repositories already on the server. Favorites in repositories that this import creates
     * are not checked.
     */
    private void validateHasPermissionsToImportFavorite(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem favoriteCat = pkg.getItem("categories", "favorite");
        if (favoriteCat == null) return;

        Set<String> repositories = new HashSet<>();

        for (IFMEConfigurationItem category : favoriteCat.getItems("repository_items")) {
            String repositoryName = category.getStringAttribute("repository_name");
            repositories.add(repositoryName);
        }

        for (String repository : repositories) {
            if (this.repositoryManager_.repositoryExists(repository)) {
                checkPermission("repository", repository, "REP_ADD_FAVORITE_ITEM", resBundle_.getMessage(kResMigLogImportNoPermissionFavoriteWorkspace, new Object[]{repository}), issues);
            }
        }
    }

    /**
     * One privilege, CU_ADDTASK on the Cleanup category, covers both the settings and the tasks.
     * In update mode it is needed whenever the category holds a config or any task. Outside update
     * mode it is needed only when some task is new.
     */
    private void validateHasPermissionsToImportCleanup(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem cleanupCat = pkg.getItem("categories", "cleanup");
        if (cleanupCat == null)
            return;
        // Starts true when update mode is on and a cleanup config is present; the loop below would
        // reach the same result.
        boolean requireManagePermission = (!cleanupCat.getItems("cleanup_config").isEmpty() && updateMode_);
        for (IFMEConfigurationItem item : cleanupCat.getItems()) {
            // The settings have no existence check and matter only in update mode, which matches
            // importCleanupConfig skipping them otherwise.
            if (item.getType().equals("cleanup_config")) {
                if (updateMode_) {
                    requireManagePermission = true;
                }
                continue;
            }
            String taskName = item.getName();
            String taskCategory = item.getStringAttribute("category");
            boolean taskExists = this.cleanupManager_.taskExists(taskCategory, taskName);
            if (!taskExists || updateMode_) {
                requireManagePermission = true;
            }
        }
        if (requireManagePermission) {
            checkPermission("category", "Cleanup", "CU_ADDTASK", resBundle_.getMessage(kResMigLogImportNoPermissionManageCleanup, new Object[0]), issues);
        }
    }

    /**
     * Automation item names are converted to UUIDs for the existence test, while the per-item
     * permission uses the raw item name and the message uses the "name" attribute.
     */
    private void validateHasPermissionsToImportAutomation(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem automationCat = pkg.getItem("categories", "automation");
        if (automationCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem automation : automationCat.getItems("automations")) {
            if (!this.automationManager_.automationExists(Utils.toAutomationUuid(automation.getName(), this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("automation", automation.getName(), "AUTOMATION_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateAutomation, new Object[]{automation.getStringAttribute("name")}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "Automations", "AUTOMATION_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddAutomation, new Object[0]), issues);
    }

    /**
     * Workspace apps use APP_CREATE for new apps and APP_UPDATE per existing app in update mode,
     * with the app's item name as the resource name.
     */
    private void validateHasPermissionsToImportServerApp(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem serverAppCat = pkg.getItem("categories", "server_app");
        if (serverAppCat == null)
            return;
        boolean requireAddPermission = false;
        for (IFMEConfigurationItem serverApp : serverAppCat.getItems("server_apps")) {
            String id = serverApp.getName();
            String name = serverApp.getStringAttribute("name");
            if (!this.serverAppsManager_.serverAppExists(Utils.toAppUuid(id, this.resBundle_))) {
                requireAddPermission = true;
                continue;
            }
            if (this.updateMode_)
                checkPermission("serverapp", id, "APP_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateServerApp, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerApps", "APP_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddServerApp, new Object[0]), issues);
    }

    /**
     * AR apps follow the same rule with the APP_AR privileges and the serverarapp resource type.
     */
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
                checkPermission("serverarapp", id, "APP_AR_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateServerARApp, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerARApps", "APP_AR_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddServerARApp, new Object[0]), issues);
    }

    /**
     * App suites follow the same rule with the APP_SUITE privileges and the serverappsuite
     * resource type.
     */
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
                checkPermission("serverappsuite", id, "APP_SUITE_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateServerAppSuite, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerAppSuites", "APP_SUITE_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddServerAppSuite, new Object[0]), issues);
    }

    /**
     * Automation apps follow the same rule with the APP_AUTOMATION privileges and the
     * serverautomationapp resource type.
     */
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
                checkPermission("serverautomationapp", id, "APP_AUTOMATION_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateServerAutomationApp, new Object[]{name}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "ServerAutomationApps", "APP_AUTOMATION_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddServerAutomationApp, new Object[0]), issues);
    }

    /**
     * Existing projects need PROJ_UPDATEPROJECT only when projectUpdateMode_ is on; updateMode_
     * plays no part in this category.
     */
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
            if (this.projectUpdateMode_) {
                String projectID = projectItem.getName();
                String projectName = projectItem.getStringAttribute("name");
                checkPermission("project", projectID, "PROJ_UPDATEPROJECT", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateProject, new Object[]{projectName}), issues);
            }
        }
        if (requireAddPermission)
            checkPermission("category", "Projects", "PROJ_ADDPROJECT", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddProject, new Object[0]), issues);
    }

    /**
     * Streams follow the automation rule, with stream IDs converted by their own helper.
     */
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
                checkPermission("stream", stream.getName(), "STREAM_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateStream, new Object[]{stream.getStringAttribute("name")}), issues);
        }
        if (requireAddPermission)
            checkPermission("category", "Streams", "STREAM_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddStream, new Object[0]), issues);
    }

    /**
     * Only selected parameters count. The create privilege is checked once per new parameter
     * rather than once per category, so each new parameter adds its own issue when the privilege
     * is missing.
     */
    private void validateHasPermissionsToImportDeploymentParameter(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
        IFMEConfigurationItem deploymentParamCat = pkg.getItem("categories", "deploymentParameter");
        if (deploymentParamCat == null)
            return;
        for (IFMEConfigurationItem deploymentParam : deploymentParamCat.getItems("deploymentParameters")) {
            String dpName = deploymentParam.getName();
            if (!isSelected(new ItemId(ImportItemType.DEPLOYMENT_PARAMETER, dpName)))
                continue;
            if (!this.deploymentParameterManager_.deploymentParameterExists(dpName)) {
                checkPermission("category", "DeploymentParameters", "DEPLOYMENT_PARAMETER_CREATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionAddDeploymentParameter, new Object[0]), issues);
                continue;
            }
            if (this.updateMode_)
                checkPermission("deploymentparameter", dpName, "DEPLOYMENT_PARAMETER_UPDATE", this.resBundle_.getMessage(kResMigLogImportNoPermissionUpdateDeploymentParameter, new Object[]{dpName}), issues);
        }
    }

    /**
     * UPLOAD_PACKAGES is needed when something would be uploaded: any listed package in update
     * mode, and otherwise only when some listed package is missing. A server error during an
     * existence test is rethrown as FMEServerRuntimeException, because the lambda cannot throw a
     * checked exception, and it escapes unchecked.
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
                throw new FMEServerRuntimeException(e);
            }
        });

        // allMatch stops at the first missing package. An empty list returns here directly, so no
        // privilege is needed for it.
        boolean noPackagesToUpload = packages.isEmpty() || (!updateMode_ && allPackagesExisting);
        if (noPackagesToUpload) {
            return;
        }

        checkCategoryPermission("UPLOAD_PACKAGES", resBundle_.getMessage(kResMigLogImportNoPermissionUploadPackage, new Object[0]), issues);
    }

    /**
     * Asks whether the identity holds the privilege on the resource path [type, name]. A denial
     * and an authorization exception both add the prepared issue, so a check that fails counts as
     * a missing privilege.
     */
    private void checkPermission(String securityResourceType, String securityResourceName, String requiredPrivilege, String issue, List<String> list) {
        try {
            boolean permitted = this.authorizationProvider_.isPermitted(this.identity_, Arrays.asList(new String[] { securityResourceType, securityResourceName }), Collections.singletonList(requiredPrivilege));
            if (!permitted)
                list.add(issue);
        } catch (FMEServerAuthorizationException e) {
            list.add(issue);
        }
    }

    /**
     * Checks a category privilege by user name. On a server error the exception's own message is
     * added in place of the prepared issue.
     */
    private void checkCategoryPermission(String privilege, String issue, List<String> issues) {
        try {
            boolean permitted = this.authorizationProvider_.isCategoryPermitted(this.identity_.getUserName(), privilege);
            if (!permitted)
                issues.add(issue);
        } catch (FMEServerException e) {
            issues.add(e.getMessage());
        }
    }

    /**
     * Imports migration data.
     *
     * @param data the configuration data.
     * @throws FMEServerException
     */
    @SuppressWarnings("Duplicates")
    private void importMigrationData(IFMEConfigurationPackage data) throws FMEServerException {

        // Parsed with no fallback, unlike validatePackageVersion: a missing or non-numeric value
        // throws NumberFormatException and aborts the import. The value only decides how existing
        // job router tags are treated.
        long build = Long.parseLong(data.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION"));

        // A null category means the package lacks it, and its section below is skipped.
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

        // Set by individual imports so that each runtime refresh runs once at the end, not after
        // every item.
        boolean refreshRelayer = false;
        boolean refreshJobRouter = false;
        boolean refreshEngines = false;
        // Ensures initUserAccountList runs exactly once, either inside the security section or
        // right after it.
        boolean userAccountsInitialized = false;

        // LDAP servers created or updated in this run. They are pushed again through a fresh core
        // session at the very end.
        List<IFMELdapServer> ldapServers = new ArrayList<>();

        // Import security settings
        if (securityCat != null) {

            // import ldap servers properties
            for (IFMEConfigurationItem item : securityCat.getItems("ldap_servers")) {

                // One timestamp per server, passed as the update time of the write.
                final long updated = System.currentTimeMillis();

                logger_.inform(kResMigLogBuildingLdapServer, new Object[]{item.getName()});
                IFMELdapServer ldapServer = migBuilder_.buildLdapServer(item);
                // Existence is tested by the built server's ID, while updates address the server
                // by name.
                if (!ldapSecurityManager_.ldapServerExists(ldapServer.getId())) {
                    logger_.inform(kResMigLogAddingLdapServer, new Object[]{ldapServer.getName()});
                    ldapSecurityManager_.createLdapServer(ldapServer, updated);
                    ldapServers.add(ldapServer);
                } else {
                    if (updateMode_) {
                        logger_.inform(kResMigLogUpdatingLdapServer, new Object[]{ldapServer.getName()});
                        ldapSecurityManager_.updateLdapServer(ldapServer.getName(), ldapServer, updated);
                        ldapServers.add(ldapServer);
                    } else {
                        logger_.inform(kResMigLogSkippingImportLdapServer, new Object[]{ldapServer.getName()});
                    }
                }
            }
            // import azure tenants
            for (IFMEConfigurationItem item : securityCat.getItems("azure_tenants")) {
                final UUID id = Utils.toAzureTenantUuid(item.getName(), resBundle_);
                final String name = item.getStringAttribute("name");
                final boolean exists = azureSecurityManager_.azureTenantExists(id);
                // The tenant is built only when it is going to be written.
                if(!exists || updateMode_) {
                    logger_.inform(kResMigLogBuildingAzureTenant, new Object[]{name});
                    IFMEAzureTenant tenant = migBuilder_.buildAzureTenant(item);

                    if(exists) {
                        logger_.inform(kResMigLogUpdatingAzureTenant, new Object[]{name});
                        azureSecurityManager_.updateAzureADTenant(tenant);
                    } else {
                        logger_.inform(kResMigLogAddingAzureTenant, new Object[]{name});
                        azureSecurityManager_.addAzureADTenant(tenant);
                    }
                } else {
                    logger_.inform(kResMigLogSkippingImportAzureTenant, new Object[]{name});
                }
            }
            // Filled before roles are imported so importRole can map a "user:" role name to its
            // account ID.
            for (IFMEConfigurationItem item : securityCat.getItems("users")) {
                final UUID userID = Utils.toUserAccountUuid(item.getName(), resBundle_);
                final String userName = item.getStringAttribute("username");
                userAccountNameToIdMappings_.put(userName, userID);
            }
            // import roles before users
            for (IFMEConfigurationItem item : securityCat.getItems("roles")) {
                // With roles in place first, the role IDs that importUser passes along with each
                // account already exist on the server.
                importRole(item);
            }

            // Import SAML Configuration Settings
            for (IFMEConfigurationItem item : securityCat.getItems("saml_configs")) {
                final UUID id = Utils.toSAMLConfigUuid(item.getName(), resBundle_);
                final String name = item.getStringAttribute("name");

                final boolean exists = samlSecurityManager_.samlConfigExists(id);
                // Only existing configs are asked whether they are configured. One that exists but
                // is not configured is written even outside update mode, and is logged as added.
                final boolean configured = exists ? samlSecurityManager_.samlConfigured(id) : false;

                if(configured && !updateMode_) {
                    logger_.inform(kResMigLogSkippingImportSAMLConfig, new Object[]{name});
                } else {
                    logger_.inform(kResMigLogBuildingSAMLConfig, new Object[]{name});
                    IFMESAMLConfig samlConfig = migBuilder_.buildSAMLConfig(item);

                    // Import SAML Certificates
                    samlConfig.setCertificates(getSAMLCertificates(item, id.toString()));

                    // Import SAML IdPMetadata File
                    samlConfig.setMetadataFile(getFileAsBytes(item, "metadataFiles", id.toString()));

                    // An existing config is written through update even when it is logged as being
                    // added.
                    if(exists) {
                        if(configured) {
                            logger_.inform(kResMigLogUpdatingSAMLConfig, new Object[]{name});
                        } else {
                            logger_.inform(kResMigLogAddingSAMLConfig, new Object[]{name});
                        }
                        samlSecurityManager_.updateSAMLConfig(samlConfig);
                    } else {
                        logger_.inform(kResMigLogAddingSAMLConfig, new Object[]{name});
                        samlSecurityManager_.addSAMLConfig(samlConfig);
                    }
                }
            }
            // import users
            for (IFMEConfigurationItem userItem : securityCat.getItems("users")) {
                // importUser returns null for skipped, unselected or invalid accounts and for the
                // importing identity; only accounts it returns are tracked in newUserAccounts.
                final IFMEUserAccount importedUser = importUser(userItem);
                if (importedUser == null) {
                    continue;
                }
                newUserAccounts.put(importedUser.getId(), importedUser);
            }
            // The mappings are read after the users, and no owner lookup happens before
            // initUserAccountList below.
            for (IFMEConfigurationItem userMappingItem : securityCat.getItems("userMappings")) {
                userAccountIdToNameMappings_.put(Utils.toUserAccountUuid(userMappingItem.getName(), resBundle_), userMappingItem.getStringAttribute("name"));
            }

            // Initialize user account list
            initUserAccountList();
            // Marks the list as built so the fallback initialization after this section is
            // skipped.
            userAccountsInitialized = true;
            // import user tokens
            for (IFMEConfigurationItem item : securityCat.getItems("user_tokens")) {
                // Tokens come after initialization because importUserToken finds token owners in
                // userAccounts_ and may need fallbackOwner_.
                importUserToken(item);
            }
        }

        // make sure that the user account list is initialized
        if (!userAccountsInitialized) {
            // Without a security category, userAccounts_ holds only the server's accounts, and
            // fallbackOwner_ is still resolved before any owner lookup below.
            initUserAccountList();
        }

        // import services
        if (serviceCat != null) {
            for (IFMEConfigurationItem serviceItem : serviceCat.getItems("services")) {
                // Services are only created. An existing one is skipped even in update mode.
                if (!repositoryManager_.serviceExists(serviceItem.getName())) {
                    logger_.inform(kResMigLogBuildingService, new Object[]{serviceItem.getName()});
                    IFMEService service = migBuilder_.buildService(serviceItem);
                    // When the package owner cannot be matched, the fallback owner's ID is used.
                    UUID owner = lookUpImportUser(serviceItem.getUuidAttribute("ownerid"), kResMigLogImportServiceOwnerDoesNotExist, kResMigLogImportServiceOwnerConflict, service.getName()).getKey();
                    logger_.inform(kResMigLogAddingService, new Object[]{service.getName()});
                    repositoryManager_.addService(owner, service);
                } else {
                    logger_.inform(kResMigLogSkippingImportService, new Object[]{serviceItem.getName()});
                }
            }
        }

        // import data virtualization items
        if (dataVirtualizationCat != null) {
            // Every child item of this category is imported, whatever its type.
            for (IFMEConfigurationItem item : dataVirtualizationCat.getItems()) {
                importDataVirtualization(item);
            }
        }

        // import repositories
        if (repositoryCat != null) {
            for (IFMEConfigurationItem repositoryItem : repositoryCat.getItems("repositories")) {
                // Repositories follow services so that item service registrations find their
                // services.
                importRepository(repositoryItem);
            }
        }

        // import notification topics, subscribers and publishers
        if (notificationCat != null) {
            for (IFMEConfigurationItem topicItem : notificationCat.getItems("topics")) {
                // Topics come before subscriptions and publications so that their topic links
                // below can find them.
                importFMETopic(topicItem);
            }
            for (IFMEConfigurationItem subscriberItem : notificationCat.getItems("subscriber_protocols")) {
                if (notificationManager_.subscriberExists(subscriberItem.getName())) {
                    for (IFMEConfigurationItem configItem : subscriberItem.getItems("subscribers")) {
                        importSubscriberConfig(configItem);
                    }
                } else {
                    // A missing protocol throws and ends the import, after the categories above
                    // have already been applied.
                    throw new FMEServerException(resBundle_.getMessage(kResMigLogMissingSubscriberProtocol, new Object[]{subscriberItem.getName()}));
                }
            }

            for (IFMEConfigurationItem publisherItem : notificationCat.getItems("publisher_protocols")) {
                if (relayManager_.publisherExists(publisherItem.getName())) {
                    // The |= keeps the relayer flag true once any publication has been written.
                    for (IFMEConfigurationItem configItem : publisherItem.getItems("publishers"))
                        refreshRelayer |= importPublisherConfig(configItem);
                } else {
                    throw new FMEServerException(resBundle_.getMessage(kResMigLogMissingPublisherProtocol, new Object[]{publisherItem.getName()}));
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
            // Cleared so that folder deduplication in importSharedResourceFolder covers only this
            // pass over the category.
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
                // Favorites come after repositories and users, so both the item and the account
                // can be found when the favorite is added.
                importFavoriteRepoItem(category);
            }
        }

        // import cleanup config and tasks
        if (cleanupCat != null) {
            for (IFMEConfigurationItem item : cleanupCat.getItems()) {
                // The "cleanup_config" type holds the cleanup settings; any other type is treated
                // as a task.
                if (item.getType().equals("cleanup_config"))
                    importCleanupConfig(item);
                else
                    importCleanupTask(item);
            }
        }

        if (streamCat != null) {
            for (IFMEConfigurationItem item : streamCat.getItems()) {
                // importStream returns true only for a stream written outside a dry run, which is
                // what requests a job router refresh.
                refreshJobRouter |= importStream(item);
            }
        }
        // import job router settings
        if (transformationCat != null) {
            // import job router tags
            for (IFMEConfigurationItem item : transformationCat.getItems("job_router_tag")) {
                // The package build lets an older package overwrite the target's default tag.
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

            // Rules are imported in ascending "orderid", so orderids 3, 1 and 2 are imported as 1,
            // 2 and 3, keeping the package's relative order on this server.
            for(IFMEConfigurationItem item : orderRules) {
                importJobRoutingRule(item);
            }

            // import engine assign rules
            for (IFMEConfigurationItem item : transformationCat.getItems("engine_assign_rule")) {
                refreshJobRouter |= importEngineAssignRule(item);
            }

            // import engine assign rule properties
            for (IFMEConfigurationItem item : transformationCat.getItems("engine_assign_rule_prop")) {
                // Properties are only ever added, never updated.
                importEngineAssignRuleProperty(item);
            }

            // import remote engine services
            for (IFMEConfigurationItem item : transformationCat.getItems("remote_engine_services")) {
                importRemoteEngine(item);
            }
        }

		// import automations
		final Set<UUID> importedAutomationsToEnable = new HashSet<>();
        // Automations to enable are only collected here; enabling waits until every other category
        // and refresh has finished.
        if (automationCat != null) {
            for (IFMEConfigurationItem item : automationCat.getItems()) {
                importAutomation(item, importedAutomationsToEnable);
            }
        }

        // import server apps
        if (serverAppCat != null) {
            for (IFMEConfigurationItem item : serverAppCat.getItems()) {
                // Apps follow automations, streams and connections, so the objects they refer to
                // may already be present.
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
				// Packages are registered after the categories above; their files land in the
				// engine shared resource.
				importFmePackage(item);
			}
		}

		// import deployment parameters
		if (deploymentParameterCat != null) {
			for (IFMEConfigurationItem item : deploymentParameterCat.getItems()) {
				// Deployment parameters are imported after packages.
				importDeploymentParameter(item);
			}
		}

        if(!projectGraph_.isEmpty()) {
            // Projects are imported after the items they can contain, in the order the graph's
            // iterator yields them.
            for (IFMEConfigurationItem project : projectGraph_) {
                importProject(project);
            }
        }

        // import password reset config
        if (passwordResetCat != null) {

            for (IFMEConfigurationItem item : passwordResetCat.getItems()) {
                // Each item is applied according to importPasswordReset's update-mode rule.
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

                // Items are dispatched by type, and any type not listed below is treated as system
                // email settings.
                switch (item.getType()) {
                    case "engine_config_item":
                        // Plain assignment, so when several engine config items are present only
                        // the last one decides whether engines are refreshed.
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
                // Only accounts known to userAccounts_ receive their UI configuration.
                importUserConfiguration(item);
            }
        }

		// import system event config
		if (systemEventConfigCat != null) {
			for (IFMEConfigurationItem item : systemEventConfigCat.getItems()) {
				// System event configs are only updated, and only in update mode.
				importSystemEventConfig(item);
			}
		}

		// Set role permissions for the categories and app resources in this migration package
		if (securityCat != null) {
			// Permissions are applied last so that every role, category and resource they refer to
			// has already been imported.
			for (IFMEConfigurationItem categoryItem : securityCat.getItems("app_resource_categories")) {
				String categoryName = categoryItem.getName();
				IFMECategory category = securityManager_.getCategory(categoryName);
				// A category unknown on this server is logged and skipped, together with its
				// resources.
				if (category == null) {
					logger_.warn(kResMigLogMissingSecurityObjectPolicyCategory, new Object[]{categoryName});
					continue;
				}

                // Names of the category permissions the package knows about; buildPermissionList
                // grants or revokes only these.
                final Set<String> categoryPermissions = new HashSet<>();
                for (IFMEConfigurationItem perm : categoryItem.getItems("category_permissions")) {
                    categoryPermissions.add(perm.getName());
                }

				// Only roles handled in this run are touched. Roles on the server that are not in
				// the package keep their permissions.
				for (Map.Entry<UUID, String> role : userRolesInPackage_.entrySet()) {
					// skip the super-user role
					if (role.getKey().equals(IFMEInternalSecurityConstants.kFMESuperUserRoleID)) {
						continue;
					}
					// There might not be a configItem for each role
					IFMEConfigurationItem roleCatPermItem = categoryItem.getItem("role_permissions", role.getKey().toString());
					// Starts from the role's current assignments on this server, then adds the
					// package's grants and, in update mode, removes what the package does not
					// grant.
					List<String> assignedPermissions =
							buildPermissionList(category.getCategoryPermissions(), categoryPermissions, roleCatPermItem,
									category.getAssignedPermissions(role.getValue()), role.getValue());
					// This changes only the in-memory category; the single write happens in
					// updateCategory after the loop.
					category.setAssignedPermissions(Collections.singletonList(role.getValue()), assignedPermissions);
				}
				// update category permissions for each role in the category
				alter(() -> securityManager_.updateCategory(category));

				// setup application resources
				for (IFMEConfigurationItem appResourceItem : categoryItem.getItems("app_resources")) {
					// The whole resource setup is one alter action with no item, so a dry run
					// neither runs it nor records it.
					alter(() -> {
						IFMEApplicationResource resource = migBuilder_.buildApplicationResource(appResourceItem);
						// A resource whose linked object is missing on this server is skipped
						// entirely, permissions included.
						if (linkedAppResourceExists(resource)) {
							if (!securityManager_.applicationResourceExists(categoryName, resource.getName())) {
								Map.Entry<UUID, String> owner = lookUpImportUser(appResourceItem.getUuidAttribute("ownerid"), kResMigLogImportAppResOwnerDoesNotExist, kResMigLogImportAppResOwnerConflict, resource.getName());
								logger_.inform(kResMigLogAddingSecurityAppResource, new Object[]{resource.getCategory(), resource.getDisplayName(), owner.getValue()});
								securityManager_.addApplicationResource(owner.getKey(), resource);
							} else if (updateMode_) {
								String owner = lookUpImportUser(appResourceItem.getUuidAttribute("ownerid"), kResMigLogImportAppResOwnerDoesNotExist, kResMigLogImportAppResOwnerConflict, resource.getName()).getValue();
								resource.setOwner(owner);
								logger_.inform(kResMigLogUpdatingSecurityAppResource, new Object[]{resource.getCategory(), resource.getDisplayName(), owner});
								securityManager_.updateApplicationResource(resource, false);
							}

                            // Read from the category item, not from the resource item, so all
                            // resources in a category share the same list.
                            final Set<String> resourcePermissions = new HashSet<>();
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

		// Runs for every app in the package, skipped ones included, and only after connections and
		// apps have been imported.
		if (serverAppCat != null) {
			for (IFMEConfigurationItem item : serverAppCat.getItems()) {
				updateAppConnectionDependencies(item);
			}
		}

		// Automation apps get the same dependency update after all imports.
		if (serverAutomationAppCat != null) {
			for (IFMEConfigurationItem item : serverAutomationAppCat.getItems()) {
				updateAutomationAppConnectionDependencies(item);
			}
		}

		// AR apps get the same dependency update after all imports.
		if (serverARAppCat != null) {
			for (IFMEConfigurationItem item : serverARAppCat.getItems()) {
				updateARAppConnectionDependencies(item);
			}
		}

        // restore usage statistics ID
        if (usageStatisticsCat != null) {

            for (IFMEConfigurationItem item : usageStatisticsCat.getItems()) {
                // The statistics ID is overwritten whatever the update mode.
                overwriteUsageStatisticsID(item);
            }
        }

        // Refresh runtime settings for side-effects of import
        if (refreshRelayer)
            refreshRelayerRuntime();

        // Refresh the job router
        if (refreshJobRouter) {
            // One job routing refresh covers all stream, tag, period and engine rule changes.
            refreshJobRouting();
        }

        // Refresh engine states
		if (refreshEngines) {
			// Engines refresh per node; a failing node is logged and does not stop the others.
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
        // One entry per packaged connection, keyed by name, carrying the planned action.
        // Non-legacy runs hand it to the moderator.
        final Map<String, ImportItem> importItems = new HashMap<>();
        final List<IFMEConfigurationItemFile> fileList = namedConnectionCat.getFiles("named_connection_files");

        // Only the first connection file is read.
        if (fileList != null && !fileList.isEmpty()) {
            final IFMEConfigurationItemFile file = fileList.get(0);
            // Only connections missing on the server get an owner here, so overwritten connections
            // keep their current owner.
            final Map<String, UUID> connectionOwners = new HashMap<>();
            for (IFMEConfigurationItem connectionItem : namedConnectionCat.getItems("named_connections")) {
                final String name = connectionItem.getName();
                UserLookupResult userLookupResult = lookUpImportUserWithStatus(connectionItem.getUuidAttribute("ownerid"), kResMigLogImportConnectionOwnerDoesNotExist,
                            kResMigLogImportConnectionOwnerConflict, name);
                boolean connectionExists = namedConnectionManager_.namedConnectionExists(name);
                if (!connectionExists) {
                    UUID owner = userLookupResult.userID();
                    connectionOwners.put(name, owner);
                }
                // A missing connection is CREATED; an existing one is OVERWRITTEN in update mode
                // and SKIPPED otherwise.
                importItems.put(name, ImportItem.build(new GenericImportItemData(ImportItemType.CONNECTION,name, name), userLookupResult, connectionExists ? (updateMode_ ? ImportAction.OVERWRITTEN : ImportAction.SKIPPED ) : ImportAction.CREATED));
            }
            // Legacy runs get a moderator without item information; every other run also passes
            // the planned items.
            final ConnectionImportModerator moderator = (runType_ == IMigrationConstants.RunType.LEGACY) ? new ConnectionImportModerator(this) : new ConnectionImportModerator(this, importItems);

            try {
                // The fourth argument is true only for legacy runs in update mode.
                namedConnectionManager_.importNamedConnections(file.getFile(), connectionOwners,
                        updateMode_, updateMode_ && runType_ == IMigrationConstants.RunType.LEGACY,
                        logger_, moderator);

            } catch (FMEServerException ex) {
                // A failure is logged as a warning, and the import continues without the
                // connections.
                logger_.warn(kResMigLogCannotImportNamedConnections, new Object[]{ex.getLocalizedMessage()});
            }
        }
    }

	/**
	 * Rebuilds the app from its item to read its token and passes the resolved owner's name. An
	 * unmatched owner becomes the fallback owner's name.
	 */
	private void updateAppConnectionDependencies(final IFMEConfigurationItem configItem) throws FMEServerException {
		final UUID id = Utils.toAppUuid(configItem.getName(), resBundle_);
		final String appName = configItem.getStringAttribute("name");

		final IFMEServerApp app = migBuilder_.buildServerApp(configItem);
		final UUID ownerID = configItem.getUuidAttribute("ownerid");

		Map.Entry<UUID, String> owner = lookUpImportUser(ownerID, kResMigLogImportServerAppOwnerDoesNotExist, kResMigLogImportWorkspaceAppOwnerConflict, appName);

		serverAppsManager_.updateServerAppConnectionDependencies(id, owner.getValue(), app.getToken());
	}

	/**
	 * Same dependency update for automation apps, with the item's ID converted through toAppUuid.
	 */
	private void updateAutomationAppConnectionDependencies(final IFMEConfigurationItem configItem)
			throws FMEServerException {
		final UUID id = Utils.toAppUuid(configItem.getName(), resBundle_);
		final String appName = configItem.getStringAttribute("name");

		final IFMEServerAutomationApp app = migBuilder_.buildServerAutomationApp(configItem);
		final UUID ownerID = configItem.getUuidAttribute("ownerid");

		Map.Entry<UUID, String> owner = lookUpImportUser(ownerID, kResMigLogImportServerAutomationAppOwnerDoesNotExist, kResMigLogImportAutomationAppOwnerConflict, appName);

		serverAppsManager_.updateServerAutomationAppConnectionDependencies(id, owner.getValue(), app.getToken());
	}

	/**
	 * Same dependency update for AR apps, with the item's ID converted through toAppUuid.
	 */
	private void updateARAppConnectionDependencies(final IFMEConfigurationItem configItem) throws FMEServerException {
		final UUID id = Utils.toAppUuid(configItem.getName(), resBundle_);
		final String appName = configItem.getStringAttribute("name");

		final IFMEServerARApp app = migBuilder_.buildServerARApp(configItem);
		final UUID ownerID = configItem.getUuidAttribute("ownerid");

		Map.Entry<UUID, String> owner = lookUpImportUser(ownerID, kResMigLogImportARAppOwnerDoesNotExist, kResMigLogImportARAppOwnerConflict, appName);

		serverAppsManager_.updateServerARAppConnectionDependencies(id, owner.getValue(), app.getToken());
	}

	/**
	 * Enables each of the given automations.
	 */
	private void enableAutomations(final Set<UUID> enabledAutomationIds) throws FMEServerException {
		// An empty set returns without opening a session.
		if (enabledAutomationIds.isEmpty()) {
			return;
		}
		// Each enable uses one core session, closed by try-with-resources. The name lookup only
		// serves the log message.
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			IFMEAutomationManager automationManager = session.getAutomationManager();
			for (UUID id : enabledAutomationIds) {
				logger_.inform(kResMigLogStartingAutomation, new Object[] { automationManager.getAutomation(id).getName() });
				automationManager.enableAutomation(id, true);
			}
		}
	}

	/**
	 * Looks only at trigger nodes that have a DIRWATCH_PATH parameter. It returns false at the
	 * first one whose path is blank or contains "..", such as "/data/../etc", after logging a
	 * warning. Nodes without that parameter pass, and an empty list gives true.
	 */
	private boolean hasValidNodeParams(final List<IFMEAutomationNode> nodes, final String name) {
		for (IFMEAutomationNode node : nodes) {
			if (node.getType() != IFMEAutomationNode.NodeType.Trigger) {
				continue;
			}
			String directoryPath = node.getParameters().get("DIRWATCH_PATH");
			if (directoryPath == null) {
				continue;
			}
			// A blank watch path or one containing ".." is rejected
			if (!StringUtils.isBlank(directoryPath) && !directoryPath.matches("(?s).*\\.\\..*")) {
				continue;
			}
			logger_.warn(kResAutomationInvalidParameter,
					new Object[] { name, node.getName(), resBundle_.getMessage(kResAutomationDirToWatchCannotBeBlankOrHaveTraversal, new Object[0]) });
			return false;
		}
		return true;
	}

	/**
	 * Sends each collected LDAP server to the core security manager once, through one session. An
	 * empty list returns without opening a session.
	 */
	private void refreshLdapServers(final List<IFMELdapServer> ldapServers) throws FMEServerException {
		if (ldapServers.isEmpty()) {
			return;
		}
		logger_.inform(kResMigLogFetchLdapIds, new Object[] { ldapServers.size() });
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			IFMESecurityManager securityManager = session.getSecurityManager();
			for (IFMELdapServer server : ldapServers) {
				securityManager.updateLdapServer(server);
			}
		}
	}

	/**
	 * Disables the specified automation, if an ID is given.
	 */
	private void disableAutomation(final UUID id) throws FMEServerException {
		// A null ID is ignored, so callers may pass an unset ID.
		if (id == null) {
			return;
		}
		// The name lookup serves the log; the automation is then disabled by ID.
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			IFMEAutomationManager automationManager = session.getAutomationManager();
			logger_.inform(kResMigLogStoppingAutomation, new Object[] { automationManager.getAutomation(id).getName() });
			automationManager.enableAutomation(id, false);
		}
	}

	/**
	 * Imports a repository from a config item node, followed by each of its
	 * repository items.
	 */
	private void importRepository(final IFMEConfigurationItem repositoryConfigItem) throws FMEServerException {
		// Create the repository object
		String repositoryName = repositoryConfigItem.getName();
		// For an existing repository, the name getRepository returns is used for the build, the
		// writes and the items below.
		if (repositoryManager_.repositoryExists(repositoryName)) {
			repositoryName = repositoryManager_.getRepository(identity_, repositoryName).getName();
		}
		logger_.inform(kResMigLogBuildingRepository, new Object[] { repositoryName });
		IFMERepository repository = migBuilder_.buildRepository(repositoryConfigItem, repositoryName);

		// Lookup the user based on the repository owner ID
		UserLookupResult userResult = lookUpImportUserWithStatus(repositoryConfigItem.getUuidAttribute("ownerid"),
				kResMigLogImportRepositoryOwnerDoesNotExist, kResMigLogImportRepositoryOwnerConflict, repository.getName());
		// The owner ID is resolved once and used only when creating the repository.
		UUID ownerID = userResult.userID();

		// if the repository does not exist, create it
		if (!repositoryManager_.repositoryExists(repositoryName)) {
			// A creation failure is logged and replaced by a generic message naming the
			// repository.
			try {
				logger_.inform(kResMigLogAddingRepository, new Object[] { repository.getName() });
				alter(() -> repositoryManager_.addRepository(ownerID, repository),
						ImportItem.build(repository, userResult, ImportAction.CREATED));
			} catch (FMEServerException e) {
				logger_.error(e.getLocalizedMessage());
				throw new FMEServerException(resBundle_.getMessage(kResMigLogCannotCreateRepoItemRes, new Object[] { repositoryName }));
			}
		} // If "update" option was specified, then update the repository
		else if (updateMode_) {
			logger_.inform(kResMigLogUpdatingRepository, new Object[] { repository.getName() });
			alter(() -> repositoryManager_.updateRepository(repository),
					ImportItem.build(repository, userResult, ImportAction.OVERWRITTEN));
		} else {
			logger_.inform(kResMigLogSkippingImportRepository, new Object[] { repository.getName() });
			// A skipped repository is still recorded, and its items are still processed below.
			alter(ImportItem.build(repository, userResult, ImportAction.SKIPPED));
		}

		// Every child item is processed, whatever happened to the repository itself.
		for (final IFMEConfigurationItem configItem : repositoryConfigItem.getItems()) {
			importItem(repositoryName, configItem);
		}
	}

	/**
	 * Imports a repository item from a config item node, along with its resource
	 * files, service registrations and thumbnail.
	 */
	private void importItem(final String repositoryName, final IFMEConfigurationItem itemConfigItem)
			throws FMEServerException {
		// Create the repository item object
		FMERepositoryItem repositoryItem = migBuilder_.buildRepositoryItemFromConfigItem(repositoryName, itemConfigItem);

		// Check if the item exists in the repository
		boolean itemExists = repositoryManager_.itemExists(repositoryName, repositoryItem.getName());
		// For an existing item, the server's stored name replaces the package name for everything
		// that follows.
		if (itemExists) {
			repositoryItem
					.setName(repositoryManager_.getItem(repositoryName, repositoryItem.getName()).getName());
		}
		String itemName = repositoryItem.getName();

		// Look up the user given as lastsaveuserid
		UserLookupResult userLookupResult = lookUpImportUserWithStatus(
				itemConfigItem.getUuidAttribute("lastsaveuserid"), kResMigLogImportRepoItemLastUpdateUserDoesNotExist, kResMigLogImportRepoItemLastUpdateUserConflict, itemName);

		// Skip any items that exist and are not in 'update' mode.
		if (itemExists && !updateMode_) {
			// An existing item outside update mode is recorded as skipped, and its resources,
			// registrations and thumbnail are left alone.
			logger_.inform(kResMigLogSkippingImportRepositoryItem, new Object[] { repositoryName, itemName });
			alter(ImportItem.build(repositoryItem, userLookupResult, ImportAction.SKIPPED));
			return;
		}
		
		logger_.inform(kResMigLogBuildingRepositoryItem, new Object[] { repositoryName, itemName });

		// The item doesn't exist or it's in 'update' mode, so add or override it.
		UUID userID = userLookupResult.user().getKey();
		// Obtain the last published date from the config file to use with
		// publishing the item
		Date lastPublishDate = getDate(itemConfigItem.getStringAttribute("lastpublishdate"));
		// An existing item is replaced in place; either way the package's last publish date is
		// kept, or the current time when it is missing or unreadable.
		if (itemExists) {
			logger_.inform(kResMigLogUpdatingRepositoryItem, new Object[] { repositoryItem.getType(), repositoryName, itemName });
			
			alter(() -> repositoryManager_.importUpdateItem(repositoryItem, userID, lastPublishDate),
					ImportItem.build(repositoryItem, userLookupResult, ImportAction.OVERWRITTEN));
		} else {
			// If the item does not exist, add the new item
			try {
				logger_.inform(kResMigLogAddingRepositoryItem, new Object[] { repositoryItem.getType(), repositoryName, itemName });
				
				// A failed add is logged and replaced by a generic message naming the repository.
				alter(() -> repositoryManager_.importItem(repositoryItem, userID, lastPublishDate),
						ImportItem.build(repositoryItem, userLookupResult, ImportAction.CREATED));
			} catch (FMEServerException e) {
				logger_.error(e.getLocalizedMessage());
				throw new FMEServerException(resBundle_.getMessage(kResMigLogCannotCreateRepoItemRes, new Object[] { repositoryName }));
			}
		}

		// Restore the job metrics of a workspace when all of them are present
		if (itemConfigItem.getType().equals("workspaces") && itemConfigItem.getLongAttribute("totalElapsedTime") != null
				&& itemConfigItem.getLongAttribute("totalCpuTime") != null
				&& itemConfigItem.getLongAttribute("totalPeakMemUsage") != null
				&& itemConfigItem.getLongAttribute("totalRuns") != null) {
			// Metrics are replaced only when all four values are present; otherwise the target's
			// metrics stay as they are.
			repositoryManager_.replaceJobMetrics(repositoryName, itemName,
					itemConfigItem.getLongAttribute("totalElapsedTime"),
					itemConfigItem.getLongAttribute("totalCpuTime"),
					itemConfigItem.getLongAttribute("totalPeakMemUsage"),
					itemConfigItem.getLongAttribute("totalRuns"));
		}
		
		// Import all the item resource files for the item
		for (IFMEConfigurationItemFile configItemResource : itemConfigItem.getFiles("resource_files")) {
			String itemResourceName = configItemResource.getName();
			File itemResourceFile = configItemResource.getFile();

			// A listed resource whose file is missing from the extracted package aborts the
			// import.
			if ((itemResourceFile == null) || (!itemResourceFile.exists())) {
				throw new FMEServerException(resBundle_.getMessage(kResMigLogImportConfigItemMissingFile,
						new Object[] { itemConfigItem.getName(), configItemResource.getName() }));
			}
			
			// For an existing resource, the server's stored name is used.
			boolean itemResourceExists = repositoryManager_.itemResourceExists(repositoryName, itemName, itemResourceName);
			if (itemResourceExists) {
				itemResourceName = repositoryManager_.getItemResource(repositoryName, itemName, itemResourceName)
						.getName();
			}

			// A resource is overwritten only when both the item and the resource exist; for a new
			// item every resource is added.
			if (itemExists && itemResourceExists) {
				logger_.inform(kResMigLogUpdatingRepositoryItemResource,
						new Object[] { repositoryItem.getType(), repositoryName, itemName, itemResourceName });
				String resName = itemResourceName;
				alter(() -> repositoryManager_.updateItemResource(repositoryName, repositoryItem.getName(),
						resName, null, false, itemResourceFile));
			} else {
				try {
					logger_.inform(kResMigLogAddingRepositoryItemResource,
							new Object[] { repositoryItem.getType(), repositoryName, itemName, itemResourceName });
					final String resName = itemResourceName;
					alter(() -> repositoryManager_.addItemResource(repositoryName, itemName, resName,
							null, false, itemResourceFile));
				} catch (FMEServerException e) {
					logger_.error(e.getLocalizedMessage());
					throw new FMEServerException(resBundle_.getMessage(kResMigLogCannotCreateRepoItemRes, new Object[] { repositoryName }));
				}
			}
		}

		for (final IFMEConfigurationItem serviceRegistration : itemConfigItem.getItems("item_service_registrations")) {
			// Each service registration is its own alter action with no recorded item.
			alter(() -> importMigrationServiceRegistration(serviceRegistration, repositoryName, itemName));
		}
		
		// Write the thumbnail image to the repository
		String thumbnail = itemConfigItem.getStringAttribute("thumbnail");
		// The thumbnail write runs for every item that was created or overwritten.
		alter(() -> repositoryManager_.updateItemThumbnail(repositoryName, itemName, thumbnail));
	}

	/**
	 * Imports a subscriber from a config subscriber node. Topic registrations,
	 * success topics and failure topics whose topic is not found are skipped with
	 * a warning.
	 */
	private void importSubscriberConfig(IFMEConfigurationItem configItem) throws FMEServerException {
		// Existence is tested by the item name, while the write below tests the built
		// subscription's name.
		boolean subscriptionExists = notificationManager_.subscriptionExists(configItem.getName());
		IFMESubscription subscription = migBuilder_.buildSubscription(configItem);
		UserLookupResult userResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("ownerid"), kResMigLogImportSubscriptionOwnerDoesNotExist,
				kResMigLogImportSubscriptionOwnerConflict, subscription.getName());
		UUID ownerID = userResult.userID();

		// An existing subscription outside update mode is recorded as skipped, and its topic links
		// are left alone.
		if (subscriptionExists && !updateMode_) {
			logger_.inform(kResMigLogSkippingImportSubscription, new Object[] { configItem.getName() });
			alter(ImportItem.build(subscription, userResult, ImportAction.SKIPPED));
			return;
		}
		
		logger_.inform(kResMigLogBuildingSubscription, new Object[] { configItem.getName() });
		// The second existence test uses the built subscription's name to choose between update
		// and add.
		if (notificationManager_.subscriptionExists(subscription.getName())) {
			logger_.inform(kResMigLogUpdatingSubscription, new Object[] { subscription.getName() });
			alter(() -> notificationManager_.updateSubscription(subscription, false),
					ImportItem.build(subscription, userResult, ImportAction.OVERWRITTEN));
		} else {
			logger_.inform(kResMigLogAddingSubscription, new Object[] { subscription.getName() });
			alter(() -> notificationManager_.addSubscription(ownerID, subscription, false),
					ImportItem.build(subscription, userResult, ImportAction.CREATED));
		}

		// Topic links go in one alter action with no item. A link is added only when its topic
		// exists and the link is missing, and links are never removed.
		alter(() -> {
			for (IFMEConfigurationItem configTopicItem : configItem.getItems("topic_registrations")) {
				if (!this.notificationManager_.topicExists(configTopicItem.getName())) {
					logger_.warn(kResMigLogImportSubscriptionAssignTopicNotExist, new Object[] { subscription.getName(), configTopicItem.getName() });
				} else {
					if (!notificationManager_.subscriptionAssignedTopicExists(configItem.getName(),
							configTopicItem.getName())) {
						logger_.inform(kResMigLogAddingSubscriptionAssignTopic, new Object[] { configItem.getName(), configTopicItem.getName() });
						notificationManager_.addSubscriptionAssignedTopic(configItem.getName(),
								configTopicItem.getName());
					}
				}
			}

			for (IFMEConfigurationItem successTopicItem : configItem.getItems("success_topic")) {
				if (!notificationManager_.topicExists(successTopicItem.getName())) {
					logger_.warn(kResMigLogImportSubscriptionSuccessTopicNotExist, new Object[] { subscription.getName(), successTopicItem.getName() });
				} else {
					if (!notificationManager_.subscriptionSuccessTopicExists(configItem.getName(),
							successTopicItem.getName())) {
						logger_.inform(kResMigLogAddingSubscriptionSuccessTopic, new Object[] { configItem.getName(), successTopicItem.getName() });
						notificationManager_.addSubscriptionSuccessTopic(configItem.getName(),
								successTopicItem.getName());
					}
				}
			}

			for (IFMEConfigurationItem failureTopicItem : configItem.getItems("failure_topic")) {
				if (!notificationManager_.topicExists(failureTopicItem.getName())) {
					logger_.warn(kResMigLogImportSubscriptionFailureTopicNotExist, new Object[] { subscription.getName(), failureTopicItem.getName() });
				} else {
					if (!notificationManager_.subscriptionFailureTopicExists(configItem.getName(),
							failureTopicItem.getName())) {
						logger_.inform(kResMigLogAddingSubscriptionFailureTopic, new Object[] { configItem.getName(), failureTopicItem.getName() });
						notificationManager_.addSubscriptionFailureTopic(configItem.getName(),
								failureTopicItem.getName());
					}
				}
			}
		});
	}

	/**
	 * Imports a publisher from a config publisher node. Topic registrations,
	 * success topics and failure topics whose topic is not found are skipped with
	 * a warning.
	 */
	private boolean importPublisherConfig(IFMEConfigurationItem configItem) throws FMEServerException {
		// Returns true whenever the publication is written or would be written, dry runs included,
		// which asks importMigrationData to refresh the relayer. A skipped publication returns
		// false.
		boolean publicationExists = relayManager_.publicationExists(configItem.getName());
		IFMEPublication publication = migBuilder_.buildPublication(configItem);
		UserLookupResult userResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("ownerid"), kResMigLogImportPublicationOwnerDoesNotExist,
				kResMigLogImportPublicationOwnerConflict, publication.getName());
		UUID ownerID = userResult.userID();

		if (publicationExists && !updateMode_) {
			logger_.inform(kResMigLogSkippingImportPublication, new Object[] { configItem.getName() });
			alter(ImportItem.build(publication, userResult, ImportAction.SKIPPED));
			return false;
		}
		logger_.inform(kResMigLogBuildingPublication, new Object[] { configItem.getName() });
		// Links below follow the same rule as for subscriptions: added when the topic exists and
		// the link is missing, never removed.
		if (publicationExists) {
			logger_.inform(kResMigLogUpdatingPublication, new Object[] { publication.getName() });
			alter(() -> relayManager_.updatePublication(publication, false),
					ImportItem.build(publication, userResult, ImportAction.OVERWRITTEN));
		} else {
			logger_.inform(kResMigLogAddingPublication, new Object[] { publication.getName() });
			alter(() -> relayManager_.addPublication(ownerID, publication, false),
					ImportItem.build(publication, userResult, ImportAction.CREATED));
		}

		alter(() -> {
			for (IFMEConfigurationItem configTopicItem : configItem.getItems("topic_registrations")) {
				if (!this.notificationManager_.topicExists(configTopicItem.getName())) {
					logger_.warn(kResMigLogImportPublicationAssignTopicNotExist, new Object[] { publication.getName(), configTopicItem.getName() });
				} else {
					if (!relayManager_.publicationAssignedTopicExists(configItem.getName(), configTopicItem.getName())) {
						logger_.inform(kResMigLogAddingPublicationAssignTopic, new Object[] { configItem.getName(), configTopicItem.getName() });
						relayManager_.addPublicationAssignedTopic(configItem.getName(), configTopicItem.getName());
					}
				}
			}

			for (IFMEConfigurationItem successTopicItem : configItem.getItems("success_topic")) {
				if (!notificationManager_.topicExists(successTopicItem.getName())) {
					logger_.warn(kResMigLogImportPublicationSuccessTopicNotExist, new Object[] { publication.getName(), successTopicItem.getName() });
				} else {
					if (!relayManager_.publicationSuccessTopicExists(configItem.getName(), successTopicItem.getName())) {
						logger_.inform(kResMigLogAddingPublicationSuccessTopic, new Object[] { configItem.getName(), successTopicItem.getName() });
						relayManager_.addPublicationSuccessTopic(configItem.getName(), successTopicItem.getName());
					}
				}
			}
			for (IFMEConfigurationItem failureTopicItem : configItem.getItems("failure_topic")) {
				if (!notificationManager_.topicExists(failureTopicItem.getName())) {
					logger_.warn(kResMigLogImportPublicationFailureTopicNotExist, new Object[] { publication.getName(), failureTopicItem.getName() });
				} else {
					if (!relayManager_.publicationFailureTopicExists(configItem.getName(), failureTopicItem.getName())) {
						logger_.inform(kResMigLogAddingPublicationFailureTopic, new Object[] { configItem.getName(), failureTopicItem.getName() });
						relayManager_.addPublicationFailureTopic(configItem.getName(), failureTopicItem.getName());
					}
				}
			}
		});
		return true;
	}

	/**
	 * Imports a task schedule from a config schedule node.
	 */
	private void importScheduleTask(IFMEConfigurationItem configItem) throws FMEServerException {
		// Task name and category live in the nested TRANSFORMATIONTASKCONFIG item, which is keyed
		// by an empty name.
		IFMEConfigurationItem taskConfigItem = configItem.getItem("TRANSFORMATIONTASKCONFIG", "");
		String taskName = taskConfigItem.getStringAttribute("name");
		String segment = taskConfigItem.getStringAttribute("category");

		logger_.inform(kResMigLogBuildingScheduleTask, new Object[] { segment, taskName });
		FMETask task = (FMETask) migBuilder_.buildTask(configItem);
		// The package's last-updated date is kept, or the current time when it is missing or
		// unreadable.
		task.setLastUpdatedDate(getDate(configItem.getStringAttribute("lastupdateddate")));
		UserLookupResult userLookupResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("lastsaveuserid"),
				kResMigLogImportScheduleTaskLastUpdateUserDoesNotExist, kResMigLogImportScheduleLastUpdateUserConflict, taskName);
		// The last-save user is the one passed to every write of this task.
		UUID userID = userLookupResult.userID();

		boolean taskExists = scheduleManager_.taskExists(UUID.fromString(configItem.getName()));
		// An existing task outside update mode is recorded as skipped and is not disabled.
		if (taskExists && !updateMode_) {
			logger_.inform(kResMigLogSkippingImportScheduleTask, new Object[] { segment, taskName });
			alter(ImportItem.build(task, userLookupResult, ImportAction.SKIPPED));
			return;
		}

		if (disableProjectItems_ && task.getIsEnabled()) {
			logger_.inform(kResMigLogModScheduleTaskDisabled, new Object[] { segment, taskName });
			task.setIsEnabled(false);
		}

		if (taskExists) {
			logger_.inform(kResMigLogUpdatingScheduleTask, new Object[] { segment, taskName });
			// The manager receives a callback that schedules the task again once the update is
			// stored.
			alter(() -> scheduleManager_.importUpdateTask(task, userID, () -> scheduler_.scheduleTask(task, userID)),
					ImportItem.build(task, userLookupResult, ImportAction.OVERWRITTEN));
		} else {
		    // For a new task the record is rebuilt around the owner, so created tasks are reported
		    // with their owner and overwritten ones with the last-save user.
		    userLookupResult = lookUpImportUserWithStatus(configItem.getUuidAttribute("ownerid"), kResMigLogImportScheduleTaskOwnerDoesNotExist, kResMigLogImportScheduleOwnerConflict,
		            taskName);

			UUID ownerID = userLookupResult.userID();
			logger_.inform(kResMigLogAddingScheduleTask, new Object[] { segment, taskName });
			alter(() ->scheduleManager_.importAddTask(task, userID, ownerID, () -> scheduler_.scheduleTask(task, userID)),
					ImportItem.build(task, userLookupResult, ImportAction.CREATED));
		}

		if ((taskConfigItem.getLongAttribute("totalElapsedTime") != null)
				&& (taskConfigItem.getLongAttribute("totalCpuTime") != null)
				&& (taskConfigItem.getLongAttribute("totalPeakMemUsage") != null)
				&& (taskConfigItem.getLongAttribute("totalRuns") != null)) {
			// Metrics are replaced directly, outside alter, keyed by category and task name, and
			// only when all four values are present.
			scheduleManager_.replaceJobMetrics(segment, taskName, taskConfigItem.getLongAttribute("totalElapsedTime"),
					taskConfigItem.getLongAttribute("totalCpuTime"),
					taskConfigItem.getLongAttribute("totalPeakMemUsage"), taskConfigItem.getLongAttribute("totalRuns"));
		}
	}

	/**
	 * Maps a resource's category to the matching existence check. Three built-in service names
	 * count as present without a lookup. Project and schedule names are parsed as plain UUIDs, and
	 * any unlisted category counts as existing.
	 */
	private boolean linkedAppResourceExists(IFMEApplicationResource appResource) throws FMEServerException {
		boolean status;
		String resourceName = appResource.getName();
		switch (appResource.getCategory()) {
		case "Repositories":
			status = repositoryManager_.repositoryExists(resourceName);
			break;
		case "Services":
			status = (repositoryManager_.serviceExists(resourceName)) || (resourceName.equals("fmeprotocol"))
					|| (resourceName.equals("fmetokensecurity")) || (resourceName.equals("fmesoap"));
			break;
		case "Topics":
			status = notificationManager_.topicExists(resourceName);
			break;
		case "SharedResources":
			status = sharedResourceManager_.sharedResourceExists(resourceName);
			break;
		case "NamedConnections":
			status = namedConnectionManager_.namedConnectionExists(resourceName);
			break;
		case "Projects":
			status = projectManager_.projectExists(UUID.fromString(resourceName));
			break;
		case "Publications":
			status = relayManager_.publicationExists(resourceName);
			break;
		case "Subscriptions":
			status = notificationManager_.subscriptionExists(resourceName);
			break;
		case "Schedules":
			status = scheduleManager_.taskExists(UUID.fromString(resourceName));
			break;
		case "ServerAppSuites":
			status = serverAppsManager_.serverAppSuiteExists(Utils.toAppSuiteUuid(resourceName, resBundle_));
			break;
		case "ServerApps":
			status = serverAppsManager_.serverAppExists(Utils.toAppUuid(resourceName, resBundle_));
			break;
		case "ServerARApps":
			status = serverAppsManager_.serverARAppExists(Utils.toARAppUuid(resourceName, resBundle_));
			break;
		case "Automations":
			status = automationManager_.automationExists(Utils.toAutomationUuid(resourceName, resBundle_));
			break;
		case "Streams":
			status = streamManager_.streamExists(Utils.toStreamUuid(resourceName, resBundle_));
			break;
		case "DeploymentParameters":
			status = deploymentParameterManager_.deploymentParameterExists(resourceName);
			break;
		default:
			status = true;
			break;
		}
		return status;
	}

	private void refreshRelayerRuntime() throws FMEServerException {
		// The relayer session is closed by try-with-resources after the refresh.
		try (IFMEServerInternalSession session = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Relayer)) {
			logger_.inform(kResMigLogRefreshRelayer, new Object[0]);
			session.refreshRuntime();
		}
	}

	/**
	 * Runs through a fresh core session closed after the call.
	 */
	private void refreshJobRouting() throws FMEServerException {
		logger_.inform(kResMigLogRefreshJobRouter, new Object[0]);
		try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
			session.getJobRouterManager().refreshJobRouting();
		}
	}

    /**
     * Refreshes engines on each engine manager node in turn. A failure on one node is logged as a
     * warning and the loop continues.
     */
    private void refreshEngines() throws FMEServerException {
        List<IFMEEngineManagerNodeInfo> nodeInfos = getCoreNodes();
        for (IFMEEngineManagerNodeInfo engMgr : nodeInfos) {
            String nodeName = engMgr.getName();
            try {
                logger_.inform(kResMigLogRefreshFMEEngines, new Object[]{nodeName});
                refreshEngines(nodeName);
            } catch (Exception e) {
                logger_.warn(kResMigLogRefreshFMEEnginesError, new Object[]{nodeName, e.getLocalizedMessage()});
            }
        }

    }

    /**
     * The node list comes from a core session that is closed before the per-node sessions are
     * opened.
     */
    private List<IFMEEngineManagerNodeInfo> getCoreNodes() throws FMEServerException {
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
            return session.getTransformationConfigurationManager().getEngineManagerNodes();
        }
    }

    /**
     * Connects to the named node, so each refresh reaches that node's engines.
     */
    private void refreshEngines(String nodeName) throws FMEServerException {
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, nodeName)) {
            session.getTransformationManager().refreshFMEEngines(null);
        }
    }

    /**
     * Both sessions open in one try-with-resources and close in reverse order. The notifier is
     * paused before the relayer, so if pausing the notifier throws, the relayer is not paused.
     */
    private void pauseRuntime() throws FMEServerException {
        try (IFMEServerInternalSession notifierSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Notifier);
             IFMEServerInternalSession relayerSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Relayer)) {
            logger_.inform(kResMigLogPausingNotifier, new Object[0]);
            notifierSession.pauseRuntime();
            logger_.inform(kResMigLogPausingRelayer, new Object[0]);
            relayerSession.pauseRuntime();
        }
    }

    /**
     * Resumes in the same order as pauseRuntime, notifier first and then relayer.
     */
    private void resumeRuntime() throws FMEServerException {
        try (IFMEServerInternalSession notifierSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Notifier);
             IFMEServerInternalSession relayerSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Relayer)) {
            logger_.inform(kResMigLogResumingNotifier, new Object[0]);
            notifierSession.resumeRuntime();
            logger_.inform(kResMigLogResumingRelayer, new Object[0]);
            relayerSession.resumeRuntime();
        }
    }

    /**
     * Edits and returns the list passed in. Only permissions that exist on the server and are
     * named in the package are touched. With server {read, write}, package {read, write}, a role
     * item granting read and current [write], update mode gives [read], while other modes give
     * [write, read]. A null role item grants nothing, so in update mode it revokes every package
     * permission the role holds.
     */
    private List<String> buildPermissionList(List<IFMEPermission> permissionsOnServer, Set<String> permissionInPackage,
                                             IFMEConfigurationItem rolePermissionItem,
                                             List<String> assignedPermissions, String roleName) {
        for (IFMEPermission permission : permissionsOnServer) {
            String permissionName = permission.getName();
            if (permissionInPackage.contains(permissionName)) {
                boolean assigned = rolePermissionItem != null &&
                                    rolePermissionItem.getItem("permissions", permissionName) != null;
                if (assigned && !assignedPermissions.contains(permissionName)) {
                    logger_.inform(kResMigLogSecurityGrantingPermission, new Object[]{permissionName, roleName});
                    assignedPermissions.add(permissionName);
                } else if (!assigned && assignedPermissions.contains(permissionName) && updateMode_) {
                    logger_.inform(kResMigLogSecurityRemovingPermission, new Object[]{permissionName, roleName});
                    assignedPermissions.remove(permissionName);
                }
            }
        }
        return assignedPermissions;
    }

    /**
     * Skips a service missing on this server with a warning. Otherwise it registers the item with
     * the service, then writes each schema property found in the package under the category
     * "<service>_FMEUSERPROPDATA", so service "svc" uses "svc_FMEUSERPROPDATA".
     */
    private void importMigrationServiceRegistration(
            IFMEConfigurationItem item, String repository, String itemName)
            throws FMEServerException {
        String serviceName = item.getName();
        if (repositoryManager_.serviceExists(serviceName)) {
            String propCategoryName = serviceName + "_FMEUSERPROPDATA";
            // The item ID is looked up once and addresses every property write below.
            long itemID = repositoryManager_.getItemID(repositoryManager_.getRepositoryID(repository), itemName);
            logger_.inform(kResMigLogRegisteringRepositoryItemService, new Object[]{repository, itemName, serviceName});
            repositoryManager_.registerItem(repository, itemName, serviceName);
            IFMEPropertyAccessor propertyAccessor =
                    migBuilder_.buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
            // Only schema properties present in the package are written; other item properties
            // stay as they are.
            for (IFMEProperty serviceSchemaProp: repositoryManager_.getServiceSchemaProperties(serviceName)) {
                IFMEProperty itemProperty = propertyAccessor.getPropertyObject(
                        propCategoryName, serviceSchemaProp.getName());
                if (itemProperty != null) {
                    if (repositoryManager_.itemPropertyExists(itemID, propCategoryName, itemProperty.getName())) {
                        repositoryManager_.updateItemProperty(itemID, itemProperty);
                    } else {
                        repositoryManager_.addItemProperty(itemID, itemProperty);
                    }
                }
            }
        } else {
            logger_.warn(kResMigLogRepoItemMissingService, new Object[]{serviceName, repository, itemName});
        }
    }

    /**
     * Disabled resource types are recorded as skipped. Non-FILE resources are created, overwritten
     * in update mode when the target allows updates, or skipped. FILE resources are never created,
     * and a missing one is recorded as skipped. Contents are imported only for resources that
     * exist, or were just created, and are migratable.
     */
    private void importSharedResource(IFMEConfigurationItem sharedResourceItem) throws FMEServerException {
        logger_.inform(kResMigLogBuildingSharedResource, new Object[]{sharedResourceItem.getName()});
        IFMESharedResource sharedResource = migBuilder_.buildSharedResource(sharedResourceItem);
        String name = sharedResource.getName();
        String type = sharedResource.getType();
        UserLookupResult userLookupResult = lookUpImportUserWithStatus(sharedResourceItem.getUuidAttribute("ownerid"),
                kResMigLogImportSharedResourceOwnerDoesNotExist, kResMigLogImportSharedResourceOwnerConflict,
                sharedResource.getName());
        if (sharedResourceManager_.isSharedResourceTypeDisabled(type)) {
            logger_.inform(kResMigLogSkippingImportSharedResourceUnsupportedType, new Object[]{name, type});
            alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
            return;
        }
        boolean exists = sharedResourceManager_.sharedResourceExists(sharedResource.getName());
        boolean isFileResource = type.equals("FILE");
        if (!isFileResource) {
            if (!exists) {
                UUID owner = userLookupResult.userID();
                // The allowed-check runs outside alter, so it applies in every run type.
                sharedResourceManager_.checkSharedResourceAllowed(sharedResource);
                logger_.inform(kResMigLogAddingSharedResource, new Object[]{name});
                alter(() -> sharedResourceManager_.importSharedResource(owner,
                                sharedResource),
                        ImportItem.build(sharedResource, userLookupResult, ImportAction.CREATED));
                // Marked as existing so its file infos are imported right after, in dry runs as
                // well.
                exists = true;
            } else if (updateMode_) {
                IFMESharedResource targetSharedResource = sharedResourceManager_.getSharedResource(name);
                if (targetSharedResource.isUpdatable()) {
                    sharedResourceManager_.checkSharedResourceAllowed(sharedResource);
                    logger_.inform(kResMigLogUpdatingSharedResource, new Object[]{name});
                    alter(() -> sharedResourceManager_.importUpdateSharedResource(sharedResource),
                            ImportItem.build(sharedResource, userLookupResult, ImportAction.OVERWRITTEN));
                } else {
                    logger_.inform(kResMigLogSkippingUpdateSharedResourceNotUpdatable, new Object[]{name});
                    alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
                }
            } else {
                logger_.inform(kResMigLogSkippingImportSharedResource, new Object[]{name});
                alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
            }
        } else if (!exists) {
            logger_.warn(kResMigLogSharedResourceNotFound, new Object[]{name});
            alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
        }
        boolean isMigratable = sharedResource.isMigratable();
        // An existing FILE resource outside update mode still has its contents walked; files
        // inside it are skipped one by one.
        if (exists && isMigratable) {
            for (IFMEConfigurationItem srFileInfoItem : sharedResourceItem
                    .getItems("shared_resource_file_infos")) {
                importSharedResourceFileInfo(sharedResource, srFileInfoItem, userLookupResult);
            }
        }
    }

    /**
     * Non-LDAP roles are linked as Azure roles; importRole calls this only for non-System roles.
     */
    private void addRoleLink(IFMEUserRole role, IFMEConfigurationItem item) throws FMEServerException {
        if (role.getType().equals(FMEUserRoleType.Ldap)) {
            addLdapRoleLink(role, item);
        } else {
            addAzureRoleLink(role, item);
        }
    }

    /**
     * Non-LDAP accounts are linked as Azure accounts; importUser calls this only for LDAP and
     * Azure accounts.
     */
    private void addUserLink(IFMEUserAccount account, IFMEConfigurationItem item) throws FMEServerException {
        if (account.getType().equals(FMEUserAccountType.Ldap)) {
            addLdapUserLink(account, item);
        } else {
            addAzureUserLink(account, item);
        }
    }

    /**
     * Adds the link when the role has none, and updates it otherwise. LDAP links are found by role
     * name and Azure links by role ID, and other types do nothing.
     */
    private void updateRoleLink(IFMEUserRole role, IFMEConfigurationItem item) throws FMEServerException {
        if (role.getType().equals(FMEUserRoleType.Ldap)) {
            if (ldapSecurityManager_.userRoleHasLink(role.getName())) {
                updateLdapRoleLink(role, item);
            } else {
                addLdapRoleLink(role, item);
            }
        } else if (role.getType().equals(FMEUserRoleType.Azure)) {
            if (azureSecurityManager_.userRoleHasLink(role.getId())) {
                updateAzureRoleLink(role, item);
            } else {
                addAzureRoleLink(role, item);
            }
        }
    }

    /**
     * Every non-LDAP account takes the Azure branch; importUser never passes System or SAML
     * accounts here.
     */
    private void updateUserLink(IFMEUserAccount account, IFMEConfigurationItem item) throws FMEServerException {
        if (account.getType().equals(FMEUserAccountType.Ldap)) {
            if (ldapSecurityManager_.userAccountHasLink(account.getUserName())) {
                updateLdapUserLink(account, item);
            } else {
                addLdapUserLink(account, item);
            }
        } else {
            if (azureSecurityManager_.userAccountHasLink(account.getId())) {
                updateAzureUserLink(account, item);
            } else {
                addAzureUserLink(account, item);
            }
        }
    }

    /**
     * Removes both kinds of link whatever the role's type; it is used when an overwritten role is
     * a System role.
     */
    private void removeRoleLinks(IFMEUserRole role) throws FMEServerException {
        logger_.inform(kResMigLogRemovingRoleLdapLink, new Object[]{role.getName()});
        ldapSecurityManager_.removeUserRoleLink(role.getId());
        logger_.inform(kResMigLogRemovingRoleAzureLink, new Object[]{role.getName()});
        azureSecurityManager_.removeUserRoleLink(role.getId());
    }

    /**
     * Removes both kinds of link; used for System and SAML accounts when they are overwritten.
     */
    private void removeUserLinks(IFMEUserAccount account) throws FMEServerException {
        logger_.inform(kResMigLogRemovingUserLdapLink, new Object[]{account.getUserName()});
        ldapSecurityManager_.removeUserAccountLink(account.getUserName());
        logger_.inform(kResMigLogRemovingUserAzureLink, new Object[]{account.getUserName()});
        azureSecurityManager_.removeUserAccountLink(account.getId());
    }

    private void addAzureRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        // Array positions come from getAzureRoleProperties: tenant first, then role.
        UUID[] azureLink = getAzureRoleProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureRoleId = azureLink[1];
        logger_.inform(kResMigLogAddingRoleAzureLink, new Object[]{role.getName()});
        azureSecurityManager_.importLinkUserRole(role.getId(), tenantId, azureRoleId);
    }

    private void addAzureUserLink(IFMEUserAccount account, IFMEConfigurationItem item)
            throws FMEServerException {
        // Array positions come from getAzureUserProperties: tenant first, then user.
        UUID[] azureLink = getAzureUserProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureUserId = azureLink[1];
        logger_.inform(kResMigLogAddingUserAzureLink, new Object[]{account.getUserName()});
        azureSecurityManager_.importLinkUserAccount(account.getId(), tenantId, azureUserId);
    }

    private void updateAzureRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        UUID[] azureLink = getAzureRoleProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureRoleId = azureLink[1];
        logger_.inform(kResMigLogUpdatingRoleAzureLink, new Object[]{role.getName()});
        azureSecurityManager_.importUpdateLinkUserRole(role.getId(), tenantId, azureRoleId);
    }

    private void updateAzureUserLink(IFMEUserAccount account, IFMEConfigurationItem item)
            throws FMEServerException {
        UUID[] azureLink = getAzureUserProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureUserId = azureLink[1];
        logger_.inform(kResMigLogUpdatingUserAzureLink, new Object[]{account.getUserName()});
        azureSecurityManager_.importUpdateLinkUserAccount(account.getId(), tenantId, azureUserId);
    }

    private void addLdapRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        // Positions come from getLdapRoleProperties. The link is created by role name, while
        // updates address the role by ID.
        Object[] ldapLink = getLdapRoleProperties(item);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapRole = (String) ldapLink[1];
        logger_.inform(kResMigLogAddingRoleLdapLink, new Object[]{role.getName(), ldapRole});
        ldapSecurityManager_.importLinkUserRole(role.getName(), ldapServerId, ldapRole);
    }

    private void addLdapUserLink(IFMEUserAccount account, IFMEConfigurationItem userItem)
            throws FMEServerException {
        // Positions come from getLdapUserProperties: server ID, LDAP user, auth ID, user ID.
        Object[] ldapLink = getLdapUserProperties(userItem);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapUser = (String) ldapLink[1];
        String ldapUserAuthId = (String) ldapLink[2];
        String ldapUserId = (String) ldapLink[3];
        logger_.inform(kResMigLogAddingUserLdapLink, new Object[]{account.getUserName(), ldapUser});
        ldapSecurityManager_.importLinkUserAccount(account.getUserName(), ldapServerId, ldapUser, ldapUserAuthId, ldapUserId);
    }

    private void updateLdapRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        // Same positions as addLdapRoleLink, but the update addresses the role by ID.
        Object[] ldapLink = getLdapRoleProperties(item);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapRole = (String) ldapLink[1];
        logger_.inform(kResMigLogUpdatingRoleLdapLink, new Object[]{role.getName(), ldapRole});
        ldapSecurityManager_.importUpdateLinkUserRole(role.getId(), ldapServerId, ldapRole);
    }

    private void updateLdapUserLink(IFMEUserAccount account, IFMEConfigurationItem userItem)
            throws FMEServerException {
        // Same positions as addLdapUserLink; the account is addressed by user name.
        Object[] ldapLink = getLdapUserProperties(userItem);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapUser = (String) ldapLink[1];
        String ldapUserAuthId = (String) ldapLink[2];
        String ldapUserId = (String) ldapLink[3];
        logger_.inform(kResMigLogUpdatingUserLdapLink, new Object[]{account.getUserName(), ldapUser});
        ldapSecurityManager_.importUpdateLinkUserAccount(account.getUserName(), ldapServerId, ldapUser, ldapUserAuthId, ldapUserId);
    }

    /**
     * Positional array of server ID and LDAP role; callers cast each slot by position, so the
     * order here must match them.
     */
    private Object[] getLdapRoleProperties(IFMEConfigurationItem item) {
        return new Object[]{item.getUuidAttribute("ldapServerId"), item.getStringAttribute("ldapRole")};
    }

    /**
     * Positional array of server ID, LDAP user, auth ID and user ID, read by position in the link
     * methods.
     */
    private Object[] getLdapUserProperties(IFMEConfigurationItem userItem) {
        return new Object[]{userItem.getUuidAttribute("ldapServerId"), userItem.getStringAttribute("ldapUser"),
                userItem.getStringAttribute("ldapUserAuthID"), userItem.getStringAttribute("ldapUserId")};
    }

    /**
     * Tenant ID then Azure role ID, read by index in the role link methods.
     */
    private UUID[] getAzureRoleProperties(IFMEConfigurationItem item) {
        return new UUID[]{item.getUuidAttribute("tenantId"), item.getUuidAttribute("roleId")};
    }

    /**
     * Tenant ID then Azure user ID, read by index in the account link methods.
     */
    private UUID[] getAzureUserProperties(IFMEConfigurationItem userItem) {
        return new UUID[]{userItem.getUuidAttribute("tenantId"), userItem.getUuidAttribute("userId")};
    }

    /**
     * The target folder comes from the file info, and its contents come from the first
     * "shared_resource_dirs" directory in the package. Without that directory a warning is logged
     * and nothing is copied.
     */
    private void importSharedResourceFileInfo(
            IFMESharedResource mp, IFMEConfigurationItem fileInfoItem, UserLookupResult ownerResult)
            throws FMEServerException {
        IFMEFileInfo fileInfo = migBuilder_.buildSharedResourceFileInfo(fileInfoItem);
        IFMEPath folderPath = fileInfo.getPath();
        IFMEConfigurationItemFile dir = fileInfoItem.getFirstDirectory("shared_resource_dirs");
        if (dir != null) {
            logger_.inform(kResMigLogImportingSharedResourceFolder, new Object[]{mp.getName(), folderPath.getAbsolutePath()});
            importSharedResourceFolder(mp, folderPath, dir.getFile(), ownerResult);
        } else {
            logger_.warn(kResMigLogSharedResourceDirNotFound, new Object[]{folderPath.getAbsolutePath(), mp.getName()});
        }
    }

    /**
     * Mirrors a local directory into the shared resource, recursing into subfolders. Each folder
     * is recorded once per pass through sharedResourcesInPackage_. Files are created when missing,
     * overwritten only in update mode, and recorded as skipped otherwise.
     */
    private void importSharedResourceFolder (
            IFMESharedResource mp, IFMEPath folderPath, File directory, UserLookupResult ownerResult)
            throws FMEServerException {
        // The key joins the path's name and absolute path with no separator, so name "b" and path
        // "/a/b" give "b/a/b".
        String sharedResourceId = folderPath.getName() + folderPath.getAbsolutePath();
        boolean folderAlreadyAdded = sharedResourcesInPackage_.contains(sharedResourceId);
        if (!sharedResourceFileSystemManager_.exists(mp.getName(), folderPath) && !folderAlreadyAdded) {
            sharedResourcesInPackage_.add(sharedResourceId);
            alter(() -> sharedResourceFileSystemManager_.make(mp.getName(), folderPath),
                    ImportItem.build(folderPath, mp, ownerResult, ImportAction.CREATED));
        } else if (!folderAlreadyAdded)  {
            sharedResourcesInPackage_.add(sharedResourceId);
            alter(ImportItem.build(folderPath, mp, ownerResult, ImportAction.OVERWRITTEN));
        }
        // listFiles returns null when the path is not a directory or cannot be read; nothing below
        // it is imported then.
        File[] items = directory.listFiles();
        if (items == null) {
            return;
        }
        for (File item: items) {
            // Child paths are built from the parent's absolute path plus the local file name.
            IFMEPath itemPath = new FMEPath(folderPath.getAbsolutePath(), item.getName());
            if (item.isDirectory()) {
                importSharedResourceFolder(mp, itemPath, item, ownerResult);
            } else {
                boolean fileExists = sharedResourceFileSystemManager_.exists(mp.getName(), itemPath);
                if (!fileExists || updateMode_) {
                    // The recorded action follows the existence test: OVERWRITTEN for a file
                    // already there, CREATED otherwise.
                    ImportAction action = fileExists ? ImportAction.OVERWRITTEN : ImportAction.CREATED;
                    alter(() -> sharedResourceFileSystemManager_
                                .receiveFile(mp.getName(), itemPath, item),
                            ImportItem.build(itemPath, mp, ownerResult, action));
                } else {
                    alter(ImportItem.build(itemPath, mp, ownerResult, ImportAction.SKIPPED));
                }
            }
        }
    }

    /**
     * Adds the favorite directly, without alter or a record. It returns quietly when the user is
     * unknown, the item is missing or the favorite already exists.
     */
    private void importFavoriteRepoItem(IFMEConfigurationItem repoItem) throws FMEServerException {
        Pair<Boolean, IFMEUserAccount> result = lookUpImportUser(repoItem.getUuidAttribute("userid"));
        // The map lookup returns null for an unknown or null ID, which leaves user null.
        IFMEUserAccount user = null == result ? null : result.getSecond();
        String repositoryName = repoItem.getStringAttribute("repository_name");
        String itemName = repoItem.getStringAttribute("name");
        Date favoriteDate = getDate(repoItem.getStringAttribute("favoritedate"));
        if (user == null) {
            return;
        }
        boolean itemExists = repositoryManager_.itemExists(repositoryName, itemName);
        if (!itemExists) {
            return;
        }
        boolean favoriteExists =
                repositoryManager_.favoriteItemExists(repositoryName, itemName, user.getId());
        if (favoriteExists) {
            return;
        }
        logger_.inform(kResMigLogAddingUserFavoriteRepositoryItem, new Object[]{user.getUserName(), repositoryName, itemName});
        repositoryManager_.addFavoriteItem(repositoryName, itemName, user.getId(), favoriteDate);
    }

    /**
     * Cleanup settings are written only in update mode. The callback then updates the cleanup task
     * and resource checker schedules from the new config.
     */
    private void importCleanupConfig(IFMEConfigurationItem cleanupConfig) throws FMEServerException {
        if (!updateMode_) {
            logger_.inform(kResMigLogSkippingImportCleanupConfigSettings, new Object[0]);
            return;
        }
        logger_.inform(kResMigLogBuildingCleanupConfigSettings, new Object[0]);
        IFMECleanupConfig config = migBuilder_.buildCleanupConfig(cleanupConfig);
        logger_.inform(kResMigLogUpdatingCleanupConfigSettings, new Object[0]);
        cleanupManager_.updateCleanupConfig(config, () -> {
            cuScheduler_.updateCleanupTaskSchedule(config, logger_);
            cuScheduler_.updateResourceCheckerSchedule(config, logger_);
        });
    }

    /**
     * Builds the task from its type. An unknown type is logged as a warning and ignored without a
     * record. Task records carry no owner. In update mode an existing task is overwritten, and
     * disableProjectItems_ applies to both created and overwritten tasks.
     */
    private void importCleanupTask(IFMEConfigurationItem cleanupTask) throws FMEServerException {
        String taskName = cleanupTask.getName();
        String taskCategory = cleanupTask.getStringAttribute("category");
        boolean taskExists = cleanupManager_.taskExists(taskCategory, taskName);
        IFMECleanupTask o;
        switch (cleanupTask.getType()) {
            case "del_job_task":
                 o = migBuilder_.buildDeleteJobTask(cleanupTask);
                break;
            case "del_file_task":
                o = migBuilder_.buildDeleteFileTask(cleanupTask);
                break;
            case "del_expiredtoken_task":
                o = migBuilder_.buildDeleteExpiredTokenTask(cleanupTask);
                break;
            case "del_system_event_history_task":
                o = migBuilder_.buildDeleteSystemEventHistoryTaskImport(cleanupTask);
                break;
            case "del_automation_log_task":
                o = migBuilder_.buildAutomationLogsTask(cleanupTask);
                break;
            default:
                logger_.warn(kResMigLogCannotImportExportArchiveCleanupTask, new Object[]{taskName});
                return;
        }
        if (taskExists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportCleanupTask, new Object[]{taskCategory, taskName});
            alter(ImportItem.build(o, ImportAction.SKIPPED));
            return;
        }
        logger_.inform(kResMigLogBuildingCleanupTask, new Object[]{taskCategory, taskName});
        if (disableProjectItems_ && o.getIsEnabled()) {
            logger_.inform(kResMigLogModCleanupTaskDisabled, new Object[]{taskCategory, taskName});
            o.setIsEnabled(false);
        }
        if (!taskExists) {
            logger_.inform(kResMigLogAddingCleanupTask, new Object[]{taskCategory, taskName});
            alter(() -> cleanupManager_.importTask(o),
                    ImportItem.build(o, ImportAction.CREATED));
        } else {
            logger_.inform(kResMigLogUpdatingCleanupTask, new Object[]{taskCategory, taskName});
            alter(() -> cleanupManager_.updateTask(o),
                    ImportItem.build(o, ImportAction.OVERWRITTEN));
        }

    }

   /**
    * Writes directly, without alter, and returns true whenever a tag was added or updated, which
    * asks for a job routing refresh.
    */
   private boolean importJobRouterTag(IFMEConfigurationItem tag, long build) throws FMEServerException {
      String tagName = tag.getName();
      boolean tagExists = this.jobRouterManager_.tagExists(tagName);
      if (this.shouldSkipImportingJobRouterTag(tagName, build, tagExists)) {
         return false;
      } else {
         this.logger_.inform(kResMigLogBuildingJobRouterTag, new Object[]{tagName});
         IFMEJobRouterTag jobRouterTag = this.migBuilder_.buildJobRouterTag(tag);
         if (!tagExists) {
            this.logger_.inform(kResMigLogAddingJobRouterTag, new Object[]{tagName});
            this.jobRouterManager_.importAddTag(jobRouterTag);
         } else {
            this.logger_.inform(kResMigLogUpdatingJobRouterTag, new Object[]{tagName});
            this.jobRouterManager_.importUpdateTag(jobRouterTag);
         }

         // Only logs; nothing in this method marks the imported tag as the default.
         if (jobRouterTag.isDefaultTag()) {
            this.logger_.inform(kResMigLogSkippingSetDefaultJobRouterTag, new Object[]{tagName});
         }

         return true;
      }
   }

   /**
    * Adds a missing period, or updates an existing one in update mode, and returns true in both
    * cases; skipping returns false.
    */
   private boolean importActivePeriod(IFMEConfigurationItem item) throws FMEServerException {
      boolean exists = this.activePeriodManager_.activePeriodExists(UUID.fromString(item.getName()));
      String name = item.getStringAttribute("name");
      if (!exists || this.updateMode_) {
         this.logger_.inform(kResMigLogBuildingActivePeriod, new Object[]{name});
         FMEActivePeriod activePeriod = this.migBuilder_.buildActivePeriod(item);
         if (!exists) {
            this.logger_.inform(kResMigLogAddingActivePeriod, new Object[]{name});
            this.activePeriodManager_.importAddActivePeriod(activePeriod);
         } else {
            this.logger_.inform(kResMigLogUpdatingActivePeriod, new Object[]{name});
            this.activePeriodManager_.importUpdateActivePeriod(activePeriod);
         }

         return true;
      } else {
         this.logger_.inform(kResMigLogSkippingImportActivePeriod, new Object[]{name});
         return false;
      }
   }

   /**
    * Skips an existing tag outside update mode, with one exception: a package older than
    * kServerBuildNum2021Start may still overwrite the tag that is currently the target's default,
    * with a warning. A new tag, or any tag in update mode, is never skipped.
    */
   private boolean shouldSkipImportingJobRouterTag(String tagName, long build, boolean tagExists) throws FMEServerException {
      if (tagExists && !this.updateMode_) {
         // Packages from older builds: the existing default tag is still imported
         if (build < kServerBuildNum2021Start) {
            IFMEJobRouterTag defaultTag = this.jobRouterManager_.getDefaultTag();
            if (defaultTag.getName().equals(tagName)) {
               this.logger_.warn(kResMigLogOverwriteDefaultTagImporting2020AndEarlier, new Object[0]);
               return false;
            }
         }

         this.logger_.inform(kResMigLogSkippingImportJobRouterTag, new Object[]{tagName});
         return true;
      } else {
         return false;
      }
   }

   /**
    * Writes directly and returns nothing; rules do not ask for a refresh themselves.
    */
   private void importJobRoutingRule(IFMEConfigurationItem rule) throws FMEServerException {
      UUID id = UUID.fromString(rule.getName());
      String name = rule.getStringAttribute("name");
      boolean exists = this.jobRouterManager_.jobRoutingRuleExists(id);
      if (exists && !this.updateMode_) {
         this.logger_.inform(kResMigLogSkippingImportJobRoutingRule, new Object[]{name});
      } else {
         this.logger_.inform(kResMigLogBuildingJobRoutingRule, new Object[]{name});
         FMEJobRoutingRule jobRoutingRule = this.migBuilder_.buildJobRoutingRule(rule);
         if (!exists) {
            this.logger_.inform(kResMigLogAddingJobRoutingRule, new Object[]{name});
            this.jobRouterManager_.importAddJobRoutingRule(jobRoutingRule);
         } else {
            this.logger_.inform(kResMigLogUpdatingJobRoutingRule, new Object[]{name});
            this.jobRouterManager_.importUpdateJobRoutingRule(jobRoutingRule);
         }

      }
   }

   /**
    * Builds the rule even when it will be skipped. Writes go through alter, and it returns false
    * outside dry runs only when skipped; a dry run returns false because nothing changed.
    */
   private boolean importEngineAssignRule(IFMEConfigurationItem rule) throws FMEServerException {
      UUID id = UUID.fromString(rule.getName());
      String name = rule.getStringAttribute("name");
      boolean exists = this.jobRouterManager_.engineAssignRuleExists(id);
      FMEEngineAssignRule engineAssignRule = this.migBuilder_.buildEngineAssignRule(rule);
      if (exists && !this.updateMode_) {
         this.logger_.inform(kResMigLogSkippingImportEngineAssignmentRule, new Object[]{name});
         return false;
      } else {
         this.logger_.inform(kResMigLogBuildingEngineAssignmentRule, new Object[]{name});
         if (!exists) {
            this.logger_.inform(kResMigLogAddingEngineAssignmentRule, new Object[]{name});
            this.alter(() -> {
               this.jobRouterManager_.importAddEngineAssignRule(engineAssignRule);
            });
         } else {
            this.logger_.inform(kResMigLogUpdatingEngineAssignmentRule, new Object[]{name});
            this.alter(() -> {
               this.jobRouterManager_.importUpdateEngineAssignRule(engineAssignRule);
            });
         }

         return this.runType_ != IMigrationConstants.RunType.DRY_RUN;
      }
   }

   /**
    * Properties are added only when missing; an existing one is never updated.
    */
   private void importEngineAssignRuleProperty(IFMEConfigurationItem property) throws FMEServerException {
      String name = property.getName();
      boolean exists = this.jobRouterManager_.engineAssignRulePropertyExists(name);
      if (!exists) {
         this.logger_.inform(kResMigLogBuildingEngineAssignmentRuleProperty, new Object[]{name});
         String engineAssignRuleProperty = this.migBuilder_.buildEngineAssignRuleProperty(property);
         this.logger_.inform(kResMigLogAddingEngineAssignmentRuleProperty, new Object[]{name});
         this.jobRouterManager_.addEngineAssignRuleProperty(engineAssignRuleProperty);
      }
   }

   /**
    * Creates a missing remote engine service, or updates one in update mode. The warning is logged
    * for every service that is written.
    */
   private void importRemoteEngine(IFMEConfigurationItem remoteEngine) throws FMEServerException {
      UUID id = UUID.fromString(remoteEngine.getName());
      String name = remoteEngine.getStringAttribute("name");
      boolean exists = this.remoteEngineClientManager_.remoteEngineExists(id);
      if (exists && !this.updateMode_) {
         this.logger_.inform(kResMigLogSkippingImportRemoteEngineService, new Object[]{name});
      } else {
         this.logger_.inform(kResMigLogBuildingRemoteEngineService, new Object[]{name});
         this.logger_.warn(kResMigLogRemovingRemoteEngineServiceUrl, new Object[]{name});
         RemoteEngineInfo remoteEngineInfo = this.migBuilder_.buildRemoteEngineService(remoteEngine);
         IFMEProxyConfig proxy = this.migBuilder_.buildRemoteEngineServiceProxy(remoteEngine);
         List<String> queues = this.migBuilder_.buildRemoteEngineServiceQueues(remoteEngine);
         if (!exists) {
            this.logger_.inform(kResMigLogAddingRemoteEngineService, new Object[]{name});
            this.remoteEngineClientManager_.importAddRemoteEngine(remoteEngineInfo, proxy, queues);
         } else {
            this.logger_.inform(kResMigLogUpdatingRemoteEngineService, new Object[]{name});
            this.remoteEngineClientManager_.importUpdateRemoteEngine(remoteEngineInfo, proxy, queues);
         }

      }
   }

   /**
    * The name comes from resolveProjectName, and both the last-update user and the owner are
    * resolved. The top-level project is overwritten in every non-legacy run, even without project
    * update mode; other projects only with it. The icon goes in a separate alter action.
    */
   private void importProject(IFMEConfigurationItem projectItem) throws FMEServerException {
      UUID projectID = Utils.toProjectUuid(projectItem.getName(), resBundle_);
      String projectName = this.resolveProjectName(projectID, projectItem.getStringAttribute("name"));
      boolean projectExists = this.projectManager_.projectExists(projectID);
      this.logger_.inform(kResMigLogBuildingProject, new Object[]{projectName});
      IFMEProject project = this.migBuilder_.buildProject(projectItem);
      UserLookupResult lastUpdateUserResult = this.lookUpImportUserWithStatus(projectItem.getUuidAttribute("userid"), kResMigLogImportProjectLastUpdateUserDoesNotExist, kResMigLogImportProjectLastUpdateUserConflict, projectName);
      UUID lastUpdateUserID = lastUpdateUserResult.userID();
      UserLookupResult ownerResult = this.lookUpImportUserWithStatus(projectItem.getUuidAttribute("ownerid"), kResMigLogImportProjectOwnerDoesNotExist, kResMigLogImportProjectOwnerConflict, projectName);
      UUID ownerID = ownerResult.userID();
      boolean isTopLevelProject = projectID.toString().equals(this.getTopLevelProjectID().orElse(null));
      // Evaluates as (top-level and not legacy) or projectUpdateMode_. An existing nested project
      // without project update mode is therefore skipped.
      boolean shouldOverwriteProject = isTopLevelProject && !this.runType_.equals(IMigrationConstants.RunType.LEGACY) || this.projectUpdateMode_;
      if (projectExists && !shouldOverwriteProject) {
         this.logger_.inform(kResMigLogSkippingImportProject, new Object[]{projectName});
         this.alter(ImportItem.build(project, ownerResult, ImportAction.SKIPPED));
      } else {
         Date lastSaved = this.getDate(projectItem.getStringAttribute("lastSaveDate"));
         if (projectExists) {
            this.logger_.inform(kResMigLogUpdatingProject, new Object[]{projectName});
            this.alter(() -> {
               this.projectManager_.importUpdateProject(project, lastSaved, lastUpdateUserID, this.logger_);
            }, ImportItem.build(project, ownerResult, ImportAction.OVERWRITTEN));
         } else {
            this.logger_.inform(kResMigLogAddingProject, new Object[]{projectName});
            this.alter(() -> {
               this.projectManager_.importProject(project, lastSaved, lastUpdateUserID, ownerID, this.logger_);
            }, ImportItem.build(project, ownerResult, ImportAction.CREATED));
         }

         // A listed icon whose file is missing in the package throws when this action runs.
         this.alter(() -> {
            File iconFile = this.getFirstFileFromConfigurationItem(projectItem, "project_icons", projectName);
            if (iconFile != null) {
               this.projectManager_.importProjectIcon(projectID, iconFile);
            }

         });
      }
   }

   /**
    * Convenience form that returns only the resolved (ID, name) entry.
    */
   private Map.Entry<UUID, String> lookUpImportUser(UUID userID, int diffUserAccountMsgKey, int diffUserIDMsgKey, String objectName) throws FMEServerException {
      return this.lookUpImportUserWithStatus(userID, diffUserAccountMsgKey, diffUserIDMsgKey, objectName).user();
   }

   /**
    * Resolves in order. An ID in userAccounts_ gives matchedId when the account is on the server
    * or overwritten, and inProject when only this import creates it. Otherwise the mapped name is
    * tried against server accounts, giving matchedName with a warning. Failing both, the fallback
    * owner is used with a warning. A null ID reaches the fallback, and fallbackOwner_ must already
    * be set.
    */
   private UserLookupResult lookUpImportUserWithStatus(UUID userID, int diffUserAccountMsgKey, int diffUserIDMsgKey, String objectName) throws FMEServerException {
      String userName = this.userAccountIdToNameMappings_.get(userID);
      Pair<Boolean, IFMEUserAccount> user = this.lookUpImportUser(userID);
      if (user != null) {
         if (user.getFirst()) {
            // The package-side name comes from the mappings and, failing that, from the account
            // created by this import.
            String originalName = userName;
            if (originalName == null) {
               IFMEUserAccount newAccount = this.newUserAccounts.get(userID);
               originalName = newAccount == null ? null : newAccount.getUserName();
            }

            return UserLookupResult.matchedId(new AbstractMap.SimpleEntry<>(user.getSecond().getId(), user.getSecond().getUserName()), originalName);
         } else {
            return UserLookupResult.inProject(new AbstractMap.SimpleEntry<>(user.getSecond().getId(), user.getSecond().getUserName()), userName);
         }
      } else {
         if (userName != null) {
            Optional<UUID> optTrueAccountID = this.securityManager_.getUserAccountID(userName);
            if (optTrueAccountID.isPresent()) {
               this.logger_.warn(diffUserIDMsgKey, new Object[]{objectName, userName, userID, optTrueAccountID.get()});
               return UserLookupResult.matchedName(new AbstractMap.SimpleEntry<>(optTrueAccountID.get(), userName));
            }
         }

         this.logger_.warn(diffUserAccountMsgKey, new Object[]{objectName, this.fallbackOwner_.getValue()});
         return UserLookupResult.fallback(this.fallbackOwner_, userName);
      }
   }

   /**
    * Plain map read; returns null for an unknown or null ID.
    */
   private Pair<Boolean, IFMEUserAccount> lookUpImportUser(UUID userID) {
      return this.userAccounts_.get(userID);
   }

   /**
    * Returns the current time when the value is null or does not match sdf_, so "2020-01-02
    * 03:04:05.678" parses while "2020-01-02" becomes now.
    */
   private Date getDate(String dateFromImportPackage) {
      Date date = new Date();
      if (dateFromImportPackage != null) {
         try {
            date = this.sdf_.parse(dateFromImportPackage);
         } catch (ParseException e) {
         }
      }

      return date;
   }

   /**
    * The cast requires FMEUserRole; the "user:" prefix also counts as internal.
    */
   private boolean isInternalRole(IFMEUserRole role) {
      return ((FMEUserRole)role).isInternal() || role.getName().startsWith("user:");
   }

   /**
    * Rebuilds userAccounts_ from every server account, marked true. Each imported account then
    * replaces the server copy, still marked true, in update mode, or is added marked false when
    * the server lacks it. The fallback owner is resolved last, once created accounts are visible.
    */
   private void initUserAccountList() throws FMEServerException {
      this.userAccounts_.clear();
      for (IFMEUserAccount userAccount : this.securityManager_.getAllUserAccounts()) {
         this.userAccounts_.put(userAccount.getId(), new Pair(true, userAccount));
      }

      for (IFMEUserAccount importedAccount : this.newUserAccounts.values()) {
         boolean accountExisting = this.userAccounts_.containsKey(importedAccount.getId());
         if (accountExisting && this.updateMode_) {
            this.userAccounts_.replace(importedAccount.getId(), new Pair(true, importedAccount));
         } else if (!accountExisting) {
            this.userAccounts_.put(importedAccount.getId(), new Pair(false, importedAccount));
         }
      }

      this.fallbackOwner_ = this.getFallbackOwner(this.fallbackOwnerID_);
   }

   /**
    * The server's name wins for an existing role ID. A "user:" role whose account is in the
    * package but unselected is skipped, and an existing role of a different type is skipped.
    * Otherwise the role is tracked for the permission pass, then created, updated or skipped.
    * Internal roles are never recorded in the change set.
    */
   private void importRole(IFMEConfigurationItem item) throws FMEServerException {
      UUID roleID = Utils.toUserRoleUuid(item.getName(), this.resBundle_);
      String roleName = this.resolveRoleName(roleID, item);
      FMEUserRole role = (FMEUserRole)this.migBuilder_.buildUserRole(item);
      role.setName(roleName);
      boolean isInternalRole = this.isInternalRole(role);
      // "user:u1" yields "u1". A name not found among the package's users lets the role continue.
      if (roleName.startsWith("user:")) {
         String userName = roleName.substring("user:".length());
         UUID userId = this.userAccountNameToIdMappings_.get(userName);
         if (userId != null && !this.itemSelector_.isSelected(new ItemId(ImportItemType.USER, userId.toString()))) {
            this.logger_.inform(kResMigLogInternalRoleNotSelected, new Object[]{roleName});
            return;
         }
      }

      boolean exists = this.securityManager_.userRoleExists(roleID);
      if (exists) {
         // valueOf throws IllegalArgumentException for a type string that is not a role type.
         FMEUserRoleType type = FMEUserRoleType.valueOf(item.getStringAttribute("type"));
         if (type != this.securityManager_.getUserRole(roleID).getType()) {
            this.logger_.warn(kResMigLogImportSkippingRoleWithDiffTypeExisting, new Object[]{roleName});
            // For an internal role this passes a null item, which records nothing.
            this.alter(isInternalRole ? null : ImportItem.build(role, ImportAction.SKIPPED));
            return;
         }
      }

      this.userRolesInPackage_.put(roleID, roleName);
      this.logger_.inform(kResMigLogBuildingRole, new Object[]{roleName});
      if (!exists) {
         this.logger_.inform(kResMigLogAddingRole, new Object[]{role.getName()});
         this.alter(() -> {
            this.securityManager_.importUserRole(role);
         }, isInternalRole ? null : ImportItem.build(role, ImportAction.CREATED));
         // Only a warning; the role is still created under that name.
         if (!FMEServerUtils.isLegalName(role.getName()) && !this.isInternalRole(role)) {
            this.logger_.warn(kResMigLogAddedRoleWithInvalidChars, new Object[]{role.getName(), "\\/:*?\"<>|&='+%#"});
         }

         // System roles get no external link.
         if (!role.getType().equals(FMEUserRoleType.System)) {
            this.alter(() -> {
               this.addRoleLink(role, item);
            });
         }
      } else if (this.updateMode_) {
         this.logger_.inform(kResMigLogUpdatingRole, new Object[]{role.getName()});
         ImportItem roleImportItem = isInternalRole ? null : ImportItem.build(role, ImportAction.OVERWRITTEN);
         // An overwritten System role loses its LDAP and Azure links; other types have their links
         // updated or added.
         if (role.getType().equals(FMEUserRoleType.System)) {
            this.alter(() -> {
               this.removeRoleLinks(role);
            }, roleImportItem);
         } else {
            this.alter(() -> {
               this.updateRoleLink(role, item);
            }, roleImportItem);
         }
      } else {
         this.logger_.inform(kResMigLogSkippingImportRole, new Object[]{role.getName()});
         if (!isInternalRole) {
            this.alter(ImportItem.build(role, ImportAction.SKIPPED));
         }
      }

   }

   /**
    * Returns the account only when it is created or overwritten, or would be in a dry run. Illegal
    * names, unselected accounts, the importing identity, existing accounts outside update mode and
    * accounts whose type differs all return null. An illegal name also removes the role registered
    * under that account ID.
    */
   private IFMEUserAccount importUser(IFMEConfigurationItem userItem) throws FMEServerException {
      UUID userID = Utils.toUserAccountUuid(userItem.getName(), this.resBundle_);
      String userName = this.resolveUsername(userID, userItem);
      if (!FMEServerUtils.isLegalName(userName)) {
         this.logger_.warn(kResMigLogSkippingImportUser, new Object[]{userName});
         this.logger_.warn(kResRepContainsInvalidCharacter, new Object[]{userName, "\\/:*?\"<>|&='+%#"});
         this.securityManager_.removeUserRoleByAccountID(userID);
         return null;
      } else {
         IFMEUserAccount account = this.migBuilder_.buildUserAccount(userItem);
         ItemId userItemId = new ItemId(ImportItemType.USER, userItem.getName());
         if (!this.itemSelector_.isSelected(userItemId)) {
            this.alter(ImportItem.build(account, ImportAction.SKIPPED));
            return null;
         } else if (userID.equals(this.identity_.getId())) {
            // The importing identity's own account is neither written nor recorded.
            return null;
         } else {
            boolean exists = this.securityManager_.userAccountExists(userID);
            if (exists && !this.updateMode_) {
               this.logger_.inform(kResMigLogSkippingImportUserAlreadyExists, new Object[]{userName});
               this.alter(ImportItem.build(account, ImportAction.SKIPPED));
               return null;
            } else {
               if (exists) {
                  FMEUserAccountType type = FMEUserAccountType.valueOf(userItem.getStringAttribute("type"));
                  if (type != this.securityManager_.getUserAccount(userID).getType()) {
                     this.logger_.warn(kResMigLogImportSkippingUserWithDiffTypeExisting, new Object[]{userName});
                     this.logger_.warn(kResMigLogImportSkippingPasswordHistoryUserWithDiffTypeExisting, new Object[]{userName});
                     this.alter(ImportItem.build(account, ImportAction.SKIPPED));
                     return null;
                  }
               }

               this.logger_.inform(kResMigLogBuildingUser, new Object[]{userName});
               account.setUserName(userName);
               // Role IDs come from the account's role registrations in the package.
               Set<UUID> roleIDs = (Set)userItem.getItems("user_role_registrations").stream().map((item) -> {
                  return UUID.fromString(item.getName());
               }).collect(Collectors.toSet());
               if (this.disableProjectItems_ && account.getIsEnabled()) {
                  this.logger_.inform(kResMigLogModUserDisabled, new Object[]{account.getUserName()});
                  account.setIsEnabled(false);
               }

               if (!exists) {
                  this.logger_.inform(kResMigLogAddingUser, new Object[]{account.getUserName()});
                  this.alter(() -> {
                     this.securityManager_.importUserAccount(account, roleIDs, this.logger_);
                  }, ImportItem.build(account, ImportAction.CREATED));
                  if (account.getType().equals(FMEUserAccountType.Ldap) || account.getType().equals(FMEUserAccountType.Azure)) {
                     this.alter(() -> {
                        this.addUserLink(account, userItem);
                     });
                  }
               } else {
                  // Overwriting merges the server's current roles into the set, so roles can be
                  // added but never taken away.
                  roleIDs.addAll(this.securityManager_.getUserAccountAssignedRoles(account.getId()));
                  this.logger_.inform(kResMigLogUpdatingUser, new Object[]{account.getUserName()});
                  this.alter(() -> {
                     this.securityManager_.importUpdateUserAccountByID(account, roleIDs, this.logger_);
                  }, ImportItem.build(account, ImportAction.OVERWRITTEN));
                  // System and SAML accounts lose their external links on overwrite; others have
                  // them updated or added.
                  if (!account.getType().equals(FMEUserAccountType.System) && !account.getType().equals(FMEUserAccountType.SAML)) {
                     this.alter(() -> {
                        this.updateUserLink(account, userItem);
                     });
                  } else {
                     this.alter(() -> {
                        this.removeUserLinks(account);
                     });
                  }
               }

               List<IFMEConfigurationItem> passwordHistories = userItem.getItems("password_history");
               for (IFMEConfigurationItem passwordHistoryItem : passwordHistories) {
                  IFMEPasswordHistory passwordHistory = this.migBuilder_.buildPasswordHistory(passwordHistoryItem);
                  passwordHistory.setAccountID(userID);
                  // History entries are matched by account, hash and salt; only missing ones are
                  // added.
                  boolean passwordHistoryExists = this.securityManager_.passwordHistoryExists(passwordHistory.getAccountID(), passwordHistory.getHash(), passwordHistory.getSalt());
                  if (!passwordHistoryExists) {
                     this.logger_.inform(kResMigLogAddingPasswordHistory, new Object[]{userName});
                     this.alter(() -> {
                        this.securityManager_.importPasswordHistory(passwordHistory);
                     });
                  }
               }

               return account;
            }
         }
      }
   }

   /**
    * The token's user must be in userAccounts_, otherwise the token is skipped, and it is recorded
    * only when a user ID is present. The owner lookup runs first, so even skipped tokens carry an
    * owner result.
    */
   private void importUserToken(IFMEConfigurationItem item) throws FMEServerException {
      UUID tokenUserID = item.getUuidAttribute("userid");
      String tokenName = item.getStringAttribute("name");
      UserLookupResult ownerResult = this.lookUpImportUserWithStatus(tokenUserID, kResMigLogImportTokenOwnerDoesNotExist, kResMigLogImportTokenOwnerConflict, tokenName);
      if (tokenUserID != null && this.userAccounts_.containsKey(tokenUserID)) {
         IFMEUserAccount tokenUser = this.userAccounts_.get(tokenUserID).getSecond();
         if (tokenUser == null) {
            this.logger_.inform(kResMigLogSkippingImportUserTokenNoUserName, new Object[]{tokenName});
            GenericImportItemData tokenImportData = new GenericImportItemData(ImportItemType.TOKEN, tokenUserID, tokenName);
            this.alter(ImportItem.build(tokenImportData, ownerResult, ImportAction.SKIPPED));
            return;
         }

         this.logger_.inform(kResMigLogBuildingUserToken, new Object[]{item.getStringAttribute("name"), tokenUser.getUserName()});
         FMEUserToken token = this.migBuilder_.buildUserToken(item, tokenUser);
         if (this.disableProjectItems_ && token.getIsEnabled()) {
            this.logger_.inform(kResMigLogModUserTokenDisabled, new Object[]{token.getName(), token.getUserName()});
            token.setIsEnabled(false);
         }

         List<IFMEConfigurationItem> registeredRoles = item.getItems("user_role_registrations");
         // Tells the security manager whether the token carries role registrations.
         boolean hasRole = !registeredRoles.isEmpty();
         boolean exists = this.securityManager_.userTokenExists(token.getID());
         if (!exists) {
            this.logger_.inform(kResMigLogAddingUserToken, new Object[]{token.getName(), token.getUserName()});
            this.alter(() -> {
               this.securityManager_.importUserToken(token.getUserName(), token, hasRole);
            }, ImportItem.build(token, ownerResult, ImportAction.CREATED));
         } else if (this.updateMode_) {
            this.logger_.inform(kResMigLogUpdatingUserToken, new Object[]{token.getName(), token.getUserName()});
            this.alter(() -> {
               this.securityManager_.importUpdateUserToken(token.getUserName(), token, hasRole);
            }, ImportItem.build(token, ownerResult, ImportAction.OVERWRITTEN));
         } else {
            this.logger_.inform(kResMigLogSkippingImportUserToken, new Object[]{token.getName(), token.getUserName()});
            this.alter(ImportItem.build(token, ownerResult, ImportAction.SKIPPED));
         }

      } else {
         this.logger_.inform(kResMigLogSkippingImportUserTokenNoUserName, new Object[]{tokenName});
         if (tokenUserID != null) {
            GenericImportItemData tokenImportData = new GenericImportItemData(ImportItemType.TOKEN, item.getName(), tokenName);
            this.alter(ImportItem.build(tokenImportData, ownerResult, ImportAction.SKIPPED));
         }

      }
   }

    /**
     * Writes the package settings in update mode, or outside it only when password reset is
     * disabled on this server.
     */
    private void importPasswordReset(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportPasswordResetSettings);
            overwritePasswordReset(item);
        } else {
            if (!passwordResetManager_.isPasswordResetEnabled()) {
                logger_.inform(kResMigLogImportPasswordResetSettingsNotUpdate);
                overwritePasswordReset(item);
            } else {
                logger_.inform(kResMigLogSkippingImportPasswordResetSettings);
            }
        }
    }

    /**
     * Same rule for version control: written in update mode, or only when it is disabled here.
     */
    private void importVersionControl(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportVersionControlSettings);
            overwriteVersionControl(item);
        } else {
            if (!versionControlManager_.getVersionControl().isEnabled()) {
                logger_.inform(kResMigLogImportVersionControlSettingsNotUpdate);
                overwriteVersionControl(item);
            } else {
                logger_.inform(kResMigLogSkippingImportVersionControlSettings);
            }
        }
    }

    private void overwritePasswordReset(IFMEConfigurationItem item) throws FMEServerException {
        // Build password reset object from the item.
        IFMEPasswordReset passwordReset = migBuilder_.buildPasswordReset(item);
        // Enables/disables password reset, and updates password reset config.
        passwordResetManager_.enablePasswordReset(passwordReset.isEnabled());
        // The enabled flag is set before the rest of the configuration is written.
        passwordResetManager_.updatePasswordReset(passwordReset);
    }

    private void overwriteVersionControl(IFMEConfigurationItem item) throws FMEServerException {
        versionControlManager_.updateVersionControl(migBuilder_.buildVersionControl(item));
    }

    /**
     * Skips an existing automation outside update mode. Otherwise the writes run in one alter
     * action with the record, and importAutomationHelper finishes the automation inside that same
     * action, so a dry run builds nothing beyond the basic object.
     */
    private void importAutomation(IFMEConfigurationItem automationItem,
                                  Set<UUID> importedAutomationsToEnable) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID id = Utils.toAutomationUuid(automationItem.getName(), resBundle_);
        String name = automationItem.getStringAttribute("name");
        logger_.inform(kResMigLogBuildingAutomation, name);
        // Build basic automation object.
        IFMEAutomation automation = migBuilder_.buildAutomation(automationItem);
        UserLookupResult userResult = lookUpImportUserWithStatus(automationItem.getUuidAttribute("ownerid"),
            kResMigLogImportAutomationOwnerDoesNotExist, kResMigLogImportAutomationOwnerConflict, name);
        // Check existence and modes.
        boolean exists = automationManager_.automationExists(id);
        if (exists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportAutomation, name);
            alter(ImportItem.build(automation, userResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastCreated = getDate(automationItem.getStringAttribute("datecreated"));
            Date lastSaved = getDate(automationItem.getStringAttribute("dateupdated"));

            if (exists) { // Overwrite case.
                // A one-element array holds the name so the lambda can capture it.
                String[] finalName = new String[]{name};

                alter(() -> {
                    // First make sure that the automation is disabled so it can be overwritten
                    if (automationManager_.getAutomation(id).getIsEnabled()) {
                        // An enabled automation is disabled before being overwritten, and is
                        // enabled again only if it ends up in the to-enable set.
                        disableAutomation(id);
                    }
                    logger_.inform(kResMigLogUpdatingAutomation, finalName[0]);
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
                    Map.Entry<UUID, String> owner = userResult.user();

                    logger_.inform(kResMigLogAddingAutomation, finalName[0]);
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
     * Commits nodes, links and parameters, then the thumbnail, using an empty string when there is
     * none, and the manual parameters. The automation is queued for enabling only when the package
     * marks it enabled, its node parameters are valid and project items are not being disabled.
     */
    private void importAutomationHelper(IFMEAutomation automation, IFMEConfigurationItem automationItem,
                                        String name, String newName, Set<UUID> importedAutomationsToEnable)
        throws FMEServerException {
        // Build the parts of the automation from the item.
        List<IFMEAutomationNode> nodes = migBuilder_.buildAutomationNodes(automationItem);
        List<IFMEAutomationLink> links = migBuilder_.buildAutomationLinks(automationItem);
        Map<String, String> automationParameters = migBuilder_.buildAutomationParameters(automationItem);
        String thumbnail = migBuilder_.buildAutomationThumbnail(automationItem);
        List<IFMEAutomationManualParameter> manualParameters = migBuilder_.buildAutomationManualParameters(automationItem);

        if (newName != null && !newName.equals(name)) {
            // The automation name was changed during import; inform the user.
            logger_.warn(kResMigLogImportAutomationInvalidNameUsingNewName, name, newName);
            // A renamed automation is reported under its new name from here on.
            name = newName;
        }

        logger_.inform(kResMigLogAddingAutomationNodesAndLinks, name);
        // All components of the automation have been assembled and can be committed.
        automationManager_.commit(automation.getId(), nodes, links, automationParameters);
        // Set the other ancillary objects not committed by the manager with the
        // automation.
        automationManager_.updateThumbnail(automation.getId(), StringUtils.defaultString(thumbnail));
        automationManager_.updateAutomationManualParameters(automation.getId(),
            manualParameters);
        // Collect the automation for enabling if it was enabled and its node parameters are valid.
        boolean wasEnabled = automationItem.getBooleanAttribute("isenabled");
        // Validated before the disable check, so invalid paths are warned about even when nothing
        // will be enabled.
        boolean nodeParamsValidated = hasValidNodeParams(nodes, name);

        if (disableProjectItems_) {
            // Nothing will be enabled.
            return;
        }

        if (wasEnabled) {
            if (!nodeParamsValidated) {
                logger_.warn(kResAutomationWillNotBeStarted, name);
            } else {
                // The ID comes from the package item name, the same value importAutomation used.
                importedAutomationsToEnable.add(Utils.toAutomationUuid(automationItem.getName(), resBundle_));
            }
        }
    }

    /**
     * Returns true when any engine setting may have been written, which asks for an engine
     * refresh. With the queue limit enabled and retries disabled, only retries are overwritten and
     * the result is true; with both enabled, nothing is written and the result is false.
     */
    private boolean importEnginesConfig(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportMaxQueueCount);
            overwriteMaxQueueCount(item);
            logger_.inform(kResMigLogImportMaxJobRetries);
            overwriteMaxJobRetries(item);
        } else {
            // Only overwrite the settings that are not enabled in the system.
            boolean maxQueueCountEnabled = configurationManager_.isMaxQueueCountEnabled();
            boolean maxJobRetriesEnabled = configurationManager_.isMaxJobRetriesEnabled();

            if (maxQueueCountEnabled && maxJobRetriesEnabled) {
                logger_.inform(kResMigLogSkippingImportMaxQueueCount);
                logger_.inform(kResMigLogSkippingImportMaxJobRetries);

                return false;
            }

            if (maxQueueCountEnabled) {
                logger_.inform(kResMigLogSkippingImportMaxQueueCount);
            } else {
                logger_.inform(kResMigLogImportMaxQueueCountNotUpdate);
                overwriteMaxQueueCount(item);
            }

            if (maxJobRetriesEnabled) {
                logger_.inform(kResMigLogSkippingImportMaxJobRetries);
            } else {
                logger_.inform(kResMigLogImportMaxJobRetriesNotUpdate);
                overwriteMaxJobRetries(item);
            }
        }

        return true;
    }

    private void overwriteMaxQueueCount(IFMEConfigurationItem item) throws FMEServerException {
        // A null value from the item leaves the server's queue limit unchanged.
        Long maxQueueCount = migBuilder_.buildMaxQueueCount(item);

        if (maxQueueCount != null) {
            configurationManager_.updateMaxQueueCount(maxQueueCount);
        }
    }

    private void overwriteMaxJobRetries(IFMEConfigurationItem item) throws FMEServerException {
        // A null value from the item leaves the retry limit unchanged.
        Integer maxJobRetries = migBuilder_.buildMaxJobRetries(item);

        if (maxJobRetries != null) {
            configurationManager_.updateMaxJobRetries(maxJobRetries);
        }
    }

    private void importPasswordRules(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportPasswordRules);
            overwritePasswordRules(item);
        } else {
            // Only import if password rules are disabled
            if (!passwordRuleManager_.getPasswordRuleInfo().isEnabled()) {
                logger_.inform(kResMigLogImportPasswordRulesSettingsNotUpdate);
                overwritePasswordRules(item);
            } else {
                logger_.inform(kResMigLogSkippingImportPasswordRules);
            }
        }
    }

    private void overwritePasswordRules(IFMEConfigurationItem item) throws FMEServerException {
        // Each rule is stored as its own config property, key and value as given by the builder.
        Map<String, String> passwordRules = migBuilder_.buildPasswordRuleImport(item);
        for (Map.Entry<String, String> rule : passwordRules.entrySet()) {
            configurationManager_.updateConfigProperty(rule.getKey(), rule.getValue());
        }
    }

    /**
     * Written in update mode, or only when password expiry is disabled here.
     */
    private void importPasswordExpirationConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportPasswordExpirationConfig);
            overwritePasswordExpirationConfiguration(item);
        } else {
            if (!securityManager_.isPasswordExpiryEnabled()) {
                logger_.inform(kResMigLogImportPasswordExpirationConfigNotUpdate);
                overwritePasswordExpirationConfiguration(item);
            } else {
                logger_.inform(kResMigLogSkippingImportPasswordExpirationConfigNotUpdate);
            }
        }
    }

    private void overwritePasswordExpirationConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        IFMEPasswordExpirationConfig passwordExpirationConfig = migBuilder_.buildPasswordExpirationConfigImport(item);

        // Both values are stored as strings, for example "true" and "90".
        configurationManager_.updateConfigProperty("PASSWORD_EXPIRATION_ENABLED",
            String.valueOf(passwordExpirationConfig.getIsPasswordExpirationEnabled()));
        configurationManager_.updateConfigProperty("DAYS_UNTIL_PASSWORD_EXPIRATION",
            String.valueOf(passwordExpirationConfig.getDaysUntilExpiration()));
    }

    /**
     * Written in update mode, or only when no system email is defined here.
     */
    private void importSystemEmailSettings(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportSystemEmail);
            overwriteSystemEmail(item);
        } else {
            // Only import if system email is not defined
            if (!configurationManager_.isSystemEmailDefined()) {
                logger_.inform(kResMigLogImportSystemEmailSettingsNotUpdate);
                overwriteSystemEmail(item);
            } else {
                logger_.inform(kResMigLogSkippingImportSystemEmail);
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
        // The item name must be a UUID; only accounts known to userAccounts_ get their UI
        // configuration.
        IFMEUserAccount user = result == null ? null : result.getSecond();

        if (user == null) {
            logger_.inform(kResMigLogSkippingImportUserConfigNoUser);
        } else {
            // Set properties on the user account.
            UserConfig config = migBuilder_.buildUserConfig(item);
            logger_.inform(kResMigLogImportUserConfig, user.getUserName());
            securityManager_.setUserUIConfig(user.getUserName(), config.getUIConfig());
        }
    }

    /**
     * Acts only in update mode, and only on configs that already exist; a missing config is
     * skipped, never created.
     */
    private void importSystemEventConfig(IFMEConfigurationItem item) throws FMEServerException {
        String name = item.getName();

        if (updateMode_) {
            // check if this system event config exists to update
            boolean exists = systemEventManager_.eventConfigExists(name);

            if (!exists) {
                logger_.inform(kResMigLogSkippingImportSystemEventConfigMissing);
            } else {
                logger_.inform(kResMigLogBuildingSystemEventConfig, name);
                IFMESystemEventConfig config = migBuilder_.buildSystemEventConfig(item);
                logger_.inform(kResMigLogImportingSystemEventConfig, name);
                systemEventManager_.importUpdateSystemEventConfig(config);
            }
        } else {
            logger_.inform(kResMigLogSkippingImportSystemEventConfigNotUpdate, name);
        }
    }

    /**
     * Skips an existing app outside update mode, and skips a new app whose name is not valid.
     * Otherwise the app is written with its last-save date and user, and each optional image is
     * written separately by app name.
     */
    private void importServerApp(IFMEConfigurationItem item) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID appID = Utils.toAppUuid(item.getName(), resBundle_);
        String appName = item.getStringAttribute("name");
        boolean appExists = serverAppsManager_.serverAppExists(appID);

        logger_.inform(kResMigLogBuildingServerApp, appName);

        // Build basic app object.
        IFMEServerApp app = migBuilder_.buildServerApp(item);

        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"),
            kResMigLogImportServerAppOwnerDoesNotExist, kResMigLogImportWorkspaceAppOwnerConflict, appName);

        // Check existence and modes.
        if (appExists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportServerApp, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else if (!appExists && !serverAppsManager_.appNameValid(appName)) {
            logger_.warn(kResMigLogImportSkippingServerAppNameConflict, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            UUID lastUserID = item.getUuidAttribute("lastsaveuserid");
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(lastUserID,
                kResMigLogImportServerAppLastUpdatedUserDoesNotExist, kResMigLogImportWorkspaceAppLastUpdateUserConflict, appName);

            if (appExists) {
                // Overwrite server app
                logger_.inform(kResMigLogUpdatingServerApp, appName);
                alter(() -> {
                    // Overwriting passes only the owner's name, while creation passes both owner
                    // ID and name.
                    serverAppsManager_.importUpdateServerApp(app, ownerResult.userName(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(app, ownerResult, ImportAction.OVERWRITTEN));
            } else {
                // Create the server app
                logger_.inform(kResMigLogAddingServerApp, appName);
                alter(() -> {
                    serverAppsManager_.importAddServerApp(app, ownerResult.userID(), ownerResult.userName(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(app, ownerResult, ImportAction.CREATED));
            }

            String appNameFinal = appName; // local final variable can be used in a lambda function

            // update each file for the server app
            // App icon
            File icon = getFirstFileFromConfigurationItem(item, "icons", appName);
            // A listed image whose file is missing throws from getFirstFileFromConfigurationItem
            // before that image is written.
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
     * Same flow as workspace apps. On creation only the owner ID is passed, and images are written
     * by app name.
     */
    private void importServerARApp(IFMEConfigurationItem item) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID appID = Utils.toARAppUuid(item.getName(), resBundle_);
        String appName = item.getStringAttribute("name");
        boolean appExists = serverAppsManager_.serverARAppExists(appID);

        logger_.inform(kResMigLogBuildingARApp, appName);

        // Build basic app object.
        IFMEServerARApp app = migBuilder_.buildServerARApp(item);

        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"),
            kResMigLogImportARAppOwnerDoesNotExist, kResMigLogImportARAppOwnerConflict, appName);

        // Check existence and modes.
        if (appExists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportServerARApp, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else if (!appExists && !serverAppsManager_.appNameValid(appName)) {
            logger_.warn(kResMigLogImportSkippingARAppNameConflict, appName);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            UUID lastUserID = item.getUuidAttribute("lastsaveuserid");
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(lastUserID,
                    kResMigLogImportARAppLastUpdatedUserDoesNotExist, kResMigLogImportARAppLastUpdateUserConflict, appName);

                if (appExists) {
                    // Overwrite server AR app
                    logger_.inform(kResMigLogUpdatingServerARApp, appName);
                    alter(() -> {
                        serverAppsManager_.importUpdateServerARApp(app, ownerResult.userName(),
                                lastSaved, lastSaveUserResult.userID());
                    }, ImportItem.build(app, ownerResult, ImportAction.OVERWRITTEN));
                } else {
                    // Create the server AR app
                    logger_.inform(kResMigLogAddingServerARApp, appName);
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
     * Same flow as workspace apps for suites, plus one image per link, written by the link's UUID.
     */
    private void importServerAppSuite(IFMEConfigurationItem item) throws FMEServerException {
        // Get the utility prerequisite objects.
        UUID suiteID = Utils.toAppSuiteUuid(item.getName(), resBundle_);
        String suiteName = item.getStringAttribute("name");
        boolean exists = serverAppsManager_.serverAppSuiteExists(suiteID);

        logger_.inform(kResMigLogBuildingServerAppSuite, suiteName);

        // Build basic suite object.
        IFMEServerAppSuite suite = migBuilder_.buildServerAppSuite(item);

        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"),
            kResMigLogImportServerAppSuiteOwnerDoesNotExist, kResMigLogImportGalleryAppOwnerConflict, suiteName);

        // Check existence and modes.
        if (exists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportServerAppSuite, suiteName);
            alter(ImportItem.build(suite, ownerResult, ImportAction.SKIPPED));
        } else if (!exists && !serverAppsManager_.appNameValid(suiteName)) {
            logger_.warn(kResMigLogImportSkippingServerAppSuiteNameConflict, suiteName);
            alter(ImportItem.build(suite, ownerResult, ImportAction.SKIPPED));
        } else {
            // Get the lastUpdateTime attributes.
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            UUID lastUserID = item.getUuidAttribute("lastsaveuserid");
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(lastUserID,
                kResMigLogImportServerAppSuiteLastUpdatedUserDoesNotExist, kResMigLogImportGalleryAppLastUpdateUserConflict, suiteName);

            if (exists) {
                // Overwrite server app suite
                logger_.inform(kResMigLogUpdatingServerAppSuite, suiteName);
                alter(() -> {
                    serverAppsManager_.importUpdateServerAppSuite(suite, ownerResult.userName(), lastSaved, lastSaveUserResult.userID());
                }, ImportItem.build(suite, ownerResult, ImportAction.OVERWRITTEN));
            } else {
                // Create the server app suite
                logger_.inform(kResMigLogAddingServerAppSuite, suiteName);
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

            for (IFMEConfigurationItem linkItem : item.getItems("links")) {
                // Link item names must be UUIDs; a link without an image is left alone.
                File linkImage = getFirstFileFromConfigurationItem(linkItem, "linkimage", linkItem.getName());
                if (linkImage != null) {
                    alter(() -> serverAppsManager_.updateServerAppSuiteLinkFile(suiteNameFinal, UUID.fromString(linkItem.getName()), IFMEServerAppSuiteLink.FileType.IMAGE, linkImage));
                }
            }

        }
    }

    /**
     * Same flow as the other apps, but creation passes both owner name and ID, and images are
     * addressed by the app's UUID rather than its name.
     */
    private void importServerAutomationApp(IFMEConfigurationItem item) throws FMEServerException {

        UUID id = Utils.toAutomationAppUuid(item.getName(), resBundle_);
        String name = item.getStringAttribute("name");
        boolean appExists = serverAppsManager_.serverAutomationAppExists(id);

        logger_.inform(kResMigLogBuildingServerAutomationApp, name);

        IFMEServerAutomationApp app = migBuilder_.buildServerAutomationApp(item);
        UserLookupResult ownerResult = lookUpImportUserWithStatus(item.getUuidAttribute("ownerid"), kResMigLogImportServerAutomationAppOwnerDoesNotExist, kResMigLogImportAutomationAppOwnerConflict, name);

        if (appExists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportServerAutomationApp, name);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else if (!appExists && !serverAppsManager_.appNameValid(name)) {
            logger_.warn(kResMigLogImportSkippingServerAutomationAppNameConflict, name);
            alter(ImportItem.build(app, ownerResult, ImportAction.SKIPPED));
        } else {
            Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));
            UserLookupResult lastSaveUserResult = lookUpImportUserWithStatus(item.getUuidAttribute("lastsaveuserid"), kResMigLogImportServerAutomationAppLastUpdatedUserDoesNotExist, kResMigLogImportAutomationAppLastUpdateUserConflict, name);

            if (appExists) {
                logger_.inform(kResMigLogUpdatingServerAutomationApp, name);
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
                logger_.inform(kResMigLogAddingServerAutomationApp, name);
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
     * Returns null when the item lists no file of that type, and throws when a listed file is
     * missing on disk. objectName only fills the error message.
     */
    private File getFirstFileFromConfigurationItem(IFMEConfigurationItem item, String fileItemType, String objectName) throws FMEServerException {
        IFMEConfigurationItemFile fileItem = item.getFirstFile(fileItemType);
        if (fileItem != null) {
            File iconFile = fileItem .getFile();
            if (iconFile == null || !iconFile.exists()) {
                throw new FMEServerException ( resBundle_.getMessage (kResMigLogImportConfigItemMissingFile, objectName, fileItem.getName()) );
            } else {
                return iconFile;
            }
        }
        return null;
    }

    /**
     * Returns true only when a stream is written outside a dry run. The stored enabled flag is
     * false whenever project items are being disabled. An overwrite passes fields one by one,
     * while creation stores the built stream with the flag set.
     */
    private boolean importStream(IFMEConfigurationItem streamItem) throws FMEServerException {
        UUID id = Utils.toStreamUuid( streamItem.getName(), resBundle_);
        String name = streamItem.getStringAttribute("name");

        Optional<IFMEStream> optionalStream = streamManager_.getOptionalStream(id);

        IFMEStream importStream = migBuilder_.buildStream(streamItem);
        UserLookupResult userResult = lookUpImportUserWithStatus(
                streamItem.getUuidAttribute("ownerid"),
                kResMigLogImportStreamOwnerDoesNotExist,
                kResMigLogImportStreamOwnerConflict,
                name
        );

        if (optionalStream.isPresent() && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportStream, name);
            alter(ImportItem.build(importStream, userResult, ImportAction.SKIPPED));
            return false;
        }

        Date lastCreated = getDate(streamItem.getStringAttribute("created"));
        Date lastSaved = getDate(streamItem.getStringAttribute("updated"));

        logger_.inform(kResMigLogBuildingStream, name);
        boolean enabled = !disableProjectItems_ && importStream.getEnabled();

        if (optionalStream.isPresent()) {
            logger_.inform(kResMigLogUpdatingStream, name);

            // Logs only when a stream enabled on this server will end up disabled.
            if (optionalStream.get().getEnabled() && !enabled) {
                logger_.inform(kResMigLogModStreamDisabled, name);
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
            logger_.inform(kResMigLogAddingStream, name);
            importStream.setEnabled(enabled);
            alter(
                    () -> streamManager_.createStream(importStream, lastCreated, lastSaved, userResult.userID()),
                    ImportItem.build(importStream, userResult, ImportAction.CREATED)
            );
        }

        return runType_ != IMigrationConstants.RunType.DRY_RUN;
    }

    /**
     * Registers the package in alter. A PackageDowngradeException is logged and the package file
     * is not copied; since alter threw before recording, the item is not recorded in ready or
     * quick runs.
     */
    private void importFmePackage(IFMEConfigurationItem fpkgItem) throws FMEServerException {
        // An existing package is skipped unless in update mode or the existing one is only a stub

        String uid = fpkgItem.getStringAttribute("uid");
        String publisherUid = fpkgItem.getStringAttribute("publisherUid");
        Optional<IFMEPackage> fpkg = packageManager_.getPackage(uid, publisherUid);
        boolean present = fpkg.isPresent();
        // An existing stub is re-registered even outside update mode; a full existing package is
        // skipped.
        boolean skipImport = present && !updateMode_ && !fpkg.get().isStub();

        IFMEPackage importFpkg = migBuilder_.buildPackage(fpkgItem, this::getDate);
        if (skipImport) {
            logger_.inform(kResMigLogSkippingImportPackage, publisherUid, uid);
            alter(ImportItem.build(importFpkg, ImportAction.SKIPPED));
        } else {
            logger_.inform(kResMigLogBuildingPackage, publisherUid, uid);
            ImportAction importAction;
            if (!present) {
                logger_.inform(kResMigLogAddingPackage, publisherUid, uid);
                importAction = ImportAction.CREATED;
            } else {
                logger_.inform(kResMigLogUpdatingPackage, publisherUid, uid);
                importAction = ImportAction.OVERWRITTEN;
            }

            try {
                alter(() -> packageManager_.registerPackage(importFpkg), ImportItem.build(importFpkg, importAction));
            } catch (PackageDowngradeException e) {
                IFMEPackage existing = e.getExisting();
                IFMEPackage candidate = e.getCandidate();
                logger_.inform(kResMigLogSkippingImportPackageVersion, publisherUid, uid, existing.getVersion(), candidate.getVersion());
                return;
            }

            IFMEConfigurationItemFile itemFile = fpkgItem.getFirstFile("fpkg");
            if (itemFile != null) {
                // The file is written into the engine shared resource at the package's own file
                // path.
                alter(() -> sharedResourceFileSystemManager_.receiveFile(
                        "FME_SHAREDRESOURCE_ENGINE",
                        new FMEPath(importFpkg.getFilePath()),
                        itemFile.getFile()
                ));
            }
        }
    }

    /**
     * Non-legacy runs pass skipValue as true. An existing parameter is overwritten only in update
     * mode, and in non-legacy runs only when the root type changes. A legacy update always
     * overwrites.
     */
    private void importDeploymentParameter(IFMEConfigurationItem parameterItem) throws FMEServerException {
        boolean skipValue = runType_ != IMigrationConstants.RunType.LEGACY;

        String name = parameterItem.getName();

        IFMEDeploymentParameter importParameter = migBuilder_.buildDeploymentParameter(parameterItem, this::getDate);
        UserLookupResult userResult = lookUpImportUserWithStatus(
                parameterItem.getUuidAttribute("ownerId"),
                kResMigLogImportDeploymentParameterOwnerDoesNotExist,
                kResMigLogImportDeploymentParameterOwnerConflict,
                name
        );

        Optional<IFMEDeploymentParameter> existingParameter = deploymentParameterManager_.getOptionalDeploymentParameter(name);

        if (existingParameter.isPresent()) {
            // In a non-legacy update run, a parameter whose root type matches the target is
            // skipped.
            if (!updateMode_ || (skipValue && importParameter.getRootType().equals(existingParameter.get().getRootType()))) {
                logger_.inform(kResMigLogSkippingImportDeploymentParameter, name);
                alter(ImportItem.build(importParameter, userResult, ImportAction.SKIPPED));
            } else {
                logger_.inform(kResMigLogUpdatingDeploymentParameter, name);
                alter(
                        () -> deploymentParameterManager_.updateDeploymentParameter(
                                importParameter,
                                skipValue
                        ),
                        ImportItem.build(importParameter, userResult, ImportAction.OVERWRITTEN)
                );
            }
        } else {
            logger_.inform(kResMigLogAddingDeploymentParameter, name);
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

    /**
     * Creates a missing topic, overwrites an existing one in update mode, and otherwise records it
     * as skipped.
     */
    private void importFMETopic(IFMEConfigurationItem topicItem) throws FMEServerException {
        logger_.inform(kResMigLogBuildingTopic, topicItem.getName());

        IFMETopic topic = migBuilder_.buildTopic(topicItem);

        UserLookupResult userResult = lookUpImportUserWithStatus(
                topicItem.getUuidAttribute("ownerid"),
                kResMigLogImportTopicOwnerDoesNotExist,
                kResMigLogImportTopicOwnerConflict,
                topic.getName()
        );
        UUID owner = userResult.userID();

        if (!notificationManager_.topicExists(topic.getName())) {
            logger_.inform(kResMigLogAddingTopic, topic.getName());
            alter(() -> notificationManager_.addTopic(owner, topic), ImportItem.build(topic, userResult, ImportAction.CREATED));
        } else if (updateMode_) {
            logger_.inform(kResMigLogUpdatingTopic, topic.getName());
            alter(() -> notificationManager_.updateTopic(topic), ImportItem.build(topic, userResult, ImportAction.OVERWRITTEN));
        } else {
            logger_.inform(kResMigLogSkippingImportTopic, topic.getName());
            alter(ImportItem.build(topic, userResult, ImportAction.SKIPPED));
        }
    }

    /**
     * Each of the three files is optional, and a missing one becomes null in the certificate set.
     */
    private IFMESAMLCertificates getSAMLCertificates(IFMEConfigurationItem item, String id) throws FMEServerException {
        byte[] spKey = getFileAsBytes(item, "spKeys", id);
        byte[] spCert = getFileAsBytes(item, "spCertificates", id);
        byte[] idpCert = getFileAsBytes(item, "idpCertificates", id);
        return new FMESAMLCertificates(spKey, spCert, idpCert);
    }

    /**
     * Returns null when the item lists no such file. A read failure is wrapped as
     * FMEServerException.
     */
    private byte[] getFileAsBytes(IFMEConfigurationItem item, String fileItemType, String name) throws FMEServerException {
        File file = getFirstFileFromConfigurationItem(item, fileItemType, name);

        if (file != null) {
            try {
                return FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
                throw new FMEServerException(e);
            }
        }
        return null;
    }

    /**
     * Written in update mode, or only when the reuse check is disabled here.
     */
    private void importPasswordReuseCheckConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportPasswordReuseCheckConfig);
            overwritePasswordReuseCheckConfiguration(item);
        } else if (!configurationManager_.isPasswordReuseCheckEnabled()) {
            logger_.inform(kResMigLogImportPasswordReuseCheckConfigNotUpdate);
            overwritePasswordReuseCheckConfiguration(item);
        } else {
            logger_.inform(kResMigLogSkippingImportPasswordReuseCheckConfigNotUpdate);
        }
    }

    private void overwritePasswordReuseCheckConfiguration(IFMEConfigurationItem item) throws FMEServerException {
        configurationManager_.updatePasswordReuseCheckConfig(migBuilder_.buildPasswordReuseCheckConfigImport(item));
    }

    /**
     * Writes directly, without alter or a record. An existing API is skipped outside update mode;
     * otherwise tags, schemas and endpoints are built and passed with the API.
     */
    private void importDataVirtualization(IFMEConfigurationItem item) throws FMEServerException {

        UUID apiID = Utils.toDvApiUuid(item.getName(), resBundle_);
        boolean apiExists = dataVirtualizationManager_.apiExists(apiID);

        String title = item.getStringAttribute("title");
        String namespace = item.getStringAttribute("namespace");
        logger_.inform(kResMigLogBuildingDVApi, title, namespace);

        UpdateDataVirtualizationApi api = migBuilder_.buildDataVirtualizationApi(item, this::getDate);

        UserLookupResult ownerResult = lookUpImportUserWithStatus(
                item.getUuidAttribute("ownerId"),
                kResMigLogImportDVApiOwnerDoesNotExist,
                kResMigLogImportDVApiOwnerConflict,
                api.title()
        );

        if (apiExists && !updateMode_) {
            logger_.inform(kResMigLogSkippingImportDVApi, api.title(), api.namespace());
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

            if (apiExists) {
                logger_.inform(kResMigLogUpdatingDVApi, api.title(), api.namespace());
                dataVirtualizationManager_.importUpdateApi(api, tags, schemas, endpoints);
            } else {
                logger_.inform(kResMigLogAddingDVApi, api.title(), api.namespace());
                dataVirtualizationManager_.importAddApi(api, ownerResult.userID(), tags, schemas, endpoints);
            }
        }
    }

    /**
     * Outside update mode, the package value is written only when data collection is enabled on
     * this server.
     */
    private void importDataCollection(IFMEConfigurationItem item) throws FMEServerException {
        if (updateMode_) {
            logger_.inform(kResMigLogImportDataCollectionSettings);
            overwriteDataCollection(item);
        } else if (configurationManager_.isDataCollectionEnabled()) {
            logger_.inform(kResMigLogImportDataCollectionSettingsNotUpdate);
            overwriteDataCollection(item);
        } else {
            logger_.inform(kResMigLogSkippingImportDataCollectionSettings);
        }
    }

    private void overwriteDataCollection(IFMEConfigurationItem item) throws FMEServerException {
        IFMEDataCollection dataCollection = migBuilder_.buildDataCollectionConfigImport(item);
        // Only the enabled flag is taken from the package.
        configurationManager_.updateDataCollectionEnabled(dataCollection.isEnabled());
    }

    /**
     * The usage statistics ID is overwritten whatever the update mode.
     */
    private void overwriteUsageStatisticsID(IFMEConfigurationItem item) throws FMEServerException {
        logger_.inform(kResMigLogImportUsageStatisticsID);
        UUID usageStatisticsID = migBuilder_.buildUsageStatisticsConfigImport(item);
        usageStatisticsManager_.updateUsageStatsID(usageStatisticsID);
    }

    /**
     * An existing account keeps its server name, and a differing package name is only logged. So
     * package "a" against server "b" gives "b". A new account takes the package name.
     */
    private String resolveUsername(UUID userID, IFMEConfigurationItem item) throws FMEServerException {
        Optional<String> optionalUsername = securityManager_.getUserAccountName(userID);
        String username;
        if (optionalUsername.isPresent()) {
            username = optionalUsername.get();
            if (!username.equals(item.getStringAttribute("username"))) {
                logger_.inform(
                        kResMigLogImportUserWithNameConflict,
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

    /**
     * Same rule for roles: the server's name wins for an existing role ID, and the package name is
     * used only for new roles.
     */
    private String resolveRoleName(UUID roleID, IFMEConfigurationItem item) throws FMEServerException {
        Optional<String> optionalRoleName = securityManager_.getUserRoleName(roleID);
        String roleName;
        if (optionalRoleName.isPresent()) {
            roleName = optionalRoleName.get();
            if (!roleName.equals(item.getStringAttribute("name"))) {
                logger_.inform(
                        kResMigLogImportRoleWithNameConflict,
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

    /**
     * Unlike users and roles, the package name wins in project update mode. With target "A" and
     * source "B", update mode gives "B" and other modes keep "A".
     */
    private String resolveProjectName(UUID projectID, String sourceProjectName) throws FMEServerException {
        Optional<String> optionalTargetProjectName = projectManager_.getProjectName(projectID);
        if (optionalTargetProjectName.isEmpty()) {
            return sourceProjectName;
        }
        String targetProjectName = optionalTargetProjectName.get();
        // In project update mode, a differing target name is replaced by the source name.
        if (!targetProjectName.equals(sourceProjectName)) {
            if (projectUpdateMode_) {
                logger_.inform(kResMigLogImportProjectWithNameConflict, projectID, sourceProjectName, targetProjectName, sourceProjectName);
                return sourceProjectName;
            }
        }
        return targetProjectName;
    }

    /**
     * A deferred server change that alter either runs or skips. Unlike Runnable, it may throw
     * FMEServerException.
     */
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
        // Central gate for writes and records. Ready runs check selection for recorded items; dry
        // runs never write; quick runs write and record without a selection check; legacy runs
        // write and record nothing.
        boolean hasAction = (action != null);
        boolean hasItem = (importItem != null);
        // Every non-legacy record is tagged with its source before the run type is consulted.
        if (hasItem && !runType_.equals(IMigrationConstants.RunType.LEGACY)) {
            importItem = importItem.withSource(getItemSource(importItem));
        }
        switch (runType_) {
            case RUN_READY:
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
                        // Types that cannot be selected are treated as selected and logged.
                        isSelected = itemSelector_.isSelected(importItem.id());
                    } catch (NonSelectableTypeException e) {
                        // Proceed to perform the action
                        logger_.warn(kResMigItemTypeNotSelectable, importItem.type(), importItem.untypedId());
                    }
                    // Rebuild the importItem to include selection status
                    importItem = importItem.withSelected(isSelected);
                    // A selected item with no action is recorded as planned.
                    if (isSelected && hasAction){
                        action.apply();
                    } else if (!isSelected) {
                        logger_.inform(kResMigItemNotSelected, importItem.type(), importItem.untypedId());
                        // An unselected item never runs its action and is recorded as SKIPPED,
                        // whatever its planned action was.
                        importItem = importItem.withAction(ImportAction.SKIPPED);
                    } 
                    // Upserting lets a later record for the same item replace an earlier one.
                    changeSet_.upsertItem(importItem);
                }
                break;
            case DRY_RUN:
                logger_.inform(kResMigActionSkippedDryRun);
                if (hasItem) {
                    // Dry runs append the record without a selection check.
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
                // Any other run type is a programming error and fails fast.
                throw new RuntimeException("Unrecognized migration RunType");
        }
    }

    /**
     * The top-level project itself and items listed directly in it are PROJECT_ITEM; everything
     * else, nested project items included, is DEPENDENCY.
     */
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

    /**
     * True only for DRY_RUN; quick, ready and legacy runs all write to the server.
     */
    public boolean isDryRun() {
        return runType_ == IMigrationConstants.RunType.DRY_RUN;
    }

    /**
     * Determine whether an item is selected by the current import request
     * @param id identifying an item
     * @return true if the item is to be imported, false if it is to be skipped
     */
    public boolean isSelected(ItemId id) {
        // Same selector that alter uses, so this also throws NonSelectableTypeException for types
        // that cannot be selected.
        return itemSelector_.isSelected(id);
    }

}
