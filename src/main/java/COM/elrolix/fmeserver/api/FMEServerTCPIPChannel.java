/*
 * Implements a client channel that talks to a server over one TCP socket using length-prefixed
 * UTF-8 messages. init sizes the read buffers from directives, connects (moving through a failover
 * host list on communication errors) and, unless told only to connect, sends a session-init
 * request whose returned identity is then passed into every request message made here.
 * genericRequest dispatches to helpers that serialize the request, write it with sendMessage,
 * optionally run a file or stream transfer framed by ready_to_transfer handshakes, and read the
 * reply with receiveMessage, splitting it at the first NUL into status and body. The socket
 * channel, the reusable decode buffers and the last error text are held per instance and reused by
 * every call; ResultListener accepts job results the server pushes back on a separate listening
 * port.
 */
package COM.elrolix.fmeserver.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.io.IOUtils;

public class FMEServerTCPIPChannel implements IFMEServerChannel, IFMEServerMessageConstants
{
	private FMEServerResourceHelper resourceHelper_ = null;
	private IFMEIdentity identity_ = null;
	private String clientID_ = "";
	private IFMEServerConnectionInfo connectionInfo_ = null;
	private FMEFailoverHostPool failoverHostPool_ = null;

	/**
	 * Four-byte buffer reused by receiveMessage for each length prefix; it is allocated only by
	 * setupComms, so receiveMessage needs init to have run first.
	 */
	private ByteBuffer msgLengthBuffer_ = null;

	/**
	 * Allocated once by setupComms at channelReadBufferSize_; because setupComms only allocates
	 * while null, a later CHANNEL_READ_BUFFER_SIZE on re-init does not resize these buffers.
	 */
	private ByteBuffer byteBuf_ = null;
	/**
	 * Same capacity as byteBuf_ in chars; UTF-8 yields at most one char per byte, so decoding a
	 * full byte buffer always fits here.
	 */
	private CharBuffer charBuf_ = null;
	private final static String kCharsetName_ = "UTF-8";
	private Charset charset_ = null;
	private CharsetDecoder decoder_ = null;
	private CharsetEncoder encoder_ = null;

	private SocketChannel socketChannel_ = null;
	/**
	 * Chunk size for the decode buffers and for readMessage; the CHANNEL_READ_BUFFER_SIZE
	 * directive replaces it only when init runs before the buffers exist.
	 */
	private int channelReadBufferSize_ = 8192;

	/**
	 * Raw text of the most recent ERROR body, set by handleErrorResponse and not cleared by later
	 * successful calls.
	 */
	private String lastError_ = "";

	/**
	 * Milliseconds blockingRequest sleeps between NOT_READY retries when no timeout is given.
	 */
	private final static long kBlockingRequestWait_ = 250;

	public FMEServerTCPIPChannel(FMEServerResourceHelper resourceHelper) throws FMEServerException
	{
		resourceHelper_ = resourceHelper;
	}

	/**
	 * Identity and client ID are reset before directives are read so a re-init starts a fresh
	 * session; re-inits from failover and deliveryRequest pass only CLIENT_ID, so
	 * failoverHostPool_ is kept rather than rebuilt.
	 */
	public void init(IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException
	{
		connectionInfo_ = connectionInfo;
		identity_ = null;
		clientID_ = "";

		boolean onlyConnect = false;

		if (directives != null)
		{
			if ((directives.containsKey("CHANNEL_READ_BUFFER_SIZE")))
			{
				String directiveValueString = directives.get("CHANNEL_READ_BUFFER_SIZE");
				try
				{
					// The value must parse as a positive int; both "0" and "abc" end in
					// QSInvalidParameter, the first through the explicit throw and the second
					// through the NumberFormatException handler.
					int directiveValue = Integer.parseInt(directiveValueString);
					if (directiveValue <= 0)
					{
						throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", "CHANNEL_READ_BUFFER_SIZE", directiveValueString));
					}
					channelReadBufferSize_ = directiveValue;
				}
				catch (NumberFormatException ex)
				{
					throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", "CHANNEL_READ_BUFFER_SIZE", directiveValueString));
				}
			}
			if ((directives.containsKey("CLIENT_ID")))
			{
				String clientIDDirectiveValue = directives.get("CLIENT_ID");
				if (clientIDDirectiveValue != null)
				{
					clientID_ = clientIDDirectiveValue;
				}
			}
			if ((directives.containsKey("FAILOVER_SERVER_NAME")))
			{
				// The primary host goes first, then the space-separated extras; for example
				// primary "a" with directive "b c" gives the pool [a, b, c], and the connection
				// host is then set to whatever the pool reports as current.
				ArrayList<String> failoverServerHostsList = new ArrayList<String>();
				failoverServerHostsList.add(connectionInfo_.getHost());
				String[] failoverHosts = directives.get("FAILOVER_SERVER_NAME").split(" ");
				Collections.addAll(failoverServerHostsList, failoverHosts);
				failoverHostPool_ = new FMEFailoverHostPool();
				failoverHostPool_.init(failoverServerHostsList);
				((FMEServerConnectionInfo) connectionInfo_).setHost(failoverHostPool_.getCurrentHost());
			}
			if ((directives.containsKey("ONLY_CONNECT")))
			{
				String val = directives.get("ONLY_CONNECT");
				// Only "true" in any letter case enables connect-only mode; any other value still
				// performs session init.
				if (val.equalsIgnoreCase("true"))
				{
					onlyConnect = true;
				}
			}
		}
		// Buffers are set up even when connectionInfo is null, in which case no connection or
		// session is made.
		setupComms();
		if (connectionInfo != null)
		{
			// Connection uses the failover-aware loop, so the host in connectionInfo_ may differ
			// from the one first given.
			getConnectionToServer();
			if (!onlyConnect)
			{
				// The credentials sent depend on the type: TOKEN sends the token plus
				// clientAddress (empty when no CLIENT_ADDRESS directive), SINGLE_SIGN_ON sends
				// ssoAuthData only when present, and every other type sends user ID and password.
				IFMEServerRequestMessage request = createRequestMessage("SERVER_SESSION_INIT");
				IFMEServerConnectionInfo.CredentialType credentialType = connectionInfo.getCredentialType();
				if (credentialType == IFMEServerConnectionInfo.CredentialType.TOKEN)
				{
					request.appendString("userToken", connectionInfo.getToken());
					String clientAddress = "";
					if (connectionInfo.getDirectives() != null)
					{
						String clientAddressDirectiveValue = connectionInfo.getDirectives().get("CLIENT_ADDRESS");
						if (clientAddressDirectiveValue != null)
						{
							clientAddress = clientAddressDirectiveValue;
						}
					}
					request.appendString("clientAddress", clientAddress);
				}
				else if (credentialType == IFMEServerConnectionInfo.CredentialType.SINGLE_SIGN_ON)
				{
					String ssoAuthData = connectionInfo.getDirectives().get("SSO_AUTH_DATA");
					if (ssoAuthData != null)
					{
						request.appendString("ssoAuthData", ssoAuthData);
					}
				}
				else
				{
					request.appendString("userID", connectionInfo.getUserID());
					request.appendString("userPassword", connectionInfo.getPassword());
				}

				Hashtable<String, Object> initProperties = new Hashtable<String, Object>();
				// Going through genericRequest means a communication error during session init can
				// itself advance to the next failover host and re-run init.
				genericRequest(request).getSessionInitInfo(initProperties);
				identity_ = (IFMEIdentity) initProperties.get("IDENTITY");
				// A null identity is accepted; only an identity that reports itself
				// unauthenticated raises AUTHENTICATION.
				if (identity_ != null)
				{
					if (identity_.getIsAuthenticated() == false)
					{
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHENTICATION, "Authentication failed.");
					}
				}
			}
		}
	}

