package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public class TransformationClient implements IUtilityConstants, IFMEServerInternalConstants {
	private IFMEResourceBundle resBundle_;
	private MessageLogger      msgLogger_;
	private CharsetEncoder     encoder_;


	//--------------------------------------------------------------
	/** Constructor */
	public TransformationClient(IFMEResourceBundle resourceBundle, MessageLogger msgLogger) {
		resBundle_ = resourceBundle;
		msgLogger_ = msgLogger;
		setupComms();
	}

	//--------------------------------------------------------------
	static void submitResponse(IFMEResourceBundle resourceBundle,
			   MessageLogger msgLogger, JobRequest jobRequest) {
		TransformationClient client =
			new TransformationClient(resourceBundle, msgLogger);
		client.submitResponse(jobRequest);
		return;
	}


	//--------------------------------------------------------------
	void submitResponse(JobRequest jobReq) {
		if (jobReq == null) {
			return;
		}

		msgLogger_.inform(
			kResJobPulledFromResultQueue,
			new Object[]{jobReq.getJobID()}
		);
		String host = jobReq.getRequesterHost();
		int port = jobReq.getRequesterResultPort();
		if ((host == null) || (port <= -1) ) {
			// don't attempt to submit a response to the client if there is
			// no attached client
			msgLogger_.inform(kResInsufficientJobInfo, new Object[]{jobReq.getJobID()});
			return;
		}

		try
		{
			InetSocketAddress requester = new InetSocketAddress(InetAddress.getByName(host), port);
			try (SocketChannel connection = SocketChannel.open(requester)) {
				// Make sure we were able to open a channel socket to the client
				if (connection.isConnected()) {
					FMEServerResponse resultMessage = getResultResponse(jobReq);
					boolean resultDelivered = writeClientResponse(connection, resultMessage);
					if (!resultDelivered) {
						throw new FMEServerException(resBundle_.getMessage(kResFailedToWriteResponse, new Object[0]));
					}
				}
			}
		} catch (Exception e) {
			msgLogger_.inform(kResUnableDeliverResults, new Object[]{jobReq.getJobID(), port, host});
			msgLogger_.logStackTrace(e);
		}
	}

	// --------------------------------------------------------------
	// Prepare the job result response
	private FMEServerResponse getResultResponse(JobRequest jr) {
		String resultMsg = jr.buildJobResultString();
		return new FMEServerResponse(resultMsg);
	}


	//--------------------------------------------------------------
	// Set up this transformation client
	private void setupComms() {
		try {
			encoder_ = StandardCharsets.UTF_8.newEncoder();
		}
		catch (Exception ex) {
			msgLogger_.error(kResSetupCommsException, new Object[0]);
			msgLogger_.logStackTrace(ex);
		}
	}

	//--------------------------------------------------------------
	// Take the result and write it to the associated client socket
	private boolean writeClientResponse(SocketChannel channel,
										FMEServerResponse response) {
		// Client protocol specifies message length as a 4 byte header followed
		// by the actual payload
		try {
			ByteBuffer responseBuffer = encoder_.encode(response.getResponseBuffer());
			int responseSize = responseBuffer.limit();
			// allocate the message size plus 4 bytes for the header length
			ByteBuffer writeBuffer = ByteBuffer.allocate(responseSize + 4);
			writeBuffer.putInt(responseSize);
			writeBuffer.put(responseBuffer);
			writeBuffer.flip(); // prepare to write to the request socket

			// keep writing until the whole buffer has been sent
			while (writeBuffer.hasRemaining()) {
				channel.write(writeBuffer);
			}
			return true;	// yes, we were able to successfully deliver the result
		} catch (CharacterCodingException ex) {
			msgLogger_.error(kResResponseMsgEncodeError, new Object[]{channel.socket().getInetAddress(), response});
			msgLogger_.logStackTrace(ex);
		} catch (java.io.IOException ex) {
			msgLogger_.error(kResResponseMsgWriteError, new Object[]{channel.socket().getInetAddress(), response});
			msgLogger_.logStackTrace(ex);
		}

		return false;
	}
}
