/*
 * Works out which named connections and web services a job needs on a remote engine, leaving out
 * those the client manager reports as already uploaded there. Connection names are gathered from
 * three sources into one set, then the manager turns them into connection details. Those details
 * are filtered for upload, and each non-database connection also adds its web service, looked up
 * by family. The NamedConnections result is what the job submitter turns into JSON form fields.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.namedconnection.IFMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMETokenService;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class RemoteEngineNamedConnection {

	private final RemoteEngineClientManager remoteEngineClientManager;
	private final RemoteEngineInfo remoteEngineInfo;
	private final MessageLogger jobLogger;

	public RemoteEngineNamedConnection(RemoteEngineClientManager remoteEngineClientManager, RemoteEngineInfo remoteEngineInfo,
									   MessageLogger jobLogger) {
		this.remoteEngineClientManager = remoteEngineClientManager;
		this.remoteEngineInfo = remoteEngineInfo;
		this.jobLogger = jobLogger;
	}

	public NamedConnections getNamedConnections(String repositoryName, String workspaceName,
												IFMETransformationRequest request) throws FMEServerException {
		Set<String> connectionNames = getConnectionsUsedForJobRequest(repositoryName, workspaceName, request);
		// Every resolved connection goes to both steps below. Already-uploaded connections are
		// dropped from the connection list, but their web services are still checked by family.
		List<IFMENamedConnection> connections = remoteEngineClientManager.getConnectionDetails(connectionNames, jobLogger);
		NamedConnections namedConnectionsToUpload = new NamedConnections();
		namedConnectionsToUpload.setConnections(collectConnectionsToUpload(connections));
		for (IFMENamedConnection connection : connections) {
			if (!(connection instanceof IFMEDatabaseConnection)) {
				namedConnectionsToUpload.addWebServices(collectWebServicesToUpload(connection));
			}
		}
		return namedConnectionsToUpload;
	}

	/**
	 * Returns at most one service: an empty list when the engine already has this family,
	 * otherwise the family's service.
	 */
	private List<IFMEWebService> collectWebServicesToUpload(IFMENamedConnection connection) throws FMEServerException {
		List<IFMEWebService> webServicesToUpload = new ArrayList<>();
		if (!remoteEngineClientManager.isWebServiceUploaded(remoteEngineInfo.getID(), connection.getFamily())) {
			IFMEWebService webService = remoteEngineClientManager.getWebService(connection.getFamily(), jobLogger);
			jobLogger.inform(IFMEServerInternalConstants.kResRemoteEngineUploadingWebService, new Object[]{webService.getName()});
			// Token services get their JSON parameters appended to the list on the object the
			// manager returned, so they travel with the uploaded service.
			if (webService instanceof IFMETokenService) {
				List<String> jsonParams = remoteEngineClientManager.getWebServiceJSONParameters(connection.getFamily(), jobLogger);
				((IFMETokenService) webService).getJsonParameters().addAll(jsonParams);
			}
			webServicesToUpload.add(webService);
		} else {
			jobLogger.inform(IFMEServerInternalConstants.kResRemoteEngineWebServiceAlreadyUploaded, new Object[]{connection.getFamily()});
		}
		return webServicesToUpload;
	}

	private List<IFMENamedConnection> collectConnectionsToUpload(List<IFMENamedConnection> connections) throws FMEServerException {
		List<IFMENamedConnection> connectionsToUpload = new ArrayList<>();
		for(IFMENamedConnection connection: connections) {
			// The check uses the engine id and the connection name, so the same connection is
			// uploaded separately to each remote engine.
			if (!remoteEngineClientManager.isNamedConnectionUploaded(remoteEngineInfo.getID(), connection.getName())) {
				jobLogger.inform(IFMEServerInternalConstants.kResRemoteEngineUploadingConnection, new Object[]{connection.getName()});
				connectionsToUpload.add(connection);
			} else {
				jobLogger.inform(IFMEServerInternalConstants.kResRemoteEngineNamedConnectionAlreadyUploaded, new Object[]{connection.getName()});
			}
		}
		return connectionsToUpload;
	}

	private Set<String> getConnectionsUsedForJobRequest(String repositoryName, String workspaceName, IFMETransformationRequest request) {
		// A set makes a name found by more than one lookup count once.
		Set<String> connectionNames = new HashSet<>();
		try {
			connectionNames.addAll(remoteEngineClientManager.getConnectionDependencies(repositoryName, workspaceName));
			connectionNames.addAll(remoteEngineClientManager.getConnectionParameters(repositoryName, workspaceName, request.getPublishedParameters()));
			connectionNames.addAll(remoteEngineClientManager.getConnectionDeploymentParameter(request.getDeploymentParameters()));
		} catch (Exception e) {
			jobLogger.error(e.getLocalizedMessage());
		}
		return connectionNames;
	}

}
