package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.apps.FMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.FMEServerARApp;
import COM.elrolix.fmeserver.api.apps.FMEServerApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.FMEServerAutomationApp;
import COM.elrolix.fmeserver.api.apps.IFMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.FMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogFileInfo;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationManualParameter;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationMetrics;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationStatus;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupTask;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.configuration.FMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.IFMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfigParameterSchema;
import COM.elrolix.fmeserver.api.event.FMESystemEventInfo;
import COM.elrolix.fmeserver.api.event.FMESystemEventMessageSchema;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfigParameterSchema;
import COM.elrolix.fmeserver.api.event.IFMESystemEventInfo;
import COM.elrolix.fmeserver.api.event.IFMESystemEventMessageSchema;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.FMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.FMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionStatus;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionKeyInfo;
import COM.elrolix.fmeserver.api.management.encryption.IFMEEncryptionStatus;
import COM.elrolix.fmeserver.api.management.passwordRule.FMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.passwordRule.IFMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMELdapServerStatus;
import COM.elrolix.fmeserver.api.management.security.FMELdapUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMELdapUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEPermission;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServerStatus;
import COM.elrolix.fmeserver.api.management.security.IFMELdapUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMELdapUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.api.management.transformation.FMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionSchema;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1Token;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebService;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnectionSchema;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Token;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmeserver.api.notification.FMESubscriber;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistrationResponse;
import COM.elrolix.fmeserver.api.project.FMEProject;
import COM.elrolix.fmeserver.api.project.FMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.FMEProjectStatus;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.project.IFMEProjectDeleteResult;
import COM.elrolix.fmeserver.api.project.IFMEProjectStatus;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.FMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistrationResponse;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceManager;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceType;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResourceUrlParam;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceStatus;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceType;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResourceUrlParam;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps the text of one reply from FME Server and turns it into API objects on demand. The text is
 * kept as received and is parsed again on every call to an XML accessor; nothing parsed is cached.
 * So each call returns a new object tree, and a malformed reply fails each time it is read rather
 * than once. Most accessors expect XML, while a few read the text directly as a scalar: a status
 * name, a number, "false" or "null".
 */
