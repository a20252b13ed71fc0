/*
 * Runs a subscriber plug-in's side of the notifier protocol. init registers the plug-in over a
 * short-lived connection, learns a transaction port from the reply, opens a second connection on
 * that port and then serves requests on it in the calling thread. Each request is a type name and
 * an optional XML body separated by a NUL character. The body is parsed by parseText and handed to
 * the matching listener method, and the listener's status goes back through sendResponse in the
 * same framing. channel_ holds the open transaction channel and disconnect clears it. init returns
 * only after a shutdown request, and throws on a protocol error.
 */
package COM.elrolix.fmeserver.api.notification.subscriber;

import COM.elrolix.fmeserver.api.FMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.utility.i18n.FMEResourceUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FMESubscriberManagerSession implements
		IFMESubscriberManagerSession, IFMEServerMessageConstants {
	
	/**
	 * Non-null only while a transaction channel is open; both loops in init, and the skipping of
	 * repeated init calls, test this field.
	 */
	private FMEServerTCPIPChannel channel_ = null;
	private FMEServerResourceHelper resourceHelper_ = null;
	private Locale locale_ = null;
	
	public void init(
			IFMESubscriberManagerConnectionInfo connectionInfo,
			IFMESubscriberPluginInfo subscriberPluginInfo,
			IFMESubscriberListener listener, Map<String, String> directives) throws FMEServerException {
		
		// Handle localization support.
		// If the client calls init() with a different locale,
		// this will not change (and the rest of the API will function 
		// with the old one).
		if (locale_ == null) {
			// The locale comes from the CLIENT_LOCALE directive; a null map or a missing key
			// passes null to getLocale.
			String localeString = null;
			if (directives != null)
				localeString = directives.get("CLIENT_LOCALE");
			locale_ = FMEResourceUtil.getLocale(localeString);
		}
		
		if (resourceHelper_ == null) {
			String resourcePaths = null;
			if (directives != null)
				resourcePaths = directives.get("RESOURCE_PATHS");
			resourceHelper_ = new FMEServerResourceHelper(locale_, resourcePaths);
		}

		if (listener == null) {
			// The locale and resource helper are created before this check because the error text
			// comes from resourceHelper_.
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"listener", null})); //$NON-NLS-1$
		}
		
		// While a session holds the channel, further calls do nothing. A disconnect clears it, so
		// a later call registers again; after RESTART this loop registers again itself.
		while(channel_ == null){

			// Create the channel right away
			FMEServerTCPIPChannel registrationChannel = new FMEServerTCPIPChannel(resourceHelper_);

			// Build Channel IO from Connection Info
			IFMEServerConnectionInfo serverConnectionInfo 
				= new FMEServerConnectionInfo(connectionInfo.getHost(), connectionInfo.getPort(), 
							connectionInfo.getToken(), new HashMap<String, String>());
			
			// Connect only
			Map<String, String> channelDirectives = new Hashtable<String, String>();
			// The same directives map is reused below for the transaction channel, so both
			// connections are opened with connect-only set.
			channelDirectives.put("ONLY_CONNECT", "true"); //$NON-NLS-1$
			
			// Get the registration channel
			registrationChannel.init(serverConnectionInfo, channelDirectives);
	
			// Now that we have the channel, create and send the registration message
			FMESubscriberRegistration subscriberReg 
				= new FMESubscriberRegistration(subscriberPluginInfo.getName(), subscriberPluginInfo.getHost(), connectionInfo.getToken());
	
			// Get the request Message
			IFMEServerResponseMessage registrationResponseMsg;
			// Disconnecting in finally closes the registration connection whether or not the
			// request succeeds; if the request throws, the exception leaves init before any
			// response is read.
			try {
				IFMEServerRequestMessage registrationRequest = registrationChannel
						.createRequestMessage("REGISTRATION");
				registrationRequest.append("registrationObject", subscriberReg);
				registrationResponseMsg = registrationChannel
						.genericRequest(registrationRequest);
			} finally {
				registrationChannel.disconnect();
			}
	
			// Get the registration response from the message
			FMESubscriberRegistrationResponse registrationResponse = registrationResponseMsg
					.getSubscriberRegistrationResponse();
			if (registrationResponse == null) {
				throw new FMEServerException("Invalid response returned on registration channel");
			}
			// Only the port differs between the two connections; the host and the token come from
			// the caller's connection info.
			int transactionPort = registrationResponse.getTransactionPort();
			
			IFMEServerConnectionInfo transactionConnectionInfo = new FMEServerConnectionInfo(connectionInfo.getHost(), 
						transactionPort, connectionInfo.getToken(), new HashMap<String, String>());
			
			// Create the channel, but don't use it yet.
			FMEServerTCPIPChannel transactionChannel = new FMEServerTCPIPChannel(resourceHelper_);
			
			// Now get the transaction channel
			transactionChannel.init(transactionConnectionInfo, channelDirectives);
			// channel_ is set before the loop so that sendResponse and disconnect act on this
			// connection.
			channel_ = transactionChannel;

			// Wait for the different incoming messages
			while (true) {
				try {

					String message = channel_.receiveMessage();
					// Splitting with limit 2 keeps any NUL inside the body: "TEST\0<x/>" gives
					// TEST and <x/>, while "SHUTDOWN" alone gives one part and leaves the body
					// empty.
					String[] requestParts = getMessageParms(message);

					if (requestParts.length == 0)
						throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"requestParts.length", Integer.valueOf(requestParts.length)})); //$NON-NLS-1$

					String requestType = requestParts[0];

					String requestMsg = "";

					if (requestParts.length == 2)
						requestMsg = requestParts[1];

					// Type names compare case-insensitively; a type that matches no branch gets no
					// reply, and the loop waits for the next message.
					if (requestType.equalsIgnoreCase("STARTUP")) {
						Document xmlDoc;

						try {
							xmlDoc = parseText(requestMsg);
						} catch (DocumentException e) {
							throw new FMEServerException(e);
						}

						FMESubscriberConfig subscriberConfig = FMESubscriberConfig
								.getSubscriberConfigFromNode(xmlDoc.getRootElement());
						sendResponse(listener.onStartup(subscriberConfig));
					} else if (requestType.equalsIgnoreCase("NOTIFICATION")) {
						Document xmlDoc;

						try {
							xmlDoc = parseText(requestMsg);
						} catch (DocumentException e) {
							throw new FMEServerException(e);
						}

						IFMENotification notification = FMENotification
								.getNotificationFromNode(xmlDoc.getRootElement());
						sendResponse(listener.onNotification(notification));
					} else if (requestType.equalsIgnoreCase("CONFIGURE")) {
						Document xmlDoc;

						try {
							xmlDoc = parseText(requestMsg);
						} catch (DocumentException e) {
							throw new FMEServerException(e);
						}

						FMESubscriberConfig subscriberConfig = FMESubscriberConfig
								.getSubscriberConfigFromNode(xmlDoc.getRootElement());

						listener.refresh(subscriberConfig);	
						sendResponse(listener.onConfigure(subscriberConfig));
					} else if (requestType.equalsIgnoreCase("TEST")) {
						Document xmlDoc;

						try {
							xmlDoc = parseText(requestMsg);
						} catch (DocumentException e) {
							throw new FMEServerException(e);
						}

						IFMESubscription subscription = FMESubscription
								.getSubscriptionFromNode(xmlDoc.getRootElement());
						sendResponse(listener.onTest(subscription));
					} else if (requestType.equalsIgnoreCase("REFRESH_PROXYCONFIG")) {
						try {
							sendResponse(listener.onRefresh(FMEProxyConfig.decodeFrom(parseText(requestMsg).getRootElement())));
						} catch (DocumentException e) {
							throw new FMEServerException(e);
						}
					} else if (requestType.equalsIgnoreCase("RESTART")) {
						// Shut down, then register again: the notifier starts the plug-in anew.
						sendResponse(listener.onShutdown());
						disconnect();
						// Breaking out with channel_ cleared makes the outer loop register again
						// from scratch, using the same connection and plug-in info.
						break;
					} else if (requestType.equalsIgnoreCase("SHUTDOWN")) {					
						sendResponse(listener.onShutdown());
						disconnect();
						return;
					}
				} catch (FMEServerException e) {
					// Any FMEServerException raised while handling a message, including wrapped
					// parse errors, closes the transaction channel before leaving, so a later init
					// call registers anew.
					disconnect();
					throw new FMEServerException(e);
				}			
			}
		}
		
	}

	/**
	 * Parses an XML message without resolving external entities or DTDs.
	 */
	private static Document parseText(String text) throws DocumentException {
		// The features are set before reading. A parser that rejects one of them fails the parse
		// with a DocumentException, which each caller wraps in an FMEServerException.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}

	private void sendResponse(FMESubscriberStatus status)
			throws FMEServerException {

		// Any status other than ERROR is reported as SUCCESS; string concatenation turns a null
		// message into the text null.
		if (status.getStatus() == FMESubscriberStatus.Status.ERROR) {
			channel_.sendMessage("ERROR" + "\0"
					+ status.getMessage());
		} else {
			channel_.sendMessage("SUCCESS" + "\0"
					+ status.getMessage());
		}
	}
	
	private String[] getMessageParms(String message) {
		return message.split("\0", 2);
	}

	/**
	 * Lets clients build init's arguments through the session instead of naming the concrete
	 * classes.
	 */
	public IFMESubscriberManagerConnectionInfo createSubscriberManagerConnectionInfo(
			String host, int port, String token) {
		return new FMESubscriberManagerConnectionInfo(host, port, token);
	}
	
	public IFMESubscriberPluginInfo createSubscriberInfo(String name, String host) {
		return new FMESubscriberPluginInfo(name, host);
	}
	
	/**
	 * Disconnects the channel in a safe way
	 */
	private void disconnect() throws FMEServerException{
		// The null check makes a second call do nothing; clearing the field is what lets the outer
		// loop in init, or a later init call, register again.
		if(channel_!= null){
			channel_.disconnect();
			channel_ = null;
		}
	}
}
