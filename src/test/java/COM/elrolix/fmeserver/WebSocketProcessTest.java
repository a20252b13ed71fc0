/*
 * Checks stream routing in the WebSocket server by opening several channels with the JDK
 * HttpClient and sending JSON control messages. Client wraps one connection: its listener
 * callbacks queue every complete text frame, plus a CLOSED marker, and the tests poll that queue
 * with short timeouts. A null from a poll means nothing arrived. A test joins channels to streams
 * with open, sends with a send op, and asserts which clients receive. Stream names share a per-run
 * prefix, so counts read through admin requests aren't mixed with another run's streams.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WebSocket server (FMEServerWebSocket) on localhost:7078: streams are opened, messages sent to
 * the other channels of a stream, admin requests answered and channels closed through the JSON
 * "ws_op" messages of FMECustomTextFrameHandler. Skipped when nothing listens on 7078.
 */
class WebSocketProcessTest
{
	private static final URI kServer = URI.create("ws://localhost:7078/");
	private static final String kUnique = "ci" + System.currentTimeMillis();

	@BeforeAll
	static void serverListens()
	{
		ProcessSessions.assumeListening("WebSocket server", 7078);
	}

	/** A client that queues every text it receives, and "CLOSED" when the server ends the channel. */
	static class Client implements WebSocket.Listener
	{
		/**
		 * The HttpClient's threads fill this queue while the test thread polls it, hence a
		 * blocking, thread-safe queue.
		 */
		final BlockingQueue<String> received_ = new LinkedBlockingQueue<String>();
		final WebSocket ws_;
		/**
		 * This holds the fragments of one message until its last fragment arrives, then is
		 * replaced rather than cleared.
		 */
		private StringBuilder text_ = new StringBuilder();

		Client() throws Exception
		{
			// The constructor blocks up to five seconds for the handshake and throws if the server
			// hasn't accepted by then.
			ws_ = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(kServer, this).get(5, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last)
		{
			// Fragments are joined: parts arriving with last false, false, true become one queue
			// entry.
			text_.append(data);
			if (last) {
				received_.add(text_.toString());
				text_ = new StringBuilder();
			}
			// Without request(1) the listener would get no frame after this one.
			ws.request(1);
			// Returning null is fine because the text was already copied into text_.
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason)
		{
			received_.add("CLOSED");
			return null;
		}

		void send(String json) throws Exception
		{
			// The call waits up to five seconds for the send to complete, so later steps follow a
			// finished send.
			ws_.sendText(json, true).get(5, TimeUnit.SECONDS);
		}

		/** Opens the stream(s) and gives the server a moment to join them. */
		void open(String json) throws Exception
		{
			send(json);
			// This is a fixed pause, not an acknowledgement.
			Thread.sleep(300);
		}

		String next() throws Exception
		{
			// next is used where a message is expected and waits three seconds.
			return received_.poll(3, TimeUnit.SECONDS);
		}

		String nothing() throws Exception
		{
			// nothing is used where null is expected and waits only half a second, so a passing
			// check costs little.
			return received_.poll(500, TimeUnit.MILLISECONDS);
		}
	}

	private static String open(String stream)
	{
		return new JSONObject().put("ws_op", "open").put("ws_stream_id", stream).toString();
	}

	private static String op(String op, String msg)
	{
		return new JSONObject().put("ws_op", op).put("ws_msg", msg).toString();
	}

	@Test
	void messageReachesTheOtherChannelsOfTheStreamOnly() throws Exception
	{
		String stream = kUnique + "-send";
		Client a = new Client(), b = new Client(), outsider = new Client();
		a.open(open(stream));
		b.open(open(stream));
		outsider.open(open(stream + "-elsewhere"));
		a.send(op("send", "hello from a"));
		assertEquals("hello from a", b.next());
		// With a and b on the same stream, a null here shows a send is not echoed to its sender.
		assertNull(a.nothing(), "the sender gets its own message back");
		assertNull(outsider.nothing(), "a channel of another stream got the message");
	}