public class FMEServerTCPIPResponseMessage implements IFMEServerResponseMessage,
		IFMEServerMessageConstants {

	/**
	 * Raw reply text. It is assigned only in the constructor, so every accessor on one instance
	 * sees the same text.
	 */
	private String response_;
	/**
	 * Passed on to the decoders whose objects talk back to the server: services, workspaces, named
	 * connections, web services and LDAP servers.
	 */
	private IFMEServerChannel channelHelper_;
	/**
	 * Passed only to the service, workspace and workspace-service decoders, together with the
	 * channel.
	 */
	private FMEServerResourceHelper resourceHelper_;

	/**
	 * Package-private, so instances come from within this package. The references are stored as
	 * given.
	 */
	FMEServerTCPIPResponseMessage(IFMEServerChannel channelHelper,
			FMEServerResourceHelper resourceHelper, String response) {
		this.channelHelper_ = channelHelper;
		this.resourceHelper_ = resourceHelper;
		this.response_ = response;
	}

	// Implementation of IFMEServerResponseMessage Methods

	/**
	 * Gets the custom format for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_CUSTOM_FORMAT
	 * operation populates the return for this method.</p>
	 *
	 * @return The custom format for the response received from FME Server.
	 */
	@Override
	public IFMECustomFormat getCustomFormat() throws FMEServerException {
		// Each decoder receives the root element of the parsed reply, not the document. Any XML
		// error surfaces as FMEServerException before the decoder runs.
		return FMECustomFormat.getCustomFormatFromNode(parseResponse());
	}

	/**
	 * Gets the custom formats information for the response received from FME
	 * Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_CUSTOM_FORMATS
	 * operation populates the return for this method</p>
	 *
	 * @return The custom formats for the response received from FME Server.
	 */
	@Override
	public ArrayList<IFMECustomFormat> getCustomFormats()
			throws FMEServerException {
		return FMECustomFormat.getCustomFormatsFromNode(parseResponse());
	}

	/**
	 * Gets the custom transformer for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_CUSTOM_TRANSFORMER
	 * operation populates the return for this method.</p>
	 *
	 * @return The custom transformer for the response received from FME Server.
	 */
	@Override
	public IFMECustomTransformer getCustomTransformer() throws FMEServerException {
		return FMECustomTransformer.getCustomTransformerFromNode(parseResponse());
	}

	/**
	 * Gets the custom transformers information for the response received from
	 * FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_CUSTOM_TRANSFORMERS
	 * operation populates the return for this method.</p>
	 *
	 * @return The custom transformers for the response received from FME
	 * Server.
	 */
	@Override
	public ArrayList<IFMECustomTransformer> getCustomTransformers()
			throws FMEServerException {
		return FMECustomTransformer.getCustomTransformersFromNode(parseResponse());
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.IFMEServerResponseMessage#getRepositories(COM.elrolix.fmeserver.api.FMERepositoryManager)
	 */
	@Override
	public ArrayList<IFMERepository> getRepositories(FMERepositoryManager repMgr)
			throws FMEServerException {
		// The repository manager is not used here and is handed to the decoder unchanged.
		return FMERepository.getRepositoriesFromNode(repMgr, this.parseResponse());
	}

	/**
	 * Gets the repository for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_REPOSITORY operation
	 * populates the return for this method.</p>
	 *
	 * @return The repository for the response received from FME Server.
	 */
	@Override
	public IFMERepository getRepository(FMERepositoryManager repMgr) throws FMEServerException {
		return FMERepository.getRepositoryFromNode(repMgr, this.parseResponse());
	}

	/**
	 * Gets the job router tag for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_TAG operation populates
	 * the return for this method</p>
	 *
	 * @return The Job Router tag for the response received from FME Server.
	 */
	@Override
	public IFMEJobRouterTag getTag() throws FMEServerException {
		return FMEJobRouterTag.getJobRouterTagFromNode(parseResponse());
	}

	@Override
	public List<IFMEJobRouterTag> getTags() throws FMEServerException {
		return FMEJobRouterTag.getJobRouterTagsFromNode(parseResponse());
	}

	@Override
	public IFMEResource getResource() throws FMEServerException {
		return FMEResource.getResourceFromNode(parseResponse());
	}

	@Override
	public ArrayList<IFMEResource> getResources() throws FMEServerException {
		return FMEResource.getResourcesFromNode(parseResponse());
	}

	@Override
	public IFMEService getService() throws FMEServerException {
		// The channel and the resource helper are passed in that order, the same as for workspaces
		// and workspace services.
		return FMEService.getServiceFromNode(channelHelper_, resourceHelper_, parseResponse());
	}

	@Override
	public ArrayList<IFMEService> getServices() throws FMEServerException {
		return FMEService.getServicesFromNode(channelHelper_, resourceHelper_, parseResponse());
	}

	/**
	 * Gets a string representation of the response message in raw form.
	 *
	 * @return The message string.
	 */
	@Override
	public String getString() {
		// No parsing happens here, so this works for any reply and never throws, including the
		// scalar replies the other accessors reject.
		return response_;
	}

	@Override
	public IFMEWorkspace getWorkspace() throws FMEServerException {
		return FMEWorkspace.getWorkspaceFromNode(channelHelper_, resourceHelper_, parseResponse());
	}

	@Override
	public ArrayList<IFMEWorkspaceService> getWorkspaceServices() throws FMEServerException {
		return FMEWorkspaceService.getWorkspaceServicesFromNode(channelHelper_, resourceHelper_, this.parseResponse());
	}

	/**
	 * Gets the workspace summaries information for the response received from
	 * FME Server.
	 *
	 * @return The workspace summaries for the response received from FME Server.
	 */
	@Override
	public List<IFMEWorkspaceSummary> getWorkspaceSummaries()
			throws FMEServerException {
		return FMEWorkspaceSummary.getWorkspaceSummariesFromNode(parseResponse());
	}

	/**
	 * Gets the workspaces information for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_WORKSPACES operation
	 * populates the return for this method.</p>
	 *
	 * @return The list of workspaces for the response received from FME Server.
	 */
	@Override
	public List<IFMEWorkspace> getWorkspaces() throws FMEServerException {
		return FMEWorkspace.getWorkspacesFromNode(channelHelper_, resourceHelper_, parseResponse());
	}

	/**
	 * Gets the status information for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_JOB_STATUS operation
	 * populates the return for this method.</p>
	 *
	 * @return The status information for the response received from FME Server.
	 */
	@Override
	public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus() throws FMEServerException {
		try {
			// Enum.valueOf needs the exact constant name, with the same case and no surrounding
			// whitespace. For example, a trailing newline or a lower-case name throws
			// IllegalArgumentException, which is rethrown as FMEServerException so callers handle
			// a single exception type.
			return IFMEServerAPIConstants.FMEServerJobStatus.valueOf(response_);
		} catch (IllegalArgumentException e) {
			throw new FMEServerException(e);
		}
	}

	/**
	 * Loads the result information for the response received from FME Server
	 * into the given result.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_JOB_RESULT operation
	 * populates the return for this method.</p>
	 *
	 * @return false if the response holds no result, true otherwise.
	 */
	@Override
	public boolean getJobResult(IFMETransformationResult result) {

		// The literal word is matched without regard to case, so "null", "NULL" and "Null" all
		// mean there is no result. In that case the result object is left untouched.
		if (response_.equalsIgnoreCase("null")) {
			return false;
		}

		((FMETransformationResult)result).load(response_);
		return true;
	}

	@Override
	public IFMETransformationResult getJobResult() throws FMEServerException {
		// The result stays empty if the response holds no result
		IFMETransformationResult result = new FMETransformationResult();
		// The boolean is ignored. When the reply is "null", the caller receives a freshly
		// constructed result that was never loaded.
		this.getJobResult(result);

		return result;
	}

	/**
	 * Gets the ID for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_JOB_ID operation
	 * populates the return for this method.</p>
	 *
	 * @return The ID for the response received from FME Server.
	 */
	@Override
	public long getJobID() throws FMEServerException {
		try {
			// Long.parseLong accepts only an optional sign followed by digits. For example, "42"
			// gives 42, but " 42", "4.2", an empty string or a value above 9223372036854775807
			// throws NumberFormatException, which is rethrown as FMEServerException.
			return Long.parseLong(response_);
		} catch (NumberFormatException e) {
			throw new FMEServerException(e);
		}
	}

	@Override
	public IFMEPropertyAccessor getPropertyAccessor() throws FMEServerException {
		return FMEPropertyAccessor.getPropertyAccessorFromNode(parseResponse());
	}

	@Override
	public ArrayList<IFMEJob> getJobs() throws FMEServerException {
		return new ArrayList<IFMEJob>(FMEJob.getJobsFromNode(parseResponse()));
	}

	@Override
	public ArrayList<IFMEEngine> getFMEEngines() throws FMEServerException {
		return FMEEngine.getFMEEnginesFromNode(parseResponse());
	}

	@Override
	public void getSessionInitInfo(Map<String, Object> initProperties) {
		Document xmlDoc;
		try {
			// Unlike parseResponse, a parse failure here is swallowed. The map is left exactly as
			// the caller passed it, and session setup continues without any of these keys.
			xmlDoc = parseXml(response_);
		} catch (DocumentException e) {
			return;
		}
		Element root = xmlDoc.getRootElement();

		// With dom4j, valueOf returns an empty string when the attribute is absent. So the key is
		// stored with an empty value instead of being left out.
		String securityEnabled = root.valueOf("@security_enabled");
		if (securityEnabled != null) {
			initProperties.put("SECURITY_ENABLED", securityEnabled);
		}

		String securityPubParm = root.valueOf("@security_pubparm");
		if (securityPubParm != null) {
			initProperties.put("SECURITY_PUBPARM", securityPubParm);
		}

		// A single sign-on identity, if present, replaces a plain identity
		Node node = root.selectSingleNode("./IDENTITY");
		if (node != null) {
			initProperties.put("IDENTITY", new FMEIdentity(node));
		}

		// This lookup has to stay after the plain one. Both lookups write the same map key, and
		// the later put is the one that remains.
		node = root.selectSingleNode("./SSO_IDENTITY");
		if (node != null) {
			initProperties.put("IDENTITY", new FMESingleSignOnIdentity(node));
		}
	}

	@Override
	public boolean getBoolean() {
		// Only the exact lower-case text "false" gives false. "False", "FALSE", "0", an empty
		// reply or any XML body all give true.
		return !response_.equals("false");
	}

	@Override
	public IFMEApplicationResource getApplicationResource()
			throws FMEServerException {
		return FMEApplicationResource.getApplicationResourceFromNode(parseResponse());
	}

	@Override
	public IFMEUserAccount getUserAccount() throws FMEServerException {
		return FMEUserAccount.getUserAccountFromNode(parseResponse());
	}

	@Override
	public IFMEUserRole getUserRole() throws FMEServerException {
		return FMEUserRole.getUserRoleFromNode(parseResponse());
	}

	@Override
	public List<IFMEApplicationResource> getApplicationResources()
			throws FMEServerException {
		return FMEApplicationResource.getApplicationResourcesFromNode(parseResponse());
	}

	@Override
	public List<IFMEUserAccount> getUserAccounts() throws FMEServerException {
		return FMEUserAccount.getUserAccountsFromNode(parseResponse());
	}

	@Override
	public List<IFMEUserRole> getUserRoles() throws FMEServerException {
		return FMEUserRole.getUserRolesFromNode(parseResponse());
	}

	@Override
	public IFMEJob getJob() throws FMEServerException {
		return FMEJob.getJobFromNode(parseResponse());
	}

	@Override
	public long getNumber() throws FMEServerException {
		try {
			// Same parsing rules as getJobID. For example, "-7" is accepted, while a number with a
			// leading or trailing space is rejected.
			return Long.parseLong(response_);
		} catch (NumberFormatException e) {
			throw new FMEServerException(e);
		}
	}

	/**
	 * Gets the log file info for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_LOG_FILE_INFO operation
	 * populates the return for this method.</p>
	 *
	 * @return The log file info for the response received from FME Server.
	 */
	@Override
	public IFMELogFileInfo getLogFileInfo() throws FMEServerException {
		return FMELogFileInfo.getLogFileInfoFromNode(parseResponse());
	}

	/**
	 * Gets the user token for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_USER_TOKEN and
	 * IFMEServerAPIConstants.OPERATION_UPDATE_USER_TOKEN operations populates
	 * the return for this method.</p>
	 *
	 * @return The user token for the response received from FME Server.
	 */
	@Override
	public IFMEUserToken getUserToken() throws FMEServerException {
		return FMEUserToken.getUserTokenFromNode(parseResponse());
	}

	/**
	 * Gets the list of user tokens for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_USER_TOKENS operation
	 * populates the return for this method.</p>
	 *
	 * @return The list of user tokens for the response received from FME Server.
	 */
	@Override
	public List<IFMEUserToken> getUserTokens() throws FMEServerException {
		return FMEUserToken.getUserTokensFromNode(parseResponse());
	}

	/**
	 * Gets the schedule task information for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_SCHEDULE_TASK operation
	 * populates the return for this method.</p>
	 *
	 * @return The schedule task information for the response received from FME Server.
	 */
	@Override
	public IFMETask getScheduleTask() throws FMEServerException {
		return FMETask.getTaskFromNode(parseResponse());
	}

	/**
	 * Gets the list of schedule tasks information for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_SCHEDULE_TASKS operation
	 * populates the return for this method.</p>
	 *
	 * @return The list of schedule tasks information for the response received from FME Server.
	 */
	@Override
	public List<IFMETask> getScheduleTasks() throws FMEServerException {
		return FMETask.getTasksFromNode(parseResponse());
	}

	/**
	 * Gets the workspace summary information for the response received from FME
	 * Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_GET_WORKSPACE_SUMMARY
	 * operation populates the return for this method</p>
	 *
	 * @return The workspace summary for the response received from FME Server.
	 */
	@Override
	public IFMEWorkspaceSummary getWorkspaceSummary() throws FMEServerException {
		return FMEWorkspaceSummary.getWorkspaceSummaryFromNode(parseResponse());
	}

	/**
	 * Gets a list of items in the response from FME Server.
	 *
	 * @return ArrayList of items from the response
	 */
	@Override
	public ArrayList<IFMEItem> getItems() throws FMEServerException {
		return FMEItem.getItemsFromNode(parseResponse());
	}

	/**
	 * Gets a list of application resource categories in the response from FME Server.
	 *
	 * @return List of application resource categories from the response
	 */
	@Override
	public List<IFMECategory> getApplicationResourceCategories() throws FMEServerException {
		return FMECategory.getCategoriesFromNode(parseResponse());
	}

	/**
	 * Gets a list of templates in the response from FME Server.
	 *
	 * @return ArrayList of templates from the response
	 */
	@Override
	public ArrayList<IFMETemplate> getTemplates() throws FMEServerException {
		return FMETemplate.getTemplatesFromNode(parseResponse());
	}

	/**
	 * Gets a template from the response from FME Server.
	 *
	 * @return Template from the response
	 */
	@Override
	public IFMETemplate getTemplate() throws FMEServerException {
		return FMETemplate.getTemplateFromNode(parseResponse());
	}

	/**
	 * Gets a list of topics in the response from FME Server.
	 *
	 * @return List of topics from the response
	 */
	@Override
	public List<IFMETopic> getTopics() throws FMEServerException {
		return FMETopic.getTopicsFromNode(parseResponse());
	}

	/**
	 * Gets a topic from the response from FME Server.
	 *
	 * @return Topic from the response
	 */
	@Override
	public IFMETopic getTopic() throws FMEServerException {
		return FMETopic.getTopicFromNode(parseResponse());
	}

	/**
	 * Gets a list of event subscriptions from the response from FME Server.
	 *
	 * @return List of event subscriptions from the response
	 */
	@Override
	public List<IFMESubscription> getSubscriptions() throws FMEServerException {
		return FMESubscription.getSubscriptionsFromNode(parseResponse());
	}

	/**
	 * Gets a single event subscription from the response from FME Server.
	 *
	 * @return The event subscription retrieved from the response
	 */
	@Override
	public IFMESubscription getSubscription() throws FMEServerException {
		return FMESubscription.getSubscriptionFromNode(parseResponse());
	}

	/**
	 * Gets a list of event subscribers from the response.
	 *
	 * @return List of event subscribers from the response
	 */
	@Override
	public List<IFMESubscriber> getSubscribers() throws FMEServerException {
		return FMESubscriber.getSubscribersFromNode(parseResponse());
	}

	/**
	 * Gets a singular event subscriber from the response.
	 *
	 * @return The event subscriber retrieved from the response
	 */
	@Override
	public IFMESubscriber getSubscriber() throws FMEServerException {
		return FMESubscriber.getSubscriberFromNode(parseResponse());
	}

	/**
	 * Gets a subscriber registration response from the response.
	 *
	 * @return The subscriber registration response retrieved from the response
	 */
	@Override
	public FMESubscriberRegistrationResponse getSubscriberRegistrationResponse() throws FMEServerException {
		return FMESubscriberRegistrationResponse.getSubscriberRegistrationResponseFromNode(parseResponse());
	}

	/**
	 * Gets a category from the response from FME Server.
	 *
	 * @return Category from the response
	 */
	@Override
	public IFMECategory getCategory() throws FMEServerException {
		return FMECategory.getCategoryFromNode(parseResponse());
	}

	/**
	 * Gets a list of permissions from the response from FME Server.
	 *
	 * @return List of permissions from the response
	 */
	@Override
	public List<IFMEPermission> getPermissions() throws FMEServerException {
		return FMEPermission.getPermissionsFromNode(parseResponse());
	}

	/**
	 * Gets an item from the response from FME Server.
	 *
	 * @return Item from the response
	 */
	@Override
	public IFMEItem getItem() throws FMEServerException {
		return FMEItem.getItemFromNode(parseResponse());
	}

	/**
	 * Gets a publisher registration response from the response.
	 *
	 * @return The publisher registration response retrieved from the response
	 */
	@Override
	public FMEPublisherRegistrationResponse getPublisherRegistrationResponse() throws FMEServerException {
		return FMEPublisherRegistrationResponse.getPublisherRegistrationResponseFromNode(parseResponse());
	}

	/**
	 * Gets a list of event publications from the response from FME Server.
	 *
	 * @return List of event publications from the response
	 */
	@Override
	public List<IFMEPublication> getPublications() throws FMEServerException {
		return FMEPublication.getPublicationsFromNode(parseResponse());
	}

	/**
	 * Gets a single event publication from the response from FME Server.
	 *
	 * @return The event publication retrieved from the response
	 */
	@Override
	public IFMEPublication getPublication() throws FMEServerException {
		return FMEPublication.getPublicationFromNode(parseResponse());
	}

	@Override
	public List<IFMEPublisher> getPublishers() throws FMEServerException {
		return FMEPublisher.getPublishersFromNode(parseResponse());
	}

	@Override
	public IFMEPublisher getPublisher() throws FMEServerException {
		return FMEPublisher.getPublisherFromNode(parseResponse());
	}

	/**
	 * Gets item summary data from the response from FME Server.
	 *
	 * @return List of item summaries from the response
	 */
	@Override
	public List<IFMEItemSummary> getItemSummaries() throws FMEServerException {
		return FMEItemSummary.getItemSummariesFromNode(parseResponse());
	}

	/**
	 * Gets service summary data from the response from FME Server.
	 *
	 * @return List of service summaries from the response
	 */
	@Override
	public List<IFMEServiceSummary> getServiceSummaries() throws FMEServerException {
		return FMEServiceSummary.getServiceSummariesFromNode(parseResponse());
	}

	/**
	 * Gets the filter for the response received from FME Server.
	 *
	 * <p> Note: The IFMEServerAPIConstants.OPERATION_READ_FILTER operation
	 * populates the return for this method</p>
	 *
	 * @return The filter for the response received from FME Server.
	 */
	@Override
	public IFMEConfigurationFilter getConfigurationFilter() throws FMEServerException {
		return FMEConfigurationFilter.getFilterFromNode(this.parseResponse());
	}

	/**
	 * Gets the shared resource data from the response from FME Server.
	 *
	 * @return Shared resource data from the response.
	 */
	@Override
	public IFMESharedResource getSharedResource(FMESharedResourceManager sharedResourceMgr) throws FMEServerException {
		return FMESharedResource.getSharedResourceFromNode(sharedResourceMgr, this.parseResponse());
	}

	/**
	 * Gets the shared resource data from the response from FME Server.
	 *
	 * @return a list of shared resource data from the response.
	 */
	@Override
	public List<IFMESharedResource> getSharedResources(FMESharedResourceManager sharedResourceMgr) throws FMEServerException {
		return FMESharedResource.getSharedResourcesFromNode(sharedResourceMgr, this.parseResponse());
	}

	/**
	 * Gets the list of supported shared resource types from FME Server.
	 *
	 * @return a list of supported shared resource types.
	 */
	@Override
	public List<IFMESharedResourceType> getSharedResourceTypes() throws FMEServerException {
		return FMESharedResourceType.getSharedResourceTypesFromNode(this.parseResponse());
	}

	@Override
	public List<IFMESharedResourceUrlParam> getSharedResourceUrlParams() throws FMEServerException {
		return FMESharedResourceUrlParam.getSharedResourceUrlParamsFromNode(this.parseResponse());
	}

	/**
	 * Gets the shared resource file information from the response from FME Server.
	 *
	 * @return shared resource file information from the response.
	 */
	@Override
	public IFMEFileInfo getFileInfo() throws FMEServerException {
		return FMEFileInfo.getFileInfoFromNode(this.parseResponse());
	}

	/**
	 * Gets the shared resource file information from the response from FME Server.
	 *
	 * @return a list of shared resource file information from the response.
	 */
	@Override
	public List<IFMEFileInfo> getFileInfos() throws FMEServerException {
		return FMEFileInfo.getFileInfosFromNode(this.parseResponse());
	}

	/**
	 * Gets a process config from the response from FME Server.
	 *
	 * @return Process config
	 */
	@Override
	public IFMEProcessConfig getProcessConfig() throws FMEServerException {
		return FMEProcessConfig.getProcessConfigFromNode(parseResponse());
	}

	/**
	 * Gets a list of process config from the response from FME Server.
	 *
	 * @return List of process configs
	 */
	@Override
	public List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException {
		return FMEProcessConfig.getProcessConfigsFromNode(parseResponse());
	}

	/**
	 * Gets process info from the response from FME Server.
	 *
	 * @return Process info
	 */
	@Override
	public IFMEProcessInfo getProcessInfo() throws FMEServerException {
		return FMEProcessInfo.getProcessInfoFromNode(parseResponse());
	}

	/**
	 * Gets list of process info from the response from FME Server.
	 *
	 * @return List of process infos
	 */
	@Override
	public List<IFMEProcessInfo> getProcessInfos() throws FMEServerException {
		return FMEProcessInfo.getProcessInfosFromNode(parseResponse());
	}

	/**
	 * Gets a server deployment from the response from FME Server.
	 *
	 * @return Server deployment info
	 */
	@Override
	public IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException {
		return FMEServerDeploymentInfo.getDeploymentInfoFromNode(parseResponse());
	}

	/**
	 * Gets a list of server nodes from the response from FME Server.
	 *
	 * @return list of server node infos
	 */
	@Override
	public List<IFMEServerNodeInfo> getNodeInfos() throws FMEServerException {
		return FMEServerNodeInfo.getNodeInfosFromNode(parseResponse());
	}

	/**
	 * Gets a server node from the response from FME Server.
	 *
	 * @return Server node info.
	 */
	@Override
	public IFMEServerNodeInfo getNodeInfo() throws FMEServerException {
		return FMEServerNodeInfo.getNodeInfoFromNode(parseResponse());
	}

	/**
	 * Gets a cleanup task from the response from FME Server.
	 * @return Cleanup task.
	 */
	@Override
	public IFMECleanupTask getCleanupTask() throws FMEServerException {
		return FMECleanupTask.getCleanupTaskFromNode(parseResponse());
	}

	/**
	 * Gets a list of cleanup tasks from the response from FME Server.
	 * @return List of cleanup tasks.
	 */
	@Override
	public List<IFMECleanupTask> getCleanupTasks() throws FMEServerException {
		return FMECleanupTask.getCleanupTasksFromNode(parseResponse());
	}

	/**
	 * Gets the subscription status from the subscription status response.
	 *
	 * @return The subscription status
	 */
	@Override
	public IFMESubscriptionStatus getSubscriptionStatus() throws FMEServerException {
		return FMESubscriptionStatus.getStatusFromNode(parseResponse());
	}

	/**
	 * Gets the publication status from the publication status response.
	 *
	 * @return The publication status
	 */
	@Override
	public IFMEPublicationStatus getPublicationStatus() throws FMEServerException {
		return FMEPublicationStatus.getStatusFromNode(parseResponse());
	}

	/**
	 * Gets a StringList from the response from FME Server.
	 *
	 * @return StringList from the response.
	 */
	@Override
	public List<String> getStringList() throws FMEServerException {
		// The whole reply must be XML even when the expected content is a plain list of strings.
		return BaseObjectEncoder.getStringListFromNode(parseResponse());
	}

	/**
	 * Gets a StringMap from the response from FME Server.
	 *
	 * @return StringMap from the response.
	 */
	@Override
	public Map<String, String> getStringMap() throws FMEServerException {
		return BaseObjectEncoder.getStringMapFromNode(parseResponse());
	}

	@Override
	public <K, V> Map<K, V> getMap(Function<String, K> keyParser, Function<String, V> valueParser) throws FMEServerException {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (Map.Entry<String, String> entry : getStringMap().entrySet()) {
			map.put(keyParser.apply(entry.getKey()), valueParser.apply(entry.getValue()));
		}
		return map;
	}

	/**
	 * Gets a list of namedConnections from the response from FME Server.
	 *
	 * @return namedConnections from the response.
	 */
	@Override
	public List<IFMENamedConnection> getNamedConnections() throws FMEServerException {
		// Named connections get only the channel. The resource helper is not passed here.
		return FMENamedConnection.getNamedConnectionsFromNode(channelHelper_, parseResponse());
	}

	/**
	 * Gets a namedConnection from the response from FME Server.
	 *
	 * @return namedConnection from the response.
	 */
	@Override
	public IFMENamedConnection getNamedConnection() throws FMEServerException {
		return FMENamedConnection.getNamedConnectionFromNode(channelHelper_, parseResponse());
	}

	/**
	 * Gets a list of namedConnection schemas from the response from FME Server.
	 *
	 * @return list of namedConnection schemas from the response.
	 */
	@Override
	public List<IFMENamedConnectionSchema> getNamedConnectionsSchemas() throws FMEServerException {
		return FMENamedConnectionSchema.getSchemasFromNode(parseResponse());
	}

	/**
	 * Gets a namedConnection schema from the response from FME Server.
	 *
	 * @return namedConnection schema from the response.
	 */
	@Override
	public IFMENamedConnectionSchema getNamedConnectionsSchema() throws FMEServerException {
		return FMENamedConnectionSchema.getSchemaFromNode(parseResponse());
	}

	/**
	 * Gets the status of the shared resource system from the response from FME Server.
	 *
	 * @return status of the shared resource system from the response.
	 */
	@Override
	public IFMESharedResourceStatus getSharedResourceStatus() throws FMEServerException {
		return FMESharedResourceStatus.getStatusFromNode(this.parseResponse());
	}

	/**
	 * Gets the configuration migration job from the response from FME Server
	 *
	 * @return Configuration migration job.
	 */
	@Override
	public IFMEConfigurationMigrationJob getMigrationJob() throws FMEServerException {
		return FMEConfigurationMigrationJob.getJobFromNode(parseResponse());
	}

	/**
	 * Gets the list of configuration migration jobs from the response from FME Server
	 *
	 * @return List of Configuration migration jobs.
	 */
	@Override
	public List<IFMEConfigurationMigrationJob> getMigrationJobs() throws FMEServerException {
		return FMEConfigurationMigrationJob.getJobsFromNode(parseResponse());
	}

	/**
	 * Gets the licensing request status from the response from FME Server
	 *
	 * @return Licensing request status.
	 */
	@Override
	public IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException {
		return FMELicenseServerRequestStatus.getStatusFromNode(parseResponse());
	}

	@Override
	public IFMELicenseStatus getLicenseStatus() throws FMEServerException {
		return FMELicenseStatus.getStatusFromNode(parseResponse());
	}

	/**
	 * Gets a list of webServices from the response from FME Server.
	 *
	 * @return webServices from the response.
	 */
	@Override
	public List<IFMEWebService> getWebServices() throws FMEServerException {
		return FMEWebService.getServicesFromNode(channelHelper_, parseResponse());
	}

	/**
	 * Gets a webService from the response from FME Server.
	 *
	 * @return webService from the response.
	 */
	@Override
	public IFMEWebService getWebService() throws FMEServerException {
		return FMEWebService.getServiceFromNode(channelHelper_, parseResponse());
	}

	/**
	 * Gets the cleanup configuration for the response received from FME Server.
	 *
	 */
	@Override
	public IFMECleanupConfig getCleanupConfig() throws FMEServerException {
		return FMECleanupConfig.getCleanupConfigFromNode(parseResponse());
	}

	/**
	 * Get a project object from the response
	 * @return FMEProject object
	 */
	@Override
	public IFMEProject getProject() throws FMEServerException {
		return FMEProject.getProjectFromNode(parseResponse());
	}

	/**
	 * Get a list of project objects
	 * @return List of FMEProject objects
	 */
	@Override
	public List<IFMEProject> getProjects() throws FMEServerException {
		return FMEProject.getProjectsFromNode(parseResponse());
	}

	/**
	 * Gets the project status from the response from FME Server.
	 *
	 * @return project status.
	 */
	@Override
	public IFMEProjectStatus getProjectStatus() throws FMEServerException {
		return FMEProjectStatus.getProjectStatusFromNode(parseResponse());
	}

	/**
	 * Gets the project delete result from the response from FME Server.
	 *
	 * @return project delete result.
	 */
	@Override
	public IFMEProjectDeleteResult getProjectDeleteResult() throws FMEServerException {
		return FMEProjectDeleteResult.getProjectDeleteResultFromNode(parseResponse());
	}

	@Override
	public List<IFMELdapServer> getLdapServers() throws FMEServerException {
		// The LDAP decoders take the root element first and the channel second, which is the
		// reverse of the order used by the named-connection and web-service decoders.
		return FMELdapServer.decodeListFrom(parseResponse(), channelHelper_);
	}

	@Override
	public IFMELdapServer getLdapServer() throws FMEServerException {
		return FMELdapServer.decodeFrom(parseResponse(), channelHelper_);
	}

	@Override
	public IFMELdapServerStatus getLdapServerStatus() throws FMEServerException {
		return FMELdapServerStatus.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMELdapUserAccount> getLdapUsers() throws FMEServerException {
		return FMELdapUserAccount.decodeListFrom(parseResponse());
	}

	@Override
	public IFMELdapUserAccount getLdapUser() throws FMEServerException {
		return FMELdapUserAccount.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMELdapUserRole> getLdapRoles() throws FMEServerException {
		return FMELdapUserRole.decodeListFrom(parseResponse());
	}

	@Override
	public IFMELdapUserRole getLdapRole() throws FMEServerException {
		return FMELdapUserRole.decodeFrom(parseResponse());
	}

	@Override
	public IFMEVersionControl getVersionControl() throws FMEServerException {
		return FMEVersionControl.getVersionControlFromNode(parseResponse());
	}

	@Override
	public List<IFMECommit> getCommits() throws FMEServerException {
		return FMECommit.getCommitsFromNode(parseResponse());
	}

	@Override
	public IFMEEncryptionStatus getEncryptionStatus() throws FMEServerException {
		return FMEEncryptionStatus.decodeFrom(parseResponse());
	}

	@Override
	public IFMEEncryptionInfo getEncryptionInfo() throws FMEServerException {
		return FMEEncryptionInfo.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMEEncryptionKeyInfo> getEncryptionKeyInfos() throws FMEServerException {
		return FMEEncryptionKeyInfo.decodeListFrom(parseResponse());
	}

	@Override
	public IFMEPasswordReset getPasswordReset() throws FMEServerException {
		return FMEPasswordReset.getPasswordResetFromNode(parseResponse());
	}

	/**
	 * Gets multiple queue node infos from the response from FME Server.
	 *
	 * @return list of queue node info.
	 */
	@Override
	public List<IFMEQueueNodeInfo> getQueueNodeInfos() throws FMEServerException {
		return FMEQueueNodeInfo.getNodeInfosFromNode(parseResponse());
	}

	/**
	 * Gets a queue node from the response from FME Server.
	 *
	 * @return Queue node info.
	 */
	@Override
	public IFMEQueueNodeInfo getQueueNodeInfo() throws FMEServerException {
		return FMEQueueNodeInfo.getNodeInfoFromNode(parseResponse());
	}

	@Override
	public IFMEQueueNodeStatus getQueueNodeStatus() throws FMEServerException {
		return FMEQueueNodeStatus.getStatusFromNode(parseResponse());
	}

	@Override
	public IFMEAutomation getAutomation() throws FMEServerException {
		return FMEAutomation.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMEAutomation> getAutomations() throws FMEServerException {
		return FMEAutomation.decodeListFrom(parseResponse());
	}

	@Override
	public List<IFMEAutomationNode> getAutomationNodes() throws FMEServerException {
		return FMEAutomationNode.decodeListFrom(parseResponse());
	}

	@Override
	public List<IFMEAutomationLink> getAutomationLinks() throws FMEServerException {
		return FMEAutomationLink.decodeListFrom(parseResponse());
	}

	@Override
	public IFMEOAuthV1ServiceInfo getOAuthV1ServiceInfo() throws FMEServerException {
		return FMEOAuthV1ServiceInfo.decodeFrom(parseResponse());
	}

	@Override
	public IFMEOAuthV1Token getOAuthV1Token() throws FMEServerException {
		return FMEOAuthV1Token.decodeFrom(parseResponse());
	}

	@Override
	public IFMEEngineManagerNodeInfo getEngineManagerNodeInfo()
			throws FMEServerException {
		return FMEEngineManagerNodeInfo.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMEEngineManagerNodeInfo> getEngineManagerNodeInfos()
			throws FMEServerException {
		return FMEEngineManagerNodeInfo.decodeListFrom(parseResponse());
	}

	@Override
	public IFMEAutomationStatus getAutomationStatus() throws FMEServerException {
		return FMEAutomationStatus.decodeFrom(parseResponse());
	}

	@Override
	public IFMEAutomationNodeStatus getAutomationNodeStatus()
			throws FMEServerException {
		return FMEAutomationNodeStatus.decodeFrom(parseResponse());
	}

	@Override
	public IFMEPasswordRuleInfo getPasswordRuleInfo() throws FMEServerException {
		return FMEPasswordRuleInfo.getPasswordRuleInfoFromNode(parseResponse());
	}

	@Override
	public List<IFMESystemEventConfig> getSystemEventConfigs()
			throws FMEServerException {
		return FMESystemEventConfig.decodeListFrom(parseResponse());
	}

	@Override
	public IFMESystemEventConfig getSystemEventConfig()
			throws FMEServerException {
		return FMESystemEventConfig.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMESystemEventInfo> getSystemEventInfos()
			throws FMEServerException {
		return FMESystemEventInfo.decodeListFrom(parseResponse());
	}

	@Override
	public List<IFMESystemEventMessageSchema> getSystemEventMessageSchemas() throws FMEServerException {
		return FMESystemEventMessageSchema.decodeListFrom(parseResponse());
	}

	@Override
	public IFMESystemEventMessageSchema getSystemEventMessageSchema() throws FMEServerException {
		return FMESystemEventMessageSchema.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMESystemEventConfigParameterSchema> getSystemEventConfigParameterSchemas()
			throws FMEServerException {
		return FMESystemEventConfigParameterSchema.decodeListFrom(parseResponse());
	}

	@Override
	public IFMESystemEventConfigParameterSchema getSystemEventConfigParameterSchema()
			throws FMEServerException {
		return FMESystemEventConfigParameterSchema.decodeFrom(parseResponse());
	}

	/**
	 * This is the shared entry point for every XML accessor. A DocumentException, whether from
	 * malformed text or from parser setup, is wrapped in FMEServerException so accessors declare a
	 * single checked exception.
	 */
	private Element parseResponse() throws FMEServerException {
		Document xmlDoc;
		try {
			xmlDoc = parseXml(response_);
		} catch (DocumentException e) {
			throw new FMEServerException(e);
		}
		// The root element is returned even when the body is unrelated to the accessor called.
		// Checking the element name is left to the individual decoders.
		return xmlDoc.getRootElement();
	}

	// Parses XML text without resolving external entities or DTDs
	private static Document parseXml(String text) throws DocumentException {
		// A new reader is created on every call, so the feature settings never carry over between
		// replies and no reader is shared across threads.
		SAXReader reader = new SAXReader();
		try {
			// The features must be set before read is called. These two stop the parser from
			// resolving external general and parameter entities declared in a DOCTYPE inside the
			// reply.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This stops the non-validating parser from fetching an external DTD that a DOCTYPE in
			// the reply refers to. This feature name belongs to the Xerces parser. If the
			// underlying SAX parser does not recognize any one of the three names, setFeature
			// throws, and every parse through this method fails.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A feature that cannot be set becomes a DocumentException. That lets parseResponse
			// and getSessionInitInfo treat setup failures the same way as malformed XML, through
			// their existing catch blocks.
			throw new DocumentException(e.getMessage(), e);
		}
		// Reading from a character stream means the text is already decoded. Any encoding named in
		// the XML declaration does not change how the characters are read.
		return reader.read(new InputSource(new StringReader(text)));
	}

	@Override
	public IFMESystemEmail getSystemEmail() throws FMEServerException {
		return FMESystemEmail.getSystemEmailFromNode(parseResponse());
	}

	@Override
	public IFMEAutomationLog getAutomationLog() throws FMEServerException {
		return FMEAutomationLog.decodeFrom(parseResponse());
	}

	@Override
	public List<IFMEAutomationEventId> getAutomationEventIds() throws FMEServerException {
		return FMEAutomationEventId.decodeListFrom(parseResponse());
	}

	@Override
	public IFMEAutomationLogFileInfo getAutomationLogFileInfo() throws FMEServerException {
		return FMEAutomationLogFileInfo.decodeFrom(parseResponse());
	}

	@Override
	public IFMEAutomationLogStatus getAutomationLogStatus() throws FMEServerException {
		return FMEAutomationLogStatus.decodeFrom(parseResponse());
	}

	@Override
	public IFMEHealthInfo getHealthInfo() throws FMEServerException {
		return FMEHealthInfo.decodeFrom(parseResponse());
	}

	@Override
	public IFMEJobMetrics getJobMetrics() throws FMEServerException {
		return FMEJobMetrics.getJobMetricsFromNode(parseResponse());
	}

	@Override
	public IFMEServerApp getServerApp() throws FMEServerException {
		return FMEServerApp.getServerAppFromNode(parseResponse());
	}

	@Override
	public List<IFMEServerApp> getServerApps() throws FMEServerException {
		return FMEServerApp.getServerAppsFromNode(parseResponse());
	}

	@Override
	public IFMEProxyConfig getProxyConfig() throws FMEServerException {
		return FMEProxyConfig.decodeFrom(parseResponse());
	}

	@Override
	public IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws FMEServerException {
		return FMEPasswordExpirationConfig.decodeFrom(parseResponse());
	}

	@Override
	public UUID getId() throws FMEServerException {
		try {
			return UUID.fromString(response_);
		} catch (IllegalArgumentException e) {
			throw new FMEServerException(e);
		}
	}

	@Override
	public List<IFMEAutomationMetrics> getAutomationMetrics() throws FMEServerException {
		return FMEAutomationMetrics.decodeListFrom(parseResponse());
	}

	@Override
	public List<IFMEAutomationManualParameter> getAutomationKeys() throws FMEServerException {
		return FMEAutomationManualParameter.decodeListFrom(parseResponse());
	}

	@Override
	public IFMEServerARApp getServerARApp() throws FMEServerException {
		return FMEServerARApp.getServerARAppFromNode(parseResponse());
	}

	@Override
	public List<IFMEServerARApp> getServerARApps() throws FMEServerException {
		return FMEServerARApp.getServerARAppsFromNode(parseResponse());
	}

	@Override
	public IFMEServerAppSuite getServerAppSuite() throws FMEServerException {
		return FMEServerAppSuite.getServerAppSuiteFromNode(parseResponse());
	}

	@Override
	public List<IFMEServerAppSuite> getServerAppSuites() throws FMEServerException {
		return FMEServerAppSuite.getServerAppSuitesFromNode(parseResponse());
	}

	@Override
	public IFMEServerAutomationApp getServerAutomationApp() throws FMEServerException {
		return FMEServerAutomationApp.getServerAutomationAppFromNode(parseResponse());
	}

	@Override
	public List<IFMEServerAutomationApp> getServerAutomationApps() throws FMEServerException {
		return FMEServerAutomationApp.getServerAutomationAppsFromNode(parseResponse());
	}

	@Override
	public IFMEImageMetadata getImageMetadata() throws FMEServerException {
		return FMEImageMetadata.getImageMetadataFromNode(parseResponse());
	}

	@Override
	public IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException {
		return FMEDynamicEngineCredit.decodeFrom(parseResponse());
	}

	@Override
	public IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException {
		return FMEDynamicEngineConfig.decodeFrom(parseResponse());
	}

	@Override
	public IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFileInfo() throws FMEServerException {
		return FMEDynamicEngineUsageFileInfo.decodeFrom(parseResponse());
	}
}
