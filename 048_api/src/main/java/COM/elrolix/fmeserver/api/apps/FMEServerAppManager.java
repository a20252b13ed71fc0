package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Provides the ability to create, view and update Server Apps.
 * The various requests are made over a channel to retrieve information,
 * create new Server Apps and get details of existing Apps.
 */
public class FMEServerAppManager implements IFMEServerAppManager, IFMEServerMessageConstants {
	// Channel used to send/receive messages with the server
	private IFMEServerChannel   channel_;
	// Helper class for managing resources
	private FMEServerResourceHelper resourceHelper_;
	/**
	 * Constructor to create App Manager that uses FME Server resource helper
	 * for message resources and a channel helper which sends a 
	 * request message and provides a response message 
	 * @param rHelper Resource Helper class offering an
	 * 			interface API to the resources on a FME Server.
	 * @param channelHelper Sends/receives request/response messages over the communications channel
	 */
	public FMEServerAppManager(final FMEServerResourceHelper rHelper
								, final IFMEServerChannel channelHelper)
	{
		// No null checks are made. Every request goes through channel_, and resourceHelper_ is
		// only used to build the error text for bad file paths.
		this.resourceHelper_ = rHelper;
		this.channel_    = channelHelper;
	}

	
	/**
	 * Creates a App Parameter using the name, Value to show
	 * the parameter and default value type as boolean (true or false)
	 */
	@Override
	public IFMEServerAppParameter createAppParameter(String name, 
			String value, 
			boolean showInApp, 
			boolean useDefaultValue) {
		 
		return new FMEServerAppParameter(name, value, showInApp, useDefaultValue);
	}

	
	/**
	 * Create a Styling for App with Background colour and title in the browser
	 */
	@Override
	public IFMEServerAppStyling createAppStyling(String backgroundColor, String browserTitle) {
		return new FMEServerAppStyling(backgroundColor, browserTitle);
	}

	
	/**
	 * Creates a new Server App object
	 * Takes details of the App such as name, global properties 
	 * along with authorized roles and parameters list
	 */
	@Override
	public IFMEServerApp createServerApp(String name, 
			String description, 
			String repository, 
			String workspace, 
			String service, 
			String tokenName, 
			String tokenValue,
			boolean requireAuth,
			boolean runImmediately,
			List<String> authorizedRoles, 
			List<IFMEServerAppParameter> parameters, 
			IFMEServerAppStyling styling) {
		
		return new FMEServerApp(name,
				description,
				repository,
				workspace,
				service,
				tokenName,
				tokenValue,
				requireAuth,
				runImmediately,
				authorizedRoles,
				parameters,
				styling);
	}

	
	/**
	 * @see IFMEServerAppManager#getServerApps()
	 */
	@Override	
	public List<IFMEServerApp> getServerApps() throws FMEServerException {
		// Sends no offset or limit, unlike the paged overload below.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GET_LIST");
		return channel_.genericRequest(requestMsg).getServerApps();
	}

