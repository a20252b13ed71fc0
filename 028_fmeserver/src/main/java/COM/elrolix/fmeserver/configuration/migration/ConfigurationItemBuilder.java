/*
 * Converts server configuration objects to and from generic FMEConfigurationItem trees for
 * migration export and import. Each build…Item style method reads an object's getters into string,
 * boolean, int, long or double attributes, child items, attached files and dependency paths, and a
 * matching build method reads the same keys back into a new object. The attribute keys are the
 * only contract between the two directions, so a key renamed on one side drops that value on the
 * other without an error. Property accessors, transformation requests, triggers and automation
 * nodes are nested as child items built by shared helpers. Three setters hold the shared state:
 * with sensitive-data exclusion on, export paths skip or strip encrypted values and log each skip,
 * and automation import uses the resource bundle when it turns item names back into UUIDs.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.PasswordRule;
import COM.elrolix.fmeserver.UserConfig;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEDeleteSystemEventHistoryTask;
import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEPasswordReset;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMERepository;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMEService;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.FMEVersionControl;
import COM.elrolix.fmeserver.api.IFMECustomFormat;
import COM.elrolix.fmeserver.api.IFMECustomTransformer;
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
import COM.elrolix.fmeserver.api.apps.FMEServerApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.FMEServerAppStyling;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppParameter;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppStyling;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationPort;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationPort;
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
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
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
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileType;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/*
 *
 * This class handles the building of FME Configuration Item instances that
 * are used to populate and export content of various types including
 * categories, secrets, services, repositories, etc.
 *
 * This class manages the conversion of each different category of FME Java
 * Api data classes into a standard set of FME Configuration Item data models.
 *
 */
