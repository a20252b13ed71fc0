/*
 * Builds a server configuration package from live server state and delivers it as a zip file to a
 * shared resource. exportPackage drives the run: it decides whether the export is a single-project
 * export, has preparePackage fill a package tree with one category item per selected area,
 * optionally attaches project metadata, zips the package and hands the zip to the shared resource
 * file system. Project exports walk each project's items and pull in only what the items
 * reference, using get-or-create helpers and URI lookups so no item is added twice. All scratch
 * files are written under one temporary folder, which is deleted when the export ends, on success
 * or failure.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMEJobRouterTag;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMETemplate;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteAutomationLogsTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteExpiredTokenTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteFileTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteJobHistoryTask;
import COM.elrolix.fmeserver.api.cleanup.IFMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionMode;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemDependency;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.schedule.FMEScheduleUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Export side of a migration request; the managers, builder, logger and file-system helpers used
 * throughout come from MigrationRequest, and the fields below carry state between the category
 * exporters during a single preparePackage run.
 */
public class MigrationExportRequest extends MigrationRequest
{

    /**
     * Scratch root for the export: named-connection files, project and app icons, heading images
     * and the final zip all live beneath it, and exportPackage deletes it in its finally block, so
     * every file must be zipped before that runs.
     */
    private final String tmpFolder_;
    /**
     * Named connections referenced by exported projects, collected during the project walk and
     * exported afterwards as one batch when the filter does not already ask for all named
     * connections.
     */
    private Set<String> namedConnectionNames_ = new HashSet<String>();
    /**
     * Set when the whole shared resource category is exported; project items of the shared
     * resource kinds then skip their own definition and path exports so nothing is added twice.
     */
    private boolean exportAllSharedResource_ = false;
    /**
     * Set by exportPackage before preparePackage runs; addContentListing records nothing while it
     * is false.
     */
    private boolean generateFmeHubMetadata_ = false;
    /**
     * Listing category name mapped to item names, filled by addContentListing during the export
     * and placed by reference into the package metadata as project_content.
     */
    private Map<String, List<String>> contentListing_ = new HashMap<>();
    /**
     * When true, named connections are exported without their sensitive parts and user API tokens
     * are left out of project exports.
     */
    private boolean excludeSensitiveData_;

    public MigrationExportRequest(long jobId, FMEServerRequestCredential credential, MigrationRequestResource resources, boolean excludeSensitiveInfo) {
        super(jobId, credential, resources);

        // The temporary folder is fixed at construction, so every scratch path built later shares
        // this root.
        tmpFolder_ = migFileSys_.getTempFolder();
        excludeSensitiveData_ = excludeSensitiveInfo;
        // The builder gets the sensitive-data flag, logger and resource bundle here, before any
        // build call, so every item it builds follows the same setting.
        migBuilder_.setExcludeSensitiveData (excludeSensitiveData_);

        migBuilder_.setLogger(logger_);
        migBuilder_.setResourceBundle(resBundle_);
    }

    /**
     * Runs the whole export: it decides on project metadata, builds the package, zips it to
     * ServerConfigPackage.fsconfig in the temp folder, then copies the zip into the given shared
     * resource at the given path. Any Throwable is logged with its stack trace and rethrown
     * unchanged; because the try body throws only FMEServerException or unchecked types, the
     * rethrow needs no wrapping. The finally block deletes the temp folder in every case.
     */
    public void exportPackage(IFMEConfigurationFilter filter, String sharedResource, IFMEPath path) throws FMEServerException
    {
        try
        {
            logger_.inform(409511, new Object[0]);
            // This must run before preparePackage: addContentListing checks
            // generateFmeHubMetadata_ while the package is built, so setting the flag later would
            // leave the listing empty.
            String projectName = getSingleProjectExport(filter);
            generateFmeHubMetadata_ = (projectName != null);
            IFMEConfigurationPackage pkg = preparePackage(filter);
            //FMEServer only has FME_HUB metadata for single project exports
            if (generateFmeHubMetadata_)
            {
                logger_.inform(409713, new Object[0]);
                IFMEProject project = projectManager_.getProject(identity_, projectName);
                // Mode is SECURE when the key accessor holds no keys and RESTRICTED when it holds
                // at least one.
                FMEEncryptionMode encryptionMode = keyAccessor_.getAllKeys().isEmpty() ? FMEEncryptionMode.SECURE : FMEEncryptionMode.RESTRICTED;
                Map<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("name", projectName);
                metadata.put("uid", project.getUid());
                metadata.put("publisher_uid", project.getFmeHubPublisherUid());
                metadata.put("description", project.getDescription());
                metadata.put("version", project.getVersion());
                metadata.put("minimum_fme_build", buildNumber_);
                metadata.put("fme_server_encryption_mode", encryptionMode.toString());
                // The listing map is stored by reference; preparePackage has already filled it, so
                // the metadata carries every name recorded during the export.
                metadata.put("project_content", contentListing_);
                metadata.put("fsproject_version", 1);
                pkg.setMetadata(metadata);
                if (StringUtils.isNotEmpty(project.getReadme()))
                {
                    pkg.setReadme(project.getReadme());
                }
                //Export the icon under <tmp>/projects/icon.png
                if (project.hasIcon())
                {
                    File folder = new File(tmpFolder_ + File.separator + "projects");
                    // The return value of mkdirs is not checked; if the folder cannot be made, the
                    // icon export reports failure and no icon is set.
                    folder.mkdirs();
                    File iconFile = new File(folder, "icon.png");
                    // The icon is attached only when the project manager reports a successful
                    // export to the file.
                    if (projectManager_.exportProjectIcon(projectName, iconFile))
                    {
                        pkg.setIcon(iconFile);
                    }
                }
            }

            File zipFile = new File(tmpFolder_ + File.separator + "ServerConfigPackage.fsconfig");
            logger_.inform(409512, new Object[]{zipFile.getAbsolutePath()});

            try
            {
                // Packaging errors are wrapped in FMEServerException so callers only deal with
                // that type; the outer catch still logs them.
                FMEConfigurationPackageFactory.toZip(pkg, zipFile);
            }
            catch (FMEConfigurationException e)
            {
                throw new FMEServerException(e);
            }

            logger_.inform(409521, new Object[]{sharedResource, path.getAbsolutePath()});
            // The zip must be delivered before the finally block removes the temp folder that
            // holds it.
            sharedResourceFileSystemManager_.receiveFile(sharedResource, path, zipFile);

            logger_.inform(409519, new Object[0]);
        }
        catch (Throwable e)
        {
            logger_.error(409573, new Object[]{e.getLocalizedMessage()});
            logger_.logStackTrace(e);
            throw e;
        }
        finally
        {
            logger_.inform(409597, new Object[]{tmpFolder_});
            // Runs on success and on failure, so partial scratch output from a failed export never
            // stays on disk.
            migFileSys_.deleteTempFolder(tmpFolder_);
        }
    }

    /**
     * Determine whether the filter includes one and only one project
     *
     * @return the name of that project, or null
     */
    private String getSingleProjectExport(IFMEConfigurationFilter filter)
    {
        // A null filter means a full export, which is never treated as a single-project export.
        if (filter == null)
        {
            return null;
        }
        IFMEConfigurationFilter projectFilter = filter.get("project");
        // Only a project sub-filter of size one qualifies; with two projects, or with no project
        // entry at all, null is returned and no project metadata is produced.
        if (projectFilter != null && projectFilter.size() == 1)
        {
            return projectFilter.getChildren().get(0).getName();
        }
        return null;
    }

    private IFMEConfigurationPackage preparePackage(IFMEConfigurationFilter filter) throws FMEServerException
    {
        // Package properties start from the base set for this build number.
        IFMEPropertyAccessor properties = MigrationRequest.getProperties(buildNumber_);
        try
        {
            // A fixed known string is AES-encrypted with the current server keys and stored as a
            // package property, tying the package to the keys in use when it was made.
            properties.setProperty("CONFIG_MIGRATION", "CONFIG_SERVER_ENCRYPT",
                    FMEEncryptionUtils.AESencryptData("FME_Server_Encrypt_Test_String", keyAccessor_));
        }
        catch (FMEServerException e)
        {
            logger_.error(e.getLocalizedMessage());
            // The encryption failure is logged with its own message, and a localized message
            // 409524 is thrown as a new exception without the original as its cause.
            throw new FMEServerException(resBundle_.getMessage(409524, new Object[0]));
        }
        
        IFMEConfigurationPackage fmecp = new FMEConfigurationPackage(properties);

        // A filter with size zero is handled the same as a null filter.
        if (filter == null || filter.size() == 0)
        {
            // With no configuration filter everything is exported
            fmecp.addItem(exportSchedulingCategory());
            fmecp.addItem(exportNotificationCategory());
            fmecp.addItem(exportServiceCategory());
            fmecp.addItem(exportRepositoryCategory());
            fmecp.addItem(exportSecurityCategory());
            fmecp.addItem(exportSharedResourceCategory());
            fmecp.addItem(exportConfigurationCategory());
            fmecp.addItem(exportNamedConnectionCategory(null));
            fmecp.addItem(exportFavoriteCategory());
            fmecp.addItem(exportCleanupCategory());
            fmecp.addItem(exportTransformationCategory());
            fmecp.addItem(exportPasswordResetCategory());
            fmecp.addItem(exportVersionControlCategory());
            fmecp.addItem(exportAutomationCategory());
            fmecp.addItem(exportUserConfigCategory());
            fmecp.addItem(exportSystemEventCategory());
            fmecp.addItem(exportServerAppCategory());
            // The flag must be set before exportProjectCategory runs, so project shared resource
            // items do not add definitions or folders that the full shared resource category
            // already holds.
            exportAllSharedResource_ = true;
            // Projects come last so their items are merged into categories that already exist; the
            // get-or-create helpers and URI checks then skip anything already exported.
            exportProjectCategory(fmecp);
        }
        //only export the values created in the filter
        else
        {
            // Each filter key selects one whole category; the order of these checks matters only
            // for shared_resource, named_connection and project, described below.
            if(filter.contains("scheduling")) 
            {
                fmecp.addItem(exportSchedulingCategory());
            }

            if(filter.contains("notification"))
            {
                fmecp.addItem(exportNotificationCategory());
            }

            if (filter.contains("service"))
            {
                fmecp.addItem(exportServiceCategory());
            }

            if(filter.contains("repository"))
            {
                fmecp.addItem(exportRepositoryCategory());
            }

            if(filter.contains("security"))
            {
                fmecp.addItem(exportSecurityCategory());
            }
            
            // Checked before the project block so exportAllSharedResource_ is already set when
            // project items are walked.
            if(filter.contains("shared_resource"))
            {
                exportAllSharedResource_ = true;
                fmecp.addItem(exportSharedResourceCategory());
            }
            
            // Kept in a local because, after projects are walked, it decides whether a second,
            // narrower named-connection export is needed.
            boolean exportAllNamedConnections = filter.contains("named_connection");
            if (exportAllNamedConnections)
            {
                fmecp.addItem(exportNamedConnectionCategory(null));
            }
            
            if(filter.contains("favorite"))
            {
                fmecp.addItem(exportFavoriteCategory());
            }
            
            if(filter.contains("cleanup"))
            {
                fmecp.addItem(exportCleanupCategory());
            }
            
            if(filter.contains("transformation"))
            {
                fmecp.addItem(exportTransformationCategory());
            }
            
            if(filter.contains("password_reset"))
            {
                fmecp.addItem(exportPasswordResetCategory());
            }

            if(filter.contains("version_control"))
            {
                fmecp.addItem(exportVersionControlCategory());
            }           
            
            if(filter.contains("automation"))
            {
                fmecp.addItem(exportAutomationCategory());
            }

            if(filter.contains("configuration_properties"))
            {
                fmecp.addItem(exportConfigurationCategory());
            }

            if(filter.contains("user_configuration"))
            {
                fmecp.addItem(exportUserConfigCategory());
            }

            if(filter.contains("system_event"))
            {
                fmecp.addItem(exportSystemEventCategory());
            }
            
            if(filter.contains("server_app"))
            {
                fmecp.addItem(exportServerAppCategory());
            }
            
            if(filter.contains("project"))
            {
                //Export out the projects requested specifically
                IFMEConfigurationFilter projectFilter = filter.get("project");
                // Passing the project sub-filter limits the export to the named projects; the same
                // call also fills namedConnectionNames_ as a side effect.
                exportProjectCategory(fmecp, projectFilter);
                //Only export the named connections if referenced by the project
                if (!exportAllNamedConnections && !namedConnectionNames_.isEmpty())
                {
                    fmecp.addItem(exportNamedConnectionCategory(namedConnectionNames_));
                }
            }
        }
        return fmecp;
    }