	/**
	 * Gets a list of FME Server apps
	 * @param limit Maximum number of Server apps to return
	 * @param offset Start index in the list of Server apps
	 * @throws FMEServerException Server exception
	 * @return List of server app's
	 */
	@Override	
	public List<IFMEServerApp> getServerApps(int limit, int offset) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GET_LIST");
        // Both values go out as decimal strings with no range check here, e.g. limit 20 and offset
        // 40 ask for up to 20 apps starting at index 40.
        requestMsg.appendString("offset", Integer.toString(offset));
        requestMsg.appendString("limit", Integer.toString(limit));
		return channel_.genericRequest(requestMsg).getServerApps();
	}

	/**
	 * Provides count of number of FME Server app's available
	 * in the server
	 * @throws FMEServerException Server exception
	 * @return number of apps
	 */
	@Override
	public long getNumServerApps() throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GET_LIST_COUNT");
		return channel_.genericRequest(requestMsg).getNumber();
	}
	
	/**
	 * Check the new server app name is valid or not
	 * @param name Name of the server app to be validated
	 * @throws FMEServerException Server exception
	 */
	@Override
	public void checkNewServerAppNameValid(String name) throws FMEServerException {
		// The response is discarded. Per the interface contract, an invalid name shows up only as
		// an FMEServerException.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_CHECKNEWNAME");
		requestMsg.appendString("serverAppName", name);
		channel_.genericRequest(requestMsg);
	}

	
	/**
	 * @see IFMEServerAppManager#addServerApp()
	 */
	@Override
	public void addServerApp(IFMEServerApp app) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_CREATE");
		// Add and update send the app under the same key, serverAppObject; only the message type
		// differs.
		requestMsg.append("serverAppObject", app);
		
		channel_.genericRequest(requestMsg);
	}

	
	/**
	 * @see IFMEServerAppManager#updateServerApp()
	 */	
	@Override
	public void updateServerApp(IFMEServerApp app) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_UPDATE");
		requestMsg.append("serverAppObject", app);
		
		channel_.genericRequest(requestMsg);
	}

	
	/**
	 * @see IFMEServerAppManager#getServerApp()
	 */	
	@Override
	public IFMEServerApp getServerApp(String name) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GET");
		requestMsg.appendString("serverAppName", name);
		
		return channel_.genericRequest(requestMsg).getServerApp();
	}
	
	
	/**
	 * Returns an IFMEServerApp for the FME Server app specified by the provided
	 * name. Ensures the name matching is done case insensitive and that the
	 * app's token value is decrypted and cleartext ready for use
	 * @param name Name of the FME Server app
	 * @throws FMEServerException Server exception
	 * @return Returns FME Server app details
	 */	
	@Override
	public IFMEServerApp getServerAppCaseInsensitiveDecryptToken(String name) throws FMEServerException {
		// Unlike getServerApp, which may return an encrypted token, this request asks for
		// case-insensitive name matching and a decrypted token.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GET_CI_DECRYPT_TOKEN");
		requestMsg.appendString("serverAppName", name);
		
		return channel_.genericRequest(requestMsg).getServerApp();
	}

	
	/**
	 * @see IFMEServerAppManager#isPermittedToRunServerApp()
	 */	
	@Override
	public void isPermittedToRunServerApp(String name) throws FMEServerException {
		// Nothing is returned. Lack of permission is reported only by the FMEServerException from
		// genericRequest.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_RUNPERMITTED");
		requestMsg.appendString("serverAppName", name);
		
		channel_.genericRequest(requestMsg);
	}

	
	/**
	 * @see IFMEServerAppManager#removeServerApp()
	 */	
	@Override
	public void removeServerApp(String name) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_REMOVE");
		requestMsg.appendString("serverAppName", name);
		
		channel_.genericRequest(requestMsg);
	}

	/**
	 * @see IFMEServerAppManager#serverAppExists()
	 */		
	@Override
	public boolean serverAppExists(String name) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_EXISTS");
		requestMsg.appendString("serverAppName", name);
		
		return channel_.genericRequest(requestMsg).getBoolean();
	}

	
	/**
	 * @see IFMEServerAppManager#getServerAppIcon()
	 */	
	@Override
	public void getServerAppIcon(String name, String iconFilePath) throws FMEServerException {
		// Only emptiness is checked. The path need not exist yet, because the downloaded icon is
		// written to it.
		if (StringUtils.isEmpty(iconFilePath)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"iconFilePath", iconFilePath}));
		}	
		File iconFile = new File(iconFilePath);
	
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GETICON");
		requestMsg.appendString("serverAppName", name);
		// The CRC flag is sent both as a message string and through setCRCChecking. All four icon
		// and heading-image transfers use the same key literal, so keep them identical.
		requestMsg.appendString("severAppCRCCheckingEnabled", "true");
		// Enable CRC checking for the file transfer
        requestMsg.setCRCChecking(true);
		// RECEIVE means the server's file is written to iconFile on this side.
		requestMsg.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, iconFile);

		channel_.genericRequest(requestMsg);
	}


	/**
	 * @see IFMEServerAppManager#updateServerAppIcon()
	 */		
	@Override
	public void updateServerAppIcon(String name, String iconFilePath) throws FMEServerException {
		// An upload needs an existing regular file, so a missing path or a directory fails before
		// any request is sent.
		File iconFile = new File(iconFilePath);
		if (!iconFile.exists() || !iconFile.isFile()) {
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "iconFilePath", iconFilePath));
		}
	
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_UPDATEICON");
		requestMsg.appendString("serverAppName", name);
		requestMsg.appendString("severAppCRCCheckingEnabled", "true");
		// Enable CRC checking for the file transfer
        requestMsg.setCRCChecking(true);
		// SEND uploads iconFile's contents to the server.
		requestMsg.appendFile(IFMEServerRequestMessage.FileDirection.SEND, iconFile);

		channel_.genericRequest(requestMsg);
	}


	/**
	 * @see IFMEServerAppManager#removeServerAppIcon()
	 */		
	@Override
	public void removeServerAppIcon(String name) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_REMOVEICON");
		requestMsg.appendString("serverAppName", name);
	
		channel_.genericRequest(requestMsg);
	}

	
	/**
	 * @see IFMEServerAppManager#getServerAppHeadingImage()
	 */	
	@Override
	public void getServerAppHeadingImage(String name, String filePath) throws FMEServerException {
		// As with the icon download, only emptiness is checked, because the file is created by the
		// transfer.
		if (StringUtils.isEmpty(filePath)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"filePath", filePath}));
		}	
		File file = new File(filePath);
	
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_GETHEADINGIMAGE");
		requestMsg.appendString("serverAppName", name);
		requestMsg.appendString("severAppCRCCheckingEnabled", "true");
		// Enable CRC checking for the file transfer
        requestMsg.setCRCChecking(true);
		requestMsg.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, file);

		channel_.genericRequest(requestMsg);
	}


	/**
	 * @see IFMEServerAppManager#updateServerAppHeadingImage()
	 */		
	@Override
	public void updateServerAppHeadingImage(String name, String filePath) throws FMEServerException {
		// The file must exist and be a regular file before anything is sent.
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "filePath", filePath));
		}
		
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_UPDATEHEADINGIMAGE");
		requestMsg.appendString("serverAppName", name);
		requestMsg.appendString("severAppCRCCheckingEnabled", "true");
		// Enable CRC checking for the file transfer
        requestMsg.setCRCChecking(true);
		requestMsg.appendFile(IFMEServerRequestMessage.FileDirection.SEND, file);

		channel_.genericRequest(requestMsg);
	}


	/**
	 * @see IFMEServerAppManager#removeServerAppHeadingImage()
	 */		
	@Override
	public void removeServerAppHeadingImage(String name) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_REMOVEHEADINGIMAGE");
		requestMsg.appendString("serverAppName", name);
	
		channel_.genericRequest(requestMsg);
	}
	
	/**
	 * Updates the owner of a FME Server app
	 * @param name Name of the Server app
	 * @param owner Owner name
	 * @throws FMEServerException	Server exception
	 */
	@Override
	public void updateServerAppOwner(String name, String owner) throws FMEServerException {
		// Both the app name and the new owner name are sent. Success is signalled only by the
		// absence of an exception.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("APP_UPDATEOWNER");
		requestMsg.appendString("serverAppName", name);
		requestMsg.appendString("serverAppOwner", owner);
	
		channel_.genericRequest(requestMsg);	
	}

}
