/*
 * Translates server configuration objects to and from IFMEConfigurationItem trees for
 * configuration migration. Each export method creates an item under a fixed type string, keyed by
 * a name or id, and fills it with typed attributes and child items. The matching import method
 * reads the same attribute and child names back into a domain object. Repository items also attach
 * files fetched from an IRepositoryManager, and shared private helpers write and read nested
 * structures such as property accessors, transformation requests and automation nodes. An instance
 * carries a date formatter and an exclude-sensitive-data flag used during export, plus a logger
 * and a resource bundle that must be set before exports that log and before imports that convert
 * ids or throw.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.FMEEngineAssignRule;
import COM.elrolix.fmeserver.FMEEngineAssignRuleType;
import COM.elrolix.fmeserver.FMEJobRoutingRule;
import COM.elrolix.fmeserver.FMEJobRoutingRuleType;
import COM.elrolix.fmeserver.IRepositoryConstants;
import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.PasswordRule;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEDataCollection;
import COM.elrolix.fmeserver.api.FMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEPasswordReset;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMERepository;
import COM.elrolix.fmeserver.api.FMERepositoryItem;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEService;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMEVersionControl;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEDataCollection;
import COM.elrolix.fmeserver.api.IFMEItem;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEPasswordReset;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEResource;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEVersionControl;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParameterDataSource;
import COM.elrolix.fmeserver.api.apps.FMEDynamicParametersConfig;
import COM.elrolix.fmeserver.api.apps.FMEServerARApp;
import COM.elrolix.fmeserver.api.apps.FMEServerApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.FMEServerAppStyling;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.FMEServerAutomationApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAutomationAppParameter;
import COM.elrolix.fmeserver.api.apps.IFMEDynamicParametersConfig;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppStyling;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationAppParameter;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.FMERetryPolicy;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMERetryPolicy;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.FMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.FMELocation;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.configuration.FMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.FMEPasswordReuseCheckConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordReuseCheckConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.deploymentparameter.FMEDeploymentParameter;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerType;
import COM.elrolix.fmeserver.api.management.security.FMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.FMESAMLAttributeMap;
import COM.elrolix.fmeserver.api.management.security.FMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.FMESAMLIdentityProvider;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEPasswordHistory;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLAttributeMap;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLIdentityProvider;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.packages.FMEPackage;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.project.FMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.schedule.FMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.FMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.FMETrigger;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.api.schedule.IFMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileType;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.streams.FMEStream;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationApi;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpoint;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpointParameter;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpointResponseStatusCode;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpointWorkspaceDetails;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpointWorkspaceStatus;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationProperty;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationPropertyType;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationRequestBody;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationRequestContentType;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationSchema;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationTag;
import COM.elrolix.fmeserver.datavirtualization.EndpointOperation;
import COM.elrolix.fmeserver.datavirtualization.EndpointParameterLocation;
import COM.elrolix.fmeserver.datavirtualization.EndpointParameterType;
import COM.elrolix.fmeserver.datavirtualization.EndpointResponseContentType;
import COM.elrolix.fmeserver.datavirtualization.EndpointResponseType;
import COM.elrolix.fmeserver.datavirtualization.UpdateDataVirtualizationApi;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineConnectionStatus;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineInfo;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Apart from the four fields below, instances hold no state, so one instance configured through
 * the setters can build any number of items. The setters should run before the build calls,
 * because each build method reads the fields when it runs.
 */
