package COM.elrolix.fmeserver.configuration.migration.request;
import COM.elrolix.fmeserver.FMEEngineAssignRule;
import COM.elrolix.fmeserver.FMEJobRoutingRule;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.GenericImportItemData;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineInfo;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class MigrationImportRequest extends MigrationRequest {
   private final boolean updateMode_;
   private final boolean projectUpdateMode_;
   private final boolean disableProjectItems_;
   private final IMigrationConstants.RunType runType_;
   /**
    * SimpleDateFormat keeps parse state and is not thread-safe, so each request owns its own
    * instance. Package dates must match this pattern exactly, for example "2021-03-04
    * 05:06:07.089".
    */
   private final SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
   /**
    * Keyed by account ID. The Boolean is true when the ID already belongs to a server account and
    * false when the account exists only in the package.
    */
   private final Map<UUID, Pair<Boolean, IFMEUserAccount>> userAccounts_ = new HashMap();
   private final Map<UUID, IFMEUserAccount> newUserAccounts = new HashMap();
   private final Map<UUID, String> userAccountIdToNameMappings_ = new HashMap();
   private final Map<String, UUID> userAccountNameToIdMappings_ = new HashMap();
   private final Map<UUID, String> userRolesInPackage_ = new HashMap();
   private final UUID fallbackOwnerID_;
   private final ItemSelector itemSelector_;
   private Map.Entry<UUID, String> fallbackOwner_;

   private boolean importJobRouterTag(IFMEConfigurationItem tag, long build) throws FMEServerException {
      String tagName = tag.getName();
      boolean tagExists = this.jobRouterManager_.tagExists(tagName);
      if (this.shouldSkipImportingJobRouterTag(tagName, build, tagExists)) {
         return false;
      } else {
         this.logger_.inform(409679, new Object[]{tagName});
         IFMEJobRouterTag jobRouterTag = this.migBuilder_.buildJobRouterTag(tag);
         if (!tagExists) {
            this.logger_.inform(409680, new Object[]{tagName});
            this.jobRouterManager_.importAddTag(jobRouterTag);
         } else {
            this.logger_.inform(409681, new Object[]{tagName});
            this.jobRouterManager_.importUpdateTag(jobRouterTag);
         }

         if (jobRouterTag.isDefaultTag()) {
            this.logger_.inform(409684, new Object[]{tagName});
         }

         return true;
      }
   }

   /**
    * The item name is the period UUID. The display name comes from the "name" attribute. Returns
    * whether the period was written.
    */
   private boolean importActivePeriod(IFMEConfigurationItem item) throws FMEServerException {
      boolean exists = this.activePeriodManager_.activePeriodExists(UUID.fromString(item.getName()));
      String name = item.getStringAttribute("name");
      if (!exists || this.updateMode_) {
         this.logger_.inform(409884, new Object[]{name});
         FMEActivePeriod activePeriod = this.migBuilder_.buildActivePeriod(item);
         if (!exists) {
            this.logger_.inform(409886, new Object[]{name});
            this.activePeriodManager_.importAddActivePeriod(activePeriod);
         } else {
            this.logger_.inform(409887, new Object[]{name});
            this.activePeriodManager_.importUpdateActivePeriod(activePeriod);
         }

         return true;
      } else {
         this.logger_.inform(409885, new Object[]{name});
         return false;
      }
   }

   /**
    * Returns true only for an existing tag outside update mode. New tags and update mode are never
    * skipped.
    */
   private boolean shouldSkipImportingJobRouterTag(String tagName, long build, boolean tagExists) throws FMEServerException {
      if (tagExists && !this.updateMode_) {
         // Packages from older builds: the existing default tag is still imported
         if (build < 21000L) {
            IFMEJobRouterTag defaultTag = this.jobRouterManager_.getDefaultTag();
            if (defaultTag.getName().equals(tagName)) {
               this.logger_.warn(409817, new Object[0]);
               return false;
            }
         }

         this.logger_.inform(409682, new Object[]{tagName});
         return true;
      } else {
         return false;
      }
   }

   private void importJobRoutingRule(IFMEConfigurationItem rule) throws FMEServerException {
      UUID id = UUID.fromString(rule.getName());
      String name = rule.getStringAttribute("name");
      boolean exists = this.jobRouterManager_.jobRoutingRuleExists(id);
      if (exists && !this.updateMode_) {
         this.logger_.inform(409809, new Object[]{name});
      } else {
         this.logger_.inform(409810, new Object[]{name});
         FMEJobRoutingRule jobRoutingRule = this.migBuilder_.buildJobRoutingRule(rule);
         if (!exists) {
            this.logger_.inform(409811, new Object[]{name});
            this.jobRouterManager_.importAddJobRoutingRule(jobRoutingRule);
         } else {
            this.logger_.inform(409812, new Object[]{name});
            this.jobRouterManager_.importUpdateJobRoutingRule(jobRoutingRule);
         }

      }
   }

   private boolean importEngineAssignRule(IFMEConfigurationItem rule) throws FMEServerException {
      UUID id = UUID.fromString(rule.getName());
      String name = rule.getStringAttribute("name");
      boolean exists = this.jobRouterManager_.engineAssignRuleExists(id);
      // The rule is built before the existence check, so build failures surface even for rules
      // that will be skipped.
      FMEEngineAssignRule engineAssignRule = this.migBuilder_.buildEngineAssignRule(rule);
      if (exists && !this.updateMode_) {
         this.logger_.inform(409813, new Object[]{name});
         return false;
      } else {
         this.logger_.inform(409814, new Object[]{name});
         if (!exists) {
            this.logger_.inform(409815, new Object[]{name});
            this.alter(() -> {
               this.jobRouterManager_.importAddEngineAssignRule(engineAssignRule);
            });
         } else {
            this.logger_.inform(409816, new Object[]{name});
            this.alter(() -> {
               this.jobRouterManager_.importUpdateEngineAssignRule(engineAssignRule);
            });
         }

         // Reports a change only for a real run. A dry run returns false even though the add or
         // update was requested.
         return this.runType_ != IMigrationConstants.RunType.DRY_RUN;
      }
   }

   /**
    * Properties are only ever added. An existing property is left untouched even in update mode.
    */
   private void importEngineAssignRuleProperty(IFMEConfigurationItem property) throws FMEServerException {
      String name = property.getName();
      boolean exists = this.jobRouterManager_.engineAssignRulePropertyExists(name);
      if (!exists) {
         this.logger_.inform(409819, new Object[]{name});
         String engineAssignRuleProperty = this.migBuilder_.buildEngineAssignRuleProperty(property);
         this.logger_.inform(409820, new Object[]{name});
         this.jobRouterManager_.addEngineAssignRuleProperty(engineAssignRuleProperty);
      }
   }

   private void importRemoteEngine(IFMEConfigurationItem remoteEngine) throws FMEServerException {
      UUID id = UUID.fromString(remoteEngine.getName());
      String name = remoteEngine.getStringAttribute("name");
      boolean exists = this.remoteEngineClientManager_.remoteEngineExists(id);
      if (exists && !this.updateMode_) {
         this.logger_.inform(409982, new Object[]{name});
      } else {
         this.logger_.inform(409983, new Object[]{name});
         // This warning is logged for every remote engine written, whether added or updated.
         this.logger_.warn(409986, new Object[]{name});
         RemoteEngineInfo remoteEngineInfo = this.migBuilder_.buildRemoteEngineService(remoteEngine);
         IFMEProxyConfig proxy = this.migBuilder_.buildRemoteEngineServiceProxy(remoteEngine);
         List<String> queues = this.migBuilder_.buildRemoteEngineServiceQueues(remoteEngine);
         if (!exists) {
            this.logger_.inform(409984, new Object[]{name});
            this.remoteEngineClientManager_.importAddRemoteEngine(remoteEngineInfo, proxy, queues);
         } else {
            this.logger_.inform(409985, new Object[]{name});
            this.remoteEngineClientManager_.importUpdateRemoteEngine(remoteEngineInfo, proxy, queues);
         }

      }
   }

   private void importProject(IFMEConfigurationItem projectItem) throws FMEServerException {
      UUID projectID = Utils.toProjectUuid(projectItem.getName(), resBundle_);
      String projectName = this.resolveProjectName(projectID, projectItem.getStringAttribute("name"));
      boolean projectExists = this.projectManager_.projectExists(projectID);
      this.logger_.inform(409685, new Object[]{projectName});
      IFMEProject project = this.migBuilder_.buildProject(projectItem);
      // Both user lookups run before the skip decision, so their warnings are logged even for
      // projects that are skipped.
      UserLookupResult lastUpdateUserResult = this.lookUpImportUserWithStatus(projectItem.getUuidAttribute("userid"), 409537, 409916, projectName);
      UUID lastUpdateUserID = lastUpdateUserResult.userID();
      UserLookupResult ownerResult = this.lookUpImportUserWithStatus(projectItem.getUuidAttribute("ownerid"), 409538, 409915, projectName);
      UUID ownerID = ownerResult.userID();
      // When there is no top-level project ID this compares against null and is false.
      boolean isTopLevelProject = projectID.toString().equals(this.getTopLevelProjectID().orElse(null));
      // Evaluated as (top-level and not LEGACY) or projectUpdateMode_. A top-level project is
      // therefore overwritten in every non-legacy run, even without project update mode.
      boolean shouldOverwriteProject = isTopLevelProject && !this.runType_.equals(IMigrationConstants.RunType.LEGACY) || this.projectUpdateMode_;
      if (projectExists && !shouldOverwriteProject) {
         this.logger_.inform(409688, new Object[]{projectName});
         this.alter(ImportItem.build(project, ownerResult, ImportAction.SKIPPED));
      } else {
         Date lastSaved = this.getDate(projectItem.getStringAttribute("lastSaveDate"));
         if (projectExists) {
            this.logger_.inform(409687, new Object[]{projectName});
            this.alter(() -> {
               // An update records the last-update user only. The owner is set only when the
               // project is created.
               this.projectManager_.importUpdateProject(project, lastSaved, lastUpdateUserID, this.logger_);
            }, ImportItem.build(project, ownerResult, ImportAction.OVERWRITTEN));
         } else {
            this.logger_.inform(409686, new Object[]{projectName});
            this.alter(() -> {
               this.projectManager_.importProject(project, lastSaved, lastUpdateUserID, ownerID, this.logger_);
            }, ImportItem.build(project, ownerResult, ImportAction.CREATED));
         }

         // The icon is imported only on create or overwrite. A skipped project keeps its current
         // icon.
         this.alter(() -> {
            File iconFile = this.getFirstFileFromConfigurationItem(projectItem, "project_icons", projectName);
            if (iconFile != null) {
               this.projectManager_.importProjectIcon(projectID, iconFile);
            }

         });
      }
   }

   private Map.Entry<UUID, String> lookUpImportUser(UUID userID, int diffUserAccountMsgKey, int diffUserIDMsgKey, String objectName) throws FMEServerException {
      return this.lookUpImportUserWithStatus(userID, diffUserAccountMsgKey, diffUserIDMsgKey, objectName).user();
   }

   /**
    * Resolves a package user ID in a fixed order. First a known account by ID, either on the
    * server or only in the package. Then a server account with the same user name, under a
    * different ID, with a warning. Last, the fallback owner with a warning.
    */
   private UserLookupResult lookUpImportUserWithStatus(UUID userID, int diffUserAccountMsgKey, int diffUserIDMsgKey, String objectName) throws FMEServerException {
      String userName = this.userAccountIdToNameMappings_.get(userID);
      Pair<Boolean, IFMEUserAccount> user = this.lookUpImportUser(userID);
      if (user != null) {
         if ((Boolean)user.getFirst()) {
            String originalName = userName;
            // The ID-to-name mapping may not hold this ID. In that case the name comes from the
            // package account, and stays null if there is none.
            if (originalName == null) {
               IFMEUserAccount newAccount = this.newUserAccounts.get(userID);
               originalName = newAccount == null ? null : newAccount.getUserName();
            }

            return UserLookupResult.matchedId(new AbstractMap.SimpleEntry<>(((IFMEUserAccount)user.getSecond()).getId(), ((IFMEUserAccount)user.getSecond()).getUserName()), originalName);
         } else {
            return UserLookupResult.inProject(new AbstractMap.SimpleEntry<>(((IFMEUserAccount)user.getSecond()).getId(), ((IFMEUserAccount)user.getSecond()).getUserName()), userName);
         }
      } else {
         if (userName != null) {
            Optional<UUID> optTrueAccountID = this.securityManager_.getUserAccountID(userName);
            if (optTrueAccountID.isPresent()) {
               this.logger_.warn(diffUserIDMsgKey, new Object[]{objectName, userName, userID, optTrueAccountID.get()});
               return UserLookupResult.matchedName(new AbstractMap.SimpleEntry<>((UUID)optTrueAccountID.get(), userName));
            }
         }

         // fallbackOwner_ is assigned in initUserAccountList, so that method must have run before
         // any lookup gets this far.
         this.logger_.warn(diffUserAccountMsgKey, new Object[]{objectName, this.fallbackOwner_.getValue()});
         return UserLookupResult.fallback(this.fallbackOwner_, userName);
      }
   }

   private Pair<Boolean, IFMEUserAccount> lookUpImportUser(UUID userID) {
      return this.userAccounts_.get(userID);
   }

   /**
    * A null or unparsable date yields the current time rather than an error.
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
    * Roles with the "user:" prefix count as internal. Internal roles are imported without an
    * import item being recorded.
    */
   private boolean isInternalRole(IFMEUserRole role) {
      return ((FMEUserRole)role).isInternal() || role.getName().startsWith("user:");
   }

   /**
    * Server accounts are loaded first, then package accounts. In update mode a package account
    * replaces the server entry and keeps the true flag. Otherwise the server version wins. Rebuild
    * after newUserAccounts changes.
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

   private void importRole(IFMEConfigurationItem item) throws FMEServerException {
      UUID roleID = Utils.toUserRoleUuid(item.getName(), this.resBundle_);
      String roleName = this.resolveRoleName(roleID, item);
      FMEUserRole role = (FMEUserRole)this.migBuilder_.buildUserRole(item);
      role.setName(roleName);
      boolean isInternalRole = this.isInternalRole(role);
      // A per-user role is dropped when its user is in the package but not selected. If the user
      // name is unknown, the role is still imported.
      if (roleName.startsWith("user:")) {
         String userName = roleName.substring("user:".length());
         UUID userId = this.userAccountNameToIdMappings_.get(userName);
         if (userId != null && !this.itemSelector_.isSelected(new ItemId(ImportItemType.USER, userId.toString()))) {
            this.logger_.inform(409933, new Object[]{roleName});
            return;
         }
      }

      boolean exists = this.securityManager_.userRoleExists(roleID);
      // A role whose type differs from the existing server role is skipped and is not added to
      // userRolesInPackage_.
      if (exists) {
         FMEUserRoleType type = FMEUserRoleType.valueOf(item.getStringAttribute("type"));
         if (type != this.securityManager_.getUserRole(roleID).getType()) {
            this.logger_.warn(409873, new Object[]{roleName});
            this.alter(isInternalRole ? null : ImportItem.build(role, ImportAction.SKIPPED));
            return;
         }
      }

      this.userRolesInPackage_.put(roleID, roleName);
      this.logger_.inform(409610, new Object[]{roleName});
      if (!exists) {
         this.logger_.inform(409604, new Object[]{role.getName()});
         this.alter(() -> {
            this.securityManager_.importUserRole(role);
         }, isInternalRole ? null : ImportItem.build(role, ImportAction.CREATED));
         // An illegal name only triggers a warning. The role has already been imported by this
         // point.
         if (!FMEServerUtils.isLegalName(role.getName()) && !this.isInternalRole(role)) {
            this.logger_.warn(409718, new Object[]{role.getName(), "\\/:*?\"<>|&='+%#"});
         }

         // System roles get no link. In update mode their existing links are removed instead.
         if (!role.getType().equals(FMEUserRoleType.System)) {
            this.alter(() -> {
               this.addRoleLink(role, item);
            });
         }
      } else if (this.updateMode_) {
         this.logger_.inform(409606, new Object[]{role.getName()});
         ImportItem roleImportItem = isInternalRole ? null : ImportItem.build(role, ImportAction.OVERWRITTEN);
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
         this.logger_.inform(409621, new Object[]{role.getName()});
         if (!isInternalRole) {
            this.alter(ImportItem.build(role, ImportAction.SKIPPED));
         }
      }

   }

   private IFMEUserAccount importUser(IFMEConfigurationItem userItem) throws FMEServerException {
      UUID userID = Utils.toUserAccountUuid(userItem.getName(), this.resBundle_);
      String userName = this.resolveUsername(userID, userItem);
      // Checked before selection, so an illegally named user is never imported and its account
      // role is removed even when unselected.
      if (!FMEServerUtils.isLegalName(userName)) {
         this.logger_.warn(409953, new Object[]{userName});
         this.logger_.warn(403479, new Object[]{userName, "\\/:*?\"<>|&='+%#"});
         this.securityManager_.removeUserRoleByAccountID(userID);
         return null;
      } else {
         IFMEUserAccount account = this.migBuilder_.buildUserAccount(userItem);
         ItemId userItemId = new ItemId(ImportItemType.USER, userItem.getName());
         if (!this.itemSelector_.isSelected(userItemId)) {
            this.alter(ImportItem.build(account, ImportAction.SKIPPED));
            return null;
         } else if (userID.equals(this.identity_.getId())) {
            return null;
         } else {
            boolean exists = this.securityManager_.userAccountExists(userID);
            if (exists && !this.updateMode_) {
               this.logger_.inform(409622, new Object[]{userName});
               this.alter(ImportItem.build(account, ImportAction.SKIPPED));
               return null;
            } else {
               // An account type change is never applied. The user is skipped instead.
               if (exists) {
                  FMEUserAccountType type = FMEUserAccountType.valueOf(userItem.getStringAttribute("type"));
                  if (type != this.securityManager_.getUserAccount(userID).getType()) {
                     this.logger_.warn(409874, new Object[]{userName});
                     this.logger_.warn(409875, new Object[]{userName});
                     this.alter(ImportItem.build(account, ImportAction.SKIPPED));
                     return null;
                  }
               }

               this.logger_.inform(409611, new Object[]{userName});
               account.setUserName(userName);
               Set<UUID> roleIDs = (Set)userItem.getItems("user_role_registrations").stream().map((item) -> {
                  return UUID.fromString(item.getName());
               }).collect(Collectors.toSet());
               // With project items disabled, imported enabled accounts are switched off before
               // being written.
               if (this.disableProjectItems_ && account.getIsEnabled()) {
                  this.logger_.inform(409710, new Object[]{account.getUserName()});
                  account.setIsEnabled(false);
               }

               if (!exists) {
                  this.logger_.inform(409612, new Object[]{account.getUserName()});
                  this.alter(() -> {
                     this.securityManager_.importUserAccount(account, roleIDs, this.logger_);
                  }, ImportItem.build(account, ImportAction.CREATED));
                  // Only new Ldap and Azure accounts get a link on creation.
                  if (account.getType().equals(FMEUserAccountType.Ldap) || account.getType().equals(FMEUserAccountType.Azure)) {
                     this.alter(() -> {
                        this.addUserLink(account, userItem);
                     });
                  }
               } else {
                  // Role assignments are only added on update. Roles already assigned on the
                  // server are kept.
                  roleIDs.addAll(this.securityManager_.getUserAccountAssignedRoles(account.getId()));
                  this.logger_.inform(409614, new Object[]{account.getUserName()});
                  this.alter(() -> {
                     this.securityManager_.importUpdateUserAccountByID(account, roleIDs, this.logger_);
                  }, ImportItem.build(account, ImportAction.OVERWRITTEN));
                  // On update, System and SAML accounts lose their links and all other types have
                  // them refreshed.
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
                  // History is tied to the ID resolved from the item name. An entry with the same
                  // account, hash and salt is not imported twice.
                  passwordHistory.setAccountID(userID);
                  boolean passwordHistoryExists = this.securityManager_.passwordHistoryExists(passwordHistory.getAccountID(), passwordHistory.getHash(), passwordHistory.getSalt());
                  if (!passwordHistoryExists) {
                     this.logger_.inform(409865, new Object[]{userName});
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

   private void importUserToken(IFMEConfigurationItem item) throws FMEServerException {
      UUID tokenUserID = item.getUuidAttribute("userid");
      String tokenName = item.getStringAttribute("name");
      // The owner lookup runs first, so its warnings are logged even when the token is then
      // skipped.
      UserLookupResult ownerResult = this.lookUpImportUserWithStatus(tokenUserID, 409928, 409929, tokenName);
      // The token's user must be known, either on the server or only in the package. Otherwise the
      // token is skipped.
      if (tokenUserID != null && this.userAccounts_.containsKey(tokenUserID)) {
         IFMEUserAccount tokenUser = (IFMEUserAccount)this.userAccounts_.get(tokenUserID).getSecond();
         if (tokenUser == null) {
            this.logger_.inform(409804, new Object[]{tokenName});
            GenericImportItemData tokenImportData = new GenericImportItemData(ImportItemType.TOKEN, tokenUserID, tokenName);
            this.alter(ImportItem.build(tokenImportData, ownerResult, ImportAction.SKIPPED));
            return;
         }

         this.logger_.inform(409617, new Object[]{item.getStringAttribute("name"), tokenUser.getUserName()});
         FMEUserToken token = this.migBuilder_.buildUserToken(item, tokenUser);
         if (this.disableProjectItems_ && token.getIsEnabled()) {
            this.logger_.inform(409753, new Object[]{token.getName(), token.getUserName()});
            token.setIsEnabled(false);
         }

         List<IFMEConfigurationItem> registeredRoles = item.getItems("user_role_registrations");
         // Only whether any role registrations exist is passed on, not which roles they are.
         boolean hasRole = !registeredRoles.isEmpty();
         boolean exists = this.securityManager_.userTokenExists(token.getID());
         if (!exists) {
            this.logger_.inform(409618, new Object[]{token.getName(), token.getUserName()});
            this.alter(() -> {
               this.securityManager_.importUserToken(token.getUserName(), token, hasRole);
            }, ImportItem.build(token, ownerResult, ImportAction.CREATED));
         } else if (this.updateMode_) {
            this.logger_.inform(409619, new Object[]{token.getName(), token.getUserName()});
            this.alter(() -> {
               this.securityManager_.importUpdateUserToken(token.getUserName(), token, hasRole);
            }, ImportItem.build(token, ownerResult, ImportAction.OVERWRITTEN));
         } else {
            this.logger_.inform(409623, new Object[]{token.getName(), token.getUserName()});
            this.alter(ImportItem.build(token, ownerResult, ImportAction.SKIPPED));
         }

      } else {
         this.logger_.inform(409804, new Object[]{tokenName});
         // A token without a user ID is skipped with only a log message and no import item.
         if (tokenUserID != null) {
            GenericImportItemData tokenImportData = new GenericImportItemData(ImportItemType.TOKEN, item.getName(), tokenName);
            this.alter(ImportItem.build(tokenImportData, ownerResult, ImportAction.SKIPPED));
         }

      }
   }
}
