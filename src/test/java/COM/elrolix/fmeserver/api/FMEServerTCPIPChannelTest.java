/*
 * Drives the TCP/IP channel against a local server socket. A background task plays the server for
 * exactly one exchange while the test thread connects, sends a request and checks both the reply
 * handling and the bytes the server saw. Port 0 lets the operating system pick a free port. The
 * third test closes its socket before connecting, so nothing is listening on the port when the
 * channel tries it.
 */
package COM.elrolix.fmeserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Each message on the wire is a 4-byte big-endian length followed by that many UTF-8 bytes; a
 * reply is "STATUS\0text".
 */
class FMEServerTCPIPChannelTest
{
	/**
	 * Accepts one connection, reads one request, answers with the given reply, and hands back
	 * the request it read.
	 */
	private static CompletableFuture<String> serveOnce(ServerSocket server, String reply)
	{
		return CompletableFuture.supplyAsync(() -> {
			try (Socket s = server.accept())
			{
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The length prefix sizes the buffer, and readFully blocks until that many bytes
				// arrive, or throws EOFException if the stream ends first.
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(answer.length);
				out.write(answer);
				out.flush();
				return new String(request, StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				// Wrapping completes the future exceptionally, so a later seen.get() in the test
				// rethrows the server-side failure as an ExecutionException instead of hiding it.
				throw new RuntimeException(e);
			}
		});
	}

	private static IFMEServerChannel connect(int port) throws FMEServerException
	{
		FMEServerTCPIPChannel channel = new FMEServerTCPIPChannel(new FMEServerResourceHelper(null, null));
		Map<String, String> directives = new HashMap<String, String>();
		// The refused-connection test expects connect() itself to throw, so init must open the
		// socket with these directives.
		directives.put("ONLY_CONNECT", "true");
		channel.init(new FMEServerConnectionInfo("localhost", port, "user", "pw"), directives);
		return channel;
	}

	@Test
	void requestIsFramedAndReplyIsUnwrapped() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			// The é in the reply checks that the body is decoded as UTF-8 and that only the text
			// after the NUL separator comes back from getString.
			CompletableFuture<String> seen = serveOnce(server, "SUCCESS\0h\u00e9llo");
			IFMEServerChannel channel = connect(server.getLocalPort());
			IFMEServerRequestMessage request = channel.createRequestMessage("SERVER_SESSION_GET_PROP");
			request.appendString("sessionPropName", "SESSION_PROP_ISALIVE");

			assertEquals("h\u00e9llo", channel.genericRequest(request).getString());
			// get() waits for the server task, so the request checks run only after the whole
			// frame was read; the frame starts with the API version header, followed by the
			// request name and the appended values.
			String sent = seen.get();
			assertTrue(sent.startsWith("APIVERSION=1\0"), sent);
			assertTrue(sent.contains("SERVER_SESSION_GET_PROP"), sent);
			assertTrue(sent.contains("SESSION_PROP_ISALIVE"), sent);
			channel.disconnect();
		}
	}

	@Test
	void errorReplyBecomesAnException() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			// The assertion below expects this status and text prefix to map to the AUTHENTICATION
			// exception type.
			CompletableFuture<String> seen = serveOnce(server, "ERROR\0Authentication Error: bad token");
			IFMEServerChannel channel = connect(server.getLocalPort());
			FMEServerException e = assertThrows(FMEServerException.class,
					() -> channel.genericRequest(channel.createRequestMessage("REP_GET_SERVICES")));
			assertEquals(FMEServerException.FMEServerExceptionType.AUTHENTICATION, e.getExceptionType());
			// Waiting on the server task rethrows any failure on its side before the channel is
			// disconnected.
			seen.get();
			channel.disconnect();
		}
	}

	@Test
	void refusedConnectionIsACommunicationError() throws Exception
	{
		int port;
		// Opening and closing a server socket gives a port that was free a moment ago and now has
		// no listener, so the connection attempt is refused.
		try (ServerSocket server = new ServerSocket(0))
		{
			port = server.getLocalPort();
		}
		FMEServerException e = assertThrows(FMEServerException.class, () -> connect(port));
		assertEquals(FMEServerException.FMEServerExceptionType.COMMUNICATION, e.getExceptionType());
	}
}
