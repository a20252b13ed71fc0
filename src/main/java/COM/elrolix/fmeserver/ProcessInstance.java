package COM.elrolix.fmeserver;

import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Abstract base class providing common functionality for managing an
 * external FMEServer process.
 *
 */
public abstract class ProcessInstance
{
	MessageLogger msgLogger_;

	// Name of the process.
	String name_ = "";
	// Host name of the remote client
	String host_ = "";
	// Authentication token
	String token_ = "";

	// Synchronization object for the transaction channel socket.
	final Object mutex_ = new Object();

	private int maxPendingConnectRequests_;
	private int maxAcceptAttempts_;

	// The transaction channels.
	private ServerSocketChannel txnServerSocketChannel_ = null;
	SocketChannel txnSocketChannel_ = null;

	private ByteBuffer msgSizeBuffer_ = ByteBuffer.allocateDirect(4);
	// Used to read certain properties of the socket channel.
	private ByteBuffer tempBuffer_ = ByteBuffer.allocateDirect(1);

	private ByteBuffer byteBuf_;
	private CharBuffer charBuf_;
	private CharsetDecoder decoder_;
	private CharsetEncoder encoder_;

	private int channelReadBufferSize_;

	// The derived class has to implement this member function to provide
	// a logic, whether to accept or reject a "registration".
	abstract boolean onRegistration(SocketChannel registrationChannel, int txnChannelPort);
	// The derived class has to implement this member function to supply
	// the appropriate PortPool object.
	abstract PortPool getPortPool();
	// The derived class has to implement this to decode the registration message.
	abstract void decodeRegistration(FMEServerMessageDecoder msgDecoder) throws FMEServerMessageDecoderException;

	boolean init(MessageLogger msgLogger, int maxPendingConnectRequests,
			int maxAcceptAttempts, int channelReadBufferSize) {
		msgLogger_ = msgLogger;
		maxPendingConnectRequests_ = maxPendingConnectRequests;
		maxAcceptAttempts_ = maxAcceptAttempts;
		channelReadBufferSize_ = channelReadBufferSize;
		return setupComms();
	}

	// Return name of process.
	public String getName() { return name_; }

	// Return the hostname of the connected machine running FME.
	public String getHost() { return host_; }

	public String getToken() { return token_; }

	boolean testConnection() {
		int numBytesRead;
		try {
			synchronized(mutex_) {
				txnSocketChannel_.configureBlocking(false);

				tempBuffer_.clear();
				numBytesRead = txnSocketChannel_.read(tempBuffer_);

				txnSocketChannel_.configureBlocking(true);
			}
		} catch (IOException ex) {
			return false;
		}
		if (numBytesRead != -1)
			return true;
		else
			return false;
	}

