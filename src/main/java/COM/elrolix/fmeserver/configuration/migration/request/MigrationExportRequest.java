/*
 * Gathers server configuration into a tree of configuration items, one category item per area, and
 * writes side files such as images, keys and connection exports into one temp folder per request.
 * exportPackage drives a run: optional project validation, a choice between a regular export and a
 * single-project export, then preparePackage, and finally the zip and the upload. preparePackage
 * calls the suppliers registered in exportCategoryMethods_ and then adds projects. For each
 * project, exportProjectItems walks its items and flattened dependencies, creates parent items on
 * demand through the ensure helpers, and skips anything whose URI is already in the package. While
 * items are built, addContentListing and addUserAccountMapping record names and owner IDs only if
 * isProjectExport_ is set, so that flag must be fixed before any item is built.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.FMEEngineAssignRule;
import COM.elrolix.fmeserver.FMEEngineAssignRuleType;
import COM.elrolix.fmeserver.FMEJobRoutingRule;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredClientSessionTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordReuseCheckConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionMode;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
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
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.project.FMEProjectItem;
import COM.elrolix.fmeserver.api.project.FMEProjectStatus;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectDependencyItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatusMessage;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileType;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationApi;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationEndpoint;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationSchema;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationTag;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineInfo;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.streams.MaybeValue;
import COM.elrolix.fmeserver.streams.PaginatedResult;
import COM.elrolix.utility.packages.PackageIdPair;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Builds a configuration package from the server's current state, zips it and stores the zip in a
 * shared resource. Fields such as the project flag, content listing, collected connection names
 * and user IDs hold state for the export and are never reset.
 */
public class MigrationExportRequest extends MigrationRequest {
	/**
	 * Every side file the package points at is created under this root: SAML files, app, suite and
	 * project images, the named-connection export and the final zip. File entries added to items
	 * therefore stay readable only until exportPackage removes the root in its finally block.
	 */
	private final MigrationTempFolder migrationTempFolder_;	

	// named connection names
	private final Set<String> namedConnectionNames_ = new HashSet<>(); 

	// item selector if present
	private ItemSelector itemSelector_ = new ItemSelector();
	// export all shared resources
	private boolean exportAllSharedResource_ = false;
	// is this a project export package
    private boolean isProjectExport_ = false;
    // content listing, only used if isProjectExport_ is true
    private final Map<String, List<String>> contentListing_ = new HashMap<>();

	/**
	 * Governs password history, named-connection credentials and the CONFIG_EXCLUDE_SENSITIVE_INFO
	 * property.
	 */
	private final boolean excludeSensitiveData_;
	/**
	 * When true, exportPackage never calls validateProject. The filter's projects are then not
	 * checked for access, existence or test status before building starts, and no combined
	 * UNPROCESSABLE_REQUEST message is produced.
	 */
	private final boolean skipValidation_;
	/**
	 * When set, a project shared-resource path that does not exist is logged and skipped instead
	 * of exported.
	 */
	private final boolean skipMissingItems_;
	/**
	 * Owner and user IDs seen during a project export, turned into ID-to-name mappings at the end.
	 */
	private final Set<UUID> userAccountIDs_ = new HashSet<>();
	/**
	 * LinkedHashMap keeps the order of initMethodMap, and that is the order in which categories
	 * are added to the package.
	 */
	private final Map<String, ItemSupplier> exportCategoryMethods_ = new LinkedHashMap<>();	
	
	/**
	 * Stores the three flags, configures migBuilder_ with the sensitive-data flag, logger and
	 * resource bundle, and registers the category suppliers. No server data is read and no
	 * category is built until exportPackage runs.
	 */
	public MigrationExportRequest(
		final long jobId, 
		final FMEServerRequestCredential frc,
		final MigrationRequestResource resources,
		final boolean excludeSensitiveInfo,
		final boolean skipValidation,
		final boolean skipMissingItems) {
		
		// The temp folder on the next lines is created from migFileSys_, so it can only be set up
		// after the superclass constructor has run.
		super(jobId, frc, resources);

		// One temp root per request; exportPackage deletes it when done.
		migrationTempFolder_ = new MigrationTempFolder(migFileSys_.getTempFolder());

		// The three flags are final and set once. Every category method reads them only when a
		// supplier runs, long after construction.
		excludeSensitiveData_ = excludeSensitiveInfo;
		skipValidation_ = skipValidation;
		skipMissingItems_ = skipMissingItems;
		
		// migBuilder_ is configured before any category method can run.
		migBuilder_.setExcludeSensitiveData(excludeSensitiveData_);
		migBuilder_.setLogger(logger_);
		migBuilder_.setResourceBundle(resBundle_);

		// The suppliers are method references and lambdas bound to this instance. They read fields
		// such as excludeSensitiveData_ and exportAllSharedResource_ at call time, not at
		// registration time.
		initMethodMap();
	}
	
	/**
	 * Keys are the category names a filter uses. These entries only register suppliers; nothing is
	 * exported until preparePackage calls them.
	 */
	private void initMethodMap() {
		// Each supplier builds and returns one detached category item, and preparePackage is what
		// attaches it to the package. None of the category methods registered here add anything to
		// the package on their own.
		exportCategoryMethods_.put("scheduling", this::exportSchedulingCategory);
		exportCategoryMethods_.put("notification", this::exportNotificationCategory);
		exportCategoryMethods_.put("service", this::exportServiceCategory);
		exportCategoryMethods_.put("repository", this::exportRepositoryCategory);
		exportCategoryMethods_.put("security", this::exportSecurityCategory);
		// Exporting the whole shared_resource category sets exportAllSharedResource_. Project
		// export then skips single shared-resource definitions and paths, since this category
		// already holds them.
		exportCategoryMethods_.put("shared_resource", () -> {
			exportAllSharedResource_ = true;
			return exportSharedResourceCategory();
		});
		// null means every named connection; a set limits the export to those names.
		exportCategoryMethods_.put("named_connection", () -> exportNamedConnectionCategory(null));
		exportCategoryMethods_.put("favorite", this::exportFavoriteCategory);
		exportCategoryMethods_.put("cleanup", this::exportCleanupCategory);
		exportCategoryMethods_.put("transformation", this::exportTransformationCategory);		
		exportCategoryMethods_.put("password_reset", this::exportPasswordResetCategory);
		exportCategoryMethods_.put("version_control", this::exportVersionControlCategory);
		exportCategoryMethods_.put("automation", this::exportAutomationCategory);
		// configuration_properties is not one setting. exportConfigurationCategory packs six
		// separate setting groups into this one category item.
		exportCategoryMethods_.put("configuration_properties", this::exportConfigurationCategory);
		exportCategoryMethods_.put("user_configuration", this::exportUserConfigCategory);
		exportCategoryMethods_.put("system_event", this::exportSystemEventCategory);
		exportCategoryMethods_.put("server_app", this::exportServerAppCategory);
		exportCategoryMethods_.put("server_ar_app", this::exportServerARAppCategory);
		exportCategoryMethods_.put("server_app_suite", this::exportServerAppSuiteCategory);
		exportCategoryMethods_.put("server_automation_app", this::exportServerAutomationAppCategory);
		exportCategoryMethods_.put("stream", this::exportStreamCategory);
		exportCategoryMethods_.put("package", this::exportPackageCategory);
		// The keys are not all snake_case: deploymentParameter and dataVirtualization are
		// camelCase. A filter must use exactly these spellings, because preparePackage matches
		// filter entries against these keys.
		exportCategoryMethods_.put("deploymentParameter", this::exportDeploymentParameterCategory);
		exportCategoryMethods_.put("dataVirtualization", this::exportDataVirtualizationCategory);
		// usage_statistics is registered last, so in a full export it is the last category before
		// the project category, which preparePackage adds separately.
		exportCategoryMethods_.put("usage_statistics", this::exportUsageStatisticsCategory);		
	}

	/**
	 * Like Supplier, but allowed to throw FMEServerException, which every category method
	 * declares.
	 */
	@FunctionalInterface
	public interface ItemSupplier {
	    /**
	     * Returns one finished category item. preparePackage passes the result straight to
	     * addItem, and any FMEServerException thrown here ends the whole export.
	     */
	    IFMEConfigurationItem get() throws FMEServerException;
	}
	
	// ---------------------------------------------------------------------------------------------

	// main function to export
	public void exportPackage(
		final IFMEConfigurationFilter filter,			
		final String sharedResource,
		final IFMEPath path) throws FMEServerException {

		// Validation, building, zipping and uploading all run inside this try. Any failure at any
		// stage is logged with its stack trace, and the temp folder is still removed afterwards.
		try {
			logger_.inform(kResMigLogExportingPackage);

			// Unless validation is skipped, a project in the filter that is missing, not
			// accessible or fails its test aborts the export before anything is written.
			if (!skipValidation_) {
				validateProject(filter);
			}

			// The name is non-null only when the filter's project entry has exactly one child. It
			// is used again below to fetch the project whose metadata goes into the package.
			final String projectName = getSingleProjectExport(filter);
			// Must be set before preparePackage. addContentListing, addUserAccountMapping and the
			// statistics blocks in exportWorkspace and exportTask all read this flag while the
			// package is built. It is true only when the filter names exactly one project; two
			// projects give a regular export with no content listing or user mappings.
			isProjectExport_ = projectName != null;

			// preparePackage runs every selected category supplier and the project export. All
			// temp files the returned package refers to already exist on disk when it returns.
			final IFMEConfigurationPackage pkg = preparePackage(filter);
			if (isProjectExport_) {
				logger_.inform(kResMigLogExportingMetadataForFmeHub);
				// The project is looked up by the same name the filter gave, so this metadata
				// describes the single project that preparePackage exported.
				IFMEProject project = projectManager_.getProject(identity_, projectName);
				// SECURE when the key manager holds no keys, RESTRICTED otherwise.
				final FMEEncryptionMode encryptionMode = encryptionKeyManager_.getAllKeys().isEmpty()
						? FMEEncryptionMode.SECURE
						: FMEEncryptionMode.RESTRICTED;
				// The metadata map is built fresh, keyed by plain strings, and handed to the
				// package whole. Its values come from the project, the build number and the state
				// of the key manager.
				final Map<String, Object> metadata = new HashMap<>();
				metadata.put("name", projectName);
				metadata.put("uid", project.getUid());
				metadata.put("publisher_uid", project.getFmeHubPublisherUid());
				metadata.put("description", project.getDescription());
				metadata.put("version", project.getVersion());
				metadata.put("minimum_fme_build", Integer.valueOf(buildNumber_));
				metadata.put("fme_server_encryption_mode", encryptionMode.toString());
				// contentListing_ was filled while preparePackage ran. The map put here is that
				// same object.
				metadata.put("project_content", contentListing_);
				metadata.put("fsproject_version", 1);
				pkg.setMetadata(metadata);
				// A readme is set only when the project has non-empty text.
				if (StringUtils.isNotEmpty(project.getReadme())) {
					pkg.setReadme(project.getReadme());
				}
				if (project.hasIcon()) {
					// The fixed name icon.png in the projects subfolder is separate from the
					// <name>_icon.png files that exportProjectIcon writes to the same subfolder
					// for each project item.
					final File iconFile = migrationTempFolder_.createTempFile("projects", "icon.png");
					// The icon is attached only when the export call returns true.
					if (projectManager_.exportProjectIcon(projectName, iconFile)) {
						pkg.setIcon(iconFile);
					}
				}
			}
			// Created inside the temp folder, so it exists only until the finally block below.
			final File zipFile = migrationTempFolder_.createTempFile("ServerConfigPackage.fsconfig");

			logger_.inform(kResMigLogZippingPackage, zipFile.getAbsolutePath());
			try {
				// toZip reads every attached file from disk. This works only because the temp
				// folder is still present; it is deleted later, in the finally block.
				FMEConfigurationPackageFactory.toZip(pkg, zipFile);
			} catch (FMEConfigurationException e) {
				// Wrapped so callers only ever see FMEServerException.
				throw new FMEServerException(e);
			}

			logger_.inform(kResMigLogUploadingPackageToSharedResource, sharedResource, path.getAbsolutePath());
			// The upload must finish before the finally block deletes the zip. A failure here is
			// logged by the catch below and passed on to the caller.
			sharedResourceFileSystemManager_.receiveFile(sharedResource, path, zipFile);

			logger_.inform(kResMigLogSuccessfullyExportedPackage);
		} catch (Throwable e) {
			// Catching Throwable logs runtime exceptions and errors as well as FMEServerException.
			// Rethrowing e keeps its own runtime type, and Java allows this because the try body
			// declares only FMEServerException as a checked exception.
			logger_.error(kResMigLogError, e.getLocalizedMessage());
			logger_.logStackTrace(e);
			throw e;
		} finally {
			// The temp folder holds the zip and every file gathered for the package. It is removed
			// on success and failure alike, so receiveFile must already have copied the zip by
			// this point.
			logger_.inform(kResMigLogCleanTempFolder, migrationTempFolder_.getRootTempFolder());
			migFileSys_.deleteTempFolder(migrationTempFolder_.getRootTempFolder());
		}
	}

	/**
	 * Returns the project name only when the "project" filter has exactly one child. A null
	 * filter, no project entry or several projects give null, which makes the export a regular
	 * one.
	 */
	private String getSingleProjectExport(IFMEConfigurationFilter filter) {
		if (filter == null) {
			return null;
	    }
	    final IFMEConfigurationFilter projectFilter = filter.get("project");
	    // Example: a project entry with children Alpha has size 1 and the method returns Alpha.
	    // With children Alpha and Beta the size is 2 and it returns null.
	    if (projectFilter != null && projectFilter.size() == 1) {
			// Only the child's name is returned. Its itemSelection node is read separately in
			// preparePackage.
			return projectFilter.getChildren().get(0).getName();
	    }
		return null;
	}

	// main function to prepare the migration config package
	private IFMEConfigurationPackage preparePackage(final IFMEConfigurationFilter filter) throws FMEServerException {
		// Starts from the fixed format properties, such as API, format and schema versions, build
		// number and the sensitive-data flag. The encryption test value is added next, so the
		// package carries all of them.
		final IFMEPropertyAccessor properties = getProperties();

		try {
			// The encrypted test string goes into the same CONFIG_MIGRATION group as the format
			// properties. If encryption fails here, the export stops before any category is read.
			properties.setProperty(
					"CONFIG_MIGRATION", 
					"CONFIG_SERVER_ENCRYPT",
					encryptionKeyManager_.aesEncrypt("FME_Server_Encrypt_Test_String"));
		} catch (FMEServerException e) {
			// The original encryption error is logged and replaced by a resource-bundle message.
			logger_.error(e.getLocalizedMessage());
			throw new FMEServerException(resBundle_.getMessage(kResMigLogExportEncFailed));
		}

		// The package wraps the property accessor. Every category item built below is attached to
		// this one package object, which is what gets zipped.
		final IFMEConfigurationPackage fmecp = new FMEConfigurationPackage(properties);

		// No filter, or an empty one, exports every category in map order and then all projects.
		// exportAllSharedResource_ is set before the projects, so their shared-resource items do
		// not add single definitions the category already covers.
		if (filter == null || filter.size() == 0) {
			for (final Map.Entry<String, ItemSupplier> entry : exportCategoryMethods_.entrySet()) {
				// A supplier that throws ends this loop and the export. Categories registered
				// after it are never built.
				fmecp.addItem(entry.getValue().get());
			}
			exportAllSharedResource_ = true;
			// The no-argument overload lists projects through getProjectsAll for identity_ rather
			// than reading any filter, and it exports each project with its items and
			// dependencies.
			exportProjectCategory(fmecp);
		} else {
			// With a filter, only the categories it names are exported, still in the insertion
			// order of exportCategoryMethods_.
			for (final Map.Entry<String, ItemSupplier> entry : exportCategoryMethods_.entrySet()) {
				// The loop walks the map's keys, not the filter. A filter entry that matches no
				// key is never looked at here and raises no error.
				if (filter.contains(entry.getKey())) {
					fmecp.addItem(entry.getValue().get());
				}
			}
			
			// If the whole named_connection category was exported above, the names collected from
			// project items are not exported a second time.
			final boolean exportAllNamedConnections = filter.contains("named_connection");

			// The project branch runs after every named category. exportAllSharedResource_
			// therefore already shows whether shared_resource was in the filter when
			// exportProjectItems reads it.
			if (filter.contains("project")) {
				final IFMEConfigurationFilter projectFilter = filter.get("project");
				// An item selection is read only when exactly one project is requested. With
				// several projects, itemSelector_ keeps the instance it was created with.
				if (projectFilter.size() == 1) {
					final IFMEConfigurationFilter singleProjectFilter = projectFilter.getChildren().get(0);
					// The itemSelection node sits under the single project's own filter node, not
					// at the filter's top level.
					itemSelector_ = FilterToItemSelector.convert(singleProjectFilter.get("itemSelection"));
					if (itemSelector_.isSet()) {
						logger_.inform(kResMigLogExportFilterSet);
					}
				}	

				// Each child of the project filter is exported by name through
				// exportProjectToPackage, which skips projects that are already in the package.
				exportProjectCategory(fmecp, projectFilter);
				
				// Must follow exportProjectCategory, because namedConnectionNames_ is filled while
				// project items are exported.
				if (!exportAllNamedConnections && !namedConnectionNames_.isEmpty()) {
					fmecp.addItem(exportNamedConnectionCategory(namedConnectionNames_));
				}
				// Called last so every owner and user ID recorded during the export gets a name
				// mapping. The set stays empty unless isProjectExport_ is true.
				exportUserIdToNameMappings(fmecp);
			}
		}

		return fmecp;
	}

	// ---------------------------------------------------------------------------------------------

	private IFMEConfigurationItem exportServiceCategory() throws FMEServerException {
		// Every category item uses the pair (categories, <name>). ensureCategoryCreated and
		// getItem look categories up by that same pair later.
		IFMEConfigurationItem item = new FMEConfigurationItem("categories", "service");

		List<IFMEService> services = repositoryManager_.getServices(identity_, "All");
		for (IFMEService service : services) {
			logger_.inform(kResMigLogExportingService, service.getName());
			// Services carry no listing entry or owner mapping. In a project export, their role
			// permissions are written separately in exportProjectItems for every service on the
			// server.
			item.addItem(migBuilder_.buildServiceItem(service));
		}

		return item;
	}

	// ---------------------------------------------------------------------------------------------

	private IFMEConfigurationItem exportRepositoryCategory() throws FMEServerException {
		IFMEConfigurationItem category = new FMEConfigurationItem("categories", "repository");

		List<IFMERepository> repositories = repositoryManager_.getRepositories(identity_);
		for (IFMERepository repository : repositories) {
			category.addItem(exportRepository(repository));
		}

		return category;
	}

	/**
	 * Builds the repository item and nests all its workspaces, templates, custom transformers and
	 * custom formats under it, each with its service registrations. The listing and owner calls
	 * happen first and only have an effect in a project export.
	 */
	private IFMEConfigurationItem exportRepository(IFMERepository repository) throws FMEServerException {
		logger_.inform(kResMigLogExportingRepository, repository.getName());
		addContentListing("repositories", repository.getName());
		addUserAccountMapping(repository.getOwnerID());

		IFMEConfigurationItem item = migBuilder_.buildRepositoryItem(repository);

		String repName = repository.getName();

		// The four child kinds are added in a fixed order: workspaces, templates, custom
		// transformers, custom formats. The REPOSITORY case in exportProjectItems fills in missing
		// children in the same order.
		for (IFMEWorkspace workspace : repositoryManager_.getWorkspacesView(repName, "All")) {
			item.addItem(exportWorkspace(repName, workspace));
		}

		for (IFMETemplate template : repositoryManager_.getTemplatesView(repName, "All")) {
			item.addItem(exportTemplate(repName, template));
		}

		for (IFMECustomTransformer ct : repositoryManager_.getCustomTransformersView(repName, "All")) {
			item.addItem(exportCustomTransformer(repName, ct));
		}

		for (IFMECustomFormat cf : repositoryManager_.getCustomFormatsView(repName, "All")) {
			item.addItem(exportCustomFormat(repName, cf));
		}

		return item;
	}