    private IFMEConfigurationItem exportServiceCategory() throws FMEServerException
    {
        // Every service visible to the identity under the All filter becomes one child item of the
        // service category.
        IFMEConfigurationItem item = new FMEConfigurationItem("categories", "service");
        List<IFMEService> services = repositoryManager_.getServices(identity_, "All");
        for (IFMEService service : services)
        {
            logger_.inform(409578, new Object[]{service.getName()});
            item.addItem(migBuilder_.buildServiceItem(service));
        }
        return item;
    }

    private IFMEConfigurationItem exportRepositoryCategory() throws FMEServerException
    {
        IFMEConfigurationItem category = new FMEConfigurationItem("categories", "repository");
        // Each repository becomes a full item with all of its workspaces, templates, custom
        // transformers and custom formats.
        List<IFMERepository> repositories = repositoryManager_.getRepositories(identity_);
        for (IFMERepository repository : repositories)
        {
            category.addItem(exportRepository(repository));
        }
        return category;
    }

    /**
     * Builds one repository item and nests its four kinds of child items under it; each child
     * export also adds its service registrations and a weak dependency on its owner.
     */
    private IFMEConfigurationItem exportRepository(IFMERepository repository) throws FMEServerException
    {
        logger_.inform(409579, new Object[]{repository.getName()});
        // Repository names are listed as given, while child items are listed as repository/name,
        // for example repository R with workspace W gives R/W.
        addContentListing("repositories", repository.getName());
        IFMEConfigurationItem item = migBuilder_.buildRepositoryItem(repository);
        
        String repName = repository.getName();
        // The All filter is passed for each child list so that every item in the repository is
        // included.
        List<IFMEWorkspace> workspaces = repositoryManager_.getWorkspacesView(repName, "All");
        for (IFMEWorkspace workspace : workspaces)
        {
            item.addItem(exportWorkspace(repName, workspace));
        }

        List<IFMETemplate> templates = repositoryManager_.getTemplatesView(repName, "All");
        for (IFMETemplate template : templates)
        {
            item.addItem(exportTemplate(repName, template));
        }

        List<IFMECustomTransformer> customTransformers = repositoryManager_.getCustomTransformersView(repName, "All");

        for (IFMECustomTransformer ct : customTransformers)
        {
            item.addItem(exportCustomTransformer(repName, ct));
        }
        
        List<IFMECustomFormat> customFormats = repositoryManager_.getCustomFormatsView(repName, "All");
        for (IFMECustomFormat cf : customFormats)
        {
            item.addItem(exportCustomFormat(repName, cf));
        }
        return item;
    }

    /**
     * Builds one workspace item, adds one child item for each service the workspace is registered
     * with, and records its owner as a weak dependency.
     */
    private IFMEConfigurationItem exportWorkspace(String repository, IFMEWorkspace workspace) throws FMEServerException
    {
        logger_.inform(409580, new Object[]{repository, workspace.getName()});
        addContentListing("workspaces", repository + "/" + workspace.getName());
        IFMEConfigurationItem item = migBuilder_.buildWorkspaceItem(repository, workspace, repositoryManager_);
        // Registrations are looked up by repository and item name, while their per-service
        // property values come from the workspace's own property accessor.
        exportServiceRegistrations(item, repository, workspace.getName(), workspace.getPropertyAccessor());
        //Add weak dependency to a remote user ID
        addUserIdWeakDependency(item, workspace.getUserName());
        return item;
    }

    /**
     * Same pattern as exportWorkspace for a custom transformer: build the item, attach service
     * registrations, then attach a weak owner dependency.
     */
    private IFMEConfigurationItem exportCustomTransformer(String repository, IFMECustomTransformer ct) throws FMEServerException
    {
        logger_.inform(409582, new Object[]{repository, ct.getName()});
        addContentListing("custom_transformers", repository + "/" + ct.getName());
        IFMEConfigurationItem item = migBuilder_.buildCustomTransformerItem(repository, ct, repositoryManager_);
        exportServiceRegistrations(item, repository, ct.getName(), ct.getPropertyAccessor());
        //Add weak dependency to a remote user ID
        addUserIdWeakDependency(item, ct.getUserName());
        return item;
    }

    /**
     * Same pattern as exportWorkspace for a template.
     */
    private IFMEConfigurationItem exportTemplate(String repository, IFMETemplate template) throws FMEServerException
    {
        logger_.inform(409581, new Object[]{repository, template.getName()});
        addContentListing("templates", repository + "/" + template.getName());
        IFMEConfigurationItem item =  migBuilder_.buildTemplateItem(repository, template, repositoryManager_);
        exportServiceRegistrations(item, repository, template.getName(), template.getPropertyAccessor());
        //Add weak dependency to a remote user ID
        addUserIdWeakDependency(item, template.getUserName());
        return item;
    }
    
    /**
     * Same pattern as exportWorkspace for a custom format.
     */
    private IFMEConfigurationItem exportCustomFormat(String repository, IFMECustomFormat cf) throws FMEServerException
    {
        logger_.inform(409583, new Object[]{repository, cf.getName()});
        addContentListing("custom_formats", repository + "/" + cf.getName());
        IFMEConfigurationItem item = migBuilder_.buildCustomFormatItem(repository, cf, repositoryManager_);
        exportServiceRegistrations(item, repository, cf.getName(), cf.getPropertyAccessor());
        //Add weak dependency to a remote user ID
        addUserIdWeakDependency(item, cf.getUserName());
        return item;
    }
    
    /**
     * Adds one registration child to the item for each service name the repository manager reports
     * for this repository item; no names means no children.
     */
    private void exportServiceRegistrations(IFMEConfigurationItem item, String repositoryName, String itemName, IFMEPropertyAccessor propertyAccessor) throws FMEServerException {
        List<String> services = repositoryManager_.getItemRegisteredServicesNames(repositoryName, itemName);
        
        for (String service : services) {
            item.addItem(exportServiceRegistration(service, propertyAccessor));
        }
    }
    
    /**
     * Builds a registration item that depends on the service entry in the service category, and
     * copies the item's per-service user properties into a fresh accessor. For service S the
     * properties come from category S_FMEUSERPROPDATA, so each registration holds only the values
     * for its own service.
     */
    private IFMEConfigurationItem exportServiceRegistration(String service, IFMEPropertyAccessor propertyAccessor) {
        FMEConfigurationItem item = new FMEConfigurationItem("item_service_registrations", service);
        // A strong dependency path to categories/service/services/<service>, so the registration
        // points at the service item it needs.
        item.addDependency(new String[]{"categories", "service", "services", service});
        String propertyCategory = service + "_FMEUSERPROPDATA";
        FMEPropertyAccessor subPropertyAccessor = new FMEPropertyAccessor();
        for (IFMEProperty property : propertyAccessor.getAllPropertyObjects(propertyCategory)) {            
            subPropertyAccessor.setProperty(property);
        }
        item.addItem(migBuilder_.buildPropertyAccessorItem(subPropertyAccessor));
        return item;
    }

    private IFMEConfigurationItem exportNotificationCategory() throws FMEServerException
    {
        IFMEConfigurationItem category = new FMEConfigurationItem("categories", "notification");

        // The topic count is taken first and used as the page size from offset 0, so all topics
        // are fetched in a single call.
        List<IFMETopic> topics = notificationManager_.getTopics(identity_, 0, notificationManager_.getNumTopics(identity_.getID()));
        for (IFMETopic topic : topics)
        {
            category.addItem(exportTopic(topic));
        }

        // Subscriber and publisher maps are keyed by name; only their values are used, and each
        // becomes a protocol item with its subscriptions or publications nested under it.
        Map<String, IFMESubscriberConfig> subscriberConfigs = notificationManager_.getUserSubscriberConfigs(identity_);
        for (IFMESubscriberConfig subscriberConfig : subscriberConfigs.values())
        {
            category.addItem(exportSubscriber(subscriberConfig));
        }

        Map<String, IFMEPublisherConfig> publisherConfigs = relayManager_.getUserPublisherConfigs(identity_);
        for (IFMEPublisherConfig publisherConfig : publisherConfigs.values())
        {
            category.addItem(exportPublisher(publisherConfig));
        }
        return category;
    }

    /**
     * Exports a full topic definition and records it in the topics listing.
     */
    private IFMEConfigurationItem exportTopic(IFMETopic topic)
    {
        logger_.inform(409575, new Object[]{topic.getName()});
        addContentListing("topics", topic.getName());
        return migBuilder_.buildTopicItem(topic);
    }

    /**
     * Builds a reference item only: it carries no topic content, just a dependency on
     * categories/notification/topics/<name>, so a subscription or publication can point at a topic
     * exported elsewhere.
     */
    private IFMEConfigurationItem exportTopic(String topicType, String topicName)
    {
        FMEConfigurationItem item = new FMEConfigurationItem(topicType, topicName);
        item.addDependency(new String[]{"categories", "notification", "topics", topicName});
        return item;
    }

    /**
     * Builds the subscriber protocol item and nests one item for each of its subscriptions.
     */
    private IFMEConfigurationItem exportSubscriber(IFMESubscriberConfig subscriberConfig)
    {
        IFMESubscriber subscriber = subscriberConfig.getSubscriber();
        IFMEConfigurationItem item = migBuilder_.buildSubscriberItem(subscriber);

        for (IFMESubscription config : subscriberConfig.getSubscriptions())
        {
            item.addItem(exportSubscriberConfig(subscriber, config));
        }
        return item;
    }

