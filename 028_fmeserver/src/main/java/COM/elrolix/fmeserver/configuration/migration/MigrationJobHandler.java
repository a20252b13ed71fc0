package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.CleanupManager;
import COM.elrolix.fmeserver.CleanupScheduler;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.ISharedResourceFileSystemManager;
import COM.elrolix.fmeserver.ISharedResourceManager;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.LdapSecurityManager;
import COM.elrolix.fmeserver.NotificationManager;
import COM.elrolix.fmeserver.PasswordResetManager;
import COM.elrolix.fmeserver.RelayManager;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.SharedResourceFileSystemManager;
import COM.elrolix.fmeserver.SharedResourceManager;
import COM.elrolix.fmeserver.SubscriptionFileSystem;
import COM.elrolix.fmeserver.VersionControlManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatusMessage;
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
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.events.SystemEventManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.passwordRule.PasswordRuleManager;
import COM.elrolix.fmeserver.project.ProjectManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.fmeserver.security.FMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Handler class to handle asynchronous jobs for the MigrationManager.
 */
public class MigrationJobHandler implements IFMEServerInternalConstants, IFMEConfigurationMigrationConstants {

    // **************** Member variables ************************** 
    // resource bundle
    private final IFMEResourceBundle resBundle_;
    // message logger
    private final MessageLogger msgLogger_;
    // authorization provider
    private IFMEAuthorizationProvider authorizationProvider_ = null;
        
    /**
     * Assigned only at the very end of a successful init and stays null until then. Every method
     * that reads it therefore requires init to have returned true.
     */
    private MigrationRequestResource requestResources_;
    /**
     * Assigned before its own init result is checked, so after a failed init this field can hold a
     * manager that never finished initializing.
     */
    private MigrationManager migrationManager_;
    private IFMEEncryptionKeyAccessor keyAccessor_;
    
    // **************** Public methods **************************   
    /**
     * Constructor.
     *
     * @param messageLogger message logger.
     * @param resourceBundle resource bundle.
     * @param keyAccessor encrypt/decrypt password object
     */
    public MigrationJobHandler(MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessor keyAccessor) {
        // The constructor only stores its arguments. init must run and succeed before any other
        // method is used.
        resBundle_ = resourceBundle;
        msgLogger_ = messageLogger;
        keyAccessor_ = keyAccessor;

    }  
    