	/**
	 * Returns one workspace item with its service registrations attached. Its listing entry is
	 * repository/name, so workspace a.fmw in repository Samples is listed as Samples/a.fmw.
	 */
	private IFMEConfigurationItem exportWorkspace(String repository, IFMEWorkspace workspace)
			throws FMEServerException {
		logger_.inform(kResMigLogExportingWorkspace, repository, workspace.getName());

		addContentListing("workspaces", repository + "/" + workspace.getName());
		addUserAccountMapping(workspace.getUserID());
		IFMEConfigurationItem item = migBuilder_.buildWorkspaceItem(repository, workspace, repositoryManager_);
		// Registrations are found by repository and item name, while their property values come
		// from the workspace's own property accessor.
		exportServiceRegistrations(item, repository, workspace.getName(), workspace.getPropertyAccessor());

		// export statistics if not project export
		if (isProjectExport_ == false) {
			item.setLongAttribute("totalElapsedTime", workspace.getTotalElapsedTime());
			item.setLongAttribute("totalCpuTime", workspace.getTotalCpuTime());
			item.setLongAttribute("totalPeakMemUsage", workspace.getTotalPeakMemUsage());
			item.setLongAttribute("totalRuns", workspace.getTotalRuns());
		}
		 
		return item;
	}

	/**
	 * Same steps as exportWorkspace but with no statistics: a listing entry under
	 * custom_transformers, the owner taken from getUserID, then the service registrations.
	 */
	private IFMEConfigurationItem exportCustomTransformer(String repository, IFMECustomTransformer ct)
			throws FMEServerException {
		logger_.inform(kResMigLogExportingCustomTransformer, repository, ct.getName());

		addContentListing("custom_transformers", repository + "/" + ct.getName());
		addUserAccountMapping(ct.getUserID());

		IFMEConfigurationItem item = migBuilder_.buildCustomTransformerItem(repository, ct, repositoryManager_);
		exportServiceRegistrations(item, repository, ct.getName(), ct.getPropertyAccessor());

		return item;
	}

	/**
	 * Mirrors exportCustomTransformer for templates, listed under templates as repository/name.
	 */
	private IFMEConfigurationItem exportTemplate(String repository, IFMETemplate template) throws FMEServerException {
		logger_.inform(kResMigLogExportingTemplate, repository, template.getName());
		addContentListing("templates", repository + "/" + template.getName());
		addUserAccountMapping(template.getUserID());
		IFMEConfigurationItem item = migBuilder_.buildTemplateItem(repository, template, repositoryManager_);
		exportServiceRegistrations(item, repository, template.getName(), template.getPropertyAccessor());
		return item;
	}

	/**
	 * Mirrors exportCustomTransformer for custom formats, listed under custom_formats as
	 * repository/name.
	 */
	private IFMEConfigurationItem exportCustomFormat(String repository, IFMECustomFormat cf) throws FMEServerException {
		logger_.inform(kResMigLogExportingCustomFormat, repository, cf.getName());

		addContentListing("custom_formats", repository + "/" + cf.getName());
		addUserAccountMapping(cf.getUserID());

		IFMEConfigurationItem item = migBuilder_.buildCustomFormatItem(repository, cf, repositoryManager_);
		exportServiceRegistrations(item, repository, cf.getName(), cf.getPropertyAccessor());

		return item;
	}

	/************************
	 * Export service registration functions
	 ************************/
	private void exportServiceRegistrations(IFMEConfigurationItem item, String repositoryName, String itemName,
			IFMEPropertyAccessor propertyAccessor) throws FMEServerException {
		// Each registered service name becomes one item_service_registrations child. An item with
		// no registered services gets no such children.
		List<String> services = repositoryManager_.getItemRegisteredServicesNames(repositoryName, itemName);
		for (String service : services) {
			item.addItem(exportServiceRegistration(service, propertyAccessor));
		}
	}

	private IFMEConfigurationItem exportServiceRegistration(String service, IFMEPropertyAccessor propertyAccessor) {
		final FMEConfigurationItem item = new FMEConfigurationItem("item_service_registrations", service);
		// Properties for a service are stored under "<service>_FMEUSERPROPDATA", so service X
		// reads category X_FMEUSERPROPDATA. Only those properties are copied into the
		// registration.
		final String propertyCategory = service + "_FMEUSERPROPDATA";

		final FMEPropertyAccessor subPropertyAccessor = new FMEPropertyAccessor();

		for (final IFMEProperty property : propertyAccessor.getAllPropertyObjects(propertyCategory)) {
			subPropertyAccessor.setProperty(property);
		}
		// Even when no property matched, an empty property item is still built and attached, so
		// every registration has exactly one property child.
		item.addItem(migBuilder_.buildPropertyAccessorItem(subPropertyAccessor));
		return item;
	}

	// ---------------------------------------------------------------------------------------------

	private IFMEConfigurationItem exportNotificationCategory() throws FMEServerException {
		IFMEConfigurationItem category = new FMEConfigurationItem("categories", "notification");

		// Start 0 with a limit equal to the current count fetches every topic in one call.
		final List<IFMETopic> topics = notificationManager_.getTopics(identity_, 0L,
				notificationManager_.getNumTopics(identity_));
		for (IFMETopic topic : topics) {
			category.addItem(exportTopic(topic));
		}

		// Only the values of the subscriber config map are used; its keys are ignored. Each value
		// becomes one subscriber item with its subscriptions nested inside.
		final Map<String, IFMESubscriberConfig> subscriberConfigs = notificationManager_.getUserSubscriberConfigs(identity_);
		for (IFMESubscriberConfig subscriberConfig : subscriberConfigs.values()) {
			category.addItem(exportSubscriber(subscriberConfig));
		}

		// Publishers come from the relay manager, not the notification manager, but they end up in
		// the same notification category as topics and subscribers.
		final Map<String, IFMEPublisherConfig> publisherConfigs = relayManager_.getUserPublisherConfigs(identity_);
		for (IFMEPublisherConfig publisherConfig : publisherConfigs.values()) {
			category.addItem(exportPublisher(publisherConfig));
		}

		return category;
	}

	/*****************
	 * Topic
	 *****************/

	private IFMEConfigurationItem exportTopic(IFMETopic topic) {
		// This is the full topic export: it adds a listing entry and records the owner, unlike the
		// overload below that writes only a named reference.
		logger_.inform(kResMigLogExportingTopic, topic.getName());
		addContentListing("topics", topic.getName());
		addUserAccountMapping(topic.getOwnerID());
		return migBuilder_.buildTopicItem(topic);
	}

	/** Only export the name **/
	private IFMEConfigurationItem exportTopic(String topicType, String topicName) {
		// Topic references carry only the name; the topic itself is exported separately.
		return new FMEConfigurationItem(topicType, topicName);
	}

	/*****************
	 * Subscriber
	 *****************/
	private IFMEConfigurationItem exportSubscriber(IFMESubscriberConfig subscriberConfig) {
		// The subscriber becomes the parent item and each of its subscriptions a child. The
		// subscriber itself gets no listing entry and no owner mapping.
		final IFMESubscriber subscriber = subscriberConfig.getSubscriber();
		final IFMEConfigurationItem item = migBuilder_.buildSubscriberItem(subscriber);

		for (final IFMESubscription config : subscriberConfig.getSubscriptions()) {
			item.addItem(exportSubscriberConfig(config));
		}
		return item;
	}

	private IFMEConfigurationItem exportSubscriberConfig(IFMESubscription config) {
		logger_.inform(kResMigLogExportingSubscription, config.getName());

		addContentListing("subscriptions", config.getName());
		addUserAccountMapping(config.getOwnerID());
		IFMEConfigurationItem item = migBuilder_.buildSubscriptionItem(config);

		// Topic references are added in three groups, each as a name-only item typed by its group:
		// registrations, success topics and failure topics. An empty list adds nothing for that
		// group.
		for (final String topic : config.getAssignedTopics()) {
			item.addItem(exportTopic("topic_registrations", topic));
		}

		for (final String topic : config.getTopicsToNotifyOnSuccess()) {
			item.addItem(exportTopic("success_topic", topic));
		}

		for (final String topic : config.getTopicsToNotifyOnFailure()) {
			item.addItem(exportTopic("failure_topic", topic));
		}

		return item;
	}

	/*****************
	 * Publisher
	 *****************/
	private IFMEConfigurationItem exportPublisher(IFMEPublisherConfig publisherConfig) {
		// The publisher becomes the parent item and each publication a child. As with subscribers,
		// the publisher itself is neither listed nor owner-mapped.
		final IFMEPublisher publisher = publisherConfig.getPublisher();
		final IFMEConfigurationItem item = migBuilder_.buildPublisherItem(publisher);

		final List<IFMEPublication> configs = publisherConfig.getPublications();
		for (final IFMEPublication config : configs) {
			item.addItem(exportPublisherConfiguration(config));
		}
		return item;
	}

	/**
	 * Mirrors exportSubscriberConfig for publications, with a publications listing entry and the
	 * same three groups of topic references.
	 */
	private IFMEConfigurationItem exportPublisherConfiguration(IFMEPublication config) {
		logger_.inform(kResMigLogExportingPublication, config.getName());
		addContentListing("publications", config.getName());
		addUserAccountMapping(config.getOwnerID());
		final IFMEConfigurationItem item = migBuilder_.buildPublicationItem(config);

		for (final String topic : config.getAssignedTopics()) {
			item.addItem(exportTopic("topic_registrations", topic));
		}

		for (final String topic : config.getTopicsToNotifyOnSuccess()) {
			item.addItem(exportTopic("success_topic", topic));
		}

		for (final String topic : config.getTopicsToNotifyOnFailure()) {
			item.addItem(exportTopic("failure_topic", topic));
		}

		return item;
	}

	// ---------------------------------------------------------------------------------------------

	private IFMEConfigurationItem exportSchedulingCategory() throws FMEServerException {
		IFMEConfigurationItem scheduleItem = new FMEConfigurationItem("categories", "scheduling");

		List<IFMETask> tasks = scheduleManager_.getAllTasks(identity_, false);
		for (IFMETask task : tasks) {
			// Only transformation tasks are exported. exportTask casts to
			// IFMETransformationTaskConfig and relies on this filter.
			boolean exportable = task.getTaskConfig() instanceof IFMETransformationTaskConfig;
			if (!exportable)
				continue;
			scheduleItem.addItem(exportTask(task));
		}

		return scheduleItem;
	}

	private IFMEConfigurationItem exportTask(IFMETask task) {
		// The listing entry joins category and task name, so task Backup in category Daily is
		// listed as Daily/Backup. Both the task's user ID and its owner ID are recorded.
		String taskName = task.getTaskConfig().getName();
		String category = task.getTaskConfig().getCategory();
		logger_.inform(kResMigLogExportingScheduleTask, category, task.getTaskConfig().getName());
		addContentListing("schedule_tasks", category + "/" + taskName);

		addUserAccountMapping(task.getUserID());
		addUserAccountMapping(task.getOwnerID());

		final IFMEConfigurationItem item = migBuilder_.buildTaskItem(task);

		// export statistics if not project export
		if (!isProjectExport_) {
			final IFMETransformationTaskConfig config = (IFMETransformationTaskConfig) task.getTaskConfig();
			// Expects buildTaskItem to have added a TRANSFORMATIONTASKCONFIG child.
			final IFMEConfigurationItem taskConfigItem = item.getFirstItem("TRANSFORMATIONTASKCONFIG");
			taskConfigItem.setLongAttribute("totalElapsedTime", config.getTotalElapsedTime());
			taskConfigItem.setLongAttribute("totalCpuTime", config.getTotalCpuTime());
			taskConfigItem.setLongAttribute("totalPeakMemUsage", config.getTotalPeakMemUsage());
			taskConfigItem.setLongAttribute("totalRuns", config.getTotalRuns());
		}

		return item;
	}

	// ---------------------------------------------------------------------------------------------
	/*****************
	 * Security
	 *****************/

	private IFMEConfigurationItem exportSecurityCategory() throws FMEServerException {
		final FMEConfigurationItem securityCategory = new FMEConfigurationItem("categories", "security");

		// store all assigned roles in <Role ID, Role Name> pairs for easy retrieval
		final Map<UUID, String> roles = new HashMap<>();

		// Every role goes into the roles map, including those skipped below, so category and
		// resource permissions are still written for them.
		for (final IFMEUserRole role : securityManager_.getAllUserRoles()) {
			roles.put(role.getId(), role.getName());
			// some roles should not be exported
			if (shouldNotExportRole(role)) {
				continue;
			}
			securityCategory.addItem(exportUserRole(role));
		}

		// Every account is exported with its role registrations. An account assigned to a role
		// that was skipped above still gets a registration carrying that role's ID.
		for (final IFMEUserAccount account : securityManager_.getAllUserAccounts()) {
			securityCategory.addItem(exportUserAccount(account));
		}

		// Only tokens of type USER are requested. The other three arguments are passed as null.
		for (final IFMEUserToken token : securityManager_.getUserTokens(null, FMETokenType.USER, null, null)) {
			securityCategory.addItem(exportUserToken(token));
		}

		// Each security category item carries its permission names and, for every role in the
		// roles map, the permissions that role holds at category and at resource level.
		for (final IFMECategory category : securityManager_.getCategories()) {
			securityCategory.addItem(exportSecurityCategory(category, roles));
		}

		// Every LDAP server returned for the null argument is exported. Its users and roles refer
		// to it, but it is built independently of them.
		for (final IFMELdapServer ldapServer : ldapSecurityManager_.retrieveLdapServers(null)) {
			securityCategory.addItem(exportLdapServer(ldapServer));
		}

		for (final IFMEAzureTenant azureTenant : azureSecurityManager_.getAllAzureTenants()) {
			securityCategory.addItem(exportAzureTenant(azureTenant));
		}

		for (final IFMESAMLConfig samlConfig : samlSecurityManager_.getAllSAMLConfigs()) {
			securityCategory.addItem(exportSAMLConfig(samlConfig));
		}

		return securityCategory;
	}

	/**
	 * Internal roles whose name contains "Password Reset - " are left out. The cast requires every
	 * role to be an FMEUserRole.
	 */
	private boolean shouldNotExportRole(IFMEUserRole role) {
		return ((FMEUserRole) role).isInternal() && role.getName().contains("Password Reset - ");
	}

	/**
	 * The role type picks the builder. LDAP roles carry their LDAP link, Azure roles carry their
	 * linked IDs, and any other type is built as a system role.
	 */
	private IFMEConfigurationItem exportUserRole(final IFMEUserRole role) throws FMEServerException {
		logger_.inform(kResMigLogExportingRole, role.getName());
		addContentListing("roles", role.getName());
		
		if (role.getType().equals(FMEUserRoleType.Ldap)) {
			// LDAP links are looked up by role name, while Azure links are looked up by role ID.
			final Object[] ldapLink = ldapSecurityManager_.getLinkedUserRole(role.getName());
			return migBuilder_.buildLdapUserRoleItem(role, ldapLink);
		} else if (role.getType().equals(FMEUserRoleType.Azure)) {
			final UUID[] azureLink = azureSecurityManager_.getLinkedUserRole(role.getId());
			return migBuilder_.buildAzureUserRoleItem(role, azureLink);
		} else {
			return migBuilder_.buildSystemUserRoleItem(role);
		}
	}

	private IFMEConfigurationItem exportPasswordHistory(IFMEPasswordHistory passwordHistory) throws FMEServerException {
		// get() requires the account ID to resolve to a name; an unknown ID throws
		// NoSuchElementException.
		final String username = securityManager_.getUserAccountName(passwordHistory.getAccountID()).get();
		logger_.inform(kResMigLogExportingPasswordHistory, username);

		return migBuilder_.buildPasswordHistoryItem(passwordHistory);
	}

	/**
	 * Builds the account item by type, in the same way exportUserRole does for roles, then adds
	 * one role registration for each role assigned to the account.
	 */
	private IFMEConfigurationItem exportUserAccount(final IFMEUserAccount account) throws FMEServerException {
		logger_.inform(kResMigLogExportingUser, account.getUserName());
		addContentListing("users", account.getUserName());
		
		final IFMEConfigurationItem item; 
		if (account.getType().equals(FMEUserAccountType.Ldap)) {
			// The LDAP link is found by user name and the Azure link by account ID, matching the
			// keys the role lookups use.
			final Object[] ldapLink = ldapSecurityManager_.getLinkedUserAccount(account.getUserName());
			item = migBuilder_.buildLdapUserAccountItem(account, ldapLink);
		} else if (account.getType().equals(FMEUserAccountType.Azure)) {
			final UUID[] azureLink = azureSecurityManager_.getLinkedUserAccount(account.getId());
			item = migBuilder_.buildAzureUserAccountItem(account, azureLink);
		} else {
			item = migBuilder_.buildSystemUserAccountItem(account);

			// Export the password history if System account only if exclude sensitive info is false
			if (!excludeSensitiveData_) {
				// Password history goes only with system accounts and only when sensitive data is included.
				for (final IFMEPasswordHistory passwordHistory : securityManager_.getPasswordHistory(account.getId(), kPasswordHistoryMaxRecords)) {
					item.addItem(exportPasswordHistory(passwordHistory));
				}
			}
			else {
				logger_.inform(kResMigLogExcludePasswordHistory, account.getUserName());
			}
		}

		// Registrations hold only the role ID. The role items themselves come from the roles loop
		// of exportSecurityCategory, or from exportUserRoleToPackage in a project export.
		for (final UUID roleID : securityManager_.getUserAccountAssignedRoles(account.getId())) {
			item.addItem(exportRoleRegistration(roleID));
		}

		return item;
	}

	private IFMEConfigurationItem exportUserToken(final IFMEUserToken token) throws FMEServerException {
		// Tokens from the security manager are cast to FMEUserToken to read the user name.
		logger_.inform(kResMigLogExportingUserToken, token.getName(), ((FMEUserToken) token).getUserName());
		// Listed as user/token, so token deploy of user admin is listed as admin/deploy.
		addContentListing("tokens", ((FMEUserToken) token).getUserName() + "/" + token.getName());
		
		final IFMEConfigurationItem item = migBuilder_.buildUserTokenItem(token);
		// The Optional shows that a token has at most one assigned role.
		final Optional<UUID> roleID = securityManager_.getUserTokenAssignedRole(token.getID());

		// A token without an assigned role gets no role registration.
		roleID.ifPresent(uuid -> item.addItem(exportRoleRegistration(uuid)));

		return item;
	}

