package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class RequestHandlerBase implements IFMEServerInternalConstants, IFMEServerMessageConstants, IUtilityConstants, Runnable
{

	//---------------------------------
	// Variables
	//---------------------------------

	// Request Port
	private int requestPort_;

	// Server Socket Channel for listening to FME Server clients
	private	ServerSocketChannel sscFMEServerClient_;

	// Selection Key used for registering server socket channel to listen for connect requests
	private SelectionKey sscFMEServerClientKey_;

	// Selection keys for FME Server Clients
	private Set<SelectionKey> fmeServerClientKeySet_ = Collections.synchronizedSet( new HashSet<SelectionKey>() );

	// Message logger
	protected MessageLogger msgLogger_;

	// Initialization params
	protected int maxPendingConnectRequests_;
	protected int channelReadBufferSize_ = 8192;

	// NIO buffer used to facilitate reading data from channel
	private ByteBuffer byteBuf_;
	private CharBuffer charBuf_;

	// NIO Charset, decoder and encoder
	private Charset requestCharset_;
	private CharsetDecoder decoder_;
	private CharsetEncoder encoder_;

	// NIO Selector for receiving notification of client requests and new connect requests
	protected Selector selector_;

	private Map<SelectionKey, MultipartRequest> multipartRequests_ = Collections.synchronizedMap(new Hashtable<SelectionKey, MultipartRequest>());


	//---------------------------------
	// Classes
	//---------------------------------
	private class IncompleteRequest
	{
		private int expectedMsgSize_ = 0;
		private StringBuilder sb_ = null;
		// Bytes received but not yet consumed (partial length header or undecoded character bytes)
		private byte[] pendingBytes_ = null;

		public IncompleteRequest(int expectedMsgSize, CharBuffer reqPart)
		{
			expectedMsgSize_ = expectedMsgSize;
			sb_ = new StringBuilder();
			sb_.append(reqPart);
		}

		public void appendRequestPart(CharBuffer reqPart)
		{
			sb_.append(reqPart);
		}

		public int expectedMsgSize()
		{
			return expectedMsgSize_;
		}

		public void setExpectedMsgSize(int msgSize)
		{
			expectedMsgSize_ = msgSize;
		}

		public String getRequestString()
		{
			return sb_.toString();
		}
	}

	private enum MultipartReqState
	{
		NEW, 
		HAS_IP,
		HAS_KEYWORD,
		HAS_REQUEST
	}

	private class MultipartRequest
	{
		MultipartReqState state_ = MultipartReqState.NEW;
		StringBuffer requestBuffer_ = new StringBuffer();

		public MultipartRequest(String ip)
		{
			appendRequestPart(ip);
		}

		public void appendRequestPart(String reqPart)
		{
			switch (state_)
			{
			case NEW:
				requestBuffer_.append("JOB_REQUEST\0");
				state_ = MultipartReqState.HAS_IP;
				break;
			case HAS_IP:
				state_ = MultipartReqState.HAS_KEYWORD;
				requestBuffer_.append("keyword=" + reqPart + "\0");
				break;
			case HAS_KEYWORD:
				state_ = MultipartReqState.HAS_REQUEST;
				reqPart = reqPart.replaceAll("host=", "requesterHost=");
				reqPart = reqPart.replaceAll("resultPort=", "requesterResultPort=");
				requestBuffer_.append(reqPart);
				break;
			default:
				break;
			}
		}

		public String getRequest()
		{
			return requestBuffer_.toString();
		}

		public boolean isReady()
		{
			return state_ == MultipartReqState.HAS_REQUEST;
		}
	}

	//---------------------------------
	// Methods
	//---------------------------------
	public boolean init(Properties configParams, MessageLogger msgLogger)
	{
		// Set message logger
		msgLogger_ = msgLogger;

		// Load configuration parameters
		if (loadConfigParams(configParams) == false)
			return false;

		// Log initialization parameter values
		logInitParamValues();

		// Perform setup required for communication with channels.
		if (setupComms() == false)
			return false;

		// Open the main selector that will be used for listening to connect requests
		if (openSelector() == false)
		{
			shutDown();
			return false;
		}

		// Open server socket channel for servicing FME Server client connect requests
		if (openServerSocketChannel() == false)
		{
			shutDown();
			return false;
		}

		if (openAdditionalServerSocketChannels() == false)
		{
			shutDown();
			return false;
		}	

		// Return TRUE if we got here
		return true;
	}

	private boolean openServerSocketChannel()
	{
		try
		{
			sscFMEServerClient_ = ServerSocketChannel.open();
			sscFMEServerClient_.configureBlocking(false);

			sscFMEServerClient_.socket().bind(new InetSocketAddress(requestPort_), maxPendingConnectRequests_);
			sscFMEServerClientKey_ = sscFMEServerClient_.register(selector_, SelectionKey.OP_ACCEPT);
			
			return true;
		}
		catch (IOException ex)
		{
			// Could not open server socket channel
			msgLogger_.fatal(kResOpenSSCFailed, new Object[]{"client"});
			msgLogger_.logStackTrace(ex);
		}

		return false;
	}

	protected int getPortConfigParams(Properties configProperties, String paramName)
	{
		String propertyString = configProperties.getProperty(paramName);
		if (propertyString == null)
		{
			msgLogger_.error(kResConfigParamMissing, new Object[]{paramName});
			return -1;
		}

		try
		{
			return Integer.parseInt(propertyString);
		}
		catch (NumberFormatException e)
		{
			msgLogger_.error(kResConfigParamNumericValue, new Object[]{paramName, propertyString});
		}

		return -1;
	}


	protected void loadAdditionalPortConfigParams(Properties configProperties) throws FMEServerException
	{
	}

	private boolean loadConfigParams(Properties configProperties)
	{
		String propertyString = configProperties.getProperty("MAX_PENDING_CONNECT_REQUESTS");
		if (propertyString == null)
		{
			msgLogger_.error(kResConfigParamMissing, new Object[]{"MAX_PENDING_CONNECT_REQUESTS"});
			return false;
		}
		
		try
		{
			maxPendingConnectRequests_ = Integer.parseInt(propertyString);
		}
		catch (NumberFormatException e)
		{
			msgLogger_.error(kResConfigParamNumericValue, new Object[]{"MAX_PENDING_CONNECT_REQUESTS", propertyString});
			return false;
		}	

		propertyString = configProperties.getProperty("CHANNEL_READ_BUFFER_SIZE");
		if (propertyString == null)
		{
			msgLogger_.error(kResConfigParamMissing, new Object[]{"CHANNEL_READ_BUFFER_SIZE"});
			return false;
		}

		try
		{
			channelReadBufferSize_ = Integer.parseInt(propertyString);
		}
		catch (NumberFormatException e)
		{
			msgLogger_.error(kResConfigParamNumericValue, new Object[]{"CHANNEL_READ_BUFFER_SIZE", propertyString});
			return false;
		}	

		
		int port = getPortConfigParams(configProperties, getClientRequestPortConfigName());
		if (port == -1)
			return false;
		requestPort_ = port;
		
		try
		{
			loadAdditionalPortConfigParams(configProperties);
			return true;
		}
		catch (FMEServerException e)
		{
			msgLogger_.error(e.getMessage());
			return false;
		}
	}

	protected void logAdditionalInitParamValues()
	{
		// Do nothing
	}

	private void logInitParamValues()
	{
		msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
		msgLogger_.inform(kResConfigRequestHandlerParamsHeader, new Object[]{});
		msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
		msgLogger_.inform(kResLogConfigNameValuePair, new Object[]{"MAX_PENDING_CONNECT_REQUESTS", maxPendingConnectRequests_});
		msgLogger_.inform(kResLogConfigNameValuePair, new Object[]{getClientRequestPortConfigName(), requestPort_});
		logAdditionalInitParamValues();
		msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
		msgLogger_.inform(kResConfigInitParamsFooter, new Object[]{});
		msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
	}

	private boolean setupComms()
	{
		try
		{
			// Allocate read buffers
			byteBuf_ = ByteBuffer.allocateDirect(channelReadBufferSize_);
			charBuf_ = CharBuffer.allocate(channelReadBufferSize_);

			// Determine the charset name to be used
			String requestCharsetName = "UTF-8";
			requestCharset_ = Charset.forName(requestCharsetName);

			// Create the decoder and encoder
			decoder_ = requestCharset_.newDecoder();
			encoder_ = requestCharset_.newEncoder();

			// Return TRUE if we got here
			return true;
		}
		catch(Exception ex)
		{
			msgLogger_.error(kResSetupCommsException, new Object[]{});
			msgLogger_.logStackTrace(ex);
		}

		// Return FALSE if we get here
		return false;
	}

	private boolean openSelector()
	{
		try
		{
			// Open the selector
			selector_ = Selector.open();

			// Return TRUE if we got here
			return true;
		}
		catch (IOException ex)
		{
			// Could not open selector.
			msgLogger_.fatal(kResOpenSelectorFailed, new Object[]{});
			msgLogger_.logStackTrace(ex);
		}

		return false;
	}

	protected boolean openAdditionalServerSocketChannels()
	{
		return true;
	}

	protected void handleClientConnectRequest(ServerSocketChannel ssc, Set<SelectionKey> keySet, String clientType, boolean blockingClient)
	{
		try
		{
			// Accept socket from server socket channel
			SocketChannel client = ssc.accept();

			// Configure socket channel non-blocking
			if (blockingClient == false)
				client.configureBlocking(false);

			// Register a read selection key
			SelectionKey clientkey = client.register(selector_, SelectionKey.OP_READ);

			// Add to client key set
			keySet.add(clientkey);

			// Log success message
			msgLogger_.inform(kResAcceptedClientConnection, new Object[]{clientType, client.socket().getInetAddress(), ssc.socket().getLocalPort()});

		}
		catch(IOException ex)
		{
			// Log failure message
			msgLogger_.inform(kResAcceptClientConnectionFailed, new Object[]{clientType, ssc.socket().getLocalPort()});
			msgLogger_.logStackTrace(ex);
		}
	}

	private void readClientRequest(SocketChannel channel, SelectionKey key, Set<SelectionKey> keySet)
	{
		boolean lostConnection = false;
		IncompleteRequest reqPart = (IncompleteRequest)key.attachment();
		int bytesRead = 0;
		int curMsgIndex = 0;
		int expectedMsgBytes = 0;
		byte[] msg = null;

		if (reqPart != null)
			expectedMsgBytes = reqPart.expectedMsgSize();

		// Handle potential CharacterCodingException exception error and
		// Handle the IO exception that signifies that the socket has been closed
		try
		{
			// Tell the decoder that the byte buffer contains possible malformed bytes and that we want to ignore them
			decoder_.onMalformedInput(CodingErrorAction.IGNORE);
			decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);

			// Reset the decoder before we use it to make sure it starts from a known state.
			decoder_.reset();

			byteBuf_.clear();
			charBuf_.clear();

			int pendingByteCount = 0;
			if (reqPart != null && reqPart.pendingBytes_ != null)
			{
				byteBuf_.put(reqPart.pendingBytes_);
				pendingByteCount = reqPart.pendingBytes_.length;
				reqPart.pendingBytes_ = null;
			}

			boolean keepGoing = true;
			while (keepGoing)
			{
				if (bytesRead == 0)
				{
					try
					{
						bytesRead = channel.read(byteBuf_);
					}
					catch (IOException e)
					{
						bytesRead = -1;
					}

					if (bytesRead >= 0)
						bytesRead += pendingByteCount;
					pendingByteCount = 0;

					byteBuf_.flip();
				}

				if (bytesRead <= 0)
				{
					keepGoing = false;
					continue;
				}

				if (expectedMsgBytes == 0)
				{
					if (bytesRead < 4)
					{
						if (reqPart == null)
						{
							reqPart = new IncompleteRequest(0, CharBuffer.allocate(0));
							key.attach(reqPart);
						}
						reqPart.pendingBytes_ = new byte[bytesRead];
						byteBuf_.get(reqPart.pendingBytes_);
						bytesRead = 0;
						keepGoing = false;
						continue;
					}

					expectedMsgBytes = byteBuf_.getInt();
					bytesRead -= 4;

					if (expectedMsgBytes <= 0)
					{
						msgLogger_.error(kResInvalidMsgSize, new Object[]{});
						return;
					}
				}

				if (msg == null)
				{
					try
					{
						msg = new byte[Math.min(expectedMsgBytes, Math.max(bytesRead, 0))];
						curMsgIndex = 0;
					}
					catch (OutOfMemoryError e)
					{
						throw new IOException();
					}
				}

				if (bytesRead >= expectedMsgBytes)
				{				
					byteBuf_.get(msg, curMsgIndex, expectedMsgBytes);
					decoder_.decode(ByteBuffer.wrap(msg), charBuf_, false);
					charBuf_.flip();

					String requestString;
					if (reqPart != null)
					{
						reqPart.appendRequestPart(charBuf_);
						requestString = reqPart.getRequestString();
					}
					else
						requestString = charBuf_.toString();

					// Only process the request if from an FME Server client
					if (keySet == fmeServerClientKeySet_)
						processClientRequest(channel, key, requestString);

					charBuf_.clear();
					key.attach(null);
					reqPart = null;
					bytesRead -= expectedMsgBytes;
					expectedMsgBytes = 0;
					msg = null;
				}
				else
				{
					byteBuf_.get(msg, 0, bytesRead);
					curMsgIndex = bytesRead;
					expectedMsgBytes -= bytesRead;
					bytesRead = 0;
				}
			}

			byteBuf_.compact();

			if (expectedMsgBytes > 0)
			{
				byte[] undecoded = new byte[0];
				if (msg != null)
				{
					ByteBuffer msgBuf = ByteBuffer.wrap(msg, 0, curMsgIndex);
					decoder_.decode(msgBuf, charBuf_, false);
					undecoded = new byte[msgBuf.remaining()];
					msgBuf.get(undecoded);
				}
				charBuf_.flip();

				if (reqPart == null)
				{
					reqPart = new IncompleteRequest(expectedMsgBytes + undecoded.length, charBuf_);
					key.attach(reqPart);
				}
				else
				{
					reqPart.appendRequestPart(charBuf_);
					reqPart.setExpectedMsgSize(expectedMsgBytes + undecoded.length);
				}
				reqPart.pendingBytes_ = undecoded;
			}
		}
		catch (CharacterCodingException ex1)
		{
			// This should not happen since we are ignoring the errors. But just in case...
			msgLogger_.error(kResClientRequestDecodeError, new Object[]{requestCharset_.displayName()});
			msgLogger_.logStackTrace(ex1);
		}
		catch (IOException ex2)
		{
			// We lost connection with the client
			msgLogger_.error(kResClientRequestIOException, new Object[]{reqPart == null?"":reqPart.getRequestString()});
			fmeServerClientKeySet_.remove(key);
			lostConnection = true;
		}
		catch (RuntimeException ex3)
		{
			// Unexpected error while reading client request
			msgLogger_.error(kResReadingRequestRuntimeException, new Object[]{});
			fmeServerClientKeySet_.remove(key);
			lostConnection = true;
		}
		finally
		{
			  if (lostConnection || bytesRead == -1)
			  {
					if (keySet != null)
						keySet.remove(key);
					multipartRequests_.remove(key);
					key.cancel();
					try
					{
				    	channel.close();
					}
					catch (IOException e)
					{
					}
			  }
		}
	}


	public synchronized boolean writeClientResponse(SocketChannel channel, FMEServerResponse response)
	{
		try
		{
			// Obtain the response string as a byte buffer
			ByteBuffer responseBuffer = encoder_.encode(response.getResponseBuffer());

			// Get the response size
			int responseSize = responseBuffer.limit();

			// Write the number of bytes along with the response to a byte buffer
			ByteBuffer writeBuffer = ByteBuffer.allocate(responseSize + 4);
			writeBuffer.putInt(responseSize);
			writeBuffer.put(responseBuffer);
			writeBuffer.flip();

			// Write to the channel the response
			while (writeBuffer.hasRemaining())
			{
				channel.write(writeBuffer);
			}

			// Return TRUE if we got here
			return true;
		}
		catch (CharacterCodingException ex)
		{
			// Error while converting response string to a byte buffer
			msgLogger_.error(kResResponseMsgEncodeError, new Object[]{channel.socket().getInetAddress(), response});
			msgLogger_.logStackTrace(ex);
		}
		catch (IOException ex1)
		{
			// Error while writing client response
			msgLogger_.error(kResResponseMsgWriteError, new Object[]{channel.socket().getInetAddress(), response});
			msgLogger_.logStackTrace(ex1);
		}

		// Return FALSE if we got here.
		return false;
	}


	private void handleClientRequest(SelectionKey key)
	{
		SocketChannel channel = (SocketChannel)key.channel();

		// Set the receive and send buffer sizes (128 K).
		try
		{
			Socket socket = channel.socket();
			socket.setSendBufferSize(8*16384);
			socket.setReceiveBufferSize(8*16384);
		}
		catch (SocketException e)
		{
		}

		// Only process the request if the it is valid, readable and has not been cancelled
		if (key.isValid() && key.isReadable() && fmeServerClientKeySet_.contains(key))
			readClientRequest(channel, key, fmeServerClientKeySet_);
	}


	private void processClientRequest(SocketChannel channel, SelectionKey key, String request)
	{
		String versionString;
		int version = -1;

		// No version indicates older API client
		if (request.startsWith("APIVERSION="))
		{
			// If we get a version in the request, we will handle it as one complete message
			// Get the version and reset the request message string to not contain the version info.
			int beginIndex = "APIVERSION=".length();
			int endIndex = request.indexOf("\0");
			versionString = request.substring(beginIndex, endIndex);
			try
			{
				version = Integer.parseInt(versionString);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}

			// Skip the version keyword/value pair
			request = request.substring(endIndex + 1);
		}

		boolean isMultipartReq = multipartRequests_.containsKey(key);

		if (isMultipartReq)
		{
			multipartRequests_.get(key).appendRequestPart(request);
		}
		else if (version == -1) // no version: start a multi-part request
		{
			isMultipartReq = true;
			MultipartRequest req = new MultipartRequest(request); 
			multipartRequests_.put(key, req);
		}

		if (isMultipartReq)
		{
			MultipartRequest multipartReq = multipartRequests_.get(key);
			if (!multipartReq.isReady())
			{
				return;
			}
			request = multipartRequests_.get(key).getRequest();
			multipartRequests_.remove(key);
		}

		FMEServerResponse response = null;
		try
		{
			response = handleFMEServerClientRequest(request, version, channel);
		}
		catch (Exception e)
		{
			msgLogger_.fatal(kResRequestHandlerUnhandledException, new Object[]{e.getLocalizedMessage()});
			msgLogger_.logStackTrace(e);
			shutDown();
		}

		if (response != null)
			writeClientResponse(channel, response);
	}

	private void handleFMEServerClientConnectRequest()
	{
		handleClientConnectRequest(sscFMEServerClient_, fmeServerClientKeySet_, "client", false); 
	}

	public void shutDown()
	{
		msgLogger_.inform(kResRequestHandlerShutdown, new Object[]{});

		try
		{
			if (sscFMEServerClient_ != null)
				sscFMEServerClient_.close();
		}
		catch (IOException e)
		{
		}

		synchronized (fmeServerClientKeySet_)
		{
			for (SelectionKey clientKey : fmeServerClientKeySet_)
			{
				try
				{
					clientKey.channel().close();
				}
				catch (IOException e)
				{
				}
			}
		}

		try
		{
			// Close the selector.
			selector_.close();
		}
		catch (IOException e)
		{
			//if doing a shutdown then really don't care about this error if one occurs
		}
	}

	protected boolean handleServerSocketChannelConnectRequest(SelectionKey key)
	{
		return false;
	}

	/**
	 * Handles a ready key that belongs to neither the client port nor the client connections.
	 */
	protected void handleRegistrationRequest(SelectionKey key)
	{
	}

	@Override
	public void run()
	{
		msgLogger_.inform(kResRequestHandlerStartup, new Object[]{});

		try
		{
			while (true)
			{
				// Wait for client requests or connect requests
				selector_.select();

				// Get a set of ready keys
				Set<SelectionKey> keys = selector_.selectedKeys();

				// Get an iterator for the ready set
				Iterator<SelectionKey> i = keys.iterator();

				// Loop through ready keys
				while (i.hasNext())
				{
					// Read the next key
					SelectionKey key = i.next();

					// Remove key from the set to signify we are servicing that request.
					i.remove();

					// See if this is a connect request for the server socket channel listening for client connections
					if (key == this.sscFMEServerClientKey_)
					{
						// Handle if an acceptable FMEServerClient connect request.
						if (key.isAcceptable())
							handleFMEServerClientConnectRequest();
					}
					// Otherwise let subclasses handle their own server socket channels, else treat it as a client request
					else
					{
						if (!handleServerSocketChannelConnectRequest(key))
						{
							if (fmeServerClientKeySet_.contains(key))
								handleClientRequest(key);
							else
								handleRegistrationRequest(key);
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
			// Either an IO error occurred or the selector was closed
			shutDown();
		}
	}
	
	protected String getClientRequestPortConfigName()
	{
		return getClientRequestPortPropertyKey().toString();
	}

	/**
	 * Subclasses override this or getClientRequestPortConfigName to name their client request port.
	 */
	protected Configuration.PropertyKey getClientRequestPortPropertyKey()
	{
		return null;
	}

	protected abstract FMEServerResponse handleFMEServerClientRequest(String request, int version, SocketChannel channel);
}