    /**
     * Initialize the MigrationHandler
     *
     * @param configProperties configuration properties
     * @param resourcePath path of resource
     * @param buildNumber build number
     * @return true if successful initialization; false otherwise.
     */
    public boolean init(Properties configProperties, String resourcePath, String buildNumber) {
        // One FMEServerDBAccess is created here and passed to every manager built below, so the
        // migration thread works through its own instance.
        try {
            // create a new FMEDBAccess for the configuration thread to use
            FMEServerDBAccess migJobThreadDbAccess = FMEServerDBAccess.createNewDBAccess(configProperties, msgLogger_);

            // Initialize the authorization provider for configuration thread.
            try {                
                // Built first because most managers below take the authorization provider in their
                // constructors.
                authorizationProvider_ = new FMEAuthorizationProvider(migJobThreadDbAccess, msgLogger_, configProperties, resBundle_);
                authorizationProvider_.init();
                msgLogger_.inform(405409);
            } catch (FMEServerAuthorizationException ex) {
                // An authorization failure stops init before any manager is created.
                msgLogger_.fatal(405410);
                return false;
            }
            // create the ConfigurationUpgradeManager
            ConfigurationUpgradeManager upgradeManager = new ConfigurationUpgradeManager(resBundle_, msgLogger_);
            // create the FMEServerTCPIPChannel
            FMEServerResourceHelper resHelper = new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath);
            // This channel helper is shared by the subscription and migration file systems built
            // later.
            FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(resHelper);
            channelHelper.init(null, null);
            // create the SubscriptionFileSystem
            String subscriptionHome = getMandatoryProperty(configProperties, "NOTIFIER_SUBSCRIPTION_HOME");
            SubscriptionFileSystem subscriptionFileSys = new SubscriptionFileSystem(resBundle_, msgLogger_, channelHelper, subscriptionHome, configProperties);
            subscriptionFileSys.init(null);
                       
            // create the MigrationManager
            migrationManager_ = new MigrationManager(migJobThreadDbAccess, msgLogger_, resBundle_);
            
            // Initialize the MigrationManager
            if (!migrationManager_.init(configProperties, resourcePath, buildNumber)) {
                // The remaining managers are not built when the MigrationManager fails to
                // initialize.
                msgLogger_.fatal(408403);
                return false;
            }
            
            // Instantiate RepositoryManager, IFMERepositoryManager  
            RepositoryManager repositoryManager = new RepositoryManager(migJobThreadDbAccess, msgLogger_, resBundle_, authorizationProvider_);
            if (!repositoryManager.init(configProperties, resourcePath)) {
                msgLogger_.fatal(405401);
                return false;
            }

            // Create and initialize SecurityManager.
            COM.elrolix.fmeserver.SecurityManager securityManager = new COM.elrolix.fmeserver.SecurityManager(migJobThreadDbAccess, msgLogger_, resBundle_);
            if (!securityManager.init(configProperties)) {
                msgLogger_.fatal(405405);
                return false;
            }
            
            // create the NotificationManager
            NotificationManager notificationManager =
                    new NotificationManager(migJobThreadDbAccess, authorizationProvider_, msgLogger_, resBundle_, null, keyAccessor_);
            if (!notificationManager.init(configProperties, resourcePath)) {
                msgLogger_.fatal(407073);
                return false;
            }

            // create the RelayManager
            RelayManager relayManager =
                    new RelayManager(migJobThreadDbAccess, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
            if (!relayManager.init(configProperties)) {
                msgLogger_.fatal(408208);
                return false;
            }

            // create the ScheduleManager with the given FMEDBAccess
            ScheduleManager scheduleManager =
                    new ScheduleManager(migJobThreadDbAccess, msgLogger_, resBundle_, authorizationProvider_);
            if (!scheduleManager.init(configProperties)) {
                msgLogger_.fatal(405413);
                return false;
            }

            //Start scheduler.
            FMEStandbyScheduler scheduler = new FMEStandbyScheduler();
            if (!scheduler.init(configProperties, msgLogger_, migJobThreadDbAccess.getDbParams())) {
                msgLogger_.fatal(406433);
                return false;
            }
            // Started before LdapSecurityManager and CleanupScheduler, which both take the
            // scheduler. Standby mode is only logged and does not fail init.
            scheduler.start();
            if (scheduler.isInStandbyMode()) {
                msgLogger_.inform(406434);
            }
            
            // SharedResourceFileSystemManager and MigrationFileSystem are built on this manager,
            // so it must be initialized before them.
            SharedResourceManager sharedResourceManager =
                    new SharedResourceManager(migJobThreadDbAccess, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);
            if (!sharedResourceManager.init(configProperties)) {
                msgLogger_.fatal(408612);
                return false;
            }

            // create the SharedResourceFileSystemManager 
            SharedResourceFileSystemManager sharedResourceFileSystemManager =
                    new SharedResourceFileSystemManager(sharedResourceManager, msgLogger_, resBundle_, resourcePath, configProperties);
           
            // create the NamedConnectionManager
            NamedConnectionManager namedConnectionMgr =
                    new NamedConnectionManager(migJobThreadDbAccess, authorizationProvider_, msgLogger_, resBundle_);
            if (!namedConnectionMgr.init(configProperties)) {
                msgLogger_.fatal(408902);
                return false;
            }

            // create the CleanupManager
            CleanupManager cleanupManager = new CleanupManager(migJobThreadDbAccess, msgLogger_, resBundle_);
            if (!cleanupManager.init(configProperties)) {
                msgLogger_.fatal(408827);
                return false;
            }

            // Create the CleanupScheduler
            CleanupScheduler cuScheduler = new CleanupScheduler(scheduler);

            // create the ProjectManager
            ProjectManager projectManager = new ProjectManager(migJobThreadDbAccess, authorizationProvider_, msgLogger_, resBundle_, keyAccessor_);
            if (!projectManager.init(configProperties, resourcePath)) {
                msgLogger_.fatal(409104);
                return false;
            }
            
            // create the LdapSecurityManager
            LdapSecurityManager ldapSecurityManager =
                new LdapSecurityManager(migJobThreadDbAccess, securityManager, msgLogger_, resBundle_, scheduler);
            if (!ldapSecurityManager.init(configProperties)) {
                msgLogger_.fatal(405405);
                return false;
            }

            // create the JobRouterManager
            JobRouterManager jobRouterManager = new JobRouterManager(migJobThreadDbAccess, msgLogger_, resBundle_);
            if (!jobRouterManager.init(configProperties)) {
                msgLogger_.fatal(409205);
                return false;
            } 
            
            // create the PasswordResetManager
            PasswordResetManager passwordResetManager = new PasswordResetManager(migJobThreadDbAccess, resBundle_, msgLogger_);
            if (!passwordResetManager.init(configProperties)) {
                msgLogger_.fatal(410002);
                return false;
            }
            
            // create VersionControlManager
            VersionControlManager versionControlManager = new VersionControlManager(migJobThreadDbAccess, resBundle_, msgLogger_, authorizationProvider_, keyAccessor_);
            if (!versionControlManager.init(configProperties, resourcePath)) {
                msgLogger_.fatal(409302);
                return false;

            }

            // create the AutomationManager
            AutomationManager automationManager = new AutomationManager(migJobThreadDbAccess, msgLogger_, resBundle_, keyAccessor_);
            if (!automationManager.init(configProperties)) {
                msgLogger_.fatal(410101);
                return false;
            }
            
            // create the ConfigurationManager. This manger is involved to handle the async export and import
            ConfigurationManager configurationManager = new ConfigurationManager(migJobThreadDbAccess, resBundle_, msgLogger_, repositoryManager, keyAccessor_, configProperties);
            if (!configurationManager.init()) {
                msgLogger_.fatal(408444);
                return false;
            }
            
            SystemEventManager systemEventManager = new SystemEventManager(migJobThreadDbAccess, msgLogger_, resBundle_);
            if (!systemEventManager.init(configProperties)) {
                msgLogger_.fatal(407094);
                return false;
            }
            // create the PasswordRuleManager
            PasswordRuleManager passwordRuleManager = new PasswordRuleManager(migJobThreadDbAccess, msgLogger_, resBundle_);
            if (!passwordRuleManager.init(configProperties)) {
                msgLogger_.fatal(410301);
                return false;
            }
    
            // create the ServerAppsManager
            ServerAppsManager serverAppsManager = new ServerAppsManager(migJobThreadDbAccess, authorizationProvider_, msgLogger_, resBundle_, securityManager, keyAccessor_);
            if (!serverAppsManager.init(configProperties, resourcePath)) {
                msgLogger_.fatal(411001);
                return false;
            }
            
            // create the MigrationFileSystem
            MigrationFileSystem migFileSys = new MigrationFileSystem(resBundle_, msgLogger_, channelHelper, sharedResourceManager, configProperties);
            migFileSys.init(null);
            
            // create and save the MigrationRequestResources
            requestResources_ = new MigrationRequestResource(notificationManager, 
                relayManager, scheduleManager, scheduler, securityManager, ldapSecurityManager, repositoryManager, 
                sharedResourceManager, sharedResourceFileSystemManager, namedConnectionMgr, cleanupManager, cuScheduler, 
                jobRouterManager, projectManager, upgradeManager, passwordResetManager, versionControlManager, 
                automationManager, configurationManager, systemEventManager, passwordRuleManager, serverAppsManager, 
                migFileSys, subscriptionFileSys,
                resBundle_, authorizationProvider_, buildNumber, configProperties, keyAccessor_);
            
            // Reached only if every manager initialized. Any false return above exits early and
            // leaves requestResources_ null.
            return true;
        } catch(FMEServerException ex) {
            // Any FMEServerException from the steps above ends here, including a missing
            // NOTIFIER_SUBSCRIPTION_HOME. Init then fails with the message logged instead of the
            // exception being rethrown.
            msgLogger_.error(ex.getMessage());
            return false;
        }
    } 

