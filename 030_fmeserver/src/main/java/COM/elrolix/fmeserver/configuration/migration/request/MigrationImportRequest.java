package COM.elrolix.fmeserver.configuration.migration.request;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.ImportConfiguration;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportChangeSet;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.SynchronousImportChangeSet;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class MigrationImportRequest extends MigrationRequest {
   // Configuration import options
   private final boolean updateMode_;
   private final boolean projectUpdateMode_;
   private final boolean pauseNotification_;
   private final boolean disableProjectItems_;
   private final IMigrationConstants.RunType runType_;

   // Other fields
   private final String tempFolder_;
   private final SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

   // Fields used to track items to be imported
   private final Map<UUID, Pair<Boolean, IFMEUserAccount>> userAccounts_ = new HashMap<>();
   private final Map<UUID, IFMEUserAccount> newUserAccounts = new HashMap<>();
   private final Map<UUID, String> userAccountIdToNameMappings_ = new HashMap<>();
   private final Map<String, UUID> userAccountNameToIdMappings_ = new HashMap<>();
   private final Map<UUID, String> userRolesInPackage_ = new HashMap<>();
   private final Set<String> sharedResourcesInPackage_ = new HashSet<>();

   private final Set<String> rootProjectItemIdentifiers = new HashSet<>();

   private final ImportChangeSet changeSet_;
   private final UUID fallbackOwnerID_;
   private final ItemSelector itemSelector_;
   private Map.Entry<UUID, String> fallbackOwner_;
   private ProjectGraph projectGraph_ = null;

   public MigrationImportRequest(ImportConfiguration config, MigrationRequestResource resources) {
      super(config.jobId(), config.credentials(), resources);
      this.updateMode_ = config.importMode() == IMigrationConstants.FMEConfigurationImportMode.UPDATE;
      this.projectUpdateMode_ = config.projectImportMode() == IMigrationConstants.FMEConfigurationImportMode.UPDATE;
      this.pauseNotification_ = config.pauseNotification();
      this.disableProjectItems_ = config.disableProjectItems();
      this.runType_ = config.runType();
      this.tempFolder_ = migFileSys_.getTempFolder();
      this.migBuilder_.setResourceBundle(resBundle_);
      this.changeSet_ = new SynchronousImportChangeSet(resources.importItemManager, config.jobId());
      this.fallbackOwnerID_ = config.fallbackOwnerID();
      this.itemSelector_ = new ItemSelector(config.selectedItems());
   }

   /**
    * This never returns null. If no ID is given, or the ID matches no account on the server or in
    * this import, the current identity is used.
    */
   private Map.Entry<UUID, String> getFallbackOwner(UUID fallbackOwnerID) throws FMEServerException {
      // Without a fallback owner ID, the current identity owns the new content
      if (fallbackOwnerID != null) {
         String ownerName;
         try {
            ownerName = securityManager_.getUserAccount(fallbackOwnerID).getUserName();
         } catch (FMEServerException e) {
            // Only NOT_FOUND is recovered from. Any other lookup failure aborts as
            // UNPROCESSABLE_REQUEST.
            if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_FOUND) {
               throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e);
            }

            // The account may be one created by this import
            IFMEUserAccount userAccount = this.newUserAccounts.get(fallbackOwnerID);
            if (userAccount == null) {
               // An unknown fallback owner is only a warning, so the import continues under the
               // current identity.
               logger_.warn(409954, fallbackOwnerID);
               return new AbstractMap.SimpleEntry<>(identity_.getId(), identity_.getUserName());
            }

            ownerName = userAccount.getUserName();
         }

         return new AbstractMap.SimpleEntry<>(fallbackOwnerID, ownerName);
      } else {
         return new AbstractMap.SimpleEntry<>(identity_.getId(), identity_.getUserName());
      }
   }

   // Imports the package, logging any failure before rethrowing it
   public void importPackage(IFMEConfigurationPackage pkg) throws FMEServerException {
      try {
         doImport(pkg);
      } catch (Throwable e) {
         logger_.error(409573, e.getLocalizedMessage());
         logger_.logStackTrace(e);
         throw e;
      }
   }

   // Returns the package file, downloading it into the temp folder when no local file is available
   public File getImportPackageFile(String sharedResource, IFMEPath path) throws FMEServerException {
      try {
         logger_.inform(409520, sharedResource, path.getAbsolutePath());

         File file = sharedResourceFileSystemManager_.getFile(sharedResource, path);
         // When getFile returns null, the file is not available locally.
         if (file == null) {
            // The download lands in the same temp folder that cleanTempFolder passes for deletion.
            file = new File(tempFolder_, path.getName());
            sharedResourceFileSystemManager_.download(sharedResource, path, file);
         }

         return file;
      } catch (FMEServerException e) {
         logger_.error(409573, e.getLocalizedMessage());
         logger_.logStackTrace(e);
         throw e;
      }
   }
   private void doImport(IFMEConfigurationPackage pkg) throws FMEServerException {
      // Check the configuration package version.
      validatePackageVersion(pkg);

      // Inform.
      logger_.inform(409504, new Object[]{});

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
         validateHasPermissionsToImportAllObjects(pkg);
      }

      // pauseRuntime sits inside the try, so resumeRuntime still runs if pausing itself throws.
      // All validation happens before this point, so a failed check never leaves notifications
      // paused.
      try {
         // Suspend notifications while importing.
         if (pauseNotification_) {
            this.pauseRuntime();
         }

         // Inform.
         logger_.inform(409505, new Object[]{});

         // Inform if the project items should be disabled.
         if (disableProjectItems_) {
            logger_.inform(409705, new Object[]{});
         }

         // Initialize the change set.
         switch (runType_) {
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
         logger_.inform(409517, new Object[]{});
      } finally {
         // Resume notifications if they were paused.
         if (pauseNotification_) {
            resumeRuntime();
         }
      }
   }

   public IFMEConfigurationPackage extractPackage(File file) throws FMEServerException {
      logger_.inform(409503);

      try {
         return FMEConfigurationPackageFactory.fromZip(file, tempFolder_);
      } catch (FMEConfigurationException e) {
         logger_.error(408446);
         throw new FMEServerException(e);
      }
   }

   private void resolveProjectGraph(IFMEConfigurationPackage importPackage) throws FMEServerException {
      // Build the project graph from the package's project category
      IFMEConfigurationItem projectCat = importPackage.getItem("categories", "project");
      if (projectCat != null) {
         try {
            projectGraph_ = ProjectGraph.fromProjectCategory(projectCat);

            // Collect the identifiers of the items in the top-level project
            if (projectGraph_.getTopLevelProject().isPresent()) {
               buildRootItemIdentifierSet(projectGraph_.getTopLevelProject().get().getItems());
            }
         } catch (ProjectGraphContainsCycle e) {
            // A cyclic project nesting is rejected as UNPROCESSABLE_REQUEST, naming the offending
            // project and the cycle.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, logger_.getMessage(409108, e.getBadProject(), e.getCycle()));
          }
      } else {
         // A package with no project category gets an empty graph rather than null, so the getters
         // below stay usable.
         projectGraph_ = ProjectGraph.empty();
      }
   }

   private void buildRootItemIdentifierSet(List<IFMEConfigurationItem> rootProjectItems) throws FMEServerException {
      for (IFMEConfigurationItem item : rootProjectItems) {
         String itemType = item.getStringAttribute("itemtype");
         String itemName = item.getStringAttribute("itemname");
         String itemScope = item.getStringAttribute("itemscope");

         String itemIdentifier;
         // Any type not listed aborts the whole import with 409952. A missing "itemtype" attribute
         // makes the string switch throw NullPointerException.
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
               itemIdentifier = itemName;
               break;
            case "PACKAGE":
               // Use the second dot-separated part of the name
               itemIdentifier = itemName.split("\\.")[1];
               break;
            case "SHAREDRESOURCEPATH":
               // Scope and name are joined with no separator, so scope "A" and name "b" give "Ab".
               // The workspace-style types below insert "/".
               itemIdentifier = itemScope + itemName;
               break;
            case "WORKSPACE":
            case "TEMPLATE":
            case "CLEANUPTASK":
            case "CUSTOMTRANSFORM":
            case "CUSTOMFORMAT":
               itemIdentifier = itemScope + "/" + itemName;
               break;
            default:
               throw new FMEServerException(logger_.getMessage(409952, itemType));
         }

         rootProjectItemIdentifiers.add(itemIdentifier);
      }
   }

   public void cleanTempFolder() {
      // Delete the migration temp data folder.
      logger_.inform(409597, tempFolder_);
      migFileSys_.deleteTempFolder(tempFolder_);
   }

   public Optional<String> getTopLevelProjectID() {
      // projectGraph_ is null until doImport reaches resolveProjectGraph, so calling either getter
      // before then throws NullPointerException. Once set, the result is empty when the package
      // has no top-level project.
      return this.projectGraph_.getTopLevelProject().map(IFMEConfigurationItem::getName);
   }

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
      try {
         // Check if the migration archive was created by a FME Server of the same or an older version.
         if (Long.parseLong(buildNumber_) < Long.parseLong(buildNumber)) {
            throw new FMEServerException(resBundle_.getMessage(409516, buildNumber, buildNumber_));
         }
      } catch(NumberFormatException | NullPointerException ignored) { }
   }

   private void validatePackageEncryptionKey(IFMEConfigurationPackage pkg) throws FMEServerException {
      // Get the server encrypt test string from the migration archive.
      String encryptString = pkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_ENCRYPT");

      // Boolean.parseBoolean returns false for a missing property, so a package without this flag
      // is treated as carrying sensitive data and its key is checked.
      boolean packageExcludedSensitiveInfo = Boolean
              .parseBoolean(pkg.getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_EXCLUDE_SENSITIVE_INFO"));

      // Only need to check the encrypt string when it is not empty and when package is exported with sensitive info
      if (!packageExcludedSensitiveInfo && !StringUtils.isEmpty(encryptString)) {
         // Check if the server encrypt string can be decrypted correctly.
         String encryptTest;
         try {
            // The test string must decrypt with this server's key to the fixed marker below. Both
            // a decryption failure and a mismatch surface as the same 409523 message.
            encryptTest = this.encryptionKeyManager_.aesDecrypt(encryptString);
         } catch (FMEServerException e) {
            logger_.error(e.getLocalizedMessage());
            throw new FMEServerException(resBundle_.getMessage(409523));
         }

         if (!"FME_Server_Encrypt_Test_String".equals(encryptTest)) {
            throw new FMEServerException(resBundle_.getMessage(409523));
         }
      }
   }

   private void validateHasPermissionsToImportAllObjects(IFMEConfigurationPackage pkg) throws FMEServerException {
      // A super user skips every check below.
      if (this.authorizationProvider_.isSuperUser(identity_)) {
         return;
      }

      // Each check appends to issues instead of throwing, so the user sees every missing
      // permission at once.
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

      if (!issues.isEmpty()) {
         // To build nice output with line breaks
         StringBuilder issueMessageBuilder = new StringBuilder();
         issueMessageBuilder.append(resBundle_.getMessage(409550, identity_.getUserName()));

         // Two issues produce "header\n1) a \n2) b ", with numbering starting at 1 and a trailing
         // space on each entry.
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

   private void validateHasPermissionsToImportSecurity(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem securityCat = pkg.getItem("categories", "security");
      if (securityCat != null) {

         // Get the current user.
         UUID currentUser = identity_.getId();

         // Only the current user's own account may be imported.
         for (final IFMEConfigurationItem userItem : securityCat.getItems("users")) {
            // Item names must be UUID strings, or UUID.fromString throws IllegalArgumentException.
            UUID userID = UUID.fromString(userItem.getName());

            // Check if the user account will be included in the import.
            boolean userSelected = isSelected(new ItemId(ImportItemType.USER, userID.toString()));

            // Check if the user account already exists and should be skipped.
            boolean userSkipped = this.securityManager_.userAccountExists(userID) && !updateMode_;

            if (userSelected && !userSkipped && !userID.equals(currentUser)) {
               issues.add(resBundle_.getMessage(409776, userItem.getStringAttribute("username")));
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
               // The name is only used in the message. It falls back to the UUID string when
               // neither the server nor the package knows the user.
               String tokenUser = getUserNameFromDBOrPackage(tokenUserID, securityCat);
               // Only the current user's own tokens may be imported.
               if (!tokenUserID.equals(currentUser)) {
                  issues.add(resBundle_.getMessage(409777, tokenName, tokenUser));
               }

               // Get all the role IDs from the tokens included in the import.
               tokenItem.getItems("user_role_registrations").forEach(item -> tokenRoleIDs.add(UUID.fromString(item.getName())));
            }
         }

         // Check the user roles included in the import.
         for (final IFMEConfigurationItem roleItem : securityCat.getItems("roles")) {
            UUID roleID = Utils.toUserRoleUuid(roleItem.getName(), resBundle_);

            String roleName = roleItem.getStringAttribute("name");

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

               if (roleName.startsWith("token:")) {
                  // A token role name is "token:<user name>.<token>"; it must belong to the current user.
                  String[] roleNameParts = roleName.substring("token:".length()).split("\\.");
                  if (roleNameParts.length != 2) {
                     throw new FMEServerException(resBundle_.getMessage(409963, roleName));
                  }
                  String roleUserName = roleNameParts[0];
                  importRoleAllowed = roleUserName.equals(identity_.getUserName());
               } else {
                  // For any role that is not a token role, the role ID must equal the current
                  // user's ID. In practice only the user's own "user:" role passes, and every
                  // other role is reported for a non-super user.
                  importRoleAllowed = roleID.equals(this.identity_.getId());
               }

               if (!importRoleAllowed) {
                  issues.add(resBundle_.getMessage(409778, roleName));
               }
            }
         }
      }
   }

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

   private void validateHasPermissionsToImportService(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem serviceCat = pkg.getItem("categories", "service");
      if (serviceCat != null) {
         // Check if REP_ADD_SERVICE permission should be checked.
         for (IFMEConfigurationItem serviceItem : serviceCat.getItems("services")) {
            // One missing service is enough to require REP_ADD_SERVICE, so the loop returns after
            // a single check and adds at most one issue. Existing services need no permission,
            // even in update mode.
            if (!repositoryManager_.serviceExists(serviceItem.getName())) {
               checkPermission(
                  "category",
                  "Services",
                  "REP_ADD_SERVICE",
                  resBundle_.getMessage(409552),
                  issues
               );
               return;
            }
         }
      }
   }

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
            // Repository names are matched case-insensitively.
            boolean exists = repositoryManager_.repositoryExistsCaseInsensitive(repositoryName);
            if (!exists || updateMode_) {
               // Case #1 - Case #2
               requireAddUpdatePermission = true;
            }
            if (!exists) {
               // A new repository needs only REP_ADD_REPOSITORY, so its items are not checked for
               // REP_ADD_ITEM.
               continue;
            }

            // Case #3 - check if there are any items which don't exist
            boolean requirePublishPermission = false;
            // Reassign for case-insensitivity
            repositoryName = repositoryManager_.getRepository(identity_, repositoryName).getName();
            for (IFMEConfigurationItem item : repositoryItem.getItems()) {
               String itemName = item.getName();
               // One new item, or any item in update mode, is enough to require REP_ADD_ITEM, so
               // the scan stops there.
               boolean itemExists = repositoryManager_.itemExistsCaseInsensitive(repositoryName, itemName);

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

               if (requirePublishPermission) {
                  break;
               }
            }

            if (requirePublishPermission) {
               checkPermission(
                  "repository",
                  repositoryName,
                  "REP_ADD_ITEM",
                  resBundle_.getMessage(409554, repositoryName),
                  issues
               );
            }
         }

         // Check if REP_ADD_REPOSITORY permission should be checked.
         if (requireAddUpdatePermission) {
            // This is checked once for the whole category, however many repositories need it.
            checkPermission(
               "category",
               "Repositories",
               "REP_ADD_REPOSITORY",
               resBundle_.getMessage(409553),
               issues
            );
         }
      }
   }

   private void validateHasPermissionsToImportTopic(IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {
      IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
      if (notificationCat != null) {
         // Check if NM_ADD_TOPIC permission should be checked.
         boolean requireAddPermission = false;
         for (IFMEConfigurationItem topicItem : notificationCat.getItems("topics")) {
            if (!this.notificationManager_.topicExists(topicItem.getName())) {
               requireAddPermission = true;
            } else if (updateMode_) {
               // In update mode each existing topic is checked separately. New topics share the
               // single NM_ADD_TOPIC check below.
               checkPermission(
                  "topic",
                  topicItem.getName(),
                  "NM_UPDATE_TOPIC",
                  resBundle_.getMessage(409556, topicItem.getName()),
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
               resBundle_.getMessage(409555),
               issues
            );
         }

      }
   }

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
            // Subscribers under a protocol this server lacks need no permission at all.
            continue;
         }

         for (IFMEConfigurationItem configItem : subscriberItem.getItems("subscribers")) {
            if (!this.notificationManager_.subscriptionExists(configItem.getName())) {
               requireAddPermission = true;
            } else if (updateMode_) {
               // In update mode each existing subscription is checked separately. New ones share
               // the single NM_ADD_CONFIG check below.
               checkPermission(
                  "subscription",
                  configItem.getName(),
                  "NM_UPDATE_CONFIG",
                  resBundle_.getMessage(409558, configItem.getName()),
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
            resBundle_.getMessage(409557),
            issues
         );
      }
   }

}