    /**
     * Builds one subscription item, attaches local files its settings point at, and adds reference
     * items for the topics it listens to and notifies on success and on failure.
     */
    private IFMEConfigurationItem exportSubscriberConfig(IFMESubscriber subscriber, IFMESubscription config)
    {
        logger_.inform(409576, new Object[]{config.getName()});
        addContentListing("subscriptions", config.getName());
        IFMEConfigurationItem item = migBuilder_.buildSubscriptionItem(config);

        // get file references
        IFMEPropertyAccessor accessor = subscriber.getPropertyAccessor();
        // The subscriber's schema says which settings are files; only properties whose gui_type is
        // FILE_UPLOAD or FILE_OR_URL are checked.
        for (IFMEProperty property : accessor.getAllPropertyObjects("FMESUBSCRIBERSCHEMA"))
        {
            if ("FILE_UPLOAD".equals(property.getAttribute("gui_type"))
                    || "FILE_OR_URL".equals(property.getAttribute("gui_type")))
            {
                IFMEPropertyAccessor configAccessor = config.getPropertyAccessor();
                String path = configAccessor.getProperty("FMESUBSCRIBERDATA", property.getName());
                // The raw setting value is resolved to a file system path by the subscription file
                // helper before it is checked.
                path = subscriptionFileSys_.evaluateSubscriptionPath(config, path);

                File file = new File(path);
                // Only an existing regular file is attached; a missing path, a directory or a
                // value that does not resolve to a local file is skipped without any message.
                if (file.exists() && file.isFile())
                {
                    item.addFile(new FMEConfigurationItemFile("subscription_files", property.getName(), file));
                }
            }
        }

        // add dependencies to topics
        for (String topic : config.getAssignedTopics())
        {
            // Three topic lists map to three reference item types, so an importer can tell
            // registrations, success topics and failure topics apart.
            item.addItem(exportTopic("topic_registrations", topic));
        }
        for (String topic : config.getTopicsToNotifyOnSuccess())
        {
            item.addItem(exportTopic("success_topic", topic));
        }
        for (String topic : config.getTopicsToNotifyOnFailure())
        {
            item.addItem(exportTopic("failure_topic", topic));
        }
        return item;
    }

    /**
     * Builds the publisher protocol item and nests one item for each of its publications.
     */
    private IFMEConfigurationItem exportPublisher(IFMEPublisherConfig publisherConfig)
    {
        IFMEPublisher publisher = publisherConfig.getPublisher();
        IFMEConfigurationItem item = migBuilder_.buildPublisherItem(publisher);

        List<IFMEPublication> configs = publisherConfig.getPublications();
        for (IFMEPublication config : configs)
        {
            item.addItem(exportPublisherConfiguration(config));
        }
        return item;
    }

    /**
     * Builds one publication item with reference items for its assigned topics, success topics and
     * failure topics, like exportSubscriberConfig but with no file handling.
     */
    private IFMEConfigurationItem exportPublisherConfiguration(IFMEPublication config)
    {
        logger_.inform(409577, new Object[]{config.getName()});
        addContentListing("publications", config.getName());
        IFMEConfigurationItem item = migBuilder_.buildPublicationItem(config);

        // add dependencies to topics
        for (String topic : config.getAssignedTopics())
        {
            item.addItem(exportTopic("topic_registrations", topic));
        }
        for (String topic : config.getTopicsToNotifyOnSuccess())
        {
            item.addItem(exportTopic("success_topic", topic));
        }
        for (String topic : config.getTopicsToNotifyOnFailure())
        {
            item.addItem(exportTopic("failure_topic", topic));
        }
        return item;
    }

    private IFMEConfigurationItem exportSchedulingCategory() throws FMEServerException
    {
        IFMEConfigurationItem category = new FMEConfigurationItem("categories", "scheduling");
        // Every task category known to the schedule manager is visited; empty ones add nothing to
        // the scheduling category.
        List<String> taskCategories = scheduleManager_.getAllTaskCategories();
        for (String taskCategory : taskCategories)
        {
            exportTaskCategory(category, taskCategory);
        }
        return category;
    }

    /**
     * Adds a task category item holding the category's transformation tasks. The category item is
     * still added when tasks exist but none of them is a transformation task, in which case it has
     * no children.
     */
    private void exportTaskCategory(IFMEConfigurationItem parentItem, String category) throws FMEServerException
    {
        List<IFMETask> tasks = scheduleManager_.getTasksByCategory(identity_, category);
        // Returning here means a category with no tasks for this identity leaves no empty item in
        // the package.
        if (tasks.isEmpty())
        {
            return;
        }
        IFMEConfigurationItem item = new FMEConfigurationItem("task_categories", category);
        for (IFMETask task : tasks)
        {
        	// Only tasks whose configuration is a transformation task config are exported; every
        	// other task kind is skipped.
        	boolean exportable = (task.getTaskConfig() instanceof IFMETransformationTaskConfig) ? true : false;
            if (!exportable)
            {
                continue;
            }
            item.addItem(exportTask(category, task));
        }
        parentItem.addItem(item);
    }

    /**
     * Builds a task item, lists it as category/name, and records the task's user as a weak
     * dependency.
     */
    private IFMEConfigurationItem exportTask(String category, IFMETask task) throws FMEServerException
    {
        logger_.inform(409574, new Object[]{category, task.getTaskConfig().getName()});
        addContentListing("schedule_tasks", category + "/" + task.getTaskConfig().getName());
        IFMEConfigurationItem item = migBuilder_.buildTaskItem(task);
        
        //Add weak dependency to a remote user ID
        String userID = scheduleManager_.getTaskUserID(category, item.getName());
        addUserIdWeakDependency(item, userID);
        
        return item;
    }

    private IFMEConfigurationItem exportSecurityCategory() throws FMEServerException
    {
        FMEConfigurationItem securityCategory = new FMEConfigurationItem("categories", "security");

        // All roles, all user accounts, all USER-type tokens, all security categories and all LDAP
        // servers go into the security category, in that order.
        for (IFMEUserRole role : securityManager_.getAllUserRoles())
        {
        	if (shouldNotExportRole(role.getName()))
        	{
        		continue;
        	}
            securityCategory.addItem(exportUserRole(role));
        }

        for (IFMEUserAccount account : securityManager_.getAllUserAccounts())
        {
            securityCategory.addItem(exportUserAccount(account));
        }

        // Null name and filter arguments here fetch USER-type tokens across all users rather than
        // for one user.
        for (IFMEUserToken token : securityManager_.getUserTokens(null, FMETokenType.USER, null, null))
        {
            securityCategory.addItem(exportUserToken(token));
        }

        for (IFMECategory category : securityManager_.getCategories())
        {
            securityCategory.addItem(exportSecurityCategory(category));
        }

        for (IFMELdapServer ldapServer : ldapSecurityManager_.retrieveLdapServers())
        {
            securityCategory.addItem(exportLdapServer(ldapServer));
        }

        return securityCategory;
    }

	/**
	 * True only when both tests pass, for example "token:x Password Reset - y" is skipped, while
	 * "Password Reset - y" without the token: prefix is still exported.
	 */
	private boolean shouldNotExportRole(String roleName)
	{
		return roleName.startsWith("token:") && roleName.contains("Password Reset - ");
	}

    /**
     * Builds a role item together with any LDAP link the LDAP manager reports for the role name.
     */
    private IFMEConfigurationItem exportUserRole(IFMEUserRole role) throws FMEServerException
    {
        logger_.inform(409584, new Object[]{role.getName()});
        addContentListing("roles", role.getName());
        Object[] ldapLink = ldapSecurityManager_.getLinkedUserRole(role.getName());
        return migBuilder_.buildUserRoleItem(role, ldapLink);
    }

    /**
     * Builds a user account item with its LDAP link and adds a registration item for each assigned
     * role.
     */
    private IFMEConfigurationItem exportUserAccount(IFMEUserAccount account) throws FMEServerException
    {
        logger_.inform(409585, new Object[]{account.getUserName()});
        addContentListing("users", account.getUserName());
        Object[] ldapLink = ldapSecurityManager_.getLinkedUserAccount(account.getUserName());
        IFMEConfigurationItem item = migBuilder_.buildUserAccountItem(account, ldapLink);

        // export role dependencies
        List<String> roles = account.getAssignedUserRoles();
        for (String role : roles)
        {
            item.addItem(exportRoleRegistration(role));
        }
        return item;
    }

    private IFMEConfigurationItem exportUserToken(IFMEUserToken token)
    {
        // The token is cast to the concrete FMEUserToken to read its user name for the log, so
        // this method expects that implementation.
        logger_.inform(409586, new Object[]{token.getName(), ((FMEUserToken)token).getUserName()});
        return migBuilder_.buildUserTokenItem(token);
    }

    /**
     * Builds a security category item with its permission lists, the role permission assignments
     * for every role, and one item for each application resource with its own role assignments.
     */
    private IFMEConfigurationItem exportSecurityCategory(IFMECategory category) throws FMEServerException
    {
        logger_.inform(409587, new Object[]{category.getName()});
        IFMEConfigurationItem item = migBuilder_.buildCategoryItem(category);

        List<IFMEPermission> categoryPermissions = category.getCategoryPermissions();
        List<IFMEPermission> resourcePermissions = category.getResourcePermissions();

        // export all the permission dependencies
        for (IFMEPermission permission : categoryPermissions)
        {
            item.addItem(new FMEConfigurationItem("category_permissions", permission.getName()));
        }
        for (IFMEPermission permission : resourcePermissions)
        {
            item.addItem(new FMEConfigurationItem("resource_permissions", permission.getName()));
        }

        // Export the role permission assignments
        List<String> roles = new ArrayList<String>();
        for (IFMEUserRole role : securityManager_.getAllUserRoles())
        {
            roles.add(role.getName());
        }
        logger_.inform(409588, new Object[]{category.getName(), StringUtils.join(roles, ", ")});
        for (String role : roles)
        {
            List<String> assignedPermissions = category.getAssignedPermissions(role);
            // Category-level assignments use the category permission list;
            // exportApplicationResource below uses the resource permission list instead.
            exportRolePermission(item, role, categoryPermissions, assignedPermissions);
        }

        // export the application resources
        for (IFMEApplicationResource appResource : securityManager_.getApplicationResources(category.getName()))
        {
            item.addItem(exportApplicationResource(category, appResource, roles));
        }
        return item;
    }
    
    /**
     * Export the configuration properties.
     * 
     * @return IFMEConfigurationItem The config item exported
     */
    private IFMEConfigurationItem exportConfigurationCategory() throws FMEServerException
    {
        // Holds two children: password rules, then system email settings.
        FMEConfigurationItem configurationCategory = new FMEConfigurationItem("categories", "configuration_properties");
        
        //Export Password Expiration information
        configurationCategory.addItem(exportPasswordRules());
        
        //Export System Email Configuration
        configurationCategory.addItem(exportSystemEmail());
        
        return configurationCategory;
    }
    
    private IFMEConfigurationItem exportPasswordRules() throws FMEServerException
    {
        logger_.inform(409737, new Object[0]);
        // The builder reads the password rules from the configuration manager itself, so no value
        // is fetched here.
        return migBuilder_.buildPasswordRulesExport(configurationManager_);
    }
    
    private IFMEConfigurationItem exportSystemEmail() throws FMEServerException
    {
        logger_.inform(409742, new Object[0]);
        IFMESystemEmail systemEmail = configurationManager_.getSystemEmail();
        return migBuilder_.buildSystemEmail(systemEmail);
    }

    /**
     * Builds an application resource item and adds the resource-level permission assignments for
     * each role in the given list.
     */
    private IFMEConfigurationItem exportApplicationResource(IFMECategory category, IFMEApplicationResource appResource, List<String> roles)
    {
        IFMEConfigurationItem item = migBuilder_.buildApplicationResourceItem(appResource);
        List<IFMEPermission> resourcePermissions = category.getResourcePermissions();
        // Export the resource permission assignments
        logger_.inform(409699, new Object[]{appResource.getCategory(), appResource.getName(), StringUtils.join(roles, ", ")});
        for (String roleName : roles)
        {
            List<String> assignedPermissions = appResource.getAssignedPermissions(roleName);
            exportRolePermission(item, roleName, resourcePermissions, assignedPermissions);
        }
        return item;
    }