	/**
	 * Advances to the next failover host and re-runs the whole init, including a new session,
	 * reusing the current client ID; when there is no pool or no further host it throws
	 * QSNoMoreFailoverServerHosts.
	 */
	private void initWithNextFailoverServerHost() throws FMEServerException
	{
		if (setupNextFailoverServerHost())
		{
			init(connectionInfo_, Collections.singletonMap("CLIENT_ID", clientID_));
		}
		else
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSNoMoreFailoverServerHosts"));
		}
	}

	/**
	 * Retries connect until it succeeds; each COMMUNICATION failure advances to the next failover
	 * host, and without a pool setupNextFailoverServerHost returns false at once so the first
	 * failure is rethrown. The no-more-hosts text is appended only when a pool exists; other
	 * exception types propagate unchanged.
	 */
	private void getConnectionToServer() throws FMEServerException
	{
		while (true)
		{
			try
			{
				connect(connectionInfo_.getHost(), connectionInfo_.getPort());
				break;
			}
			catch (FMEServerException e)
			{
				if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.COMMUNICATION)
				{
					if (setupNextFailoverServerHost() == false)
					{
						String exceptionMessage = failoverHostPool_ != null ?
								e.getMessage() + ". " + resourceHelper_.getMessageResourceString("QSNoMoreFailoverServerHosts") :
								e.getMessage();
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, exceptionMessage);
					}
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Drops the current connection and, if another host exists, points connectionInfo_ at it and
	 * returns true; on false the host is left unchanged.
	 */
	private boolean setupNextFailoverServerHost()
	{
		try
		{
			disconnect();
		}
		catch (FMEServerException e)
		{
			//Ignore, we still want to continue failover function and reset the socketChannel_
		}
		String nextFailoverServerHost = getNextFailoverServerHost(connectionInfo_.getHost());
		if (nextFailoverServerHost != null)
		{
			((FMEServerConnectionInfo) connectionInfo_).setHost(nextFailoverServerHost);
			// Nulled so the next connect opens a brand-new channel instead of reusing the closed
			// one.
			socketChannel_ = null;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns null when no failover pool was configured; otherwise the pool chooses the host that
	 * follows its own current host.
	 */
	private String getNextFailoverServerHost(String currentHost)
	{
		if (failoverHostPool_ == null)
		{
			return null;
		}
		if (currentHost == null)
		{
			return failoverHostPool_.getNextHost(failoverHostPool_.getCurrentHost());
		}
		else
		{
			return failoverHostPool_.getNextHost(failoverHostPool_.getCurrentHost());
		}
	}

	/**
	 * The channel reference is cleared in finally even when close fails, so repeated calls are
	 * harmless and a later connect always opens a new channel.
	 */
	public void disconnect() throws FMEServerException
	{
		if ((socketChannel_ != null) &&
				(socketChannel_.isConnected() || socketChannel_.isOpen()))
		{
			try
			{
				socketChannel_.close();
			}
			catch (IOException ex)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSCloseConnectionFailed"), ex);
			}
			finally
			{
				socketChannel_ = null;
			}
		}
	}

	/**
	 * Closes any open socket when the object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		disconnect();
		super.finalize();
	}

	public IFMEServerResponseMessage genericRequest(IFMEServerRequestMessage requestMessage) throws FMEServerException
	{
		return genericRequest(requestMessage, IFMEServerRequestMessage.RequestType.DEFAULT);
	}

	/**
	 * Dispatches on the request type and, on a COMMUNICATION error with a failover pool,
	 * re-initializes on the next host and loops to send the same request message again; without a
	 * pool, or for other error types, the exception propagates. A type that matches none of the
	 * three, including null, breaks out to the "Unknown request type" error.
	 */
	public IFMEServerResponseMessage genericRequest(IFMEServerRequestMessage requestMessage, IFMEServerRequestMessage.RequestType requestType) throws FMEServerException
	{
		while (true)
		{
			try
			{
				if (requestType == IFMEServerRequestMessage.RequestType.DEFAULT)
				{
					return genericRequestHelper(requestMessage);
				}
				else if (requestType == IFMEServerRequestMessage.RequestType.TRANSACTJOB)
				{
					return transactJobRequestHelper(requestMessage);
				}
				else if (requestType == IFMEServerRequestMessage.RequestType.SUBMITJOB)
				{
					return submitJobRequestHelper(requestMessage);
				}
				else
				{
					break;
				}
			}
			catch (FMEServerException e)
			{
				if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.COMMUNICATION)
				{
					if (failoverHostPool_ != null)
					{
						initWithNextFailoverServerHost();
					}
					else
					{
						throw e;
					}
				}
				else
				{
					throw e;
				}
			}
		}
		throw new FMEServerException("Unknown request type");
	}

	public IFMEServerResponseMessage blockingRequest(IFMEServerRequestMessage requestMessage) throws FMEServerException
	{
		return blockingRequest(requestMessage, kBlockingRequestWait_);
	}

	/**
	 * Retries only NOT_READY failures, sleeping timeout milliseconds between attempts with no
	 * limit on their number; an interrupt restores the thread's interrupt flag and surfaces as a
	 * COMMUNICATION error.
	 */
	public IFMEServerResponseMessage blockingRequest(IFMEServerRequestMessage requestMessage, long timeout) throws FMEServerException
	{
		while (true)
		{
			try
			{
				return genericRequest(requestMessage);
			}
			catch (FMEServerException e)
			{
				if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.NOT_READY)
				{
					throw e;
				}
			}
			try
			{
				Thread.sleep(timeout);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, e);
			}
		}
	}

	/**
	 * Resends after COMMUNICATION failures by reconnecting and opening a new session; with
	 * maxRetries 2, attempts at retries 0 and 1 reconnect and the failure at retries 2 is thrown,
	 * giving three sends in all, while maxRetries 0 allows one send.
	 */
	public IFMEServerResponseMessage deliveryRequest(IFMEServerRequestMessage requestMessage, IFMEServerRequestMessage.RequestType requestType, int maxRetries) throws FMEServerException
	{
		for (int retries = 0; ; retries++)
		{
			try
			{
				return genericRequest(requestMessage, requestType);
			}
			catch (FMEServerException e)
			{
				if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.COMMUNICATION || retries >= maxRetries)
				{
					throw e;
				}
				// reconnect and open a new session before sending again
				disconnect();
				init(connectionInfo_, Collections.singletonMap("CLIENT_ID", clientID_));
			}
		}
	}

	/**
	 * The new message receives the identity and client ID current at this moment, so messages made
	 * before session init get a null identity.
	 */
	public IFMEServerRequestMessage createRequestMessage(String requestType)
	{
		return new FMEServerTCPIPRequestMessage(requestType, identity_, clientID_);
	}

	public IFMEServerRequestMessage createRequestMessage(String requestType, Map<String, Object> tmDirectives, Map<String, String> nmDirectives)
	{
		return new FMEServerTCPIPRequestMessage(requestType, tmDirectives, nmDirectives, identity_, clientID_);
	}

	/**
	 * The response keeps a reference to this channel and the resource helper.
	 */
	public IFMEServerResponseMessage createResponseMessage(String response)
	{
		return new FMEServerTCPIPResponseMessage(this, resourceHelper_, response);
	}

	/**
	 * Replies have the form STATUS NUL body; "SUCCESS\0123" yields a response holding "123", an
	 * ERROR status is turned into a typed exception, any other status gives QSInvalidResponse, and
	 * a reply with no NUL gives QSIncompleteResponse. The split limit of 2 keeps later NULs inside
	 * the body.
	 */
	private IFMEServerResponseMessage genericRequestHelper(IFMEServerRequestMessage requestMessage) throws FMEServerException
	{
		String response = sendRequest(requestMessage);
		String[] responseParts = response.split("\0", 2);
		if (responseParts.length != 2)
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSIncompleteResponse", response));
		}

		String status = responseParts[0];
		String message = responseParts[1];
		if (status.equalsIgnoreCase("SUCCESS"))
		{
			return createResponseMessage(message);
		}
		else if (status.equalsIgnoreCase("ERROR"))
		{
			handleErrorResponse(message);
		}

		throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidResponse", response));
	}

	/**
	 * Returns the raw text of the last ERROR reply, or the empty string if there has been none.
	 */
	public String getLastRawError()
	{
		return lastError_;
	}

	/**
	 * Always throws: records the raw text, then maps known prefixes to exception types with the
	 * prefix stripped, so "Communication Error: down" becomes COMMUNICATION with "down", the type
	 * genericRequest reacts to with failover. Unrecognized text is left to
	 * FMEServerException.getExceptionFromMessage.
	 */
	private void handleErrorResponse(String message) throws FMEServerException
	{
		lastError_ = message;
		if (message.startsWith("Authentication Error: "))
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHENTICATION, resourceHelper_.getMessageResourceString("QSInvalidRequest", message.substring("Authentication Error: ".length())));
		}
		else if (message.startsWith("Authorization Error: "))
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION, resourceHelper_.getMessageResourceString("QSInvalidRequest", message.substring("Authorization Error: ".length())));
		}
		else if (message.startsWith("Communication Error: "))
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSInvalidRequest", message.substring("Communication Error: ".length())));
		}
		else if (message.startsWith("Passive Core Request Error: "))
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.PASSIVECOREREQUEST, resourceHelper_.getMessageResourceString("QSInvalidRequest", message.substring("Passive Core Request Error: ".length())));
		}
		else
		{
			throw FMEServerException.getExceptionFromMessage(message, resourceHelper_);
		}
	}

	/**
	 * Opens a listening socket, writes its actual port and this host into the TM directives,
	 * appends every TM directive as a name/value pair and every NM directive as notificationMsg
	 * "key:value", and sends the request. It then blocks in accept until the server connects back
	 * and reads one message from that connection as the result.
	 */
	private IFMEServerResponseMessage transactJobRequestHelper(IFMEServerRequestMessage requestMessage) throws FMEServerException
	{
		Map<String, Object> tmDirectives = requestMessage.getTMDirectives();
		Map<String, String> nmDirectives = requestMessage.getNMDirectives();
		if (tmDirectives == null)
		{
			tmDirectives = new Hashtable<String, Object>();
		}
		if (nmDirectives == null)
		{
			nmDirectives = new Hashtable<String, String>();
		}

		ServerSocketChannel resultChannel = null;
		SocketChannel results = null;
		try
		{
			resultChannel = ServerSocketChannel.open();
			Object resultPortObject = tmDirectives.get("requesterResultPort");
			// A non-Integer port value, such as the String "7071", is rejected before anything is
			// bound.
			if (resultPortObject != null && !(resultPortObject instanceof Integer))
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSWrongParameterType", "requesterResultPort", "Integer"));
			}
			Integer resultPort = (Integer) resultPortObject;
			// Port 0 lets the operating system choose a free port; the real number is read back
			// from the bound socket and sent to the server.
			InetSocketAddress listenOn = resultPort == null ? new InetSocketAddress(0) :
					new InetSocketAddress(resultPort);
			resultChannel.socket().bind(listenOn);
			resultPort = resultChannel.socket().getLocalPort();
			tmDirectives.put("requesterResultPort", resultPort);
			tmDirectives.put("requesterHost", getRequesterHost());

			for (Map.Entry<String, Object> tmDirectiveElement : tmDirectives.entrySet())
			{
				requestMessage.appendString(tmDirectiveElement.getKey(), String.valueOf(tmDirectiveElement.getValue()));
			}
			for (Map.Entry<String, String> nmDirectiveElement : nmDirectives.entrySet())
			{
				requestMessage.appendString("notificationMsg", nmDirectiveElement.getKey() + ":" + nmDirectiveElement.getValue());
			}

			// The job ID is requested from the reply but not kept; the actual result arrives on
			// the listening socket.
			genericRequest(requestMessage).getJobID();

			// waiting for results
			results = resultChannel.accept();
			String response = receiveMessage(results);
			results.close();
			resultChannel.close();

			return createResponseMessage(response);
		}
		catch (IOException e)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, e.getMessage());
		}
		finally
		{
			IOUtils.closeQuietly(results);
			IOUtils.closeQuietly(resultChannel);
		}
	}

	/**
	 * Same directive appending as transactJobRequestHelper but with no listening socket; only
	 * requesterHost is added, and the server's direct reply is returned.
	 */
	private IFMEServerResponseMessage submitJobRequestHelper(IFMEServerRequestMessage requestMessage) throws FMEServerException
	{
		Map<String, Object> tmDirectives = requestMessage.getTMDirectives();
		Map<String, String> nmDirectives = requestMessage.getNMDirectives();
		if (tmDirectives == null)
		{
			tmDirectives = new Hashtable<String, Object>();
		}
		if (nmDirectives == null)
		{
			nmDirectives = new Hashtable<String, String>();
		}
		tmDirectives.put("requesterHost", getRequesterHost());

		for (Map.Entry<String, Object> tmDirectiveElement : tmDirectives.entrySet())
		{
			requestMessage.appendString(tmDirectiveElement.getKey(), String.valueOf(tmDirectiveElement.getValue()));
		}
		for (Map.Entry<String, String> nmDirectiveElement : nmDirectives.entrySet())
		{
			requestMessage.appendString("notificationMsg", nmDirectiveElement.getKey() + ":" + nmDirectiveElement.getValue());
		}

		return genericRequest(requestMessage);
	}

	/**
	 * Chooses an address the server can reach this client on, trying in turn the local host
	 * address, a single site-local interface address, the host name, and finally the literal
	 * "localhost".
	 */
	private String getRequesterHost()
	{
		//Try localhost address first
		try
		{
			String hostAddress = InetAddress.getLocalHost().getHostAddress();
			// Addresses starting with "127" are IPv4 loopback and would be useless to a remote
			// server, so they fall through to the interface scan.
			if (!hostAddress.startsWith("127"))
			{
				return hostAddress;
			}
		}
		catch (UnknownHostException e)
		{
		}

		//If exactly one site-local, non-loopback address is found, use it
		try
		{
			int hostAddressCount = 0;
			String hostAddress = "";
			Enumeration<NetworkInterface> nInterfaces = NetworkInterface.getNetworkInterfaces();
			while (nInterfaces != null && nInterfaces.hasMoreElements())
			{
				Enumeration<InetAddress> inetAddresses = nInterfaces.nextElement().getInetAddresses();
				while (inetAddresses.hasMoreElements())
				{
					InetAddress address = inetAddresses.nextElement();
					if (!address.isLoopbackAddress() && address.isSiteLocalAddress())
					{
						hostAddress = address.getHostAddress();
						hostAddressCount++;
					}
				}
			}
			// Zero or several site-local addresses are ambiguous, so the scan's result is used
			// only when exactly one was seen.
			if (hostAddressCount == 1)
			{
				return hostAddress;
			}
		}
		catch (SocketException e)
		{
		}

		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}

	/**
	 * A synthetic success reply with body "false", returned in place of the server's reply when a
	 * download cannot start, so the caller sees false rather than an exception.
	 */
	private String falseResponseString()
	{
		return "SUCCESS\0false";
	}

	/**
	 * Every request is prefixed with "APIVERSION=1" and a NUL before the serialized body. When a
	 * file direction is set, the transfer runs between sending the request and reading the final
	 * reply, in an order that must match the server's side of the protocol.
	 */
	private String sendRequest(IFMEServerRequestMessage requestMessage) throws FMEServerException
	{
		StringBuilder request = new StringBuilder();
		request.append("APIVERSION=1\0");
		request.append(requestMessage.getSerializedRequest());

		sendMessage(socketChannel_, request.toString());

		IFMEServerRequestMessage.FileDirection fileDirection = requestMessage.getFileDirection();
		if (fileDirection != null)
		{
			if ((fileDirection == IFMEServerRequestMessage.FileDirection.SEND) && (requestMessage.getFile() != null))
			{
				// For uploads the server first signals ready_to_transfer; an error reply here is
				// thrown by receiveHandshake before any file bytes are sent.
				receiveHandshake(socketChannel_);

				try
				{
					sendFileContents(socketChannel_,
							requestMessage.getFile(),
							FILE_TRANSFER_CHUNK_SIZE,
							requestMessage.getCRChecking());
				}
				catch (FMEServerException e)
				{
					// FILE_INTEGRITY means the file changed during upload; the padded or truncated
					// bytes were still sent, so the server's final reply is read normally.
					if (e.getExceptionType() != FMEServerException.FMEServerExceptionType.FILE_INTEGRITY)
					{
						throw e;
					}
				}
			}
			else if ((fileDirection == IFMEServerRequestMessage.FileDirection.RECEIVE) && (requestMessage.getFile() != null))
			{
				try
				{
					if (!receiveFileContents(socketChannel_,
							requestMessage.getFile(),
							FILE_TRANSFER_CHUNK_SIZE,
							requestMessage.getCRChecking()))
					{
						return falseResponseString();
					}
				}
				catch (FMEServerException e)
				{
					// On a CRC mismatch the transfer is still acknowledged so the server
					// continues, and its next message is returned if it is an ERROR; otherwise the
					// integrity exception is rethrown.
					if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.FILE_INTEGRITY)
					{
						// acknowledge the transfer even though the CRC check failed
						sendHandshake(socketChannel_);
						// read the next message because it could be an error message
						String msg = receiveMessage(socketChannel_);
						if (msg.startsWith("ERROR"))
						{
							return msg;
						}
					}
					throw e;
				}

				// Acknowledges a completed download before the server sends its final reply.
				sendHandshake(socketChannel_);
			}
			else if ((fileDirection == IFMEServerRequestMessage.FileDirection.SEND_STREAM) && (requestMessage.getInputStream() != null))
			{
				receiveHandshake(socketChannel_);
				sendFileStream(socketChannel_,
						requestMessage.getInputStream(),
						FILE_TRANSFER_CHUNK_SIZE);
			}
			else if ((fileDirection == IFMEServerRequestMessage.FileDirection.RECEIVE_STREAM) && (requestMessage.getOutputStream() != null))
			{
				// Stream downloads read length-prefixed blocks until the end marker; no handshake
				// is exchanged around them.
				if (!receiveFileStream(socketChannel_,
						requestMessage.getOutputStream(),
						FILE_TRANSFER_CHUNK_SIZE))
				{
					return falseResponseString();
				}

			}
			else
			{
				// Reached when a direction is set but the file or stream it needs is null.
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidRequest", request.toString()));
			}
		}

		return receiveMessage(socketChannel_);
	}

	/**
	 * Creates the buffers, charset, decoder and encoder only when missing, so repeated init calls
	 * reuse them; any failure is reported as QSSetupCommsException.
	 */
	private void setupComms() throws FMEServerException
	{
		try
		{
			if (msgLengthBuffer_ == null)
			{
				msgLengthBuffer_ = ByteBuffer.allocate(4);
			}

			if (byteBuf_ == null)
			{
				byteBuf_ = ByteBuffer.allocate(channelReadBufferSize_);
			}
			if (charBuf_ == null)
			{
				charBuf_ = CharBuffer.allocate(channelReadBufferSize_);
			}
			if (charset_ == null)
			{
				charset_ = Charset.forName(kCharsetName_);
			}
			if (decoder_ == null)
			{
				decoder_ = charset_.newDecoder();
			}
			if (encoder_ == null)
			{
				encoder_ = charset_.newEncoder();
			}
		}
		catch (Exception ex)
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSSetupCommsException"), ex);
		}
	}

	/**
	 * Opens a channel with a 3000 ms socket timeout and 128 KiB send and receive buffers if none
	 * exists, then connects it if it is not connected yet.
	 */
	private void connect(String host, int port) throws FMEServerException
	{
		if (socketChannel_ == null)
		{
			try
			{
				socketChannel_ = SocketChannel.open();
				Socket clientSocket = socketChannel_.socket();
				clientSocket.setSoTimeout(3000);
				clientSocket.setSendBufferSize(131072);
				clientSocket.setReceiveBufferSize(131072);
			}
			catch (IOException ex)
			{
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSConnectionLost") + ex.getMessage());
			}
		}

		if (!socketChannel_.isConnected())
		{
			try
			{
				InetSocketAddress fmeServer = new InetSocketAddress(host, port);
				// In the channel's default blocking mode connect completes or throws here; the
				// finishConnect loop, polling every 100 ms, covers the case where it returns
				// false.
				if (!socketChannel_.connect(fmeServer))
				{
					while (!socketChannel_.finishConnect())
					{
						Thread.sleep(100);
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure, including interruption, becomes COMMUNICATION, which makes
				// getConnectionToServer try the next failover host; a null message is replaced
				// with the empty string.
				String exMessage = ex.getMessage();
				if (exMessage == null)
				{
					exMessage = "";
				}
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessage("QSConnectionLost", host) + exMessage);
			}
		}
	}

	/**
	 * Download protocol: the server sends "fileLength=N" NUL "fileCRC=C", the client answers with
	 * a handshake, then the server sends N raw bytes with no framing. Returns false when the info
	 * message cannot be parsed, throws FILE_INTEGRITY on a CRC mismatch when checking is on, and
	 * true otherwise.
	 */
	public boolean receiveFileContents(SocketChannel socketChannel, File destFile, int chunkSize, boolean enableCRCChecking) throws FMEServerException
	{
		FMEFileInfoParms fileInfoParms = new FMEFileInfoParms();

		if (!receiveFileInfo(socketChannel, fileInfoParms))
		{
			return false;
		}

		sendHandshake(socketChannel);

		BufferedOutputStream destFileStream = null;
		CheckedOutputStream destCRCStream = null;
		try
		{
			if (enableCRCChecking)
			{
				// With checking on, the CRC32 is accumulated under the buffering layer, so it
				// covers exactly the bytes that reach the file.
				destCRCStream = new CheckedOutputStream(new FileOutputStream(destFile), new CRC32());
				destFileStream = new BufferedOutputStream(destCRCStream);
			}
			else
			{
				destFileStream = new BufferedOutputStream(new FileOutputStream(destFile));
			}
		}
		catch (FileNotFoundException e)
		{
			throw new FMEServerException(e.getLocalizedMessage());
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(chunkSize);
		byte[] byteArray = new byte[chunkSize];
		long totalBytesToBeWritten = fileInfoParms.getFileLength();
		long totalBytesWrittenSoFar = 0;

		try
		{
			while (totalBytesWrittenSoFar < totalBytesToBeWritten)
			{
				byteBuffer.clear();

				// Take care of incomplete read operation
				int numBytesReadInCurrentChunk = 0;
				// A read can return 0 without data on a non-blocking channel, so this spins until
				// bytes arrive or the end of stream.
				do
				{
					numBytesReadInCurrentChunk = socketChannel.read(byteBuffer);
				}
				while (numBytesReadInCurrentChunk == 0);

				if (numBytesReadInCurrentChunk == -1)
				{
					// End of stream stops the loop before the announced length is reached.
					break;
				}
				byteBuffer.flip();

				// byteArray has the same size as byteBuffer, so a read of at most chunkSize bytes
				// always fits.
				byteBuffer.get(byteArray, 0, numBytesReadInCurrentChunk);
				destFileStream.write(byteArray, 0, numBytesReadInCurrentChunk);

				totalBytesWrittenSoFar += numBytesReadInCurrentChunk;
			}
			destFileStream.flush();

			if (enableCRCChecking)
			{
				// The checksum is compared only after flush, because before it some bytes may
				// still sit in the buffered stream and not have passed through the CRC.
				long destFileCRC32 = destCRCStream.getChecksum().getValue();
				long sourceFileCRC32 = fileInfoParms.getFileCRC();
				if (destFileCRC32 != sourceFileCRC32)
				{
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.FILE_INTEGRITY, "File creation failed during a publish or download operation." +
							"The copied file " + destFile.getName() + " does not match the original (CRC check failed).");
				}
			}
		}
		catch (IOException e)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageReadFailed") + e.getMessage());
		}
		finally
		{
			IOUtils.closeQuietly(destFileStream);
		}

		return true;
	}

	/**
	 * Computes the length and, only when enabled, the CRC32 of the file up front (CRC 0
	 * otherwise), then streams it through the InputStream overload; the file stream is closed
	 * afterwards.
	 */
	public void sendFileContents(SocketChannel socketChannel, File sourceFile, int chunkSize, boolean enableCRCCompute) throws FMEServerException
	{
		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream(sourceFile);
			long fileLength = sourceFile.length();
			long fileCRC = enableCRCCompute ? FMERepository.computeCRC32(sourceFile, chunkSize) : 0;

			sendFileContents(socketChannel, fileInputStream, new FMEFileInfoParms(fileLength, fileCRC), chunkSize, enableCRCCompute);
		}
		catch (FileNotFoundException e)
		{
			throw new FMEServerException(e.getLocalizedMessage());
		}
		finally
		{
			if (fileInputStream != null)
			{
				IOUtils.closeQuietly(fileInputStream);
			}
		}
	}


	/**
	 * Upload protocol, mirroring receiveFileContents: send the length and CRC, wait for the
	 * server's handshake, then send exactly fileLength raw bytes whatever the stream actually
	 * holds, so the server's framing stays aligned.
	 */
	public void sendFileContents(SocketChannel socketChannel, InputStream inputStream, FMEFileInfoParms fileInfoParms, int chunkSize, boolean enableCRCCompute) throws FMEServerException
	{
		BufferedInputStream sourceFileStream = new BufferedInputStream(inputStream);

		long fileLength = fileInfoParms.getFileLength();
		long fileCRC = fileInfoParms.getFileCRC();

		sendFileInfo(socketChannel,
				String.valueOf(fileLength),
				String.valueOf(fileCRC));
		receiveHandshake(socketChannel);

		byte[] byteArray = new byte[chunkSize];
		ByteBuffer byteBuffer = ByteBuffer.allocate(chunkSize);

		long remainingByteToWrite = fileLength;

		try
		{
			while (remainingByteToWrite > 0)
			{
				int numChunkBytesWrittenSoFar = 0;
				int numBytesToWrite = 0;
				// Never reads past the announced length; truncateLong keeps a remaining count such
				// as 5,000,000,000 as Integer.MAX_VALUE before the min with chunkSize.
				int numChunkBytesReadFromFile = sourceFileStream.read(byteArray, 0, Math.min(truncateLong(remainingByteToWrite), chunkSize));

				if (numChunkBytesReadFromFile != -1)
				{
					byteBuffer.clear();
					byteBuffer.put(byteArray, 0, numChunkBytesReadFromFile);
					byteBuffer.flip();

					numBytesToWrite = numChunkBytesReadFromFile;

					// Continue to send it in a while loop in case we cannot write entire thing in one chunk
					do
					{
						int numChunkBytesWritten = socketChannel.write(byteBuffer);
						numChunkBytesWrittenSoFar += numChunkBytesWritten;
					}
					while (numChunkBytesWrittenSoFar < numBytesToWrite);

					remainingByteToWrite -= numChunkBytesReadFromFile;
				}
				else
				{
					// We ran out of file data, likely the file was modified.
					// In this case, pad the rest with zeros
					byteBuffer.clear();
					// If the stream ends early the rest is sent as zeros; for example with
					// fileLength 10000, chunkSize 4096 and only 3000 bytes available, 4096 and
					// then 2904 zero bytes follow.
					byteArray = new byte[chunkSize];
					while (remainingByteToWrite > 0)
					{
						int size = Math.min(truncateLong(remainingByteToWrite), chunkSize);
						byteBuffer.clear();
						byteBuffer.put(byteArray, 0, Math.min(truncateLong(remainingByteToWrite), size));
						byteBuffer.flip();
						while (byteBuffer.hasRemaining())
						{
							socketChannel.write(byteBuffer);
						}
						remainingByteToWrite -= size;
					}
					// The shortfall is reported as FILE_INTEGRITY only when a CRC was computed;
					// without one the padded transfer counts as success.
					if (enableCRCCompute)
					{
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.FILE_INTEGRITY, "The requested file was modified during transfer. The file was smaller than expected and was padded to complete transfer.");
					}
				}
			}
			// now check if file is too big
			if (sourceFileStream.read() != -1)
			{
				if (enableCRCCompute)
				{
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.FILE_INTEGRITY, "The requested file was modified during transfer. The file was bigger than expected and was truncated to complete transfer.");
				}
			}
		}
		catch (IOException e)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + e.getMessage());
		}
		finally
		{
			// Closing the buffered wrapper also closes the caller's underlying input stream.
			IOUtils.closeQuietly(sourceFileStream);
		}
	}

	/**
	 * Clamps a long to Integer.MAX_VALUE so it can be compared with an int chunk size.
	 */
	private int truncateLong(long value) {
		return (value > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) value;
	}

	/**
	 * Reads length-prefixed blocks, each written to outputStream, until a length of -1 ends the
	 * stream; lengths of 0, and negatives other than -1, are skipped. Any failure becomes
	 * COMMUNICATION, outputStream is always closed, and the result is otherwise true.
	 */
	public boolean receiveFileStream(SocketChannel socketChannel, OutputStream outputStream, int chunkSize) throws FMEServerException
	{
		try
		{
			while (true)
			{
				int msgSize = readInt(socketChannel);
				if (msgSize == -1)
				{
					//end message
					break;
				}
				else if (msgSize > 0)
				{
					//Each block is preceded by its size; a size of -1 marks the end of the stream
					ByteBuffer bb = readMessage(socketChannel, msgSize, chunkSize);
					// readMessage returns its buffer positioned at the end, so it must be flipped
					// before the bytes are copied out.
					bb.flip();
					int bbSize = bb.limit();
					byte[] data = new byte[bbSize];
					bb.get(data);
					outputStream.write(data);
				}
			}
			outputStream.flush();
		}
		catch (Exception e)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageReadFailed") + e.getMessage());
		}
		finally
		{
			IOUtils.closeQuietly(outputStream);
		}
		return true;
	}

	/**
	 * Sends each read from inputStream as one length-prefixed block via writeMessage and finishes
	 * with a -1 length, the end marker receiveFileStream waits for. inputStream is closed whether
	 * or not sending succeeds.
	 */
	public void sendFileStream(SocketChannel socketChannel, InputStream inputStream, int chunkSize) throws FMEServerException
	{
		byte[] byteArray = new byte[chunkSize];
		try
		{
			while (true)
			{
				int numChunkBytesReadFromFile = inputStream.read(byteArray, 0, byteArray.length);

				if (numChunkBytesReadFromFile == -1)
				{
					//reach end of file stream
					break;
				}
				writeMessage(socketChannel, byteArray, numChunkBytesReadFromFile);
			}
			writeInt(socketChannel, -1);
		}
		catch (IOException e)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + e.getMessage());
		}
		finally
		{
			{
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	/**
	 * Writes msgNum as four big-endian bytes, ByteBuffer's default order, looping until all four
	 * are written; -1 becomes four 0xFF bytes.
	 */
	public void writeInt(SocketChannel channel, int msgNum) throws FMEServerException
	{
		try
		{
			ByteBuffer writeBuffer = ByteBuffer.allocate(4);
			writeBuffer.putInt(msgNum);
			writeBuffer.flip();

			int numChunkBytesWrittenSoFar = 0;
			int numBytesToWrite = 4;
			do
			{
				int numChunkBytesWritten = channel.write(writeBuffer);
				numChunkBytesWrittenSoFar += numChunkBytesWritten;
			}
			while (numChunkBytesWrittenSoFar < numBytesToWrite);
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + ex.getMessage());
		}
	}

	/**
	 * Reads exactly four bytes into a fresh buffer and returns them as a big-endian int; end of
	 * stream before four bytes becomes a COMMUNICATION error.
	 */
	int readInt(SocketChannel channel) throws FMEServerException
	{
		try
		{
			ByteBuffer msgLengthBuffer = ByteBuffer.allocate(4);

			long totalBytesRead = 0;
			int bytesRead;
			do
			{
				bytesRead = channel.read(msgLengthBuffer);
				totalBytesRead += bytesRead;
			}
			while (bytesRead >= 0 && totalBytesRead < 4);

			if (bytesRead < 0)
			{
				throw new IOException();
			}

			msgLengthBuffer.flip();
			return msgLengthBuffer.getInt();
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + ex.getMessage());
		}
	}

	/**
	 * Uses channelReadBufferSize_ as the read chunk size.
	 */
	ByteBuffer readMessage(SocketChannel channel, int msgSize) throws FMEServerException
	{
		return readMessage(channel, msgSize, channelReadBufferSize_);
	}

	/**
	 * Reads exactly msgSize bytes in pieces no larger than chunkSize; with msgSize 10000 and
	 * chunkSize 8192 each read is capped at 8192 and then at 1808. Negative sizes and early end of
	 * stream give QSInvalidMessageLength; a size of 0 returns an empty buffer.
	 */
	private ByteBuffer readMessage(SocketChannel channel, int msgSize, int chunkSize) throws FMEServerException
	{
		try
		{
			if (msgSize < 0)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidMessageLength"));
			}

			int bufSize = Math.min(msgSize, chunkSize);
			ByteArrayOutputStream msgBytes = new ByteArrayOutputStream(bufSize);
			ByteBuffer byteBuf = ByteBuffer.allocate(bufSize);

			int totalBytesRead = 0;
			while (totalBytesRead < msgSize)
			{
				byteBuf.clear();
				// Limiting the buffer to the bytes still owed keeps the read from consuming data
				// that belongs to the next message.
				byteBuf.limit(Math.min(byteBuf.capacity(), msgSize - totalBytesRead));
				int bytesRead = channel.read(byteBuf);
				if (bytesRead == -1)
				{
					break;
				}
				msgBytes.write(byteBuf.array(), 0, bytesRead);
				totalBytesRead += bytesRead;
			}

			if (totalBytesRead != msgSize)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidMessageLength"));
			}

			ByteBuffer msgBuf = ByteBuffer.wrap(msgBytes.toByteArray());
			// Position is left at the limit, as if just written, so callers must flip before
			// reading.
			msgBuf.position(msgBuf.limit());
			return msgBuf;
		}
		catch (CharacterCodingException ex)
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSMessageDecodeFailed"), ex);
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageReadFailed") + ex.getMessage());
		}
		catch (Exception ex)
		{
			throw new FMEServerException(ex);
		}
	}

	/**
	 * Frames the first msgSize bytes of msg behind a four-byte length, so msgSize 3 sends 7 bytes,
	 * and loops until the whole frame is written.
	 */
	void writeMessage(SocketChannel channel, byte[] msg, int msgSize) throws FMEServerException
	{
		try
		{
			// Length-prefixed block
			ByteBuffer writeBuffer = ByteBuffer.allocate(msgSize + 4);
			writeBuffer.putInt(msgSize);
			writeBuffer.put(msg, 0, msgSize);
			writeBuffer.flip();

			int numChunkBytesWrittenSoFar = 0;
			int numBytesToWrite = msgSize + 4;
			do
			{
				int numChunkBytesWritten = channel.write(writeBuffer);
				numChunkBytesWrittenSoFar += numChunkBytesWritten;
			}
			while (numChunkBytesWrittenSoFar < numBytesToWrite);
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + ex.getMessage());
		}
	}

	/**
	 * Sends on the channel opened by connect.
	 */
	public void sendMessage(String message) throws FMEServerException
	{
		sendMessage(socketChannel_, message);
	}

	/**
	 * The length prefix counts encoded UTF-8 bytes, not chars, so "é" is sent with a length of 2.
	 */
	public void sendMessage(SocketChannel channel, String message) throws FMEServerException
	{
		try
		{
			ByteBuffer reqBuffer = encoder_.encode(CharBuffer.wrap(message));
			int msgSize = reqBuffer.limit();

			ByteBuffer writeBuffer = ByteBuffer.allocate(msgSize + 4);
			writeBuffer.putInt(msgSize);
			writeBuffer.put(reqBuffer);
			writeBuffer.flip();

			channel.write(writeBuffer);
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageWriteFailed") + ex.getMessage());
		}
	}

	/**
	 * Reads from the channel opened by connect.
	 */
	public String receiveMessage() throws FMEServerException
	{
		return receiveMessage(socketChannel_);
	}

	/**
	 * Reads a four-byte length, then that many bytes, decoding UTF-8 incrementally into a string.
	 * It uses the instance's shared buffers and decoder, so setupComms must have run first.
	 */
	public String receiveMessage(SocketChannel channel) throws FMEServerException
	{
		StringBuilder response = new StringBuilder();

		try
		{
			msgLengthBuffer_.clear();

			long totalBytesRead = 0;
			int bytesRead;
			do
			{
				bytesRead = channel.read(msgLengthBuffer_);
				totalBytesRead += bytesRead;
			}
			while (bytesRead >= 0 && totalBytesRead < 4);

			if (bytesRead < 0)
			{
				throw new IOException();
			}

			msgLengthBuffer_.flip();
			int responseLength = msgLengthBuffer_.getInt();

			// Malformed or unmappable input is dropped rather than raising
			// CharacterCodingException, so bad bytes shorten the text instead of failing the read.
			decoder_.onMalformedInput(CodingErrorAction.IGNORE);
			decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);
			decoder_.reset();

			byteBuf_.clear();
			charBuf_.clear();

			totalBytesRead = 0;
			while (totalBytesRead < responseLength)
			{

				do
				{
					bytesRead = channel.read(byteBuf_);
				}
				while (bytesRead == 0);

				if (bytesRead == -1)
				{
					break;
				}

				byteBuf_.flip();
				// endOfInput false lets the decoder leave an incomplete multi-byte sequence in
				// byteBuf_; compact then moves it to the front so the next read completes it.
				decoder_.decode(byteBuf_, charBuf_, false);
				totalBytesRead += bytesRead;

				charBuf_.flip();
				response.append(charBuf_);

				charBuf_.clear();
				byteBuf_.compact();
			}

			// Bytes still held after the last read are decoded with endOfInput true, and the
			// decoder is flushed.
			if (byteBuf_.position() > 0)
			{
				byteBuf_.flip();
				decoder_.decode(byteBuf_, charBuf_, true);
				decoder_.flush(charBuf_);
				charBuf_.flip();
				response.append(charBuf_);
			}

			// Early end of stream leaves fewer bytes than announced, which is reported as
			// QSInvalidMessageLength.
			if (totalBytesRead != responseLength)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidMessageLength"));
			}
		}
		catch (CharacterCodingException ex)
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSMessageDecodeFailed"), ex);
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, resourceHelper_.getMessageResourceString("QSMessageReadFailed") + ex.getMessage());
		}

		return response.toString();
	}

	/**
	 * Succeeds only on exactly "SUCCESS" NUL "ready_to_transfer"; any other two-part reply goes to
	 * handleErrorResponse, which always throws, so "ERROR\0Authorization Error: x" raises
	 * AUTHORIZATION. A reply with no NUL gives QSInvalidMessageLength.
	 */
	public void receiveHandshake(SocketChannel channel) throws FMEServerException
	{
		String response = receiveMessage(channel);
		String[] responseParts = response.split("\0", 2);
		if (responseParts.length != 2)
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidMessageLength"));
		}

		String status = responseParts[0];
		String message = responseParts[1];
		if ((!status.equals("SUCCESS")) || (!message.equals("ready_to_transfer")))
		{
			handleErrorResponse(message);
		}
	}

	/**
	 * Sends the same ready_to_transfer message that receiveHandshake expects from the server.
	 */
	public void sendHandshake(SocketChannel channel) throws FMEServerException
	{
		sendMessage(channel, "SUCCESS\0ready_to_transfer");
	}

	/**
	 * Parses "fileLength=N" NUL "fileCRC=C"; for instance "fileLength=2048\0fileCRC=305419896"
	 * sets 2048 and 305419896. An ERROR status throws through handleErrorResponse, while a missing
	 * NUL, too short a part or a non-numeric value returns false.
	 */
	private boolean receiveFileInfo(SocketChannel channel, FMEFileInfoParms fileInfoParms) throws FMEServerException
	{
		String fileInfo = receiveMessage(channel);
		String[] fileInfoParts = fileInfo.split("\0", 2);
		if (fileInfoParts.length != 2)
		{
			return false;
		}

		if ("ERROR".equalsIgnoreCase(fileInfoParts[0]))
		{
			handleErrorResponse(fileInfoParts[1]);
		}

		String fileLengthStr = fileInfoParts[0];
		// Each part must be at least as long as its key prefix; the prefix characters are then cut
		// off and the remainder parsed as a long.
		if (fileLengthStr.length() < "fileLength=".length())
		{
			return false;
		}

		String fileCRCStr = fileInfoParts[1];
		if (fileCRCStr.length() < "fileCRC=".length())
		{
			return false;
		}

		// Gets the part after the equal sign
		fileLengthStr = fileLengthStr.substring("fileLength=".length(), fileLengthStr.length());
		fileCRCStr = fileCRCStr.substring("fileCRC=".length(), fileCRCStr.length());

		try
		{
			fileInfoParms.setFileLength(Long.parseLong(fileLengthStr));
			fileInfoParms.setFileCRC(Long.parseLong(fileCRCStr));
		}
		catch (NumberFormatException ex)
		{
			return false;
		}

		return true;
	}

	private void sendFileInfo(SocketChannel channel, String fileLength, String fileCRC) throws FMEServerException
	{
		String fileInfo = "fileLength=" + fileLength +
				"\0" +
				"fileCRC=" + fileCRC;

		sendMessage(channel, fileInfo);
	}

	/**
	 * Null until a session init returns an identity, and remains null in connect-only mode.
	 */
	public IFMEIdentity getIdentity()
	{
		return identity_;
	}

	public IFMEServerConnectionInfo getServerConnectionInfo()
	{
		return connectionInfo_;
	}

	public IResultListener createListener() throws IOException
	{
		return new ResultListener();
	}

	/**
	 * Listens on a non-blocking server socket bound to a free port and registered with a selector
	 * for accepts; callers pass getHost and getResultPort to jobs so the server can push each
	 * result back, and waitJobs collects them.
	 */
	class ResultListener implements IResultListener
	{
		private final Selector selector_;
		private final ServerSocketChannel serverSocketChannel_;
		private final SelectionKey key_;
		private final String host_;
		private final int resultPort_;

		ResultListener() throws IOException
		{
			selector_ = Selector.open();
			serverSocketChannel_ = ServerSocketChannel.open();
			host_ = getRequesterHost();
			serverSocketChannel_.configureBlocking(false);

			ServerSocket socket = serverSocketChannel_.socket();
			// A null address binds to the wildcard address on an ephemeral port, read back below
			// as resultPort_.
			socket.bind(null); // Bind to a wildcard address - some free port

			key_ = serverSocketChannel_.register(selector_, SelectionKey.OP_ACCEPT);
			resultPort_ = socket.getLocalPort();
		}

		@Override
		public String getHost()
		{
			return host_;
		}

		@Override
		public int getResultPort()
		{
			return resultPort_;
		}

		/**
		 * Maps each Long job ID to its index in the list; other entries are ignored and a repeated
		 * ID keeps its last index.
		 */
		private Map<Long, Integer> buildJobIdsToIndexMap(List<Object> objects)
		{
			Map<Long, Integer> map = new HashMap<Long, Integer>();
			for (int i = 0; i < objects.size(); ++i)
			{
				Object object = objects.get(i);
				if (object instanceof Long)
				{
					Long jobId = (Long) object;
					map.put(jobId, i);
				}
			}
			return map;
		}

		/**
		 * Blocks until as many results have arrived as there are distinct Long IDs, reading one
		 * message from each accepted connection, parsing it as a result and replacing the matching
		 * list entry; with [7L, "x", 9L] it waits for two results and fills indexes 0 and 2.
		 */
		@SuppressWarnings("StatementWithEmptyBody")
		@Override
		public void waitJobs(List<Object> objects) throws IOException, FMEServerException
		{
			Map<Long, Integer> map = buildJobIdsToIndexMap(objects);
			int received = 0;
			while (received < map.size())
			{
				int keyCount = selector_.select();
				if (keyCount == 0)
				{
					continue;
				}

				Iterator<SelectionKey> keys = selector_.selectedKeys().iterator();
				while (keys.hasNext())
				{
					SelectionKey key = keys.next();
					// Selected keys stay in the set until removed, so each is removed here to keep
					// it from being handled again on the next select.
					keys.remove();

					if (!(key == key_ && key.isAcceptable()))
					{
						continue;
					}

					SocketChannel channel = serverSocketChannel_.accept();
					try
					{
						FMETransformationResult result = new FMETransformationResult(receiveMessage(channel));
						long jobId = result.getID();
						int i = map.get(jobId);
						objects.set(i, result);
						++received;
					}
					finally
					{
						// Each result connection carries one message and is closed once it has
						// been read.
						channel.close();
					}
				}
			}
		}

		/**
		 * Closes the listening channel and then the selector; close failures are ignored.
		 */
		@Override
		public void close()
		{
			try
			{
				serverSocketChannel_.close();
				selector_.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}
}