	/**
	 * Writes the category's permission names, then one role_permissions entry per role that holds
	 * any of them, and then one child for each application resource in the category.
	 */
	private IFMEConfigurationItem exportSecurityCategory(final IFMECategory category, Map<UUID, String> roles) throws FMEServerException {
		logger_.inform(kResMigLogExportingSecurityCategory, category.getName());
		final IFMEConfigurationItem item = migBuilder_.buildCategoryItem(category);

		// Both permission lists are read once. categoryPermissions limits the role loop below, and
		// resourcePermissions is read again for each resource in exportApplicationResource.
		final List<IFMEPermission> categoryPermissions = category.getCategoryPermissions(),
				resourcePermissions = category.getResourcePermissions();

		for (final IFMEPermission permission : categoryPermissions) {
			item.addItem(new FMEConfigurationItem("category_permissions", permission.getName()));
		}

		for (final IFMEPermission permission : resourcePermissions) {
			item.addItem(new FMEConfigurationItem("resource_permissions", permission.getName()));
		}

		logger_.inform(kResMigLogExportingSecurityCategoryPermissions, category.getName());

		// Category-level role permissions
		for (Map.Entry<UUID, String> role : roles.entrySet()) {
			// Assigned permissions are looked up by role name, while the entry that
			// exportRolePermission writes is keyed by role ID.
			List<String> assignedPermissions = category.getAssignedPermissions(role.getValue());
			exportRolePermission(item, role.getKey(), categoryPermissions, assignedPermissions);
		}

		// Resource(Item)-level role permissions
		for (final IFMEApplicationResource appResource : securityManager_.getApplicationResourcesByCategory(category.getName())) {
			item.addItem(exportApplicationResource(category, appResource, roles));
		}

		return item;
	}

	// ---------------------------------------------------------------------------------------------

	/*****************
	 * Configuration - Passwords rules
	 *****************/

	private IFMEConfigurationItem exportConfigurationCategory() throws FMEServerException {
		// Six setting groups go into this category in a fixed order: password rules, password
		// expiration, system email, engines, password reuse check and data collection. Each helper
		// reads one group from the configuration manager.
		final FMEConfigurationItem configurationCategory = new FMEConfigurationItem("categories",
				"configuration_properties");

		configurationCategory.addItem(exportPasswordRules());
		configurationCategory.addItem(exportPasswordExpirationConfig());
		configurationCategory.addItem(exportSystemEmail());
		configurationCategory.addItem(exportEnginesConfig());
	    configurationCategory.addItem(exportPasswordReuseCheckConfig());
	    configurationCategory.addItem(exportDataCollectionConfig());
	
		return configurationCategory;
	}

	private IFMEConfigurationItem exportPasswordRules() throws FMEServerException {
		logger_.inform(kResMigLogExportPasswordRules);
		// The builder receives the configuration manager itself and reads the password rules from
		// it, unlike the other helpers, which pass in values they have already fetched.
		return migBuilder_.buildPasswordRulesExport(configurationManager_);
	}

	private IFMEConfigurationItem exportPasswordExpirationConfig() throws FMEServerException {
		logger_.inform(kResMigLogExportPasswordExpirationConfig);
		final IFMEPasswordExpirationConfig passwordExpirationConfig = configurationManager_.getPasswordExpirationConfig();
		return migBuilder_.buildPasswordExpirationConfigExport(passwordExpirationConfig);
	}

	private IFMEConfigurationItem exportPasswordReuseCheckConfig() throws FMEServerException {
	    logger_.inform(kResMigLogExportPasswordReuseCheckConfig);
	    final IFMEPasswordReuseCheckConfig passwordReuseCheckConfig = configurationManager_.getPasswordReuseCheckConfig();
	    return migBuilder_.buildPasswordReuseCheckConfigExport(passwordReuseCheckConfig);
	}

	private IFMEConfigurationItem exportDataCollectionConfig() throws FMEServerException {
	    logger_.inform(kResMigLogExportDataCollectionConfig);
	    // Only the enabled flag is exported for data collection.
	    final boolean dataCollectionEnabled = configurationManager_.isDataCollectionEnabled();
	    return migBuilder_.buildDataCollectionConfigExport(dataCollectionEnabled);
	}

	/**
	 * Called from exportUsageStatisticsCategory, not from the configuration category. The ID is
	 * passed to the builder in its toString form.
	 */
	private IFMEConfigurationItem exportUsageStatisticsID() throws FMEServerException {
		logger_.inform(kResMigLogExportUsageStatisticsConfig);
	    final String usageStatisticsID = usageStatisticsManager_.getUsageStatisticsID().toString();
	    return migBuilder_.buildUsageStatisticsConfigExport(usageStatisticsID);
	}
	
	private IFMEConfigurationItem exportSystemEmail() throws FMEServerException {
		logger_.inform(kResMigLogExportSystemEmail);
		final IFMESystemEmail systemEmail = configurationManager_.getSystemEmail();
		return migBuilder_.buildSystemEmail(systemEmail);
	}
	
	/**
	 * The engines setting is made of two values: the maximum queue count and the maximum job
	 * retries.
	 */
	private IFMEConfigurationItem exportEnginesConfig() throws FMEServerException {
		logger_.inform(kResMigLogExportEnginesConfig);
		final long maxQueueCount = configurationManager_.getMaxQueueCount();
		final int maxJobRetries = configurationManager_.getMaxJobRetries();
		return migBuilder_.buildEnginesConfig(maxQueueCount, maxJobRetries);
	}

	/**
	 * Per role, only the category's resource-level permissions are considered. Category-level
	 * permissions are written by exportSecurityCategory on the category item itself.
	 */
	private IFMEConfigurationItem exportApplicationResource(final IFMECategory category,
			final IFMEApplicationResource appResource, final Map<UUID, String> roles) {
		final IFMEConfigurationItem item = migBuilder_.buildApplicationResourceItem(appResource);
		// Read again for every resource. Within one category the list is the same for all of them.
		final List<IFMEPermission> resourcePermissions = category.getResourcePermissions();

		logger_.inform(kResMigLogExportingAppResourcePermissions, appResource.getCategory(), appResource.getDisplayName());

		for (Map.Entry<UUID, String> role : roles.entrySet()) {
			List<String> assignedPermissions = appResource.getAssignedPermissions(role.getValue());
			exportRolePermission(item, role.getKey(), resourcePermissions, assignedPermissions);
		}

		return item;
	}

	private void exportRolePermission(IFMEConfigurationItem parentItem, UUID role, List<IFMEPermission> permissions,
			List<String> assignedPermissions) {
		// Only permissions that are in permissions and also assigned are written; assigned names
		// outside the list are dropped. For permissions [access, manage] and assigned [manage,
		// run], the entry gets one child, manage.
		FMEConfigurationItem item = new FMEConfigurationItem("role_permissions", role);
		for (IFMEPermission permission : permissions) {
			if (assignedPermissions.contains(permission.getName())) {
				item.addItem(new FMEConfigurationItem("permissions", permission.getName()));
			}
		}
		// only add item if there is at least one permission assigned
		if (!item.getItems().isEmpty()) {
			parentItem.addItem(item);
		}
	}

	/**
	 * A registration item carries only the role's UUID as its name. Nothing else about the role is
	 * written here.
	 */
	private IFMEConfigurationItem exportRoleRegistration(UUID role) {
		return new FMEConfigurationItem("user_role_registrations", role);
	}

	/**
	 * Tokens, LDAP servers, Azure tenants and SAML configs below are each built by one builder
	 * call after a log line. None of them add a listing entry or an owner mapping.
	 */
	private IFMEConfigurationItem exportLdapServer(IFMELdapServer ldapServer) {
		logger_.inform(kResMigLogExportingLdapServer, ldapServer.getName());
		return migBuilder_.buildLdapServerItem(ldapServer);
	}

	private IFMEConfigurationItem exportAzureTenant(IFMEAzureTenant azureTenant) {
		logger_.inform(kResMigLogExportingAzureTenant, azureTenant.getName());
		return migBuilder_.buildAzureTenantItem(azureTenant);
	}

	private IFMEConfigurationItem exportSAMLConfig(IFMESAMLConfig samlConfig) throws FMEServerException {
		logger_.inform(kResMigLogExportingSAMLConfig, samlConfig.getName());
		// The builder makes the config item. The service-provider key, both certificates and the
		// identity-provider metadata are then attached to it as files.
		IFMEConfigurationItem samlItem = migBuilder_.buildSAMLConfig(samlConfig);

		// Each of the four SAML parts becomes a file only when exportSAMLConfigFile returns true.
		exportSAMLServiceProviderKey(samlItem, samlConfig.getCertificates().getServiceProviderKey());
		exportSAMLServiceProviderCertificate(samlItem, samlConfig.getCertificates().getServiceProviderCertificate());
		exportSAMLIdentityProviderCertificate(samlItem, samlConfig.getCertificates().getIdentityProviderCertificate());
		exportSAMLIdentityProviderMetadata(samlItem, samlConfig.getMetadataFile());

		return samlItem;
	}
	
	/**
	 * The temp file is created before the export call, so it exists under samlidp even when
	 * exportSAMLConfigFile returns false and the item gets no file.
	 */
	private void exportSAMLIdentityProviderMetadata(IFMEConfigurationItem samlItem, byte[] metadata) throws FMEServerException {
		File keyFile = migrationTempFolder_.createTempFile("samlidp", "samlmetadata");
		if (samlSecurityManager_.exportSAMLConfigFile(metadata, keyFile)) {
			samlItem.addFile(new FMEConfigurationItemFile("metadataFiles", keyFile.getName(), keyFile));
		}
	}
	
	private void exportSAMLServiceProviderKey (IFMEConfigurationItem samlItem, byte[] spKey) throws FMEServerException {
		File keyFile = migrationTempFolder_.createTempFile("samlsp", "samlspKey");
		if (samlSecurityManager_.exportSAMLConfigFile(spKey, keyFile)) {
			samlItem.addFile(new FMEConfigurationItemFile("spKeys", keyFile.getName(), keyFile));
		}
		
	}
	private void exportSAMLServiceProviderCertificate(IFMEConfigurationItem samlItem, byte[] spCertificate) throws FMEServerException {
		File certFile = migrationTempFolder_.createTempFile("samlsp", "samlspCertificate");
		if (samlSecurityManager_.exportSAMLConfigFile(spCertificate, certFile)) {
			samlItem.addFile(new FMEConfigurationItemFile("spCertificates", certFile.getName(), certFile));
		}
		
	}
	private void exportSAMLIdentityProviderCertificate(IFMEConfigurationItem samlItem, byte[] idpCertificate) throws FMEServerException {
		File certFile = migrationTempFolder_.createTempFile("samlidp", "samlidpCertificate");
		if (samlSecurityManager_.exportSAMLConfigFile(idpCertificate, certFile)) {
			samlItem.addFile(new FMEConfigurationItemFile("idpCertificates", certFile.getName(), certFile));
		}
		
	}

	// ---------------------------------------------------------------------------------------------

	/*****************
	 * Shared resources
	 *****************/

	private IFMEConfigurationItem exportSharedResourceCategory() throws FMEServerException {
		final FMEConfigurationItem sharedResourceCategory = new FMEConfigurationItem("categories",
				"shared_resource");

		// A start of 0 with the total count as the limit reads all shared resources in one call,
		// as the notification category does for topics.
		final List<IFMESharedResource> sharedResources = sharedResourceManager_.getSharedResources(identity_, 0L,
				sharedResourceManager_.getNumSharedResources(identity_));

		for (final IFMESharedResource sharedResource : sharedResources) {
			sharedResourceCategory.addItem(exportSharedResource(sharedResource));
		}

		return sharedResourceCategory;
	}

	private IFMEConfigurationItem exportSharedResource(IFMESharedResource sharedResource) throws FMEServerException {
		logger_.inform(kResMigLogExportingSharedResource, sharedResource.getName());
		IFMEConfigurationItem sharedResourceItem = migBuilder_.buildSharedResourceItem(sharedResource);
		// A non-migratable resource contributes only its definition, without files.
		if (sharedResource.isMigratable()) {
			// The engine resource is exported entry by entry from its root, so that the Packages
			// folder and top-level .fpkg files can be left out. The package category exports .fpkg
			// files itself from this same resource.
			if (sharedResource.getName().equals("FME_SHAREDRESOURCE_ENGINE")) {
				boolean skippedPkgs = false;
				// Only the root's direct entries are listed. Each kept entry is exported whole: a
				// folder as its own info item, a file under its parent folder's info item.
				for (final IFMEFileInfo fileInfo : sharedResourceFileSystemManager_.listFileInfos(sharedResource.getName(), new FMEPath("/"))) {
					final String fileName = fileInfo.getPath().getName();
					final FMEFileType fileType = fileInfo.getFileType();
					// Packages is skipped only when it is a directory at the root. A plain file
					// named Packages, or a Packages folder deeper in the tree, is exported.
					if (fileType == FMEFileType.DIR && fileName.equals("Packages")) {
						logger_.inform(kResMigLogSkipExportingEngineResourcePackagesFolder);
					} else if (fileType == FMEFileType.FILE && fileName.toLowerCase().endsWith(".fpkg")) {
						// The .fpkg match ignores case, so A.FPKG is skipped too.
						skippedPkgs = true;
					} else {
						logger_.inform(kResMigLogExportingSharedResourceFolder, sharedResource.getName(), fileInfo.getPath().getAbsolutePath());
						final IFMEConfigurationItem folder = exportSharedResourcePath(sharedResource, fileInfo);
						sharedResourceItem.addItem(folder);
					}
				}
				// One message after the loop, however many files were skipped.
				if (skippedPkgs) {
					logger_.inform(kResMigLogSkippedPackageFiles);
				}		
			} else {
				// Other migratable resources are exported as one folder from the root.
				logger_.inform(kResMigLogExportingSharedResourceFolder, sharedResource.getName(), "/");
				final IFMEConfigurationItem folder = exportSharedResourceFolder(sharedResource, new FMEPath("/"));
				sharedResourceItem.addItem(folder);	
			}
		}
		return sharedResourceItem;
	}

	/**
	 * Splits on file type. Anything that is not FILE is treated as a folder.
	 */
	private IFMEConfigurationItem exportSharedResourcePath(final IFMESharedResource sharedResource,
			final IFMEFileInfo pathInfo) throws FMEServerException {
		if (pathInfo.getFileType().equals(FMEFileType.FILE)) {
			return exportSharedResourceFile(sharedResource, pathInfo.getPath());
		} else {
			return exportSharedResourceFolder(sharedResource, pathInfo.getPath());
		}
	}

	/**
	 * The folder's info item carries the folder itself as its shared_resource_dirs entry, so the
	 * whole folder travels with the package.
	 */
	private IFMEConfigurationItem exportSharedResourceFolder(final IFMESharedResource sharedResource, final IFMEPath path)
			throws FMEServerException {
		IFMEFileInfo pathInfo = sharedResourceFileSystemManager_.getFileInfo(sharedResource.getName(), path);
		return createSharedResourceFileInfoItem(pathInfo, sharedResource, path);
	}

	private IFMEConfigurationItem exportSharedResourceFile(final IFMESharedResource sharedResource, final IFMEPath path)
			throws FMEServerException {
		// A single file is packaged under its parent folder's info item, and that item's directory
		// entry then points at the file. For /data/a.csv the item describes /data and carries
		// a.csv.
		final IFMEPath folderPath = new FMEPath(path.getDirPath());
		final IFMEFileInfo folderInfo = sharedResourceFileSystemManager_.getFileInfo(sharedResource.getName(), folderPath);
		final IFMEConfigurationItem item = createSharedResourceFileInfoItem(folderInfo, sharedResource, folderPath);
		final IFMEConfigurationItemFile itemFile = item.getFirstDirectory("shared_resource_dirs");
		itemFile.setFile(sharedResourceFileSystemManager_.getFile(sharedResource.getName(), path));
		return item;
	}

	/**
	 * Builds the info item from folderInfo and attaches the folder as a shared_resource_dirs entry
	 * named after the folder's last path component, as File.getName returns it.
	 */
	private IFMEConfigurationItem createSharedResourceFileInfoItem(final IFMEFileInfo folderInfo,
			final IFMESharedResource sharedResource, final IFMEPath folderPath) throws FMEServerException {
		final IFMEConfigurationItem item = migBuilder_.buildSharedResourceFileInfoItem(folderInfo);
		final File folder = sharedResourceFileSystemManager_.getFile(sharedResource.getName(), folderPath);
		final IFMEConfigurationItemFile itemFile = new FMEConfigurationItemFile("shared_resource_dirs", folder.getName(), folder);
		item.addDirectory(itemFile);
		return item;
	}

	/*****************
	 * NamedConnection
	 *****************/

	private IFMEConfigurationItem exportNamedConnectionCategory(final Set<String> connectionNames)
			throws FMEServerException {
		FMEConfigurationItem namedConnectionCategory = new FMEConfigurationItem("categories",
				"named_connection");

		// Connections are exported into a namedConnections temp subfolder. The manager returns the
		// path of the file it wrote as a string.
		final File folder = migrationTempFolder_.createTempFolder("namedConnections");
		final String exportedFile;

		try {
			// Both messages are logged whether the export covers all connections or only some.
			if (excludeSensitiveData_) {
				logger_.inform(kResMigLogExcludeDbConnSensitiveData);
				logger_.inform(kResMigLogExcludeWebConnSensitiveData);
			}
			if (connectionNames == null) {
				logger_.inform(kResMigLogExportingAllNamedConnections);
				// Both flags are the opposite of excludeSensitiveData_, so excluding sensitive
				// data turns both off.
				exportedFile = namedConnectionManager_.exportNamedConnections(folder, !excludeSensitiveData_, !excludeSensitiveData_);
			} else {
				logger_.inform(kResMigLogExportingNamedConnections, StringUtils.join(connectionNames, ", "));
				exportedFile = namedConnectionManager_.exportNamedConnections(connectionNames, folder, !excludeSensitiveData_, !excludeSensitiveData_);
			}
		} catch (final FMEServerException e) {
			// Logged as a warning and rethrown, so a failed connection export fails the whole
			// request.
			logger_.warn(kResMigLogCannotExportNamedConnections, e.getLocalizedMessage());
			throw e;
		}

		// The exported path becomes the one file of the category item, named after the file
		// itself.
		File file = new File(exportedFile);
		namedConnectionCategory.addFile(new FMEConfigurationItemFile("named_connection_files", file.getName(), file));
		
		// Owner items are added only for explicit names; exporting all connections adds none.
		if (connectionNames != null) {
			// Each name is looked up again to record its owner and add an owner item. Names are
			// visited in the set's own order, which a HashSet does not fix.
			for (String name : connectionNames) {
				IFMENamedConnection connection = namedConnectionManager_.getNamedConnection(identity_, name);
				namedConnectionCategory.addItem(exportNamedConnectionOwner(connection));
			}
		}
		
		return namedConnectionCategory;
	}

	/**
	 * Records the owner ID for the user mapping, then builds an owner item for the connection.
	 */
	private IFMEConfigurationItem exportNamedConnectionOwner(IFMENamedConnection connection) {
		addUserAccountMapping(connection.getOwnerID());
		return migBuilder_.buildNamedConnectionOwner(connection);
	}

	// ---------------------------------------------------------------------------------------------

	private IFMEConfigurationItem exportFavoriteCategory() throws FMEServerException {
		FMEConfigurationItem favoriteCategory = new FMEConfigurationItem("categories", "favorite");

		// Favorites are read per account and all go into one flat category. Each item is built
		// together with its account, so the owner of each favorite stays known.
		List<IFMEUserAccount> accounts = securityManager_.getAllUserAccounts();
		for (IFMEUserAccount account : accounts) {
			logger_.inform(kResMigLogExportingUserFavorites, account.getUserName());

			// All favorites of each user in one call: start 0, limit equal to that user's count.
			List<IFMEItemSummary> favoriteItems = repositoryManager_.getFavoriteItemSummariesByUser(
				account.getUserName(), 0L, repositoryManager_.getNumFavoriteItemSummariesByUser(account.getUserName()));
			for (IFMEItemSummary item : favoriteItems) {
				favoriteCategory.addItem(migBuilder_.buildFavoriteRepoItem(item, account));
			}
		}

		return favoriteCategory;
	}