    /**
     * Adds a role_permissions item for the role under the parent, with a dependency on the role's
     * security entry and one child for each permission that is both in the list and assigned. For
     * example permissions [access, manage] with assigned [manage, other] give a single child,
     * manage; other is ignored because it is not in the list.
     */
    private void exportRolePermission(IFMEConfigurationItem parentItem, String role, List<IFMEPermission> permissions, List<String> assignedPermissions)
    {
        FMEConfigurationItem item = new FMEConfigurationItem("role_permissions", role);
        item.addDependency(new String[]{"categories", "security", "roles", role});
        for (IFMEPermission permission : permissions)
        {
            if (assignedPermissions.contains(permission.getName()))
            {
                item.addItem(new FMEConfigurationItem("permissions", permission.getName()));
            }
        }

        // only export if there were permissions
        if (!item.getItems().isEmpty())
        {
            parentItem.addItem(item);
        }
    }

    /**
     * Reference item only: it records that a user holds this role through a dependency on
     * categories/security/roles/<role>.
     */
    private IFMEConfigurationItem exportRoleRegistration(String role)
    {
        FMEConfigurationItem item = new FMEConfigurationItem("user_role_registrations", role);
        item.addDependency(new String[]{"categories", "security", "roles", role});
        return item;
    }

    /**
     * Delegates to the builder; no listing entry is recorded for LDAP servers.
     */
    private IFMEConfigurationItem exportLdapServer(IFMELdapServer ldapServer)
    {
        return migBuilder_.buildLdapServerItem(ldapServer);
    }

    private IFMEConfigurationItem exportSharedResourceCategory() throws FMEServerException
    {
        FMEConfigurationItem sharedResourceCategory = new FMEConfigurationItem("categories", "shared_resource");

        // The shared resource count is used as the page size from offset 0, so all resources are
        // fetched in a single call.
        List<IFMESharedResource> sharedResources = sharedResourceManager_.getSharedResources(identity_, 0, sharedResourceManager_.getNumSharedResources(identity_));
        for (IFMESharedResource sharedResource : sharedResources)
        {
            sharedResourceCategory.addItem(exportSharedResource(sharedResource));
        }
        return sharedResourceCategory;
    }

    /**
     * Builds a shared resource item and, for migratable resources only, attaches the whole root
     * folder "/" as one folder item; resources that cannot be migrated export only their
     * definition.
     */
    private IFMEConfigurationItem exportSharedResource(IFMESharedResource sharedResource) throws FMEServerException
    {
        logger_.inform(409589, new Object[]{sharedResource.getName()});
        IFMEConfigurationItem sharedResourceItem = migBuilder_.buildSharedResourceItem(sharedResource);

        if (sharedResource.isMigratable()) {
            // get files in migratable shared resource
            logger_.inform(409590, new Object[]{sharedResource.getName(), "/"});
            IFMEConfigurationItem folder = exportSharedResourceFolder(sharedResource, "/");
            sharedResourceItem.addItem(folder);
        }

        return sharedResourceItem;
    }

    /**
     * Builds a folder item from the file info at the path and attaches the matching directory on
     * disk as a directory entry of that item.
     */
    private IFMEConfigurationItem exportSharedResourceFolder(IFMESharedResource sharedResource, String path) throws FMEServerException
    {
        IFMEPath folderPath = new FMEPath(path);
        IFMEFileInfo folderFileInfo = sharedResourceFileSystemManager_.getFileInfo(sharedResource.getName(), folderPath);

        IFMEConfigurationItem item = migBuilder_.buildSharedResourceFileInfoItem(folderFileInfo);

        // give the folder item a unique name
        item.setName(UUID.randomUUID().toString());

        File folder = sharedResourceFileSystemManager_.getFile(sharedResource.getName(), folderPath);
        item.addDirectory(new FMEConfigurationItemFile("shared_resource_dirs", folder.getName(), folder));
        
        return item;
    }
    
    /**
     * Exports named connections to a file in the temp folder and attaches that file to a new
     * category item. A null set exports every connection; a non-null set exports only those names
     * and also adds an owner item for each. Both export flags are the inverse of
     * excludeSensitiveData_, so excluding sensitive data turns both off.
     */
    private IFMEConfigurationItem exportNamedConnectionCategory(Set<String> connectionNames) throws FMEServerException
    {
        FMEConfigurationItem namedConnectionCategory = new FMEConfigurationItem("categories", "named_connection");
        
        File folder = new File(tmpFolder_ + File.separator + "namedConnections");
        // The manager writes into this folder; because the file lives under the temp folder, it is
        // removed after the zip is made.
        folder.mkdirs();
        String exportedFile;
        try
        {
            if(excludeSensitiveData_ == true)
            {
                logger_.inform(409704, new Object[0]);
                logger_.inform(409714, new Object[0]);
            }
            
            if (connectionNames == null)
            {
                logger_.inform(409591, new Object[0]);
                exportedFile = namedConnectionManager_.exportNamedConnections(folder, !excludeSensitiveData_, !excludeSensitiveData_);            
            }
            else
            {
                logger_.inform(409592, new Object[]{StringUtils.join(connectionNames, ", ")});
                exportedFile =  namedConnectionManager_.exportNamedConnections(connectionNames, folder, !excludeSensitiveData_, !excludeSensitiveData_);
            }
        }
        catch (FMEServerException e)
        {
            // The failure is logged as a warning and the same exception is rethrown, so the whole
            // export stops.
            logger_.warn(409527, new Object[]{e.getLocalizedMessage()});
            throw e;
        }
        // The manager returns the path of the file it wrote, and the package entry is named after
        // that file.
        File file = new File(exportedFile);
        namedConnectionCategory.addFile(new FMEConfigurationItemFile("named_connection_files", file.getName(), file));
        
        // if list is specific, export connection owners
        if (connectionNames != null)
        {
            for (String name : connectionNames)
            {
                IFMENamedConnection connection = namedConnectionManager_.getNamedConnection(identity_, name);
                namedConnectionCategory.addItem(exportNamedConnectionOwner(connection));
            }
        }
        return namedConnectionCategory;
    }

    private IFMEConfigurationItem exportNamedConnectionOwner(IFMENamedConnection connection)
    {
        return migBuilder_.buildNamedConnectionOwner(connection);
    }
     
    /**
     * When a user ID is present, adds a weak dependency on categories/security/users/<id> and
     * copies the ID into the username attribute; a null ID leaves the item unchanged. The cast
     * means the item must be an FMEConfigurationItem.
     */
    private void addUserIdWeakDependency(IFMEConfigurationItem item, String userID) {
        FMEConfigurationItem configItem = (FMEConfigurationItem)item;
        if (userID != null) {
            configItem.addDependency(new String[]{"categories", "security", "users", userID}, IFMEConfigurationItemDependency.Type.WEAK);
            configItem.setStringAttribute("username", userID);
        }
    }

    private IFMEConfigurationItem exportFavoriteCategory() throws FMEServerException
    {
        FMEConfigurationItem favoriteCategory = new FMEConfigurationItem("categories", "favorite");

        List<IFMEUserAccount> accounts = securityManager_.getAllUserAccounts();

        for (IFMEUserAccount account : accounts)
        {
            logger_.inform(409593, new Object[]{account.getUserName()});
            // For each user, the favorites count is read first and used as the page size from
            // offset 0, so all of that user's favorites are fetched at once.
            List<IFMEItemSummary> favoriteItems = repositoryManager_.getFavoriteItemSummariesByUser(account.getUserName(), 0, repositoryManager_.getNumFavoriteItemSummariesByUser(account.getUserName()) );
            for (IFMEItemSummary item : favoriteItems)
            {
                favoriteCategory.addItem(migBuilder_.buildFavoriteRepoItem(item, account));
            }
        }
        return favoriteCategory;
    }
    
    private IFMEConfigurationItem exportCleanupCategory() throws FMEServerException
    {

        FMEConfigurationItem cleanupCategory = new FMEConfigurationItem("categories", "cleanup");

        // The cleanup configuration is added as the first child, before any task.
        cleanupCategory.addItem(exportCleanupConfig());
        
        List<IFMECleanupTask> cleanupTasks = cleanupManager_.getTasks();
        
        for (IFMECleanupTask task : cleanupTasks)
        {
            IFMEConfigurationItem item = exportCleanupTask(task);

            // A null result means exportCleanupTask did not recognise the task kind; such tasks
            // are left out of the package.
            if (item != null)
            {
                cleanupCategory.addItem(item);
            }
        }
        return cleanupCategory;
    }
    
    private IFMEConfigurationItem exportCleanupConfig() throws FMEServerException
    {
        IFMECleanupConfig config = cleanupManager_.getCleanupConfig();
        
        return migBuilder_.buildCleanupConfig(config);
    }
    
    /**
     * Chooses the builder method by the task's runtime type, checked in this order: job history,
     * file, expired token, system event history, automation logs. Any other kind logs warning
     * 409530 and returns null. The listing entry category/name is recorded before the type check,
     * so an unrecognised task is still listed.
     */
    private IFMEConfigurationItem exportCleanupTask(IFMECleanupTask cleanupTask)
    {
        logger_.inform(409594, new Object[]{cleanupTask.getCategory(), cleanupTask.getName()});
        addContentListing("cleanup_tasks", cleanupTask.getCategory() + "/" + cleanupTask.getName());
        if (cleanupTask instanceof IFMEDeleteJobHistoryTask)
        {
            return migBuilder_.buildDeleteJobTask((IFMEDeleteJobHistoryTask) cleanupTask);
        }
        else if (cleanupTask instanceof IFMEDeleteFileTask)
        {
            return migBuilder_.buildDeleteFileTask((IFMEDeleteFileTask) cleanupTask);
        }
        else if (cleanupTask instanceof IFMEDeleteExpiredTokenTask)
        {
            return migBuilder_.buildDeleteTokenTask((IFMEDeleteExpiredTokenTask) cleanupTask);
        }
        else if (cleanupTask instanceof IFMEDeleteSystemEventHistoryTask)
        {
            return migBuilder_.buildDeleteSystemEventTaskExport((IFMEDeleteSystemEventHistoryTask) cleanupTask);
        }
        else if (cleanupTask instanceof IFMEDeleteAutomationLogsTask)
        {
            return migBuilder_.buildDeleteAutomationLogsTask((IFMEDeleteAutomationLogsTask) cleanupTask);
        }
        
        logger_.warn(409530, new Object[]{cleanupTask.getName()});
        return null;
    }
    
    private IFMEConfigurationItem exportTransformationCategory() throws FMEServerException
    {
        FMEConfigurationItem transformationCategory = new FMEConfigurationItem("categories", "transformation");

        // Each job router tag becomes one item in the transformation category.
        List<IFMEJobRouterTag> tags = jobRouterManager_.getAllTags();
        
        for (IFMEJobRouterTag tag : tags)
        {
            IFMEConfigurationItem item = exportJobRouterTag(tag);
            transformationCategory.addItem(item);
        }
        return transformationCategory;
    }

    private IFMEConfigurationItem exportJobRouterTag(IFMEJobRouterTag tag)
    {
        logger_.inform(409595, new Object[]{tag.getName()});
        return migBuilder_.buildJobRouterTag(tag);
    }
    
    private IFMEConfigurationItem exportPasswordResetCategory() throws FMEServerException
    {
        FMEConfigurationItem passwordResetCategory = new FMEConfigurationItem("categories", "password_reset");

        // The category always holds exactly one child, built from the current password reset
        // settings.
        passwordResetCategory.addItem(migBuilder_.buildPasswordReset(passwordResetManager_.getPasswordReset()));
        
        return passwordResetCategory;
    }
    
