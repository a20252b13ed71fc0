/*
 * Acts as the session façade: init first runs the base session setup, then builds one manager per
 * area from the inherited resourceHelper_ and channel_, and the getters hand those managers out. A
 * few factory methods create request, result, service and stream objects directly, and two getters
 * build a fresh manager on each call. getProperty answers the client locale locally and sends
 * every other property name to the server through channel_. Callers must run init before using the
 * managers, since every manager field starts out null.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.automation.FMEAutomationManager;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupManager;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupManager;
import COM.elrolix.fmeserver.api.configuration.FMEConfigurationManager;
import COM.elrolix.fmeserver.api.configuration.IFMEConfigurationManager;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationMigrationManager;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationManager;
import COM.elrolix.fmeserver.api.licensing.FMELicensingManager;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionManager;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionManager;
import COM.elrolix.fmeserver.api.management.security.FMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionManager;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnectionManager;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.project.FMEProjectManager;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;
import COM.elrolix.fmeserver.api.relay.FMERelayManager;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.fmeserver.api.schedule.FMEScheduleManager;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceManager;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceManager;

import java.util.Map;

/**
 * This class is an implementation of the IFMEServerSession interface.
 * This class basically redirects calls to the backend sub interfaces belonging to this session.
 *
 */
public class FMEServerSession extends FMEServerBaseSession implements IFMEServerSession, IFMEServerMessageConstants
{
   /**
    * All twenty manager fields start null and are set only in init; each getter returns its field
    * unchanged, so any getter called before init returns null.
    */
   private FMETransformationManager transformationMgr_ = null;
   private FMERepositoryManager repositoryMgr_ = null;
   private FMESecurityManager securityMgr_ = null;
   private FMEEncryptionManager encryptionMgr_ = null;
   private COM.elrolix.fmeserver.api.management.transformation.FMETransformationConfigurationManager transformationConfigMgr_ = null;
   private FMEScheduleManager scheduleMgr_ = null;
   private FMENotificationManager notificationMgr_ = null;
   private FMELogManager logMgr_ = null;
   private COM.elrolix.fmeserver.api.event.FMESystemEventManager systemEventMgr_ = null;
   private FMERelayManager relayMgr_ = null;
   private FMEConfigurationMigrationManager migrationMgr_ = null;
   private IFMELicensingManager licensingMgr_ = null;
   private FMESharedResourceManager sharedResourceMgr_ = null;
   private FMEConfigurationManager configurationManager_ = null;
   private FMECleanupManager cleanupManager_ = null;
   private FMENamedConnectionManager namedConnectionManager_ = null;
   private FMEProjectManager projectManager_ = null;
   private FMEVersionControlManager versionControlManager_ = null;
   private FMEJobRouterManager jobRouterManager_ = null;
   private FMEAutomationManager automationManager_ = null;

