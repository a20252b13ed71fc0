package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.IRepositoryConstants;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.schedule.FMEScheduleUtils;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements import migration requests.
 */
public class MigrationImportRequest extends MigrationRequest {

  private boolean updateMode_;
  private boolean projectUpdateMode_;
  private boolean pauseNotification_;
  private boolean disableProjectItems_;
  private String tempFolder_;
  /**
   * SimpleDateFormat keeps state between calls, so this instance must not parse from several
   * threads at once.
   */
  private final SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Filled by initUserAccountList; getImportUser treats any name not in this set as missing.
   */
  private Set<String> userAccounts_ = new HashSet<>();
  /**
   * Roles named in the package's security category; only these get category and resource
   * permissions.
   */
  private Set<String> userRoles_ = new HashSet<>();

  /**
   * Constructs a migration import request.
   * 
   * @param jobId the job id of the request
   * @param credentials the request credential
   * @param resources the migration resources needed to process the request
   * @param importMode the configuration import mode for servers items
   * @param projectImportMode the configuration import mode for project items
   * @param pauseNotification true if notification and subscription should be paused during import
   * @param disableProjectItems true if project based items should be disabled during import
   */
  public MigrationImportRequest(long jobId, FMEServerRequestCredential credentials,
      MigrationRequestResource resources,
      IMigrationConstants.FMEConfigurationImportMode importMode,
      IMigrationConstants.FMEConfigurationImportMode projectImportMode,
      boolean pauseNotification, boolean disableProjectItems) {
    super(jobId, credentials, resources);
    // Any mode other than UPDATE leaves existing server objects unchanged.
    updateMode_ = (importMode == IMigrationConstants.FMEConfigurationImportMode.UPDATE);
    projectUpdateMode_ = (projectImportMode == IMigrationConstants.FMEConfigurationImportMode.UPDATE);
    pauseNotification_ = pauseNotification;
    disableProjectItems_= disableProjectItems;
    tempFolder_ = migFileSys_.getTempFolder();
  }

  /**
   * Imports a configuration package.
   * 
   * @param pkg the configuration package to import
   * @throws FMEServerException if an error occurs
   */
  public void importPackage(IFMEConfigurationPackage pkg) throws FMEServerException {
    try {
      doImport(pkg);
    } catch (Throwable e) {
      // e is effectively final, so the rethrow can only raise FMEServerException or an unchecked
      // throwable. Every failure, runtime errors included, is logged once here before it
      // propagates.
      logger_.error(409573, e.getLocalizedMessage());
      logger_.logStackTrace(e);
      throw e;
    }
  }