    private IFMEConfigurationItem exportVersionControlCategory() throws FMEServerException
    {
        FMEConfigurationItem versionControlCategory = new FMEConfigurationItem("categories", "version_control");

        // The category always holds exactly one child, built from the current version control
        // settings.
        versionControlCategory.addItem(migBuilder_.buildVersionControl(versionControlManager_.getVersionControl()));
        
        return versionControlCategory;
    }
    
    private IFMEConfigurationItem exportUserConfigCategory() throws FMEServerException
    {
        FMEConfigurationItem userUIConfigCategory = new FMEConfigurationItem("categories", "user_configuration");
        
        // Each user's UI configuration becomes one child item; none are filtered out.
        List<UserConfig> uiConfigs = securityManager_.getAllUserUIConfigs();
        for(UserConfig uiConfig : uiConfigs)
        {
            IFMEConfigurationItem item = exportUserConfig(uiConfig);
            userUIConfigCategory.addItem(item);
        }
        
        return userUIConfigCategory;
    }
    
    private IFMEConfigurationItem exportUserConfig(UserConfig config)
    {
        logger_.inform(409738, new Object[]{config.getUserName()});
        return migBuilder_.buildUserConfig(config);
    }
    
    private IFMEConfigurationItem exportAutomationCategory() throws FMEServerException
    {
        FMEConfigurationItem automationCategory = new FMEConfigurationItem("categories", "automation");
        
        // Only automations visible to the calling identity's ID are exported.
        List<IFMEAutomation> automations = automationManager_.getAutomations(identity_.getID());
        
        for(IFMEAutomation automation : automations)
        {
            // Links, nodes, globals and thumbnail are fetched by automation ID and passed to the
            // builder together, so each automation item is complete on its own.
            List<IFMEAutomationLink> links = automationManager_.getLinks(automation.getId());
            List<IFMEAutomationNode> nodes = automationManager_.getNodes(automation.getId());
            Map<String, String> globals = automationManager_.getGlobals(automation.getId());
            String thumbnail = automationManager_.getThumbnail(automation.getId());
            IFMEConfigurationItem item = exportAutomation(automation, links, nodes, globals, thumbnail);
            automationCategory.addItem(item);
        }
        return automationCategory;
    }
    
    /**
     * Logs and lists the automation by name, then builds the item from its parts.
     */
    private IFMEConfigurationItem exportAutomation(IFMEAutomation automation, List<IFMEAutomationLink> links, List<IFMEAutomationNode> nodes, Map<String, String> globals, String thumbnail)
    {
        logger_.inform(409725, new Object[]{automation.getName()});
        addContentListing("automations", automation.getName());
        return migBuilder_.buildAutomation(automation, links, nodes, globals, thumbnail);
    }
    
    private IFMEConfigurationItem exportSystemEventCategory() throws FMEServerException
    {
        FMEConfigurationItem sysEventCategory = new FMEConfigurationItem("categories", "system_event");

        List<IFMESystemEventConfig> configs = systemEventManager_.getEventConfigs(0, systemEventManager_.getNumEventConfigs());
        
        for(IFMESystemEventConfig config : configs)
        {
            IFMEConfigurationItem item = exportSystemEventConfig(config);
            sysEventCategory.addItem(item);
        }
        
        return sysEventCategory;
    }
    
    private IFMEConfigurationItem exportSystemEventConfig(IFMESystemEventConfig config)
    {
        logger_.inform(409745, new Object[]{config.getName()});
        return migBuilder_.buildSystemEventConfig(config);
    }
    
    private IFMEConfigurationItem exportServerAppCategory() throws FMEServerException
    {
        FMEConfigurationItem serverAppCategory = new FMEConfigurationItem("categories", "server_app");

        // The true argument is passed through to the apps manager when listing all server apps for
        // this identity.
        List<IFMEServerApp> apps = serverAppsManager_.getServerAppsAll(identity_, true);
        
        for(IFMEServerApp app : apps)
        {
            IFMEConfigurationItem item = exportServerApp(app);
            serverAppCategory.addItem(item);
        }
        
        return serverAppCategory;
    }
    
    /**
     * Builds a server app item, then tries to attach its icon and heading image files; either file
     * is simply missing when its export fails.
     */
    private IFMEConfigurationItem exportServerApp(IFMEServerApp app) throws FMEServerException
    {
        logger_.inform(409759, new Object[]{app.getName()});
        IFMEConfigurationItem appItem = migBuilder_.buildServerApp(app);
        exportServerAppIcon(appItem, app.getName());
        exportServerAppHeadingImage(appItem, app.getName());
        return appItem;
    }
    
    private void exportServerAppIcon(IFMEConfigurationItem appItem, String appName) throws FMEServerException
    {
        File folder = new File(tmpFolder_ + File.separator + "appicon");
        folder.mkdirs();
        // The file is named <app>_icon with no extension, for example app "A" gives A_icon, in a
        // shared appicon folder under the temp root.
        File iconFile = new File(folder, appName + "_icon");
        // The file is attached only when the apps manager reports that it wrote the icon.
        if (serverAppsManager_.exportAppIcon(appName, iconFile))
        {
            appItem.addFile(new FMEConfigurationItemFile("icons", iconFile.getName(), iconFile));
        }
    }
    
    private void exportServerAppHeadingImage(IFMEConfigurationItem appItem, String appName) throws FMEServerException
    {
        File folder = new File(tmpFolder_ + File.separator + "headingimage");
        folder.mkdirs();
        // Named <app>_headingimage in the headingimage folder; it is attached only when the apps
        // manager reports success.
        File headingImageFile = new File(folder, appName + "_headingimage");
        if (serverAppsManager_.exportAppHeadingImage(appName, headingImageFile))
        {
            appItem.addFile(new FMEConfigurationItemFile("headingimage", headingImageFile.getName(), headingImageFile));
        }
    }

    /**
     * Full project export: the project category is added to the package first, because
     * exportProjectToPackage looks it up by type and name to attach each project.
     */
    private void exportProjectCategory(IFMEConfigurationPackage outputPkg) throws FMEServerException
    {
        FMEConfigurationItem projectCategory = new FMEConfigurationItem("categories", "project");
        outputPkg.addItem(projectCategory);

        // All projects visible to the identity are fetched; each one then pulls in what its items
        // reference.
        List<IFMEProject> projects = projectManager_.getProjectsAll(identity_, true, identity_.getID());

        for (IFMEProject project : projects)
        {
            exportProjectToPackage(outputPkg, project);
        }
    }
    
    /**
     * Filtered project export: each child of the filter names one project to export; a null filter
     * falls back to the full export.
     */
    private void exportProjectCategory(IFMEConfigurationPackage outputPkg, IFMEConfigurationFilter filter) throws FMEServerException
    {
        if (filter == null)
        {
            exportProjectCategory(outputPkg);
            return;
        }
        FMEConfigurationItem projectCategory = new FMEConfigurationItem("categories", "project");
        // As in the full export, the category must be in the package before any project is
        // attached to it.
        outputPkg.addItem(projectCategory);

        for (IFMEConfigurationFilter projectFilter : filter.getChildren())
        {
            IFMEProject project = projectManager_.getProject(identity_, projectFilter.getName());
            exportProjectToPackage(outputPkg, project);
        }
    }
    
    /**
     * Exports a project to an output package
     * 
     * @param outputPkg Package to export the project to
     * @param project Project to be exported
     * @return The exported project configuration item
     */
    private IFMEConfigurationItem exportProjectToPackage(IFMEConfigurationPackage outputPkg, IFMEProject project) throws FMEServerException
    {
        // Listing and logging use the project name, for example project P is listed under projects
        // as P.
        logger_.inform(409596, new Object[]{project.getName()});
        addContentListing("projects", project.getName());
        IFMEConfigurationItem item = exportProject(project);
        // Looks up the project category created by exportProjectCategory; if that category is
        // missing, this returns null and addItem fails.
        IFMEConfigurationItem projectCategory = outputPkg.getItem("categories", "project");
        projectCategory.addItem(item);

        // Per-project icons are named <project>_icon.png, separate from the single icon.png used
        // for project metadata in exportPackage.
        exportProjectIcon(item, project.getName());

        // Walking the project's items may pull in other categories and sub-projects, so the
        // package keeps growing after this item is attached.
        exportProjectItems(outputPkg, project);
        
        return item;
    }
    
    private IFMEConfigurationItem exportProject(IFMEProject project)
    {
        return migBuilder_.buildProject(project);
    }
    
    private void exportProjectIcon(IFMEConfigurationItem projectItem, String projectName) throws FMEServerException
    {
        File folder = new File(tmpFolder_ + File.separator + "projects");
        folder.mkdirs();
        File iconFile = new File(folder, projectName + "_icon.png");
        if (projectManager_.exportProjectIcon(projectName, iconFile))
        {
            projectItem.addFile(new FMEConfigurationItemFile("project_icons", iconFile.getName(), iconFile));
        }
    }
    
