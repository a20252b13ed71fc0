package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * Base class for resolving import conflicts for migration packages.
 */
public abstract class BaseImportConflictResolver {
  /**
   * Subclasses use this to reach the managers that hold existing configuration and the resource
   * bundle used for ID conversion.
   */
  protected final MigrationRequestResource resources;
  protected final MessageLogger logger;

  /**
   * Both collaborators are stored as given and shared with subclasses.
   */
  protected BaseImportConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
    this.resources = resources;
    this.logger = logger;
  }

  /**
   * The subclasses shown here first clear their previous results, so the same resolver can scan
   * another package without old mappings carrying over.
   */
  protected abstract void scanForConflicts(IFMEConfigurationPackage pkg);

  /**
   * Scans run before resolving. The resolveConflictFor methods below do nothing by default, so a
   * subclass overrides only the item kinds whose IDs it rewrites. Every other kind passes through
   * unchanged.
   */
  protected abstract boolean hasConflicts();

  /** Resolve conflicts for roles */
  protected void resolveConflictForRoles(IFMEConfigurationItem item) {}

  /** Resolve conflicts for SAML configuration */
  protected void resolveConflictForSamlConfig(IFMEConfigurationItem item) {}

  /** Resolve conflicts for user accounts */
  protected void resolveConflictForAccounts(IFMEConfigurationItem item) {}

  /** Resolve conflicts for tokens */
  protected void resolveConflictForTokens(IFMEConfigurationItem item) {}

  /** Resolve conflicts for security categories */
  protected void resolveConflictForSecurityCategories(IFMEConfigurationItem item) {}

  /** Resolve conflicts for security app resources */
  protected void resolveConflictForSecurityAppResources(IFMEConfigurationItem item) {}

  /** Resolve conflicts for services */
  protected void resolveConflictForServices(IFMEConfigurationItem item) {}

  /** Resolve conflicts for repositories */
  protected void resolveConflictForRepositories(IFMEConfigurationItem item) {}

  /** Resolve conflicts for repository items */
  protected void resolveConflictForRepositoryItems(IFMEConfigurationItem item) {}

  /** Resolve conflicts for topics */
  protected void resolveConflictForTopics(IFMEConfigurationItem item) {}

  /** Resolve conflicts for subscriptions */
  protected void resolveConflictForSubscriptions(IFMEConfigurationItem item) {}

  /** Resolve conflicts for publications */
  protected void resolveConflictForPublications(IFMEConfigurationItem item) {}

  /** Resolve conflicts for schedules */
  protected void resolveConflictForSchedules(IFMEConfigurationItem item) {}

  /** Resolve conflicts for shared resources */
  protected void resolveConflictForSharedResources(IFMEConfigurationItem item) {}

  /** Resolve conflicts for named connections */
  protected void resolveConflictForNamedConnections(IFMEConfigurationItem item) {}

  /** Resolve conflicts for favorites */
  protected void resolveConflictForFavorites(IFMEConfigurationItem item) {}

  /** Resolve conflicts for streams */
  protected void resolveConflictForStreams(IFMEConfigurationItem item) {}

  /** Resolve conflicts for automations */
  protected void resolveConflictForAutomations(IFMEConfigurationItem item) {}

  /** Resolve conflicts for server apps */
  protected void resolveConflictForServerApps(IFMEConfigurationItem item) {}

  /** Resolve conflicts for server AR apps */
  protected void resolveConflictForServerARApps(IFMEConfigurationItem item) {}

  /** Resolve conflicts for server app suites */
  protected void resolveConflictForServerAppSuites(IFMEConfigurationItem item) {}

  /** Resolve conflicts for server automation apps */
  protected void resolveConflictForServerAutomationApps(IFMEConfigurationItem item) {}

  /** Resolve conflicts for projects */
  protected void resolveConflictForProjects(IFMEConfigurationItem item) {}

  /** Resolve conflicts for user configs */
  protected void resolveConflictForUserConfigs(IFMEConfigurationItem item) {}

  /** Resolve conflicts for LDAP servers */
  protected void resolveConflictForLdapServers(IFMEConfigurationItem item) {}

  /** Resolve conflicts for data virtualization */
  protected void resolveConflictForDataVirtualization(IFMEConfigurationItem item) {}

  /** Resolve conflicts for deployment parameters */
  protected void resolveConflictForDeploymentParameters(IFMEConfigurationItem item) {}
}
