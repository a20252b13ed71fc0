package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistration;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistrationResponse;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Endpoint between the FMEServer API/SubscriberManager and the Subscriber Peer.
 */
public class Subscriber implements IFMEServerInternalConstants, IFMEServerAPIConstants, IFMEServerMessageConstants, IUtilityConstants, Runnable
	{
	//
	// Data members
	//

	private SubscriberManager subscriberMgr_;

	private MessageLogger msgLogger_;

	/**
	 * Guards txnSocketChannel_ between testConnection() and onMessage(). abortWait() and the wait
	 * in run() use this object's monitor instead.
	 */
	private final Object mutex_ = new Object();

	private String subscriberName_ = ""; // user defined subscriber name
	private String subscriberHost_ = ""; // host given at registration
	private String subscriberToken_ = ""; // security token given at
											// registration
	private int resultSuccessCount_ = 0; // notifications succeeded
	private int resultFailureCount_ = 0; // notifications failed

	// settings passed in through init()
	int maxPendingConnectRequests_;
	int maxNotificationResultSuccesses_;
	int maxNotificationResultFailures_;
	int maxSubscriberAcceptAttempts_;

	// If set to true: once the number of succeeded notification results
	// reaches maxNotificationResultSuccesses_, the subscriber is shut down.
	boolean notificationResultSuccessRestartEnabled_;

	// If set to true: once the number of failed notification results
	// reaches maxNotificationResultFailures_, the subscriber is shut down.
	boolean notificationResultFailureRestartEnabled_;

	private boolean wakeRequested_ = false; // set by abortWait(), guarded by this object's monitor

	private boolean started_ = false; // whether the STARTUP command has been
										// sent to the subscriber yet

	// constants
	private static String charsetName_ = "UTF-8";

	// comms stuff
	private ServerSocketChannel txnServerSocketChannel_ = null;
	private SocketChannel txnSocketChannel_ = null;

	/**
	 * Holds the 4-byte big-endian length prefix that starts every framed message.
	 */
	private ByteBuffer msgSizeBuffer_ = ByteBuffer.allocateDirect(4); // stores
																		// the
																		// message
																		// size
																		// integer
	private ByteBuffer tempBuffer_ = ByteBuffer.allocateDirect(1); // This
																	// buffer is
																	// used to
																	// check if
																	// the
																	// connection
																	// has been
																	// closed;
																	// must have
																	// size > 0

	private ByteBuffer byteBuf_;
	/**
	 * A UTF-8 decode yields at most one char per byte, so a char buffer the same size as byteBuf_
	 * holds one full decode pass.
	 */
	private CharBuffer charBuf_;
	private CharsetDecoder decoder_;
	private CharsetEncoder encoder_;

	private int channelReadBufferSize_;
	
	
	//
	// Method definitions
	//

	/**
	 * Constructor.
	 */
	public Subscriber(int channelReadBufferSize)
		{
		// Must not be negative, since allocateDirect() rejects it during init(). With 0, no
		// message body can ever be read.
		channelReadBufferSize_ = channelReadBufferSize;
		}

	/**
	 * Initialize Subscriber.
	 * @param msgLogger
	 * @param subscriberMgr 
	 *
	 * @return boolean initialization status <code>true</code> = success,
	 *         <code>false</code> = failure.
	 */
	public boolean init(MessageLogger msgLogger, SubscriberManager subscriberMgr, int maxPendingConnectRequests,
			int maxNotificationResultSuccesses, int maxNotificationResultFailures, int maxSubscriberAcceptAttempts)
		{
		msgLogger_ = msgLogger;
		subscriberMgr_ = subscriberMgr;

		// note the stuff we got
		maxPendingConnectRequests_ = maxPendingConnectRequests;
		maxNotificationResultSuccesses_ = maxNotificationResultSuccesses;
		maxNotificationResultFailures_ = maxNotificationResultFailures;
		maxSubscriberAcceptAttempts_ = maxSubscriberAcceptAttempts;

		// note which available settings are turned on
		notificationResultSuccessRestartEnabled_ = (maxNotificationResultSuccesses_ > 0);
		// A maximum of zero or less turns the matching automatic shutdown off.
		notificationResultFailureRestartEnabled_ = (maxNotificationResultFailures_ > 0);

		// init() fails only if the charset encoder or decoder cannot be created.
		return setupComms();
		}

	/**
	 * Get the name (as was given in the registration).
	 *
	 * @return String The name of the subscriber.
	 */
	public String getName()
		{
		return subscriberName_;
		}

	/**
	 * Get the host (as was given in the registration).
	 *
	 * @return String The host url.
	 */
	public String getHost()
		{
		return subscriberHost_;
		}

	/**
	 * Get the security token.
	 *
	 * @return String The security token.
	 */
	public String getToken()
		{
		return subscriberToken_;
		}

	/**
	 * Test connection with the subscriber.
	 *
	 * @return boolean <tt>true</tt> if connection good, <tt>false</tt> otherwise.
	 */
	public boolean testConnection()
		{
		int numBytesRead;

		try
			{
			// Takes the same lock as onMessage(), so the blocking-mode toggle never happens in the
			// middle of a request/response exchange.
			synchronized (mutex_)
				{
				// have to switch the connection to non blocking mode before
				// recognising the connection is lost
				txnSocketChannel_.configureBlocking(false);
				// A non-blocking read returns -1 only when the peer has closed the stream. A
				// return of 0 means nothing is pending and counts as a live connection.
				numBytesRead = txnSocketChannel_.read(tempBuffer_);
				// Blocking mode is restored because getFMEResponse() relies on blocking reads to
				// wait for replies.
				txnSocketChannel_.configureBlocking(true);
				}

			if (numBytesRead == -1) return (false);
			}
		catch (IOException ex)
			{
			return (false);
			}
		return (true);
		}

	/**
	 * Called by another thread (SubscriberManager) to break us out of the wait
	 * that is in run()
	 */
	public synchronized void abortWait()
		{
		// Must stay synchronized on this, the same monitor run() waits on. Otherwise notify()
		// throws IllegalMonitorStateException.
		wakeRequested_ = true;
		notify();
		}

	/**
	 * Accept and process a subscriber registration request, then open the
	 * transaction channel and acknowledge the registration with its port.
	 *
	 * @param sscRegistrationChannel
	 *          ServerSocketChannel used to accept the SubscriberRegistration
	 *          information.
	 * @return boolean <tt>true</tt> if registration was successfully processed
	 */
	public boolean registerSubscriberClient(ServerSocketChannel sscRegistrationChannel)
		{
		StringBuilder response = new StringBuilder("");
		SocketChannel scRegistrationChannel;

		// read the registration request
		try
			{
			scRegistrationChannel = sscRegistrationChannel.accept();
			if (!getFMEResponse(scRegistrationChannel, response))
				{
				// registration failed: unable to retrieve request
				msgLogger_.error(407003);
				scRegistrationChannel.close();
				return false;
				}

			String registrationRequest = response.toString();
			FMEServerMessageDecoder decoder;
			try
				{
				decoder = new FMEServerMessageDecoder(registrationRequest);
				decoder.setParam("registrationObject", ParamType.FMESUBSCRIBERREGISTRATION);
				FMESubscriberRegistration subscriberReg = (FMESubscriberRegistration) decoder.getParam("registrationObject");
				subscriberName_ = subscriberReg.getName();
				subscriberHost_ = subscriberReg.getHost();
				subscriberToken_ = subscriberReg.getToken();

				// Inform: Registration info
				msgLogger_.inform(407062, subscriberName_, subscriberHost_);
				}
			catch (FMEServerMessageDecoderException ex)
				{
				// registration failed: can't process request
				msgLogger_.error(407004);
				msgLogger_.logStackTrace(ex);
				scRegistrationChannel.close();
				return false;
				}

			// Inform: subscriber registered
			msgLogger_.inform(407005, subscriberName_, subscriberHost_);
			}
		catch (IOException ex)
			{
			// registration failed
			msgLogger_.error(407004);
			msgLogger_.logStackTrace(ex);
			return false;
			}

		// Create the communication channel that will be used to communicate
		// with the subscriber.
		int transactionPort;
		try
			{
			// open the channel
			txnServerSocketChannel_ = ServerSocketChannel.open();

			// bind to the socket/port via the port pool
			if (!subscriberMgr_.getPortPool().bindServerSocketChannel(txnServerSocketChannel_, maxPendingConnectRequests_))
				{
				// failed to open txn socket
				msgLogger_.error(407006);
				disconnect();
				try
					{
					scRegistrationChannel.close();
					}
				catch (IOException e)
					{
					}
				return false;
				}

			// get the assigned port number
			transactionPort = txnServerSocketChannel_.socket().getLocalPort();

			// Inform: txn socket port
			msgLogger_.inform(407007, transactionPort);
			}
		catch (IOException ex)
			{
			// failed to open txn socket
			msgLogger_.error(407006);
			msgLogger_.logStackTrace(ex);
			disconnect();
			try
				{
				scRegistrationChannel.close();
				}
			catch (IOException e)
				{
				}
			return false;
			}

		// acknowledge the registration
		if (txnServerSocketChannel_.isOpen() && txnServerSocketChannel_.socket().isBound())
			{
			// Send response to the client
			response.setLength(0);
			FMESubscriberRegistrationResponse registrationResponse = new FMESubscriberRegistrationResponse(transactionPort);
			// The acknowledgement carries the transaction port. The subscriber then connects to
			// it, and run() accepts that connection.
			boolean ackStatus = onRegistration(scRegistrationChannel, registrationResponse);

			// close the connection that took the registration
			try
				{
				scRegistrationChannel.close();
				}
			catch (IOException e)
				{
				}

			// if transmission failed
			if (!ackStatus)
				{
				// acknowledgement of registration failed
				msgLogger_.error(407008, response);

				// disconnect the transaction txn channel
				disconnect(); // close the txn channel

				return false;
				}

			// Inform: subscriber registered on transaction port
			msgLogger_.inform(407009, transactionPort);
			}

		// note that this doesn't actually check if the subscriber is
		// ready for a STARTUP command
		return true;
		}

	/**
	 * Build and return a FMESubscriberStatus class representing the subscriber
	 * startup status.
	 *
	 * @param requestType
	 *          type of the request being processed.
	 * @param config
	 *          IFMESubscriberConfig configuration info associated with this startup.
	 * @return FMESubscriberStatus describes status of subscriber after startup with
	 *         configuration.
	 */
	public FMESubscriberStatus onStartup(SubscriberRequest.SubscriberRequestType requestType, IFMESubscriberConfig config)
		{
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("STARTUP");
		FMESubscriberConfig.addElement(config, root);
		// Wire format is "<COMMAND>\0<xml>". The subscriber splits on the first NUL.
		String msg = "STARTUP" + (char) 0 + xmlObject.asXML();

		return onMessage(requestType, msg);
		}

	/**
	 * Build and return a FMESubscriberStatus class representing the subscriber status
	 * for the configuration.
	 *
	 * @param requestType
	 *          type of the request being processed.
	 * @param config
	 *          IFMESubscriberConfig configuration info associated with this
	 *          configuration.
	 * @return FMESubscriberStatus describes status of subscriber after
	 *         configuration.
	 */
	public FMESubscriberStatus onConfigure(SubscriberRequest.SubscriberRequestType requestType, IFMESubscriberConfig config)
		{
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("CONFIGURE");
		FMESubscriberConfig.addElement(config, root);
		String msg = "CONFIGURE" + (char) 0 + xmlObject.asXML();

		return onMessage(requestType, msg);
		}

	/**
	 * Build and return a FMESubscriberStatus class representing the subscriber status
	 * after it has finished processing notification.
	 *
	 * @param requestType
	 *          type of the request being processed.
	 * @param notification
	 *          IFMENotification representing a notification for a job.
	 * @return FMESubscriberStatus describes status of subscriber notification.
	 */
	public FMESubscriberStatus onNotification(SubscriberRequest.SubscriberRequestType requestType, IFMENotification notification)
		{
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("NOTIFICATION");
		FMENotification.addElement(notification, root);
		String msg = "NOTIFICATION" + (char) 0 + xmlObject.asXML();

		return onMessage(requestType, msg);
		}

	/**
	 * Build and return a FMESubscriberStatus class for a test subscription
	 * request.
	 *
	 * @param requestType
	 *          type of the request being processed.
	 * @param subscription
	 *          IFMESubscription representing the subscription request test.
	 * @return FMESubscriberStatus message regarding status of the test.
	 */
	public FMESubscriberStatus onTest(SubscriberRequest.SubscriberRequestType requestType, IFMESubscription subscription)
		{
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("TEST");
		FMESubscription.addElement(subscription, root);
		String msg = "TEST" + (char) 0 + xmlObject.asXML();

		return onMessage(requestType, msg);
		}

	/**
	 * Build and return a FMESubscriberStatus class representing the status of the
	 * subscriber after it is shutdown.
	 *
	 * @param requestType
	 *          type of the request being processed.
	 * @return FMESubscriberStatus describes status of subscriber after shutdown
	 *         request.
	 */
	public FMESubscriberStatus onShutdown(SubscriberRequest.SubscriberRequestType requestType)
		{
		// SHUTDOWN is sent as the bare command, with no NUL and no body.
		return onMessage(requestType, "SHUTDOWN");
		}

	/**
	 * Called by one of the onX() methods. Handles send and receipt of message to
	 * Subscriber Client.
	 *
	 * @param requestType
	 *          type of the request being processed.
	 * @param msg
	 *          String message sent to subscriber.
	 * @return FMESubscriberStatus describes status of subscriber after message
	 *         sent to client.
	 */
	private FMESubscriberStatus onMessage(SubscriberRequest.SubscriberRequestType requestType, String msg)
		{
		// The whole send and receive runs under mutex_ so testConnection() cannot switch the
		// channel to non-blocking mode while this thread is blocked waiting for the reply.
		synchronized (mutex_)
			{
			StringBuilder response = new StringBuilder();

			if (!sendFMEMessage(txnSocketChannel_, msg))
				{
				// transmission failed
				String errorMsg = msgLogger_.getMessageResourceString(407022);
				msgLogger_.error(407022);
				disconnect(); // close the txn channel
				return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
				}

			// transmission succeeded
			msgLogger_.debug(407023);

			if (!getFMEResponse(txnSocketChannel_, response))
				{
				// no response received
				String errorMsg = msgLogger_.getMessageResourceString(407024);
				msgLogger_.fatal(407024);
				disconnect(); // close the txn channel
				return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
				}

			FMESubscriberStatus.Status status = FMESubscriberStatus.Status.SUCCESS;

			// response is "<status>\0<message>"
			String[] responseParts = response.toString().split(Character.toString((char) 0), 2);
			if (responseParts.length != 2)
				{
				String errorMsg = msgLogger_.getMessageResourceString(407064);
				msgLogger_.fatal(errorMsg);
				disconnect(); // close the txn channel
				return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
				}

			String FMEResponseStatus = responseParts[0];
			String FMEResponseMessage = responseParts[1];

			// Any status other than SUCCESS, in any case, is treated as an error.
			if (FMEResponseStatus.equalsIgnoreCase("SUCCESS"))
				{
				msgLogger_.debug(407065, FMEResponseMessage);
				status = FMESubscriberStatus.Status.SUCCESS;
				// Only NOTIFICATION results are counted, and only while the matching limit is
				// enabled. STARTUP, CONFIGURE and TEST replies never move the counters.
				if (notificationResultSuccessRestartEnabled_ && (requestType == SubscriberRequest.SubscriberRequestType.NOTIFICATION))
					resultSuccessCount_++;
				}
			else
				{
				msgLogger_.error(407065, FMEResponseMessage);
				status = FMESubscriberStatus.Status.ERROR;
				if (notificationResultFailureRestartEnabled_ && (requestType == SubscriberRequest.SubscriberRequestType.NOTIFICATION))
					resultFailureCount_++;
				}

			return new FMESubscriberStatus(status, FMEResponseMessage);
			}
		}

	/**
	 * Called by registerSubscriberClient() to send acknowledgment to the client
	 * via the supplied SocketChannel
	 */
	private boolean onRegistration(SocketChannel channel, FMESubscriberRegistrationResponse resp)
		{
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("REGISTRATION");
		FMESubscriberRegistrationResponse.addElement(resp, root);
		// The acknowledgement uses the same "<status>\0<body>" shape that the subscriber uses for
		// its replies.
		String msg = "SUCCESS" + (char) 0 + xmlObject.asXML();

		return (sendFMEMessage(channel, msg));
		}

	/**
	 * Initialise the buffers that are used by these methods to do the work of
	 * sending messages to/from the subscriber
	 */
	private boolean setupComms()
		{
		byteBuf_ = ByteBuffer.allocateDirect(channelReadBufferSize_);
		charBuf_ = CharBuffer.allocate(channelReadBufferSize_);

		// charsetName_ is static, so this write is shared by every Subscriber.
		return charset(charsetName_); // call this method because it setups the
										// encoder and decoder.
		}

	/**
	 * Set the character set that this subscriber is expecting.
	 *
	 * @return boolean true if successful, false otherwise
	 */
	private boolean charset(String charsetName)
		{
		charsetName_ = charsetName;
		Charset charset;

		try
			{
			charset = Charset.forName(charsetName_);
			}
		catch (Exception ex)
			{
			msgLogger_.error(407010);
			msgLogger_.logStackTrace(ex);

			return false;
			}

		decoder_ = charset.newDecoder();
		try
			{
			encoder_ = charset.newEncoder();
			}
		catch (UnsupportedOperationException ex)
			{
			msgLogger_.error(407010);
			msgLogger_.logStackTrace(ex);

			return false;
			}

		return true;
		}
		
	/**
	 * Accepts the subscriber's connection on the transaction channel, then
	 * processes queued requests until the subscriber is disconnected.
	 */
	@Override
	public void run()
		{
		try
			{
			// don't block till we get the next connection
			txnServerSocketChannel_.configureBlocking(false);

			txnSocketChannel_ = txnServerSocketChannel_.accept();

			// wait for a connection thru the txn Channel
			long acceptCounts = 0;

			while (txnSocketChannel_ == null)
				{
				txnSocketChannel_ = txnServerSocketChannel_.accept();
				acceptCounts++; // break out if this gets too high
				// The counter is checked before each 10 ms sleep, so the wait lasts roughly
				// maxSubscriberAcceptAttempts_ x 10 ms. For example, 500 attempts is about 5 s. A
				// value of 0 or less gives up after the first retry.
				if (acceptCounts > maxSubscriberAcceptAttempts_)
					{
					// subscriber client could not connect after {0} attempts
					msgLogger_.error(407066, maxSubscriberAcceptAttempts_);
					disconnect();
					return;
					}
				Thread.sleep(10l);
				}

			// A channel returned by accept() is in blocking mode whatever mode the server channel
			// is in, so the transaction reads and writes block.
			txnServerSocketChannel_.configureBlocking(true);
			}
		catch (IOException|InterruptedException ex)
			{
			msgLogger_.error(407012);
			msgLogger_.logStackTrace(ex);
			disconnect();
			return;
			}

		// Loop: send/get message to/from client
		while (true)
			{
			// if the client connection has been lost
			if (!testConnection())
				{
				disconnect(); // close off any open channels
				break;
				}

			SubscriberRequest nextSubscriberRequest;

			if ((nextSubscriberRequest = subscriberMgr_.getNextRequest(subscriberName_, started_)) == null)
				{
				// We sit here waiting for a new request to wake us up or to
				// abort
				synchronized (this)
					{
					try
						{
						// Any wake-up, including a spurious one, just loops back to re-test the
						// connection and poll for a request.
						if (!wakeRequested_)
							wait();
						wakeRequested_ = false;
						}
					catch (InterruptedException ex)
						{
						disconnect();
						break;
						}
					}

				continue;
				}

			SubscriberRequest currentSubscriberRequest = nextSubscriberRequest;
			SubscriberRequest.SubscriberRequestType requestType = currentSubscriberRequest.getRequestType();
			if (requestType == SubscriberRequest.SubscriberRequestType.STARTUP)
				{
				// Inform: Processing subscriber request
				msgLogger_.inform(407020, requestType, getName(), getHost());
				IFMESubscriberConfig config = currentSubscriberRequest.getConfiguration();
				FMESubscriberStatus status = onStartup(requestType, config);
				if (status.getStatus() == FMESubscriberStatus.Status.ERROR)
					{
					msgLogger_.error(status.getMessage());
					disconnect();
					break;
					}
				// Set only after a successful STARTUP. A failed STARTUP disconnects and leaves it
				// false.
				started_ = true;
				}
			else if (requestType == SubscriberRequest.SubscriberRequestType.CONFIGURATION)
				{
				// Inform: Processing subscriber request
				msgLogger_.inform(407020, requestType, getName(), getHost());
				IFMESubscriberConfig config = currentSubscriberRequest.getConfiguration();
				FMESubscriberStatus status = onConfigure(requestType, config);
				if (status.getStatus() == FMESubscriberStatus.Status.ERROR)
					{
					msgLogger_.error(status.getMessage());
					disconnect();
					break;
					}
				}
			else if (requestType == SubscriberRequest.SubscriberRequestType.NOTIFICATION)
				{
				// Debug Message: Processing subscriber request
				msgLogger_.debug(407020, requestType, getName(), getHost());
				IFMENotification notification = currentSubscriberRequest.getNotification();
				FMESubscriberStatus status = onNotification(requestType, notification);
				if (status.getStatus() == FMESubscriberStatus.Status.ERROR)
					{
					msgLogger_.error(status.getMessage());
					if (!notificationResultFailureRestartEnabled_ || txnSocketChannel_ == null)
						{
						disconnect();
						break;
						}
					}
				}
			else if (requestType == SubscriberRequest.SubscriberRequestType.SHUTDOWN)
				{
				// No need for a response, we're leaving!
				msgLogger_.inform(407021, requestType);
				// The reply is still read by onMessage(), but its status is ignored because the
				// channel is closed next.
				onShutdown(requestType);
				disconnect();
				break;
				}
			else
				{
				// Unrecognized request types are dropped and skip the limit checks below.
				continue;
				}

			// Checked after every handled request. For example, with a maximum of 100, the
			// subscriber is shut down right after the 100th successful notification.
			if (notificationResultSuccessRestartEnabled_ && (resultSuccessCount_ >= maxNotificationResultSuccesses_))
				{
				// Inform: maximum number of succeeded notification results reached
				msgLogger_.inform(407067, maxNotificationResultSuccesses_);
				msgLogger_.inform(407021, SubscriberRequest.SubscriberRequestType.SHUTDOWN);

				FMESubscriberStatus shutdownStatus = onShutdown(SubscriberRequest.SubscriberRequestType.SHUTDOWN);
				if (shutdownStatus.getStatus() == FMESubscriberStatus.Status.ERROR)
					{
					msgLogger_.error(407024);
					}
				disconnect();
				break;
				}

			if (notificationResultFailureRestartEnabled_ && (resultFailureCount_ >= maxNotificationResultFailures_))
				{
				// Inform: maximum number of failed notification results reached
				msgLogger_.inform(407068, maxNotificationResultFailures_);
				msgLogger_.inform(407021, SubscriberRequest.SubscriberRequestType.SHUTDOWN);

				FMESubscriberStatus shutdownStatus = onShutdown(SubscriberRequest.SubscriberRequestType.SHUTDOWN);
				if (shutdownStatus.getStatus() == FMESubscriberStatus.Status.ERROR)
					{
					msgLogger_.error(407024);
					}
				disconnect();
				break;
				}
			}
		}

	/**
	 * Send the passed message to the client, prefixed with its size
	 */
	private boolean sendFMEMessage(SocketChannel client, String message)
		{
		try
			{
			ByteBuffer msgBuffer = encoder_.encode(CharBuffer.wrap(message));
			int msgSize = msgBuffer.limit();

			// allocate the byte buffer we use to write to the socket channel
			ByteBuffer writeBuffer = ByteBuffer.allocate(4 + msgSize); // buffer for 4 bytes -the integer that tells the message size- and string data
			// The length prefix is the encoded byte count, not the character count, written
			// big-endian (the ByteBuffer default). For example, "SHUTDOWN" is sent as 00 00 00 08
			// followed by 8 bytes.
			writeBuffer.putInt(msgSize);
			writeBuffer.put(msgBuffer);

			// Rewind position and limit of the buffer before we can write to the
			// channel
			writeBuffer.flip();

			// The channel is in blocking mode, so a single write sends the whole buffer.
			client.write(writeBuffer);
			}
		catch (CharacterCodingException ex)
			{
			msgLogger_.error(407013);
			msgLogger_.logStackTrace(ex);

			return false;
			}
		catch (IOException ex)
			{
			return false;
			}

		return true;
		}

	/**
	 * Receive a message from the client and build a string for it with
	 * everything sent
	 *
	 * @param client The client to expect a message from.
	 * @param response The resultant message returned from the client as a string.
	 * @return true on success.
	 */
	private boolean getFMEResponse(SocketChannel client, StringBuilder response)
		{
		StringBuilder FMEServerResponse = new StringBuilder("");

		long totalBytesRead = 0;

		try
			{
			// clear out all the buffers before we start work on them
			msgSizeBuffer_.clear();
			byteBuf_.clear();
			charBuf_.clear();

			// reads the leading 4 bytes that tell the message size
			long bytesRead;
			if ((bytesRead = client.read(msgSizeBuffer_)) == -1 || bytesRead <= 0)
				{
				// comms error
				msgLogger_.error(407015);
				return false;
				}

			// set the buffer into a ready position for extraction from the
			// buffer
			msgSizeBuffer_.flip();

			// get the message length
			int msgLength = msgSizeBuffer_.getInt();

			// couple of extra decoding settings
			decoder_.onMalformedInput(CodingErrorAction.IGNORE);
			decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);
			decoder_.reset();

			// we go around here till we've got all the bytes in
			while (totalBytesRead < msgLength && (bytesRead = client.read(byteBuf_)) != -1 && bytesRead > 0)
				{
				// add the amount we read this time to the total we read so far
				// in all read attempts
				totalBytesRead += bytesRead;

				// set the buffer into a read position so we can drain it
				byteBuf_.flip();

				// endOfInput is false so a multi-byte character split across reads stays in
				// byteBuf_. compact() then moves it to the front for the next read.
				decoder_.decode(byteBuf_, charBuf_, false); // incomplete characters are saved for the next read
				charBuf_.flip();

				// tack what we decoded onto the string
				FMEServerResponse.append(charBuf_);

				// clear to let the buffers re-fill
				charBuf_.clear();

				// moves up whats left to ready it for a refill of the buffer
				byteBuf_.compact();
				}

			// At this point there are no more incoming bytes
			// Incase any bytes were left in the byte buffer
			if (byteBuf_.position() > 0)
				{
				// set the buffer into a read position so we can drain it
				byteBuf_.flip();

				decoder_.decode(byteBuf_, charBuf_, true);
				decoder_.flush(charBuf_);

				// set the buffer into a read position so we can drain it
				charBuf_.flip();

				// tack what we decoded onto the string
				FMEServerResponse.append(charBuf_);
				}

			// If by some chance we didn't get everything we expected
			if (totalBytesRead != msgLength)
				{
				msgLogger_.error(407014, msgLength, totalBytesRead);
				return false;
				}
			}
		catch (CharacterCodingException ex)
			{
			// log the decoding problem and carry on with what was read
			msgLogger_.error(407016);
			msgLogger_.logStackTrace(ex);
			}
		catch (IOException ex)
			{
			// Typically caught when the incoming socket just closes
			msgLogger_.error(407017);
			return false;
			}
		catch (java.lang.RuntimeException e)
			{
			msgLogger_.error(407018);
			return false;
		}

		response.append(FMEServerResponse);

		return true;
		}

	/**
	 * Do the disconnect
	 */
	private void disconnect()
		{
		try
			{
			// Fields are nulled so a repeated disconnect() skips the close calls. The debug
			// message is still logged every time.
			if (txnSocketChannel_ != null)
				{
				txnSocketChannel_.close();
				txnSocketChannel_ = null;
				}
			if (txnServerSocketChannel_ != null)
				{
				txnServerSocketChannel_.close();
				txnServerSocketChannel_ = null;
				}
			}
		catch (IOException e)
			{
			}

		// Debug Message: {0} disconnected
		msgLogger_.debug(407019, getName());
		}
	}