	// ---------------------------------------------------------------------------------------------
	/*****************
	 * Cleanup
	 *****************/

	private IFMEConfigurationItem exportCleanupCategory() throws FMEServerException {
		FMEConfigurationItem cleanupCategory = new FMEConfigurationItem("categories", "cleanup");

		// The cleanup config goes in first, before any task.
		cleanupCategory.addItem(exportCleanupConfig());

		List<IFMECleanupTask> cleanupTasks = cleanupManager_.getTasks();
		for (IFMECleanupTask task : cleanupTasks) {
			IFMEConfigurationItem item = exportCleanupTask(task);
			if (item != null) {
				cleanupCategory.addItem(item);
			}
		}

		return cleanupCategory;
	}

	private IFMEConfigurationItem exportCleanupConfig() throws FMEServerException {
		IFMECleanupConfig config = cleanupManager_.getCleanupConfig();
		return migBuilder_.buildCleanupConfig(config);
	}

	private IFMEConfigurationItem exportCleanupTask(IFMECleanupTask cleanupTask) {
		logger_.inform(kResMigLogExportingCleanupTask, cleanupTask.getCategory(), cleanupTask.getName());
		// Listed before the type check, so a task that returns null below still appears in the
		// content listing.
		addContentListing("cleanup_tasks", cleanupTask.getCategory() + "/" + cleanupTask.getName());

		// The instanceof checks run in order. A task that implements more than one of these
		// interfaces is built by the first one that matches.
		if (cleanupTask instanceof IFMEDeleteJobHistoryTask) {
			return migBuilder_.buildDeleteJobTask((IFMEDeleteJobHistoryTask) cleanupTask);
		} else if (cleanupTask instanceof IFMEDeleteFileTask) {
			return migBuilder_.buildDeleteFileTask((IFMEDeleteFileTask) cleanupTask);
		} else if (cleanupTask instanceof IFMEDeleteExpiredTokenTask) {
			return migBuilder_.buildDeleteTokenTask((IFMEDeleteExpiredTokenTask) cleanupTask);
		} else if (cleanupTask instanceof IFMEDeleteSystemEventHistoryTask) {
			return migBuilder_.buildDeleteSystemEventTaskExport((IFMEDeleteSystemEventHistoryTask) cleanupTask);
		} else if (cleanupTask instanceof IFMEDeleteAutomationLogsTask) {
			return migBuilder_.buildDeleteAutomationLogsTask((IFMEDeleteAutomationLogsTask) cleanupTask);
		} else if (cleanupTask instanceof IFMEDeleteExpiredClientSessionTask) {
			// Client-session cleanup tasks are left out without a message; any other unknown type
			// is logged as a warning. Callers drop null results.
			return null;
		} else {
			logger_.warn(kResMigLogCannotImportExportArchiveCleanupTask, cleanupTask.getName());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	/*****************
	 * Transformation
	 *****************/
	private IFMEConfigurationItem exportTransformationCategory() throws FMEServerException {
		// Children are added in a fixed order: tags, active periods, job routing rules, engine
		// assign rules, engine rule properties, then remote engine services.
		FMEConfigurationItem transformationCategory = new FMEConfigurationItem("categories", "transformation");

		List<IFMEJobRouterTag> tags = jobRouterManager_.getAllTags(null, null);
		for (IFMEJobRouterTag tag : tags) {
			IFMEConfigurationItem item = exportJobRouterTag(tag);
			transformationCategory.addItem(item);
		}

		List<FMEActivePeriod> activePeriods = activePeriodManager_.getActivePeriods();
		for (FMEActivePeriod activePeriod : activePeriods) {
			transformationCategory.addItem(exportActivePeriod(activePeriod));
		}

		List<FMEJobRoutingRule> jobRoutingRules = jobRouterManager_.getAllJobRoutingRules();
		for (FMEJobRoutingRule rule : jobRoutingRules) {
			transformationCategory.addItem(exportJobRoutingRule(rule));
		}

		List<FMEEngineAssignRule> engineAssignRules = jobRouterManager_.getAllEngineAssignRules();
		for (FMEEngineAssignRule rule : engineAssignRules) {
			transformationCategory.addItem(exportEngineAssignRule(rule));
		}

		List<String> engineAssignRuleProps = jobRouterManager_.getEngineAssignRuleProperties();
		for (String engineAssignRuleProp : engineAssignRuleProps) {
			transformationCategory.addItem(exportEngineAssignRuleProperty(engineAssignRuleProp));
		}

	   List<RemoteEngineInfo> remoteEngineInfos = remoteEngineClientManager_.getAllRemoteEngineInfo();
	   for (RemoteEngineInfo remoteEngineInfo : remoteEngineInfos) {
	       // The same ID keys both the proxy lookup and the queue lookup for this remote engine
	       // service.
	       final UUID id = remoteEngineInfo.getID();
	       IFMEConfigurationItem remoteEngineService = exportRemoteEngineService(remoteEngineInfo);
	       // Proxy and queues are attached to the service item before it joins the category.
	       exportRemoteEngineServiceProxy(id, remoteEngineService);
	       exportRemoteEngineServiceQueues(id, remoteEngineService);
	       transformationCategory.addItem(remoteEngineService);
	   }

	   return transformationCategory;
	}

	private void exportRemoteEngineServiceProxy(UUID remoteEngineServiceId, IFMEConfigurationItem remoteEngineService)
			throws FMEServerException {
		// A remote engine service with no assigned proxy gets no proxy child.
		final Optional<IFMEProxyConfig> proxy = remoteEngineClientManager_.getRemoteEngineAssignedProxyConfig(remoteEngineServiceId);
		proxy.ifPresent(fmeRemoteEngineProxy -> remoteEngineService.addItem(migBuilder_.buildRemoteEngineServiceProxy(fmeRemoteEngineProxy)));
	}

	private void exportRemoteEngineServiceQueues(UUID remoteEngineServiceId, IFMEConfigurationItem remoteEngineService)
			throws FMEServerException {
		// One queue child is added per assigned queue name, in list order. An empty list adds
		// none.
		final List<String> queues = remoteEngineClientManager_.getRemoteEngineAssignedQueueNames(remoteEngineServiceId);
		queues.forEach(queue -> remoteEngineService.addItem(migBuilder_.buildRemoteEngineServiceQueue(queue)));
	}

	/**
	 * These one-line helpers log a name and call the matching builder. They add no listing entry
	 * and no owner mapping.
	 */
	private IFMEConfigurationItem exportJobRouterTag(IFMEJobRouterTag tag) {
		logger_.inform(kResMigLogExportingJobRouterTag, tag.getName());
		return migBuilder_.buildJobRouterTag(tag);
	}

	private IFMEConfigurationItem exportJobRoutingRule(FMEJobRoutingRule rule) {
		logger_.inform(kResMigLogExportingJobRoutingRule, rule.getName());
		return migBuilder_.buildJobRoutingRule(rule);
	}

	private IFMEConfigurationItem exportEngineAssignRule(FMEEngineAssignRule rule) {
		logger_.inform(kResMigLogExportingEngineAssignRule, rule.getName());
		return migBuilder_.buildEngineAssignRule(rule);
	}

	private IFMEConfigurationItem exportEngineAssignRuleProperty(String property) {
		logger_.inform(kResMigLogExportingEngineAssignRuleProperty, property);
		return migBuilder_.buildEngineAssignRuleProperty(property);
	}

	private IFMEConfigurationItem exportRemoteEngineService(RemoteEngineInfo remoteEngineInfo) {
	    logger_.inform(kResMigLogExportingRemoteEngineService, remoteEngineInfo.getName());
	    return migBuilder_.buildRemoteEngineService(remoteEngineInfo);
	}

	private IFMEConfigurationItem exportActivePeriod(FMEActivePeriod activePeriod) {
		logger_.inform(kResMigLogExportingActivePeriod, activePeriod.getName());
		return migBuilder_.buildActivePeriod(activePeriod);
	}

	/*************************
	 * PasswordReset
	 *************************/
	private IFMEConfigurationItem exportPasswordResetCategory() throws FMEServerException {
		FMEConfigurationItem passwordResetCategory = new FMEConfigurationItem("categories", "password_reset");

		// The whole password-reset setting becomes one child of its category.
		passwordResetCategory.addItem(migBuilder_.buildPasswordReset(passwordResetManager_.getPasswordReset()));

		return passwordResetCategory;
	}

	/*************************
	 * VersionControl
	 *************************/
	private IFMEConfigurationItem exportVersionControlCategory() throws FMEServerException {
		FMEConfigurationItem versionControlCategory = new FMEConfigurationItem("categories", "version_control");

		// The version-control setting is likewise one child of its category.
		versionControlCategory.addItem(migBuilder_.buildVersionControl(versionControlManager_.getVersionControl()));

		return versionControlCategory;
	}

	private IFMEConfigurationItem exportUserConfigCategory() throws FMEServerException {
		FMEConfigurationItem userUIConfigCategory = new FMEConfigurationItem("categories", "user_configuration");

		// UI configs of all users are read from the security manager, and each one becomes its own
		// child.
		List<UserConfig> uiConfigs = securityManager_.getAllUserUIConfigs();
		for (UserConfig uiConfig : uiConfigs) {
			IFMEConfigurationItem item = exportUserConfig(uiConfig);
			userUIConfigCategory.addItem(item);
		}

		return userUIConfigCategory;
	}

	private IFMEConfigurationItem exportUserConfig(UserConfig config) {
		logger_.inform(kResMigLogExportUserConfig, config.getUserName());
		return migBuilder_.buildUserConfig(config);
	}

	/******************
	 * Automations
	 ******************/
	private IFMEConfigurationItem exportAutomationCategory() throws FMEServerException {
		FMEConfigurationItem automationCategory = new FMEConfigurationItem("categories", "automation");

		// Lists the automations for the requesting user's name.
		List<IFMEAutomation> automations = automationManager_.getAutomations(identity_.getUserName());
		for (IFMEAutomation automation : automations) {
			// Links, nodes, parameters, thumbnail and manual parameters are fetched by automation
			// ID, five calls per automation. exportAutomationToPackage makes the same five calls
			// for a single automation.
			List<IFMEAutomationLink> links = automationManager_.getLinks(automation.getId());
			List<IFMEAutomationNode> nodes = automationManager_.getNodes(automation.getId());
			Map<String, String> automationParameters = automationManager_.getAutomationParameters(automation.getId());
			String thumbnail = automationManager_.getThumbnail(automation.getId());
			List<IFMEAutomationManualParameter> manualParameters = automationManager_
					.getAutomationManualParametersById(automation.getId());
			IFMEConfigurationItem item = exportAutomation(automation, links, nodes, automationParameters, thumbnail,
					manualParameters);
			automationCategory.addItem(item);
		}

		return automationCategory;

	}

	/**
	 * The keys parameter receives the manual parameters and passes them to the builder unchanged.
	 */
	private IFMEConfigurationItem exportAutomation(IFMEAutomation automation, List<IFMEAutomationLink> links,
			List<IFMEAutomationNode> nodes, Map<String, String> automationParameters, String thumbnail,
			List<IFMEAutomationManualParameter> keys) {
		logger_.inform(kResMigLogExportingAutomation, automation.getName());
		addContentListing("automations", automation.getName());
		addUserAccountMapping(automation.getOwnerID());

		return migBuilder_.buildAutomation(automation, links, nodes, automationParameters, thumbnail, keys);
	}

	/*****************
	 * sysEvent
	 *****************/
	private IFMEConfigurationItem exportSystemEventCategory() throws FMEServerException {
		FMEConfigurationItem sysEventCategory = new FMEConfigurationItem("categories", "system_event");

		// A start of 0 with the current count as the limit fetches all event configs in one call.
		List<IFMESystemEventConfig> configs = systemEventManager_.getEventConfigs(0L,
				systemEventManager_.getNumEventConfigs());
		for (IFMESystemEventConfig config : configs) {
			IFMEConfigurationItem item = exportSystemEventConfig(config);
			sysEventCategory.addItem(item);
		}

		return sysEventCategory;
	}

	private IFMEConfigurationItem exportSystemEventConfig(IFMESystemEventConfig config) {
		logger_.inform(kResMigLogExportingSystemEventConfig, config.getName());
		return migBuilder_.buildSystemEventConfig(config);
	}

	// ---------------------------------------------------------------------------------------------

	/*****************
	 * Server Apps
	 *****************/

	private IFMEConfigurationItem exportServerAppCategory() throws FMEServerException {
		FMEConfigurationItem serverAppCategory = new FMEConfigurationItem("categories", "server_app");

		List<IFMEServerApp> apps = serverAppsManager_.getServerAppsAll(identity_, true);
		for (IFMEServerApp app : apps) {
			IFMEConfigurationItem item = exportServerApp(app);
			serverAppCategory.addItem(item);
		}

		return serverAppCategory;
	}

	/**
	 * Apps are listed by name and record both owner and last-save user. Five image kinds are then
	 * tried, each attached only if the manager writes a file.
	 */
	private IFMEConfigurationItem exportServerApp(IFMEServerApp app) throws FMEServerException {
		logger_.inform(kResMigLogExportingServerApp, app.getName());
		addContentListing("apps", app.getName());
		addUserAccountMapping(app.getOwnerID());
		addUserAccountMapping(app.getLastSaveUserID());

		IFMEConfigurationItem appItem = migBuilder_.buildServerApp(app);
		// Images are exported by app name, while automation apps further down use their ID
		// instead.
		exportServerAppIcon(appItem, app.getName());
		exportServerAppHeadingImage(appItem, app.getName());
		exportServerAppBannerImage(appItem, app.getName());
		exportServerAppFooterImage(appItem, app.getName());
		exportServerAppFooterBannerImage(appItem, app.getName());
		return appItem;
	}

	private void exportServerAppIcon(IFMEConfigurationItem appItem, String appName) throws FMEServerException {
		// Each image kind uses its own temp subfolder and name suffix, so files of the same app do
		// not overwrite each other. A file is attached only when the export call returns true.
		File iconFile = migrationTempFolder_.createTempFile("appicon", appName + "_icon");
		if (serverAppsManager_.exportAppFile(appName, IFMEServerApp.FileType.ICON, iconFile)) {
			appItem.addFile(new FMEConfigurationItemFile("icons", iconFile.getName(), iconFile));
		}
	}

	private void exportServerAppHeadingImage(IFMEConfigurationItem appItem, String appName) throws FMEServerException {
		File headingImageFile = migrationTempFolder_.createTempFile("appheadingimage", appName + "_headingimage");
		if (serverAppsManager_.exportAppFile(appName, IFMEServerApp.FileType.HEADINGIMAGE, headingImageFile)) {
			appItem.addFile(
					new FMEConfigurationItemFile("headingimage", headingImageFile.getName(), headingImageFile));
		}
	}

	private void exportServerAppBannerImage(IFMEConfigurationItem appItem, String appName) throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("appbannerimage", appName + "_bannerimage");
		if (serverAppsManager_.exportAppFile(appName, IFMEServerApp.FileType.BANNER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("bannerimage", file.getName(), file));
		}
	}

	private void exportServerAppFooterImage(IFMEConfigurationItem appItem, String appName) throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("appfooterimage", appName + "_footerimage");
		if (serverAppsManager_.exportAppFile(appName, IFMEServerApp.FileType.FOOTER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("footerimage", file.getName(), file));
		}
	}

	private void exportServerAppFooterBannerImage(IFMEConfigurationItem appItem, String appName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("appfooterbannerimage", appName + "_footerbannerimage");
		if (serverAppsManager_.exportAppFile(appName, IFMEServerApp.FileType.FOOTERBANNER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("footerbannerimage", file.getName(), file));
		}
	}

	// ---------------------------------------------------------------------------------------------

	private IFMEConfigurationItem exportServerARAppCategory() throws FMEServerException {
		FMEConfigurationItem serverARAppCategory = new FMEConfigurationItem("categories", "server_ar_app");

		List<IFMEServerARApp> apps = serverAppsManager_.getServerARApps(identity_);
		for (IFMEServerARApp app : apps) {
			IFMEConfigurationItem item = exportServerARApp(app);
			serverARAppCategory.addItem(item);
		}

		return serverARAppCategory;
	}

	/**
	 * Same steps as exportServerApp, but listed under arapps and written to arapp temp subfolders,
	 * so AR app images never share a folder with server app images.
	 */
	private IFMEConfigurationItem exportServerARApp(IFMEServerARApp app) throws FMEServerException {
		logger_.inform(kResMigLogExportingServerARApp, app.getName());
		addContentListing("arapps", app.getName());
		addUserAccountMapping(app.getOwnerID());
		addUserAccountMapping(app.getLastSaveUserID());

		IFMEConfigurationItem appItem = migBuilder_.buildServerARApp(app);
		exportServerARAppIcon(appItem, app.getName());
		exportServerARAppHeadingImage(appItem, app.getName());
		exportServerARAppBannerImage(appItem, app.getName());
		exportServerARAppFooterImage(appItem, app.getName());
		exportServerARAppFooterBannerImage(appItem, app.getName());
		return appItem;
	}

	private void exportServerARAppIcon(IFMEConfigurationItem appItem, String appName) throws FMEServerException {
		File iconFile = migrationTempFolder_.createTempFile("arappicon", appName + "_icon");
		// AR app files go through exportARAppFile with the IFMEServerARApp file types, not through
		// exportAppFile.
		if (serverAppsManager_.exportARAppFile(appName, IFMEServerARApp.FileType.ICON, iconFile)) {
			appItem.addFile(new FMEConfigurationItemFile("icons", iconFile.getName(), iconFile));
		}
	}

	private void exportServerARAppHeadingImage(IFMEConfigurationItem appItem, String appName)
			throws FMEServerException {
		File headingImageFile = migrationTempFolder_.createTempFile("arappheadingimage", appName + "_headingimage");
		if (serverAppsManager_.exportARAppFile(appName, IFMEServerARApp.FileType.HEADINGIMAGE, headingImageFile)) {
			appItem.addFile(
					new FMEConfigurationItemFile("headingimage", headingImageFile.getName(), headingImageFile));
		}
	}

	private void exportServerARAppBannerImage(IFMEConfigurationItem appItem, String appName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("arappbannerimage", appName + "_bannerimage");
		if (serverAppsManager_.exportARAppFile(appName, IFMEServerARApp.FileType.BANNER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("bannerimage", file.getName(), file));
		}
	}

	private void exportServerARAppFooterImage(IFMEConfigurationItem appItem, String appName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("arappfooterimage", appName + "_footerimage");
		if (serverAppsManager_.exportARAppFile(appName, IFMEServerARApp.FileType.FOOTER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("footerimage", file.getName(), file));
		}
	}

	private void exportServerARAppFooterBannerImage(IFMEConfigurationItem appItem, String appName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("arappfooterbannerimage", appName + "_footerbannerimage");
		if (serverAppsManager_.exportARAppFile(appName, IFMEServerARApp.FileType.FOOTERBANNER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("footerbannerimage", file.getName(), file));
		}
	}

	// ---------------------------------------------------------------------------------------------

	/*****************
	 * Server App Suites
	 *****************/

