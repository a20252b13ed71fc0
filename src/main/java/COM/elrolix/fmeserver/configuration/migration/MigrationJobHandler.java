/*
 * Builds the server managers that a configuration migration needs, then runs export and import
 * jobs against them and records each job's progress through a migration manager. init must succeed
 * before any other method is called. It creates the authorization provider, the migration manager
 * and the request-resource bundle that export, import, validation and request creation all read.
 * init builds the managers in a fixed order and returns false at the first one whose init reports
 * failure, or when an FMEServerException is thrown. exportPackage and importPackage mark a job in
 * process, hand the work to a request object built on the shared resources, then record the
 * outcome, while handleFailure and handleImportFailure record failures. After a run-ready projects
 * import, the importing user is given read access to the imported top-level project if they cannot
 * already view it.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.AzureSecurityManager;
import COM.elrolix.fmeserver.CleanupManager;
import COM.elrolix.fmeserver.CleanupScheduler;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.FMEServerVersionInfo;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ISharedResourceFileSystemManager;
import COM.elrolix.fmeserver.ISharedResourceManager;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.LdapSecurityManager;
import COM.elrolix.fmeserver.NotificationManager;
import COM.elrolix.fmeserver.PasswordResetManager;
import COM.elrolix.fmeserver.RelayManager;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.SAMLSecurityManager;
import COM.elrolix.fmeserver.SharedResourceFileSystemManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.VersionControlManager;
import COM.elrolix.fmeserver.activeperiods.ActivePeriodManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.apps.ServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.configuration.ConfigurationManager;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationExportRequest;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationImportRequest;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.fmeserver.configuration.migration.upgrade.ConfigurationUpgradeManager;
import COM.elrolix.fmeserver.configuration.usagedata.UsageStatisticsManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationManager;
import COM.elrolix.fmeserver.deploymentparameters.DeploymentParameterManager;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.events.SystemEventManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.packages.PackageManager;
import COM.elrolix.fmeserver.passwordRule.PasswordRuleManager;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.fmeserver.project.ProjectManager;
import COM.elrolix.fmeserver.remoteengineclient.MigrationRemoteEngineClientManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.fmeserver.security.FMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.streams.StreamManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * Implements the two constant interfaces so the kRes message keys used throughout can be written
 * unqualified, since the class has no superclass or static imports to supply them.
 */