    /**
     * Walks the project's items in two passes. The first pass handles only user accounts and
     * roles, adding them to the security category and collecting every role name; the second pass
     * exports the referenced resources and, for each, the permissions of the collected roles.
     * Roles must be gathered first because each resource's permission export needs the full set.
     * Item kinds not matched in a pass are ignored there.
     */
    private void exportProjectItems(IFMEConfigurationPackage outputPkg, IFMEProject project) throws FMEServerException
    {
        // Role names collected in the first pass; every permission export in the second pass is
        // limited to these roles.
        Set<String> userRoles = new HashSet<String>();
        // Stays null when the project has no user or role items, and every permission export below
        // then returns early.
        IFMEConfigurationItem securityCategoryItem = null;
        
        for (IFMEProjectItem item : project.getItems())
        {
            switch (item.getType())
            {
                case USERACCOUNT:
                {
                    String userName = item.getItemName();
                    // Each user has a personal role named user:<name>, for example user jo uses
                    // role user:jo, and that role is exported alongside the account.
                    String userRole = "user:" + userName;

                    securityCategoryItem = ensureSecurityCategoryCreated(outputPkg);
                    
                    // export user role if needed
                    if (outputPkg.getItemFromURI(uri("categories", "security", "roles", userRole)) == null)
                    {
                        IFMEUserRole role = securityManager_.getUserRole(userRole);
                        securityCategoryItem.addItem(exportUserRole(role));
                    }
                    // export user account if needed and ldap server
                    if (outputPkg.getItemFromURI(uri("categories", "security", "users", userName)) == null)
                    {
                        IFMEUserAccount userAccount = securityManager_.getUserAccount(userName);
                        IFMEConfigurationItem userAccountItem = exportUserAccount(userAccount);
                        securityCategoryItem.addItem(userAccountItem);
                        
                        // The LDAP server name is read back from the built account item; an empty
                        // or null name means the account has no LDAP link.
                        String ldapServerName = userAccountItem.getStringAttribute("ldapServer");
                        if (ldapServerName != null && !ldapServerName.isEmpty())
                        {
                            if (outputPkg.getItemFromURI(uri("categories", "security", "ldap_servers", ldapServerName)) == null)
                            {
                                IFMELdapServer ldapServer = ldapSecurityManager_.retrieveLdapServer(ldapServerName);
                                securityCategoryItem.addItem(exportLdapServer(ldapServer));
                            }
                        }
                    }
                    
                    // When sensitive data is excluded, API tokens are skipped and only message
                    // 409709 is logged for the user.
                    if (excludeSensitiveData_)
                    {
                        logger_.inform(409709, new Object[]{userName});
                    }
                    else //Export the API tokens for users
                    {
                        for (IFMEUserToken apiToken : securityManager_.getUserTokens(userName, FMETokenType.USER, null, null))
                        {
                            //Check if user token has already been exported. A single user token is associated with a single user
                            List<IFMEConfigurationItem> exportedTokens = outputPkg.selectItems(uri("categories", "security", "user_tokens", apiToken.getName()));
                            boolean containsToken = false;
                            for (IFMEConfigurationItem exportedToken : exportedTokens)
                            {
                                String exportedTokenUser = exportedToken.getStringAttribute("user");
                                if (exportedTokenUser.equalsIgnoreCase(userName))
                                {
                                    containsToken = true;
                                    break;
                                }
                            }

                            if (!containsToken)
                            {
                                securityCategoryItem.addItem(exportUserToken(apiToken));
                                //Gather api token role
                                String apiTokenRole = securityManager_.getTokenRoleName(userName, apiToken.getName());
                                //Only include the token role if it exists
                                if (securityManager_.userRoleExists(apiTokenRole))
                                {
                                    userRoles.add(apiTokenRole);
                                    if (outputPkg.getItemFromURI(uri("categories", "security", "roles", apiTokenRole)) == null)
                                    {
                                        IFMEUserRole role = securityManager_.getUserRole(apiTokenRole);
                                        securityCategoryItem.addItem(exportUserRole(role));
                                    }
                                }
                            }
                        }
                    }

                    // The personal role is collected even when it was already exported by an
                    // earlier project, so its permissions are still considered for this project's
                    // resources.
                    userRoles.add(userRole);
                    break;
                }
                case USERROLE:
                {
                    // A standalone role item is exported at most once and always collected for
                    // permission export.
                    String roleName = item.getItemName();
                    
                    securityCategoryItem = ensureSecurityCategoryCreated(outputPkg);
                    // export role if needed
                    if (outputPkg.getItemFromURI(uri("categories", "security", "roles", roleName)) == null)
                    {
                        IFMEUserRole role = securityManager_.getUserRole(roleName);
                        securityCategoryItem.addItem(exportUserRole(role));
                    }
                    userRoles.add(roleName);
                    break;
                }
            }
        }
        
        // Runs only when the first pass found at least one user or role.
        if (securityCategoryItem != null)
        {
            for (IFMECategory category : securityManager_.getCategories())
            {
                // Every security category gets an application resource category item, so the
                // app_resource_categories lookups in exportAppResourcePermissionsForRoles can find
                // one for each category name.
                IFMEConfigurationItem securityAppResCategoryItem = ensureSecurityAppResourceCategoryCreated(securityCategoryItem, category);
                // export role permission assignments
                exportRolePermissionsForRoles(securityAppResCategoryItem, category, userRoles);
            }
            
            // Export services permission assignments
            for (IFMEService service : repositoryManager_.getServices(identity_, "All"))
            {
                exportAppResourcePermissionsForRoles(securityCategoryItem, "Services", userRoles, service.getName());
            }
        }

        // Export the resource for the project itself
        exportAppResourcePermissionsForRoles(securityCategoryItem, "Projects", userRoles, project.getName());
        
        // Second pass: each resource is exported only if its URI is not yet in the package, and
        // its permissions are exported either way.
        for (IFMEProjectItem item : project.getItems())
        {
            switch (item.getType())
            {
                case PROJECT:
                {
                    String subProjectName = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "project",
                                                    "projects",
                                                    subProjectName)) == null)
                    {
                        // Recursion: the sub-project is exported with all of its own items.
                        exportProjectToPackage(outputPkg, subProjectName);
                    }
                    // Export sub-project resources permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Projects", userRoles, subProjectName);
                    break;
                }
                case REPOSITORY:
                {
                    String repoName = item.getItemName();
                    // If the repository is already present, for example from an earlier WORKSPACE
                    // item, only its missing children are added, matched by type and name.
                    IFMEConfigurationItem repositoryItem = outputPkg.getItemFromURI(uri("categories",
                                                                                        "repository",
                                                                                        "repositories",
                                                                                        repoName));
                    if (repositoryItem == null)
                    {
                        // A repository not yet present is exported whole, with all of its
                        // children.
                        exportRepositoryToPackage(outputPkg, repoName);
                    }
                    else
                    {
                        //Add/update repository items
                        List<IFMEWorkspace> workspaces = repositoryManager_.getWorkspacesView(repoName, "All");
                        for (IFMEWorkspace workspace : workspaces)
                        {
                            if (repositoryItem.getItem("workspaces", workspace.getName()) == null)
                            {
                                repositoryItem.addItem(exportWorkspace(repoName, workspace));
                            }
                        }

                        List<IFMETemplate> templates = repositoryManager_.getTemplatesView(repoName, "All");
                        for (IFMETemplate template : templates)
                        {
                            if (repositoryItem.getItem("templates", template.getName()) == null)
                            {
                                repositoryItem.addItem(exportTemplate(repoName, template));
                            }
                        }

                        List<IFMECustomTransformer> customTransformers = repositoryManager_.getCustomTransformersView(repoName, "All");
                        for (IFMECustomTransformer ct : customTransformers)
                        {
                            if (repositoryItem.getItem("custom_transformers", ct.getName()) == null)
                            {
                                repositoryItem.addItem(exportCustomTransformer(repoName, ct));
                            }
                        }

                        List<IFMECustomFormat> customFormats = repositoryManager_.getCustomFormatsView(repoName, "All");
                        for (IFMECustomFormat cf : customFormats)
                        {
                            if (repositoryItem.getItem("custom_formats", cf.getName()) == null)
                            {
                                repositoryItem.addItem(exportCustomFormat(repoName, cf));
                            }
                        }
                    }
                    // Export Repository and children permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", userRoles, repoName);
                    break;
                }
                case WORKSPACE:
                {
                    // For repository-scoped items the scope holds the repository name and the item
                    // name holds the workspace, template, custom transformer or format name.
                    String repoName = item.getScope();
                    String workspaceName = item.getItemName();

                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "repository",
                                                    "repositories",
                                                    repoName,
                                                    "workspaces",
                                                    workspaceName)) == null)
                    {
                        // Creates the repository category and repository item first if needed,
                        // then adds only this workspace.
                        exportWorkspaceToPackage(outputPkg, repoName, workspaceName);
                    }
                    // Export Repository permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", userRoles, repoName);
                    break;
                }
                case CUSTOMFORMAT:
                {
                    String repoName = item.getScope();
                    String customFormatName = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "repository",
                                                    "repositories",
                                                    repoName,
                                                    "custom_formats",
                                                    customFormatName)) == null)
                    {
                        exportCustomFormatToPackage(outputPkg, repoName, customFormatName);
                    }
                    // Export Repository permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", userRoles, repoName);
                    break;
                }
                case CUSTOMTRANSFORM:
                {
                    String repoName = item.getScope();
                    String customTransformerName = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "repository",
                                                    "repositories",
                                                    repoName,
                                                    "custom_transformers",
                                                    customTransformerName)) == null)
                    {
                        exportCustomTransformerToPackage(outputPkg, repoName, customTransformerName);
                    }
                    // Export Repository permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", userRoles, repoName);
                    break;
                }
                case TEMPLATE:
                {
                    String repoName = item.getScope();
                    String templateName = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "repository",
                                                    "repositories",
                                                    repoName,
                                                    "templates",
                                                    templateName)) == null)
                    {
                        exportTemplateToPackage(outputPkg, repoName, templateName);
                    }
                    
                    // Export Repository permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Repositories", userRoles, repoName);
                    break;
                }
                case SCHEDULE:
                {
                    // Scope holds the task category name, for example category C with schedule S
                    // is looked up at categories/scheduling/task_categories/C/tasks/S.
                    String category = item.getScope();
                    String scheduleName = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "scheduling",
                                                    "task_categories",
                                                    category,
                                                    "tasks",
                                                    scheduleName)) == null)
                    {
                        exportScheduleToPackage(outputPkg, category, scheduleName);
                    }
                    // Export Schedules permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Schedules", userRoles, FMEScheduleUtils.getNameID(category, scheduleName));
                    break;
                }
                case TOPIC:
                {
                    String topicName = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "notification",
                                                    "topics",
                                                    topicName)) == null)
                    {
                        exportTopicToPackage(outputPkg, topicName);
                    }
                    // Export Topics permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Topics", userRoles, topicName);
                    break;
                }
                case SUBSCRIPTION:
                {
                    String subscriptionName = item.getItemName();
                    // The subscription is fetched first because its subscriber name is part of the
                    // URI used to check for it.
                    IFMESubscription subscription = notificationManager_.getSubscription(identity_, subscriptionName);
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "notification",
                                                    "subscriber_protocols",
                                                    subscription.getSubscriberName(),
                                                    "subscribers",
                                                    subscriptionName)) == null)
                    {
                        exportSubscriptionToPackage(outputPkg, subscription);
                    }
                    // Export Subscriptions permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Subscriptions", userRoles, subscriptionName);
                    break;
                }
                case PUBLICATION:
                {
                    String publicationName = item.getItemName();
                    // The publication is fetched first because its publisher name is part of the
                    // URI used to check for it.
                    IFMEPublication publication = relayManager_.getPublication(identity_, publicationName);
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "notification",
                                                    "publisher_protocols",
                                                    publication.getPublisherName(),
                                                    "publishers",
                                                    publicationName)) == null)
                    {
                        exportPublicationToPackage(outputPkg, publication);
                    }
                    // Export Publications permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Publications", userRoles, publicationName);
                    break;
                }
                case SHAREDRESOURCE:
                {
                    // When the full shared resource category is already exported, only the
                    // permission export below runs.
                    if (!exportAllSharedResource_)
                    {
                        String sharedResourceName = item.getItemName();
                        
                        if (outputPkg.getItemFromURI(uri("categories",
                                                        "shared_resource",
                                                        "shared_resources",
                                                        sharedResourceName)) == null)
                        {
                            exportSharedResourceDefinitionToPackage(outputPkg, sharedResourceName);
                        }
                    }
                    // Export Shared Resources permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "SharedResources", userRoles, item.getItemName());
                    break;
                }
                case SHAREDRESOURCEPATH:
                {
                    if (!exportAllSharedResource_)
                    {
                        String sharedResourceName = item.getScope();
                        String path = item.getItemName();
                        // An invalid path stops the whole export with localized message 409522
                        // naming the path and resource; this check runs only when shared resources
                        // are not all exported.
                        if (!sharedResourceFileSystemManager_.isValidPath(sharedResourceName, new FMEPath(path)))
                        {
                            throw new FMEServerException(resBundle_.getMessage(409522, new Object[]{path, sharedResourceName}));
                        }
                        exportSharedResourcePathToPackage(outputPkg, sharedResourceName, path);
                    }
                    // Export Shared Resources permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "SharedResources", userRoles, item.getScope());
                    break;
                }
                case CLEANUPTASK:
                {
                    String category = item.getScope();
                    String taskName = item.getItemName();
                    IFMECleanupTask cleanupTask = cleanupManager_.getTask(category, taskName);
                    
                    // Only job history and file cleanup tasks get a type segment; any other kind
                    // leaves it empty, which yields a URI such as categories/cleanup//name. No
                    // permission export follows for cleanup tasks.
                    String taskType = "";
                    if (cleanupTask instanceof IFMEDeleteJobHistoryTask)
                    {
                        taskType = "del_job_task";
                    }
                    else if (cleanupTask instanceof IFMEDeleteFileTask)
                    {
                        taskType = "del_file_task";
                    }
                    
                    if (outputPkg.getItemFromURI(uri("categories",
                                                    "cleanup",
                                                    taskType,
                                                    taskName)) == null)
                    {
                        exportCleanupTaskToPackage(outputPkg, cleanupTask);
                    }
                    break;
                }
                case NAMEDCONNECTION:
                {
                    // Named connections are only collected here; preparePackage exports the
                    // collected names after the project walk ends.
                    namedConnectionNames_.add(item.getItemName());
                    addContentListing("connections", item.getItemName());
                    // Export NamedConnections permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "NamedConnections", userRoles, item.getItemName());
                    break;
                }
                case AUTOMATION:
                {
                    // The item name is the automation's UUID as text, and it is used as both the
                    // lookup key and the permission resource name.
                    String uuid = item.getItemName();
                    
                    if (outputPkg.getItemFromURI(uri("categories", "automation", "automations", uuid)) == null)
                    {
                        exportAutomationToPackage(outputPkg, uuid);
                    }
                    
                    // Export Automations permission assignments
                    exportAppResourcePermissionsForRoles(securityCategoryItem, "Automations", userRoles, uuid);
                    break;
                }
            }
        }
    }
    
    /**
     * Get-or-create for the repository category: repeated calls return the same item, so the
     * package never holds two of it.
     */
    private IFMEConfigurationItem ensureRepositoryCategoryCreated(IFMEConfigurationPackage outputPkg)
    {
        IFMEConfigurationItem repoCategory = outputPkg.getItem("categories", "repository");
        if (repoCategory == null)
        {
            repoCategory = new FMEConfigurationItem("categories", "repository");
            outputPkg.addItem(repoCategory);
        }
        return repoCategory;
    }
    
    /**
     * Get-or-create for a single repository item; a newly created one carries only the repository
     * definition, without its children, so callers add just the items they need.
     */
    private IFMEConfigurationItem ensureRepositoryItemCreated(IFMEConfigurationPackage outputPkg, IFMERepository repository)
    {
        IFMEConfigurationItem repoCategory = ensureRepositoryCategoryCreated(outputPkg);
        IFMEConfigurationItem repositoryItem = repoCategory.getItem("repositories", repository.getName());
        if (repositoryItem == null)
        {
            logger_.inform(409579, new Object[]{repository.getName()});
            addContentListing("repositories", repository.getName());
            repositoryItem = migBuilder_.buildRepositoryItem(repository);
            repoCategory.addItem(repositoryItem);
        }
        return repositoryItem;
    }
    
    /**
     * Get-or-create for the scheduling category and, under it, the task category item with the
     * given name; the inner item is returned.
     */
    private IFMEConfigurationItem ensureScheduleCategoryCreated(IFMEConfigurationPackage outputPkg, String category)
    {
        IFMEConfigurationItem scheduleCategory = outputPkg.getItem("categories", "scheduling");
        if (scheduleCategory == null)
        {
            scheduleCategory = new FMEConfigurationItem("categories", "scheduling");
            outputPkg.addItem(scheduleCategory);
        }
        IFMEConfigurationItem categoryItem = scheduleCategory.getItem("task_categories", category);
        if (categoryItem == null)
        {
            categoryItem = new FMEConfigurationItem("task_categories", category);
            scheduleCategory.addItem(categoryItem);
        }
        return categoryItem;
    }
    
    /**
     * Get-or-create for the notification category.
     */
    private IFMEConfigurationItem ensureNotificationCategoryCreated(IFMEConfigurationPackage outputPkg)
    {
        IFMEConfigurationItem notificationCategory = outputPkg.getItem("categories", "notification");
        if (notificationCategory == null)
        {
            notificationCategory = new FMEConfigurationItem("categories", "notification");
            outputPkg.addItem(notificationCategory);
        }
        return notificationCategory;
    }
    
    /**
     * Get-or-create for a subscriber protocol item under the notification category, found by the
     * subscriber's name.
     */
    private IFMEConfigurationItem ensureSubscriberProtocolCreated(IFMEConfigurationPackage outputPkg, IFMESubscriber subscriber)
    {
        IFMEConfigurationItem notificationCategory = ensureNotificationCategoryCreated(outputPkg);
        IFMEConfigurationItem subscriberProtocol = notificationCategory.getItem("subscriber_protocols", subscriber.getName());
        if (subscriberProtocol == null)
        {
            subscriberProtocol =  migBuilder_.buildSubscriberItem(subscriber);
            notificationCategory.addItem(subscriberProtocol);
        }
        return subscriberProtocol;
    }
    
    /**
     * Get-or-create for a publisher protocol item under the notification category, found by the
     * publisher's name.
     */
    private IFMEConfigurationItem ensurePublisherProtocolCreated(IFMEConfigurationPackage outputPkg, IFMEPublisher publisher)
    {
        IFMEConfigurationItem notificationCategory = ensureNotificationCategoryCreated(outputPkg);
        IFMEConfigurationItem publisherProtocol = notificationCategory.getItem("publisher_protocols", publisher.getName());
        if (publisherProtocol == null)
        {
            publisherProtocol = migBuilder_.buildPublisherItem(publisher);
            notificationCategory.addItem(publisherProtocol);
        }
        return publisherProtocol;
    }
    
    /**
     * Get-or-create for the shared resource category.
     */
    private IFMEConfigurationItem ensureSharedResourceCategoryCreated(IFMEConfigurationPackage outputPkg)
    {
        IFMEConfigurationItem sharedResourceCategory = outputPkg.getItem("categories", "shared_resource");
        if (sharedResourceCategory == null)
        {
            sharedResourceCategory = new FMEConfigurationItem("categories", "shared_resource");
            outputPkg.addItem(sharedResourceCategory);
        }
        return sharedResourceCategory;
    }
    
    /**
     * Get-or-create for a shared resource definition item; a newly created one has no folder
     * items, and callers add only the paths they need.
     */
    private IFMEConfigurationItem ensureSharedResourceExported(IFMEConfigurationItem sharedResourceCategory, IFMESharedResource sharedResource)
    {
        IFMEConfigurationItem sharedResourceItem = sharedResourceCategory.getItem("shared_resources", sharedResource.getName());
        if (sharedResourceItem == null)
        {
            logger_.inform(409589, new Object[]{sharedResource.getName()});
            sharedResourceItem = migBuilder_.buildSharedResourceItem(sharedResource);
            sharedResourceCategory.addItem(sharedResourceItem);
        }
        return sharedResourceItem;
    }
    
    /**
     * Get-or-create for the cleanup category.
     */
    private IFMEConfigurationItem ensureCleanupCategoryCreated(IFMEConfigurationPackage outputPkg)
    {
        IFMEConfigurationItem cleanupCategory = outputPkg.getItem("categories", "cleanup");
        if (cleanupCategory == null)
        {
            cleanupCategory = new FMEConfigurationItem("categories", "cleanup");
            outputPkg.addItem(cleanupCategory);
        }
        return cleanupCategory;
    }
    
    /**
     * Get-or-create for the automation category.
     */
    private IFMEConfigurationItem ensureAutomationCategoryCreated(IFMEConfigurationPackage outputPkg)
    {
        IFMEConfigurationItem automationCategory = outputPkg.getItem("categories", "automation");
        if (automationCategory == null)
        {
            automationCategory = new FMEConfigurationItem("categories", "automation");
            outputPkg.addItem(automationCategory);
        }
        return automationCategory;
    }
    
    /**
     * Get-or-create for the security category.
     */
    private IFMEConfigurationItem ensureSecurityCategoryCreated(IFMEConfigurationPackage outputPkg)
    {
        IFMEConfigurationItem securityCategory = outputPkg.getItem("categories", "security");
        if (securityCategory == null)
        {
            securityCategory = new FMEConfigurationItem("categories", "security");
            outputPkg.addItem(securityCategory);
        }
        return securityCategory;
    }
    
    /**
     * Get-or-create for a security category item, holding the same permission lists as
     * exportSecurityCategory builds but without any role assignments or application resources;
     * those are added later only for the project's roles.
     */
    private IFMEConfigurationItem ensureSecurityAppResourceCategoryCreated(IFMEConfigurationItem securityCategory, IFMECategory category)
    {
        IFMEConfigurationItem securityAppResCategoryItem = securityCategory.getItem("app_resource_categories", category.getName());
        if (securityAppResCategoryItem == null)
        {
            securityAppResCategoryItem = migBuilder_.buildCategoryItem(category);
            // the permissions are required dependencies of the category
            for (IFMEPermission permission : category.getCategoryPermissions())
            {
                securityAppResCategoryItem.addItem(new FMEConfigurationItem("category_permissions", permission.getName()));
            }
            for (IFMEPermission permission : category.getResourcePermissions())
            {
                securityAppResCategoryItem.addItem(new FMEConfigurationItem("resource_permissions", permission.getName()));
            }
            securityCategory.addItem(securityAppResCategoryItem);
        }
        return securityAppResCategoryItem;
    }
    
    /**
     * Get-or-create for an application resource item inside a security category item, found by
     * resource name.
     */
    private IFMEConfigurationItem ensureSecurityAppResourceCreated(IFMEConfigurationItem securityAppResCategoryItem, IFMEApplicationResource appResource)
    {
        IFMEConfigurationItem securityAppResItem = securityAppResCategoryItem.getItem("app_resources", appResource.getName());
        if (securityAppResItem == null)
        {
            securityAppResItem = migBuilder_.buildApplicationResourceItem(appResource);
            securityAppResCategoryItem.addItem(securityAppResItem);
        }
        return securityAppResItem;
    }
    
    /**
     * Resolves the project by name and runs the full project export, including its own item walk.
     */
    private void exportProjectToPackage(IFMEConfigurationPackage outputPkg, String projectName) throws FMEServerException
    {
        IFMEProject project = projectManager_.getProject(identity_, projectName);

        exportProjectToPackage(outputPkg, project);
    }
    
    /**
     * Adds the complete repository, with all of its children, to the get-or-create repository
     * category.
     */
    private void exportRepositoryToPackage(IFMEConfigurationPackage outputPkg, String repositoryName) throws FMEServerException
    {
        IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);

        IFMEConfigurationItem repoCategory = ensureRepositoryCategoryCreated(outputPkg);

        repoCategory.addItem(exportRepository(repository));
    }

    /**
     * Adds one workspace under its repository item, creating the category and repository item
     * first if they are missing.
     */
    private void exportWorkspaceToPackage(IFMEConfigurationPackage outputPkg, String repositoryName, String workspaceName) throws FMEServerException
    {
        IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
        IFMEWorkspace workspace = repositoryManager_.getWorkspaceView(repositoryName, workspaceName);
        IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository);
        repositoryItem.addItem(exportWorkspace(repositoryName, workspace));
    }
    
    /**
     * Adds one custom format under its repository item, creating the category and repository item
     * first if they are missing.
     */
    private void exportCustomFormatToPackage(IFMEConfigurationPackage outputPkg, String repositoryName, String customFormatName) throws FMEServerException
    {
        IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
        IFMECustomFormat customFormat = repositoryManager_.getCustomFormatView(repositoryName, customFormatName);
        IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository);
        repositoryItem.addItem(exportCustomFormat(repositoryName, customFormat));
    }
    
    /**
     * Adds one custom transformer under its repository item, creating the category and repository
     * item first if they are missing.
     */
    private void exportCustomTransformerToPackage(IFMEConfigurationPackage outputPkg, String repositoryName, String customTransformerName) throws FMEServerException
    {
        IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
        IFMECustomTransformer customTransformer = repositoryManager_.getCustomTransformerView(repositoryName, customTransformerName);
        IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository);
        repositoryItem.addItem(exportCustomTransformer(repositoryName, customTransformer));
    }
    
    /**
     * Adds one template under its repository item, creating the category and repository item first
     * if they are missing.
     */
    private void exportTemplateToPackage(IFMEConfigurationPackage outputPkg, String repositoryName, String templateName) throws FMEServerException
    {
        IFMERepository repository = repositoryManager_.getRepository(identity_, repositoryName);
        IFMETemplate template = repositoryManager_.getTemplateView(repositoryName, templateName);
        IFMEConfigurationItem repositoryItem = ensureRepositoryItemCreated(outputPkg, repository);
        repositoryItem.addItem(exportTemplate(repositoryName, template));
    }
    
    private void exportScheduleToPackage(IFMEConfigurationPackage outputPkg, String category, String scheduleName) throws FMEServerException
    {
        IFMETask scheduleTask = scheduleManager_.getTask(identity_, category, scheduleName);
        // The check runs before the category is created, so a skipped non-transformation task
        // leaves no empty scheduling entries.
        boolean exportable = (scheduleTask.getTaskConfig() instanceof IFMETransformationTaskConfig) ? true : false;
        if (!exportable)
        {
            return;
        }
        IFMEConfigurationItem categoryItem = ensureScheduleCategoryCreated(outputPkg, category);
        categoryItem.addItem(exportTask(category, scheduleTask));
    }
    
    private void exportTopicToPackage(IFMEConfigurationPackage outputPkg, String topicName) throws FMEServerException
    {
        // Exports the full topic definition under the notification category, which is created if
        // missing.
        IFMETopic topic = notificationManager_.getTopic(identity_, topicName);
        IFMEConfigurationItem notificationItem = ensureNotificationCategoryCreated(outputPkg);
        notificationItem.addItem(exportTopic(topic));
    }
    
    private void exportSubscriptionToPackage(IFMEConfigurationPackage outputPkg, IFMESubscription subscription) throws FMEServerException
    {
        // The subscription is nested under its subscriber protocol item, created on first use, so
        // several subscriptions of one protocol share a single parent.
        IFMESubscriber subscriber = notificationManager_.getSubscriber(subscription.getSubscriberName());
        IFMEConfigurationItem subscriberItem = ensureSubscriberProtocolCreated(outputPkg, subscriber);
        subscriberItem.addItem(exportSubscriberConfig(subscriber, subscription));        
    }
    
    private void exportPublicationToPackage(IFMEConfigurationPackage outputPkg, IFMEPublication publication) throws FMEServerException
    {
        // The publication is nested under its publisher protocol item, created on first use.
        IFMEPublisher publisher = relayManager_.getPublisher(publication.getPublisherName());
        IFMEConfigurationItem publisherItem = ensurePublisherProtocolCreated(outputPkg, publisher);
        publisherItem.addItem(exportPublisherConfiguration(publication));
    }
    
    /**
     * Adds only the definition of the shared resource, with no folder items, and lists it under
     * resource_connections.
     */
    private void exportSharedResourceDefinitionToPackage(IFMEConfigurationPackage outputPkg, String sharedResourceName) throws FMEServerException
    {
        IFMESharedResource sharedResource = sharedResourceManager_.getSharedResource(sharedResourceName);
        
        IFMEConfigurationItem sharedResourceCategory = ensureSharedResourceCategoryCreated(outputPkg);
        logger_.inform(409589, new Object[]{sharedResource.getName()});
        addContentListing("resource_connections", sharedResource.getName());
        IFMEConfigurationItem sharedResourceItem = migBuilder_.buildSharedResourceItem(sharedResource);
        sharedResourceCategory.addItem(sharedResourceItem);      
    }
    
    /**
     * Exports one folder of a migratable shared resource while keeping the exported folders free
     * of overlap. A path equal to or inside an exported folder is skipped; an exported folder
     * inside the new path is removed together with its listing entry. Path.startsWith compares
     * whole name elements, so /database is not treated as inside /data. For example, exporting
     * /data when /data/a is already there removes /data/a and then adds /data.
     */
    private void exportSharedResourcePathToPackage(IFMEConfigurationPackage outputPkg, String sharedResourceName, String path) throws FMEServerException
    {
        IFMESharedResource sharedResource = sharedResourceManager_.getSharedResource(sharedResourceName);
        
        IFMEConfigurationItem sharedResourceCategory = ensureSharedResourceCategoryCreated(outputPkg);
        IFMEConfigurationItem sharedResourceItem = ensureSharedResourceExported(sharedResourceCategory, sharedResource);
        
        if (sharedResource.isMigratable()) 
        {
            //if the folder is contained within an already exported folder break
            List<IFMEConfigurationItem> fileInfoItems = sharedResourceItem.getItems("shared_resource_file_infos");
            for (IFMEConfigurationItem fileInfoItem : fileInfoItems)
            {
                // Each existing folder item carries its path in the abspath attribute, which is
                // compared with the requested path.
                String fileInfoPathString = fileInfoItem.getStringAttribute("abspath");
                
                Path fileInfoPath = Paths.get(fileInfoPathString);
                
                Path exportPath = Paths.get(path);

                if (exportPath.equals(fileInfoPath))
                {
                    return; //The path is the same is an already exported file; no need to export again
                }
                if (exportPath.startsWith(fileInfoPath))
                {
                    return; //The exporting path is contained within an already exported path; no need to export again
                }
                if (fileInfoPath.startsWith(exportPath))
                {
                    //The existing file info item should be removed since it is under the path being exported; clean up both items and the listing
                    sharedResourceItem.removeItem(fileInfoItem);
                    List<String> categoryListing = contentListing_.get("resource_folders");
                    if (categoryListing != null)
                    {
                        // Listing entries use the form $(<resource>)<path>, for example
                        // $(R)/data/a, the same form added below.
                        categoryListing.remove("$(" + sharedResource.getName() + ")" + fileInfoPathString);
                    }
                }
            }
            
            // get files in migratable shared resource
            logger_.inform(409590, new Object[]{sharedResource.getName(), path});
            addContentListing("resource_folders", "$(" + sharedResource.getName() + ")" + path);
            // The new folder item gets a random UUID name, so it never clashes with the items
            // already under this resource.
            IFMEConfigurationItem folder = exportSharedResourceFolder(sharedResource, path);
            sharedResourceItem.addItem(folder);
        }
        else
        {
            // A resource that cannot be migrated gets only its definition; the path is dropped
            // with warning 409541.
            logger_.warn(409541, new Object[]{sharedResource.getName()});
        }
    }
    
    private void exportCleanupTaskToPackage(IFMEConfigurationPackage outputPkg, IFMECleanupTask cleanupTask)
    {
        IFMEConfigurationItem cleanupCategory = ensureCleanupCategoryCreated(outputPkg);
        // An unrecognised cleanup task kind returns null and is skipped; the cleanup category may
        // still have been created empty.
        IFMEConfigurationItem item = exportCleanupTask(cleanupTask);
        if (item != null)
        {
            cleanupCategory.addItem(item);
        }
    }
    
    private void exportAutomationToPackage(IFMEConfigurationPackage outputPkg, String uuidString) throws FMEServerException
    {
        // The item name is converted to a UUID using the resource bundle, then every automation
        // lookup below uses that UUID.
        UUID uuid = Utils.toUuid(uuidString, resBundle_);
        
        IFMEAutomation automation = automationManager_.getAutomation(uuid);
        List<IFMEAutomationLink> links = automationManager_.getLinks(uuid);
        List<IFMEAutomationNode> nodes = automationManager_.getNodes(uuid);
        Map<String, String> globals = automationManager_.getGlobals(uuid);
        String thumbnail = automationManager_.getThumbnail(uuid);
        IFMEConfigurationItem categoryItem = ensureAutomationCategoryCreated(outputPkg);
        categoryItem.addItem(exportAutomation(automation, links, nodes, globals, thumbnail));
    }
    
    /**
     * Adds role permission items for the given roles at category level; a role that already has a
     * role_permissions item under this category is skipped, so repeated calls across projects add
     * no duplicates.
     */
    private void exportRolePermissionsForRoles(IFMEConfigurationItem securityAppResCategoryItem, IFMECategory category, Collection<String> roles)
    {
        // export role permission assignments
        if (roles.isEmpty())
        {
            return;
        }
        List<IFMEPermission> categoryPermissions = category.getCategoryPermissions();
        for (String role : roles)
        {
            // should not already exist - exportRolePermission() will not add the item for an empty one
            if (securityAppResCategoryItem.getItem("role_permissions", role) == null)
            {
                List<String> assignedPermissions = category.getAssignedPermissions(role);
                logger_.inform(409702, new Object[]{category.getName(), role});
                exportRolePermission(securityAppResCategoryItem, role, categoryPermissions, assignedPermissions);
            }
        }
    }
    
    /**
     * Adds role permission items for the given roles on one application resource, found by
     * category and resource name and created on first use. Roles already present on the resource
     * are skipped, and the resource permission list decides which assigned names count.
     */
    private void exportAppResourceForRoles(IFMEConfigurationItem securityAppResCategoryItem, IFMECategory category, Collection<String> roles, String appResourceName) throws FMEServerException
    {
        // export role permission assignments
        if (roles.isEmpty())
        {
            return;
        }
        List<IFMEPermission> resourcePermissions = category.getResourcePermissions();
        IFMEApplicationResource appResource = securityManager_.getApplicationResource(category.getName(), appResourceName);
        IFMEConfigurationItem securityAppResItem = ensureSecurityAppResourceCreated(securityAppResCategoryItem, appResource);
        for (String role : roles)
        {
            // should not already exist - exportRolePermission() will not add the item for an empty one
            if (securityAppResItem.getItem("role_permissions", role) == null)
            {
                List<String> assignedPermissions = appResource.getAssignedPermissions(role);
                // The log message lists the whole role set, not the single role being exported, so
                // it repeats for each role that is processed.
                logger_.inform(409703, new Object[]{appResource.getCategory(), appResource.getName(), StringUtils.join(roles, ", ")});
                exportRolePermission(securityAppResItem, role, resourcePermissions, assignedPermissions);
            }
        }
    }
    
    /**
     * Entry point for resource permission export during the project walk: it does nothing when the
     * project has no security items or no roles, otherwise it finds the security category item by
     * name and delegates.
     */
    private void exportAppResourcePermissionsForRoles(IFMEConfigurationItem securityCategoryItem, String securityCategoryName, Collection<String> roles, String appResourceName) throws FMEServerException
    {
        if (securityCategoryItem == null || roles.isEmpty())
        {
            return;
        }
        // Relies on the between-pass loop in exportProjectItems having created an application
        // resource category item for each security category.
        IFMEConfigurationItem securityAppResCategoryItem = securityCategoryItem.getItem("app_resource_categories", securityCategoryName);
        IFMECategory securityCategory = securityManager_.getCategory(securityCategoryName);
        exportAppResourceForRoles(securityAppResCategoryItem, securityCategory, roles, appResourceName);
    }
    
    /**
     * Records a name once per listing category, creating the list on first use; duplicates are
     * ignored, so adding R twice to repositories leaves one entry.
     */
    private void addContentListing(String listingCategoryName, String itemName)
    {
        if (!generateFmeHubMetadata_)
        {
            return; //Don't need to add content listing for non-FMEHub exports
        }
        List<String> categoryListing = contentListing_.computeIfAbsent(listingCategoryName, k -> new ArrayList<>());
        if (!categoryListing.contains(itemName))
        {
            categoryListing.add(itemName);
        }
    }
    
    /**
     * Joins the parts with slashes into a package URI, for example uri("categories", "security",
     * "roles", "user:jo") gives categories/security/roles/user:jo.
     */
    private String uri(String... parts)
    {
        return StringUtils.join(parts, "/"); 
    }
}