	boolean registerClient(SocketChannel regCh) {

		StringBuilder response = new StringBuilder("");

		// Obtain registration message from remote FME host.
		try {
			boolean status = getFMEResponse(regCh, response);
			if (status == false) {
// MTI_PC
// MTI Log Message 407003: Unable to read registration data from connected client.
				msgLogger_.error(IFMEServerInternalConstants.kResRegistrationReadError, new Object [] {});
				regCh.close();
				return false;
			}

			// Decode the response.
			String registrationRequest = response.toString();
			try {
				FMEServerMessageDecoder msgDecoder = new FMEServerMessageDecoder(registrationRequest);
				decodeRegistration(msgDecoder);
// MTI_PC
// MTI Log Message 407062: {0} successfully registered on {1}".
				msgLogger_.inform(IFMEServerInternalConstants.kResAttemptingRegistrationConnect, new Object [] {getName(), getHost()});
			} catch (FMEServerMessageDecoderException ex) {
// MTI_PC
// MTI Log Message 407004: Unable to read registration message from connected client.
				msgLogger_.error(IFMEServerInternalConstants.kResAcceptRegistrationError, new Object [] {});
				msgLogger_.logStackTrace(ex);
				regCh.close();
				return false;
			}

// MTI_PC
// MTI Log Message 407005: Received registration request from {0} on {1}.
			msgLogger_.inform(IFMEServerInternalConstants.kResAcceptedRegistrationConnect, new Object [] { this.getName(), this.getHost() });
		} catch (IOException ex) {
// MTI_PC
// MTI Log Message 407004: Unable to read registration message from connected client.
			msgLogger_.error(IFMEServerInternalConstants.kResAcceptRegistrationError, new Object [] {});
			msgLogger_.logStackTrace(ex);
			return false;
		}

		int regChPort = 0;
		try {
			// Open a socket channel for the communication.
			txnServerSocketChannel_ = ServerSocketChannel.open();
			boolean status = getPortPool().bindServerSocketChannel(txnServerSocketChannel_, maxPendingConnectRequests_);
			if (status == false) {
// MTI_PC
// MTI Log Message 407006: Unable to locate a free port to bind socket.
				msgLogger_.error(IFMEServerInternalConstants.kResProcessOpenSSCFailed, new Object [] {});
				txnServerSocketChannel_.close();
				regCh.close();
				return false;
			}
			regChPort = txnServerSocketChannel_.socket().getLocalPort();
// MTI_PC
// MTI Log Message 407007: Bound to port {0} and waiting for connection.
			msgLogger_.inform(IFMEServerInternalConstants.kResTransactionPortBound, new Object [] { regChPort });
		} catch (IOException ex) {
// MTI_PC
// MTI Log Message 407006: Unable to locate a free port to bind socket.
			msgLogger_.error(IFMEServerInternalConstants.kResProcessOpenSSCFailed, new Object [] {});
			msgLogger_.logStackTrace(ex);
			return false;
		}

		// Accept or reject the response.
		if (txnServerSocketChannel_.isOpen() && txnServerSocketChannel_.socket().isBound()) {
			// Derived class decodes to check registration message.
			response.setLength(0);
			boolean ackStatus = onRegistration(regCh, regChPort);
			try {
				regCh.close();
			} catch (IOException ex) { }
			
			// Report problem.
			if (ackStatus == false) {
// MTI_PC
// MTI Log Message 407008: Failed to register client. Failure message response was: {0}.
				msgLogger_.error(IFMEServerInternalConstants.kResRegistrationError, new Object [] { response });
				disconnect();
				return false;
			}

			// Wait for FME to connect.
// MTI_PC
// MTI Log Message 407009: Waiting for connection on transaction channel {0}.
			msgLogger_.inform(
				IFMEServerInternalConstants.kResRegistrationAcknowledged, new Object [] { regChPort });
		}
		return true;
	}

	private boolean setupComms() {
		byteBuf_ = ByteBuffer.allocateDirect(channelReadBufferSize_);
		charBuf_ = CharBuffer.allocate(channelReadBufferSize_);
		decoder_ = StandardCharsets.UTF_8.newDecoder();
		try {
			encoder_ = StandardCharsets.UTF_8.newEncoder();
		} catch (UnsupportedOperationException ex) {
			// MTI_PC
			// MTI Log Message 407010: Unable to create JAVA encoder/decoder for UTF-8 encoding.
			msgLogger_.error(IFMEServerInternalConstants.kResSetCharsetException, new Object [] {});
			msgLogger_.logStackTrace(ex);
			return false;
		}
		return true;
	}
	