public class MigrationJobHandler implements IFMEServerInternalConstants,
                                            IFMEConfigurationMigrationConstants {

    private final IFMEResourceBundle  resBundle_;
    private final MessageLogger       msgLogger_;
    /**
     * Stays null until init runs; ensureAccessToProject uses it to check project permissions.
     */
    private IFMEAuthorizationProvider authorizationProvider_    = null;
    /**
     * Assigned only as the last step of a successful init, after every manager has been built.
     * Until then, validateAsyncParams, validateFilter, createMigrationImportRequest and
     * exportPackage have no resources to work with.
     */
    private MigrationRequestResource  requestResources_;
    /**
     * Assigned in init before its own init result is checked, so it can be non-null even when init
     * returned false.
     */
    private MigrationManager          migrationManager_;
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Injected through the constructor and used only by ensureAccessToProject. It is a separate
     * object from the ProjectManager that init builds and places in requestResources_.
     */
    private final IProjectManager projectManager_;
    private final ISecurityManager securityManager_;

    /**
     * Only stores the collaborators; no manager is created and no database work happens until
     * init.
     */
    public MigrationJobHandler(MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor, IProjectManager projectManager, ISecurityManager securityManager) {
        resBundle_ = resourceBundle;
        msgLogger_ = messageLogger;
        keyAccessor_ = keyAccessor;
        projectManager_ = projectManager;
        securityManager_ = securityManager;
    }

    /**
     * Returns true only when every checked manager init succeeds. A fatal message is logged and
     * false is returned at the first failure, and managers already built are not released.
     */
    public boolean init(Properties configProperties, String resourcePath, FMEServerDBConnectionPool db, FMEServerVersionInfo versionInfo) {
        try {

            // Created first because most of the managers below take this provider in their
            // constructors.
            authorizationProvider_ = new FMEAuthorizationProvider(db, msgLogger_, resBundle_);
            msgLogger_.inform(kResAuthorizationProviderInitOK, new Object[] {});
            // The key manager is shared by the upgrade manager and is handed to the request
            // resources at the end of init.
            EncryptionKeyManager encryptionKeyManager = new EncryptionKeyManager( db, msgLogger_, keyAccessor_ );
            ConfigurationUpgradeManager upgradeManager = new ConfigurationUpgradeManager( resBundle_, msgLogger_, encryptionKeyManager );

            // set up the TCP/IP channel helper
            FMEServerResourceHelper resHelper = new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath);
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(resHelper);
            // Initialized with null arguments; the helper is later given to MigrationFileSystem.
            channelHelper.init(null, null);

            migrationManager_ = new MigrationManager( db, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_ );
            // Failure here ends init before any other manager is created.
            if (!migrationManager_.init(configProperties, resourcePath)) {
                msgLogger_.fatal(kResMigManagerInitFailed, new Object[] {});
                return false;
            }

            RepositoryManager  repositoryManager = new RepositoryManager(  db, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_ );
            if( !repositoryManager.init( configProperties, resourcePath ))
            {
                msgLogger_.fatal( kResRepMgrInitFailed, new Object[] {} );
                return false;
            }

            NotificationManager  notificationManager = new NotificationManager(  db, authorizationProvider_, msgLogger_, resBundle_, keyAccessor_ );

            if( !notificationManager.init( resourcePath ))
            {
                msgLogger_.fatal( kResNotificationManagerInitFailed, new Object[] {} );
                return false;
            }


            RelayManager relayManager = new RelayManager(db, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
            if (!relayManager.init(configProperties)) {
                msgLogger_.fatal(kResRelayManagerInitFailed, new Object[]{});
                return false;
            }

            // No init call is made for this manager here; it is passed to projectManager.init
            // below instead.
            ScheduleManager scheduleManager = new ScheduleManager(db, msgLogger_, resBundle_, authorizationProvider_);


            FMEStandbyScheduler scheduler = new FMEStandbyScheduler();


            // A failed scheduler init is fatal, but standby mode is only logged, so init carries
            // on with a scheduler that is in standby.
            if (!scheduler.init(configProperties, msgLogger_, db.getDbParams())) {
                msgLogger_.fatal(kResSchedulerInitFailed, new Object[] {});
                return false;
            } else if (scheduler.isInStandbyMode()) {
                msgLogger_.inform(kResSchedulerInStandbyMode, new Object[] {});
            }


            SharedResourceManager  sharedResourceManager = new SharedResourceManager( db, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_ );
            // The file-system manager wraps the shared resource manager. validateAsyncParams later
            // reads both of them through requestResources_.
            SharedResourceFileSystemManager  sharedResourceFileSystemManager = new SharedResourceFileSystemManager( sharedResourceManager, msgLogger_, resBundle_, resourcePath, configProperties );

            // Initialize the NamedConnectionManager
            NamedConnectionManager  namedConnectionMgr = new NamedConnectionManager( db, authorizationProvider_, msgLogger_, resBundle_ );
            if( !namedConnectionMgr.init( keyAccessor_ )) {
                msgLogger_.fatal( kResNamedConnectionMgrInitFailed, new Object[]{} );
                return false;
            }

            // Cleanup manager & scheduler.
            CleanupManager  cleanupManager = new CleanupManager(  db, msgLogger_, resBundle_ );
            // The cleanup scheduler is built on the same standby scheduler that the LDAP and Azure
            // security managers receive.
            CleanupScheduler cuScheduler = new CleanupScheduler( scheduler );

            // Project Manager
            ProjectManager projectManager = new ProjectManager( db, authorizationProvider_, msgLogger_, resBundle_, keyAccessor_ );
            // Depends on scheduleManager, so it must come after that manager is constructed.
            if ( !projectManager.init(configProperties, resourcePath, scheduleManager) ) {
                msgLogger_.fatal(kResProjManagerInitFailed, new Object[] {});
                return false;
            }

            // The LDAP manager is passed again to ServerAppsManager below and appears in the
            // request resources.
            LdapSecurityManager manager = new LdapSecurityManager(db, msgLogger_, resBundle_, scheduler, keyAccessor_);

            // SecurityManager: Azure
            AzureSecurityManager  azureSecurityManager = new AzureSecurityManager(db, msgLogger_, resBundle_, scheduler, keyAccessor_);

            // SecurityManager: SAML
            SAMLSecurityManager  samlSecurityManager = new SAMLSecurityManager(db, msgLogger_, resBundle_);

            JobRouterManager jobRouterManager = new JobRouterManager(  db,  msgLogger_, resBundle_ );

            //PasswordResetManager
            PasswordResetManager passwordResetManager = new PasswordResetManager( db, resBundle_, msgLogger_ );

            // VersionControl Manager
            VersionControlManager versionControlManager = new VersionControlManager( db, resBundle_, msgLogger_, authorizationProvider_, keyAccessor_ );
            if( !versionControlManager.init( configProperties, resourcePath ))
            {
                msgLogger_.fatal( kResVCManagerInitFailed,    new Object[] {} );
                return false;
            }

            // Automation Manager
            AutomationManager automationManager = new AutomationManager( db, msgLogger_, resBundle_, keyAccessor_ );

            // Configuration Manager
            ConfigurationManager configurationManager = new ConfigurationManager( db, resBundle_, msgLogger_, repositoryManager, keyAccessor_, versionInfo );
            // Takes the repository manager, so it relies on repositoryManager.init having already
            // succeeded above.
            if( !configurationManager.init()) {
                msgLogger_.fatal( kResConfManagerInitFailed, new Object[] {} );
                return false;
            }

            SystemEventManager systemEventManager = new SystemEventManager(  db, msgLogger_, resBundle_ );

            // Password Rule manager
            PasswordRuleManager passwordRuleManager = new PasswordRuleManager(db,msgLogger_,resBundle_);

            ServerAppsManager serverAppsManager = new ServerAppsManager(db,  authorizationProvider_, msgLogger_, resBundle_, manager, keyAccessor_);

            // Depends on jobRouterManager, which is built earlier without an init call.
            StreamManager streamManager = new StreamManager(db, msgLogger_, resBundle_, jobRouterManager, configProperties, authorizationProvider_, keyAccessor_);

            ActivePeriodManager activePeriodManager = new ActivePeriodManager(db, msgLogger_, resBundle_);

            PackageManager packageManager = new PackageManager(db, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
            if( !packageManager.init( configProperties, resourcePath ))
            {
                msgLogger_.fatal( kResPackageManagerInitFailed, new Object[] {} );
                return false;
            }

                DeploymentParameterManager deploymentParameterManager = new DeploymentParameterManager( db, msgLogger_, resBundle_ );

                ImportItemManager importItemManager = new ImportItemManager( db, msgLogger_, resBundle_ );

                DataVirtualizationManager dataVirtualizationManager = new DataVirtualizationManager( db, msgLogger_, resBundle_ );

                MigrationRemoteEngineClientManager remoteEngineClientManager = new MigrationRemoteEngineClientManager( db, msgLogger_, resBundle_ );

                UsageStatisticsManager usageStatisticsManager = new UsageStatisticsManager( db, msgLogger_, resBundle_ );

                // Create a migration file system
                MigrationFileSystem migFileSys = new MigrationFileSystem( resBundle_, msgLogger_, channelHelper, sharedResourceManager, configProperties);
                // Its init result is not checked, unlike the managers above.
                migFileSys.init(null);

                // The argument order must match the MigrationRequestResource constructor. The
                // build number comes from versionInfo, so versionInfo must be non-null here.
                requestResources_ = new MigrationRequestResource(notificationManager, relayManager, scheduleManager, scheduler, manager, manager, azureSecurityManager, samlSecurityManager, repositoryManager, sharedResourceManager,
                        sharedResourceFileSystemManager, namedConnectionMgr, cleanupManager, cuScheduler, jobRouterManager, projectManager, upgradeManager, passwordResetManager, versionControlManager, automationManager, configurationManager,
                        systemEventManager, passwordRuleManager, serverAppsManager, streamManager, activePeriodManager, packageManager, deploymentParameterManager, importItemManager, dataVirtualizationManager, remoteEngineClientManager, usageStatisticsManager, migFileSys, resBundle_, authorizationProvider_,
                        versionInfo.getBuildNumber(), configProperties, encryptionKeyManager);
            return true;
        }
        catch (FMEServerException ex) {
            // Only FMEServerException is caught; any other exception type propagates out of init.
            msgLogger_.error(  ex.getMessage()    );
            return false;
        }
    }

    /**
     * If req.exportPackage throws, the job is not marked done here and stays IN_PROCESS; a failure
     * is recorded through handleFailure.
     */
    public void exportPackage(
            long jobId, FMEServerRequestCredential credentials,
            String sharedResource, IFMEPath path,
            boolean excludeSensitiveInfo, boolean skipValidation, boolean skipMissingItems,
            IFMEConfigurationFilter filter)
            throws FMEServerException {

        // The status is written before the request is built, so a job that fails shows it reached
        // processing.
        migrationManager_.updateMigrationJobStatusById(jobId, IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS);

        MigrationExportRequest req = new MigrationExportRequest(
                jobId, credentials, requestResources_,
                excludeSensitiveInfo, skipValidation, skipMissingItems);
        // Logging reads path.getAbsolutePath, so path must be non-null before the export starts.
        msgLogger_.inform(kResMigExportingPackage, new Object[] {jobId, path.getAbsolutePath()});
        req.exportPackage(filter, sharedResource, path);

        // A fixed English reason text is stored with the SUCCESS status.
        migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.SUCCESS,
                                                     "Successful export");

        msgLogger_.inform(kResMigSuccessfullyExportedPackage, new Object[] {jobId});
    }

    /**
     * Tracks two records for the job: the migration job status, which is set to IN_PROCESS, and a
     * separate import status. The import status ends as IMPORTED for a real run; for a dry run,
     * setImportPreviewGenerated is called instead.
     */
    public void importPackage(ImportConfiguration config, MigrationImportRequest request, IFMEConfigurationPackage pkg)
            throws FMEServerException {

        migrationManager_.updateMigrationJobStatusById(config.jobId(), IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS);
        // A dry run moves the import status to GENERATING_PREVIEW; otherwise it moves to
        // IMPORTING.
        if (request.isDryRun()) {
            migrationManager_.updateImportStatusById(config.jobId(), ImportStatus.GENERATING_PREVIEW);
        } else {
            migrationManager_.updateImportStatusById(config.jobId(), ImportStatus.IMPORTING);
        }

        msgLogger_.inform(kResMigImportingPackage, new Object[] {config.jobId(), config.path().getAbsolutePath()});
        request.importPackage(pkg);

        // The primary project is saved for dry runs as well as real imports, provided the request
        // reports a top-level project ID.
        if (config.contentType() == IMigrationConstants.FMEConfigurationContentType.PROJECTS) {
            // save primary project ID on the import
            Optional<String> projectId = request.getTopLevelProjectID();
            if (projectId.isPresent()) {
                migrationManager_.setImportPrimaryProject(config.jobId(), projectId.get());
            }
        }

        // A dry run only marks the preview as generated; the upload is kept and no success message
        // is logged.
        if (request.isDryRun()) {
            migrationManager_.setImportPreviewGenerated(config.jobId());
        } else {
            // A real import stores the configuration with the IMPORTED status. The uploaded
            // package is then removed if it was temporary.
            migrationManager_.updateImportStatusAndRequestById(config, ImportStatus.IMPORTED);
            migrationManager_.deletePackageUploadIfTemp(config.jobId());
            msgLogger_.inform(kResMigSuccessfullyImportedPackage, new Object[] {config.jobId()});
        }

        // Verify access to the project after a projects import when a run is requested
        if (config.contentType() == IMigrationConstants.FMEConfigurationContentType.PROJECTS && config.runType() == IMigrationConstants.RunType.RUN_READY) {
            Optional<String> projectId = request.getTopLevelProjectID();
            if (projectId.isPresent()) {
                // UUID.fromString throws IllegalArgumentException if the stored ID is not in UUID
                // form, and that exception is not converted to an FMEServerException.
                ensureAccessToProject(config, UUID.fromString(projectId.get()));
            }
        }

    }

    void handleFailure(long jobId, String reason) throws FMEServerException {
        // Marks the migration job finished with FAILURE and stores the given reason.
        migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE, reason);
    }

    void handleImportFailure(long jobId, String reason) throws FMEServerException {
        // Records the failure on the import record only; the migration job status is not changed
        // here.
        migrationManager_.setImportFailed(jobId, reason);
    }

    /**
     * checkExistence selects the checks. When true, the file at path must already exist. When
     * false, the shared resource must pass a connectivity test and path must be a valid location
     * in it. Either way, the first failed check throws UNPROCESSABLE_REQUEST.
     */
    void validateAsyncParams(String sharedResource, IFMEPath path, boolean checkExistence)
            throws FMEServerException {
        ISharedResourceManager mng = requestResources_.sharedResourceManager;
        ISharedResourceFileSystemManager fileSysMgr = requestResources_.sharedResourceFileSystemManager;

        // Runs in both modes before any path check, so an unknown resource name is reported ahead
        // of any path problem.
        if (!mng.sharedResourceExists(sharedResource)) {
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(
                            kResMigSharedResourceDoesNotExist,
                            new Object[] {sharedResource}));
        }

        if (checkExistence) {
            if (!fileSysMgr.exists(sharedResource, path)) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(
                                kResMigMissingSharedResourceFile,
                                new Object[] {  path.getAbsolutePath(),
                                                sharedResource}));
            }
        }
        else {
            // Ensure that the shared resource is accessible
            IFMESharedResource resource = mng.getSharedResource(sharedResource);
            // When the test fails, its status message is included in the thrown error text.
            IFMESharedResourceStatus status = fileSysMgr.testSharedResource(resource);
            if (!status.isSuccess()) {
                 throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(
                            kResMigInvalidSharedResource,
                            new Object[] {  sharedResource, status.getStatusMsg()}));
            }

            // Checks only that the path is valid; the file does not need to exist yet.
            if (!fileSysMgr.isValidPath(sharedResource, path)) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(
                                kResMigInvalidSharedResourcePath,
                                new Object[] {  path.getAbsolutePath(),
                                                sharedResource}));
            }
        }
    }

    /**
     * A null filter passes with no checks. Only the "project" entry is examined, and a filter
     * without one also passes.
     */
    void validateFilter(IFMEConfigurationFilter filter) throws FMEServerException {
        if (filter == null) {
            return;
        }

        // Ensure that every project named in the filter exists.
        if (filter.contains("project")) {
            IFMEConfigurationFilter projectsFilter = filter.get("project");
            if (projectsFilter != null) {
                // Each child's name must match an existing project, and the first missing name
                // throws. A "project" entry with no children passes.
                for (IFMEConfigurationFilter projectFilter : projectsFilter.getChildren()) {
                    if (!requestResources_.projectManager.projectExists(projectFilter.getName())) {
                        throw new FMEServerException(
                                FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                resBundle_.getMessage(
                                        kResProjNotExist,
                                        new Object[] { projectFilter.getName()}));
                    }
                }
            }
        }
    }

    /**
     * Requires a successful init, because the request is bound to requestResources_ as it stands
     * at call time.
     */
    MigrationImportRequest createMigrationImportRequest(ImportConfiguration config) {
        return new MigrationImportRequest(config, requestResources_);
    }

    /**
     * Grants read access only when the project exists and the identity lacks the PROJ_GETPROJECT
     * permission on ["project", <id>]. For example, a user with no project rights gets the
     * assigned permission "user:" plus their user name, mapped to PROJECTS_READ, on the "Projects"
     * resource.
     */
    private void ensureAccessToProject(ImportConfiguration config, UUID projectId) throws FMEServerException {
        try {
            // The permission check runs before the existence check, so it is evaluated even for a
            // project that does not exist.
            boolean authorizedToViewProject = authorizationProvider_.isPermitted(config.identity(), Arrays.asList("project", projectId.toString()), Collections.singletonList("PROJ_GETPROJECT"));
            if (projectManager_.projectExists(projectId) && !authorizedToViewProject){
                IFMEApplicationResource resource = securityManager_.getApplicationResource("Projects", projectId.toString());
                resource.setAssignedPermissions(Collections.singletonList("user:" + config.identity().getUserName()), List.of("PROJECTS_READ"));
                // The application resource is written back through the injected security manager,
                // not through any manager built in init.
                securityManager_.updateApplicationResource(resource, true);
            }
        } catch (FMEServerAuthorizationException e) {
            // An authorization failure is rethrown as an AUTHORIZATION-type FMEServerException
            // that keeps the localized message.
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION, e.getLocalizedMessage());
        }
    }

}
