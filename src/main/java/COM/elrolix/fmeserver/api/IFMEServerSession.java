/*
 * Declares the session through which a client reaches each area of the server: it hands out one
 * manager per area, such as transformations, repositories, schedules, security, notifications and
 * logs. It also acts as the factory for transformation requests and results, services and stream
 * readers and writers. A usual path is to create a request here and pass it to the transformation
 * manager's transactJob or submitJob. It extends the base session, so the base operations are
 * available on the same object.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.automation.IFMEAutomationManager;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupManager;
import COM.elrolix.fmeserver.api.configuration.IFMEConfigurationManager;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationManager;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionManager;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnectionManager;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.project.IFMEProjectManager;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceManager;

import java.util.Map;

public interface IFMEServerSession extends IFMEServerBaseSession
{
	public IFMETransformationManager getTransformationManager();
	public IFMERepositoryManager getRepositoryManager();
	/**
	 * The three overloads all take repository and workspace names; the others add a subsection
	 * name or a workspace object.
	 */
	public IFMETransformationRequest createTransformationRequest(String repository, String workspace);
	/**
	 * The subsection given here can also be read or changed later through the request's
	 * getSubsection and setSubsection.
	 */
	public IFMETransformationRequest createTransformationRequest(String repository, String workspace, String subsection);
	public IFMETransformationRequest createTransformationRequest(String repository, String workspace, IFMEWorkspace simulatedWS);
	
	public IFMETransformationResult createTransformationResult();
	/**
	 * Rebuilds a result from its serialized text; the no-argument form gives a result object such
	 * as the one getJobResult on the transformation manager fills in.
	 */
	public IFMETransformationResult createTransformationResult(String serializedResult);	
	
	public IFMEService createService();
	/**
	 * The four arguments match the setters on IFMEService (setName, setDisplayName,
	 * setDescription, setURLPattern).
	 */
	public IFMEService createService(String name, String displayName, String description, String urlPattern);
	
	public IFMESecurityManager getSecurityManager();
	
	public IFMEStreamData createStreamData();
	/**
	 * Readers and writers are configured only from the string map passed here; lists of them are
	 * handed to the stream overload of submitJob.
	 */
	public IFMEStreamReader createStreamReader(Map<String, String> params);
	public IFMEStreamWriter createStreamWriter(Map<String, String> params);
	
	public IFMEScheduleManager getScheduleManager();
	
	/**
	 * The only member of this interface that declares FMEServerException, so callers must handle a
	 * failed property lookup.
	 */
	public String getProperty(String propertyName) throws FMEServerException;

	public IFMENotificationManager getNotificationManager();
	public IFMELogManager getLogManager();
	public COM.elrolix.fmeserver.api.event.IFMESystemEventManager getSystemEventManager();
	public IFMERelayManager getRelayManager();
	
	public IFMEConfigurationMigrationManager getConfigurationMigrationManager();
	public IFMELicensingManager getLicensingManager();
	public IFMEIdentity getIdentity();
	public IFMESharedResourceManager getSharedResourceManager();
	public IFMEConfigurationManager getConfigurationManager();
	public IFMECleanupManager getCleanupManager();
	public IFMENamedConnectionManager getNamedConnectionManager();
	
	public IFMEProjectManager getProjectManager();
	public IFMEVersionControlManager getVersionControlManager();
	
	public IFMEJobRouterManager getJobRouterManager();
	
	public IFMEEncryptionManager getEncryptionManager();
	public COM.elrolix.fmeserver.api.management.transformation.IFMETransformationConfigurationManager getTransformationConfigurationManager();
	public IFMEAutomationManager getAutomationManager();
	public COM.elrolix.fmeserver.api.configuration.IFMEDataCollectionManager getDataCollectionManager();
	public COM.elrolix.fmeserver.api.streams.IFMEServerStreamManager getStreamManager();
}