public class ConfigurationItemBuilder
implements
IFMEServerMessageConstants,
IFMEConfigurationMigrationConstants,
IConfigurationItemBuilder {
    
    /**
     * Formats publish, save and automation dates with millisecond precision. No import method here
     * parses these strings back, so the pattern only shapes the exported text.
     */
    private final SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * When true, exports leave out encrypted property values, encrypted published parameters,
     * encrypted automation parameter values, and a user's password hash, uid and version, logging
     * each omission. It defaults to false, so everything is exported unless
     * setExcludeSensitiveData(true) is called before the export runs.
     */
    private boolean excludeSensitiveData_ = false;
    /**
     * Dereferenced only inside the exclusion branches, so it must be set before any export runs
     * with excludeSensitiveData_ true. With exclusion off it may stay null.
     */
    private MessageLogger logger_ = null;
    /**
     * Passed to Utils.toUuid when automation, node, port and link identifiers are rebuilt from
     * item names on import; no other method reads it.
     */
    private IFMEResourceBundle resourceBundle_ = null;
    
    /**
     * Only items built after this call are affected; items already built keep whatever they
     * contained.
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
    
    /*************************************************************************/
    /*
     * Helper methods used to build an IFMEConfigurationItem from a service
     */
    
    @Override
    public IFMEConfigurationItem buildServiceItem(IFMEService service) {
    	
    	// Keys the item by the service name in the services collection. The name is also stored as
    	// a plain attribute, and buildService reads that attribute rather than the item name.
    	FMEConfigurationItem serviceItem = new FMEConfigurationItem("services", service.getName());
    	serviceItem.setStringAttribute("name", service.getName());
    	serviceItem.setStringAttribute("display_name", service.getDisplayName());
    	serviceItem.setStringAttribute("description", service.getDescription());
    	serviceItem.setStringAttribute("url_pattern", service.getURLPattern());
    	serviceItem.setStringAttribute("owner", service.getOwner());
    	serviceItem.setBooleanAttribute("is_enabled", service.getIsEnabled());
    	
    	// Registration permission is stored as four separate flags, one per repository item type.
    	// buildService passes them back to the constructor in the same order: workspace, custom
    	// format, custom transformer, template.
    	serviceItem.setBooleanAttribute("is_workspace_reg_allowed", service.getIsItemRegistrationAllowed(IFMEItem.ItemType.WORKSPACE));
    	serviceItem.setBooleanAttribute("is_customformat_reg_allowed", service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMFORMAT));
    	serviceItem.setBooleanAttribute("is_customtransform_reg_allowed", service.getIsItemRegistrationAllowed(IFMEItem.ItemType.CUSTOMTRANSFORM));
    	serviceItem.setBooleanAttribute("is_template_reg_allowed", service.getIsItemRegistrationAllowed(IFMEItem.ItemType.TEMPLATE));
    
    	// All service properties go into one PROPERTY_ACCESSOR child, which buildService finds
    	// with getFirstItem.
    	serviceItem.addItem(buildPropertyAccessorItem(service.getPropertyAccessor()));
    	
    	return serviceItem;
    }
    
    @Override
    public IFMEService buildService(IFMEConfigurationItem item) {
    	
    	// Rebuilds the properties first, from the PROPERTY_ACCESSOR child written by
    	// buildServiceItem, decoding each value with WWJDParser.
    	IFMEPropertyAccessor propManager = buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
    	
    	// The two leading nulls and the 0L are fixed and not taken from the item. Every other
    	// argument comes from an attribute whose key must match the one written in
    	// buildServiceItem.
    	FMEService service = new FMEService(
    			null,
    			null,
    			0L,
    			item.getStringAttribute("name"),
    			item.getStringAttribute("display_name"),
    			item.getStringAttribute("description"),
    			item.getStringAttribute("url_pattern"),
    			item.getBooleanAttribute("is_enabled"),
    			item.getBooleanAttribute("is_workspace_reg_allowed"),
    			item.getBooleanAttribute("is_customformat_reg_allowed"),
    			item.getBooleanAttribute("is_customtransform_reg_allowed"),
    			item.getBooleanAttribute("is_template_reg_allowed"),
    			item.getStringAttribute("owner")
    			);
    	
    	service.setPropertyAccessor(propManager);
    	
    	return service;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build an IFMEConfigurationItem from a repository
     */
    
    @Override
    public IFMEConfigurationItem buildRepositoryItem(IFMERepository rep) {
    	
    	// Only description and owner travel as attributes. The repository name is the item name,
    	// and the repository's contents are not part of this item.
    	FMEConfigurationItem repositoryItem = new FMEConfigurationItem("repositories", rep.getName());
    	repositoryItem.setStringAttribute("description", rep.getDescription());
    	repositoryItem.setStringAttribute("owner", rep.getOwner());
    	
    	return repositoryItem;
    }
    
    @Override
    public IFMERepository buildRepository(IFMEConfigurationItem repositoryItem) {
    	// Uses the stored item name, so the repository is recreated under the name it was exported
    	// with.
    	FMERepository repository = new FMERepository(
    			null,
    			repositoryItem.getName(), // repoName from name 
    			repositoryItem.getStringAttribute("description"),
    			repositoryItem.getStringAttribute("owner"));
    	
		return repository;
    }
    
    @Override
    public IFMERepository buildRepository(IFMEConfigurationItem repositoryItem, String repositoryName) {
    	// Works like the one-argument overload, except that the caller's name replaces the
    	// exported one. This lets an import recreate the repository under a different name while
    	// keeping its description and owner.
    	FMERepository repository = new FMERepository(
    			null,
    			repositoryName, // repoName from param
    			repositoryItem.getStringAttribute("description"),
    			repositoryItem.getStringAttribute("owner"));
    	
		return repository;
    }
    
    /*************************************************************************/
    /*
     * Build an IFMEConfigurationItem from a Custom Format
     */
    @Override
    public IFMEConfigurationItem buildCustomFormatItem(
    		String repository, 
    		IFMECustomFormat cf, 
    		IRepositoryManager repositoryManager
    		) 
    				throws FMEServerException
    {
    	
    	// All four repository item builders share one layout: the main file under its own files
    	// key, a lastpublishdate attribute, then one resource_files entry per resource, each
    	// fetched through repositoryManager. An FMEServerException from any fetch propagates, and
    	// no item is returned.
    	FMEConfigurationItem cfItem = new FMEConfigurationItem("custom_formats", cf.getName());
    	// Every custom format has at least one file (item)
    	cfItem.addFile(new FMEConfigurationItemFile(
				"custom_format_files", 
				cf.getName(), 
				repositoryManager.getItem(repository, cf.getName())));
    	
    	// Optionally, can have a number of resource files (items)
    	cfItem.setStringAttribute("lastpublishdate", sdf_.format(cf.getLastPublishDate()));
    	// A null resource list adds no resource files, just as an empty list does. Each resource
    	// is fetched by repository, owning format name and resource name.
    	List<IFMEResource> resources = cf.getResources();
    	if( resources != null ) {
    		for( IFMEResource resource : resources) {
    			cfItem.addFile(new FMEConfigurationItemFile(
    					"resource_files", 
    					resource.getName(), 
    					repositoryManager.getItemResource(
    							repository, 
    							cf.getName(), 
    							resource.getName())
    					));
    		}
    	}
    	
    	return cfItem;
    }

    
    /*************************************************************************/
    /*
     * Build an IFMEConfigurationItem from a Custom Transformer
     */
    @Override
    public IFMEConfigurationItem buildCustomTransformerItem(
    		String repository, 
    		IFMECustomTransformer ct, 
    		IRepositoryManager repositoryManager
    		) 
    				throws FMEServerException
    {
    	
    	// Mirrors buildCustomFormatItem, with custom_transformer_files as the main file key.
    	// Resource files share the resource_files key used by every repository item type.
    	FMEConfigurationItem ctItem = new FMEConfigurationItem("custom_transformers", ct.getName());
    	// Every custom transformer has at least one file (item)
    	ctItem.addFile(new FMEConfigurationItemFile(
    				"custom_transformer_files", 
    				ct.getName(), 
    				repositoryManager.getItem(repository, ct.getName())));
    	
    	// Optionally, can have a number of resource files (items)
    	ctItem.setStringAttribute("lastpublishdate", sdf_.format(ct.getLastPublishDate()));
    	// Resources are optional. Each one is read from the repository under this transformer's
    	// name, and a failure from getItemResource aborts the whole item.
    	List<IFMEResource> resources = ct.getResources();
    	if( resources != null ) {
    		for( IFMEResource resource : resources) {
    			ctItem.addFile(new FMEConfigurationItemFile(
    					"resource_files", 
    					resource.getName(), 
    					repositoryManager.getItemResource(
    							repository, 
    							ct.getName(), 
    							resource.getName())
    					));
    		}
    	}
    	
    	return ctItem;
    }
    
    /*************************************************************************/
    /*
     * Build an IFMEConfigurationItem from a Template
     */
    @Override
    public IFMEConfigurationItem buildTemplateItem(
    		String repository, 
    		IFMETemplate template, 
    		IRepositoryManager repositoryManager
    		) 
    				throws FMEServerException
    {
    	
    	// Same layout as the custom format and transformer builders, with template_files as the
    	// main file key and the template's own name for the lookup.
    	FMEConfigurationItem templateItem = new FMEConfigurationItem("templates", template.getName());
    	// Every template has at least one file (item)
    	templateItem.addFile(new FMEConfigurationItemFile(
				"template_files", 
				template.getName(), 
				repositoryManager.getItem(repository, template.getName())));
    	
    	// Optionally, can have a number of resource files (items)
    	templateItem.setStringAttribute("lastpublishdate", sdf_.format(template.getLastPublishDate()));
    	// A null resource list means the template item carries only its main file.
    	List<IFMEResource> resources = template.getResources();
    	if( resources != null ) {
    		for( IFMEResource resource : resources) {
    			templateItem.addFile(new FMEConfigurationItemFile(
    					"resource_files", 
    					resource.getName(), 
    					repositoryManager.getItemResource(
    							repository, 
    							template.getName(), 
    							resource.getName())
    					));
    		}
    	}
    	
    	return templateItem;
    }
    
    /*************************************************************************/
    /*
     * Build an IFMEConfigurationItem from a Workspace
     */
    @Override
    public IFMEConfigurationItem buildWorkspaceItem(String repository, IFMEWorkspace workspace, IRepositoryManager repositoryManager) 
    				throws FMEServerException
    {
    	
    	// Stored in the workspaces collection, the same key that buildTaskItem and
    	// buildFavoriteRepoItem place in their dependency paths.
    	FMEConfigurationItem workspaceItem = new FMEConfigurationItem("workspaces", workspace.getName());

    	workspaceItem.addFile(new FMEConfigurationItemFile(
    						"workspace_files",
    						workspace.getName(), 
    						repositoryManager.getItem(repository, workspace.getName())
    					));

    	workspaceItem.setStringAttribute("lastpublishdate", sdf_.format(workspace.getLastPublishDate()));
    	
    	// getResources() is read once for the null check and again for the loop. Each resource
    	// becomes a resource_files entry named after the resource.
    	if( workspace.getResources() != null ) {
    		for( IFMEResource resource : workspace.getResources()) {
    			workspaceItem.addFile(new FMEConfigurationItemFile(
    					"resource_files", 
    					resource.getName(), 
    					repositoryManager.getItemResource(
    							repository, 
    							workspace.getName(), 
    							resource.getName()) 
    					));
    		}
    	}
    	
    	return workspaceItem;
    }
    
    
     /*************************************************************************/
     /*
      * Helper methods used to build an IFMEConfigurationItem from a property manager
      */
    
    @Override
    public IFMEConfigurationItem buildPropertyAccessorItem(IFMEPropertyAccessor propertyAccessor) {
        
        // Builds an unnamed PROPERTY_ACCESSOR item holding one PROPERTY child per exported
        // property, each with its own ATTRIBUTE children. buildPropertyAccessor walks the same
        // three levels back.
        IFMEConfigurationItem propAccessorItem = new FMEConfigurationItem("PROPERTY_ACCESSOR");
        
        for( IFMEProperty prop : propertyAccessor.getAllPropertyObjects()) {
            // With exclusion on, a property whose value FMEEncryptionUtils reports as encrypted is
            // dropped entirely, attributes included, and message 409706 is logged with its
            // category and name. On import that property is simply absent.
            if( excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(prop.getValue())) {
                logger_.inform(409706, new Object[]{prop.getCategory(), prop.getName()});
                continue;
            }
            
            IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
            propItem.setStringAttribute("category", prop.getCategory());
            propItem.setStringAttribute("name", prop.getName());
            
            // Values and attribute values are encoded with WWJDParser.wwjdEncode, and
            // buildPropertyAccessor applies wwjdDecode to the same two fields, so both sides must
            // change together. Category and name are stored without encoding.
            propItem.setStringAttribute("value", WWJDParser.wwjdEncode(prop.getValue()));
            // Each attribute of the property becomes its own ATTRIBUTE child, carrying the
            // attribute name and its encoded value.
            for( String propName : prop.getAllAttributeNames()) {
                String propValue = prop.getAttribute(propName);
                
                IFMEConfigurationItem attributeItem = new FMEConfigurationItem("ATTRIBUTE");
                attributeItem.setStringAttribute("name", propName);
                attributeItem.setStringAttribute("value", WWJDParser.wwjdEncode(propValue));
                propItem.addItem(attributeItem);
            }
            propAccessorItem.addItem(propItem);
        }
        
        return propAccessorItem;
    }
    
    @Override
    public IFMEPropertyAccessor buildPropertyAccessor(IFMEConfigurationItem item) {
        
    	// Starts from an empty accessor, so an item with no PROPERTY children gives an accessor
    	// with no properties. The item itself must not be null, because getItems is called on it
    	// directly.
    	FMEPropertyAccessor propMgr = new FMEPropertyAccessor();
        List<IFMEConfigurationItem> propItems = item.getItems("PROPERTY");
        for( IFMEConfigurationItem propItem : propItems) {
            String category = propItem.getStringAttribute("category");
            String name = propItem.getStringAttribute("name");
            // Category and name are read as stored; only the value is decoded, matching the
            // encoding applied on export.
            String value = WWJDParser.wwjdDecode(propItem.getStringAttribute("value"));
            
            // The fourth constructor argument is null. Attributes are attached afterwards from the
            // ATTRIBUTE children, each decoded in the same way as the value.
            IFMEProperty property = new FMEProperty(category, name, value, null);
            List<IFMEConfigurationItem> attributeItems = propItem.getItems("ATTRIBUTE");
            for( IFMEConfigurationItem attributeItem : attributeItems ) {
                String attributeName = attributeItem.getStringAttribute("name");
                String attributeValue = WWJDParser.wwjdDecode(attributeItem.getStringAttribute("value"));
                property.setAttribute(attributeName, attributeValue);
            }
            // The property is stored only after all of its attributes have been set.
            propMgr.setProperty(property);
        }
        
        return propMgr;
    }
    
    
    /*************************************************************************/
    /*
     * Helper methods used to build an IFMEConfigurationItem from a task
     */
    
    @Override
    public IFMEConfigurationItem buildTaskItem(IFMETask task) {
    	
    	// The cast assumes every exported task carries a transformation task config; any other
    	// config type fails here with ClassCastException. The item is named after the config, not
    	// after the task.
    	IFMETransformationTaskConfig taskConfig = (IFMETransformationTaskConfig) task.getTaskConfig();
    	
    	FMEConfigurationItem item = new FMEConfigurationItem("tasks", taskConfig.getName());
    	
    	// Depend on the workspace named by the first path segment (repository) and the .fmw file
    	String workspacePath = taskConfig.getTransformationRequest().getWorkspacePath();
    	// Group 1 takes everything before the first slash or backslash, and group 2 takes the last
    	// segment ending in .fmw. For Samples/sub/ws.fmw, group 1 is Samples and group 2 is
    	// ws.fmw. For /Samples/ws.fmw, group 1 is empty because the path begins with a separator.
    	// A path with no separator, or with no lowercase .fmw segment, does not match, and no
    	// dependency is added.
    	Pattern p = Pattern.compile("([^\\\\/]*).*[\\\\/](.*\\.fmw)");
    	Matcher m = p.matcher(workspacePath);
    	if( m.find()) {
    		String repositoryName = m.group(1);
    		String workspaceName = m.group(2);
    		// Dependency paths alternate a collection key with an entry name: the repository
    		// category, then the repository, then the workspace inside it. They use the same
    		// collection keys these builders give to repositories and workspaces.
    		item.addDependency(
    				new String[] { 
    					"categories", 
    					"repository", 
    					"repositories", 
    					repositoryName, 
    					"workspaces", 
    					workspaceName});
    	}
    	
    	/*--------------------------------------------------------------------------*/
    	// Task Config
    	
    	item.setBooleanAttribute("is_enabled", task.getIsEnabled());
    	// Owner is exported here, but buildTask does not pass it to FMETask, so it is not restored
    	// on import.
    	item.setBooleanAttribute("isskipifjobrunning", task.getIsSkipIfJobRunning());
    	item.setStringAttribute("owner", task.getOwner());
    	
    	// The config child carries category, name, description and the nested transformation
    	// request.
    	item.addItem(buildTransformationTaskConfigItem(taskConfig));
    	
    	/*--------------------------------------------------------------------------*/
    	// Triggers
    	
    	IFMETrigger fmeTrigger = task.getTrigger();
    	
    	// Only date-interval and cron triggers are exported. A null trigger or any other trigger
    	// kind leaves the item without a trigger child, and buildTask then rebuilds the task with
    	// a null trigger.
    	if( fmeTrigger instanceof IFMEDateIntervalTrigger ) {
    		item.addItem(buildDateIntervalTriggerItem((IFMEDateIntervalTrigger) fmeTrigger));
    	}
    	else if( fmeTrigger instanceof IFMECronTrigger ) {
    		item.addItem(buildCronTriggerItem((IFMECronTrigger) fmeTrigger));
    	}
    	
    	return item;
    }
    
    @Override
    public IFMETask buildTask(IFMEConfigurationItem item) {
    	
    	// Each part stays null when its child item is absent, and FMETask is constructed with
    	// those nulls.
    	IFMETransformationTaskConfig taskConfig = null;
    	
    	IFMEConfigurationItem transformationTaskConfigItem = item.getFirstItem("TRANSFORMATIONTASKCONFIG");
    	if( transformationTaskConfigItem != null ) {
    		taskConfig = buildTransformationTaskConfig(transformationTaskConfigItem);
    	}
    	
    	IFMETrigger trigger = null;
    	
    	// The date-interval child is checked first, and the cron child only when it is absent, so
    	// an item carrying both yields a date-interval trigger.
    	IFMEConfigurationItem dateIntervalTrigger = item.getFirstItem("DATEINTERVALTRIGGER");
    	if( dateIntervalTrigger != null ) {
    		trigger = buildDateIntervalTrigger(dateIntervalTrigger);
    	}
    	else {
    		IFMEConfigurationItem cronTrigger = item.getFirstItem("CRONTRIGGER");
    		if( cronTrigger != null ) {
    			trigger = buildCronTrigger(cronTrigger);
    		}
    	}
    	
    	// Only is_enabled and isskipifjobrunning are read from the task attributes.
    	return new FMETask(
    			taskConfig, 
    			trigger, 
    			item.getBooleanAttribute("is_enabled"), 
    			item.getBooleanAttribute("isskipifjobrunning"));
    	
    }
    
    private FMETransformationRequest buildTransformationRequest(IFMEConfigurationItem item) {
    	
    	// Subsection and workspace path go straight to the constructor. The four directive groups
    	// follow as child items whose attributes are name/value pairs.
    	FMETransformationRequest request = new FMETransformationRequest(
    			item.getStringAttribute("subsection"),
    			item.getStringAttribute("workspacepath")
    			);
    
    	// PUBLISHED_PARAMETER, FME_DIRECTIVE and TM_DIRECTIVE are read without a null check, so
    	// the request item must contain all three. buildTransformationRequestItem always writes
    	// them, even when they are empty.
    	IFMEConfigurationItem itemPubParam = item.getFirstItem("PUBLISHED_PARAMETER");
    	List<IFMEConfigurationItemAttribute> attribs = itemPubParam.getAttributes();
    	for(IFMEConfigurationItemAttribute attrib : attribs) {
    		request.setPublishedParameter(attrib.getName(), attrib.getValue());
    	}
    	
    	IFMEConfigurationItem itemFMEDirective = item.getFirstItem("FME_DIRECTIVE");
    	attribs = itemFMEDirective.getAttributes();
    	for(IFMEConfigurationItemAttribute attrib : attribs) {
    		request.setFMEDirective(attrib.getName(), attrib.getValue());
    	}
    	
    	// TM directives were written with String.valueOf, so every value comes back as a string
    	// whatever its original type was.
    	IFMEConfigurationItem itemTMDirective = item.getFirstItem("TM_DIRECTIVE");
    	attribs = itemTMDirective.getAttributes();
    	for(IFMEConfigurationItemAttribute attrib : attribs) {
    		request.setTMDirective(attrib.getName(), attrib.getValue());
    	}
    	
    	// NM_DIRECTIVE is optional here, so a request item without that child still imports, with
    	// no NM directives.
    	IFMEConfigurationItem itemNMDirective = item.getFirstItem("NM_DIRECTIVE");
    	if(itemNMDirective != null) {
    		attribs = itemNMDirective.getAttributes();
    		for(IFMEConfigurationItemAttribute attrib : attribs) {
    			request.setNMDirective(attrib.getName(), attrib.getValue());
    		}
    	}
    	
    	return request;
    }
    
    private IFMEConfigurationItem buildTransformationRequestItem(IFMETransformationRequest transformationRequest) {
    	
    	// Builds the TRANSFORMATION_REQUEST child that buildTransformationRequest reads. Inside
    	// each group, the attribute keys are the parameter or directive names themselves.
    	IFMEConfigurationItem item = new FMEConfigurationItem("TRANSFORMATION_REQUEST");
    	item.setStringAttribute("subsection", transformationRequest.getSubsection());
    	item.setStringAttribute("workspacepath", transformationRequest.getWorkspacePath());
    	
    	IFMEConfigurationItem itemPubParam = new FMEConfigurationItem("PUBLISHED_PARAMETER");
    	for( Map.Entry<String, String> param : transformationRequest.getPublishedParameters().entrySet()) {
    		// With exclusion on, encrypted published parameter values are left out and message
    		// 409707 is logged with the workspace path and parameter name. Directives are exported
    		// without this check.
    		if( excludeSensitiveData_ && FMEEncryptionUtils.isEncrypted(param.getValue())) {
    			logger_.inform(409707, new Object[]{transformationRequest.getWorkspacePath(), param.getKey()});
    			continue;
    		}
    		itemPubParam.setStringAttribute(param.getKey(), param.getValue());
    	}
    	// The group child is added even when no parameters remain, which keeps the unchecked
    	// getFirstItem call on import from returning null.
    	item.addItem(itemPubParam);
    	
    	
    	IFMEConfigurationItem itemFMEDirective = new FMEConfigurationItem("FME_DIRECTIVE");
    	for( Map.Entry<String, String> directive : transformationRequest.getFMEDirectives().entrySet()) {
    		itemFMEDirective.setStringAttribute(directive.getKey(), directive.getValue());
    	}
    	item.addItem(itemFMEDirective);
    	
    	
    	IFMEConfigurationItem itemTMDirective = new FMEConfigurationItem("TM_DIRECTIVE");
    	// TM directive values are Objects, so they are stored through String.valueOf; a null value
    	// becomes the text null.
    	for( Map.Entry<String, Object> directive : transformationRequest.getTMDirectives().entrySet()) {
    		itemTMDirective.setStringAttribute(directive.getKey(), String.valueOf(directive.getValue()));
    	}
    	item.addItem(itemTMDirective);
    	
    	
    	// NM directives are always written, although import treats this child as optional.
    	IFMEConfigurationItem itemNMDirective = new FMEConfigurationItem("NM_DIRECTIVE");
    	for( Map.Entry<String, String> directive : transformationRequest.getNMDirectives().entrySet()) {
    		itemNMDirective.setStringAttribute(directive.getKey(), directive.getValue());
    	}
    	item.addItem(itemNMDirective);

    	return item;
    }
    
    private FMETransformationTaskConfig buildTransformationTaskConfig(IFMEConfigurationItem item) {
    	// Category, name and description come from attributes, and the request comes from the
    	// TRANSFORMATION_REQUEST child built by buildTransformationTaskConfigItem.
    	return new FMETransformationTaskConfig(
    			item.getStringAttribute("category"),
    			item.getStringAttribute("name"),
    			item.getStringAttribute("description"),
    			buildTransformationRequest(
    					item.getFirstItem("TRANSFORMATION_REQUEST")
    					)
    			);
    }
    
    private IFMEConfigurationItem buildTransformationTaskConfigItem(IFMETransformationTaskConfig config) {
    	IFMEConfigurationItem item = new FMEConfigurationItem("TRANSFORMATIONTASKCONFIG");
    	item.setStringAttribute("category", config.getCategory());
    	item.setStringAttribute("name", config.getName());
    	item.setStringAttribute("description", config.getDescription());
    	
    	item.addItem(buildTransformationRequestItem(config.getTransformationRequest()));
    	
    	return item;
    }
    
    private IFMEConfigurationItem buildDateIntervalTriggerItem(IFMEDateIntervalTrigger dateIntervalTrigger) {
    	IFMEConfigurationItem item = new FMEConfigurationItem("DATEINTERVALTRIGGER");
    	// Start and end times go through FMETrigger.fromDate here and FMETrigger.toDate on import.
    	// Type and interval unit are stored by toString and restored with valueOf, which throws
    	// IllegalArgumentException for text that does not name a constant.
    	item.setStringAttribute("starttime", FMETrigger.fromDate(dateIntervalTrigger.getStartTime()));
    	item.setStringAttribute("endtime", FMETrigger.fromDate(dateIntervalTrigger.getEndTime()));
    	item.setStringAttribute("type", dateIntervalTrigger.getType().toString());
    	item.setStringAttribute("intervalunit", dateIntervalTrigger.getIntervalUnit().toString());
    	// The repeat count is stored as an int and pairs with the interval unit;
    	// buildDateIntervalTrigger passes both to the constructor ahead of the recurrence type.
    	item.setIntAttribute("repeatinterval", dateIntervalTrigger.getRepeatInterval());
    	
    	return item;
    }
    
    private FMEDateIntervalTrigger buildDateIntervalTrigger(IFMEConfigurationItem item) {
    	
    	// The constructor order differs from the export order: interval unit and repeat interval
    	// come before the recurrence type stored under type.
    	return new FMEDateIntervalTrigger(
    			FMETrigger.toDate(item.getStringAttribute("starttime")),
    			FMETrigger.toDate(item.getStringAttribute("endtime")),
    			IFMEDateIntervalTrigger.IntervalUnit.valueOf(item.getStringAttribute("intervalunit")),
    			item.getIntAttribute("repeatinterval"),
    			FMETriggerRecurrenceType.valueOf(item.getStringAttribute("type"))
    			);
    }
    
    private IFMEConfigurationItem buildCronTriggerItem(IFMECronTrigger cronTrigger) {
    	IFMEConfigurationItem item = new FMEConfigurationItem("CRONTRIGGER");
    	// Uses the same starttime, endtime and type keys as the date-interval trigger, plus the
    	// cron expression as plain text.
    	item.setStringAttribute("starttime", FMETrigger.fromDate(cronTrigger.getStartTime()));
    	item.setStringAttribute("endtime", FMETrigger.fromDate(cronTrigger.getEndTime()));
    	item.setStringAttribute("type", cronTrigger.getType().toString());
    	item.setStringAttribute("cronexpression", cronTrigger.getCronExpression());
    	
    	return item;
    }
    
    private IFMECronTrigger buildCronTrigger(IFMEConfigurationItem item) {
    	
    	// An unknown type string makes FMETriggerRecurrenceType.valueOf throw
    	// IllegalArgumentException, which aborts the task import.
    	return new FMECronTrigger(
    			FMETrigger.toDate(item.getStringAttribute("starttime")),
    			FMETrigger.toDate(item.getStringAttribute("endtime")),
    			item.getStringAttribute("cronexpression"),
    			FMETriggerRecurrenceType.valueOf(item.getStringAttribute("type"))
    			);
    }

    
     /*************************************************************************/
     /*
      * Helper methods to build an IFMEConfigurationItem from various items
      */
    @Override
    public IFMEConfigurationItem buildCategoryItem(IFMECategory category) {
        // Categories carry only their name, with no attributes or children.
        return new FMEConfigurationItem("app_resource_categories", category.getName());
    }
    
    @Override
    public IFMEUserRole buildUserRole(IFMEConfigurationItem item, boolean srcRoleHasLdapLink) {
        // The caller decides the role type: an LDAP link on the source role gives an Ldap role,
        // otherwise a System role. Only isinternal is read from the item; the ldapServer and
        // ldapRole attributes written by buildUserRoleItem are not read here.
        IFMEUserRole.RoleType type = srcRoleHasLdapLink ? 
                IFMEUserRole.RoleType.Ldap : IFMEUserRole.RoleType.System;
        boolean internal = item.getBooleanAttribute("isinternal");
        
        return new FMEUserRole(item.getName(), type, internal);
    }
    
    @Override
    public IFMEConfigurationItem buildUserRoleItem(IFMEUserRole role, Object[] ldapLink) {
        // The cast is needed to reach isInternal, so a role of any other implementation fails with
        // ClassCastException.
        FMEUserRole fmeRole = (FMEUserRole) role;
        FMEConfigurationItem item = new FMEConfigurationItem("roles", role.getName());
        item.setBooleanAttribute("isinternal", fmeRole.isInternal());
        
        // An LDAP link array needs at least three entries, where index 0 gives the server and
        // index 2 the role. A null or shorter array writes empty strings, so both attributes are
        // always present.
        if( ldapLink != null && ldapLink.length >= 3) {
            item.setStringAttribute("ldapServer", (String) ldapLink[0]);
            item.setStringAttribute("ldapRole", (String) ldapLink[2]);
        }
        else {
            item.setStringAttribute("ldapServer", "");
            item.setStringAttribute("ldapRole", "");
        }
        
        return item;
    }
    
    @Override
    public IFMEConfigurationItem buildUserAccountItem(IFMEUserAccount account, Object[] ldapLink) {
        
        FMEConfigurationItem item = new FMEConfigurationItem("users", account.getUserName());
        
        FMEUserAccount fmeAccount = (FMEUserAccount) account;
        // With exclusion on, the password hash, uid and version are omitted and message 409708 is
        // logged with the user name. On import, such an account keeps the empty password from its
        // constructor.
        if( excludeSensitiveData_ ) {
            logger_.inform(409708, new Object[]{account.getUserName()});
        }
        else {
            item.setStringAttribute("userpassword", fmeAccount.getUserPasswordHash());
            item.setStringAttribute("uid", fmeAccount.getUid());
            item.setIntAttribute("version", fmeAccount.getVersion());
        }
        item.setStringAttribute("fullname", account.getFullName());
        item.setStringAttribute("email", account.getEmail());
        item.setBooleanAttribute("is_enabled", account.getIsEnabled());
        item.setBooleanAttribute("is_sharingenabled", account.getIsSharingEnabled());
    
        // Accounts need at least four link entries: index 0 is the server, 2 the LDAP user and 3
        // the auth ID. Otherwise all three attributes are written as empty strings.
        if( ldapLink != null && ldapLink.length >= 4) {
            item.setStringAttribute("ldapServer", (String) ldapLink[0]);
            item.setStringAttribute("ldapUser", (String) ldapLink[2]);
            item.setStringAttribute("ldapUserAuthID", (String) ldapLink[3]);
        }
        else {
            item.setStringAttribute("ldapServer", "");
            item.setStringAttribute("ldapUser", "");
            item.setStringAttribute("ldapUserAuthID", "");
        }
        
        return item;
    }
    
    @Override
    public IFMEUserAccount buildUserAccount(IFMEConfigurationItem item, List<String> serverRoles, boolean srcUserHasLdapLink) {
        
        // The account type comes from the caller's flag rather than from the item, and the item's
        // ldap attributes are not read.
        IFMEUserAccount.AccountType type = srcUserHasLdapLink ? 
                IFMEUserAccount.AccountType.Ldap : IFMEUserAccount.AccountType.System;
                
            // Created with an empty password; the exported hash replaces it only if userpassword
            // is present.
            FMEUserAccount account = new FMEUserAccount(item.getName(), "", type);
            
            String txt = item.getStringAttribute("fullname");
            account.setFullName(txt);

            txt = item.getStringAttribute("userpassword");
            if( txt != null) {
                account.setPasswordHash(txt);
            }
            
            txt = item.getStringAttribute("uid");
            if( txt != null ) {
                account.setUid(txt);
            }
            
            // Version is read as an Integer and stays at the constructor's value when absent, as
            // it is after an export with exclusion on.
            Integer num = item.getIntAttribute("version");
            if( num != null ) {
                account.setVersion(num);
            }
            
            txt = item.getStringAttribute("email");
            account.setEmail(txt);
            
            Boolean bool = item.getBooleanAttribute("is_enabled");
            account.setIsEnabled(bool);
            
            bool = item.getBooleanAttribute("is_sharingenabled");
            account.setIsSharingEnabled(bool);
            
            // Import the user roles
            ArrayList<String> roles = new ArrayList<String>();
            // A role registration is kept only when the target already has a role of that name.
            // For children admin and analyst with serverRoles [admin], the account receives
            // [admin], and analyst is dropped without a message.
            List<IFMEConfigurationItem> roleItems = item.getItems("user_role_registrations");
            for( IFMEConfigurationItem roleItem : roleItems ) {
                String roleName = roleItem.getName();
                if( serverRoles.contains(roleName)) {
                    roles.add(roleName);
                }
            }
            // The role list is built fresh, so an item with no registrations gives an account with
            // no assigned roles.
            account.setAssignedUserRoles(roles);
            
            return account;
    }
    

    @Override
    public FMEUserToken buildUserToken(IFMEConfigurationItem item) {
    
        // Arguments are positional and mirror buildUserTokenItem. The item name is the token name,
        // token text and user come from attributes, dates are parsed with
        // FMEServerUtils.parseDateValue, and the token type is parsed with valueOf.
        return new FMEUserToken(
        		item.getStringAttribute("token"), 
        		item.getName(),
        		item.getStringAttribute("description"), 
        		item.getStringAttribute("clientaddress"), 
        		item.getLongAttribute("expirationtimeout"),
        		FMEServerUtils.parseDateValue(item.getStringAttribute("expirationdate")),
        		FMEServerUtils.parseDateValue(item.getStringAttribute("firsttokendate")),
        		FMEServerUtils.parseDateValue(item.getStringAttribute("lasttokendate")),
        		item.getBooleanAttribute("is_restricted"),
        		item.getBooleanAttribute("is_enabled"),
        		item.getStringAttribute("user"),
        		FMETokenType.valueOf(item.getStringAttribute("type"))
        		);
    }
    
    @Override
    public IFMEConfigurationItem buildUserTokenItem(IFMEUserToken userToken) {
        
    	// Cast to FMEUserToken to reach getUserName and getToken, which the export needs beyond
    	// the interface getters.
    	FMEUserToken baseToken = (FMEUserToken)userToken;
    	
    	FMEConfigurationItem item = new FMEConfigurationItem("user_tokens", userToken.getName());
        
    	item.setStringAttribute("user", baseToken.getUserName());
    	
    	// Declares a dependency on the owning user, pointing at the users entry inside the
    	// security category.
    	item.addDependency(new String[]{
    			"categories",
    			"security",
    			"users",
    			baseToken.getUserName() });
    	    	
    	item.setStringAttribute("token", baseToken.getToken());
    	item.setStringAttribute("clientaddress", userToken.getClientAddress());
        
        item.setLongAttribute("expirationtimeout", userToken.getExpirationTimeout());
        // Dates go through FMEServerUtils.formatDate here and parseDateValue on import, so those
        // two methods together define the stored text.
        item.setStringAttribute("firsttokendate", FMEServerUtils.formatDate(userToken.getFirstTokenDate()));
        item.setStringAttribute("lasttokendate", FMEServerUtils.formatDate(userToken.getLastTokenDate()));
        item.setStringAttribute("expirationdate", FMEServerUtils.formatDate(userToken.getExpirationDate()));
        
        item.setStringAttribute("description", userToken.getDescription());
        item.setBooleanAttribute("is_restricted", userToken.getIsRestricted());
        item.setBooleanAttribute("is_enabled", userToken.getIsEnabled());
        item.setStringAttribute("type",  userToken.getTokenType().toString());
        
        return item;
    }
    
    
    
    @Override
    public IFMEApplicationResource buildApplicationResource(IFMEConfigurationItem item) {
        
    	// Restores name, display name, client id, category and owner; the dependency paths
    	// recorded on export are not read.
    	FMEApplicationResource resource = 
    			new FMEApplicationResource(
    					item.getName(), 
    					item.getStringAttribute("displayname"),
    					item.getStringAttribute("clientid"),
    					item.getStringAttribute("category"),
    					item.getStringAttribute("owner")
    					);
    	
        return resource;
    }
    
    
    @Override
    public IFMEConfigurationItem buildApplicationResourceItem(IFMEApplicationResource resource) {
    
    	String resourceName = resource.getName();
    	
    	FMEConfigurationItem item = new FMEConfigurationItem("app_resources", resourceName);
    	
    	
    	// The category string picks which dependency, if any, is recorded. A Repositories resource
    	// depends on the repository of the same name, a Services resource on the service, and a
    	// Topics resource on the topic, while any other category records none. A null category
    	// throws NullPointerException from the string switch.
    	switch(resource.getCategory()) {
    	case "Repositories":
    		{
    			item.addDependency(new String[]{
    					"categories",
    					"repository",
    					"repositories",
    					resourceName});
    		}
    		break;
    	case "Services":
    		{
    			// These built-in services are not migrated as dependencies
    			if( ! resourceName.equals("fmeprotocol")
    					&& ! resourceName.equals("fmetokensecurity")
    					&& ! resourceName.equals("fmesoap") ) 
    			{
    				item.addDependency(new String[]{
    						"categories",
    						"service",
    						"services",
    						resourceName});
    			}
    		}
    		break;
    	case "Topics":
    		{
    			// Topic dependencies use the notification category and the topics collection that
    			// buildTopicItem files its items under.
    			item.addDependency(new String[]{
    					"categories",
    					"notification",
    					"topics",
    					resourceName});
    		}
    		break;
    	default:
    		break;
    	}
    	
    	item.setStringAttribute("displayname", resource.getDisplayName());
    	item.setStringAttribute("clientid", resource.getClientID());
    	item.setStringAttribute("category", resource.getCategory());
    	item.setStringAttribute("owner", resource.getOwner());
    	
        return item;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for an LDAP SERVER
     */
    
    @Override
    public IFMEConfigurationItem buildLdapServerItem(IFMELdapServer ldapServer) {
    	
    	// Port and sync interval are int attributes. Encryption and authentication are enums
    	// stored by toString and read back with valueOf in buildLdapServer.
    	FMEConfigurationItem item = new FMEConfigurationItem("ldap_servers", ldapServer.getName());
    	item.setStringAttribute("host", ldapServer.getHost());
    	item.setIntAttribute("port", ldapServer.getPort());
    	item.setStringAttribute("encryption", ldapServer.getEncryption().toString());
    	item.setStringAttribute("authentication", ldapServer.getAuthentication().toString());
    	item.setStringAttribute("user", ldapServer.getSearchUser());
    	item.setStringAttribute("password", ldapServer.getSearchPassword());
    	item.setBooleanAttribute("syncEnabled", ldapServer.getIsScheduledSyncEnabled());
    	item.setIntAttribute("syncSeconds", ldapServer.getScheduledSyncIntervalInSeconds());
    	
    	// Each search base becomes its own child item in list order, and each property map entry
    	// becomes a name/value child keyed by the enum's text.
    	List<String> searchBases = ldapServer.getSearchBases();
    	for(String searchBase : searchBases) {
    		item.addItem(buildLdapServerSearchBaseItem(searchBase));
    	}
    	
    	Map<IFMELdapServer.Property, String> props = ldapServer.getProperties();
    	for(Map.Entry<IFMELdapServer.Property, String> entry : props.entrySet() ) {
    		item.addItem(buildLdapServerPropertyItem(entry.getKey().toString(), entry.getValue()));
    	}
    	
    	return item;
    	
    }
    
    @Override
    public IFMELdapServer buildLdapServer(IFMEConfigurationItem item) {
    
    	// Build the list of searchbases
    	ArrayList<String> searchBases = new ArrayList<String>();
    	// Search bases are collected from the ldap_server_search_bases children in the order they
    	// were added.
    	List<IFMEConfigurationItem> roleItems = item.getItems("ldap_server_search_bases");
        for( IFMEConfigurationItem roleItem : roleItems ) {
            searchBases.add(roleItem.getStringAttribute("searchBase"));
        }
    	
        // Build the map of properties
    	Map<IFMELdapServer.Property, String> properties = new HashMap<IFMELdapServer.Property, String>();
    	// Each property name goes through IFMELdapServer.Property.valueOf, so a name the target
    	// does not know throws IllegalArgumentException and aborts the whole server import. A
    	// repeated name keeps the last value, as HashMap.put does.
    	List<IFMEConfigurationItem> propertyItems = item.getItems("ldap_server_properties");
    	for(IFMEConfigurationItem propertyItem : propertyItems) {
    		properties.put(
    				IFMELdapServer.Property.valueOf(propertyItem.getStringAttribute("propertyName")), 
    				propertyItem.getStringAttribute("propertyValue"));
    	}
    	
    	// No last sync date is carried over. Every other argument comes from the attributes and
    	// children written by buildLdapServerItem.
    	IFMELdapServer ldapServer = new FMELdapServer(
    			item.getName(), 
    			item.getStringAttribute("host"), 
    			item.getIntAttribute("port"), 
    			IFMELdapServer.Encryption.valueOf(item.getStringAttribute("encryption")),
    			IFMELdapServer.Authentication.valueOf(item.getStringAttribute("authentication")),
    			item.getStringAttribute("user"),
    			item.getStringAttribute("password"),
    			searchBases,
    			item.getBooleanAttribute("syncEnabled"), 
    			item.getIntAttribute("syncSeconds"), 
    			null, // lastSyncDate,
    			properties
    			);
    	return ldapServer;
    }
    
    @Override
    public IFMEConfigurationItem buildLdapServerSearchBaseItem(String searchBase) {
    	
    	// An unnamed child with one searchBase attribute; buildLdapServer reads that attribute,
    	// not the item name.
    	FMEConfigurationItem item = new FMEConfigurationItem("ldap_server_search_bases");
    	item.setStringAttribute("searchBase", searchBase);
    	return item;
    	
    }
    
    @Override
    public IFMEConfigurationItem buildLdapServerPropertyItem(String propertyName, String propertyValue) {
    	
    	// An unnamed child whose propertyName must be text that Property.valueOf accepts when the
    	// server is imported.
    	FMEConfigurationItem item = new FMEConfigurationItem("ldap_server_properties");
    	item.setStringAttribute("propertyName", propertyName);
    	item.setStringAttribute("propertyValue", propertyValue);
    	return item;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for an NOTIFICATION MANAGER TOPIC
     */
    
    @Override
    public IFMETopic buildTopic(IFMEConfigurationItem item) {
    	
    	// Topics need only name, description and owner, and the name comes from the item name
    	// written by buildTopicItem.
    	IFMETopic topic = new FMETopic(
    			item.getName(),
    			item.getStringAttribute("description"),
    			item.getStringAttribute("owner")
    			);
    	
    	return topic;
    }
    
    @Override
    public IFMEConfigurationItem buildTopicItem(IFMETopic topic) {
    	FMEConfigurationItem item = new FMEConfigurationItem("topics", topic.getName());
    	item.setStringAttribute("description", topic.getDescription());
    	item.setStringAttribute("owner", topic.getOwner());
    	
    	return item;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a notification PUBLICATION
     */
    
    @Override
    public IFMEPublication buildPublication(IFMEConfigurationItem item) {
    	
    	IFMEPropertyAccessor propAccessor = buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
    	
    	// The three list arguments are always empty, so only name, publisher name, owner and the
    	// property accessor survive a round trip through buildPublicationItem.
    	FMEPublication config = new FMEPublication(
    			item.getName(),
    			item.getStringAttribute("publisher_name"),
    			Collections.emptyList(),
    			Collections.emptyList(),
    			Collections.emptyList(),
    			item.getStringAttribute("owner")
    			);
    	// The accessor is attached after construction instead of being passed to the constructor.
    	config.setPropertyAccessor(propAccessor);
    	
    	return config;
    }
    
    @Override
    public IFMEConfigurationItem buildPublicationItem(IFMEPublication config) {
    	
    	// Publications are stored in the publishers collection, while buildPublisherItem uses
    	// publisher_protocols, so the two kinds never share a key.
    	FMEConfigurationItem item = new FMEConfigurationItem("publishers", config.getName());
    	item.setStringAttribute("publisher_name", config.getPublisherName());
    	item.setStringAttribute("owner", config.getOwner());
    	
    	item.addItem(buildPropertyAccessorItem(config.getPropertyAccessor()));
    	
    	return item;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a notification SUBSCRIPTION
     */
    
    @Override
    public IFMESubscription buildSubscription(IFMEConfigurationItem item) {
    	
    	IFMEPropertyAccessor propAccessor = buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
    	
    	// As with publications, only name, subscriber name, owner and properties are restored, and
    	// the three lists are empty.
    	FMESubscription config = new FMESubscription(
    			item.getName(),
    			item.getStringAttribute("subscriber_name"),
    			Collections.emptyList(),
    			Collections.emptyList(),
    			Collections.emptyList(),
    			item.getStringAttribute("owner")
    			);
    	
    	config.setPropertyAccessor(propAccessor);
    	
    	return config;
    }
    
    @Override
    public IFMEConfigurationItem buildSubscriptionItem(IFMESubscription config) {
    	
    	// Subscriptions go to subscribers, which is distinct from the subscriber_protocols key
    	// used by buildSubscriberItem.
    	FMEConfigurationItem item = new FMEConfigurationItem("subscribers", config.getName());
    	item.setStringAttribute("subscriber_name", config.getSubscriberName());
    	item.setStringAttribute("owner", config.getOwner());
    	
    	item.addItem(buildPropertyAccessorItem(config.getPropertyAccessor()));
    	
    	return item;
    }
    
    @Override
    public IFMEConfigurationItem buildPublisherItem(IFMEPublisher publisher) {
    	// Protocols carry only their name.
    	return new FMEConfigurationItem("publisher_protocols", publisher.getName());
    }

    @Override
    public IFMEConfigurationItem buildSubscriberItem(IFMESubscriber subscriber) {
    	return new FMEConfigurationItem("subscriber_protocols", subscriber.getName());
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build an IFMEConfigurationItem for a Shared Resource
     */
    @Override
    public IFMESharedResource buildSharedResource(IFMEConfigurationItem item ) {
    	
    	IFMEPropertyAccessor propertyAccessor = buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
    	
    	// The first argument and the ninth, false, are fixed rather than read from the item. Type,
    	// name, display name, description, both flags, owner and properties come from the item
    	// written by buildSharedResourceItem.
    	return new FMESharedResource(
    			null,
    			item.getStringAttribute("type"),
    			item.getName(),
    			item.getStringAttribute("displayname"),
    			item.getStringAttribute("description"),
    			item.getBooleanAttribute("ismigratable"),
    			item.getStringAttribute("owner"),
    			propertyAccessor,
    			false,
    			item.getBooleanAttribute("isupdatable")
				);
    	
    }
    
    
    /** 
     * Build and return a File Info item that is intended to be included with the
     * Shared Resource type 
     */
    @Override
    public IFMEFileInfo buildSharedResourceFileInfo(IFMEConfigurationItem item) {
    	// Only the path and file type are restored, and the file type text must name an
    	// FMEFileType constant. The remaining two arguments are fixed at 0L and null.
    	return new FMEFileInfo(
    			new FMEPath(item.getStringAttribute("abspath")),
    			FMEFileType.valueOf(item.getStringAttribute("filetype")),
    			0L,
    			null
    			);
    }
    
    @Override
    public IFMEConfigurationItem buildSharedResourceItem(IFMESharedResource sharedResource) {
    	IFMEConfigurationItem item = new FMEConfigurationItem("shared_resources", sharedResource.getName());
    	item.setStringAttribute("type", sharedResource.getType());
    	item.setStringAttribute("displayname", sharedResource.getDisplayName());
        item.setStringAttribute("description", sharedResource.getDescription());
        item.setBooleanAttribute("ismigratable", sharedResource.isMigratable());
        item.setBooleanAttribute("isupdatable", sharedResource.isUpdatable()); 
        item.setStringAttribute("owner", sharedResource.getOwner());
    	
    	item.addItem(buildPropertyAccessorItem(sharedResource.getPropertyAccessor()));
    	
    	return item;
    }
    
    @Override
    public IFMEConfigurationItem buildSharedResourceFileInfoItem(IFMEFileInfo fileInfo) {
    	// Named by the path's name, but import rebuilds the path from abspath and not from the
    	// item name.
    	IFMEConfigurationItem item = new FMEConfigurationItem("shared_resource_file_infos", fileInfo.getPath().getName());
    	item.setStringAttribute("filetype", fileInfo.getFileType().toString());
    	item.setStringAttribute("abspath", fileInfo.getPath().getAbsolutePath());
    	return item;
    }
    
    @Override
    public IFMEConfigurationItem buildFavoriteRepoItem(IFMEItemSummary repoItem, IFMEUserAccount userAccount) {
    	// The item is unnamed: item name, repository and user are attributes, and dependencies
    	// link it to both the repository item and the user.
    	FMEConfigurationItem item = new FMEConfigurationItem("repository_items");
    	item.setStringAttribute("name", repoItem.getName());
    	item.setStringAttribute("repository_name", repoItem.getRepositoryName());
    	item.setStringAttribute("username", userAccount.getUserName());
    	
    	// Add reference to repository
    	String itemTypeConfigString = null;
    	IFMEItem.ItemType type = repoItem.getType();
    	// Maps the item type to the collection key used by the matching repository item builder.
    	// For a CUSTOMFORMAT item X in repository Samples, the path is categories, repository,
    	// repositories, Samples, custom_formats, X. Other types get no repository dependency, but
    	// the user dependency is always added.
    	switch( type ) {
    	case WORKSPACE: itemTypeConfigString = "workspaces"; break;
    	case CUSTOMFORMAT: itemTypeConfigString = "custom_formats"; break;
    	case CUSTOMTRANSFORM: itemTypeConfigString = "custom_transformers"; break;
    	case TEMPLATE: itemTypeConfigString = "templates"; break;
    	default: break;
    	}
    	if( itemTypeConfigString != null ) {
    		item.addDependency(new String[]{
    			"categories",
    			"repository",
    			"repositories",
    			repoItem.getRepositoryName(),
    			itemTypeConfigString,
    			repoItem.getName()
    		});
    	}
    	
    	item.addDependency(new String[]{
    			"categories",
    			"security",
    			"users",
    			userAccount.getUserName()
    	});
    	
    	return item;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for various cleanup tasks
     */
    
    @Override
    public IFMEConfigurationItem buildDeleteJobTask(IFMEDeleteJobHistoryTask task) {
        // Each cleanup task export writes category, name, description and is_enabled, plus one age
        // limit whose key must match its import method. Here maxJobAge pairs with
        // buildDeleteJobTask(IFMEConfigurationItem).
        IFMEConfigurationItem item = new FMEConfigurationItem("del_job_task", task.getName());
        item.setStringAttribute("category", task.getCategory());
        item.setStringAttribute("name", task.getName());
        item.setStringAttribute("description", task.getDescription());
        item.setBooleanAttribute("is_enabled", task.getIsEnabled());

        item.setLongAttribute("maxJobAge", task.getMaxJobAge());
        
        return item;
    }

    @Override
    public IFMEConfigurationItem buildDeleteFileTask(IFMEDeleteFileTask task) {
        IFMEConfigurationItem item = new FMEConfigurationItem("del_file_task", task.getName());
        item.setStringAttribute("category", task.getCategory());
        item.setStringAttribute("name", task.getName());
        item.setStringAttribute("description", task.getDescription());
        item.setBooleanAttribute("is_enabled", task.getIsEnabled());

        // The source location is reduced to its full path string, and
        // buildDeleteFileTask(IFMEConfigurationItem) wraps it in a new FMELocation.
        item.setStringAttribute("srcLocator", task.getSource().getFullPath());
        item.setStringAttribute("fileFilter", task.getFileFilter());
        item.setLongAttribute("maxFileAge", task.getMaxFileAge());
        
        return item;
    }

    @Override
    public IFMEConfigurationItem buildDeleteTokenTask(IFMEDeleteExpiredTokenTask task) {
        // maxExpiredTokenAge is read back by buildDeleteExpiredTokenTask.
        IFMEConfigurationItem item = new FMEConfigurationItem("del_expiredtoken_task", task.getName());
        item.setStringAttribute("category", task.getCategory());
        item.setStringAttribute("name", task.getName());
        item.setStringAttribute("description", task.getDescription());
        item.setBooleanAttribute("is_enabled", task.getIsEnabled());

        item.setLongAttribute("maxExpiredTokenAge", task.getMaxExpiredTokenAge());
        
        return item;
    }

    @Override
    public IFMEDeleteJobHistoryTask buildDeleteJobTask(IFMEConfigurationItem task) {
        // The name is read from the name attribute rather than the item name, though the export
        // writes both with the same value.
        return new FMEDeleteJobHistoryTask(task.getStringAttribute("category"), task.getStringAttribute("name"), 
                task.getStringAttribute("description"), task.getBooleanAttribute("is_enabled"), 
                task.getLongAttribute("maxJobAge"));
    }
    
    
    @Override
    public IFMEDeleteExpiredTokenTask buildDeleteExpiredTokenTask(IFMEConfigurationItem task) {
        return new FMEDeleteExpiredTokenTask(task.getStringAttribute("category"), task.getStringAttribute("name"), 
                task.getStringAttribute("description"), task.getBooleanAttribute("is_enabled"), 
                task.getLongAttribute("maxExpiredTokenAge"));
        
    }
    
    @Override
    public IFMEDeleteFileTask buildDeleteFileTask(IFMEConfigurationItem task) {
        // File tasks need srcLocator, fileFilter and maxFileAge in addition to the shared fields.
        return new FMEDeleteFileTask(task.getStringAttribute("category"), task.getStringAttribute("name"), 
                task.getStringAttribute("description"), task.getBooleanAttribute("is_enabled"), 
                new FMELocation(task.getStringAttribute("srcLocator")),
                task.getStringAttribute("fileFilter"), task.getLongAttribute("maxFileAge"));
    }
    
    
    @Override
    public IFMEDeleteSystemEventHistoryTask buildDeleteSystemEventHistoryTaskImport(IFMEConfigurationItem task) {
    	// Reads maxSystemEventAge, the key written by buildDeleteSystemEventTaskExport.
    	return new FMEDeleteSystemEventHistoryTask(task.getStringAttribute("category"), task.getStringAttribute("name"), 
    			task.getStringAttribute("description"), task.getBooleanAttribute("is_enabled"), 
                task.getLongAttribute("maxSystemEventAge"));
    	
    }
    
    
    @Override
    public IFMEDeleteAutomationLogsTask buildAutomationLogsTask(IFMEConfigurationItem task) {
    	
    	// Reads maxAge, the key written by buildDeleteAutomationLogsTask; the two method names of
    	// this pair differ.
    	return new FMEDeleteAutomationLogsTask(
    			task.getStringAttribute("category"), 
    			task.getStringAttribute("name"), 
    			task.getStringAttribute("description"), 
    			task.getBooleanAttribute("is_enabled"), 
    			task.getLongAttribute("maxAge")
    			);
    	
    	
    }
    
    @Override
    public IFMEConfigurationItem buildDeleteSystemEventTaskExport(IFMEDeleteSystemEventHistoryTask task) {
        // Stored under del_system_event_history_task, with the age limit under maxSystemEventAge.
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
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a cleanup config
     */
    @Override
    public IFMEConfigurationItem buildCleanupConfig(IFMECleanupConfig config) {
        
        // One fixed-name item holds the whole cleanup config. Disk thresholds are stored as longs,
        // and the two operators as enum text restored with CleanupConfigOp.valueOf.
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
        
        // Arguments are positional and follow the export's field order: the two intervals, the
        // warning topic, sizes and operator, then the same four critical values.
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
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a Job Router Tag
     */
    @Override
    public IFMEConfigurationItem buildJobRouterTag(IFMEJobRouterTag tag) {
        
        // Priority and the default flag are attributes. The name is the item name, which
        // buildJobRouterTag(IFMEConfigurationItem) passes back to the constructor.
        IFMEConfigurationItem item = new FMEConfigurationItem("job_router_tag", tag.getName());
        item.setStringAttribute("description", tag.getDescription());
        item.setBooleanAttribute("isdefault", tag.isDefaultTag());
        item.setIntAttribute("priority", tag.getPriority());
        
        // Repository and engine associations become name-only children of two distinct types, so
        // import recovers each list by filtering on type.
        for( String repositoryName : tag.getRepositoryAssociations() ) {
        	IFMEConfigurationItem repoItem = new FMEConfigurationItem("job_router_tag_repository", repositoryName);
        	item.addItem(repoItem);
        }
        
        for( String engineName : tag.getEngineAssociations() ) {
        	IFMEConfigurationItem repoItem = new FMEConfigurationItem("job_router_tag_engine", engineName);
        	item.addItem(repoItem);
        }
        
        return item;
    }

    @Override
    public IFMEJobRouterTag buildJobRouterTag(IFMEConfigurationItem tag) {

    	List<String> repositoryAssignments = new ArrayList<>();
    	List<IFMEConfigurationItem> repoItems = tag.getItems("job_router_tag_repository");
    	for( IFMEConfigurationItem repoItem : repoItems ) {
    		repositoryAssignments.add(repoItem.getName());
    	}
    	
    	List<String> engineAssignments = new ArrayList<>();
    	List<IFMEConfigurationItem> engineItems = tag.getItems("job_router_tag_engine");
    	for(IFMEConfigurationItem engineItem : engineItems) {
    		engineAssignments.add(engineItem.getName());
    	}
    	
    	// The constructor takes engines before repositories, the reverse of the export loops, and
    	// swapping the two would exchange the lists.
    	FMEJobRouterTag jobRouterTag =  new FMEJobRouterTag(
    			tag.getName(),
    			tag.getStringAttribute("description"),
    			engineAssignments,
    			repositoryAssignments,
    			tag.getIntAttribute("priority")
    			);
    	
        // isdefault is not a constructor argument, so it is applied afterwards.
        jobRouterTag.setDefaultTag(tag.getBooleanAttribute("isdefault"));
        
        return jobRouterTag;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a Project
     */
    
    @Override
    public IFMEConfigurationItem buildProject(IFMEProject project) {
    	// Stored under its name and also with a name attribute, and import reads the attribute.
    	FMEConfigurationItem item = new FMEConfigurationItem("projects", project.getName());
    	
    	item.setStringAttribute("name", project.getName());
    	item.setStringAttribute("uid", project.getUid());
    	item.setStringAttribute("hubpublisheruid", project.getFmeHubPublisherUid());
    	item.setStringAttribute("description", project.getDescription());
    	item.setStringAttribute("readme", project.getReadme());
    	item.setStringAttribute("version", project.getVersion());
    	item.setStringAttribute("lastSaveDate", sdf_.format(project.getLastSaveDate()));
    	item.setStringAttribute("username", project.getUserName());
    	item.setStringAttribute("owner", project.getOwner());
    	    	
    	// The user dependency is marked WEAK, unlike the other dependencies here, which use the
    	// one-argument addDependency.
    	item.addDependency(
    			new String[]{
    					"categories",
    					"security",
    					"users",
    					project.getUserName()
    			},
    			IFMEConfigurationItemDependency.Type.WEAK);
    	
    	List<IFMEProjectItem> projectItems = project.getItems();
    	for(IFMEProjectItem projectItem : projectItems ) {
    		item.addItem(buildProjectItem(projectItem));
    	}
    	
    	return item;
    }
    
    private IFMEConfigurationItem buildProjectItem(IFMEProjectItem projectItem) {
    	// Project items are unnamed children with type, scope and name as attributes. The type is
    	// stored by toString and restored with FMEProjectItemType.valueOf.
    	FMEConfigurationItem item = new FMEConfigurationItem("project_items");
    	String itemName = projectItem.getItemName();
    	
    	item.setStringAttribute("itemtype", projectItem.getType().toString());
    	item.setStringAttribute("itemscope", projectItem.getScope());
    	item.setStringAttribute("itemname", itemName);
    	
    	return item;
    }
    
    @Override
    public IFMEProject buildProject(IFMEConfigurationItem project) {
    	// Only name, uid, hub publisher uid, description, readme and version are passed in;
    	// lastSaveDate, username and owner are exported but not restored here.
    	FMEProject importProject = new FMEProject(
    			project.getStringAttribute("name"), 
    			project.getStringAttribute("uid"), 
    			project.getStringAttribute("hubpublisheruid"), 
    			project.getStringAttribute("description"), 
    			project.getStringAttribute("readme"), 
    			project.getStringAttribute("version")
    		);
    	
    	List<IFMEConfigurationItem> projectItems = project.getItems("project_items");
    	for(IFMEConfigurationItem projectItem : projectItems ) {
    		// Each child is added in stored order, and an unknown item type throws
    		// IllegalArgumentException from valueOf.
    		importProject.addItem(
    				IFMEProjectItem.FMEProjectItemType.valueOf(projectItem.getStringAttribute("itemtype")),
    				projectItem.getStringAttribute("itemscope"),
    				projectItem.getStringAttribute("itemname"));
    	}
    	
    	return importProject;
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a named connection
     */
    
    @Override
    public IFMEConfigurationItem buildNamedConnectionOwner(IFMENamedConnection connection) {
    	// Only the owner of a named connection is exported, and no method in this class builds a
    	// connection back from the item.
    	FMEConfigurationItem item = new FMEConfigurationItem("named_connections", connection.getName());
    	item.setStringAttribute("owner", connection.getOwner());
    	return item;
    }

    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for a password reset
     */
    @Override
    public IFMEConfigurationItem buildPasswordReset(IFMEPasswordReset passwordReset) {
        
        // Password reset settings form one fixed-name item, and
        // buildPasswordReset(IFMEConfigurationItem) reads the same three keys.
        IFMEConfigurationItem item = new FMEConfigurationItem("password_reset_item", "passwordReset");
        item.setBooleanAttribute("isenabled", passwordReset.isEnabled());
        item.setStringAttribute("publicurl", passwordReset.getPublicUrl());
        item.setStringAttribute("emailsubject", passwordReset.getEmailSubject());
        
        return item;
    }
    
    @Override
    public IFMEPasswordReset buildPasswordReset(IFMEConfigurationItem passwordReset) {
        
        // isEnabled stays the Boolean returned by the item and is passed straight to the
        // constructor.
        Boolean isEnabled = passwordReset.getBooleanAttribute("isenabled");
        String publicUrl = passwordReset.getStringAttribute("publicurl");
        String emailSubject = passwordReset.getStringAttribute("emailsubject");
        return new FMEPasswordReset(isEnabled, publicUrl, emailSubject);
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for the Version Control Settings
     */
    @Override
    public IFMEConfigurationItem buildVersionControl(IFMEVersionControl versionControl) {
        // Cast to FMEVersionControl to reach the enabled flag, remote URL and token, so other
        // implementations fail with ClassCastException.
        FMEVersionControl fmeVersionControl = (FMEVersionControl) versionControl;
        IFMEConfigurationItem item = new FMEConfigurationItem("version_control_item", "versionControl");
        item.setBooleanAttribute("isenabled", fmeVersionControl.isEnabled());
        item.setStringAttribute("remoteurl", fmeVersionControl.getRemoteUrl());
        item.setStringAttribute("remotetoken", fmeVersionControl.getRemoteToken());
        
        return item;
    }
    
    @Override
    public IFMEVersionControl buildVersionControl(IFMEConfigurationItem versionControl) {
        String remoteUrl = versionControl.getStringAttribute("remoteurl");
        String remoteToken = versionControl.getStringAttribute("remotetoken");
        Boolean isEnabled = versionControl.getBooleanAttribute("isenabled");
        // The constructor order is url, token, enabled, which differs from the export order.
        return new FMEVersionControl(remoteUrl, remoteToken, isEnabled);
    }

    
    /*************************************************************************/
    /*
     * Helper methods used to build a migration item for an automation
     */

    @Override
    public IFMEConfigurationItem buildAutomation(
    		IFMEAutomation automation, 
    		List<IFMEAutomationLink> links, 
    		List<IFMEAutomationNode> nodes,
    		Map<String, String> globals,
    		String thumbnail
    		)
    {
        // Automations are keyed by their id text, and buildAutomation(IFMEConfigurationItem) turns
        // the name back into a UUID with Utils.toUuid. Creation and update dates are formatted
        // with sdf_ but not read on import.
        IFMEConfigurationItem item = new FMEConfigurationItem("automations", automation.getId().toString());
        item.setStringAttribute("name", automation.getName());
        item.setStringAttribute("datecreated", sdf_.format(automation.getDateCreated()));
        item.setStringAttribute("dateupdated", sdf_.format(automation.getDateUpdated()));
        item.setBooleanAttribute("isenabled", automation.getIsEnabled());
        item.setStringAttribute("owner", automation.getOwner());
        
        // The thumbnail passes through as an opaque string and is read back by
        // buildAutomationThumbnail.
        item.setStringAttribute("thumbnail", thumbnail);
        
        // Tags, links, nodes and globals are all children of one automation item, told apart by
        // type: tag, link, node, globals.
        for( String tag : automation.getTags() ) {
            item.addItem(new FMEConfigurationItem("tag", tag));
        }
        
        for( IFMEAutomationLink link : links ) {
            item.addItem(buildAutomationLink(link));
        }
        
        for( IFMEAutomationNode node : nodes ) {
            item.addItem(buildAutomationNode(node));
        }
        
        // The globals child is always added, even for an empty map.
        item.addItem(buildAutomationCanvasGlobals(globals));
        
        return item;
    }
    
    private IFMEConfigurationItem buildAutomationLink(IFMEAutomationLink link) {
        // A link stores its own id as the item name and its two endpoint ids as text, and
        // buildAutomationLinks parses all three with Utils.toUuid.
        FMEConfigurationItem item = new FMEConfigurationItem("link", link.getId().toString());
        
        item.setStringAttribute("fromid", link.getFromId().toString());
        item.setStringAttribute("toid", link.getToId().toString());
        
        return item;
    }
    
    private IFMEConfigurationItem buildAutomationNode(IFMEAutomationNode node) {
        // Node position is stored as doubles and the enabled flag as a boolean. Ports, parameters
        // and properties follow as port, param and prop children.
        FMEConfigurationItem item = new FMEConfigurationItem("node", node.getId().toString());
        item.setStringAttribute("name", node.getName());
        item.setStringAttribute("desc", node.getDescription());
        item.setStringAttribute("type", node.getType().toString());
        item.setDoubleAttribute("x", node.getX());
        item.setDoubleAttribute("y", node.getY());
        item.setBooleanAttribute("enabled", node.getEnabled());
        
        node.getPorts().stream()
            .map(this::buildAutomationNodePort)
            .forEach(item::addItem);

        // A parameter counts as encrypted when its key appears in the node's encrypted list. The
        // flag travels with the parameter so that import can rebuild that list.
        node.getParameters().entrySet().stream()
            .map( parameter -> {
                String key = parameter.getKey();
                String value = parameter.getValue();
                boolean encrypted = node.getEncrypted().contains(key);
                
                return buildAutomationNodeParam(key, value, encrypted);
            })
            .forEach(item::addItem);

        node.getProperties().entrySet().stream()
            .map( property -> buildAutomationNodeProperty(property.getKey(), property.getValue()))
            .forEach(item::addItem);
        
        return item;
    }

    private IFMEConfigurationItem buildAutomationNodePort(IFMEAutomationPort port) {
        // Each event key becomes an event_key child named by the key, with its value as an
        // attribute.
        FMEConfigurationItem item = new FMEConfigurationItem("port", port.getId().toString());
        item.setStringAttribute("name", port.getName());
        
        port.getEventKeys().entrySet().stream()
            .map( entry -> buildAutomationNodeEventKey(entry.getKey(), entry.getValue()) )
            .forEach(item::addItem);
        
        return item;
    }

    private IFMEConfigurationItem buildAutomationNodeParam(String key, String value, boolean encrypted) {
        FMEConfigurationItem item = new FMEConfigurationItem("param", key);
        
        // removes encrypted parameters if required
        if( excludeSensitiveData_ && encrypted) {
            // The param child is still added under its key, but with neither value nor encrypted
            // flag, and message 409726 is logged with the key.
            logger_.inform(409726, new Object[]{key});
        }
        else {
            // For a kept parameter the encrypted flag is written even when it is false.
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

    /**
     * Static because it reads no instance state, unlike the parameter builder, which checks the
     * exclusion flag.
     */
    private static IFMEConfigurationItem buildAutomationNodeEventKey(String key, String value) {
        FMEConfigurationItem item = new FMEConfigurationItem("event_key", key);
        item.setStringAttribute("value", value);
        
        return item;
    }

    /**
     * Each global becomes one attribute of an unnamed globals child, with the global's key as the
     * attribute name.
     */
    private static IFMEConfigurationItem buildAutomationCanvasGlobals(Map<String, String> globals) {
        FMEConfigurationItem item = new FMEConfigurationItem("globals");
        
        globals.forEach(item::setStringAttribute);
        
        return item;
    }
    
    /*
     * Import an IFMEConfigurationItem. This method will import only the bare
     * bones necessary to create an IFMEAutomation instance - just the id,
     * name and tags.
     */
    @Override
    public IFMEAutomation buildAutomation(IFMEConfigurationItem automation) throws FMEServerException {
        List<String> tags = new ArrayList<>();
        for( IFMEConfigurationItem tagItem : automation.getItems("tag")) {
            tags.add(tagItem.getName());
        }
        
        // Utils.toUuid parses the item name using resourceBundle_, set through setResourceBundle,
        // and any FMEServerException it raises ends the import. The remaining constructor
        // arguments are fixed nulls and false.
        IFMEAutomation result = new FMEAutomation(
                Utils.toUuid(automation.getName(), resourceBundle_), 
                automation.getStringAttribute("name"), 
                tags, 
                null,
                null,
                false,
                null
                );
        
        return result;
    }
    
    @Override
    public List<IFMEAutomationNode> buildAutomationNodes(IFMEConfigurationItem automation) throws FMEServerException {
        // Rebuilds each node child into an FMEAutomationNode, turning port, param and prop
        // children back into the lists and maps that buildAutomationNode flattened.
        List<IFMEAutomationNode> nodes = new ArrayList<>();
        for( IFMEConfigurationItem nodeItem : automation.getItems("node")) {
            List<IFMEAutomationPort> ports = new ArrayList<>();
            for( IFMEConfigurationItem portItem : nodeItem.getItems("port")) {
                UUID id = Utils.toUuid(portItem.getName(), resourceBundle_);
                String name = portItem.getStringAttribute("name");
                // Collectors.toMap throws IllegalStateException if two event_key children share a
                // name. The export derives them from a map, so their names are unique there.
                Map<String, String> keys = portItem.getItems("event_key").stream()
                		.collect(Collectors.toMap(IFMEConfigurationItem::getName, it -> it.getStringAttribute("value")));
                ports.add(new FMEAutomationPort(id, name, keys));
            }
            
            List<IFMEConfigurationItem> nodeItems = nodeItem.getItems("param");
            Map<String, String> parameters = new HashMap<>();
            for( IFMEConfigurationItem item : nodeItems) {
                parameters.put(item.getName(), item.getStringAttribute("value"));
            }
            
            // Only params whose encrypted attribute is present and true are listed. Params
            // exported without the flag, as under exclusion, count as not encrypted.
            List<String> encrypted = nodeItems.stream()
                    .filter( paramItem -> {
                        Boolean encryptedParameter = paramItem.getBooleanAttribute("encrypted");
                        return ( encryptedParameter != null && encryptedParameter);
                    })
                    .map(IFMEConfigurationItem::getName)
                    .collect(Collectors.toList());
            
            Map<String, String> properties = nodeItem.getItems("prop").stream()
            		.collect(Collectors.toMap(IFMEConfigurationItem::getName, it -> it.getStringAttribute("value")));
            
            // The node type text must name an IFMEAutomationNode.NodeType constant, or valueOf
            // throws IllegalArgumentException. The node id goes through Utils.toUuid like the port
            // ids.
            nodes.add(new FMEAutomationNode(
                Utils.toUuid(nodeItem.getName(), resourceBundle_), 
                nodeItem.getStringAttribute("name"), 
                nodeItem.getStringAttribute("desc"), 
                IFMEAutomationNode.NodeType.valueOf(nodeItem.getStringAttribute("type")), 
                nodeItem.getDoubleAttribute("x"), 
                nodeItem.getDoubleAttribute("y"), 
                nodeItem.getBooleanAttribute("enabled"), 
                ports, 
                parameters, 
                encrypted, 
                properties
                ));
        }
        return nodes;
    }
    
    @Override
    public List<IFMEAutomationLink> buildAutomationLinks(IFMEConfigurationItem automation) throws FMEServerException {
        List<IFMEAutomationLink> links = new ArrayList<>();
        // Links are rebuilt in stored order, and each of the three ids must be text that
        // Utils.toUuid accepts.
        for( IFMEConfigurationItem linkItem : automation.getItems("link")) {
            links.add(new FMEAutomationLink(
                    Utils.toUuid(linkItem.getName(), resourceBundle_), 
                    Utils.toUuid(linkItem.getStringAttribute("fromid"), resourceBundle_), 
                    Utils.toUuid(linkItem.getStringAttribute("toid"), resourceBundle_)
                    ));
        }
        return links;
    }
    
    @Override
    public Map<String, String> buildAutomationGlobals(IFMEConfigurationItem automation) {
        IFMEConfigurationItem item = automation.getFirstItem("globals");
        
        // An automation item without a globals child yields an immutable empty map rather than
        // null.
        if (item == null) {
        	return Collections.emptyMap();
        }
        
        // Each attribute of the globals child becomes one map entry, and a repeated name would
        // make toMap throw IllegalStateException.
        return item.getAttributes().stream()
        		.collect(Collectors.toMap(IFMEConfigurationItemAttribute::getName, IFMEConfigurationItemAttribute::getValue));
    }
    
    @Override
    public String buildAutomationThumbnail(IFMEConfigurationItem automation) {
    	return automation.getStringAttribute("thumbnail");
    }


    @Override
    public IFMEConfigurationItem buildPasswordRulesExport(IConfigurationManager configurationManager) throws FMEServerException {
        // Writes one attribute per PasswordRule.Properties constant, keyed by its text and valued
        // from the configuration manager, so a new constant is picked up by both export and
        // import.
        IFMEConfigurationItem passwordRulesItem = new FMEConfigurationItem("password_rules_item", "passwordRules");
        // creates an attribute for each password rule key
        for(PasswordRule.Properties passwordProperty : PasswordRule.Properties.values()) {
            String passwordRuleKey = passwordProperty.toString();
            String passwordRuleValue = configurationManager.getConfigProperty(passwordRuleKey);
            passwordRulesItem.setStringAttribute(passwordRuleKey, passwordRuleValue);
        }
        return passwordRulesItem;
    }

    @Override
    public Map<String, String> buildPasswordRuleImport(IFMEConfigurationItem passwordRules) {
        Map<String, String> passwordRulesMap = new HashMap<String, String>();
        // extract passwordRuleKey and value from item attributes
        String passwordPropertyValue;
        // Every constant produces a map entry, even when the item lacks that attribute, so the map
        // always has one key per constant.
        for(PasswordRule.Properties passwordProperty : PasswordRule.Properties.values()) {
            String passwordPropertyKey = passwordProperty.toString();
            passwordPropertyValue = passwordRules.getStringAttribute(passwordPropertyKey);
            passwordRulesMap.put(passwordPropertyKey, passwordPropertyValue);
        }
        return passwordRulesMap;
    }  

    /*************************************************************************/
    /*
     * Helper methods used to build an export item for System Email configuration
     */
    @Override
    public IFMEConfigurationItem buildSystemEmail(IFMESystemEmail systemEmail) {
    	// System email settings are exported only as properties, so the sensitive-data filter in
    	// buildPropertyAccessorItem applies to them.
    	IFMEConfigurationItem systemEmailItem = new FMEConfigurationItem("system_email_item", "systemEmail");
    	systemEmailItem.addItem(buildPropertyAccessorItem(systemEmail.getProperties()));
    	return systemEmailItem;
    }

    
    @Override
    public IFMESystemEmail buildSystemEmail(IFMEConfigurationItem systemEmail) {
    	// Rebuilds the properties from the PROPERTY_ACCESSOR child and wraps them; no other system
    	// email fields are stored.
    	IFMEPropertyAccessor propAccessor = buildPropertyAccessor(systemEmail.getFirstItem("PROPERTY_ACCESSOR"));
    	return new FMESystemEmail(propAccessor);
    }
    
    /*************************************************************************/
    /*
     * Helper methods used to extract and build the IFMEConfigurationItem for a User Configuration
     */
    @Override
    public IFMEConfigurationItem buildUserConfig(UserConfig config) {
    	// Keyed by user name, with the UI configuration stored as one opaque string.
    	IFMEConfigurationItem item = new FMEConfigurationItem("user_configurations", config.getUserName());
    	item.setStringAttribute("uiconfig", config.getUIConfig());
    	return item;
    }
    
    @Override
    public UserConfig buildUserConfig(IFMEConfigurationItem config) {
    	return new UserConfig(
    			config.getName(), 
    			config.getStringAttribute("uiconfig")
    			);
    }
    
    
    /*************************************************************************/
    /*
     * Helper methods used to build the IFMEConfigurationItem for a user-editable system
     * event config
     * 
     */
    @Override
    public IFMEConfigurationItem buildSystemEventConfig(IFMESystemEventConfig config) {
    	// The name is both the item name and an attribute, and
    	// buildSystemEventConfig(IFMEConfigurationItem) reads only the attribute.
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
    	// Arguments follow the constructor's order, with topic after the two flags, and the
    	// properties are rebuilt from PROPERTY_ACCESSOR.
    	return new FMESystemEventConfig(
    			config.getStringAttribute("name"), 
    			config.getStringAttribute("title"), 
    			config.getStringAttribute("description"), 
    			config.getBooleanAttribute("isenabled"), 
    			config.getBooleanAttribute("issendemail"), 
    			config.getStringAttribute("topic"),
    			buildPropertyAccessor(config.getFirstItem("PROPERTY_ACCESSOR"))
    					
    			);
    }
    
    
    /*************************************************************************/
    /*
     * Helper methods used to build the IFMEConfigurationItem for a Server App
     * 
     */
    @Override
    public IFMEConfigurationItem buildServerApp(IFMEServerApp app) {
    	// Repository, workspace, service and token are stored as plain strings, and no
    	// dependencies link the app to the repository or service items.
    	IFMEConfigurationItem item = new FMEConfigurationItem("server_apps", app.getName());
    	item.setStringAttribute("name", app.getName());
    	item.setStringAttribute("description", app.getDescription());
    	item.setStringAttribute("repo", app.getRepository());
    	item.setStringAttribute("workspace", app.getWorkspace());
    	item.setStringAttribute("service", app.getService());
    	item.setStringAttribute("token", app.getToken());
    	// lastsavedate and owner are exported but not passed to FMEServerApp on import.
    	item.setStringAttribute("lastsavedate", sdf_.format(app.getLastSaveDate()));
    	item.setStringAttribute("owner", app.getOwner());
    	
    	// The styling attributes are written only when styling exists.
    	IFMEServerAppStyling styling = app.getStyling();
    	if(styling != null) {
    		item.setStringAttribute("backgroundcolor", styling.getBackgroundColor());
    		item.setStringAttribute("browsertitle", styling.getBrowserTitle());
    	}
    	
    	for(IFMEServerAppParameter param : app.getParameters()) {
    		item.addItem(buildServerAppParameter(param));
    	}
    	
    	return item;
    }
    
    private IFMEConfigurationItem buildServerAppParameter(IFMEServerAppParameter param) {
    	// Each parameter child stores its name both as the item name and as an attribute, and
    	// import reads the attribute.
    	FMEConfigurationItem item = new FMEConfigurationItem("params", param.getName());
    	item.setStringAttribute("name", param.getName());
    	item.setStringAttribute("value", param.getValue());
    	item.setBooleanAttribute("showinapp", param.showInApp());
    	item.setBooleanAttribute("usedefaultvalue", param.useDefaultValue());

    	return item;
    }
    
    @Override
    public IFMEServerApp buildServerApp(IFMEConfigurationItem app) {
    	
    	// A styling object is always created on import, even when the export wrote no styling
    	// attributes.
    	FMEServerAppStyling appStyling = new FMEServerAppStyling(
    			app.getStringAttribute("backgroundcolor"), 
    			app.getStringAttribute("browsertitle")
    			);
    	
    	List<IFMEServerAppParameter> parameters = new ArrayList<IFMEServerAppParameter>();
    	for(IFMEConfigurationItem paramItem : app.getItems("params")) {
        	parameters.add(new FMEServerAppParameter(
        			paramItem.getStringAttribute("name"), 
        			paramItem.getStringAttribute("value"),
        			paramItem.getBooleanAttribute("showinapp"),
        			paramItem.getBooleanAttribute("usedefaultvalue")
        			)
        	);
    	}
    	
    	return new FMEServerApp(
    			app.getStringAttribute("name"), 
    			app.getStringAttribute("description"),
    			app.getStringAttribute("repo"), 
    			app.getStringAttribute("workspace"), 
    			app.getStringAttribute("service"), 
    			app.getStringAttribute("token"), 
    			parameters,
    			appStyling
    					
    	);
    	
    }
    
    
}