public class ConfigurationItemBuilder implements
    IFMEServerMessageConstants, IFMEConfigurationMigrationConstants, IConfigurationItemBuilder {

  /**
   * Formats export timestamps such as lastpublishdate, lastsavedate and the automation dates with
   * millisecond precision: year, month and day, then hours, minutes, seconds and milliseconds.
   * Import methods here never parse with it; packages, deployment parameters and data
   * virtualization APIs take a caller-supplied Function<String, Date> instead. SimpleDateFormat
   * keeps mutable state while formatting, so one instance must not format from several threads at
   * once.
   */
  private final SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * When true, export drops values treated as sensitive and logs one info message per dropped
   * value. These are encrypted property values (the whole property), encrypted published
   * parameters, the account password hash with its uid and version, app and automation app token
   * values, encrypted automation node parameters, encrypted manual parameter defaults and
   * encrypted app parameter values. FMEEncryptionUtils.isEncrypted judges most values; node
   * parameters instead use the node's own list of encrypted keys.
   */
  private boolean excludeSensitiveData_ = false;

  /**
   * Null until setLogger is called. It is dereferenced whenever an exclusion is logged and
   * whenever a workspace resource file is missing, so it must be set before exporting with
   * excludeSensitiveData_ on and before exporting workspaces.
   */
  private MessageLogger logger_ = null;
  /**
   * Null until setResourceBundle is called. It supplies the messages for the FMEServerExceptions
   * thrown here and is handed to every Utils.to...Uuid conversion on import, so imports and
   * buildRepositoryItemFromConfigItem need it set first.
   */
  private IFMEResourceBundle resourceBundle_ = null;

  /**
   * Only affects items built after the call; items already returned keep whatever they were built
   * with.
   */
  public void setExcludeSensitiveData(boolean excludeSensitiveData) {
    excludeSensitiveData_ = excludeSensitiveData;
  }

  public void setLogger(MessageLogger logger) {
    logger_ = logger;
  }

  public void setResourceBundle(IFMEResourceBundle resourceBundle) {
    resourceBundle_ = resourceBundle;
  }

  /**
   * Keys the item by type "services" and the service name. It writes one registration flag per
   * repository item kind (workspace, custom format, custom transformer, template) by asking the
   * service about each ItemType. The property accessor becomes a nested PROPERTY_ACCESSOR child so
   * buildService can find it with getFirstItem. ownerid is written here but buildService doesn't
   * read it.
   */
  @Override
  public IFMEConfigurationItem buildServiceItem(IFMEService service) {
    FMEConfigurationItem item = new FMEConfigurationItem("services", service.getName());

    item.setStringAttribute("name", service.getName());
    item.setStringAttribute("display_name", service.getDisplayName());
    item.setStringAttribute("description", service.getDescription());
    item.setStringAttribute("url_pattern", service.getURLPattern());
    item.setUuidAttribute("ownerid", service.getOwnerID());
    item.setBooleanAttribute("is_enabled", service.getIsEnabled());
    item.setBooleanAttribute("is_workspace_reg_allowed",
        service.getIsItemRegistrationAllowed(IFMEItem.ItemType.WORKSPACE));
    item.setBooleanAttribute("is_customformat_reg_allowed",
        service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMFORMAT));
    item.setBooleanAttribute("is_customtransform_reg_allowed",
        service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMTRANSFORM));
    item.setBooleanAttribute("is_template_reg_allowed",
        service.getIsItemRegistrationAllowed(IFMEItem.ItemType.TEMPLATE));
    // The accessor child is the only nested item, so it passes through the encrypted-property
    // exclusion in buildPropertyAccessorItem while the scalar attributes above are always written.
    item.addItem(buildPropertyAccessorItem(service.getPropertyAccessor()));

    return item;
  }

  @Override
  public IFMEService buildService(IFMEConfigurationItem item) {
    // The accessor is rebuilt before the service and attached afterwards through
    // setPropertyAccessor, because the constructor takes only the scalar fields. The nine
    // constructor arguments follow the attribute order of buildServiceItem, and the name comes
    // from the name attribute, not from the item's key.
    IFMEPropertyAccessor propManager = buildPropertyAccessor(item.getFirstItem(
        "PROPERTY_ACCESSOR"));
    FMEService service = new FMEService(
        item.getStringAttribute("name"),
        item.getStringAttribute("display_name"),
        item.getStringAttribute("description"),
        item.getStringAttribute("url_pattern"),
        item.getBooleanAttribute("is_enabled"),
        item.getBooleanAttribute("is_workspace_reg_allowed"),
        item.getBooleanAttribute("is_customformat_reg_allowed"),
        item.getBooleanAttribute("is_customtransform_reg_allowed"),
        item.getBooleanAttribute("is_template_reg_allowed"));
    service.setPropertyAccessor(propManager);
    return service;
  }

  /**
   * Only the description and owner are kept; the repository's workspaces, templates and other
   * contents are exported as separate items by the per-kind builders below.
   */
  @Override
  public IFMEConfigurationItem buildRepositoryItem(IFMERepository rep) {
    FMEConfigurationItem item = new FMEConfigurationItem("repositories",
        rep.getName());
    item.setStringAttribute("description", rep.getDescription());
    item.setUuidAttribute("ownerid", rep.getOwnerID());

    return item;
  }

  /**
   * Rebuilds the repository with a null first argument, the item key as name and the description;
   * ownerid, written on export, isn't restored here.
   */
  @Override
  public IFMERepository buildRepository(IFMEConfigurationItem repositoryItem) {
    return new FMERepository(null, repositoryItem.getName(),
        repositoryItem.getStringAttribute("description"));
  }

  /**
   * Same as the overload above, but the caller chooses the name, so an import can place the
   * exported repository under a name other than the one in the item key.
   */
  @Override
  public IFMERepository buildRepository(IFMEConfigurationItem repositoryItem, String repositoryName) {
    return new FMERepository(null, repositoryName,
        repositoryItem.getStringAttribute("description"));
  }

  /**
   * The main file goes under the group "custom_format_files", named after the format. Each listed
   * resource is fetched by format name and resource name and added under "resource_files". A null
   * resource list just means no resource files. Unlike buildWorkspaceItem, resource files are
   * added without checking that they exist. The thumbnail string is copied last through
   * addItemThumbnail.
   */
  @Override
  public IFMEConfigurationItem buildCustomFormatItem(String repository,
      IFMECustomFormat cf, IRepositoryManager repositoryManager) throws FMEServerException {
    FMEConfigurationItem item = new FMEConfigurationItem(
        "custom_formats", cf.getName());
    item.addFile(new FMEConfigurationItemFile(
        "custom_format_files",
        cf.getName(),
        repositoryManager.getItem(repository, cf.getName())));
    // The publish date is formatted with sdf_, so it shares the millisecond-precision text form
    // used by every other repository item and by apps and automations.
    item.setStringAttribute("lastpublishdate",
        sdf_.format(cf.getLastPublishDate()));
    item.setUuidAttribute("lastsaveuserid", cf.getUserID());

    List<IFMEResource> resources = cf.getResources();
    if (resources != null) {
      for (IFMEResource resource : resources) {
        item.addFile(new FMEConfigurationItemFile(
            "resource_files",
            resource.getName(),
            repositoryManager.getItemResource(repository, cf.getName(),
                resource.getName())));
      }
    }

    addItemThumbnail(repositoryManager, item, repository, cf.getName());
    return item;
  }

  /**
   * Same layout as buildCustomFormatItem with the group "custom_transformer_files": main file,
   * publish date through sdf_, last-save user, resource files under "resource_files", then the
   * thumbnail.
   */
  @Override
  public IFMEConfigurationItem buildCustomTransformerItem(String repository,
      IFMECustomTransformer ct, IRepositoryManager repositoryManager) throws FMEServerException {
    FMEConfigurationItem item = new FMEConfigurationItem(
        "custom_transformers", ct.getName());
    item.addFile(new FMEConfigurationItemFile(
        "custom_transformer_files",
        ct.getName(),
        repositoryManager.getItem(repository, ct.getName())));
    item.setStringAttribute("lastpublishdate",
        sdf_.format(ct.getLastPublishDate()));
    item.setUuidAttribute("lastsaveuserid", ct.getUserID());

    List<IFMEResource> resources = ct.getResources();
    if (resources != null) {
      for (IFMEResource resource : resources) {
        item.addFile(new FMEConfigurationItemFile(
            "resource_files",
            resource.getName(),
            repositoryManager.getItemResource(repository, ct.getName(),
                resource.getName())));
      }
    }

    addItemThumbnail(repositoryManager, item, repository, ct.getName());
    return item;
  }

  /**
   * Same layout as the custom format and transformer builders, with the main file under
   * "template_files".
   */
  @Override
  public IFMEConfigurationItem buildTemplateItem(String repository, IFMETemplate template,
      IRepositoryManager repositoryManager) throws FMEServerException {
    FMEConfigurationItem item = new FMEConfigurationItem("templates",
        template.getName());
    item.addFile(new FMEConfigurationItemFile(
        "template_files",
        template.getName(),
        repositoryManager.getItem(repository, template.getName())));
    item.setStringAttribute("lastpublishdate",
        sdf_.format(template.getLastPublishDate()));
    item.setUuidAttribute("lastsaveuserid", template.getUserID());

    List<IFMEResource> resources = template.getResources();
    if (resources != null) {
      for (IFMEResource resource : resources) {
        item.addFile(new FMEConfigurationItemFile(
            "resource_files",
            resource.getName(),
            repositoryManager.getItemResource(repository, template.getName(),
                resource.getName())));
      }
    }

    addItemThumbnail(repositoryManager, item, repository, template.getName());
    return item;
  }

  /**
   * Workspace variant of the repository item builders, with the main file under "workspace_files".
   * Each resource file must exist; otherwise a warning naming the resource is logged and export
   * continues without it. A workspace with a missing resource therefore still produces an item.
   */
  @Override
  public IFMEConfigurationItem buildWorkspaceItem(String repository, IFMEWorkspace workspace,
      IRepositoryManager repositoryManager) throws FMEServerException {
    FMEConfigurationItem item = new FMEConfigurationItem("workspaces",
        workspace.getName());
    item.addFile(new FMEConfigurationItemFile(
        "workspace_files",
        workspace.getName(),
        repositoryManager.getItem(repository, workspace.getName())));
    item.setStringAttribute("lastpublishdate",
        sdf_.format(workspace.getLastPublishDate()));
    item.setUuidAttribute("lastsaveuserid", workspace.getUserID());

    // add item resources with files
    if (workspace.getResources() != null) {
      for (IFMEResource resource : workspace.getResources()) {
        File resourceFile = repositoryManager.getItemResource(repository,
            workspace.getName(), resource.getName());
        // getItemResource may return null or a path that isn't on disk. Both cases are skipped
        // after the warning, which needs logger_ to be set.
        if(resourceFile != null && resourceFile.exists()) {
          item.addFile(new FMEConfigurationItemFile(
              "resource_files", resource.getName(),
              resourceFile));
        } else {
          logger_.warn(IFMEServerInternalConstants.kRestMigLogExportItemResourceNotFound, new Object[]{resource.getName()});
        }
      }
    }

    addItemThumbnail(repositoryManager, item, repository, workspace.getName());
    return item;
  }

  /**
   * Turns an imported item back into an FMERepositoryItem carrying its file. The item type picks
   * the file group it was exported under. For example, type "templates" maps to TEMPLATE, its file
   * is read from "template_files", and the result's type is that enum's toString in lower case. A
   * type mapping to UNKNOWN is rejected with an FMEServerException, and so is a missing file.
   */
  public FMERepositoryItem buildRepositoryItemFromConfigItem(String repositoryName,
      IFMEConfigurationItem item) throws FMEServerException {
    String name = item.getName();
    IRepositoryConstants.RepositoryItemType type = getItemTypeFromMigrationType(item.getType());
    String fileType;
    switch(type){
      case WORKSPACE:
        fileType = "workspace_files";
        break;
      case TEMPLATE:
        fileType = "template_files";
        break;
      case CUSTOMFORMAT:
        fileType = "custom_format_files";
        break;
      case CUSTOMTRANSFORM:
        fileType = "custom_transformer_files";
        break;
      case UNKNOWN:
      default:
        throw new FMEServerException(resourceBundle_.getMessage(IFMEServerInternalConstants.kResMigLogInvalidItemType,
            new Object[]{"repository", item.getType()}));
    }
    // Only the first file in the group is used. The group must hold at least one entry, the main
    // file added first on export; resource files live under a different group and are not touched
    // here.
    IFMEConfigurationItemFile itemFile = item.getFiles(fileType).get(0);
    File file = itemFile.getFile();
    // Checks both that a file was attached and that it exists on disk; the message names the item
    // and the file entry so the missing piece can be located.
    if (file == null || !file.exists()) {
      throw new FMEServerException(resourceBundle_.getMessage(IFMEServerInternalConstants.kResMigLogImportConfigItemMissingFile,
          new Object[]{item.getName(), itemFile.getName()}));
    }
    return new FMERepositoryItem(repositoryName, name, type.toString().toLowerCase(), file);
  }

  /**
   * Accepts both the item type strings such as "workspaces" and the file group names such as
   * "workspace_files", so either kind resolves to the same repository item kind. Anything else,
   * including a type from another section such as "services", yields UNKNOWN, which
   * buildRepositoryItemFromConfigItem turns into an exception.
   */
  private IRepositoryConstants.RepositoryItemType getItemTypeFromMigrationType(String typeStr) {
    IRepositoryConstants.RepositoryItemType type;
    switch (typeStr) {
      case "workspaces":
      case "workspace_files":
        type = IRepositoryConstants.RepositoryItemType.WORKSPACE;
        break;
      case "templates":
      case "template_files":
        type = IRepositoryConstants.RepositoryItemType.TEMPLATE;
        break;
      case "custom_formats":
      case "custom_format_files":
        type = IRepositoryConstants.RepositoryItemType.CUSTOMFORMAT;
        break;
      case "custom_transformers":
      case "custom_transformer_files":
        type = IRepositoryConstants.RepositoryItemType.CUSTOMTRANSFORM;
        break;
      default:
        type = IRepositoryConstants.RepositoryItemType.UNKNOWN;
    }
    return type;
  }

  /**
   * Stores the thumbnail exactly as the repository manager returns it. An FMEServerException from
   * the manager propagates and aborts the whole item export.
   */
  private void addItemThumbnail(IRepositoryManager manager, IFMEConfigurationItem item,
      String repository, String itemName) throws FMEServerException {
    String thumbnail = manager.getItemThumbnail(repository, itemName);
    item.setStringAttribute("thumbnail", thumbnail);
  }

  /**
   * Serializes every property into a three-level tree. PROPERTY_ACCESSOR holds one PROPERTY child
   * per property, with category, name and value. Each PROPERTY holds one ATTRIBUTE child per
   * attribute name. Values pass through FMEParsableTextEncode here and FMEParsableTextDecode in
   * buildPropertyAccessor, so the pair round-trips the raw values. With excludeSensitiveData_ set,
   * a property whose value is encrypted is skipped as a whole, attributes included, and only
   * logged by category and name.
   */
  @Override
  public IFMEConfigurationItem buildPropertyAccessorItem(IFMEPropertyAccessor propertyAccessor) {
    IFMEConfigurationItem propAccessorItem = new FMEConfigurationItem(
        "PROPERTY_ACCESSOR");

    for (IFMEProperty prop : propertyAccessor.getAllPropertyObjects()) {
      if (excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(prop.getValue())) {
        logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeProperty, new Object[]{prop.getCategory(), prop.getName()});
        continue;
      }
      IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
      propItem.setStringAttribute("category", prop.getCategory());
      propItem.setStringAttribute("name", prop.getName());
      propItem.setStringAttribute("value",
          FMEParsableTextUtil.FMEParsableTextEncode(prop.getValue()));
      for (String propName : prop.getAllAttributeNames()) {
        String propValue =
            FMEParsableTextUtil.FMEParsableTextEncode(prop.getAttribute(propName));
        IFMEConfigurationItem attributeItem = new FMEConfigurationItem("ATTRIBUTE");
        attributeItem.setStringAttribute("name", propName);
        attributeItem.setStringAttribute("value", propValue);
        propItem.addItem(attributeItem);
      }
      propAccessorItem.addItem(propItem);
    }

    return propAccessorItem;
  }

  @Override
  public IFMEPropertyAccessor buildPropertyAccessor(IFMEConfigurationItem item) {
    FMEPropertyAccessor propMgr = new FMEPropertyAccessor();
    for (IFMEConfigurationItem propItem : item
        .getItems("PROPERTY")) {
      String category = propItem.getStringAttribute("category");
      String name = propItem.getStringAttribute("name");
      String value = FMEParsableTextUtil.FMEParsableTextDecode(
          propItem.getStringAttribute("value"));
      FMEProperty property = new FMEProperty(category, name, value, null);
      for (IFMEConfigurationItem attributeItem : propItem
          .getItems("ATTRIBUTE")) {
        String attributeName = attributeItem.getStringAttribute("name");
        String attributeValue = FMEParsableTextUtil.FMEParsableTextDecode(
            attributeItem.getStringAttribute("value"));
        property.setAttribute(attributeName, attributeValue);
      }
      propMgr.setProperty(property);
    }
    return propMgr;
  }

  /**
   * Casts the task config to the transformation kind and the task to FMETask for its id and tags,
   * so only tasks of those concrete types can be exported. The item is keyed by the task id and
   * holds a TRANSFORMATIONTASKCONFIG child. It also holds at most one trigger child, chosen by the
   * trigger's runtime type; a trigger of any other type adds none. Last come one name-only "tag"
   * child per tag.
   */
  @Override
  public IFMEConfigurationItem buildTaskItem(IFMETask task) {
    IFMETransformationTaskConfig taskConfig = (IFMETransformationTaskConfig) task
        .getTaskConfig();

    FMEConfigurationItem item = new FMEConfigurationItem("tasks",
        ((FMETask) task).getId());
    item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    item.setBooleanAttribute("isskipifjobrunning",
        task.getIsSkipIfJobRunning());
    item.setUuidAttribute("ownerid", task.getOwnerID());
    item.setUuidAttribute("lastsaveuserid", task.getUserID());
    item.setStringAttribute("lastupdateddate",
        sdf_.format(task.getLastUpdatedDate()));
    item.addItem(buildTransformationTaskConfigItem(taskConfig));

    IFMETrigger fmeTrigger = task.getTrigger();
    if (fmeTrigger instanceof IFMEDateIntervalTrigger) {
      item.addItem(buildDateIntervalTriggerItem((IFMEDateIntervalTrigger) fmeTrigger));
    } else if (fmeTrigger instanceof IFMECronTrigger) {
      item.addItem(buildCronTriggerItem((IFMECronTrigger) fmeTrigger));
    }

    for (String tag : ((FMETask) task).getTags()) {
      item.addItem(new FMEConfigurationItem("tag", tag));
    }

    return item;
  }

  /**
   * Reads the children written by buildTaskItem. The config stays null when no
   * TRANSFORMATIONTASKCONFIG child exists. A DATEINTERVALTRIGGER child wins over a CRONTRIGGER
   * child, and with neither the trigger is null. The item key must be a UUID string, or
   * UUID.fromString throws IllegalArgumentException. Owner, last-save user and lastupdateddate are
   * not restored here.
   */
  @Override
  public IFMETask buildTask(IFMEConfigurationItem item) {
    FMETransformationTaskConfig config = null;
    IFMEConfigurationItem configItem = item.getFirstItem("TRANSFORMATIONTASKCONFIG");
    if (configItem != null) {
      config = buildTransformationTaskConfig(configItem);
    }

    IFMETrigger trigger = null;
    IFMEConfigurationItem dateIntervalTriggerItem
        = item.getFirstItem("DATEINTERVALTRIGGER");
    if (dateIntervalTriggerItem != null) {
      trigger = buildDateIntervalTrigger(dateIntervalTriggerItem);
    } else {
      IFMEConfigurationItem cronTriggerItem = item.getFirstItem("CRONTRIGGER");
      if (cronTriggerItem != null) {
        trigger = buildCronTrigger(cronTriggerItem);
      }
    }

    FMETask task = new FMETask(
        UUID.fromString(item.getName()),
        (IFMETaskConfig) config,
        trigger,
        item.getBooleanAttribute("is_enabled"),
        item.getBooleanAttribute("isskipifjobrunning"));

    // Tags keep the order of their child items; each tag is the child's name, matching the
    // name-only "tag" children written on export.
    List<String> tags = new ArrayList<>();
    for (IFMEConfigurationItem tagItem : item.getItems("tag")) {
      tags.add(tagItem.getName());
    }
    task.setTags(tags);

    return task;
  }

  /**
   * Rebuilds a request from the four child groups written by buildTransformationRequestItem; in
   * each, an attribute name is a parameter or directive name and its value the value.
   * PUBLISHED_PARAMETER, FME_DIRECTIVE and TM_DIRECTIVE are dereferenced directly and so must be
   * present, while NM_DIRECTIVE is checked for null and may be absent. Published parameters
   * excluded as encrypted on export are simply missing here.
   */
  private FMETransformationRequest buildTransformationRequest(IFMEConfigurationItem item) {
    FMETransformationRequest request = new FMETransformationRequest(
        item.getStringAttribute("subsection"), item.getStringAttribute("workspacepath"));
    
    IFMEConfigurationItem itemPubParam = item.getFirstItem("PUBLISHED_PARAMETER");
    for (IFMEConfigurationItemAttribute attrib : itemPubParam.getAttributes()) {
      request.setPublishedParameter(attrib.getName(), attrib.getValue());
    }

    IFMEConfigurationItem itemFMEDirective = item.getFirstItem("FME_DIRECTIVE");
    for (IFMEConfigurationItemAttribute attrib : itemFMEDirective.getAttributes()) {
      request.setFMEDirective(attrib.getName(), attrib.getValue());
    }
    
    IFMEConfigurationItem itemTMDirective = item.getFirstItem("TM_DIRECTIVE");
    for (IFMEConfigurationItemAttribute attrib : itemTMDirective.getAttributes()) {
      request.setTMDirective(attrib.getName(), attrib.getValue());
    }
    
    IFMEConfigurationItem itemNMDirective = item.getFirstItem("NM_DIRECTIVE");
    if (itemNMDirective != null){
        for (IFMEConfigurationItemAttribute attrib : itemNMDirective.getAttributes()) {
          request.setNMDirective(attrib.getName(), attrib.getValue());
        }
    }
    return request;
  }

  /**
   * Writes the subsection, the workspace path and four child groups in the order
   * PUBLISHED_PARAMETER, FME_DIRECTIVE, TM_DIRECTIVE, NM_DIRECTIVE. All four are added even when
   * empty, which buildTransformationRequest relies on for the first three.
   */
  private IFMEConfigurationItem buildTransformationRequestItem(IFMETransformationRequest transformationRequest) {
    IFMEConfigurationItem item = new FMEConfigurationItem("TRANSFORMATION_REQUEST");
    item.setStringAttribute("subsection", transformationRequest.getSubsection());
    item.setStringAttribute("workspacepath", transformationRequest.getWorkspacePath());

    IFMEConfigurationItem itemPubParam = new FMEConfigurationItem("PUBLISHED_PARAMETER");
    for (Map.Entry<String, String> param : transformationRequest.getPublishedParameters().entrySet()) {
      // Only published parameters are filtered for encryption; directive values are copied
      // unchanged. The log message names the workspace path and the parameter key.
      if (excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(param.getValue())) {
        logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeParameter, new Object[]{transformationRequest.getWorkspacePath(), param.getKey()});
        continue;
      }
      itemPubParam.setStringAttribute(param.getKey(), param.getValue());
    }
    item.addItem(itemPubParam);

    IFMEConfigurationItem itemFMEDirective = new FMEConfigurationItem("FME_DIRECTIVE");
    for (Map.Entry<String, String> directive : transformationRequest.getFMEDirectives().entrySet()) {
      itemFMEDirective.setStringAttribute(directive.getKey(), directive.getValue());
    }
    item.addItem(itemFMEDirective);

    IFMEConfigurationItem itemTMDirective = new FMEConfigurationItem("TM_DIRECTIVE");
    for (Map.Entry<String, Object> directive : transformationRequest.getTMDirectives().entrySet()) {
      // TM directive values are arbitrary objects stored through String.valueOf, so they come back
      // as strings on import: an Integer 5 becomes "5" and a null value becomes "null".
      itemTMDirective.setStringAttribute(directive.getKey(), String.valueOf(directive.getValue()));
    }
    item.addItem(itemTMDirective);
    
    IFMEConfigurationItem itemNMDirective = new FMEConfigurationItem("NM_DIRECTIVE");
    for (Map.Entry<String, String> directive : transformationRequest.getNMDirectives().entrySet()) {
      itemNMDirective.setStringAttribute(directive.getKey(), directive.getValue());
    }
    item.addItem(itemNMDirective);

    return item;
  }

  /**
   * Category, name and description come from attributes and the request from a
   * TRANSFORMATION_REQUEST child. That child must exist because it is passed straight to
   * buildTransformationRequest.
   */
  private FMETransformationTaskConfig buildTransformationTaskConfig(IFMEConfigurationItem item) {
    return new FMETransformationTaskConfig(
        item.getStringAttribute("category"),
        item.getStringAttribute("name"),
        item.getStringAttribute("description"),
        buildTransformationRequest(item.getFirstItem("TRANSFORMATION_REQUEST")));
  }

  private IFMEConfigurationItem buildTransformationTaskConfigItem(IFMETransformationTaskConfig config) {
    IFMEConfigurationItem item = new FMEConfigurationItem("TRANSFORMATIONTASKCONFIG");
    item.setStringAttribute("category", config.getCategory());
    item.setStringAttribute("name", config.getName());
    item.setStringAttribute("description", config.getDescription());
    item.addItem(buildTransformationRequestItem(config.getTransformationRequest()));
    return item;
  }

  /**
   * Start and end times go through FMETrigger.fromDate and are read back with FMETrigger.toDate.
   * The recurrence type and interval unit are stored with toString and rebuilt with valueOf in
   * buildDateIntervalTrigger, so their toString must match the constant names for the round trip.
   * repeatinterval is an int.
   */
  private IFMEConfigurationItem buildDateIntervalTriggerItem(IFMEDateIntervalTrigger dateIntervalTrigger) {
    IFMEConfigurationItem item = new FMEConfigurationItem("DATEINTERVALTRIGGER");
    item.setStringAttribute("starttime", FMETrigger.fromDate(dateIntervalTrigger.getStartTime()));
    item.setStringAttribute("endtime", FMETrigger.fromDate(dateIntervalTrigger.getEndTime()));

    item.setStringAttribute("type", dateIntervalTrigger.getType().toString());
    item.setStringAttribute("intervalunit", dateIntervalTrigger.getIntervalUnit().toString());
    item.setIntAttribute("repeatinterval", dateIntervalTrigger.getRepeatInterval());

    return item;
  }

  /**
   * The constructor takes the interval unit and repeat interval before the recurrence type, unlike
   * the attribute order on export.
   */
  private FMEDateIntervalTrigger buildDateIntervalTrigger(IFMEConfigurationItem item) {
    return new FMEDateIntervalTrigger(
        FMETrigger.toDate(item.getStringAttribute("starttime")),
        FMETrigger.toDate(item.getStringAttribute("endtime")),
        IFMEDateIntervalTrigger.IntervalUnit.valueOf(item.getStringAttribute("intervalunit")),
        item.getIntAttribute("repeatinterval"),
        FMETriggerRecurrenceType.valueOf(item.getStringAttribute("type")));
  }

  /**
   * Same start, end and recurrence type handling as the date interval trigger, with the cron
   * expression kept as a plain string.
   */
  private IFMEConfigurationItem buildCronTriggerItem(IFMECronTrigger cronTrigger) {
    IFMEConfigurationItem item = new FMEConfigurationItem("CRONTRIGGER");
    item.setStringAttribute("starttime", FMETrigger.fromDate(cronTrigger.getStartTime()));
    item.setStringAttribute("endtime", FMETrigger.fromDate(cronTrigger.getEndTime()));

    item.setStringAttribute("type", cronTrigger.getType().toString());
    item.setStringAttribute("cronexpression", cronTrigger.getCronExpression());

    return item;
  }

  private IFMECronTrigger buildCronTrigger(IFMEConfigurationItem item) {
    return new FMECronTrigger(
        FMETrigger.toDate(item.getStringAttribute("starttime")),
        FMETrigger.toDate(item.getStringAttribute("endtime")),
        item.getStringAttribute("cronexpression"),
        FMETriggerRecurrenceType.valueOf(item.getStringAttribute("type")));
  }

  /**
   * A category is exported by name only, with no attributes and no import counterpart in this
   * class.
   */
  @Override
  public IFMEConfigurationItem buildCategoryItem(IFMECategory category) {
    return new FMEConfigurationItem("app_resource_categories", category.getName());
  }

  /**
   * The item key is converted with Utils.toUserRoleUuid, which takes the resource bundle, so
   * resourceBundle_ must be set. The type must match an FMEUserRoleType constant, or valueOf
   * throws IllegalArgumentException.
   */
  @Override
  public IFMEUserRole buildUserRole(IFMEConfigurationItem item) throws FMEServerException {
    FMEUserRoleType type = FMEUserRoleType.valueOf(item.getStringAttribute("type"));
    String name = item.getStringAttribute("name");
    boolean internal = item.getBooleanAttribute("isinternal");

    return new FMEUserRole(Utils.toUserRoleUuid(item.getName(), resourceBundle_), name, type, internal);
  }

  /**
   * azureLink must hold at least two UUIDs. Index 0 is the tenant, passed in string form to
   * Utils.toAzureTenantUuid; index 1 is the role id, stored as is.
   */
  @Override
  public IFMEConfigurationItem buildAzureUserRoleItem(IFMEUserRole role, UUID[] azureLink) throws FMEServerException {
    FMEConfigurationItem item = buildUserRoleItemHelper(role);

    item.setUuidAttribute("tenantId", Utils.toAzureTenantUuid(azureLink[0].toString(), resourceBundle_));
    item.setUuidAttribute("roleId", azureLink[1]);
    return item;
  }


  /**
   * ldapLink is read by position and cast: index 0 is the server name as String, index 1 the
   * server id as UUID, and index 3 the LDAP role as String. A value of another type at those
   * positions throws ClassCastException.
   */
  @Override
  public IFMEConfigurationItem buildLdapUserRoleItem(IFMEUserRole role, Object[] ldapLink) {
    FMEConfigurationItem item = buildUserRoleItemHelper(role);

    item.setStringAttribute("ldapServer", (String) ldapLink[0]);
    item.setUuidAttribute("ldapServerId", (UUID) ldapLink[1]);
    item.setStringAttribute("ldapRole", (String) ldapLink[3]);
    return item;
  }

  @Override
  public IFMEConfigurationItem buildSystemUserRoleItem(IFMEUserRole role) {
    return buildUserRoleItemHelper(role);
  }

  /**
   * Shared by the system, LDAP and Azure role exports, so all three carry the same base attributes
   * under type "roles", keyed by the role id. The cast to FMEUserRole supplies the internal flag.
   */
  private FMEConfigurationItem buildUserRoleItemHelper(IFMEUserRole role) {
    FMEUserRole downCast = (FMEUserRole) role;
    FMEConfigurationItem item = new FMEConfigurationItem("roles", role.getId());
    item.setStringAttribute("name", role.getName());
    item.setBooleanAttribute("isinternal", downCast.isInternal());
    item.setStringAttribute("type", role.getType().toString());
    return item;
  }

  @Override
  public IFMEConfigurationItem buildSystemUserAccountItem(IFMEUserAccount account) {
    return buildUserAccountItemHelper(account);
  }

  /**
   * ldapLink is read by position: index 0 is the server name, index 1 the server id (UUID), index
   * 3 the LDAP user name, index 4 the authentication id and index 5 the LDAP user id. The last
   * three are strings.
   */
  @Override
  public IFMEConfigurationItem buildLdapUserAccountItem(IFMEUserAccount account, Object[] ldapLink) {
    IFMEConfigurationItem item = buildUserAccountItemHelper(account);

    item.setStringAttribute("ldapServer", (String) ldapLink[0]);
    item.setUuidAttribute("ldapServerId", (UUID) ldapLink[1]);
    item.setStringAttribute("ldapUser", (String) ldapLink[3]);
    item.setStringAttribute("ldapUserAuthID", (String) ldapLink[4]);
    item.setStringAttribute("ldapUserId", (String) ldapLink[5]);

    return item;
  }

  /**
   * Same tenant handling as buildAzureUserRoleItem; index 1 of azureLink is the user's id in the
   * tenant.
   */
  @Override
  public IFMEConfigurationItem buildAzureUserAccountItem(IFMEUserAccount account, UUID[] azureLink) throws FMEServerException {
    IFMEConfigurationItem item = buildUserAccountItemHelper(account);

    item.setUuidAttribute("tenantId", Utils.toAzureTenantUuid(azureLink[0].toString(), resourceBundle_));
    item.setUuidAttribute("userId", azureLink[1]);

    return item;
  }

  /**
   * Writes the attributes common to the system, LDAP and Azure variants, keyed by account id under
   * "users". With excludeSensitiveData_ set, the password hash, its uid and the version are left
   * out and only the user name is logged. buildUserAccount then finds those attributes missing and
   * keeps the empty password it was built with.
   */
  private IFMEConfigurationItem buildUserAccountItemHelper(IFMEUserAccount account) {
    FMEConfigurationItem item = new FMEConfigurationItem("users", account.getId());
    FMEUserAccount downCast = (FMEUserAccount) account;

    if (excludeSensitiveData_) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeAccountPassword, new Object[]{account.getUserName()});
    } else {
      item.setStringAttribute("userpassword", downCast.getUserPasswordHash());
      item.setStringAttribute("uid", downCast.getUid());
      item.setIntAttribute("version", downCast.getVersion());
    }
    item.setStringAttribute("username", account.getUserName());
    item.setStringAttribute("fullname", account.getFullName());
    item.setStringAttribute("email", account.getEmail());
    item.setBooleanAttribute("is_enabled", account.getIsEnabled());
    item.setBooleanAttribute("is_sharingenabled", account.getIsSharingEnabled());
    // The password-modified date uses FormattedDate rather than sdf_, and buildUserAccount reads
    // it back with FormattedDate.parseDateValue.
    item.setStringAttribute("userpasswordmodifieddate",
        FormattedDate.formatDate(account.getPasswordModifiedDate()));
    item.setBooleanAttribute("is_passwordchangeneeded", account.getIsPasswordChangeNeeded());

    item.setStringAttribute("type", account.getType().toString());

    return item;
  }

  /**
   * Reads the names written by buildPasswordHistoryItem: the hash is stored as "userpassword" and
   * the salt as "uid", the same names the account item uses for its current password.
   */
  @Override
  public IFMEPasswordHistory buildPasswordHistory(IFMEConfigurationItem item) {
    return new FMEPasswordHistory(
        item.getStringAttribute("userpassword"),
        item.getStringAttribute("uid"),
        FormattedDate.parseDateValue(item.getStringAttribute("userpasswordcreateddate")),
        item.getIntAttribute("version")
    );
  }

  @Override
  public IFMEConfigurationItem buildPasswordHistoryItem(IFMEPasswordHistory passwordHistory) {
    IFMEConfigurationItem item = new FMEConfigurationItem("password_history");
    item.setStringAttribute("userpassword", passwordHistory.getHash());
    item.setStringAttribute("uid", passwordHistory.getSalt());
    item.setStringAttribute("userpasswordcreateddate",
        FormattedDate.formatDate(passwordHistory.getCreatedDate()));
    item.setIntAttribute("version", passwordHistory.getVersion());

    return item;
  }

  /**
   * Builds the account with an empty password string, then overlays the hash, uid and version only
   * when present. An account exported with sensitive data excluded therefore imports with no hash.
   * The type must match an FMEUserAccountType constant.
   */
  @Override
  public IFMEUserAccount buildUserAccount(IFMEConfigurationItem item) throws FMEServerException {
    FMEUserAccountType type = FMEUserAccountType.valueOf(item.getStringAttribute("type"));
    FMEUserAccount account = new FMEUserAccount(Utils.toUserAccountUuid(item.getName(), resourceBundle_),
        item.getStringAttribute("username"), "", type);
    account.setFullName(item.getStringAttribute("fullname"));
    String password = item.getStringAttribute("userpassword");
    if (password != null) {
      account.setPasswordHash(password);
    }
    String uid = item.getStringAttribute("uid");
    if (uid != null) {
      account.setUid(uid);
    }

    // getIntAttribute yields an Integer that is null when the attribute is missing, so it is
    // checked before unboxing into setVersion.
    Integer version = item.getIntAttribute("version");
    if (version != null) {
      account.setVersion(version);
    }
    account.setEmail(item.getStringAttribute("email"));
    account.setIsEnabled(item.getBooleanAttribute("is_enabled"));
    account.setIsSharingEnabled(item.getBooleanAttribute("is_sharingenabled"));
    account.setPasswordModifiedDate(FormattedDate.parseDateValue(item.getStringAttribute("userpasswordmodifieddate")));
    account.setIsPasswordChangeNeeded(item.getBooleanAttribute("is_passwordchangeneeded"));
    return account;
  }

  /**
   * The owner id and user name come from tokenUser, not from the item's userid attribute, so the
   * caller must resolve the owning account first. Dates are parsed with
   * FormattedDate.parseDateValue to match FormattedDate.formatDate in buildUserTokenItem.
   */
  @Override
  public FMEUserToken buildUserToken(IFMEConfigurationItem item, IFMEUserAccount tokenUser) throws FMEServerException {
    return new FMEUserToken(
        Utils.toUserTokenUuid(item.getName(), resourceBundle_),
        item.getStringAttribute("token"),
        item.getStringAttribute("name"),
        item.getStringAttribute("description"),
        item.getStringAttribute("clientaddress"),
        item.getLongAttribute("expirationtimeout"),
        FormattedDate.parseDateValue(item.getStringAttribute("expirationdate")),
        FormattedDate.parseDateValue(item.getStringAttribute("firsttokendate")),
        FormattedDate.parseDateValue(item.getStringAttribute("lasttokendate")),
        item.getBooleanAttribute("is_restricted"),
        item.getBooleanAttribute("is_enabled"),
        tokenUser.getId(),
        tokenUser.getUserName(),
        FMETokenType.valueOf(item.getStringAttribute("type")));
  }

  @Override
  public IFMEConfigurationItem buildUserTokenItem(IFMEUserToken userToken) {
    // The token string itself is read through the FMEUserToken cast; the other fields come from
    // the interface.
    FMEUserToken baseToken = (FMEUserToken) userToken;
    FMEConfigurationItem item = new FMEConfigurationItem("user_tokens", userToken.getID());
    item.setStringAttribute("name", userToken.getName());
    item.setUuidAttribute("userid", userToken.getOwnerID());
    item.setStringAttribute("token", baseToken.getToken());
    item.setStringAttribute("clientaddress", userToken.getClientAddress());
    item.setLongAttribute("expirationtimeout", userToken.getExpirationTimeout());
    item.setStringAttribute("firsttokendate", FormattedDate.formatDate(userToken.getFirstTokenDate()));
    item.setStringAttribute("lasttokendate", FormattedDate.formatDate(userToken.getLastTokenDate()));
    item.setStringAttribute("expirationdate", FormattedDate.formatDate(userToken.getExpirationDate()));
    item.setStringAttribute("description", userToken.getDescription());
    item.setBooleanAttribute("is_restricted", userToken.getIsRestricted());
    item.setBooleanAttribute("is_enabled", userToken.getIsEnabled());
    item.setStringAttribute("type", userToken.getTokenType().toString());

    return item;
  }

  /**
   * The item key is the resource name; ownerid, written on export, is not read back.
   */
  @Override
  public IFMEApplicationResource buildApplicationResource(IFMEConfigurationItem item) {
    return new FMEApplicationResource(
        item.getName(),
        item.getStringAttribute("displayname"),
        item.getStringAttribute("clientid"),
        item.getStringAttribute("category"));
  }

  @Override
  public IFMEConfigurationItem buildApplicationResourceItem(IFMEApplicationResource resource) {
    String resourceName = resource.getName();
    FMEConfigurationItem item = new FMEConfigurationItem("app_resources", resourceName);
    item.setStringAttribute("displayname", resource.getDisplayName());
    item.setStringAttribute("clientid", resource.getClientID());
    item.setStringAttribute("category", resource.getCategory());
    item.setUuidAttribute("ownerid", resource.getOwnerID());

    return item;
  }


 /**
  * Each search base becomes a "ldap_server_search_bases" child, and each property a
  * "ldap_server_properties" child holding its key's toString; buildLdapServer reads them back with
  * valueOf. Type, encryption and authentication are stored as enum strings in the same way.
  */
 @Override
  public IFMEConfigurationItem buildLdapServerItem(IFMELdapServer ldapServer) {
    FMEConfigurationItem item = new FMEConfigurationItem("ldap_servers", ldapServer.getId());

    item.setStringAttribute("name", ldapServer.getName());
    item.setStringAttribute("type", ldapServer.getType().toString());
    item.setStringAttribute("host", ldapServer.getHost());
    item.setIntAttribute("port", ldapServer.getPort());
    item.setStringAttribute("encryption", ldapServer.getEncryption().toString());
    item.setStringAttribute("authentication", ldapServer.getAuthentication().toString());
    item.setStringAttribute("user", ldapServer.getSearchUser());
    // Password may be null. If so just set null value to this attribute.
    item.setStringAttribute("password", ldapServer.getSearchPassword());
    item.setBooleanAttribute("syncEnabled", ldapServer.getIsScheduledSyncEnabled());
    item.setIntAttribute("syncSeconds", ldapServer.getScheduledSyncIntervalInSeconds());

    for (String searchBase : ldapServer.getSearchBases()) {
      item.addItem(buildLdapServerSearchBaseItem(searchBase));
    }

    for (Map.Entry<IFMELdapServer.Property, String> entry : ldapServer.getProperties().entrySet()) {
      item.addItem(buildLdapServerPropertyItem(entry.getKey().toString(), entry.getValue()));
    }
    return item;
  }

  /**
   * A primary tenant is exported with its client id and client secret; a subsidiary tenant omits
   * both. Both variants key the item by tenant id under "azure_tenants".
   */
  @Override
  public IFMEConfigurationItem buildAzureTenantItem(IFMEAzureTenant azureTenant) {
    if (azureTenant.getIsPrimaryTenant()) {
      return buildPrimaryAzureADTenant(azureTenant);
    } else {
      return buildSubsidiaryAzureADTenant(azureTenant);
    }
  }

  /**
   * Search bases are collected in item order and properties into a HashMap, so a property name
   * given twice keeps the later value. Encryption, authentication, property names and server type
   * must match their enum constants. The item key goes through Utils.toLdapServerUuid.
   */
  @Override
  public IFMELdapServer buildLdapServer(IFMEConfigurationItem item) throws FMEServerException {
    ArrayList<String> searchBases = new ArrayList<>();
    for (IFMEConfigurationItem roleItem : item.getItems("ldap_server_search_bases")) {
      searchBases.add(roleItem.getStringAttribute("searchBase"));
    }

    Map<IFMELdapServer.Property, String> properties = new HashMap<>();
    for (IFMEConfigurationItem propertyItem : item.getItems("ldap_server_properties")) {
      properties.put(
          IFMELdapServer.Property.valueOf(propertyItem.getStringAttribute("propertyName")),
          propertyItem.getStringAttribute("propertyValue"));
    }

    return new FMELdapServer(
        Utils.toLdapServerUuid(item.getName(), resourceBundle_),
        item.getStringAttribute("name"),
        item.getStringAttribute("host"),
        item.getIntAttribute("port"),
        IFMELdapServer.Encryption.valueOf(item.getStringAttribute("encryption")),
        IFMELdapServer.Authentication.valueOf(item.getStringAttribute("authentication")),
        item.getStringAttribute("user"),
        item.getStringAttribute("password"),
        searchBases,
        item.getBooleanAttribute("syncEnabled"),
        item.getIntAttribute("syncSeconds"),
        null,
        properties,
        FMELdapServerType.valueOf(item.getStringAttribute("type")));
  }

  /**
   * Reads the same attribute names for primary and subsidiary tenants; a subsidiary item lacks
   * clientId and clientSecret, so those arguments get whatever the item returns for missing
   * attributes.
   */
  @Override
  public IFMEAzureTenant buildAzureTenant(IFMEConfigurationItem item) throws FMEServerException {
    return new FMEAzureTenant(
        Utils.toAzureTenantUuid(item.getName(), resourceBundle_),
        item.getStringAttribute("name"),
        item.getBooleanAttribute("isPrimaryTenant"),
        item.getUuidAttribute("clientId"),
        item.getStringAttribute("clientSecret"),
        FormattedDate.parseDateValue(item.getStringAttribute("lastSync")),
        item.getBooleanAttribute("syncEnabled"),
        item.getIntAttribute("syncIntervalSeconds"));
  }

  /**
   * Search base and property children are unnamed items that carry their content in attributes,
   * which is why buildLdapServer reads attributes rather than item names.
   */
  @Override
  public IFMEConfigurationItem buildLdapServerSearchBaseItem(String searchBase) {
    FMEConfigurationItem item = new FMEConfigurationItem("ldap_server_search_bases");
    item.setStringAttribute("searchBase", searchBase);
    return item;
  }

  @Override
  public IFMEConfigurationItem buildLdapServerPropertyItem(String propertyName, String propertyValue) {
    FMEConfigurationItem item = new FMEConfigurationItem("ldap_server_properties");
    item.setStringAttribute("propertyName", propertyName);
    item.setStringAttribute("propertyValue", propertyValue);
    return item;
  }

  /**
   * A topic comes back with only its name and description; the owner is not restored.
   */
  @Override
  public IFMETopic buildTopic(IFMEConfigurationItem item) {
    return new FMETopic(item.getName(), item.getStringAttribute("description"));
  }

  @Override
  public IFMEConfigurationItem buildTopicItem(IFMETopic topic) {
    FMEConfigurationItem item = new FMEConfigurationItem("topics", topic.getName());
    item.setStringAttribute("description", topic.getDescription());
    item.setUuidAttribute("ownerid", topic.getOwnerID());

    return item;
  }

  /**
   * Restores the name, the protocol name and the property accessor, and passes empty lists for the
   * three remaining constructor arguments. Publication and subscription imports follow the same
   * pattern.
   */
  @Override
  public IFMEPublication buildPublication(IFMEConfigurationItem item) {
    IFMEPropertyAccessor propAccessor = buildPropertyAccessor(item
        .getFirstItem("PROPERTY_ACCESSOR"));
    FMEPublication config = new FMEPublication(item.getName(),
        item.getStringAttribute("publisher_name"),
        Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    config.setPropertyAccessor(propAccessor);
    return config;
  }

  /**
   * Keyed under "publishers" by publication name. The protocol goes in publisher_name and the
   * settings in a nested PROPERTY_ACCESSOR, subject to the encrypted-value exclusion in
   * buildPropertyAccessorItem.
   */
  @Override
  public IFMEConfigurationItem buildPublicationItem(IFMEPublication config) {
    FMEConfigurationItem item = new FMEConfigurationItem("publishers",
        config.getName());
    item.setStringAttribute("publisher_name", config.getPublisherName());
    item.setUuidAttribute("ownerid", config.getOwnerID());
    item.addItem(buildPropertyAccessorItem(config.getPropertyAccessor()));

    return item;
  }

  @Override
  public IFMESubscription buildSubscription(IFMEConfigurationItem item) {
    IFMEPropertyAccessor propAccessor = buildPropertyAccessor(item
        .getFirstItem("PROPERTY_ACCESSOR"));
    FMESubscription config = new FMESubscription(item.getName(),
        item.getStringAttribute("subscriber_name"),
        Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    config.setPropertyAccessor(propAccessor);
    return config;
  }

  /**
   * Mirror of buildPublicationItem under "subscribers", with the protocol in subscriber_name.
   */
  @Override
  public IFMEConfigurationItem buildSubscriptionItem(IFMESubscription config) {
    FMEConfigurationItem item = new FMEConfigurationItem("subscribers",
        config.getName());
    item.setStringAttribute("subscriber_name", config.getSubscriberName());
    item.setUuidAttribute("ownerid", config.getOwnerID());
    item.addItem(buildPropertyAccessorItem(config.getPropertyAccessor()));

    return item;
  }

  /**
   * Protocol entries are name-only items with no import counterpart here.
   */
  @Override
  public IFMEConfigurationItem buildPublisherItem(IFMEPublisher publisher) {
    return new FMEConfigurationItem("publisher_protocols", publisher.getName());
  }

  @Override
  public IFMEConfigurationItem buildSubscriberItem(IFMESubscriber subscriber) {
    return new FMEConfigurationItem("subscriber_protocols", subscriber.getName());
  }

  @Override
  public IFMESharedResource buildSharedResource(IFMEConfigurationItem item) {
    IFMEPropertyAccessor propertyAccessor
      = buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
    // The repository-style name is the item name. The manager, owner and shareable flag are fixed
    // (null, null and false) and do not come from the export.
    return new FMESharedResource(
      null,
      item.getStringAttribute("type"),
      item.getName(),
      item.getStringAttribute("displayname"),
      item.getStringAttribute("description"),
      item.getBooleanAttribute("ismigratable"),
      (String) null,
      propertyAccessor,
      false,
      item.getBooleanAttribute("isupdatable"));
  }

  /**
   * Writes the fields read by buildSharedResource plus ownerid, which that import doesn't read;
   * settings go through the shared property accessor export.
   */
  @Override
  public IFMEConfigurationItem buildSharedResourceItem(IFMESharedResource sharedResource) {
    IFMEConfigurationItem item = new FMEConfigurationItem(
      "shared_resources", sharedResource.getName());
    item.setStringAttribute("type", sharedResource.getType());
    item.setStringAttribute("displayname", sharedResource.getDisplayName());
    item.setStringAttribute("description", sharedResource.getDescription());
    item.setBooleanAttribute("ismigratable", sharedResource.isMigratable());
    item.setBooleanAttribute("isupdatable", sharedResource.isUpdatable());
    item.setUuidAttribute("ownerid", sharedResource.getOwnerID());
    item.addItem(buildPropertyAccessorItem(sharedResource.getPropertyAccessor()));
    return item;
  }

  /**
   * Only the path and file type come back; size is 0 and the last argument null, since the export
   * doesn't write them.
   */
  @Override
  public IFMEFileInfo buildSharedResourceFileInfo(IFMEConfigurationItem item) {
    return new FMEFileInfo(
      new FMEPath(item.getStringAttribute("abspath")),
      FMEFileType.valueOf(item.getStringAttribute("filetype")),
      0L,
      null);
  }

  /**
   * The key is a fresh random UUID on every call, so exporting the same file twice gives two
   * different keys. The import side ignores the key and reads only filetype and abspath.
   */
  @Override
  public IFMEConfigurationItem buildSharedResourceFileInfoItem(IFMEFileInfo fileInfo) {
    IFMEConfigurationItem item =
      new FMEConfigurationItem("shared_resource_file_infos", UUID.randomUUID());
    item.setStringAttribute("filetype", fileInfo.getFileType().toString());
    item.setStringAttribute("abspath", fileInfo.getPath().getAbsolutePath());
    return item;
  }

  /**
   * Favorites are unnamed items. The repository item is identified by its name and repository_name
   * attributes, and the user by userid. The favorite date uses sdf_.
   */
  @Override
  public IFMEConfigurationItem buildFavoriteRepoItem(IFMEItemSummary repoItem,
      IFMEUserAccount userAccount) {
    FMEConfigurationItem item = new FMEConfigurationItem("repository_items");

    item.setStringAttribute("name", repoItem.getName());
    item.setStringAttribute("repository_name", repoItem.getRepositoryName());
    item.setUuidAttribute("userid", userAccount.getId());
    item.setStringAttribute("favoritedate",
        sdf_.format(repoItem.getFavoriteDate()));

    return item;
  }

  /**
   * Each cleanup task export keys the item by task name and also writes the name as an attribute;
   * the imports read the attribute, not the key. Ages are longs in whatever unit the task getters
   * use.
   */
  @Override
  public IFMEConfigurationItem buildDeleteJobTask(IFMEDeleteJobHistoryTask task) {
    IFMEConfigurationItem item = new FMEConfigurationItem("del_job_task", task.getName());
    item.setStringAttribute("category", task.getCategory());
    item.setStringAttribute("name", task.getName());
    item.setStringAttribute("description", task.getDescription());
    item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    item.setLongAttribute("maxJobAge", task.getMaxJobAge());

    return item;
  }

  /**
   * The source location is flattened to its full path string as srcLocator;
   * buildDeleteFileTask(IFMEConfigurationItem) wraps it back in an FMELocation.
   */
  @Override
  public IFMEConfigurationItem buildDeleteFileTask(IFMEDeleteFileTask task) {
    IFMEConfigurationItem item = new FMEConfigurationItem("del_file_task", task.getName());
    item.setStringAttribute("category", task.getCategory());
    item.setStringAttribute("name", task.getName());
    item.setStringAttribute("description", task.getDescription());
    item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    item.setStringAttribute("srcLocator", task.getSource().getFullPath());
    item.setStringAttribute("fileFilter", task.getFileFilter());
    item.setLongAttribute("maxFileAge", task.getMaxFileAge());

    return item;
  }

  /**
   * Same shape as the job history task, with maxExpiredTokenAge as the age attribute.
   */
  @Override
  public IFMEConfigurationItem buildDeleteTokenTask(IFMEDeleteExpiredTokenTask task) {
    IFMEConfigurationItem item = new FMEConfigurationItem("del_expiredtoken_task", task.getName());
    item.setStringAttribute("category", task.getCategory());
    item.setStringAttribute("name", task.getName());
    item.setStringAttribute("description", task.getDescription());
    item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    item.setLongAttribute("maxExpiredTokenAge", task.getMaxExpiredTokenAge());

    return item;
  }

  /**
   * Constructor order matches the attributes of the export overload: category, name, description,
   * enabled flag, max age.
   */
  @Override
  public IFMEDeleteJobHistoryTask buildDeleteJobTask(IFMEConfigurationItem task) {
    return new FMEDeleteJobHistoryTask(
        task.getStringAttribute("category"),
        task.getStringAttribute("name"),
        task.getStringAttribute("description"),
        task.getBooleanAttribute("is_enabled"),
        task.getLongAttribute("maxJobAge"));
  }

  @Override
  public IFMEDeleteExpiredTokenTask buildDeleteExpiredTokenTask(IFMEConfigurationItem task) {
    return new FMEDeleteExpiredTokenTask(
        task.getStringAttribute("category"),
        task.getStringAttribute("name"),
        task.getStringAttribute("description"),
        task.getBooleanAttribute("is_enabled"),
        task.getLongAttribute("maxExpiredTokenAge"));
  }

  @Override
  public IFMEDeleteFileTask buildDeleteFileTask(IFMEConfigurationItem task) {
    return new FMEDeleteFileTask(
        task.getStringAttribute("category"),
        task.getStringAttribute("name"),
        task.getStringAttribute("description"),
        task.getBooleanAttribute("is_enabled"),
        new FMELocation(task.getStringAttribute("srcLocator")),
        task.getStringAttribute("fileFilter"),
        task.getLongAttribute("maxFileAge"));
  }

  /**
   * Reads maxSystemEventAge, the attribute written by buildDeleteSystemEventTaskExport.
   */
  @Override
  public IFMEDeleteSystemEventHistoryTask buildDeleteSystemEventHistoryTaskImport(IFMEConfigurationItem task) {
    return new FMEDeleteSystemEventHistoryTask(
        task.getStringAttribute("category"),
        task.getStringAttribute("name"),
        task.getStringAttribute("description"),
        task.getBooleanAttribute("is_enabled"),
        task.getLongAttribute("maxSystemEventAge"));
  }

  /**
   * Reads maxAge, the attribute written by
   * buildDeleteAutomationLogsTask(IFMEDeleteAutomationLogsTask).
   */
  @Override
  public IFMEDeleteAutomationLogsTask buildAutomationLogsTask(IFMEConfigurationItem task) {
    return new FMEDeleteAutomationLogsTask(
      task.getStringAttribute("category"),
      task.getStringAttribute("name"),
      task.getStringAttribute("description"),
      task.getBooleanAttribute("is_enabled"),
      task.getLongAttribute("maxAge"));
  }

  @Override
  public IFMEConfigurationItem buildDeleteSystemEventTaskExport(IFMEDeleteSystemEventHistoryTask task) {
    IFMEConfigurationItem item = new FMEConfigurationItem("del_system_event_history_task", task.getName());
    item.setStringAttribute("category", task.getCategory());
    item.setStringAttribute("name", task.getName());
    item.setStringAttribute("description", task.getDescription());
    item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    item.setLongAttribute("maxSystemEventAge", task.getMaxSystemEventAge());

    return item;
  }

  @Override
  public IFMEConfigurationItem buildDeleteAutomationLogsTask(IFMEDeleteAutomationLogsTask task) {
    IFMEConfigurationItem item = new FMEConfigurationItem("del_automation_log_task", task.getName());
    item.setStringAttribute("category", task.getCategory());
    item.setStringAttribute("name", task.getName());
    item.setStringAttribute("description", task.getDescription());
    item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    item.setLongAttribute("maxAge", task.getMaxAge());

    return item;
  }

  /**
   * The cleanup config is a single item keyed "config". Warning and critical thresholds are
   * parallel attribute sets, each with a topic, a gigabyte limit, a percent limit and an operator.
   * The operator is stored by toString and rebuilt with CleanupConfigOp.valueOf.
   */
  @Override
  public IFMEConfigurationItem buildCleanupConfig(IFMECleanupConfig config) {
    IFMEConfigurationItem item = new FMEConfigurationItem("cleanup_config", "config");

    item.setLongAttribute("watchInterval", config.getWatchInterval());
    item.setLongAttribute("taskInterval", config.getTaskInterval());

    item.setStringAttribute("warningNotificationTopic", config.getWarningNotificationTopic());
    item.setLongAttribute("warningMinDiskSizeGigabyte", config.getWarningMinDiskSizeGigabyte());
    item.setLongAttribute("warningMinDiskSizePercent", config.getWarningMinDiskSizePercent());
    item.setStringAttribute("warningOp", config.getWarningOp().toString());

    item.setStringAttribute("criticalNotificationTopic", config.getCriticalNotificationTopic());
    item.setLongAttribute("criticalMinDiskSizeGigabyte", config.getCriticalMinDiskSizeGigabyte());
    item.setLongAttribute("criticalMinDiskSizePercent", config.getCriticalMinDiskSizePercent());
    item.setStringAttribute("criticalOp", config.getCriticalOp().toString());

    return item;
  }

  @Override
  public IFMECleanupConfig buildCleanupConfig(IFMEConfigurationItem task) {
    return new FMECleanupConfig(task.getLongAttribute("watchInterval"),
        task.getLongAttribute("taskInterval"),
        task.getStringAttribute("warningNotificationTopic"),
        task.getLongAttribute("warningMinDiskSizeGigabyte"),
        task.getLongAttribute("warningMinDiskSizePercent"),
        IFMECleanupConfig.CleanupConfigOp.valueOf(task.getStringAttribute("warningOp")),
        task.getStringAttribute("criticalNotificationTopic"),
        task.getLongAttribute("criticalMinDiskSizeGigabyte"),
        task.getLongAttribute("criticalMinDiskSizePercent"),
        IFMECleanupConfig.CleanupConfigOp.valueOf(task.getStringAttribute("criticalOp")));
  }

  /**
   * Writes only description, default flag, priority and type.
   * buildJobRouterTag(IFMEConfigurationItem) also reads job_router_tag_repository and
   * job_router_tag_engine child items, which this method does not add.
   */
  @Override
  public IFMEConfigurationItem buildJobRouterTag(IFMEJobRouterTag tag) {
    IFMEConfigurationItem item = new FMEConfigurationItem("job_router_tag", tag.getName());
    item.setStringAttribute("description", tag.getDescription());
    item.setBooleanAttribute("isdefault", tag.isDefaultTag());
    item.setIntAttribute("priority", tag.getPriority());
    item.setStringAttribute("type", tag.getType().toString());

    return item;
  }

  /**
   * Repository and engine assignments are the names of their child items, in item order. The
   * default flag is applied after construction, since the constructor doesn't take it. The type
   * must match an FMEJobRouterTagType constant.
   */
  @Override
  public IFMEJobRouterTag buildJobRouterTag(IFMEConfigurationItem tag) {
    List<String> repositoryAssignments = new ArrayList<>();
    for (IFMEConfigurationItem repoItem : tag.getItems("job_router_tag_repository")) {
      repositoryAssignments.add(repoItem.getName());
    }

    List<String> engineAssignments = new ArrayList<>();
    for (IFMEConfigurationItem engineItem : tag.getItems("job_router_tag_engine")) {
      engineAssignments.add(engineItem.getName());
    }

    FMEJobRouterTag jobRouterTag = new FMEJobRouterTag(tag.getName(),
        tag.getStringAttribute("description"),
        engineAssignments,
        repositoryAssignments,
        tag.getIntAttribute("priority"),
        FMEJobRouterTagType.valueOf(tag.getStringAttribute("type")));
    jobRouterTag.setDefaultTag(tag.getBooleanAttribute("isdefault"));

    return jobRouterTag;
  }

  /**
   * Keyed by rule id; orderid is a long, and the import passes it back to the constructor in the
   * same position.
   */
  @Override
  public IFMEConfigurationItem buildJobRoutingRule(FMEJobRoutingRule rule) {
    IFMEConfigurationItem item = new FMEConfigurationItem("job_routing_rule", rule.getID());
    item.setStringAttribute("name", rule.getName());
    item.setStringAttribute("type", rule.getType().toString());
    item.setStringAttribute("queue", rule.getQueue());
    item.setStringAttribute("rule", rule.getRule());
    item.setLongAttribute("orderid", rule.getOrderID());
    item.setBooleanAttribute("enabled", rule.isEnabled());
    return item;
  }

  /**
   * The constructor takes the rule before the queue, the reverse of the attribute order on export.
   * The key must be a UUID string for UUID.fromString.
   */
  @Override
  public FMEJobRoutingRule buildJobRoutingRule(IFMEConfigurationItem rule) {
    return new FMEJobRoutingRule(
        UUID.fromString(rule.getName()),
        rule.getStringAttribute("name"),
        FMEJobRoutingRuleType.valueOf(rule.getStringAttribute("type")),
        rule.getStringAttribute("rule"),
        rule.getStringAttribute("queue"),
        rule.getLongAttribute("orderid"),
        rule.getBooleanAttribute("enabled"));
  }

  /**
   * Queues and active period ids become name-only children. An active period child is named by its
   * UUID, which buildEngineAssignRule(IFMEConfigurationItem) parses back with UUID.fromString.
   */
  @Override
  public IFMEConfigurationItem buildEngineAssignRule(FMEEngineAssignRule rule) {
    IFMEConfigurationItem item = new FMEConfigurationItem("engine_assign_rule", rule.getID());
    item.setStringAttribute("name", rule.getName());
    item.setStringAttribute("type", rule.getType().toString());
    item.setStringAttribute("rule", rule.getRule());
    item.setBooleanAttribute("enabled", rule.isEnabled());

    for (String queue : rule.getQueues()) {
      item.addItem(new FMEConfigurationItem("engine_assign_rule_queue", queue));
    }

    for (UUID activePeriodID : rule.getActivePeriodIDs()) {
      item.addItem(new FMEConfigurationItem("engine_assign_rule_active_period", activePeriodID));
    }

    return item;
  }

  /**
   * Queues and active periods are set after construction and keep the order of their child items.
   */
  @Override
  public FMEEngineAssignRule buildEngineAssignRule(IFMEConfigurationItem rule) {
    FMEEngineAssignRule engineAssignRule = new FMEEngineAssignRule(
        UUID.fromString(rule.getName()),
        rule.getStringAttribute("name"),
        FMEEngineAssignRuleType.valueOf(rule.getStringAttribute("type")),
        rule.getStringAttribute("rule"),
        rule.getBooleanAttribute("enabled"));

    List<String> queues = new ArrayList<>();
    for (IFMEConfigurationItem queueItem : rule.getItems("engine_assign_rule_queue")) {
      queues.add(queueItem.getName());
    }
    engineAssignRule.setQueues(queues);

    List<UUID> activePeriodIDs = new ArrayList<>();
    for (IFMEConfigurationItem activePeriodID : rule.getItems("engine_assign_rule_active_period")) {
      activePeriodIDs.add(UUID.fromString(activePeriodID.getName()));
    }
    engineAssignRule.setActivePeriodIDs(activePeriodIDs);

    return engineAssignRule;
  }

  @Override
  public IFMEConfigurationItem buildEngineAssignRuleProperty(String property) {
    return new FMEConfigurationItem("engine_assign_rule_prop", property);
  }

  /**
   * Keyed by the remote engine id. Status is stored as the enum string and rebuilt with
   * RemoteEngineConnectionStatus.valueOf, and lastupdated goes through FormattedDate.
   */
  @Override
  public IFMEConfigurationItem buildRemoteEngineService(RemoteEngineInfo remoteEngineInfo) {
    IFMEConfigurationItem item = new FMEConfigurationItem("remote_engine_services", remoteEngineInfo.getID());
    item.setStringAttribute("name", remoteEngineInfo.getName());
    item.setStringAttribute("url", remoteEngineInfo.getUrl());
    item.setStringAttribute("username", remoteEngineInfo.getUsername());
    item.setStringAttribute("password", remoteEngineInfo.getPassword());
    item.setStringAttribute("status", remoteEngineInfo.getStatus().toString());
    item.setBooleanAttribute("configuploaded", remoteEngineInfo.isConfigUploaded());
    item.setBooleanAttribute("encryptionkeyuploaded", remoteEngineInfo.isEncryptionKeyUploaded());
    item.setStringAttribute("lastupdated", FormattedDate.formatDate(remoteEngineInfo.getLastUpdated()));
    item.setIntAttribute("numstandardengines", remoteEngineInfo.getNumStandardEngines());
    item.setIntAttribute("numdynamicengines", remoteEngineInfo.getNumDynamicEngines());
    return item;
  }

  /**
   * Returns a standalone item, but buildRemoteEngineServiceProxy(IFMEConfigurationItem) looks for
   * it as a "remote_engine_service_proxy" child of the item it is given. The caller therefore has
   * to nest it. The bypass hosts are joined into one string with
   * FMEProxyConfig.bypassHostsToString and split again with bypassHostsToStringList.
   * getAuthenticationCredentials is dereferenced three times, so it must not return null.
   */
  @Override
  public IFMEConfigurationItem buildRemoteEngineServiceProxy(IFMEProxyConfig proxy) {
    FMEConfigurationItem item = new FMEConfigurationItem("remote_engine_service_proxy");
    item.setBooleanAttribute("enabled", proxy.getIsProxyEnabled());
    item.setStringAttribute("host", proxy.getHost());
    item.setStringAttribute("bypasshosts", FMEProxyConfig.bypassHostsToString(proxy.getNonProxyHosts()));
    item.setIntAttribute("port", proxy.getPort());
    item.setStringAttribute("scheme", proxy.getScheme());
    item.setBooleanAttribute("requiresauth", proxy.getRequiresAuthentication());
    item.setStringAttribute("authusername", proxy.getAuthenticationCredentials().getUserName());
    item.setStringAttribute("authpassword", proxy.getAuthenticationCredentials().getPassword());
    item.setStringAttribute("authmethod", proxy.getAuthenticationCredentials().getAuthenticationMethod().toString());
    return item;
  }

  @Override
  public IFMEConfigurationItem buildRemoteEngineServiceQueue(String queue) {
    return new FMEConfigurationItem("remote_engine_service_queue", queue);
  }

  /**
   * The key must be a UUID string; the argument order matches the attribute order of the export
   * overload.
   */
  @Override
  public RemoteEngineInfo buildRemoteEngineService(IFMEConfigurationItem item) {
    return new RemoteEngineInfo(
        UUID.fromString(item.getName()),
        item.getStringAttribute("name"),
        item.getStringAttribute("url"),
        item.getStringAttribute("username"),
        item.getStringAttribute("password"),
        RemoteEngineConnectionStatus.valueOf(item.getStringAttribute("status")),
        item.getBooleanAttribute("configuploaded"),
        item.getBooleanAttribute("encryptionkeyuploaded"),
        FormattedDate.parseDateValue(item.getStringAttribute("lastupdated")),
        item.getIntAttribute("numstandardengines"),
        item.getIntAttribute("numdynamicengines"));
  }

  /**
   * Returns null when the given item has no proxy child, so a remote engine service exported
   * without a proxy imports without one.
   */
  @Override
  public IFMEProxyConfig buildRemoteEngineServiceProxy(IFMEConfigurationItem item) {
    IFMEConfigurationItem proxyItem = item.getFirstItem("remote_engine_service_proxy");
    if (proxyItem == null) {
      return null;
    }

    List<String> nonProxyHosts = FMEProxyConfig.bypassHostsToStringList(proxyItem.getStringAttribute("bypasshosts"));
    final String userName = proxyItem.getStringAttribute("authusername");
    final String password = proxyItem.getStringAttribute("authpassword");
    final String authenticationMethodString = proxyItem.getStringAttribute("authmethod");
    // A missing or empty authmethod falls back to BASIC before valueOf, so an item without that
    // attribute still yields credentials; any other value must name an AuthenticationMethod
    // constant.
    final IFMEProxyCredentials.AuthenticationMethod authenticationMethod =
      IFMEProxyCredentials.AuthenticationMethod.valueOf(
        StringUtils.isEmpty(authenticationMethodString) ? "BASIC" : authenticationMethodString);

    return new FMEProxyConfig(
        proxyItem.getBooleanAttribute("enabled"),
        proxyItem.getStringAttribute("host"),
        nonProxyHosts,
        proxyItem.getIntAttribute("port"),
        proxyItem.getStringAttribute("scheme"),
        proxyItem.getBooleanAttribute("requiresauth"),
        new FMEProxyCredentials(userName, password, authenticationMethod));
  }

  /**
   * Queue children carry only names; the list keeps their item order.
   */
  @Override
  public List<String> buildRemoteEngineServiceQueues(IFMEConfigurationItem item) {
    final List<String> queues = new ArrayList<>();
    item.getItems("remote_engine_service_queue")
      .forEach(queue -> queues.add(queue.getName()));
    return queues;
  }

  @Override
  public String buildEngineAssignRuleProperty(IFMEConfigurationItem property) {
    return property.getName();
  }

  /**
   * Dates and times of day both go through FormattedDate, matching
   * buildActivePeriod(FMEActivePeriod); the key must be a UUID string.
   */
  @Override
  public FMEActivePeriod buildActivePeriod(IFMEConfigurationItem item) {
    return new FMEActivePeriod(
        UUID.fromString(item.getName()),
        item.getStringAttribute("name"),
        item.getStringAttribute("description"),
        FormattedDate.parseDateValue(item.getStringAttribute("startdate")),
        FormattedDate.parseDateValue(item.getStringAttribute("enddate")),
        FormattedDate.parseDateValue(item.getStringAttribute("starttime")),
        FormattedDate.parseDateValue(item.getStringAttribute("endtime")),
        item.getStringAttribute("recurrence"));
  }

  @Override
  public IFMEConfigurationItem buildActivePeriod(FMEActivePeriod activePeriod) {
    IFMEConfigurationItem item = new FMEConfigurationItem("active_period", activePeriod.getId());
    item.setStringAttribute("name", activePeriod.getName());
    item.setStringAttribute("description", activePeriod.getDescription());
    item.setStringAttribute("startdate", FormattedDate.formatDate(activePeriod.getStartDate()));
    item.setStringAttribute("enddate", FormattedDate.formatDate(activePeriod.getEndDate()));
    item.setStringAttribute("starttime", FormattedDate.formatDate(activePeriod.getStartTime()));
    item.setStringAttribute("endtime", FormattedDate.formatDate(activePeriod.getEndTime()));
    item.setStringAttribute("recurrence", activePeriod.getRecurrence());
    return item;
  }

  /**
   * Project contents are unnamed "project_items" children with type, scope and name. lastSaveDate,
   * userid and ownerid are exported too, but buildProject(IFMEConfigurationItem) rebuilds only the
   * identity, the descriptive fields and the items.
   */
  @Override
  public IFMEConfigurationItem buildProject(IFMEProject project) {
    FMEConfigurationItem item = new FMEConfigurationItem("projects", project.getID());
    item.setStringAttribute("name", project.getName());
    item.setStringAttribute("uid", project.getUid());
    item.setStringAttribute("hubpublisheruid", project.getFmeHubPublisherUid());
    item.setStringAttribute("description", project.getDescription());
    item.setStringAttribute("readme", project.getReadme());
    item.setStringAttribute("version", project.getVersion());
    item.setStringAttribute("lastSaveDate", sdf_.format(project.getLastSaveDate()));
    item.setUuidAttribute("userid", project.getUserID());
    item.setUuidAttribute("ownerid", project.getOwnerID());

    for (IFMEProjectItem projectItem : project.getItems()) {
      item.addItem(buildProjectItem(projectItem));
    }

    return item;
  }

  private IFMEConfigurationItem buildProjectItem(IFMEProjectItem projectItem) {
    FMEConfigurationItem item = new FMEConfigurationItem("project_items");
    String itemName = projectItem.getItemName();
    item.setStringAttribute("itemtype", projectItem.getType().toString());
    item.setStringAttribute("itemscope", projectItem.getScope());
    item.setStringAttribute("itemname", itemName);
    return item;
  }

  /**
   * Each child is re-added through addItem with its type rebuilt by FMEProjectItemType.valueOf, so
   * the type string must match a constant name. Children are added in item order.
   */
  @Override
  public IFMEProject buildProject(IFMEConfigurationItem project) throws FMEServerException {
    FMEProject importProject = new FMEProject(
        Utils.toProjectUuid(project.getName(), resourceBundle_),
        project.getStringAttribute("name"),
        project.getStringAttribute("uid"),
        project.getStringAttribute("hubpublisheruid"),
        project.getStringAttribute("description"),
        project.getStringAttribute("readme"),
        project.getStringAttribute("version"));

    for (IFMEConfigurationItem projectItem : project.getItems("project_items")) {
      importProject.addItem(
          IFMEProjectItem.FMEProjectItemType.valueOf(projectItem.getStringAttribute("itemtype")),
          projectItem.getStringAttribute("itemscope"),
          projectItem.getStringAttribute("itemname"));
    }

    return importProject;
  }

  /**
   * Only the owner of a named connection is exported here; the item key is the connection name.
   */
  @Override
  public IFMEConfigurationItem buildNamedConnectionOwner(IFMENamedConnection connection) {
    FMEConfigurationItem item =  new FMEConfigurationItem("named_connections", connection.getName());
    item.setUuidAttribute("ownerid", connection.getOwnerID());

    return item;
  }

  /**
   * Singleton item with a fixed key; on import, isenabled is read as a Boolean that is null when
   * missing.
   */
  @Override
  public IFMEConfigurationItem buildPasswordReset(IFMEPasswordReset passwordReset) {
    FMEConfigurationItem item = new FMEConfigurationItem("password_reset_item", "passwordReset");

    item.setBooleanAttribute("isenabled", passwordReset.isEnabled());
    item.setStringAttribute("publicurl", passwordReset.getPublicUrl());
    item.setStringAttribute("emailsubject", passwordReset.getEmailSubject());

    return item;
  }

  @Override
  public IFMEPasswordReset buildPasswordReset(IFMEConfigurationItem passwordReset) {
    Boolean isEnabled = passwordReset.getBooleanAttribute("isenabled");
    String publicUrl = passwordReset.getStringAttribute("publicurl");
    String emailSubject = passwordReset.getStringAttribute("emailsubject");
    return new FMEPasswordReset(isEnabled, publicUrl, emailSubject);
  }

  /**
   * Singleton item with a fixed key, filled from the FMEVersionControl cast. The import passes
   * url, token and enabled flag to the constructor in that order, not in the attribute order used
   * here.
   */
  @Override
  public IFMEConfigurationItem buildVersionControl(IFMEVersionControl versionControl) {
    FMEVersionControl downCast = (FMEVersionControl) versionControl;
    FMEConfigurationItem item = new FMEConfigurationItem("version_control_item", "versionControl");

    item.setBooleanAttribute("isenabled", downCast.isEnabled());
    item.setStringAttribute("remoteurl", downCast.getRemoteUrl());
    item.setStringAttribute("remotetoken", downCast.getRemoteToken());

    return item;
  }

  @Override
  public IFMEVersionControl buildVersionControl(IFMEConfigurationItem versionControl) {
    String remoteUrl  = versionControl.getStringAttribute("remoteurl");
    String remoteToken = versionControl.getStringAttribute("remotetoken");
    Boolean isEnabled = versionControl.getBooleanAttribute("isenabled");
    return new FMEVersionControl(remoteUrl, remoteToken, isEnabled);
  }

  /**
   * Writes one automation and everything attached to it into a single item keyed by the automation
   * id, in this order: tags, links, nodes, one "globals" child and one "manual_key" child per
   * manual parameter. On import, buildAutomation, buildAutomationLinks, buildAutomationNodes,
   * buildAutomationParameters, buildAutomationThumbnail and buildAutomationManualParameters each
   * read their own part of this item. The automation name is passed down so exclusion messages can
   * name it.
   */
  @Override
  public IFMEConfigurationItem buildAutomation(IFMEAutomation automation,
      List<IFMEAutomationLink> links, List<IFMEAutomationNode> nodes,
      Map<String, String> automationParameters, String thumbnail, List<IFMEAutomationManualParameter> manualParameters) {
    IFMEConfigurationItem item = new FMEConfigurationItem(
        "automations", automation.getId());
    item.setStringAttribute("name", automation.getName());
    item.setStringAttribute("datecreated", sdf_.format(automation.getDateCreated()));
    item.setStringAttribute("dateupdated", sdf_.format(automation.getDateUpdated()));
    item.setBooleanAttribute("isenabled", automation.getIsEnabled());
    item.setUuidAttribute("ownerid", automation.getOwnerID());
    item.setStringAttribute("thumbnail", thumbnail);
    item.setStringAttribute("loggingmode", automation.getLoggingMode().toString());

    for (String tag : automation.getTags()) {
      item.addItem(new FMEConfigurationItem("tag", tag));
    }

    for (IFMEAutomationLink link : links) {
      item.addItem(buildAutomationLink(link));
    }

    for (IFMEAutomationNode node : nodes) {
      item.addItem(buildAutomationNode(node));
    }

    item.addItem(buildAutomationParameters(automationParameters));

    for (IFMEAutomationManualParameter manualParameter : manualParameters) {
      item.addItem(buildAutomationManualParameter(manualParameter, automation.getName()));
    }

    return item;
  }

  /**
   * Primary tenant export, the only variant that writes clientId and clientSecret.
   */
  private IFMEConfigurationItem buildPrimaryAzureADTenant(IFMEAzureTenant azureTenant) {
    FMEConfigurationItem item = new FMEConfigurationItem("azure_tenants", azureTenant.getTenantId());
    item.setStringAttribute("name", azureTenant.getName());
    item.setBooleanAttribute("isPrimaryTenant", azureTenant.getIsPrimaryTenant());
    item.setUuidAttribute("clientId", azureTenant.getClientId());
    item.setStringAttribute("clientSecret", azureTenant.getClientSecret());
    item.setStringAttribute("lastSync", FormattedDate.formatDate(azureTenant.getLastSync()));
    item.setBooleanAttribute("syncEnabled", azureTenant.getSyncEnabled());
    item.setIntAttribute("syncIntervalSeconds", azureTenant.getSyncIntervalSeconds());
    return item;
  }

  /**
   * Subsidiary tenant export: the same attributes as the primary one, without client id and
   * secret.
   */
  private IFMEConfigurationItem buildSubsidiaryAzureADTenant(IFMEAzureTenant azureTenant) {
    FMEConfigurationItem item = new FMEConfigurationItem("azure_tenants", azureTenant.getTenantId());
    item.setStringAttribute("name", azureTenant.getName());
    item.setBooleanAttribute("isPrimaryTenant", azureTenant.getIsPrimaryTenant());
    item.setStringAttribute("lastSync", FormattedDate.formatDate(azureTenant.getLastSync()));
    item.setBooleanAttribute("syncEnabled", azureTenant.getSyncEnabled());
    item.setIntAttribute("syncIntervalSeconds", azureTenant.getSyncIntervalSeconds());
    return item;
  }

  /**
   * The attribute map and identity provider are optional children, written only when they hold at
   * least one non-blank value. buildSAMLConfig(IFMEConfigurationItem) then fills every absent
   * value with an empty string.
   */
  @Override
  public IFMEConfigurationItem buildSAMLConfig(IFMESAMLConfig config) {
    FMEConfigurationItem item = new FMEConfigurationItem("saml_configs", config.getId());
    item.setStringAttribute("name", config.getName());
    item.setBooleanAttribute("signRequests", config.getSignRequests());
    item.setBooleanAttribute("useMetadataFile", config.getUseMetadataFile());
    item.setBooleanAttribute("autoAddNewUsers", config.getAutoAddNewUsers());
    item.setUuidAttribute("defaultRole", config.getDefaultRole());
    item.setBooleanAttribute("enabled", config.getEnabled());
    exportSAMLAttributeMap(config, item);
    exportSAMLIdentityProvider(config, item);

    return item;
  }

  /**
   * Blank values (null, empty or whitespace) are omitted; a blank ssoUrl such as "  " is dropped
   * here and comes back as "" on import.
   */
  private void exportSAMLIdentityProvider(IFMESAMLConfig config, IFMEConfigurationItem item) {
    IFMESAMLIdentityProvider configIdp = config.getIdentityProvider();
    FMEConfigurationItem idp = new FMEConfigurationItem("saml_idps");
    if (StringUtils.isNotBlank(configIdp.getEntityId())) {
      idp.setStringAttribute("entityId", configIdp.getEntityId());
    }
    if (StringUtils.isNotBlank(configIdp.getSsoUrl())) {
      idp.setStringAttribute("ssoUrl", configIdp.getSsoUrl());
    }
    // Only set the identity provider if an attribute has been set.
    if (!idp.getAttributes().isEmpty()) {
      item.addItem(idp);
    }
  }

  /**
   * Same blank-omission rule as the identity provider, applied to each of the five mapped
   * attribute names.
   */
  private void exportSAMLAttributeMap(IFMESAMLConfig config, IFMEConfigurationItem item) {
    IFMESAMLAttributeMap configMap = config.getAttributeMap();

    FMEConfigurationItem attrMap = new FMEConfigurationItem("saml_attr_maps");
    if (StringUtils.isNotBlank(configMap.getUserId())) {
      attrMap.setStringAttribute("userId", configMap.getUserId());
    }
    if (StringUtils.isNotBlank(configMap.getFirstName())) {
      attrMap.setStringAttribute("firstName", configMap.getFirstName());
    }
    if (StringUtils.isNotBlank(configMap.getLastName())) {
      attrMap.setStringAttribute("lastName", configMap.getLastName());
    }
    if (StringUtils.isNotBlank(configMap.getEmail())) {
      attrMap.setStringAttribute("email", configMap.getEmail());
    }
    if (StringUtils.isNotBlank(configMap.getRole())) {
      attrMap.setStringAttribute("role", configMap.getRole());
    }
    // Only set the attribute map if an attribute has been set.
    if (!attrMap.getAttributes().isEmpty()) {
      item.addItem(attrMap);
    }
  }

  /**
   * The key goes through Utils.toSAMLConfigUuid. The attribute map and identity provider are
   * always set, using empty-string defaults when their children are absent.
   */
  @Override
  public IFMESAMLConfig buildSAMLConfig(IFMEConfigurationItem item)
      throws FMEServerException {
    IFMESAMLConfig config =  new FMESAMLConfig(
        Utils.toSAMLConfigUuid(item.getName(), resourceBundle_),
        item.getStringAttribute("name"),
        item.getBooleanAttribute("signRequests"),
        item.getBooleanAttribute("useMetadataFile"),
        item.getBooleanAttribute("autoAddNewUsers"),
        item.getUuidAttribute("defaultRole"),
        item.getBooleanAttribute("enabled"));
    config.setAttributeMap(getAttributeMap(item));
    config.setIdentityProvider(getIdentityProvider(item));
    return config;
  }

  /**
   * The constructor takes ssoUrl, then entityId. A missing child and a missing attribute both
   * become empty strings.
   */
  private IFMESAMLIdentityProvider getIdentityProvider(IFMEConfigurationItem item) {
    IFMEConfigurationItem idp = item.getFirstItem("saml_idps");
    if (idp != null) {
      return new FMESAMLIdentityProvider(
          idp.getStringAttribute("ssoUrl") == null ? "" : idp.getStringAttribute("ssoUrl"),
          idp.getStringAttribute("entityId") == null ? "" : idp.getStringAttribute("entityId"));
    }
    return new FMESAMLIdentityProvider("", "");
  }

  private IFMESAMLAttributeMap getAttributeMap(IFMEConfigurationItem item) {
    IFMEConfigurationItem attrMap = item.getFirstItem("saml_attr_maps");
    if (attrMap != null) {
      return new FMESAMLAttributeMap(
        attrMap.getStringAttribute("userId") == null ? "" : attrMap.getStringAttribute("userId"),
        attrMap.getStringAttribute("firstName") == null ? "" : attrMap.getStringAttribute("firstName"),
        attrMap.getStringAttribute("lastName") == null ? "" : attrMap.getStringAttribute("lastName"),
        attrMap.getStringAttribute("email") == null ? "" : attrMap.getStringAttribute("email"),
        attrMap.getStringAttribute("role") == null ? "" : attrMap.getStringAttribute("role"));
    }
    return new FMESAMLAttributeMap("", "", "", "", "");
  }

  /**
   * Link endpoints are stored as the node ids' strings and parsed back through
   * Utils.toAutomationUuid in buildAutomationLinks.
   */
  private IFMEConfigurationItem buildAutomationLink(IFMEAutomationLink link) {
    FMEConfigurationItem item = new FMEConfigurationItem("link",
        link.getId());
    item.setStringAttribute("fromid", link.getFromId().toString());
    item.setStringAttribute("toid", link.getToId().toString());
    return item;
  }

  /**
   * Children are added in a fixed order: ports, params, props, then at most one retry_policy. A
   * parameter counts as encrypted when its key is in the node's encrypted-key list, and that flag
   * also drives the exclusion in buildAutomationNodeParam. The retry policy is an Optional, so a
   * node without one gets no retry_policy child. x and y are doubles.
   */
  private IFMEConfigurationItem buildAutomationNode(IFMEAutomationNode node) {
    FMEConfigurationItem item = new FMEConfigurationItem("node",
        node.getId());
    item.setStringAttribute("name", node.getName());
    item.setStringAttribute("desc", node.getDescription());
    item.setStringAttribute("type", node.getType().toString());
    item.setDoubleAttribute("x", node.getX());
    item.setDoubleAttribute("y", node.getY());
    item.setBooleanAttribute("enabled", node.getEnabled());

    node.getPorts().stream()
        .map(this::buildAutomationNodePort)
        .forEach(item::addItem);
    node.getParameters().entrySet().stream()
        .map(parameter -> {
          final String key = parameter.getKey();
          final String value = parameter.getValue();
          final boolean encrypted = node.getEncrypted().contains(key);
          return buildAutomationNodeParam(key, value, encrypted);
        })
        .forEach(item::addItem);
    node.getProperties().entrySet().stream()
        .map(property -> buildAutomationNodeProperty(property.getKey(), property.getValue()))
        .forEach(item::addItem);
    node.getRetryPolicy()
        .map(ConfigurationItemBuilder::buildAutomationNodeRetryPolicy)
        .ifPresent(item::addItem);

    return item;
  }

  private IFMEConfigurationItem buildAutomationNodePort(IFMEAutomationPort port) {
    FMEConfigurationItem item = new FMEConfigurationItem("port", port.getId());
    item.setStringAttribute("name", port.getName());
    port.getEventAttributes().entrySet().stream()
        .map(entry -> buildAutomationNodeEventAttribute(entry.getKey(), entry.getValue()))
        .forEach(item::addItem);
    return item;
  }

  /**
   * An excluded parameter still produces a "param" child with its key, but without value or
   * encrypted attributes. buildAutomationNodes then maps the key to null and, since the flag is
   * missing, leaves it out of the encrypted list.
   */
  private IFMEConfigurationItem buildAutomationNodeParam(String key, String value, boolean encrypted) {
    FMEConfigurationItem item = new FMEConfigurationItem("param", key);
    if (excludeSensitiveData_ && encrypted) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeAutomationParameter, new Object[]{key});
    } else {
      item.setStringAttribute("value", value);
      item.setBooleanAttribute("encrypted", encrypted);
    }
    return item;
  }

  private IFMEConfigurationItem buildAutomationNodeProperty(String key, String value) {
    FMEConfigurationItem item = new FMEConfigurationItem("prop", key);
    item.setStringAttribute("value", value);
    return item;
  }

  private static IFMEConfigurationItem buildAutomationNodeEventAttribute(
      String attribute, String value) {
    FMEConfigurationItem item = new FMEConfigurationItem("event_key", attribute);
    item.setStringAttribute("value", value);
    return item;
  }

  /**
   * Each automation parameter becomes an attribute, named by its key, on one unnamed "globals"
   * child; buildAutomationParameters reads the attributes back into a map.
   */
  private static IFMEConfigurationItem buildAutomationParameters(
      Map<String, String> automationParameters) {
    FMEConfigurationItem item = new FMEConfigurationItem("globals");
    automationParameters.forEach(item::setStringAttribute);
    return item;
  }

  /**
   * When an encrypted default is excluded, the defaultvalue attribute is not written and
   * "defaultValue" in the object returned by getJson is set to an empty string. The json attribute
   * at the end is serialized from getJson again. All other fields are written in both cases.
   */
  private IFMEConfigurationItem buildAutomationManualParameter(
    IFMEAutomationManualParameter manualKey, String automation) {
    FMEConfigurationItem item = new FMEConfigurationItem("manual_key", manualKey.getName());
    String paramValue = manualKey.getDefaultValue();
    if(excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(paramValue)) {
      manualKey.getJson().put("defaultValue", "");
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeAutomationManualParameter, new Object[]{manualKey.getName(), automation});
    } else {
      item.setStringAttribute("defaultvalue", paramValue);
    }
    item.setStringAttribute("name", manualKey.getName());
    item.setStringAttribute("prompt", manualKey.getPrompt());
    item.setStringAttribute("type", manualKey.getType());
    item.setBooleanAttribute("required", manualKey.getRequired());
    item.setIntAttribute("position", manualKey.getPosition());
    item.setStringAttribute("json", manualKey.getJson().toString());

    return item;
  }

  /**
   * The policy is flattened to string attributes through toMap. buildAutomationNodes rebuilds it
   * with FMERetryPolicy.create, which returns an Optional.
   */
  private static IFMEConfigurationItem buildAutomationNodeRetryPolicy(IFMERetryPolicy retryPolicy) {
    FMEConfigurationItem item = new FMEConfigurationItem("retry_policy");
    retryPolicy.toMap().forEach(item::setStringAttribute);
    return item;
  }

  /**
   * Tags come from the name-only "tag" children. A missing or blank loggingmode falls back to
   * FILE; any other value must match an FMEAutomationLoggingMode constant. The fourth constructor
   * argument is false here; the exported isenabled attribute is not read.
   */
  @Override
  public IFMEAutomation buildAutomation(IFMEConfigurationItem automation)
      throws FMEServerException {
    final List<String> tags = new ArrayList<>();
    for (IFMEConfigurationItem tagItem : automation
        .getItems("tag")) {
      tags.add(tagItem.getName());
    }
    final String loggingMode = automation.getStringAttribute("loggingmode");
    return new FMEAutomation(
        Utils.toAutomationUuid(automation.getName(), resourceBundle_),
        automation.getStringAttribute("name"), tags, false,
        StringUtils.isBlank(loggingMode)
            ? FMEAutomationLoggingMode.FILE : FMEAutomationLoggingMode.valueOf(loggingMode));
  }

  /**
   * Rebuilds every "node" child with its ports, params, props and optional retry policy. All ids
   * go through Utils.toAutomationUuid, which can throw FMEServerException and end the whole call.
   */
  @Override
  public List<IFMEAutomationNode> buildAutomationNodes(IFMEConfigurationItem automation) throws FMEServerException {
    final List<IFMEAutomationNode> nodes = new ArrayList<>();
    for (IFMEConfigurationItem nodeItem : automation.getItems("node")) {
      List<IFMEAutomationPort> ports = new ArrayList<>();
      for (IFMEConfigurationItem portItem : nodeItem.getItems("port")) {
        final UUID id = Utils.toAutomationUuid(portItem.getName(), resourceBundle_);
        final String name = portItem.getStringAttribute("name");
        // Collectors.toMap rejects duplicate keys and null values, so each event_key under a port
        // needs a distinct name and a value attribute.
        final Map<String, String> keys = portItem
            .getItems("event_key")
            .stream()
            .collect(Collectors.toMap(IFMEConfigurationItem::getName,
                it -> it.getStringAttribute("value")));
        ports.add(new FMEAutomationPort(id, name, keys));
      }

      final List<IFMEConfigurationItem> nodeItems = nodeItem.getItems("param");
      // Parameters use a plain HashMap because a parameter excluded on export has no value
      // attribute, and toMap would fail on its null. A duplicate key keeps the later value.
      Map<String,String> parameters = new HashMap<>();
      for (IFMEConfigurationItem item:nodeItems) {
        parameters.put(item.getName(), item.getStringAttribute("value"));
      }

      final List<String> encrypted = nodeItems
        .stream()
        .filter(paramItem -> {
          // Excluded parameters carry no encrypted attribute, so a null Boolean counts as not
          // encrypted.
          final Boolean encryptedParameter = paramItem.getBooleanAttribute("encrypted");
          return encryptedParameter != null && encryptedParameter;
        })
        .map(IFMEConfigurationItem::getName)
        .collect(Collectors.toList());
      // Same toMap rule as the ports: each prop child needs a distinct name and a value.
      final Map<String, String> properties = nodeItem
          .getItems("prop")
          .stream()
          .collect(Collectors.toMap(IFMEConfigurationItem::getName,
              it -> it.getStringAttribute("value")));

      // A missing retry_policy child, or an empty result from FMERetryPolicy.create, both leave
      // the node without a retry policy.
      final IFMERetryPolicy retryPolicy = Optional.ofNullable(
          nodeItem.getFirstItem("retry_policy"))
          .map(item -> item.getAttributes()
              .stream()
              .collect(Collectors.toMap(IFMEConfigurationItemAttribute::getName,
                  IFMEConfigurationItemAttribute::getValue)))
          .flatMap(FMERetryPolicy::create)
          .orElse(null);

      nodes.add(new FMEAutomationNode(
          Utils.toAutomationUuid(nodeItem.getName(), resourceBundle_),
          nodeItem.getStringAttribute("name"),
          nodeItem.getStringAttribute("desc"),
          IFMEAutomationNode.NodeType.valueOf(nodeItem.getStringAttribute("type")),
          nodeItem.getDoubleAttribute("x"),
          nodeItem.getDoubleAttribute("y"),
          nodeItem.getBooleanAttribute("enabled"),
          ports, parameters, encrypted, properties, retryPolicy));
    }
    return nodes;
  }

  /**
   * Link ids and both endpoint ids go through Utils.toAutomationUuid, and links keep their child
   * order.
   */
  @Override
  public List<IFMEAutomationLink> buildAutomationLinks(IFMEConfigurationItem automation) throws FMEServerException {
    final List<IFMEAutomationLink> links = new ArrayList<>();
    for (IFMEConfigurationItem linkItem : automation.getItems("link")) {
      links.add(new FMEAutomationLink(
          Utils.toAutomationUuid(linkItem.getName(), resourceBundle_),
          Utils.toAutomationUuid(linkItem.getStringAttribute("fromid"), resourceBundle_),
          Utils.toAutomationUuid(linkItem.getStringAttribute("toid"), resourceBundle_)));
    }
    return links;
  }

  /**
   * Returns an immutable empty map when there is no globals child. Otherwise it maps attribute
   * names to values, and toMap fails on a null value.
   */
  @Override
  public Map<String, String> buildAutomationParameters(IFMEConfigurationItem automation) {
    IFMEConfigurationItem item = automation.getFirstItem("globals");
    if (item == null) {
      return Collections.emptyMap();
    }
    return item.getAttributes()
        .stream()
        .collect(Collectors.toMap(IFMEConfigurationItemAttribute::getName,
            IFMEConfigurationItemAttribute::getValue));
  }

  @Override
  public String buildAutomationThumbnail(IFMEConfigurationItem automation) {
    return automation.getStringAttribute("thumbnail");
  }

  /**
   * Items with a json attribute use the constructor that also takes the parsed JSONObject; items
   * without one use the shorter constructor. Invalid JSON text makes new JSONObject throw
   * JSONException.
   */
  @Override
  public List<IFMEAutomationManualParameter> buildAutomationManualParameters(
      IFMEConfigurationItem automation) {
    final List<IFMEAutomationManualParameter> keys = new ArrayList<>();
    for (IFMEConfigurationItem item : automation.getItems("manual_key")) {
      final String jsonString = item.getStringAttribute("json");
      if (jsonString == null) {
        keys.add(new FMEAutomationManualParameter(
            item.getStringAttribute("name"),
            item.getStringAttribute("prompt"),
            item.getStringAttribute("type"),
            item.getBooleanAttribute("required"),
            item.getStringAttribute("defaultvalue"),
            item.getIntAttribute("position")));
      } else {
        keys.add(new FMEAutomationManualParameter(
          item.getStringAttribute("name"),
          item.getStringAttribute("prompt"),
          item.getStringAttribute("type"),
          item.getBooleanAttribute("required"),
          item.getStringAttribute("defaultvalue"),
          item.getIntAttribute("position"),
          new JSONObject(jsonString)));
      }
    }
    return keys;
  }

  /**
   * Writes one attribute per PasswordRule.Properties constant, named by its toString and valued
   * from the configuration property with the same key. buildPasswordRuleImport reads the same set
   * back and puts null for any key the item lacks.
   */
  @Override
  public IFMEConfigurationItem buildPasswordRulesExport(IConfigurationManager configurationManager)
          throws FMEServerException {
    IFMEConfigurationItem item = new FMEConfigurationItem("password_rules_item", "passwordRules");

    for (PasswordRule.Properties passwordProperty : PasswordRule.Properties.values()) {
      String passwordRuleKey = passwordProperty.toString();
      item.setStringAttribute(passwordRuleKey,
          configurationManager.getConfigProperty(passwordRuleKey));
    }
    return item;
  }

  @Override
  public Map<String, String> buildPasswordRuleImport(IFMEConfigurationItem passwordRules) {
    final Map<String, String> passwordRulesMap = new HashMap<>();
    for (PasswordRule.Properties passwordProperty : PasswordRule.Properties.values()) {
      String passwordPropertyKey = passwordProperty.toString();
      String passwordPropertyValue = passwordRules.getStringAttribute(passwordPropertyKey);
      passwordRulesMap.put(passwordPropertyKey, passwordPropertyValue);
    }
    return passwordRulesMap;
  }

  @Override
  public IFMEConfigurationItem buildPasswordExpirationConfigExport(IFMEPasswordExpirationConfig passwordExpirationConfig) {
    // Singleton item with a fixed key; the expiry period is a long and the enabled flag a boolean.
    IFMEConfigurationItem item = new FMEConfigurationItem("password_expiration_item", "passwordExpiration");

    item.setBooleanAttribute("PASSWORD_EXPIRATION_ENABLED",
      passwordExpirationConfig.getIsPasswordExpirationEnabled());
    item.setLongAttribute("DAYS_UNTIL_PASSWORD_EXPIRATION",
      passwordExpirationConfig.getDaysUntilExpiration());
    return item;
  }

  @Override
  public IFMEConfigurationItem buildPasswordReuseCheckConfigExport(IFMEPasswordReuseCheckConfig passwordReuseCheckConfig) {
    IFMEConfigurationItem item = new FMEConfigurationItem("password_reuse_check_item", "passwordReuseCheck");

    item.setBooleanAttribute("PASSWORD_REUSE_CHECK_ENABLED",
        passwordReuseCheckConfig.isPasswordReuseCheckEnabled());
    item.setIntAttribute("NUM_PASSWORDS_INELIGIBLE_FOR_REUSE",
        passwordReuseCheckConfig.getNumPasswordsIneligibleForReuse());
    return item;
  }

  /**
   * Both attributes are unboxed into primitives, so an item lacking either one throws
   * NullPointerException; the export always writes both.
   */
  @Override
  public IFMEPasswordExpirationConfig buildPasswordExpirationConfigImport(IFMEConfigurationItem config) {
    final boolean passwordExpirationEnabled = config.getBooleanAttribute("PASSWORD_EXPIRATION_ENABLED");
    final long daysUntilExpiration = config.getLongAttribute("DAYS_UNTIL_PASSWORD_EXPIRATION");
    return new FMEPasswordExpirationConfig(passwordExpirationEnabled, daysUntilExpiration);
  }

  @Override
  public IFMEPasswordReuseCheckConfig buildPasswordReuseCheckConfigImport(
      IFMEConfigurationItem passwordReuseCheckConfig) {
    // Same unboxing rule: the flag and the count must both be present.
    final boolean passwordReuseCheckEnabled = passwordReuseCheckConfig.getBooleanAttribute("PASSWORD_REUSE_CHECK_ENABLED");
    final int numPasswordsEligibleForReuse =
        passwordReuseCheckConfig.getIntAttribute("NUM_PASSWORDS_INELIGIBLE_FOR_REUSE");
    return new FMEPasswordReuseCheckConfig(passwordReuseCheckEnabled, numPasswordsEligibleForReuse);
  }

  /**
   * System email settings live entirely in a nested PROPERTY_ACCESSOR, so they pass through the
   * same encrypted-value exclusion as other properties.
   */
  @Override
  public IFMEConfigurationItem buildSystemEmail(IFMESystemEmail systemEmail) {
    IFMEConfigurationItem item = new FMEConfigurationItem("system_email_item", "systemEmail");
    item.addItem(buildPropertyAccessorItem(systemEmail.getProperties()));

    return item;
  }

  @Override
  public IFMESystemEmail buildSystemEmail(IFMEConfigurationItem systemEmail) {
    IFMEPropertyAccessor propAccessor = buildPropertyAccessor(
        systemEmail.getFirstItem("PROPERTY_ACCESSOR"));
    return new FMESystemEmail(propAccessor);
  }


  /**
   * Singleton engine config item with a fixed key; each of the two import getters below reads one
   * attribute and returns null when it is missing.
   */
  @Override
  public IFMEConfigurationItem buildEnginesConfig(long maxQueueCount, int maxJobRetries) {
    IFMEConfigurationItem item = new FMEConfigurationItem("engine_config_item", "engineConfig");

    item.setLongAttribute("ENGINES_MAXNUMQUEUES", maxQueueCount);
    item.setIntAttribute("ENGINES_MAXJOBRETRIES", maxJobRetries);
    
    return item;
  }

  @Override
  public Long buildMaxQueueCount(IFMEConfigurationItem item){
    return item.getLongAttribute("ENGINES_MAXNUMQUEUES");
  }

  @Override
  public Integer buildMaxJobRetries(IFMEConfigurationItem item){
    return item.getIntAttribute("ENGINES_MAXJOBRETRIES");
  }
  
  /**
   * Keyed by user id. The import passes null for the first two constructor arguments and restores
   * only uiconfig, so the user id stays in the item key.
   */
  @Override
  public IFMEConfigurationItem buildUserConfig(UserConfig config) {
    IFMEConfigurationItem item = new FMEConfigurationItem("user_configurations", config.getUserId());
    item.setStringAttribute("uiconfig", config.getUIConfig());

    return item;
  }

  @Override
  public UserConfig buildUserConfig(IFMEConfigurationItem config) {
    return new UserConfig(null, null, config.getStringAttribute("uiconfig"));
  }

  /**
   * Keyed by event name, which is also written as the name attribute that the import reads; the
   * event settings go in a nested PROPERTY_ACCESSOR.
   */
  @Override
  public IFMEConfigurationItem buildSystemEventConfig(IFMESystemEventConfig config) {
    IFMEConfigurationItem item = new FMEConfigurationItem("system_events", config.getName());
    item.setStringAttribute("name", config.getName());
    item.setStringAttribute("title", config.getTitle());
    item.setStringAttribute("description", config.getDescription());
    item.setStringAttribute("topic", config.getTopic());
    item.setBooleanAttribute("isenabled", config.getIsEnabled());
    item.setBooleanAttribute("issendemail", config.getIsSendEmail());
    item.addItem(buildPropertyAccessorItem(config.getPropertyAccessor()));

    return item;
  }

  @Override
  public IFMESystemEventConfig buildSystemEventConfig(IFMEConfigurationItem config) {
    return new FMESystemEventConfig(
        config.getStringAttribute("name"),
        config.getStringAttribute("title"),
        config.getStringAttribute("description"),
        config.getBooleanAttribute("isenabled"),
        config.getBooleanAttribute("issendemail"),
        config.getStringAttribute("topic"),
        buildPropertyAccessor(config.getFirstItem("PROPERTY_ACCESSOR")));
  }

  /**
   * The token name is always written, its value only when excludeSensitiveData_ is off. Styling
   * attributes are written only when styling exists, and dynamic parameter attributes only when
   * that config exists. buildServerApp(IFMEConfigurationItem) detects the dynamic config by the
   * presence of dataSource. Roles become name-only authRoles children, and parameters go through
   * buildServerAppParameter.
   */
  @Override
  public IFMEConfigurationItem buildServerApp(IFMEServerApp app) {
    IFMEConfigurationItem item = new FMEConfigurationItem("server_apps", app.getId());
    item.setStringAttribute("name", app.getName());
    item.setStringAttribute("description", app.getDescription());
    item.setStringAttribute("repo", app.getRepository());
    item.setStringAttribute("workspace", app.getWorkspace());
    item.setStringAttribute("service", app.getService());
    item.setStringAttribute("token", app.getToken());
    if(excludeSensitiveData_) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeServerAppTokenValue, new Object[]{app.getName()});
    } else {
      item.setStringAttribute("tokenvalue", app.getTokenValue());
    }
    item.setStringAttribute("lastsavedate", sdf_.format(app.getLastSaveDate()));
    item.setUuidAttribute("lastsaveuserid", app.getLastSaveUserID());
    item.setUuidAttribute("ownerid", app.getOwnerID());
    item.setBooleanAttribute("reqAuth", app.requireAuthentication());
    item.setBooleanAttribute("runImmediately", app.runImmediately());
    item.setBooleanAttribute("logDebug", app.logDebug());

    for (String role : app.getAuthorizedRoles()) {
      item.addItem(buildServerAppAuthorizedRole(role));
    }

    IFMEServerAppStyling styling = app.getStyling();
    if (styling != null) {
      item.setStringAttribute("backgroundcolor", styling.getBackgroundColor());
      item.setStringAttribute("browsertitle", styling.getBrowserTitle());
      item.setStringAttribute("footertext", styling.getFooterText());
    }

    for (IFMEServerAppParameter param : app.getParameters()) {
      item.addItem(buildServerAppParameter(param, app.getName()));
    }
    
    IFMEDynamicParametersConfig config = app.getDynamicParametersConfig();
    if(config != null) {
      item.setBooleanAttribute("dynamicParametersEnabled", config.enabled());
      item.setBooleanAttribute("loadQueryParameters", config.loadQueryParameters());
      item.setBooleanAttribute("loadParameterDefaults", config.loadParameterDefaults());
      item.setStringAttribute("dataSource", config.getDataSource().name());
      item.setStringAttribute("dataSourceOrigin", config.getDataSourceOrigin());
    }

    return item;
  }
  
  /**
   * An excluded encrypted value leaves the param without a value attribute, so import passes null
   * as its value. The data source is stored by the enum's name() and rebuilt with valueOf, which
   * round-trips because name() always gives the constant name.
   */
  private IFMEConfigurationItem buildServerAppParameter(IFMEServerAppParameter param, String serverApp) {
    FMEConfigurationItem item = new FMEConfigurationItem("params",
        param.getName());
    item.setStringAttribute("name", param.getName());
    String paramValue = param.getValue();
    if(excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(paramValue)) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeParameterServerApp, new Object[]{param.getName(), serverApp});
    } else {
      item.setStringAttribute("value", paramValue);
    }
    item.setBooleanAttribute("showinapp", param.showInApp());
    item.setBooleanAttribute("usedefaultvalue", param.useDefaultValue());
    item.setBooleanAttribute("dynamicParameterEnabled", param.dynamicParameterEnabled());
    item.setStringAttribute("dynamicParameterDataSource", param.getDynamicParameterDataSource().name());
    item.setStringAttribute("dynamicParameterDataSourceOrigin", param.getDynamicParameterDataSourceOrigin());
    return item;
  }

  private IFMEConfigurationItem buildServerAppAuthorizedRole(String role) {
    return new FMEConfigurationItem("authRoles", role);
  }

  @Override
  public IFMEServerApp buildServerApp(IFMEConfigurationItem app) throws FMEServerException {
    // Styling is always constructed, with null fields when the export wrote no styling attributes.
    IFMEServerAppStyling appStyling = new FMEServerAppStyling(
        app.getStringAttribute("backgroundcolor"),
        app.getStringAttribute("browsertitle"),
        app.getStringAttribute("footertext"));

    List<IFMEServerAppParameter> parameters = new ArrayList<>();
    for (IFMEConfigurationItem paramItem : app.getItems("params")) {
      parameters.add(new FMEServerAppParameter(paramItem.getStringAttribute("name"),
          paramItem.getStringAttribute("value"),
          paramItem.getBooleanAttribute("showinapp"),
          paramItem.getBooleanAttribute("usedefaultvalue"),
          paramItem.getBooleanAttribute("dynamicParameterEnabled"),
          FMEDynamicParameterDataSource.valueOf(paramItem.getStringAttribute("dynamicParameterDataSource")),
          paramItem.getStringAttribute("dynamicParameterDataSourceOrigin")));
    }
    
    String dataSource = app.getStringAttribute("dataSource");
    // A missing dataSource means no dynamic parameter config was exported, so the config stays
    // null.
    FMEDynamicParametersConfig config = dataSource == null ? null :
        new FMEDynamicParametersConfig(app.getBooleanAttribute("dynamicParametersEnabled"),
            app.getBooleanAttribute("loadQueryParameters"),
            app.getBooleanAttribute("loadParameterDefaults"),
            FMEDynamicParameterDataSource.valueOf(dataSource),
            app.getStringAttribute("dataSourceOrigin"));

    List<String> authorizedRoles = new ArrayList<>();
    for (IFMEConfigurationItem roleItem : app.getItems("authRoles")) {
      authorizedRoles.add(roleItem.getName());
    }

    return new FMEServerApp(
        Utils.toAppUuid(app.getName(), resourceBundle_),
        app.getStringAttribute("name"),
        app.getStringAttribute("description"),
        app.getStringAttribute("repo"),
        app.getStringAttribute("workspace"),
        app.getStringAttribute("service"),
        app.getStringAttribute("token"),
        app.getStringAttribute("tokenvalue"),
        app.getBooleanAttribute("reqAuth"),
        app.getBooleanAttribute("runImmediately"),
        app.getBooleanAttribute("logDebug"),
        authorizedRoles,
        parameters,
        appStyling,
        config);
  }

  /**
   * Same layout as buildServerApp(IFMEServerApp), without logDebug and with the two geolocation
   * attributes added.
   */
  @Override
  public IFMEConfigurationItem buildServerARApp(IFMEServerARApp app) {
    IFMEConfigurationItem item = new FMEConfigurationItem("server_ar_apps", app.getId());
    item.setStringAttribute("name", app.getName());
    item.setStringAttribute("description", app.getDescription());
    item.setStringAttribute("repo", app.getRepository());
    item.setStringAttribute("workspace", app.getWorkspace());
    item.setStringAttribute("service", app.getService());
    item.setStringAttribute("token", app.getToken());
    if(excludeSensitiveData_) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeServerARAppTokenValue, new Object[]{app.getName()});
    } else {
      item.setStringAttribute("tokenvalue", app.getTokenValue());
    }
    item.setStringAttribute("lastsavedate", sdf_.format(app.getLastSaveDate()));
    item.setUuidAttribute("lastsaveuserid", app.getLastSaveUserID());
    item.setUuidAttribute("ownerid", app.getOwnerID());
    item.setBooleanAttribute("reqAuth", app.requireAuthentication());
    item.setBooleanAttribute("runImmediately", app.runImmediately());
    item.setBooleanAttribute("geolocationAutoPopulateEnabled", app.geolocationAutoPopulateEnabled());
    item.setStringAttribute("geolocationParameterName", app.getGeolocationParameterName());

    for (String role : app.getAuthorizedRoles()) {
      item.addItem(buildServerARAppAuthorizedRole(role));
    }

    IFMEServerAppStyling styling = app.getStyling();
    if (styling != null) {
      item.setStringAttribute("backgroundcolor", styling.getBackgroundColor());
      item.setStringAttribute("browsertitle", styling.getBrowserTitle());
      item.setStringAttribute("footertext", styling.getFooterText());
    }

    for (IFMEServerAppParameter param : app.getParameters()) {
      item.addItem(buildServerAppParameter(param, app.getName()));
    }
    
    IFMEDynamicParametersConfig config = app.getDynamicParametersConfig();
    if(config != null) {
      item.setBooleanAttribute("dynamicParametersEnabled", config.enabled());
      item.setBooleanAttribute("loadQueryParameters", config.loadQueryParameters());
      item.setBooleanAttribute("loadParameterDefaults", config.loadParameterDefaults());
      item.setStringAttribute("dataSource", config.getDataSource().name());
      item.setStringAttribute("dataSourceOrigin", config.getDataSourceOrigin());
    }

    return item;
  }

  @Override
  public IFMEServerARApp buildServerARApp(IFMEConfigurationItem item) throws FMEServerException {
    IFMEServerAppStyling appStyling = new FMEServerAppStyling(
        item.getStringAttribute("backgroundcolor"),
        item.getStringAttribute("browsertitle"),
        item.getStringAttribute("footertext"));

    List<IFMEServerAppParameter> parameters = new ArrayList<>();
    for (IFMEConfigurationItem paramItem : item.getItems("params")) {
      parameters.add(new FMEServerAppParameter(paramItem.getStringAttribute("name"),
          paramItem.getStringAttribute("value"),
          paramItem.getBooleanAttribute("showinapp"),
          paramItem.getBooleanAttribute("usedefaultvalue"),
          paramItem.getBooleanAttribute("dynamicParameterEnabled"),
          FMEDynamicParameterDataSource.valueOf(paramItem.getStringAttribute("dynamicParameterDataSource")),
          paramItem.getStringAttribute("dynamicParameterDataSourceOrigin")));
    }

    // Unlike buildServerApp(IFMEConfigurationItem), this builds the dynamic parameter config
    // unconditionally, so the item needs a dataSource attribute naming an
    // FMEDynamicParameterDataSource constant.
    FMEDynamicParametersConfig config =
        new FMEDynamicParametersConfig(item.getBooleanAttribute("dynamicParametersEnabled"),
            item.getBooleanAttribute("loadQueryParameters"),
            item.getBooleanAttribute("loadParameterDefaults"),
            FMEDynamicParameterDataSource.valueOf(item.getStringAttribute("dataSource")),
            item.getStringAttribute("dataSourceOrigin"));
    
    List<String> authorizedRoles = new ArrayList<>();
    for (IFMEConfigurationItem roleItem : item.getItems("authRoles")) {
      authorizedRoles.add(roleItem.getName());
    }

    return new FMEServerARApp(
        Utils.toARAppUuid(item.getName(), resourceBundle_),
        item.getStringAttribute("name"),
        item.getStringAttribute("description"),
        item.getStringAttribute("repo"),
        item.getStringAttribute("workspace"),
        item.getStringAttribute("service"),
        item.getStringAttribute("token"),
        item.getStringAttribute("tokenvalue"),
        item.getBooleanAttribute("reqAuth"),
        item.getBooleanAttribute("runImmediately"),
        item.getBooleanAttribute("geolocationAutoPopulateEnabled"),
        item.getStringAttribute("geolocationParameterName"),
        authorizedRoles,
        parameters,
        appStyling,
        config);
  }

  private IFMEConfigurationItem buildServerARAppAuthorizedRole(String role) {
    return new FMEConfigurationItem("authRoles", role);
  }

  /**
   * Suites carry roles and styling like apps, but no token or parameters. Their links become
   * "links" children keyed by link id.
   */
  @Override
  public IFMEConfigurationItem buildServerAppSuite(IFMEServerAppSuite suite) {
    IFMEConfigurationItem item = new FMEConfigurationItem("server_app_suites", suite.getId());
    item.setStringAttribute("name", suite.getName());
    item.setStringAttribute("description", suite.getDescription());
    item.setStringAttribute("lastsavedate", sdf_.format(suite.getLastSaveDate()));
    item.setUuidAttribute("lastsaveuserid", suite.getLastSaveUserID());
    item.setUuidAttribute("ownerid", suite.getOwnerID());
    item.setBooleanAttribute("reqAuth", suite.requireAuthentication());

    for (String role : suite.getAuthorizedRoles()) {
      item.addItem(buildServerAppSuiteAuthorizedRole(role));
    }

    IFMEServerAppStyling styling = suite.getStyling();
    if (styling != null) {
      item.setStringAttribute("backgroundcolor", styling.getBackgroundColor());
      item.setStringAttribute("browsertitle", styling.getBrowserTitle());
      item.setStringAttribute("footertext", styling.getFooterText());
    }

    for (IFMEServerAppSuiteLink link : suite.getLinks()) {
      item.addItem(buildServerAppSuiteLink(link));
    }

    return item;
  }

  /**
   * The link type is stored with toString and rebuilt with LinkType.valueOf; position is an int.
   */
  private IFMEConfigurationItem buildServerAppSuiteLink(IFMEServerAppSuiteLink link) {
    FMEConfigurationItem item = new FMEConfigurationItem("links", link.getID());
    item.setStringAttribute("label", link.getLabel());
    item.setStringAttribute("tooltip", link.getTooltip());
    item.setStringAttribute("link", link.getLink());
    item.setStringAttribute("type", link.getLinkType().toString());
    item.setIntAttribute("position", link.getPosition());

    return item;
  }

  private IFMEConfigurationItem buildServerAppSuiteAuthorizedRole(String role) {
    return new FMEConfigurationItem("authRoles", role);
  }

  /**
   * The link constructor takes the tooltip before the label, unlike the attribute order on export.
   * Link keys must be UUID strings for UUID.fromString.
   */
  @Override
  public IFMEServerAppSuite buildServerAppSuite(IFMEConfigurationItem app) throws FMEServerException {
    IFMEServerAppStyling styling = new FMEServerAppStyling(
        app.getStringAttribute("backgroundcolor"),
        app.getStringAttribute("browsertitle"),
        app.getStringAttribute("footertext"));

    List<IFMEServerAppSuiteLink> links = new ArrayList<>();
    for (IFMEConfigurationItem item : app.getItems("links")) {
      links.add(new FMEServerAppSuiteLink(
          UUID.fromString(item.getName()),
          item.getStringAttribute("tooltip"),
          item.getStringAttribute("label"),
          item.getStringAttribute("link"),
          IFMEServerAppSuiteLink.LinkType.valueOf(item.getStringAttribute("type")),
          item.getIntAttribute("position")));
    }

    List<String> authorizedRoles = new ArrayList<>();
    for (IFMEConfigurationItem roleItem : app.getItems("authRoles")) {
      authorizedRoles.add(roleItem.getName());
    }

    return new FMEServerAppSuite(
        Utils.toAppSuiteUuid(app.getName(), resourceBundle_),
        app.getStringAttribute("name"),
        app.getStringAttribute("description"),
        app.getBooleanAttribute("reqAuth"),
        authorizedRoles,
        links,
        styling);
  }

  /**
   * The id is written both as the item key and as the "id" attribute; the import reads the
   * attribute with getUuidAttribute instead of converting the key through Utils.
   */
  @Override
  public IFMEConfigurationItem buildServerAutomationApp(IFMEServerAutomationApp app) {
    IFMEConfigurationItem item = new FMEConfigurationItem("server_automation_apps", app.getID());
    item.setUuidAttribute("id", app.getID());
    item.setStringAttribute("name", app.getName());
    item.setStringAttribute("description", app.getDescription());
    item.setUuidAttribute("automationid", app.getAutomationID());
    item.setStringAttribute("token", app.getToken());
    if(excludeSensitiveData_) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeAutomationAppTokenValue, new Object[]{app.getName()});
    } else {
      item.setStringAttribute("tokenvalue", app.getTokenValue());
    }
    item.setStringAttribute("lastsavedate", sdf_.format(app.getLastSaveDate()));
    item.setUuidAttribute("lastsaveuserid", app.getLastSaveUserID());
    item.setUuidAttribute("ownerid", app.getOwnerID());
    item.setBooleanAttribute("runImmediately", app.getRunImmediately());

    for (String role : app.getAuthorizedRoles()) {
      item.addItem(buildServerAutomationAppAuthorizedRole(role));
    }

    final IFMEServerAppStyling styling = app.getStyling();
    if (styling != null) {
      item.setStringAttribute("backgroundcolor", styling.getBackgroundColor());
      item.setStringAttribute("browsertitle", styling.getBrowserTitle());
      item.setStringAttribute("footertext", styling.getFooterText());
    }

    for (IFMEServerAutomationAppParameter param : app.getParameters()) {
      item.addItem(buildServerAutomationAppParameter(param, app.getName()));
    }

    return item;
  }

  private IFMEConfigurationItem buildServerAutomationAppAuthorizedRole(String role) {
    return new FMEConfigurationItem("authRoles", role);
  }

  /**
   * Like buildServerAppParameter but without the dynamic parameter fields, so an excluded
   * encrypted value leaves only name and showinapp.
   */
  private IFMEConfigurationItem buildServerAutomationAppParameter(IFMEServerAutomationAppParameter param, String serverApp) {
    FMEConfigurationItem item = new FMEConfigurationItem("params",
        param.getName());
    item.setStringAttribute("name", param.getName());
    String paramValue = param.getValue();
    if(excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(paramValue)) {
      logger_.inform(IFMEServerInternalConstants.kResMigLogExcludeParameterServerAutomationApp, new Object[]{param.getName(), serverApp});
    } else {
      item.setStringAttribute("value", paramValue);
    }
    item.setBooleanAttribute("showinapp", param.showInApp());
    return item;
  }

  @Override
  public IFMEServerAutomationApp buildServerAutomationApp(IFMEConfigurationItem app) {
    IFMEServerAppStyling appStyling = new FMEServerAppStyling(
        app.getStringAttribute("backgroundcolor"),
        app.getStringAttribute("browsertitle"),
        app.getStringAttribute("footertext"));

    List<IFMEServerAutomationAppParameter> parameters = new ArrayList<>();
    for (IFMEConfigurationItem paramItem : app.getItems("params")) {
      parameters.add(new FMEServerAutomationAppParameter(
          paramItem.getStringAttribute("name"),
          paramItem.getStringAttribute("value"),
          paramItem.getBooleanAttribute("showinapp")));
    }

    List<String> authorizedRoles = new ArrayList<>();
    for (IFMEConfigurationItem roleItem : app.getItems("authRoles")) {
      authorizedRoles.add(roleItem.getName());
    }

    return new FMEServerAutomationApp(
        app.getUuidAttribute("id"),
        app.getStringAttribute("name"),
        app.getStringAttribute("description"),
        app.getUuidAttribute("automationid"),
        app.getStringAttribute("token"),
        app.getStringAttribute("tokenvalue"),
        appStyling,
        authorizedRoles,
        app.getBooleanAttribute("runImmediately"),
        parameters);
  }

  /**
   * created and updated are formatted with sdf_, but buildStream(IFMEConfigurationItem) doesn't
   * read them. The queue name is stored as tagName.
   */
  @Override
  public IFMEConfigurationItem buildStream(IFMEStream stream) {
    IFMEConfigurationItem item = new FMEConfigurationItem("streams", stream.getId());
    item.setStringAttribute("name", stream.getName());
    item.setStringAttribute("created", sdf_.format(stream.getCreatedTime()));
    item.setStringAttribute("updated", sdf_.format(stream.getLastUpdatedTime()));
    item.setBooleanAttribute("enabled", stream.getEnabled());
    item.setStringAttribute("description", stream.getDescription());
    item.setUuidAttribute("lastUpdatedUserID", stream.getLastUpdatedUserID());
    item.setStringAttribute("transformationRequestXml", stream.getTransformationRequestString());
    item.setStringAttribute("tagName", stream.getQueueName());
    item.setUuidAttribute("ownerid", stream.getOwnerID());

    return item;
  }

  /**
   * Rebuilds the stream with null for both times, STALE as its state and 0 for the numeric
   * argument. Only the identity, the settings and the request text come from the item.
   */
  @Override
  public IFMEStream buildStream(IFMEConfigurationItem stream) throws FMEServerException {
    return new FMEStream(
        Utils.toStreamUuid(stream.getName(), resourceBundle_),
        stream.getStringAttribute("name"),
        null,
        null,
        stream.getBooleanAttribute("enabled"),
        IFMEStream.FMEStreamState.STALE,
        stream.getStringAttribute("description"),
        stream.getUuidAttribute("lastUpdatedUserID"),
        stream.getStringAttribute("transformationRequestXml"),
        0L,
        stream.getStringAttribute("tagName"));
  }

  /**
   * Keyed by getFormattedIdPair rather than by a plain id. Dates use sdf_, and the import takes a
   * date parser from the caller to read them.
   */
  @Override
  public IFMEConfigurationItem buildPackage(IFMEPackage fpkg) {
    IFMEConfigurationItem item = new FMEConfigurationItem("packages", fpkg.getFormattedIdPair());
    item.setStringAttribute("uid", fpkg.getUid());
    item.setStringAttribute("publisherUid", fpkg.getPublisherUid());
    item.setStringAttribute("name", fpkg.getName());
    item.setStringAttribute("version", fpkg.getVersion());
    item.setStringAttribute("filePath", fpkg.getFilePath());
    item.setLongAttribute("size", fpkg.getSize());
    item.setStringAttribute("created",sdf_.format(fpkg.getCreated()));
    item.setStringAttribute("updated", sdf_.format(fpkg.getLastUpdated()));

    return item;
  }

  /**
   * The first constructor argument is 0 rather than an exported id. created and updated are parsed
   * by dateGetter, which must accept the sdf_ text written by buildPackage(IFMEPackage).
   */
  @Override
  public IFMEPackage buildPackage(IFMEConfigurationItem fpkgItem, Function<String, Date> dateGetter) {
    return new FMEPackage(
      0L,
      fpkgItem.getStringAttribute("uid"),
      fpkgItem.getStringAttribute("publisherUid"),
      fpkgItem.getStringAttribute("name"),
      fpkgItem.getStringAttribute("version"),
      fpkgItem.getStringAttribute("filePath"),
      fpkgItem.getLongAttribute("size"),
      dateGetter.apply(fpkgItem.getStringAttribute("created")),
      dateGetter.apply(fpkgItem.getStringAttribute("updated")));
  }

  /**
   * The JSON body is stored as text and reparsed with new JSONObject on import; updated uses sdf_.
   */
  public IFMEConfigurationItem buildDeploymentParameter(IFMEDeploymentParameter parameter) {
    IFMEConfigurationItem item = new FMEConfigurationItem("deploymentParameters", parameter.getName());
    item.setStringAttribute("value", parameter.getValue());
    item.setStringAttribute("json", parameter.getJson().toString());
    item.setStringAttribute("updated", sdf_.format(parameter.getUpdatedTime()));
    item.setUuidAttribute("ownerId", parameter.getOwnerId());
    return item;
  }

  /**
   * The fifth constructor argument is null, and dateGetter must parse the sdf_ text in updated.
   * Invalid JSON text makes JSONObject throw JSONException.
   */
  public IFMEDeploymentParameter buildDeploymentParameter(IFMEConfigurationItem item, Function<String, Date> dateGetter) {
    String name = item.getName();
    String value = item.getStringAttribute("value");
    JSONObject json = new JSONObject(item.getStringAttribute("json"));
    Date updated = dateGetter.apply(item.getStringAttribute("updated"));
    UUID ownerId = item.getUuidAttribute("ownerId");

    return new FMEDeploymentParameter(name, value, json, updated, null, ownerId);
  }

  /**
   * Writes an API with its tags, schemas and endpoints into one item keyed by the API id. Allowed
   * roles and users become name-only children keyed by UUID. Tags and schemas become children
   * keyed by their ids, and schema properties are added by buildDataVirtualizationProperties. Each
   * endpoint gets its own child holding optional workspace details, roles, users, tag references,
   * ordered parameters, an optional request body and one child per response status code.
   */
  @Override
  public IFMEConfigurationItem buildDataVirtualizationApi(DataVirtualizationApi api, List<DataVirtualizationTag> tags,
      List<DataVirtualizationSchema> schemas, List<DataVirtualizationEndpoint> endpoints) {
    IFMEConfigurationItem item = new FMEConfigurationItem("dataVirtualizations", api.id());
    item.setStringAttribute("title", api.title());
    item.setStringAttribute("namespace", api.namespace());
    item.setStringAttribute("version", api.version());
    item.setStringAttribute("summary", api.summary());
    item.setStringAttribute("description", api.description());
    item.setStringAttribute("repository", api.repository());
    item.setStringAttribute("queue", api.queue());
    item.setStringAttribute("lastUpdateDate", sdf_.format(api.lastUpdated()));
    item.setUuidAttribute("ownerId", api.ownerID());
    item.setStringAttribute("contactName", api.contactName());
    item.setStringAttribute("contactURL", api.contactURL());
    item.setStringAttribute("contactEmail", api.contactEmail());
    item.setBooleanAttribute("requireAuthentication", api.requireAuthentication());

    for (UUID role : api.allowedRoles()) {
      item.addItem(new FMEConfigurationItem("allowedRoles", role));
    }

    for (UUID user : api.allowedUsers()) {
      item.addItem(new FMEConfigurationItem("allowedUsers", user));
    }

    for (DataVirtualizationTag tag : tags) {
      IFMEConfigurationItem tagItem = new FMEConfigurationItem("tags", tag.id());
      tagItem.setStringAttribute("name", tag.name());
      tagItem.setStringAttribute("description", tag.description());
      item.addItem(tagItem);
    }

    for (DataVirtualizationSchema schema : schemas) {
      IFMEConfigurationItem schemaItem = new FMEConfigurationItem("schemas", schema.id());
      schemaItem.setStringAttribute("name", schema.name());
      schemaItem.setStringAttribute("description", schema.description());
      buildDataVirtualizationProperties(schemaItem, schema.properties());
      item.addItem(schemaItem);
    }

    for (DataVirtualizationEndpoint endpoint : endpoints) {
      IFMEConfigurationItem endpointItem = new FMEConfigurationItem("endpoints", endpoint.id());
      endpointItem.setStringAttribute("path", endpoint.path());
      endpointItem.setStringAttribute("operation", endpoint.operation().toString());
      endpointItem.setStringAttribute("summary", endpoint.summary());
      endpointItem.setStringAttribute("description", endpoint.description());
      endpointItem.setBooleanAttribute("inheritSecurity", endpoint.inheritSecurity());
      endpointItem.setBooleanAttribute("requireAuthentication", endpoint.requireAuthentication());
      endpointItem.setBooleanAttribute("allowRequestBody", endpoint.allowRequestBody());
      endpointItem.setStringAttribute("responseType", endpoint.responseType().toString());

      // Workspace details are optional. When they are absent, no workspace attributes are written,
      // and buildDataVirtualizationEndpoint leaves the details null.
      if (endpoint.workspaceDetails() != null) {
        endpointItem.setStringAttribute("workspace", endpoint.workspaceDetails().workspace());
        endpointItem.setStringAttribute("workspaceStatus", endpoint.workspaceDetails().workspaceStatus().toString());
        endpointItem.setBooleanAttribute("published", endpoint.workspaceDetails().published());
        endpointItem.setBooleanAttribute("inheritQueue", endpoint.workspaceDetails().inheritQueue());
        endpointItem.setStringAttribute("queue", endpoint.workspaceDetails().queue());
      }

      for (UUID role : endpoint.allowedRoles()) {
        endpointItem.addItem(new FMEConfigurationItem("allowedRoles", role));
      }

      for (UUID user : endpoint.allowedUsers()) {
        endpointItem.addItem(new FMEConfigurationItem("allowedUsers", user));
      }

      for (UUID tag : endpoint.tags()) {
        endpointItem.addItem(new FMEConfigurationItem("tags", tag));
      }

      // Parameters get a running order attribute starting at 0 because the import sorts by it
      // instead of relying on child order; three parameters are numbered 0, 1 and 2.
      int order = 0;
      for (DataVirtualizationEndpointParameter parameter : endpoint.parameters()) {
        IFMEConfigurationItem parameterItem = new FMEConfigurationItem("parameters", parameter.name());
        parameterItem.setStringAttribute("location", parameter.location().toString());
        parameterItem.setStringAttribute("type", parameter.type().toString());
        parameterItem.setStringAttribute("description", parameter.description());
        parameterItem.setBooleanAttribute("required", parameter.required());
        parameterItem.setIntAttribute("order", order++);
        endpointItem.addItem(parameterItem);
      }

      if (endpoint.requestBody() != null) {
        IFMEConfigurationItem requestBodyItem = new FMEConfigurationItem("requestBody");
        requestBodyItem.setBooleanAttribute("required", endpoint.requestBody().required());
        requestBodyItem.setStringAttribute("description", endpoint.requestBody().description());
        requestBodyItem.setStringAttribute("contentType", endpoint.requestBody().contentType().toString());
        requestBodyItem.setBooleanAttribute("useSchema", endpoint.requestBody().useSchema());
        // schemaID is written only when set, so a body without a schema has no schemaID attribute
        // and imports with whatever getUuidAttribute returns for a missing one.
        if (endpoint.requestBody().schemaID() != null) {
          requestBodyItem.setUuidAttribute("schemaID", endpoint.requestBody().schemaID());
        }
        buildDataVirtualizationProperties(requestBodyItem, endpoint.requestBody().properties());
        endpointItem.addItem(requestBodyItem);
      }

      for (DataVirtualizationEndpointResponseStatusCode statusCode : endpoint.responses()) {
        IFMEConfigurationItem statusCodeItem = new FMEConfigurationItem("responseStatusCode");
        statusCodeItem.setStringAttribute("type", statusCode.responseType().toString());
        statusCodeItem.setIntAttribute("statusCode", statusCode.statusCode());
        statusCodeItem.setStringAttribute("description", statusCode.description());
        statusCodeItem.setStringAttribute("contentType", statusCode.contentType().toString());
        statusCodeItem.setBooleanAttribute("useSchema", statusCode.useSchema());
        if (statusCode.schemaID() != null) {
          statusCodeItem.setUuidAttribute("schemaID", statusCode.schemaID());
        }
        buildDataVirtualizationProperties(statusCodeItem, statusCode.properties());
        statusCodeItem.setStringAttribute("responseMessage", statusCode.responseMessage());
        endpointItem.addItem(statusCodeItem);
      }

      item.addItem(endpointItem);
    }

    return item;
  }

  /**
   * Numbers properties from 0 within each parent, so each schema, request body and response keeps
   * its own sequence, which the import overload sorts on.
   */
  private void buildDataVirtualizationProperties(IFMEConfigurationItem parentItem,
      List<DataVirtualizationProperty> properties) {
    int order = 0;
    for (DataVirtualizationProperty property : properties) {
      IFMEConfigurationItem propertyItem = new FMEConfigurationItem("properties", property.name());
      propertyItem.setStringAttribute("type", property.type().toString());
      propertyItem.setBooleanAttribute("required", property.required());
      propertyItem.setIntAttribute("order", order++);
      parentItem.addItem(propertyItem);
    }
  }

  /**
   * Only the API record is rebuilt here; tags, schemas and endpoints are read by their own
   * methods. Users and roles are converted with Utils.toUserAccountUuid and toUserRoleUuid.
   * lastUpdateDate is parsed by dateGetter, which must read the sdf_ format.
   */
  @Override
  public UpdateDataVirtualizationApi buildDataVirtualizationApi(IFMEConfigurationItem api, Function<String, Date> dateGetter)
      throws FMEServerException {
    List<UUID> allowedUsers = new ArrayList<>();
    for (IFMEConfigurationItem item : api.getItems("allowedUsers")) {
      allowedUsers.add(Utils.toUserAccountUuid(item.getName(), resourceBundle_));
    }

    List<UUID> allowedRoles = new ArrayList<>();
    for (IFMEConfigurationItem item : api.getItems("allowedRoles")) {
      allowedRoles.add(Utils.toUserRoleUuid(item.getName(), resourceBundle_));
    }

    return new UpdateDataVirtualizationApi(
        Utils.toDvApiUuid(api.getName(), resourceBundle_),
        api.getStringAttribute("title"),
        api.getStringAttribute("namespace"),
        api.getStringAttribute("version"),
        api.getStringAttribute("summary"),
        api.getStringAttribute("description"),
        api.getStringAttribute("repository"),
        api.getStringAttribute("queue"),
        dateGetter.apply(api.getStringAttribute("lastUpdateDate")),
        api.getStringAttribute("contactName"),
        api.getStringAttribute("contactURL"),
        api.getStringAttribute("contactEmail"),
        api.getBooleanAttribute("requireAuthentication"),
        allowedUsers,
        allowedRoles);
  }

  /**
   * The key is converted with Utils.toDvTagUuid; name and description are copied.
   */
  @Override
  public DataVirtualizationTag buildDataVirtualizationTag(IFMEConfigurationItem tag) throws FMEServerException {
    return new DataVirtualizationTag(
        Utils.toDvTagUuid(tag.getName(), resourceBundle_),
        tag.getStringAttribute("name"),
        tag.getStringAttribute("description"));
  }

  @Override
  public DataVirtualizationSchema buildDataVirtualizationSchema(IFMEConfigurationItem schema) throws FMEServerException {
    return new DataVirtualizationSchema(
        Utils.toDvSchemaUuid(schema.getName(), resourceBundle_),
        schema.getStringAttribute("name"),
        schema.getStringAttribute("description"),
        buildDataVirtualizationProperties(schema));
  }

  /**
   * Sorts by the order attribute, so properties come back in their export sequence whatever order
   * the children are stored in. comparingInt unboxes the value, so each property needs an order
   * attribute. The list from Stream.toList is unmodifiable, but it is only iterated here.
   */
  private List<DataVirtualizationProperty> buildDataVirtualizationProperties(IFMEConfigurationItem parentItem) {
    List<DataVirtualizationProperty> properties = new ArrayList<>();
    List<IFMEConfigurationItem> propertyItems = parentItem.getItems("properties")
      .stream()
      .sorted(Comparator.comparingInt(item -> item.getIntAttribute("order")))
      .toList();
    for (IFMEConfigurationItem propertyItem : propertyItems) {
      properties.add(new DataVirtualizationProperty(
          propertyItem.getName(),
          DataVirtualizationPropertyType.valueOf(propertyItem.getStringAttribute("type")),
          propertyItem.getBooleanAttribute("required")));
    }
    return properties;
  }

  /**
   * Rebuilds an endpoint in stages. Tag, user and role ids are converted through Utils, and
   * parameters are sorted by order. Then come the optional request body, the response status codes
   * with their own sorted properties and finally the optional workspace details.
   */
  @Override
  public DataVirtualizationEndpoint buildDataVirtualizationEndpoint(IFMEConfigurationItem endpoint)
      throws FMEServerException {
    List<UUID> tags = new ArrayList<>();
    for (IFMEConfigurationItem item : endpoint.getItems("tags")) {
      tags.add(Utils.toDvTagUuid(item.getName(), resourceBundle_));
    }

    List<UUID> allowedUsers = new ArrayList<>();
    for (IFMEConfigurationItem item : endpoint.getItems("allowedUsers")) {
      allowedUsers.add(Utils.toUserAccountUuid(item.getName(), resourceBundle_));
    }

    List<UUID> allowedRoles = new ArrayList<>();
    for (IFMEConfigurationItem item : endpoint.getItems("allowedRoles")) {
      allowedRoles.add(Utils.toUserRoleUuid(item.getName(), resourceBundle_));
    }

    List<DataVirtualizationEndpointParameter> parameters = new ArrayList<>();
    List<IFMEConfigurationItem> parameterItems = endpoint.getItems("parameters")
      .stream()
      .sorted(Comparator.comparingInt(item -> item.getIntAttribute("order")))
      .toList();
    for (IFMEConfigurationItem item : parameterItems) {
      parameters.add(new DataVirtualizationEndpointParameter(
          item.getName(),
          EndpointParameterLocation.valueOf(item.getStringAttribute("location")),
          EndpointParameterType.valueOf(item.getStringAttribute("type")),
          item.getStringAttribute("description"),
          item.getBooleanAttribute("required")));
    }

    DataVirtualizationRequestBody requestBody = null;
    IFMEConfigurationItem requestBodyItem = endpoint.getFirstItem("requestBody");
    if (requestBodyItem != null) {
      requestBody = new DataVirtualizationRequestBody(
          requestBodyItem.getBooleanAttribute("required"),
          requestBodyItem.getStringAttribute("description"),
          DataVirtualizationRequestContentType.valueOf(requestBodyItem.getStringAttribute("contentType")),
          requestBodyItem.getBooleanAttribute("useSchema"),
          requestBodyItem.getUuidAttribute("schemaID"),
          buildDataVirtualizationProperties(requestBodyItem));
    }

    List<DataVirtualizationEndpointResponseStatusCode> responses = new ArrayList<>();
    for (IFMEConfigurationItem item : endpoint.getItems("responseStatusCode")) {
      responses.add(new DataVirtualizationEndpointResponseStatusCode(
          EndpointResponseType.valueOf(item.getStringAttribute("type")),
          item.getIntAttribute("statusCode"),
          item.getStringAttribute("description"),
          EndpointResponseContentType.valueOf(item.getStringAttribute("contentType")),
          item.getBooleanAttribute("useSchema"),
          item.getUuidAttribute("schemaID"),
          buildDataVirtualizationProperties(item),
          item.getStringAttribute("responseMessage")));
    }

    DataVirtualizationEndpointWorkspaceDetails workspaceDetails = null;
    String workspace = endpoint.getStringAttribute("workspace");
    String workspaceStatusString = endpoint.getStringAttribute("workspaceStatus");
    Boolean published = endpoint.getBooleanAttribute("published");
    Boolean inheritQueue = endpoint.getBooleanAttribute("inheritQueue");
    String queue = endpoint.getStringAttribute("queue");
    // Workspace details are rebuilt when any of workspace, workspaceStatus, inheritQueue or queue
    // is present; published alone doesn't trigger them. Missing values default to UNASSIGNED,
    // false and true. An item with only queue "q1" gives details with a null workspace,
    // UNASSIGNED, false, true and "q1".
    if (workspace != null || workspaceStatusString != null || inheritQueue != null || queue != null) {
      workspaceDetails = new DataVirtualizationEndpointWorkspaceDetails(workspace, 
          workspaceStatusString == null
              ? DataVirtualizationEndpointWorkspaceStatus.UNASSIGNED
              : DataVirtualizationEndpointWorkspaceStatus.valueOf(workspaceStatusString), 
          published == null ? false : published,
          inheritQueue == null ? true : inheritQueue,
          queue);
    }

    return new DataVirtualizationEndpoint(
        Utils.toDvEndpointUuid(endpoint.getName(), resourceBundle_),
        endpoint.getStringAttribute("path"),
        EndpointOperation.valueOf(endpoint.getStringAttribute("operation")),
        endpoint.getStringAttribute("summary"),
        endpoint.getStringAttribute("description"),
        tags,
        endpoint.getBooleanAttribute("inheritSecurity"),
        endpoint.getBooleanAttribute("requireAuthentication"),
        allowedUsers,
        allowedRoles,
        parameters,
        endpoint.getBooleanAttribute("allowRequestBody"),
        requestBody,
        EndpointResponseType.valueOf(endpoint.getStringAttribute("responseType")),
        responses,
        workspaceDetails);
  }

  /**
   * Stores the user id as the item key and the user name as the name attribute.
   */
  @Override
  public IFMEConfigurationItem buildUserIdToNameMapping(UUID userID, String userName) {
    IFMEConfigurationItem item = new FMEConfigurationItem("userMappings", userID);
    item.setStringAttribute("name", userName);
    return item;
  }

  /**
   * Singleton item with a fixed key holding one flag; the import unboxes it, so a missing
   * attribute throws NullPointerException.
   */
  @Override
  public IFMEConfigurationItem buildDataCollectionConfigExport(boolean isDataCollectionEnabled) {
    IFMEConfigurationItem item = new FMEConfigurationItem("data_collection_item", "dataCollection");

    item.setBooleanAttribute("DATA_COLLECTION_ENABLED", isDataCollectionEnabled);
    return item;
  }

  @Override
  public IFMEDataCollection buildDataCollectionConfigImport(IFMEConfigurationItem config) {
    final boolean isDataCollectionEnabled = config.getBooleanAttribute("DATA_COLLECTION_ENABLED");
    return new FMEDataCollection(isDataCollectionEnabled);
  }

  @Override
  public IFMEConfigurationItem buildUsageStatisticsConfigExport(String usageStatsID) {
    IFMEConfigurationItem item = new FMEConfigurationItem("usage_statistics_item", "usageStatistics");

    item.setStringAttribute("id", usageStatsID);
    return item;
  }

  /**
   * The id attribute must hold a UUID string: UUID.fromString throws IllegalArgumentException on
   * malformed text and NullPointerException when the attribute is missing.
   */
  @Override
  public UUID buildUsageStatisticsConfigImport(IFMEConfigurationItem config) {
    String usageStatsID = config.getStringAttribute("id");
    return UUID.fromString(usageStatsID);
  }
}