	// Encode the given string into binary using UTF-8 encoding.  Send this to FME.
	boolean sendFMEMessage(SocketChannel client, String message) {
		try {
			ByteBuffer msgBuffer = encoder_.encode(CharBuffer.wrap(message));
			int msgSize = msgBuffer.limit();

			// Encode number of bytes in message in to binary data.  FME will
			// read first four bytes to know how long the message will be.
			ByteBuffer writeBuffer = ByteBuffer.allocate(4 + msgSize);
			writeBuffer.putInt(msgSize);
			writeBuffer.put(msgBuffer);
			writeBuffer.flip();

			// Send UTF-8 encoded message to FME.
			client.write(writeBuffer);
		} catch (CharacterCodingException ex) {
			// MTI_PC
			// MTI Log Message 407013: Unable to encode string to UTF-8.
			msgLogger_.error(IFMEServerInternalConstants.kResMsgEncodeError, new Object [] { });
			msgLogger_.logStackTrace(ex);
			return false;
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	// Read the UTF-8 output response from FME and return as a Java string.
	boolean getFMEResponse(SocketChannel client, StringBuilder response) {
		StringBuilder FMEServerResponse = new StringBuilder("");
		long totalBytesRead = 0;

		try {
			// Pull out number of bytes in message.
			msgSizeBuffer_.clear();
			byteBuf_.clear();
			charBuf_.clear();
			long bytesRead;

			do {
				bytesRead = client.read(msgSizeBuffer_);
			} while (bytesRead > 0 && msgSizeBuffer_.hasRemaining());
			if (bytesRead == -1 || bytesRead <= 0) {
// MTI_PC
// MTI Log Message 407015: Unexpected EOF on read from client.
				msgLogger_.error(IFMEServerInternalConstants.kResNoLengthReturned, new Object [] { });
				return false;
			}

			msgSizeBuffer_.flip();
			int msgLength = msgSizeBuffer_.getInt();

			// Setup decoder to ignore malformed input.
			decoder_.onMalformedInput(CodingErrorAction.IGNORE);
			decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);
			decoder_.reset();

			// Read the message from transaction channel incrementally in a loop.
			// Avoid allocating any byte buffers other than the one for the FME response.
			while (totalBytesRead < msgLength) {
				bytesRead = client.read(byteBuf_);
				if (bytesRead != -1 && bytesRead > 0) {
					totalBytesRead += bytesRead;
				} else {
					break;
				}

				// Bytes of a multi-byte character split across reads stay in the buffer for the next pass.
				byteBuf_.flip();
				decoder_.decode(byteBuf_, charBuf_, false);
				charBuf_.flip();
				FMEServerResponse.append(charBuf_);
				charBuf_.clear();
				byteBuf_.compact();
			}

			if (byteBuf_.position() > 0) {
				byteBuf_.flip();
				decoder_.decode(byteBuf_, charBuf_, true);
				decoder_.flush(charBuf_);
				charBuf_.flip();
				FMEServerResponse.append(charBuf_);
			}

			// Validate we got the entire message.
			if (totalBytesRead != msgLength) {
// MTI_PC
// MTI Log Message 407014: FME Server response with {0} bytes, but only read {1} bytes.
				msgLogger_.error(IFMEServerInternalConstants.kResResponseLengthInvalid, new Object [] {msgLength, totalBytesRead});
				return false;
			}
		} catch (CharacterCodingException ex) {
// MTI_PC
// MTI Log Message 407016: Unable to decode UTF-8 string read from FME Server.
			msgLogger_.error(IFMEServerInternalConstants.kResMsgDecodeError, new Object [] {});
			msgLogger_.logStackTrace(ex);
		} catch (IOException ex) {
// MTI_PC
// MTI Log Message 407017: I/O error on read.
			msgLogger_.error(IFMEServerInternalConstants.kResReadError, new Object [] {});
			return false;
		} catch (RuntimeException ex) {
// MTI_PC
// MTI Log Message 407018: FMEServerResponse generated by FME Server is null.
			msgLogger_.error(IFMEServerInternalConstants.kResProcessReadingRequestRuntimeException, new Object [] {});
			return false;
		}
		response.append(FMEServerResponse);
		return true;
	}

	// Disconnect FME.
	protected void disconnect() {
		// Close any open transaction socket, if any.  Close down
		// the server socket channel.
		try {
			if (txnSocketChannel_ != null) {
				txnSocketChannel_.close();
				txnSocketChannel_ = null;
			}
			if (txnServerSocketChannel_ != null) {
				txnServerSocketChannel_.close();
				txnServerSocketChannel_ = null;
			}
		} catch (IOException ex) { };
// MTI_PC
// MTI Log Message 407019: Stopping external process, {0}.
		msgLogger_.debug(IFMEServerInternalConstants.kResDisconnected, new Object [] { getName() });
	}

	// If all goes well, this member function will return only when
	// the server socket channel has a pending connection.
	boolean blockUntilConnected() {
		try {
			txnServerSocketChannel_.configureBlocking(false);
			// Keep looping until connection is established.
			txnSocketChannel_ = txnServerSocketChannel_.accept();
			long acceptCounts = 0;
			while (txnSocketChannel_ == null) {
				txnSocketChannel_ = txnServerSocketChannel_.accept();
				// Wait 10 milliseconds before we try again to avoid spinning.
				// Make sure we have a limit for the waiting time so that we don't end up
				// waiting forever if no one connects.
				acceptCounts++;				
				if( acceptCounts > maxAcceptAttempts_ ) {
					// Log possible timeout waiting for connection
// MTI_PC
// MTI Log Message 407066: Waited at least {0} times waiting for a connection to be established between FMEServer and another machine. Not waiting anymore.
					msgLogger_.error(IFMEServerInternalConstants.kResAcceptAttemptsExceeded, new Object [] { maxAcceptAttempts_}); 
					disconnect();
					return false;
				}
				Thread.sleep(10);
			}
			txnServerSocketChannel_.configureBlocking(true);
		} catch (IOException|InterruptedException ex) {
// MTI_PC
// MTI Log Message 407012: Unable to bind to a free port.
			msgLogger_.error(IFMEServerInternalConstants.kResAcceptTransactionError, new Object [] { });
			msgLogger_.logStackTrace(ex);

			// Must disconnect, otherwise blocking on subsequent connects will fail.
			disconnect();
			return false;
		}
		return true;
	}
}