    /**
     * Initializes the session and creates the managers that are associated with it.
     */
   @Override
   public void init(IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException
   {
      // Runs before any manager is built, because every manager below is constructed from the
      // resourceHelper_ and channel_ fields inherited from the base session.
      super.init(connectionInfo, directives);

      // Each null guard makes a repeated init on the same session keep the managers it already has
      // instead of building new ones, so they keep whatever they were first constructed with.
      if (transformationMgr_ == null)
      {
         transformationMgr_ = new FMETransformationManager(this.resourceHelper_, this.channel_);
      }
      if (this.repositoryMgr_ == null)
      {
         this.repositoryMgr_ = new FMERepositoryManager(this.resourceHelper_, this.channel_);
      }
      if (jobRouterManager_ == null) {
          jobRouterManager_ = new FMEJobRouterManager(this.resourceHelper_, this.channel_);
      }
      if (this.securityMgr_ == null)
      {
         this.securityMgr_ = new FMESecurityManager(this.resourceHelper_, this.channel_);
      }
      if (this.encryptionMgr_ == null)
      {
         this.encryptionMgr_ = new FMEEncryptionManager(this.resourceHelper_, this.channel_);
      }
      if (this.transformationConfigMgr_ == null)
      {
         // This manager, like the cleanup, project and automation managers, is given only channel_
         // and no resource helper.
         this.transformationConfigMgr_ = new COM.elrolix.fmeserver.api.management.transformation.FMETransformationConfigurationManager(this.channel_);
      }
      if (this.scheduleMgr_ == null)
      {
         // Only the schedule manager also receives the connectionInfo and directives of this init
         // call; a later init leaves the first call's values with it.
         this.scheduleMgr_ = new FMEScheduleManager(this.resourceHelper_, this.channel_, connectionInfo, directives);
      }
      if (this.notificationMgr_ == null)
      {
         this.notificationMgr_ = new FMENotificationManager(this.resourceHelper_, this.channel_);
      }
      if(this.logMgr_ == null) 
      {
         this.logMgr_ = new FMELogManager(this.resourceHelper_, this.channel_);
      }
      if (this.systemEventMgr_ == null)
      {
         this.systemEventMgr_ = new COM.elrolix.fmeserver.api.event.FMESystemEventManager(this.resourceHelper_, this.channel_);
      }
      if (this.relayMgr_ == null) 
      {
         this.relayMgr_ = new FMERelayManager(this.resourceHelper_, this.channel_);
      }
      if (this.migrationMgr_ == null) 
      {
         this.migrationMgr_ = new FMEConfigurationMigrationManager(this.resourceHelper_, this.channel_);
      }
      if (this.licensingMgr_ == null)
      {
         // This field is declared by its interface type, unlike the other manager fields, which
         // use the concrete class.
         this.licensingMgr_ = new FMELicensingManager(this.resourceHelper_, this.channel_);
      }  
      if (this.sharedResourceMgr_== null)
      {
    	  this.sharedResourceMgr_=new FMESharedResourceManager(this.resourceHelper_, this.channel_);
      }
      if (this.configurationManager_== null)
      {
    	  this.configurationManager_=new FMEConfigurationManager(this.resourceHelper_, this.channel_);
      }
      if (this.cleanupManager_ == null)
      {
          this.cleanupManager_ = new FMECleanupManager(this.channel_);
      }
      
      if (this.namedConnectionManager_ == null)
      {
          this.namedConnectionManager_ = new FMENamedConnectionManager(this.resourceHelper_, this.channel_);
      } 
	  if (this.projectManager_ == null)
	  {
	      this.projectManager_ = new FMEProjectManager(this.channel_);
	  }
      if (this.versionControlManager_ == null)
      {
          this.versionControlManager_ = new FMEVersionControlManager(this.resourceHelper_, this.channel_);
      }
      if (this.automationManager_ == null)
      {
          this.automationManager_ = new FMEAutomationManager(this.channel_);
      }
   }

   /**
    * Disconnects the session before it is garbage collected.
    */
   @Override
   protected void finalize() throws Throwable
   {
      // Disconnecting happens before the superclass finalizer runs, so the session is disconnected
      // whenever the collector finalizes it.
      this.disconnect();
      super.finalize();
   }

    /**
     *  Accessor for the Transformation Manager
     * @return IFMETransformationManager
     */

   public IFMETransformationManager getTransformationManager()
   {
      return this.transformationMgr_;
   }

    /**
     * Accessor for Repository Manager
     * @return IFMERepositoryManager
     */

   public IFMERepositoryManager getRepositoryManager()
   {
      return this.repositoryMgr_;
   }

    /**
     * Creates a FME Transformation request object
     * @param subsectionName
     * @param workspacePath
     * @return IFMETransformationRequest
     */

   public IFMETransformationRequest createTransformationRequest(String subsectionName, String workspacePath)
   {
      // The request factories use no session state, so they give usable objects even before init.
      return new FMETransformationRequest(subsectionName,workspacePath);
   }

   /**
    * Creates a FME Transformation request object
    * @param resourceType
    * @param resourceName
    * @param workspaceName
    * @return IFMETransformationRequest
    */
   public IFMETransformationRequest createTransformationRequest(String resourceType, String resourceName, String workspaceName)
   {
      return new FMETransformationRequest(resourceType, resourceName, workspaceName);
   }
   
    /** 
     * @param resourceType
     * @param resourceName
     * @param workspace
     * @return IFMETransformationRequest
     */
   public IFMETransformationRequest createTransformationRequest(String resourceType, String resourceName, IFMEWorkspace workspace)
   {
      return new FMETransformationRequest(resourceType, resourceName, workspace);
   }
   
   public IFMETransformationResult createTransformationResult()
   {
      // A result with no content; the overload below builds one from a result info string instead.
      return new FMETransformationResult();   
   }
   
   public IFMETransformationResult createTransformationResult(String transformationResultInfo)
   {
      return new FMETransformationResult(transformationResultInfo);   
   }

   public IFMEService createService()
   {
      // The service receives the channel_ and resourceHelper_ as they stand at call time, so it
      // depends on init having run.
      return new FMEService(this.channel_, this.resourceHelper_);
   }

   public IFMEService createService(String name, String displayName,
         String description, String pathName)
   {
      // The five trailing flags are fixed here; callers of this overload cannot choose them.
      return new FMEService(this.channel_, this.resourceHelper_, name, displayName, description, pathName, true, true, false, false, false);
   }

    /**
     *  Accessor for the Security Manager
     * @return IFMESecurityManager
     */

   public IFMESecurityManager getSecurityManager()
   {
      return this.securityMgr_;
   }

    /**
     * Creates a FME stream data object
     * @return IFMEStreamData
     */

   public IFMEStreamData createStreamData()
   {
      // Needs no channel or helper, so it works before init.
      return new FMEStreamData();
   }

    /**
     * Creates a FME stream Reader
     * @param directives
     * @return IFMEStreamReader
     */
   public IFMEStreamReader createStreamReader(Map<String, String> directives)
   {
	   // Reader and writer take the session's resource helper and the caller's directives, but not
	   // the channel.
	   return new FMEStreamReader(this.resourceHelper_,directives);
   }
   
    /**
     * Creates a FME stream Writer
     * @param directives
     * @return IFMEStreamWriter
     */
   public IFMEStreamWriter createStreamWriter(Map<String, String> directives)
   {
	   return new FMEStreamWriter(this.resourceHelper_,directives);
   }
   
   /**
    * Accessor method for  Schedule Manager
    * @return IFMEScheduleManager
    */
   public IFMEScheduleManager getScheduleManager()
   {
      return this.scheduleMgr_;
   }

    /**
     * Gets the specified property from the session.
     * @param propName
     * @return String
     */

   public String getProperty(String propName) throws FMEServerException
   {
      // Stays empty when the locale branch finds no locale.
      String returnValue = "";
      
      // The client locale is answered from the session itself without a server round trip, giving
      // "" when locale_ is null.
      if (propName != null && propName.equals("SESSION_PROP_CIENTLOCALE"))
      {
         returnValue = this.locale_ != null ? this.locale_.toString() : "";
      }
      else
      {
         // Every other property name costs one request to the server over channel_.
         IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SERVER_SESSION_GET_PROP");
         
         if (propName == null)
         {
            // A null name is replaced by SESSION_PROP_ISALIVE, so getProperty(null) still sends a
            // valid request.
            requestMsg.appendString("sessionPropName", "SESSION_PROP_ISALIVE");
         }
         else
         {
            requestMsg.appendString("sessionPropName", propName);
         }         
         
         // Any FMEServerException from the channel passes straight to the caller; on success the
         // response's string is the result.
         IFMEServerResponseMessage responseMsg = this.channel_.genericRequest(requestMsg);
         
         returnValue = responseMsg.getString();
      }       
      
      return returnValue;
   }

    /**
     * Accessor for the IFMEIdentity interface of this session.
     * @return IFMEIdentity
     */

   public IFMEIdentity  getIdentity()
   {
      // Returns null while the session has no channel, instead of failing.
      return this.channel_ != null ? this.channel_.getIdentity() : null;
   }

   
    /**
     * Accessor for Notification Manager
     * @return IFMENotificationManager
     */
   public IFMENotificationManager getNotificationManager()
   {
      return this.notificationMgr_;
   }

   
    /**
     * Accessor for log Manager
     * @return IFMELogManager
     */   
   public IFMELogManager getLogManager()
   {
      return this.logMgr_;
   }

   public COM.elrolix.fmeserver.api.event.IFMESystemEventManager getSystemEventManager()
   {
      return this.systemEventMgr_;
   }
   
   
    /**
     * Accessor for Relay Manager
     * @return IFMERelayManager
     */   
    public IFMERelayManager getRelayManager()
    {
      return this.relayMgr_;
    }
    
    /**
     * Accessor for Migration Manager.
     * 
     * @return IFMEConfigurationMigrationManager
     */
     public IFMEConfigurationMigrationManager getConfigurationMigrationManager()
     {
       return this.migrationMgr_;
     }
     
   
    /**
     * Accessor for Licensing Manager
     * @return IFMELicensingManager
     */
    public IFMELicensingManager getLicensingManager()
    {
      return this.licensingMgr_;
    }
    
    /**
     * Accessor for SharedResourceManager
     * @return SharedResourceManager
     */
    public IFMESharedResourceManager getSharedResourceManager()
    {
      return this.sharedResourceMgr_;
    }
    
    /**
     * Accessor for ConfigurationManager
     * @return ConfigurationManager
     */    
    public IFMEConfigurationManager getConfigurationManager()
    {
    	return this.configurationManager_;
    }
    
    /**
     * Accessor for Cleanup Manager
     * @return IFMECleanupManager
     */
    public IFMECleanupManager getCleanupManager() {
        return this.cleanupManager_;
    }
    
    public IFMENamedConnectionManager getNamedConnectionManager() {
        return this.namedConnectionManager_;
    }
    
    public IFMEProjectManager getProjectManager() {
        return this.projectManager_;
    }    
    
    public IFMEVersionControlManager getVersionControlManager() {
        return this.versionControlManager_;
    }

    /**
     * Accessor for JobRouterManager
     * @return IFMEJobRouterManager
     */   
    public IFMEJobRouterManager getJobRouterManager() {
        return this.jobRouterManager_;
    }

    /**
     * Accessor for Encryption Manager
     * @return IFMEEncryptionManager
     */
    public IFMEEncryptionManager getEncryptionManager() {
    	return this.encryptionMgr_;
    }

    public COM.elrolix.fmeserver.api.management.transformation.IFMETransformationConfigurationManager getTransformationConfigurationManager() {
        return this.transformationConfigMgr_;
    }

    public IFMEAutomationManager getAutomationManager() {
        return this.automationManager_;
    }

    public COM.elrolix.fmeserver.api.configuration.IFMEDataCollectionManager getDataCollectionManager() {
        // Unlike the managers cached by init, a new data collection manager is built on each call.
        return new COM.elrolix.fmeserver.api.configuration.FMEDataCollectionManager(this.channel_);
    }

    public COM.elrolix.fmeserver.api.streams.IFMEServerStreamManager getStreamManager() {
        // A new stream manager is built on each call, bound to the current channel_.
        return new COM.elrolix.fmeserver.api.streams.FMEServerStreamManager(this.channel_);
    }
}
