package COM.elrolix.fmeserver.api.relay.publisher;

import COM.elrolix.fmeserver.api.FMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResponseMessage;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMERelay;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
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

/**
 * This class is a sessionbased publisher invocation where the Entity manager
 * implementing the IPublisherListener will be called back upon specific events
 * like configure and relay. This class performs the following functions:
 * registers the publisher to the FMEServer Entity Manager, creates the
 * connection for message passing, receives messages and invokes the
 * approriate listener method, and returns the results of the listener method
 * to the underlying channel.
 *
 */
public class FMEPublisherManagerSession implements IFMEPublisherManagerSession, IFMEServerMessageConstants
{
	private FMEServerTCPIPChannel channel_ = null;
	private FMEServerResourceHelper resourceHelper_ = null;
	private Locale locale_ = null;

    /**
     * Creates message session and connects to FMEServer. This method blocks
     * until FMEServer requests a shutdown or an error occurs.
     * 
	 * @param connectionInfo connection info to the publisher manager object on FME Server.
	 * @param publisherPluginInfo publisherManager registration information
     * @param listener publisher listener
	 * @param directives map of directives
	 * @throws FMEServerException on an error
	 */
	@Override
	public void init(IFMEPublisherManagerConnectionInfo connectionInfo,
		IFMEPublisherPluginInfo publisherPluginInfo, IFMEPublisherListener listener,
		Map<String, String> directives)
		throws FMEServerException
	{
		if (locale_ == null)
		{
			String localeString = null;
			if (directives != null)
				localeString = directives.get("CLIENT_LOCALE");

			locale_ = FMEResourceUtil.getLocale(localeString);
		}

		if (resourceHelper_ == null)
		{
			String resourcePaths = null;
			if (directives != null)
				resourcePaths = directives.get("RESOURCE_PATHS");

			resourceHelper_ = new FMEServerResourceHelper(locale_, resourcePaths);
		}
		if (listener == null)
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter",
				new Object[]{"listener", null}));
	    
	    if (channel_ == null)
	    {
			// create registration channel 
   			FMEServerTCPIPChannel registrationChannel = new FMEServerTCPIPChannel(resourceHelper_);
			IFMEServerConnectionInfo serverConnectionInfo = new FMEServerConnectionInfo(connectionInfo.getHost(),
				connectionInfo.getPort(), connectionInfo.getToken(), new HashMap<String,String>());
			Map<String,String> channelDirectives = new Hashtable<String,String>();
			channelDirectives.put("ONLY_CONNECT", "true");
			registrationChannel.init(serverConnectionInfo, channelDirectives);
			FMEPublisherRegistration publisherReg = new FMEPublisherRegistration(
				publisherPluginInfo.getName(), publisherPluginInfo.getHost(), connectionInfo.getToken());

			IFMEServerResponseMessage registrationResponseMsg = null;
			try
			{
				IFMEServerRequestMessage registrationRequest = registrationChannel.createRequestMessage(
					"REGISTRATION");
				registrationRequest.append("registrationObject", publisherReg);

				registrationResponseMsg =
					registrationChannel.genericRequest(registrationRequest);
			}
			finally
			{
				registrationChannel.disconnect();
			}
			

			FMEPublisherRegistrationResponse registrationResponse =
				registrationResponseMsg.getPublisherRegistrationResponse();
			if (registrationResponse == null)
				throw new FMEServerException("Invalid response returned on registration channel");
			
			// create tx channel
			int transactionPort = registrationResponse.getTransactionPort();
			IFMEServerConnectionInfo transactionConnectionInfo = new FMEServerConnectionInfo(connectionInfo.getHost(),
				transactionPort, connectionInfo.getToken(), new HashMap<String,String>());
			
			FMEServerTCPIPChannel transactionChannel = new FMEServerTCPIPChannel(resourceHelper_);
			transactionChannel.init(transactionConnectionInfo, channelDirectives);
			channel_ = transactionChannel;
    	
			while (true)
			{
				try
				{
					String message = channel_.receiveMessage();
					
					// parse message -- it's either a request type and a serialized xml blob, or just a request type
					String[] requestParts = getMessageParms(message);
					
					if (requestParts.length == 0)
						throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[]{"requestParts.length", requestParts.length}));
					
					String requestType = requestParts[0];
					String requestMsg = requestParts.length == 2 ? requestParts[1] : "";

					if (requestType.equalsIgnoreCase("STARTUP"))
					{
						Document xmlDoc = null;
						try
						{
							xmlDoc = parseDocument(requestMsg);
						}
						catch(DocumentException de)
						{
							throw new FMEServerException(de);
						}
						FMEPublisherConfig publisherConfig = FMEPublisherConfig.getPublisherConfigFromNode(
							xmlDoc.getRootElement());

						sendResponse(listener.onStartup(publisherConfig));
					}
					else if (requestType.equalsIgnoreCase("CONFIGURE"))
					{
						Document xmlDoc = null;
						try
						{
							xmlDoc = parseDocument(requestMsg);
						}
						catch(DocumentException de)
						{
							throw new FMEServerException(de);
						}
						FMEPublisherConfig publisherConfig = FMEPublisherConfig.getPublisherConfigFromNode(
							xmlDoc.getRootElement());
						listener.refresh(publisherConfig);
						sendResponse(listener.onConfigure(publisherConfig));
					}
					else if (requestType.equalsIgnoreCase("RELAY"))
					{
						Document xmlDoc = null;
						try
						{
							xmlDoc = parseDocument(requestMsg);
						}
						catch(DocumentException de)
						{
							throw new FMEServerException(de);
						}
						IFMERelay relay = FMERelay.getRelayFromNode(xmlDoc.getRootElement());
						sendResponse(listener.onRelay(relay));
					}
					else if (requestType.equalsIgnoreCase("TEST"))
					{
						Document xmlDoc = null;
						try
						{
							xmlDoc = parseDocument(requestMsg);
						}
						catch(DocumentException de)
						{
							throw new FMEServerException(de);
						}
						IFMEPublication publication = FMEPublication.getPublicationFromNode(xmlDoc.getRootElement());
						sendResponse(listener.onTest(publication));
					}
					else if (requestType.equalsIgnoreCase("ADD") || requestType.equalsIgnoreCase("REMOVE")
						|| requestType.equalsIgnoreCase("STATUS"))
					{
						Document xmlDoc = null;
						try
						{
							xmlDoc = parseDocument(requestMsg);
						}
						catch(DocumentException de)
						{
							throw new FMEServerException(de);
						}
						IFMEPublication publication = FMEPublication.getPublicationFromNode(xmlDoc.getRootElement());
						if (requestType.equalsIgnoreCase("ADD"))
							sendResponse(listener.onAddPublication(publication));
						else if (requestType.equalsIgnoreCase("REMOVE"))
							sendResponse(listener.onRemovePublication(publication));
						else
							sendResponse(listener.onStatus(publication));
					}
					else if (requestType.equalsIgnoreCase("DISABLE"))
						sendResponse(listener.onDisableAll());
					else if (requestType.equalsIgnoreCase("ENABLE"))
						sendResponse(listener.onEnableAll());
					else if (requestType.equalsIgnoreCase("SHUTDOWN"))
					{
						// status is not required but use it regardless.
						sendResponse(listener.onShutdown());
						// this is shutting down
						disconnect();
						break;
					}
				}
				catch (FMEServerException fse)
				{
					// force disconnection if an exception (which disconnects channel too)
					disconnect();
					throw new FMEServerException(fse);
				}
			}
		}
	}

	/**
	 * Parses the given xml text without resolving DOCTYPE declarations or external entities.
	 */
	private static Document parseDocument(String text) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (SAXException se)
		{
			throw new DocumentException(se);
		}
		return reader.read(new StringReader(text));
	}
	
	private void sendResponse(FMEPublisherStatus status) throws FMEServerException
	{
		if (status.getStatus() == FMEPublisherStatus.Status.ERROR)
			channel_.sendMessage("ERROR" + "\u0000" + status.getMessage());
		else
			channel_.sendMessage("SUCCESS" + "\u0000" + status.getMessage());
	}

	private String[] getMessageParms(String message)
	{
		return message.split("\u0000", 2);
	}

	/**
	 * This method creates a FMEPublisherConnectionInfo object.
	 * @param host
	 * @param port
	 * @param token
	 * @return connection info object
	 */
	@Override
	public IFMEPublisherManagerConnectionInfo createPublisherManagerConnectionInfo(String host, int port, String token)
	{
		return new FMEPublisherConnectionInfo(host, port, token);
	}
	
	/**
	 * Implementation of createPublisherInfo
	 * @param name
	 * @param host
	 * @return publisher info object
	 */
	@Override
	public IFMEPublisherPluginInfo createPublisherInfo(String name, String host)
	{
		return new FMEPublisherPluginInfo(name, host);
	}

	private void disconnect() throws FMEServerException
	{
		if (channel_ != null)
		{
			channel_.disconnect();
			channel_ = null;
		}
	}
}