	@Test
	void channelOnSeveralStreamsSendsToAll() throws Exception
	{
		Client a = new Client(), b = new Client(), c = new Client();
		a.open(open(kUnique + "-s1"));
		c.open(open(kUnique + "-s2"));
		// ws_stream_ids joins b to both streams with one message. b opens last, so a and c are
		// already on their streams.
		b.open(new JSONObject().put("ws_op", "open").put("ws_stream_ids", new JSONArray().put(kUnique + "-s1").put(kUnique + "-s2")).toString());
		b.send(op("send", "to both"));
		assertEquals("to both", a.next());
		assertEquals("to both", c.next());
	}

	@Test
	void adminRequestsCountAndDescribeTheChannels() throws Exception
	{
		String stream = kUnique + "-admin";
		Client a = new Client(), b = new Client();
		a.open(open(stream));
		b.open(open(stream));
		a.send(op("admin", "getnumchannels()"));
		// Admin replies are read on b, the other channel of the stream, just as sent messages are.
		JSONObject counts = new JSONObject(b.next());
		// -1 stays if the stream is missing from the reply, which fails the check against 2.
		int inStream = -1;
		for (Object s : counts.getJSONArray("streams")) {
			if (((JSONObject) s).getString("stream").equals(stream)) {
				inStream = ((JSONObject) s).getInt("numchannels");
			}
		}
		assertEquals(2, inStream);
		// The top-level count covers channels of every stream, so it is at least two and may be
		// more.
		assertTrue(counts.getInt("numchannels") >= 2);

		a.send(op("admin", "getchannelinfo()"));
		JSONObject info = new JSONObject(b.next());
		int described = 0;
		for (Object c : info.getJSONArray("channels")) {
			JSONObject channel = (JSONObject) c;
			if (channel.getString("stream").equals(stream)) {
				assertEquals("127.0.0.1", channel.getString("host"));
				assertTrue(channel.getBoolean("writable"));
				described++;
			}
		}
		assertEquals(2, described);
		// The total must equal the number of channel entries in the reply.
		assertEquals(info.getJSONArray("channels").length(), info.getInt("numchannels"));
	}

	@Test
	void closeEndsTheChannelAndLeavesTheStream() throws Exception
	{
		String stream = kUnique + "-close";
		Client a = new Client(), b = new Client(), c = new Client();
		a.open(open(stream));
		b.open(open(stream));
		c.open(open(stream));
		// This is a bare close op with no ws_msg.
		b.send("{\"ws_op\":\"close\"}");
		assertEquals("CLOSED", b.next());
		// The pause lets the server drop b from the stream before the count is asked for.
		Thread.sleep(300);
		a.send(op("admin", "getnumchannels()"));
		for (Object s : new JSONObject(c.next()).getJSONArray("streams")) {
			if (((JSONObject) s).getString("stream").equals(stream)) {
				// Three channels opened and one closed, so two remain.
				assertEquals(2, ((JSONObject) s).getInt("numchannels"));
			}
		}
		a.send(op("send", "after close"));
		assertEquals("after close", c.next());
	}

	/** Mistakes are logged and dropped; the channel stays usable (a message without ws_op closed it). */
	@Test
	void mistakesLeaveTheChannelOpen() throws Exception
	{
		String stream = kUnique + "-mistakes";
		Client a = new Client(), b = new Client();
		// Every mistake is sent before a has joined any stream; a's later send still reaching b
		// shows none of them closed the channel.
		a.send(op("send", "no stream opened"));
		a.send("{\"ws_op\":\"frobnicate\"}");
		a.send("{\"ws_msg\":\"no op at all\"}");
		a.send("not json");
		a.send("{\"ws_op\":\"open\"}");
		b.open(open(stream));
		a.open(open(stream));
		// The admin function is unknown, and b must receive nothing within half a second.
		a.send(op("admin", "nosuch()"));
		assertNull(b.nothing(), "an unknown admin request was answered");
		a.send(op("send", "still here"));
		assertEquals("still here", b.next());
	}
}