  /**
   * Gets the import configuration package file specified by the resource and path.
   * 
   * @param sharedResource the shared resource holding the configuration package file
   * @param path the path to the configuration package file
   * @return the configuration package file
   * @throws FMEServerException if an error occurs
   */
  public File getImportPackageFile(String sharedResource, IFMEPath path)
      throws FMEServerException {

    try {

      logger_.inform(409520, sharedResource, path.getAbsolutePath());

      // A file reachable directly is used in place. Otherwise it is downloaded under its own name
      // into the temp folder, which cleanTempFolder deletes.
      File file = sharedResourceFileSystemManager_.getFile(sharedResource, path);
      if (file == null) {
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

  /**
   * Validates, upgrades and imports a configuration package, pausing the notification runtime
   * during the import if requested.
   * 
   * @param pkg the configuration package to import
   * @throws FMEServerException if an error occurs
   */
  private void doImport(IFMEConfigurationPackage pkg) throws FMEServerException {

    // The version is checked before upgrading, so the comparison uses the build recorded by the
    // exporting server.
    validatePackageVersion(pkg);

    logger_.inform(409504);
    // The key and permission checks below read the upgraded package, so they must come after the
    // upgrade.
    upgradeManager_.upgrade(pkg, tempFolder_, logger_);

    validatePackageEncryptionKey(pkg);
    // All validation happens before the runtime is paused, so a rejected package never pauses
    // notifications.
    validateHasPermissionsToImportAllObjects(pkg);

    try {

      // The pause sits inside the try, so resumeRuntime is attempted even when pausing itself
      // fails partway.
      if (pauseNotification_) {
        pauseRuntime();
      }

      logger_.inform(409505);
      if (disableProjectItems_) {
        logger_.inform(409705);
      }
      importMigrationData(pkg);
      logger_.inform(409517);

    } finally {
      if (pauseNotification_) {
        resumeRuntime();
      }
    }
  }

  /**
   * Extracts the contents of a configuration package ZIP file.
   * 
   * @param file the configuration package ZIP file
   * @return the extracted configuration package
   * @throws FMEServerException if an error occurs
   */
  public IFMEConfigurationPackage extractPackage(File file) throws FMEServerException {

    logger_.inform(409503);

    try {
      return FMEConfigurationPackageFactory.fromZip(file, tempFolder_);
    } catch (FMEConfigurationException e) {
      logger_.error(408446);
      throw new FMEServerException(e);
    }
  }

  /**
   * Deletes the temporary folder and its contents used during migration.
   */
  public void cleanTempFolder() {
    logger_.inform(409597, tempFolder_);
    migFileSys_.deleteTempFolder(tempFolder_);
  }

  /**
   * Gets the top-level project name from a configuration package.
   * 
   * @param importPackage the configuration package
   * @return the project name, or an empty string if none is found
   */
  public String getProjectName(IFMEConfigurationPackage importPackage) {

    // getItem returns null when the package has no project category, which yields an empty string.
    IFMEConfigurationItem projectItem = importPackage.getItem("categories", "project");

    if (projectItem == null) {
      return "";
    }

    List<IFMEConfigurationItem> projectItemChildren = projectItem.getItems("projects");
    Set<String> projectNames = new HashSet<>();
    Set<String> childrenNames = new HashSet<>();

    getProjectNameHelper(projectItemChildren, projectNames, childrenNames);
    // Top-level projects are those no other project lists as a child. Example: A lists B and B
    // lists C gives {A, B, C} minus {B, C}, which is {A}.
    projectNames.removeAll(childrenNames);

    // With several top-level projects, which one is returned depends on HashSet order.
    return projectNames.stream().findFirst().orElse("");
  }

  /**
   * Helper method for getting the parent project name from a configuration package. This method gets
   * the children projects from a package and all of the projects in the package. The two sets will
   * have all of the child projects, so the projects that are in project names but not in children
   * names will have the parent project name. This assumes that the project being exported is the
   * parent project.
   * 
   * @param items A list of IFmeConfigurationItem that contains all the projects in the package
   * @param projectNames Hashset that contains the parent project name(s)
   * @param childrenNames Hashset that contains the project name(s) which nested in the parent
   *        project(s)
   */
  private void getProjectNameHelper(List<IFMEConfigurationItem> items, Set<String> projectNames,
      Set<String> childrenNames) {

    for (IFMEConfigurationItem item : items) {

      projectNames.add(item.getName());

      for (IFMEConfigurationItem childItem : item.getItems("project_items")) {

        String itemType = childItem.getStringAttribute("itemtype");

        // Child projects are matched here by case-insensitive type comparison.
        if (itemType.equalsIgnoreCase(IFMEProjectItem.FMEProjectItemType.PROJECT.toString())) {

          String childName = childItem.getStringAttribute("itemname");
          childrenNames.add(childName);
        }
      }
    }
  }

  /**
   * Validates the FME Server version of the configuration package.
   * 
   * @param pkg the configuration package to check
   * @throws FMEServerException if the version is newer
   */
  private void validatePackageVersion(IFMEConfigurationPackage pkg) throws FMEServerException {

    String build = pkg.getProperties().
        getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION");

    try {
      // A package from a newer build is rejected; for example, server build 100 refuses a package
      // from build 120 but accepts one from build 90. A missing or non-numeric value on either
      // side skips the check.
      if (Long.valueOf(buildNumber_) < Long.valueOf(build)) {
        throw new FMEServerException(resBundle_.getMessage(409516, build, buildNumber_));
      }
    } catch (NumberFormatException | NullPointerException e) {
      // versions cannot be compared, so skip the check
    }
  }

  /**
   * Validates the encryption key on the server matches that on the import package.
   * 
   * @param pkg the configuration package to check
   * @throws FMEServerException if the keys are different
   */
  private void validatePackageEncryptionKey(IFMEConfigurationPackage pkg) throws FMEServerException {

    String encryptString = pkg.getProperties().
        getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_ENCRYPT");

    // A package without the encryption marker skips this check entirely.
    if (StringUtils.isNotEmpty(encryptString)) {
      String decrypted;
      try {
        decrypted = FMEEncryptionUtils.AESdecryptData(encryptString, keyAccessor_);
      } catch (FMEServerException e) {
        logger_.error(e.getLocalizedMessage());
        throw new FMEServerException(resBundle_.getMessage(409523));
      }

      // The package carries a known text encrypted with the exporting server's key. It must
      // decrypt to that exact text here, or encrypted values in the package would be unreadable on
      // this server. A decryption error and a mismatch give the same message.
      if (!"FME_Server_Encrypt_Test_String".equals(decrypted)) {
        throw new FMEServerException(resBundle_.getMessage(409523));
      }
    }
  }

  /**
   * Validates whether or not we have permission to import all objects in the package.
   * 
   * @param pkg the configuration package
   * @throws FMEServerException if we do not have permission to import an object in the package
   */
  private void validateHasPermissionsToImportAllObjects(IFMEConfigurationPackage pkg)
      throws FMEServerException {

    // A super user bypasses every permission check, including the security category rule below.
    if (authorizationProvider_.isSuperUser(identity_)) {
      return;
    }

    List<String> issues = new ArrayList<>();

    // Only a super user can import a security category
    IFMEConfigurationItem securityCat = pkg.getItem("categories", "security");
    if (securityCat != null) {
      issues.add(resBundle_.getMessage(409551));
    }

    validateHasPermissionsToImportService(pkg, issues);
    validateHasPermissionsToImportRepository(pkg, issues);
    validateHasPermissionsToImportTopic(pkg, issues);
    validateHasPermissionsToImportSubscription(pkg, issues);
    validateHasPermissionsToImportPublication(pkg, issues);
    validateHasPermissionsToImportSchedule(pkg, issues);
    validateHasPermissionsToImportSharedResource(pkg, issues);
    validateHasPermissionsToImportNamedConnection(pkg, issues);
    validateHasPermissionsToImportFavorite(pkg, issues);
    validateHasPermissionsToImportCleanup(pkg, issues);
    validateHasPermissionsToImportAutomation(pkg, issues);
    validateHasPermissionsToImportServerApp(pkg, issues);
    validateHasPermissionsToImportProject(pkg, issues);

    // Every issue is collected before throwing so the user sees them all at once. Two issues give
    // the header followed by "1) A 2) B ", with a trailing space.
    if (!issues.isEmpty()) {
      StringBuilder issueMessageBuilder = new StringBuilder();
      issueMessageBuilder.append(resBundle_.getMessage(409550, identity_.getID()));
      for (int i = 0; i < issues.size(); i++) {
        issueMessageBuilder.append(i+1);
        issueMessageBuilder.append(") ");
        issueMessageBuilder.append(issues.get(i));
        issueMessageBuilder.append(" ");
      }
      throw new FMEServerException(issueMessageBuilder.toString());
    }
  }

  /**
   * Checks whether or not we have permission to import the service category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportService(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem serviceCat = pkg.getItem("categories", "service");
    if (serviceCat != null) {
      List<IFMEConfigurationItem> services = serviceCat.getItems("services");
      for (IFMEConfigurationItem serviceItem : services) {
        String serviceName = serviceItem.getName();
        if (!repositoryManager_.serviceExists(serviceName)) {
          // One category-level check covers all services, so the loop stops at the first service
          // the server lacks. Existing services need no permission because they are never updated.
          checkPermission("category", "Services", "REP_ADD_SERVICE",
              resBundle_.getMessage(409552), issues);
          break;
        }
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the repository category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportRepository(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem repositoryCat = pkg.getItem("categories", "repository");

    if (repositoryCat != null) {

      boolean requireAddUpdatePermission = false;
      List<IFMEConfigurationItem> repositories = repositoryCat.getItems("repositories");

      for (IFMEConfigurationItem repositoryItem : repositories) {

        String repositoryName = repositoryItem.getName();
        // Existence is checked case-insensitively, and the server's spelling of the name is used
        // for later lookups.
        boolean exists = repositoryManager_.repositoryExistsCaseInsensitive(repositoryName);

        // Adding any repository, or importing any repository in update mode, requires the
        // repository category permission once.
        if (!exists || updateMode_) {
          requireAddUpdatePermission = true;
        }

        if (exists) {

          boolean requirePublishPermission = false;

          // Prefer the name on the server rather than the one in the package if different case insensitive
          repositoryName = repositoryManager_.getRepository(identity_, repositoryName).getName();

          // Check items & resources
          for (IFMEConfigurationItem item : repositoryItem.getItems()) {

            String itemName = item.getName();
            boolean itemExists = repositoryManager_.itemExistsCaseInsensitive(
                repositoryName, itemName);

            // Publish permission on an existing repository is needed if any item or resource is
            // new, or in update mode. The first hit ends the scan.
            if (!itemExists || updateMode_) {
              requirePublishPermission = true;
              break;
            }

            // Prefer the name on the server rather than the one in the package if different case insensitive
            itemName = repositoryManager_.getItem(repositoryName, itemName).getName();

            for (IFMEConfigurationItemFile resourceFile : item.getFiles("resource_files")) {

              String resourceName = resourceFile.getName();

              boolean resourceExists = repositoryManager_.itemResourceExistsCaseInsensitive(
                  repositoryName, itemName, resourceName);

              if (!resourceExists || updateMode_) {
                requirePublishPermission = true;
                break;
              }
            }

            if (requirePublishPermission) {
              break;
            }
          }

          if (requirePublishPermission) {
            checkPermission("repository", repositoryName, "REP_ADD_ITEM",
                resBundle_.getMessage(409554, repositoryName), issues);
          }
        }
      }

      if (requireAddUpdatePermission) {
        checkPermission("category", "Repositories", "REP_ADD_REPOSITORY",
            resBundle_.getMessage(409553), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the topic category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportTopic(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
    if (notificationCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> topics = notificationCat.getItems("topics");

      for (IFMEConfigurationItem topicItem : topics) {

        boolean exists = notificationManager_.topicExists(topicItem.getName());
        // New objects need the category-level add permission once. Existing ones need a per-object
        // update permission only in update mode, because otherwise they are left unchanged.
        if (!exists) {
          requireAddPermission = true;
        } else if (updateMode_) {
          checkPermission("topic", topicItem.getName(),
              "NM_UPDATE_TOPIC", resBundle_.getMessage(409556, topicItem.getName()), issues);
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "Topics", "NM_ADD_TOPIC",
            resBundle_.getMessage(409555), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the subscription category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportSubscription(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
    if (notificationCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> subscriberProtocols =
          notificationCat.getItems("subscriber_protocols");

      for (IFMEConfigurationItem subscriberItem : subscriberProtocols) {

        // Scanning stops at the first protocol the server lacks; the import throws on that same
        // protocol, so later protocols are never reached.
        if (!notificationManager_.subscriberExists(subscriberItem.getName())) {
          break;
        }

        List<IFMEConfigurationItem> subscribers = subscriberItem.getItems("subscribers");
        for (IFMEConfigurationItem configItem : subscribers) {
          boolean exists = notificationManager_.subscriptionExists(configItem.getName());
          if (!exists) {
            requireAddPermission = true;
          } else if (updateMode_) {
            checkPermission("subscription", configItem.getName(),
                "NM_UPDATE_CONFIG", resBundle_.getMessage(409558, configItem.getName()), issues);
          }
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "Subscriptions", "NM_ADD_CONFIG",
            resBundle_.getMessage(409557), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the publication category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportPublication(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem notificationCat = pkg.getItem("categories", "notification");
    if (notificationCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> publisherProtocols =
          notificationCat.getItems("publisher_protocols");

      for (IFMEConfigurationItem publisherItem : publisherProtocols) {

        // Same stopping rule as for subscriber protocols: the import throws on the first unknown
        // publisher.
        if (!relayManager_.publisherExists(publisherItem.getName())) {
          break;
        }

        List<IFMEConfigurationItem> publishers = publisherItem.getItems("publishers");
        for (IFMEConfigurationItem configItem : publishers) {
          boolean exists = relayManager_.publicationExists(configItem.getName());
          if (!exists) {
            requireAddPermission = true;
          } else if (updateMode_) {
            checkPermission("publication", configItem.getName(),
                "RM_UPDATE_PUBLISHERCONFIG", resBundle_.getMessage(409560, configItem.getName()), issues);
          }
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "Publications",
            "RM_ADD_PUBLISHERCONFIG", resBundle_.getMessage(409559), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the schedule category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportSchedule(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem scheduleCat = pkg.getItem("categories", "scheduling");
    if (scheduleCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> taskCategories = scheduleCat.getItems("task_categories");

      for (IFMEConfigurationItem category : taskCategories) {
        List<IFMEConfigurationItem> tasks = category.getItems("tasks");
        for (IFMEConfigurationItem taskItem : tasks) {
          boolean exists = scheduleManager_.taskExists(category.getName(), taskItem.getName());
          if (!exists) {
            requireAddPermission = true;
          } else if (updateMode_) {
            checkPermission("schedule",
                FMEScheduleUtils.getNameID(category.getName(), taskItem.getName()),
                "SCHEDULE_UPDATE_TASK", resBundle_.getMessage(409562, category.getName(), taskItem.getName()), issues);
          }
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "Schedules", "SCHEDULE_TASK",
            resBundle_.getMessage(409561), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the shared resource category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportSharedResource(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem sharedResourceCat = pkg.getItem("categories", "shared_resource");
    if (sharedResourceCat != null) {

      boolean requireAddUpdatePermission = false;
      List<IFMEConfigurationItem> sharedResources = sharedResourceCat.getItems("shared_resources");

      for (IFMEConfigurationItem sharedResourceItem : sharedResources) {

        String name = sharedResourceItem.getName();
        boolean exists = sharedResourceManager_.sharedResourceExists(name);
        // The resource is built from the package so isMigratable reflects the package's settings.
        IFMESharedResource sharedResource = migBuilder_.buildSharedResource(sharedResourceItem);

        if (!exists) {
          requireAddUpdatePermission = true;
        } else if (updateMode_) {
          IFMESharedResource targetSharedResource = sharedResourceManager_.getSharedResource(name);
          // in update mode only need to check permission if the existing target shared resource is
          // updatable
          if (targetSharedResource.isUpdatable()) {
            requireAddUpdatePermission = true;
          }
        }

        // A shared resource only needs upload permission if we are importing any files
        if (sharedResource.isMigratable()
            && !sharedResourceItem.getItems("shared_resource_file_infos").isEmpty()) {
          checkPermission("sharedresource", name,
              "SR_UPLOAD", resBundle_.getMessage(409564, name), issues);
        }
      }

      if (requireAddUpdatePermission) {
        checkPermission("category", "SharedResources", "SR_ADD_SR",
            resBundle_.getMessage(409563), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the named connection category of the
   * package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportNamedConnection(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem namedConnectionCat = pkg.getItem("categories", "named_connection");
    if (namedConnectionCat != null) {

      boolean requireAddConnectionPermission = false;
      boolean requireAddUpdateWebServicePermission = false;

      List<IFMEConfigurationItemFile> fileList =
          namedConnectionCat.getFiles("named_connection_files");

      if (fileList != null && !fileList.isEmpty()) {

        // Only the first named connection file is read, both here and during import.
        IFMEConfigurationItemFile file = fileList.get(0);
        List<String> connectionNames = new ArrayList<>();
        List<String> webServiceNames = new ArrayList<>();

        try {
          namedConnectionManager_.
              readExportedData(file.getFile(), connectionNames, webServiceNames);
        } catch (FMEServerException e) {
          // The named connections import file cannot be read
          // Warn the user and continue with whatever names were read
          logger_.warn(409526, e.getLocalizedMessage());
        }

        for (String connectionName : connectionNames) {
          boolean exists = namedConnectionManager_.namedConnectionExists(connectionName);
          if (!exists) {
            requireAddConnectionPermission = true;
          } else if (updateMode_) {
            checkPermission("namedconnection", connectionName,
                "NC_NAMEDCONNECTION_UPDATE", resBundle_.getMessage(409567, connectionName), issues);
          }
        }

        for (String webServiceName : webServiceNames) {
          boolean exists = namedConnectionManager_.webServiceExists(webServiceName);
          if (!exists || updateMode_) {
            requireAddUpdateWebServicePermission = true;
          }
        }

        if (requireAddConnectionPermission) {
          checkPermission("category", "NamedConnections", "NC_NAMEDCONNECTION_ADD",
              resBundle_.getMessage(409566), issues);
        }

        if (requireAddUpdateWebServicePermission) {
          checkPermission("category", "NamedConnections",
              "NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE", 
              resBundle_.getMessage(409565), issues);
        }
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the favorite repository item category of the
   * package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportFavorite(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem favoriteCat = pkg.getItem("categories", "favorite");
    if (favoriteCat != null) {

      Set<String> repositories = new HashSet<>();
      List<IFMEConfigurationItem> items = favoriteCat.getItems("repository_items");

      for (IFMEConfigurationItem category : items) {
        String repositoryName = category.getStringAttribute("repository_name");
        repositories.add(repositoryName);
      }

      // Only repositories already on the server are checked. Repositories this package creates are
      // not checked for favorite permission.
      for (String repository : repositories) {
        if (repositoryManager_.repositoryExists(repository)) {
          checkPermission("repository", repository,
              "REP_ADD_FAVORITE_ITEM", resBundle_.getMessage(409568, repository), issues);
        }
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the cleanup category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportCleanup(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem cleanupCat = pkg.getItem("categories", "cleanup");
    if (cleanupCat != null) {

      boolean requireManagePermission = false;

      if (!cleanupCat.getItems("cleanup_config").isEmpty() && updateMode_) {
        requireManagePermission = true;
      }

      for (IFMEConfigurationItem item : cleanupCat.getItems()) {

        if (item.getType().equals("cleanup_config")) {

          if (updateMode_) {
            requireManagePermission = true;
          }

        } else {

          String taskName = item.getName();
          String taskCategory = item.getStringAttribute("category");
          boolean taskExists = cleanupManager_.taskExists(taskCategory, taskName);

          if (!taskExists || updateMode_) {
            requireManagePermission = true;
          }
        }
      }

      if (requireManagePermission) {
        checkPermission("category", "Cleanup", "CU_ADDTASK",
            resBundle_.getMessage(409569), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the automations category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportAutomation(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem automationCat = pkg.getItem("categories", "automation");
    if (automationCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> automations = automationCat.getItems("automations");

      for (IFMEConfigurationItem automation : automations) {

        // Automation items are named by the automation's UUID string.
        UUID uuid = Utils.toUuid(automation.getName(), resBundle_);
        boolean exists = automationManager_.automationExists(uuid);
        if (!exists) {
          requireAddPermission = true;
        } else if (updateMode_) {
          checkPermission("automation", automation.getName(),
              "AUTOMATION_UPDATE", resBundle_.getMessage(409728, automation.getName()), issues);
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "Automations", "AUTOMATION_CREATE",
            resBundle_.getMessage(409727), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the serverapps category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportServerApp(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem serverAppCat = pkg.getItem("categories", "server_app");
    if (serverAppCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> serverApps = serverAppCat.getItems("server_apps");

      for (IFMEConfigurationItem serverApp : serverApps) {

        boolean exists = serverAppsManager_.serverAppExists(serverApp.getName());
        if (!exists) {
          requireAddPermission = true;
        } else if (updateMode_) {
          checkPermission("serverapp", serverApp.getName(), "APP_UPDATE",
              resBundle_.getMessage(409766, serverApp.getName()), issues);
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "ServerApps", "APP_CREATE",
            resBundle_.getMessage(409765), issues);
      }
    }
  }

  /**
   * Checks whether or not we have permission to import the project category of the package.
   * 
   * @param pkg the configuration package
   * @param issues the list of issues to add permission issues to
   * @throws FMEServerException if an error occurs
   */
  private void validateHasPermissionsToImportProject(
      IFMEConfigurationPackage pkg, List<String> issues) throws FMEServerException {

    IFMEConfigurationItem projectCat = pkg.getItem("categories", "project");
    if (projectCat != null) {

      boolean requireAddPermission = false;
      List<IFMEConfigurationItem> projects = projectCat.getItems("projects");

      for (IFMEConfigurationItem projectItem : projects) {

        boolean exists = projectManager_.projectExists(projectItem.getName());
        if (!exists) {
          requireAddPermission = true;
        } else if (projectUpdateMode_) {
          checkPermission("project", projectItem.getName(),
              "PROJ_UPDATEPROJECT", resBundle_.getMessage(409571, projectItem.getName()), issues);
        }
      }

      if (requireAddPermission) {
        checkPermission("category", "Projects",
            "PROJ_ADDPROJECT", resBundle_.getMessage(409570), issues);
      }
    }
  }

  /**
   * Checks a permission in a secured resource.
   * 
   * @param securityResourceType the security resource type ("category" if a category)
   * @param securityResourceName the resource name
   * @param securityAction the permission to check
   * @param errorMessage the issue to add to the list if the permission is missing
   * @param issues list of issues to store any issues into
   */
  private void checkPermission(String securityResourceType, String securityResourceName,
      String securityAction, String errorMessage, List<String> issues) {

    try {
      if (!authorizationProvider_.isPermitted(identity_, 
          Arrays.asList(securityResourceType, securityResourceName), 
          Collections.singletonList(securityAction))) {
        issues.add(errorMessage);
      }
    } catch (FMEServerAuthorizationException e) {
      // An authorization failure is treated the same as a missing permission.
      issues.add(errorMessage);
    }
  }

  /**
   * Imports a list of configuration data from an import package.
   * 
   * @param data the import package
   * @throws FMEServerException if an error occurs
   */
  private void importMigrationData(IFMEConfigurationPackage data) throws FMEServerException {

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
    IFMEConfigurationItem projectCat = data.getItem("categories", "project");
    IFMEConfigurationItem passwordResetCat = data.getItem("categories", "password_reset");
    IFMEConfigurationItem versionControlCat = data.getItem("categories", "version_control");
    IFMEConfigurationItem automationCat = data.getItem("categories", "automation");
    IFMEConfigurationItem configurationPropsCat = data.getItem("categories", "configuration_properties");
    IFMEConfigurationItem userConfigCat = data.getItem("categories", "user_configuration");
    IFMEConfigurationItem systemEventConfigCat = data.getItem("categories", "system_event");
    IFMEConfigurationItem serverAppCat = data.getItem("categories", "server_app");

    // used for determining if the product needs to be refreshed
    boolean refreshRelayer = false;
    boolean refreshJobRouter = false;

    if (securityCat != null) {

      List<IFMEConfigurationItem> ldapServers = securityCat.getItems("ldap_servers");
      for (IFMEConfigurationItem item : ldapServers) {

        long updated = System.currentTimeMillis();

        logger_.inform(409609, item.getName());
        IFMELdapServer ldapServer = migBuilder_.buildLdapServer(item);
        if (!ldapSecurityManager_.ldapServerExists(ldapServer.getName())) {
          logger_.inform(409602, ldapServer.getName());
          ldapSecurityManager_.createLdapServer(ldapServer, updated);
        } else if (updateMode_) {
          logger_.inform(409603, ldapServer.getName());
          ldapSecurityManager_.updateLdapServer(ldapServer.getName(), ldapServer, updated);
        } else {
          logger_.inform(409620, ldapServer.getName());
        }
      }

      List<IFMEConfigurationItem> roles = securityCat.getItems("roles");
      for (IFMEConfigurationItem item : roles) {

        // remember the package's roles for the permission assignment below
        userRoles_.add(item.getName());

        logger_.inform(409610, item.getName());
        String ldapServer = item.getStringAttribute("ldapServer");
        String ldapRole = item.getStringAttribute("ldapRole");
        // A role counts as LDAP-linked only when both the server and the role attribute are
        // non-empty.
        boolean srcRoleHasLdapLink = !ldapServer.isEmpty() && !ldapRole.isEmpty();

        IFMEUserRole role = migBuilder_.buildUserRole(item, srcRoleHasLdapLink);
        if (!securityManager_.userRoleExists(role.getName())) {
          logger_.inform(409604, role.getName());
          securityManager_.importUserRole(role);
          // The role is still imported when its name fails isLegalName; only the warning is
          // skipped for internal user: and token: roles.
          if (!FMEServerUtils.isLegalName(role.getName()) &&
              !isInternalRole(role)) {
            logger_.warn(409718, role.getName(), 
                "\\/:*?\"<>|&='+%#");
          }
          if (srcRoleHasLdapLink) {
            logger_.inform(409605, role.getName(), ldapRole);
            ldapSecurityManager_.importLinkUserRole(role.getName(), ldapServer, ldapRole);
          }
        } else if (updateMode_) {
          logger_.inform(409606, role.getName());
          // In update mode the server link is made to match the package: removed, updated or
          // created.
          if (!srcRoleHasLdapLink) {
            logger_.inform(409607, role.getName());
            ldapSecurityManager_.removeUserRoleLink(role.getName());
          } else if (ldapSecurityManager_.userRoleHasLink(role.getName())) {
            logger_.inform(409608, role.getName(), ldapRole);
            ldapSecurityManager_.importUpdateLinkUserRole(role.getName(), ldapServer, ldapRole);
          } else {
            logger_.inform(409605, role.getName(), ldapRole);
            ldapSecurityManager_.importLinkUserRole(role.getName(), ldapServer, ldapRole);
          }
        } else {
          logger_.inform(409621, role.getName());
        }
      }

      List<IFMEConfigurationItem> users = securityCat.getItems("users");
      if (!users.isEmpty()) {
        // Roles are read after the role import above, so roles just imported from the package are
        // included.
        List<String> serverRoles = new ArrayList<>();
        List<IFMEUserRole> rolesOnServer = securityManager_.getAllUserRoles();
        for (IFMEUserRole role : rolesOnServer) {
          serverRoles.add(role.getName());
        }

        List<IFMEConfigurationItem> usersInConfigItem = securityCat.getItems("users");
        for (IFMEConfigurationItem item : usersInConfigItem) {

          // skip the account of the user running the import
          if (item.getName().equals(identity_.getID())) {
            // The importer's own account is never created or changed, so its roles, LDAP link and
            // enabled flag survive the import, even with disableProjectItems_.
            continue;
          }

          boolean exists = securityManager_.userAccountExists(item.getName());
          if (exists && !updateMode_) {
            logger_.inform(409622, item.getName());
            continue;
          }

          logger_.inform(409611, item.getName());
          String ldapServer = item.getStringAttribute("ldapServer");
          String ldapUser = item.getStringAttribute("ldapUser");
          String ldapUserAuthId = item.getStringAttribute("ldapUserAuthID");
          // A user counts as LDAP-linked only when the server, user and auth ID attributes are all
          // non-empty.
          boolean srcUserHasLdapLink = !ldapServer.isEmpty() && !ldapUser.isEmpty()
              && !ldapUserAuthId.isEmpty();
          IFMEUserAccount account =
              migBuilder_.buildUserAccount(item, serverRoles, srcUserHasLdapLink);
          
          // This applies to new and updated accounts alike.
          if (disableProjectItems_ && account.getIsEnabled()) {
            logger_.inform(409710, account.getUserName());
            account.setIsEnabled(false);
          }

          if (!exists) {
            logger_.inform(409612, account.getUserName());
            securityManager_.importUserAccount(account, logger_);
            if (!FMEServerUtils.isLegalName(account.getUserName())) {
              logger_.warn(409719,
                  account.getUserName(), "\\/:*?\"<>|&='+%#");
            }
            if (srcUserHasLdapLink) {
              logger_.inform(409613, account.getUserName(), ldapUser);
              ldapSecurityManager_.importLinkUserAccount(account.getUserName(), ldapServer,
                  ldapUser, ldapUserAuthId);
            }
          } else if (updateMode_) {

            // Roles are merged, never removed: package roles {A} plus server roles {B} give {A,
            // B}.
            IFMEUserAccount existingUser = securityManager_.getUserAccount(account.getUserName());
            List<String> roles = account.getAssignedUserRoles();
            for (String role : existingUser.getAssignedUserRoles()) {
              if (!roles.contains(role)) {
                roles.add(role);
              }
            }
            account.setAssignedUserRoles(roles);

            logger_.inform(409614, account.getUserName());
            securityManager_.importUpdateUserAccount(account, logger_);

            if (!srcUserHasLdapLink) {
              logger_.inform(409615, account.getUserName());
              ldapSecurityManager_.removeUserAccountLink(account.getUserName());
            } else if (ldapSecurityManager_.userAccountHasLink(account.getUserName())) {
              logger_.inform(409616, account.getUserName(), ldapUser);
              ldapSecurityManager_.importUpdateLinkUserAccount(account.getUserName(), ldapServer,
                  ldapUser, ldapUserAuthId);
            } else {
              logger_.inform(409613, account.getUserName(), ldapUser);
              ldapSecurityManager_.importLinkUserAccount(account.getUserName(), ldapServer, ldapUser,
                  ldapUserAuthId);
            }
          }
        }
      }

      List<IFMEConfigurationItem> userTokens = securityCat.getItems("user_tokens");
      for (IFMEConfigurationItem item : userTokens) {

        String tokenUser = item.getStringAttribute("user");
        logger_.inform(409617, item.getName(), tokenUser);

        FMEUserToken token = migBuilder_.buildUserToken(item);

        // Tokens are imported after users, so a token of a package user that was just created is
        // kept. A token whose user is on neither side is skipped.
        if (!securityManager_.userAccountExists(token.getUserName())) {
          logger_.inform(409755, token.getName(), token.getUserName());
          continue;
        }

        if (disableProjectItems_ && token.getIsEnabled()) {
          logger_.inform(409753, token.getName(), token.getUserName());
          token.setIsEnabled(false);
        }

        if (!securityManager_.userTokenExists(token.getUserName(), token.getName())) {
          logger_.inform(409618, token.getName(), token.getUserName());
          securityManager_.importUserToken(token.getUserName(), token);
        } else if (updateMode_) {
          logger_.inform(409619, token.getName(), token.getUserName());
          securityManager_.importUpdateUserToken(token.getUserName(), token);
        } else {
          logger_.inform(409623, token.getName(), token.getUserName());
        }
      }
    }

    // cache the user names on the server for the owner lookups below
    initUserAccountList();

    // Owners resolved from here on can be accounts created by the security import above, because
    // the user cache was rebuilt after it. Services come before repositories so that item service
    // registrations find their service.
    if (serviceCat != null) {
      List<IFMEConfigurationItem> services = serviceCat.getItems("services");
      for (IFMEConfigurationItem serviceItem : services) {
        if (!repositoryManager_.serviceExists(serviceItem.getName())) {

          logger_.inform(409624, serviceItem.getName());
          IFMEService service = migBuilder_.buildService(serviceItem);

          String owner = getImportUser(service.getOwner(), 409531, service.getName());
          logger_.inform(409625, service.getName());
          repositoryManager_.addService(owner, service);

        } else {
          logger_.inform(409626, serviceItem.getName());
        }
      }
    }

    if (repositoryCat != null) {

      List<IFMEConfigurationItem> repositories = repositoryCat.getItems("repositories");
      for (IFMEConfigurationItem repositoryItem : repositories) {

        String repositoryName = repositoryItem.getName();
        // A failure to add the repository aborts the import with a message naming the repository.
        if (!repositoryManager_.repositoryExists(repositoryName)) {

          logger_.inform(409627, repositoryItem.getName());
          IFMERepository repository = migBuilder_.buildRepository(repositoryItem);

          try {
            String owner = getImportUser(repository.getOwner(), 409532, repository.getName());
            logger_.inform(409628, repository.getName());
            repositoryManager_.addRepository(owner, repository);
          } catch (FMEServerException e) {
            logger_.error(e.getLocalizedMessage());
            throw new FMEServerException(
                resBundle_.getMessage(409528, repositoryName));
          }

        } else {

          // Prefer the name on the server rather than the one in the package if different case insensitive
          repositoryName = repositoryManager_.getRepository(identity_, repositoryName).getName();

          if (updateMode_) {

            logger_.inform(409627, repositoryItem.getName());

            IFMERepository repository = migBuilder_.buildRepository(repositoryItem, repositoryName);
            logger_.inform(409629, repository.getName());

            repositoryManager_.updateRepository(repository);
          } else {
            logger_.inform(409630, repositoryItem.getName());
          }
        }

        // Items are imported even when the repository itself was skipped; importItem decides for
        // each item.
        for (IFMEConfigurationItem item : repositoryItem.getItems()) {
          importItem(repositoryName, item);
        }
      }
    }

    if (notificationCat != null) {

      List<IFMEConfigurationItem> topics = notificationCat.getItems("topics");
      for (IFMEConfigurationItem topicItem : topics) {

        logger_.inform(409638, topicItem.getName());
        IFMETopic topic = migBuilder_.buildTopic(topicItem);

        // The topic is built before the existence check, so an existing topic in update mode is
        // replaced by the package's version.
        if (!notificationManager_.topicExists(topic.getName())) {
          String owner = getImportUser(topic.getOwner(), 409533, topic.getName());
          logger_.inform(409639, topic.getName());
          notificationManager_.addTopic(owner, topic);
        } else if (updateMode_) {
          logger_.inform(409640, topic.getName());
          notificationManager_.updateTopic(topic);
        } else {
          logger_.inform(409641, topic.getName());
        }
      }

      List<IFMEConfigurationItem> subscribers = notificationCat.getItems("subscriber_protocols");
      for (IFMEConfigurationItem subscriberItem : subscribers) {

        if (notificationManager_.subscriberExists(subscriberItem.getName())) {

          List<IFMEConfigurationItem> subscriberConfigs = subscriberItem.getItems("subscribers");
          for (IFMEConfigurationItem configItem : subscriberConfigs) {
            importSubscriberConfig(configItem);
          }

        } else {
          // A subscriber protocol unknown to the server aborts the rest of the import here.
          throw new FMEServerException(resBundle_.getMessage(
              409513, subscriberItem.getName()));
        }
      }

      List<IFMEConfigurationItem> publishers = notificationCat.getItems("publisher_protocols");
      for (IFMEConfigurationItem publisherItem : publishers) {

        if (relayManager_.publisherExists(publisherItem.getName())) {

          List<IFMEConfigurationItem> publisherConfigs = publisherItem.getItems("publishers");
          for (IFMEConfigurationItem configItem : publisherConfigs) {
            // The relayer is refreshed once at the end if any publication was added or updated.
            boolean added = importPublisherConfig(configItem);
            refreshRelayer = refreshRelayer || added;
          }

        } else {
          throw new FMEServerException(resBundle_.getMessage(
              409514, publisherItem.getName()));
        }
      }
    }

    if (scheduleCat != null) {
      List<IFMEConfigurationItem> taskCats = scheduleCat.getItems("task_categories");
      for (IFMEConfigurationItem category : taskCats) {

        List<IFMEConfigurationItem> tasks = category.getItems("tasks");
        for (IFMEConfigurationItem taskItem : tasks) {
          importScheduleTask(taskItem, category.getName());
        }
      }
    }

    if (sharedResourceCat != null) {
      List<IFMEConfigurationItem> sharedResources = sharedResourceCat.getItems("shared_resources");
      for (IFMEConfigurationItem sharedResourceItem : sharedResources) {
        importSharedResource(sharedResourceItem);
      }
    }

    if (namedConnectionCat != null) {
      List<IFMEConfigurationItemFile> fileList =
          namedConnectionCat.getFiles("named_connection_files");

      if (fileList != null && !fileList.isEmpty()) {

        IFMEConfigurationItemFile file = fileList.get(0);

        Map<String, String> connectionOwners = new HashMap<>();
        List<IFMEConfigurationItem> namedConnections =
            namedConnectionCat.getItems("named_connections");
        for (IFMEConfigurationItem connectionItem : namedConnections) {
          String name = connectionItem.getName();

          // owners are only needed for connections that will be added
          if (!namedConnectionManager_.namedConnectionExists(name)) {
            String owner = connectionItem.getStringAttribute("owner");
            owner = getImportUser(owner, 409525, name);
            connectionOwners.put(name, owner);
          }
        }

        try {
          namedConnectionManager_.importNamedConnections(
              file.getFile(), connectionOwners, updateMode_, logger_);
        } catch (FMEServerException e) {
          // A failed named connection import is only a warning and does not stop the rest of the
          // import.
          logger_.warn(409526, e.getLocalizedMessage());
        }
      }
    }

    if (favoriteCat != null) {
      // Favorites whose user or item is missing are skipped
      List<IFMEConfigurationItem> categories = favoriteCat.getItems("repository_items");
      for (IFMEConfigurationItem category : categories) {
        importFavoriteRepoItem(category);
      }
    }

    if (cleanupCat != null) {
      // Cleanup config items and cleanup tasks share this category and are told apart by item
      // type.
      for (IFMEConfigurationItem item : cleanupCat.getItems()) {
        if (item.getType().equals("cleanup_config")) {
          importCleanupConfig(item);
        } else {
          importCleanupTask(item);
        }
      }
    }

    if (transformationCat != null) {
      for (IFMEConfigurationItem item : transformationCat.getItems()) {
        // Job routing is refreshed once at the end if any tag was added or updated.
        boolean added = importJobRouterTag(item);
        refreshJobRouter = refreshJobRouter || added;
      }
    }

    Set<UUID> importedAutomationsToEnable = new HashSet<>();
    if (automationCat != null) {
      for (IFMEConfigurationItem item : automationCat.getItems()) {
        boolean imported = importAutomation(item);
        // With disableProjectItems_ no automation is queued for enabling. New or updated
        // automations are then left as importAutomation stored them.
        if (disableProjectItems_) {
          continue;
        }
        
        boolean wasEnabled = item.getBooleanAttribute("isenabled");
        // Only automations created or updated by this import and marked enabled in the package are
        // queued. Skipped existing automations keep their server state.
        if (imported && wasEnabled) {
          importedAutomationsToEnable.add(Utils.toUuid(item.getName(), resBundle_));
        }
      }
    }

    if (projectCat != null) {
      List<IFMEConfigurationItem> projects = projectCat.getItems("projects");
      for (IFMEConfigurationItem projectItem : projects) {
        importProject(projectItem, projectCat);
      }
    }

    // password reset settings are only overwritten in update mode
    // or when password reset is disabled on the server
    if (passwordResetCat != null) {
      for (IFMEConfigurationItem item : passwordResetCat.getItems()) {
        importPasswordReset(item);
      }
    }

    if (versionControlCat != null) {
      for (IFMEConfigurationItem item : versionControlCat.getItems()) {
        importVersionControl(item);
      }
    }

    if (configurationPropsCat != null) {
      for (IFMEConfigurationItem item : configurationPropsCat.getItems()) {
        if (item.getType().equals("password_rules_item")) {
          importPasswordRules(item);
        } else {
          importSystemEmailSettings(item);
        }
      }
    }

    if (userConfigCat != null) {
      for (IFMEConfigurationItem item : userConfigCat.getItems()) {
        importUserConfiguration(item);
      }
    }

    if (systemEventConfigCat != null) {
      for (IFMEConfigurationItem item : systemEventConfigCat.getItems()) {
        importSystemEventConfig(item);
      }
    }

    // Server apps must come before the app resource pass below. A skipped update removes the app's
    // resource entry from securityCat so that pass leaves the app's resource alone.
    if (serverAppCat != null) {
      for (IFMEConfigurationItem item : serverAppCat.getItems()) {
        importServerApp(item, securityCat);
      }
    }
    
    // This pass runs after every other category is imported. linkedAppResourceExists only accepts
    // resources whose target object is already on the server, and importServerApp may have removed
    // server app entries from this category.
    if (securityCat != null) {
      for (IFMEConfigurationItem categoryItem : 
            securityCat.getItems("app_resource_categories")) {

        String categoryName = categoryItem.getName();

        // get the built-in category's permission information
        IFMECategory category = securityManager_.getCategory(categoryName);

        // Categories are never created here; a name the server lacks is warned about and skipped.
        if (category == null) {
          logger_.warn(409515, categoryName);
          continue;
        }

        Set<String> categoryPermissions = new HashSet<>();
        List<IFMEConfigurationItem> permissions = categoryItem.getItems("category_permissions");
        for (IFMEConfigurationItem perm : permissions) {
          categoryPermissions.add(perm.getName());
        }

        // Only roles named in this package's security category are given permissions. Roles that
        // exist only on the server keep their current assignments.
        for (String roleName : userRoles_) {
          // A role with no role_permissions entry here counts as assigned none of the listed
          // permissions, so update mode revokes them all from that role.
          IFMEConfigurationItem roleCatPermItem = categoryItem.getItem("role_permissions", roleName);
          List<String> assignedPermissions = buildPermissionList(category.getCategoryPermissions(),
              categoryPermissions, roleCatPermItem, category.getAssignedPermissions(roleName), roleName);
          category.setAssignedPermissions(Collections.singletonList(roleName), assignedPermissions);
        }

        securityManager_.updateCategory(category);

        // setup each resource

        List<IFMEConfigurationItem> appResources = categoryItem.getItems("app_resources");
        for (IFMEConfigurationItem appResourceItem: appResources) {
          IFMEApplicationResource resource =
              migBuilder_.buildApplicationResource(appResourceItem);

          // We need to check if the linked resource that the application resource is associated 
          // with exists before adding or updating it
          if (linkedAppResourceExists(resource)) {

            // first add the resource itself, or update it in update mode
            if (!securityManager_.applicationResourceExists(categoryName, resource.getName())) {
  
              String owner = getImportUser(resource.getOwner(), 409534, resource.getName());
              resource.setOwner(owner);
              
              logger_.inform(409690, resource.getCategory(),
                  resource.getName(), resource.getOwner());
              securityManager_.addApplicationResource(resource.getOwner(), resource);
              
            } else if (updateMode_) {
  
              String owner = getImportUser(resource.getOwner(), 409534, resource.getName());
              resource.setOwner(owner);
              
              logger_.inform(409691, resource.getCategory(),
                  resource.getName(), resource.getOwner());
              securityManager_.updateApplicationResource(resource, false);
            }
            
            // now set the resource's permissions
            Set<String> resourcePermissions = new HashSet<>();
            // Every resource in this category gets the same category-level resource_permissions
            // list.
            permissions = categoryItem.getItems("resource_permissions");
            for (IFMEConfigurationItem perm : permissions) {
              resourcePermissions.add(perm.getName());
            }
            
            // requery to get the new status
            resource = securityManager_.getApplicationResource(categoryName, appResourceItem.getName());
            
            for (String roleName : userRoles_) {
              IFMEConfigurationItem roleCatPermItem = appResourceItem.getItem("role_permissions", roleName);
              List<String> assignedPermissions = buildPermissionList(category.getResourcePermissions(),
                  resourcePermissions, roleCatPermItem, resource.getAssignedPermissions(roleName), roleName);
              resource.setAssignedPermissions(Collections.singletonList(roleName), assignedPermissions);
            }
    
            securityManager_.updateApplicationResource(resource, true);
          }
        }
      }
    }
    
    if (refreshRelayer) {
      refreshRelayerRuntime();
    }

    if (refreshJobRouter) {
      refreshJobRouting();
    }
    
    // Automations are only enabled after every other category and the relayer and job routing
    // refreshes. With disableProjectItems_ the set is empty and this does nothing.
    enableAutomations(importedAutomationsToEnable);
  }

  /*
   * Enable a collection of automations.
   */
  private void enableAutomations(Set<UUID> ids) throws FMEServerException {
    // No session is opened when nothing needs enabling.
    if (ids.isEmpty()) {
      return;
    }
    
    try (IFMEServerSession session = 
        InternalClient.connect(Configuration.SessionType.Core)) {
      IFMEAutomationManager automations = session.getAutomationManager();
      for (UUID id : ids) {
        logger_.inform(409750,
            automations.getAutomation(id).getName());
        automations.enableAutomation(id, true);
      }
    }
  }
  
  /*
   * Disable a single automation.
   */
  private void disableAutomation(UUID id) throws FMEServerException {
    if (id == null) {
      return;
    }
        
    try (IFMEServerSession session =
             InternalClient.connect(Configuration.SessionType.Core)) {
      IFMEAutomationManager automations = session.getAutomationManager();
      logger_.inform(409754, automations.getAutomation(id).getName());
      automations.enableAutomation(id, false);
    }
  }

  /*
   * Imports a repository item with its resources and service registrations. An existing item is
   * only updated in update mode.
   */
  private void importItem(String repositoryName, IFMEConfigurationItem item)
      throws FMEServerException {

    // An existing item is looked up by its server-side name, which may differ in case from the
    // package's.
    String itemName = item.getName();
    boolean itemExists = repositoryManager_.itemExists(repositoryName, itemName);
    if (itemExists) {
      itemName = repositoryManager_.getItem(repositoryName, itemName).getName();
    }

    // An existing item outside update mode is skipped entirely, including its resources and
    // service registrations.
    if (!itemExists || updateMode_) {

      logger_.inform(409631, repositoryName, itemName);

      IRepositoryConstants.RepositoryItemType itemType = getItemTypeFromMigrationType(item.getType());

      String fileType = "";
      // An unrecognized item type aborts the import before any file is read.
      switch (itemType) {
        case WORKSPACE: fileType = "workspace_files"; break;
        case TEMPLATE: fileType = "template_files"; break;
        case CUSTOMFORMAT: fileType = "custom_format_files"; break;
        case CUSTOMTRANSFORM: fileType = "custom_transformer_files"; break;
        case UNKNOWN: throw new FMEServerException(resBundle_.getMessage(
            409502, "repository", item.getType()));
        default: break;
      }

      IFMEConfigurationItemFile itemFile = item.getFiles(fileType).get(0);
      File file = itemFile.getFile();
      if (file == null || !file.exists()) {
        throw new FMEServerException(resBundle_.getMessage(
            409506, item.getName(), itemFile.getName()));
      }

      // If the imported user name doesn't exist or no user name provided, use
      // the current user that
      // runs the import routine
      String userName = getImportUser(item.getStringAttribute("username"), 409535, itemName);
      Date lastPublished = getDate(item.getStringAttribute("lastpublishdate"));
      
      if (itemExists) {
        logger_.inform(409633, 
            itemType.toString().toLowerCase(), repositoryName, itemName);
        repositoryManager_.importUpdateItem(repositoryName, itemName, file, userName, lastPublished);
      } else {
        try {
          logger_.inform(409632,
              itemType.toString().toLowerCase(), repositoryName, itemName);
          repositoryManager_.importItem(repositoryName, itemName, file, userName, lastPublished);
        } catch (FMEServerException e) {
          logger_.error(e.getLocalizedMessage());
          throw new FMEServerException(
              resBundle_.getMessage(409528, repositoryName));
        }
      }

      List<IFMEConfigurationItemFile> resourceFiles = item.getFiles("resource_files");
      for (IFMEConfigurationItemFile resourceFile : resourceFiles) {

        String resourceName = resourceFile.getName();
        file = resourceFile.getFile();

        // A resource file missing from the extracted package aborts the import, even after the
        // item itself was imported.
        if (file != null && file.exists()) {

          boolean resourceExists = repositoryManager_.itemResourceExists(
              repositoryName, itemName, resourceName);

          if (resourceExists) {
            // use the resource name as stored on the server
            resourceName = repositoryManager_.getItemResource(
                repositoryName, itemName, resourceName).getName();
          }

          // A resource is updated in place only when both the item and the resource already
          // existed; otherwise it is added.
          if (itemExists && resourceExists) {
            logger_.inform(409636,
                itemType.toString().toLowerCase(), repositoryName, itemName, resourceName);
            repositoryManager_.updateItemResource(
                repositoryName, itemName, resourceName, null, false, file);

          } else {
            try {
              logger_.inform(409635,
                 itemType.toString().toLowerCase(), repositoryName, itemName, resourceName);
              repositoryManager_.addItemResource(
                  repositoryName, itemName, resourceName, null, false, file);
            } catch (FMEServerException e) {
              logger_.error(e.getLocalizedMessage());
              throw new FMEServerException(
                  resBundle_.getMessage(409528, repositoryName));
            }
          }
        } else {
          throw new FMEServerException(resBundle_.getMessage(
              409506, item.getName(), resourceFile.getName()));
        }
      }

      List<IFMEConfigurationItem> itemServiceRegistrations =
          item.getItems("item_service_registrations");

      // Registrations are imported even when the item was updated, and services the server lacks
      // are skipped with a warning.
      for (IFMEConfigurationItem itemServiceRegistration : itemServiceRegistrations) {
        importMigrationServiceRegistration(itemServiceRegistration, repositoryName, itemName);
      }

    } else {
      logger_.inform(409634, repositoryName, itemName);
    }
  }

  /**
   * Imports a subscription with its files and topic links. An existing subscription is only
   * updated in update mode.
   */
  private void importSubscriberConfig(IFMEConfigurationItem subscriber) throws FMEServerException {

    boolean exists = notificationManager_.subscriptionExists(subscriber.getName());
    if (exists && !updateMode_) {
      logger_.inform(409645, subscriber.getName());
      return;
    }

    logger_.inform(409642, subscriber.getName());
    IFMESubscription config = migBuilder_.buildSubscription(subscriber);
    IFMEPropertyAccessor propAccessor = config.getPropertyAccessor();

    List<IFMEConfigurationItemFile> fileList = subscriber.getFiles("subscription_files");
    for (IFMEConfigurationItemFile file : fileList) {

      IFMEProperty property = propAccessor.getPropertyObject(
          "FMESUBSCRIBERDATA", file.getName());

      // The file is renamed to the name its property resolves to, then moved into subscription
      // storage. The property is then rewritten as $(FME_SUBSCRIPTION_DIR) plus the stored file
      // name.
      String path = subscriptionFileSys_.evaluateSubscriptionPath(
          config, property.getValue());
      File subscriberFile = new File(path);
      String filename = subscriberFile.getName();

      // this file should already exist in the migration folder
      subscriberFile = file.getFile();
      subscriberFile = subscriptionFileSys_.moveFile(subscriberFile,
          subscriberFile.getParent() + File.separator + filename);
      subscriberFile = subscriptionFileSys_.addSubscriptionFile(config.getName(), subscriberFile);

      // now set the property value of the subscriber file
      propAccessor.setProperty("FMESUBSCRIBERDATA", file.getName(),
          "$(FME_SUBSCRIPTION_DIR)" + subscriberFile.getName());
    }

    if (notificationManager_.subscriptionExists(config.getName())) {
      logger_.inform(409644, config.getName());
      notificationManager_.updateSubscription(config, false);

    } else {

      String owner = getImportUser(config.getOwner(), 409542, config.getName());
      logger_.inform(409643, config.getName());
      notificationManager_.addSubscription(owner, config, false);
    }

    List<IFMEConfigurationItem> topicLinks = subscriber.getItems("topic_registrations");
    for (IFMEConfigurationItem topicRegistrationItem : topicLinks) {

      // Topic links are only added, never removed. A link to a topic the server lacks is skipped
      // with a warning.
      if (!notificationManager_.topicExists(topicRegistrationItem.getName())) {
        logger_.warn(409547,
            config.getName(), topicRegistrationItem.getName());
        continue;
      }

      if (!notificationManager_.subscriptionAssignedTopicExists(
          subscriber.getName(), topicRegistrationItem.getName())) {

        logger_.inform(409646, 
            subscriber.getName(), topicRegistrationItem.getName());
        notificationManager_.addSubscriptionAssignedTopic(
            subscriber.getName(), topicRegistrationItem.getName());
      }
    }

    List<IFMEConfigurationItem> successTopic = subscriber.getItems("success_topic");
    for (IFMEConfigurationItem topicItem : successTopic) {

      if (!notificationManager_.topicExists(topicItem.getName())) {
        logger_.warn(
            409548, config.getName(), topicItem.getName());
        continue;
      }

      if (!notificationManager_.subscriptionSuccessTopicExists(
          subscriber.getName(), topicItem.getName())) {

        logger_.inform(409647, 
            subscriber.getName(), topicItem.getName());
        notificationManager_.addSubscriptionSuccessTopic(
            subscriber.getName(), topicItem.getName());
      }
    }

    List<IFMEConfigurationItem> failureTopic = subscriber.getItems("failure_topic");
    for (IFMEConfigurationItem topicItem : failureTopic) {

      if (!notificationManager_.topicExists(topicItem.getName())) {
        logger_.warn(
            409549, config.getName(), topicItem.getName());
        continue;
      }

      if (!notificationManager_.subscriptionFailureTopicExists(
          subscriber.getName(), topicItem.getName())) {

        logger_.inform(409648,
            subscriber.getName(), topicItem.getName());
        notificationManager_.addSubscriptionFailureTopic(
            subscriber.getName(), topicItem.getName());
      }
    }
  }

  /*
   * Imports a publisher configuration. Returns true if the publication was added or updated, so
   * the relayer runtime needs a refresh.
   */
  private boolean importPublisherConfig(IFMEConfigurationItem publisher) throws FMEServerException {

    boolean exists = relayManager_.publicationExists(publisher.getName());
    if (exists && !updateMode_) {
      logger_.inform(409652, publisher.getName());
      return false;
    }

    logger_.inform(409649, publisher.getName());
    IFMEPublication config = migBuilder_.buildPublication(publisher);

    if (exists) {
      logger_.inform(409651, config.getName());
      relayManager_.updatePublication(config, false);

    } else {

      String owner = getImportUser(config.getOwner(), 409543, config.getName());
      logger_.inform(409650, config.getName());
      relayManager_.addPublication(owner, config, false);
    }

    List<IFMEConfigurationItem> topicLinks = publisher.getItems("topic_registrations");
    for (IFMEConfigurationItem topicRegistrationItem : topicLinks) {

      if (!notificationManager_.topicExists(topicRegistrationItem.getName())) {
        logger_.warn(409544,
            config.getName(), topicRegistrationItem.getName());
        continue;
      }

      if (!relayManager_.publicationAssignedTopicExists(
          publisher.getName(), topicRegistrationItem.getName())) {

        logger_.inform(409653, 
            publisher.getName(), topicRegistrationItem.getName());
        relayManager_.addPublicationAssignedTopic(
            publisher.getName(), topicRegistrationItem.getName());
      }
    }

    List<IFMEConfigurationItem> successTopic = publisher.getItems("success_topic");
    for (IFMEConfigurationItem topicItem : successTopic) {

      if (!notificationManager_.topicExists(topicItem.getName())) {
        logger_.warn(
            409545, config.getName(), topicItem.getName());
        continue;
      }

      if (!relayManager_.publicationSuccessTopicExists(
          publisher.getName(), topicItem.getName())) {

        logger_.inform(409654,
            publisher.getName(), topicItem.getName());
        relayManager_.addPublicationSuccessTopic(
            publisher.getName(), topicItem.getName());
      }
    }

    List<IFMEConfigurationItem> failureTopic = publisher.getItems("failure_topic");
    for (IFMEConfigurationItem topicItem : failureTopic) {

      if (!notificationManager_.topicExists(topicItem.getName())) {
        logger_.warn(
            409546, config.getName(), topicItem.getName());
        continue;
      }

      if (!relayManager_.publicationFailureTopicExists(
          publisher.getName(), topicItem.getName())) {

        logger_.inform(409655, 
            publisher.getName(), topicItem.getName());
        relayManager_.addPublicationFailureTopic(
            publisher.getName(), topicItem.getName());
      }
    }
    // true means the publication was added or updated, which triggers a relayer refresh.
    return true;
  }

  /*
   * Imports a scheduled task. An existing task is only updated in update mode; the task is
   * scheduled through a callback once it is stored.
   */
  private void importScheduleTask(IFMEConfigurationItem taskItem, String category)
      throws FMEServerException {

    boolean exists = scheduleManager_.taskExists(category, taskItem.getName());
    if (exists && !updateMode_) {
      logger_.inform(409659, category, taskItem.getName());
      return;
    }

    // if the task user does not exist, fall back to the importing user and its roles
    String userName = taskItem.getStringAttribute("username");
    String[] userRolesArray = null;
    // A null or unknown task user falls back to the importing identity and its roles, with a
    // warning.
    if (userName != null && securityManager_.userAccountExists(userName)) {
      IFMEUserAccount user = securityManager_.getUserAccount(userName);

      List<String> userRolesList = user.getAssignedUserRoles();
      userRolesArray = userRolesList.toArray(new String[0]);
    }
    if (userRolesArray == null) {
      logger_.warn(409540, taskItem.getName(), userName, identity_.getID());
      userName = identity_.getID();
      userRolesArray = identity_.getRoles();
    }

    // Roles are stored space-separated: ["a", "b"] becomes "a b".
    String userRoles = StringUtils.join(userRolesArray, " ");

    logger_.inform(409656, category, taskItem.getName());
    FMETask task = (FMETask) migBuilder_.buildTask(taskItem);

    task.setUserRoles(userRoles);
    task.setUserName(userName);

    if (disableProjectItems_ && task.getIsEnabled()) {
      logger_.inform(409711, category, taskItem.getName());
      task.setIsEnabled(false);
    }

    if (exists) {

      logger_.inform(409658, category, taskItem.getName());
      // The task is handed to the scheduler through the callback only after the manager has stored
      // it.
      scheduleManager_.importUpdateTask(task, () -> scheduler_.scheduleTask(task));
 
    } else {  
 
      String owner = getImportUser(taskItem.getStringAttribute("owner"), 409539, taskItem.getName());  
      logger_.inform(409657, category, taskItem.getName());  
      scheduleManager_.importAddTask(task, owner, () -> scheduler_.scheduleTask(task)); 
    }
  }

  /*
   * Checks whether the object an application resource refers to exists on the server. Resources
   * of other categories are always accepted.
   */
  private boolean linkedAppResourceExists(IFMEApplicationResource resource)
      throws FMEServerException {

    String resourceName = resource.getName();
    switch (resource.getCategory()) {
      case "Repositories":
        return repositoryManager_.repositoryExists(resourceName);
      case "Services":
        // These three built-in service names are accepted even when serviceExists does not report
        // them.
        return repositoryManager_.serviceExists(resourceName) ||
            resourceName.equals("fmeprotocol") || resourceName.equals("fmetokensecurity") ||
            resourceName.equals("fmesoap");
      case "Topics":
        return notificationManager_.topicExists(resourceName);
      case "SharedResources":
        return sharedResourceManager_.sharedResourceExists(resourceName);
      case "NamedConnections":
        return namedConnectionManager_.namedConnectionExists(resourceName);
      case "Projects":
        return projectManager_.projectExists(resourceName);
      case "Publications":
        return relayManager_.publicationExists(resourceName);
      case "Subscriptions":
        return notificationManager_.subscriptionExists(resourceName);
      case "Schedules":
        // Schedule resources are named by a combined category/task ID, split back here to check
        // the task.
        return scheduleManager_.
            taskExists(FMEScheduleUtils.getCategoryNameFromID(resourceName),
                FMEScheduleUtils.getTaskNameFromID(resourceName));
      default:
        break;
    }

    // Categories without a case above are accepted without a check.
    return true;
  }

  /*
   * Refresh any changes that occurs (add or remove) to Relayer publication properties.
   */
  private void refreshRelayerRuntime() throws FMEServerException {
    try (IFMEServerInternalSession session =
        FMEServerInternalSessionManager.getRelayerSession(configProperties_)) {
      logger_.inform(409693);
      session.refreshRuntime();
    }
  }

  /*
   * Refresh the job routing after job router tags were imported.
   */
  private void refreshJobRouting() throws FMEServerException {
    logger_.inform(409698);
    try (IFMEServerSession session =
        InternalClient.connect(Configuration.SessionType.Core)) {
      session.getJobRouterManager().refreshJobRouting();
    }
  }

  /**
   * Pauses notifier and Relayer runtime.
   */
  private void pauseRuntime() throws FMEServerException {
    // The notifier is paused before the relayer. Both sessions are closed when the block exits,
    // even on failure.
    try (IFMEServerInternalSession notifierSession =
        FMEServerInternalSessionManager.getNotifierSession(configProperties_);
        IFMEServerInternalSession relayerSession =
            FMEServerInternalSessionManager.getRelayerSession(configProperties_)) {
      logger_.inform(409598);
      notifierSession.pauseRuntime();
      logger_.inform(409599);
      relayerSession.pauseRuntime();
    }
  }

  /**
   * Resumes notifier and Relayer runtime.
   */
  private void resumeRuntime() throws FMEServerException {
    try (IFMEServerInternalSession notifierSession =
        FMEServerInternalSessionManager.getNotifierSession(configProperties_);
        IFMEServerInternalSession relayerSession =
            FMEServerInternalSessionManager.getRelayerSession(configProperties_)) {
      logger_.inform(409600);
      notifierSession.resumeRuntime();
      logger_.inform(409601);
      relayerSession.resumeRuntime();
    }
  }

  /*
   * Build a list of permissions for a given role. Only permissions listed in the package are
   * changed: assigned ones are granted, and in update mode unassigned ones are revoked.
   */
  private List<String> buildPermissionList(List<IFMEPermission> permissionsOnServer,
      Set<String> permissionInPackage, IFMEConfigurationItem rolePermissionItem,
      List<String> assignedPermissions, String roleName) {

    // Only permissions both defined on the server and listed in the package are touched. Example:
    // the server defines {read, write, delete}, the package lists {read, write}, the role item
    // assigns {read}, and the role currently has [write, delete]. Update mode gives [delete,
    // read]; other modes give [write, delete, read]. The assignedPermissions list passed in is
    // changed in place and returned.
    for (IFMEPermission permission : permissionsOnServer) {
      String permissionName = permission.getName();
      if (permissionInPackage.contains(permissionName)) {
        boolean assigned = (rolePermissionItem != null && rolePermissionItem.getItem("permissions",
            permissionName) != null);
        if (assigned && !assignedPermissions.contains(permissionName)) {
          logger_.inform(409700, permissionName, roleName);
          assignedPermissions.add(permissionName);
        } else if (!assigned && assignedPermissions.contains(permissionName) && updateMode_) {
          logger_.inform(409701, permissionName, roleName);
          assignedPermissions.remove(permissionName);
        }
      }
    }
    return assignedPermissions;
  }

  /**
   * Imports an item service registration. The item is registered with the service and its
   * service properties are added or updated. If the service doesn't exist, it will be skipped.
   */
  private void importMigrationServiceRegistration(
      IFMEConfigurationItem item, String repository, String itemName)
      throws FMEServerException {

    String serviceName = item.getName();
    if (repositoryManager_.serviceExists(serviceName)) {

      // For example, service "foo" reads properties from category "foo_FMEUSERPROPDATA".
      String propCategoryName = serviceName + "_FMEUSERPROPDATA";
      long itemID = repositoryManager_.getItemID(
          repositoryManager_.getRepositoryID(repository), itemName);

      logger_.inform(409637, repository, itemName, serviceName);
      repositoryManager_.registerItem(repository, itemName, serviceName);

      IFMEPropertyAccessor propertyAccessor =
          migBuilder_.buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));

      // Only properties defined in the service's schema on this server are imported; other package
      // properties are ignored.
      for (IFMEProperty serviceSchemaProp : repositoryManager_.getServiceSchemaProperties(serviceName)) {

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
      logger_.warn(409529, serviceName, repository, itemName);
    }
  }

  /*
   * Imports a shared resource and, if it is migratable, its files and folders.
   */
  private void importSharedResource(IFMEConfigurationItem sharedResourceItem)
      throws FMEServerException {

    logger_.inform(409660, sharedResourceItem.getName());
    IFMESharedResource sharedResource = migBuilder_.buildSharedResource(sharedResourceItem);
    String name = sharedResource.getName();
    String type = sharedResource.getType();

    // A disabled type is skipped entirely, including its files.
    if (sharedResourceManager_.isSharedResourceTypeDisabled(type)) {
      logger_.inform(409724, name, type);
      return;
    }

    // Non-FILE shared resources are added if missing or updated in update mode;
    // FILE shared resources must already exist on the server.
    boolean exists = sharedResourceManager_.sharedResourceExists(sharedResource.getName());
    // FILE shared resources are never created by the import.
    if (!type.equals("FILE")) {

      if (!exists) {
        String owner = getImportUser(sharedResource.getOwner(), 409536, sharedResource.getName());
        // Check if the shared resource type is currently allowed to create
        sharedResourceManager_.checkSharedResourceAllowed(sharedResource);
        logger_.inform(409661, name);
        sharedResourceManager_.importSharedResource(owner, sharedResource);
        // A resource created just now counts as existing, so its files are imported below.
        exists = true;

      } else if (updateMode_) {
        // Check if the updatable flag for the existing shared resource in the server
        IFMESharedResource targetSharedResource = sharedResourceManager_.getSharedResource(name);
        if (targetSharedResource.isUpdatable()) {
          // Check if the shared resource type is currently allowed to update
          sharedResourceManager_.checkSharedResourceAllowed(sharedResource);

          logger_.inform(409662, name);
          sharedResourceManager_.importUpdateSharedResource(sharedResource);
        } else {
          logger_.inform(409664, name);
        }
      } else {
        logger_.inform(409663, name);
      }

    } else if (!exists) {
      // note FILE mount point must already exist
      logger_.warn(409518, name);
    }

    // Files are imported into an existing resource even outside update mode;
    // importSharedResourceFolder decides whether to overwrite.
    if (exists && sharedResource.isMigratable()) {
      List<IFMEConfigurationItem> fileInfos =
          sharedResourceItem.getItems("shared_resource_file_infos");

      for (IFMEConfigurationItem srFileInfoItem : fileInfos) {
        importSharedResourceFileInfo(sharedResource, srFileInfoItem);
      }
    }
  }

  /*
   * Imports a shared resource file info. The exported folder is copied into the shared resource,
   * or a warning is logged if the package has no folder for it.
   */
  private void importSharedResourceFileInfo(IFMESharedResource mp, 
      IFMEConfigurationItem fileInfoItem) throws FMEServerException {

    IFMEFileInfo fileInfo = migBuilder_.buildSharedResourceFileInfo(fileInfoItem);
    IFMEPath folderPath = fileInfo.getPath();

    IFMEConfigurationItemFile dir = fileInfoItem.getFirstDirectory("shared_resource_dirs");
    if (dir != null) {
      // copy the exported folder into the shared resource
      logger_.inform(409665, mp.getName(), folderPath.getAbsolutePath());
      importSharedResourceFolder(mp, folderPath, dir.getFile());
    } else {
      logger_.warn(409501,
          folderPath.getAbsolutePath(), mp.getName());
    }
  }

  /*
   * Imports a folder under a shared resource. Existing files are only overwritten in update mode.
   */
  private void importSharedResourceFolder(IFMESharedResource mp,
      IFMEPath folderPath, File directory) throws FMEServerException {

    // Folders are created in every mode; only existing files are protected outside update mode.
    if (!sharedResourceFileSystemManager_.exists(mp.getName(), folderPath)) {
      sharedResourceFileSystemManager_.make(mp.getName(), folderPath);
    }

    File[] items = directory.listFiles();
    // listFiles returns null for an unreadable directory, which then contributes nothing.
    if (items == null) {
      // the directory could not be listed
      return;
    }

    for (File item : items) {

      IFMEPath itemPath = new FMEPath(folderPath.getAbsolutePath(), item.getName());
      if (item.isDirectory()) {
        importSharedResourceFolder(mp, itemPath, item);
      } else {
        if (updateMode_ ||
            !sharedResourceFileSystemManager_.exists(mp.getName(), itemPath)) {
          sharedResourceFileSystemManager_.receiveFile(mp.getName(), itemPath, item);
        }
      }
    }
  }

  private IRepositoryConstants.RepositoryItemType getItemTypeFromMigrationType(String typeStr) {
    // Both the category name and the file-list name map to the same type; anything else is
    // UNKNOWN, which importItem rejects.
    switch (typeStr) {
      case "workspaces":
      case "workspace_files":
        return IRepositoryConstants.RepositoryItemType.WORKSPACE;
      case "templates":
      case "template_files":
        return IRepositoryConstants.RepositoryItemType.TEMPLATE;
      case "custom_formats":
      case "custom_format_files":
        return IRepositoryConstants.RepositoryItemType.CUSTOMFORMAT;
      case "custom_transformers":
      case "custom_transformer_files":
        return IRepositoryConstants.RepositoryItemType.CUSTOMTRANSFORM;
    }
    return IRepositoryConstants.RepositoryItemType.UNKNOWN;
  }

  private void importFavoriteRepoItem(IFMEConfigurationItem repoItem) throws FMEServerException {

    String userName = repoItem.getStringAttribute("username");
    String repositoryName = repoItem.getStringAttribute("repository_name");
    String itemName = repoItem.getStringAttribute("name");

    boolean userExists = securityManager_.userAccountExists(userName);
    // A favorite is silently skipped if its user or item is missing, or if it already exists.
    if (!userExists) {
      return;
    }

    boolean itemExists = repositoryManager_.itemExists(repositoryName, itemName);
    if (!itemExists) {
      return;
    }

    boolean favoriteExists = repositoryManager_.favoriteItemExists(
        repositoryName, itemName, userName);

    if (favoriteExists) {
      return;
    }

    logger_.inform(409671, userName, repositoryName, itemName);
    repositoryManager_.addFavoriteItem(repositoryName, itemName, userName);
  }

  private void importCleanupConfig(IFMEConfigurationItem cleanupConfig) throws FMEServerException {

    // The cleanup config is never changed outside update mode.
    if (!updateMode_) {
      logger_.inform(409674);
      return;
    }

    logger_.inform(409672);
    IFMECleanupConfig config = migBuilder_.buildCleanupConfig(cleanupConfig);

    logger_.inform(409673);
    // Schedules are updated in the callback, after the config is stored.
    cleanupManager_.updateCleanupConfig(config, () -> {
      cuScheduler_.updateCleanupTaskSchedule(config, logger_);
      cuScheduler_.updateResourceCheckerSchedule(config, logger_);
    });
  }

  private void importCleanupTask(IFMEConfigurationItem cleanupTask) throws FMEServerException {

    String taskName = cleanupTask.getName();
    String taskCategory = cleanupTask.getStringAttribute("category");

    boolean taskExists = cleanupManager_.taskExists(taskCategory, taskName);
    if (taskExists && !updateMode_) {
      logger_.inform(409678, taskCategory, taskName);
      return;
    }

    logger_.inform(409675, taskCategory, taskName);
    IFMECleanupTask taskToImport;
    String type = cleanupTask.getType();

    switch (type) {
      case "del_job_task":
        taskToImport = migBuilder_.buildDeleteJobTask(cleanupTask);
        break;
      case "del_file_task":
        taskToImport = migBuilder_.buildDeleteFileTask(cleanupTask);
        break;
      case "del_expiredtoken_task":
        taskToImport = migBuilder_.buildDeleteExpiredTokenTask(cleanupTask);
        break;
      case "del_system_event_history_task":
        taskToImport = migBuilder_.buildDeleteSystemEventHistoryTaskImport(cleanupTask);
        break;
      case "del_automation_log_task":
        taskToImport = migBuilder_.buildAutomationLogsTask(cleanupTask);
        break;
      default:
        // An unknown task type is skipped with a warning and does not stop the import.
        logger_.warn(409530, taskName);
        return;
    }

    if (disableProjectItems_ && taskToImport.getIsEnabled()) {
      logger_.inform(409712, taskCategory, taskName);
      taskToImport.setIsEnabled(false);
    }
    
    if (!taskExists) {
      logger_.inform(409676, taskCategory, taskName);
      cleanupManager_.importTask(taskToImport);
    } else {
      logger_.inform(409677, taskCategory, taskName);
      cleanupManager_.updateTask(taskToImport);
    }
  }

  /*
   * Imports a job router tag. The return value of true/false is used to determine if the matching
   * system resource needs to be refreshed.
   */
  private boolean importJobRouterTag(IFMEConfigurationItem tag) throws FMEServerException {

    String tagName = tag.getName();
    boolean tagExists = jobRouterManager_.tagExists(tagName);
    if (tagExists && !updateMode_) {
      logger_.inform(409682, tagName);
      return false;
    }

    logger_.inform(409679, tagName);
    IFMEJobRouterTag jobRouterTag = migBuilder_.buildJobRouterTag(tag);

    if (!tagExists) {
      logger_.inform(409680, tagName);
      jobRouterManager_.importAddTag(jobRouterTag);
    } else {
      logger_.inform(409681, tagName);
      jobRouterManager_.importUpdateTag(jobRouterTag);
    }

    if (jobRouterTag.isDefaultTag()) {
      logger_.inform(409684, tagName);
    }
    return true;
  }

  /*
   * Imports a project, first importing any missing child projects. The package's last saved date
   * is kept.
   */
  private void importProject(IFMEConfigurationItem projectItem,
      IFMEConfigurationItem projectCat) throws FMEServerException {

    String projectName = projectItem.getName();

    boolean projectExists = projectManager_.projectExists(projectName);
    // An existing project outside project update mode is skipped without importing its child
    // projects.
    if (projectExists && !projectUpdateMode_) {
      logger_.inform(409688, projectName);
      return;
    }

    Date lastSaved = getDate(projectItem.getStringAttribute("lastSaveDate"));

    for (IFMEConfigurationItem item : projectItem.getItems("project_items")) {

      String itemType = item.getStringAttribute("itemtype");
      if (itemType.equalsIgnoreCase(IFMEProjectItem.FMEProjectItemType.PROJECT.toString())) {
        String itemName = item.getStringAttribute("itemname");
        // Child projects the server lacks are imported first, by name from the same package
        // category, before their parent.
        if (!projectManager_.projectExists(itemName)) {
          IFMEConfigurationItem childProjectItem = projectCat.getItem("projects", itemName);
          logger_.inform(409689, projectName, childProjectItem.getName());
          importProject(childProjectItem, projectCat);
        }
      }
    }

    logger_.inform(409685, projectName);
    IFMEProject project = migBuilder_.buildProject(projectItem);

    // The user name is resolved in both branches; the owner is only resolved for new projects.
    String userName = getImportUser(projectItem.getStringAttribute("username"), 409537, projectName);

    if (projectExists) {
      logger_.inform(409687, projectName);
      projectManager_.importUpdateProject(project, lastSaved, userName);
    } else {
      String owner = getImportUser(projectItem.getStringAttribute("owner"), 409538, projectName);
      logger_.inform(409686, projectName);
      projectManager_.importProject(project, lastSaved, userName, owner);
    }

    IFMEConfigurationItemFile iconFileItem = projectItem.getFirstFile("project_icons");
    // A listed icon missing from the extracted package aborts the import.
    if (iconFileItem != null) {
      File iconFile = iconFileItem.getFile();
      if (iconFile != null && iconFile.exists()) {
        projectManager_.importProjectIcon(projectName, iconFile);
      } else {
        throw new FMEServerException(resBundle_.getMessage(
            409506, projectName, iconFileItem.getName()));
      }
    }
  }

  /*
   * Return the provided user name if the user exist in the server, otherwise, use the import user
   * name.
   */
  private String getImportUser(String userName, int msgKey, String objectName) {

    // A null or empty user falls back to the importing identity. So does any name missing from
    // userAccounts_, which also logs a warning under msgKey. userAccounts_ is filled by
    // initUserAccountList, so before that call every named owner falls back.
    if (userName == null || userName.isEmpty()) {
      return identity_.getID();
    }

    if (!userAccounts_.contains(userName)) {
      logger_.warn(msgKey, objectName, userName, identity_.getID());
      return identity_.getID();
    }

    return userName;
  }

  /**
   * Convert the string date param into date type.
   * 
   * @param dateFromImportPackage the date string from the import package, may be null
   * @return a date type
   */
  private Date getDate(String dateFromImportPackage) {

    // A null or unparsable date becomes the current time. parse may stop before the end of the
    // text, so trailing characters after a matching prefix are ignored.
    Date date = new Date();

    if (dateFromImportPackage != null) {
      try {
        date = sdf_.parse(dateFromImportPackage);
      } catch (ParseException e) {
        // just use current date if the string is not parsable
      }
    }
    return date;
  }

  /*
   * We cannot import "token" and "user" roles because they are internal-use roles.
   */
  private boolean isInternalRole(IFMEUserRole role) {
    // Roles with these prefixes skip the illegal-name warning on import.
    return role.getName().startsWith("user:") || role.getName().startsWith("token:");
  }

  private void initUserAccountList() throws FMEServerException {

    // Cleared first, so the set always reflects the server at the time of the last call.
    userAccounts_.clear();
    List<IFMEUserAccount> userAccountOnServer = securityManager_.getAllUserAccounts();
    for (IFMEUserAccount userAccount : userAccountOnServer) {
      userAccounts_.add(userAccount.getUserName());
    }
  }

  /**
   * Imports a password resets configuration item.
   * 
   * @param item the password resets configuration package item
   * @throws FMEServerException if an error occurs
   */
  private void importPasswordReset(IFMEConfigurationItem item) throws FMEServerException {

    // Update mode always overwrites; otherwise the package applies only while password reset is
    // disabled on the server.
    if (updateMode_) {
      logger_.inform(409722);
      overwritePasswordReset(item);

    } else {

      // not in update mode so only import if password reset is disabled on the server
      if (!passwordResetManager_.isPasswordResetEnabled()) {
        logger_.inform(409720);
        overwritePasswordReset(item);
      } else {
        logger_.inform(409716);
      }
    }
  }

  /**
   * Imports a version control configuration item.
   * 
   * @param item the version control configuration package item
   * @throws FMEServerException if an error occurs
   */
  private void importVersionControl(IFMEConfigurationItem item) throws FMEServerException {

    // Outside update mode, settings apply only while version control is disabled.
    if (updateMode_) {
      logger_.inform(409723);
      overwriteVersionControl(item);

    } else {

      // not in update mode so only import if version control is not enabled yet
      if (!versionControlManager_.getVersionControl().isEnabled()) {
        logger_.inform(409721);
        overwriteVersionControl(item);
      } else {
        logger_.inform(409717);
      }
    }
  }

  private void overwritePasswordReset(IFMEConfigurationItem item) throws FMEServerException {

    IFMEPasswordReset passwordReset = migBuilder_.buildPasswordReset(item);
    // The enabled flag is set before the other settings are stored.
    passwordResetManager_.enablePasswordReset(passwordReset.isEnabled());
    passwordResetManager_.updatePasswordReset(passwordReset);
  }

  private void overwriteVersionControl(IFMEConfigurationItem item) throws FMEServerException {
    versionControlManager_.updateVersionControl(migBuilder_.buildVersionControl(item));
  }

  /*
   * Import an automation's information. An existing, enabled automation is disabled before it is
   * updated. Returns true if an object was created or updated.
   */
  private boolean importAutomation(IFMEConfigurationItem automationItem)
      throws FMEServerException {

    UUID id = Utils.toUuid(automationItem.getName(), resBundle_);
    String name = automationItem.getStringAttribute("name");

    boolean exists = automationManager_.automationExists(id);
    if (exists && !updateMode_) {
      logger_.inform(409729, name);
      return false;
    }

    Date lastCreated = getDate(automationItem.getStringAttribute("datecreated"));
    Date lastSaved = getDate(automationItem.getStringAttribute("dateupdated"));

    logger_.inform(409730, name);
    IFMEAutomation automation = migBuilder_.buildAutomation(automationItem);    
    List<IFMEAutomationNode> nodes = migBuilder_.buildAutomationNodes(automationItem);
    List<IFMEAutomationLink> links = migBuilder_.buildAutomationLinks(automationItem);
    Map<String, String> globals = migBuilder_.buildAutomationGlobals(automationItem);
    String thumbnail = migBuilder_.buildAutomationThumbnail(automationItem);

    if (exists) {
      // An enabled automation is disabled before its definition is replaced. It is re-enabled only
      // if the caller queues it for enableAutomations.
      if (automationManager_.getAutomation(id).getIsEnabled()) {
        disableAutomation(id);
      }
      
      logger_.inform(409732, name);
      automationManager_.importUpdateAutomation(automation.getId(), automation.getName(),
          automation.getTags(), lastSaved);
    } else {
      String owner = getImportUser(automationItem.getStringAttribute("owner"), 409733, name);
      logger_.inform(409731, name);
      automationManager_.importCreateAutomation(automation.getId(), automation.getName(),
          automation.getTags(), owner, lastCreated, lastSaved);
    }

    logger_.inform(409734, name);
    automationManager_.commit(automation.getId(), nodes, links, globals);
    // A missing thumbnail is stored as an empty string rather than null.
    automationManager_.updateThumbnail(automation.getId(), StringUtils.defaultString(thumbnail));

    return true;
  }

  /**
   * Imports a password rules configuration item.
   * 
   * @param item the password rules configuration package item
   * @throws FMEServerException if an error occurs
   */
  private void importPasswordRules(IFMEConfigurationItem item) throws FMEServerException {

    // Outside update mode, rules apply only while password rules are disabled on the server.
    if (updateMode_) {
      logger_.inform(409735);
      overwritePasswordRules(item);

    } else {

      // Not in update mode so only import if password rules are not enabled on the server yet
      if (!passwordRuleManager_.getPasswordRuleInfo().isEnabled()) {
        logger_.inform(409751);
        overwritePasswordRules(item);
      } else {
        logger_.inform(409736);
      }
    }
  }

  private void overwritePasswordRules(IFMEConfigurationItem item) throws FMEServerException {

    Map<String, String> passwordRules = migBuilder_.buildPasswordRuleImport(item);
    for (Map.Entry<String, String> rule : passwordRules.entrySet()) {
      configurationManager_.updateConfigProperty(rule.getKey(), rule.getValue());
    }
  }

  /**
   * Imports a system email configuration item.
   * 
   * @param item the system email configuration package item
   * @throws FMEServerException if an error occurs
   */
  private void importSystemEmailSettings(IFMEConfigurationItem item) throws FMEServerException {

    // Outside update mode, settings apply only when no system email is defined yet.
    if (updateMode_) {
      logger_.inform(409743);
      overwriteSystemEmail(item);

    } else {

      // Not in update mode so just check whether system email has not been configured yet
      // if not, then update from import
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
   * Imports a user configuration item.
   * 
   * @param item the user config configuration package item
   * @throws FMEServerException if an error occurs
   */
  private void importUserConfiguration(IFMEConfigurationItem item) throws FMEServerException {

    UserConfig config = migBuilder_.buildUserConfig(item);
    String userName = config.getUserName();

    boolean userExists = securityManager_.userAccountExists(userName);
    if (!userExists) {
      logger_.inform(409739, userName);
      return;
    }

    // An empty UI config counts as none, so it is filled even outside update mode.
    boolean userUIConfigExists = !securityManager_.getUserUIConfig(userName).isEmpty();
    if (userUIConfigExists && !updateMode_) {
      logger_.inform(409740, userName);
      return;
    }

    logger_.inform(409741, userName);
    securityManager_.updateUserUIConfig(userName, config.getUIConfig());
  }

  /**
   * Imports a system event configuration item.
   * 
   * @param item the system event configuration package item
   * @throws FMEServerException if an error occurs
   */
  private void importSystemEventConfig(IFMEConfigurationItem item) throws FMEServerException {

    String name = item.getName();

    // System event configs are never created; only existing ones are updated, and only in update
    // mode.
    if (updateMode_) {
      boolean exists = systemEventManager_.eventConfigExists(name);
      if (!exists) {
        logger_.inform(409749);
        return;
      }
      logger_.inform(409746, name);
      IFMESystemEventConfig config = migBuilder_.buildSystemEventConfig(item);
      logger_.inform(409747, name);
      systemEventManager_.importUpdateSystemEventConfig(config);

    } else {
      logger_.inform(409748, name);
    }
  }

  /**
   * Imports a server app configuration item.
   * 
   * @param item the server app configuration package item
   * @param securityCat the security configuration package category
   * @throws FMEServerException if an error occurs
   */
  private void importServerApp(IFMEConfigurationItem item, IFMEConfigurationItem securityCat)
      throws FMEServerException {

    String appName = item.getName();
    boolean appExists = serverAppsManager_.serverAppExists(appName);
    if (appExists && !updateMode_) {
      logger_.inform(409760, appName);
      return;
    }

    Date lastSaved = getDate(item.getStringAttribute("lastsavedate"));

    logger_.inform(409761, appName);
    IFMEServerApp app = migBuilder_.buildServerApp(item);

    // The owner is resolved for updates too and passed to the manager.
    String owner = getImportUser(item.getStringAttribute("owner"), 409764, appName);
    if (appExists) {
      logger_.inform(409763, appName);
      boolean updated = serverAppsManager_.importUpdateServerApp(app, owner, lastSaved, logger_);
      // securityCat is read again in the app resource pass, so removing the entry here stops that
      // pass from changing this app's owner or permissions.
      if (!updated && securityCat != null) {
        // the app was not updated, so drop its app resource from the security import
        IFMEConfigurationItem serverAppCatItem =
            securityCat.getItem("app_resource_categories", "ServerApps");
        if (serverAppCatItem != null) {
          IFMEConfigurationItem appResItem = serverAppCatItem.getItem("app_resources", appName);
          if (appResItem != null) {
            serverAppCatItem.removeItem(appResItem);
          }
        }
      }
    } else {
      logger_.inform(409762, appName);
      serverAppsManager_.importAddServerApp(app, owner, lastSaved);
    }
    
    IFMEConfigurationItemFile iconFileItem = item.getFirstFile("icons");
    // A listed icon or heading image missing from the extracted package aborts the import.
    if (iconFileItem != null) {
      File iconFile = iconFileItem.getFile();
      if (iconFile != null && iconFile.exists()) {
        serverAppsManager_.importAppIcon(appName, iconFile);
      } else {
        throw new FMEServerException(resBundle_.getMessage(
            409506, appName, iconFileItem.getName()));
      }
    }
    
    IFMEConfigurationItemFile headingImageFileItem = item.getFirstFile("headingimage");
    if (headingImageFileItem != null) {
      File file = headingImageFileItem.getFile();
      if (file != null && file.exists()) {
        serverAppsManager_.importAppHeadingImage(appName, file);
      } else {
        throw new FMEServerException(resBundle_.getMessage(
            409506, appName, headingImageFileItem.getName()));
      }
    }
  }
}