	private IFMEConfigurationItem exportServerAppSuiteCategory() throws FMEServerException {
		FMEConfigurationItem serverAppSuiteCategory = new FMEConfigurationItem("categories",
				"server_app_suite");

		List<IFMEServerAppSuite> suites = serverAppsManager_.getServerAppSuitesAll(identity_);
		for (IFMEServerAppSuite suite : suites) {
			IFMEConfigurationItem item = exportServerAppSuite(suite);
			serverAppSuiteCategory.addItem(item);
		}

		return serverAppSuiteCategory;
	}

	private IFMEConfigurationItem exportServerAppSuite(IFMEServerAppSuite suite) throws FMEServerException {
		logger_.inform(kResMigLogExportingServerAppSuite, suite.getName());
		addContentListing("appsuites", suite.getName());
		addUserAccountMapping(suite.getOwnerID());
		addUserAccountMapping(suite.getLastSaveUserID());

		IFMEConfigurationItem suiteItem = migBuilder_.buildServerAppSuite(suite);
		exportServerAppSuiteIcon(suiteItem, suite.getName());
		exportServerAppSuiteHeadingImage(suiteItem, suite.getName());
		exportServerAppSuiteBannerImage(suiteItem, suite.getName());
		exportServerAppSuiteFooterImage(suiteItem, suite.getName());
		exportServerAppSuiteFooterBannerImage(suiteItem, suite.getName());

		// Link images are gathered after buildServerAppSuite has created the link children. Each
		// link item's name must be a UUID string, because UUID.fromString is applied to it.
		for (IFMEConfigurationItem linkItem : suiteItem.getItems("links")) {
			exportServerAppSuiteLinkImage(linkItem, suite.getName());
		}

		return suiteItem;
	}

	private void exportServerAppSuiteIcon(IFMEConfigurationItem suiteItem, String suiteName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("suiteicon", suiteName + "_icon");
		if (serverAppsManager_.exportAppSuiteFile(suiteName, IFMEServerAppSuite.FileType.ICON, file)) {
			suiteItem.addFile(new FMEConfigurationItemFile("icons", file.getName(), file));
		}
	}

	private void exportServerAppSuiteHeadingImage(IFMEConfigurationItem suiteItem, String suiteName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("suiteheadingimage", suiteName + "_headingimage");
		if (serverAppsManager_.exportAppSuiteFile(suiteName, IFMEServerAppSuite.FileType.HEADINGIMAGE, file)) {
			suiteItem.addFile(new FMEConfigurationItemFile("headingimage", file.getName(), file));
		}
	}

	private void exportServerAppSuiteBannerImage(IFMEConfigurationItem suiteItem, String suiteName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("suitebannerimage", suiteName + "_bannerimage");
		if (serverAppsManager_.exportAppSuiteFile(suiteName, IFMEServerAppSuite.FileType.BANNER, file)) {
			suiteItem.addFile(new FMEConfigurationItemFile("bannerimage", file.getName(), file));
		}
	}

	private void exportServerAppSuiteFooterImage(IFMEConfigurationItem suiteItem, String suiteName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("suitefooterimage", suiteName + "_footerimage");
		if (serverAppsManager_.exportAppSuiteFile(suiteName, IFMEServerAppSuite.FileType.FOOTER, file)) {
			suiteItem.addFile(new FMEConfigurationItemFile("footerimage", file.getName(), file));
		}
	}

