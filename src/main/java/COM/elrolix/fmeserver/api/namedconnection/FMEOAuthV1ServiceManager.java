/*
 * Sends the OAuth V1 service info requests to the server over the channel given at construction,
 * one request per call. Lookups and deletes by token carry the request token as a string. Add and
 * update go through sendServiceInfo, which passes the whole service info object under one key.
 * Deleting by expiration sends the number as decimal text. Before a request is sent, checked
 * rejects null arguments by throwing FMEServerException with the resource helper's
 * QSInvalidParameter message, which names the parameter.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

/**
 * Client side of the NC_OAUTHV1_* requests. Each method sends one request on the channel.
 */
public class FMEOAuthV1ServiceManager implements IFMEOAuthV1ServiceManager {

	private final FMEServerResourceHelper	resource;
	private final IFMEServerChannel			channel;

	public FMEOAuthV1ServiceManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channel) {
		this.resource = resourceHelper;
		this.channel = channel;
	}

	@Override
	public IFMEOAuthV1ServiceInfo getServiceInfo(String requestToken) throws FMEServerException {
		IFMEServerRequestMessage request = channel.createRequestMessage("NC_OAUTHV1_GETSERVICEINFO");
		request.appendString("requestToken", checked(requestToken, "requestToken"));
		return channel.genericRequest(request).getOAuthV1ServiceInfo();
	}

	@Override
	public void addServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
		sendServiceInfo("NC_OAUTHV1_ADDSERVICEINFO", serviceInfo);
	}

	@Override
	public void updateServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
		sendServiceInfo("NC_OAUTHV1_UPDATESERVICEINFO", serviceInfo);
	}

	@Override
	public void deleteServiceInfo(String requestToken) throws FMEServerException {
		IFMEServerRequestMessage request = channel.createRequestMessage("NC_OAUTHV1_DELETESERVICEINFO_TOKEN");
		request.appendString("requestToken", checked(requestToken, "requestToken"));
		// The reply is discarded, so the caller learns nothing beyond whether an exception was
		// thrown.
		channel.genericRequest(request);
	}

	@Override
	public void deleteServiceInfo(long expiration) throws FMEServerException {
		IFMEServerRequestMessage request = channel.createRequestMessage("NC_OAUTHV1_DELETESERVICEINFO_EXPIRATION");
		// String.valueOf writes the long in decimal, so 1500 becomes "1500". A primitive cannot be
		// null, so no check is needed.
		request.appendString("expiration", String.valueOf(expiration));
		channel.genericRequest(request);
	}

	private void sendServiceInfo(String command, IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException {
		IFMEServerRequestMessage request = channel.createRequestMessage(command);
		// The object is appended whole, not field by field, so add and update send the same shape
		// and differ only in the command.
		request.append("oauthV1ServiceInfoObject", checked(serviceInfo, "serviceInfo"));
		channel.genericRequest(request);
	}

	/**
	 * Generic, so each caller gets its argument back with its own type and can pass it straight
	 * into append or appendString.
	 */
	private <T> T checked(T value, String name) throws FMEServerException {
		// Only null is rejected; an empty token passes through.
		if (value == null)
			throw new FMEServerException(resource.getMessage("QSInvalidParameter", name, null));
		return value;
	}
}