    /**
     * Export the server configuration into an FMEPackage under the given shared resource
     * @param jobId an unique long identifying the current job
     * @param credentials the FMEServerRequestCredential in the session
     * @param sharedResource the shared resource where the package will be saved
     * @param path the path to the package
     * @param excludeSensitiveInfo whether the sensitive info will be excluded
     * @param filter indicate what to exclude during exporting, if it's null, don't filter out anything
     * @throws FMEServerException if there is any exception
     */
    public void exportPackage(long jobId, FMEServerRequestCredential credentials, String sharedResource, IFMEPath path, 
            boolean excludeSensitiveInfo, IFMEConfigurationFilter filter) throws FMEServerException {
        
        // update job status
        migrationManager_.updateMigrationJobStatusById(jobId, IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS);

        // create MigrationExportRequest
        MigrationExportRequest req = new MigrationExportRequest(jobId, credentials, requestResources_, excludeSensitiveInfo);
        // The job is already marked IN_PROCESS when the path is read, so a null path fails after
        // that status change but before any export work.
        msgLogger_.inform(408408, new Object[] {Long.valueOf(jobId), path.getAbsolutePath()});
        // If the export throws, the job stays IN_PROCESS and no success is logged here. Recording
        // FAILURE is the job of handleFailure.
        req.exportPackage(filter, sharedResource, path);
        migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.SUCCESS, "Successful export");      
        msgLogger_.inform(408425, new Object[] {Long.valueOf(jobId)});
    }
    
    /**
     * Import the FMEPackage from the given path
     * @param jobId an unique long identifying the current job
     * @param path the path to the package
     * @param request the MigrationImportRequest
     * @param pkg the configuration package to be imported
     * @throws FMEServerException if there is any exception
     */
    public void importPackage(long jobId, IFMEPath path, MigrationImportRequest request, IFMEConfigurationPackage pkg) throws FMEServerException {
        migrationManager_.updateMigrationJobStatusById(jobId, IFMEConfigurationConstants.MigrationJobStatus.IN_PROCESS);
        // The path is used only for this log line. The request and package decide what is
        // imported.
        msgLogger_.inform(408402, new Object[] {Long.valueOf(jobId), path.getAbsolutePath()});
        // If the import throws, the job stays IN_PROCESS here. handleFailure is what records
        // FAILURE with a reason.
        request.importPackage(pkg);
        migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.SUCCESS, "Successful import");
        msgLogger_.inform(408424, new Object[] {Long.valueOf(jobId)});
    }
    
    /**
     * Handle exception happened during async import/export
     * @param jobId an unique long identifying the current job
     * @param reason reason of the exception
     * @throws FMEServerException if the job status cannot be updated
     */
    void handleFailure(long jobId, String reason) throws FMEServerException {
        // Marks the job done with FAILURE and stores the given reason as its message.
        migrationManager_.updateMigrationJobDoneById(jobId, IFMEConfigurationConstants.MigrationJobStatus.FAILURE, reason);
    }

    /**
     * Validate whether the sharedResource and path are valid.
     * @param sharedResource the shared resource
     * @param path the path to the package
     * @param checkExistence if checkExitence is true, check the existence of sharedResource+path
     *      otherwise check whether the sharedResource is valid and sharedResource+path is a valid direction.
     */
    void validateAsyncParams(String sharedResource, IFMEPath path, boolean checkExistence) throws FMEServerException {
        // Both managers come from requestResources_, so init must have succeeded before
        // validation.
        ISharedResourceManager mng = requestResources_.sharedResourceManager;
        ISharedResourceFileSystemManager fileSysMgr = requestResources_.sharedResourceFileSystemManager;

        // Checked first, so the file-system calls below always receive a shared resource that
        // exists.
        if(!mng.sharedResourceExists(sharedResource)) {
             throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                             resBundle_.getMessage(408417, new Object[] {sharedResource}));
        } 
        
        if (checkExistence) {
            // With checkExistence set, only the existence of the path is checked. Resource
            // usability and path validity are not tested on this branch.
            if(!fileSysMgr.exists(sharedResource, path)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                resBundle_.getMessage(408427, new Object[] {path.getAbsolutePath(), sharedResource}));
            }
        } else {
            // first test resource usability
            IFMESharedResource resource = mng.getSharedResource(sharedResource);
            // The resource must be usable before the path is judged. Its status message is passed
            // into the error text.
            IFMESharedResourceStatus status = fileSysMgr.testSharedResource(resource);
            if(!status.isSuccess()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(408430, new Object[] {sharedResource, status.getStatusMsg()}));
            }
            if (!fileSysMgr.isValidPath(sharedResource, path)) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(408426, new Object[] {path.getAbsolutePath(), sharedResource}));
            }
        }
    }
    
    /**
     * Validate the filter
     * @param filter the IFMEConfigurationFilter
     * @param identity the identity 
     * @throws FMEServerException if there is any error with the filter
     */
    void validateFilter(IFMEConfigurationFilter filter, IFMEIdentity identity) throws FMEServerException {
        // A null filter means nothing is excluded, so there is nothing to validate.
        if (filter == null) {
            return;
        }
        
        // Validate Projects
        if(filter.contains("project")) {
            IFMEConfigurationFilter projectsFilter = filter.get("project");
            // The filter may report "project" yet return null for it. In that case no project is
            // validated.
            if(projectsFilter != null) {
                for(IFMEConfigurationFilter projectFilter : projectsFilter.getChildren()) {
                    if(!requestResources_.projectManager.projectExists(projectFilter.getName())) {
                         throw new FMEServerException(
                             FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                             resBundle_.getMessage(409106, new Object[] { projectFilter.getName() }));
                    }
                }
                // The loop above throws on the first unknown project. This pass instead gathers
                // every access and test problem into one message and throws once, after all
                // projects are checked.
                StringBuilder testProjectMessageBuilder = new StringBuilder();
                // now, we are sure all projects are valid, validate they are valid for export
                for(IFMEConfigurationFilter projectFilter : projectsFilter.getChildren()) {
                    // A project that fails the access check is not tested further, so only
                    // permitted, existing projects reach getProject and testProject.
                    boolean accessible = testProjectAccessible(projectFilter.getName(), identity, testProjectMessageBuilder);
                    if (accessible) {
                        testProject(projectFilter.getName(), identity, testProjectMessageBuilder);
                    }
                }
                if (testProjectMessageBuilder.length() > 0) {
                    throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        testProjectMessageBuilder.toString());
                }
            }
        }        
    }
    
    /**
     * Refresh the encryption key
     * @throws FMEServerException if there is any error during refreshing
     */
    public void refreshEncryptionKey() throws FMEServerException {
        msgLogger_.inform(resBundle_.getMessage(408429));
        // Only the named connection manager's key is refreshed here.
        requestResources_.namedConnectionManager.refreshEncryptionKey();
    }
    
    /**
     * Create a MigrationImportRequest object
     * @param jobId an unique long identifying the current job
     * @param credentials FMEServerRequestCredentials
     * @param updateMode the FMEConfigurationImportMode
     * @param projectUpdateMode the FMEConfigurationImportMode
     * @param pauseNotification indicate whether the notification is paused during the import
     * @param disableProjectItems indicate whether the projectItems are disabled during the import.
     * @return a MigrationImportRequest object
     */
    MigrationImportRequest createMigrationImportRequest(
        long jobId, 
        FMEServerRequestCredential credentials,
        IMigrationConstants.FMEConfigurationImportMode updateMode,
        IMigrationConstants.FMEConfigurationImportMode projectUpdateMode,
        boolean pauseNotification,
        boolean disableProjectItems) {

        // Every import request shares the managers in requestResources_, so this must not run
        // before a successful init.
        return new MigrationImportRequest(jobId, credentials, requestResources_, updateMode, projectUpdateMode, pauseNotification, disableProjectItems);
    }

    private boolean testProjectAccessible(String projectName, IFMEIdentity identity, StringBuilder testProjectMessageBuilder) throws FMEServerException {
        boolean permitted = true;
        String errorMessage = "";
        try {
            // test project permission
            if (!authorizationProvider_.isPermitted(
                    identity,
                    Arrays.asList(new String[] { "project", projectName }),
                    Collections.singletonList("PROJ_GETPROJECT"))) {
                permitted = false;
                errorMessage = resBundle_.getMessage(409122, new Object[] { projectName, "project" });
            }
        } catch (FMEServerAuthorizationException e) {
            // Any authorization error counts as a denial and produces the same message as a
            // refused PROJ_GETPROJECT permission.
            permitted = false;
            errorMessage = resBundle_.getMessage(409122, new Object[] { projectName, "project" });
        }

        // test if project is found
        if (permitted && !requestResources_.projectManager.projectExists(projectName)) {
            // Existence is checked only once permission is granted, so a project that is both
            // forbidden and missing reports only the permission message.
            permitted = false;
            errorMessage = resBundle_.getMessage(409106, new Object[]{ projectName});
        }
        if (!permitted) {
            // Each failing project adds one entry of the form "Project p contains the following
            // issues: message". Entries from several projects follow each other with no separator.
            testProjectMessageBuilder.append("Project ");
            testProjectMessageBuilder.append(projectName);
            testProjectMessageBuilder.append(" contains the following issues: ");
            testProjectMessageBuilder.append(errorMessage);
        }
        return permitted;
    }
    
    private void testProject(String projectName, IFMEIdentity identity, StringBuilder testProjectMessageBuilder) throws FMEServerException {
        IFMEProject project = requestResources_.projectManager.getProject(identity, projectName);
        IFMEProjectStatus projectStatus = requestResources_.projectManager.testProject(project, identity);
        if (!projectStatus.isSuccess()) {
            testProjectMessageBuilder.append("Project ");
            testProjectMessageBuilder.append(project.getName());
            testProjectMessageBuilder.append(" contains the following issues: ");
            List<IFMEProjectStatusMessage> statusMessages = projectStatus.getMessages();
            for (int i = 0; i < statusMessages.size(); i++) {
                IFMEProjectStatusMessage statusMessage = statusMessages.get(i);
                // Status messages are numbered from 1. Two messages "a" and "b" become "1) a 2) b
                // ." after the project header.
                testProjectMessageBuilder.append(i + 1);
                testProjectMessageBuilder.append(") ");
                testProjectMessageBuilder.append(statusMessage.getMessage());
                testProjectMessageBuilder.append(" ");
            }
            testProjectMessageBuilder.append(".");
        }
        for (IFMEProjectItem item : project.getItems()) {
            if (item.getType() == IFMEProjectItem.FMEProjectItemType.PROJECT) {
                // Nested projects are checked recursively, and their issues are appended after the
                // parent's. They go through testProject only, not through the permission and
                // existence checks in testProjectAccessible.
                testProject(item.getItemName(), identity, testProjectMessageBuilder);
            }
        }
    }
    
    /**
     * Get the mandatory properties which must be given.
     *
     * @param properties configuration properties.
     * @param propName name of the property.
     *
     * @return the value of the mandatory property.
     *
     * @throws FMEServerException if there's no such property.
     */
    private String getMandatoryProperty(Properties properties, String propName) throws FMEServerException {
        String propertyString = properties.getProperty(propName);
        // Only an absent property is rejected. An empty value is returned as is.
        if (propertyString == null) {
            throw new FMEServerException(resBundle_.getMessage(401805, new Object[] {propName}));
        }
        return propertyString;
    }
    

}