	private void exportServerAppSuiteFooterBannerImage(IFMEConfigurationItem suiteItem, String suiteName)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("suitefooterbannerimage", suiteName + "_footerbannerimage");
		if (serverAppsManager_.exportAppSuiteFile(suiteName, IFMEServerAppSuite.FileType.FOOTERBANNER, file)) {
			suiteItem.addFile(new FMEConfigurationItemFile("footerbannerimage", file.getName(), file));
		}
	}

	private void exportServerAppSuiteLinkImage(IFMEConfigurationItem suiteLinkItem, String suiteName)
			throws FMEServerException {
		// The temp name joins suite name, link ID and suffix, e.g. "Main" + "<id>" + "_linkimage".
		File file = migrationTempFolder_.createTempFile("suitelinkimage",
				suiteName + suiteLinkItem.getName() + "_linkimage");
		// UUID.fromString throws IllegalArgumentException for a link name that is not in UUID
		// form, and that ends the export.
		if (serverAppsManager_.exportAppSuiteLinkFile(suiteName,
				UUID.fromString(suiteLinkItem.getName()), IFMEServerAppSuiteLink.FileType.IMAGE, file)) {
			suiteLinkItem.addFile(new FMEConfigurationItemFile("linkimage", file.getName(), file));
		}
	}

	// ---------------------------------------------------------------------------------------------

	/*****************
	 * Server Automation Apps
	 *****************/
	private IFMEConfigurationItem exportServerAutomationAppCategory() throws FMEServerException {
		FMEConfigurationItem serverAutomationAppCategory = new FMEConfigurationItem("categories",
				"server_automation_app");

		List<IFMEServerAutomationApp> apps = serverAppsManager_.getServerAutomationAppsAll(identity_);

		for (IFMEServerAutomationApp app : apps) {
			IFMEConfigurationItem item = exportServerAutomationApp(app);
			serverAutomationAppCategory.addItem(item);
		}

		return serverAutomationAppCategory;
	}

	private IFMEConfigurationItem exportServerAutomationApp(IFMEServerAutomationApp app) throws FMEServerException {
		logger_.inform(kResMigLogExportingServerAutomationApp, app.getName());
		addContentListing("automationapps", app.getName());
		addUserAccountMapping(app.getOwnerID());
		addUserAccountMapping(app.getLastSaveUserID());

		IFMEConfigurationItem appItem = migBuilder_.buildServerAutomationApp(app);
		// Automation app files are keyed by ID, not by name.
		exportServerAutomationAppIcon(appItem, app.getID());
		exportServerAutomationAppHeadingImage(appItem, app.getID());
		exportServerAutomationAppBannerImage(appItem, app.getID());
		exportServerAutomationAppFooterImage(appItem, app.getID());
		exportServerAutomationAppFooterBannerImage(appItem, app.getID());

		return appItem;
	}

	private void exportServerAutomationAppIcon(IFMEConfigurationItem appItem, UUID id) throws FMEServerException {
		File iconFile = migrationTempFolder_.createTempFile("automationappicon", id.toString() + "_icon");
		if (serverAppsManager_.exportAutomationAppFile(id, IFMEServerAutomationApp.FileType.ICON, iconFile)) {
			appItem.addFile(new FMEConfigurationItemFile("icons", iconFile.getName(), iconFile));
		}
	}

	private void exportServerAutomationAppHeadingImage(IFMEConfigurationItem appItem, UUID id)
			throws FMEServerException {
		File headingImageFile = migrationTempFolder_.createTempFile("automationappheadingimage",
				id.toString() + "_headingimage");
		if (serverAppsManager_.exportAutomationAppFile(id, IFMEServerAutomationApp.FileType.HEADINGIMAGE,
				headingImageFile)) {
			appItem.addFile(
					new FMEConfigurationItemFile("headingimage", headingImageFile.getName(), headingImageFile));
		}
	}

	private void exportServerAutomationAppBannerImage(IFMEConfigurationItem appItem, UUID id)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("automationappbannerimage", id.toString() + "_bannerimage");
		if (serverAppsManager_.exportAutomationAppFile(id, IFMEServerAutomationApp.FileType.BANNER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("bannerimage", file.getName(), file));
		}
	}

	private void exportServerAutomationAppFooterImage(IFMEConfigurationItem appItem, UUID id)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("automationappfooterimage", id.toString() + "_footerimage");
		if (serverAppsManager_.exportAutomationAppFile(id, IFMEServerAutomationApp.FileType.FOOTER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("footerimage", file.getName(), file));
		}
	}

	private void exportServerAutomationAppFooterBannerImage(IFMEConfigurationItem appItem, UUID id)
			throws FMEServerException {
		File file = migrationTempFolder_.createTempFile("automationappfooterbannerimage",
				id.toString() + "_footerbannerimage");
		if (serverAppsManager_.exportAutomationAppFile(id, IFMEServerAutomationApp.FileType.FOOTERBANNER, file)) {
			appItem.addFile(new FMEConfigurationItemFile("footerbannerimage", file.getName(), file));
		}
	}

	/*****************
	 * stream
	 *****************/
	private IFMEConfigurationItem exportStreamCategory() throws FMEServerException {
		FMEConfigurationItem streamCategory = new FMEConfigurationItem("categories", "stream");

		// Streams are requested in pages of 25 rather than in one call.
		final Iterable<MaybeValue<IFMEStream>> streams = new PaginatedResult<IFMEStream>(
				(start, limit) -> streamManager_.getStreams(identity_, start, limit),
				25L);

		for (final MaybeValue<IFMEStream> maybeStream : streams) {
			final IFMEStream stream = maybeStream.get();
			final IFMEConfigurationItem item = exportStream(stream);
			streamCategory.addItem(item);
		}

		return streamCategory;
	}

	private IFMEConfigurationItem exportStream(IFMEStream stream) {
		logger_.inform(kResMigLogExportingStream, stream.getName());
		addContentListing("streams", stream.getName());
		addUserAccountMapping(stream.getOwnerID());

		return migBuilder_.buildStream(stream);
	}

	// ---------------------------------------------------------------------------------------------

	/*****************
	 * Package
	 *****************/
	private IFMEConfigurationItem exportPackageCategory() throws FMEServerException {
		FMEConfigurationItem packageCategory = new FMEConfigurationItem("categories", "package");

		// Packages are paged 25 at a time through the package manager without identity_, unlike
		// streams and deployment parameters, which pass it.
		final Iterable<MaybeValue<IFMEPackage>> packages = new PaginatedResult<>(
				(start, limit) -> packageManager_.getPackages(start, limit),
				25L);

		for (final MaybeValue<IFMEPackage> maybeFpkg : packages) {
			// get() runs outside the try, so only exceptions from exportPackage are caught and
			// skipped.
			final IFMEPackage fpkg = maybeFpkg.get();
			// A package that fails to export is logged and skipped, and the rest of the category
			// continues. Most other categories fail the whole export on their first error.
			try {
				final IFMEConfigurationItem item = exportPackage(fpkg);
				packageCategory.addItem(item);
			} catch (FMEServerException e) {
				logger_.warn(e.getLocalizedMessage());
			}
		}
		return packageCategory;
	}

	/**
	 * Builds the package item and attaches its .fpkg file, taken from the engine shared resource.
	 */
	private IFMEConfigurationItem exportPackage(IFMEPackage fpkg) throws FMEServerException {
		// Logged by publisher UID and UID, but listed by the package's display name.
		logger_.inform(kResExportingPackage, fpkg.getPublisherUid(), fpkg.getUid());
		addContentListing("packages", fpkg.getName());

		final IFMEConfigurationItem fpkgItem = migBuilder_.buildPackage(fpkg);

		final String fpkgFilePath = fpkg.getFilePath();
		final File fpkgFile = sharedResourceFileSystemManager_.getFile("FME_SHAREDRESOURCE_ENGINE", new FMEPath(fpkgFilePath));
		// The file path is both the source in the engine shared resource and the file's name
		// inside the package.
		fpkgItem.addFile(new FMEConfigurationItemFile("fpkg", fpkgFilePath, fpkgFile));

		return fpkgItem;
	}

	/*****************
	 * Deployment Parameter
	 *****************/

	private IFMEConfigurationItem exportDeploymentParameterCategory() throws FMEServerException {
		final FMEConfigurationItem parameterCategory = new FMEConfigurationItem("categories", "deploymentParameter");
		// Parameters are paged 25 at a time and filtered by identity_.
		final Iterable<MaybeValue<IFMEDeploymentParameter>> parameters = new PaginatedResult<>(
				(start, limit) -> deploymentParameterManager_.getDeploymentParameters(identity_, start, limit),
                25L);
		for (MaybeValue<IFMEDeploymentParameter> maybeParam : parameters) {
			// get() stays outside the try here as well, so only failures from
			// exportDeploymentParameter are skipped.
			final IFMEDeploymentParameter parameter = maybeParam.get();
			try {
				// Same as packages: a failing parameter is logged and skipped.
				final IFMEConfigurationItem item = exportDeploymentParameter(parameter);
				parameterCategory.addItem(item);
			} catch (FMEServerException e) {
				logger_.warn(e.getLocalizedMessage());
			}
		}
		return parameterCategory;
	}

	private IFMEConfigurationItem exportDeploymentParameter(final IFMEDeploymentParameter parameter) throws FMEServerException {
		logger_.inform(kResExportingDeploymentParameter, parameter.getName());
		addContentListing("deployment_parameters", parameter.getName());
		addUserAccountMapping(parameter.getOwnerId());
		return migBuilder_.buildDeploymentParameter(parameter);
	}

	/*****************
	 * DataVirtualization
	 *****************/
	private IFMEConfigurationItem exportDataVirtualizationCategory() throws FMEServerException {
		final FMEConfigurationItem category = new FMEConfigurationItem("categories", "dataVirtualization");
		// All APIs returned for identity_ are exported, and each one brings its tags, schemas and
		// endpoints.
		final List<DataVirtualizationApi> apis = dataVirtualizationManager_.getAllApis(identity_);
		for (final DataVirtualizationApi api : apis) {
			final IFMEConfigurationItem item = exportDataVirtualizationApi(api);
			category.addItem(item);
		}
		return category;
	}

	private IFMEConfigurationItem exportDataVirtualizationApi(final DataVirtualizationApi api) throws FMEServerException {
		// The API is logged by title and namespace. It records its owner but adds no listing
		// entry.
		logger_.inform(kResMigLogExportingDVApi, api.title(), api.namespace());
		addUserAccountMapping(api.ownerID());
		final List<DataVirtualizationTag> tags = dataVirtualizationManager_.getAllTags(api.id());
		final List<DataVirtualizationSchema> schemas = dataVirtualizationManager_.getAllSchemas(api.id());
		final List<DataVirtualizationEndpoint> endpoints = dataVirtualizationManager_.getAllEndpoints(api.id());
		return migBuilder_.buildDataVirtualizationApi(api, tags, schemas, endpoints);
	}

	/*****************
	 * Usage Statistics
	 *****************/
	private IFMEConfigurationItem exportUsageStatisticsCategory() throws FMEServerException {
		FMEConfigurationItem item = new FMEConfigurationItem("categories", "usage_statistics");
		// The category holds a single child: the usage statistics ID.
		item.addItem(exportUsageStatisticsID());
		return item;
	}

	// ---------------------------------------------------------------------------------------------
	/*****************
	 * Project
	 *****************/
	// export all projects
	private void exportProjectCategory(IFMEConfigurationPackage outputPkg) throws FMEServerException {
		final FMEConfigurationItem projectCategory = new FMEConfigurationItem("categories", "project");
		// The category goes in before any project, because exportProjectToPackage looks it up with
		// getItem.
		outputPkg.addItem(projectCategory);

		// Each returned project goes through exportProjectToPackage, so a project already pulled
		// in as another project's sub-project is skipped when its own turn comes.
		final List<IFMEProject> projects = projectManager_.getProjectsAll(identity_, true, identity_.getUserName());
		for (final IFMEProject project : projects) {
			exportProjectToPackage(outputPkg, project);
		}
	}
	
	// export all projects in the project filter		
	private void exportProjectCategory(IFMEConfigurationPackage outputPkg, IFMEConfigurationFilter filter) 
			throws FMEServerException {
		
		// A null project filter falls back to exporting all projects.
		if (filter == null) {
			exportProjectCategory(outputPkg);
			return;
		}
		final FMEConfigurationItem projectCategory = new FMEConfigurationItem("categories", "project");
		// Same as above: the category must exist before exportProjectToPackage runs.
		outputPkg.addItem(projectCategory);
		for (final IFMEConfigurationFilter projectFilter : filter.getChildren()) {
			// Each child's name is looked up as a project name. Other child entries, such as
			// itemSelection, are not read here.
			final IFMEProject project = projectManager_.getProject(identity_, projectFilter.getName());
			exportProjectToPackage(outputPkg, project);
		}	
	}
	
	private IFMEConfigurationItem exportProjectToPackage(IFMEConfigurationPackage outputPkg, IFMEProject project)
			throws FMEServerException {
		// already exported so skip
		if (outputPkg.getItemFromURI(
				uri("categories", "project", "projects", project.getID().toString())) != null) {
			// null marks a project already in the package; callers ignore the return value.
			return null;
		}
		logger_.inform(kResMigLogExportingProject, project.getName());
		addContentListing("projects", project.getName());
		addUserAccountMapping(project.getOwnerID());
		addUserAccountMapping(project.getUserID());

		// exportProject only builds the project item. It goes into the category next, and the icon
		// and items follow after that.
		IFMEConfigurationItem item = exportProject(project);
		// The project item joins its category before exportProjectItems runs. A sub-project that
		// refers back to this project then finds it at the check above and stops, so mutual
		// sub-projects do not recurse without end.
		IFMEConfigurationItem projectCategory = outputPkg.getItem("categories", "project");
		projectCategory.addItem(item);

		// The icon is attached once the item is already in its category. exportProjectItems then
		// adds everything the project refers to.
		exportProjectIcon(item, project.getName());
		exportProjectItems(outputPkg, project);
		return item;
	}

	private IFMEConfigurationItem exportProject(final IFMEProject project) {
		return migBuilder_.buildProject(project);
	}

	/**
	 * hasIcon is not checked here. The manager's return value alone decides whether the icon file
	 * is attached.
	 */
	private void exportProjectIcon(final IFMEConfigurationItem projectItem, final String projectName) 
			throws FMEServerException {

		final File iconFile = migrationTempFolder_.createTempFile("projects", 
			projectName + "_icon.png");

		if (projectManager_.exportProjectIcon(projectName, iconFile)) {
			projectItem.addFile(
				new FMEConfigurationItemFile("project_icons", iconFile.getName(), iconFile));
		}
	}

	private List<IFMEProjectDependencyItem> getDependenciesForProject(IFMEProject project) 
			throws FMEServerException {

		final List<IFMEProjectDependencyItem> dependencies = new ArrayList<>();
		// Only the listed item types contribute dependencies. Repositories are looked up by name
		// alone, the others by type, scope and name.
		for (final IFMEProjectItem projectItem : project.getItems()) {
			// Types outside the nine listed cases, such as PROJECT, USERACCOUNT or SHAREDRESOURCE,
			// reach default and add no dependencies.
			switch (projectItem.getType()) {
				case WORKSPACE:
					// The type string passed in each case is spelled exactly like the enum
					// constant of that case.
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"WORKSPACE",
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case REPOSITORY:
					dependencies.addAll(projectManager_.getRepositoryDependencies(
				    	projectItem.getItemName()));
					break;
				case STREAM:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"STREAM",
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case SCHEDULE:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"SCHEDULE",
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case APP:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"APP", 
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case APPSUITE:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"APPSUITE", 
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case AUTOMATION:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"AUTOMATION",
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case APPAUTOMATION:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"APPAUTOMATION",
						projectItem.getScope(), projectItem.getItemName()));
					break;
				case APPAR:
					dependencies.addAll(projectManager_.getProjectItemDependencies(
						"APPAR",
						projectItem.getScope(), projectItem.getItemName()));
					break;
				default:
					break;
			}
		}
		return dependencies;
	}

	/**
	 * Depth-first, each parent before its own dependencies: A->[B->[C]], D gives A, B, C, D.
	 * Duplicates are kept here and dropped later by permittedItems. The recursion ends only if the
	 * dependency tree has no cycle.
	 */
	private List<IFMEProjectDependencyItem> flattenDependencies(
			List<IFMEProjectDependencyItem> dependencies) {
		final List<IFMEProjectDependencyItem> flattenedDependencies = new ArrayList<>();
		for (final IFMEProjectDependencyItem dependency : dependencies) {
			flattenedDependencies.add(dependency);
			flattenedDependencies.addAll(flattenDependencies(dependency.getDependencies()));
		}
		return flattenedDependencies;
	}
	

	/**
	 * Exports one project's items in two passes over the permitted set: security objects first,
	 * then everything else. The second pass writes role permissions for each exported resource as
	 * it goes.
	 */
	private void exportProjectItems(IFMEConfigurationPackage outputPkg, IFMEProject project)
			throws FMEServerException {
		
		// Maps role ID to role name for each role exported while handling this project. The map is
		// local, so each project, sub-projects included, starts with an empty map.
		final Map<UUID, String> exportedUserRoles = new HashMap<>();
		IFMEConfigurationItem securityCategoryItem = null;

		// Dependencies are gathered for the project's own items and flattened depth-first before
		// any filtering.
		final List<IFMEProjectDependencyItem> dependencies = 
			flattenDependencies(getDependenciesForProject(project)); 

		// toList returns an unmodifiable list, which is only read here.
		final List<IFMEProjectItem> dependencyItems = 
			dependencies.stream()
				.map(IFMEProjectDependencyItem::toProjectItem)
				.toList();

		// Project items come first, then their flattened dependencies.
		final List<IFMEProjectItem> items = new ArrayList<>();
		items.addAll(project.getItems());
		items.addAll(dependencyItems);
			
		// One status object serves every item test in the loop below.
		final IFMEProjectStatus status = new FMEProjectStatus();
		// Set membership relies on FMEProjectItem equality, so an item listed both directly and as
		// a dependency is tested and exported once.
		final Set<FMEProjectItem> permittedItems = new HashSet<>();
		// permittedItems drops duplicates through FMEProjectItem equality. An item that fails
		// testProjectItem is logged with the last status message and left out of the export.
		for (final IFMEProjectItem item : items) {
			if (permittedItems.contains(item)) {
				continue;
			}
			if (projectManager_.testProjectItem(status, item, identity_)) {
				// The cast requires each permitted item to be an FMEProjectItem.
				permittedItems.add((FMEProjectItem) item);
			} else {
				final IFMEProjectStatusMessage message = status.getLastMessage();
				logger_.inform(kResMigLogSkippingItemExport, 
					message.getMessage());
			}
		}

		// This first pass handles only users, tokens and roles. It must finish before the second
		// pass, because it fills exportedUserRoles, and the second pass writes per-resource role
		// permissions from that map. permittedItems is a HashSet with no fixed order, so merging
		// the two passes would make the written permissions depend on iteration order.
		for (final IFMEProjectItem item : permittedItems) {
    		switch (item.getType()) {
    			case USERACCOUNT: {
    				final String userName = item.getItemName();
    				// The user is resolved by name to an ID, because both the selection check and
    				// the package URI use the ID.
    				final UUID userID = securityManager_.getUserAccount(userName).getId();
    				// A user not chosen in the item selection is skipped, and so is everything
    				// exporting that user would bring along.
    				if (!itemSelector_.isSelected(new ItemId(ImportItemType.USER, userID.toString()))) {
    					logger_.inform(kResMigLogSkippingExportUser, userName, userID.toString());
    					continue;
    				}
    				// exportUserAccountToPackage also adds a role and, where the account item
    				// names one, an LDAP server or Azure tenant.
    				if (outputPkg.getItemFromURI(uri("categories", "security", "users", userID.toString())) == null) {
    					exportUserAccountToPackage(outputPkg, userID, exportedUserRoles);
    				}
    				break;
    			}
    			case USERTOKEN: {
					// For tokens, the scope holds the owning user's name and the item name holds
					// the token name.
					final String userName = item.getScope();
					final String tokenName = item.getItemName();
					final IFMEUserToken token = securityManager_.getUserToken(userName, tokenName);
					final UUID userID = securityManager_.getUserAccount(userName).getId();
    				if (!itemSelector_.isSelected(new ItemId(ImportItemType.TOKEN, token.getID().toString()))) {
    					logger_.inform(kResMigLogSkippingExportToken, tokenName, token.getID().toString());
    					continue;
    				}
					// Tokens check for duplicates with selectItems and an emptiness test rather
					// than getItemFromURI.
					if (outputPkg.selectItems(uri("categories", 
							"security", "user_tokens", token.getID().toString())).isEmpty()) {
						exportUserTokenToPackage(outputPkg, userID, token, exportedUserRoles);
					}
    				break;
    			}
    			case USERROLE: {
    				final String roleName = item.getItemName();
    				// Roles are not checked against the item selection. Each permitted role is
    				// exported once, identified by its ID.
    				final UUID roleID = securityManager_.getUserRole(roleName).getId();
    				if (outputPkg.getItemFromURI(uri("categories", "security", "roles", roleID.toString())) == null) {
    					exportUserRoleToPackage(outputPkg, roleID, exportedUserRoles);
    				}
    				break;
    			}
    			default:
    				break;
    		}
    	}

		// Permission entries are written only when at least one role was exported. Otherwise
		// securityCategoryItem stays null and every later exportAppResourcePermissionsForRoles
		// call returns at once.
		if (!exportedUserRoles.isEmpty()) {
			securityCategoryItem = ensureSecurityCategoryCreated(outputPkg);
			// include application resource permissions (service, project, etc.)
			for (final IFMECategory category : securityManager_.getCategories()) {
				// Every app resource category is created here first, so
				// exportAppResourcePermissionsForRoles can find it by name (Repositories, Streams,
				// and so on) in the second pass.
				final IFMEConfigurationItem securityAppResCategoryItem = ensureSecurityAppResourceCategoryCreated(securityCategoryItem, category);
				// Category-level permissions are written for each exported role that has no entry
				// yet on this category item.
				exportRolePermissionsForRoles(securityAppResCategoryItem, category, exportedUserRoles);
			}
			// include Service ARs
			for (final IFMEService service : repositoryManager_.getServices(identity_, "All")) {
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Services", exportedUserRoles, service.getName());
			}
		}
		
		// include Project AR
		exportAppResourcePermissionsForRoles(securityCategoryItem, "Projects", exportedUserRoles, project.getID().toString());

		// Second pass: each item is exported once, checked by its URI in the package. The
		// permissions of every role collected in the first pass are then attached to the item's
		// application resource.
		for (final IFMEProjectItem item : permittedItems) {
			switch (item.getType()) {
			case WORKSPACE: {
				// Workspace items carry the repository in their scope and the workspace name as
				// their item name. Custom formats, custom transformers and templates below split
				// the same way.
				final String repoName = item.getScope();
				final String workspaceName = item.getItemName();
				// Example: if the whole repository Samples was exported earlier,
				// categories/repository/repositories/Samples/workspaces/a.fmw already exists and
				// the workspace is not added again.
				if (outputPkg.getItemFromURI(uri("categories", "repository", "repositories", repoName, "workspaces", workspaceName)) == null) {
					exportWorkspaceToPackage(outputPkg, repoName, workspaceName);
				}
				// include Repository AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", exportedUserRoles, repoName);
				break;
			}
			case REPOSITORY: {
				final String repoName = item.getItemName();
				// The repository may already be present only as a parent created for a single
				// workspace or other item. In that case its missing children are added instead of
				// exporting it again.
				final IFMEConfigurationItem repositoryItem = outputPkg.getItemFromURI(uri("categories", "repository", "repositories", repoName));
				if (repositoryItem == null) {
					// A repository not yet in the package is exported whole through
					// exportRepository, children included.
					exportRepositoryToPackage(outputPkg, repoName);
				} else {
					for (final IFMEWorkspace workspace : repositoryManager_.getWorkspacesView(repoName, "All")) {
						if (repositoryItem.getItem("workspaces", workspace.getName()) == null) {
							repositoryItem.addItem(exportWorkspace(repoName, workspace));
						}
					}
					for (final IFMETemplate template : repositoryManager_.getTemplatesView(repoName, "All")) {
						if (repositoryItem.getItem("templates", template.getName()) == null) {
							repositoryItem.addItem(exportTemplate(repoName, template));
						}
					}
					for (final IFMECustomTransformer ct : repositoryManager_.getCustomTransformersView(repoName, "All")) {
						if (repositoryItem.getItem("custom_transformers", ct.getName()) == null) {
							repositoryItem.addItem(exportCustomTransformer(repoName, ct));
						}
					}
					for (final IFMECustomFormat cf : repositoryManager_.getCustomFormatsView(repoName, "All")) {
						if (repositoryItem.getItem("custom_formats", cf.getName()) == null) {
							repositoryItem.addItem(exportCustomFormat(repoName, cf));
						}
					}
				}
				// include Repository AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", exportedUserRoles, repoName);
				break;
			}
			case STREAM: {
				// For streams, automations and automation apps, the item name is the UUID string
				// itself.
				final String uuid = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "stream", "streams", uuid)) == null) {
					exportStreamToPackage(outputPkg, uuid);
				}
				// include Stream AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Streams", exportedUserRoles, uuid);
				break;
			}
			case SCHEDULE: {
				// Schedules are found by category and name, then checked in the package by ID.
				final String category = item.getScope();
    			final String scheduleName = item.getItemName();
    			final IFMETask scheduleTask = scheduleManager_.getTask(identity_, category, scheduleName);
    			// Cast to FMETask to read the ID used in the package URI.
    			final String scheduleID = ((FMETask) scheduleTask).getId().toString();
    			if (outputPkg.getItemFromURI(uri("categories", "scheduling", "tasks", scheduleID)) == null) {
    				// exportScheduleToPackage drops non-transformation tasks, but the permission
    				// call after it still runs for them.
    				exportScheduleToPackage(outputPkg, scheduleTask);
    			}
    			// include Schedule AR
    			exportAppResourcePermissionsForRoles(securityCategoryItem, "Schedules", exportedUserRoles, scheduleID);
				break;
			}
			case APP: {
				final String appName = item.getItemName();
				// Apps and AR apps are looked up by name and tracked in the package by ID.
				final IFMEServerApp app = serverAppsManager_.getServerApp(appName);
				final String appID = app.getId().toString();
				if (outputPkg.getItemFromURI(uri("categories", "server_app", "server_apps", appID)) == null) {
					exportServerAppToPackage(outputPkg, app);
				}
				// include Server App AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "ServerApps", exportedUserRoles, appID);
				break;
			}
			case APPSUITE: {
				final String suiteName = item.getItemName();
				final IFMEServerAppSuite suite = serverAppsManager_.getServerAppSuite(suiteName);
				final String suiteID = suite.getId().toString();
				if (outputPkg.getItemFromURI(uri("categories", "server_app_suite", "server_app_suites", suiteID)) == null) {
					exportServerAppSuiteToPackage(outputPkg, suite);
				}
				// include App Suite AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "ServerAppSuites", exportedUserRoles, suiteID);
				break;
			}
			case AUTOMATION: {
				final String uuid = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "automation", "automations", uuid)) == null) {
					exportAutomationToPackage(outputPkg, uuid);
				}
				// include Automation AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Automations", exportedUserRoles, uuid);
				break;
			}
			case APPAUTOMATION: {
				final String uuid = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "server_automation_app", "server_automation_apps", uuid)) == null) {
					exportServerAutomationAppToPackage(outputPkg, uuid);
				}
				// include Automation App AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "ServerAutomationApps", exportedUserRoles, uuid);
				break;
			}
			case APPAR: {
				final String appName = item.getItemName();
				final IFMEServerARApp app = serverAppsManager_.getServerARApp(appName);
				final String appID = app.getId().toString();
				if (outputPkg.getItemFromURI(uri("categories", "server_ar_app", "server_ar_apps", appID)) == null) {
					exportServerARAppToPackage(outputPkg, app);
				}
				// include Server AR App AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "ServerARApps", exportedUserRoles, appID);
				break;
			}
			case PROJECT: {
				// Sub-project recursion. exportProjectToPackage returns early for a project
				// already in the package.
				final UUID subProjectID = Utils.toProjectUuid(item.getItemName(), resBundle_);
				if (outputPkg.getItemFromURI(uri("categories", "project", "projects", subProjectID.toString())) == null) {
					// The UUID overload fetches the project by ID and hands it to the object
					// overload.
					exportProjectToPackage(outputPkg, subProjectID);
				}
				// include Project AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Projects", exportedUserRoles, subProjectID.toString());
				break;
			}
			case CUSTOMFORMAT: {
				final String repoName = item.getScope();
				final String customFormatName = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "repository", "repositories", repoName, "custom_formats", customFormatName)) == null) {
					exportCustomFormatToPackage(outputPkg, repoName, customFormatName);
				}
				// include Repository AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", exportedUserRoles, repoName);
				break;
			}
			case CUSTOMTRANSFORM: {
				final String repoName = item.getScope();
				final String customTransformerName = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "repository", "repositories", repoName, "custom_transformers", customTransformerName)) == null) {
					exportCustomTransformerToPackage(outputPkg, repoName, customTransformerName);
				}
				// include Repository AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", exportedUserRoles, repoName);
				break;
			}
			case TEMPLATE: {
				final String repoName = item.getScope();
				final String templateName = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "repository", "repositories", repoName, "templates", templateName)) == null) {
					exportTemplateToPackage(outputPkg, repoName, templateName);
				}
				// include Repository AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", exportedUserRoles, repoName);
				break;
			}
			// Topics are tracked in the package by name.
			case TOPIC: {
				final String topicName = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "notification", "topics", topicName)) == null) {
					exportTopicToPackage(outputPkg, topicName);
				}
				// include Topic AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Topics", exportedUserRoles, topicName);
				break;
			}
			case SUBSCRIPTION: {
				final String subscriptionName = item.getItemName();
				// The subscription is looked up by name to find its subscriber, whose name is part
				// of the package URI.
				final IFMESubscription subscription = notificationManager_.getSubscription(identity_, subscriptionName);
				if (outputPkg.getItemFromURI(uri("categories", "notification", "subscriber_protocols", subscription.getSubscriberName(), "subscribers", subscriptionName)) == null) {
					exportSubscriptionToPackage(outputPkg, subscription);
				}
				// include Subscription AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Subscriptions", exportedUserRoles, subscriptionName);
				break;
			}
			case PUBLICATION: {
				final String publicationName = item.getItemName();
				// Publications work the same way through the relay manager, with the publisher
				// name in the URI.
				final IFMEPublication publication = relayManager_.getPublication(identity_, publicationName);
				if (outputPkg.getItemFromURI(uri("categories", "notification", "publisher_protocols", publication.getPublisherName(), "publishers", publicationName)) == null) {
					exportPublicationToPackage(outputPkg, publication);
				}
				// include Publication AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "Publications", exportedUserRoles, publicationName);
				break;
			}
			case SHAREDRESOURCE:
				// When the whole shared_resource category is in the package, no single definition
				// is added here, but role permissions still are.
				if (!exportAllSharedResource_) {
					final String sharedResourceName = item.getItemName();
					// continue skips the permission call too, so a resource that is not selected
					// gets no role permissions.
					if (!itemSelector_.isSelected(new ItemId(ImportItemType.RESOURCE_CONNECTION, sharedResourceName))) {
						logger_.inform(kResMigLogSkippingExportResourceConnection, sharedResourceName);
						continue;
					}
					// Two projects that share resource DATA add its definition once, because the
					// second one finds the URI already present.
					if (outputPkg.getItemFromURI(uri("categories", "shared_resource", "shared_resources", sharedResourceName)) == null) {
						exportSharedResourceDefinitionToPackage(outputPkg, sharedResourceName);
					}
				}
				// include Shared Resource AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "SharedResources", exportedUserRoles, item.getItemName());
				break;
			case SHAREDRESOURCEPATH:
				if (!exportAllSharedResource_) {
					// For paths, the scope is the resource name and the item name is the path
					// inside it.
					final String sharedResourceName = item.getScope();
					final String path = item.getItemName();
					// An invalid path aborts the whole export. A valid path that does not exist is
					// skipped only when skipMissingItems_ is set.
					if (!sharedResourceFileSystemManager_.isValidPath(sharedResourceName, new FMEPath(path))) { 
						throw new FMEServerException(resBundle_.getMessage(kResMigLogInvalidSharedResourcePath, path, sharedResourceName));
					}
					// exists is consulted only when skipMissingItems_ is set. Otherwise a valid
					// but absent path goes on to exportSharedResourcePathToPackage.
					if (skipMissingItems_ && !sharedResourceFileSystemManager_.exists(sharedResourceName, new FMEPath(path))) {
						logger_.inform(kResMigLogSkippingItemExport, resBundle_.getMessage(kRestMigLogExportItemResourceNotFound, path));
						continue;
					}
					exportSharedResourcePathToPackage(outputPkg, sharedResourceName, path);
				}
				// include Shared Resource AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "SharedResources", exportedUserRoles, item.getScope());
				break;
			case CLEANUPTASK:
				// Cleanup tasks are looked up by category and name. They get no role permissions.
				final String category = item.getScope();
				final String taskName = item.getItemName();
				final IFMECleanupTask cleanupTask = cleanupManager_.getTask(category, taskName);
				String taskType = "";
				// Only job-history and file tasks get a type segment for the duplicate check
				// against the package.
				if (cleanupTask instanceof IFMEDeleteJobHistoryTask) {
					taskType = "del_job_task";
				} else if (cleanupTask instanceof IFMEDeleteFileTask) {
					taskType = "del_file_task";
				} 
				// For any other task type the segment is empty, so the URI reads
				// categories/cleanup//<name>.
				if (outputPkg.getItemFromURI(uri("categories", "cleanup", taskType, taskName)) == null) {
					exportCleanupTaskToPackage(outputPkg, cleanupTask);
				}
				break;
			case NAMEDCONNECTION: {
				final String connectionName = item.getItemName();
				// continue here also skips the listing entry and the permissions.
				if (!itemSelector_.isSelected(new ItemId(ImportItemType.CONNECTION, connectionName))) {
					logger_.inform(kResMigLogSkippingExportConnection, connectionName);
					continue;
				}
				// Named connections are only collected here. preparePackage exports them together
				// once all projects are done.
				namedConnectionNames_.add(connectionName);
				addContentListing("connections", connectionName);
				// include Named Connection AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "NamedConnections", exportedUserRoles, connectionName);
				break;
			}
			case PACKAGE: {
				// The item name is a full package ID, which exportFpkgToPackage splits. Packages
				// get no role permissions.
				final String packageId = item.getItemName();
				if (outputPkg.getItemFromURI(uri("categories", "package", "packages", packageId)) == null) {
					exportFpkgToPackage(outputPkg, packageId);
				}
				break;
			}
			case DEPLOYMENTPARAMETER: {
				final String name = item.getItemName();
				if (!itemSelector_.isSelected(new ItemId(ImportItemType.DEPLOYMENT_PARAMETER, name))) {
					logger_.inform(kResMigLogSkippingExportDeploymentParameter, name);
					continue;
				}
				if (outputPkg.getItemFromURI(uri("categories", "deploymentParameter", "deploymentParameters", name)) == null) {
					exportDeploymentParameterToPackage(outputPkg, name);
				}
				// include Deployment Parameter AR
				exportAppResourcePermissionsForRoles(securityCategoryItem, "DeploymentParameters", exportedUserRoles, name);
				break;
			}
			// Other types, including the three security types handled in the first pass, do
			// nothing here.
			default:
				break;
   			}	
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers that create category and parent items on demand when exporting individual
	// project items. Each first checks whether the item already exists in the package.
	// ---------------------------------------------------------------------------------------------
	private IFMEConfigurationItem ensureRepositoryCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		// Delegates to ensureCategoryCreated with the repository category name.
		return ensureCategoryCreated(outputPkg, "repository");
	}
	
	/**
	 * Creates only the repository item, without workspaces or other children; it serves as parent
	 * for single items.
	 */
	private IFMEConfigurationItem ensureRepositoryItemCreated(final IFMEConfigurationPackage outputPkg, IFMERepository repository) {
		IFMEConfigurationItem repoCategory = ensureRepositoryCategoryCreated(outputPkg);
		IFMEConfigurationItem repositoryItem = repoCategory.getItem("repositories", repository.getName());
		if (repositoryItem == null) {
			// Listing and owner tracking happen only when the item is new, so a repository reached
			// through several of its items is recorded once.
			logger_.inform(kResMigLogExportingRepository, repository.getName());
			addContentListing("repositories", repository.getName());
			addUserAccountMapping(repository.getOwnerID());
			repositoryItem = migBuilder_.buildRepositoryItem(repository);
			repoCategory.addItem(repositoryItem);
		}
		return repositoryItem;
	}
	 
	/**
	 * Looks the category up by (categories, name) and adds an empty one if it is absent. Category
	 * items from preparePackage's own loop are found the same way, so project items join them.
	 */
	private IFMEConfigurationItem ensureCategoryCreated(final IFMEConfigurationPackage outputPkg, String categoryConstant) {
		IFMEConfigurationItem category = outputPkg.getItem("categories", categoryConstant);
		if (category == null) {
			category = new FMEConfigurationItem("categories", categoryConstant);
			outputPkg.addItem(category);
		}
		return category;
	}

	/**
	 * Same steps as ensureCategoryCreated, written out for scheduling instead of delegating.
	 */
	private IFMEConfigurationItem ensureScheduleCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		IFMEConfigurationItem scheduleCategory = outputPkg.getItem("categories", "scheduling");
		if (scheduleCategory == null) {
			scheduleCategory = new FMEConfigurationItem("categories", "scheduling");
			outputPkg.addItem(scheduleCategory);
		}
		return scheduleCategory;
	}

	private IFMEConfigurationItem ensureNotificationCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "notification");
	}

	/**
	 * A subscriber built here carries no subscriptions. exportSubscriptionToPackage adds them one
	 * by one.
	 */
	private IFMEConfigurationItem ensureSubscriberProtocolCreated(final IFMEConfigurationPackage outputPkg, IFMESubscriber subscriber) {
		IFMEConfigurationItem notificationCategory = ensureNotificationCategoryCreated(outputPkg);
		IFMEConfigurationItem subscriberProtocol = notificationCategory.getItem("subscriber_protocols", subscriber.getName());
		if (subscriberProtocol == null) {
			subscriberProtocol = migBuilder_.buildSubscriberItem(subscriber);
			notificationCategory.addItem(subscriberProtocol);
		}
		return subscriberProtocol;
	}

	/**
	 * Likewise, a publisher built here starts without publications.
	 */
	private IFMEConfigurationItem ensurePublisherProtocolCreated(final IFMEConfigurationPackage outputPkg, IFMEPublisher publisher) {
		IFMEConfigurationItem notificationCategory = ensureNotificationCategoryCreated(outputPkg);
		IFMEConfigurationItem publisherProtocol = notificationCategory.getItem("publisher_protocols", publisher.getName());
		if (publisherProtocol == null) {
			publisherProtocol = migBuilder_.buildPublisherItem(publisher);
			notificationCategory.addItem(publisherProtocol);
		}
		return publisherProtocol;
	}

	private IFMEConfigurationItem ensureSharedResourceCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "shared_resource");
	}

	/**
	 * Adds the definition only; files come from exportSharedResourcePathToPackage.
	 */
	private IFMEConfigurationItem ensureSharedResourceExported(
			IFMEConfigurationItem sharedResourceCategory, IFMESharedResource sharedResource) {
		IFMEConfigurationItem sharedResourceItem = sharedResourceCategory.getItem("shared_resources", sharedResource.getName());
		if (sharedResourceItem == null) {
			// Unlike exportSharedResourceDefinitionToPackage, this adds no resource_connections
			// listing entry.
			addUserAccountMapping(sharedResource.getOwnerID());
			logger_.inform(kResMigLogExportingSharedResource, sharedResource.getName());
			sharedResourceItem = migBuilder_.buildSharedResourceItem(sharedResource);
			sharedResourceCategory.addItem(sharedResourceItem);
		}
		return sharedResourceItem;
	}
	
	private IFMEConfigurationItem ensureCleanupCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "cleanup");
	}

	private IFMEConfigurationItem ensureAutomationCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "automation");
	}

	private IFMEConfigurationItem ensureServerAppCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "server_app");
	}

	private IFMEConfigurationItem ensureServerARAppCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "server_ar_app");
	}

	private IFMEConfigurationItem ensureServerAppSuiteCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "server_app_suite");
	}

	private IFMEConfigurationItem ensureServerAutomationAppCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "server_automation_app");
	}

	private IFMEConfigurationItem ensureTransformationCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "transformation");
	}

	private IFMEConfigurationItem ensureStreamCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "stream");
	}

	private IFMEConfigurationItem ensurePackageCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "package");
	}

	private IFMEConfigurationItem ensureDeploymentParameterCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "deploymentParameter");
	}
	
	private IFMEConfigurationItem ensureSecurityCategoryCreated(final IFMEConfigurationPackage outputPkg) {
		return ensureCategoryCreated(outputPkg, "security");
	}

	/**
	 * Copies the category's permission names the same way exportSecurityCategory does, so project
	 * and full exports share one structure.
	 */
	private IFMEConfigurationItem ensureSecurityAppResourceCategoryCreated(final IFMEConfigurationItem securityCategory, IFMECategory category) {
		IFMEConfigurationItem securityAppResCategoryItem = securityCategory.getItem("app_resource_categories",
				category.getName());
		if (securityAppResCategoryItem == null) {
			securityAppResCategoryItem = migBuilder_.buildCategoryItem(category);
			for (IFMEPermission permission : category.getCategoryPermissions()) {
				securityAppResCategoryItem.addItem(new FMEConfigurationItem("category_permissions", permission.getName()));
			}
			for (IFMEPermission permission : category.getResourcePermissions()) {
				securityAppResCategoryItem.addItem(new FMEConfigurationItem("resource_permissions", permission.getName()));
			}
			securityCategory.addItem(securityAppResCategoryItem);
		}
		return securityAppResCategoryItem;
	}

	/**
	 * Resource items are keyed by name under app_resources in their category item.
	 */
	private IFMEConfigurationItem ensureSecurityAppResourceCreated(IFMEConfigurationItem securityAppResCategoryItem, IFMEApplicationResource appResource) {
		IFMEConfigurationItem securityAppResItem = securityAppResCategoryItem
				.getItem("app_resources", appResource.getName());
		if (securityAppResItem == null) {
	    	// The owner is recorded only when the resource item is first created.
	    	addUserAccountMapping(appResource.getOwnerID());
			securityAppResItem = migBuilder_.buildApplicationResourceItem(appResource);
			securityAppResCategoryItem.addItem(securityAppResItem);
		}
		return securityAppResItem;
	}

	// ---------------------------------------------------------------------------------------------
	// export single top level items to package
	//
	private void exportProjectToPackage(final IFMEConfigurationPackage outputPkg, UUID projectID) throws FMEServerException {
		// Resolves the ID to a project and reuses the object overload, which returns early if the
		// project is already in the package.
		final IFMEProject project = projectManager_.getProjectByID(identity_, projectID);
		exportProjectToPackage(outputPkg, project);
	}	

	/**
	 * Exports the repository with all its children; the caller checks that it is not in the
	 * package yet.
	 */
	private void exportRepositoryToPackage(final IFMEConfigurationPackage outputPkg, final String repositoryName) 
			throws FMEServerException {
        final IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
		IFMEConfigurationItem repoCategory = ensureRepositoryCategoryCreated(outputPkg);
        repoCategory.addItem(exportRepository(repository));
	}

	private void exportWorkspaceToPackage(final IFMEConfigurationPackage outputPkg, final String repositoryName, final String workspaceName) 
			throws FMEServerException {
		// The repository item is created bare if needed, and then only this one workspace is added
		// under it.
		final IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
		final IFMEWorkspace workspace = repositoryManager_.getWorkspaceView(repositoryName, workspaceName);
		IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository); 
		repositoryItem.addItem(exportWorkspace(repositoryName, workspace));
	}

	private void exportCustomFormatToPackage(final IFMEConfigurationPackage outputPkg, final String repositoryName, final String customFormatName) 
			throws FMEServerException {
		final IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
		final IFMECustomFormat customFormat = repositoryManager_.getCustomFormatView(repositoryName, customFormatName);
		IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository); 
		repositoryItem.addItem(exportCustomFormat(repositoryName, customFormat));
	}

	private void exportCustomTransformerToPackage(final IFMEConfigurationPackage outputPkg, final String repositoryName, final String customTransformerName) 
			throws FMEServerException {
		final IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
		final IFMECustomTransformer customTransformer = repositoryManager_.getCustomTransformerView(repositoryName, customTransformerName);
		IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository); 
		repositoryItem.addItem(exportCustomTransformer(repositoryName, customTransformer));
	}

	private void exportTemplateToPackage(final IFMEConfigurationPackage outputPkg, final String repositoryName, final String templateName) 
			throws FMEServerException {
		final IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
		final IFMETemplate template = repositoryManager_.getTemplateView(repositoryName, templateName);
		IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository); 
		repositoryItem.addItem(exportTemplate(repositoryName, template));
	}

	private void exportScheduleToPackage(
		final IFMEConfigurationPackage outputPkg, final IFMETask scheduleTask) {
		
		// Non-transformation tasks are dropped, as in exportSchedulingCategory.
		boolean exportable = scheduleTask.getTaskConfig() instanceof IFMETransformationTaskConfig;
		if (!exportable) {
			return;
		}
		IFMEConfigurationItem scheduleCategory = ensureScheduleCategoryCreated(outputPkg); 
		scheduleCategory.addItem(exportTask(scheduleTask));
	}

	private void exportTopicToPackage(final IFMEConfigurationPackage outputPkg, final String topicName) throws FMEServerException {
    	final IFMETopic topic = notificationManager_.getTopic(identity_, topicName);
		IFMEConfigurationItem notificationItem = ensureNotificationCategoryCreated(outputPkg); 
		notificationItem.addItem(exportTopic(topic));
	}

	private void exportSubscriptionToPackage(final IFMEConfigurationPackage outputPkg, final IFMESubscription subscription) 
			throws FMEServerException {
		// The subscriber is found through the subscription's subscriber name, and it becomes the
		// protocol item that holds the subscription.
		final IFMESubscriber subscriber = notificationManager_.getSubscriber(subscription.getSubscriberName());
		IFMEConfigurationItem subscriberItem = ensureSubscriberProtocolCreated(outputPkg, subscriber); 
		subscriberItem.addItem(exportSubscriberConfig(subscription));
	}

	private void exportPublicationToPackage(final IFMEConfigurationPackage outputPkg, final IFMEPublication publication) 
			throws FMEServerException {
		final IFMEPublisher publisher = relayManager_.getPublisher(publication.getPublisherName());
		IFMEConfigurationItem publisherItem = ensurePublisherProtocolCreated(outputPkg, publisher); 
		publisherItem.addItem(exportPublisherConfiguration(publication));
	}

	private void exportSharedResourceDefinitionToPackage(
		final IFMEConfigurationPackage outputPkg, final String sharedResourceName) 
			throws FMEServerException {
		
		// Adds the definition without checking first. The caller has already checked the package
		// URI.
		final IFMESharedResource sharedResource = sharedResourceManager_.getSharedResource(sharedResourceName);
		IFMEConfigurationItem sharedResourceCategory = ensureSharedResourceCategoryCreated(outputPkg);		
		logger_.inform(kResMigLogExportingSharedResource, sharedResource.getName());
		addContentListing("resource_connections", sharedResource.getName());
		addUserAccountMapping(sharedResource.getOwnerID());
		IFMEConfigurationItem sharedResourceItem = migBuilder_.buildSharedResourceItem(sharedResource);
		sharedResourceCategory.addItem(sharedResourceItem);
	}

	private void exportSharedResourcePathToPackage( 
			final IFMEConfigurationPackage outputPkg,
			final String sharedResourceName,
			final String path) throws FMEServerException {
		// Skip the path if an exported folder already covers it; if the path is a folder,
		// drop already exported items that lie below it.
		final IFMESharedResource sharedResource = sharedResourceManager_.getSharedResource(sharedResourceName);
		final IFMEConfigurationItem sharedResourceCategory = ensureSharedResourceCategoryCreated(outputPkg);
		// The definition is ensured before the migratable check, so even a non-migratable resource
		// gets its definition item.
		final IFMEConfigurationItem sharedResourceItem = ensureSharedResourceExported(sharedResourceCategory, sharedResource);
		if (sharedResource.isMigratable()) {
			final IFMEFileInfo exportPathInfo = sharedResourceFileSystemManager_.getFileInfo(sharedResource.getName(), new FMEPath(path));
			// Anything that is not DIR counts as a file here, the same split
			// exportSharedResourcePath uses.
			final boolean isExportItemFolder = exportPathInfo.getFileType().equals(FMEFileType.DIR);
			final Path exportPath = Paths.get(path);
			// Compares the requested path with every path already in this resource item.
			// Path.startsWith works on whole segments: /data/ab does not start with /data/a, but
			// /data/a/b does.
			for (final IFMEConfigurationItem pkgFileItem : sharedResourceItem.getItems("shared_resource_file_infos")) {
				// abspath is the path stored on the entry that is already in the package.
				final String pkgItemPathString = pkgFileItem.getStringAttribute("abspath");
				final IFMEConfigurationItemFile testFile = pkgFileItem.getFirstDirectory("shared_resource_dirs");
				// Whether an existing entry is a folder is read from its attached File on disk,
				// not from stored file info.
				final boolean isPkgItemFolder = testFile.getFile().isDirectory();
				final Path pkgPath = Paths.get(pkgItemPathString);
				if (isExportItemFolder) {
					// The requested folder is already exported, or lies inside an exported folder,
					// so there is nothing to add.
					if (isPkgItemFolder && exportPath.equals(pkgPath)) {
						return;
					}
					if (isPkgItemFolder && exportPath.startsWith(pkgPath)) {
    					return;
					}
					// Anything already exported below the requested folder, file or folder, is
					// removed, since the folder about to be added contains it.
					if (pkgPath.startsWith(exportPath)) {
						// Example: asking for folder /data while /data/in is already exported
						// removes the /data/in entry and its listing line, and /data is added
						// after the loop.
						removeSubPathFromPackage(sharedResourceItem, pkgFileItem, sharedResourceName, pkgItemPathString);
					}
				} else {
					// A requested file is skipped when an exported folder contains it or the same
					// file is already there.
					if (isPkgItemFolder) {
						// Example: file /data/a.csv with folder /data already exported returns
						// here and adds nothing.
						if (exportPath.startsWith(pkgPath)) {
							return;	
						}
					} else if (exportPath.equals(pkgPath)) {
						return;
					}
				}
			}
			logger_.inform(kResMigLogExportingSharedResourceFolder, sharedResource.getName(), path);
		    // Listing entries have the form $(<resource>)<path>, e.g. $(DATA)/in/a.csv.
		    // removeSubPathFromPackage removes entries in this same form.
		    addContentListing("resource_folders", "$(" + sharedResource.getName() + ")" + path);
			final IFMEFileInfo pathInfo = sharedResourceFileSystemManager_.getFileInfo(sharedResource.getName(), new FMEPath(path));
		    // A file is added as its parent folder's info item, and a folder as its own.
		    final IFMEConfigurationItem folder = exportSharedResourcePath(sharedResource, pathInfo);
			sharedResourceItem.addItem(folder);  
		} else {
			// A non-migratable resource keeps only the definition ensured above; no files are
			// added.
			logger_.warn(kResMigLogExportSharedResourceNotMigratable, sharedResource.getName());
		}
	}
	
	/**
	 * Removes one info item from the resource item and its listing line. If no resource_folders
	 * listing exists, as in a regular export, the listing is left alone.
	 */
	private void removeSubPathFromPackage( 
		final IFMEConfigurationItem sharedResourceItem,
		final IFMEConfigurationItem fileInfoItem,
		final String sharedResourceName, 
		final String fileInfoPathString) {

		sharedResourceItem.removeItem(fileInfoItem);
		final List<String> categoryListing = contentListing_.get("resource_folders");
		if (categoryListing != null) {
			// Keeps the project content listing in step with the removed package entry.
			categoryListing.remove("$(" + sharedResourceName + ")" + fileInfoPathString);
		}
	}

	/**
	 * The cleanup category is created even when the task yields null and nothing is added.
	 */
	private void exportCleanupTaskToPackage(final IFMEConfigurationPackage outputPkg, final IFMECleanupTask cleanupTask) {
		IFMEConfigurationItem cleanupCategory = ensureCleanupCategoryCreated(outputPkg);
		final IFMEConfigurationItem item = exportCleanupTask(cleanupTask);
		if (item != null) {
			cleanupCategory.addItem(item);
		}
	}

	private void exportAutomationToPackage(final IFMEConfigurationPackage outputPkg, final String uuidString) 
			throws FMEServerException {
		// The item name is converted to a UUID, and every fetch below uses that UUID.
		final UUID uuid = Utils.toAutomationUuid(uuidString, resBundle_);
		final IFMEAutomation automation = automationManager_.getAutomation(uuid);
		final List<IFMEAutomationLink> links = automationManager_.getLinks(uuid);
		final List<IFMEAutomationNode> nodes = automationManager_.getNodes(uuid);
		final Map<String, String> automationParameters = automationManager_.getAutomationParameters(uuid);
		final String thumbnail = automationManager_.getThumbnail(uuid);
		final List<IFMEAutomationManualParameter> manualParameters = 
			automationManager_.getAutomationManualParametersById(uuid);
		
		// Same five fetches as exportAutomationCategory, but for this one automation only.
		final IFMEConfigurationItem categoryItem = ensureAutomationCategoryCreated(outputPkg);
		categoryItem.addItem(exportAutomation(automation, links, nodes, automationParameters, thumbnail, manualParameters));
	}

	/**
	 * Adds the account, makes sure a role item exists, and adds the LDAP server or Azure tenant
	 * that the account item names.
	 */
	private void exportUserAccountToPackage(final IFMEConfigurationPackage outputPkg, UUID userID, Map<UUID, String> exportedUserRoles) 
			throws FMEServerException {
		final IFMEConfigurationItem categoryItem = ensureSecurityCategoryCreated(outputPkg);
		final IFMEUserAccount userAccount = securityManager_.getUserAccount(userID);
		// exportUserAccount also brings password history and role registrations, as in a full
		// export.
		final IFMEConfigurationItem userAccountItem = exportUserAccount(userAccount);
		categoryItem.addItem(userAccountItem);
		if (outputPkg.getItemFromURI(uri("categories", "security", "roles", userAccount.getId().toString())) == null) {
			exportUserRoleToPackage(outputPkg, userAccount.getId(), exportedUserRoles);
		}
		// ldapServerId and tenantId are read from the account item's attributes. LDAP is checked
		// first, and a server or tenant is added once per package.
		final UUID ldapServerId = userAccountItem.getUuidAttribute("ldapServerId");
		final UUID tenantId = userAccountItem.getUuidAttribute("tenantId");
		if (ldapServerId != null) {
			if (outputPkg.getItemFromURI(uri("categories", 
					"security", "ldap_servers", ldapServerId.toString())) == null) {
				final IFMELdapServer ldapServer = ldapSecurityManager_.retrieveLdapServer(ldapServerId);
				categoryItem.addItem(exportLdapServer(ldapServer));		
			}
		} else if (tenantId != null) {
			if (outputPkg.getItemFromURI(uri("categories", 
					"security", "azure_tenants", tenantId.toString())) == null) {
				final IFMEAzureTenant azureTenant = azureSecurityManager_.getAzureTenant(tenantId);
				categoryItem.addItem(exportAzureTenant(azureTenant));		
			}
		}
	}

	private void exportUserTokenToPackage(final IFMEConfigurationPackage outputPkg, 
			UUID userID, final IFMEUserToken token, Map<UUID, String> exportedUserRoles) 
				throws FMEServerException {
		final IFMEConfigurationItem categoryItem = ensureSecurityCategoryCreated(outputPkg);
		// The token goes in first; its user and role are added afterwards if missing.
		categoryItem.addItem(exportUserToken(token));
		// make sure user account for this token was exported
		if (outputPkg.getItemFromURI(uri("categories", "security", "users", userID.toString())) == null) {
			exportUserAccountToPackage(outputPkg, userID, exportedUserRoles);
		}
		// make sure role for this token was exported
		final Optional<UUID> apiTokenRoleID = securityManager_.getAssignedTokenRoleByTokenID(token.getID());
		if (apiTokenRoleID.isPresent() && outputPkg.getItemFromURI(uri("categories", "security", "roles", apiTokenRoleID.get().toString())) == null) {
			exportUserRoleToPackage(outputPkg, apiTokenRoleID.get(), exportedUserRoles);
		}
	}
	
	private void exportUserRoleToPackage(final IFMEConfigurationPackage outputPkg, UUID roleID, Map<UUID, String> exportedUserRoles)
			throws FMEServerException {
    	final IFMEConfigurationItem categoryItem = ensureSecurityCategoryCreated(outputPkg);
    	final IFMEUserRole role = securityManager_.getUserRole(roleID);
    	// exportUserRole picks the LDAP, Azure or system builder, as in a full export.
    	final IFMEConfigurationItem userRoleItem = exportUserRole(role);
    	categoryItem.addItem(userRoleItem);
    	// Recording the role here is what makes the second pass of exportProjectItems write
    	// permissions for it.
    	exportedUserRoles.put(roleID, role.getName());
    	// Only Azure roles are checked for a linked tenant. An LDAP role brings no LDAP server
    	// here.
    	final UUID tenantId = userRoleItem.getUuidAttribute("tenantId");
    	if (tenantId != null
    			&& outputPkg.getItemFromURI(uri("categories", 
    					"security", "azure_tenants", tenantId.toString())) == null) {
    		final IFMEAzureTenant azureTenant = azureSecurityManager_.getAzureTenant(tenantId);
    		categoryItem.addItem(exportAzureTenant(azureTenant));
    	}	
    }

	private void exportServerAppToPackage(final IFMEConfigurationPackage outputPkg, final IFMEServerApp app) 
			throws FMEServerException {
    	final IFMEConfigurationItem categoryItem = ensureServerAppCategoryCreated(outputPkg);
    	categoryItem.addItem(exportServerApp(app));
	}

	private void exportServerARAppToPackage(final IFMEConfigurationPackage outputPkg, final IFMEServerARApp app) 
			throws FMEServerException {
    	final IFMEConfigurationItem categoryItem = ensureServerARAppCategoryCreated(outputPkg);
    	categoryItem.addItem(exportServerARApp(app));
	}

	private void exportServerAppSuiteToPackage(final IFMEConfigurationPackage outputPkg, final IFMEServerAppSuite suite) 
			throws FMEServerException {
		final IFMEConfigurationItem categoryItem = ensureServerAppSuiteCategoryCreated(outputPkg);
		categoryItem.addItem(exportServerAppSuite(suite));
	}

	private void exportServerAutomationAppToPackage(final IFMEConfigurationPackage outputPkg, final String uuidString) 
			throws FMEServerException {
		// The item name is converted to the app's UUID, and the app is fetched by it.
		final UUID uuid = Utils.toAutomationAppUuid(uuidString, resBundle_);
		final IFMEServerAutomationApp app = serverAppsManager_.getServerAutomationApp(uuid);
		final IFMEConfigurationItem categoryItem = ensureServerAutomationAppCategoryCreated(outputPkg);
		categoryItem.addItem(exportServerAutomationApp(app));
	}

	private void exportStreamToPackage(final IFMEConfigurationPackage outputPkg, final String uuidString) 
			throws FMEServerException {
		// A stream export also pulls in the engine assign rule for the stream's queue and, for
		// property rules, the matching engine properties.
		final UUID uuid = Utils.toStreamUuid(uuidString, resBundle_);
		final IFMEStream stream = streamManager_.getStream(uuid);
		final IFMEConfigurationItem streamCategoryItem = ensureStreamCategoryCreated(outputPkg);		
		streamCategoryItem.addItem(exportStream(stream));
		// The stream's engine rule is found by its queue; without one, the stream is exported
		// alone.
		final FMEEngineAssignRule rule = jobRouterManager_.getStreamEngineRule(stream.getQueueName());		
		
		if (rule == null) {
			return;
		}
		// The transformation category is created even when the rule is already present and nothing
		// new is added.
		final IFMEConfigurationItem transformationCategoryItem = ensureTransformationCategoryCreated(outputPkg);		

		// The rule is added once per package, checked by its ID, so streams that share a queue's
		// rule do not duplicate it or its properties.
		if (outputPkg.getItemFromURI(uri("categories", "transformation", "engine_assign_rule", rule.getID().toString())) == null) {
			transformationCategoryItem.addItem(exportEngineAssignRule(rule));
			// For STREAM_PROPERTY rules, only engine properties that are both stored on the server
			// and named by the rule are exported.
			if (rule.getType() == FMEEngineAssignRuleType.STREAM_PROPERTY) {
			    try {
					// A JSONException from this block is logged with the rule text, and the rule
					// stays in the package without its properties.
					final Set<String> ruleEngineProps = rule.getEngineProperties();
					final List<String> dbEngineProps = jobRouterManager_.getEngineAssignRuleProperties();
					// Example: the rule names {a, b} and the server stores [b, c], so only b is
					// exported.
					for (final String dbEngineProp: dbEngineProps) {
						if (ruleEngineProps.contains(dbEngineProp)) {
							transformationCategoryItem.addItem(exportEngineAssignRuleProperty(dbEngineProp));
						}
					}
				} catch (JSONException e) {
					logger_.error(kResMigLogExtractEngineRulePropertyError, rule.getRule(), FMEEngineAssignRuleType.STREAM_PROPERTY.toString());
	                logger_.error(e.getLocalizedMessage());
				}
			}
		}
	}

	private void exportFpkgToPackage(final IFMEConfigurationPackage outputPkg, final String packageId) 
			throws FMEServerException {
		// packageId is a full ID. One that cannot be split is rejected as unprocessable, and a
		// package that is not found gives NOT_FOUND.
		final PackageIdPair pair = PackageIdPair.fromFullId(packageId)
				.orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
						resBundle_.getMessage(kResPackageInvalidId, packageId)));
		// The lookup takes the uid first and the publisherUid second.
		final IFMEPackage fpkg = packageManager_.getPackage(pair.uid, pair.publisherUid)
				.orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
						resBundle_.getMessage(kResPackageNotFound, packageId)));
		final IFMEConfigurationItem packageCategoryItem = ensurePackageCategoryCreated(outputPkg);		
		packageCategoryItem.addItem(exportPackage(fpkg));
	}

	private void exportDeploymentParameterToPackage(final IFMEConfigurationPackage outputPkg, final String name) 
			throws FMEServerException {
		// The category is ensured before the lookup, so it exists even if getDeploymentParameter
		// throws.
		final IFMEConfigurationItem deploymentParameterCategory = ensureDeploymentParameterCategoryCreated(outputPkg);		
		final IFMEDeploymentParameter deploymentParameter = deploymentParameterManager_.getDeploymentParameter(name);
		final IFMEConfigurationItem item = exportDeploymentParameter(deploymentParameter);
		if (item != null) {
			deploymentParameterCategory.addItem(item);
		}
	}
	// ---------------------------------------------------------------------------------------------
	// Functions for exporting role permissions for app resource categories and app resource instances
	// ---------------------------------------------------------------------------------------------
	
	private void exportRolePermissionsForRoles(
		final IFMEConfigurationItem securityAppResCategoryItem,
		final IFMECategory category, 
		final Map<UUID, String> roles) {

    	if (roles.isEmpty()) {
    		return;
    	}

    	// export category permissions 
    	final List<IFMEPermission> categoryPermissions = category.getCategoryPermissions();
    	// Permission names were read once above and are reused for every role.
    	for (final Map.Entry<UUID, String> role: roles.entrySet()) {
    		// Roles that already have a role_permissions entry on this item are skipped, so
    		// exporting several projects does not duplicate entries.
    		if (securityAppResCategoryItem.getItem("role_permissions", role.getKey().toString()) == null) {
				// Assigned permissions are fetched by role name.
				final List<String> assignedPermissions = category.getAssignedPermissions(role.getValue());
	    		logger_.inform(kResMigLogExportingSecurityCategoryPermissionsForRole, 
	    			category.getName(), role.getValue());
				exportRolePermission(securityAppResCategoryItem, role.getKey(), categoryPermissions, assignedPermissions);
    		}
    	}
	}

	private void exportAppResourceForRoles(
		final IFMEConfigurationItem securityAppResCategoryItem,
		final IFMECategory category, 
		final Map<UUID, String> roles,
		final String appResourceName) throws FMEServerException {

    	if (roles.isEmpty()) {
    		return;
    	}

    	// export resource permissions
    	final List<IFMEPermission> resourcePermissions = category.getResourcePermissions();
    	// The resource is looked up by category name and resource name, for example Repositories
    	// and Samples.
    	final IFMEApplicationResource appResource = securityManager_.getApplicationResource(category.getName(), appResourceName);
    	final IFMEConfigurationItem securityAppResItem = ensureSecurityAppResourceCreated(securityAppResCategoryItem, appResource);

    	for (final Map.Entry<UUID, String> role: roles.entrySet()) {
    		// Same rule as for categories: one role_permissions entry per role and resource.
    		if (securityAppResItem.getItem("role_permissions", role.getKey().toString()) == null) {
				final List<String> assignedPermissions = appResource.getAssignedPermissions(role.getValue());
		    	logger_.inform(kResMigLogExportingAppResourcePermissionsForRole,
					appResource.getCategory(), appResource.getName(), role.getValue());

				exportRolePermission(securityAppResItem, role.getKey(), resourcePermissions, assignedPermissions);
    		}
    	}
	}

	private void exportAppResourcePermissionsForRoles(
		final IFMEConfigurationItem securityCategoryItem,	
		final String securityCategoryName,
		final Map<UUID, String> roles,
		final String appResourceName) throws FMEServerException {
		
	    // A null security item means no role was exported for this project.
	    if (securityCategoryItem == null || roles.isEmpty()) {
    	    return;
    	}
    	final IFMEConfigurationItem securityAppResCategoryItem = 
    		securityCategoryItem.getItem("app_resource_categories", securityCategoryName);
    	// The category is read from the server by the same name to get its resource permission
    	// list.
    	final IFMECategory securityCategory = securityManager_.getCategory(securityCategoryName);
    	exportAppResourceForRoles(securityAppResCategoryItem, securityCategory, roles, appResourceName);
	}

	/**
	 * Creates the security category even when no IDs were collected.
	 */
	private void exportUserIdToNameMappings(final IFMEConfigurationPackage outputPkg) throws FMEServerException {
		final IFMEConfigurationItem categoryItem = ensureSecurityCategoryCreated(outputPkg);
		// Each ID in the set is resolved once, after all projects have been exported.
		for (final UUID userID : userAccountIDs_) {
			final Optional<String> optUserName = securityManager_.getUserAccountName(userID);
			// IDs that resolve to no user name are left out.
			optUserName.ifPresent(s -> categoryItem.addItem(migBuilder_.buildUserIdToNameMapping(userID, s)));
		}
	}
	// ---------------------------------------------------------------------------------------------
	// manage the content listing of a project export package
	// ---------------------------------------------------------------------------------------------
	
	// only tracked for project export packages
	private void addContentListing(final String listingCategoryName, final String itemName) {
		if (!isProjectExport_) {
			return;
		}
		// Each name is listed once per category; adding "Samples/a.fmw" twice under workspaces
		// leaves one entry.
		final List<String> categoryListing = contentListing_.computeIfAbsent(listingCategoryName, k -> new ArrayList<>());
		if (!categoryListing.contains(itemName)) {
			categoryListing.add(itemName);
		}
	}
	
	// only tracked for project export packages
	private void addUserAccountMapping(final UUID userID) {    	
		if (!isProjectExport_) {
			return;
		}
	    // The set ignores repeats, so an owner of many items gets one mapping.
	    userAccountIDs_.add(userID);
	}

	// ---------------------------------------------------------------------------------------------
	// MISC
	// ---------------------------------------------------------------------------------------------
	
	private String uri(String ... parts) {
		// uri("categories", "stream", "streams", id) gives categories/stream/streams/<id>. Parts
		// are joined as given, so a "/" inside a name adds a segment.
		return StringUtils.join(parts, "/");
	}
	
	/**
	 * Properties that describe the package format. preparePackage adds CONFIG_SERVER_ENCRYPT
	 * afterwards.
	 */
	private IFMEPropertyAccessor getProperties() {
		// A new accessor is built on each call. preparePackage calls this once per export.
		final IFMEPropertyAccessor accessor = new FMEPropertyAccessor();
		accessor.setProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION",
				"3.0");

		accessor.setProperty("CONFIG_MIGRATION", "CONFIG_FORMAT_VERSION",
				"1.0");

		accessor.setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION",
				"2.83");

		// The build number is stored as the server version.
		accessor.setProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION", buildNumber_);
		
		// Stored as the string true or false.
		accessor.setProperty("CONFIG_MIGRATION", "CONFIG_EXCLUDE_SENSITIVE_INFO", String.valueOf(excludeSensitiveData_));
		
		return accessor;
	}

	// checks every project in the filter for access, existence and validity;
	// all issues found are reported together in one exception
	private void validateProject(IFMEConfigurationFilter filter) throws FMEServerException {
		
		// Only projects under the filter's "project" entry are checked. Messages for all of them
		// are collected and thrown together as one UNPROCESSABLE_REQUEST.
		IFMEConfigurationFilter projectsFilter = null;
		if (filter != null) {
			projectsFilter = filter.get("project");
		}

		if (projectsFilter == null) {
			return;
		}
		final StringBuilder testProjectMessageBuilder = new StringBuilder();
		
		// test for permission and existence
		for (final IFMEConfigurationFilter projectFilter : projectsFilter.getChildren()) {
			// Access is tested first, and only accessible projects are then tested for validity,
			// so a missing project yields one message, not two.
			final boolean accessible = testProjectAccessible(
					projectFilter.getName(), identity_, testProjectMessageBuilder);
			
		// test project validation
			if (accessible) {
				testProject(projectFilter.getName(), identity_, testProjectMessageBuilder);	
			}
		}
		if (testProjectMessageBuilder.length() > 0) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, testProjectMessageBuilder.toString());
		}
	}
	
	/**
	 * Returns whether the named project passed. On failure it appends one block of the form
	 * "Project <name> contains the following issues: <message>".
	 */
	private boolean testProjectAccessible(String projectName, IFMEIdentity identity, StringBuilder testProjectMessageBuilder) throws FMEServerException {
		boolean permitted = true;
		String errorMessage = "";
		try {
			// Both the ID lookup and the permission check are inside the try, so an authorization
			// exception from them gives the not-accessible message.
			Optional<UUID> projectID = projectManager_.getProjectID(projectName);
			// A missing ID and a denied PROJ_GETPROJECT permission give the same message, as does
			// an authorization exception below.
			if (projectID.isEmpty() || !authorizationProvider_.isPermitted(identity, Arrays.asList("project", projectID.get().toString()), Collections.singletonList("PROJ_GETPROJECT"))) {
				permitted = false;
				errorMessage = resBundle_.getMessage(kResProjNotAccessible, projectName, "project");
			}
		} catch (final FMEServerAuthorizationException e) {
			permitted = false;
			errorMessage = resBundle_.getMessage(kResProjNotAccessible, projectName, "project");
		}
		// Existence is checked only after access has passed.
		if (permitted && !projectManager_.projectExists(projectName)) {
			permitted = false;
			errorMessage = resBundle_.getMessage(kResProjNotExist, projectName);
		}
			 
		if (!permitted) {
			testProjectMessageBuilder.append("Project ");
			testProjectMessageBuilder.append(projectName);
			testProjectMessageBuilder.append(" contains the following issues: ");
			testProjectMessageBuilder.append(errorMessage);
		}
		return permitted;
	}

	/**
	 * Used for sub-projects, which project items refer to by ID.
	 */
	private void testProject(UUID projectID, IFMEIdentity identity, StringBuilder testProjectMessageBuilder) throws FMEServerException {
		final IFMEProject project = projectManager_.getProjectByID(identity, projectID);
		testProject(project, identity, testProjectMessageBuilder);
	}
	
	// test project projectName and recursion into any subprojects
	private void testProject(String projectName, IFMEIdentity identity, StringBuilder testProjectMessageBuilder) throws FMEServerException {
		final IFMEProject project = projectManager_.getProject(identity, projectName);
		testProject(project, identity, testProjectMessageBuilder);
	}

	// test project and recursion into any subprojects
	private void testProject(IFMEProject project, IFMEIdentity identity, StringBuilder testProjectMessageBuilder) throws FMEServerException {
		// A failing status adds the project's numbered messages and a passing one adds nothing.
		// Sub-projects are tested either way.
		final IFMEProjectStatus projectStatus = projectManager_.testProject(project, identity);
		if (!projectStatus.isSuccess()) {
			testProjectMessageBuilder.append("Project ");
			testProjectMessageBuilder.append(project.getName());
			testProjectMessageBuilder.append(" contains the following issues: ");
			final List<IFMEProjectStatusMessage> statusMessages = projectStatus.getMessages();
			// Messages are numbered from 1, each on its own line: "\n1) ...\n2) ...".
			for (int i = 0; i < statusMessages.size(); i++) {
				IFMEProjectStatusMessage statusMessage = statusMessages.get(i);
				testProjectMessageBuilder.append("\n");
				testProjectMessageBuilder.append(i+1);
				testProjectMessageBuilder.append(") ");
				testProjectMessageBuilder.append(statusMessage.getMessage());
			}
		}

		// recursively testing subprojects
		for (final IFMEProjectItem item: project.getItems()) {
			// Sub-projects are tested as well. One reached through two parents is tested and
			// reported twice, and the recursion ends only if the sub-project graph has no cycle.
			if (item.getType() == IFMEProjectItem.FMEProjectItemType.PROJECT) {
				testProject(Utils.toProjectUuid(item.getItemName(), resBundle_), identity, testProjectMessageBuilder);
			}
		}
	}
}
