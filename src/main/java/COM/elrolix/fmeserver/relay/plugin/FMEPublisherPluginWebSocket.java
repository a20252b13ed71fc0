package COM.elrolix.fmeserver.relay.plugin;

import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayConstants;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.IFMEPublisherPluginConstants;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketClient;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketException;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketPublisherClientHandler;
import COM.elrolix.fmeserver.plugin.websocket.FMEWebSocketSslServerSslContext;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.net.URI;
import java.nio.channels.UnresolvedAddressException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jboss.netty.channel.ChannelException;

/**
 * @class FMEPublisherPluginWebSocket
 * The Websocket FME Relay Publisher Plugin. A plugin that transforms 
 * simple Websocket messages into FNS Notifications. 
 * Extends the FMEPublisherPluginBase plugin base class.
 */
public class FMEPublisherPluginWebSocket extends FMEPublisherPluginBase
		implements IFMEPublisherListener , IUtilityConstants , IFMERelayConstants ,
		IFMEPublisherPluginConstants , IFMEPublisherPluginWebSocketConstants
{

	// Stores the different properties for publishers
	private final class WebSocketConfig
	{
		String targetUrl;
		String streamId;
		List<String> topics;
	}

	/**
	 * Keyed by publication name, so each publication has at most one WebSocket configuration;
	 * adding a name again replaces the earlier entry.
	 */
	private Map<String, WebSocketConfig> configDict_ = new HashMap<String, WebSocketConfig>();
	
	//shared clients between different publishers
	private Map<String, FMEWebSocketClient> clients_ = new HashMap<String, FMEWebSocketClient>();

	/**
	 * @fn    main()
	 * @brief Creates a publisher instance and initializes it with the given parameters.
	 * @param[in] args the start parameters.
	 */
	public static void main(String[] args)
	{
		// Use our custom FMEPublisherPluginWebSocket class to create an instance
		// of the Publisher Plugin.
		try
		{
			// The same instance is passed as the listener, so the base class delivers the
			// onStartup, onRelay and other callbacks back to this object.
			FMEPublisherPluginWebSocket publisher = new FMEPublisherPluginWebSocket();
			publisher.init(args, publisher);
		}
		catch (Exception e)
		{
			// If creation of the FMEPublisherPluginWebSocket failed for some reason.
			e.printStackTrace();
			
			// Exit with a failure code.
			System.exit(1);
		}
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onStartup(COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig)
	 */
	public FMEPublisherStatus onStartup(IFMEPublisherConfig configuration)
	{
		// On startup we use the passed in publisher configuration to configure the publisher, publisher name, 
		// and publications.
		
		IFMEPublisher publisher = configuration.getPublisher();
		messageLogger_.inform(kResOnStartup, publisher.getName());
		
		// Configure SSL from the plugin configuration file if enabled
		String keyManagerAlgorithm = configFile_.getProperty("WEBSOCKET_KEY_MANAGER_ALGORITHM");
		String keyStoreFilePassword = configFile_.getProperty("WEBSOCKET_KEYSTORE_FILE_PASSWORD");
		String keyStoreFilePath = configFile_.getProperty("WEBSOCKET_KEYSTORE_FILE_PATH");
		// parseBoolean is true only for "true" in any letter case; a missing entry falls back to
		// "false", so SSL stays off unless it is set explicitly.
		boolean bEnableSSL = Boolean.parseBoolean(configFile_.getProperty("WEBSOCKET_ENABLE_SSL" , "false"));
		if (bEnableSSL == true )
		{
			// This runs before configPublisher, so SSL is set up before any publication opens a
			// client.
			FMEWebSocketSslServerSslContext.configure(keyManagerAlgorithm , keyStoreFilePath , keyStoreFilePassword);
		}
		
		// Configure publications with user settings
		configPublisher(configuration);
		
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onRelay(COM.elrolix.fmeserver.api.relay.IFMERelay)
	 */
	@Override
	public FMEPublisherStatus onRelay(IFMERelay relay)
	{
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onAddPublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	public FMEPublisherStatus onAddPublication(IFMEPublication publication)
	{
		addPublication(publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onRemovePublication(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	public FMEPublisherStatus onRemovePublication(IFMEPublication publication)
	{
		removePublication(publication);
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}
	
	/**
	 * @fn    onConfigure()
	 * @brief Re-configures the publisher's publications.
	 * @param configuration (IFMEPublisherConfig) specifies the Publisher and publications that are to be configured.
	 * @return FMEPublisherStatus a success status.
	 */
	public FMEPublisherStatus onConfigure( IFMEPublisherConfig configuration )
	{
		// Configure publications with user settings
		configPublisher(configuration);
		
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onTest(COM.elrolix.fmeserver.api.relay.IFMEPublication)
	 */
	public FMEPublisherStatus onTest(IFMEPublication publication)
	{
		String targetURL = publication.getPropertyAccessor().getProperty("FMEPUBLISHERDATA", "WS_URL");
		String streamID  = publication.getPropertyAccessor().getProperty("FMEPUBLISHERDATA", "WS_STREAM_ID");
		
		// isEmpty rejects both null and "", which is stricter than addPublication, where only null
		// is rejected.
		if( StringUtils.isEmpty(targetURL) ) {
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidTarget));
		}
		
		if( StringUtils.isEmpty(streamID) ) {
			return invalidStatus(messageLogger_.getMessageResourceString(kResInvalidStream));
		}
		
		// try-with-resources closes this probe client on every path. It is never added to clients_
		// and does not get this plugin as its listener, so a test never affects live publications.
		try (FMEWebSocketClient client = new FMEWebSocketClient(messageLogger_, new URI(targetURL), streamID)) {
			client.open();
			return validStatus();
		} catch( Exception e ) {
			String errorMessage = parseErrorMessage(e);
			return invalidStatus(errorMessage);
		}
	}
	
	/**
	 * Analyzes the exception to give the user a better feedback.
	 * Logs the stack trace and returns the exception's message if it does not recognize the exception.
	 * 
	 * @param e Exception to analyze
	 * @return Human readable Error Message
	 */
	private String parseErrorMessage(Exception e) {
		// The cause is checked first because an unresolved host arrives wrapped inside another
		// exception rather than as the top-level type.
		if( e.getCause() instanceof UnresolvedAddressException ) {
			return messageLogger_.getMessageResourceString(kResCannotResolveAddress);
		}
		if( e instanceof ChannelException ) {
			return messageLogger_.getMessageResourceString(kResConnectionRefused);
		}
		if( e instanceof FMEWebSocketException
				) {
			String errorString = e.toString();
			// Matches on the exception text. A bad scheme or a failed connect is reported with the
			// same message as a missing URL (801008).
			if( errorString.contains("Unsupported protocol") || errorString.contains("Channel is not connected")) {
				return messageLogger_.getMessageResourceString(kResInvalidTarget);
			}
		}
		// Only unrecognised exceptions get a stack trace; the recognised cases above return a
		// resource message without logging.
		messageLogger_.logStackTrace(e);
		return e.getLocalizedMessage();
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherListener#onShutdown()
	 */
	public FMEPublisherStatus onShutdown()
	{
		messageLogger_.inform(kResOnShutdown);

		// Clients are shared, so each one is closed once here however many publications use it.
		for( FMEWebSocketClient wsClient : clients_.values() )
		{
			wsClient.close();
		}

		// Clear all the entries in our dictionaries
		clearPublicationDicts();
		
		return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS);
	}

	/**
	 * Configures the Publisher with the received PublisherConfig
	 *
	 * @param publisherConfig (IFMEPublisherConfig) The publisher configuration
	 *                     specifying the publications.
	 */
	private void configPublisher(IFMEPublisherConfig publisherConfig)
	{
		messageLogger_.inform(kResOnConfigure, publisherConfig.getPublisher().getName());
		
		// The existing publications are removed before the dictionaries are cleared.
		// removePublication is what closes clients that no publication still uses, so clearing
		// first would leave those clients open.
		for( IFMEPublication publication: getPublicationsFromDict() )
		{
			removePublication(publication);
		}
		
		clearPublicationDicts();
		
		List<IFMEPublication> publications = publisherConfig.getPublications();

		for( IFMEPublication publication: publications )
		{
			addPublication(publication);
		}
	}

	/**
	 * Returns the unique client ID required to identify the client in the internal
	 * client dictionary
	 *
	 * @param configuration the publication's WebSocket configuration
	 * @return the target URL and stream ID joined by "/"
	 */
	private static String clientId( WebSocketConfig configuration )
	{
		return configuration.targetUrl + "/" + configuration.streamId;
	}
	
	/**
	 * Adds the given publication to the Publisher
	 *
	 * Gets properties from the Publication and opens or reuses a WebSocket client
	 *
	 * @param publication (IFMEPublication) The publication we're adding to the
	 *        internal dictionaries
	 */
	private void addPublication(IFMEPublication publication)
	{
		messageLogger_.inform(kResOnAddPublication, publication.getName());

		// Logger writing to this publication's log
		LogCallback logger = createLogCallback(publication);

		String targetURL = publication.getPropertyAccessor().getProperty("FMEPUBLISHERDATA", "WS_URL");
		String streamID  = publication.getPropertyAccessor().getProperty("FMEPUBLISHERDATA", "WS_STREAM_ID");
		List<String> topics = publication.getAssignedTopics();
		
		// A publication missing the URL, the stream ID or any assigned topic is skipped. No status
		// is set and nothing is stored, so removePublication later returns early for it.
		if( targetURL == null || streamID == null || topics == null || topics.isEmpty() )
		{
			return;
		}
		
		WebSocketConfig configuration = new WebSocketConfig();
		configuration.targetUrl = targetURL;
		configuration.streamId = streamID;
		configuration.topics = topics;
		// The configuration is stored before connecting and stays even if the connect fails.
		// removePublication then finds no client and returns.
		configDict_.put( publication.getName(), configuration );
		
		// Try to reuse the client
		try
		{		
			String clientId = clientId(configuration);
			FMEWebSocketClient client = clients_.get(clientId(configuration));
			
			if( client == null )
			{
				// The client is created with this plugin as listener. It is put in clients_ only
				// after open() succeeds, so a failed connect leaves no entry behind.
				client = new FMEWebSocketClient(messageLogger_, new URI(targetURL), streamID, this);
				client.open();
				clients_.put(clientId, client);
				logger.inform(kResPublicationAdded, streamID, targetURL);
			}
			
			// The cast relies on clients created above carrying a publisher handler. The handler
			// counts which publications use the client.
			FMEWebSocketPublisherClientHandler handler = (FMEWebSocketPublisherClientHandler) client.handler();
			handler.addPublication(publication.getName());

			// The publication is registered and its log callback attached only after the
			// connection succeeds. On failure it is just marked Invalid.
			addPublicationToDicts(publication);
			addLogCallback(publication, logger);
			
			setStatus(publication.getName(), new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
		}
		catch (Exception e)
		{
			// Written to the publication's own log, not to the plugin log.
			logger.inform(kResPublicationIgnored, streamID, targetURL, e.getLocalizedMessage());
			setStatus( publication.getName(), new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, e.getLocalizedMessage() ) );
		}
	}

	/**
	 * Removes the given publication from the Publisher
	 *
	 * Closes the publication's WebSocket client when no other publication uses it
	 *
	 * @param publication (IFMEPublication) The publication we're removing
	 *        from the internal dictionaries
	 */
	private void removePublication(IFMEPublication publication)
	{
		removeLogCallback(publication);
		
		messageLogger_.inform(kResOnRemovePublication, publication.getName());
		removePublicationFromDict(publication);

		// Stop and clean up publication data
		WebSocketConfig configuration = configDict_.remove(publication.getName());
		
		if( configuration == null )
		{
			return;
		}
		
		String clientId = clientId(configuration);
		FMEWebSocketClient client = clients_.get(clientId);
		
		if( client == null )
		{
			return;
		}
		
		FMEWebSocketPublisherClientHandler handler = (FMEWebSocketPublisherClientHandler) client.handler();
		// The handler's publication set acts as a use count for the shared client.
		handler.removePublication( publication.getName() );
		
		// Have other publications in use of this client ?
		if( handler.hasPublications() )
		{
			return;
		}
		
		// Reached only when the last publication leaves. The client is closed and removed, so a
		// later add with the same URL and stream ID opens a new one.
		client.close();
		clients_.remove(clientId);
	}

}
